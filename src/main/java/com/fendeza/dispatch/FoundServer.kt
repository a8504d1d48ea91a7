/*
 * Holds a discovered server's host, port and type, and derives its URLs and display label.
 */
package com.fendeza.dispatch

data class FoundServer(val host: String, val port: Int, val type: ServerType) {
    val baseUrl: String get() = "http://$host:$port"
    val presetsUrl: String get() = "$baseUrl/presets"
    val manualStartUrl: String get() = "$baseUrl/manualstart"
    val dispatchUrl: String get() = "$baseUrl/dispatch"

    /**
     * Any type other than RACE_TIMER falls to the second label.
     */
    val typeName: String get() = if (type == ServerType.RACE_TIMER) "计时软件" else "前台收银"
}
