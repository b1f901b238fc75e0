// Stand-in for the Bukkit API type org.bukkit.entity.HumanEntity (stubs/): only the members AlphaAC calls, plus the
// state behind them (name, game mode, inventory, ender chest, open inventory).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandInServer;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(this, InventoryType.ENDER_CHEST, 27, "Ender Chest");
    /** What is open when nothing else is: the player's own inventory over its crafting grid. */
    private final InventoryView defaultView = new InventoryView(new Inventory(this, InventoryType.CRAFTING, 5, "Crafting"), this);
    private volatile InventoryView openView = defaultView;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile long lastSwing;

    protected HumanEntity(EntityType type, Location location, UUID uniqueId, String name) {
        super(type, location, uniqueId);
        this.name = name;
        attributes.put(Attribute.GENERIC_MOVEMENT_SPEED, new AttributeInstance(0.1));
        attributes.put(Attribute.GENERIC_ATTACK_SPEED, new AttributeInstance(4.0));
    }

    public String getName() { return name; }
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    public GameMode getGameMode() { return gameMode; }

    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    public InventoryView getOpenInventory() { return openView; }

    /**
     * Opens inv over the player's own (closing what was open), fires InventoryOpenEvent and, unless it was cancelled,
     * prints {@code [NAME opens "TITLE"]} and one line per non-empty slot: {@code   SLOT MATERIAL "display name" | lore | lore}.
     */
    public InventoryView openInventory(Inventory inv) {
        if (openView != defaultView) closeInventory();
        InventoryView view = new InventoryView(inv, this);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        openView = view;
        StandInServer.print("[" + name + " opens \"" + inv.getTitle() + "\"]");
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null) continue;
            StringBuilder line = new StringBuilder("  " + slot + " " + item.getType());
            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            if (meta != null && meta.getDisplayName() != null) line.append(" \"").append(meta.getDisplayName()).append('"');
            List<String> lore = meta != null ? meta.getLore() : null;
            if (lore != null) for (String l : lore) line.append(" | ").append(l);
            StandInServer.print(line.toString());
        }
        return view;
    }

    /** Closes the open inventory (InventoryCloseEvent), going back to the player's own. */
    public void closeInventory() {
        InventoryView view = openView;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) openView = defaultView;
    }

    /** Swings the main hand (an arm swing or attack), which restarts the attack cooldown. */
    public void swingMainHand() {
        lastSwing = System.currentTimeMillis();
    }

    /** How far the attack has recharged since the last swing, 0 to 1 (ticks at 20 a second). */
    public float getAttackCooldown() {
        double ticks = (System.currentTimeMillis() - lastSwing) / 50.0;
        double period = 20.0 / getAttribute(Attribute.GENERIC_ATTACK_SPEED).getValue();
        return (float) Math.max(0, Math.min(1, (ticks + 0.5) / period));
    }

    /** Nothing in the stand-in raises a shield. */
    public boolean isBlocking() {
        return false;
    }

    /** The stand-in has no beds to sleep in. */
    public boolean isSleeping() {
        return false;
    }
}
