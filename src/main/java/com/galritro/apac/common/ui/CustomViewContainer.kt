/*
 * A LinearLayout that inflates its own header (icon and title) and content area from a layout
 * resource, then reads optional styled attributes for the title text, icon, title size, gravity
 * and colour, and the content padding. Every constructor ends in setupView, which runs after the
 * property initialisers below have been set. The addView override routes children: views carrying
 * the container's own ids stay on this layout, and every other child goes into the content
 * container.
 */
package com.galritro.apac.common.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.galritro.apac.common.R

class CustomViewContainer : LinearLayout {

    /**
     * Delegates down to the three-argument constructor with null attributes, so only the default
     * header appears: the icon is hidden and the title stays empty.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleRes) {
        setupView(context, attrs)
    }

    // Views of the container's own layout are added directly; all other children go into the content container
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        // While the layout is being inflated, its views must match one of these ids to stay on
        // this layout. Any other child is added to contentContainer, so that view must already
        // exist, which is the case for children declared inside this container in XML.
        when {
            child?.id == R.id.root
                || child?.id == R.id.header_container
                || child?.id == R.id.icon
                || child?.id == R.id.containerTitleTxt
                || child?.id == R.id.contentContainer -> {
                super.addView(child, index, params)
            }
            else -> findViewById<LinearLayout>(R.id.contentContainer).addView(child, index, params)
        }
    }

    private fun setupView(context: Context, attrs: AttributeSet?) {
        val inflater = LayoutInflater.from(context)
        // Attaching to this with attachToRoot true sends the layout's views through the addView
        // override above, where their ids keep them on this container.
        inflater.inflate(R.layout.custom_view_container, this, true)

        if (attrs != null) {
            val arr = context.obtainStyledAttributes(attrs, R.styleable.custom_edit_text_attributes, 0, 0)
            val titleTmp = arr.getString(R.styleable.custom_edit_text_attributes_title)
            if (titleTmp != null) {
                title = titleTmp
            }
            val iconDrawableTmp = arr.getDrawable(R.styleable.custom_edit_text_attributes_icon)
            if (iconDrawableTmp != null) {
                iconRes = iconDrawableTmp
            }
            // -1 marks an attribute as unset, so a real value of -1 is ignored; the colour, where
            // -1 is opaque white (0xFFFFFFFF), is applied whenever it is given.
            titleTextSize = arr.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_title_size, notSpecified)
            titleTextGravity = arr.getInt(R.styleable.custom_edit_text_attributes_title_gravity, notSpecified)
            titleTextColor = arr.getInt(R.styleable.custom_edit_text_attributes_title_color, notSpecified)
            titleTextColorSpecified = arr.hasValue(R.styleable.custom_edit_text_attributes_title_color)
            contentPadding = arr.getDimensionPixelSize(R.styleable.custom_edit_text_attributes_content_padding, notSpecified)
            arr.recycle()
        }

        // No other method here shows the icon again, so without an icon attribute it stays hidden.
        if (iconRes != null) {
            findViewById<ImageView>(R.id.icon).setImageDrawable(iconRes)
        } else {
            findViewById<ImageView>(R.id.icon).visibility = View.GONE
        }

        if (title.isNotEmpty()) {
            setContainerTitleText(title)
        }
        if (titleTextColorSpecified) {
            findViewById<TextView>(R.id.containerTitleTxt).setTextColor(titleTextColor)
        }
        // getDimensionPixelSize has already converted the size to pixels, hence COMPLEX_UNIT_PX.
        // For example, 16sp with a scaled density of 2.0 arrives as 32 and is applied as 32px, not
        // scaled a second time.
        if (titleTextSize != notSpecified) {
            findViewById<TextView>(R.id.containerTitleTxt).setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize.toFloat())
        }
        if (titleTextGravity != notSpecified) {
            findViewById<TextView>(R.id.containerTitleTxt).gravity = titleTextGravity
        }
        if (contentPadding != notSpecified) {
            findViewById<LinearLayout>(R.id.contentContainer)
                .setPadding(contentPadding, contentPadding, contentPadding, contentPadding)
        }
    }

    fun setContainerTitleText(value: String) {
        title = value
        findViewById<TextView>(R.id.containerTitleTxt).text = title
    }

    private val notSpecified = -1

    private var iconRes: Drawable? = null
    private var title: String = ""
    private var titleTextColor: Int = notSpecified
    private var titleTextColorSpecified = false
    private var titleTextSize: Int = notSpecified
    private var titleTextGravity: Int = notSpecified
    private var contentPadding: Int = notSpecified
}
