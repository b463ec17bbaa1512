/*
 * Shows the user's shopping cart, grouped by hospital, and lets them pick items and go to
 * checkout. loadData fetches the cart, and setDatas rebuilds the shared list so that items with
 * the same hosName sit together and only the first of each run shows a title. Selection callbacks
 * from BuyCarAdapter and the select-all box recompute count, preCount and blaCount from the item
 * flags and write them to the totals bar. Settlement passes the selected items on to
 * ConfirmationOrderActivity, or to LoginActivity when no user is logged in.
 */
package com.rensanor.meixiaoya.ui.order

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensanor.meixiaoya.App
import com.rensanor.meixiaoya.R
import com.rensanor.meixiaoya.adapter.BuyCarAdapter
import com.rensanor.meixiaoya.base.BaseActivity
import com.rensanor.meixiaoya.data.BuyCarResult
import com.rensanor.meixiaoya.data.GenResult
import com.rensanor.meixiaoya.http.BaseResourceSubscriber
import com.rensanor.meixiaoya.http.getUserBuyCar
import com.rensanor.meixiaoya.ui.LoginActivity
import com.rensanor.meixiaoya.utils.checkDoubleClick
import com.rensanor.meixiaoya.utils.rxSchedulerHelper
import com.rensanor.meixiaoya.utils.showToast

//购物车Activity
class BuyCarActivity:BaseActivity(){

    //单个列表数据源
    private lateinit var list:ArrayList<BuyCarResult>
    /**
     * Groups cart items by hosName. changeData fills it and setDatas flattens it back into list.
     */
    val map = HashMap<String, ArrayList<BuyCarResult>>()
    private lateinit var adapter:BuyCarAdapter
    /**
     * Current state of the select-all box; each click flips it.
     */
    private var isSelectAll = false

    override fun getLayoutId() = R.layout.buy_car_layout

    override fun initPresenter() {
    }

    override fun initWidget() {
        findViewById<TextView>(R.id.tvTitle).text = "购物车"

        findViewById<ImageView>(R.id.backImage).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })

        list= arrayListOf()
        // The adapter is given the same list instance, so clearing or refilling list changes what
        // it shows after notifyDataSetChanged.
        adapter=BuyCarAdapter(this, R.layout.buy_car_list_item, list)
        findViewById<RecyclerView>(R.id.buyCarRecyclerView).layoutManager=LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false)
        findViewById<RecyclerView>(R.id.buyCarRecyclerView).adapter=adapter
        adapter.setSelectCallBack(object : BuyCarAdapter.SelectCallBack{
            // Totals are rebuilt from zero over every item with contentSelect set. For example,
            // one item with prepayments 100, balance 400 and comCount 2 gives count 2, "¥200.00"
            // and "到院再付：¥800.00".
            override fun titleSelect(position: Int) {
                count=0
                preCount=0f
                blaCount=0f

                for(data:BuyCarResult in adapter.data){
                    if(data.contentSelect){
                        count+=data.comCount
                        preCount+=data.prepayments*data.comCount
                        blaCount+=data.balance*data.comCount
                    }
                }

                findViewById<TextView>(R.id.firstMoneys).text = "¥"+String.format("%.2f", preCount)
                findViewById<TextView>(R.id.waitPays).text = "到院再付：¥"+String.format("%.2f", blaCount)
                findViewById<TextView>(R.id.Settlement).text = "结算($count)"
            }

            // Same recomputation as titleSelect, run when a single item's selection changes.
            override fun contentSelect(position: Int) {
                count=0
                preCount=0f
                blaCount=0f

                for(data:BuyCarResult in adapter.data){
                    if(data.contentSelect){
                        count+=data.comCount
                        preCount+=data.prepayments*data.comCount
                        blaCount+=data.balance*data.comCount
                    }
                }

                findViewById<TextView>(R.id.firstMoneys).text = "¥"+String.format("%.2f", preCount)
                findViewById<TextView>(R.id.waitPays).text = "到院再付：¥"+String.format("%.2f", blaCount)
                findViewById<TextView>(R.id.Settlement).text = "结算($count)"
            }

        })
        // These buttons are wired only when the inflated layout contains them.
        if(findViewById<Button>(R.id.loginBtn)!=null)
            findViewById<Button>(R.id.loginBtn).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    val intent=Intent(this@BuyCarActivity,LoginActivity::class.java)
                    // checkDoubleClick decides whether this click may start the intent. A false
                    // result drops it.
                    if(!checkDoubleClick(intent)) return
                    if(App.instance.isLogin)
                        startActivity(intent)
                    else
                        startActivity(Intent(this@BuyCarActivity,LoginActivity::class.java))
                }

            })

        if(findViewById<Button>(R.id.goBuy)!=null)
            findViewById<Button>(R.id.goBuy).setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    finish()
                }
            })

        findViewById<CheckBox>(R.id.chooseAll).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Select-all only touches items whose first payMethod entry matches
                // adapter.chooseType. If no type is chosen yet, it takes the first entry of the
                // first list item's payMethod.
                isSelectAll=!isSelectAll
                count=0
                preCount=0f
                blaCount=0f
                adapter.selectCount = 0
                val tmp = list.getOrNull(0)?.payMethod?.split(",") ?: listOf("")
                if (adapter.chooseType == "") adapter.chooseType = tmp[0]
                for(data:BuyCarResult in list){
                    if (data.payMethod.split(",")[0] == adapter.chooseType) {
                        // Only items with shelvesStatus "0" can be selected. Any other matching
                        // item is cleared.
                        if (data.shelvesStatus == "0") data.contentSelect = isSelectAll
                        else data.contentSelect = false
                        if(isSelectAll) {
                            if (data.shelvesStatus == "0"){
                                count += data.comCount
                                preCount += data.prepayments * data.comCount
                                blaCount += data.balance * data.comCount
                                adapter.selectCount++
                            }
                        }else{
                            count=0
                            preCount=0f
                            blaCount=0f
                            // When deselecting, selectCount is lowered once for every matching
                            // item, and the totals are zeroed.
                            adapter.selectCount -= 1
                        }
                    }
                }
                // Once nothing is counted as selected, the payment-type restriction is lifted so
                // any type can be picked next.
                if (adapter.selectCount <= 0) adapter.chooseType = ""
                adapter.previousTitle=""
                adapter.notifyDataSetChanged()
                findViewById<TextView>(R.id.firstMoneys).text = "¥"+String.format("%.2f", preCount)
                findViewById<TextView>(R.id.waitPays).text = "到院再付：¥"+String.format("%.2f", blaCount)
                findViewById<TextView>(R.id.Settlement).text = "结算($count)"
            }
        })


        findViewById<TextView>(R.id.Settlement).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val list = ArrayList<BuyCarResult>()
                // Collects the checked items and marks each with orderType "0" before handing them
                // to checkout.
                for (data in adapter.data) {
                    if (data.contentSelect) {
                        data.orderType = "0"
                        list.add(data)
                    }
                }

                if (list.size == 0) {
                    showToast(this@BuyCarActivity, "请选择商品")
                } else {
                    val intent = Intent(this@BuyCarActivity, ConfirmationOrderActivity::class.java)
                    val bundle = Bundle()
                    bundle.run {
                        // The whole ArrayList is sent as one Serializable under "data" inside the
                        // "bundle" extra.
                        putSerializable("data", list)
                    }
                    intent.putExtra("bundle", bundle)
                    if(!checkDoubleClick(intent)) return
                    if(App.instance.isLogin)
                        startActivity(intent)
                    else
                        startActivity(Intent(this@BuyCarActivity,LoginActivity::class.java))
                }
            }

        })
    }

    override fun loadData() {
        getUserBuyCars()
    }

    private fun getUserBuyCars(){

        // The cart is fetched for the userId stored in App.aCache.
        val userId=App.aCache.getAsString("userId")
        getUserBuyCar(userId)?.compose(rxSchedulerHelper())
            ?.subscribe(object :BaseResourceSubscriber<GenResult<ArrayList<BuyCarResult>>>(){
                override fun onNext(t: GenResult<ArrayList<BuyCarResult>>?) {
                    if(t!=null&&t.code==200){
                        // An empty cart only shows the empty view. list and the adapter are left
                        // as they were.
                        if(t.data.size==0){
                            findViewById<View>(R.id.nullMessageView).visibility=View.VISIBLE
                        }else{
                            findViewById<View>(R.id.nullMessageView).visibility=View.GONE
                            list.clear()
                            list.addAll(t.data)
                            setDatas()
                        }
                    }else if (t!=null){
                        // A reply whose code is not 200 only shows its msg, if it has one. A null
                        // reply is ignored.
                        t.msg?.let { showToast(this@BuyCarActivity, it) }
                    }
                }
            })

    }

    //将一个list的数据具体到各个Map中
    private fun setDatas() {

        // Every fetched item is filed into map under its hosName. Then list is cleared and
        // refilled group by group, so items of one hospital become contiguous. The order between
        // groups follows the HashMap's key order.
        for(bean:BuyCarResult in list){
            changeData(bean)
        }

        list.clear()

        for(key in map.keys){
            val tmp = map[key]
                if(tmp!=null)
                    list.addAll(tmp)

        }

        // Only the first item of each run of equal hosName gets isShowTitle. For hosNames A, B, A,
        // grouping gives A, A, B, so the first A and the B show titles and the second A does not.
        var previousTitle:String=""

        for(buyCarResult in list){
            buyCarResult.isShowTitle=(previousTitle != buyCarResult.hosName)
            previousTitle=buyCarResult.hosName
        }

        adapter.notifyDataSetChanged()
    }

    /**
     * Appends the item to the list for its hosName, creating that list the first time the name
     * appears.
     */
    private fun changeData(bean: BuyCarResult){
        if(map.get(bean.hosName)==null)
        {
            val tmpList:ArrayList<BuyCarResult> = arrayListOf()
            tmpList.add(bean)
            map[bean.hosName] = tmpList
        }
        else
        {
            val tmpList = map.get(bean.hosName)
            tmpList?.add(bean)
            map[bean.hosName] = tmpList!!
        }
    }

    override fun initSaveInstanceState(saveInstanceState: Bundle?) {
    }

    /**
     * Running totals shared by the selection callbacks: item count, prepayment sum and balance due
     * at the hospital, each weighted by comCount.
     */
    private var count = 0
    private var preCount = 0f
    private var blaCount = 0f
}
