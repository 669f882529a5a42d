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

    public SortKeyComparator(int i) {
        this.order = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (order) {
            case 0: {
                // obj2's value is read first, so the comparison runs reversed and larger Longs
                // sort ahead of smaller ones.
                Long value = (Long) ((Pair) obj2).getSecond();
                Long value2 = (Long) ((Pair) obj).getSecond();
                // The same reference, including both null, gives 0. A null on the obj2 side
                // returns -1, which puts nulls last.
                return value == value2 ? 0 : value == null ? -1 : value2 == null ? 1 : value.compareTo(value2);
            }
            case 1:
                // Arguments are swapped so later timestamps sort first.
                return ((Comparable) ((ApplicationExitInfo) obj2).getTimestamp()).compareTo(((ApplicationExitInfo) obj).getTimestamp());
            default:
                Object obj3 = ((Map) obj).get("label");
                String str = null;
                // A missing or non-String label counts as the empty string, so such maps sort
                // before any labelled one.
                String lowerCase = (obj3 instanceof String ? (String) obj3 : null) != null ? ((String) obj3).toLowerCase(Locale.ROOT) : "";
                Object obj4 = ((Map) obj2).get("label");
                if (obj4 instanceof String) {
                    str = (String) obj4;
                }
                return lowerCase.compareTo(str != null ? str.toLowerCase(Locale.ROOT) : "");
        }
    }
}
