// Stand-in for the project's native Go core (the gomobile binding `slcore`, not served by any
// reachable registry). A tiny local proxy used for the captcha, auth-tunnel and hotspot proxies:
// SOCKS5 (no auth, CONNECT) and HTTP CONNECT on one port; a plain "GET /" gets a short text page.
package slcore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class LocalProxy implements Runnable {
    final ServerSocket server;
    /** Parked: the address is kept, new clients are turned away. */
    volatile boolean paused;
    private final Thread acceptor;

    LocalProxy(String ip) throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName(ip));
        acceptor = spawn(this, "sl2-proxy");
    }

    String addr() {
        String h = server.getInetAddress().getHostAddress();
        return (h.indexOf(':') >= 0 ? "[" + h + "]" : h) + ":" + server.getLocalPort();
    }

    /** Returns once the port no longer takes connections: the socket is let go when accept returns. */
    void close() {
        try {
            server.close();
            acceptor.join(2000);
        } catch (IOException | InterruptedException ignored) { }
    }

    static Thread spawn(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                if (paused) {
                    c.close();
                    continue;
                }
                spawn(() -> serve(c), "sl2-proxy-conn");
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void serve(Socket c) {
        try {
            c.setSoTimeout(15000);
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            int first = in.read();
            if (first == 5) {
                socks(c, in, out);
                return;
            }
            String[] req = readLine(in, first).split(" ");
            while (!readLine(in, -1).isEmpty()) {
                // request headers are not needed
            }
            if (req.length >= 2 && req[0].equals("CONNECT")) {
                InetSocketAddress a = Slcore.hostPort(req[1], 443);
                Socket up = a == null ? null : dial(a);
                if (up == null) {
                    reply(c, "502 Bad Gateway", "cannot reach " + req[1] + "\n");
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                pipe(c, up);
            } else if (req.length >= 2 && req[0].equals("GET") && req[1].startsWith("/")) {
                reply(c, "200 OK", "SOCKS5 / HTTP CONNECT proxy: " + addr() + "\n");
            } else {
                reply(c, "501 Not Implemented", "only CONNECT is supported\n");
            }
        } catch (IOException e) {
            quietClose(c);
        }
    }

    private void socks(Socket c, InputStream in, OutputStream out) throws IOException {
        int n = in.read();
        for (int i = 0; i < n; i++) in.read();
        out.write(new byte[]{5, 0});
        byte[] head = readN(in, 4);
        String host;
        if (head[3] == 1) {
            host = InetAddress.getByAddress(readN(in, 4)).getHostAddress();
        } else if (head[3] == 4) {
            host = InetAddress.getByAddress(readN(in, 16)).getHostAddress();
        } else if (head[3] == 3) {
            host = new String(readN(in, in.read() & 0xff), StandardCharsets.ISO_8859_1);
        } else {
            quietClose(c);
            return;
        }
        byte[] p = readN(in, 2);
        int port = ((p[0] & 0xff) << 8) | (p[1] & 0xff);
        Socket up = head[1] == 1 && port > 0 ? dial(InetSocketAddress.createUnresolved(host, port)) : null;
        out.write(new byte[]{5, (byte) (up != null ? 0 : head[1] == 1 ? 5 : 7), 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
        if (up == null) quietClose(c);
        else pipe(c, up);
    }

    private static Socket dial(InetSocketAddress a) {
        try {
            return Slcore.open(a, 5000);
        } catch (IOException e) {
            return null;
        }
    }

    private static void pipe(Socket a, Socket b) throws IOException {
        a.setSoTimeout(300000);
        b.setSoTimeout(300000);
        spawn(() -> copy(b, a), "sl2-proxy-pipe");
        copy(a, b);
    }

    private static void copy(Socket from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) { } finally {
            quietClose(from);
            quietClose(to);
        }
    }

    private static void reply(Socket c, String status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + b.length
                + "\r\nConnection: close\r\n\r\n";
        OutputStream out = c.getOutputStream();
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
        quietClose(c);
    }

    private static String readLine(InputStream in, int first) throws IOException {
        StringBuilder sb = new StringBuilder();
        int ch = first >= 0 ? first : in.read();
        while (ch >= 0 && ch != '\n' && sb.length() < 8192) {
            if (ch != '\r') sb.append((char) ch);
            ch = in.read();
        }
        return sb.toString();
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0; off < n; ) {
            int r = in.read(b, off, n - off);
            if (r < 0) throw new IOException("short read");
            off += r;
        }
        return b;
    }

    static void quietClose(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) { }
    }
}
