package logs;

import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.sequences.Sequence;

// Reads the renderer the Flutter engine actually uses from this process's raw logcat lines.
public final class LogParser {
    // The engine's start-up line, e.g. "Using the Impeller rendering backend (Vulkan)."
    private static final Pattern BACKEND = Pattern.compile("Using the (\\w+) rendering backend(?: \\(([^)]+)\\))?", Pattern.CASE_INSENSITIVE);

    /**
     * "impeller-vulkan", "impeller-opengles", "skia-..." from the last matching line (the engine
     * started last), or "unknown" when no line names a backend. sdkInt is the device's API level
     * the report was taken on; the lines alone decide the answer.
     */
    public static String parse(Sequence<String> lines, int sdkInt) {
        String actual = null;
        Iterator<String> it = lines.iterator();
        while (it.hasNext()) {
            Matcher m = BACKEND.matcher(it.next());
            if (m.find()) {
                String backend = m.group(1).toLowerCase(Locale.ROOT);
                String api = m.group(2);
                actual = api != null ? backend + "-" + api.trim().toLowerCase(Locale.ROOT).replace(' ', '-') : backend;
            }
        }
        return actual != null ? actual : "unknown";
    }
}
