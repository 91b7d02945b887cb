/*
 * Carries a list of recommended Course records with no paging state.
 */
package com.solvotra.qudou.entity

class HomeMoreEntity(
    val recommend: List<Course>
)
