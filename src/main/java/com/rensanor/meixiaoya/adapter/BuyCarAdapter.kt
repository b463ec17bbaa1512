/*
 * Shows a list of BuyCarResult rows in a RecyclerView. Each row has an optional hospital-name
 * header, price lines, a quantity stepper, a delete button and two checkboxes. onBindViewHolder
 * fills each row from mData and attaches click listeners. The checkbox listeners change selection
 * flags in mData, keep the selection to one payment type through chooseType, report to
 * SelectCallBack and then rebind every row. The stepper sends each new count through updataCount,
 * and deletion asks for confirmation before calling removeCommod. setSelectCallBack must be called
 * before the first checkbox click or confirmed deletion.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.BuyCarResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.removeCommod
import com.rensanor.meixiaoya.http.updataBuyCar
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import io.reactivex.subscribers.ResourceSubscriber
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * context is nullable, and toasts are skipped when it is null. The same reference is also passed
 * to the dialog builder and the inflater.
 */
class BuyCarAdapter(
    private var context: Activity?,
    private val layoutId: Int,
    list: ArrayList<BuyCarResult>
) : RecyclerView.Adapter<BuyCarAdapter.ViewHolders>() {
    /**
     * This is lateinit, so a checkbox click or a confirmed deletion before setSelectCallBack
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var selectCallBack: SelectCallBack
    /**
     * mData holds the list passed in, not a copy, so the caller's list and data see every
     * selection, count and removal made here.
     */
    private var mData: ArrayList<BuyCarResult> = list
    val data: ArrayList<BuyCarResult> get() = mData

    fun setSelectCallBack(back: SelectCallBack) {
        selectCallBack = back
    }

    /**
     * titleSelect is called after a header checkbox updates its hospital group. contentSelect is
     * called after a single-row change and after a deletion. Both receive the row position
     * captured when the row was bound.
     */
    interface SelectCallBack {
        fun titleSelect(position: Int)
        fun contentSelect(position: Int)
    }

    override fun getItemCount(): Int = mData.size

    /**
     * Recomputed after every selection change and deletion as the number of rows whose first
     * payMethod entry equals chooseType and whose contentSelect is true.
     */
    var selectCount = 0
    var previousTitle = ""
    /**
     * Holds the first comma-separated payMethod entry of the current selection, for example "x"
     * for "x,y". When empty, no type is locked and the next click may pick any type.
     */
    var chooseType = ""
    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.title?.text = mData[position].hosName


        // Visibility is set in both branches because recycled views keep whatever state their
        // previous row left.
        if (mData[position].isShowTitle) {
            holder.titleLayout?.visibility = View.VISIBLE
            holder.dividingLine?.visibility = View.VISIBLE
        } else {
            holder.titleLayout?.visibility = View.GONE
            holder.dividingLine?.visibility = View.GONE
        }
        // The first row never shows the divider, even when its header is visible.
        if (position == 0) {
            holder.dividingLine?.visibility = View.GONE
        }

        if (holder.image != null) {
            ImageLoader2(holder.image, mData[position].commodityImageInfo.imageKey)
        }


        holder.contentTitle?.text = mData[position].comName
        holder.hospitalName?.text = mData[position].hosName
        if (holder.money != null) {
            // The price shown is the sum formatted to two decimals. For example, prepayments 100
            // and balance 250.5 give ¥350.50.
            holder.money?.text =
                "¥" + String.format("%.2f", mData[position].prepayments + mData[position].balance)
        }
        holder.firstMoney?.text = "预约金小计：¥${mData[position].prepayments}"
        holder.waitPay?.text = "到院再付：¥${mData[position].balance}"
        if (mData[position].collect == "0") {
            holder.isCollection.visibility = View.VISIBLE
        } else {
            holder.isCollection.visibility = View.GONE
        }


        // Local copy shared by this binding's reduce and add listeners. Each click updates both it
        // and the model, so repeated clicks continue from the new value until the row is bound
        // again.
        var comCount = mData[position].comCount

        holder.count?.text = comCount.toString()
        // Items that are off the shelves show the sold-out state and cannot be selected
        if (mData[position].shelvesStatus == "0") {
            holder.sellOutImg.visibility = View.GONE
            holder.countLayout.visibility = View.VISIBLE
            holder.sellOutText.visibility = View.GONE
            holder.contentCheckBox?.isEnabled = true
        } else {
            holder.sellOutImg.visibility = View.VISIBLE
            holder.countLayout.visibility = View.GONE
            holder.sellOutText.visibility = View.VISIBLE
            holder.contentCheckBox?.isEnabled = false
        }


        val list = mData[position].payMethod.split(",")

        //只有在列表中有项目被选中时，才禁用反选框
        //如果以选中的项目的选中方式和当前项目的选中方式不同也禁用
        //在列表中没有项目被选中，不禁用选中框
        if (chooseType == "") {
            holder.contentLayout.background = null
            holder.contentLayout.isEnabled = true
        } else {
            if (chooseType == list[0]) {
                holder.contentLayout.background = null
                holder.contentLayout.isEnabled = true
            } else {
                holder.contentLayout.setBackgroundResource(R.drawable.border_gray_bg)
                holder.contentLayout.isEnabled = false
            }
        }

        // Checked states come from the model on every bind, so recycled checkboxes never carry
        // another row's tick.
        holder.titleCheckBox?.isChecked = mData[position].titleSelect
        holder.contentCheckBox?.isChecked = mData[position].contentSelect

        holder.titleCheckBox?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val list = mData[position].payMethod.split(",")
                if (chooseType == "") {
                    chooseType = list[0]
                } else {
                    // On a type mismatch the tick is undone and the method returns before any
                    // model, chooseType or callback change.
                    if (list[0] != chooseType) {
                        context?.let { showToast(it, "不同的支付类型不能一起选择") }

                        holder.titleCheckBox?.isChecked = false
                        return
                    }

                }

                // The !! holds because the click came from this checkbox, so it is not null here.
                mData[position].titleSelect = holder.titleCheckBox?.isChecked!!

                // Copies the header state to every row of the same hospital name whose pay type
                // matches chooseType. For example, a hospital with one available row and one
                // sold-out row of the chosen type, plus one row of another type: checking the
                // header selects the available row, forces the sold-out row to false and leaves
                // the other-type row unchanged.
                for (item in mData) {
                    if (mData[position].hosName == item.hosName) {
                        val list = item.payMethod.split(",")
                        if (list[0] == chooseType) {
                            if (item.shelvesStatus == "0") {
                                item.contentSelect = holder.titleCheckBox?.isChecked!!
                            } else {
                                item.contentSelect = false
                            }
                        }

                    }
                }
                selectCallBack.titleSelect(position)
                selectCount = 0
                // Recounting after the change lets an unticked header free the type lock once no
                // selected row of that type is left.
                for (item in mData) {
                    if (item.payMethod.split(",")[0] == chooseType && item.contentSelect) {
                        selectCount++
                    }
                }
                if (selectCount <= 0) {
                    chooseType = ""
                }
                previousTitle = ""
                // All rows are rebound, not just this one, because a change to chooseType alters
                // the enabled state of rows anywhere in the list.
                notifyDataSetChanged()


            }
        })

        holder.contentCheckBox?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val list = mData[position].payMethod.split(",")
                if (chooseType == "") {
                    chooseType = list[0]
                } else {
                    if (list[0] != chooseType) {
                        context?.let { showToast(it, "不同的支付类型不能一起选择") }
                        holder.contentCheckBox?.isChecked = false
                        return
                    }

                }
                // Unlike the header path, this sets only the clicked row and does not check
                // shelvesStatus. Sold-out rows reach this listener with their checkbox disabled by
                // the bind above.
                mData[position].contentSelect = holder.contentCheckBox?.isChecked!!
                selectCallBack.contentSelect(position)
                selectCount = 0
                for (item in mData) {
                    if (item.payMethod.split(",")[0] == chooseType && item.contentSelect) {
                        selectCount++
                    }
                }
                if (selectCount <= 0) {
                    chooseType = ""
                }
                previousTitle = ""
                notifyDataSetChanged()
            }
        })

        holder.imgReduce?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The count never drops below 1 here. A count of 2 goes to 1, and further clicks
                // do nothing.
                if (comCount >= 2) {
                    comCount--
                    mData[position].comCount = comCount
                    holder.count?.text = comCount.toString()
                    // The view and model are updated before the request is sent. updataCount then
                    // reports only a non-200 reply, by toast.
                    updataCount(
                        comCount,
                        mData[position].comId,
                        mData[position].hosId,
                        mData[position].id
                    )
                }


            }
        })
        holder.imgAdd?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                // This code sets no upper limit on the count.
                comCount++
                mData[position].comCount = comCount
                holder.count?.text = comCount.toString()
                updataCount(
                    comCount,
                    mData[position].comId,
                    mData[position].hosId,
                    mData[position].id
                )

            }
        })

        holder.ImgDelete?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The row object is captured at click time so the delete action removes this exact
                // object, even if positions change before the reply.
                val item = mData[position]
                QMUIDialog.MessageDialogBuilder(context)
                    .setTitle("删除商品")
                    .setMessage("删除商品后将无法恢复,是否确认删除？")
                    .addAction("取消", object : QMUIDialogAction.ActionListener {
                        override fun onClick(dialog: QMUIDialog?, index: Int) {
                            dialog?.dismiss()
                        }
                    })
                    .addAction(0, "删除", QMUIDialogAction.ACTION_PROP_NEGATIVE, object : QMUIDialogAction.ActionListener {
                        override fun onClick(dialog: QMUIDialog?, index: Int) {
                            // The request is made only when deletion is confirmed. The dialog is
                            // dismissed right after subscribing, without waiting for the reply.
                            val observable = removeCommod(item.id)
                            observable
                                ?.compose(rxSchedulerHelper())
                                ?.subscribe(object :
                                    BaseResourceSubscriber<GenResult<String>>() {
                                    override fun onNext(t: GenResult<String>?) {
                                        if (t != null) {
                                            if (t.code == 200) {
                                                // The row is removed only after the server answers
                                                // with code 200. Any other code shows the server's
                                                // message and keeps the row. The row is found by
                                                // identity, as earlier deletions may have shifted it;
                                                // the payment type and the totals follow what is left.
                                                mData.remove(item)
                                                selectCount = mData.count { it.payMethod.split(",")[0] == chooseType && it.contentSelect }
                                                if (selectCount <= 0) chooseType = ""
                                                // The callback receives the position the deleted row
                                                // had when it was bound.
                                                selectCallBack.contentSelect(position)
                                                notifyDataSetChanged()
                                            } else {
                                                t.msg?.let { msg -> context?.let { showToast(it, msg) } }
                                            }
                                        }
                                    }
                                })
                            dialog?.dismiss()
                        }
                    })
                    .create(R.style.QMUI_Dialog).show()
            }
        })


    }

    /**
     * Builds a JSON body with comCount, comId, hosId, id and the userId read from App.aCache, then
     * posts it through updataBuyCar.
     */
    private fun updataCount(comCount: Int, comId: String, hosId: String, id: String) {
        val json = JSONObject()
        json.put("comCount", comCount)
        json.put("comId", comId)
        json.put("hosId", hosId)
        json.put("id", id)
        json.put("userId", App.aCache.getAsString("userId"))

        val body =
            RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
        // A 200 reply changes nothing further. Another code shows its msg, if present. onError and
        // onComplete do nothing, so a failed request produces no message.
        updataBuyCar(body)
            ?.compose(rxSchedulerHelper())
            ?.subscribe(object :
                ResourceSubscriber<GenResult<String>>() {
                override fun onComplete() {
                }

                override fun onNext(t: GenResult<String>?) {
                    if (t != null) {
                        if (t.code == 200) {

                        } else {
                            t.msg?.let { msg -> context?.let { showToast(it, msg) } }
                        }
                    }
                }

                override fun onError(t: Throwable?) {
                }
            })

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    /**
     * Views are looked up once per holder. Fields declared through findViewById<T> without a
     * nullable type (dividingLine, sellOutImg, isCollection, countLayout, sellOutText,
     * contentLayout) are used directly in onBindViewHolder, so layoutId must contain those ids.
     * The itemview!! throws if the view is null.
     */
    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        val dividingLine = itemView.findViewById<View>(R.id.dividingLine)
        val title: TextView? = itemView.findViewById(R.id.title)
        val titleLayout: RelativeLayout? = itemView.findViewById(R.id.titleLayout)
        val titleCheckBox: CheckBox? = itemView.findViewById(R.id.titleCheckBox)
        val contentCheckBox: CheckBox? = itemView.findViewById(R.id.contentCheckBox)
        val image: ImageView? = itemView.findViewById(R.id.image)
        val sellOutImg = itemView.findViewById<ImageView>(R.id.sellOutImg)
        val contentTitle: TextView? = itemView.findViewById(R.id.contentTitle)
        val hospitalName: TextView? = itemView.findViewById(R.id.hospitalName)
        val money: TextView? = itemView.findViewById(R.id.money)
        val isCollection = itemView.findViewById<TextView>(R.id.isCollection)
        val ImgDelete: ImageView? = itemView.findViewById(R.id.ImgDelete)
        val firstMoney: TextView? = itemView.findViewById(R.id.firstMoney)
        val waitPay: TextView? = itemView.findViewById(R.id.waitPay)
        val countLayout = itemView.findViewById<LinearLayout>(R.id.countLayout)
        val imgReduce: ImageView? = itemView.findViewById(R.id.imgReduce)
        val count: TextView? = itemView.findViewById(R.id.count)
        val imgAdd: ImageView? = itemView.findViewById(R.id.imgAdd)

        val sellOutText = itemView.findViewById<TextView>(R.id.sellOutText)
        val contentLayout = itemView.findViewById<LinearLayout>(R.id.contentLayout)
    }
}
