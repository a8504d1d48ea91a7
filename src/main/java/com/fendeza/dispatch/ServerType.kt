/*
 * The kind of server being searched for; it selects ports, UDP marks and probe checks.
 */
package com.fendeza.dispatch

enum class ServerType { RACE_TIMER, FRONT_DESK }
