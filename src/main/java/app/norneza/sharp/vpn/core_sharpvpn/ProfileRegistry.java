/*
 * Keeps one VpnProfile per server address, made on first request, and finds a profile by comparing
 * UUID text in a linear scan; a null UUID matches nothing.
 */
package app.norneza.sharp.vpn.core_sharpvpn;

import java.util.HashMap;
import java.util.Map;

public final class ProfileRegistry {
    public static final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized VpnProfile getProfile(String server) {
        return profiles.computeIfAbsent(server, VpnProfile::new);
    }

    static synchronized VpnProfile findByUuid(String uuid) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.getUuid().toString().equals(uuid)) return profile;
        }
        return null;
    }
}
