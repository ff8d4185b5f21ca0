/*
 * A shared pointer-input handler whose invoke does nothing, so no pointer events are handled.
 */
package com.lanvilix.tensei

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

object EmptyPointerInputHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() { }
}
