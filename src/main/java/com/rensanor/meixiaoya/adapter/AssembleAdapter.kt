/*
 * Binds CommodityDetailResult records into rows that show a title, the first image, piecePrice as
 * the new price, currentPrice struck through as the old price, and a peopleCount label. Both the
 * goAssemble view and the whole row open CommodityDetailsActivity with type "1" once
 * checkDoubleClick passes. Logged-in users go to the details screen, and everyone else goes to
 * LoginActivity. Every row uses the single layout passed in at construction.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.CommodityDetailResult
import com.rensanor.meixiaoya.ui.CommodityDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2

import java.util.ArrayList

class AssembleAdapter(
    context: Activity?,
    id: Int,
    list: ArrayList<CommodityDetailResult>
) : RecyclerView.Adapter<AssembleAdapter.ViewHolders>() {

    var context = context
    var layoutId = id
    var mData: ArrayList<CommodityDetailResult> = list

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
		// strike-through for the old price
		holder.oldMoney?.paint?.setFlags(Paint.STRIKE_THRU_TEXT_FLAG)
		// setFlags replaces all paint flags with strike-through alone, which clears anti-aliasing,
		// so it is switched back on here; the flags stay on the view's paint, so recycled rows
		// keep them too.
		holder.oldMoney?.paint?.setAntiAlias(true)
		// newMoney shows piecePrice while oldMoney shows currentPrice, both prefixed with a yuan
		// sign.
		holder.newMoney?.setText("¥"+mData[position].piecePrice)
		holder.oldMoney?.setText("¥"+mData[position].currentPrice)
		holder.mTitle?.setText(mData[position].name)
		ImageLoader2(holder.mImage!!, mData[position].commodityImageList[0].imageKey)
		holder.mAssembleNo?.setText(mData[position].peopleCount.toString()+"人团")
		// The button and the whole row build identical intents, so a tap on either reaches the
		// same screen; a tap on the button is handled by the button's own listener rather than the
		// row's.
		holder.goAssemble?.setOnClickListener(object: View.OnClickListener {
			override fun onClick(v: View?) {
				val bundle = Bundle()
				bundle.putString("comId", mData[position].id)
				bundle.putString("type", "1")
				val context = this@AssembleAdapter.context
				if (context != null) {
					val intent = Intent(context, CommodityDetailsActivity::class.java)
					intent.putExtra("bundle", bundle)
					if (checkDoubleClick(intent)) {
						if (App.instance.isLogin()) {
						context.startActivity(intent)
					}else {
						context.startActivity(Intent(context, LoginActivity::class.java))
					}
				}
			}
		}
		})

		holder.itemView.setOnClickListener (object : View.OnClickListener {
            override fun onClick(v: View?) {
                val bundle = Bundle()
                bundle.putString("comId", mData[position].id)
                bundle.putString("type", "1")
				val context = this@AssembleAdapter.context
				if (context != null) {
					val intent = Intent(context, CommodityDetailsActivity::class.java)
					intent.putExtra("bundle", bundle)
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
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    /**
     * mImage is dereferenced with !! during binding, so the layout must contain R.id.image, while
     * the other views are reached with safe calls and may be absent.
     */
    class ViewHolders(itemview: View) :
        RecyclerView.ViewHolder(itemview) {
        val oldMoney=itemview.findViewById<TextView>(R.id.oldMoney)
        val newMoney=itemview.findViewById<TextView>(R.id.newMoney)
        val goAssemble=itemview.findViewById<TextView>(R.id.goAssemble)
        val mAssembleNo=itemview.findViewById<TextView>(R.id.assembleNo)
        val mImage=itemview.findViewById<QMUIRadiusImageView2>(R.id.image)
        val mTitle=itemview.findViewById<TextView>(R.id.title)
    }
}
