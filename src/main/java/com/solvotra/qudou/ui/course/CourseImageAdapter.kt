/*
 * Shows a list of image URLs at a fixed width and resizes each ImageView to match the loaded
 * picture's aspect ratio. Each bind starts a Glide load, as an animated GIF when the URL ends in
 * .gif and as a bitmap otherwise. When the resource arrives, the listener scales its height to
 * fullWidth, gives the view new layout params, and calls notifyItemChanged so the row is measured
 * again at the new size. The RecyclerView is looked up by id on the activity, so the activity's
 * layout must contain recyclerViewImage.
 */
package com.solvotra.qudou.ui.course

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import com.solvotra.qudou.entity.CourseDetailEntity
import com.solvotra.zhishi.R
import com.zhusx.core.adapter._BaseRecyclerAdapter
import com.zhusx.core.adapter._ViewHolder

class CourseImageAdapter(private val fullWidth : Int, private val entity: CourseDetailEntity, layoutRes: Int, list: List<String>?,
                         private val activity: CourseDetailsActivity, private val data: CourseDetailEntity) : _BaseRecyclerAdapter<String>(layoutRes, list){
    override fun bindViewHolder(holder: _ViewHolder, position: Int, url: String?) {
        val view = holder.getView<ImageView>(R.id.iv_image)
        // A null URL falls through to the bitmap branch, which hands null to Glide.
        if(url!= null && url.endsWith(".gif")){

            // DATA caching keeps the downloaded GIF bytes on disk rather than the decoded result.
            Glide.with(activity).asGif().load(url).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)).listener(object :RequestListener<GifDrawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>?, isFirstResource: Boolean): Boolean {
                    // Failures are not handled here, and returning false leaves Glide's default
                    // failure handling in place.
                    return false
                }

                override fun onResourceReady(resource: GifDrawable, model: Any?, target: Target<GifDrawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // The height follows the source ratio: a 400x200 GIF with fullWidth 1080 gives
                    // 200/400*1080 = 540. The 1f factor forces float division so the ratio is not
                    // truncated to zero.
                    val imgHeight = (1f*resource.intrinsicHeight/resource.intrinsicWidth*fullWidth).toInt()
                    // The notify re-binds this row, which loads again and fires this listener
                    // again, and this height check is what stops the cycle once the height already
                    // matches.
                    if(view.layoutParams.height!=imgHeight ){
                        view.layoutParams = LinearLayout.LayoutParams(fullWidth,imgHeight)//计算后的imageView宽高
                        val recyclerView =  activity.findViewById<RecyclerView>(com.solvotra.qudou.R.id.recyclerViewImage)
                        // RecyclerView rejects change notifications during a layout pass, so in
                        // that case the notify is posted to run after the pass.
                        if(recyclerView.isComputingLayout){
                            activity.findViewById<RecyclerView>(com.solvotra.qudou.R.id.recyclerViewImage).post(object : Runnable {
                                override fun run() {
                                    notifyItemChanged(position)
                                }
                            })
                        }else{
                            notifyItemChanged(position)
                        }
                    }
                    // Returning false lets Glide go on and set the resource into the view.
                    return false
                }
            }).into(view)

        }else{
            Glide.with(activity).asBitmap().load(url).listener(object :RequestListener<Bitmap> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                    return false
                }

                override fun onResourceReady(resource: Bitmap, model: Any?,  target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // This is the same sizing as the GIF branch, using the bitmap's pixel size:
                    // 800x600 at fullWidth 1080 gives 600/800*1080 = 810.
                    val imgHeight = (1f*resource.height/resource.width*fullWidth).toInt()
                    if(view.layoutParams.height!=imgHeight ){
                        view.layoutParams = LinearLayout.LayoutParams(fullWidth,imgHeight)//计算后的imageView宽高
                        val recyclerView =  activity.findViewById<RecyclerView>(com.solvotra.qudou.R.id.recyclerViewImage)
                        if(recyclerView.isComputingLayout){
                            activity.findViewById<RecyclerView>(com.solvotra.qudou.R.id.recyclerViewImage).post(object : Runnable {
                                override fun run() {
                                    notifyItemChanged(position)
                                }
                            })
                        }else{
                            notifyItemChanged(position)
                        }
                    }
                    return false
                }
            }).into(view)
        }

    }

}
