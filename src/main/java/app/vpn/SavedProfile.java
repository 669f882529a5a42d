/*
 * Holds one saved connection profile as an immutable value compared field by field. Only serverId
 * must be non-null. link, routing, apps and preferName may be null, and equals, hashCode and
 * toString each handle those nulls.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

/** Сохранённый профиль подключения. */
public final class SavedProfile {
    public final String link;
    public final String routing;
    public final AppSplit apps;
    public final String serverId;
    public final String preferName;

    public SavedProfile(String link, String routing, AppSplit apps, String serverId, String preferName) {
        Intrinsics.checkNotNullParameter(serverId, "serverId");
        this.link = link;
        this.routing = routing;
        this.apps = apps;
        this.serverId = serverId;
        this.preferName = preferName;
    }

    /**
     * Profiles are equal only when all five fields match, compared null-safely with
     * Intrinsics.areEqual.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SavedProfile)) {
            return false;
        }
        SavedProfile profile = (SavedProfile) other;
        if (!Intrinsics.areEqual(link, profile.link)) {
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
        if (!Intrinsics.areEqual(preferName, profile.preferName)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31, using 0 for null. serverId is
        // hashed directly because the constructor rejects null for it.
        int hash = (link == null ? 0 : link.hashCode()) * 31;
        hash = ((routing == null ? 0 : routing.hashCode()) + hash) * 31;
        hash = ((apps == null ? 0 : apps.hashCode()) + hash) * 31;
        hash = (serverId.hashCode() + hash) * 31;
        return (preferName == null ? 0 : preferName.hashCode()) + hash;
    }

    @Override
    public final String toString() {
        return "Saved(link=" + link + ", routing=" + routing + ", apps=" + apps + ", serverId=" + serverId + ", preferName=" + preferName + ")";
    }
}
