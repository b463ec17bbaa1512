/*
 * Shows a drop-down popup listing nearby business areas fetched from the server, and hands the id
 * of a tapped row to a registered callback. initPopupWindow must run first: it inflates the
 * layout, builds the PopupWindow and wires the list to its adapter. showPopWindow then toggles the
 * popup, and each opening calls getData, which posts the city and coordinates held in MainActivity
 * and refills the list. The isShow flag is shared between showPopWindow and the dismiss listener.
 * setCallBack must be called before any row is tapped, because getDataCallback is lateinit.
 */
package com.rensanor.meixiaoya.view

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.MainActivity
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.BusinessListResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.getBusinessList
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast

import io.reactivex.subscribers.ResourceSubscriber

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class FilterSQPopupWindow(context: Activity){
    private var mContext: Activity
    var popupBrower: PopupWindow? = null
    private lateinit var adapter: FilterSQAdapter
    private lateinit var list: ArrayList<BusinessListResult>
    /**
     * True from the moment the popup is shown until 100 ms after it is dismissed.
     */
    var isShow = false
    private lateinit var getDataCallback: GetDataCallback

    init {
        this.mContext = context
    }

    /**
     * 初始化PopupWindow
     */
    fun initPopupWindow() {
        // The guard makes repeated calls reuse the first window and its adapter.
        if (popupBrower == null) {
            val view = mContext.getLayoutInflater().inflate(R.layout.filter_menu_shangquan_layout, null)
            popupBrower = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
            initView(view)
            popupBrower!!.isOutsideTouchable = true
            popupBrower!!.animationStyle = android.R.style.Animation_Dialog
            // isShow stays true for 100 ms after dismissal. A tap on the anchor that closes the
            // popup as an outside touch therefore reaches showPopWindow with isShow still true, so
            // it does not reopen the popup.
            popupBrower!!.setOnDismissListener {
                // 延时100ms后再重置显示状态
                object : Thread() {
                    override fun run() {
                        super.run()
                        sleep(100)
                        isShow = false
                    }
                }.start()
            }
        }
    }

    /**
     * 展示PopupWindow
     * @param view
     */
    fun showPopWindow(view: View) {
        // A tap on an open popup closes it. A tap on a closed one opens it below the anchor and
        // reloads the data.
        if (isShow) {
            popupBrower?.dismiss()
        } else {
            popupBrower?.showAsDropDown(view)
            isShow = true
            getData()
        }
    }

    /**
     * 初始化布局数据
     * @param view
     */
    private fun initView(view: View) {

        //点击事件
        val linearView = view.findViewById<LinearLayout>(R.id.bgView)
        linearView.setOnClickListener { popupBrower?.dismiss() }

        val secondRecycler = view.findViewById<RecyclerView>(R.id.sq_recycle)
        // The adapter keeps this same list object, so getData's clear and addAll show up after
        // notifyDataSetChanged.
        list = ArrayList()
        adapter =
            FilterSQAdapter(mContext, R.layout.filter_sq_item_layout, list)
        secondRecycler.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        secondRecycler.adapter = adapter
    }

    private fun getData() {
        val jsonObject = JSONObject()
        jsonObject.put("city", MainActivity.chooseCity)
        // The request is sent only when both coordinates are non-empty. Otherwise a toast is shown
        // and the rows from the last load stay.
        if (MainActivity.lat.isNotEmpty() && MainActivity.lon.isNotEmpty()) {
            jsonObject.put("latitude", MainActivity.lat)
            jsonObject.put("longitude", MainActivity.lon)
            val requestBody = RequestBody.create(
                "application/json".toMediaTypeOrNull(),
                jsonObject.toString()
            )
            getBusinessList(requestBody)?.compose(rxSchedulerHelper())?.subscribe(object :
                ResourceSubscriber<GenResult<ArrayList<BusinessListResult>>>() {
                override fun onNext(t: GenResult<ArrayList<BusinessListResult>>?) {
                    // Only code 200 replaces the rows. Any other response shows its msg, if it has
                    // one, and leaves the list as it was.
                    if (t != null && t.code == 200) {
                        list.clear()
                        list.addAll(t.data)
                        adapter.notifyDataSetChanged()
                    } else {
                        if (t?.msg != null) {
                            showToast(mContext, t.msg!!)
                        }
                    }
                }
                // Network errors are ignored, so the previous rows stay visible.
                override fun onError(t: Throwable?) {

                }
                override fun onComplete() {

                }
            })
        } else {
            showToast(mContext, "未获取到定位数据")
        }
    }

    fun setCallBack(back: GetDataCallback) {
        this.getDataCallback = back
    }

    /**
     * Declared inner so that row clicks can reach getDataCallback and popupBrower of the enclosing
     * window.
     */
    inner class FilterSQAdapter(
        context: Activity?,
        id: Int,
        list: ArrayList<BusinessListResult>
    ) :
        RecyclerView.Adapter<FilterSQAdapter.ViewHolders>() {
        var context: Activity? = context
        var layoutId = id
        var mData: ArrayList<BusinessListResult> = list
        override fun getItemCount(): Int {
            return mData.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
            val itemView = LayoutInflater.from(context).inflate(layoutId, parent, false)
            return ViewHolders(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolders, position: Int) {
            holder.sqName?.text = mData[position].name
            // Values above 1000 are shown in kilometres with two decimals: 1500 gives "1.50km". A
            // value of exactly 1000 is not above the limit and stays "1000m".
            if (mData[position].distance > 1000) {
                holder.distance?.text = (String.format(
                    "%.2f",
                    mData[position].distance / 1000f)) + "km"
            } else {
                holder.distance?.text = mData[position].distance.toString() + "m"
            }
            // Passes the row's id to the callback, then closes the popup, which starts the delayed
            // reset of isShow.
            holder.itemView.setOnClickListener {
                getDataCallback.getData(mData[position].id)
                popupBrower?.dismiss()
            }
        }

        inner class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
            val sqName: TextView? = itemView.findViewById(R.id.sqName)
            val distance: TextView? = itemView.findViewById(R.id.distance)
        }
    }

    /**
     * Implemented by the caller to receive the id of the business area the user picked.
     */
    interface GetDataCallback {
        fun getData(sqid: String)
    }

}
