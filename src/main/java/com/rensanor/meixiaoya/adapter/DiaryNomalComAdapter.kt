/*
 * Shows a list of commodities in a picker screen and returns the one that is tapped to the calling
 * activity. Binding fills whichever of the name, hospital, doctor, price and quantity views the
 * row layout actually has. The product image view is required, and the row shows the key of the
 * commodity's first image. A tap puts the commodity into a result intent, sets it with result code
 * 1001 and finishes the host activity.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.Commodity
import com.rensanor.meixiaoya.utils.ImageLoader2
import java.io.Serializable

/**
 * 日记模块获取单个项目
 */
class DiaryNomalComAdapter(
    var context: Activity?,
    var layoutId: Int,
    list: ArrayList<Commodity>
) : RecyclerView.Adapter<DiaryNomalComAdapter.ViewHolders>() {

    var mData: ArrayList<Commodity> = list

    // 获取数据条数
    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * Text fields are filled only when the layout has the matching view, so one adapter can serve
     * layouts that lack some of them.
     */
    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.hosName?.let {
            it.text = mData[position].hosName
        }
        // The commodity's image list must not be empty, or indexing item 0 throws.
        holder.image.ImageLoader2(mData[position].commodityImageList[0].imageKey) //商品图片
        holder.diaryTitle?.let {
            it.text = mData[position].name
        }
        holder.docName?.let {
            it.text = mData[position].docName
        }
        holder.money?.let {
            it.text = "¥ ${mData[position].currentPrice}"
        }
        // The quantity is always shown as 1, whatever the data holds.
        holder.count?.let {
            it.text = "X 1"
        }
        //点击item返回所选商品
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val intent = Intent()
                // The cast requires Commodity to implement Serializable; otherwise this throws
                // ClassCastException on tap.
                intent.putExtra("Commodity", mData[position] as Serializable)
                // The result must be set before finish so the starting activity receives the
                // commodity in its result callback. With a null context, neither call runs and the
                // tap does nothing.
                context?.setResult(1001, intent)
                context?.finish()

            }
        })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }


    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        /**
         * These lookups are typed nullable because findViewById returns null for ids absent from
         * the inflated layout.
         */
        val hosName: TextView? = itemView.findViewById(R.id.hosName)
        val image = itemView.findViewById<ImageView>(R.id.image) // 商品图片
        val diaryTitle: TextView? = itemView.findViewById(R.id.diaryTitle)
        val docName: TextView? = itemView.findViewById<TextView>(R.id.docName)
        val money: TextView? = itemView.findViewById(R.id.money)
        val count: TextView? = itemView.findViewById(R.id.count)
    }


}
