/*
 * Finds servers of one kind on the local network by running a UDP search and an HTTP sweep at the
 * same time, then reporting one merged result. The UDP side listens for "mark|url" announcements
 * and broadcasts a few query packets. The HTTP side probes hosts .1 to .254 of each private IPv4
 * subnet the device is on. Both searches write into the shared found map. A wait thread decides
 * when to stop, and then finish tears everything down and posts the sorted list on the main
 * looper. The running flag makes sure teardown happens exactly once.
 */
package com.fendeza.dispatch

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class ServerDiscovery(
    private val context: Context,
    private val type: ServerType,
    private val onProgress: (Int, Int) -> Unit,
    private val onComplete: (List<FoundServer>) -> Unit
) {
    /**
     * Set by start and cleared by whichever of finish or cancel runs first; every worker loop
     * checks it so it can stop early.
     */
    private val running = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by "host:port", so a server seen by both UDP and HTTP is stored only once.
     */
    private val found = Collections.synchronizedMap(mutableMapOf<String, FoundServer>())
    private var udpSocket: DatagramSocket? = null
    private var pool: ExecutorService? = null
    private var waitThread: Thread? = null
    private var udpThread: Thread? = null
    private var queryThread: Thread? = null
    /**
     * Volatile because it is written on the calling thread and read by the pool workers.
     */
    @Volatile private var scanTotal = 0
    /**
     * The wait thread sleeps on this monitor; cancel and the scan-collector thread call notifyAll
     * on it to wake it.
     */
    private val waitLock = Object()

    fun start(): Boolean {
        // A second start while a search is running returns false.
        if (!running.compareAndSet(false, true)) return false
        val udpOk = startUdpListener()
        val prefixes = collectWifiSubnets()
        // Fails only when neither search can run: there is no UDP socket and no private subnet to
        // scan.
        if (!udpOk && prefixes.isEmpty()) {
            running.set(false); return false
        }
        startHttpScan(prefixes)
        val minWait = if (type == ServerType.FRONT_DESK) MIN_WAIT_FRONT else MIN_WAIT_RACE
        // Waits at least minWait, then until something is found or the overall deadline passes.
        waitThread = Thread {
            val deadline = System.currentTimeMillis() + MAX_WAIT_MS
            val minDeadline = System.currentTimeMillis() + minWait
            try {
                synchronized(waitLock) {
                    val wait = minDeadline - System.currentTimeMillis()
                    if (wait > 0) waitLock.wait(wait)
                }
                // After the minimum wait, the loop ends on the first result, at the 10 s deadline,
                // or on cancel. Each wait lasts at most 500 ms, so a result is noticed within half
                // a second even without a notify.
                while (running.get() && System.currentTimeMillis() < deadline) {
                    if (found.isNotEmpty() &&
                        System.currentTimeMillis() >= minDeadline) break
                    synchronized(waitLock) {
                        val wait = deadline - System.currentTimeMillis()
                        // This only leaves the synchronized block; the loop condition then ends
                        // the loop.
                        if (wait <= 0) return@synchronized
                        waitLock.wait(minOf(500, wait))
                    }
                }
            } catch (_: InterruptedException) {}
            // This also runs after cancel, but running is false by then, so onComplete is not
            // posted.
            finish()
        }
        waitThread!!.isDaemon = true
        waitThread!!.start()
        return true
    }

    fun cancel() {
        if (!running.compareAndSet(true, false)) return
        // Closing the socket makes a blocked receive throw, which ends the UDP loop.
        try { udpSocket?.close() } catch (_: Exception) {}
        try { pool?.shutdownNow() } catch (_: Exception) {}
        synchronized(waitLock) { waitLock.notifyAll() }
        waitThread?.interrupt()
    }

    private fun startUdpListener(): Boolean {
        return try {
            // Created unbound so reuseAddress can be set before binding to UDP_PORT on all local
            // addresses.
            val sock = DatagramSocket(null).apply {
                udpSocket = this
                reuseAddress = true
                bind(InetSocketAddress(UDP_PORT))
                // The 1 s timeout lets the receive loop recheck running while the network is idle.
                soTimeout = 1000
                broadcast = true
            }
            udpThread = Thread {
                val buf = ByteArray(512)
                while (running.get()) {
                    try {
                        val pkt = DatagramPacket(buf, buf.size)
                        sock.receive(pkt)
                        val msg = String(pkt.data, 0, pkt.length, Charsets.UTF_8).trim()
                        val pipe = msg.indexOf('|')
                        // A pipe index of 0 or less rejects a message with no pipe or an empty
                        // mark.
                        if (pipe <= 0 || !running.get()) continue
                        val mark = msg.substring(0, pipe)
                        val url = msg.substring(pipe + 1).trim()
                        if (!url.startsWith("http")) continue
                        val wantMark = if (type == ServerType.RACE_TIMER) MARK_RACE else MARK_FRONT
                        if (mark != wantMark) continue
                        // The packet's source address is recorded, not the host written in the
                        // url.
                        val srcIp = pkt.address?.hostAddress ?: continue
                        val defPort = if (type == ServerType.RACE_TIMER) RACE_DEFAULT_PORT else FRONT_PORT
                        val port = Regex("^https?://[^/:]+:(\\d+)").find(url)?.groupValues?.get(1)?.toIntOrNull() ?: defPort
                        addFound(FoundServer(srcIp, port, type))
                    } catch (_: SocketTimeoutException) { }
                    catch (_: Exception) { if (!running.get()) break }
                }
            }.apply { isDaemon = true; start() }

            val queryMark = if (type == ServerType.RACE_TIMER) MARK_RACE_QUERY else MARK_FRONT_QUERY
            // Race-timer queries go to UDP_PORT itself; front-desk queries go to
            // FRONT_LISTEN_PORT.
            val queryPort = if (type == ServerType.RACE_TIMER) UDP_PORT else FRONT_LISTEN_PORT
            val query = "$queryMark|android".toByteArray(Charsets.UTF_8)
            queryThread = Thread {
                // The destination comes from the dispatch.broadcast system property and defaults
                // to the limited broadcast address.
                val dests = listOf(InetAddress.getByName(System.getProperty("dispatch.broadcast", "255.255.255.255")))
                for (round in 0 until QUERY_TIMES) {
                    if (!running.get()) break
                    for (d in dests) {
                        try { sock.send(DatagramPacket(query, query.size, d, queryPort)) }
                        catch (_: Exception) {}
                    }
                    try { Thread.sleep(QUERY_INTERVAL_MS) } catch (_: InterruptedException) { break }
                }
            }.apply { isDaemon = true; start() }
            true
        } catch (_: Exception) { udpSocket?.close(); false }
    }

    private fun addFound(s: FoundServer) { synchronized(found) { found["${s.host}:${s.port}"] = s } }

    private fun startHttpScan(prefixes: List<String>) {
        // The device's own addresses are skipped so it never probes itself.
        val self = collectSelfV4()
        val targets = LinkedHashSet<Pair<String, Int>>()
        val priorityPorts = if (type == ServerType.RACE_TIMER) mutableListOf(RACE_DEFAULT_PORT)
                            else mutableListOf(FRONT_PORT)
        // A race timer scans 5000 first and then 5001 to 5100; a front desk scans only 9001. One
        // subnet for a race timer gives 254 × 101 = 25,654 targets, minus any self addresses.
        val extraPorts = if (type == ServerType.RACE_TIMER)
                            (RACE_DEFAULT_PORT + 1..RACE_DEFAULT_PORT + 100).toMutableList()
                            else mutableListOf<Int>()
        // The LinkedHashSet removes duplicates and keeps insertion order, so every priority-port
        // probe is submitted before any extra port.
        fun addTargets(ports: List<Int>) {
            for (p in prefixes) {
                for (h in 1..254) {
                    val ip = "$p.$h"
                    if (ip in self) continue
                    for (port in ports) targets.add(ip to port)
                }
            }
        }
        addTargets(priorityPorts)
        addTargets(extraPorts)
        // Set before any task is submitted, so every progress report sees the final total.
        scanTotal = targets.size
        if (targets.isEmpty()) return

        val done = AtomicInteger(0)
        pool = Executors.newFixedThreadPool(SCAN_THREADS)
        val futures = targets.map { (ip, port) ->
            pool!!.submit {
                if (!running.get()) return@submit
                var hit: FoundServer? = null
                try {
                    val r = HttpProbe.check(ip, port, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS)
                    // A hit needs an Ok result whose reported type matches; a front desk also gets
                    // a second, legacy check.
                    if (r is HttpProbe.Result.Ok && r.type == type) {
                        hit = FoundServer(ip, port, type)
                    }
                    if (hit == null && type == ServerType.FRONT_DESK) {
                        val lf = HttpProbe.checkFrontLegacy(ip, port, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS)
                        if (lf is HttpProbe.Result.Ok) hit = FoundServer(ip, port, ServerType.FRONT_DESK)
                    }
                } catch (_: Exception) {}
                hit?.let { if (running.get()) addFound(it) }
                // Tasks that finish after stop are not counted toward progress.
                if (!running.get()) return@submit
                val n = done.incrementAndGet()
                // With 254 targets, progress is posted at 16, 32, ..., 240 and then at 254.
                if (n % 16 == 0 || n == scanTotal) {
                    main.post { if (running.get()) onProgress(minOf(n, scanTotal), scanTotal) }
                }
            }
        }
        // Waits for every probe, then wakes the wait thread so it rechecks at once instead of
        // waiting out its 500 ms slice.
        Thread {
            for (f in futures) { try { f.get() } catch (_: Exception) {}; if (!running.get()) break }
            try { pool?.shutdownNow() } catch (_: Exception) {}
            synchronized(waitLock) { waitLock.notifyAll() }
        }.apply { isDaemon = true; start() }
    }

    private fun collectWifiSubnets(): List<String> {
        val ips = linkedSetOf<String>()
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            cm?.activeNetwork?.let { net ->
                cm.getLinkProperties(net)?.linkAddresses?.forEach { la ->
                    val a = la.address
                    if (a is Inet4Address && !a.isLoopbackAddress && isPrivateV4(a)) a.hostAddress?.let { ips.add(it) }
                }
            }
        } catch (_: Exception) {}
        try {
            for (nif in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp || nif.isLoopback) continue
                val name = nif.name?.lowercase() ?: ""
                if (isCellularIface(name)) continue
                for (addr in Collections.list(nif.inetAddresses)) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress && isPrivateV4(addr)) addr.hostAddress?.let { ips.add(it) }
                }
            }
        } catch (_: Exception) {}
        // Every address is treated as a /24, whatever its real prefix length.
        return ips.mapNotNull { ip -> ip.split('.').let { if (it.size == 4) "${it[0]}.${it[1]}.${it[2]}" else null } }
            .distinct()
    }

    private fun isPrivateV4(a: Inet4Address): Boolean {
        // Site-local covers the 10/8, 172.16/12 and 192.168/16 ranges.
        if (a.isSiteLocalAddress) return true
        val b = a.address
        if (b.size != 4) return false
        val o0 = b[0].toInt() and 0xFF; val o1 = b[1].toInt() and 0xFF
        // Also accepts addresses whose first octet is 100 and whose second octet is 64 to 127.
        if (o0 == 100 && o1 in 64..127) return true
        return false
    }

    /**
     * Includes loopback and interfaces that are down, so that all local addresses are excluded
     * from the scan.
     */
    private fun collectSelfV4(): Set<String> {
        val s = HashSet<String>()
        try {
            for (nif in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (a in Collections.list(nif.inetAddresses)) if (a is Inet4Address) a.hostAddress?.let { s.add(it) }
            }
        } catch (_: Exception) {}
        return s
    }

    /**
     * Interfaces whose names start with any of these prefixes are skipped in the interface pass of
     * collectWifiSubnets.
     */
    private fun isCellularIface(name: String): Boolean {
        return name.startsWith("rmnet") || name.startsWith("ccmni") ||
               name.startsWith("pdp") || name.startsWith("v4-rmnet") ||
               name.startsWith("clat") || name.startsWith("tun") ||
               name.startsWith("usb_") ||
               name.startsWith("dummy") || name.startsWith("ppp")
    }

    private fun finish() {
        // Only the first of finish or cancel gets past this check; a later call returns at once.
        if (!running.compareAndSet(true, false)) return
        try { udpSocket?.close() } catch (_: Exception) {}
        try { pool?.shutdownNow() } catch (_: Exception) {}
        val list = synchronized(found) { found.values.toList() }
            .sortedWith(compareBy({ ipNum(it.host) }, { it.port }))
        main.post { onComplete(list) }
    }

    private fun ipNum(ip: String): Long {
        val p = ip.split('.'); if (p.size != 4) return Long.MAX_VALUE
        var v = 0L; for (x in p) { val n = x.toIntOrNull() ?: return Long.MAX_VALUE; v = (v shl 8) or n.toLong() }
        return v
    }

    companion object {
        const val UDP_PORT = 9102
        const val FRONT_PORT = 9001
        const val FRONT_LISTEN_PORT = 9101
        const val RACE_DEFAULT_PORT = 5000
        private const val CONNECT_TIMEOUT_MS = 450
        private const val READ_TIMEOUT_MS = 700
        /**
         * Up to 256 probes run at once, each bounded by the connect and read timeouts.
         */
        private const val SCAN_THREADS = 256
        private const val MAX_WAIT_MS = 10000L
        private const val MIN_WAIT_FRONT = 4_000L
        private const val MIN_WAIT_RACE = 3_000L
        private const val QUERY_INTERVAL_MS = 700L
        private const val QUERY_TIMES = 3
        private const val MARK_RACE = "RACETIMER"
        private const val MARK_FRONT = "FRONTDESK"
        private const val MARK_RACE_QUERY = "RACETIMER?"
        private const val MARK_FRONT_QUERY = "FRONTDESK?"
    }
}
