/*
 * Runs one of nine jobs, chosen by kind when the task is built, and reads its three inputs from
 * host, data and reply with kind-specific casts in run. Kinds 0 and 1 forward a WebViewClient
 * callback to Dart over a BasicMessageChannel, but only when the client is registered in the
 * instance manager. Kind 2 renders app icons and answers on the UI thread, and kind 6 answers
 * through the main handler. Kinds 3, 7, 8 and the default answer a MethodChannel.Result directly,
 * kind 4 resumes after boot and ends the broadcast, and kind 5 runs a function guarded by a latch.
 */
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
import app.vpn.VkReply;
import app.vpn.VpnState;

/** Runnable whose work is chosen by {@code kind}. */
public final class CallbackTask implements Runnable {
  /**
   * Selects the branch in run: 0 to 8 each have a case, and any other value falls to the default
   * branch.
   */
  public final int kind;
  /**
   * The meaning and runtime type of host, data and reply depend on kind, and a mismatched type
   * throws ClassCastException when run casts it.
   */
  public final Object host;
  public final Object data;
  public final Object reply;

  /**
   * The caller must pair kind with arguments of the types that the matching case casts to.
   */
  public CallbackTask(Object host, Object data, Object reply, int kind) {
    this.kind = kind;
    this.host = host;
    this.data = data;
    this.reply = reply;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        // Forward onReceivedClientCertRequest to Dart.
        WebViewClientHost host = (WebViewClientHost) this.host;
        WebView viewArg = (WebView) this.data;
        ClientCertRequest requestArg = (ClientCertRequest) this.reply;
        PlatformViewFactory factory = host.registrar;
        CallbackDispatcher api = new CallbackDispatcher(2);
        // Dereferencing factory here makes a null registrar fail before any channel is built.
        factory.getClass();
        Intrinsics.checkNotNullParameter(viewArg, "viewArg");
        Intrinsics.checkNotNullParameter(requestArg, "requestArg");
        ProxyApiContext registrar = factory.pigeonRegistrar;
        registrar.getClass();
        InstanceManager instanceManager = registrar.instanceManager;
        // An unregistered client is only reported, so nothing is sent to Dart for this callback.
        if (!(instanceManager.containsInstance(host))) {
          ErrorLogger.report("missing-instance-error", "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.", "");
          break;
        } else {
          BinaryMessenger binaryMessenger = registrar.binaryMessenger;
          String channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest";
          MessageCodec codec = registrar.messageCodec();
          BasicMessageChannel channel = new BasicMessageChannel(binaryMessenger, channelName, codec, null);
          // The message is a three-element list: the client instance, then the view, then the
          // request.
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
        PlatformViewFactory factory = host.registrar;
        CallbackDispatcher api = new CallbackDispatcher(2);
        factory.getClass();
        Intrinsics.checkNotNullParameter(webViewArg, "webViewArg");
        Intrinsics.checkNotNullParameter(requestArg, "requestArg");
        ProxyApiContext registrar = factory.pigeonRegistrar;
        registrar.getClass();
        InstanceManager instanceManager = registrar.instanceManager;
        if (!(instanceManager.containsInstance(host))) {
          ErrorLogger.report("missing-instance-error", "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.", "");
          break;
        } else {
          BinaryMessenger binaryMessenger = registrar.binaryMessenger;
          String channelName = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading";
          MessageCodec codec = registrar.messageCodec();
          BasicMessageChannel channel = new BasicMessageChannel(binaryMessenger, channelName, codec, null);
          List list = CollectionsKt.listOf(host, webViewArg, requestArg);
          ReplyCallback callback = new ReplyCallback(27, api);
          channel.send(list, callback);
          break;
        }
      }
      // For example, a list of two packages where only one is installed yields a map with a single
      // entry.
      case 2: {
        // Render 48x48 PNG icons for the given package names.
        MainActivity host = (MainActivity) this.host;
        List<String> packages = (List<String>) this.data;
        MethodChannel.Result result = (MethodChannel.Result) this.reply;
        host.getClass();
        Map icons = new HashMap();
        // Each package is handled on its own, so one failing lookup or draw does not stop the
        // others.
        for (String pkg : packages) {
          Bitmap bitmap = null;
          try {
            Drawable icon = host.getPackageManager().getApplicationIcon(pkg);
            Intrinsics.checkNotNullExpressionValue(icon, "getApplicationIcon(...)");
            // A fixed 48x48 ARGB_8888 target, and setBounds scales the drawable to fill it
            // whatever its intrinsic size.
            bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, 48, 48);
            icon.draw(new Canvas(bitmap));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            // The entry is put only after compression succeeds, so a package that throws earlier
            // gets no key in the map.
            icons.put(pkg, png.toByteArray());
          } catch (Throwable t) {
            if (bitmap == null) continue;
          } finally {
            // Recycling in finally frees the bitmap's pixel memory whether encoding succeeded or
            // threw.
            if (bitmap != null) {
              bitmap.recycle();
            }
          }
        }
        // The map, which is empty when the list was empty or every lookup failed, is passed with
        // result to a task run on the UI thread.
        host.runOnUiThread(new TaskRunnable(3, result, icons));
        break;
      }
      case 3: {
        // Cancel once and answer with null.
        Ref.BooleanRef done = (Ref.BooleanRef) this.host;
        CancellationSignal cancel = (CancellationSignal) this.data;
        MethodChannel.Result result = (MethodChannel.Result) this.reply;
        // The shared flag makes the cancel and the null reply happen at most once, because a
        // MethodChannel.Result may be answered only once.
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
        // Any failure in resuming is logged by its exception class name rather than rethrown, so
        // the broadcast still completes.
        try {
          Intrinsics.checkNotNull(ctx);
          BootReceiver.resumeVpnOnBoot(ctx, action);
        } catch (Throwable t) {
          try {
            Log.w("Sl2Boot", "resume failed: ".concat(t.getClass().getSimpleName()));
          } catch (Throwable inner) {
            // If even logging throws, the pending broadcast is finished before the error
            // propagates, so it is never left open.
            pending.finish();
            throw inner;
          }
        }
        // Reached after success or a logged failure, and it ends the asynchronous broadcast
        // started by the receiver.
        pending.finish();
        break;
      }
      case 5: {
        Function1 host = (Function1) this.host;
        Ref.BooleanRef ok = (Ref.BooleanRef) this.data;
        CountDownLatch latch = (CountDownLatch) this.reply;
        try {
          // The callback is given the latch. If invoking the function throws, the catch clears ok
          // and counts the latch down, so any thread awaiting it is released.
          IndexedCallback task = new IndexedCallback(8, latch);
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
        // Stays false when the store call throws, so a failure is answered the same way as a
        // backup that was not cleared.
        boolean cleared = false;
        try {
          Intrinsics.checkNotNull(appContext);
          cleared = LastConnectionStore.clearBackupIfRetired(appContext, snapshot);
        } catch (Throwable t) {
          // answer false on failure
        }
        // The answer is handed to the main-thread handler rather than sent from this thread.
        VpnState.mainHandler.post(new BackgroundTask(result, cleared, 5));
        break;
      }
      case 7: {
        MethodChannel.Result result = (MethodChannel.Result) this.host;
        VkReply probeResult = (VkReply) this.data;
        String errorCode = (String) this.reply;
        // The seven keys are ok, detail, code, egress, probe, exitFault and stage. code comes from
        // the reply argument, not from the probe result.
        Pair[] entries = new Pair[7];
        Object ok = probeResult.ok;
        entries[0] = new Pair("ok", ok);
        Object detail = probeResult.detail;
        entries[1] = new Pair("detail", detail);
        entries[2] = new Pair("code", errorCode);
        String egress = probeResult.egress;
        entries[3] = new Pair("egress", egress);
        String probe = probeResult.probe;
        entries[4] = new Pair("probe", probe);
        Object exitFault = probeResult.exitFault;
        entries[5] = new Pair("exitFault", exitFault);
        String stage = probeResult.stage;
        entries[6] = new Pair("stage", stage);
        // Kotlin's mapOf keeps the entries in insertion order.
        Map map = MapsKt.mapOf(entries);
        result.success(map);
        break;
      }
      case 8: {
        MethodChannel.Result result = (MethodChannel.Result) this.host;
        Map parsed = (Map) this.data;
        String savedZone = (String) this.reply;
        String zone = (String) parsed.get("zone");
        // Missing or null zone and egress become empty strings, but savedZone is passed through as
        // given, even when it is null.
        if (zone == null) {
          zone = "";
        }
        Pair zonePair = new Pair("zone", zone);
        String egress = (String) parsed.get("egress");
        if (egress == null) {
          egress = "";
        }
        // For example, parsed {egress: "a"} with savedZone null gives {zone: "", egress: "a",
        // savedZone: null}.
        Map map = MapsKt.mapOf(zonePair, new Pair("egress", egress), new Pair("savedZone", savedZone));
        result.success(map);
        break;
      }
      // Reached for any kind other than 0 to 8. data must be a Pair whose first value becomes ok
      // and whose second becomes detail.
      default: {
        MethodChannel.Result result = (MethodChannel.Result) this.host;
        Pair outcome = (Pair) this.data;
        String errorCode = (String) this.reply;
        Pair[] entries = new Pair[3];
        Object ok = outcome.getFirst();
        entries[0] = new Pair("ok", ok);
        Object detail = outcome.getSecond();
        entries[1] = new Pair("detail", detail);
        entries[2] = new Pair("code", errorCode);
        Map map = MapsKt.mapOf(entries);
        result.success(map);
        break;
      }
    }
  }

  /**
   * Fixes kind at 4 for the boot-resume branch. The receiver argument is not stored.
   */
  public CallbackTask(BootReceiver receiver, Context context, String action, BroadcastReceiver.PendingResult pending) {
    this.kind = 4;
    this.host = context;
    this.data = action;
    this.reply = pending;
  }
}
