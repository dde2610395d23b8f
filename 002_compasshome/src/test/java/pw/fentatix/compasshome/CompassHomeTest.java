/*
 * Feeds text lines to StandInServer and checks the CompassHome plugin's replies and the YAML it
 * leaves in plugins/CompassHome. Here homes are kept in users/<player name>.yml without a world
 * and are listed before warps in the menu. play builds a new server and a new output buffer over
 * the test's temporary folder on each call. file and write resolve against the plugin's folder, so
 * whatever a test writes before play is what the plugin reads at start.
 */
package pw.fentatix.compasshome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Each job of the earlier plugin, run on the stand-in server with the plugin loaded from
 * target/classes as the server loads a jar.
 */
class CompassHomeTest {
    /**
     * New for each test, so every test starts with no config, warps or homes.
     */
    @TempDir
    Path dir;

    /** Starts the server, runs the lines, stops it and gives all it printed. */
    String play(String... lines) throws Exception {
        // A new buffer on each call keeps each run's output apart.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandInServer server = new StandInServer(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        // The classes must be built into target/classes before the tests run.
        server.load(new File("target/classes"));
        for (String line : lines) {
            server.run(line);
        }
        server.stop();
        return out.toString(StandardCharsets.UTF_8);
    }

    Path file(String name) {
        return dir.resolve("plugins/CompassHome/" + name);
    }

    void write(String name, String text) throws Exception {
        // The users or plugin folder may not exist before the first start, so parent folders are
        // made.
        Files.createDirectories(file(name).getParent());
        Files.writeString(file(name), text);
    }

    @Test
    void startWritesConfigMakesUsersAndReadsWarps() throws Exception {
        // broken lacks coordinates and far names a world that isn't loaded; both are logged at
        // start, yet far still takes a slot.
        write("warps.yml", "warps:\n- spawn:world:10;64;-20\n- broken:world\n- far:nowhere:1;2;3\n");
        // Steve's home h takes slot 0, so click 1 selects spawn; the five console commands end the
        // script.
        String printed = play("join Steve", "Steve /sethome h", "Steve /compass", "click Steve 1", "/sethome a", "/delhome a", "/setwarp a", "/delwarp a", "/compass");
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(file("config.yml")));
        assertTrue(Files.isDirectory(file("users")));
        assertTrue(printed.startsWith("SEVERE: [CompassHome] Invalid warps.yml\nSEVERE: [CompassHome] World nowhere not found, must be loaded!\n"), printed);
        assertTrue(printed.contains("\n1: spawn (EYE_OF_ENDER)\n") && printed.contains("\n2: far (EYE_OF_ENDER)\n"), printed);
        assertTrue(printed.contains("Steve's compass points to world 10.0 64.0 -20.0\n"), printed);
        // Checked with endsWith, so these must be the last five lines, in this order.
        assertTrue(printed.endsWith("CONSOLE: Must be player!\nCONSOLE: The console can't really have a home, can it?\nCONSOLE: How am I supposed to get the console's location?\n"
                + "CONSOLE: Couldn't find warp a to remove.\nCONSOLE: Must be player\n"), printed);
    }

    @Test
    void sethomeStoresCoordinatesCutTowardZero() throws Exception {
        // No world is stored: the home is base:-3;70;5, with -3.7 cut toward zero to -3, in a file
        // named after the player.
        String printed = play("join Steve", "tp Steve world_nether -3.7 70.2 5.9", "Steve /sethome base");
        assertEquals("Steve: Home set.\n", printed);
        assertEquals("homes:\n- base:-3;70;5\n", Files.readString(file("users/Steve.yml")));
    }

    @Test
    void sethomeRefusals() throws Exception {
        // The limit comes from config.yml: with maximum-homes 2, the third home is refused until
        // op. "a.b" fails the alphanumeric check.
        write("config.yml", "maximum-homes: 2\n");
        String printed = play("join Steve", "Steve /sethome a.b", "Steve /sethome", "Steve /sethome home2", "Steve /sethome home", "Steve /sethome home", "Steve /sethome third", "op Steve", "Steve /sethome third");
        assertEquals("Steve: Home name must be alphanumeric\nSteve: Bad syntax, try /sethome <home name>\nSteve: Home set.\nSteve: Home set.\n"
                + "Steve: You already have a home with this name. Remove it first.\nSteve: You can set up to 2 homes and you've reached this limit.\nSteve: Home set.\n", printed);
    }

    @Test
    void delhomeRemovesTheHome() throws Exception {
        String printed = play("join Steve", "Steve /sethome a", "Steve /sethome b", "Steve /delhome a", "Steve /delhome a");
        assertTrue(printed.endsWith("Steve: Successfully removed home a.\nSteve: Couldn't find home a to remove.\n"), printed);
        assertEquals("homes:\n- b:0;64;0\n", Files.readString(file("users/Steve.yml")));
    }

    @Test
    void setwarpStoresTheWarpForOperatorsOnly() throws Exception {
        // Alex sets a home so his menu opens; w then sits at slot 1, after the home.
        String printed = play("join Steve", "join Alex", "op Steve", "tp Steve world 1.5 2 3", "Steve /setwarp w", "Steve /setwarp w", "Alex /setwarp v", "Alex /sethome h", "Alex /compass");
        assertTrue(printed.startsWith("Steve: Warp w set successfully.\nSteve: A warp with this name already exists. Please remove it first.\nAlex: No permission\n"), printed);
        assertTrue(printed.contains("\n1: w (EYE_OF_ENDER)\n"), printed);
        assertEquals("warps:\n- w:world:1;2;3\n", Files.readString(file("warps.yml")));
    }

    @Test
    void delwarpRemovesTheWarpFromFileAndMenu() throws Exception {
        write("warps.yml", "warps:\n- w:world:1;2;3\n- v:world:1;2;3\n");
        // Once the last warp is removed, the file holds an empty list and the menu shows just the
        // home.
        String printed = play("join Steve", "Steve /sethome h", "Steve /delwarp w", "/delwarp w", "op Steve", "Steve /delwarp v", "Steve /compass");
        assertTrue(printed.endsWith("Steve: No permission.\nCONSOLE: Successfully removed warp w.\nSteve: Successfully removed warp v.\nSteve opened CompassHome\n0: h (ENDER_PEARL)\n"), printed);
        assertEquals("warps: []\n", Files.readString(file("warps.yml")));
    }

    @Test
    void compassPlacesHomesInThePlayersWorldNow() throws Exception {
        write("warps.yml", "warps:\n- w:world:1;2;3\n");
        // With a warp defined but no home, the menu does not open. After the move to world_nether
        // the home is placed in the player's current world, so it points at world_nether 0 64 0.
        String printed = play("join Steve", "Steve /compass", "Steve /sethome h", "tp Steve world_nether 9 9 9", "Steve /compass", "click Steve 0");
        assertTrue(printed.startsWith("Steve: You don't have any homes yet.\n"), printed);
        assertTrue(printed.contains("Steve opened CompassHome\n0: h (ENDER_PEARL)\n1: w (EYE_OF_ENDER)\n"), printed);
        assertTrue(printed.endsWith("Steve's compass points to world_nether 0.0 64.0 0.0\nSteve closed the inventory\n"), printed);
    }

    @Test
    void rightClickWithACompassOpensTheMenu() throws Exception {
        String printed = play("join Steve", "Steve /sethome h", "rightclick Steve", "hold Steve stone", "rightclick Steve", "hold Steve compass", "rightclick Steve");
        assertEquals("Steve: Home set.\nSteve opened CompassHome\n0: h (ENDER_PEARL)\n", printed);
    }

    @Test
    void clickTeleportsWhenTeleportOnSelect() throws Exception {
        // The menu holds h, w, far in slots 0 to 2. The home message says "your home" rather than
        // its name, and far, whose world isn't loaded, is refused.
        write("config.yml", "teleport-on-select: true\n");
        write("warps.yml", "warps:\n- w:world:1;2;3\n- far:nowhere:1;2;3\n");
        String printed = play("join Steve", "Steve /sethome h", "tp Steve world 5 5 5", "Steve /compass", "hold Steve stone", "click Steve hand", "hold Steve stone nohome", "click Steve hand",
                "click Steve 0", "Steve /compass", "click Steve 1", "click Steve 2");
        assertFalse(printed.contains("Exception"), printed);
        assertTrue(printed.contains("Steve: Teleporting to your home\nSteve teleported to world 0.0 64.0 0.0\nSteve closed the inventory\n"), printed);
        assertTrue(printed.endsWith("Steve: That warp does not exist.\nSteve: Teleporting you to w\nSteve teleported to world 1.0 2.0 3.0\nSteve closed the inventory\n"), printed);
    }

    @Test
    void debugLogsHomesAndAClickWithNoStoredHomes() throws Exception {
        // The same lines run twice: first with the default config, where no [DEBUG] line appears,
        // then with debug: true.
        String[] lines = {"join Steve", "Steve /sethome h", "Steve /compass", "click Steve 0 0"};
        assertFalse(play(lines).contains("[DEBUG]"));
        write("config.yml", "debug: true\n");
        // With debug on, opening the menu logs the home count, and the click logs that no homes
        // are stored after the compass has already been pointed.
        assertTrue(play(lines).contains("INFO: [CompassHome] [DEBUG] Steve has 1 homes\nSteve opened CompassHome\n0: h (ENDER_PEARL)\n"
                + "Steve: Your compass is now pointing to your home. Safe journey!\nSteve's compass points to world 0.0 64.0 0.0\nINFO: [CompassHome] [DEBUG] Steve has no homes stored\n"));
    }
}
