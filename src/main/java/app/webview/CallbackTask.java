package app.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.CancellationSignal;
import android.util.Log;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import xyz.telvotra.app.MainActivity;
import xyz.telvotra.app.vless.BootReceiver;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import app.lambdas.IndexedCallback;
import app.vpn.BackgroundTask;
import app.vpn.LastConnectionStore;
import app.vpn.ProbeResult;
import app.vpn.VpnState;

/** Runnable whose work is chosen by {@code kind}. */
public final class CallbackTask implements Runnable {
  public final int kind;
  public final Object host;
  public final Object data;
  public final Object reply;

  /**
   * The types of host, data and reply depend on kind, and run() casts them to match.
   */
  public CallbackTask(Object host, Object data, Object reply, int kind) {
    this.kind = kind;
    this.host = host;
    this.data = data;
    this.reply = reply;
  }

  @Override
  public final void run() {
    // A field whose type does not match its case throws ClassCastException in that case's cast.
    switch (kind) {
      case 0: {
        // Forward onReceivedClientCertRequest to Dart.
        WebViewClientHost host = (WebViewClientHost) this.host;
        WebView viewArg = (WebView) this.data;
        ClientCertRequest requestArg = (ClientCertRequest) this.reply;
        PlatformViewFactory pigeonRegistrar = host.registrar;
        CallbackDispatcher api = new CallbackDispatcher(2);
        // Throws NullPointerException here if the registrar is null.
        pigeonRegistrar.getClass();
        Intrinsics.checkNotNullParameter(viewArg, "viewArg");
        Intrinsics.checkNotNullParameter(requestArg, "requestArg");
        ProxyApiContext pigeonApiClientCertRequest = pigeonRegistrar.pigeonRegistrar;
        pigeonApiClientCertRequest.getClass();
        InstanceManager instanceManager = (InstanceManager) pigeonApiClientCertRequest.instanceManager;
        // If the client is not registered, the failure is reported and nothing is sent.
        if (!(instanceManager.containsInstance(host))) {
          ErrorLogger.report("missing-instance-error", "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.", "");
          break;
        } else {
          BinaryMessenger binaryMessenger = (BinaryMessenger) pigeonApiClientCertRequest.binaryMessenger;
          String channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest";
          MessageCodec codec = pigeonApiClientCertRequest.messageCodec();
          BasicMessageChannel channel = new BasicMessageChannel(binaryMessenger, channelName, codec, null);
          // The receiving side of this channel expects the arguments in this order.
          List list = CollectionsKt.listOf(host, viewArg, requestArg);
          ReplyCallback callback = new ReplyCallback(26, api);
          channel.send(list, callback);
          break;
        }
      }
      case 1: {
        // Forward requestLoading to Dart.
        WebViewClientHost host = (WebViewClientHost) this.host;
        WebView webViewArg = (WebView) this.data;
        WebResourceRequest requestArg = (WebResourceRequest) this.reply;
        PlatformViewFactory pigeonRegistrar = host.registrar;
        CallbackDispatcher api = new CallbackDispatcher(2);
        pigeonRegistrar.getClass();
        Intrinsics.checkNotNullParameter(webViewArg, "webViewArg");
        Intrinsics.checkNotNullParameter(requestArg, "requestArg");
        ProxyApiContext pigeonApiWebResourceRequest = pigeonRegistrar.pigeonRegistrar;
        pigeonApiWebResourceRequest.getClass();
        InstanceManager instanceManager = (InstanceManager) pigeonApiWebResourceRequest.instanceManager;
        // If the client is not registered, the failure is reported and nothing is sent.
        if (!(instanceManager.containsInstance(host))) {
          ErrorLogger.report("missing-instance-error", "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.", "");
          break;
        } else {
          BinaryMessenger binaryMessenger = (BinaryMessenger) pigeonApiWebResourceRequest.binaryMessenger;
          String channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading";
          MessageCodec codec = pigeonApiWebResourceRequest.messageCodec();
          BasicMessageChannel channel = new BasicMessageChannel(binaryMessenger, channelName, codec, null);
          List list = CollectionsKt.listOf(host, webViewArg, requestArg);
          ReplyCallback callback = new ReplyCallback(27, api);
          channel.send(list, callback);
          break;
        }
      }
      case 2: {
        // Render 48x48 PNG icons for the given package names.
        MainActivity host = (MainActivity) this.host;
        List<String> packages = (List<String>) this.data;
        MethodChannel.Result result = (MethodChannel.Result) this.reply;
        Boolean bool = MainActivity.inFront;
        host.getClass();
        Map out = new HashMap();
        for (String pkg : packages) {
          Bitmap b = null;
          try {
            Drawable d = host.getPackageManager().getApplicationIcon(pkg);
            Intrinsics.checkNotNullExpressionValue(d, "getApplicationIcon(...)");
            // The icon is drawn scaled into a fixed 48x48 bitmap, whatever its own size.
            b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, 48, 48);
            d.draw(new Canvas(b));
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, s);
            out.put(pkg, s.toByteArray());
          } catch (Throwable t) {
            // A package whose icon fails is left out of the map. The finally block still recycles
            // any bitmap already made.
            if (b == null) continue;
          } finally {
            // The PNG bytes are already copied out, so the bitmap can be freed on every path.
            if (b != null) {
              b.recycle();
            }
          }
        }
        // The reply is handed to the UI thread, whichever thread the loop ran on.
        host.runOnUiThread(new TaskRunnable(3, result, out));
        break;
      }
      case 3: {
        // Cancel once and answer with null.
        Ref.BooleanRef done = (Ref.BooleanRef) this.host;
        CancellationSignal cancel = (CancellationSignal) this.data;
        MethodChannel.Result result = (MethodChannel.Result) this.reply;
        Boolean bool = MainActivity.inFront;
        // Only a run that finds the flag false cancels and replies, so a second run with the same
        // flag does nothing.
        if (!done.element) {
          done.element = true;
          cancel.cancel();
          result.success(null);
        }
        break;
      }
      case 4: {
        // Resume after boot, always finishing the pending broadcast.
        Context ctx = (Context) this.host;
        String action = (String) this.data;
        BroadcastReceiver.PendingResult pending = (BroadcastReceiver.PendingResult) this.reply;
        int INITIAL_VALUE = BootReceiver.INITIAL_VALUE;
        try {
          Intrinsics.checkNotNull(ctx);
          BootReceiver.resumeVpnOnBoot(ctx, action);
        } catch (Throwable t) {
          // If logging itself throws, the broadcast is finished before the error propagates, so it
          // is never left pending.
          try {
            Log.w("Sl2Boot", "resume failed: ".concat(t.getClass().getSimpleName()));
          } catch (Throwable inner) {
            pending.finish();
            throw inner;
          }
        }
        // Reached after a successful resume and after a logged failure.
        pending.finish();
        break;
      }
      case 5: {
        Function1 host = (Function1) this.host;
        Ref.BooleanRef ok = (Ref.BooleanRef) this.data;
        CountDownLatch latch = (CountDownLatch) this.reply;
        try {
          IndexedCallback task = new IndexedCallback(8, latch);
          // On success the latch is left to the submitted task.
          host.invoke(task);
          break;
        } catch (Throwable t) {
          ok.element = false;
          latch.countDown();
          break;
        }
      }
      case 6: {
        Context appContext = (Context) this.host;
        String snapshot = (String) this.data;
        MethodChannel.Result result = (MethodChannel.Result) this.reply;
        // Stays false when clearing throws, so the caller gets false instead of an error.
        boolean cleared = false;
        try {
          Intrinsics.checkNotNull(appContext);
          cleared = LastConnectionStore.clearBackupIfRetired(appContext, snapshot);
        } catch (Throwable t) {
          // answer false on failure
        }
        // The answer is posted to the main handler in both the success and the failure case.
        VpnState.mainHandler.post(new BackgroundTask(result, cleared, 5));
        break;
      }
      case 7: {
        MethodChannel.Result result = (MethodChannel.Result) this.host;
        ProbeResult r = (ProbeResult) this.data;
        String c = (String) this.reply;
        // The map holds seven entries. The code comes from the separate argument, not from the
        // probe result.
        Pair[] namedValueArr = new Pair[7];
        Object obj = r.ok;
        namedValueArr[0] = new Pair("ok", obj);
        Object obj2 = r.detail;
        namedValueArr[1] = new Pair("detail", obj2);
        namedValueArr[2] = new Pair("code", c);
        String str = r.egress;
        namedValueArr[3] = new Pair("egress", str);
        String str2 = r.probe;
        namedValueArr[4] = new Pair("probe", str2);
        Object obj3 = r.exitFault;
        namedValueArr[5] = new Pair("exitFault", obj3);
        String str3 = r.stage;
        namedValueArr[6] = new Pair("stage", str3);
        Map mapOf2 = MapsKt.mapOf(namedValueArr);
        result.success(mapOf2);
        break;
      }
      case 8: {
        MethodChannel.Result result = (MethodChannel.Result) this.host;
        Map parsed = (Map) this.data;
        String savedZone = (String) this.reply;
        String str4 = (String) parsed.get("zone");
        // A missing zone or egress is sent as an empty string. savedZone is passed through as
        // given.
        if (str4 == null) {
          str4 = "";
        }
        Pair namedValue20 = new Pair("zone", str4);
        String str5 = (String) parsed.get("egress");
        if (str5 == null) {
          str5 = "";
        }
        Map mapOf3 = MapsKt.mapOf(namedValue20, new Pair("egress", str5), new Pair("savedZone", savedZone));
        result.success(mapOf3);
        break;
      }
      // Handles every kind other than 0 to 8, including negative values.
      default: {
        MethodChannel.Result result = (MethodChannel.Result) this.host;
        Pair v = (Pair) this.data;
        String probeName = (String) this.reply;
        Pair[] namedValueArr3 = new Pair[3];
        Object obj = v.getFirst();
        namedValueArr3[0] = new Pair("ok", obj);
        Object obj2 = v.getSecond();
        namedValueArr3[1] = new Pair("detail", obj2);
        namedValueArr3[2] = new Pair("code", probeName);
        Map mapOf = MapsKt.mapOf(namedValueArr3);
        result.success(mapOf);
        break;
      }
    }
  }

  /**
   * Always builds kind 4; context, action and pending go into host, data and reply.
   */
  public CallbackTask(BootReceiver receiver, Context context, String action, BroadcastReceiver.PendingResult pending) {
    this.kind = 4;
    this.host = context;
    this.data = action;
    this.reply = pending;
  }
}
