/*
 * Holds a single listener that post calls at once with the key and value; assigning a new listener
 * replaces the old one, and posts before any assignment go to a no-op.
 */
package com.example.sport_live

/**
 * 事件总线
 */
object EventBus {
    private var mListener: (String, String) -> Unit = { _, _ -> }

    var listener: (String, String) -> Unit
        get() = mListener
        set(newListener) {
            mListener = newListener
        }

    fun post(key: String, value: String) {
        mListener(key, value)
    }
}
