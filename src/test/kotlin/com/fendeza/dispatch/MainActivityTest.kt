package com.fendeza.dispatch

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startsOnTheModePanel() {
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.modePanel).visibility)
        assertEquals("发车助手", activity.findViewById<TextView>(R.id.txtTitle).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnSettings).visibility)
    }
}
