/* Stand-in for the Bukkit API: only what the plugin calls, so that it builds and runs here. */
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final Inventory inventory;
    private final ItemStack currentItem;
    private final Player whoClicked;

    public InventoryClickEvent(Inventory inventory, ItemStack currentItem, Player whoClicked) {
        this.inventory = inventory;
        this.currentItem = currentItem;
        this.whoClicked = whoClicked;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** The item in the clicked slot, or null. */
    public ItemStack getCurrentItem() {
        return currentItem;
    }

    /** The stand-in server moves no item on a click, so a denied click and any other end alike. */
    public void setResult(Event.Result result) {
    }

    public Player getWhoClicked() {
        return whoClicked;
    }
}
