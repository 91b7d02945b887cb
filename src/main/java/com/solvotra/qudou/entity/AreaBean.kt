package com.solvotra.qudou.entity

/**
 * A province, city or district of the delivery area picker (DiquDao).
 */
data class AreaBean(val region_id: Int, val region_name: String)
