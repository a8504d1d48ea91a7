package com.fendeza.dispatch

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Minimal HTTP/1.1 GET client implemented on a raw [Socket], with separate connect and read deadlines.
 */
object HttpProbe {
    private const val MAX_READ = 8192

    sealed class Result {
        object Unreachable : Result()
        data class HttpError(val code: Int) : Result()
        data class Ok(val type: ServerType) : Result()
    }

    /**
     * Single round trip. Returns the parsed status code and the response text read so far
     * (stops a little past [MAX_READ] bytes), or null on any I/O failure or unparsable status line.
     */
    fun raw(
        ip: String,
        port: Int,
        path: String = "/api/health",
        connectMs: Int = 600,
        readMs: Int = 800
    ): Pair<Int, String>? {
        var socket: Socket? = null
        return try {
            socket = Socket()
            socket.connect(InetSocketAddress(ip, port), connectMs)
            // The read timeout bounds each read call, not the whole response; a timeout throws and
            // yields null.
            socket.soTimeout = readMs
            // Connection: close makes the server end the stream after one response, so the loop
            // below reaches end of stream.
            val req = "GET $path HTTP/1.1\r\nHost: $ip:$port\r\nConnection: close\r\nAccept: */*\r\n\r\n"
            socket.getOutputStream().let { it.write(req.toByteArray(Charsets.US_ASCII)); it.flush() }
            val buf = ByteArray(1024)
            val out = ByteArrayOutputStream()
            val inp = socket.getInputStream()
            while (true) {
                val n = inp.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // The cap is checked after each write, so up to 1024 bytes past MAX_READ can be
                // kept.
                if (out.size() > MAX_READ) break
            }
            val text = String(out.toByteArray(), Charsets.UTF_8)
            // The status line may match anywhere in the text; no match returns null.
            val m = Regex("HTTP/1\\.[01]\\s+(\\d{3})").find(text) ?: return null
            m.groupValues[1].toIntOrNull()?.let { it to text }
        } catch (e: Exception) {
            null
        } finally {
            try {
                socket?.close()
            } catch (_: Exception) {
            }
        }
    }

    /** `/api/health` probe. Classifies in order: transport failure, non-200, identifying banner. */
    fun check(ip: String, port: Int, connectMs: Int = 600, readMs: Int = 800): Result {
        val (status, body) = raw(ip, port, "/api/health", connectMs, readMs) ?: return Result.Unreachable
        if (status != 200) return Result.HttpError(status)
        // RaceTimer is checked first, so a body naming both counts as race timer. A 200 naming
        // neither becomes HttpError(200).
        return when {
            body.contains("RaceTimer") -> Result.Ok(ServerType.RACE_TIMER)
            body.contains("FrontDesk")  -> Result.Ok(ServerType.FRONT_DESK)
            else                        -> Result.HttpError(200)
        }
    }

    /**
     * Probes `/dispatch` to recognise a front-desk server without relying on `/api/health`.
     *
     * Treated as front desk when either:
     *  1. A `Location` header points at a path containing "dispatch", or
     *  2. The response is a 200 whose text contains `"发车区"`.
     */
    fun checkFrontLegacy(ip: String, port: Int, connectMs: Int = 450, readMs: Int = 700): Result {
        val (status, text) = raw(ip, port, "/dispatch", connectMs, readMs) ?: return Result.Unreachable
        // This is a case-insensitive match over the whole text, body included. An absent header
        // gives an empty string.
        val loc = Regex("(?i)location:\\s*([^\\r\\n]+)").find(text)?.groupValues?.get(1)?.trim().orEmpty()
        // A dispatch redirect counts at any status; the banner check requires 200.
        val looksFront = loc.contains("dispatch", ignoreCase = true) ||
                (status == 200 && text.contains("发车区"))
        return if (looksFront) Result.Ok(ServerType.FRONT_DESK) else Result.HttpError(status)
    }
}
