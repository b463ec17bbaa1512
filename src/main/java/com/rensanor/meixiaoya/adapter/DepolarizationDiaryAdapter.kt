/*
 * Shows ChangeDiary records in a RecyclerView, one row per element of mData, with each row
 * inflated from the caller's layoutId. Binding fills each row's text and image from the diary and
 * its itemBaseInfo, and sets two listeners. The delete icon opens a confirmation dialog that calls
 * deleteDiary. A row tap opens the edit screen or the details screen depending on type, or the
 * login screen when the user is logged out. deleteDiary posts the id to the server and, on code
 * 200, removes the entry from the same ArrayList the caller passed in and notifies the adapter.
 */
package com.rensanor.meixiaoya.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.ChangeDiary
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.deleteDiarys
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.diary.TransformationDiaryDetailsActivity
import com.rensanor.meixiaoya.ui.diary.UpDataTBDiaryActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction

import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * 去极化日记列表适配器
 */
class DepolarizationDiaryAdapter(
    var context: Activity?,
    var layoutId: Int,
    var mData: ArrayList<ChangeDiary>,
    var type: Int = 0
) :
    RecyclerView.Adapter<DepolarizationDiaryAdapter.ViewHolders>() {
    /**
     * One formatter is shared by every bind; it prints a calendar date in the device's default
     * time zone, so a createTime of 0 shows as 1970-01-01 when that zone is UTC.
     */
    private val fomat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")

    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * Reads mData at position again for each field; because every view reference is nullable, a
     * layout that lacks an id leaves that field unset instead of failing.
     */
    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.diaryName?.text = "日记名称：" + mData.get(position).name
        // createTime is taken as epoch milliseconds, so 86400000 becomes 1970-01-02 in UTC,
        // followed by the creation suffix.
        holder.time?.text = fomat.format(Date(mData.get(position).createTime)) + "创建"
        holder.image?.let {
            ImageLoader2(
                it,
                mData.get(position).itemBaseInfo.image.imageKey
            )
        }
        holder.title?.text = mData.get(position).itemBaseInfo.name
        holder.money?.text = "¥" + mData.get(position).itemBaseInfo.currentPrice
        holder.yuyue?.text = "预约" + mData.get(position).itemBaseInfo.lookCount
        holder.seeNo?.text = mData.get(position).lookNum.toString() + "人已看"
        holder.msgNo?.text = mData.get(position).commentCount
        holder.dianzanNo?.text = mData.get(position).love
        // A new listener is set on every bind, replacing the one left from whatever row this
        // holder showed before; the position it captures is the index that deleteDiary later
        // removes.
        holder.imgDel?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //删除日记弹窗
                QMUIDialog.MessageDialogBuilder(context)
                    .setTitle("删除日记")
                    .setMessage("删除日记后将无法恢复,是否确认删除？")
                    .addAction("取消", object : QMUIDialogAction.ActionListener {
                        override fun onClick(dialog: QMUIDialog, index: Int) {
                            dialog.dismiss()

                        }
                    })
                    .addAction(
                        0,
                        "删除",
                        QMUIDialogAction.ACTION_PROP_NEGATIVE,
                        object : QMUIDialogAction.ActionListener {
                            override fun onClick(dialog: QMUIDialog, index: Int) {
                                // Always sends type "1" with the bound position; the dialog closes
                                // right after the request starts, without waiting for the reply.
                                deleteDiary(
                                    mData.get(position).id,
                                    "1",
                                    position
                                )
                                dialog.dismiss()
                            }
                        }).create(
                        R.style.QMUI_Dialog
                    ).show()
            }
        })
        holder.itemView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // type 1 passes the whole diary, serialized under "data", to
                // UpDataTBDiaryActivity; any other value passes only the diary id and the cached
                // userId to TransformationDiaryDetailsActivity; both put their Bundle under the
                // "bundle" extra.
                if (type == 1) {
                    var bundle = Bundle()
                    bundle.putSerializable("data", mData.get(position))
                    context?.let {
                        var intent = Intent(it, UpDataTBDiaryActivity::class.java)
                        intent.putExtra("bundle", bundle)
                        // The target opens only when checkDoubleClick(intent) returns true; when
                        // the user is logged out, LoginActivity opens instead and the prepared
                        // intent is dropped.
                        if (checkDoubleClick(intent)) {
                            if (App.instance.isLogin) {
                                it.startActivity(intent)
                            } else {
                                it.startActivity(
                                    Intent(
                                        it,
                                        LoginActivity::class.java
                                    )
                                )
                            }
                        }
                    }
                } else {
                    var bundle = Bundle()
                    bundle.putString("diaryId", mData.get(position).id)
                    // userId is read from App.aCache when the row is tapped, not when it is bound.
                    bundle.putString("userId", App.aCache.getAsString("userId"))
                    context?.let {
                        var intent = Intent(it, TransformationDiaryDetailsActivity::class.java)
                        intent.putExtra("bundle", bundle)
                        if (checkDoubleClick(intent)) {
                            if (App.instance.isLogin) {
                                it.startActivity(intent)
                            } else {
                                it.startActivity(
                                    Intent(
                                        it,
                                        LoginActivity::class.java
                                    )
                                )
                            }
                        }
                    }
                }
            }

        })
    }

    /**
     * The int that RecyclerView passes here is the view type; it is ignored, so every row uses
     * layoutId.
     */
    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolders {
        return ViewHolders(
            LayoutInflater.from(context).inflate(layoutId, parent, false)
        )

    }

    /**
     * Looks up every view once per holder; each lookup is nullable, so the adapter can serve
     * layouts that omit some ids, and the safe calls in onBindViewHolder skip those views.
     */
    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val diaryName: TextView? = itemview.findViewById(R.id.diaryName)
        val title: TextView? = itemview.findViewById(R.id.title)
        val time: TextView? = itemview.findViewById(R.id.time)
        val money: TextView? = itemview.findViewById(R.id.money)
        val image: QMUIRadiusImageView2? = itemview.findViewById(R.id.image)
        val seeNo: TextView? = itemview.findViewById(R.id.seeNo)
        val msgNo: TextView? = itemview.findViewById(R.id.msgNo)
        val dianzanNo: TextView? = itemview.findViewById(R.id.dianzanNo)
        val yuyue: TextView? = itemview.findViewById(R.id.yuyue)
        val imgDel: ImageView? = itemview.findViewById(R.id.img_del)
    }

    /**
     * 删除日记
     */
    @SuppressLint("CheckResult")
    fun deleteDiary(id: String, type: String, pos: Int) {
        // The parameter type shadows the adapter's type property; the body is a JSON object such
        // as {"id":"42","type":"1"}, sent as application/json.
        var jsonBody = JSONObject()
        jsonBody.put("id", id)
        jsonBody.put("type", type)
        var flowable =
            deleteDiarys(
                jsonBody.toString().toRequestBody("application/json".toMediaTypeOrNull())
            )
                .compose(rxSchedulerHelper())
        // Only onNext is overridden here; how errors and completion are handled depends on
        // BaseResourceSubscriber.
        flowable?.subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
            override fun onNext(t: GenResult<String>?) {
                // A null result or any code other than 200 leaves mData untouched; the server's
                // msg is toasted only when both msg and context are non-null.
                if (t != null && t.code == 200) {
                    // pos is the index captured at bind time; with 5 items and pos 1, the list
                    // shrinks to 4 and the rebound range starts at 1 and covers 4 minus 1, which
                    // is 3 rows.
                    notifyItemRemoved(pos)
                    mData.removeAt(pos)
                    // rebind the following rows so their click listeners get the shifted positions
                    notifyItemRangeChanged(pos, mData.size - pos)
                } else {
                    t?.msg?.let {
                        context?.let { it1 -> showToast(it1, it) }
                    }
                }
            }
        })
    }
}
