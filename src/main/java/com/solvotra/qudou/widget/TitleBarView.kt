/*
 * Inflates a shared title-bar layout into itself and adjusts it from the TitleBarView XML
 * attributes: the title text, whether the back icon shows, the right-side text or drawable, and
 * the bottom divider. Every constructor runs the same init, which reads one TypedArray and
 * recycles it at the end.
 */
package com.solvotra.qudou.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.solvotra.qudou.R

/**
 *
 * 通用 标题栏 界面
 */
class TitleBarView : RelativeLayout {


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.layout_title_bar, this, true)
        //获取自定义属性
        val ta = context.obtainStyledAttributes(attrs, R.styleable.TitleBarView)

        val title: CharSequence? = ta.getString(R.styleable.TitleBarView_titleBar_title)

        // A missing or empty title leaves whatever text the layout defines.
        if (!title.isNullOrEmpty()) {
            val titleTextView: TextView = findViewById(R.id.tv_titleBar_title)
            titleTextView.text = title
        }

        // The back icon defaults to shown. Setting the attribute to false hides it with INVISIBLE,
        // so it keeps its space in the layout, and clears its click listener.
        if (!ta.getBoolean(R.styleable.TitleBarView_titleBar_back, true)) {
            findViewById<ImageView>(R.id.tv_titleBar_back).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.tv_titleBar_back).setOnClickListener(null)
        }

        val right: CharSequence? = ta.getString(R.styleable.TitleBarView_titleBar_right)
        // Whitespace-only text counts as none here, while the title check above accepts it.
        if (!right.isNullOrBlank()) {
            val tvRight: TextView = findViewById<TextView>(R.id.tv_titleBar_right)
            tvRight.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_titleBar_right).text = right
        }

        // setCompoundDrawables uses the bounds as given, so they are set to the intrinsic size
        // first. The icon sits at the right of the same TextView, so text and icon can show
        // together.
        val drawable: Drawable? = ta.getDrawable(R.styleable.TitleBarView_titleBar_rightDrawable)
        if (drawable != null) {
            findViewById<TextView>(R.id.tv_titleBar_right).visibility = View.VISIBLE
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight);
            findViewById<TextView>(R.id.tv_titleBar_right).setCompoundDrawables(
                null,
                null,
                drawable,
                null
            )
        }
        // The divider defaults to shown. False removes it with GONE, so it takes no space.
        if (!ta.getBoolean(R.styleable.TitleBarView_titleBar_line, true)) {
            findViewById<View>(R.id.view_titleBar_line).visibility = View.GONE
        }

        // After recycling, ta must not be read again.
        ta.recycle()
    }
}
