/*
 * Shows bargain-area commodities in a RecyclerView, one row per CommodityDetailResult, using the
 * layout passed in. onCreateViewHolder inflates a row, ViewHolders looks up its views once, and
 * onBindViewHolder fills in the prices, title and image and sets two click handlers. The bargain
 * label and the whole row lead to the same place: CommodityDetailsActivity, with the item's id and
 * type "2" in a bundle. The jump happens only when checkDoubleClick allows it, and LoginActivity
 * opens instead when the user is not logged in.
 */
package com.rensanor.meixiaoya.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.CommodityDetailResult
import com.rensanor.meixiaoya.ui.CommodityDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick

class KanJiaAreaAdapter(
    private var context: Activity?,
    private var layoutId: Int, private var mData: ArrayList<CommodityDetailResult>
) : RecyclerView.Adapter<KanJiaAreaAdapter.ViewHolders>() {


    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * itemview is force-unwrapped, so a null view throws here; the view lookups run once per
     * holder and are reused on every later bind.
     */
    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        val oldMoney: TextView? = itemView.findViewById(R.id.old_money)
        val title: TextView? = itemView.findViewById(R.id.title)
        val image = itemView.findViewById<ImageView>(R.id.image)
        val tvKanJia = itemView.findViewById<TextView>(R.id.tvKanJia)

        val newMoney = itemView.findViewById<TextView>(R.id.newMoney)

    }

    override fun onBindViewHolder(holder: ViewHolders, @SuppressLint("RecyclerView") position: Int) {
        // Assigning flags replaces all paint flags with strike-through alone, which is why
        // anti-aliasing is switched back on after this line rather than before it.
        holder.oldMoney?.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG //中划线
        //    设置是否抗锯齿
        holder.oldMoney?.paint?.isAntiAlias = true
//商品砍价后价格等于现价减去每次砍价金额*砍价次数

        holder.newMoney?.let {
            // Example: a current price of 100 with a bargain step of 5 and a bargain count of 3
            // gives 100 - 5*3 = 85, shown as "85.00"; %.2f always keeps two decimals and uses the
            // default locale's decimal separator.
            val newMoney: String =
                String.format("%.2f", mData[position].currentPrice.toFloat() - (mData[position].bargainPrice * mData[position].bargainCount))
            it.text = newMoney
        }

        // The struck-through original price gets a ¥ sign, while the bargained price above is
        // written without one.
        holder.oldMoney?.text = "¥" + mData[position].currentPrice
        holder.title?.text = mData[position].name
        //设置图片
        ImageLoader2(holder.image!!, mData[position].commodityImageList[0].imageKey)
        //设置点击跳转


        holder.tvKanJia?.setOnClickListener {

            // The bundle is rebuilt on every click, so it holds the id of the item at the position
            // captured when this row was bound.
            var bundle = Bundle()
            bundle.putString("comId", mData[position].id)
            bundle.putString("type", "2")
            context?.let { activity ->
                var intent = Intent(activity, CommodityDetailsActivity::class.java)
                intent.putExtra(
                    "bundle",
                    bundle
                )
                //点击方法加了防抖动校验,譬如点击快了,就不会生效了,具体时间可以调整此方法
                if (checkDoubleClick(intent)) {
                    // When not logged in, only LoginActivity is started and the detail intent
                    // built above is not passed to it.
                    if (App.instance.isLogin()) {
                        activity.startActivity(intent)
                    } else {
                        activity.startActivity(Intent(activity, LoginActivity::class.java))

                    }

                }
            }

        }

        // This is the same flow as the label's handler, so a tap anywhere on the row acts like a
        // tap on the bargain label.
        holder.itemView.setOnClickListener {
            //跳转
            var bundle = Bundle()
            bundle.putString("comId", mData[position].id)
            bundle.putString("type", "2")
            context?.let { activity ->
                var intent = Intent(activity, CommodityDetailsActivity::class.java)
                intent.putExtra(
                    "bundle",
                    bundle
                )
                //点击方法加了防抖动校验,譬如点击快了,就不会生效了,具体时间可以调整此方法
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()) {
                        activity.startActivity(intent)
                    } else {
                        activity.startActivity(Intent(activity, LoginActivity::class.java))

                    }

                }
            }


        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        // attachToRoot is false so that RecyclerView itself adds the row to the parent.
        val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
        return ViewHolders(view)
    }
}
