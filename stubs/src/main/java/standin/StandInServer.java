/*
 * Stand-in for a Minecraft server: loads one plugin jar, hands it typed commands and player actions
 * from standard input, runs its scheduled tasks tick by tick and prints what players would see.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager {
    private final File directory;
    private final PrintStream out;
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final Set<String> operators = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Object[]> eventHandlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            out.println("CONSOLE: " + ChatColor.stripColor(message));
        }

        // The console passes every node here, even one whose default is false or not op, where
        // Bukkit's console, being an operator, fails those.
        public boolean hasPermission(String node) {
            return true;
        }
    };
    private JavaPlugin plugin;
    private long tick;

    /** A server whose plugins/ folder is under directory, printing to out. */
    public StandInServer(File directory, PrintStream out) {
        this.directory = directory;
        this.out = out;
        for (String name : new String[] {"world", "world_nether"}) {
            worlds.put(name, () -> name);
        }
        Bukkit.setServer(this);
    }

    /** java -jar bukkit-standin.jar PLUGIN.jar, then one line at a time on standard input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.run(line)) {
        }
        server.stop();
    }

    /** Loads the plugin of a jar or a classes folder as plugin.yml describes it, and enables it. */
    @SuppressWarnings("unchecked")
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        for (Object command : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(command.toString().toLowerCase(), new PluginCommand(command.toString()));
        }
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((node, permission) -> permissionDefaults.put(node, Objects.toString(permission.get("default"), "op")));
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                out.println(record.getLevel() + ": [" + name + "] " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(directory, "plugins/" + name), logger, loader.findResource("config.yml"), commands);
        call(plugin::onEnable);
    }

    /** Carries out one console line, then lets its ticks pass; false for stop. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        int ticks = 1;
        try {
            switch (words[0]) {
                case "stop":
                    return false;
                case "join":
                    StandInPlayer joined = players.computeIfAbsent(words[1], StandInPlayer::new);
                    callEvent(new PlayerJoinEvent(joined));
                    break;
                case "op":
                    operators.add(words[1]);
                    break;
                case "tp":
                    World world = Objects.requireNonNull(worlds.get(words[2]), words[2]);
                    player(words[1]).location = new Location(world, Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
                    break;
                case "hold":
                    ItemStack held = new ItemStack(Material.valueOf(words[2].toUpperCase()), 1);
                    if (words.length > 3) {
                        held.getItemMeta().setDisplayName(words[3]);
                    }
                    player(words[1]).hand = held;
                    break;
                case "rightclick":
                    callEvent(new PlayerInteractEvent(player(words[1]), Action.RIGHT_CLICK_AIR));
                    break;
                case "click":
                    StandInPlayer clicker = player(words[1]);
                    int slot = 2;
                    do {
                        Inventory open = Objects.requireNonNull(clicker.open, "no inventory open");
                        ItemStack item = words[slot].equals("hand") ? clicker.hand : open.getContents()[Integer.parseInt(words[slot])];
                        callEvent(new InventoryClickEvent(open, item, clicker));
                    } while (++slot < words.length);
                    break;
                case "tick":
                    ticks = Integer.parseInt(words[1]);
                    break;
                default:
                    if (words[0].startsWith("/")) {
                        command(console, words);
                    } else if (words[1].startsWith("/")) {
                        command(player(words[0]), Arrays.copyOfRange(words, 1, words.length));
                    } else {
                        throw new IllegalArgumentException();
                    }
            }
        } catch (RuntimeException e) {
            out.println("Not understood: " + line);
        }
        for (int i = 0; i < ticks; i++) {
            tick();
        }
        return true;
    }

    /** Disables the plugin. */
    public void stop() {
        call(plugin::onDisable);
    }

    private StandInPlayer player(String name) {
        return Objects.requireNonNull(players.get(name), name);
    }

    /**
     * Only the exact command name, case ignored, is looked up here; aliases and the command's own
     * permission from plugin.yml are not checked, and a false from onCommand prints no usage text,
     * unlike Bukkit, which sends the usage.
     */
    private void command(CommandSender sender, String[] words) {
        String label = words[0].substring(1);
        PluginCommand command = commands.get(label.toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command");
            return;
        }
        call(() -> command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length)));
    }

    private void callEvent(Event event) {
        // Handlers run in the order they were registered, with EventPriority unused, unlike
        // Bukkit, which calls them ordered by priority.
        for (Object[] handler : eventHandlers) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                call(() -> method.invoke(handler[0], event));
            }
        }
    }

    private void tick() {
        tick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.next == tick) {
                if (task.period > 0) {
                    task.next += task.period;
                } else {
                    tasks.remove(task);
                }
                call(task.runnable::run);
            }
        }
    }

    private interface PluginCall {
        void run() throws Exception;
    }

    /** Runs plugin code; what it throws is printed and the server goes on. */
    private void call(PluginCall call) {
        try {
            call.run();
        } catch (Exception e) {
            (e instanceof InvocationTargetException ? e.getCause() : e).printStackTrace(out);
        }
    }

    private static String where(Location location) {
        return location.getWorld().getName() + " " + location.getX() + " " + location.getY() + " " + location.getZ();
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public Inventory createInventory(Player owner, int size, String title) {
        // Neither the owner nor the size is checked here, while Bukkit rejects a chest size that
        // is not a multiple of 9 between 9 and 54.
        return new Inventory(size, title);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // getMethods finds only public handlers, inherited ones included; Bukkit also registers
        // non-public handler methods declared in the listener class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                eventHandlers.add(new Object[] {listener, method});
            }
        }
    }

    private static class Task implements BukkitTask {
        final Runnable runnable;
        final long period;
        long next;

        Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }

    /** A player of an offline-mode server: joins in world at 0 64 0 with nothing in hand. */
    private class StandInPlayer implements Player {
        final String name;
        Location location = new Location(worlds.get("world"), 0, 64, 0);
        ItemStack hand = new ItemStack(Material.AIR, 1);
        Inventory open;

        StandInPlayer(String name) {
            this.name = name;
        }

        public void sendMessage(String message) {
            out.println(name + ": " + ChatColor.stripColor(message));
        }

        /** As plugin.yml's default gives: true, false, op or not op; operators only for a node it lacks. */
        public boolean hasPermission(String node) {
            boolean op = operators.contains(name);
            String given = permissionDefaults.getOrDefault(node, "op");
            // Only the spellings true, false, op and not op are understood; any other default,
            // such as notop or !op that Bukkit accepts, counts as false here.
            return given.equals("true") || given.equals("op") && op || given.equals("not op") && !op;
        }

        public String getName() {
            return name;
        }

        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        public Location getLocation() {
            return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
        }

        public World getWorld() {
            return location.getWorld();
        }

        public ItemStack getItemInHand() {
            return hand;
        }

        public void openInventory(Inventory inventory) {
            open = inventory;
            out.println(name + " opened " + ChatColor.stripColor(inventory.getTitle()));
            ItemStack[] contents = inventory.getContents();
            for (int slot = 0; slot < contents.length; slot++) {
                if (contents[slot] != null) {
                    out.println(slot + ": " + ChatColor.stripColor(contents[slot].getItemMeta().getDisplayName()) + " (" + contents[slot].getType() + ")");
                }
            }
        }

        public void closeInventory() {
            if (open != null) {
                open = null;
                out.println(name + " closed the inventory");
            }
        }

        public void teleport(Location destination) {
            location = destination;
            out.println(name + " teleported to " + where(destination));
        }

        public void setCompassTarget(Location target) {
            out.println(name + "'s compass points to " + where(target));
        }
    }
}
