/*
 * Handles six plugin commands in one executor. It branches on the command name, not the label, so
 * aliases still reach the right branch. Homes are kept in a per-player YAML file under the users
 * folder, named by UUID. Warps are kept in a shared warps.yml. Both are string lists of entries in
 * the form name:world:x;y;z, and a warp entry may carry a fourth :material part. Each branch
 * checks the sender, the permission, the argument count and the name, then loads the file, edits
 * the list and saves it. Warp changes are also applied to the static maps on CompassHome, which
 * the compass menu reads.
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
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class CompassCommands implements CommandExecutor {

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String lbl, String[] args) {
		if (cmd.getName().equalsIgnoreCase("sethome")) {
			if (!(sender instanceof Player)) {
				sender.sendMessage("Must be player!");
				return true;
			}
			if (!sender.hasPermission("compasshome.sethome")) {
				sender.sendMessage(ChatColor.RED + "No permission.");
				return true;
			}
			Player pl = (Player)sender;
			if (args.length != 1) {
				sender.sendMessage(ChatColor.RED + "Bad syntax, try /sethome <home name>");
				return true;
			}
			// Any character outside A-Z, a-z and 0-9 is rejected, which also keeps the colon and
			// semicolon separators out of stored entries.
			if (Pattern.compile("[^A-Za-z0-9]").matcher(args[0]).find()) {
				pl.sendMessage(ChatColor.RED + "Home name must be alphanumeric");
				return true;
			}
			// Files are keyed by UUID, and CompassListener renames older name-keyed files to this
			// form when a player joins.
			File dataF = new File(CompassHome.homesFolder, pl.getUniqueId().toString() + ".yml");
			FileConfiguration data = YamlConfiguration.loadConfiguration(dataF);
			List<?> objectList = data.getList("homes");
			List<String> homes = new ArrayList<String>();
			if (objectList != null) {
				// Every stored entry is copied as a string during the scan. The colon after the
				// name keeps a check for base from matching base2.
				for (Object obj : objectList) {
					homes.add(obj.toString());
					if (obj.toString().startsWith(args[0] + ":")) {
						pl.sendMessage(ChatColor.RED + "You already have a home with this name. Remove it first.");
						return true;
					}
				}
			}
			// Existing entries are counted, so with maximum-homes set to 3, a player who already
			// has three homes is refused unless they hold the unlimited permission.
			if (homes.size() >= CompassHome.config.getInt("maximum-homes") && !pl.hasPermission("compasshome.sethome.unlimited")) {
				sender.sendMessage(ChatColor.RED + "You can set up to " + CompassHome.config.getInt("maximum-homes") + " homes and you've reached this limit.");
				return true;
			}
			// The cast to int truncates toward zero, so x = -12.7 is stored as -12 and y = 64.9 as
			// 64.
			homes.add(args[0] + ":" + pl.getLocation().getWorld().getName() + ":" + (int)pl.getLocation().getX() + ";" + (int)pl.getLocation().getY() + ";" + (int)pl.getLocation().getZ());
			data.set("homes", homes);
			try {
				data.save(dataF);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				pl.sendMessage(ChatColor.RED + "Error saving your home.");
				return true;
			}
			pl.sendMessage(ChatColor.GREEN + "Home set.");
			return true;
		}
		else if (cmd.getName().equalsIgnoreCase("delhome")) {
			if (!(sender instanceof Player)) {
				sender.sendMessage("The console can't really have a home, can it?");
				return true;
			}
			if (!sender.hasPermission("compasshome.sethome")) {
				sender.sendMessage(ChatColor.RED + "No permission.");
				return true;
			}
			if (args.length != 1) {
				sender.sendMessage(ChatColor.RED + "Bad syntax, try /delhome <home name>");
				return true;
			}
			Player pl = (Player)sender;
			if (Pattern.compile("[^A-Za-z0-9]").matcher(args[0]).find()) {
				pl.sendMessage(ChatColor.RED + "Home name must be alphanumeric");
				return true;
			}
			File dataF = new File(CompassHome.homesFolder, pl.getUniqueId().toString() + ".yml");
			FileConfiguration data = YamlConfiguration.loadConfiguration(dataF);
			List<?> homes = data.getList("homes");
			if (homes != null) {
				boolean removed = false;
				// Every entry whose name prefix matches is removed, with one success message per
				// removal. The colon keeps a name like base2 from matching base.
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
			// This is reached whether or not a home was removed, so the file is rewritten even
			// when nothing changed.
			data.set("homes", homes);
			try {
				data.save(dataF);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				pl.sendMessage(ChatColor.RED + "Error saving your homes.");
			}
			return true;
		}
		else if (cmd.getName().equalsIgnoreCase("setwarp")) {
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
			Player pl = (Player)sender;
			File warpsF = new File(CompassHome.dataFolder, "warps.yml");
			// An empty warps.yml is created on first use. If creation fails, the command ends
			// before anything is recorded.
			if (!warpsF.exists()) {
				try {
					warpsF.createNewFile();
				}
				catch (IOException ioe) {
					pl.sendMessage(ChatColor.DARK_RED + "IOException: " + ChatColor.RED + "Check the console for details");
					ioe.printStackTrace();
					return true;
				}
			}
			FileConfiguration warpsC = YamlConfiguration.loadConfiguration(warpsF);
			List<String> warps = warpsC.getStringList("warps");
			if (warps == null) {
				warps = new ArrayList<String>();
			}
			Location loc = pl.getLocation();
			for (String warp : warps) {
				if (warp.startsWith(args[0] + ":")) {
					sender.sendMessage(ChatColor.RED + "A warp with this name already exists. Please remove it first.");
					return true;
				}
			}
			warps.add(args[0] + ":" + loc.getWorld().getName() + ":" + (int)loc.getX() + ";" + (int)loc.getY() + ";" + (int)loc.getZ());
			warpsC.set("warps", warps);
			// The player's exact location goes into the in-memory map before saving, so the warp
			// is selectable right away. No material is recorded here, so openInventory uses the
			// configured default. This entry lasts only until loadWarpsIntoMemory next clears the
			// maps and rereads the file.
			CompassHome.warps.put(args[0], loc);
			try {
				warpsC.save(warpsF);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				sender.sendMessage(ChatColor.DARK_RED + "IOException: " + ChatColor.RED + "Check the console for details. The warp will only be available until next restart");
				return true;
			}
			sender.sendMessage(ChatColor.GREEN + "Warp " + args[0] + " set successfully.");
			return true;
		}
		else if (cmd.getName().equalsIgnoreCase("delwarp")) {
			// Unlike setwarp, there is no player check here, so the console can delete warps.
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
				// The in-memory warp is dropped before the save is attempted, so it leaves the
				// menu even if writing the file fails.
				CompassHome.warps.remove(args[0]);
				data.save(dataF);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				sender.sendMessage(ChatColor.RED + "Error saving warps.");
			}
			return true;
		}
		else if (cmd.getName().equalsIgnoreCase("compass")) {
			if (!sender.hasPermission("compasshome.compass")) {
				sender.sendMessage(ChatColor.RED + "No permission");
				return true;
			}
			if (!(sender instanceof Player)) {
				sender.sendMessage("Must be player");
				return true;
			}
			CompassHome.openInventory((Player)sender);
			return true;
		}
		else if (cmd.getName().equalsIgnoreCase("warpitem")) {
			if (!sender.hasPermission("compasshome.setwarp")) {
				sender.sendMessage(ChatColor.RED + "No permission");
				return true;
			}
			// One to three arguments are accepted, but only the warp name and the optional
			// material are read.
			if (args.length < 1 || args.length > 3) { //can be console
				sender.sendMessage(ChatColor.RED + "Invalid arguments, try /warpitem <warp name> [material]");
				return true;
			}
			Material mat = null;
			if (args.length == 1 ) {
				if (!(sender instanceof Player)) {
					sender.sendMessage("You must specify a material if you're doing this from the console.");
					return true;
				}
				// With only a name given, the material comes from the item in the player's hand.
				// An empty hand gives AIR, which is rejected below.
				mat = ((Player)sender).getItemInHand().getType();
			}
			else {
				// The name is upper-cased before matching, so diamond becomes DIAMOND. An unknown
				// name gives null.
				mat = Material.getMaterial(args[1].toUpperCase());
			}
			if (mat == null) {
				sender.sendMessage(ChatColor.RED + "Unrecognized material.");
				return true;
			}
			if (mat == Material.AIR) {
				sender.sendMessage(ChatColor.RED + "The material can't be air, the warp won't show up!");
				return true;
			}
			File warpsYML = new File(CompassHome.dataFolder, "warps.yml");
			if (!warpsYML.exists()) {
				sender.sendMessage(ChatColor.RED + "There aren't any warps.");
				return true;
			}
			FileConfiguration warps = YamlConfiguration.loadConfiguration(warpsYML);
			List<String> warpsList = warps.getStringList("warps");
			Iterator<String> warpIt = warpsList.iterator();
			String newline = "";
			while (warpIt.hasNext()) {
				String warp = warpIt.next();
				if (warp.startsWith(args[0] + ":")) {
					// The limit of 4 keeps any existing material in split[3], which is then
					// dropped. For base:world:1;64;2 with stone, the new line is
					// base:world:1;64;2:STONE.
					String[] split = warp.split(":", 4);
					newline = split[0] + ":" + split[1] + ":" + split[2] + ":" + mat.toString();
					// Only the first matching entry is replaced. It is re-added at the end of the
					// list, so the warp moves to the last position.
					warpIt.remove();
					break;
				}
			}
			// An empty string here means the loop found no entry with this name.
			if (newline == "") {
				sender.sendMessage(ChatColor.RED + "Couldn't find the warp.");
				return true;
			}
			warpsList.add(newline);
			warps.set("warps", warpsList);
			try {
				warps.save(warpsYML);
				sender.sendMessage(ChatColor.GREEN + "Successfully set " + args[0] + "'s material to " + mat.toString().toLowerCase() + ".");
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				sender.sendMessage(ChatColor.DARK_RED + "IOException: " + ChatColor.RED + "Couldn't save the warp's material. Check the console for details.");
			}
			// The maps are reloaded from disk so that warpMaterials picks up the new material.
			// This also runs after a failed save, in which case the old file contents are loaded.
			CompassHome.loadWarpsIntoMemory();
			return true;
		}
		// This is reached only for a command name this executor does not handle. Returning false
		// makes Bukkit show the command's usage text.
		return false;
	}
}
