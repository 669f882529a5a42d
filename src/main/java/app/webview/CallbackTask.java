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

import app.bridge.ChannelSender;
import app.channel.MethodResult;
import app.collections.CapacityKt;
import app.collections.ListUtils;
import app.errors.ErrorLogger;
import app.lambdas.IndexedCallback;
import app.messaging.ChannelCodec;
import app.messaging.ChannelMessenger;
import app.reply.ReplyCallback;
import app.runtime.BooleanTask;
import app.runtime.NullChecks;
import app.tasks.CrashReporter;
import app.tuple.NamedValue;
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
        WebViewClientApi pigeonRegistrar = host.registrar;
        CallbackDispatcher api = new CallbackDispatcher(2);
        // Throws NullPointerException here if the registrar is null.
        pigeonRegistrar.getClass();
        NullChecks.checkParameter(viewArg, "viewArg");
        NullChecks.checkParameter(requestArg, "requestArg");
        BootstrapRunner pigeonApiClientCertRequest = pigeonRegistrar.pigeonRegistrar;
        pigeonApiClientCertRequest.getClass();
        PigeonInstanceManager instanceManager = (PigeonInstanceManager) pigeonApiClientCertRequest.instanceManager;
        // If the client is not registered, the failure is reported and nothing is sent.
        if (!(instanceManager.containsInstance(host))) {
          ErrorLogger.report("missing-instance-error", "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.", "");
          break;
        } else {
          ChannelMessenger binaryMessenger = (ChannelMessenger) pigeonApiClientCertRequest.binaryMessenger;
          String channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest";
          ChannelCodec codec = pigeonApiClientCertRequest.getCodec();
          ChannelSender channel = new ChannelSender(binaryMessenger, channelName, codec, null);
          // The receiving side of this channel expects the arguments in this order.
          List list = ListUtils.listOf(host, viewArg, requestArg);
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
        WebViewClientApi pigeonRegistrar = host.registrar;
        CallbackDispatcher api = new CallbackDispatcher(2);
        pigeonRegistrar.getClass();
        NullChecks.checkParameter(webViewArg, "webViewArg");
        NullChecks.checkParameter(requestArg, "requestArg");
        BootstrapRunner pigeonApiWebResourceRequest = pigeonRegistrar.pigeonRegistrar;
        pigeonApiWebResourceRequest.getClass();
        PigeonInstanceManager instanceManager = (PigeonInstanceManager) pigeonApiWebResourceRequest.instanceManager;
        // If the client is not registered, the failure is reported and nothing is sent.
        if (!(instanceManager.containsInstance(host))) {
          ErrorLogger.report("missing-instance-error", "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.", "");
          break;
        } else {
          ChannelMessenger binaryMessenger = (ChannelMessenger) pigeonApiWebResourceRequest.binaryMessenger;
          String channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading";
          ChannelCodec codec = pigeonApiWebResourceRequest.getCodec();
          ChannelSender channel = new ChannelSender(binaryMessenger, channelName, codec, null);
          List list = ListUtils.listOf(host, webViewArg, requestArg);
          ReplyCallback callback = new ReplyCallback(27, api);
          channel.send(list, callback);
          break;
        }
      }
      case 2: {
        // Render 48x48 PNG icons for the given package names.
        MainActivity host = (MainActivity) this.host;
        List<String> packages = (List<String>) this.data;
        MethodResult result = (MethodResult) this.reply;
        Boolean bool = MainActivity.resumed;
        host.getClass();
        Map out = new HashMap();
        for (String pkg : packages) {
          Bitmap b = null;
          try {
            Drawable d = host.getPackageManager().getApplicationIcon(pkg);
            NullChecks.checkResult(d, "getApplicationIcon(...)");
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
        BooleanTask done = (BooleanTask) this.host;
        CancellationSignal cancel = (CancellationSignal) this.data;
        MethodResult result = (MethodResult) this.reply;
        Boolean bool = MainActivity.resumed;
        // Only a run that finds the flag false cancels and replies, so a second run with the same
        // flag does nothing.
        if (!done.value) {
          done.value = true;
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
          NullChecks.checkValue(ctx);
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
        CrashReporter host = (CrashReporter) this.host;
        BooleanTask ok = (BooleanTask) this.data;
        CountDownLatch latch = (CountDownLatch) this.reply;
        try {
          IndexedCallback task = new IndexedCallback(8, latch);
          // On success the latch is left to the submitted task.
          host.execute(task);
          break;
        } catch (Throwable t) {
          ok.value = false;
          latch.countDown();
          break;
        }
      }
      case 6: {
        Context appContext = (Context) this.host;
        String snapshot = (String) this.data;
        MethodResult result = (MethodResult) this.reply;
        // Stays false when clearing throws, so the caller gets false instead of an error.
        boolean cleared = false;
        try {
          NullChecks.checkValue(appContext);
          cleared = LastConnectionStore.clearBackupIfRetired(appContext, snapshot);
        } catch (Throwable t) {
          // answer false on failure
        }
        // The answer is posted to the main handler in both the success and the failure case.
        VpnState.mainHandler.post(new BackgroundTask(result, cleared, 5));
        break;
      }
      case 7: {
        MethodResult result = (MethodResult) this.host;
        ProbeResult r = (ProbeResult) this.data;
        String c = (String) this.reply;
        // The map holds seven entries. The code comes from the separate argument, not from the
        // probe result.
        NamedValue[] namedValueArr = new NamedValue[7];
        Object obj = r.ok;
        namedValueArr[0] = new NamedValue("ok", obj);
        Object obj2 = r.detail;
        namedValueArr[1] = new NamedValue("detail", obj2);
        namedValueArr[2] = new NamedValue("code", c);
        String str = r.egress;
        namedValueArr[3] = new NamedValue("egress", str);
        String str2 = r.probe;
        namedValueArr[4] = new NamedValue("probe", str2);
        Object obj3 = r.exitFault;
        namedValueArr[5] = new NamedValue("exitFault", obj3);
        String str3 = r.stage;
        namedValueArr[6] = new NamedValue("stage", str3);
        Map mapOf2 = CapacityKt.mapOf(namedValueArr);
        result.success(mapOf2);
        break;
      }
      case 8: {
        MethodResult result = (MethodResult) this.host;
        Map parsed = (Map) this.data;
        String savedZone = (String) this.reply;
        String str4 = (String) parsed.get("zone");
        // A missing zone or egress is sent as an empty string. savedZone is passed through as
        // given.
        if (str4 == null) {
          str4 = "";
        }
        NamedValue namedValue20 = new NamedValue("zone", str4);
        String str5 = (String) parsed.get("egress");
        if (str5 == null) {
          str5 = "";
        }
        Map mapOf3 = CapacityKt.mapOf(namedValue20, new NamedValue("egress", str5), new NamedValue("savedZone", savedZone));
        result.success(mapOf3);
        break;
      }
      // Handles every kind other than 0 to 8, including negative values.
      default: {
        MethodResult result = (MethodResult) this.host;
        NamedValue v = (NamedValue) this.data;
        String probeName = (String) this.reply;
        NamedValue[] namedValueArr3 = new NamedValue[3];
        Object obj = v.first;
        namedValueArr3[0] = new NamedValue("ok", obj);
        Object obj2 = v.second;
        namedValueArr3[1] = new NamedValue("detail", obj2);
        namedValueArr3[2] = new NamedValue("code", probeName);
        Map mapOf = CapacityKt.mapOf(namedValueArr3);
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
