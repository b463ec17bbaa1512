/*
 * Shows one page of the user's collection list of the given type. loadData posts a JSON body with
 * type, page number, page size and user id to getCollectList. On success it replaces the rows held
 * by the RecyclerView's adapter. initWidget must run before any response arrives, because onNext
 * uses the lateinit list and adapter. pageNum never changes from 1, so only the first page is ever
 * requested.
 */
package com.rensanor.meixiaoya.fragment.mine

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.CollectionAdapter
import com.rensanor.meixiaoya.base.BaseFragment
import com.rensanor.meixiaoya.data.CollectListResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.data.Row
import com.rensanor.meixiaoya.http.getCollectList
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast
import io.reactivex.subscribers.ResourceSubscriber
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.json.JSONObject

class ColliectionFragment(type: String = "0"): BaseFragment() {
    // Kept in the arguments, which the system hands back when it makes this page again.
    init { arguments = Bundle().apply { putString("type", type) } }
    /**
     * requireArguments throws if the arguments are gone, and !! throws if "type" is missing. The
     * constructor always stores it.
     */
    private val mType: String get() = requireArguments().getString("type")!!
    private var pageNum: Int = 1
    private lateinit var collectionList: ArrayList<Row>
    private lateinit var adapter: CollectionAdapter
    override fun getLayoutId()= R.layout.refresh_list_layout

    override fun initPresenter() {

    }

    override fun initWidget() {
        collectionList = ArrayList()
        // The adapter holds this same list instance, so clearing and filling it in onNext changes
        // what is shown.
        adapter = CollectionAdapter(activity, R.layout.collection_list_item_layout, collectionList)
        requireView().findViewById<RecyclerView>(R.id.recyclerViews).layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recyclerViews).adapter = adapter
    }

    override fun loadData() {
        getData()
    }
    private fun getData() {
        var jsonObj = JSONObject()
        jsonObj.put("type",mType)
        jsonObj.put("pageNum",pageNum)
        // pageNum is sent as a JSON number, but pageSize is sent as the string "20".
        jsonObj.put("pageSize","20")
        jsonObj.put("userId", App.aCache.getAsString("userId"))
        var body = RequestBody.create("application/json".toMediaTypeOrNull(), jsonObj.toString())
        // If getCollectList returns null, the safe calls skip subscribing, and no request or
        // update happens.
        val collectList = getCollectList(body)
        collectList?.compose(rxSchedulerHelper<GenResult<CollectListResult>>())?.subscribe(object :ResourceSubscriber<GenResult<CollectListResult>>(){
            override fun onComplete() {

            }

            override fun onNext(t: GenResult<CollectListResult>?) {
                if (t !=null){
                    if (t.code == 200){
                        // Replacing the rows, rather than appending, means each response shows
                        // exactly the rows of one page.
                        collectionList.clear()
                        collectionList.addAll(t.data.rows)
                        adapter.notifyDataSetChanged()

                    }else{
                        // Failures without a message, or arriving after the fragment lost its
                        // activity, show nothing.
                        if (t.msg !=null){
                            if (activity!=null){
                                showToast(this@ColliectionFragment.activity!!,t.msg)
                            }
                        }
                    }
                }
            }

            // Network errors are dropped, so the list keeps whatever rows it already had.
            override fun onError(t: Throwable?) {

            }

        })
    }



}
