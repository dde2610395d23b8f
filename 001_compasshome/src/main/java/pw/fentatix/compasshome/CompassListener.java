/*
 * Handles three player events. On join, it moves a homes file named after the player to the
 * UUID-named file the commands use. A right-click while holding a compass opens the CompassHome
 * menu. A click in that menu points the compass at the chosen home or warp, or teleports the
 * player there. Warps are looked up in CompassHome.warps, and homes come from playerHomes, which
 * openInventory fills just before it shows the menu.
 */
package pw.fentatix.compasshome;

import java.io.File;
import java.util.HashMap;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class CompassListener implements Listener {
	/**
	 * Maps each player name to that player's parsed homes, keyed by home name with Location
	 * values. The inner map is raw-typed, so lookups cast the result.
	 */
	public static HashMap<String, HashMap> playerHomes = new HashMap<String, HashMap>();
	
	@EventHandler
	public void convertToUUID(PlayerJoinEvent e) {
		File old = new File(CompassHome.homesFolder, e.getPlayer().getName() + ".yml");
		File uuid = new File(CompassHome.homesFolder, e.getPlayer().getUniqueId().toString() + ".yml");
		// The file is renamed only when no UUID file exists yet, so existing UUID data is never
		// overwritten.
		if (old.exists() && !uuid.exists()) {
			old.renameTo(uuid);
		}
	}
	
	@EventHandler
	public void rightClick(PlayerInteractEvent e) {
		if (!(e.getAction() == Action.RIGHT_CLICK_AIR || e.getAction() == Action.RIGHT_CLICK_BLOCK)) {
			return;
		}
		Player pl = e.getPlayer();
		if (pl.getItemInHand().getType() != Material.COMPASS) {
			return;
		}
		if (!pl.hasPermission("compasshome.use")) {
			return;
		}
		CompassHome.openInventory(pl);
	}
	
	@EventHandler
	public void inventory(InventoryClickEvent e) {
		if (!e.getInventory().getTitle().equals(ChatColor.BLUE + "CompassHome")) { //pretty much assuming no one will make another inventory by this name
			return;
		}
		if (e.getCurrentItem() == null) {
			return;
		}
		if (e.getCurrentItem().getType() == Material.AIR) { //not sure phantom items might exist here
			return;
		}
		// Denying the click stops menu items from being taken or moved.
		e.setResult(Event.Result.DENY);
		Player clicker = (Player)e.getWhoClicked();
		if (e.getCurrentItem().getItemMeta().getDisplayName() == null) {
			return;
		}
		Location loc;
		String name;
		// Warp items carry the blue and yellow suffix added in openInventory, and any other item
		// is treated as a home.
		if (e.getCurrentItem().getItemMeta().getDisplayName().endsWith(ChatColor.BLUE + "" + ChatColor.YELLOW)) { //it's a warp
			name = ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName());
			loc = CompassHome.warps.get(name);
			if (loc == null) {
				clicker.sendMessage(ChatColor.RED + "That warp does not exist.");
				return;
			}
			// With teleport-on-select off, a target in another world is refused outright. With it
			// on, such a target is allowed only when the matching allow-cross-world-teleportation
			// setting is true.
			if (!loc.getWorld().getName().equals(clicker.getWorld().getName())) { //if the player is in a different world to the warp
				if (!CompassHome.config.getBoolean("teleport-on-select")) {
					clicker.sendMessage(ChatColor.RED + "Can't point your compass to a place in another world.");
					return;
				}
				else {
					if (!CompassHome.config.getBoolean("allow-cross-world-teleportation.warps")) {
						clicker.sendMessage(ChatColor.RED + "This warp is not in the same world. You can only use warps in the same world as you.");
						return;
					}
				}
			}
			if (CompassHome.config.getBoolean("teleport-on-select")) {
				clicker.sendMessage(ChatColor.GREEN + "Teleporting you to " + name);
				clicker.teleport(loc);
			}
			else {
				clicker.sendMessage(ChatColor.GREEN + "Your compass is now pointing to " + name + ". Safe journey!");
				clicker.setCompassTarget(loc);
			}
		}
		else { //it's a home
			if (!playerHomes.containsKey(clicker.getName())) {
				return;
			}
			name = ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName());
			loc = (Location)playerHomes.get(clicker.getName()).get(name);
			if (loc == null) {
				return;
			}
			if (!loc.getWorld().getName().equals(clicker.getWorld().getName())) { //if the player is in a different world to the home
				if (!CompassHome.config.getBoolean("teleport-on-select")) {
					clicker.sendMessage(ChatColor.RED + "Can't point your compass to a place in another world.");
					return;
				}
				else {
					if (!CompassHome.config.getBoolean("allow-cross-world-teleportation.homes")) {
						clicker.sendMessage(ChatColor.RED + "This home is not in the same world. You can only use homes in the same world as you.");
						return;
					}
				}
			}
			if (CompassHome.config.getBoolean("teleport-on-select")) {
				clicker.sendMessage(ChatColor.GREEN + "Teleporting to your " + name);
				clicker.teleport(loc);
			}
			else {
				clicker.sendMessage(ChatColor.GREEN + "Your compass is now pointing to your " + name + ". Safe journey!");
				clicker.setCompassTarget(loc);
			}
		}
		// Closing is scheduled as a task for a later tick instead of being done inside the click
		// handler.
		new BukkitRunnable() {

			@Override
			public void run() {
				clicker.closeInventory();	
			}
			
		}.runTask(CompassHome.plugin);
		// Only a completed selection clears the cached homes. The early returns leave them in
		// place until the next openInventory replaces them.
		playerHomes.remove(clicker.getName());
	}
}
