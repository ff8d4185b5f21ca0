package com.lanvilix.tensei

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric's runner with org.apache.http left to the test class path: otherwise android-all's old copies of those
 * classes stand in for the HttpClient 4.5 that bt's HTTP tracker client is built on (NoSuchFieldError INSTANCE), and
 * the app cannot announce a torrent to a tracker. For the tests and the start command that run torrents. One class of
 * the package is named as well: Robolectric tells its sandboxes' configurations apart by classes not acquired, not by
 * packages, and would hand these tests the sandbox of the other tests.
 */
class TenseiTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http")
            .doNotAcquireClass("org.apache.http.HttpEntity").build()
}
