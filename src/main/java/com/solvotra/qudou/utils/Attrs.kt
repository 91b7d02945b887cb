package com.solvotra.qudou.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.solvotra.qudou.AppApplication
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/*
 * Property delegates that keep a value in the app's SharedPreferences under the property's name,
 * so it lasts across starts. Setting null removes the key.
 */

private fun prefs(): SharedPreferences = AppApplication.app.getSharedPreferences("user_info", Context.MODE_PRIVATE)

/**
 * An object kept as Gson JSON. The read object is kept in memory (per application instance), so
 * changes made to it in place show on the next read.
 */
class ObjectAttr<T>(private val clazz: Class<T>) : ReadWriteProperty<Any?, T?> {
    private val gson = Gson()
    private var app: AppApplication? = null
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        if (app !== AppApplication.app) {
            app = AppApplication.app
            value = prefs().getString(property.name, null)?.let { gson.fromJson(it, clazz) }
        }
        return value
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        app = AppApplication.app
        this.value = value
        if (value == null) prefs().edit().remove(property.name).apply()
        else prefs().edit().putString(property.name, gson.toJson(value)).apply()
    }
}

/** A flag, false until set. */
class BooleanAttr : ReadWriteProperty<Any?, Boolean> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = prefs().getBoolean(property.name, false)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        prefs().edit().putBoolean(property.name, value).apply()
    }
}

class StringAttr : ReadWriteProperty<Any?, String?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? = prefs().getString(property.name, null)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        if (value == null) prefs().edit().remove(property.name).apply()
        else prefs().edit().putString(property.name, value).apply()
    }
}
