/*
 * Renders business circles as rows showing name, hospital count, slogan and distance, each with a
 * horizontal nested list of its hospitals, and opens BusinessCirclesActivity when a row is tapped.
 * On every bind, onBindViewHolder builds a fresh BianMeiChildAdapter over the item's hospitals and
 * formats the distance in km or m. It also installs a click listener that checks checkDoubleClick
 * and the App login flag.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.BusDetailResult
import com.rensanor.meixiaoya.data.BusinessResult
import com.rensanor.meixiaoya.ui.BusinessCirclesActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.checkDoubleClick

import java.util.ArrayList

class BianMeiAdapter(
    private var context: Activity?,
    id: Int,
    list: ArrayList<BusinessResult>
) : RecyclerView.Adapter<BianMeiAdapter.ViewHolders>() {

    private var mData = list
    private var layoutId: Int = id

    class ViewHolders(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val address: TextView? = itemview.findViewById(R.id.address)
        val count: TextView? = itemview.findViewById(R.id.count)
        val advertisement: TextView? = itemview.findViewById(R.id.advertisement)
        val distance: TextView? = itemview.findViewById(R.id.distance)
        /**
         * Holds the per-row hospital list; it is nullable, so a layout without it just shows no
         * nested list.
         */
        val recyclerViewBusiness: RecyclerView? = itemview.findViewById(R.id.recyclerViewBusiness)
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        val bs: ArrayList<BusDetailResult> = mData[position].hospitals
        // A new child adapter and horizontal LinearLayoutManager are attached on each bind, so a
        // recycled row always shows the hospitals of its current item.
        val adapter = BianMeiChildAdapter(context, R.layout.bianmei_child_item_layout, bs)
        holder.recyclerViewBusiness?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        holder.recyclerViewBusiness?.adapter = adapter
        holder.address?.text = mData[position].name
        // The count is the size of the hospitals list; for example, 3 hospitals gives "3家机构".
        holder.count?.text = "${mData[position].hospitals.size}家机构"
        holder.advertisement?.text = mData[position].adSlogan
        // Distances above 1000 are shown in km with two decimals in the default locale; for
        // example, 2346 becomes "2.35km". A distance of exactly 1000 or less prints the raw value
        // followed by "m".
        if (mData[position].distance > 1000.0) {
            val txt = String.format("%.2f", mData[position].distance / 1000.0)
            holder.distance?.text = "中心距您${txt}km"
        } else {
            holder.distance?.text = "中心距您${mData[position].distance}m"
        }
        //商圈点击事件
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val bundle = Bundle()
                // The target screen gets the circle id and name inside a Bundle under the "bundle"
                // extra.
                bundle.putString("id", mData[position].id)
                bundle.putString("name", mData[position].name)
                context?.apply {
                    val intent = Intent(this, BusinessCirclesActivity::class.java)
                    intent.putExtra("bundle",bundle)
                    // Nothing starts unless checkDoubleClick returns true; logged-out users are
                    // sent to LoginActivity instead of the circle screen.
                    if (intent.checkDoubleClick()) {
                        if (App.instance.isLogin) {
                            startActivity(intent)
                        } else {
                            startActivity(
                                Intent(
                                    this,
                                    LoginActivity::class.java
                                )
                            )
                        }
                    }
                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }
}
