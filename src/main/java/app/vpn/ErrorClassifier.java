package app.vpn;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

/**
 * Reads the reserve lane's error texts: the core's exception messages and the engine's last_err.
 */
public abstract class ErrorClassifier {
    /**
     * A refusal status code in the text, e.g. "allocate: 486 Allocation Quota Reached". Digits
     * after ':' or '.' are skipped, so the port in "1.2.3.4:443" is not read as a code.
     */
    public static final Regex statusCodePattern = new Regex("(?<![\\d.:])([45]\\d\\d)(?![\\d.])");

    /**
     * Wording of a slot that another session holds, for texts that carry no code.
     */
    public static final Regex holdPattern = new Regex("(?iu)allocation quota|\\bbusy\\b|already in use|занят");

    /**
     * Faults on the way to the exit: it did not answer, refused or dropped the connection.
     */
    private static final Regex exitFaultPattern = new Regex("(?iu)timeout|timed out|refused|reset|unreachable|no route|\\beof\\b|broken pipe|handshake|exit");

    /**
     * True when the exit, not the VK side, is at fault; the caller sends it to Dart as exitFault.
     * A refusal with a status code, a busy slot, captcha and cooldown are never the exit's fault,
     * and an empty text proves nothing.
     */
    public static boolean isExitFault(String err) {
        if (err == null || err.length() == 0) {
            return false;
        }
        if (statusCodePattern.containsMatchIn(err) || holdPattern.containsMatchIn(err)) {
            return false;
        }
        String lower = err.toLowerCase(java.util.Locale.ROOT);
        if (lower.contains("captcha") || lower.contains("cooldown")) {
            return false;
        }
        return exitFaultPattern.containsMatchIn(err);
    }

    /**
     * 3: the slot is refused with 486 (allocation quota reached); 4: the slot is busy by wording
     * only; 1: another 4xx refusal; 2: a 5xx refusal; 0: no refusal found. Only 3 and 4 make the
     * caller move to another slot.
     */
    public static int classifyRejection(String err) {
        if (err == null || err.length() == 0) {
            return 0;
        }
        MatchResult code = statusCodePattern.find(err, 0);
        String value = code != null ? code.getGroupValues().get(1) : "";
        if (value.equals("486")) {
            return 3;
        }
        if (holdPattern.containsMatchIn(err)) {
            return 4;
        }
        if (value.startsWith("4")) {
            return 1;
        }
        if (value.startsWith("5")) {
            return 2;
        }
        return 0;
    }
}
