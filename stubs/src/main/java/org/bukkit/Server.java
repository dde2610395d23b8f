/* Stand-in for the Bukkit API: only what the plugin calls, so that it builds and runs here. */
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitTask;

public interface Server {
    /** The world of that name, or null when none is loaded. */
    World getWorld(String name);

    Inventory createInventory(Player owner, int size, String title);

    PluginManager getPluginManager();

    /** Runs the task after delay ticks (at least one), then every period ticks; once when period is 0 or less. */
    BukkitTask schedule(Runnable task, long delay, long period);
}
