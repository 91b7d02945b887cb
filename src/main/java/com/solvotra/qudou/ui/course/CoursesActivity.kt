/*
 * Shows the course list. initView attaches a CourseAdapter to the RecyclerView. initRequest then
 * creates LoadData for Api.CourseList, hands it a SimpleListRequestListener built from the
 * SmartRefreshLayout, loadData and the adapter, and starts the first load.
 */
package com.solvotra.qudou.ui.course

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView

import com.solvotra.qudou.R
import com.solvotra.qudou.adapter.CourseAdapter
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.Course
import com.solvotra.qudou.entity.CourseEntity
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleListRequestListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zhusx.core.adapter._BaseRecyclerAdapter

class CoursesActivity : BaseActivity() {

    private lateinit var adapter: _BaseRecyclerAdapter<Course>
    private lateinit var loadData: LoadData<CourseEntity>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_courses)
        // initView must run first: initRequest reads the lateinit adapter, which throws
        // UninitializedPropertyAccessException if it is still unset.
        initView()
        initRequest()
    }

    private fun initRequest() {
        loadData = LoadData(Api.CourseList, this)
        loadData._setOnLoadingListener(SimpleListRequestListener(findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout), loadData, adapter))
        loadData._refreshData()
    }

    private fun initView() {
        adapter = CourseAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

}
