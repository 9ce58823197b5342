package io.weldaria.connect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Ends the service, whose coroutine scope then stays cancelled for the rest of the JVM: surefire
 * runs each test class in a JVM of its own.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest : HostTest() {

    @Test
    fun backgroundPausesForegroundResumesAndLastActivityEndsService() {
        create()
        val screen = show()
        val activity = screen.get()
        val service = activity.click(R.id.connectBtn)!!
        val client = client()
        activity.waitForScreen(R.id.sessionFragment)

        screen.pause().stop()
        assertEquals("text:Paused", client.next())
        screen.start().resume()
        assertEquals("text:Resume", client.next())

        assertFalse(shadowOf(service).isStoppedBySelf)
        screen.pause().stop().destroy()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
