package xyz.telvotra.app;

import android.net.Network;

import java.net.InetAddress;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Android's part for the start program and the tests: a network's name lookup and socket binding,
 * which need Android's libcore and have no Robolectric shadow. Lookups go to the machine's resolver;
 * binding a socket to the one network the JVM has is a no-op. The rest is Robolectric's.
 */
@Implements(Network.class)
public class ShadowDeviceNetwork extends org.robolectric.shadows.ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws Exception {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected void bindSocket(Socket socket) {
    }
}
