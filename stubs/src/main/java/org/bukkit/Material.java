/* Stand-in for the Bukkit API: only what the plugin calls, so that it builds and runs here. */
package org.bukkit;

public enum Material {
    AIR, COMPASS, ENDER_PEARL, EYE_OF_ENDER, STONE, DIAMOND, GOLD_INGOT, BED;

    /** The material of exactly that name, or null. */
    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }
}
