/*
 * Drives the real MainActivity under Robolectric. Loopback HTTP servers from TestHelpers play the
 * venue PCs, and plain UDP sockets play their discovery answers. JUnit builds a new instance per
 * test, so each test gets a freshly resumed activity, and the teardown takes it through pause,
 * stop and destroy so no search outlives its test. Remembered addresses are seeded and read in the
 * "dispatch" preferences under url_<mode>. Robolectric's WebView never fetches, so a page counts
 * as opened once its URL is the last one loaded, and load failures are fed to the activity's own
 * WebViewClient by hand.
 */
package com.fendeza.dispatch

import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)
    private val web get() = shadowOf(webView)
    private val prefs get() = activity.getSharedPreferences("dispatch", Context.MODE_PRIVATE)
    /**
     * Bound and closed at once, so nothing listens there: an address that no PC answers on.
     */
    private val closedPort = serve { "" }.use { it.localPort }

    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()
    private fun shows(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Polls with the main looper idling between tries so posted work can land, and gives up after
     * waitFor's default 15 seconds.
     */
    private fun loaded(url: String) = waitFor { web.lastLoadedUrl == url }
    /**
     * Matches only the start, so a toast that appends details after a fixed prefix still counts.
     */
    private fun toast(start: String) = waitFor { ShadowToast.getTextOfLatestToast()?.startsWith(start) == true }

    private fun remember(mode: String, url: String) = prefs.edit().putString("url_$mode", url).commit()
    /**
     * Opens the settings dialog and clicks the item at that index; the settings test shows that 0
     * leads to the mode panel, 1 to a new search and 2 to the address form.
     */
    private fun menu(item: Int) = tap(R.id.btnSettings).also { shadowOf(openDialog()).clickOnItem(item) }
    private fun connect(address: String) {
        activity.findViewById<EditText>(R.id.txtUrl).setText(address)
        tap(R.id.btnConnect)
    }
    /**
     * Reports a main-frame load failure, with no error object, for whatever URL was last loaded,
     * straight to the activity's WebViewClient.
     */
    private fun failPage() = web.webViewClient.onReceivedError(webView, mainFrame(web.lastLoadedUrl.orEmpty()), null)

    @After
    fun stopSearching() {
        controller.pause().stop().destroy()
    }

    /**
     * Binding to from with port 0 makes that loopback address the packet's source, which is how
     * the PC's address reaches the activity; the datagram goes to UDP_PORT on LO.
     */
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
        // The test plays the front desk here: it waits up to 5 seconds for the activity's query
        // and answers the query's sender with only a base URL, to which the activity adds
        // /dispatch and then remembers the result.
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
        waitFor { openDialog() != null }
        val items = shadowOf(openDialog()).items.map { it.toString() }
        assertEquals(listOf("$LO:5007", "127.0.0.2:5003"), items)
        shadowOf(openDialog()).clickOnItem(1)
        loaded("http://127.0.0.2:5003/manualstart")
    }

    @Test
    fun discoveryFallsBackToTheAddressFormWhenNothingIsFoundOrThereIsNoWifi() {
        // With no PC answering, the search runs to its end before the toast appears, which is why
        // toast waits rather than reading once.
        tap(R.id.btnModePresets)
        toast("未找到计时电脑")
        assertTrue(shows(R.id.configPanel))
        tap(R.id.btnBackModes)
        DatagramSocket(InetSocketAddress(ServerDiscovery.UDP_PORT)).use { // not reusable: the phone can't bind
            tap(R.id.btnModePresets)
            // Read without waiting: the test expects this message by the time the tap returns.
            assertEquals("手机未连接 WiFi，请先连上场馆 WiFi", ShadowToast.getTextOfLatestToast())
            assertTrue(shows(R.id.configPanel))
        }
    }

    @Test
    fun rememberedAddressIsCheckedBeforeItOpens() {
        pc("FrontDesk").use { front ->
            remember("dispatch", "http://$LO:${front.localPort}/dispatch")
            tap(R.id.btnModeDispatch)
            loaded("http://$LO:${front.localPort}/dispatch")
        }
        // A remembered dispatch address whose health check names the race timer is rejected: the
        // preference is cleared and a search starts instead.
        pc("RaceTimer").use { race ->
            remember("dispatch", "http://$LO:${race.localPort}/dispatch")
            activity.onBackPressed()
            tap(R.id.btnModeDispatch)
            toast("记住的地址已失效")
            assertNull(prefs.getString("url_dispatch", null))
            assertTrue(shows(R.id.searchingPanel))
        }
        activity.onBackPressed()
        activity.onBackPressed()
        // Unlike the race timer case above, a remembered address that cannot be reached at all is
        // still opened as it stands.
        remember("presets", "http://$LO:$closedPort/presets")
        tap(R.id.btnModePresets)
        loaded("http://$LO:$closedPort/presets")
        pc("RaceTimer", 5000).use {
            // A remembered address without a port ends up on port 5000 when a race timer answers
            // there; ports 5000 and 5002 used here must be free on the machine.
            remember("manual", "http://$LO/manualstart")
            activity.onBackPressed()
            tap(R.id.btnModeManual)
            loaded("http://$LO:5000/manualstart")
        }
    }

    @Test
    fun typedAddressIsVerifiedBeforeItOpens() {
        tap(R.id.btnModeManual)
        tap(R.id.btnCancelScan)
        connect("")
        assertEquals("请输入电脑地址", ShadowToast.getTextOfLatestToast())
        // A port that is not a number is rejected before any network check.
        connect("abc:x")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("地址格式不正确"))
        pc("FrontDesk").use {
            // The address is reachable, but its health check names the front desk, which manual
            // mode refuses.
            connect("$LO:${it.localPort}")
            toast("该地址上没有启停发车服务")
        }
        // Unlike the remembered closedPort address, a typed address that cannot be reached is not
        // opened, and the form stays up.
        connect("$LO:$closedPort")
        toast("连不上该地址")
        assertTrue(shows(R.id.configPanel))
        pc("RaceTimer").use {
            // The typed path is dropped, and the verified host and port are opened at the mode's
            // own /manualstart.
            connect("http://$LO:${it.localPort}/any/path")
            loaded("http://$LO:${it.localPort}/manualstart")
        }
        pc("RaceTimer", 5002).use {
            menu(2)
            // A bare host with only port 5002 served still opens there, so a bare host is tried on
            // 5002 as well as 5000.
            connect(LO)
            loaded("http://$LO:5002/manualstart")
        }
        assertEquals("http://$LO:5002/manualstart", prefs.getString("url_manual", null))
    }

    @Test
    fun settingsMenuSwitchesSearchesOrOpensTheAddressForm() {
        remember("presets", "http://$LO:$closedPort/presets")
        tap(R.id.btnModePresets)
        loaded("http://$LO:$closedPort/presets")
        menu(2)
        assertTrue(shows(R.id.configPanel))
        // The form is prefilled with the host:port of the open page, without scheme or path.
        assertEquals("$LO:$closedPort", activity.findViewById<EditText>(R.id.txtUrl).text.toString())
        menu(1)
        assertTrue(shows(R.id.searchingPanel))
        menu(0)
        assertTrue(shows(R.id.modePanel))
    }

    @Test
    fun pageFailureSearchesOnceThenShowsTheErrorPanel() {
        val url = "http://$LO:$closedPort/presets"
        remember("presets", url)
        tap(R.id.btnModePresets)
        loaded(url)
        // The first failure of an opened page starts one automatic search.
        failPage()
        toast("连接失败，正在自动重新搜索")
        assertTrue(shows(R.id.searchingPanel))
        // A second failure, while that search runs, gives up and shows the error panel, whose text
        // ends with the URL.
        failPage()
        assertTrue(shows(R.id.errorPanel))
        assertTrue(activity.findViewById<TextView>(R.id.txtError).text.endsWith(url))
        // Clearing the shadow's last URL by reflection makes the next assertion prove that Retry
        // loads the URL again.
        ReflectionHelpers.setField(web, "lastUrl", null)
        tap(R.id.btnRetry)
        assertEquals(url, web.lastLoadedUrl)
        assertFalse(shows(R.id.errorPanel))
        // Each further failure followed by a button checks one way out of the error panel: search,
        // address form, mode panel.
        failPage()
        tap(R.id.btnAutoSearchErr)
        assertTrue(shows(R.id.searchingPanel))
        failPage()
        tap(R.id.btnReconfig)
        assertTrue(shows(R.id.configPanel))
        failPage()
        tap(R.id.btnErrorModes)
        assertTrue(shows(R.id.modePanel))
        // Going back to the mode panel and opening the mode again resets the once-only limit, so
        // the next failure searches again.
        tap(R.id.btnModePresets)
        failPage()
        assertTrue(shows(R.id.searchingPanel))
    }

    @Test
    fun cancelAndBackCloseWhatIsOpenBeforeLeaving() {
        tap(R.id.btnModePresets)
        tap(R.id.btnCancelScan)
        assertTrue(shows(R.id.configPanel))
        tap(R.id.btnBackModes)
        assertTrue(shows(R.id.modePanel))
        tap(R.id.btnModePresets)
        // Back while searching, in the address form or on the error panel closes that panel
        // without going back to the mode panel.
        activity.onBackPressed()
        assertFalse(shows(R.id.searchingPanel) || shows(R.id.modePanel))
        menu(2)
        activity.onBackPressed()
        assertFalse(shows(R.id.configPanel) || shows(R.id.modePanel))
        failPage()
        failPage()
        activity.onBackPressed()
        assertFalse(shows(R.id.errorPanel) || shows(R.id.modePanel))
        // With two history entries, back first steps through the WebView's history, then returns
        // to the mode panel, and only back on the mode panel finishes the activity.
        web.pushEntryToHistory("http://$LO/a")
        web.pushEntryToHistory("http://$LO/b")
        activity.onBackPressed()
        assertEquals("http://$LO/a", webView.url)
        assertFalse(shows(R.id.modePanel))
        activity.onBackPressed()
        assertTrue(shows(R.id.modePanel))
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
