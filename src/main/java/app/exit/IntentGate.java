/*
 * Guards intents with a per-install secret. getGateKey returns the stored token, or creates,
 * stores and returns a new one. isGateOpen compares that token with the intent's GATE extra.
 */
package app.exit;

import app.webview.CallbackDispatcher;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.SecureRandom;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

import xyz.telvotra.app.MainActivity;

// Checks launch intents against a random gate token that is created once and kept in shared preferences.
public final class IntentGate {
    public static final IntentGate INSTANCE = new IntentGate();

    public final boolean isGateOpen(MainActivity activity, Intent intent) {
        String gateKey = getGateKey(activity);
        String token = intent != null ? intent.getStringExtra("xyz.telvotra.app.GATE") : null;
        // A null intent or a missing extra means the gate is closed. MessageDigest.isEqual
        // compares the UTF-8 bytes without stopping at the first difference.
        return token != null && MessageDigest.isEqual(gateKey.getBytes(Charsets.UTF_8), token.getBytes(Charsets.UTF_8));
    }

    /**
     * Synchronized, so two concurrent first calls cannot each create and store a different key.
     */
    public final synchronized String getGateKey(Context context) {
        String newKey;
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("sl_intent_gate", Context.MODE_PRIVATE);
        String stored = sharedPreferences.getString("k", null);
        // A stored value shorter than 32 characters is treated as unusable and replaced.
        if (stored != null && stored.length() >= 32) {
            return stored;
        }
        // no usable token stored yet: build a new one from 16 random bytes
        byte[] randomBytes = new byte[16];
        new SecureRandom().nextBytes(randomBytes);
        // Each byte is rendered by CallbackDispatcher(4) and joined with no separator; a limit of
        // -1 means nothing is truncated.
        newKey = ArraysKt.joinToString(randomBytes, "", "", "", -1, "...", new CallbackDispatcher(4));
        // commit writes synchronously, so the key is persisted before it is returned.
        sharedPreferences.edit().putString("k", newKey).commit();
        return newKey;
    }
}
