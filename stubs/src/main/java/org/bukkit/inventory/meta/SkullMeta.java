// Stand-in for the Bukkit API type org.bukkit.inventory.meta.SkullMeta (stubs/): only the members AlphaAC calls.
package org.bukkit.inventory.meta;

import java.util.Objects;
import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owningPlayer;

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owningPlayer = owner;
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(owningPlayer, ((SkullMeta) o).owningPlayer);
    }
}
