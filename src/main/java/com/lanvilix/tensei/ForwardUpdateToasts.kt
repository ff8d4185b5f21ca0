/*
 * Shows each message from the update toast flow, suspending for as long as collection runs.
 */
package com.lanvilix.tensei

import android.content.Context
import com.lanvilix.tensei.update.UpdateViewModel

suspend fun forwardUpdateToasts(updateViewModel: UpdateViewModel, context: Context) {
    updateViewModel.toastMessage.collect(ToastCollector(context))
}
