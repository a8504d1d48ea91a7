/*
 * Start driver, a stand-in for the phone: Robolectric plays Android, and this class does the
 * phone's part and no more. It starts the real MainActivity, reads commands from standard input,
 * one a line, and prints the screen after each. It also stands in for the WebView's renderer: each
 * URL that MainActivity has the WebView load is fetched over HTTP and reported to the activity's
 * own WebViewClient, as a WebView would. Run through JUnitCore (README); surefire skips it.
 *
 * Commands: tap <id> | type [text] | item <n> | negative | back | wait <seconds>
 */
package com.fendeza.dispatch

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class Phone {
    private lateinit var activity: MainActivity
    /**
     * Counts the application's shown toasts that have already been printed, so each screen lists
     * only the new ones.
     */
    private var toastsPrinted = 0

    @Test
    fun run() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets startup work and any first page load run before the first screen is printed.
        settle(300)
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            // End of input ends the run; blank lines are skipped, and every other line is echoed
            // before it runs.
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            println("> $line")
            // Everything after the first space, or empty when there is none, so a bare type
            // command clears the address field.
            val arg = line.substringAfter(' ', "").trim()
            try {
                // tap resolves the view by its R.id field name through reflection, so an unknown
                // name throws and is reported below; wait takes fractional seconds, as in wait 1.5
                // for 1500 ms.
                when (line.substringBefore(' ')) {
                    "tap" -> activity.findViewById<View>(R.id::class.java.getField(arg).getInt(null)).performClick()
                    "type" -> activity.findViewById<EditText>(R.id.txtUrl).setText(arg)
                    "item" -> shadowOf(openDialog() ?: error("no dialog is open")).clickOnItem(arg.toInt())
                    "negative" -> (openDialog() ?: error("no dialog is open"))
                        .getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
                    "back" -> activity.onBackPressed()
                    "wait" -> settle((arg.toDouble() * 1000).toLong())
                    else -> println("unknown command; use tap, type, item, negative, back or wait")
                }
            } catch (e: Exception) {
                // A failing command is only reported, and the loop goes on to show the screen.
                println("cannot do that: $e")
            }
            // Gives replies that arrive shortly after the command a chance to appear on the
            // printed screen.
            settle(300)
            show()
        }
    }

    /** Keeps the main looper running for [ms], loading each page the WebView is asked for. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Runs at least one pass even for 0 ms; each pass idles the main looper, serves at most
        // one pending page load and sleeps 20 ms.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            loadPage()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun loadPage() {
        val web = activity.findViewById<WebView>(R.id.webView)
        val shadow = shadowOf(web)
        // A null last URL means no load is pending.
        val url = shadow.lastLoadedUrl ?: return
        // Clearing the URL marks this load as handled, so later passes don't fetch it again; a new
        // load of the same URL sets it anew.
        ReflectionHelpers.setField(shadow, "lastUrl", null)
        val client = shadow.webViewClient
        val request = mainFrame(url)
        // The callbacks follow a WebView's order: started first, then finished or an error.
        client.onPageStarted(web, url, null)
        try {
            // NO_PROXY sends the request straight to the PC even when the JVM has proxy settings.
            val c = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
            // The fetch runs on the thread that also drives the looper, so nothing else moves
            // while it waits; these timeouts cap that at about 3 seconds each for connecting and
            // reading.
            c.connectTimeout = 3000
            c.readTimeout = 3000
            val status = c.responseCode
            // Statuses of 400 and above put their body on the error stream, which can be null; a
            // missing body becomes empty either way.
            val body = (if (status >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
            // Pushes an entry only when the URL differs from the current one, so a reload adds no
            // duplicate step for back to walk through.
            if (web.copyBackForwardList().currentItem?.url != url) shadow.pushEntryToHistory(url)
            // Case-insensitive and across lines, this takes the shortest text between the first
            // pair of title tags.
            val title = Regex("(?is)<title>(.*?)</title>").find(String(body, Charsets.UTF_8))?.groupValues?.get(1)
            println("page $url: HTTP $status, title: ${title ?: "(none)"}")
            // HttpURLConnection follows redirects by default, so the status is that of the final
            // answer while the requested URL is reported.
            if (status >= 400) {
                client.onReceivedHttpError(web, request, WebResourceResponse("text/html", "utf-8", status,
                    c.responseMessage ?: "Error", emptyMap(), body.inputStream()))
            } else {
                client.onPageFinished(web, url)
            }
        } catch (e: IOException) {
            // Refused or timed-out connections land here and reach the client as a connect error
            // describing the exception.
            println("page $url: cannot connect ($e)")
            client.onReceivedError(web, request, object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_CONNECT
                override fun getDescription(): CharSequence = e.toString()
            })
        }
    }

    private fun show() {
        fun v(id: Int) = activity.findViewById<View>(id)
        // Indents continuation lines so multi-line text stays under its label.
        fun t(id: Int) = activity.findViewById<TextView>(id).text.toString().replace("\n", "\n      ")
        fun shows(id: Int) = v(id).visibility == View.VISIBLE
        val sb = StringBuilder("== screen: ")
        // Only one panel is named, checked in this order, so the error panel wins over any other
        // visible panel; with none visible, the page is on screen.
        when {
            shows(R.id.errorPanel) -> sb.append("error panel").append("\n   txtError: ").append(t(R.id.txtError))
            shows(R.id.searchingPanel) -> sb.append("searching panel")
                .append("\n   txtSearchingTitle: ").append(t(R.id.txtSearchingTitle))
                .append("\n   txtScanProgress: ").append(t(R.id.txtScanProgress))
            shows(R.id.configPanel) -> sb.append("config panel")
                .append("\n   txtConfigSub: ").append(t(R.id.txtConfigSub))
                .append("\n   txtUrl: ").append(t(R.id.txtUrl))
                .append("\n   txtConfigTip: ").append(t(R.id.txtConfigTip))
            shows(R.id.modePanel) -> sb.append("mode panel")
            else -> sb.append("page")
        }
        if (activity.isFinishing) sb.append(" (the app has closed)")
        sb.append("\n   txtTitle: ").append(t(R.id.txtTitle))
        if (shows(R.id.btnSettings)) sb.append("   [btnSettings]")
        val toasts = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        for (toast in toasts.drop(toastsPrinted)) {
            // A toast's text is read from its shadow by reflection.
            sb.append("\n   toast: ").append(ReflectionHelpers.getField<String>(Shadow.extract<Any>(toast), "text"))
        }
        toastsPrinted = toasts.size
        // Only a dialog still showing is printed, with its title and numbered items for the item
        // command.
        openDialog()?.let { d ->
            val sd = shadowOf(d)
            sb.append("\n   dialog: ").append(sd.title)
            sd.items?.forEachIndexed { i, item -> sb.append("\n     item ").append(i).append(": ").append(item) }
        }
        sb.append("\n   webView: ").append(activity.findViewById<WebView>(R.id.webView).url ?: "(none)")
        println(sb)
    }
}
