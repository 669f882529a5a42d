/*
 * Keeps per-process boolean flags and start timestamps in a private SharedPreferences file, with
 * each key made from a prefix and a process id. setScreenFlag and setVpnFlag write flags for the
 * current pid. pruneStaleEntries runs at most once per loaded object: it drops entries for old
 * pids and records when the current pid started. Exceptions thrown while accessing preferences are
 * swallowed.
 */
package app.exit

import android.content.Context
import java.util.regex.Pattern

object ExitCountTracker {

    /**
     * Pruning removes each of these prefixes joined with a stale pid, while the "start_" key is
     * handled on its own.
     */
    @JvmField
    val keyPrefixes = listOf("phase_", "tab_", "screen_", "vpn_")

    /**
     * This is set before the pruning work begins, so a pass that fails partway is not retried.
     */
    @Volatile
    @JvmField
    var cleaned = false

    /**
     * Sanitize a key by lowering it and filtering out unsupported characters.
     * Only lowercase letters, digits, spaces, underscores, dashes and dots are allowed.
     * The result is cut to 32 characters; an empty result becomes "unknown".
     */
    @JvmStatic
    fun sanitizeLabel(label: String?): String {
        val raw = label.orEmpty().lowercase()
        // allowed: a-z, 0-9, space, underscore, dash and dot
        val pattern = Pattern.compile("[^a-z0-9 _.-]")
        // For example, "Tab #2!" is lowercased to "tab #2!" and then becomes "tab 2".
        val filtered = pattern.matcher(raw).replaceAll("")
        val trimmed = filtered.take(32)
        return trimmed.ifEmpty { "unknown" }
    }

    @JvmStatic
    fun setScreenFlag(context: Context, awake: Boolean) {
        try {
            val prefs = context.getSharedPreferences("sl2_exit_counts", Context.MODE_PRIVATE)
            // The pid in the key keeps this flag separate from flags left by earlier processes
            // until pruning removes them.
            prefs.edit().putBoolean("screen_${android.os.Process.myPid()}", awake).apply()
        } catch (_: Throwable) {}
    }

    @JvmStatic
    fun setVpnFlag(context: Context, active: Boolean) {
        try {
            val prefs = context.getSharedPreferences("sl2_exit_counts", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("vpn_${android.os.Process.myPid()}", active).apply()
        } catch (_: Throwable) {}
    }

    fun pruneStaleEntries(context: Context) {
        synchronized(this) {
            if (cleaned) return
            cleaned = true
        }
        try {
            val prefs = context.getSharedPreferences("sl2_exit_counts", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            val now = System.currentTimeMillis()
            val currentPid = android.os.Process.myPid()
            // 30 days is 2,592,000,000 ms.
            val ttlMs = 30L * 24L * 60L * 60L * 1000L

            // pid -> start timestamp, for every "start_" entry holding a Long
            val startEntries = prefs.all
                .filter { it.key.startsWith("start_") && it.value is Long }
                .map { Pair(it.key.removePrefix("start_"), it.value as Long) }

            // Sorting newest first lets the count below keep the 15 most recent starts.
            val sortedStarts = startEntries.sortedByDescending { it.second }

            val stale = mutableListOf<String>()

            var seen = 0
            for ((pid, ts) in sortedStarts) {
                seen++
                val expired = now - ts > ttlMs
                // With 20 start entries, the 16th to 20th newest are removed even if they are
                // recent.
                val extra = seen > 15
                if (expired || extra) {
                    stale.add(pid)
                }
            }

            for (pid in stale) {
                editor.remove("start_$pid")
                for (prefix in keyPrefixes) {
                    editor.remove("$prefix$pid")
                }
            }

            // This clears flags that a previous process with the same pid left behind.
            for (prefix in keyPrefixes) {
                editor.remove("$prefix$currentPid")
            }
            editor.putLong("start_$currentPid", now).apply()
        } catch (_: Throwable) {}
    }
}
