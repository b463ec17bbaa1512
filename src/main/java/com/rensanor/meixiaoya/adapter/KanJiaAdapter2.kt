/*
 * Lists the user's own bargains. Each row shows an image, a name, the current and lowest prices,
 * and a once-per-second countdown to the bargain's expireTime. A status code sets the row's look:
 * 1 active, 2 bought, 3 expired, which is greyed, disabled and given a delete button. Each row's
 * CountDownTimer is stored on its holder and cancelled when the holder is recycled or bound again.
 * Deleting goes through a confirmation dialog to deleteData, which removes the row by id only
 * after the server answers with code 200.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.UserBargainResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.deleteBargainData
import com.rensanor.meixiaoya.ui.BargainDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.WxUtils
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction

import java.util.ArrayList
import java.util.Date

class KanJiaAdapter2(var context: Activity?, private var layoutId: Int,  list: ArrayList<UserBargainResult>) :
    RecyclerView.Adapter<KanJiaAdapter2.ViewHolders>() {
    /**
     * The same list object the caller passed in; deleteData removes entries from it directly.
     */
    var mData: ArrayList<UserBargainResult>? = list
    override fun getItemCount(): Int {
        return mData!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    /**
     * Stops the row's countdown so a view waiting in the pool is no longer updated by a timer from
     * its last bind.
     */
    override fun onViewRecycled(holder: ViewHolders) {
        super.onViewRecycled(holder)
        if (holder.timer != null){
            holder.timer!!.cancel()
        }
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.image?.let {
            it.ImageLoader2(mData!![position].image.imageKey)
        }
        holder.titles?.text = mData!![position].name
        holder.newMoney?.text = "当前价格："+"¥${mData!![position].currentPrice}"
        holder.oldMoney?.text = "最低砍到："+"¥${mData!![position].lowestPrice}"
        // The countdown length is expireTime minus the current time in milliseconds; for example,
        // 90,000 ms ahead gives about 90 one-second ticks.
        val timeCurrent: Long = System.currentTimeMillis()
        // A reused holder may still run the previous row's timer, and that timer would overwrite
        // this row's time text.
        holder.timer?.cancel()
        val timer = object : CountDownTimer(
            mData!![position].expireTime-timeCurrent,1000
        ){
            override fun onTick(millisUntilFinished: Long) {
                // Rows can be deleted while the timer still runs, and indexing past the list would
                // then throw.
                if (position >= mData!!.size)return
                // Each tick recomputes the remaining time from the current Date and expireTime
                // rather than from millisUntilFinished.
                holder.time?.text = WxUtils.daysCountDown(Date(),
                    Date(mData!![position].expireTime)).toString()
            }
            override fun onFinish() {
            }

        }.start()
        // Kept on the holder so onViewRecycled, or the next bind of this holder, can cancel it.
        holder.timer = timer
        // Every branch resets visibility, enabled state and background because holders are reused
        // across rows with different statuses. Any other status value leaves the views as this
        // holder was last bound.
        when(mData!![position].status) {
            1-> {
                holder.orderStatus?.visibility = View.GONE
                holder.tvText?.text = "后砍价过期 "
                holder.itemView.isEnabled = true
                // Clears the grey border that an expired row may have left on this reused holder.
                holder.overdueLayout.background = null
                holder.delOrder?.visibility = View.GONE
            }

            2-> {
                holder.orderStatus?.visibility = View.VISIBLE
                holder.orderStatus?.setImageResource(R.drawable.buy_ok_icons)
                holder.itemView.isEnabled = true
                holder.overdueLayout.background = null
                holder.delOrder?.visibility = View.GONE
            }

            3->{
                holder.orderStatus?.visibility = View.VISIBLE
                holder.orderStatus?.setImageResource(R.drawable.overdue_icon_left)
                holder.tvText?.text = "已过期"
                // A disabled item view does not respond to clicks, so expired rows cannot open the
                // bargain details screen.
                holder.itemView.isEnabled = false
                holder.overdueLayout.setBackgroundResource(R.drawable.border_gray_bg_a)
                holder.delOrder?.visibility = View.VISIBLE
            }
        }

        // Only status 3 shows this button, so deletion is offered only for expired bargains.
        holder.delOrder?.setOnClickListener {
            // The bargain is read when the button is tapped, not when the dialog's delete action
            // runs.
            val bargain = mData!![position]
            QMUIDialog.MessageDialogBuilder(context)
                .setTitle("删除订单")
                .setMessage("删除订单后将无法恢复,是否确认删除？")
                .addAction(
                    "取消",
                    object : QMUIDialogAction.ActionListener {
                        override fun onClick(dialog: QMUIDialog?, index: Int) {
                            dialog!!.dismiss()
                        }
                    })
                .addAction(
                    0,
                    "删除",
                    QMUIDialogAction.ACTION_PROP_NEGATIVE,
                    object : QMUIDialogAction.ActionListener {
                        // Deletes the bargain the row showed when the dialog opened.
                        override fun onClick(dialog: QMUIDialog, index: Int) {
                            deleteData(bargain.id)
                            dialog.dismiss()
                        }
                    })
                .create(R.style.QMUI_Dialog).show()
        }

        // Opens the bargain details screen with comId and bargainId in a Bundle under "bundle",
        // using the same double-click and login checks as the product list.
        holder.itemView.setOnClickListener{
            val bundle = Bundle()
            bundle.putString("comId",mData!![position].comId)
            bundle.putString("bargainId",mData!![position].id)
            context?.let {
                val intent = Intent(it, BargainDetailsActivity::class.java)
                intent.putExtra("bundle", bundle)
                if (checkDoubleClick(intent)){
                    if (App.instance.isLogin){
                        it.startActivity(intent)
                    }else{
                        it.startActivity(Intent(it, LoginActivity::class.java))
                    }
                }
            }
        }
    }
    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val titles: TextView? = itemview.findViewById(R.id.title)
        val image: ImageView? = itemview.findViewById(R.id.image)
        val newMoney: TextView? = itemview.findViewById(R.id.newMoney)
        val oldMoney: TextView? = itemview.findViewById(R.id.oldMoney)
        /**
         * Set on each bind and cancelled in onViewRecycled or on the next bind, so that at most
         * one countdown drives this holder.
         */
        var timer: CountDownTimer? = null
        val time: TextView? = itemview.findViewById(R.id.time)
        val delOrder: TextView? = itemview.findViewById(R.id.delOrder)
        val orderStatus: ImageView? = itemview.findViewById(R.id.orderStatus)
        val tvText: TextView? = itemview.findViewById(R.id.tvText)
        val overdueLayout: FrameLayout = itemview.findViewById(R.id.overdueLayout)
    }

    /**
     * Rows change only after the server confirms, with code 200; any other reply shows its msg as
     * a toast when both a message and a context exist.
     */
    fun deleteData(bargainId:String) {
        deleteBargainData(bargainId)?.compose(rxSchedulerHelper())
            ?.subscribe(object : BaseResourceSubscriber<GenResult<String>>() {
                override fun onNext(t: GenResult<String>?) {
                    if (t?.code == 200) {
                        // Found again by id: an earlier deletion may have moved the row.
                        val position = mData!!.indexOfFirst { it.id == bargainId }
                        // Neighbouring rows hold click handlers that captured their old positions.
                        // For that reason, after the removal every row from the deleted index to
                        // the end is rebound: with 5 rows, deleting index 1 leaves 4 rows and
                        // refreshes indices 1 to 3.
                        this@KanJiaAdapter2.notifyItemRemoved(position)
                        this@KanJiaAdapter2.mData!!.removeAt(position)
                        this@KanJiaAdapter2.notifyItemRangeChanged(position, mData!!.size - position)
                    } else {
                        if ((context != null) && t != null) {
                            t.msg?.let {
                                context?.showToast(it)
                            }
                        }
                    }
                }
            })
    }
}
