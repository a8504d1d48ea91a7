/*
 * Maps each screen to its server type and a path appended to a server's base URL.
 */
package com.fendeza.dispatch

enum class AppMode(
    val prefKey: String,
    val title: String,
    val type: ServerType,
    val path: String
) {
    PRESETS("presets", "圈数/时间设置", ServerType.RACE_TIMER, "/presets"),
    MANUAL("manual", "启停发车", ServerType.RACE_TIMER, "/manualstart"),
    DISPATCH("dispatch", "排号发车", ServerType.FRONT_DESK, "/dispatch");

    /**
     * Only DISPATCH takes the front-desk port, while PRESETS and MANUAL take the race default.
     */
    val defaultPort: Int get() = if (type == ServerType.FRONT_DESK) ServerDiscovery.FRONT_PORT else ServerDiscovery.RACE_DEFAULT_PORT

    fun urlOf(s: FoundServer): String = s.baseUrl + path
}
