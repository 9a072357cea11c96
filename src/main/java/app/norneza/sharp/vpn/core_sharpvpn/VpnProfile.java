/*
 * Pairs a server address with a random UUID fixed when it is created.
 */
package app.norneza.sharp.vpn.core_sharpvpn;

import java.util.UUID;

public final class VpnProfile {
    private final UUID uuid = UUID.randomUUID();
    final String server;

    VpnProfile(String server) {
        this.server = server;
    }

    public UUID getUuid() {
        return uuid;
    }
}
