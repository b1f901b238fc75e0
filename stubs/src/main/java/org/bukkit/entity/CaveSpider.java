// Stand-in for the Bukkit API type org.bukkit.entity.CaveSpider (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class CaveSpider extends Spider {
    public CaveSpider(EntityType type, Location location) {
        super(type, location);
    }
}
