/*
 * Runs a course search screen: a query comes from the keyboard's search action, a suggested
 * keyword or a saved history entry, and is passed to a LoadData request whose result is split
 * across three tabs feeding one CourseAdapter. A TreeSet of past terms is loaded from default
 * shared preferences at creation, changed by searches and delete taps, and written back in
 * onPause. The keyword grid and history list in layout_tag show until a result arrives, when
 * layout_list replaces them; cancel reverses that switch or closes the screen. initView must run
 * before initData, which fills the history adapter that initView creates.
 */
package com.solvotra.qudou.ui.course

import android.annotation.SuppressLint
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solvotra.qudou.R
import com.solvotra.qudou.adapter.CourseAdapter
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.SearchEntity
import com.solvotra.qudou.manager.UserInfoManager
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleProgressRequestListener
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import com.zhusx.core.utils._EditTexts
import com.zhusx.core.widget.view._EditText
import com.zhusx.core.widget.view._TextView

import java.util.LinkedHashSet
import java.util.TreeSet

class SearchActivity : BaseActivity(), View.OnClickListener {
    private lateinit var searchData: LoadData<SearchEntity>
    private lateinit var placeholder: String
    private lateinit var adapter: CourseAdapter
    private lateinit var historyAdapter: _BaseRecyclerAdapter<String>
    /**
     * Kept in the TreeSet's natural string order rather than by when a term was searched, so saved
     * history comes back alphabetically.
     */
    private var history = TreeSet<String>()
    /**
     * Last search result; null until the first request completes, so a tab click before then hands
     * null to the course adapter.
     */
    private var data: SearchEntity? = null

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        // The extra named id supplies both the hint text and the fallback query; the !! means the
        // screen cannot start without it.
        placeholder = intent?.getStringExtra("id")!!
        initView()
        initData()
        initRequest()
    }

    private fun initData() {
        // Copies the stored set into history instead of keeping the returned set, which must not be
        // modified. Repeated terms collapse because it is a set.
        history.addAll(PreferenceManager.getDefaultSharedPreferences(this@SearchActivity)
            .getStringSet("history", LinkedHashSet())!!)
        // Reversing the sorted set lists terms in descending alphabetical order; stored {apple,
        // pear, zoo} shows zoo, pear, apple.
        historyAdapter._setItemToUpdate(history.toList().reversed())
    }

    private fun initView() {
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener(this)

        findViewById<_TextView>(R.id.tv_1).setOnClickListener(this)
        findViewById<_TextView>(R.id.tv_2).setOnClickListener(this)
        findViewById<_TextView>(R.id.tv_3).setOnClickListener(this)


        historyAdapter = object : _BaseRecyclerAdapter<String>(R.layout.item_list_search_history) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, term: String?) {
                holder.getView<TextView>(R.id.tv_name).text = term
                holder.getView<ImageView>(R.id.iv_close).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Removes the row from the list and the term from the set; the set change
                        // reaches storage only at the next onPause.
                        _removeItemToUpdate(term)
                        history.remove(term)
                    }
                })
                holder.getView<TextView>(R.id.tv_name).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
                        searchData._refreshData(term)
                    }
                })

            }
        }
        findViewById<RecyclerView>(R.id.recyclerViewHistory).adapter = historyAdapter
        findViewById<RecyclerView>(R.id.recyclerViewTab).adapter =
            object : _BaseRecyclerAdapter<String>(
                R.layout.item_list_home_tab, UserInfoManager.keywords
            ) {
                override fun onBindEmptyViewHolder(holder: _ViewHolder) {
                    holder.getView<ImageView>(R.id.iv_image)
                        .setImageResource(R.drawable.seach_null)

                }
                // Show at most 8 suggested keywords
                override fun getItemCount(): Int {
                    // For example, 12 keywords show 8 rows, while 3 keywords show all 3.
                    return super.getItemCount().coerceAtMost(8)
                }
                override fun bindViewHolder(holder: _ViewHolder, position: Int, keyword: String) {
                    holder.getView<TextView>(R.id.tv_name).text = keyword
                    holder.getView<TextView>(R.id.tv_name).setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Fills the query box with the tapped keyword so the field matches the
                            // search being run.
                            _EditTexts._setText(findViewById<_EditText>(R.id.edit_query), keyword)
                            searchData._refreshData(keyword)
                            // history holds the saved terms, while the list shows the term at the
                            // top for this screen.
                            history.add(keyword)
                            historyAdapter._addItemToUpdate(0, keyword)
                        }
                    })

                }
            }
        adapter = CourseAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<_EditText>(R.id.edit_query).hint = placeholder
        findViewById<_EditText>(R.id.edit_query).setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                var query = findViewById<_EditText>(R.id.edit_query).text.toString()
                // An empty query searches for the hint text instead
                if (query == "")
                    query = placeholder
                searchData._refreshData(query)
                history.add(query)
                // The term is inserted at the top whatever the set already holds, so repeating a
                // query adds another row until the list is rebuilt from the set on the next
                // creation.
                historyAdapter._addItemToUpdate(0, query)
            }

            // Returning false reports the action as not consumed, so the editor's default handling
            // for the search key still runs.
            false
        }

    }

    private fun initRequest() {
        searchData = LoadData<SearchEntity>(Api.Search, this).apply {
            _setOnLoadingListener(object : SimpleProgressRequestListener<SearchEntity>(this@SearchActivity) {
                @SuppressLint("WrongConstant")
                override fun __onComplete(
                    request: HttpRequest,
                    result: IHttpResult<SearchEntity>
                ) {
                    // Stored before the tab click below, because that click's handler reads data
                    // to fill the course list.
                    this@SearchActivity.data = result.data
                    findViewById<LinearLayout>(R.id.layout_list).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.layout_tag).visibility = View.GONE
                    // Simulates a tap on the first tab, which marks it selected and shows
                    // bothsexes_course, so every new result opens on that tab.
                    findViewById<_TextView>(R.id.tv_1).performClick()
                }
            })
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.tv_cancel -> {
                // With results showing, cancel returns to the keyword and history view and clears
                // the query; otherwise it closes the screen.
                if (findViewById<LinearLayout>(R.id.layout_list).visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(R.id.layout_list).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.layout_tag).visibility = View.VISIBLE
                    findViewById<_EditText>(R.id.edit_query).setText("")
                } else finish()
            }
            R.id.tv_1 -> {
                // Each tab branch selects its own tab, clears the other two and swaps the course
                // list to its part of data.
                findViewById<_TextView>(R.id.tv_1).isSelected = true
                findViewById<_TextView>(R.id.tv_2).isSelected = false
                findViewById<_TextView>(R.id.tv_3).isSelected = false
                adapter._setItemToUpdate(data?.bothsexes_course)
            }
            R.id.tv_2 -> {
                findViewById<_TextView>(R.id.tv_1).isSelected = false
                findViewById<_TextView>(R.id.tv_2).isSelected = true
                findViewById<_TextView>(R.id.tv_3).isSelected = false
                adapter._setItemToUpdate(data?.classroom_course)
            }
            R.id.tv_3 -> {
                findViewById<_TextView>(R.id.tv_1).isSelected = false
                findViewById<_TextView>(R.id.tv_2).isSelected = false
                findViewById<_TextView>(R.id.tv_3).isSelected = true
                adapter._setItemToUpdate(data?.my_course)

            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Writes the whole set under the key initData reads; the inner apply is Kotlin's scope
        // function on the editor, and the outer apply() commits the edit asynchronously.
        PreferenceManager.getDefaultSharedPreferences(this@SearchActivity).edit().apply {
            putStringSet("history", history)
        }.apply()
    }
}
