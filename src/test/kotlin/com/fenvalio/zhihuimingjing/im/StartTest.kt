/*
 * Checks startup from end to end: the application class, unknown methods on both channels, and a
 * vendor setup that comes back after a process restart.
 */
package com.fenvalio.zhihuimingjing.im

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTestBase() {
    @Test
    fun startsWithBothChannelsAndReplaysTheSavedSetup() {
        assertTrue(app is SimpleImApplication)
        launch()
        assertEquals(null, push("currentToken").value)
        assertTrue(push("unknown").notImplemented)
        assertTrue(messenger.send("simple_im/video_thumbnail", "unknown").notImplemented)

        device("Xiaomi")
        assertEquals("ready", (push("initializeVendorPush", vendorConfig("xiaomi", *xiaomi)).value as Map<*, *>)["reason"])
        // The selection is cleared first, so a stored xiaomi token after restart has to come from
        // replaying the saved setup.
        VendorPushTokenSink.select(app, null)
        restart()
        assertEquals("xiaomi", PushTokenStore.current(app)?.vendor)
    }
}
