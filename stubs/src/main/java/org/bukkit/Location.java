/* Stand-in for the Bukkit API: only what the plugin calls, so that it builds and runs here. */
package org.bukkit;

import java.util.Objects;

public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    /** Throws NullPointerException for a null world, as a world that isn't loaded. */
    public Location(World world, double x, double y, double z) {
        this.world = Objects.requireNonNull(world, "world");
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
