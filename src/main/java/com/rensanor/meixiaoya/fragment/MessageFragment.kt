/*
 * Shows the messages for the cached userId as a paged list and reports unread ones to
 * readMessages. The lifecycle entry points (loadData and onResume) and the pull-to-refresh and
 * load-more gestures all lead to getData. getData posts a page request and merges the returned
 * rows into msgList, which backs the adapter. After each successful page, getData passes the ids
 * of unread rows to readMsg, which marks those rows read locally once the call returns code 200. A
 * non-empty cached userId decides between the message view and the not-logged-in view.
 */
package com.rensanor.meixiaoya.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.MessageAdapter
import com.rensanor.meixiaoya.base.BaseFragment
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.RowsItems
import com.rensanor.meixiaoya.data.SysMessage
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getMessageList
import com.rensanor.meixiaoya.http.readMessages
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.setRecyStatus
import com.rensanor.meixiaoya.utils.showToast
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONObject

class MessageFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.message_fragment_layout
    }

    /**
     * Next page getData asks for, counted from 1. Refresh and onResume reset it to 1, and
     * load-more raises it by one.
     */
    private var pageNum = 1
    private var pageSize = 20
    /**
     * Set on each successful page to whether the page came back full, then passed to
     * setRecyStatus.
     */
    private var isMore = true
    /**
     * Tells setRecyStatus, when the response arrives in onNext, whether it answers a refresh
     * (true) or a load-more (false).
     */
    private var isRefresh = true
    override fun initWidget() {
        view?.findViewById<ImageView>(R.id.backImage)?.visibility=View.GONE
        view?.findViewById<TextView>(R.id.tvTitle)?.text="消息列表"
        view?.findViewById<TextView>(R.id.content)?.text="您尚未登录，无法预览消息列表"
        val statusBarHeight: Int = QMUIStatusBarHelper.getStatusbarHeight(activity)
        // Top padding equal to the status bar height keeps the header below the status bar.
        view?.findViewById<LinearLayout>(R.id.layouts)?.setPadding(0, statusBarHeight, 0, 0)
        // msgList is handed to the adapter here. getData and readMsg later change it and then call
        // notifyDataSetChanged.
        msgList = ArrayList()
        msgAdapter = MessageAdapter(activity as Activity, R.layout.msg_list_item_layout, msgList)
        view?.findViewById<RecyclerView>(R.id.recyclerViews)?.layoutManager = LinearLayoutManager(activity as Context,LinearLayoutManager.VERTICAL,false)
        view?.findViewById<RecyclerView>(R.id.recyclerViews)?.adapter =msgAdapter

        view?.findViewById<Button>(R.id.loginBtn)?.let {
            it.setOnClickListener {
                activity?.run {
                    val mIntent=Intent(this, LoginActivity::class.java)
                    // Nothing opens when checkDoubleClick returns false for this intent.
                    if (checkDoubleClick(mIntent))
                    {
                        if (App.instance.isLogin())
                        {
                            startActivity(mIntent)
                        }else{
                            startActivity(Intent(this,LoginActivity::class.java))
                        }
                    }
                }
            }
        }
        // Pull-to-refresh drops the loaded rows, restarts at page 1 and goes through loadData, so
        // a missing userId shows the login view instead of sending a request.
        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            ?.setOnRefreshListener {
                msgList.clear()
                msgAdapter.notifyDataSetChanged()
                pageNum=1
                loadData()
                isRefresh=true
            }
        view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            ?.setOnLoadMoreListener { pageNum +=1
                getData()
                isRefresh=false}
    }

    /**
     * 获取数据
     */
    override fun loadData() {
        // Requests only when a non-empty userId is cached, since getData sends that id in the
        // request body.
        if (App.aCache.getAsString("userId")!=null &&App.aCache.getAsString("userId")!="" )
        {
            msgList.clear()
            getData()
        }else{
            view?.findViewById<View>(R.id.contentLayout)?.visibility=View.GONE
            view?.findViewById<View>(R.id.noLoginView)?.visibility=View.VISIBLE
        }
    }

    override fun initPresenter() {
    }

    private lateinit var msgAdapter: MessageAdapter
    private lateinit var msgList: ArrayList<RowsItems>
    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to the fragment reloads from page 1 and drops any
        // later pages already loaded.
        if (App.aCache .getAsString("userId")!=null &&App.aCache.getAsString("userId")!="" )
        {
            msgList.clear()
            msgAdapter.notifyDataSetChanged()
            pageNum=1
            getData()
            view?.findViewById<View>(R.id.noLoginView)?.visibility=View.GONE
        }else{
            view?.findViewById<View>(R.id.contentLayout)?.visibility=View.GONE
            view?.findViewById<View>(R.id.noLoginView)?.visibility=View.VISIBLE
        }
    }
    private fun getData(){
        // Snapshot of the paging state at send time. onNext reads pageNum from here, so a pageNum
        // changed while the call is in flight does not change whether the list gets cleared.
        val jsonObjects=JSONObject().apply {
            put("userId", App.aCache.getAsString("userId"))
            put("pageSize",pageSize )
            put("pageNum", pageNum)
        }
        // The JSON body is posted through getMessageList, with rxSchedulerHelper composed in
        // before the subscriber handles the result.
        getMessageList(RequestBody.create("application/json".toMediaTypeOrNull(),jsonObjects.toString())).compose(
            rxSchedulerHelper()).subscribe(object:BaseResourceSubscriber<GenResult<SysMessage>>(){
            override fun onNext(t: GenResult<SysMessage>?) {
                if (t?.code==200)
                {
                    // A page counts as full when it holds at least 20 rows: 20 rows keep isMore
                    // true, while 13 rows set it false.
                    isMore=t.data.rows.size>=20
                    // loadData and onResume both ask for page 1 at start; the first page replaces the list
                    if (jsonObjects.getInt("pageNum") == 1) msgList.clear()
                    msgList.addAll(t.data.rows)
                    val msgIds=ArrayList<String>()
                    // Scans every loaded row, not only this page, so unread rows from earlier
                    // pages whose read call did not succeed are sent again.
                    for (item in msgList)
                    {
                        if (!item.status)
                        {
                            msgIds.add(item.id)
                        }
                    }
                    msgAdapter.notifyDataSetChanged()
                    view?.findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setRecyStatus(isRefresh,isMore)
                    // An empty list shows the no-message view in place of the content.
                    if (msgList.size==0)
                    {
                        view?.findViewById<View>(R.id.noMessageView)?.visibility=View.VISIBLE
                        view?.findViewById<View>(R.id.contentLayout)?.visibility=View.GONE
                    }else{
                        view?.findViewById<View>(R.id.noMessageView)?.visibility=View.GONE
                        view?.findViewById<View>(R.id.contentLayout)?.visibility=View.VISIBLE
                    }
                    // Ids go out comma-joined, for example ids a and b as "a,b". No call is made
                    // when every row is already read.
                    if (msgIds.size!=0)
                    {
                        readMsg(msgIds.joinToString(","))
                    }

                }else{
                    // A non-200 code shows the returned message only when one came back and the
                    // fragment still has a context.
                    t?.msg?.let {it1-> context?.let { showToast(it, it1) } }
                }
            }
        })
    }
    /**
     * ids is the comma-joined string built in getData, and it is split back on commas to find the
     * rows to update.
     */
    private fun readMsg(ids:String){
        readMessages(ids).compose(rxSchedulerHelper()).subscribe(object:BaseResourceSubscriber<GenResult<String>>(){
            override fun onNext(t: GenResult<String>?) {
               if (t?.code==200)
               {
                   // After a successful read, the rows sent are shown as read in place, so the
                   // pages loaded so far stay and paging goes on from the last one.
                   val read = ids.split(",")
                   // Matching rows are replaced by copies with status true, and only after code
                   // 200, so a failed call leaves them unread for the next getData.
                   for (i in msgList.indices) if (msgList[i].id in read) msgList[i] = msgList[i].copy(status = true)
                   msgAdapter.notifyDataSetChanged()
               }else{
                   // Same handling as in getData: toast the message when present and a context
                   // exists.
                   t?.msg?.let {it1-> context?.let { showToast(it, it1) } }
               }
            }
        })
    }
}
