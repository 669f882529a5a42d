package app.events;

/** Listener slot of NetworkProbe; it has no members of its own. */
public interface ProbeListener {
}
