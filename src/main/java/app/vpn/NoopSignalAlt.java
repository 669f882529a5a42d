package app.vpn;

// Implementation without any members of its own.
public final class NoopSignalAlt implements kotlin.Function {
}
