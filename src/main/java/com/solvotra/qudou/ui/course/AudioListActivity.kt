/*
 * Shows a list of audio items with a lecturer filter, and plays one item's audio at a time through
 * a single shared MediaPlayer. onCreate calls initView before initRequest because the list
 * listener built in initRequest needs the audio adapter, and its completion handler fills the
 * lecturer adapter. Each row's play control either pauses or resumes the player whose source is
 * prepared, or tears that player down and prepares a new one asynchronously. The player callbacks
 * update playUrl and playingUrl and redraw every row, and each row works out its icon and label
 * from playingUrl when it is bound.
 */
package com.solvotra.qudou.ui.course

import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.solvotra.qudou.R
import com.solvotra.qudou.base.BaseActivity
import com.solvotra.qudou.entity.AudioEntity
import com.solvotra.qudou.network.Api
import com.solvotra.qudou.network.LoadData
import com.solvotra.qudou.network.SimpleListRequestListener
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder
import com.zhusx.core.interfaces.IHttpResult
import com.zhusx.core.network.HttpRequest
import kotlinx.android.synthetic.main.activity_activity_audio.*
import org.jetbrains.anko.startActivity

class AudioListActivity : BaseActivity() {
    // playUrl: source currently being prepared; playingUrl: source whose preparation finished
    var playUrl: String? = null
    var playingUrl: String? = null
    /**
     * The single player shared by all rows. It is null before the first play tap, briefly while an
     * old player is swapped for a new one, and after onDestroy.
     */
    var media: MediaPlayer? = null
    lateinit var adapter: _BaseRecyclerAdapter<AudioEntity.Audio>
    lateinit var loadData: LoadData<AudioEntity>
    private lateinit var lecturer_adapter: _BaseRecyclerAdapter<AudioEntity.LecturerList>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activity_audio)
        initView()
        initRequest()
        val moreLayout: LinearLayout = this.findViewById(R.id.ll_more_techures)
        val lectureTV = findViewById<TextView>(R.id.tv_lecturer)
        // The panel starts closed with the down arrow, matching the unselected state that boxClick
        // reads. Both the label and the panel itself toggle it.
        lectureTV.text = "全部"
        lectureTV.setCompoundDrawablesWithIntrinsicBounds(null, null, getDrawable(R.drawable.down), null)
        lectureTV.setOnClickListener { boxClick() }
        moreLayout.setOnClickListener { boxClick() }
    }

    /**
     * Uses tv_lecturer's selected flag as the open state of the lecturer panel. Selected shows
     * ll_more_techures with the up arrow, and unselected hides it with the down arrow, so each
     * call flips both together.
     */
    fun boxClick() {
        tv_lecturer.isSelected = !tv_lecturer.isSelected
        if (tv_lecturer.isSelected) {
            tv_lecturer.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.up), null)
            ll_more_techures.visibility = View.VISIBLE
        } else {
            tv_lecturer.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.down), null)
            ll_more_techures.visibility = View.GONE
        }
    }

    /**
     * The lecturer filter sent with every list refresh, and the id that marks the highlighted
     * lecturer row. "0" is the value used for the first load.
     */
    private var currentLecturerId = "0"

    private fun initView() {
        adapter = object : _BaseRecyclerAdapter<AudioEntity.Audio>(R.layout.item_list_audio) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, audio: AudioEntity.Audio) {
                holder.getView<ImageView>(R.id.iv_header).let { Glide.with(it).load(audio.list_cover).into(it) }
                holder.getView<TextView>(R.id.tv_title).text = audio.title + "|" + audio.subtitle
                // Matching against playingUrl rather than playUrl means a row only shows the
                // playing icon once its source has finished preparing, not while it is still
                // preparing.
                if (!audio.material.isNullOrBlank() && audio.material == playingUrl) {
                    Glide.with(this@AudioListActivity).load(R.drawable.six_free_playing).into(holder.getView(R.id.iv_state))
                    holder.getView<TextView>(R.id.tv_listener).text = "暂停"
                } else {
                    holder.getView<ImageView>(R.id.iv_state).setImageResource(R.drawable.teacher_stop)
                    holder.getView<TextView>(R.id.tv_listener).text = "免费听"
                }
                holder.rootView.setOnClickListener { startActivity<CourseSixFreeDetailsActivity>(
                    "id" to audio.id
                ) }
                holder.getView<LinearLayout>(R.id.ll_play).setOnClickListener {
                    // A tap on the prepared source only pauses or resumes the existing player; no
                    // new player is built. A row with no material never matches.
                    if (playingUrl != null && playingUrl == audio.material) {
                        if (media!!.isPlaying) {
                            media!!.pause()
                            // Only this row's views are updated here, with no full redraw, since
                            // no other row's state changes.
                            holder.getView<ImageView>(R.id.iv_state).setImageResource(R.drawable.teacher_stop)
                            holder.getView<TextView>(R.id.tv_listener).text = "免费听"
                        } else {
                            media!!.start()
                            Glide.with(this@AudioListActivity).load(R.drawable.six_free_playing).into(holder.getView(R.id.iv_state))
                            holder.getView<TextView>(R.id.tv_listener).text = "暂停"
                        }
                    } else {
                        // A tap on the source still preparing is ignored, so repeated taps don't
                        // start a second preparation; so is a row with no material to play.
                        if (playUrl == audio.material || audio.material.isNullOrBlank()) {
                            return@setOnClickListener
                        }
                        // Any earlier player (playing, paused, preparing or failed) is stopped and
                        // released before a new one replaces it.
                        if (media != null) {
                            media?.stop()
                            media?.release()
                            media = null
                        }
                        // No row shows playing until the new source is prepared.
                        playingUrl = null
                        // Redraws so the row that was playing before drops back to the stopped
                        // icon.
                        adapter.notifyDataSetChanged()
                        playUrl = audio.material
                        media = MediaPlayer()
                        // Clears both URLs so the next tap on any row, this one included, prepares
                        // afresh. Returning false makes MediaPlayer also invoke the completion
                        // listener.
                        media!!.setOnErrorListener { mp, what, extra ->
                            playUrl = null
                            playingUrl = null
                            adapter.notifyDataSetChanged()
                            false
                        }
                        // Only playUrl is cleared, so playingUrl still matches the finished row. A
                        // later tap on that row goes to the pause/resume branch, where start() on
                        // a completed player plays from the beginning.
                        media!!.setOnCompletionListener {
                            playUrl = null
                            adapter.notifyDataSetChanged()
                        }
                        // Playback starts here and not right after prepareAsync, because
                        // prepareAsync returns before the source is ready. audio.material is the
                        // value captured for the tapped row.
                        media!!.setOnPreparedListener {
                            playingUrl = audio.material
                            adapter.notifyDataSetChanged()
                            media?.start()
                        }
                        media!!.setDataSource(audio.material)
                        media!!.prepareAsync()
                    }
                }
            }
        }
        recyclerView.adapter = adapter
        lecturer_adapter = object : _BaseRecyclerAdapter<AudioEntity.LecturerList>(R.layout.item_six_free_lecture) {
            override fun bindViewHolder(holder: _ViewHolder, position: Int, lecturer: AudioEntity.LecturerList) {
                holder.getView<TextView>(R.id.tv_name).text = lecturer.other_name
                // Highlights the row whose id equals the current filter, so after a pick and a
                // redraw only the chosen lecturer is selected.
                holder.getView<TextView>(R.id.tv_name).isSelected = lecturer.id == currentLecturerId
                holder.getView<TextView>(R.id.tv_name).setOnClickListener {
                    currentLecturerId = lecturer.id
                    tv_lecturer.text = lecturer.other_name
                    // Reloads the audio list for the chosen lecturer, then toggles the open panel
                    // shut.
                    loadData._refreshData(currentLecturerId)
                    boxClick()
                }
            }
        }
        rv_more_techures_content.adapter = lecturer_adapter
    }

    private fun initRequest() {
        loadData = LoadData<AudioEntity>(Api.Audio, this)
        loadData._setOnLoadingListener(object : SimpleListRequestListener<AudioEntity>(smartRefreshLayout, loadData, adapter) {

            override fun onLoadComplete(api: Api, request: HttpRequest, result: IHttpResult<AudioEntity>) {
                super.onLoadComplete(api, request, result)
                // The lecturer choices are replaced only on refresh responses, so loading further
                // pages of audio leaves them unchanged.
                if (request.isRefresh) {
                    lecturer_adapter._setItemToUpdate(result.data.lecturer_list)
                }
            }
        })
        loadData._refreshData(currentLecturerId)
    }

    /**
     * Stops and frees whatever player remains, whether it is playing, paused or still preparing.
     */
    override fun onDestroy() {
        super.onDestroy()
        media?.stop()
        media?.release()
        media = null
    }
}
