package com.lanvilix.tensei

import androidx.core.content.FileProvider
import com.lanvilix.tensei.stubs.StubServer
import org.junit.rules.ExternalResource

/** Starts the stand-in server before each test and points the app at it (tensei.endpoints); stops it after. */
class StandIns : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer.start()
        System.setProperty("tensei.endpoints", server.baseUrl)
        // FileProvider keeps each authority's roots (an earlier test's folders) for the process; each test has new ones.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    override fun after() {
        server.stop()
        System.clearProperty("tensei.endpoints")
    }
}
