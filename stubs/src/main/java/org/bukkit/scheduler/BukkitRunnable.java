/* Stand-in for the Bukkit API: only what the plugin calls, so that it builds and runs here. */
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    /** Runs on the next tick. */
    public BukkitTask runTask(Plugin plugin) {
        return Bukkit.getServer().schedule(this, 0, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return Bukkit.getServer().schedule(this, delay, period);
    }
}
