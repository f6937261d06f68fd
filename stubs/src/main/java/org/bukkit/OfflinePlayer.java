// Stand-in for the Bukkit API: a player known by name, online or not, with the offline-mode UUID.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class OfflinePlayer {

    private final UUID uniqueId;

    public OfflinePlayer(String name) {
        uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() {
        return uniqueId;
    }
}
