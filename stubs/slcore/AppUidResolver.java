// Stand-in for the project's native Go core (the gomobile binding `slcore`, not served by any
// reachable registry). Callback the engine asks which app owns a connection, for per-app routing.
package slcore;

public interface AppUidResolver {
    /** Uid owning the connection (protocol 6 = TCP, 17 = UDP), or -1 when unknown. */
    long ownerUid(long protocol, String srcIP, long srcPort, String dstIP, long dstPort);

    /** Uid of the installed package, or -1. */
    long uidForPackage(String pkg);
}
