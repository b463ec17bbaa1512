/*
 * Binds a list of ChatResult messages to a RecyclerView in which every row uses one layout holding
 * both a left bubble for the other party and a right bubble for the current user; each bind shows
 * one side and hides the other according to chatMsg.isMe. For each row, onBindViewHolder first
 * decides whether the send time is shown, by comparing against the nearest earlier message that
 * has a chatMsg, and then fills the chosen bubble. Bubble content is sorted into an image tag, a
 * local storage path (own side only), text with bracketed emoji names, or plain text. Emoji names
 * become inline drawables through emMap, which init fills once, combined with Html.fromHtml and an
 * ImageGetter. The current user's avatar comes from userInfo, which is read from App.aCache once
 * when the adapter is built.
 */
package com.rensanor.meixiaoya.adapter

import android.app.Activity
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.draggable.library.extension.ImageViewerHelper
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.data.ChatResult
import com.rensanor.meixiaoya.data.UserInfoResult
import com.rensanor.meixiaoya.utils.DynamicTimeFormat
import com.rensanor.meixiaoya.utils.ImageLoader
import com.rensanor.meixiaoya.utils.ImageLoader2
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2

import java.util.Date

/**
 * 聊天的adapter
 */
class ChatAdapter(var context: Activity?, var layoutId: Int, list: ArrayList<ChatResult>) :
    RecyclerView.Adapter<ChatAdapter.ViewHolders>() {

    /**
     * Holds the list passed to the constructor itself, so changes the caller makes to that list
     * show up here once the RecyclerView is notified.
     */
    var mData: ArrayList<ChatResult> = list

    /**
     * Formats the millisecond timestamp that onItemBindingTime shows above a message.
     */
    var format = DynamicTimeFormat()
    /**
     * Read once at construction; if the cache has no "userInfo" entry this is null, and own
     * messages then fall back to the default avatar.
     */
    val userInfo = App.aCache.getAsObject("userInfo") as UserInfoResult?


    private var emMap = HashMap<String, Int>()

    /**
     * Looks up every view of both bubbles once per inflated row, so binding only toggles
     * visibility and sets content. The !! throws if RecyclerView ever passes a null view.
     */
    class ViewHolders(itemview: View?) : RecyclerView.ViewHolder(itemview!!) {
        val chatting_tv_sendtime = itemView.findViewById<TextView>(R.id.chatting_tv_sendtime)
        val chatting_tv_sysmsg = itemView.findViewById<TextView>(R.id.chatting_tv_sysmsg)//聊天系统消息
        val chatting_left = itemView.findViewById<RelativeLayout>(R.id.chatting_left)
        val chatting_liv_avatar = itemView.findViewById<QMUIRadiusImageView2>(R.id.chatting_liv_avatar)//左
        val chatting_lframe = itemView.findViewById<LinearLayout>(R.id.chatting_lframe)
        val chatting_liv_img = itemView.findViewById<ImageView>(R.id.chatting_liv_img)
        val chatting_ltv_txt = itemView.findViewById<TextView>(R.id.chatting_ltv_txt)

        val chatting_right = itemView.findViewById<RelativeLayout>(R.id.chatting_right)
        val chatting_riv_avatar = itemView.findViewById<QMUIRadiusImageView2>(R.id.chatting_riv_avatar)//右
        val chatting_rframe = itemView.findViewById<LinearLayout>(R.id.chatting_rframe)
        val chatting_riv_img = itemView.findViewById<ImageView>(R.id.chatting_riv_img)
        val chatting_rtv_txt = itemView.findViewById<TextView>(R.id.chatting_rtv_txt)


    }


    /**
     * Fills the emoji table before any row can be bound, so the first onBindViewHolder already has
     * every emoji name.
     */
    init {
        emMap = HashMap()
        fillEmojiMap()
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * The time row is handled first and returns on its own, and then exactly one bubble is filled.
     * Because holders are reused, each bubble method sets the visibility of both sides and of the
     * system-message view on every bind.
     */
    override fun onBindViewHolder(holder: ViewHolders, position: Int) {
        onItemBindingTime(holder, mData[position], position)
        if (mData[position].chatMsg.isMe){
            onItemBindingMine(holder, mData[position])
        }else if (!mData[position].chatMsg.isMe){
            onItemBindingOther(holder, mData[position])
        }
    }


    /**
     * Fills the left bubble for a message from the other party and hides the right bubble.
     */
    private fun onItemBindingOther(holder: ViewHolders, message: ChatResult) {
        //自己信息UI隐藏
        holder.chatting_right.visibility = GONE
        holder.chatting_tv_sysmsg.visibility = GONE
        //对方信息UI显示
        holder.chatting_left.visibility = VISIBLE
        // Image messages are stored as a bare tag. Stripping the opening and closing markup leaves
        // only the source, so `<img src="p.png"/>` becomes `p.png`, which is both loaded and
        // opened full size on tap.
        if (message.chatMsg.content.contains("<img")) {
            var ss = message.chatMsg.content
            ss = ss.replace("<img src=\"", "")
            ss = ss.replace("\"/>", "")
            holder.chatting_liv_img.visibility = VISIBLE
            Log.e("对方图片", ss)
            ImageLoader(holder.chatting_liv_img, ss)
            holder.chatting_ltv_txt.visibility = GONE

            // The listener captures the stripped source ss, so a tap opens the image of the
            // message bound most recently to this holder.
            holder.chatting_liv_img.setOnClickListener {

                ImageViewerHelper.showSimpleImage(context!!, ss)

            }

        } else {
            // A '[' is taken as a sign of possible emoji names; text without one skips the HTML
            // path and is shown as it is.
            if (message.chatMsg.content.contains("[")) {

                // 先转义消息文本，只让表情替换出的图片标签按HTML解析
                var s: String = TextUtils.htmlEncode(message.chatMsg.content)
                // htmlEncode only changes characters such as < > & and quotes, so the bracketed
                // keys survive encoding and can still be found in s. Brackets also stop any key
                // from matching inside a longer key: "[哼]" is not found in "[左哼哼]", so the
                // HashMap's order of iteration does not change the result.
                val set: Set<String> = emMap.keys
                for (key in set) {
                    if (message.chatMsg.content.contains(key)) {
                        // The src of each generated tag is the drawable resource id written as a
                        // decimal string, which the ImageGetter below turns back into an int.
                        s = s.replace(key, "<img src =\"" + emMap[key] + "\"/>")
                    }
                }
                holder.chatting_liv_img.visibility = GONE
                // Html.fromHtml calls this for every img tag. It parses the resource id and loads
                // the drawable from the activity's resources, returning null when context is null.
                var imageGetter = Html.ImageGetter { source ->
                    var drawable: Drawable? = context?.resources?.getDrawable(source.toInt(), null)
                    // The bounds are set to the drawable's own size so that the span draws it at
                    // its natural width and height.
                    drawable?.setBounds(
                        0,
                        0,
                        drawable.intrinsicWidth,
                        drawable.intrinsicHeight
                    )
                    drawable
                }

                // Because the message text was escaped first, only the emoji tags added above are
                // parsed as HTML.
                holder.chatting_ltv_txt.text = Html.fromHtml(s, imageGetter, null)
                holder.chatting_ltv_txt.visibility = VISIBLE

            } else {//什么都不是显示纯文字

                holder.chatting_liv_img.visibility = GONE
                holder.chatting_ltv_txt.text = message.chatMsg.content
                holder.chatting_ltv_txt.visibility = VISIBLE
            }
        }


    }

    /**
     * Fills the right bubble for the current user's own message, including their avatar, and hides
     * the left bubble.
     */
    private fun onItemBindingMine(holder: ViewHolders, message: ChatResult) {
        //对方信息UI隐藏
        holder.chatting_left.visibility = GONE
        holder.chatting_tv_sysmsg.visibility = GONE
        //自己信息UI显示
        holder.chatting_right.visibility = VISIBLE


        //自己的头像

        if (userInfo != null && userInfo.headImage.isNotEmpty() ){

                ImageLoader2(holder.chatting_riv_avatar,userInfo.headImage)

        }else{
            // Used when there is no cached user or their headImage is empty. It loads with the
            // application context, so the request does not depend on the activity.
            Glide.with(App.instance.applicationContext)
                .load(R.drawable.defalut_head_img)
                .fitCenter()
                .into(holder.chatting_riv_avatar)

        }


        // Same tag stripping as on the other party's side; `<img src="p.png"/>` is shown and
        // opened as `p.png`.
        if (message.chatMsg.content.contains("<img")) {
            var ss = message.chatMsg.content
            ss = ss.replace("<img src=\"", "")
            ss = ss.replace("\"/>", "")
            Log.e("自己图片", ss)
            holder.chatting_riv_img.visibility = VISIBLE
            ImageLoader(holder.chatting_riv_img, ss)
            holder.chatting_rtv_txt.visibility = GONE

            holder.chatting_riv_img.setOnClickListener {
                ImageViewerHelper.showSimpleImage(context!!, ss)
            }
        }
        else if (message.chatMsg.content.contains("storage/")){
            // Content containing "storage/" is treated as a local file path and passed unchanged
            // to the image loader. Unlike the tag case, this branch sets no click listener.
            holder.chatting_riv_img.visibility = VISIBLE
            ImageLoader(holder.chatting_riv_img,message.chatMsg.content)
            holder.chatting_rtv_txt.visibility = GONE
        }
        else {

            // Same emoji handling as for the other party's messages: escape the text, replace the
            // names with resource-id image tags, then render them with the ImageGetter.
            if (message.chatMsg.content.contains("[")) {

                // 先转义消息文本，只让表情替换出的图片标签按HTML解析
                var s: String = TextUtils.htmlEncode(message.chatMsg.content)
                val set: Set<String> = emMap.keys
                for (key in set) {
                    if (message.chatMsg.content.contains(key)) {
                        s = s.replace(key, "<img src =\"" + emMap[key] + "\"/>")
                    }
                }
                holder.chatting_riv_img.visibility = GONE
                var imageGetter = Html.ImageGetter { source ->
                    var drawable: Drawable? = context?.resources?.getDrawable(source.toInt(), null)
                    drawable?.setBounds(
                        0,
                        0,
                        drawable.intrinsicWidth,
                        drawable.intrinsicHeight
                    )
                    drawable
                }

                holder.chatting_rtv_txt.text = Html.fromHtml(s, imageGetter, null)
                holder.chatting_rtv_txt.visibility = VISIBLE


            } else {//什么都不是显示纯文字

                holder.chatting_riv_img.visibility = GONE
                holder.chatting_rtv_txt.text = message.chatMsg.content
                holder.chatting_rtv_txt.visibility = VISIBLE
            }
        }


    }

    /**
     * Shows the send time unless the message is less than 300000 ms (5 minutes) after the message
     * it is compared with. For example, createTime 1,200,000 after 1,000,000 is a gap of 200,000,
     * so the time is hidden.
     */
    private fun onItemBindingTime(holder: ViewHolders, model: ChatResult, index: Int) {
        var lastModel: ChatResult? = null
        // At index 0 lastModel stays null, so the first message always shows its time.
        if (index > 0) {
            // If the previous entry has no chatMsg, the comparison moves back one more entry. At
            // index 1 there is no earlier entry, so lastModel stays null and the time is shown.
            val previous = mData[index - 1]
            //上一条消息为空时取再上一条
            if (previous.chatMsg == null) {
                if (index > 1) {
                    lastModel = mData[index - 2]
                }
            } else {
                lastModel = previous
            }
        }
        if (lastModel != null) { //与上一条消息相隔不足5分钟时隐藏时间
            // Both createTime values pass through Date so the gap is taken in milliseconds. A
            // negative gap, where the message is older than the one before it, is also below the
            // limit and hides the time.
            if (Date(model.chatMsg.createTime).time - Date(
                    lastModel.chatMsg.createTime
                ).time < 300000
            ) {

                holder.chatting_tv_sendtime.visibility = GONE
                return
            }
        }
        holder.chatting_tv_sendtime.visibility = VISIBLE
        // Reached for the first message, when no earlier message qualifies, or when the gap is
        // 300000 ms or more.
        holder.chatting_tv_sendtime.text = format.format(Date(model.chatMsg.createTime).time)


    }


    //创建新View，被LayoutManager所调用
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolders {

        // Every row uses the single layoutId, and viewType is not used. attachToRoot is false
        // because RecyclerView attaches the view itself, while the parent still supplies the
        // layout params.
        val itemView = LayoutInflater.from(context)
            .inflate(layoutId, parent, false)
        return ViewHolders(itemView)


    }


    /**
     * Maps each bracketed emoji name that may appear in message text to a drawable resource. The
     * "[笑cry]" and "[嘘]" entries both point to new_xu_org, so those two names render the same
     * image.
     */
    private fun fillEmojiMap() {


        emMap["[微笑]"] = R.drawable.new_weixioa02_org
        emMap["[可爱]"] = R.drawable.new_keai_org
        emMap["[太开心]"] = R.drawable.new_taikaixin_org
        emMap["[鼓掌]"] = R.drawable.new_guzhang_org
        emMap["[嘻嘻]"] = R.drawable.new_xixi_org
        emMap["[哈哈]"] = R.drawable.new_haha_org
        emMap["[笑cry]"] = R.drawable.new_xu_org
        emMap["[挤眼]"] = R.drawable.new_jiyan_org
        emMap["[馋嘴]"] = R.drawable.new_chanzui_org
        emMap["[黑线]"] = R.drawable.new_heixian_org
        emMap["[汗]"] = R.drawable.new_han_org
        emMap["[挖鼻]"] = R.drawable.new_wabi_thumb
        emMap["[哼]"] = R.drawable.new_heng_org
        emMap["[怒]"] = R.drawable.new_nu_org
        emMap["[委屈]"] = R.drawable.new_weiqu_org
        emMap["[可怜]"] = R.drawable.new_kelian_org
        emMap["[失望]"] = R.drawable.new_shiwang_org
        emMap["[悲伤]"] = R.drawable.new_beishang_org
        emMap["[泪]"] = R.drawable.new_leimu_org
        emMap["[允悲]"] = R.drawable.new_kuxiao_org
        emMap["[害羞]"] = R.drawable.new_haixiu_org
        emMap["[污]"] = R.drawable.new_wu_org
        emMap["[爱你]"] = R.drawable.new_aini_org
        emMap["[亲亲]"] = R.drawable.new_qinqin_org
        emMap["[色]"] = R.drawable.new_huaxin_org
        emMap["[憧憬]"] = R.drawable.new_chongjing_org
        emMap["[舔屏]"] = R.drawable.new_tianping_org
        emMap["[坏笑]"] = R.drawable.new_huaixiao_org
        emMap["[阴险]"] = R.drawable.new_yinxian_org
        emMap["[笑而不语]"] = R.drawable.new_xiaoerbuyu_org
        emMap["[偷笑]"] = R.drawable.new_touxiao_org
        emMap["[酷]"] = R.drawable.new_ku_org
        emMap["[并不简单]"] = R.drawable.new_bingbujiandan_org
        emMap["[思考]"] = R.drawable.new_sikao_org
        emMap["[疑问]"] = R.drawable.new_ningwen_org
        emMap["[费解]"] = R.drawable.new_wenhao_org
        emMap["[晕]"] = R.drawable.new_yun_org
        emMap["[衰]"] = R.drawable.new_shuai_org
        emMap["[骷髅]"] = R.drawable.new_kulou_org
        emMap["[嘘]"] = R.drawable.new_xu_org
        emMap["[闭嘴]"] = R.drawable.new_bizui_org
        emMap["[傻眼]"] = R.drawable.new_shayan_org
        emMap["[吃惊]"] = R.drawable.new_chijing_org
        emMap["[吐]"] = R.drawable.new_tu_org
        emMap["[感冒]"] = R.drawable.new_kouzhao_org
        emMap["[生病]"] = R.drawable.new_shengbing_org
        emMap["[拜拜]"] = R.drawable.new_baibai_org
        emMap["[鄙视]"] = R.drawable.new_bishi_org
        emMap["[白眼]"] = R.drawable.new_landelini_org
        emMap["[左哼哼]"] = R.drawable.new_zuohengheng_org
        emMap["[右哼哼]"] = R.drawable.new_youhengheng_org
        emMap["[抓狂]"] = R.drawable.new_zhuakuang_org
        emMap["[怒骂]"] = R.drawable.new_zhouma_org
        emMap["[打脸]"] = R.drawable.new_dalian_org
        emMap["[顶]"] = R.drawable.new_ding_org
        emMap["[互粉]"] = R.drawable.new_hufen02_org
        emMap["[钱]"] = R.drawable.new_qian_org
        emMap["[哈欠]"] = R.drawable.new_dahaqian_org
        emMap["[困]"] = R.drawable.new_kun_org
        emMap["[睡]"] = R.drawable.new_shuijiao_thumb
        emMap["[吃瓜]"] = R.drawable.new_chigua_org
        emMap["[doge]"] = R.drawable.new_doge02_org
        emMap["[二哈]"] = R.drawable.new_erha_org
        emMap["[喵喵]"] = R.drawable.new_miaomiao_org
        emMap["[赞]"] = R.drawable.new_zan_org
        emMap["[good]"] = R.drawable.new_good_org
        emMap["[ok]"] = R.drawable.new_ok_org
        emMap["[耶]"] = R.drawable.new_ye_org
        emMap["[握手]"] = R.drawable.new_woshou_org
        emMap["[作揖]"] = R.drawable.new_zuoyi_org
        emMap["[来]"] = R.drawable.new_guolai_org
        emMap["[拳头]"] = R.drawable.new_quantou_org
        // The keys are plain strings, so an entry added here is matched as soon as its exact
        // bracketed text appears in a message.
        emMap["[武汉加油]"] = R.drawable.hot_wuhanjiayou_org
        emMap["[点亮平安灯]"] = R.drawable.feiyan_dianliangpingan_org
        emMap["[炸鸡腿]"] = R.drawable.yunying_zhaji_org
        emMap["[中国赞]"] = R.drawable.new_zhongguozan_org
        emMap["[锦鲤]"] = R.drawable.hbf2019_jinli_org
        emMap["[抱抱]"] = R.drawable.new_baobao_org
        emMap["[摊手]"] = R.drawable.new_tanshou_org
        emMap["[跪了]"] = R.drawable.new_gui_org
        emMap["[酸]"] = R.drawable.hot_wosuanle_org





    }
}
