/*
 * Holds the result of one reserve-channel attempt: an optional reply, error and user text, a
 * fallback flag, a delay in milliseconds and a detail string.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class ReserveAttempt {
    public final VkReply reply;
    public final String error;
    public final String text;
    public final boolean fallback;
    public final long delayMs;
    public final String detail;

    public ReserveAttempt(VkReply reply, String error, String text, boolean fallback, long delayMs, String detail) {
        Intrinsics.checkNotNullParameter(error, "err");
        Intrinsics.checkNotNullParameter(text, "text");
        this.reply = reply;
        this.error = error;
        this.text = text;
        this.fallback = fallback;
        this.delayMs = delayMs;
        this.detail = detail;
    }

    /**
     * In the mask constructor, bit 2 blanks error and bit 4 blanks text; without bit 4, text is a
     * fixed Russian failure message. Bit 16 zeroes delayMs. fallback is always false and detail is
     * always empty. Example: mask 6 keeps only reply and delayMs.
     */
    public ReserveAttempt(VkReply reply, String error, long delayMs, int mask) {
        this(reply, (mask & 2) != 0 ? "" : error, (mask & 4) != 0 ? "" : "резервный канал не запустился",
                false, (mask & 16) != 0 ? 0L : delayMs, "");
    }
}
