/*
 * Starts the app under Robolectric and checks three things: the application object is
 * MainApplication, MainActivity comes up with the AppTheme style from its manifest entry, and the
 * app name string reads PhotoStash.
 */
package com.ixdelix.photostash

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsWithItsThemeAndName() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(MainApplication::class.java, app.javaClass)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.style.AppTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
        assertEquals("PhotoStash", activity.getString(R.string.app_name))
    }
}
