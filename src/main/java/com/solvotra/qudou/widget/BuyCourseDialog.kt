/*
 * Bottom-sheet dialog where the user picks a purchase option, a payment method and an optional
 * coupon for a course, then starts payment. Construction sets the layout, builds the buy request
 * and wires the close button. initData must then be called with course details to fill the three
 * lists. Each list's clicks store the choice in index, payId or bonusCode, and the submit button
 * reads those fields. Types "1" and "2" send the buy request, whose result goes to PayHelp; type
 * "3" opens PayVIPActivity instead.
 */
package com.solvotra.qudou.widget

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.CourseDetailEntity
import com.solvotra.qudou.entity.PayEntity
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleProgressRequestListener
import com.solvotra.qudou.ui.user.PayVIPActivity
import com.solvotra.qudou.utils.PayHelp
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.app._BaseDialog
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._Systems

import org.jetbrains.anko.startActivity

/**
 * 课程购买
 */
class BuyCourseDialog(private val activity: BaseActivity ,val position: String? = null) : _BaseDialog(activity) {

    /**
     * Position of the chosen project in pay_settings.project. It starts at 0, so the first project
     * is highlighted, and submit reads it to pick the type.
     */
    var index: Int = 0
    /**
     * Position of the chosen payment row; payId is kept in step with it.
     */
    var selectIndex: Int = 0
    /**
     * Stays null until a payment row is bound or clicked, and submit refuses to proceed while it
     * is null, e.g. when the payment list is empty.
     */
    private var payId: String? = null
    /**
     * Coupon id sent with the order; null means no coupon, which includes the placeholder row.
     */
    private var bonusCode:String? = null
    private var payHelp: PayHelp = PayHelp(activity)


    /**
     * initRequest runs here, before any initData call, so the lateinit buyData is assigned before
     * submit can use it.
     */
    init {
        setContentView(R.layout.dialog_buy_course)
        initRequest()
        initView()
    }

    private fun initView() {
        _setGravity(Gravity.BOTTOM)
        _setBackgroundColor(Color.WHITE)
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Assigned only in initRequest, which init calls.
     */
    private lateinit var buyData: LoadData<PayEntity>
    fun initData(data: CourseDetailEntity) {
        // Without pay_settings nothing is built; the return happens whether or not the dialog was
        // showing.
        if (data.pay_settings == null) {
            if (isShowing) dismiss();return
        }
        findViewById<RecyclerView>(R.id.recyclerView).adapter = object : _BaseRecyclerAdapter<CourseDetailEntity.Project>(R.layout.item_list_buy, data.pay_settings.project) {

            override fun bindViewHolder(holder: _ViewHolder, position: Int, project: CourseDetailEntity.Project) {
                // Only the row at index shows the selected marker.
                if (index == position) {
                    holder.getView<View>(R.id.layout_selected).visibility = View.VISIBLE
                } else {
                    holder.getView<View>(R.id.layout_selected).visibility = View.GONE
                }
                holder.getView<TextView>(R.id.tv_name).text = project.name
                holder.getView<TextView>(R.id.tv_price).text = project.price
                holder.getView<TextView>(R.id.tv_desc).text = project.desc
                if (project.label.isNullOrEmpty()) {
                    holder.getView<TextView>(R.id.tv_tag).visibility = View.GONE
                } else {
                    holder.getView<TextView>(R.id.tv_tag).visibility = View.VISIBLE
                    holder.getView<TextView>(R.id.tv_tag).text = project.label
                }
                // Selecting a project rebinds every row so that only the new one is marked.
                holder.rootView.setOnClickListener {
                    index = position
                    // The coupon section is toggled only when coupons exist: hidden for type "3",
                    // shown for every other type.
                    data.pay_settings?.bonus?.run {
                        if(data.pay_settings.project[index].type == "3"){
                            findViewById<LinearLayout>(R.id.layout_coupon).visibility = View.GONE
                        }else {
                            findViewById<LinearLayout>(R.id.layout_coupon).visibility = View.VISIBLE
                        }
                    }
                    notifyDataSetChanged()
                }
            }
        }

        // Drops the "12" payment option when the WeChat app is missing; the loop breaks right
        // after the single removal.
        if(data.pay_settings.payments!=null&& data.pay_settings.payments.isNotEmpty()){
            val api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID")
            api.registerApp("YOUR_WX_APP_ID")
            for(pay in data.pay_settings.payments){
                if(pay.pay_id == "12") {
                    if (!api.isWXAppInstalled){
                        data.pay_settings.payments.remove(pay)
                        break
                    }
                }
            }
        }

        findViewById<RecyclerView>(R.id.recyclerViewPay).adapter = object : _BaseRecyclerAdapter<CourseDetailEntity.Payment>(R.layout.item_buy_type, data.pay_settings.payments) {

            override fun bindViewHolder(holder: _ViewHolder, position: Int, payment: CourseDetailEntity.Payment) {
                val tv = holder.getView<TextView>(R.id.tv_name)
                tv.text = payment.pay_name
                val ivIcon = holder.getView<ImageView>(R.id.iv_icon)

                if(payment.pay_id == "4"){//支付宝
                    ivIcon.setImageDrawable(context.resources.getDrawable(R.drawable.ic_alipay))
                }else if(payment.pay_id == "12"){//微信
                    ivIcon.setImageDrawable(context.resources.getDrawable(R.drawable.ic_wxpay))
                }
                val ll = holder.getView<LinearLayout>(R.id.ll_bj)
                // Row highlight and text colour both follow selectIndex.
                ll.setSelected(selectIndex == position)
                if (ll.isSelected) {
                    tv.setTextColor(context.resources.getColor(R.color.theme))
                }else{
                    tv.setTextColor(context.resources.getColor(R.color.font_gray))
                }
                // Binding the selected row also writes payId, so the first payment becomes the
                // default without a click.
                if(selectIndex ==position){
                    payId = payment.pay_id;
                }
                ll.setOnClickListener {
                    selectIndex = position
                    payId = payment.pay_id
                    notifyDataSetChanged()
                }
            }
        }

        // Reset to match the placeholder row, which is selected by default.
        bonusCode =null
        if(data.pay_settings.bonus==null) {
            findViewById<View>(R.id.layout_coupon).visibility = View.GONE
        }else{
            findViewById<View>(R.id.layout_coupon).visibility = View.VISIBLE

            // Inserts a "不使用" entry with a null id at the front; picking it sets bonusCode to
            // null.
            data.pay_settings.bonus.add(0, CourseDetailEntity.Bounus("不使用",null))
            findViewById<RecyclerView>(R.id.recyclerViewTab).adapter = object : _BaseRecyclerAdapter<CourseDetailEntity.Bounus>(R.layout.item_bounus, data.pay_settings.bonus) {
                // The coupon list's own selection, separate from the dialog's payment selectIndex.
                var selectIndex:Int =0
                override fun bindViewHolder(holder: _ViewHolder, position: Int, bonus: CourseDetailEntity.Bounus) {
                    val tv = holder.getView<TextView>(R.id.tv_name)
                    tv.text = bonus.type_money
                    holder.getView<TextView>(R.id.tv_name).isSelected = selectIndex == position
                    holder.getView<TextView>(R.id.tv_name).setOnClickListener{
                        selectIndex = position
                        bonusCode = bonus.bonus_id
                        notifyDataSetChanged()
                    }
                }
            }
        }

        // Submit needs a payment choice, then acts on the type of the selected project.
        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            if (payId == null) {
                activity.showToast("请选择支付方式");return@setOnClickListener
            }
            when (data.pay_settings.project[index].type) {
                "1" -> {//课程
                    // Course purchase passes 0 where the album case passes course.zid.
                    buyData._refreshData(data.course.id,0,"pay_id" to payId,"bonus_code" to bonusCode,"position" to position, "spbill_create_ip" to _Systems.getGPRSIp())
                }
                "2" -> {//专辑
                    buyData._refreshData(data.course.id,data.course.zid,"pay_id" to payId,"bonus_code" to bonusCode,"position" to position,"spbill_create_ip" to _Systems.getGPRSIp())
                }
                "3" -> {//会员
                    val project = data.pay_settings.project[index]
                    // Membership skips the buy request and leaves this dialog open, handing the
                    // project id and spm to PayVIPActivity.
                    activity.startActivity<PayVIPActivity>("id" to project.id, "SPM" to data.spm)
                }
            }
        }
    }

    //网络请求
    private fun initRequest() {
        // Request against Api.BuyCourse; its parameters are supplied later by _refreshData in the
        // submit handler.
        buyData = LoadData<PayEntity>(Api.BuyCourse, activity)
        buyData._setOnLoadingListener(object : SimpleProgressRequestListener<PayEntity>(activity) {

            override fun __onComplete(request: HttpRequest, result: IHttpResult<PayEntity>) {
                // The server's pay data goes straight to PayHelp, which runs the payment.
                payHelp.toPay(result.data)
            }
        })
    }

}
