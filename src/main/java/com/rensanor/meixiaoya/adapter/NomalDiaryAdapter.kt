/*
 * Shows a list of SimpleDiary entries in a RecyclerView: each row gets the name, creation day,
 * like, view and comment counts, the text, and a horizontal strip of at most three images through
 * ImageAdapter. Tapping a row opens OrdinaryDiaryDetailsActivity with the diary id and cached
 * userId packed in a "bundle" extra, or LoginActivity when the user is not logged in. The delete
 * icon opens a confirmation dialog whose action calls deleteDiary, which posts a JSON body through
 * deleteDiarys. On code 200 that entry is removed from mData in place; any other code shows the
 * server message as a toast.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.SimpleDiary
import com.rensanor.meixiaoya.http.deleteDiarys
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.diary.OrdinaryDiaryDetailsActivity
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast

import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction

import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * mData is read by position on every bind and shrunk in place after a successful delete, so a
 * caller holding the same list sees the removal.
 */
class NomalDiaryAdapter(
    var context: Activity?,
    var layoutId: Int,
    var mData: ArrayList<SimpleDiary>
) : RecyclerView.Adapter<NomalDiaryAdapter.ViewHolders>() {
    /**
     * Turns createTime, read by Date(Long) as epoch milliseconds, into a year-month-day string
     * with no time part.
     */
    private val fomat = SimpleDateFormat("yyyy-MM-dd")
    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.title?.text = "日记名称："+ mData[position].name
        holder.time?.text = fomat.format(Date(mData[position].createTime)) +"创建"
        holder.dianzanNo?.text = mData[position].love
        holder.seeNo?.text = mData[position].lookNum.toString()+"人已看"
        holder.msgNo?.text = mData[position].commentCount
        holder.contents?.text = mData[position].content
        // The confirm action deletes the diary the row showed when the dialog opened, with type "0".
        holder.ImgDelete?.setOnClickListener(View.OnClickListener {
            val diary = mData[position]
            QMUIDialog.MessageDialogBuilder(context)
                .setTitle("删除日记")
                .setMessage("删除日记后将无法恢复,是否确认删除？")
                .addAction("取消") { dialog, _ -> dialog.dismiss() }
                .addAction(0, "删除", QMUIDialogAction.ACTION_PROP_NEGATIVE) { dialog, _ ->
                    deleteDiary(diary.id, "0")
                    dialog.dismiss()
                }
                .create(R.style.QMUI_Dialog).show()
        })
        holder.itemView.setOnClickListener{
            val bundle = Bundle()
            bundle.putString("diaryId",mData.get(position).id)
            // userId comes from App.aCache and is passed on unchanged, even when nothing is cached
            // under that key.
            bundle.putString("userId",App.aCache.getAsString("userId"))
            context?.let {
                val intent = Intent(it, OrdinaryDiaryDetailsActivity::class.java)
                intent.putExtra("bundle",bundle)
                // Only a click that checkDoubleClick lets through goes on; when logged out, the
                // prepared details intent is dropped and LoginActivity opens instead.
                if (checkDoubleClick(intent)){
                    if (App.instance.isLogin){
                        it.startActivity(intent)
                    }else{
                        it.startActivity(Intent(it, LoginActivity::class.java))
                    }
                }
            }
        }
        // A new layout manager and ImageAdapter are set on every bind, because a recycled holder
        // may still hold another diary's images.
        holder.reCy?.layoutManager= LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false)
        var list = ArrayList<String>()
        // show at most three preview images
        if ((mData[position].images?.size ?: 0) > 3){
            // With five images this takes indices 0, 1 and 2; a null entry among them is skipped,
            // so fewer than three may show.
            for (i in 0..2){
                mData[position].images?.get(i)?.let { list.add(it) }
            }
        }else{
            // Three or fewer images are copied in full, and a null list counts as size 0 and
            // leaves the strip empty.
            mData[position].images?.let {
                for (no in it){
                    list.add(no)
                }
            }
        }
        holder.reCy?.adapter= ImageAdapter(context, R.layout.image_item_layout1,list)
    }




    /**
     * The row is inflated against parent for its layout params but not attached, since
     * RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(
            LayoutInflater.from(context)
                .inflate(layoutId, parent, false)
        )
    }


    /**
     * A null view throws at once; each child is nullable because findViewById gives null when
     * layoutId lacks that id, and binding then skips it via ?. calls.
     */
    class ViewHolders(itemview: View?) :
        RecyclerView.ViewHolder(itemview!!) {
         val title : TextView?= itemView.findViewById(R.id.title)
         val time : TextView?= itemView.findViewById(R.id.time)
         val contents : TextView?= itemView.findViewById(R.id.content)
         val seeNo : TextView?= itemView.findViewById(R.id.seeNo)
         val msgNo : TextView?= itemView.findViewById(R.id.msgNo)
         val dianzanNo : TextView?= itemView.findViewById(R.id.dianzanNo)
         val ImgDelete : ImageView?= itemView.findViewById(R.id.img_delete)
         val reCy : RecyclerView?= itemView.findViewById(R.id.reCy)
    }

    /**
     * Sends {"id": id, "type": type} as the request body, with id possibly null; the list changes
     * only in onNext after the server answers.
     */
    private fun deleteDiary(id: String?,type:String){
        val obj = JSONObject()
        obj.put("id",id)
        obj.put("type",type)
        var body :RequestBody =  RequestBody.create("application/json".toMediaTypeOrNull(), obj.toString());
        // Only onNext is overridden here, so errors and completion are left to
        // BaseResourceSubscriber.
        deleteDiarys(body).compose(rxSchedulerHelper())?.subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
            override fun onNext(t: GenResult<String>?) {
                // Only code 200 counts as success and changes the list.
                if (t?.code == 200) {
                    // Found again by id: an earlier deletion may have moved the row.
                    val pos = mData.indexOfFirst { it.id == id }
                    notifyItemRemoved(pos);
                    mData.removeAt(pos)
                    // rebind the shifted rows so their click handlers use current positions
                    notifyItemRangeChanged(pos, mData.size - pos)
                }else if (t != null) {
                    // A non-200 result shows its msg as a toast; a null result, a null msg or a
                    // null context shows nothing.
                    val msg = t.msg
                    if (msg != null) {
                        context?.let { showToast(it, msg) }
                    }
                }
            }
        })

    }

}
