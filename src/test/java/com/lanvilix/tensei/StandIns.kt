package com.lanvilix.tensei

import com.lanvilix.tensei.stubs.StubServer
import org.junit.rules.ExternalResource

/** Starts the stand-in server before each test and points the app at it (tensei.endpoints); stops it after. */
class StandIns : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer.start()
        System.setProperty("tensei.endpoints", server.baseUrl)
    }

    override fun after() {
        server.stop()
        System.clearProperty("tensei.endpoints")
    }
}
