/*
 * Pins how HttpProbe.check and HttpProbe.checkFrontLegacy classify HTTP answers. Each assertion
 * starts a loopback server from TestHelpers that gives one canned reply to any request path,
 * probes its port and closes it again. So these tests fix how status and body are read, but not
 * which path the probe asks for.
 */
package com.fendeza.dispatch

import com.fendeza.dispatch.HttpProbe.Result.HttpError
import com.fendeza.dispatch.HttpProbe.Result.Ok
import com.fendeza.dispatch.HttpProbe.Result.Unreachable
import org.junit.Assert.assertEquals
import org.junit.Test

class HttpProbeTest {
    private fun check(answer: String) = serve { answer }.use { HttpProbe.check(LO, it.localPort) }
    private fun legacy(answer: String) = serve { answer }.use { HttpProbe.checkFrontLegacy(LO, it.localPort) }

    @Test
    fun checkClassifiesTheHealthAnswer() {
        assertEquals(Ok(ServerType.RACE_TIMER), check(reply(200, "{\"service\":\"RaceTimer\"}")))
        assertEquals(Ok(ServerType.FRONT_DESK), check(reply(200, "{\"service\":\"FrontDesk\"}")))
        assertEquals(HttpError(200), check(reply(200, "{\"service\":\"Other\"}")))
        assertEquals(HttpError(503), check(reply(503, "RaceTimer")))
        // Binding a server and closing it at once leaves a port that refuses connections, which
        // check must report as Unreachable rather than as an HTTP status.
        val closed = serve { "" }.use { it.localPort }
        assertEquals(Unreachable, HttpProbe.check(LO, closed))
    }

    @Test
    fun checkFrontLegacyRecognisesTheDispatchPage() {
        assertEquals(Ok(ServerType.FRONT_DESK), legacy(reply(302, headers = "Location: /dispatch/\r\n")))
        assertEquals(Ok(ServerType.FRONT_DESK), legacy(reply(200, "<h1>发车区</h1>")))
        assertEquals(HttpError(200), legacy(reply(200, "<h1>presets</h1>")))
        assertEquals(HttpError(404), legacy(reply(404, "发车区")))
    }
}
