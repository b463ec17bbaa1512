/*
 * Declares a fragment that only supplies home_center_fragment_layout. Its widget, presenter and
 * loading hooks are empty, so the group-buy and BianMei adapters and lists are declared but never
 * assigned here.
 */
package com.rensanor.meixiaoya.fragment.home

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.BianMeiAdapter
import com.rensanor.meixiaoya.adapter.PinTuanAdapter
import com.rensanor.meixiaoya.base.BaseFragment
import com.rensanor.meixiaoya.data.PieceResult

class HomeCenterFragment: BaseFragment() {
     private var pinTuanAdapter: PinTuanAdapter? =null
     private var pinTuanList: ArrayList<PieceResult>? = null
     private var bianMeiAdapter: BianMeiAdapter? = null
     private var bianMeiList: ArrayList<String>? = null
     override fun getLayoutId(): Int {
          return R.layout.home_center_fragment_layout
     }

     override fun initWidget() {
     }

     override fun initPresenter() {

     }

     override fun loadData() {

     }
}
