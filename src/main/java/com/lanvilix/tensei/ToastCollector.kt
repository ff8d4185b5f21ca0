/*
 * A flow collector that turns each emitted string into a toast on the given context.
 */
package com.lanvilix.tensei

import android.content.Context
import com.lanvilix.tensei.util.toast
import kotlinx.coroutines.flow.FlowCollector

class ToastCollector(private val context: Context) : FlowCollector<String> {
    override suspend fun emit(value: String) = context.toast(value)
}
