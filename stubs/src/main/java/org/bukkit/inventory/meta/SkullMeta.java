// Stand-in for the Bukkit API: the meta of a player head; setting its owner always succeeds.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {

    public boolean setOwningPlayer(OfflinePlayer owningPlayer) {
        return true;
    }
}
