/*
 * Shows a searchable city list and returns the chosen city's name to the calling activity.
 * initWidget runs initData first, which loads every city from DBManager, and then initViews,
 * because the adapter and the section decoration are both built from that loaded list. Typing in
 * the search box swaps the list for database search results, and touching the side index bar
 * scrolls to a section. A pick goes from the adapter through dismiss to onPick, which sets the
 * result and closes the screen.
 */
package com.rensanor.meixiaoya.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.MainActivity
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.citypicker.adapter.CityListAdapter
import com.rensanor.meixiaoya.citypicker.adapter.InnerListener
import com.rensanor.meixiaoya.citypicker.adapter.OnPickListener
import com.rensanor.meixiaoya.citypicker.adapter.decoration.DividerItemDecoration
import com.rensanor.meixiaoya.citypicker.adapter.decoration.SectionItemDecoration
import com.rensanor.meixiaoya.citypicker.db.DBManager
import com.rensanor.meixiaoya.citypicker.model.City
import com.rensanor.meixiaoya.citypicker.model.HotCity
import com.rensanor.meixiaoya.citypicker.util.ScreenUtil
import com.rensanor.meixiaoya.citypicker.view.SideIndexBar

/**
 * Implements the listener interfaces itself, so the search box, the index bar and the adapter all
 * call back into this activity.
 */
class LocationActivity : BaseActivity(), TextWatcher, SideIndexBar.OnIndexTouchedChangedListener,
    InnerListener, OnPickListener {

    private var mOverlayTextView: TextView? = null
    private var mIndexBar: SideIndexBar? = null
    private var mSearchBox: EditText? = null
    private var mEmptyView: View? = null
    private var mRecyclerView: RecyclerView? = null
    private var mLayoutManager: LinearLayoutManager? = null

    private var mAdapter: CityListAdapter? = null
    private var mOnPickListener: OnPickListener? = null

    /**
     * Holds whatever the list currently shows, either the full list or the latest search results.
     */
    private var mResults: List<City>? = null
    private var mAllCities: List<City>? = null
    private var mHotCities: MutableList<HotCity>? = null
    private var dbManager: DBManager? = null


    override fun getLayoutId(): Int {
        return R.layout.cp_dialog_city_picker

    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    /**
     * initData must run before initViews, or the adapter and decoration would be given a null city
     * list.
     */
    override fun initWidget() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener {
            this@LocationActivity.finish()
        }
        initData()
        initViews()
    }

    private fun initViews() {
        mRecyclerView = findViewById(R.id.cp_city_recyclerview)
        mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mRecyclerView?.layoutManager = mLayoutManager
        mRecyclerView?.setHasFixedSize(true)
        // The section decoration must stay at index 0, because afterTextChanged fetches it with
        // getItemDecorationAt(0) and casts it.
        mRecyclerView?.addItemDecoration(SectionItemDecoration(this, mAllCities), 0)
        mRecyclerView?.addItemDecoration(DividerItemDecoration(this), 1)

        mHotCities = ArrayList<HotCity>()
        // The first hot city is the current local city from MainActivity, with an empty province
        // and code.
        mHotCities?.add(HotCity(MainActivity.localCity, "", ""))
        mHotCities?.add(HotCity("北京", "北京", "101010100"))
        mHotCities?.add(HotCity("上海", "上海", "101020100"))
        mHotCities?.add(HotCity("广州", "广东", "101280101"))
        mHotCities?.add(HotCity("深圳", "广东", "101280601"))
        mHotCities?.add(HotCity("杭州", "浙江", "101210101"))

        mAdapter = CityListAdapter(this, mAllCities, mHotCities)
        mAdapter?.setInnerListener(this)
        // The non-null assertion holds because mLayoutManager is assigned a few lines above.
        mAdapter?.setLayoutManager(mLayoutManager!!)
        mRecyclerView?.adapter = mAdapter
        mRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            }

            // Refreshes the adapter's location item only after scrolling stops, not on every
            // scroll step.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mAdapter?.refreshLocationItem()
                }
            }
        })
        mEmptyView = findViewById(R.id.cp_empty_view)
        mOverlayTextView = findViewById(R.id.cp_overlay)
        mIndexBar = findViewById(R.id.cp_side_index_bar)
        mIndexBar?.setNavigationBarHeight(ScreenUtil.getNavigationBarHeight(this))
        mIndexBar?.setOverlayTextView(mOverlayTextView)?.setOnIndexChangedListener(this)
        mSearchBox = findViewById(R.id.cp_search_box)
        mSearchBox?.addTextChangedListener(this)

        // With the listener set to this activity, dismiss ends in onPick here and locate ends in
        // onLocate here.
        mOnPickListener = this
    }

    private fun initData() {
        mHotCities = ArrayList<HotCity>()

        dbManager = DBManager(this)
        // After this assignment, mResults points to the same list object as mAllCities.
        mAllCities = dbManager?.getAllCities()
        mResults = mAllCities
        // mResults shares the list with mAllCities, so the hot-cities entry goes into both
        (mResults as MutableList<City>?)?.add(0, HotCity("热门城市", "未知", "0"))
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * An empty keyword restores the full list, including the header entry added in initData, and
     * hides the empty view.
     */
    override fun afterTextChanged(s: Editable) {
        val keyword: String = s.toString()
        if (TextUtils.isEmpty(keyword)) {
            mEmptyView?.visibility = View.GONE
            mResults = mAllCities
            (mRecyclerView?.getItemDecorationAt(0) as SectionItemDecoration).setData(mResults)
            mAdapter?.updateData(mResults)
        } else {
            // Any other keyword queries the database, and the section decoration gets the results
            // even when they are null or empty.
            mResults = dbManager?.searchCity(keyword)
            (mRecyclerView?.getItemDecorationAt(0) as SectionItemDecoration).setData(mResults)
            // On no match, only the empty view is shown; the adapter is not updated, so it still
            // holds the previous rows.
            if (mResults == null || mResults!!.isEmpty()) {
                mEmptyView?.visibility = View.VISIBLE
            } else {
                mEmptyView?.visibility = View.GONE
                mAdapter?.updateData(mResults)
            }
        }
        // Jumps back to the top after every change, so a new result set is never shown from an old
        // scroll position.
        mRecyclerView?.scrollToPosition(0)
    }

    override fun onIndexChanged(index: String, position: Int) {
        // Only the index label is used; the adapter finds the matching section itself.
        mAdapter?.scrollToSection(index)
    }

    override fun dismiss(position: Int, data: City?) {
        mOnPickListener?.onPick(position, data)
    }

    override fun locate() {
        mOnPickListener?.onLocate()
    }

    override fun initPresenter() {
    }

    override fun loadData() {
    }

    override fun onCancel() {
    }

    override fun onLocate() {
    }

    /**
     * Returns RESULT_OK with the city name under the "location" extra; if data is null, string
     * interpolation stores the text "null".
     */
    override fun onPick(position: Int, data: City?) {
        val intent = Intent()
        intent.putExtra("location", "${data?.name}" + "")
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
