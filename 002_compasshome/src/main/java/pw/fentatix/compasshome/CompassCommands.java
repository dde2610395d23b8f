/*
 * Handles the sethome, delhome, setwarp, delwarp and compass commands, keeping homes and warps in
 * YAML files under folders that CompassHome.onEnable sets in its static fields, so commands only
 * work once the plugin is enabled. Homes live in one file per player name, under a "homes" list of
 * strings shaped name:x;y;z. Warps live in the shared warps.yml as name:world:x;y;z, and setwarp
 * and delwarp also update the in-memory CompassHome.warps map, which the compass menu reads. The
 * compass command only hands off to CompassHome.openInventory.
 */
package pw.fentatix.compasshome;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class CompassCommands implements CommandExecutor {
    public boolean 
    onCommand(CommandSender sender, Command cmd, String lbl, String[] args) { 
        // Branches on the registered command name without regard to case; every handled branch
        // returns true, even on error, so Bukkit never prints the usage text for these commands.
        if (cmd.getName().equalsIgnoreCase("sethome")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("Must be player!");
                return true;
            }
            if (!sender.hasPermission("compasshome.sethome")) {
                sender.sendMessage(ChatColor.RED + "No permission.");
                return true;
            }
            Player pl = (Player) sender;
            // Exactly one argument is accepted, so a name with spaces or a missing name is refused
            // here.
            if (args.length != 1) {
                sender.sendMessage(ChatColor.RED + "Bad syntax, try /sethome <home name>");
                return true;
            }
            // Any character outside ASCII letters and digits is rejected, which also keeps ':' and
            // ';' out of names so stored entries can be split back apart; "my:home" is refused.
            if (Pattern.compile("[^A-Za-z0-9]").matcher(args[0]).find()) {
                pl.sendMessage(ChatColor.RED + "Home name must be alphanumeric");
                return true;
            }
            // The file is keyed by the player's name, so each player's homes sit in
            // users/<name>.yml.
            File dataF = new File(CompassHome.homesFolder, pl.getName() + ".yml");
            // A player with no file yet gets an empty configuration, so getList returns null and
            // the list below starts empty.
            FileConfiguration data = YamlConfiguration.loadConfiguration(dataF);
            List<?> objectList = data.getList("homes");
            List<String> homes = new ArrayList<>();
            if (objectList != null) {
                for (Object obj : objectList) {
                    homes.add(obj.toString());
                    // Matching on the name plus ':' keeps "home" from clashing with "homes:..."
                    // but is case-sensitive, so "Home" and "home" can both exist.
                    if (obj.toString().startsWith(args[0] + ":")) {
                        pl.sendMessage(ChatColor.RED + "You already have a home with this name. Remove it first.");
                        return true;
                    }
                }
            }
            // The limit counts entries already stored; with maximum-homes 3 and three homes saved,
            // a fourth is refused unless the player has the unlimited permission.
            if (homes.size() >= CompassHome.config.getInt("maximum-homes")
                    && !pl.hasPermission("compasshome.sethome.unlimited")) {
                sender.sendMessage(ChatColor.RED + "You can set up to " 
                        + CompassHome.config.getInt("maximum-homes") + " homes and you've reached this limit.");
                return true;
            }

            /* Made it thru the gauntlet! */
            homes.add(args[0] + ":" + (int) pl.getLocation().getX() + ";" 
                    + (int) pl.getLocation().getY() + ";" + (int) pl.getLocation().getZ());

            // The new entry stores coordinates cast to int, which truncates toward zero (x = -12.7
            // becomes -12), and records no world, so the menu later places every home in the
            // player's current world. The whole list is written back, replacing the old one.
            data.set("homes", homes);
            try {
                // If saving fails, nothing is persisted and the player is told instead of getting
                // the success message.
                data.save(dataF);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                pl.sendMessage(ChatColor.RED + "Error saving your home.");
                return true;
            }
            pl.sendMessage(ChatColor.GREEN + "Home set.");
            return true;
        } else if (cmd.getName().equalsIgnoreCase("delhome")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("The console can't really have a home, can it?");
                return true;
            }
            // Deleting a home is guarded by the same compasshome.sethome permission as setting
            // one.
            if (!sender.hasPermission("compasshome.sethome")) {
                sender.sendMessage(ChatColor.RED + "No permission.");
                return true;
            }
            if (args.length != 1) {
                sender.sendMessage(ChatColor.RED + "Bad syntax, try /delhome <home name>");
                return true;
            }

            Player pl = (Player) sender;

            if (Pattern.compile("[^A-Za-z0-9]").matcher(args[0]).find()) {
                pl.sendMessage(ChatColor.RED + "Home name must be alphanumeric");
                return true;
            }

            File dataF = new File(CompassHome.homesFolder, pl.getName() + ".yml");
            FileConfiguration data = YamlConfiguration.loadConfiguration(dataF);
            // Raw list from the file; null when the player has no file or no "homes" key, in which
            // case no message is sent.
            List<?> homes = data.getList("homes");
            if (homes != null) {
                boolean removed = false;
                // Removal goes through the iterator so the list can shrink while being walked, and
                // every matching entry is removed, each with its own message.
                for (Iterator<?> iterator = homes.iterator(); iterator.hasNext();) {
                    if (iterator.next().toString().startsWith(args[0] + ":")) {
                        iterator.remove();
                        pl.sendMessage(ChatColor.GREEN + "Successfully removed home " + args[0] + ".");
                        removed = true;
                    }
                }

                if (!removed) {
                    pl.sendMessage(ChatColor.RED + "Couldn't find home " + args[0] + " to remove.");
                }
            }
            // The list is written back and saved whether or not anything was removed.
            data.set("homes", homes);
            try {
                data.save(dataF);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                pl.sendMessage(ChatColor.RED + "Error saving your homes.");
            }
            return true;
        } else if (cmd.getName().equalsIgnoreCase("setwarp")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("How am I supposed to get the console's location?");
                return true;
            }
            if (!sender.hasPermission("compasshome.setwarp")) {
                sender.sendMessage(ChatColor.RED + "No permission");
                return true;
            }
            if (args.length != 1) {
                sender.sendMessage(ChatColor.RED + "Bad syntax, try /setwarp <warp name>");
                return true;
            }

            if (Pattern.compile("[^A-Za-z0-9]").matcher(args[0]).find()) {
                sender.sendMessage(ChatColor.RED + "Warp name must be alphanumeric");
                return true;
            }

            Player pl = (Player) sender;

            // Unlike homes, warps are one file shared by all players.
            File warpsF = new File(CompassHome.dataFolder, "warps.yml");
            // Creates an empty warps.yml on first use; if that fails the warp is not added at all.
            if (!warpsF.exists()) {
                try {
                    warpsF.createNewFile();
                } catch (IOException ioe) {
                    pl.sendMessage(ChatColor.DARK_RED + "IOException: " + ChatColor.RED
                            + "Check the console for details");
                    ioe.printStackTrace();
                    return true;
                }
            }

            FileConfiguration warpsC = YamlConfiguration.loadConfiguration(warpsF);
            List<String> warps = warpsC.getStringList("warps");
            if (warps == null) {
                warps = new ArrayList<>();
            }

            /* Add this warp */
            Location loc = pl.getLocation();
            // Rejects a name already present with the same case-sensitive "name:" prefix test used
            // for homes.
            for (String warp : warps) {
                if (warp.startsWith(args[0] + ":")) {
                    sender.sendMessage(ChatColor.RED + "A warp with this name already exists. Please remove it first.");
                    return true;
                }
            }

            // Warps, unlike homes, record the world name, so CompassHome.onEnable can rebuild them
            // in the right world at startup.
            warps.add(args[0] + ":" + loc.getWorld().getName() + ":" + (int) loc.getX() 
                    + ";" + (int) loc.getY() + ";" + (int) loc.getZ());
            warpsC.set("warps", warps);
            // The live map is updated before saving, so a warp stays usable until restart even if
            // the save below fails, as the error message says.
            CompassHome.warps.put(args[0], loc);
            try {
                warpsC.save(warpsF);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                sender.sendMessage(ChatColor.DARK_RED + "IOException: " + ChatColor.RED
                        + "Check the console for details. The warp will only be available until next restart");
                return true;
            }
            sender.sendMessage(ChatColor.GREEN + "Warp " + args[0] + " set successfully.");
            return true;
        } else if (cmd.getName().equalsIgnoreCase("delwarp")) {
            // This branch has no player check, so the console can remove warps.
            if (!sender.hasPermission("compasshome.delwarp")) {
                sender.sendMessage(ChatColor.RED + "No permission.");
                return true;
            }
            if (args.length != 1) {
                sender.sendMessage(ChatColor.RED + "Bad syntax, try /delwarp <warp name>");
                return true;
            }

            if (Pattern.compile("[^A-Za-z0-9]").matcher(args[0]).find()) {
                sender.sendMessage(ChatColor.RED + "Warp name must be alphanumeric");
                return true;
            }

            File dataF = new File(CompassHome.dataFolder, "warps.yml");
            FileConfiguration data = YamlConfiguration.loadConfiguration(dataF);
            List<String> warps = data.getStringList("warps");
            if (warps != null) {
                boolean removed = false;
                for (Iterator<String> iterator = warps.iterator(); iterator.hasNext();) {
                    if (iterator.next().startsWith(args[0] + ":")) {
                        iterator.remove();
                        sender.sendMessage(ChatColor.GREEN + "Successfully removed warp " + args[0] + ".");
                        removed = true;
                    }
                }

                if (!removed) {
                    sender.sendMessage(ChatColor.RED + "Couldn't find warp " + args[0] + " to remove.");
                }
            }
            data.set("warps", warps);
            try {
                // The in-memory entry is dropped before the save, so the warp disappears from the
                // menu even when writing the file fails.
                CompassHome.warps.remove(args[0]);
                data.save(dataF);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                sender.sendMessage(ChatColor.RED + "Error saving warps.");
            }
            return true;
        } else if (cmd.getName().equalsIgnoreCase("compass")) {
            // Permission is checked before the sender type, so a console without the permission
            // gets the permission message.
            if (!sender.hasPermission("compasshome.compass")) {
                sender.sendMessage(ChatColor.RED + "No permission");
                return true;
            }
            if (!(sender instanceof Player)) {
                sender.sendMessage("Must be player");
                return true;
            }
            CompassHome.openInventory((Player) sender);
            return true;
        }
        // Unknown command names return false so Bukkit shows its usage message.
        return false;
    }
}
