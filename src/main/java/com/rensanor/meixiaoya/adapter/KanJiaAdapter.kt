/*
 * Shows bargain products in a RecyclerView that appears to scroll without end, by reporting an
 * item count of Int.MAX_VALUE and mapping each adapter position onto the list with position modulo
 * the list size. Each bind fills in the title, the image, a struck-through original price and a
 * reduced price. It also attaches two identical click handlers that open the product details
 * screen, or the login screen when the user is not logged in.
 */
package com.rensanor.meixiaoya.adapter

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
import com.rensanor.meixiaoya.data.PieceResult
import com.rensanor.meixiaoya.ui.CommodityDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick

//砍价商品列表
class KanJiaAdapter(
    private var context: Activity?,
    private var layoutId: Int,
    list: ArrayList<PieceResult>
) : RecyclerView.Adapter<KanJiaAdapter.ViewHolders>() {
    /**
     * Holds the same list object the caller passed in; it is not copied, so later changes the
     * caller makes to that list are seen on the next bind.
     */
    private var mData: ArrayList<PieceResult>? = list

    //无限轮播，返回一个极大数表示可以朝某个方向无限滑动。
    override fun getItemCount(): Int = Int.MAX_VALUE

    override fun getItemId(position: Int): Long {
        return (Int.MAX_VALUE % position).toLong()
    }

    /**
     * The parent is passed only for layout params; attachToRoot is false because RecyclerView
     * attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        val itemview =
            LayoutInflater.from(context).inflate(layoutId, parent, false)
        return ViewHolders(itemview)
    }

    /*
    * 把数据加载到子view中
    *
    * */
    override fun onBindViewHolder(holder: ViewHolders, position: Int) {

        // An empty list must return here, because every index below is position % size and a
        // modulo by zero would throw.
        if (mData!!.size==0)return
        // Assigning flags replaces every paint flag, anti-aliasing included, so anti-aliasing has
        // to be switched back on in the next line.
        holder.oldMoney?.paint?.flags = Paint.STRIKE_THRU_TEXT_FLAG //中横线
        holder.oldMoney?.paint?.isAntiAlias = true // 抗锯齿

        // Reduced price = currentPrice − bargainCount × bargainPrice, shown to two decimals; for
        // example 100 − 3 × 5.5 gives "¥83.50". The item is list[position % size], so with 3 items
        // position 7 reads item 1.
        holder.newMoney?.let {
            it.text = "¥${String.format("%.2f",
                (mData!![(position % mData!!.size)].currentPrice -mData!![(position % mData!!.size)].bargainCount.toFloat() * mData!![(position % mData!!.size)].bargainPrice))}"
        }
        holder.oldMoney.let {
            it?.text = "¥${mData!![(position % mData!!.size)].currentPrice}"
        }
        holder.title?.text =mData!![(position % mData!!.size)].name

        //装载图片
        holder.image!!.ImageLoader2(mData!![position % mData!!.size].comImage[0].imageKey)

        // Sends comId and type "2" inside a Bundle stored under the "bundle" extra. The details
        // intent is started only if checkDoubleClick allows it and the user is logged in;
        // otherwise the login screen opens and the details intent is dropped.
        holder.tvKanJia?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val bundle = Bundle()
                bundle.putString("comId",mData!![(position % mData!!.size)].id)
                bundle.putString("type","2")
                (context)?.let {
                    val intent = Intent(
                       it,
                        CommodityDetailsActivity::class.java
                    )
                    intent.putExtra("bundle", bundle)
                    if (checkDoubleClick(intent)){
                        if (App.instance.isLogin){
                            it.startActivity(intent)
                        }else{
                            it.startActivity(Intent(
                                it,
                                LoginActivity::class.java
                            ))
                        }
                    }
                }
            }
        })
        // Tapping anywhere on the row does the same as the bargain button above, using the
        // position captured at bind time.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val bundle = Bundle()
                bundle.putString("comId",mData!![(position % mData!!.size)].id)
                bundle.putString("type", "2")
                (context)?.let {
                    val intent = Intent(
                        it,
                        CommodityDetailsActivity::class.java
                    )
                    intent.putExtra("bundle", bundle)
                    if (checkDoubleClick(intent)){
                        if (App.instance.isLogin){
                            it.startActivity(intent)
                        }else{
                            it.startActivity(Intent(
                                it,
                                LoginActivity::class.java
                            ))
                        }
                    }
                }
            }
        })

    }

    /**
     * The views are looked up once per holder and reused on every bind.
     */
    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val title: TextView? = itemview.findViewById(R.id.title)
        val image: ImageView? = itemview.findViewById(R.id.image)
        val newMoney: TextView? = itemview.findViewById(R.id.newMoney)
        val oldMoney: TextView? = itemview.findViewById(R.id.oldMoney)
        val tvKanJia: TextView? = itemview.findViewById(R.id.tvKanJia)
    }
}
