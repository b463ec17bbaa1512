/*
 * Binds a list of Piece records into RecyclerView rows, each showing an image, a name, a join
 * button and a countdown line that updates live. Tapping the button builds a bundle with the row's
 * id, the adapter's comId and type "3". If checkDoubleClick lets the intent through, it opens
 * ConfirmationOrderActivity when App reports a login, and LoginActivity otherwise. Each bind
 * starts a CountDownTimer and stores it on the holder, and onViewRecycled cancels it.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.Piece
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.order.ConfirmationOrderActivity
import com.rensanor.meixiaoya.utils.ImageLoader
import com.rensanor.meixiaoya.utils.WxUtils
import com.rensanor.meixiaoya.utils.checkDoubleClick

import java.util.ArrayList
import java.util.Date

/**
 * The click handler runs only inside context?.let, so with a null context a tap starts nothing.
 */
class ComGroupAdapter(context: Activity?, id: Int, list: ArrayList<Piece>,comId:String):
    RecyclerView.Adapter<ComGroupAdapter.ViewHolders>(){
    var context: Activity? = context
    var mData :ArrayList<Piece> = list
    var comId = comId
    var layoutId = id
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId,parent,false))
    }

    override fun getItemCount(): Int {
        return mData.size
    }
    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.mHeadImage?.let {
            ImageLoader(
                it,
                mData[position].image
            )
        }
        holder.mTvName?.text = mData[position].name
        holder.tvSeeDetails?.setBackgroundResource(R.drawable.check_box_selected_20)
        holder.tvSeeDetails?.text = "马上参团"
        holder.tvSeeDetails?.setTextColor(Color.parseColor("#FFFFFF"))
        holder.tvSeeDetails?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                val b = Bundle()
                b.putString("id",mData[position].id)
                b.putString("comId",comId)
                b.putString("type","3")
                context?.let {
                    val intent = Intent(context, ConfirmationOrderActivity::class.java)
                    intent.putExtra("bundle",b)
                    if (checkDoubleClick(intent)){
                        if (App.instance.isLogin()) {
                            it.startActivity(intent)
                        } else {
                            val intent = Intent(it, LoginActivity::class.java)
                            it.startActivity(intent)
                        }
                    }
                }
            }

        })
        val currentTime = System.currentTimeMillis()
        // The timer runs for endTime minus the current time in milliseconds and ticks every
        // second, so an endTime 90,000 ms ahead gives about 90 ticks.
        val timer = object : CountDownTimer(
            mData[position].endTime-currentTime, 1000) {
            override fun onFinish() {
            }
            override fun onTick(millisUntilFinished: Long) {
                // Each tick works out the remaining time from a new Date against endTime rather
                // than from millisUntilFinished, and shows peopleNum as the number of people still
                // needed.
                holder.tvText?.text = "还差${mData[position].peopleNum}人拼成，剩余 "+WxUtils.daysCountDown (Date(), Date(
                    mData[position].endTime))
            }
        }
        // Keeping the timer on the holder lets onViewRecycled cancel it, so a recycled row does
        // not keep writing old text into tvText.
        holder.timer = timer
        timer.start()
    }
    override fun onViewRecycled(holder: ViewHolders) {
        super.onViewRecycled(holder)
        holder.timer?.cancel()
    }
    /**
     * The row views are looked up once per holder, and any id missing from the layout gives null,
     * which every use in onBindViewHolder handles through ?..
     */
    class ViewHolders(itemview: View?): RecyclerView.ViewHolder(itemview!!) {
        val tvSeeDetails: TextView? = itemView.findViewById(R.id.tvSeeDetails)
        val mTvName: TextView? = itemView.findViewById(R.id.mTvName)
        val mHeadImage: ImageView? = itemView.findViewById(R.id.mHeadImage)
        val tvText: TextView? = itemView.findViewById(R.id.tvText)
        var timer: CountDownTimer? = null
    }

}
