package com.lanvilix.tensei.extensions

import android.content.Context
import android.widget.Toast
import com.lanvilix.tensei.util.longToast
import com.lanvilix.tensei.util.toast
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector that displays toast messages.
 *
 * @param context Android context for displaying toasts.
 */
class ToastCollector(private val context: Context) : FlowCollector<Pair<String, Int>> {
    override suspend fun emit(value: Pair<String, Int>) {
        val (message, duration) = value
        // Only Toast.LENGTH_LONG gives a long toast. Any other duration value, including unknown
        // integers, shows a short one.
        if (duration == Toast.LENGTH_LONG) {
            context.longToast(message)
        } else {
            context.toast(message)
        }
    }
}
