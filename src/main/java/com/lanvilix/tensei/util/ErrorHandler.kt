package com.lanvilix.tensei.util

import android.util.Log

/**
 * Logs caught exceptions: report for real failures, ignore for best-effort work.
 */
object ErrorHandler {
    fun report(tag: String, msg: String, e: Throwable) {
        Log.e(tag, msg, e)
    }

    fun ignore(tag: String, msg: String, e: Throwable) {
        Log.w(tag, msg, e)
    }
}
