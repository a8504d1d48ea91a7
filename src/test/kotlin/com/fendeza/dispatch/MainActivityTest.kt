package com.fendeza.dispatch

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web get() = shadowOf(activity.findViewById<WebView>(R.id.webView))
    private val prefs get() = activity.getSharedPreferences("dispatch", Context.MODE_PRIVATE)

    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()
    private fun shows(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun loaded(url: String) = waitFor { web.lastLoadedUrl == url }
    private fun toast(start: String) = waitFor { ShadowToast.getTextOfLatestToast()?.startsWith(start) == true }
    private fun picker() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    private fun announce(from: String, message: String) = DatagramSocket(InetSocketAddress(from, 0)).use {
        val b = message.toByteArray()
        it.send(DatagramPacket(b, b.size, InetAddress.getByName(LO), ServerDiscovery.UDP_PORT))
    }

    @Test
    fun startsOnTheModePanel() {
        assertTrue(shows(R.id.modePanel))
        assertEquals("发车助手", activity.findViewById<TextView>(R.id.txtTitle).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnSettings).visibility)
    }

    @Test
    fun discoveryOpensTheOnePcThatAnswersTheQuery() {
        DatagramSocket(InetSocketAddress(LO, ServerDiscovery.FRONT_LISTEN_PORT)).use { pcSocket ->
            pcSocket.soTimeout = 5000
            tap(R.id.btnModeDispatch)
            val query = DatagramPacket(ByteArray(512), 512)
            pcSocket.receive(query)
            assertTrue(String(query.data, 0, query.length).startsWith("FRONTDESK?|"))
            val answer = "FRONTDESK|http://$LO:9050".toByteArray()
            pcSocket.send(DatagramPacket(answer, answer.size, query.socketAddress))
        }
        loaded("http://$LO:9050/dispatch")
        assertEquals("http://$LO:9050/dispatch", prefs.getString("url_dispatch", null))
    }

    @Test
    fun discoveryOffersSeveralPcsSortedByAddress() {
        tap(R.id.btnModeManual)
        announce("127.0.0.2", "RACETIMER|http://127.0.0.2:5003/")
        announce(LO, "RACETIMER|http://$LO:5007/")
        waitFor { picker() != null }
        val items = shadowOf(picker()).items.map { it.toString() }
        assertEquals(listOf("$LO:5007", "127.0.0.2:5003"), items)
        shadowOf(picker()).clickOnItem(1)
        loaded("http://127.0.0.2:5003/manualstart")
    }

    @Test
    fun discoveryFallsBackToTheAddressFormWhenNothingIsFoundOrThereIsNoWifi() {
        tap(R.id.btnModePresets)
        toast("未找到计时电脑")
        assertTrue(shows(R.id.configPanel))
        tap(R.id.btnBackModes)
        DatagramSocket(InetSocketAddress(ServerDiscovery.UDP_PORT)).use { // not reusable: the phone can't bind
            tap(R.id.btnModePresets)
            assertEquals("手机未连接 WiFi，请先连上场馆 WiFi", ShadowToast.getTextOfLatestToast())
            assertTrue(shows(R.id.configPanel))
        }
    }
}
