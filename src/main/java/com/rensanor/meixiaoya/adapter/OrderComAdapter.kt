/*
 * Lists the items of one order, each with an image loaded from its imageKey, name, doctor name and
 * level, price, quantity and a write-or-update-diary button. The owner supplies the order's create
 * time and hospital through setTimes and toggles the button through showDiaryBtn. Neither setter
 * notifies the adapter, so their values appear only on the next bind. Binding copies the hospital
 * fields into each item, so the item passed to NewLyTransformationActivity carries them along with
 * the create time. The button label comes from hasDiary, and the click branches on that label to
 * either write a new diary or open the update list.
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
import com.rensanor.meixiaoya.data.ItemsItem
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.ui.diary.NewLyTransformationActivity
import com.rensanor.meixiaoya.ui.diary.UpDataTBDiaryListActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.checkDoubleClick

class OrderComAdapter(
    var context: Activity?,
    var layoutId: Int,
    var mData: ArrayList<ItemsItem>
) : RecyclerView.Adapter<OrderComAdapter.ViewHolders>() {

    /**
     * Starts false, so the diary button stays invisible until showDiaryBtn(true) is called and
     * rows rebind.
     */
    var isShow = false
    var createTime: String = ""
    var hosName: String = ""
    var hosId: String = ""
    fun setTimes(t:String,hosN:String,hosI:String){
        createTime = t
        hosName = hosN
        hosId = hosI
    }

     fun showDiaryBtn(t:Boolean){
        isShow = t
     }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        // This writes into the caller's own ItemsItem objects, which is how the item serialized on
        // the write path carries the hospital fields.
        mData[position].hosId = hosId
        mData[position].hosName = hosName
        holder.mImage?.let {
            ImageLoader2(
                it,
                mData[position].image.imageKey
            )
        }
        holder.comTitle?.text = mData[position].name
        holder.tvName?.text = mData[position].docName + " " + mData[position].docLevel
        // For example, comPrice 199 shows as "¥199" and comNum 2 as "X2".
        holder.money?.text = "¥" + mData[position].comPrice
        holder.count?.text = "X" + mData[position].comNum
        if (isShow){
            holder.writeDiary?.visibility = View.VISIBLE
        }else{
            // INVISIBLE keeps the button's space, so rows keep the same layout whether or not the
            // button shows.
            holder.writeDiary?.visibility = View.INVISIBLE
        }
        if (mData[position].hasDiary){
            holder.writeDiary?.text = "更新日记"
        }else{
            holder.writeDiary?.text = "写日记"
        }
        holder.writeDiary?.setOnClickListener {
            // The branch compares the shown label, so it must match the text set from hasDiary
            // exactly; any other label goes to the update path.
            if (holder.writeDiary?.text == "写日记"){
                val bundle = Bundle()
                // The whole item is put in the bundle under "com" with the order time under
                // "time"; the update path below sends no extras.
                bundle.putSerializable("com",mData.get(position))
                bundle.putString("time",createTime)
                context?.let {
                    val intent = Intent(it, NewLyTransformationActivity::class.java)
                    intent.putExtra("bundle", bundle)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin){
                            it.startActivity(intent)
                        }else{
                            it.startActivity(Intent(it, LoginActivity::class.java))
                        }
                    }
                }
            }else{
                context?.let {
                    val intent = Intent(it, UpDataTBDiaryListActivity::class.java)
                    if (checkDoubleClick(intent)) {
                        if (App.instance.isLogin){
                            it.startActivity(intent)
                        }else{
                            it.startActivity(Intent(it, LoginActivity::class.java))
                        }
                    }
                }
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        return ViewHolders(
            LayoutInflater.from(context)
                .inflate(layoutId, parent, false)
        )
    }


    /**
     * Same holder pattern as the diary list: a null view throws, and children missing from
     * layoutId stay null and are skipped when binding.
     */
    class ViewHolders(itemview: View?) :
        RecyclerView.ViewHolder(itemview!!) {
        val mImage: ImageView? = itemView.findViewById(R.id.image)
        val comTitle: TextView? = itemView.findViewById(R.id.comTitle)
        val tvName: TextView? = itemView.findViewById(R.id.tvName)
        val money: TextView? = itemView.findViewById(R.id.money)
        val count: TextView? = itemView.findViewById(R.id.count)
        val writeDiary: TextView? = itemView.findViewById(R.id.writeDiary)
    }

}
