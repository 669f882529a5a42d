// Stand-in for the project's native Go core (the gomobile binding `slcore`, not served by any
// reachable registry). Receives the engine's log lines.
package slcore;

public interface LogSink {
    void writeLog(String line);
}
