package com.lanvilix.tensei

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.ContinuationInterceptor

/**
 * Reads and taps the app's Compose screens (every window, dialogs included) through their semantics trees.
 */
object Screen {
    private fun rootViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(instance) as List<View>).toList()
    }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The root semantics node of every Compose view, in window and drawing order. */
    fun semanticsRoots(): List<SemanticsNode> = rootViews().flatMap { composeRoots(it) }.map { it.semanticsOwner.unmergedRootSemanticsNode }

    private fun nodes(root: RootForTest): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        return walk(root.semanticsOwner.unmergedRootSemanticsNode)
    }

    private fun nodes(): List<SemanticsNode> = rootViews().flatMap { composeRoots(it) }.flatMap { nodes(it) }

    /** A node's text, or else its content description (an icon's). */
    private fun SemanticsNode.text(): String? =
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")

    fun texts(): List<String> = nodes().mapNotNull { it.text() }

    /** The texts as a reader sees them, top to bottom and left to right (a lazy grid keeps its nodes in another order). */
    fun textsInReadingOrder(): List<String> =
        nodes().filter { it.text() != null }.sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left })).map { it.text()!! }

    /** Taps the clickable node that holds [text], or that has it among its descendants. */
    fun click(text: String) = tap(nodes().first { it.text() == text })

    /** Taps the [index]th clickable node whose content description is [description]. */
    fun clickDescribed(description: String, index: Int) =
        tap(nodes().filter { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }[index])

    private fun tap(node: SemanticsNode) {
        var target: SemanticsNode? = node
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        target!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Scrolls all the screen's vertical lists down until [text] is shown, for at most ten seconds. */
    fun scrollTo(text: String) = waitFor {
        text in texts() || nodes().filter { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }
            .forEach { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 300f) }.let { false }
    }

    /**
     * Taps the middle of the first node that shows [text], with a finger's down and up on its window, once it is on
     * screen (waiting up to ten seconds for it).
     */
    fun tap(text: String) {
        waitFor { text in texts() }
        val (root, node) = rootViews().flatMap { composeRoots(it) }
            .flatMap { root -> nodes(root).map { root to it } }.first { it.second.text() == text }
        // A text cut off at the screen's edge (a card's title below the cover) is reached by tapping what it belongs to.
        val center = generateSequence(node) { it.parent }.first { !it.boundsInRoot.isEmpty || it.parent == null }.boundsInRoot.center
        val view = root as View
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, center.x, center.y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        idle()
    }

    /**
     * Runs the main looper's due work. Robolectric empties the looper between tests, which can drop the message or
     * frame callback that Compose's main dispatcher (one per process) has scheduled and waits for; it is posted again.
     * Then lays out the Compose roots (which Android does when it draws them, and Robolectric does not), so that lazy
     * lists show their items.
     */
    fun idle() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
        val callback = field(dispatcher, "dispatchCallback").get(dispatcher)
        val handler = field(dispatcher, "handler").get(dispatcher) as Handler
        if (field(dispatcher, "scheduledTrampolineDispatch").get(dispatcher) == true && !handler.hasCallbacks(callback as Runnable)) handler.post(callback)
        val choreographer = dispatcher.choreographer
        if (field(dispatcher, "scheduledFrameDispatch").get(dispatcher) == true && field(choreographer, "mFrameScheduled").get(choreographer) == false)
            choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
        shadowOf(Looper.getMainLooper()).idle()
        rootViews().flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
    }

    /** Types [value] into the text field that shows [text] (its content or its placeholder). */
    fun type(text: String, value: String) {
        var target: SemanticsNode? = nodes().first { it.text() == text }
        while (target != null && target.config.getOrNull(SemanticsActions.SetText) == null) target = target.parent
        target!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Lets the main looper and background work run until [done] holds, for at most ten seconds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; screen shows ${texts()}" }
            Thread.sleep(20)
        }
    }
}
