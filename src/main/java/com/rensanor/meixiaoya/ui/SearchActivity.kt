/*
 * Search screen that keeps recent queries in App.aCache under shsKey and shows them as tags in a
 * FlowLayout. Tapping a tag or pressing the keyboard's search action opens AllCommodityActivity
 * with the query as both keyWord and name. A user who is not logged in is sent to LoginActivity
 * instead. searchHistoryList is the same list the adapter displays, so it is changed in place,
 * notified, and written back to the cache. finish hides the soft keyboard before closing.
 */
package com.rensanor.meixiaoya.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.cy.cyflowlayoutlibrary.FlowLayout
import com.cy.cyflowlayoutlibrary.FlowLayoutAdapter
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.utils.checkDoubleClick

import java.io.Serializable

class SearchActivity:BaseActivity() {
    private lateinit var searchHistoryList: ArrayList<String> // 搜索的历史记录
    private lateinit var flowLayoutAdapter : FlowLayoutAdapter<String>
    private val shsKey="SEARCH_HISTORY_KEY"

    override fun getLayoutId(): Int {
        return R.layout.search_layout
    }

    override fun initPresenter() {
    }

    override fun initWidget() {
        findViewById<TextView>(R.id.tvTitle).text="搜索"

        findViewById<ImageView>(R.id.backImage).setOnClickListener {
            finish()
        }

        // The cached object is cast to ArrayList<String> without a check. If nothing is cached, an
        // empty list is used.
        searchHistoryList = if (App.aCache.getAsObject(shsKey) != null) {
            App.aCache.getAsObject(shsKey) as ArrayList<String>
        } else {
            arrayListOf()
        }

        /**
         * 搜索历史记录的适配器设置
         */
        flowLayoutAdapter = object : FlowLayoutAdapter<String>(searchHistoryList) {
            // The term is read from searchHistoryList by position rather than from bean; both come
            // from the same list the adapter was built with.
            override fun onItemClick(position: Int, bean: String?) {
                val bundle = Bundle()
                bundle.putString("keyWord", searchHistoryList[position])
                bundle.putString("name", searchHistoryList[position])
                val intent = Intent(this@SearchActivity, AllCommodityActivity::class.java) // 所有商品页面
                intent.putExtra("bundle", bundle)
                // Navigation happens only when checkDoubleClick(intent) returns true.
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()){ // 是否已登录
                        startActivity(intent)
                    }else{
                        startActivity(Intent(this@SearchActivity,LoginActivity::class.java))
                    }
                }
            }
            override fun getItemLayoutID(position: Int, s: String?): Int {
                return R.layout.search_history_list_item_layout
            }

            override fun bindDataToView(holder: FlowLayoutAdapter.ViewHolder?, position: Int, s: String?) {
                holder?.setText(R.id.text, s)
            }
        }
        val flowLayout = findViewById<FlowLayout>(R.id.flowLayout)
        flowLayout.setAdapter(flowLayoutAdapter)
        val etSearch = findViewById<EditText>(R.id.etSearch)
        etSearch.onFocusChangeListener= View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus)
                etSearch.setBackgroundResource(R.drawable.border_stroke_red_bg_20)
            else
                etSearch.setBackgroundResource(R.drawable.search_border_selected_bg)
        }

        etSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // A new term goes to the front. A term already in the list keeps its old position
                // and is not written again.
                if (!searchHistoryList.contains(etSearch.text.toString())) {
                    searchHistoryList.add(0, etSearch.text.toString())
                    // This keeps at most 30 terms: with 30 stored, adding one makes 31, and
                    // removeAt(30) drops the oldest.
                    if (searchHistoryList.size > 30) searchHistoryList.removeAt(30)
                    flowLayoutAdapter.notifyDataSetChanged()
                    // The whole list is saved after each change, so the history survives a
                    // restart.
                    App.aCache.put(shsKey, searchHistoryList as Serializable?)
                }

                val bundle = Bundle()
                bundle.putString("keyWord", etSearch.text.toString())
                bundle.putString("name", etSearch.text.toString())
                val intent = Intent(this@SearchActivity, AllCommodityActivity::class.java) // 所有商品页面
                intent.putExtra("bundle", bundle)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()){ // 是否已登录
                        startActivity(intent)
                    }else{
                        startActivity(Intent(this@SearchActivity,LoginActivity::class.java))
                    }
                }
                // The box is cleared after the search is started, so the next query begins empty.
                etSearch.text.clear()
            }
            // Returning false does not mark the action as consumed, so the editor's default
            // handling also runs.
            false
        }

        findViewById<ImageView>(R.id.ivDelete).setOnClickListener {
            // The tag views are removed directly rather than through the adapter. The list and its
            // cache entry are then emptied, so the history stays empty after reopening.
            flowLayout.removeAllViews()
            searchHistoryList.clear()
            App.aCache.remove(shsKey)
        }

    }

    /**
     * The keyboard is hidden first, while the window and its token still exist.
     */
    override fun finish() {
        hideInput()
        super.finish()
    }


    private fun hideInput() {
        val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val w = window
        // peekDecorView returns null if the window has no decor view yet; then there is nothing to
        // hide.
        val v = w.peekDecorView()
        if (null != v) im.hideSoftInputFromWindow(v.windowToken, 0)
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    override fun loadData() {
    }

}
