package app.rendavia;

import java.security.GeneralSecurityException;

// Builds an object from a value and its parameters; the type VpnChannelHandler.process reads its
// first captured value as.
public interface PrimitiveFactory {
    Object create(Object value, Object params) throws GeneralSecurityException;
}
