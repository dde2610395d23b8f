/*
 * Plugin entry point whose onEnable fills the static fields that the command and listener classes
 * read. It sets up the data and users folders, registers one listener and an executor for each of
 * the five commands, then rebuilds the warp map from warps.yml. openInventory parses the player's
 * homes file, caches the parsed homes in CompassListener.playerHomes for the click handler, and
 * shows a chest menu holding one item per home and per warp. sendDebug writes to the log only when
 * the debug setting is on.
 */
package pw.fentatix.compasshome;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class CompassHome extends JavaPlugin {
    /**
     * These static fields stay null until onEnable runs; the other classes reach shared state only
     * through them.
     */
    public static Logger log;
    public static Plugin plugin;
    public static File dataFolder;
    public static FileConfiguration config;
    public static File homesFolder;
    /**
     * Warp name to location; a value may be null when a warp's world could not be resolved at load
     * time.
     */
    public static HashMap<String, Location> warps;
    @Override
    public void onEnable() {
        log = this.getLogger();
        plugin = this;
        this.getServer().getPluginManager().registerEvents(new CompassListener(), this);

        dataFolder = this.getDataFolder();
        config = getConfig();
        // Per-player home files go in the users subfolder of the plugin's data folder.
        homesFolder = new File(dataFolder, "users");

        // Writes the bundled config.yml to disk only if it is not already there.
        this.saveDefaultConfig();
        config.options().copyDefaults(true);
        createDefaultFiles();
        // Starts empty and is filled from warps.yml below; setwarp and delwarp keep it in step
        // afterwards.
        warps = new HashMap<>();

        // Five separate executor instances are created, but they hold no fields, so all state is
        // shared through the static fields.
        getCommand("sethome").setExecutor(new CompassCommands());
        getCommand("delhome").setExecutor(new CompassCommands());
        getCommand("setwarp").setExecutor(new CompassCommands());
        getCommand("delwarp").setExecutor(new CompassCommands());
        getCommand("compass").setExecutor(new CompassCommands());

        File warp = new File(this.getDataFolder(), "warps.yml");
        if (warp.exists()) {
            FileConfiguration warpyml = YamlConfiguration.loadConfiguration(warp);
            List<?> warplist = warpyml.getList("warps");

            if (warplist != null) {
                for (Object warpObj : warplist) {
                    try {
                        String line = warpObj.toString();

                        // A limit of 3 splits only at the first two colons: "spawn:world:10;64;-5"
                        // yields name "spawn", world "world" and coordinates "10;64;-5".
                        String[] split = line.split(":", 3);
                        String name = split[0];
                        String world = split[1];
                        // An entry with too few parts throws ArrayIndexOutOfBoundsException, which
                        // the outer catch logs before moving on to the next entry.
                        String[] coords = split[2].split(";", 3);
                        try {
                            int x = Integer.parseInt(coords[0]);
                            int y = Integer.parseInt(coords[1]);
                            int z = Integer.parseInt(coords[2]);
                            Location thisWarp = null;

                            try {
                                // If building the location throws NullPointerException, thisWarp
                                // stays null, but the name is still stored and the click handler
                                // reports it as a warp that does not exist.
                                thisWarp = new Location(Bukkit.getServer().getWorld(world), x, y, z);
                            } catch (NullPointerException npe) {
                                log.severe("World " + world + " not found, must be loaded!");
                                npe.printStackTrace();
                            }
                            warps.put(name, thisWarp);
                        } catch (NumberFormatException nfe) {
                            log.severe("Invalid warps.yml");
                            nfe.printStackTrace();
                        }
                    } catch (ArrayIndexOutOfBoundsException aioobe) {
                        log.severe("Invalid warps.yml");
                        aioobe.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onDisable() {
    }

    private void createDefaultFiles() {
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        if (!homesFolder.exists()) {
            homesFolder.mkdirs();
        }
    }

    /**
     * Logs at info level with a [DEBUG] prefix only when the config key debug is true.
     */
    public static void sendDebug(String msg) {
        if (config.getBoolean("debug")) {
            log.info("[DEBUG] " + msg);
        }
    }

    /**
     * Needs onEnable to have run, since it reads homesFolder, config and warps.
     */
    public static void openInventory(Player player) {
        /* Create a hashmap, load the player's homes into it */
        HashMap<String, Location> homes = new HashMap<>();
        File user = new File(homesFolder, player.getName() + ".yml");
        FileConfiguration homedata = YamlConfiguration.loadConfiguration(user);
        List<?> homesObj = homedata.getList("homes");

        // With no homes file or key, the method returns before building the menu, so such a player
        // cannot reach warps through it either.
        if (homesObj == null) {
            player.sendMessage(ChatColor.RED + "You don't have any homes yet.");
            return;
        }

        for (Object homeObj : homesObj) {
            try {
                String home = homeObj.toString();
                // A limit of 2 splits at the first colon: "base:10;64;-5" gives name "base" and
                // coordinates "10;64;-5".
                String[] split = home.split(":", 2);
                String name = split[0];
                String[] coords = split[1].split(";", 3);

                try {
                    int x = Integer.parseInt(coords[0]);
                    int y = Integer.parseInt(coords[1]);
                    int z = Integer.parseInt(coords[2]);
                    // Homes store no world, so each one is placed in whatever world the player is
                    // in now.
                    Location thisHome = new Location(player.getWorld(), x, y, z);

                    // Names are HashMap keys, so a repeated name keeps the last entry, and menu
                    // order follows hash order rather than file order.
                    homes.put(name, thisHome);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();

                    player.sendMessage(ChatColor.RED + "Configuration error - one of your home's coordinates" +
                            " aren't integers");
                }
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                aioobe.printStackTrace();

                player.sendMessage(ChatColor.RED + "Your homes file has an error.");
            }
        }

        // Replaces any earlier cache for this player; the click handler reads it and removes it
        // after a selection.
        CompassListener.playerHomes.put(player.getName(), homes);
        sendDebug(player.getName() + " has " + homes.size() + " homes");

        // Rows are the item count divided by 9, rounded up and capped at 6: 3 homes plus 7 warps
        // makes 10, which gives 1 row with remainder 1, so 2 rows and 18 slots.
        int rows = (homes.size() + warps.size()) / 9;
        if ((homes.size() + warps.size()) % 9 != 0) {
            rows++;
        }
        if (rows > 6) {
            rows = 6;
        }

        // The click handler recognises this menu by exactly this title, so the two strings must
        // stay identical.
        Inventory inv = Bukkit.getServer().createInventory(player, rows*9, ChatColor.BLUE + "CompassHome");
        Material mat = null;
        try {
            // An unknown material name is logged and replaced by ENDER_PEARL below.
            mat = Material.valueOf(config.getString("materials.home"));
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();

            log.severe("The value of materials.home isn't a valid material. See http://jd.bukkit.org/rb/apidocs/org/" +
                    "bukkit/Material.html for a list of valid materials!");
        }
        if (mat == null) {
            mat = Material.ENDER_PEARL;
        }

        // One counter covers both loops, so at most 54 items (6 rows of 9) are placed, homes first
        // and warps in whatever slots are left.
        int taken = 0;
        boolean overflow = false;

        for (String name : homes.keySet()) {
            // The pre-increment means the 55th item sets overflow and ends that loop.
            if (++taken > 54) {
                overflow = true;
                break;
            }
            ItemStack is = new ItemStack(mat, 1);
            ItemMeta im = is.getItemMeta();
            // Home items carry no trailing colour codes; that absence is what marks them as homes
            // to the click handler.
            im.setDisplayName(ChatColor.RESET + ""+ ChatColor.GREEN + name);
            is.setItemMeta(im);
            inv.addItem(is);
        }

        Material warpMat = null;
        try {
            warpMat = Material.valueOf(config.getString("materials.warp"));
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();

            log.severe("The value of materials.warp isn't a valid material. See http://jd.bukkit.org/rb/apidocs/org/" +
                    "bukkit/Material.html for a list of valid materials!");
        }

        if (warpMat == null) {
            warpMat = Material.EYE_OF_ENDER;
        }

        for (String name : warps.keySet()) {
            if (++taken > 54) {
                overflow = true;
                break;
            }
            ItemStack is = new ItemStack(warpMat, 1);
            ItemMeta im = is.getItemMeta();
            // The trailing BLUE then YELLOW codes mark warp items; the listener checks this
            // suffix, and stripColor removes it to recover the plain name.
            im.setDisplayName(ChatColor.RESET + "" + ChatColor.GREEN + name + ChatColor.BLUE + "" + ChatColor.YELLOW);
            is.setItemMeta(im);
            inv.addItem(is);
        }



        player.openInventory(inv);

        // The notice comes after the menu opens, whenever any home or warp did not fit.
        if (overflow) {
            player.sendMessage(ChatColor.RED + "Not all homes/warps were shown due to a technical limitation in " +
                    "Minecraft.");
        }
    }
}
