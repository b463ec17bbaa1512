/*
 * Renders commodity cards from a list of HospCom items; layoutId picks the row layout and type
 * picks how much of each card is shown. Binding fills the first image, title, introduction, sold
 * count, price and diary count. It always hides the distance view, and for type 1 it also hides
 * the doctor and hospital name and the diary count. A tap opens CommodityDetailsActivity with the
 * commodity id and a fixed type "0" in a nested Bundle. The tap is guarded by checkDoubleClick and
 * goes to LoginActivity instead when App.instance.isLogin() is false.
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
import com.rensanor.meixiaoya.data.HospCom
import com.rensanor.meixiaoya.ui.CommodityDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick

class HospComAdapter(
    context: Activity?,
    id: Int,
    list: ArrayList<HospCom>,
    var type: Int = 0
) : RecyclerView.Adapter<HospComAdapter.ViewHolders>() {
    var layoutId = 0
    var context: Activity?
    var mData: ArrayList<HospCom> = list

    init {
        this.layoutId = id
        this.context = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
        return ViewHolders(view)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.mImage?.let {
            // Only the first entry of commodityImageList is loaded, so each item needs at least
            // one image or the indexing throws.
            ImageLoader2(
                it,
                mData[position].commodityImageList[0].imageKey
            )
        }
        holder.mTitle?.text = mData[position].name
        holder.mContent?.text = mData[position].introduction
        // Doctor and hospital names are joined by two spaces; for example, docName "A" and hosName
        // "B" give "A  B".
        holder.mName?.text = "${mData[position].docName}  ${mData[position].hosName}"
        holder.mCount?.text = "${mData[position].lookCount}单已成交"
        // For a currentPrice of 199 the text reads ¥199. The value is inserted as-is, so its own
        // string form decides how decimals appear.
        holder.mMoney?.text = "¥${mData[position].currentPrice}"
        holder.mDiaryCount?.text = "${mData[position].caseNum}日记"
        //距离
        holder.mDistance?.visibility = View.GONE
        // Both branches set visibility because ViewHolders are recycled; without the else branch,
        // views hidden under type 1 would stay hidden after type changes.
        if (type == 1) {
            holder.mName?.visibility = View.GONE
            holder.mDiaryCount?.visibility = View.GONE
        } else {
            holder.mName?.visibility = View.VISIBLE
            holder.mDiaryCount?.visibility = View.VISIBLE
        }
        holder.itemView.setOnClickListener {
            var bundle = Bundle()
            bundle.putString("comId", mData[position].id)
            // The type extra is always the string "0", regardless of the adapter's type field.
            bundle.putString("type", "0")
            context?.let {
                var intent = Intent(it, CommodityDetailsActivity::class.java)
                intent.putExtra("bundle", bundle)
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


    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val mImage: ImageView? = itemview.findViewById(R.id.image)
        val mTitle: TextView? = itemview.findViewById(R.id.title)
        val mContent: TextView? = itemview.findViewById(R.id.content)
        val mMoney: TextView? = itemview.findViewById(R.id.money)
        val mCount: TextView? = itemview.findViewById(R.id.count)
        val mName: TextView? = itemview.findViewById(R.id.diaryName)
        val mDiaryCount: TextView? = itemview.findViewById(R.id.diaryCount)
        val mDistance: TextView? = itemview.findViewById(R.id.distance)
    }

}
