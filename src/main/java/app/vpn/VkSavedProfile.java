/*
 * Holds a saved call profile as an immutable value of ten fields. The constructor rejects null for
 * every String field except serverId, and apps and serverId may be null. withRouting copies a
 * profile with only its routing replaced, while equals, hashCode and toString cover all ten
 * fields.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

/** Сохранённый профиль звонка: ссылка, точка данных, PSK, keyId и настройки маршрутизации. */
public final class VkSavedProfile {
    public final String link;
    public final String dataEndpoint;
    public final String psk;
    public final String keyId;
    public final String name;
    public final String routing;
    public final AppSplit apps;
    public final String serverId;
    public final long writtenAt;
    public final String zone;

    public VkSavedProfile(
            String link,
            String dataEndpoint,
            String psk,
            String keyId,
            String name,
            String routing,
            AppSplit apps,
            String serverId,
            long writtenAt,
            String zone
    ) {
        // These checks run before any field is assigned and throw with the offending parameter's
        // name.
        Intrinsics.checkNotNullParameter(link, "link");
        Intrinsics.checkNotNullParameter(dataEndpoint, "dataEndpoint");
        Intrinsics.checkNotNullParameter(psk, "psk");
        Intrinsics.checkNotNullParameter(keyId, "keyId");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(routing, "routing");
        Intrinsics.checkNotNullParameter(zone, "zone");
        this.link = link;
        this.dataEndpoint = dataEndpoint;
        this.psk = psk;
        this.keyId = keyId;
        this.name = name;
        this.routing = routing;
        this.apps = apps;
        this.serverId = serverId;
        this.writtenAt = writtenAt;
        this.zone = zone;
    }

    /**
     * Returns a new profile equal to the given one except for routing. The new routing must be
     * non-null, since the constructor checks it.
     */
    public static VkSavedProfile withRouting(VkSavedProfile profile, String routing) {
        String link = profile.link;
        String dataEndpoint = profile.dataEndpoint;
        String psk = profile.psk;
        String keyId = profile.keyId;
        String name = profile.name;
        AppSplit apps = profile.apps;
        String serverId = profile.serverId;
        long writtenAt = profile.writtenAt;
        String zone = profile.zone;
        // Repeats the constructor's checks; for a profile built by that constructor they cannot
        // fail, because the fields are final and were checked then.
        Intrinsics.checkNotNullParameter(link, "link");
        Intrinsics.checkNotNullParameter(dataEndpoint, "dataEndpoint");
        Intrinsics.checkNotNullParameter(psk, "psk");
        Intrinsics.checkNotNullParameter(keyId, "keyId");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(zone, "zone");
        return new VkSavedProfile(link, dataEndpoint, psk, keyId, name, routing, apps, serverId, writtenAt, zone);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VkSavedProfile)) {
            return false;
        }
        VkSavedProfile profile = (VkSavedProfile) other;
        if (!Intrinsics.areEqual(link, profile.link)) {
            return false;
        }
        if (!Intrinsics.areEqual(dataEndpoint, profile.dataEndpoint)) {
            return false;
        }
        if (!Intrinsics.areEqual(psk, profile.psk)) {
            return false;
        }
        if (!Intrinsics.areEqual(keyId, profile.keyId)) {
            return false;
        }
        if (!Intrinsics.areEqual(name, profile.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(routing, profile.routing)) {
            return false;
        }
        if (!Intrinsics.areEqual(apps, profile.apps)) {
            return false;
        }
        if (!Intrinsics.areEqual(serverId, profile.serverId)) {
            return false;
        }
        // writtenAt is a primitive long, so it is compared with != rather than through areEqual.
        if (writtenAt != profile.writtenAt) {
            return false;
        }
        if (!Intrinsics.areEqual(zone, profile.zone)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Same field order and multiplier 31 as equals. Non-null fields are hashed directly, and
        // only apps and serverId fall back to 0 when null.
        int hash = link.hashCode() * 31;
        hash = (dataEndpoint.hashCode() + hash) * 31;
        hash = (psk.hashCode() + hash) * 31;
        hash = (keyId.hashCode() + hash) * 31;
        hash = (name.hashCode() + hash) * 31;
        hash = (routing.hashCode() + hash) * 31;
        hash = ((apps == null ? 0 : apps.hashCode()) + hash) * 31;
        hash = ((serverId == null ? 0 : serverId.hashCode()) + hash) * 31;
        hash = (Long.hashCode(writtenAt) + hash) * 31;
        return zone.hashCode() + hash;
    }

    @Override
    public final String toString() {
        // Lists all ten fields in declaration order.
        return "VkSaved(link=" + link + ", dataEndpoint=" + dataEndpoint + ", psk=" + psk + ", keyId=" + keyId + ", name=" + name + ", routing=" + routing + ", apps=" + apps + ", serverId=" + serverId + ", writtenAt=" + writtenAt + ", zone=" + zone + ")";
    }
}
