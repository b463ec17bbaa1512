/*
 * Shows a drop-down filter popup with two levels: a top list of LinkData entries, and a detail
 * list of one entry's LinkDataChild rows, each with a flow of LinkDataLeaf chips. initPopupWindow
 * builds the popup once. It wires both RecyclerViews to lists this class owns and requests link
 * data, whose first entry fills both lists. showPopWindow toggles the popup using isShow, which
 * the dismiss listener clears after a short delay. Tapping a child title or a leaf chip sends that
 * item's id to GetDataCallback and dismisses the popup, so setCallBack must run before any tap.
 */
package com.rensanor.meixiaoya.view

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cy.cyflowlayoutlibrary.FlowLayout
import com.cy.cyflowlayoutlibrary.FlowLayoutAdapter
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.LinkData
import com.rensanor.meixiaoya.data.LinkDataChild
import com.rensanor.meixiaoya.data.LinkDataLeaf
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getLinkData
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast

class FilterTypePopupWindow(context: Activity) {
    private var mContext: Activity
    private lateinit var list: ArrayList<LinkData>
    private lateinit var detailsList: ArrayList<LinkDataChild>
    private lateinit var adapter: FilterTypeAdapter
    private lateinit var detailsAdapter: FilterTypeDetailsAdapter
    /**
     * Stays null until initPopupWindow runs, so showPopWindow before then shows nothing but still
     * sets isShow.
     */
    var popupBrower: PopupWindow? = null
    var isShow = false
    /**
     * Top-list position drawn in the highlight colour; -1 matches no row.
     */
    var selInx = -1
    /**
     * Leaf chips are highlighted by comparing their itemName with this text, not by id.
     */
    var selStr = ""
    /**
     * A tap before setCallBack reads this uninitialized lateinit and throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var getDataCallback: GetDataCallback

    init {
        mContext = context
    }

    /**
     * The literal text "null" leaves selInx unchanged; any other text goes through toInt, so "2"
     * highlights top row 2 and non-numeric text throws NumberFormatException.
     */
    fun initPopupWindow(str: String) {
        if (str != "null") {
            selInx = str.toInt()
        }
        initPopupWindow()
    }

    fun initPopupWindow() {
        // The null check means the popup and the data request are created at most once per
        // instance.
        if (popupBrower == null) {
            val root = mContext.layoutInflater.inflate(R.layout.filter_typelayout, null)
            // The last argument makes the window non-focusable.
            popupBrower = PopupWindow(
                root,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false
            )
            // initView must come before getComitems, because the response handler uses the
            // lateinit lists and adapters that initView assigns.
            initView(root)
            getComitems()
            popupBrower?.isOutsideTouchable = true
            popupBrower?.animationStyle = android.R.style.Animation_Dialog
            popupBrower?.setOnDismissListener(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    // Clear the shown flag shortly after dismissal so a tap on the anchor
                    // that caused the dismiss doesn't immediately reopen the window
                    object : Thread() {
                        override fun run() {
                            super.run()
                            sleep(100)
                            isShow = false
                        }
                    }.start()
                }
            })
        }
    }

    /**
     * Acts as a toggle on the anchor: a second call dismisses, and isShow goes back to false only
     * after the dismiss listener's 100 ms delay.
     */
    fun showPopWindow(view: View) {
        if (isShow) {
            popupBrower?.dismiss()
        } else {
            popupBrower?.showAsDropDown(view)
            isShow = true
        }
    }

    fun setCallBack(back: GetDataCallback) {
        getDataCallback = back
    }

    private fun initView(root: View) {
        // Taps on the background area close the popup just like an outside touch.
        root.findViewById<LinearLayout>(R.id.bgView).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                popupBrower?.dismiss()
            }
        })
        val mRecyclerview: RecyclerView = root.findViewById(R.id.typeList)
        list = ArrayList()
        adapter = FilterTypeAdapter(mContext, R.layout.filter_type_list1_item, list)
        mRecyclerview.layoutManager = LinearLayoutManager(
            mContext, LinearLayoutManager.VERTICAL, false
        )
        mRecyclerview.adapter = adapter

        // Filled by both the data response and top-row taps, then shown by detailsAdapter.
        detailsList = ArrayList()
        val detailsRecyclerView: RecyclerView = root.findViewById(R.id.detailsList)
        detailsAdapter =
            FilterTypeDetailsAdapter(mContext, R.layout.filter_type_item_layout, detailsList)
        detailsRecyclerView.layoutManager = LinearLayoutManager(
            mContext, LinearLayoutManager.VERTICAL, false
        )
        detailsRecyclerView.adapter = detailsAdapter
    }

    /**
     * Only the first LinkData of the response is put in the top list, and its children fill the
     * detail list. With three entries returned, the top list holds one row. An empty response
     * leaves the top list empty and keeps the old details.
     */
    private fun getComitems() {
        getLinkData()?.compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<ArrayList<LinkData>>?>() {
                override fun onNext(t: GenResult<ArrayList<LinkData>>?) {
                    if (t != null && t.code == 200) {
                        list.clear()
                        if (t.data.size > 0) {
                            list.add(t.data.get(0))
                        }
                        adapter.notifyDataSetChanged()
                        if (t.data.size > 0) {
                            detailsList.clear()
                            detailsList.addAll(t.data.get(0).children)
                            detailsAdapter.notifyDataSetChanged()
                        }
                    } else {
                        // For a non-200 response, the server message is toasted if present; a null
                        // response shows nothing.
                        t?.msg?.let { showToast(mContext, it) }
                    }
                }
            })
    }


    /**
     * Draws the top-level names and swaps the detail list to the tapped entry's children.
     */
    inner class FilterTypeAdapter(
        var context: Activity?,
        var layoutId: Int,
        var mData: ArrayList<LinkData>
    ) : RecyclerView.Adapter<FilterTypeAdapter.ViewHolders>() {

        override fun getItemCount(): Int {
            return mData.size
        }

        override fun onBindViewHolder(holder: ViewHolders, position: Int) {
            holder.sqName?.text = mData[position].itemName
            if (selInx == position) {
                holder.sqName?.setTextColor(Color.parseColor("#FC7070"))
            } else {
                holder.sqName?.setTextColor(Color.parseColor("#333333"))
            }
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The position captured at bind time is used, so the tapped row becomes the
                    // highlighted one.
                    selInx = position
                    detailsList.clear()
                    detailsList.addAll(mData[position].children)
                    detailsAdapter.notifyDataSetChanged()
                    // Rebinding every row clears the old highlight as well as drawing the new one.
                    this@FilterTypeAdapter.notifyDataSetChanged()
                }
            })
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
            return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
        }

        inner class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
            val sqName = itemview.findViewById<TextView?>(R.id.name)
        }
    }


    /**
     * Each row shows a child title plus a FlowLayout of its leaves; taps on either report an id
     * through the callback.
     */
    inner class FilterTypeDetailsAdapter(
        var context: Activity?,
        var layoutId: Int,
        var mData: ArrayList<LinkDataChild>
    ) : RecyclerView.Adapter<FilterTypeDetailsAdapter.ViewHolders>() {

        override fun getItemCount(): Int {
            return mData.size
        }

        override fun onBindViewHolder(holder: ViewHolders, position: Int) {
            holder.title?.text = mData[position].itemName
            // A fresh copy of this child's leaves is taken on each bind, and the chip adapter and
            // its click handler both index into it.
            var list = ArrayList<LinkDataLeaf>()
            list.addAll(mData[position].children)
            holder.title.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // A title tap reports the LinkDataChild id, while a chip tap reports the
                    // LinkDataLeaf id.
                    getDataCallback.getData(mData[position].id)
                    popupBrower?.dismiss()
                }
            })
            // A new flow adapter is built on every bind, so recycled rows never keep another
            // child's chips.
            val mAdapter = object : FlowLayoutAdapter<LinkDataLeaf>(list) {

                override fun bindDataToView(
                    holder: FlowLayoutAdapter.ViewHolder?,
                    position: Int,
                    bean: LinkDataLeaf?
                ) {
                    holder?.setText(R.id.text, bean?.itemName)
                    // Because matching is by name, leaves with the same itemName under different
                    // children are all highlighted.
                    if (selStr == bean?.itemName) {
                        holder?.setTextColor(R.id.text, Color.parseColor("#FC7070"))
                    } else {
                        holder?.setTextColor(R.id.text, Color.parseColor("#333333"))
                    }
                }


                override fun getItemLayoutID(position: Int, bean: LinkDataLeaf?): Int {
                    return R.layout.search_history_list_item_layout
                }

                override fun onItemClick(pos: Int, bean: LinkDataLeaf?) {
                    // A null bean turns into the text "null" here.
                    selStr = bean?.itemName.toString()
                    getDataCallback.getData(list.get(pos).id)
                    popupBrower?.dismiss()
                    // Rebinds all rows so every chip picks up the new selStr colour when the popup
                    // is shown again.
                    this@FilterTypeDetailsAdapter.notifyDataSetChanged()
                }

            }
            holder.mFlowLayout.setAdapter(mAdapter)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
            return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
        }

        /**
         * A null itemview fails here with NullPointerException through the !! operator.
         */
        inner class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
            val mFlowLayout = itemView.findViewById<FlowLayout>(R.id.mFlowLayout)
            val title = itemView.findViewById<TextView>(R.id.title)
        }
    }


    interface GetDataCallback {
        /**
         * Receives either a LinkDataChild id or a LinkDataLeaf id, depending on what was tapped.
         */
        fun getData(sqids: String)
    }

}
