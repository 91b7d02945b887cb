/*
 * Loads the user's coupons once and shows them in a tabbed list. initRequest runs the request
 * through LoadData with a LoadingHelper on layout_content, and initView receives the resulting
 * entity, which holds three lists: normal, used and overdue. A tab change first sets index and
 * then swaps the adapter's items, so bindViewHolder reads index to pick each row's divider, button
 * text, selected state and click handling. Only rows in the normal tab get a click action that
 * opens another screen, chosen by the coupon's jump_info.type.
 */
package com.solvotra.qudou.ui.user

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.tabs.TabLayout
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.CouponListEntity
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.LoadingHelper
import com.solvotra.qudou.ui.course.CourseDetailsActivity
import com.solvotra.qudou.ui.main.MainActivity
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

import kotlinx.android.synthetic.main.activity_coupon.*
import org.jetbrains.anko.startActivity

class CouponActivity : BaseActivity() {

    // Selected tab: 0 normal, 1 used, 2 overdue
    var index = 0
    /**
     * Created in initRequest; the request only starts when _refreshData is called.
     */
    private lateinit var loadData: LoadData<CouponListEntity>
    private lateinit var adapter: _BaseRecyclerAdapter<CouponListEntity.Coupon>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon)
        initRequest()
    }

    private fun initRequest(){
        loadData = LoadData(Api.CouponList, this)
        // The LoadingHelper is bound to layout_content, and each completed request passes its data
        // to initView.
        loadData._setOnLoadingListener(object : LoadingHelper<CouponListEntity>(layout_content, loadData){
            override fun __onComplete(request: HttpRequest?, result: IHttpResult<CouponListEntity>) {
                initView(result.data)
            }
        })
        loadData._refreshData()
    }

    /**
     * data is captured by the adapter and the tab listener, and every bind reads the size of the
     * current tab's list with !!, so the list for the active index must be non-null or binding
     * throws.
     */
    private fun initView(data: CouponListEntity) {

        adapter = object : _BaseRecyclerAdapter<CouponListEntity.Coupon>(R.layout.item_list_coupon){
            override fun getEmptyLayoutResource(): Int {
                return R.layout.layout_empty
            }

            @SuppressLint("SetTextI18n")
            override fun bindViewHolder(holder: _ViewHolder, position: Int, coupon: CouponListEntity.Coupon) {
                holder.getView<TextView>(R.id.tv_money).text = coupon.type_money
                holder.getView<TextView>(R.id.tv_name).text = coupon.type_name
                holder.getView<TextView>(R.id.tv_date).text = coupon.use_date
                // Every bind collapses the description, so a recycled row never shows an expanded
                // state left over from another coupon; tv_useDesc toggles it.
                holder.getView<TextView>(R.id.tv_desc).visibility = View.GONE
                holder.getView<TextView>(R.id.tv_desc).text = coupon.jump_info.type_desc

                // Builds the minimum-spend label from min_goods_amount, so a min_goods_amount of
                // 100 shows "满100元使用".
                holder.getView<TextView>(R.id.tv_type).text = "满${coupon.min_goods_amount}元使用"

                // This is correct only because the tab listener sets index before it updates the
                // items, so rows are always bound against the list that is on screen.
                when(index){
                    0 -> {
                        // Every row but the last in the current tab's list hides its divider; the
                        // last row shows it.
                        if (position != data.normal!!.size - 1) {
                            // With three normal coupons, positions 0 and 1 take this branch and
                            // position 2 takes the else.
                            holder.getView<View>(R.id.vv_bottom_line).visibility = View.GONE
                        } else holder.getView<View>(R.id.vv_bottom_line).visibility = View.VISIBLE
                        holder.getView<TextView>(R.id.tv_use).text = "立即\n使用"
                        // Marks the button as active; the used and overdue branches set it back to
                        // unselected because views are recycled between tabs.
                        holder.getView<TextView>(R.id.tv_use).setSelected(true)
                        holder.getView<TextView>(R.id.tv_use).setOnClickListener(object: View.OnClickListener{
                            override fun onClick(v: View?) {
                                // The string type picks the target screen: "0" opens MainActivity
                                // with no extras, "1" passes DATA 0 and link_url as id, "2" opens
                                // course details with link_url as id, and "3" passes DATA 2. Any
                                // other value does nothing.
                                when(coupon.jump_info.type){
                                    "0" -> {
                                        startActivity<MainActivity>()
                                    }
                                    "1" -> {
                                        startActivity<MainActivity>("DATA" to 0, "id" to coupon.jump_info.link_url)
                                    }
                                    "2" -> {
                                        startActivity<CourseDetailsActivity>("id" to coupon.jump_info.link_url)
                                    }
                                    "3" -> {
                                        startActivity<MainActivity>("DATA" to 2)
                                    }
                                }
                            }
                        })
                    }
                    1 -> {
                        if (position != data.used!!.size - 1) {
                            holder.getView<View>(R.id.vv_bottom_line).visibility = View.GONE
                        } else holder.getView<View>(R.id.vv_bottom_line).visibility = View.VISIBLE
                        holder.getView<TextView>(R.id.tv_use).setSelected(false)
                        holder.getView<TextView>(R.id.tv_use).text = "已经\n使用"
                        // Clearing the listener stops a row recycled from the normal tab from
                        // keeping its jump action.
                        holder.getView<TextView>(R.id.tv_use).setOnClickListener(null)
                    }
                    2 -> {
                        if (position != data.overdue!!.size - 1) {
                            holder.getView<View>(R.id.vv_bottom_line).visibility = View.GONE
                        } else holder.getView<View>(R.id.vv_bottom_line).visibility = View.VISIBLE

                        holder.getView<TextView>(R.id.tv_use).setSelected(false)
                        holder.getView<TextView>(R.id.tv_use).setOnClickListener(null)
                        holder.getView<TextView>(R.id.tv_use).text = "已经\n过期"
                    }
                }

                // The expanded state lives only in the view itself, so the reset to GONE on the
                // next bind clears it.
                holder.getView<TextView>(R.id.tv_useDesc).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        if (holder.getView<TextView>(R.id.tv_desc).visibility == View.GONE) {
                            holder.getView<TextView>(R.id.tv_desc).visibility = View.VISIBLE
                        } else {
                            holder.getView<TextView>(R.id.tv_desc).visibility = View.GONE
                        }
                    }

                })
            }

            override fun onBindEmptyViewHolder(holder: _ViewHolder) {
                // The empty layout shows this image when the current tab's list has no items.
                holder.getView<ImageView>(R.id.iv_image).setImageResource(R.drawable.recode_null)
            }
        }

        recyclerView.adapter = adapter
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab or a position outside 0–2 leaves both index and the items unchanged.
                when(tab?.position){
                    0 -> {
                        index = 0
                        adapter._setItemToUpdate(data.normal)
                    }
                    1 -> {
                        index = 1
                        adapter._setItemToUpdate(data.used)
                    }
                    2 -> {
                        index = 2
                        adapter._setItemToUpdate(data.overdue)
                    }
                }
            }
        })
        // The initial tab selection fires no callback here, so the normal list is loaded directly,
        // matching the default index of 0.
        adapter._setItemToUpdate(data.normal)
    }
}
