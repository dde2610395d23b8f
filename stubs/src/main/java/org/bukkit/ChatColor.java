/* Stand-in for the Bukkit API: only what the plugin calls, so that it builds and runs here. */
package org.bukkit;

public enum ChatColor {
    RED('c'), GREEN('a'), DARK_RED('4'), BLUE('9'), YELLOW('e'), RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    /** Removes every colour code: a section sign and the character after it. */
    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("\u00a7.", "");
    }
}
