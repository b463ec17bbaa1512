/*
 * Shows collected items with image, name, price and count. A tap on a row opens the item's detail
 * screen, or the login screen when not logged in; where the layout has the buttons, a row can also
 * be shared to WeChat or deleted after confirmation. Sharing runs in steps: the tapped row's
 * fields are copied into id, typed, name and image, a new thread loads the thumbnail into bytes,
 * and a message to mHandler carries the scene to shareWx. Deletion calls deleteCollect and removes
 * the row from mData only when the reply code is 200.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.Row
import com.rensanor.meixiaoya.data.UserInfoResult
import com.rensanor.meixiaoya.http.deleteCollect
import com.rensanor.meixiaoya.ui.CommodityDetailsActivity
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.rensanor.meixiaoya.utils.QINIU_ADDRESS
import com.rensanor.meixiaoya.utils.WxUtils
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import com.rensanor.meixiaoya.view.MyShareDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.subscribers.ResourceSubscriber


class CollectionAdapter(var context: Activity?, id: Int, list: ArrayList<Row>) :
    RecyclerView.Adapter<CollectionAdapter.ViewHolders>() {
    var mData = list
    var layoutId = id
    internal var dialogs: MyShareDialog? = null
    /**
     * These hold the last row whose share button was tapped: shareWx puts id and typed into the
     * link and uses name as the title, while the share dialog passes image to getbitMap.
     */
    internal var id = ""
    internal var typed = ""
    internal var name = ""
    internal var image = ""
    /**
     * The loader thread writes this before it posts to mHandler, and shareWx then sends it as
     * thumbData. It stays empty until the first load.
     */
    var bytes = byteArrayOf()
    // Receives the share scene once the thumbnail has been loaded
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Messages sent from getbitMap always carry an Int scene in obj, so this cast holds
            // for them.
            shareWx(msg.obj as Int)

        }
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        holder.images?.let {
            ImageLoader2(it, mData[position].commodityImageInfo.imageKey)
        }
        holder.titles?.text = mData[position].comName
        // currentPrice is appended after the yuan sign as it stands, with no formatting.
        holder.money?.text = "¥" + mData[position].currentPrice

        holder.yuyue?.text = "预约" + mData[position].lookCount

        holder.itemView.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("comId", mData[position].comId)
            bundle.putString("type", mData[position].type)
            // With a null context nothing happens. The Bundle is nested under the key "bundle", so
            // comId and type must be read from that Bundle, not from the intent's own extras.
            context?.let { it1 ->
                val intent=Intent(it1,CommodityDetailsActivity::class.java)
                intent.putExtra("bundle",bundle)
                // Neither screen starts unless checkDoubleClick(intent) returns true. A logged-out
                // user is sent to LoginActivity without the bundle.
                if (checkDoubleClick(intent)){
                    if(App.instance.isLogin){
                        it1.startActivity(intent)

                    }else{
                        val intent = Intent(it1,LoginActivity::class.java)
                        it1.startActivity(intent)
                    }
                }
            }
        }
        holder.imgShare
            ?.setOnClickListener {
                id = mData.get(position).comId
                typed = mData.get(position).type
                name = mData.get(position).comName
                image = mData.get(position).commodityImageInfo.imageKey
                // The dialog is built once and reused. id, typed, name and image are rewritten on
                // every tap, so the share uses the tapped row's values.
                if (dialogs == null) {
                    dialogs = MyShareDialog(context, View.OnClickListener { v ->
                        if (dialogs != null) {
                            dialogs!!.dismiss()
                        }
                        when (v.id) {
                            // The scene is 1 for sharePy and 0 for shareWx, which
                            // SendMessageToWX.Req reads as timeline and chat session. The image
                            // key gets the QINIU_ADDRESS prefix to form the thumbnail URL.
                            R.id.sharePy -> getbitMap(QINIU_ADDRESS + image, 1)
                            R.id.shareWx -> getbitMap(QINIU_ADDRESS + image, 0)
                            else -> {
                            }
                        }
                    })
                }
                if (dialogs != null) {
                    dialogs!!.show()
                }

            }
        holder.imgDelete?.setOnClickListener {
            // The row is read at tap time, so confirming deletes this row's collect.id.
            val collect = mData[position]
            QMUIDialog.MessageDialogBuilder(context)
                .setTitle("删除收藏")
                .setMessage("删除收藏后将无法恢复,是否确认删除？")
                .addAction("取消",object: QMUIDialogAction.ActionListener{
                    override fun onClick(dialog: QMUIDialog?, index: Int) {
                        dialog?.dismiss()

                    }
                })
                .addAction(0, "删除", QMUIDialogAction.ACTION_PROP_NEGATIVE,object: QMUIDialogAction.ActionListener{
                    override fun onClick(dialog: QMUIDialog?, index: Int) {
                        deleteCollects(collect.id)
                        dialog!!.dismiss()
                    }
                })
                .create(R.style.QMUI_Dialog).show()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {

        return ViewHolders(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    /**
     * A null from deleteCollect means no request is made. Errors reach onError and are dropped, so
     * the list stays unchanged. A non-200 reply shows its msg as a toast when msg and context are
     * both non-null.
     */
    internal fun deleteCollects(collectId: String) {
        deleteCollect(collectId)?.compose(rxSchedulerHelper())
                ?.subscribe(object : ResourceSubscriber<GenResult<String>>() {
                    override fun onNext(t: GenResult<String>?) {
                        if (t?.code == 200) {
                            // Found again by id: an earlier deletion may have moved the row.
                            val pos = mData.indexOfFirst { it.id == collectId }
                            notifyItemRemoved(pos)
                            // Removing index 2 of five rows leaves four, so the range call below
                            // rebinds positions 2 and 3.
                            mData.removeAt(pos)
                            // Rebind the following rows so their captured positions stay valid
                            notifyItemRangeChanged(pos, mData.size - pos)
                        } else {
                            t?.msg?.let { it ->
                                context?.let { it1 -> showToast(it1, it) }
                            }
                        }
                    }

                    override fun onError(t: Throwable) {}

                    override fun onComplete() {}
                })
    }


    /**
     * The load runs on a new thread, and only the scene goes into the message. The bytes travel
     * through the shared bytes field, so shareWx sends whatever the latest load stored.
     */
    internal fun getbitMap(str: String, type: Int) {
        Thread(Runnable {
            val bs = WxUtils.GetLocalOrNetBitmap(str)
            bytes = bs
            val message = Message()
            message.obj = type
            mHandler.sendMessage(message)
        }).start()

    }

    /**
     * The cached userInfo is read as a nullable cast, so a missing entry gives null, and the
     * description then reads "null" before the fixed text. The link carries the saved id and typed
     * as query parameters.
     */
    private fun shareWx(type: Int) {
        var userInfo = App.aCache.getAsObject("userInfo") as UserInfoResult?
        val wxapi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID")
        val webpage = WXWebpageObject()
        webpage.webpageUrl = "http://shop.example/share/goods.html?id=$id&type=$typed"
        //用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
        val msg = WXMediaMessage(webpage)
        msg.title = name
        msg.description = "${userInfo?.name}分享变美秘诀给你啦"
        msg.thumbData = bytes
        val req = SendMessageToWX.Req()
        req.transaction = WxUtils.buildTransaction("webpage")
        req.message = msg
        // type is the scene chosen in the share dialog and passed through mHandler.
        req.scene = type

        req.let { wxapi.sendReq(it) }
    }

    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        /**
         * A layout without one of these ids leaves the field null, and its binding is skipped.
         */
        val images: ImageView? = itemView.findViewById(R.id.image)
        val titles: TextView? = itemView.findViewById(R.id.title)
        val money: TextView? = itemView.findViewById(R.id.money)
        val yuyue: TextView? = itemView.findViewById(R.id.yuyue)
        val imgShare: ImageView? = itemView.findViewById(R.id.ImgShare)
        val imgDelete: ImageView? = itemView.findViewById(R.id.ImgDelete)
    }
}
