/*
 * A confirmation dialog with a title, a content text and left and right buttons, built from
 * dialog_tips when constructed and adjusted afterwards through chained calls that each return the
 * same dialog. Every setter stores its value in a field and writes straight to the view. A null
 * text hides the matching view rather than showing it empty. Button clicks dismiss the dialog and
 * then run whatever callback the field holds at click time, so callbacks set after construction
 * still take effect.
 */
package com.example.sport_live

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

class Tips(context: Context) : Dialog(context, R.style.DialogTheme) {

    /**
     * Defaults that initView shows until a setter replaces them; null means hidden.
     */
    private var title: CharSequence? = "温馨提示"
    private var content: CharSequence? = ""
    private var rightText: CharSequence? = "确定"
    private var onRightClick: (() -> Unit)? = null
    private var leftText: CharSequence? = "取消"
    private var onLeftClick: (() -> Unit)? = null

    /**
     * The property initializers are declared above init, so they run first and initView sees the
     * defaults, not nulls.
     */
    init {
        setContentView(R.layout.dialog_tips)
        // A transparent window background leaves only the layout's own drawing visible, and
        // MATCH_PARENT makes the dialog span the full width.
        window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        initView()
    }

    private fun initView() {
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        val rlTitle = findViewById<RelativeLayout>(R.id.rl_title)
        val tvContent = findViewById<TextView>(R.id.tv_content)
        val tvRight = findViewById<TextView>(R.id.tv_right)
        val tvLeft = findViewById<TextView>(R.id.tv_left)

        // Only null hides a view. The default empty content keeps tv_content visible with no text,
        // and a null title also hides its container rl_title.
        tvTitle.visibility = if (title != null) View.VISIBLE else View.GONE
        rlTitle.visibility = if (title != null) View.VISIBLE else View.GONE
        tvTitle.text = title
        tvContent.visibility = if (content != null) View.VISIBLE else View.GONE
        tvContent.text = content

        tvRight.visibility = if (rightText != null) View.VISIBLE else View.GONE
        tvRight.text = rightText
        // dismiss is requested first; with no callback set, a click only closes the dialog.
        tvRight.setOnClickListener {
            dismiss()
            onRightClick?.invoke()
        }

        tvLeft.visibility = if (leftText != null) View.VISIBLE else View.GONE
        tvLeft.text = leftText
        tvLeft.setOnClickListener {
            dismiss()
            onLeftClick?.invoke()
        }
    }

    fun title(text: CharSequence?): Tips {
        title = text
        findViewById<TextView>(R.id.tv_title)?.text = text
        findViewById<TextView>(R.id.tv_title)?.visibility = if (text != null) View.VISIBLE else View.GONE
        findViewById<RelativeLayout>(R.id.rl_title)?.visibility = if (text != null) View.VISIBLE else View.GONE
        return this
    }

    fun content(text: CharSequence?): Tips {
        content = text
        findViewById<TextView>(R.id.tv_content)?.text = text
        findViewById<TextView>(R.id.tv_content)?.visibility = if (text != null) View.VISIBLE else View.GONE
        return this
    }
    
    /**
     * Defaults apply per call: right() resets the label to 确定 and clears the callback, right(null)
     * hides the button, and right(click = f) keeps the default label.
     */
    fun right(text: CharSequence? = "确定", click: (() -> Unit)? = null): Tips {
        rightText = text
        onRightClick = click
        findViewById<TextView>(R.id.tv_right)?.text = text
        findViewById<TextView>(R.id.tv_right)?.visibility = if (text != null) View.VISIBLE else View.GONE
        return this
    }

    /**
     * Same rules as right, with 取消 as the default label.
     */
    fun left(text: CharSequence? = "取消", click: (() -> Unit)? = null): Tips {
        leftText = text
        onLeftClick = click
        findViewById<TextView>(R.id.tv_left)?.text = text
        findViewById<TextView>(R.id.tv_left)?.visibility = if (text != null) View.VISIBLE else View.GONE
        return this
    }
}
