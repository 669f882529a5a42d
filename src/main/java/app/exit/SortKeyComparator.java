package app.exit;

import android.app.ApplicationExitInfo;

import kotlin.Pair;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

// Comparator chosen by order: 0 sorts pairs by their Long value, largest first
// (nulls last); 1 sorts exit infos newest first; otherwise maps by lower-cased "label".
public final class SortKeyComparator implements Comparator {
    public final int order;

    public SortKeyComparator(int order) {
        this.order = order;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (order) {
            case 0: {
                // right's value is read first, so the comparison runs reversed and larger Longs
                // sort ahead of smaller ones.
                Long rightValue = (Long) ((Pair) right).getSecond();
                Long leftValue = (Long) ((Pair) left).getSecond();
                // The same reference, including both null, gives 0. A null on the right side
                // returns -1, which puts nulls last.
                return rightValue == leftValue ? 0 : rightValue == null ? -1 : leftValue == null ? 1 : rightValue.compareTo(leftValue);
            }
            case 1:
                // Arguments are swapped so later timestamps sort first.
                return ((Comparable) ((ApplicationExitInfo) right).getTimestamp()).compareTo(((ApplicationExitInfo) left).getTimestamp());
            default:
                Object leftLabel = ((Map) left).get("label");
                String rightText = null;
                // A missing or non-String label counts as the empty string, so such maps sort
                // before any labelled one.
                String leftKey = (leftLabel instanceof String ? (String) leftLabel : null) != null ? ((String) leftLabel).toLowerCase(Locale.ROOT) : "";
                Object rightLabel = ((Map) right).get("label");
                if (rightLabel instanceof String) {
                    rightText = (String) rightLabel;
                }
                return leftKey.compareTo(rightText != null ? rightText.toLowerCase(Locale.ROOT) : "");
        }
    }
}
