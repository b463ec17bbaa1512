/*
 * Declares a fragment that only supplies the all_items_layout layout. Its widget, presenter and
 * loading hooks are empty, so nothing ever sets the list, adapter and three filter popup fields.
 */
package com.rensanor.meixiaoya.fragment.home

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.AllItemAdapter
import com.rensanor.meixiaoya.base.BaseFragment
import com.rensanor.meixiaoya.view.FilterPopupWindow
import com.rensanor.meixiaoya.view.FilterSQPopupWindow
import com.rensanor.meixiaoya.view.FilterTypePopupWindow

class AllCommodityFragment: BaseFragment() {
    /**
     * These stay null, since only this class can write private fields and it never assigns them.
     */
    private var allItemList: ArrayList<String>? = null
    private var allItemAdapter: AllItemAdapter? = null
    private var filterPopupWindow: FilterPopupWindow? = null
    private var filterTypePopupWindow: FilterTypePopupWindow? = null
    private var filterSQPopupWindow: FilterSQPopupWindow? = null

    override fun getLayoutId()= R.layout.all_items_layout

    override fun initWidget() {
    }

    override fun initPresenter() {

    }

    override fun loadData() {

    }
}
