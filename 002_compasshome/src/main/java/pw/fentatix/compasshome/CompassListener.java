/*
 * Two event handlers drive the compass menu that CompassHome.openInventory builds. Right-clicking
 * with a compass opens the menu. A click inside the menu is cancelled, and the clicked item's name
 * is then looked up in the warp map or in this player's cached homes. Based on the
 * teleport-on-select setting, the player is then either teleported or has their compass pointed
 * there. After a successful pick, the menu is closed on a later tick and the cached homes are
 * dropped.
 */
package pw.fentatix.compasshome;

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
import org.bukkit.scheduler.BukkitRunnable;

public class CompassListener implements Listener {
    /**
     * Player name to that player's parsed homes (name to Location), filled by openInventory; a raw
     * HashMap, so lookups need a cast.
     */
    public static HashMap<String, HashMap> playerHomes = new HashMap<>();

    @SuppressWarnings("deprecation")
    @EventHandler public void rightClick(PlayerInteractEvent e) {
        // Only right-clicks, in the air or on a block, open the menu.
        if (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        Player pl = e.getPlayer();
        if (pl.getItemInHand().getType() != Material.COMPASS)
            return;
        // Uses compasshome.use, a separate permission from compasshome.compass, which guards the
        // /compass command.
        if (!pl.hasPermission("compasshome.use"))
            return;

        CompassHome.openInventory(pl);
    }

    @SuppressWarnings("deprecation")
	@EventHandler public void inventory(InventoryClickEvent e) {
        // Only the inventory whose title matches the menu title set in openInventory is handled.
        if (!e.getInventory().getTitle().equals(ChatColor.BLUE + "CompassHome"))
            return;
        if (e.getCurrentItem() == null)
            return;
        if (e.getCurrentItem().getType() == Material.AIR)
            return;
        
        // Denying comes before the name checks, so no item with a real type can be taken out of
        // the menu, even one without a name.
        e.setResult(Event.Result.DENY);

        Player clicker = (Player) e.getWhoClicked();
        if (e.getCurrentItem().getItemMeta().getDisplayName() == null)
            return;

        // Warp or home?
        if (e.getCurrentItem().getItemMeta().getDisplayName().endsWith("" + ChatColor.BLUE + ChatColor.YELLOW)) {
            // This branch runs for items ending in the BLUE+YELLOW suffix that openInventory adds
            // only to warps; stripping colours leaves the bare warp name.
            String name = ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName());
            // Null covers both an unknown name and a warp whose world did not resolve at load
            // time.
            Location loc = CompassHome.warps.get(name);

            if (loc == null) {
                clicker.sendMessage(ChatColor.RED + "That warp does not exist.");
                return;
            }

            // When teleport-on-select is true the player is moved at once; otherwise only their
            // compass target changes.
            if (CompassHome.config.getBoolean("teleport-on-select")) {
                clicker.sendMessage(ChatColor.GREEN + "Teleporting you to " + name);
                clicker.teleport(loc);
            } else {
                clicker.sendMessage(ChatColor.GREEN + "Your compass is now pointing to " + name + ". Safe journey!");
                clicker.setCompassTarget(loc);
            }
        } else {
            // The home branch depends on the cache that openInventory fills; it is missing once a
            // selection has removed it.
            if (!playerHomes.containsKey(clicker.getName())) {
                CompassHome.sendDebug(clicker.getName() + " has no homes stored");
                return;
            }

            String name = ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName());
            Location loc = (Location) playerHomes.get(clicker.getName()).get(name);
            // An unmatched name returns without closing the menu or clearing the cache.
            if (loc == null)
                return;

            if (CompassHome.config.getBoolean("teleport-on-select")) {
                clicker.sendMessage(ChatColor.GREEN + "Teleporting to your home");
                clicker.teleport(loc);
            } else {
                clicker.sendMessage(ChatColor.GREEN + "Your compass is now pointing to your home. Safe journey!");
                clicker.setCompassTarget(loc);
            }
        }

        // The menu is closed by a task scheduled on the main thread rather than inside the click
        // event itself, which Bukkit advises against.
        new BukkitRunnable() {
			@Override
			public void run() {
				clicker.closeInventory();
			}
        }.runTask(CompassHome.plugin);
        // Clears the cache so the next menu opening parses the homes file again.
        playerHomes.remove(clicker.getName());
    }
}
