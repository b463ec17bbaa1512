/*
 * Binds a list of Commodity records into RecyclerView rows inflated from a layout the caller
 * supplies. Each row shows an image, title, introduction, docName and hosName joined by a comma, a
 * deal count, a price, a diary count and an optional distance. onCreateViewHolder looks up every
 * view once, and onBindViewHolder fills them, skipping any view the layout lacks. A tap goes
 * through checkDoubleClick, then opens CommodityDetailsActivity with type "0" if App reports a
 * logged-in user, or LoginActivity if not.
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
import com.rensanor.meixiaoya.data.Commodity
import com.rensanor.meixiaoya.ui.CommodityDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick

import java.util.ArrayList

class AllItemAdapter(
    context: Activity?,
    id: Int,
    list: ArrayList<Commodity>
) : RecyclerView.Adapter<AllItemAdapter.ViewHolders>() {

    var context = context
    var layoutId = id
    /**
     * getItemCount and onBindViewHolder read this list directly, so replacing or mutating it
     * changes what the next layout pass shows.
     */
    var mData: ArrayList<Commodity> = list
    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        val mImage = holder.mImage
        if (mImage != null) {
            // Only the first entry of commodityImageList is shown, so each commodity is expected
            // to carry at least one image.
            ImageLoader2(mImage, mData[position].commodityImageList[0].imageKey)
        }
        val mTitle = holder.mTitle
        if (mTitle != null) {
            mTitle.text = mData[position].name
        }
        val mContent = holder.mContent
        if (mContent != null) {
            mContent.text = mData[position].introduction
        }
        val mName = holder.mName
        if (mName != null) {
            mName.text = mData[position].docName+", "+mData[position].hosName
        }
        val mCount = holder.mCount
        if (mCount != null) {
            mCount.text = "${mData[position].lookCount}单已成交"

        }
        val mMoney = holder.mMoney
        if (mMoney != null) {
            mMoney.text = "¥"+mData[position].currentPrice
        }
        val mDiaryCount = holder.mDiaryCount
        if (mDiaryCount != null) {
            mDiaryCount.text = "${mData[position].diaryCount}日记"
        }
        if (mData[position].distance != null && mData[position].distance!="") {
            val mDistance = holder.mDistance
            if (mDistance != null) {
                mDistance.visibility = View.VISIBLE
            }
            // distances above 1000 m are shown in km
            if (mData[position].distance!!.toDouble() > 1000) {
                if (mDistance != null) {
                    // For example "1534" becomes 1.534 and is formatted as "1.53km"; exactly
                    // "1000" fails the check and is shown as "1000m".
                    mDistance.text = "${String.format("%.2f",mData[position].distance!!.toDouble()/1000) }" + "km"
                }
            } else {
                if (mDistance != null) {
                    mDistance.text = "${mData[position].distance }" + "m"
                }
            }
        }else{
            val mDistance = holder.mDistance
            if (mDistance != null) {
                mDistance.visibility = View.GONE
            }
        }

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val bundle = Bundle()
                // The id and a type of "0" travel in one Bundle under the "bundle" extra;
                // AssembleAdapter sends the same shape with type "1".
                bundle.putString("comId", mData[position].id)
                bundle.putString("type", "0")
				val context = this@AllItemAdapter.context
				if (context != null) {
					val intent = Intent(context, CommodityDetailsActivity::class.java)
					intent.putExtra("bundle", bundle)
					// A tap that checkDoubleClick rejects opens neither screen, because the login
					// check runs only after it passes.
					if (checkDoubleClick(intent)) {
						if (App.instance.isLogin()) {
							context.startActivity(intent)
						} else {
							context.startActivity(Intent(context, LoginActivity::class.java))
						}
					}
				}
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        // The same layoutId is used for every viewType; attachToRoot is false because the
        // RecyclerView adds the row itself.
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    /**
     * findViewById returns null for ids the inflated layout lacks, so every field is nullable and
     * each bind step checks its view before use.
     */
    class ViewHolders(itemview: View) :
        RecyclerView.ViewHolder(itemview) {
        val mImage = itemview.findViewById<ImageView>(R.id.image)
        val mTitle = itemview.findViewById<TextView>(R.id.title)
        val mContent = itemview.findViewById<TextView>(R.id.content)
        val mName = itemview.findViewById<TextView>(R.id.diaryName)
        val mCount = itemview.findViewById<TextView>(R.id.count)
        val mMoney = itemview.findViewById<TextView>(R.id.money)
        val mDiaryCount = itemview.findViewById<TextView>(R.id.diaryCount)
        val mDistance=itemview.findViewById<TextView>(R.id.distance)
    }
}
