/*
 * Shows a VIP purchase screen: it loads the price, coupons, gifts and payment methods for the id
 * it is given, lets the user pick one of each, and posts a pay request. When gifts are offered,
 * the user must also enter a delivery contact and a province, city and district address. The
 * PayInfo request feeds initData, which builds the pickers; the Pay request's result goes to
 * PayHelp. The payment outcome returns as a PayCallBack event, which either finishes the screen or
 * reloads the info. The adapters, the area dialog and the submit handler all share their
 * selections through activity fields.
 */
package com.solvotra.qudou.ui.user

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.AreaBean
import com.solvotra.qudou.entity.PayCallBack
import com.solvotra.qudou.entity.PayEntity
import com.solvotra.qudou.entity.PayInfoEntity
import com.solvotra.qudou.manager.DiquDao
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.LoadingHelper
import com.solvotra.qudou.network.SimpleProgressRequestListener
import com.solvotra.qudou.utils.PayHelp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zhusx.core.adapter._BaseAdapter
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Span
import com.zhusx.core.utils._Systems
import com.zhusx.core.utils._Views
import com.zhusx.core.widget.view._TextView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PayVIPActivity : BaseActivity() {

    private lateinit var wxApi: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_vip)
        // Both extras are required: if either is missing, the !! throws and the screen never
        // opens. vipId keys both the info request and the pay request.
        vipId = intent?.getStringExtra("id")!!
        spm = intent?.getStringExtra("SPM")!!
        // Registration here is paired with the unregister in onDestroy, so changeStoreInfo
        // receives pay results for as long as the activity lives.
        EventBus.getDefault().register(this)
        initRequest()

        wxApi = WXAPIFactory.createWXAPI(application, "YOUR_WEIXIN_APP_ID")
        wxApi.registerApp("YOUR_WEIXIN_APP_ID")
        // initData and the default selection check tv_wxpay's visibility, so hiding it here keeps
        // WeChat pay from being wired up or preselected when the app is absent.
        if (!wxApi.isWXAppInstalled) {
            findViewById<_TextView>(R.id.tv_wxpay).visibility = View.GONE
        }

    }

    /**
     * 初始化请求
     */
    private fun initRequest() {
        // Setup order matters: payHelp must exist before payData's completion can call toPay, and
        // loadData's listener must be set before _refreshData starts the request.
        payHelp = PayHelp(this)
        loadData = LoadData<PayInfoEntity>(Api.PayInfo, this)
        // LoadingHelper is given layout_content, so the loading state is shown over the scroll
        // content; only a completed result reaches initData.
        loadData._setOnLoadingListener(object : LoadingHelper<PayInfoEntity>(findViewById<NestedScrollView>(R.id.layout_content), loadData) {
            override fun __onComplete(request: HttpRequest?, result: IHttpResult<PayInfoEntity>) {
                initData(result.data)
            }
        })
        loadData._refreshData(vipId)

        payData = LoadData<PayEntity>(Api.Pay, this)
        payData._setOnLoadingListener(object : SimpleProgressRequestListener<PayEntity>(this) {
            override fun __onComplete(request: HttpRequest, result: IHttpResult<PayEntity>) {
                // Taking payment further is left to PayHelp; its success or failure comes back
                // through the PayCallBack event, not through this listener.
                payHelp.toPay(result.data)
            }
        })

    }

    private fun initData(data: PayInfoEntity) {
        // This runs again after a failed payment reloads the info. It clears the coupon and gift
        // choices so that the new adapters can set them from their first bound item.
        this.data = data
        proGoodsSn = null
        bonusId = null
        (findViewById<TextView>(R.id.tv_price)).text = "${data.vip_price}/${data.vip_types}"
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_area).setOnClickListener(this)
        if (data.bonus_list == null || data.bonus_list.isEmpty()) {
            findViewById<LinearLayout>(R.id.layout_coupon).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.layout_coupon).visibility = View.VISIBLE
            // Each time the data loads, a fresh adapter is built with selectIndex 0, so the first
            // coupon is the default choice.
            findViewById<RecyclerView>(R.id.recyclerViewCoupon).adapter = object : _BaseRecyclerAdapter<PayInfoEntity.Coupon>(R.layout.item_list_pay_coupon, data.bonus_list) {
                var selectIndex: Int = 0

                override fun bindViewHolder(holder: _ViewHolder, position: Int, coupon: PayInfoEntity.Coupon) {
                    holder.getView<TextView>(R.id.tv_name).text = _Span.newSpan(coupon.type_name)
                            .append("(${coupon.type_money})").setTextColor(Color.RED)
                            .build()
                    holder.getView<TextView>(R.id.tv_name).isSelected = position == selectIndex
                    // bonusId is only written while the selected row is being bound. With three
                    // coupons, it holds coupon 0's id until the user taps row 2; the tap sets
                    // selectIndex to 2 and that coupon's id, and the rebind then highlights only
                    // row 2.
                    if (position == selectIndex) bonusId = coupon.bonus_id
                    holder.getView<TextView>(R.id.tv_name).setOnClickListener {
                        // Tapping the row that is already selected does nothing, which avoids a
                        // pointless full rebind.
                        if (selectIndex == position) return@setOnClickListener
                        selectIndex = position
                        bonusId = coupon.bonus_id
                        notifyDataSetChanged()
                    }
                }
            }
        }
        if (data.goods_data == null || data.goods_data.isEmpty()) {
            findViewById<LinearLayout>(R.id.layout_gift).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.layout_gift).visibility = View.VISIBLE
            // The title shows the number of gifts; with three gifts it reads "(3选1)".
            findViewById<TextView>(R.id.tv_title).text = "请选择礼品(${data.goods_data.size}选1)"
            findViewById<RecyclerView>(R.id.recyclerView).adapter = object : _BaseRecyclerAdapter<PayInfoEntity.GoodsData>(R.layout.item_list_pay_goods, data.goods_data) {
                var selectIndex: Int = 0

                override fun bindViewHolder(holder: _ViewHolder, position: Int, goods: PayInfoEntity.GoodsData) {
                    Glide.with(holder.getView<ImageView>(R.id.iv_image)).load(goods.goods_img).into(holder.getView<ImageView>(R.id.iv_image))
                    holder.getView<TextView>(R.id.tv_name).text = goods.goods_name
                    holder.getView<TextView>(R.id.tv_name).isSelected = position == selectIndex
                    // Gift choice works the same way as the coupon choice: the highlighted row's
                    // goods_sn becomes proGoodsSn, and it is sent as pro_goods_sn on submit.
                    if (position == selectIndex) proGoodsSn = goods.goods_sn
                    holder.getView<TextView>(R.id.tv_name).setOnClickListener {
                        if (selectIndex == position) return@setOnClickListener
                        selectIndex = position
                        proGoodsSn = goods.goods_sn
                        notifyDataSetChanged()
                    }
                }
            }
        }

        //获取支付方式
        data.payments?.forEach { pay ->
            when (pay.pay_code) {
                "wxpay" -> {
                    // A "wxpay" entry is only made clickable while tv_wxpay is visible. If the
                    // WeChat app is missing, onCreate has already hidden it.
                    if (findViewById<_TextView>(R.id.tv_wxpay).visibility == View.VISIBLE) {
                        findViewById<_TextView>(R.id.tv_wxpay).setOnClickListener {
                            findViewById<_TextView>(R.id.tv_wxpay).isSelected = true
                            findViewById<_TextView>(R.id.tv_alipay).isSelected = false
                            // Each payment button marks itself selected and clears the other one,
                            // so at most one looks chosen. payment keeps the chosen entry for
                            // submit.
                            payment = pay
                        }
                    }
                }
                "alipay" -> {
                    // Unlike WeChat, Alipay's button is only shown once the server lists it.
                    findViewById<_TextView>(R.id.tv_alipay).visibility = View.VISIBLE
                    findViewById<_TextView>(R.id.tv_alipay).setOnClickListener {
                        findViewById<_TextView>(R.id.tv_wxpay).isSelected = false
                        findViewById<_TextView>(R.id.tv_alipay).isSelected = true
                        payment = pay
                    }
                }
            }
        }
        // WeChat is preferred as the default, then Alipay. performClick selects a method only if
        // the loop above attached a listener to that button; otherwise payment keeps its earlier
        // value.
        if (findViewById<_TextView>(R.id.tv_wxpay).visibility == View.VISIBLE)
            findViewById<_TextView>(R.id.tv_wxpay).performClick()
        else if (findViewById<_TextView>(R.id.tv_alipay).visibility == View.VISIBLE)
            findViewById<_TextView>(R.id.tv_alipay).performClick()
    }

    var mode = 0 //1-省份  //2-城市  //3-区域
    var provinceId: Int = 0 //省份
    var provinceName: String? = null
    var cityName: String? = null
    var cityId: Int = 0
    /**
     * -1 means no area has been chosen yet, and submit rejects it. 0 means the chosen city has no
     * districts. Any other value is a district's region_id.
     */
    var areaId = -1
    var areaName: String? = null
    var adapter: _BaseAdapter<AreaBean>? = null
    var mSelectAreaDialog: AlertDialog? = null
    var proGoodsSn: String? = null
    var bonusId: String? = null
    var payment: PayInfoEntity.Payment? = null
    private lateinit var payData: LoadData<PayEntity>
    private lateinit var loadData: LoadData<PayInfoEntity>
    private lateinit var payHelp: PayHelp
    private var data: PayInfoEntity? = null
    private lateinit var vipId: String
    private lateinit var spm: String
    override fun onClick(v: View) {
        when (v.id) {
            // The dialog and its adapter are built once and then reused. Every opening reloads the
            // province list and returns to mode 1, so the picking always starts from a province.
            R.id.tv_area -> {
                if (mSelectAreaDialog == null) {
                    adapter = object : _BaseAdapter<AreaBean>(R.layout.lib_list_item_1) {
                        override fun bindViewHolder(holder: ViewHolder,
                                                    position: Int, area: AreaBean) {
                            holder.getView<TextView>(android.R.id.text1).text = area.region_name
                            holder.rootView.setOnClickListener {
                                //如果选中的地区是省份，会在获取所属城市
                                if (mode == 1) {
                                    // A new province starts a new choice, so the old area no
                                    // longer stands until it ends.
                                    areaId = -1
                                    (findViewById<TextView>(R.id.tv_area)).text = null
                                    mSelectAreaDialog!!.setTitle("请选择城市")
                                    // The same adapter is refilled with the cities of the tapped
                                    // province, and the dialog stays open for the next level.
                                    adapter!!._setItemToUpdate(DiquDao.getCity(this@PayVIPActivity, area.region_id))
                                    provinceId = area.region_id//省份
                                    provinceName = area.region_name
                                    mode = 2
                                }
                                //如果选中的地区是城市，会在获取所属区域
                                else if (mode == 2) {
                                    // Districts are fetched before deciding the next step, because
                                    // a city without districts ends the picking at this level.
                                    val districts = DiquDao.getDistrict(this@PayVIPActivity, area.region_id)
                                    cityId = area.region_id//城市
                                    cityName = area.region_name
                                    if (districts.isNotEmpty()) {
                                        mSelectAreaDialog!!.setTitle("请选择区域")
                                        adapter!!._setItemToUpdate(districts)
                                        mode = 3
                                    }
                                    //选择完返回地址
                                    else {
                                        // areaName takes the city's name here. For province P and
                                        // city C with no districts, tv_area reads "P C C" and
                                        // district is sent as 0.
                                        areaId = 0
                                        areaName = area.region_name
                                        mode = 1
                                        (findViewById<TextView>(R.id.tv_area)).text = "$provinceName $cityName $areaName"
                                        mSelectAreaDialog!!.dismiss()
                                    }
                                }
                                //区域选中
                                else {
                                    // A district ends the picking. mode goes back to 1 so that the
                                    // next tap in a reopened dialog is read as a province.
                                    areaId = area.region_id//区域
                                    areaName = area.region_name
                                    mode = 1
                                    (findViewById<TextView>(R.id.tv_area)).text = "$provinceName $cityName $areaName"
                                    mSelectAreaDialog!!.dismiss()
                                }
                            }
                        }
                    }
                    mSelectAreaDialog = AlertDialog.Builder(
                            v.context).setAdapter(adapter, null).create()
                }
                adapter?._setItemToUpdate(DiquDao.getProvince(this))
                mode = 1
                mSelectAreaDialog!!.setTitle("请选择省份")
                mSelectAreaDialog!!.show()
                val dialogWindow = mSelectAreaDialog!!.window//通过attributes控制Dialog的高度
                val params = dialogWindow!!.attributes
                // The window height is set from whatever _Views.getWidth returns, so the list gets
                // a fixed size instead of fitting its rows.
                params.height = _Views.getWidth(this)
                dialogWindow.attributes = params
            }
            R.id.tv_submit -> {
                // A payment method is checked first, so it is required even when no delivery
                // details are needed.
                if (null == payment) {
                    showToast("请选择支付方式")
                    return
                }
                // Without gifts, only the payment fields are sent. bonus_id is null when no coupon
                // list was shown.
                if (data?.goods_data.isNullOrEmpty()) {
                    payData._refreshData(vipId, "pay_id" to payment!!.pay_id, "bonus_id" to bonusId, "spm" to spm, "spbill_create_ip" to _Systems.getGPRSIp())
                } else {
                    var name = (findViewById<EditText>(R.id.edit_name)).text.toString()
                    // The delivery checks run in form order and stop at the first failure, so only
                    // one toast appears per tap.
                    if (name.isBlank()) {
                        showToast("请输入收货人")
                        return
                    }

                    var phone = (findViewById<EditText>(R.id.edit_phone)).text.toString()
                    if (phone.isBlank()) {
                        showToast("请输入收货人电话")
                        return
                    }
                    if (areaId == -1) {
                        showToast("请选择配送区域")
                        return
                    }
                    var address = (findViewById<EditText>(R.id.edit_address)).text.toString()
                    if (address.isBlank()) {
                        showToast("请输入收货地址")
                        return
                    }

                    // District carries areaId, so a city without districts sends 0. pro_goods_sn
                    // is the highlighted gift.
                    payData._refreshData(vipId, "pay_id" to payment!!.pay_id, "bonus_id" to bonusId, "spm" to spm, "spbill_create_ip" to _Systems.getGPRSIp(), "consignee" to name, "province" to provinceId, "city" to cityId, "district" to areaId, "address" to address, "mobile" to phone, "pro_goods_sn" to proGoodsSn)
                }

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeStoreInfo(info: PayCallBack) {
        // On success, RESULT_OK tells the caller that the purchase went through. On failure, the
        // info is reloaded, and initData rebuilds the coupon and gift pickers with fresh defaults.
        if (info.isSuccess) {
            showToast("支付成功")
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            loadData._refreshData(vipId)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops EventBus from holding on to this finished activity or delivering
        // later pay events to it.
        EventBus.getDefault().unregister(this)
    }
}
