/* Stand-in for the Bukkit API: only what the plugin calls, so that it builds and runs here. */
package org.bukkit.event;

public abstract class Event {
    public enum Result {
        DENY
    }
}
