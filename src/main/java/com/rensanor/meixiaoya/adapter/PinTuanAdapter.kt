/*
 * Binds PieceResult items to rows that show the first product image, the group price, a
 * struck-through current price and a participant count. Tapping a row passes the item id and type
 * "1" in a Bundle to CommodityDetailsActivity. This is gated by checkDoubleClick, and
 * LoginActivity opens instead when the user is not logged in.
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

import java.util.ArrayList

class PinTuanAdapter(
    private var context: Activity?, private var layoutId: Int,
    private var mData: ArrayList<PieceResult>
) :
    RecyclerView.Adapter<PinTuanAdapter.ViewHolders>() {
    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        val image = itemview!!.findViewById<ImageView>(R.id.image)
        val newMoney = itemview!!.findViewById<TextView>(R.id.newMoney)
        val oldMoney = itemview!!.findViewById<TextView>(R.id.oldMoney)

        val personNo = itemview!!.findViewById<TextView>(R.id.personNo)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        // setFlags replaces every paint flag with strike-through alone, which clears
        // anti-aliasing, so the next line turns it back on.
        holder.oldMoney?.paint?.setFlags(Paint.STRIKE_THRU_TEXT_FLAG)
        holder.oldMoney?.paint?.setAntiAlias(true)
        // Each item needs at least one comImage entry, and the layout must contain R.id.image, or
        // binding throws.
        ImageLoader2(holder.image!!, mData[position].comImage[0].imageKey)
        holder.newMoney?.let {
            it.setText("¥" + mData[position].piecePrice)
        }
        holder.oldMoney?.let {
            it.setText("¥" + mData[position].currentPrice)
        }
        holder.personNo?.let{
            // lookCount is inserted into a fixed phrase, so 5 gives 已有5人参团.
            it.setText("已有"+mData[position].lookCount+"人参团")
        }
        // The whole row is the click target. The Bundle goes under the "bundle" extra key, and the
        // receiving screen gets the id under "comId".
        holder.itemView.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("comId", mData[position].id)
            bundle.putString("type", "1")
            context?.let { con ->
                val intent = Intent(con, CommodityDetailsActivity::class.java)
                intent.putExtra("bundle", bundle)
                if (checkDoubleClick(intent)) {
                    if (App.instance.isLogin()) {
                        con.startActivity(intent)
                    } else {
                        con.startActivity(Intent(con, LoginActivity::class.java))
                    }
                }
            }
        }


    }
}
