/*
 * Shows a list of lecturers fetched from Api.LecturerAskList and lets the user pick a category
 * before opening LectureAskActivity. onCreate builds the list adapter first, then starts the
 * request, whose completion handler fills that adapter and saves the response's category list.
 * Tapping a row's ask button opens a bottom dialog listing the saved categories. Choosing one
 * closes the dialog and starts LectureAskActivity with that lecturer's and category's fields.
 * Until a request completes, catList is empty, so the dialog then lists no categories.
 */
package com.solvotra.qudou.ui.course

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.LecturersAskEntity
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.LoadingHelper
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest

import kotlinx.android.synthetic.main.activity_lecturers_ask.*

import org.jetbrains.anko.startActivity

class LectureAskListActivity : BaseActivity() {

    private lateinit var adapter: _BaseRecyclerAdapter<LecturersAskEntity.Lecturer>
    private lateinit var loadData: LoadData<LecturersAskEntity>

    private var catList= emptyList<LecturersAskEntity.CatList>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lecturers_ask)
        // initView must run before initRequest, because the completion handler writes into
        // adapter, a lateinit property that would throw if still unset.
        initView()
        initRequest()
    }

    private fun initRequest() {
        loadData = LoadData(Api.LecturerAskList, this)
        loadData._setOnLoadingListener(object :LoadingHelper<LecturersAskEntity>(recyclerView, loadData){
            override fun __onComplete(request: HttpRequest?, result: IHttpResult<LecturersAskEntity>) {
                adapter._setItemToUpdate(result.data.lecturers)
                catList = result.data.cat_list
            }
        })
        loadData._refreshData()
    }

    private fun initView() {

        adapter = object :_BaseRecyclerAdapter<LecturersAskEntity.Lecturer>(R.layout.item_list_lecturer_ask){
            override fun bindViewHolder(holder: _ViewHolder, position: Int, lecturer: LecturersAskEntity.Lecturer) {
                var view = holder.getView<ImageView>(R.id.iv_header)
                // Glide.with(view) ties the image load to the lifetime of that view.
                Glide.with(view).load(lecturer.index_img).into(view)
                holder.getView<TextView>(R.id.tv_name).text = lecturer.other_name
                holder.getView<TextView>(R.id.tv_desc).text = lecturer.labels
                // The listener is set on every bind so it captures the lecturer now shown in this
                // recycled row, replacing the one from any earlier bind.
                holder.getView<View>(R.id.tv_ask).setOnClickListener(object :View.OnClickListener{
                    override fun onClick(view: View?) {
                        showSelectItem(lecturer)
                    }
                })

            }
        }
        recyclerView.adapter = adapter


    }

    fun showSelectItem(item:LecturersAskEntity.Lecturer){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView (R.layout.dialog_select)
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.WHITE))
        // The window's attributes are edited and then assigned back on the next lines; the
        // reassignment is what makes the full width and bottom gravity take effect.
        val lp  = dialog.window?.attributes
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.gravity = Gravity.BOTTOM
        dialog.window?.attributes= lp

        dialog.findViewById<View>(R.id.iv_close).setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                dialog.dismiss()
            }
        })
        var categoryRecyclerView = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        // The adapter gets the catList held when the dialog opens, so a later refresh that
        // replaces catList does not change a dialog already shown.
        categoryRecyclerView.adapter = object :_BaseRecyclerAdapter<LecturersAskEntity.CatList>(R.layout.item_list_select,catList){
            override fun bindViewHolder(holder: _ViewHolder, position: Int, category: LecturersAskEntity.CatList) {
                holder.getView<TextView>(R.id.tv_name).text = category.name
                holder.rootView.setOnClickListener(object :View.OnClickListener{
                    override fun onClick(view: View?) {
                        dialog.dismiss()
                        // LectureAskActivity receives these extras under the keys id, NAME and
                        // header from the lecturer and zid and DATA from the category.
                        startActivity<LectureAskActivity>("id" to  item.id,"NAME" to item.other_name, "header" to item.index_img,"zid" to category.id,"DATA" to category.name)
                    }
                })
            }

    }
        dialog.show()
    }



}
