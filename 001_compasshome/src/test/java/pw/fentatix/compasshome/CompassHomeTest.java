/*
 * Feeds text lines to StandInServer and checks both what the CompassHome plugin printed and the
 * YAML files it left in plugins/CompassHome. As the assertions show, a bare "/cmd" is answered as
 * CONSOLE and "Steve /cmd" as Steve. start and play build a new server over the test's temporary
 * folder on each call, so files written by one play are read back by the next play in the same
 * test. Output collects in the shared buffer out, which start clears first. file, write and read
 * all resolve against the plugin's folder.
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
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Each job of the plugin, run on the stand-in server with the plugin loaded from target/classes as
 * the server loads a jar.
 */
class CompassHomeTest {
	/**
	 * The homes file the assertions expect for Steve: the name-based UUID of the UTF-8 bytes of
	 * "OfflinePlayer:Steve" plus ".yml". The checks pass only when the server gives Steve that
	 * same UUID.
	 */
	static final String STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)) + ".yml";
	/**
	 * JUnit gives each test its own empty folder as the server root, so no warps, homes or config
	 * carry from one test to another.
	 */
	@TempDir
	Path dir;
	/**
	 * Shared by start and play, and read directly by warpsAreReadAgainEvery6000Ticks while its
	 * server is still running.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * Clears the buffer first so an earlier run in the same test isn't counted twice. It then
	 * loads the plugin from target/classes, so the main classes must be built before the tests
	 * run.
	 */
	StandInServer start() throws Exception {
		out.reset();
		// Autoflush is on and both sides use UTF-8, so out.toString sees every line as soon as it
		// is printed.
		StandInServer server = new StandInServer(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
		server.load(new File("target/classes"));
		return server;
	}

	/** Starts the server, runs the lines, stops it and gives all it printed. */
	String play(String... lines) throws Exception {
		StandInServer server = start();
		for (String line : lines) {
			server.run(line);
		}
		// Stopping before reading puts anything printed while stopping into the result too.
		server.stop();
		return out.toString(StandardCharsets.UTF_8);
	}

	Path file(String name) {
		return dir.resolve("plugins/CompassHome/" + name);
	}

	void write(String name, String text) throws Exception {
		// The users folder may not exist yet, so parent folders are made before writing.
		Files.createDirectories(file(name).getParent());
		Files.writeString(file(name), text);
	}

	String read(String name) throws Exception {
		return Files.readString(file(name));
	}

	@Test
	void startWritesConfigMakesUsersAndLoadsWarps() throws Exception {
		// Written before start so the plugin loads it then; each entry has the form
		// name:world:x;y;z.
		write("warps.yml", "warps:\n- spawn:world:10;64;-20\n");
		// Only the first two lines come from Steve. Each of the six console commands draws one of
		// the answers checked below; /delwarp is allowed for the console and fails only because no
		// warp a exists.
		String printed = play("join Steve", "Steve /compass", "/sethome a", "/delhome a", "/setwarp a", "/delwarp a", "/compass", "/warpitem a");
		assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), read("config.yml"));
		assertTrue(Files.isDirectory(file("users")));
		// A warp given no material is shown with EYE_OF_ENDER.
		assertTrue(printed.contains("Steve opened CompassHome\n0: spawn (EYE_OF_ENDER)\n"), printed);
		// Checked with contains, so the order of these answers is not asserted.
		for (String answer : new String[] {"Must be player!", "The console can't really have a home, can it?", "How am I supposed to get the console's location?", "Couldn't find warp a to remove.", "Must be player", "You must specify a material if you're doing this from the console."}) {
			assertTrue(printed.contains("CONSOLE: " + answer + "\n"), answer);
		}
	}

	@Test
	void sethomeStoresWorldAndCoordinatesCutTowardZero() throws Exception {
		// Coordinates are cut toward zero, not floored: -12.7 gives -12 where floor would give
		// -13, and 5.9 gives 5.
		String printed = play("join Steve", "tp Steve world_nether -12.7 70.2 5.9", "Steve /sethome base");
		assertTrue(printed.contains("Steve: Home set.\n"), printed);
		assertEquals("homes:\n- base:world_nether:-12;70;5\n", read("users/" + STEVE));
	}

	@Test
	void sethomeRefusals() throws Exception {
		// "a-b" fails the alphanumeric check, and no argument and two arguments both get the
		// syntax message. A second "home" is a duplicate. "fourth" is refused at the limit of 3
		// homes until op lets Steve pass it.
		String printed = play("join Steve", "Steve /sethome a-b", "Steve /sethome", "Steve /sethome a b", "Steve /sethome home2", "Steve /sethome home", "Steve /sethome home", "Steve /sethome third", "Steve /sethome fourth", "op Steve", "Steve /sethome fourth");
		assertTrue(printed.contains("Steve: Home name must be alphanumeric\nSteve: Bad syntax, try /sethome <home name>\nSteve: Bad syntax, try /sethome <home name>\nSteve: Home set.\nSteve: Home set.\n"
				+ "Steve: You already have a home with this name. Remove it first.\nSteve: Home set.\nSteve: You can set up to 3 homes and you've reached this limit.\nSteve: Home set.\n"), printed);
		// Homes keep the order they were set in; a player who was never moved is at world 0 64 0.
		assertEquals("homes:\n- home2:world:0;64;0\n- home:world:0;64;0\n- third:world:0;64;0\n- fourth:world:0;64;0\n", read("users/" + STEVE));
	}

	@Test
	void delhomeRemovesTheHome() throws Exception {
		String printed = play("join Steve", "Steve /sethome a", "Steve /sethome b", "Steve /delhome a", "Steve /delhome a");
		assertTrue(printed.contains("Steve: Successfully removed home a.\nSteve: Couldn't find home a to remove.\n"), printed);
		assertEquals("homes:\n- b:world:0;64;0\n", read("users/" + STEVE));
	}

	@Test
	void setwarpStoresTheWarpForOperatorsOnly() throws Exception {
		// Teleporting to 1.5 stores x as 1. Alex, who is not op, is refused, yet his menu already
		// lists w, so a new warp reaches the menu without a reload.
		String printed = play("join Steve", "join Alex", "op Steve", "tp Steve world 1.5 2 3", "Steve /setwarp w", "Steve /setwarp w", "Alex /setwarp v", "Alex /compass");
		assertTrue(printed.contains("Steve: Warp w set successfully.\nSteve: A warp with this name already exists. Please remove it first.\nAlex: No permission\nAlex opened CompassHome\n0: w (EYE_OF_ENDER)\n"), printed);
		assertEquals("warps:\n- w:world:1;2;3\n", read("warps.yml"));
	}

	@Test
	void delwarpRemovesTheWarpFromFileAndMenu() throws Exception {
		write("warps.yml", "warps:\n- w:world:1;2;3\n- v:world:1;2;3\n");
		// Steve gets a permission refusal that ends with a full stop, unlike the one from
		// /setwarp. The console may remove warps, and the menu then starts with v at slot 0.
		String printed = play("join Steve", "Steve /delwarp w", "/delwarp w", "Steve /compass");
		assertTrue(printed.contains("Steve: No permission.\nCONSOLE: Successfully removed warp w.\nSteve opened CompassHome\n0: v (EYE_OF_ENDER)\n"), printed);
		assertEquals("warps:\n- v:world:1;2;3\n", read("warps.yml"));
	}

	@Test
	void compassMenuFillsRowsUpTo54Slots() throws Exception {
		write("users/" + STEVE, "homes:\n- h:world:1;2;3\n");
		StringBuilder warps = new StringBuilder("warps:\n");
		for (int i = 0; i < 60; i++) {
			warps.append("- w" + i + ":world:1;1;1\n");
			if (i == 8) {
				write("warps.yml", warps.toString());
				// Each play starts a new server on the same folder, so the warps file written just
				// above is read at that start.
				String printed = play("join Steve", "Steve /compass");
				assertTrue(printed.contains("\n0: h (ENDER_PEARL)\n") && printed.contains("\n9: "), printed);
			}
		}
		write("warps.yml", warps.toString());
		String printed = play("join Steve", "Steve /compass");
		assertTrue(printed.contains("\n53: ") && !printed.contains("\n54: "), printed);
		assertTrue(printed.endsWith("Steve: Not all homes/warps were shown due to a technical limitation in Minecraft.\n"), printed);
	}

	@Test
	void compassWithNothingOpensNothing() throws Exception {
		assertEquals("Steve: There aren't any warps defined and you don't have any homes.\n", play("join Steve", "Steve /compass"));
	}

	@Test
	void warpitemSetsTheIcon() throws Exception {
		write("warps.yml", "warps:\n- spawn:world:10;64;-20:DIAMOND\n- v:world:1;2;3\n");
		// Lowercase "stone" is accepted and shown as STONE; without a material, the item in
		// Steve's hand is used.
		String printed = play("join Steve", "op Steve", "Steve /warpitem spawn stone", "Steve /compass", "hold Steve gold_ingot", "Steve /warpitem spawn");
		assertTrue(printed.contains("Steve: Successfully set spawn's material to stone.\n"), printed);
		assertTrue(printed.contains("spawn (STONE)\n"), printed);
		assertTrue(printed.contains("Steve: Successfully set spawn's material to gold_ingot.\n"), printed);
		// Changing a warp's material moves it to the end of the list, and the file holds the
		// upper-case name.
		assertEquals("warps:\n- v:world:1;2;3\n- spawn:world:10;64;-20:GOLD_INGOT\n", read("warps.yml"));
	}

	@Test
	void warpitemRefusals() throws Exception {
		// The console's call comes before any warp exists and gets the no-warps answer. With
		// Steve's hand still empty, "/warpitem spawn" meets the same air refusal as an explicit
		// "air".
		String printed = play("/warpitem spawn stone", "join Steve", "op Steve", "Steve /setwarp spawn", "Steve /warpitem spawn foo", "Steve /warpitem spawn air", "Steve /warpitem spawn", "Steve /warpitem nope stone", "Steve /warpitem");
		assertTrue(printed.contains("CONSOLE: There aren't any warps.\n"), printed);
		assertTrue(printed.contains("Steve: Unrecognized material.\nSteve: The material can't be air, the warp won't show up!\nSteve: The material can't be air, the warp won't show up!\n"
				+ "Steve: Couldn't find the warp.\nSteve: Invalid arguments, try /warpitem <warp name> [material]\n"), printed);
	}

	@Test
	void rightClickWithACompassOpensTheMenu() throws Exception {
		write("warps.yml", "warps:\n- w:world:1;2;3\n");
		// Only the rightclick made while holding a compass opens the menu; the empty hand and the
		// stone do nothing.
		String printed = play("join Steve", "rightclick Steve", "hold Steve stone", "rightclick Steve", "hold Steve compass", "rightclick Steve");
		assertEquals("Steve opened CompassHome\n0: w (EYE_OF_ENDER)\n", printed);
	}

	@Test
	void clickPointsTheCompassAndClosesTheMenu() throws Exception {
		write("warps.yml", "warps:\n- w:world:1;2;3\n");
		// Clicks on the held stone, with and without "nohome", must not end in an exception. Slot
		// 0 then points the compass at home h and slot 1 at warp w, and each of these clicks
		// closes the menu.
		String printed = play("join Steve", "Steve /sethome h", "Steve /compass", "hold Steve stone", "click Steve hand", "hold Steve stone nohome", "click Steve hand", "click Steve 0", "Steve /compass", "click Steve 1");
		assertFalse(printed.contains("Exception"), printed);
		assertTrue(printed.contains("Steve: Your compass is now pointing to your h. Safe journey!\nSteve's compass points to world 0.0 64.0 0.0\nSteve closed the inventory\n"), printed);
		assertTrue(printed.endsWith("Steve: Your compass is now pointing to w. Safe journey!\nSteve's compass points to world 1.0 2.0 3.0\nSteve closed the inventory\n"), printed);
	}

	@Test
	void clickAcrossWorlds() throws Exception {
		write("warps.yml", "warps:\n- w:world:1;2;3\n");
		// Home h and warp w are in world while Steve is moved to world_nether; the same lines run
		// three times under different config.yml files in one folder.
		String[] lines = {"join Steve", "Steve /sethome h", "tp Steve world_nether 0 0 0", "Steve /compass", "click Steve 0", "click Steve 1"};
		String printed = play(lines);
		assertTrue(printed.contains("Steve: Can't point your compass to a place in another world.\nSteve: Can't point your compass to a place in another world.\n"), printed);
		write("config.yml", "teleport-on-select: true\n");
		printed = play(lines);
		// With teleport-on-select alone, teleporting across worlds is refused, with a message that
		// names homes or warps.
		assertTrue(printed.contains("Steve: This home is not in the same world. You can only use homes in the same world as you.\nSteve: This warp is not in the same world. You can only use warps in the same world as you.\n"), printed);
		write("config.yml", "teleport-on-select: true\nallow-cross-world-teleportation:\n  homes: true\n  warps: true\n");
		printed = play(lines);
		assertTrue(printed.contains("Steve: Teleporting to your h\nSteve teleported to world 0.0 64.0 0.0\nSteve closed the inventory\n"), printed);
		// The warp teleport is checked in its own run, which reuses the last config.yml and
		// Steve's homes file left by the run above.
		printed = play("join Steve", "tp Steve world_nether 0 0 0", "Steve /compass", "click Steve 1");
		assertTrue(printed.endsWith("Steve: Teleporting you to w\nSteve teleported to world 1.0 2.0 3.0\nSteve closed the inventory\n"), printed);
	}

	@Test
	void joinMovesTheNameKeyedHomesFile() throws Exception {
		// Steve has only a name-keyed file with no world in its entry; Alex has one too, but also
		// already has a UUID file.
		write("users/Steve.yml", "homes:\n- old:5;6;7\n");
		write("users/Alex.yml", "homes:\n- old:5;6;7\n");
		write("users/" + UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)) + ".yml", "homes: []\n");
		String printed = play("join Steve", "join Alex", "tp Steve world_nether 0 0 0", "Steve /compass", "click Steve 0");
		// Steve's file is moved to his UUID file unchanged, while Alex's name file stays because
		// his UUID file already existed.
		assertFalse(Files.exists(file("users/Steve.yml")));
		assertTrue(Files.exists(file("users/Alex.yml")));
		assertEquals("homes:\n- old:5;6;7\n", read("users/" + STEVE));
		// A home without a world is warned about, then placed in the player's current world, so
		// from world_nether slot 0 points at world_nether 5 6 7.
		assertTrue(printed.startsWith("Steve: Unknown world: We don't know which world 'old' is set in"), printed);
		assertTrue(printed.contains("Steve opened CompassHome\n0: old (ENDER_PEARL)\n"), printed);
		assertTrue(printed.contains("Steve's compass points to world_nether 5.0 6.0 7.0\n"), printed);
	}

	@Test
	void warpsAreReadAgainEvery6000Ticks() throws Exception {
		write("warps.yml", "warps:\n- a:world:1;2;3\n");
		// Uses start instead of play so warps.yml can be rewritten while the server runs.
		StandInServer server = start();
		server.run("join Steve");
		write("warps.yml", "warps:\n- b:world:1;2;3\n- broken:world\n");
		// After 5999 ticks the first /compass still shows a. By the second, the file has been read
		// again: the broken line is logged and b is kept.
		server.run("tick 5999");
		server.run("Steve /compass");
		server.run("Steve /compass");
		String printed = out.toString(StandardCharsets.UTF_8);
		assertTrue(printed.startsWith("Steve opened CompassHome\n0: a (EYE_OF_ENDER)\nSEVERE: [CompassHome] Invalid warps.yml\nSteve opened CompassHome\n0: b (EYE_OF_ENDER)\n"), printed);
	}

	@Test
	void warpOrHomeInAWorldNotLoadedIsLoggedAndCantBeUsed() throws Exception {
		// far is in a world that isn't loaded, bad has a non-number coordinate, and home gone is
		// in a world that isn't loaded.
		write("warps.yml", "warps:\n- far:nowhere:1;2;3\n- bad:world:x;2;3\n");
		write("users/" + STEVE, "homes:\n- gone:nowhere:1;2;3\n");
		String printed = play("join Steve", "Steve /compass", "click Steve 0");
		// Warp errors are logged at start and the home's at /compass. far is still listed, but
		// clicking it answers that the warp does not exist, and gone is never listed.
		assertTrue(printed.startsWith("SEVERE: [CompassHome] World nowhere not found, must be loaded!\nSEVERE: [CompassHome] Invalid warps.yml\n"
				+ "SEVERE: [CompassHome] World nowhere not found, must be loaded!\nSteve opened CompassHome\n0: far (EYE_OF_ENDER)\nSteve: That warp does not exist.\n"), printed);
	}
}
