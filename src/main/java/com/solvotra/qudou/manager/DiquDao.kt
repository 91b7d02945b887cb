package com.solvotra.qudou.manager

import android.content.Context
import com.solvotra.qudou.R
import com.solvotra.qudou.entity.AreaBean
import org.json.JSONArray

/**
 * Regions from res/raw/region.json, a flat list of {region_id, parent_id, region_name}. Provinces
 * have parent_id 0; a city's districts have the city as parent, and a city may have none.
 */
object DiquDao {

    private var regions: JSONArray? = null

    fun getProvince(context: Context): List<AreaBean> = children(context, 0)

    fun getCity(context: Context, provinceId: Int): List<AreaBean> = children(context, provinceId)

    fun getDistrict(context: Context, cityId: Int): List<AreaBean> = children(context, cityId)

    private fun children(context: Context, parentId: Int): List<AreaBean> {
        val array = regions ?: JSONArray(
            context.resources.openRawResource(R.raw.region).bufferedReader().use { it.readText() }
        ).also { regions = it }
        val list = ArrayList<AreaBean>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            if (item.getInt("parent_id") == parentId)
                list.add(AreaBean(item.getInt("region_id"), item.getString("region_name")))
        }
        return list
    }
}
