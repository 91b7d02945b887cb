/*
 * Binds one order row: course image, title, learner count, price and a media-type badge, then a
 * payment area and click action that depend on status. Status "2" rows show the amount due and the
 * countdown from OrderActivity.toLastDate, start a repay on tap, and cancel after confirmation.
 * Status "1" rows show the paid amount and open the course. Any other status hides the payment
 * area and opens the course. Requests go through the activity's loaders, whose listeners update
 * the list.
 */
package com.solvotra.qudou.ui.user

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.solvotra.qudou.entity.OrderListEntity
import com.solvotra.qudou.ui.course.CourseDetailsActivity
import com.solvotra.zhishi.R
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.utils._Systems

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

class OrderItemAdapter(val activity: OrderActivity, layoutId: Int)
    : _BaseRecyclerAdapter<OrderListEntity.Order>(layoutId) {

    override fun bindViewHolder(holder: _ViewHolder, position: Int, item: OrderListEntity.Order) {
        holder.getView<ImageView>(R.id.iv_image).let {
            Glide.with(it)
                .load(item.course_img)
                .into(it)
        }

        holder.getView<TextView>(R.id.tv_name).text = item.course_title
        holder.getView<TextView>(R.id.tv_count).text = "${item.course_sale}人在学"
        // This is set before the status branch, so a recycled holder gets the price back even
        // after a status "1" row replaced it with the completed label.
        holder.getView<TextView>(R.id.tv_price).text = item.price

        // A null type maps to an empty string, which matches no branch.
        when(item.medium_type ?: "") {
            "1"-> holder.getView<ImageView>(R.id.iv_logo)
                .setImageResource(com.solvotra.qudou.R.drawable.yp)
            "2"-> holder.getView<ImageView>(R.id.iv_logo)
                .setImageResource(com.solvotra.qudou.R.drawable.sp)
            "3"-> holder.getView<ImageView>(R.id.iv_logo)
                .setImageResource(com.solvotra.qudou.R.drawable.tw)
        }

        // Every branch sets both layout visibilities and the row click listener, because holders
        // are reused across rows with different statuses.
        when(item.status ?: "") {
            "2" -> {
                holder.getView<View>(com.solvotra.qudou.R.id.layout_pay).visibility = View.VISIBLE
                holder.getView<View>(com.solvotra.qudou.R.id.layout_tools).visibility = View.VISIBLE
                holder.getView<TextView>(com.solvotra.qudou.R.id.tv_payTitle).text = "应付:"
                holder.getView<TextView>(com.solvotra.qudou.R.id.tv_pay).text = item.show_price
                // CountdownRunnable's notifyItemChanged rebinds this row each second, which is how
                // the label ticks down.
                holder.getView<TextView>(com.solvotra.qudou.R.id.tv_timer).text = "去支付${
                                                    activity.toLastDate(item.expire_at)}"

                holder.rootView.setOnClickListener {
                    // order_id is passed positionally, with pay_id and the device IP as named
                    // parameters. The payData listener in OrderActivity handles the response.
                    activity.payData._refreshData(
                        item.order_id,
                        "pay_id" to item.pay_id,
                        "spbill_create_ip" to _Systems.getGPRSIp())
                }

                holder.getView<View>(R.id.tv_cancel).setOnClickListener {
                    activity.alert {
                            message = "确认取消订单么？"
                            positiveButton(android.R.string.ok) {
                                // The cancel is sent only after the user confirms. The cancelData
                                // listener then toasts the message and reloads the list.
                                activity.cancelData._refreshData("id" to item.order_id)
                            }
                            negativeButton(android.R.string.cancel) {}
                        }.show()
                }
            }
            "1" -> {
                holder.getView<View>(com.solvotra.qudou.R.id.layout_pay).visibility = View.VISIBLE
                holder.getView<View>(com.solvotra.qudou.R.id.layout_tools).visibility = View.GONE
                holder.getView<TextView>(com.solvotra.qudou.R.id.tv_payTitle).text = "实付:"
                holder.getView<TextView>(R.id.tv_price).text = "已完成"
                holder.getView<TextView>(com.solvotra.qudou.R.id.tv_pay).text = item.show_price
                holder.rootView.setOnClickListener {
                    activity.startActivity<CourseDetailsActivity>("id" to item.id)
                }
            }
            else ->{
                holder.getView<View>(com.solvotra.qudou.R.id.layout_pay).visibility = View.GONE
                holder.getView<View>(com.solvotra.qudou.R.id.layout_tools).visibility = View.GONE
                holder.rootView.setOnClickListener {
                    activity.startActivity<CourseDetailsActivity>("id" to item.id)
                }
            }
        }
    }

    override fun getEmptyLayoutResource(): Int {
        return com.solvotra.qudou.R.layout.layout_empty
    }
}
