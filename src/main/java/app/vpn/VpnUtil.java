/*
 * Collects static helpers for the VPN service: notification plumbing that works on both sides of
 * API 26, a network fingerprint built from transport type and link details, race-config JSON from
 * Slcore with optional exclusions, link-list splitting and a short FNV-1a hash. describeNetwork
 * relies on describeLinks and shortHash. Both notifications go through getNotificationManager,
 * createChannel and createNotificationBuilder. The helpers keep no state besides the fixed backoff
 * table.
 */
package app.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import slcore.Slcore;

import app.exit.IntentGate;
import app.webview.CallbackDispatcher;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import xyz.telvotra.app.MainActivity;
import xyz.telvotra.app.R;
import xyz.telvotra.app.vless.VlessVpnService;

public abstract class VpnUtil {
    /**
     * Five fixed backoff steps in milliseconds, rising from 15 s to 5 min.
     */
    public final static long[] BACKOFF_DELAYS_MS;

    static {
        BACKOFF_DELAYS_MS = new long[]{15000, 30000, 60000, 120000, 300000};
    }

    /**
     * From API 26 the channel carries the importance, so ongoing is ignored. Below that, ongoing
     * picks high priority and anything else low.
     */
    public static Notification.Builder createNotificationBuilder(Context ctx, String channelId, boolean ongoing) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(ctx, channelId);
        }
        Notification.Builder builder = new Notification.Builder(ctx).setPriority(ongoing ? Notification.PRIORITY_HIGH : Notification.PRIORITY_LOW);
        Intrinsics.checkNotNull(builder);
        return builder;
    }


    /**
     * Does nothing below API 26.
     */
    public static void createChannel(NotificationManager nm, String id, String name, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }


    /**
     * checkNotNull throws when the system returns no NotificationManager; both notification
     * helpers catch that.
     */
    public static NotificationManager getNotificationManager(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        try {
            nm.areNotificationsEnabled();
        } catch (Throwable ignored) {
        }

        Intrinsics.checkNotNull(nm);
        return nm;
    }


    /** Short identity of a network: a hash of the Wi-Fi/Ethernet links or the cellular operator. */
    public static String describeNetwork(Context ctx, ConnectivityManager cm, Network net) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Every failure path yields the empty string, so callers get "" for a missing network,
        // missing capabilities or an unrecognised transport.
        if (cm == null || net == null) return "";
        NetworkCapabilities caps = null;
        try {
            caps = cm.getNetworkCapabilities(net);
        } catch (Throwable ignored) {
        }

        if (caps == null) return "";
        LinkProperties lp = null;
        try {
            lp = cm.getLinkProperties(net);
        } catch (Throwable ignored) {
        }

        // Transports are checked in the order Wi-Fi, cellular, Ethernet, so a network with both
        // Wi-Fi and cellular is fingerprinted as Wi-Fi. Wi-Fi and Ethernet hash the link summary.
        // A null LinkProperties gives an empty summary, shortHash maps that to "", and the result
        // is "" rather than a bare prefix.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            String parts = describeLinks(lp);
            Intrinsics.checkNotNullParameter(parts, "parts");
            String hash = shortHash(parts);
            return hash.length() == 0 ? "" : "wifi:" + hash;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            String op = "";
            // Cellular uses the operator code from TelephonyManager as is, not a hash. A missing
            // manager, a null operator or a thrown error leaves op blank, which returns "".
            try {
                TelephonyManager tm = ctx.getApplicationContext().getSystemService(TelephonyManager.class);
                String operator = tm != null ? tm.getNetworkOperator() : null;
                op = operator == null ? "" : operator;
            } catch (Throwable ignored) {
            }

            return StringsKt.isBlank(op) ? "" : "cell:" + op;
        } else {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                String parts = describeLinks(lp);
                Intrinsics.checkNotNullParameter(parts, "parts");
                String hash = shortHash(parts);
                return hash.length() == 0 ? "" : "eth:" + hash;
            }
            return "";
        }
    }


    /** Race configs as JSON for the given lines, skipping the listed ids if any. */
    public static String buildRaceConfig(String lines, long primaryTimeoutMs,
                                         List<String> excludeIds, NoopSignal unusedSignal, NoopSignalAlt unusedSignalAlt) {
        Intrinsics.checkNotNullParameter(lines, "lines");

        // A null list means no exclusions. Each id is trimmed and empty ones are dropped before
        // choosing which Slcore call to use.
        List ids = excludeIds;
        if (ids == null) {
            ids = CollectionsKt.emptyList();
        }
        ArrayList<String> trimmed = new ArrayList<String>(CollectionsKt.collectionSizeOrDefault(ids, 10));

        for (Object id : ids) {
            trimmed.add(StringsKt.trim((String) id).toString());
        }

        ArrayList<String> nonEmpty = new ArrayList<String>();
        for (String id : trimmed) {
            if (id.length() > 0) nonEmpty.add(id);
        }

        // With nothing left to skip, the plain raceConfigsJSON call is used, with the same empty
        // second argument and false flag as the excluding call.
        if (nonEmpty.isEmpty()) {
            return Slcore.raceConfigsJSON(lines, "", primaryTimeoutMs, false);
        }
        // Joins the ids inside brackets with commas and no limit, passing each element through
        // CallbackDispatcher(6). Example: " a ", "" and "b" trim to a, empty and b; a and b are
        // kept and joined into a two-element bracketed list.
        String skip = CollectionsKt.joinToString(nonEmpty, ",", "[", "]", -1, "...", new CallbackDispatcher(6));
        Intrinsics.checkNotNullParameter(skip, "skip");
        String json = Slcore.raceConfigsExcludingJSON(lines, "", primaryTimeoutMs, false, skip);
        Intrinsics.checkNotNullExpressionValue(json, "raceConfigsExcludingJSON(...)");
        return json;
    }


    /** Splits every link on newlines and drops blank lines. */
    public static ArrayList<String> parseLinks(List<String> links) {
        Intrinsics.checkNotNullParameter(links, "links");
        List<String> allLines = new ArrayList<String>();

        // Splits on '\n' only, keeping empty pieces between separators, and '\r' stays attached.
        // Example: a link a\n\nb plus a link holding one space give the pieces a, empty, b and a
        // space; after blank removal the result is [a, b].
        for (String link : links) {
            char[] delimiters = new char[]{'\n'};
            Intrinsics.checkNotNullParameter(link, "<this>");
            String delimiter = String.valueOf(delimiters[0]);
            int end = StringsKt.indexOf(link, delimiter, 0, false);
            List<String> parts;
            if (end != -1) {
                ArrayList<String> split = new ArrayList<String>(10);
                int start = 0;
                do {
                    split.add(link.subSequence(start, end).toString());
                    // Moves past the separator. After the last separator, the remaining tail,
                    // which may be empty, is added after the loop.
                    start = delimiter.length() + end;
                    end = StringsKt.indexOf(link, delimiter, start, false);
                } while (end != -1);
                split.add(link.subSequence(start, link.length()).toString());
                parts = split;
            } else {
                // A link with no newline stays as a single piece.
                parts = CollectionsKt.listOf(link.toString());
            }
            allLines.addAll(parts);
        }

        ArrayList<String> nonBlank = new ArrayList<String>();

        for (String line : allLines) {
            // isBlank also drops lines made only of whitespace, including a lone '\r'.
            if (!StringsKt.isBlank(line)) {
                nonBlank.add(line);
            }
        }

        return nonBlank;
    }


    /** FNV-1a hash of s as hex, last 8 digits; not for security. */
    public static String shortHash(String s) {
        // Empty input maps to "", which describeNetwork turns into an empty fingerprint.
        if (s.length() == 0) {
            return "";
        }
        // Uses the 64-bit FNV-1a offset basis and prime. Each UTF-16 char, not each byte, is XORed
        // in before the multiply, and the multiply wraps modulo 2^64.
        long h = -3750763034362895579L;
        int i = 0;

        for (int length = s.length(); i < length; ++i) {
            char c = s.charAt(i);
            h ^= c;
            h *= 1099511628211L;
        }

        // toHexString is unsigned and drops leading zeros, so the hex is padded to 16 digits and
        // the last 8 are kept. Example: h = 0xabc gives abc, padded to 0000000000000abc, returning
        // 00000abc. The result is always 8 hex digits.
        String hex = Long.toHexString(h);
        Intrinsics.checkNotNullExpressionValue(hex, "toHexString(...)");
        CharSequence full;
        if (16 <= hex.length()) {
            full = hex.subSequence(0, hex.length());
        } else {
            StringBuilder sb = new StringBuilder(16);
            int missing = 16 - hex.length();
            if (1 <= missing) {
                int count = 1;

                while (true) {
                    sb.append('0');
                    if (count == missing) {
                        break;
                    }
                    ++count;
                }
            }

            sb.append(hex);
            full = sb;
        }

        String padded = full.toString();
        Intrinsics.checkNotNullParameter(padded, "<this>");
        int paddedLength = padded.length();
        String tail = padded.substring(paddedLength - (8 > paddedLength ? paddedLength : 8));
        Intrinsics.checkNotNullExpressionValue(tail, "substring(...)");
        return tail;
    }


    /** Alert that the connection is not being restored, with a stop action. */
    public static void showProblemNotification(Context ctx, String title, String body) {
        // Any failure, including a missing NotificationManager, is swallowed, so showing the alert
        // never throws to the caller.
        try {
            NotificationManager nm = getNotificationManager(ctx);
            createChannel(nm, "sl2.problem.v2", "Соединение не восстанавливается", NotificationManager.IMPORTANCE_HIGH);
            Intent open = new Intent(ctx, MainActivity.class);
            // Request codes 10 and 11 keep the open and stop PendingIntents apart, and
            // FLAG_UPDATE_CURRENT replaces their extras on each call.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent piOpen = PendingIntent.getActivity(ctx, 10, open, flags);
            Intent stop = new Intent(ctx, VlessVpnService.class)
                    .setAction("xyz.telvotra.app.vless.STOP")
                    .putExtra("xyz.telvotra.app.FROM", "problem");
            PendingIntent piStop = PendingIntent.getService(ctx, 11, stop, flags);
            // setOnlyAlertOnce alerts only when the notification first
            // appears, not on each repost.
            Notification notification = createNotificationBuilder(ctx, "sl2.problem.v2", true).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setSmallIcon(R.drawable.ic_notif).setContentIntent(piOpen).setVisibility(Notification.VISIBILITY_SECRET).setOnlyAlertOnce(true).addAction(new Notification.Action.Builder(null, "Отключить", piStop).build()).build();
            Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
            // The fixed id 9031 means each call replaces the earlier alert rather than adding
            // another one.
            nm.notify(9031, notification);
        } catch (Throwable ignored) {
        }

    }


    /** Notification that opens MainActivity with the CONNECT action. */
    public static void showBootNotification(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        try {
            NotificationManager nm = getNotificationManager(ctx);
            createChannel(nm, "sl2.boot", "VPN", NotificationManager.IMPORTANCE_HIGH);
            IntentGate gate = IntentGate.INSTANCE;
            Intent intent = new Intent(ctx, MainActivity.class)
                    .setAction("xyz.telvotra.app.CONNECT")
                    .putExtra("xyz.telvotra.app.FROM", "notification")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
            // The gate key from IntentGate is attached as an extra on the CONNECT intent.
            intent = intent.putExtra("xyz.telvotra.app.GATE", gate.getGateKey(ctx));
            Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");

            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = PendingIntent.getActivity(
                    ctx, 12, intent, flags);

            Notification n = createNotificationBuilder(ctx, "sl2.boot", true).
                    setContentTitle("VPN")
                    .setContentText("Нажмите, чтобы включить VPN")
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentIntent(pi)
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setAutoCancel(true)
                    .build();

            // The fixed id 9011 replaces any earlier boot notification. Auto-cancel removes it
            // once tapped, and VISIBILITY_SECRET keeps it off the lock screen.
            nm.notify(9011, n);
        } catch (Throwable ignored) {
        }
    }


    /** "interface|route gateways|dns servers", or "" when there are neither gateways nor DNS servers. */
    public static String describeLinks(LinkProperties lp) {
        // Each part falls back to empty when it throws, so a partly readable LinkProperties still
        // yields a summary.
        Iterable dns = CollectionsKt.emptyList();
        if (lp == null) return "";
        String ifn;
        try {
            ifn = lp.getInterfaceName();
            if (ifn == null) {
                ifn = "";
            }
        } catch (Throwable ignored) {
            ifn = "";
        }
        Iterable routes;
        try {
            List<RouteInfo> ri = lp.getRoutes();
            Intrinsics.checkNotNullExpressionValue(ri, "getRoutes(...)");
            ArrayList<String> gateways = new ArrayList<String>();
            routes = gateways;

            for (RouteInfo route : ri) {
                InetAddress gateway = route.getGateway();
                String hostAddress;
                if (gateway != null) {
                    hostAddress = gateway.getHostAddress();
                } else {
                    hostAddress = null;
                }
                // Routes with no gateway address are skipped.
                if (hostAddress != null) {
                    gateways.add(hostAddress);
                }
            }
        } catch (Throwable ignored) {
            routes = CollectionsKt.emptyList();
        }
        try {
            List<InetAddress> dl = lp.getDnsServers();
            if (dl != null) {
                ArrayList<String> addresses = new ArrayList<String>();

                for (InetAddress address : dl) {
                    String hostAddress = address.getHostAddress();
                    if (hostAddress != null) {
                        addresses.add(hostAddress);
                    }
                }

                dns = addresses;
            }
        } catch (Throwable ignored) {
        }

        String joinedRoutes = CollectionsKt.joinToString(CollectionsKt.sorted(routes), ",", "", "", -1, "...", null);
        String joinedDns = CollectionsKt.joinToString(CollectionsKt.sorted(dns), ",", "", "", -1, "...", null);

        // An interface name alone is not enough: with no gateways and no DNS servers the summary
        // is "", and describeNetwork then returns "".
        if (joinedRoutes.length() == 0 && joinedDns.length() == 0) {
            return "";
        }
        return ifn + "|" + joinedRoutes + "|" + joinedDns;
    }

}
