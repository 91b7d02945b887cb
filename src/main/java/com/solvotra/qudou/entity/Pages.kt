/*
 * Paging counters for list responses; OrderListEntity compares total with page.
 */
package com.solvotra.qudou.entity

data class Pages(
        val count: Int,
        val next: Int,
        val page: Int,
        val size: Int,
        val start: Int,
        val total: Int
)
