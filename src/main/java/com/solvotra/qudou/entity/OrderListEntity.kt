/*
 * Adapts a paged order response to IPageData: getListData hands over the nested order rows, and
 * hasNextPage reads the response's own page counters.
 */
package com.solvotra.qudou.entity

import com.zhusx.core.interfaces.IPageData

data class OrderListEntity(val course_list: CourseList) : IPageData<OrderListEntity.Order> {

    override fun getListData(): MutableList<Order> {
        return course_list.list
    }

    override fun hasNextPage(pageIndex: Int): Boolean {
        // Ignores pageIndex and compares the response's counters: total 3 with page 2 gives true,
        // and with page 3 gives false.
        return course_list.pages.total > course_list.pages.page
    }

    data class CourseList(val list: MutableList<Order>, val pages: Pages)


    data class Order(val course_img: String,
                 val course_sale: String,
                 val course_title: String,
                 val id: String,
                 val is_can_pay: String,
                 val medium_type: String,
                 val order_id: String,
                 var expire_at :Long,
                 val status: String,
                 val price: String,
                 val show_price: String,
                 val pay_id :String)
}
