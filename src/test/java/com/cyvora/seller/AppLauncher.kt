package com.cyvora.seller

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host's part: starts the stand-in and MainActivity, then prints the screen. */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test fun launch() = launchApp().texts().filter { it.isNotBlank() }.forEach { println(it) }
}
