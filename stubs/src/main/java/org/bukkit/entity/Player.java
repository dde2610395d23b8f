/* Stand-in for the Bukkit API: only what the plugin calls, so that it builds and runs here. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public interface Player extends CommandSender {
    String getName();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    /** What the player holds: an AIR stack when the hand is empty. */
    ItemStack getItemInHand();

    void openInventory(Inventory inventory);

    void closeInventory();

    void teleport(Location location);

    void setCompassTarget(Location location);
}
