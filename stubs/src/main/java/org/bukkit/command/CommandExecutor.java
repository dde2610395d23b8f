/* Stand-in for the Bukkit API: only what the plugin calls, so that it builds and runs here. */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
