// Test and driver helpers: tiny HTTP servers on loopback, a wait that keeps the main looper running,
// the open dialog and the main-frame request a WebView hands its WebViewClient.
package com.fendeza.dispatch

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

const val LO = "127.0.0.1"

/**
 * Content-Length counts UTF-8 bytes, so non-ASCII bodies are framed right; each extra header must
 * end in CRLF, since the blank line that ends the headers follows.
 */
fun reply(status: Int, body: String = "", headers: String = ""): String =
    "HTTP/1.1 $status X\r\nContent-Length: ${body.toByteArray().size}\r\nConnection: close\r\n$headers\r\n$body"

/** Answers each request with [answer] of its path, on [port] (0: a free one). */
fun serve(port: Int = 0, answer: (String) -> String): ServerSocket {
    // Listens on loopback only, with a backlog of 50.
    val server = ServerSocket(port, 50, InetAddress.getByName(LO))
    thread(isDaemon = true) {
        while (true) {
            // Accept fails once the server is closed, as use does at the end of each test block,
            // and that ends the loop.
            val s = try { server.accept() } catch (_: Exception) { break }
            thread(isDaemon = true) {
                s.use {
                    val r = it.getInputStream().bufferedReader()
                    // The path is the second word of the request line, or empty if the line is
                    // missing or short.
                    val path = r.readLine()?.split(' ')?.getOrNull(1).orEmpty()
                    // Reads through the headers up to the blank line before answering; a request
                    // body is never read.
                    while (!r.readLine().isNullOrEmpty()) Unit
                    it.getOutputStream().write(answer(path).toByteArray())
                }
            }
        }
    }
    return server
}

/** A PC whose /api/health names [service] (RaceTimer or FrontDesk). */
fun pc(service: String, port: Int = 0) =
    serve(port) { if (it == "/api/health") reply(200, "{\"service\":\"$service\"}") else reply(404) }

fun waitFor(seconds: Int = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        // The deadline is checked before each idle, so done is always asked at least once and a
        // condition that never holds fails with "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The dialog on screen, if any. */
fun openDialog() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

fun mainFrame(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    // A GET for the main frame with no headers, like the request a WebView passes for a top-level
    // page load.
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
