/*
 * The page count comes from titles, while each page gets the state at the same index, so states
 * needs at least as many entries as titles.
 */
package com.rensanor.meixiaoya.utils

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.rensanor.meixiaoya.fragment.order.OrderFragment

//订单页：每页一个OrderFragment，参数type为订单状态
class OrderFragmentAdapter(fm: FragmentManager, private val titles: ArrayList<String>, private val states: ArrayList<String>) :
    FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment =
        OrderFragment().apply { arguments = Bundle().apply { putString("type", states[position]) } }

    override fun getCount(): Int = titles.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
