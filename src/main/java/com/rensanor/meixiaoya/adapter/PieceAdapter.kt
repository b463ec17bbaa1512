/*
 * Binds UserPieceResult records to RecyclerView rows inflated from a layout the caller chooses,
 * filling in an image, a time, a name, prices and a status label. A view may be null when the
 * layout lacks its id, so binding reaches each view through a safe call. Tapping the details view
 * opens PinTuanDetailsActivity with the record id and image URL, or LoginActivity when the user is
 * not logged in.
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

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.UserPieceResult
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.mine.PinTuanDetailsActivity
import com.rensanor.meixiaoya.utils.QINIU_ADDRESS
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class PieceAdapter(
    var context: Activity?,
    var layoutId: Int,
    var mData: ArrayList<UserPieceResult>
) :
    RecyclerView.Adapter<PieceAdapter.ViewHolders>() {
    /**
     * All rows share this formatter, which renders year-month-day hour:minute in the default
     * locale and time zone.
     */
    private val fomat = SimpleDateFormat("yyyy-MM-dd HH:mm")

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        // Visibility is set on every bind so a recycled holder does not keep another row's state.
        // The cancel view becomes INVISIBLE and keeps its space, while goPay becomes GONE and
        // frees its space.
        holder.pinTuanDetails?.let {
            it.visibility = View.VISIBLE
        }
        holder.tipText?.setVisibility(View.VISIBLE)
        holder.mCancel?.setVisibility(View.INVISIBLE)
        holder.mGoPay?.setVisibility(View.GONE)
        holder.mImage?.let {
            ImageLoader2(it, mData[position].image.imageKey)
        }
        holder.mTime?.let {
            it.setText(fomat.format(Date(mData[position].createTime)))
        }
        holder.mTitle?.let {
            it.setText(mData[position].name)
        }
        holder.mPrice?.let {
            it.setText("¥" + mData[position].currentPrice)
        }
        holder.mTotalPrice?.let {
            // The total uses the same currentPrice as the single price. A currentPrice of 99 shows
            // ¥99 in both fields, with the total's label in front.
            it.setText("合计：¥" + mData[position].currentPrice)
        }
        holder.pinTuanDetails?.let {
            // Both extras sit in one Bundle stored under the "bundle" extra key. imgUrl is
            // QINIU_ADDRESS with the image key appended directly.
            it.setOnClickListener {
                val bundle = Bundle()
                bundle.putString("id", mData[position].id)
                bundle.putString("imgUrl",
                    QINIU_ADDRESS+ mData[position].image.imageKey)
                context?.let {
                    val intent = Intent(it, PinTuanDetailsActivity::class.java)
                    intent.putExtra("bundle", bundle)
                    // Nothing opens unless checkDoubleClick returns true. When isLogin is false,
                    // the details intent is dropped and LoginActivity starts instead.
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin()) {
                            it.startActivity(intent)
                        } else {
                            it.startActivity(Intent(it, LoginActivity::class.java))
                        }


                    }
                }
            }
        }

        // Statuses 1, 2 and 3 each map to a fixed label. Any other value leaves leftText as it
        // was.
        when (mData[position].status) {
            1 -> {
                holder.leftText?.let {
                    it.setText("待成团")
                }

            }
            2 -> {
                holder.leftText?.setText("已成团")
            }
            3 -> {
                holder.leftText?.setText("拼团失败")
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * A null itemview throws here. findViewById gives null for ids absent from the inflated
     * layout, which is why onBindViewHolder uses safe calls.
     */
    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        val mCancel = itemview!!.findViewById<TextView>(R.id.cancel)
        val mGoPay = itemview!!.findViewById<TextView>(R.id.goPay)
        val mTotalPrice = itemview!!.findViewById<TextView>(R.id.totalPrice)
        val mPrice = itemview!!.findViewById<TextView>(R.id.price)
        val mTitle = itemview!!.findViewById<TextView>(R.id.title)
        val mImage = itemview!!.findViewById<ImageView>(R.id.image)
        val mTime = itemview!!.findViewById<TextView>(R.id.time)
        val pinTuanDetails = itemview!!.findViewById<TextView>(R.id.pinTuanDetails)
        val tipText = itemview!!.findViewById<TextView>(R.id.tipText)
        val comNo = itemview!!.findViewById<TextView>(R.id.comNo)
        val leftText = itemview!!.findViewById<TextView>(R.id.leftText)
    }
}
