package app.vpn;

import java.util.ArrayList;

/**
 * Kind 0 reports a "connectRequested" event that carries the sender; any other kind treats from as
 * host and port.
 */
public final class ConnectRequestTask implements Runnable {
    public final int kind;
    public final String from;

    public ConnectRequestTask(String from, int kind) {
        this.kind = kind;
        this.from = from;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Nothing is reported when no screen channel is set; episode is always 0 here.
                A0.N_2 d = VpnState.eventSink;
                if (d != null) {
                    T0.b_2[] pairs = new T0.b_2[4];
                    pairs[0] = new T0.b_2("kind", "connectRequested");
                    pairs[1] = new T0.b_2("episode", 0L);
                    pairs[2] = new T0.b_2("detail", "");
                    pairs[3] = new T0.b_2("from", this.from);
                    d.R("event", U0.u_2.N(pairs), null);
                }
                return;
            }
            default: {
                // Routes traffic through the given address as an http proxy.
                String from = this.from;
                // Any failure while applying the proxy is dropped and nothing is reported.
                try {
                    ArrayList list = new ArrayList<>();
                    ArrayList list1 = new ArrayList<>();
                    String url = "http://" + from;
                    list.add(new S.a_2(url));
                    A0.D_2 config = new A0.D_2(list, list1, 16, false);
                    N.l_2.g();
                    S.b_2.a.l(config, new L.d_2(5), new captcha.HeadlessTask(7));
                } catch (Throwable ignored) {}
                return;
            }
        }
    }
}
