/*
 * Shows a vertical list of groups fetched from the network, where tapping a row opens a details
 * dialog with that group's name and image. onCreate builds the adapter over the dialog's own list
 * and then starts the request. A response with code 200 appends its items to that same list and
 * tells the adapter to redraw. The adapter keeps one details dialog and reuses it for every row.
 */
package com.rensanor.meixiaoya.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.GroupResult
import com.rensanor.meixiaoya.http.getHomeGroup
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.rensanor.meixiaoya.utils.RecycleViewDivider

/*
群列表弹出框
 */
class MyShareQunDialog(context: Context) : Dialog(context) {
    private var mContext: Context? = context
    private var adapter: ShareQunAdapter? = null
    /**
     * The adapter is given this same list object, so adding items here and then notifying the
     * adapter is enough to show them.
     */
    private var list = ArrayList<GroupResult>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.share_qun_layout)
        // The adapter is created before getHomeGroups runs, so the response callback has an
        // adapter to refresh.
        adapter = ShareQunAdapter(mContext, R.layout.share_qun_item_layout, list)
        findViewById<RecyclerView>(R.id.shareRecyclerView).addItemDecoration(RecycleViewDivider(mContext!!, LinearLayoutManager.VERTICAL, 1, mContext!!.resources.getColor(R.color.F8FAFF)))
        findViewById<RecyclerView>(R.id.shareRecyclerView).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.shareRecyclerView).adapter = adapter




        getHomeGroups()
    }

    /* 获取群*/
    @SuppressLint("CheckResult")
    private fun getHomeGroups() {
        // If getHomeGroup returns null, nothing is requested and the list stays empty.
        getHomeGroup()?.compose(rxSchedulerHelper())?.subscribe(object : BaseResourceSubscriber<GenResult<ArrayList<GroupResult>>>() {
            override fun onNext(t: GenResult<ArrayList<GroupResult>>?) {
                // Items are appended rather than replacing the list, so a second successful call
                // would add them again. A failing code shows msg only when one is present, and a
                // null response shows nothing.
                if (t != null && t.code == 200) {
                    list.addAll(t.data)
                    adapter?.notifyDataSetChanged()
                } else if (t?.msg != null) {
                    showToast(context, t.msg)
                }
            }

        })
    }

    class ShareQunAdapter(context: Context?, layoutId: Int, list: ArrayList<GroupResult>) : RecyclerView.Adapter<ShareQunAdapter.ViewHolders>() {
        var context = context
        var layoutId = layoutId
        var mData = list
        var dialog : MyShareQunDetailsDialog? = null

        init {
            // One details dialog is built here with empty text and reused for every row, and each
            // click fills it with that row's data.
            dialog = MyShareQunDetailsDialog(context, "", "")
        }

        override fun getItemCount(): Int {
            return mData.size
        }

        override fun onBindViewHolder(holder: ViewHolders, position: Int) {
            holder.mImage?.let { ImageLoader2(it, mData[position].image) }
            holder.mTitle?.text = mData[position].groupName

            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The shared dialog is shown first and then given the tapped row's name and
                    // image.
                    dialog?.show()
                    dialog?.setData(mData[position].groupName,mData[position].image)
                }
            })

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
            return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
        }

        class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
            /**
             * Both fields are nullable because the item layout may not contain these ids, and the
             * bind code skips whichever one is null.
             */
            val mTitle: TextView?
            val mImage: ImageView?

            init {
                mTitle = itemview.findViewById(R.id.title)
                mImage = itemview.findViewById(R.id.image)
            }
        }
    }


}
