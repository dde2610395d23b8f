/* Stand-in for the Bukkit API: only what the plugin calls, so that it builds and runs here. */
package org.bukkit.inventory;

public class Inventory {
    private final String title;
    private final ItemStack[] contents;

    public Inventory(int size, String title) {
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public String getTitle() {
        return title;
    }

    /** Puts the item into the first empty slot; it is dropped when none is empty. */
    public void addItem(ItemStack item) {
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] == null) {
                contents[slot] = item;
                return;
            }
        }
    }

    /** The slots, an empty one null. */
    public ItemStack[] getContents() {
        return contents;
    }
}
