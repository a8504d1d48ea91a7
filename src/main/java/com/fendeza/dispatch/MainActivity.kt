/*
 * Hosts a WebView that shows the web page of a computer on the same WiFi, after the user picks one
 * of the AppMode functions on a start panel. Picking a function either re-checks that function's
 * remembered address with probeMode on a background thread, or starts a ServerDiscovery scan. A
 * confirmed server goes through loadPage, which stores its URL under urlKey and hands it to
 * loadUrlRaw for display. The panels sit over the WebView, and each entry point sets their
 * visibility itself. Background results are dropped unless mode and probeRun still match the
 * values they started with, and a failed page load triggers one automatic rescan per chosen
 * function.
 */
package com.fendeza.dispatch

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

/**
 * 发车助手：主界面是一个 WebView，直接装载前台收银 / 计时电脑的网页
 * （http://IP:端口/ ）。
 *
 * 流程：
 *  1. 启动先显示“模式选择”（一次点击选功能）；
 *  2. 进入功能后：若本机记住过该功能的服务器地址，先校验地址是不是对的功能服务；
 *     校验不过（地址上是别的服务）就自动重新搜索；都没有则自动在同 WiFi 内搜索；
 *  3. 自动搜索：找到唯一服务自动加载；找到多台出选择框；
 *     一台都没找到才弹手动输入；
 *  4. 可从菜单【重新自动搜索】换电脑。装载失败时自动兜底一次，仍失败弹错误面板。
 */
class MainActivity : Activity() {

    private lateinit var web: WebView
    private lateinit var modePanel: View       // 模式选择面板
    private lateinit var configPanel: View     // 手动输入地址面板
    private lateinit var errorPanel: View
    private lateinit var searchingPanel: View
    private lateinit var txtUrl: EditText
    private lateinit var txtError: TextView
    private lateinit var txtScanProgress: TextView
    private lateinit var txtSearchingTitle: TextView
    private lateinit var txtConfigSub: TextView
    private lateinit var txtConfigTip: TextView
    private lateinit var txtTitle: TextView
    private lateinit var btnSettings: Button

    private lateinit var prefs: SharedPreferences

    /**
     * Many callbacks compare their captured mode with this field, so setting it to null or to
     * another function makes their late results void.
     */
    private var mode: AppMode? = null          // 当前选中的功能（null = 模式选择页）
    private var currentUrl: String? = null     // 当前装载的地址（装载失败重试用）
    /**
     * Only one scan is kept at a time; stopDiscovery cancels it and clears this reference.
     */
    private var discovery: ServerDiscovery? = null
    /**
     * Held only while a scan runs; it is released on completion, on a failed start, or by
     * stopDiscovery.
     */
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Reset only by pickMode and showModePanel, so after one automatic rescan any later page
     * failure shows the error panel until a function is picked again.
     */
    private var autoRecoverDone = false        // 本次功能是否已经自动兜底过
    /**
     * Each background probe snapshots this before its thread starts and compares the snapshot
     * again when its result arrives.
     */
    private var probeRun = 0                   // stopDiscovery 时加一：取消后到的地址校验结果作废

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE)

        web = findViewById(R.id.webView)
        modePanel = findViewById(R.id.modePanel)
        configPanel = findViewById(R.id.configPanel)
        errorPanel = findViewById(R.id.errorPanel)
        searchingPanel = findViewById(R.id.searchingPanel)
        txtUrl = findViewById(R.id.txtUrl)
        txtError = findViewById(R.id.txtError)
        txtScanProgress = findViewById(R.id.txtScanProgress)
        txtSearchingTitle = findViewById(R.id.txtSearchingTitle)
        txtConfigSub = findViewById(R.id.txtConfigSub)
        txtConfigTip = findViewById(R.id.txtConfigTip)
        txtTitle = findViewById(R.id.txtTitle)
        btnSettings = findViewById(R.id.btnSettings)

        setupWebView()

        findViewById<Button>(R.id.btnModePresets)
            .setOnClickListener { pickMode(AppMode.PRESETS) }
        findViewById<Button>(R.id.btnModeManual)
            .setOnClickListener { pickMode(AppMode.MANUAL) }
        findViewById<Button>(R.id.btnModeDispatch)
            .setOnClickListener { pickMode(AppMode.DISPATCH) }

        findViewById<Button>(R.id.btnConnect)
            .setOnClickListener { manualConnect() }
        findViewById<Button>(R.id.btnAutoSearchCfg)
            .setOnClickListener { mode?.let { beginDiscovery(it) } }
        findViewById<Button>(R.id.btnBackModes)
            .setOnClickListener { showModePanel() }
        findViewById<Button>(R.id.btnAutoSearchErr)
            .setOnClickListener { mode?.let { beginDiscovery(it) } }
        findViewById<Button>(R.id.btnReconfig)
            .setOnClickListener { showConfig() }
        findViewById<Button>(R.id.btnErrorModes)
            .setOnClickListener { showModePanel() }
        // Reloads the last address if there is one; otherwise it reruns pickMode, which re-checks
        // the remembered address or scans.
        findViewById<Button>(R.id.btnRetry).setOnClickListener {
            val u = currentUrl
            if (u != null) {
                errorPanel.visibility = View.GONE
                web.loadUrl(u)
            } else {
                mode?.let { pickMode(it) }
            }
        }
        // showConfig falls back to the mode panel when no function is selected.
        findViewById<Button>(R.id.btnCancelScan).setOnClickListener {
            stopDiscovery()
            showConfig()
        }
        btnSettings.setOnClickListener { showMenu() }

        // The app starts on the function chooser with nothing loaded.
        showModePanel()
    }

    // ---------- 面板切换 ----------

    /** 模式选择页（进入功能前的首页）。 */
    private fun showModePanel() {
        // Stopping first bumps probeRun and cancels the scan, and clearing mode also voids any
        // scan result still to come.
        stopDiscovery()
        mode = null
        currentUrl = null
        autoRecoverDone = false
        configPanel.visibility = View.GONE
        errorPanel.visibility = View.GONE
        searchingPanel.visibility = View.GONE
        modePanel.visibility = View.VISIBLE
        web.visibility = View.VISIBLE
        // The menu's rescan and manual items need a function, so the button is hidden here.
        btnSettings.visibility = View.GONE
        txtTitle.text = "发车助手"
    }

    /** 用户在模式页点了某个功能。 */
    private fun pickMode(m: AppMode) {
        mode = m
        autoRecoverDone = false
        txtTitle.text = m.title
        // Each function has its own key, so front desk and timer remember different computers.
        val saved = prefs.getString(urlKey(m), null)
        if (!saved.isNullOrBlank()) {
            validateSavedThenConnect(m, saved) // 记过地址：先校验是不是该功能的服务
        } else {
            beginDiscovery(m) // 没记过地址：直接在同 WiFi 内自动搜索
        }
    }

    /** 校验记住的地址：通且是对的功能服务 → 直接连；否则判断是否失效 → 重新搜索。 */
    private fun validateSavedThenConnect(m: AppMode, saved: String) {
        // A remembered value that no longer parses falls straight back to scanning, with no
        // message.
        val hp = parseHostPort(saved)
        if (hp == null) {
            beginDiscovery(m)
            return
        }
        showSearching("正在连接${m.title}", "正在确认上次使用的电脑…")
        // Any later stopDiscovery changes probeRun, so this snapshot tells the callback whether it
        // was cancelled.
        val run = probeRun
        Thread {
            // A remembered address without a port is checked on the function's default port.
            val confirmed = probeMode(hp.first, hp.second ?: m.defaultPort, m)
            runOnUiThread {
                // The probe runs off the UI thread, so by the time it returns the activity may be
                // closing, or the user may have switched function or cancelled; a result for a mode
                // that is no longer current, or after stopDiscovery, is dropped.
                if (isFinishing || isDestroyed || mode != m || run != probeRun) return@runOnUiThread
                searchingPanel.visibility = View.GONE
                when {
                    confirmed != null -> loadPage(m, confirmed)
                    shouldDiscard(hp.first, hp.second ?: m.defaultPort) -> {
                        // 地址上是别的服务 → 丢弃，重新搜索
                        prefs.edit().remove(urlKey(m)).apply()
                        Toast.makeText(this, "记住的地址已失效，正在重新搜索…",
                            Toast.LENGTH_SHORT).show()
                        beginDiscovery(m)
                    }
                    else -> loadUrlRaw(m, saved) // 地址没有应答：仍按记住的地址装载
                }
            }
        }.start()
    }

    /**
     * 验证是不是该功能要的服务；前台功能另外接受旧接口。
     */
    private fun probeMode(host: String, port: Int, m: AppMode): FoundServer? {
        // Success needs an Ok result whose type equals this function's type; an Ok for the other
        // function's type counts as a miss.
        val r = HttpProbe.check(host, port)
        if (r is HttpProbe.Result.Ok && r.type == m.type) {
            return FoundServer(host, port, m.type)
        }
        // 前台功能再兜一次旧接口。
        if (m.type == ServerType.FRONT_DESK) {
            val lf = HttpProbe.checkFrontLegacy(host, port)
            if (lf is HttpProbe.Result.Ok) {
                return FoundServer(host, port, ServerType.FRONT_DESK)
            }
        }
        // Null covers both "nothing answers" and "the wrong service answers"; callers tell these
        // apart with HttpProbe.raw.
        return null
    }

    /** 地址上有服务应答（但不是该功能的服务）→ 丢弃；连不上则不丢弃。 */
    private fun shouldDiscard(host: String, port: Int): Boolean {
        // A non-null raw result is taken to mean something answered on that port.
        return HttpProbe.raw(host, port) != null
    }

    /** 开始扫描找服务。 */
    private fun beginDiscovery(m: AppMode) {
        // Cancels any earlier scan and bumps probeRun, so pending address checks are dropped too.
        stopDiscovery()
        // Taken before the scan starts; if acquiring fails, the scan still goes ahead.
        acquireMulticastLock()
        hideKeyboard()
        configPanel.visibility = View.GONE
        errorPanel.visibility = View.GONE
        modePanel.visibility = View.GONE
        web.visibility = View.VISIBLE
        btnSettings.visibility = View.VISIBLE
        showSearching(
            "正在连接${m.title}",
            if (m.type == ServerType.FRONT_DESK)
                "正在搜索前台收银电脑（约需 1~10 秒）…"
            else
                "正在搜索计时电脑（约需 1~10 秒）…"
        )
        // onProgress just writes the counts, for example "12 / 254"; onComplete ignores results
        // once the activity is ending or the user has switched function.
        val d = ServerDiscovery(
            this, m.type,
            onProgress = { checked, total ->
                txtScanProgress.text = "正在扫描当前 WiFi 网段（$checked / $total）…"
            },
            onComplete = { servers ->
                if (isFinishing || isDestroyed || mode != m) return@ServerDiscovery
                releaseMulticastLock()
                searchingPanel.visibility = View.GONE
                when {
                    // One server loads directly, several open a picker, and none sends the user to
                    // manual entry with a hint.
                    servers.size == 1 -> loadPage(m, servers[0])
                    servers.size > 1 -> showServerPicker(m, servers)
                    else -> {
                        Toast.makeText(this, notFoundText(m), Toast.LENGTH_LONG).show()
                        showConfig()
                    }
                }
            }
        )
        // Kept before start so that stopDiscovery can cancel it even while start is still running.
        discovery = d
        // A false return is reported to the user as the phone not being on WiFi.
        if (!d.start()) {
            releaseMulticastLock()
            searchingPanel.visibility = View.GONE
            Toast.makeText(this, "手机未连接 WiFi，请先连上场馆 WiFi", Toast.LENGTH_LONG).show()
            showConfig()
        }
    }

    private fun notFoundText(m: AppMode): String =
        if (m.type == ServerType.FRONT_DESK)
            "未找到前台收银电脑，请确认前台软件正在运行且手机与其在同一 WiFi"
        else
            "未找到计时电脑，请确认计时软件正在运行且手机与其在同一 WiFi"

    /**
     * Labels are built in the same order as servers, so the picked index selects the matching
     * server.
     */
    private fun showServerPicker(m: AppMode, servers: List<FoundServer>) {
        val labels = servers.map { "${it.host}:${it.port}" }.toTypedArray()
        val s = if (m.type == ServerType.FRONT_DESK) "前台收银" else "计时"
        // Both the negative button and dismissing the dialog lead to manual entry.
        AlertDialog.Builder(this)
            .setTitle("发现 ${servers.size} 台${s}电脑")
            .setItems(labels) { _, which -> loadPage(m, servers[which]) }
            .setNegativeButton("手动输入地址") { _, _ -> showConfig() }
            .setOnCancelListener { showConfig() }
            .setCancelable(true)
            .show()
    }

    /** 加载某台服务器的该功能网页并记住这台。 */
    private fun loadPage(m: AppMode, server: FoundServer) {
        val url = m.urlOf(server)
        // Only addresses confirmed by a probe or a scan are stored; loadUrlRaw on its own does not
        // store anything.
        prefs.edit().putString(urlKey(m), url).apply()
        loadUrlRaw(m, url)
    }

    /** 直接装载某地址（含手输/已记住）。 */
    private fun loadUrlRaw(m: AppMode, url: String) {
        // Kept for the retry button and the error panel text.
        currentUrl = url
        // Also bumps probeRun, so a slower background check cannot replace the page that is now
        // loading.
        stopDiscovery() // 不再搜索
        hideKeyboard()
        configPanel.visibility = View.GONE
        searchingPanel.visibility = View.GONE
        errorPanel.visibility = View.GONE
        modePanel.visibility = View.GONE
        web.visibility = View.VISIBLE
        btnSettings.visibility = View.VISIBLE
        txtTitle.text = m.title
        web.loadUrl(url)
    }

    // ---------- 菜单 / 配置 ----------

    /** 设置按钮菜单：“切换功能 / 重新搜索 / 手动地址”。 */
    private fun showMenu() {
        // The function is read once, when the menu opens; the rescan item does nothing if none was
        // selected.
        val m = mode
        val items = arrayOf("切换功能", "重新自动搜索", "手动输入地址")
        val title = m?.title ?: "发车助手"
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> showModePanel()
                    1 -> m?.let { beginDiscovery(it) }
                    2 -> showConfig()
                }
            }
            .show()
    }

    /**
     * Used for manual entry, after a failed scan, and after a cancelled scan; with no function
     * selected it falls back to the mode panel.
     */
    private fun showConfig() {
        val m = mode
        stopDiscovery()
        searchingPanel.visibility = View.GONE
        errorPanel.visibility = View.GONE
        modePanel.visibility = View.GONE
        web.visibility = View.VISIBLE
        btnSettings.visibility = if (m != null) View.VISIBLE else View.GONE
        if (m == null) {
            showModePanel()
            return
        }

        txtConfigSub.text =
            "请输入${if (m.type == ServerType.FRONT_DESK) "前台收银" else "计时"}电脑地址"
        val tip = buildString {
            append("说明：\n")
            append("1. 手机 WiFi 需与电脑在同一路由器下；\n")
            if (m.type == ServerType.FRONT_DESK) {
                append("2. 前台端口一般为 9001，例如 192.168.1.100:9001；\n")
                append("3. http:// 可以省略；点【连接】会先核实是前台再打开。")
            } else {
                append("2. 计时端口一般为 5000，例如 192.168.1.100:5000；\n")
                append("3. http:// 可以省略；点【连接】会先核实是计时软件再打开。")
            }
        }
        txtConfigTip.text = tip

        val saved = prefs.getString(urlKey(m), "") ?: ""
        txtUrl.setText(saved.substringAfter("://").substringBefore('/'))
        txtUrl.setSelection(txtUrl.text.length)
        configPanel.visibility = View.VISIBLE
        txtUrl.requestFocus()
    }

    /** 手动输入：先核实是该功能的服务，验对才进。 */
    private fun manualConnect() {
        // Does nothing unless a function is selected.
        val m = mode ?: return
        val raw = txtUrl.text.toString().trim()
        if (raw.isEmpty()) {
            Toast.makeText(this, "请输入电脑地址", Toast.LENGTH_LONG).show()
            return
        }
        val hp = parseHostPort(raw)
        if (hp == null) {
            Toast.makeText(this, "地址格式不正确，例如 192.168.1.100:${m.defaultPort}",
                Toast.LENGTH_LONG).show()
            return
        }
        // typedPort is null when the user gave no port.
        val (host, typedPort) = hp
        hideKeyboard()
        configPanel.visibility = View.GONE
        showSearching("正在连接${m.title}", "正在识别 $host 上的服务…")
        // The snapshot below must be taken after this call, because stopDiscovery increments
        // probeRun.
        stopDiscovery()
        val run = probeRun
        Thread {
            // 用户给了端口就优先精确验对那个；否则验默认端口（计时再扫一段候选）
            val portsToTry = when {
                // Only one port is probed here, but the timer branch below can add a range.
                typedPort != null -> intArrayOf(typedPort)
                else -> intArrayOf(m.defaultPort)
            }
            var found: FoundServer? = null
            outer@ for (port in portsToTry) {
                val r = probeMode(host, port, m)
                if (r != null) { found = r; break }
                // For the timer with no typed port, a miss on the default port leads to trying
                // 5001 to 5100 one at a time, up to 100 more probes.
                if (typedPort == null && m.type == ServerType.RACE_TIMER) {
                    for (p in 5001..5100) {
                        val r2 = probeMode(host, p, m)
                        if (r2 != null) { found = r2; break@outer }
                    }
                }
            }
            // 区别“该地址根本没人在听” vs “有服务但不是本功能”，给更准的提示
            val upButWrong = found == null && typedPort != null &&
                HttpProbe.raw(host, typedPort) != null
            runOnUiThread {
                if (isFinishing || isDestroyed || mode != m || run != probeRun) return@runOnUiThread
                searchingPanel.visibility = View.GONE
                if (found != null) {
                    // found is a var captured by the lambda, so the non-null assertion is needed
                    // even inside the null check.
                    loadPage(m, found!!)
                } else {
                    Toast.makeText(
                        this,
                        if (upButWrong)
                            "该地址上没有${m.title}服务，请核对端口（默认 ${m.defaultPort}）"
                        else
                            "连不上该地址，请确认软件正在运行、地址正确且在同一 WiFi",
                        Toast.LENGTH_LONG
                    ).show()
                    showConfig()
                }
            }
        }.start()
    }

    /** 解析 "host" / "host:port" / "http://host:port/..."，端口缺失返回 null。 */
    private fun parseHostPort(raw: String): Pair<String, Int?>? {
        var u = raw.trim()
        if (!u.contains("://")) u = "http://$u"
        return try {
            val authority = u.substringAfter("://").substringBefore('/')
            if (authority.isEmpty()) return null
            if (authority.contains(':')) {
                val host = authority.substringBefore(':')
                val port = authority.substringAfter(':').toIntOrNull() ?: return null
                if (host.isBlank()) null else Pair(host, port)
            } else {
                Pair(authority, null)
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Leaves the WebView and the settings button as they were; callers set those themselves.
     */
    private fun showSearching(title: String, progress: String) {
        txtSearchingTitle.text = title
        txtScanProgress.text = progress
        configPanel.visibility = View.GONE
        errorPanel.visibility = View.GONE
        modePanel.visibility = View.GONE
        searchingPanel.visibility = View.VISIBLE
    }

    // ---------- 多播锁 / 键盘 ----------

    private fun acquireMulticastLock() {
        try {
            // Any failure is ignored; discovery then runs without the lock.
            val wifi = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager
            multicastLock = wifi?.createMulticastLock("raceAssistantDiscovery")?.also {
                it.acquire()
            }
        } catch (e: Exception) {
        }
    }

    private fun releaseMulticastLock() {
        try {
            // Releases only a held lock, and clears the field either way so that a second call is
            // a no-op.
            multicastLock?.let { if (it.isHeld) it.release() }
        } catch (e: Exception) {
        }
        multicastLock = null
    }

    private fun stopDiscovery() {
        // Bumps the counter even when no scan is running, which voids any address check still in
        // flight.
        probeRun++
        discovery?.cancel()
        discovery = null
        releaseMulticastLock()
    }

    private fun hideKeyboard() {
        try {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Uses the address field's window token; an error here is ignored.
            imm.hideSoftInputFromWindow(txtUrl.windowToken, 0)
        } catch (e: Exception) {
        }
    }

    // ---------- WebView ----------

    private fun setupWebView() {
        val s: WebSettings = web.settings
        // JavaScript and DOM storage are on for the served web pages, while file access is off.
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        s.builtInZoomControls = true
        s.displayZoomControls = false
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.allowFileAccess = false
        s.mediaPlaybackRequiresUserGesture = false
        s.javaScriptCanOpenWindowsAutomatically = true
        // Fixes text zoom at 100 so the system font size does not rescale the pages.
        s.textZoom = 100
        web.setBackgroundColor(Color.WHITE)
        web.isVerticalScrollBarEnabled = true

        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // A new load, such as one from the retry button, clears an error panel left over
                // from before.
                errorPanel.visibility = View.GONE
            }

            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                // Only main-frame failures count; a broken image or script on the page does not
                // trigger recovery.
                if (request?.isForMainFrame == true) handlePageFail()
            }

            override fun onReceivedHttpError(
                view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?
            ) {
                // Error status codes on the main page are handled the same way as network errors.
                if (request?.isForMainFrame == true) handlePageFail()
            }
        }
        web.webChromeClient = WebChromeClient()
    }

    /** 装载失败的兜底：自动重新搜索一次，再失败弹错误面板。 */
    private fun handlePageFail() {
        val m = mode ?: return
        // The first failure after a function is picked starts a rescan, and any later failure
        // shows the error panel with the address it tried.
        if (!autoRecoverDone) {
            autoRecoverDone = true
            Toast.makeText(this, "连接失败，正在自动重新搜索${m.title}电脑…", Toast.LENGTH_SHORT).show()
            beginDiscovery(m)
        } else {
            txtError.text = buildString {
                append("无法连接${m.title}。\n\n")
                append("请检查：\n")
                append("1. ").append(if (m.type == ServerType.FRONT_DESK) "前台收银" else "计时")
                    .append("软件正在运行；\n")
                append("2. 手机与电脑在同一个 WiFi（路由器未开 AP 隔离）；\n")
                append("3. 电脑防火墙允许该程序联网。\n")
                append("可点【重新自动搜索】【手动输入地址】，或用手机浏览器直接试开：\n")
                append(currentUrl ?: "")
            }
            searchingPanel.visibility = View.GONE
            errorPanel.visibility = View.VISIBLE
        }
    }

    // ---------- 生命周期 ----------

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Closes the topmost overlay first, then the mode panel exits, then web history is walked,
        // and finally the user returns to the chooser.
        when {
            searchingPanel.visibility == View.VISIBLE -> {
                stopDiscovery()
                searchingPanel.visibility = View.GONE
            }
            configPanel.visibility == View.VISIBLE -> configPanel.visibility = View.GONE
            errorPanel.visibility == View.VISIBLE -> errorPanel.visibility = View.GONE
            modePanel.visibility == View.VISIBLE -> super.onBackPressed()
            web.canGoBack() -> web.goBack()
            else -> showModePanel()
        }
    }

    override fun onDestroy() {
        // Stops scans and voids pending probes before the WebView goes away, so no late callback
        // touches it.
        stopDiscovery()
        (web.parent as? ViewGroup)?.removeView(web)
        // The WebView is detached from its parent before it is destroyed.
        web.destroy()
        super.onDestroy()
    }

    /**
     * For example, a prefKey of "x" is stored under "url_x".
     */
    private fun urlKey(m: AppMode) = "url_${m.prefKey}"

    companion object {
        /**
         * Name of the private preferences file that holds one remembered URL per function.
         */
        private const val PREFS = "dispatch"
    }
}
