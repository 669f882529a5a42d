package app.logging;

/** Logger slot of NetworkProbe; it has no members of its own. */
public interface ProbeLogger {
}
