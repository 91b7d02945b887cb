package com.solvotra.qudou.entity

/**
 * An EventBus message: key tells what it is ("AAAAAA": a WeChat login code), code carries the value.
 */
data class EventEntity(val key: String, val code: String)
