/*
 * Sets up the plugin and keeps the state the other classes share in static fields: the data
 * folders, the config, and the maps of warp locations and warp materials. onEnable registers the
 * listener, creates the folders, assigns an executor to each of the six commands and starts
 * RefreshWarps, which rebuilds the warp maps through loadWarpsIntoMemory. openInventory reads a
 * player's homes file and builds a chest menu with homes first, then warps. It leaves the parsed
 * homes in CompassListener.playerHomes so the click handler can resolve them.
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
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Provides a compass that can be used to point to warps or set homes.
 */
public class CompassHome extends JavaPlugin {
	public static Logger log;
	public static Plugin plugin;
	public static File dataFolder;
	public static FileConfiguration config;
	public static File homesFolder;
	/**
	 * Maps each warp name to its location. loadWarpsIntoMemory fills it from warps.yml, and the
	 * setwarp and delwarp commands edit it directly.
	 */
	public static HashMap<String, Location> warps;
	/**
	 * Maps each warp name to its menu icon material. setwarp does not add to it, so a new warp has
	 * no entry here until the next reload.
	 */
	public static HashMap<String, Material> warpMaterials;
	public static BukkitTask refreshWarps;
	
	@Override
	public void onEnable() {
		log = this.getLogger();
		plugin = this;
		this.getServer().getPluginManager().registerEvents(new CompassListener(), this);
		dataFolder = this.getDataFolder();
		config = this.getConfig();
		homesFolder = new File(dataFolder, "users");
		this.saveDefaultConfig();
		config.options().copyDefaults(true);
		createDefaultFiles();
		// The warp maps start empty, and the refresh task below fills them on its first run.
		warps = new HashMap<String, Location>();
		warpMaterials = new HashMap<String, Material>();
		this.getCommand("sethome").setExecutor(new CompassCommands());
		this.getCommand("delhome").setExecutor(new CompassCommands());
		this.getCommand("setwarp").setExecutor(new CompassCommands());
		this.getCommand("delwarp").setExecutor(new CompassCommands());
		this.getCommand("compass").setExecutor(new CompassCommands());
		this.getCommand("warpitem").setExecutor(new CompassCommands());
		// With a delay of 0, the first load runs on the next tick. The period is counted in ticks
		// at 20 per second, which gives 6000.
		refreshWarps = (new RefreshWarps()).runTaskTimer(this, 0, 20 * 60 * 5); //every 5 minutes
	}
	
	@Override
	public void onDisable() {
		
	}
	
	/**
	 * Create the directories that will store the homes & warps later on.
	 */
	private void createDefaultFiles() {
		if (!dataFolder.exists()) { //if the folder doesn't exist
			dataFolder.mkdirs(); //try to create it and all of it's parents
		}
		if (!homesFolder.exists()) {
			homesFolder.mkdirs();
		}
	}
	
	/**
	 * Open an inventory to the given player, showing the homes and warps available.
	 * @param player the player to open the inventory for.
	 */
	public static void openInventory(Player player) {
		HashMap<String, Location> homes = new HashMap<String, Location>();
		File user = new File(homesFolder, player.getUniqueId().toString() + ".yml");
		FileConfiguration homedata = YamlConfiguration.loadConfiguration(user);
		List<?> homesObj = homedata.getList("homes");
		// This returns early only when the player has no home entries and no warps are loaded.
		if (((homesObj == null || homesObj.size() == 0) && warps.size() == 0)) {
			player.sendMessage(ChatColor.RED + "There aren't any warps defined and you don't have any homes.");
			return;
		}
		if (homesObj != null) {
			for (Object homeObj : homesObj) {
				// Each entry is parsed in its own try block, so a malformed entry is reported and
				// skipped without dropping the rest.
				try {
					String home = homeObj.toString();
					// The limit of 3 keeps everything after the second colon together as the
					// coordinate part.
					String[] split = home.split(":", 3);
					String name = split[0];
					String world;
					String[] coords;
					// A two-part entry has the older name:x;y;z form with no world, so it is
					// placed in the player's current world.
					if (split.length == 3) {
						world = split[1];
						coords = split[2].split(";", 3);
					}
					else {
						world = player.getWorld().getName();
						player.sendMessage(ChatColor.DARK_RED + "Unknown world: " + ChatColor.RED + "We don't know which world '" + name + "' is set in so we'll assume it's in the one you're currently in. To fix this, go to your home location, delete the home and set it again.");
						coords = split[1].split(";", 3);
					}
					try {
						World w = Bukkit.getServer().getWorld(world);
						int x = Integer.parseInt(coords[0]);
						int y = Integer.parseInt(coords[1]);
						int z = Integer.parseInt(coords[2]);
						Location thisHome = new Location(w, x, y, z);
						homes.put(name, thisHome);
					}
					catch (NumberFormatException nfe) {
						nfe.printStackTrace();
						player.sendMessage(ChatColor.RED + "Configuration error - one of your home's coordinates aren't integers");
					}
					catch (NullPointerException npe) {
						log.severe("World " + world + " not found, must be loaded!");
					}
				}
				catch (ArrayIndexOutOfBoundsException aioobe) {
					aioobe.printStackTrace();
					player.sendMessage(ChatColor.RED + "Your homes file has an error.");
				}
			}
		}
		// The parsed homes are stored under the player's name so the click handler can map an
		// item's display name back to a location. This entry is replaced each time the menu opens.
		CompassListener.playerHomes.put(player.getName(), homes);
		// Rows are the entry count divided by 9, rounded up and capped at 6. For example, 10
		// entries give 1 row plus 1 for the remainder, so 2 rows and 18 slots.
		int rows = (homes.size() + warps.size()) / 9;
		if ((homes.size() + warps.size()) % 9 != 0) {
			rows++;
		}
		if (rows > 6) {
			rows = 6;
		}
		Inventory inv = Bukkit.getServer().createInventory(player, rows*9, ChatColor.BLUE + "CompassHome");
		Material mat = null;
		try {
			// An unrecognised materials.home value is logged, and the icon falls back to
			// ENDER_PEARL below.
			mat = Material.valueOf(config.getString("materials.home"));
		}
		catch (IllegalArgumentException iae) {
			iae.printStackTrace();
			log.severe("The value of materials.home isn't a valid material. See http://jd.bukkit.org/rb/apidocs/org/bukkit/Material.html for a list of valid materials!");
		}
		if (mat == null) {
			mat = Material.ENDER_PEARL;
		}
		int taken = 0;
		boolean overflow = false;
		// Homes are added first, so when there are more than 54 entries, it is warps that get left
		// out.
		for (String name : homes.keySet()) {
			taken++;
			if (taken > 54) {
				overflow = true;
				break;
			}
			ItemStack is = new ItemStack(mat, 1);
			ItemMeta im = is.getItemMeta();
			im.setDisplayName(ChatColor.RESET + "" + ChatColor.GREEN + name);
			is.setItemMeta(im);
			inv.addItem(is);
		}
		for (String name : warps.keySet()) {
			taken++;
			if (taken > 54) { //max size = 6 x 9 (54)
				overflow = true;
				break;
			}
			Material warpMat = warpMaterials.get(name);
			if (warpMat == null) { //warps set since the last refresh have no material yet
				warpMat = Material.getMaterial(config.getString("materials.warp"));
			}
			if (warpMat == null) {
				warpMat = Material.EYE_OF_ENDER;
			}
			ItemStack is = new ItemStack(warpMat, 1);
			ItemMeta im = is.getItemMeta();
			// The trailing blue and yellow color codes are invisible in the name but mark the item
			// as a warp. CompassListener checks for this suffix, and stripColor removes it to
			// recover the plain name.
			im.setDisplayName(ChatColor.RESET + "" + ChatColor.GREEN + name + ChatColor.BLUE + "" + ChatColor.YELLOW);
			is.setItemMeta(im);
			inv.addItem(is);
		}
		player.openInventory(inv);
		if (overflow) {
			player.sendMessage(ChatColor.RED + "Not all homes/warps were shown due to a technical limitation in Minecraft.");
		}
	}
	
	/**
	 * Loads warps.yml into a HashMap.
	 */
	public static void loadWarpsIntoMemory() {
		File warp = new File(dataFolder, "warps.yml");
		if (warp.exists()) {
			FileConfiguration warpyml = YamlConfiguration.loadConfiguration(warp);
			List<?> warplist = warpyml.getList("warps");
			// Both maps are cleared only when the file exists. Warps that were removed from the
			// file disappear from memory at this point.
			warps.clear();
			warpMaterials.clear();
			if (warplist != null) { //don't load anything if there aren't any warps
				for (Object warpObj : warplist) {
					try {
						String line = warpObj.toString();
						String[] split = line.split(":", 4); //the name of the warp, the world name and coords are taken. may or may not have material appended. 
						String name = split[0];
						String world = split[1];
						String[] coords = split[2].split(";", 3);
						try {
							int x = Integer.parseInt(coords[0]);
							int y = Integer.parseInt(coords[1]);
							int z = Integer.parseInt(coords[2]);
							Location thisWarp = null;
							try {
								thisWarp = new Location(Bukkit.getServer().getWorld(world), x, y, z);
							}
							catch (NullPointerException npe) {
								log.severe("World " + world + " not found, must be loaded!");
							}
							warps.put(name, thisWarp);
						}
						catch (NumberFormatException nfe) {
							log.severe("Invalid warps.yml");
							nfe.printStackTrace();
						}
						// The material is resolved even when the coordinates failed to parse. It
						// is the fourth part if that names a material, otherwise materials.warp
						// from the config, otherwise EYE_OF_ENDER.
						Material material = null;
						if (split.length == 4) {
							material = Material.getMaterial(split[3]);
						}
						if (material == null) {
							material = Material.getMaterial(config.getString("materials.warp"));
						}
						if (material == null) {
							material = Material.EYE_OF_ENDER;
						}
						warpMaterials.put(name, material);
					}
					catch (ArrayIndexOutOfBoundsException aioobe) {
						log.severe("Invalid warps.yml");
						aioobe.printStackTrace();
					}
				}
			}
		}
	}
}
