/*
 * Tests the Tips dialog on MainActivity. The builder calls fill the title, content and button
 * texts, and each button dismisses the dialog and then runs only its own callback. A null text
 * hides its part while the unset right button stays visible.
 */
package com.example.sport_live

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TipsTest : LaunchedAppTest() {

    /**
     * The view is looked up in the dialog's own content.
     */
    private fun Tips.text(id: Int) = findViewById<TextView>(id)

    @Test
    fun showsItsTextsAndEachButtonDismissesThenRunsItsCallback() {
        val clicked = mutableListOf<String>()
        val tips = Tips(controller.get()).title("标题").content("内容")
            .left("否") { clicked.add("left") }
            .right("是") { clicked.add("right") }
        tips.show()
        assertEquals(listOf("标题", "内容", "否", "是"), listOf(R.id.tv_title, R.id.tv_content, R.id.tv_left, R.id.tv_right).map { tips.text(it).text.toString() })

        // Right is clicked first and then left, after a second show, so the ["right", "left"]
        // order proves each button ran only its own callback.
        tips.text(R.id.tv_right).performClick()
        assertFalse(tips.isShowing)
        tips.show()
        tips.text(R.id.tv_left).performClick()
        assertFalse(tips.isShowing)
        assertEquals(listOf("right", "left"), clicked)
    }

    @Test
    fun nullTextHidesItsPart() {
        val tips = Tips(controller.get()).title(null).content(null).left(null)
        tips.show()
        // A null title hides the whole rl_title row, not just the text view.
        assertEquals(View.GONE, tips.findViewById<View>(R.id.rl_title).visibility)
        assertEquals(View.GONE, tips.text(R.id.tv_content).visibility)
        assertEquals(View.GONE, tips.text(R.id.tv_left).visibility)
        assertEquals(View.VISIBLE, tips.text(R.id.tv_right).visibility)
    }
}
