/*
 * FrameLayout that hands every touch event to callback before normal dispatch, so the owner can
 * track drags while children still get the events.
 */
package com.example.sport_live

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

class ListenFrame(
    context: Context,
    val callback: (MotionEvent) -> Unit
) : FrameLayout(context) {

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        event?.let(callback)
        super.dispatchTouchEvent(event)

        // Always reports the event as consumed, whatever the children returned, so later events in
        // the gesture keep arriving here.
        return true
    }
}
