// Stand-in for the project's native Go core (the gomobile binding `slcore`, not served by any
// reachable registry). Callback that keeps the engine's own sockets out of the VPN.
package slcore;

public interface SocketProtector {
    boolean protect(long fd);
}
