package xyz.telvotra.app;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Android's part for the start program and the tests: the device's TUN interface. Robolectric has
 * no shadow for VpnService.Builder: the text forms of its address calls need Android's libcore, and
 * establish() needs the system, and detachFd() a real descriptor table. This one takes the settings and hands out a real file descriptor.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // As on a device: no interface for an app without the user's VPN consent.
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        ParcelFileDescriptor file = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        // Robolectric can't detach a raw descriptor; the number handed to the core is the file's.
        return new ParcelFileDescriptor(file) {
            @Override
            public int detachFd() {
                return getFd();
            }
        };
    }
}
