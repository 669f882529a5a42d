/*
 * Answers Flutter method-channel calls with Android platform services for one activity. A handler
 * built with id 0 serves device, network, settings, update and diagnostic queries. Any other id
 * serves only the launch-link handoff and the secure-window toggle. Most branches reply on the
 * calling thread; the heavier ones hand the result to a background thread or a posted callback,
 * which replies later. "stage" writes phase and tab per pid into the "sl2_exit_counts" preferences
 * file, and "exitCounts" reads them back there next to its own "seen" timestamp.
 */
package app.exit

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager
import app.vpn.VpnHelper
import insets.InsetsUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import kotlin.jvm.internal.Ref
import xyz.telvotra.app.MainActivity

/**
 * Method-channel handler of [MainActivity]. With [callId] 0 it serves the
 * platform queries and actions; any other id serves the launch link and
 * the secure-window toggle.
 */
class PlatformCallHandler(
    private val activity: MainActivity,
    private val callId: Int,
) : MethodChannel.MethodCallHandler {
    /**
     * Dispatches first on callId and then on the method name; in both tables an unknown method
     * name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (callId) {
            0 -> when (call.method) {
        // Major Android version from the release string, 0 when it
        // doesn't start with a number.
        "androidMajor" -> result.success(
            Build.VERSION.RELEASE.substringBefore('.').toIntOrNull() ?: 0,
        )

        // Crashes and abnormal exits recorded since the stored "seen"
        // timestamp, plus details of up to eight of them.
        "exitCounts" -> {
            val context = activity.applicationContext
            // Only a literal true adds the device block; a missing or null argument counts as
            // false.
            val withDevice = call.argument<Boolean>("device") == true
            val counted = ArrayList<ApplicationExitInfo>()
            val counts = HashMap<String, Any?>()
            if (withDevice) {
                // The sdk value is clamped to 21..99, so an SDK_INT of 34 stays 34 and anything
                // outside that range lands on the nearer bound.
                counts["device"] = mapOf(
                    "mfr" to ExitCountTracker.sanitizeLabel(Build.MANUFACTURER),
                    "model" to ExitCountTracker.sanitizeLabel(Build.MODEL),
                    "sdk" to Build.VERSION.SDK_INT.coerceIn(21, 99),
                )
            }
            // getHistoricalProcessExitReasons and ApplicationExitInfo need API 30 (R). Below that
            // the reply still carries the same three keys, with zero counts and an empty list, so
            // the caller sees one shape on every version.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                counts["crashes"] = 0
                counts["abnormal"] = 0
                counts["exits"] = emptyList<Any>()
            } else {
                // "stage" writes to this same file, so the per-pid phase and tab keys read below
                // come from here too.
                val prefs = context.getSharedPreferences("sl2_exit_counts", Context.MODE_PRIVATE)
                var crashes = 0
                var abnormal = 0
                // Any failure from the service or the preferences is swallowed. Whatever was
                // counted before it still goes into the reply, but "seen" is not advanced, because
                // the write comes after the loop.
                try {
                    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    // "seen" holds the newest exit timestamp that an earlier call stored; 0 means
                    // no call has stored one yet.
                    val seen = prefs.getLong("seen", 0L)
                    var newest = seen
                    // A pid of 0 and a maxNum of 0 ask for every recorded exit of this package,
                    // not a single process.
                    for (info in am.getHistoricalProcessExitReasons(context.packageName, 0, 0)) {
                        // newest is the maximum over all records, including ones skipped below, so
                        // skipped records are also older than the next mark and are not looked at
                        // again.
                        if (info.timestamp > newest) {
                            newest = info.timestamp
                        }
                        // Nothing is counted until a first "seen" mark exists.
                        if (seen == 0L || info.timestamp <= seen) continue
                        // The description may be null, and then the record is kept. The pattern is
                        // case-insensitive and allows one optional character between the words, so
                        // "swipe up", "Swipe-up", "swipeup" and "user defined" all match.
                        val description = info.description
                        // Exits the user asked for are not counted.
                        if (description != null &&
                            Regex("swipe.?up|user.?defined", RegexOption.IGNORE_CASE)
                                .containsMatchIn(description)
                        ) {
                            continue
                        }
                        // Crash reasons go to crashes, ANR and init failure to abnormal, and the
                        // kill-like reasons to abnormal only under a condition. Any other reason,
                        // such as a permission change or a dependency dying, is counted in neither
                        // bucket and never reaches the details list.
                        when (info.reason) {
                            ApplicationExitInfo.REASON_CRASH,
                            ApplicationExitInfo.REASON_CRASH_NATIVE,
                            -> {
                                crashes++
                                counted.add(info)
                            }

                            ApplicationExitInfo.REASON_ANR,
                            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                            -> {
                                abnormal++
                                counted.add(info)
                            }

                            // Android importance values grow as a process matters less. A
                            // foreground process (100) is therefore below IMPORTANCE_CACHED (400)
                            // and is counted, while a cached process at 400 or above is skipped.
                            ApplicationExitInfo.REASON_SIGNALED,
                            ApplicationExitInfo.REASON_LOW_MEMORY,
                            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
                            ApplicationExitInfo.REASON_OTHER,
                            ApplicationExitInfo.REASON_FREEZER,
                            -> {
                                // Only kills of a process that wasn't cached.
                                if (info.importance <
                                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                                ) {
                                    abnormal++
                                    counted.add(info)
                                }
                            }
                        }
                    }
                    // The mark is written when it moved, and also on the first run even with no
                    // records. In that case newest is still 0 and 1 is stored, so the next call
                    // has a nonzero mark and starts counting. Example: first call with records at
                    // 1000 and 2000, where none are counted and seen becomes 2000; a later call
                    // then counts a record at 2500.
                    if (newest != seen || seen == 0L) {
                        prefs.edit().putLong("seen", if (newest == 0L) 1L else newest).apply()
                    }
                } catch (_: Throwable) {
                }
                // Sorting newest first makes take(8) keep the eight most recent counted exits. The
                // crashes and abnormal totals are not capped.
                counted.sortWith(compareByDescending { it.timestamp })
                val exits = ArrayList<Map<String, Any?>>()
                for (info in counted.take(8)) {
                    val entry = HashMap<String, Any?>()
                    // Maps each reason code to a stable string label; a code not listed here
                    // becomes "unknown".
                    entry["reason"] = when (info.reason) {
                        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
                        ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
                        ApplicationExitInfo.REASON_CRASH -> "crash"
                        ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
                        ApplicationExitInfo.REASON_ANR -> "anr"
                        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
                        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
                        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage"
                        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
                        ApplicationExitInfo.REASON_OTHER -> "other"
                        ApplicationExitInfo.REASON_FREEZER -> "freezer"
                        else -> "unknown"
                    }
                    // A named sub-process (":...") is the VPN process.
                    entry["proc"] = if ((info.processName ?: "").contains(':')) "vpn" else "main"
                    // Importance is clamped to 0..1000 before it is sent.
                    entry["imp"] = info.importance.coerceIn(0, 1000)
                    // pss and rss are reported in kB, so dividing by 1024 gives whole MB (153600
                    // kB gives 150). A negative value becomes 0.
                    entry["pss_mb"] = (info.pss / 1024).coerceAtLeast(0L).toInt()
                    entry["rss_mb"] = (info.rss / 1024).coerceAtLeast(0L).toInt()
                    // The status, an exit status or signal number, is clamped to 0..255.
                    entry["status"] = info.status.coerceIn(0, 255)
                    // A start time stored under this pid is used only when it is positive and not
                    // later than the exit timestamp; otherwise age_s is left out.
                    val started = prefs.getLong("start_${info.pid}", 0L)
                    if (started in 1L..info.timestamp) {
                        // Milliseconds become whole seconds, and the age is kept only up to
                        // 2,592,000 s (30 days). Example: a start 90,500 ms before the exit gives
                        // age_s 90.
                        val ageSeconds = (info.timestamp - started) / 1000
                        if (ageSeconds in 0L..2_592_000L) {
                            entry["age_s"] = ageSeconds.toInt()
                        }
                    }
                    // Reads the values "stage" stored under the same pid. The defaults apply when
                    // nothing was stored: phase "unknown", tab "other", screen true and vpn_alive
                    // false.
                    entry["phase"] = prefs.getString("phase_${info.pid}", null) ?: "unknown"
                    entry["tab"] = prefs.getString("tab_${info.pid}", null) ?: "other"
                    entry["screen"] = prefs.getBoolean("screen_${info.pid}", true)
                    entry["vpn_alive"] = prefs.getBoolean("vpn_${info.pid}", false)
                    exits.add(entry)
                }
                counts["crashes"] = crashes
                counts["abnormal"] = abnormal
                counts["exits"] = exits
            }
            // The map always holds crashes, abnormal and exits; it holds device only when the
            // caller asked for it.
            result.success(counts)
        }

        // Records the current phase and tab for this process id, so a
        // later exit report can tell where the process was.
        "stage" -> {
            val context = activity.applicationContext
            // A null argument leaves the stored value for that key untouched. Both puts go into
            // one editor and are applied asynchronously once.
            val phase = call.argument<String>("phase")
            val tab = call.argument<String>("tab")
            try {
                val editor = context.getSharedPreferences("sl2_exit_counts", Context.MODE_PRIVATE).edit()
                // The key uses this process's pid, the same pid a later ApplicationExitInfo
                // reports, which is how "exitCounts" matches phase and tab to an exit.
                val pid = android.os.Process.myPid()
                if (phase != null) {
                    editor.putString("phase_$pid", phase)
                }
                if (tab != null) {
                    editor.putString("tab_$pid", tab)
                }
                editor.apply()
            } catch (_: Throwable) {
            }
            // The reply is null whether or not the write succeeded.
            result.success(null)
        }

        "openUrl" -> {
            // Default shows a chooser; `direct` starts the VIEW intent
            // as it is.
            val ok = try {
                // A missing url parses as an empty Uri. Any failure to start an activity, such as
                // no app handling the link, is reported as false rather than thrown.
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(call.argument<String>("url") ?: ""),
                )
                if (call.argument<Boolean>("direct") == true) {
                    activity.startActivity(intent)
                } else {
                    // The chooser has no title.
                    activity.startActivity(Intent.createChooser(intent, null))
                }
                true
            } catch (_: Throwable) {
                false
            }
            result.success(ok)
        }

        "shareText" -> {
            // Sharing always goes through a chooser with a null title. A missing subject or text
            // becomes an empty string, and the reply is false when no activity could be started.
            val shared = try {
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(
                        Intent.EXTRA_SUBJECT,
                        call.argument<String>("subject") ?: "",
                    )
                    .putExtra(
                        Intent.EXTRA_TEXT,
                        call.argument<String>("text") ?: "",
                    )
                activity.startActivity(Intent.createChooser(send, null))
                true
            } catch (_: Throwable) {
                false
            }
            result.success(shared)
        }

        // True when the active network reports an active Private DNS
        // server with a name.
        "privateDnsActive" -> {
            val active = try {
                val connectivity =
                    activity.getSystemService(ConnectivityManager::class.java)
                // When connectivity or the link properties are null, the expression below is
                // false. The SDK check comes first and guards isPrivateDnsActive, which needs API
                // 28 (P).
                val lp = connectivity?.getLinkProperties(connectivity.activeNetwork)
                (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P &&
                    lp != null &&
                    lp.isPrivateDnsActive &&
                    !lp.privateDnsServerName.isNullOrEmpty())
            } catch (_: Throwable) { false }
            result.success(active)
        }

        // Opens the Private DNS page, falling back to the Settings home.
        "openPrivateDnsSettings" -> {
            // resolveActivity is checked before starting, so a device without this page falls
            // through to the fallback instead of relying on an exception.
            val opened = try {
                val privateDns = Intent("android.settings.PRIVATE_DNS_SETTINGS")
                if (privateDns.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(privateDns)
                    true
                } else false
            } catch (_: Throwable) { false }
            // Because || short-circuits, the Settings home is tried only when the Private DNS page
            // did not open.
            val ok = opened || (try {
                val fallback = Intent(Settings.ACTION_SETTINGS)
                if (fallback.resolveActivity(activity.packageManager) != null) {
                    activity.startActivity(fallback); true
                } else false
            } catch (_: Throwable) { false })
            result.success(ok)
        }

        "screenCharging" -> {
            val pm = activity.getSystemService(android.os.PowerManager::class.java)
            val bm = activity.getSystemService(android.os.BatteryManager::class.java)
            // A missing service gives screenOn true and charging false.
            val screenOn = pm?.isInteractive != false
            val charging = bm?.isCharging == true
            result.success(mapOf("screenOn" to screenOn, "charging" to charging))
        }

        "batteryUnrestricted" -> result.success(
            activity.getSystemService(android.os.PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(activity.packageName) == true,
        )

        "askBatteryUnrestricted" -> {
            // This opens the system list of battery-optimization settings. true only means the
            // activity started, not that the exemption was granted.
            val ok = try {
                activity.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                )
                true
            } catch (_: Throwable) {
                false
            }
            result.success(ok)
        }

        // System VPN settings, falling back to the Settings home.
        "openVpnSettings" -> {
            // When the VPN settings page can't be started, the Settings home is tried; false only
            // when both fail.
            val ok = try {
                activity.startActivity(
                    Intent(Settings.ACTION_VPN_SETTINGS)
                )
                true
            } catch (_: Throwable) {
                try {
                    activity.startActivity(Intent(Settings.ACTION_SETTINGS))
                    true
                } catch (_: Throwable) { false }
            }
            result.success(ok)
        }

        "openVpnPermissionSettings" -> result.success(activity.openPermissionSettings())

        // Coarse network state: connected, internet-validated, and
        // whether any network is a VPN.
        "netState" -> {
            // On a failure the map is sent as filled so far, which can be empty; the keys are set
            // in order, so a later key is missing only when an earlier step threw.
            val state = HashMap<String, Any?>()
            try {
                val cm = activity.getSystemService(ConnectivityManager::class.java)
                // The network comes from VpnHelper.pickUplinkNetwork, and "connected" only reports
                // whether that returned one.
                val active = cm?.let { VpnHelper.pickUplinkNetwork(it) }
                val caps = active?.let { cm?.getNetworkCapabilities(it) }
                state["connected"] = active != null
                state["validated"] = caps?.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                ) == true
                // "vpn" scans every network, not just the uplink; it is true when any one of them
                // has VPN transport.
                state["vpn"] = cm?.allNetworks?.any {
                    cm?.getNetworkCapabilities(it)
                        ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                } == true
            } catch (_: Throwable) {
            }
            result.success(state)
        }

        // Transport kind of the uplink; on cellular also the MCC/MNC
        // and the operator name.
        "netInfo" -> {
            val details = HashMap<String, Any?>()
            try {
                val cm = activity.getSystemService(ConnectivityManager::class.java)
                val active = cm?.let { VpnHelper.pickUplinkNetwork(it) }
                val caps = active?.let { cm?.getNetworkCapabilities(it) }
                // Wi-Fi is tested first, so a network reporting both Wi-Fi and cellular transport
                // is typed "wifi".
                val kind = if (caps == null) {
                    "other"
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    "wifi"
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    "cell"
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    "ethernet"
                } else {
                    "other"
                }
                details["type"] = kind
                // Only on cellular: "310260" or "31026" is kept as mcc_mnc, while an empty or
                // non-digit value is left out. The carrier name is cut to 64 characters.
                if (kind == "cell") {
                    val tm = activity.getSystemService(
                        android.telephony.TelephonyManager::class.java,
                    )
                    // MCC+MNC: a 5-6 digit operator id.
                    (tm?.networkOperator)
                        ?.takeIf { it.length in 5..6 && it.all(Char::isDigit) }
                        ?.let { details["mcc_mnc"] = it }
                    tm?.networkOperatorName
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { details["carrier"] = it.take(64) }
                }
            } catch (_: Throwable) {}
            // On a failure the map is sent as filled so far.
            result.success(details)
        }

        // Id of the uplink network: "wifi:<handle>", "cell:<mccmnc>" or
        // "eth:<handle>"; empty string when none is known.
        "networkId" -> {
            // Wi-Fi and Ethernet ids use the Network's networkHandle, while cellular uses the
            // operator code, e.g. "cell:310260". Cellular without a known operator, any other
            // transport, and any failure all give "".
            result.success(try {
                val cm = activity.getSystemService(ConnectivityManager::class.java)
                val active = cm?.let { VpnHelper.pickUplinkNetwork(it) }
                val caps = active?.let { cm?.getNetworkCapabilities(it) }
                when {
                    active == null || caps == null -> ""
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                        "wifi:${active.networkHandle}"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                        val op = activity.getSystemService(
                            android.telephony.TelephonyManager::class.java,
                        )?.networkOperator?.takeIf { it.isNotEmpty() }
                        if (op != null) "cell:$op" else ""
                    }
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                        "eth:${active.networkHandle}"
                    else -> ""
                }
            } catch (_: Throwable) {
                ""
            })
        }

        // Whether running on a TV / leanback device.
        "isTv" -> result.success(
            activity.getSystemService(android.app.UiModeManager::class.java)
                ?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
                || activity.packageManager.hasSystemFeature("android.software.leanback")
                || activity.packageManager.hasSystemFeature("android.hardware.type.television"),
        )

        "navButtonsBelow" -> {
            // reply is shared by both paths below, so the immediate answer and the posted one go
            // through the same call.
            val reply = { value: Any? -> result.success(value) }
            // peekDecorView doesn't create the decor view; with no decor yet, the inset is read at
            // once.
            val decor = activity.window?.peekDecorView()
            // Insets aren't attached yet: answer once the view is laid out.
            if (decor != null && decor.rootWindowInsets == null) {
                decor.post { reply(InsetsUtil.bottomInset(activity)) }
            } else {
                reply(InsetsUtil.bottomInset(activity))
            }
        }

        // Renderer, display refresh rate and hardware; the report itself
        // is built on a background thread.
        "renderInfo" -> {
            // This is the same television test as in "isTv".
            val leanback =
                activity.getSystemService(android.app.UiModeManager::class.java)
                    ?.currentModeType ==
                    android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
                    activity.packageManager.hasSystemFeature("android.software.leanback") ||
                    activity.packageManager.hasSystemFeature("android.hardware.type.television")
            // Activity.display needs API 30 (R), and older versions use
            // windowManager.defaultDisplay. The refresh rate is 0 when no display is available or
            // the call fails.
            @Suppress("DEPRECATION") // getDefaultDisplay: pre-30 path
            val peakHz = try {
                val display = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    activity.display
                } else {
                    activity.windowManager.defaultDisplay
                }
                display?.refreshRate ?: 0f
            } catch (_: Throwable) {
                0f
            }
            // On API 31+ the SoC maker and model, before that Build.HARDWARE.
            val hw = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                "${android.os.Build.SOC_MANUFACTURER} ${android.os.Build.SOC_MODEL}".trim()
            } else {
                android.os.Build.HARDWARE
            }
            // The renderer label is only "skia" or "default", chosen by the activity's useSkia
            // flag.
            val renderer = if (activity.useSkia) "skia" else "default"
            // This branch doesn't reply itself; result is handed to DeviceReport on a new thread
            // together with the values gathered here.
            Thread(DeviceReport(activity, result, leanback, renderer, hw, peakHz)).start()
        }

        "deviceMaker" -> result.success(
            android.os.Build.MANUFACTURER.take(32),
        )

        "deviceModel" -> result.success(
            android.os.Build.MODEL.take(48),
        )

        "sdkInt" -> result.success(android.os.Build.VERSION.SDK_INT)

        // Read-and-clear of the pending stop request.
        "takeStopRequest" -> {
            // Replies before clearing. The reply is requestSender when a stop was pending and
            // false otherwise, and the flag is cleared in both cases.
            result.success(if (activity.stopRequested) activity.requestSender else false)
            activity.stopRequested = false
        }
        // Read-and-clear of the pending connect request.
        "takeConnectRequest" -> {
            // Same read-and-clear pattern as the stop request, using the connect flag.
            result.success(if (activity.connectRequested) activity.requestSender else false)
            activity.connectRequested = false
        }

        // Raw DNS query (API 29+), answered with null after 8 s
        // without a reply.
        "dnsRawQuery" -> {
            // DnsResolver needs API 29 (Q); older versions get null at once.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                result.success(null)
            } else {
                val name = call.argument<String>("name") ?: ""
                // A missing type defaults to 16, TXT in the DNS standard; a missing name becomes
                // an empty string.
                val type = (call.argument<Number>("type") ?: 16).toInt()
                // The signal lets the timeout cancel the query while it is still in flight.
                val signal = android.os.CancellationSignal()
                // The timeout runs on the main looper, and the answer callback runs on
                // mainExecutor, also the main thread. The answered flag is therefore only read and
                // written on one thread.
                val timeoutHandler =
                    android.os.Handler(activity.mainLooper)
                // Set by whichever of the answer and the timeout comes first.
                val answered = Ref.BooleanRef()
                // The timeout first marks the query answered, then cancels it and replies null. If
                // an answer already set the flag, it does nothing.
                val timeout = Runnable {
                    if (!answered.element) {
                        answered.element = true
                        signal.cancel()
                        result.success(null)
                    }
                }
                // The callback is given the same handler, flag, runnable and result as this
                // branch.
                timeoutHandler.postDelayed(timeout, 8_000L)
                // A null network means the default network. CLASS_IN is the Internet class,
                // FLAG_EMPTY sets no flags, and the callback runs on the main thread.
                android.net.DnsResolver.getInstance().rawQuery(
                    null,
                    name,
                    android.net.DnsResolver.CLASS_IN,
                    type,
                    android.net.DnsResolver.FLAG_EMPTY,
                    activity.mainExecutor,
                    signal,
                    DnsAnswerCallback(
                        timeoutHandler,
                        answered,
                        timeout,
                        result,
                    ),
                )
            }
        }

        "appInfo" -> {
            // versionCode is deprecated; longVersionCode exists from API 28 (P).
            @Suppress("DEPRECATION")
            val code = activity.packageManager
                .getPackageInfo(activity.packageName, 0).let {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        it.longVersionCode
                    } else {
                        it.versionCode.toLong()
                    }
                }
            // Ensure the updates dir exists.
            val dir = java.io.File(
                activity.cacheDir, "updates",
            ).also { it.mkdirs() }
            // The path is returned even when mkdirs fails or the directory already existed.
            result.success(
                mapOf(
                    "versionCode" to code,
                    "updatesDir" to dir.absolutePath,
                ),
            )
        }

        // Installs a downloaded APK; `dev` targets the dev variant and
        // `versionCode` is the expected version.
        "installApk" -> {
            // A missing path becomes an empty string and a missing versionCode becomes 0. The
            // reply is whatever installDownloadedApk returns.
            val dev = call.argument<Boolean>("dev") == true
            result.success(
                activity.installDownloadedApk(
                    call.argument<String>(
                        "path",
                    ) ?: "",
                    dev,
                    (call.argument<Number>(
                        "versionCode",
                    ) ?: 0).toLong(),
                ),
            )
        }

        // versionCode of the ".dev" variant, or null when it isn't
        // installed.
        "devApp" -> {
            // getPackageInfo throws when the ".dev" package can't be found, and that case replies
            // null.
            val code = try {
                @Suppress("DEPRECATION")
                activity.packageManager
                    .getPackageInfo(activity.packageName + ".dev", 0)
                    .let {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            it.longVersionCode
                        } else {
                            it.versionCode.toLong()
                        }
                    }
            } catch (_: Throwable) {
                null
            }
            result.success(code)
        }

        // Starts the ".dev" variant's launcher activity.
        "openDevApp" -> {
            val ok = try {
                val pm = activity.packageManager
                // The launch intent is null when the package has no launcher entry; then nothing
                // is started and the reply is false.
                val intent = pm.getLaunchIntentForPackage(
                    activity.packageName + ".dev",
                )
                if (intent != null) {
                    activity.startActivity(intent)
                }
                intent != null
            } catch (_: Throwable) {
                false
            }
            result.success(ok)
        }

        "recentLogs" -> Thread(BackgroundFetch(activity, result, 0)).start()

        "hotspotStatus" -> Thread(BackgroundFetch(activity, result, 1)).start()

        "hotspotSetEnabled" -> {
            // Only a literal true turns it on. The reply is left to ReviveTask on a new thread.
            val on = call.argument<Boolean>("on") == true
            Thread(ReviveTask(activity, on, result, 0)).start()
        }

        // Clears the remembered previous hotspot address.
        "hotspotAckAddress" -> {
            // This is "sl_prefs", a different file from the exit-count preferences; the remove is
            // applied asynchronously, but the reply does not wait for it.
            val prefs = activity.getSharedPreferences("sl_prefs", Context.MODE_PRIVATE)
            prefs.edit().remove("hotspot_proxy_prev_bound_ip").apply()
            result.success(null)
        }

        "canNameFlowOwners" -> result.success(
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q,
        )

        // Airplane-mode page, falling back to wireless settings and then
        // the Settings home.
        "openAirplaneSettings" -> {
            // Three pages in turn, each tried only when starting the previous one threw; false
            // only when all three fail.
            val ok = try {
                activity.startActivity(Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS))
                true
            } catch (_: Throwable) {
                try {
                    activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                    true
                } catch (_: Throwable) {
                    try {
                        activity.startActivity(Intent(Settings.ACTION_SETTINGS))
                        true
                    } catch (_: Throwable) { false }
                }
            }
            result.success(ok)
        }

        "listApps" -> Thread(BackgroundFetch(activity, result, 2)).start()

        // Icons of the given packages as PNG, encoded in Base64.
        "appIcons" -> {
            // A missing list becomes empty, and the reply is then an empty list.
            val pkgs =
                call.argument<List<String>>("pkgs") ?: emptyList()
            // Icon loading and PNG encoding run on a new thread, and the reply is posted back
            // through runOnUiThread because Flutter results are answered on the platform thread.
            Thread {
                val pm = activity.packageManager
                val maxPx = 64
                val out = ArrayList<Map<String, String?>>()
                for (pkg in pkgs) {
                    try {
                        val icon = pm.getApplicationIcon(pkg)
                        // A drawable without an intrinsic size reports -1, which is raised to 1.
                        val w = icon.intrinsicWidth.coerceAtLeast(1)
                        val h = icon.intrinsicHeight.coerceAtLeast(1)
                        // The scale fits the icon inside 64x64 without enlarging it: 192x192 gives
                        // 1/3 and 64x64, 100x50 gives 0.64 and 64x32, and 48x48 stays 48x48.
                        val sc = minOf(
                            maxPx.toFloat() / w,
                            maxPx.toFloat() / h,
                            1f,
                        )
                        val nw = (w * sc).toInt().coerceAtLeast(1)
                        val nh = (h * sc).toInt().coerceAtLeast(1)
                        val bmp = Bitmap.createBitmap(
                            nw, nh, Bitmap.Config.ARGB_8888,
                        )
                        val canvas = Canvas(bmp)
                        // Setting the bounds to the bitmap size scales the drawable as it draws
                        // onto the canvas.
                        icon.setBounds(0, 0, nw, nh)
                        icon.draw(canvas)
                        val bos = ByteArrayOutputStream()
                        // PNG is lossless, so the quality value 100 has no effect on the output.
                        bmp.compress(
                            Bitmap.CompressFormat.PNG,
                            100,
                            bos,
                        )
                        // The bitmap is recycled only after its bytes are in bos.
                        bmp.recycle()
                        // A package whose icon can't be loaded or drawn is left out, so the list
                        // can be shorter than pkgs.
                        out.add(
                            mapOf(
                                "package" to pkg,
                                "png" to Base64.encodeToString(
                                    bos.toByteArray(),
                                    Base64.NO_WRAP,
                                ),
                            ),
                        )
                    } catch (_: Throwable) {
                    }
                }
                activity.runOnUiThread { result.success(out) }
            }.start()
        }

        else -> result.notImplemented()
            }

            else -> when (call.method) {
        "takeLink" -> {
            // Returns the pending launch link and clears it.
            result.success(activity.pendingLink)
            activity.pendingLink = null
        }

        // Toggles FLAG_SECURE on the activity window.
        "setSecure" -> {
            // Only a literal true adds FLAG_SECURE; false, null or a missing argument clears it.
            val on = call.argument<Boolean>("on")
            if (on == true) {
                activity.window.addFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                )
            } else {
                activity.window.clearFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                )
            }
            result.success(null)
        }

        else -> result.notImplemented()
            }
        }
    }
}
