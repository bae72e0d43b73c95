/*
 * Tests PowerlessLamps, which switches redstone lamps through /lamp loc, WorldEdit selections and
 * right-clicks. Each test calls start, which can name optional extra plug-ins; Bob then stands at
 * world 10 64 10 beside an unlit lamp. Output is compared line by line, and "(look)" lines give a
 * block's type and data value. That is how the tests show that a lamp stays lit and that a
 * temporary block placed next to it is removed afterwards. Ticks are advanced explicitly because a
 * lamp lit in one tick must last into the next.
 */
package net.torlenix.uso.PowerlessLamps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class PowerlessLampsTest {
	/**
	 * Bob's usage text; the console's version shows the world as [world] because a console must
	 * always name one.
	 */
	static final String USAGE = "[Bob] §4 Usage: §7/lamp loc [x] [y] [z] [on/off/toggle] <world>\n[Bob] §8 Example 1: /lamp loc -912 76 -854 on\n"
			+ "[Bob] §8 Example 2: /lamp location 123 40 -78 off world_nether\n[Bob] §8 Example 3: /lamp location -4924 ~7 ~-10 toggle {here}";
	StandInServer s;

	/** A server with the named stand-ins, Bob online at world 10 64 10 and an unlit lamp there. */
	void start(String... standIns) throws Exception {
		// The names choose which extra plug-ins, such as WorldEdit or NoCheatPlus, are present;
		// calling with none leaves both out.
		s = StandInServer.inProcess(standIns);
		s.run("join Bob", "tp Bob world 10 64 10", "block world 10 64 10 REDSTONE_LAMP_OFF");
	}

	@AfterEach
	void stop() {
		s.stop();
	}

	@Test
	void lampLocSwitchesTheLampThereAndKeepsItLit() throws Exception {
		start();
		assertEquals("[Bob] §4 You don't have permission to use this.", s.run("cmd Bob lamp loc 10 64 10 on"));
		// The unlit lamp beside the temporary redstone block (below the lamp) is kept from lighting.
		assertEquals("[Bob] §7 You've turned the lamp on at §aworld §8(§a10§8,§a64§8,§a10§8)§7.\n(look) world 10 64 10 REDSTONE_LAMP_ON 0\n"
				+ "(look) world 10 63 10 AIR 0\n(look) world 11 63 10 REDSTONE_LAMP_OFF 0",
				s.run("block world 11 63 10 REDSTONE_LAMP_OFF", "perm Bob lamp.location", "cmd Bob lamp loc 10 64 10 on", "look world 10 64 10", "look world 10 63 10", "look world 11 63 10"));
		// After a tick the lamp is still lit, so "on" reports that it is already on; inverse acts
		// as a second name for toggle.
		assertEquals("[Bob] §7 The lamp is already on.\n[Bob] §7 You've turned the lamp off at §aworld §8(§a10§8,§a64§8,§a10§8)§7.\n[Bob] §7 The lamp is already off.\n"
				+ "[Bob] §7 You've toggled on the lamp at §aworld §8(§a10§8,§a64§8,§a10§8)§7.\n[Bob] §7 You've toggled off the lamp at §aworld §8(§a10§8,§a64§8,§a10§8)§7.",
				s.run("tick", "cmd Bob lamp loc 10 64 10 on", "cmd Bob lamp loc 10 64 10 off", "cmd Bob lamp loc 10 64 10 off", "cmd Bob lamp loc 10 64 10 toggle", "tick", "cmd Bob lamp loc 10 64 10 inverse"));
		// On a block that is not a lamp, on and off name the block found, while toggle says it is
		// unable.
		assertEquals("[Bob] §4 The block at §cworld §8(§c10§8,§c65§8,§c10§8)§4 is §7AIR§4.\n[Bob] §4 Unable to toggle the §7AIR§4 at §cworld §8(§c10§8,§c65§8,§c10§8)§4.",
				s.run("cmd Bob lamp loc 10 65 10 off", "cmd Bob lamp loc 10 65 10 toggle"));
		// Without a player position the world cannot be inferred, so the console must give one as
		// the last argument.
		assertEquals("[console] §c Unable to determine world. Please specify a world name/UUID...\n[console] §4 Usage: §7/lamp loc [x] [y] [z] [on/off/toggle] [world]\n"
				+ "[console] §7 You've turned the lamp on at §aworld §8(§a10§8,§a64§8,§a10§8)§7.",
				s.run("cmd console lamp loc 10 64 10 on", "cmd console lamp loc 10 64 10 on world"));
	}

	@Test
	void lampLocReadsRelativeCoordinatesWorldsAndBadInput() throws Exception {
		start();
		// A world's UID is accepted wherever a world name is.
		String uid = s.server.getWorld("world").getUID().toString();
		s.run("perm Bob lamp.location", "block world 0 70 0 REDSTONE_LAMP_OFF", "block nether 0 70 0 REDSTONE_LAMP_OFF");
		// Coordinates are relative to Bob at 10 64 10, so ~-10 ~6 ~-10 gives 0 70 0. {here} means
		// Bob's world, and NETHER matches nether whatever its case. The last line uses the UID: 0,
		// 64+6, 10-10 reaches the lamp that was already lit.
		assertEquals("[Bob] §7 You've toggled on the lamp at §aworld §8(§a10§8,§a64§8,§a10§8)§7.\n"
				+ "[Bob] §7 You've toggled on the lamp at §aworld §8(§a0§8,§a70§8,§a0§8)§7.\n"
				+ "[Bob] §7 You've toggled on the lamp at §anether §8(§a0§8,§a70§8,§a0§8)§7.\n"
				+ "[Bob] §7 The lamp is already on.",
				s.run("cmd Bob lamp loc ~ ~ ~ toggle", "tick", "cmd Bob lamp loc ~-10 ~6 ~-10 toggle {here}", "cmd Bob lamp loc 0 70 0 toggle NETHER",
						"cmd Bob lamp location 0 ~6 ~-10 on " + uid));
		// Each field is checked on its own: 1.5 fails because coordinates are whole numbers, and
		// ~z fails because its offset is not a number.
		assertEquals("[Bob] §4 Invalid X coordinate: §cx\n[Bob] §4 Invalid Y coordinate: §c1.5\n[Bob] §4 Invalid Z coordinate: §cz\n[Bob] §4 Unknown world: §cend",
				s.run("cmd Bob lamp loc x 1 2 on", "cmd Bob lamp loc 1 1.5 2 on", "cmd Bob lamp loc 1 2 ~z on", "cmd Bob lamp loc 1 2 3 on end"));
		// An unknown mode or too few arguments both print usage.
		assertEquals(USAGE + "\n" + USAGE, s.run("cmd Bob lamp loc 1 2 3 blink", "cmd Bob lamp loc 1 2"));
	}

	@Test
	void worldEditLampsSwitchTheSelectionAndLitOnesStayLit() throws Exception {
		start("WorldEdit");
		// Lamps stand at x 0, 1 and 3, with no lamp at x 2, so selection counts cover only lamps.
		s.run("block world 0 64 0 REDSTONE_LAMP_OFF", "block world 1 64 0 REDSTONE_LAMP_ON", "block world 3 64 0 REDSTONE_LAMP_OFF");
		// Checks run in this order: permission, then player only, then an existing selection.
		assertEquals("[Bob] §4 You don't have permission to use this.\n[console] §4 You must be an in-game player to use this.\n[Bob] §4 You haven't selected a region yet.",
				s.run("cmd Bob /lamp on", "perm Bob lamp.worldEdit", "cmd console /lamp on", "cmd Bob /lamp on"));
		// The lamp at x=0 is lit first; turning off its lit neighbour at x=1 must not put it out.
		assertEquals("[Bob] §7 You've turned §a2§7 lamps on and §c1§7 lamp off.\n(look) world 0 64 0 REDSTONE_LAMP_ON 0\n(look) world 1 64 0 REDSTONE_LAMP_OFF 0\n"
				+ "(look) world 3 64 0 REDSTONE_LAMP_ON 0\n(look) world 0 63 0 AIR 0",
				s.run("select Bob world 3 60 0 0 66 0", "cmd Bob /lamp toggle", "look world 0 64 0", "look world 1 64 0", "look world 3 64 0", "look world 0 63 0"));
		// After a tick only x 1 is off, so "on" turns on one lamp; "off" then turns off all three,
		// and a second "off" affects none.
		assertEquals("[Bob] §7 You've turned on §a1§7 redstone lamp.\n[Bob] §7 You've turned off §c3§7 redstone lamps.\n[Bob] §7 No lamps were affected.",
				s.run("tick", "cmd Bob /lamp on", "tick", "cmd Bob /lamp off", "cmd Bob /lamp off"));
	}

	@Test
	void worldEditChanceIsAPercentOrAFractionFromZeroToOne() throws Exception {
		start("WorldEdit");
		s.run("perm Bob lamp.worldEdit", "select Bob world 10 64 10 10 64 10");
		// A bare number is a fraction from 0 to 1, so "0" matches 0% and "1" matches 100%; the
		// single lamp in the selection is switched only when the chance is full.
		assertEquals("[Bob] §7 No lamps were affected.\n[Bob] §7 No lamps were affected.\n[Bob] §7 You've turned on §a1§7 redstone lamp.\n"
				+ "[Bob] §7 You've turned off §c1§7 redstone lamp.",
				s.run("cmd Bob /lamp on 0%", "cmd Bob /lamp on 0", "cmd Bob /lamp on 100%", "tick", "cmd Bob /lamp off 1"));
		// 50 is refused because a bare number is read as a fraction, while 101% and -1% become
		// 1.01 and -0.01 and fall outside 0 to 1; a word is not a number at all.
		assertEquals("[Bob] §8 \"§750.0§8\"§4 is an invalid percentage. Range: (0.0 ~ 1.0)\n[Bob] §8 \"§71.01§8\"§4 is an invalid percentage. Range: (0.0 ~ 1.0)\n"
				+ "[Bob] §8 \"§7-0.01§8\"§4 is an invalid percentage. Range: (0.0 ~ 1.0)\n[Bob] §8 \"§7half§8\"§4 isn't a valid percentage.",
				s.run("cmd Bob /lamp on 50", "cmd Bob /lamp on 101%", "cmd Bob /lamp on -1%", "cmd Bob /lamp on half"));
	}

	@Test
	void lampAloneGivesTheHelpOnlyWithWorldEditAndItsPermission() throws Exception {
		start("WorldEdit");
		s.run("perm Bob lamp.location");
		// With only lamp.location, both a bare /lamp and an unknown subcommand fall back to the
		// loc usage.
		assertEquals(USAGE + "\n" + USAGE, s.run("cmd Bob lamp", "cmd Bob lamp foo"));
		assertEquals("[Bob] §8[§4PowerlessLamps§8] §6Lamp toggling commands§8:\n"
				+ "[Bob] §a /lamp loc §8[§bx§8] [§by§8] [§bz§8] [§eon§8/§eoff§8/§etoggle§8] <§bworld§8> - §7Specify a lamp.\n"
				+ "[Bob] §d //lamp on §8- §7Turn all lamps on in a WorldEdit selection.\n[Bob] §d //lamp off §8- §7Turn all lamps off in a WorldEdit selection.\n"
				+ "[Bob] §d //lamp toggle §8- §7Turn lamps on if off, or off if already on.\n[Bob] §8 You may add percentages like §750%§8 or §70.5§8 after the §dcommands§8.",
				s.run("perm Bob lamp.worldEdit", "cmd Bob lamp foo"));
		s.run("perm Bob lamp.location false");
		// With both nodes false, even the bare command is refused.
		assertEquals("[Bob] §4 You don't have permission to use this.", s.run("perm Bob lamp.worldEdit false", "cmd Bob lamp"));
	}

	@Test
	void withoutWorldEditTheBulkCommandsAreRefusedAndNotOffered() throws Exception {
		start();
		s.run("op Bob");
		// Even an op is refused the bulk commands without WorldEdit, and "lamp o" offers nothing,
		// since on and off belong to the WorldEdit commands.
		assertEquals("[Bob] §4 WorldEdit is not enabled on this server.\n" + USAGE + "\n(tab) \n(tab) loc",
				s.run("cmd Bob /lamp on", "cmd Bob lamp", "tab Bob lamp o", "tab Bob /lamp l"));
	}

	@Test
	void tabCompletesTheModesCoordinatesAndWorlds() throws Exception {
		start("WorldEdit");
		s.run("perm Bob lamp.worldEdit", "block nether 0 0 0 STONE");
		// Reading the expected lines in order: "o" offers on and off, "I" matches inverse
		// regardless of case, and percentages follow a mode. A coordinate offers ~ and Bob's own
		// block coordinate, while the console gets only ~. The last three complete the mode,
		// {here} and the world name nether from "N".
		assertEquals("(tab) on off\n(tab) inverse\n(tab) 25% 50% 75%\n(tab) ~ 10\n(tab) ~ 64\n(tab) ~\n(tab) toggle\n(tab) {here}\n(tab) nether",
				s.run("tab Bob lamp o", "tab Bob /lamp I", "tab Bob /lamp on 5", "tab Bob lamp loc 1", "tab Bob lamp loc 1 2", "tab console lamp loc 1 2 3",
						"tab Bob lamp loc 1 2 3 t", "tab Bob lamp loc 1 2 3 on {", "tab Bob lamp loc 1 2 3 on N"));
	}

	@Test
	void rightClickTogglesOncePerTickWithNoCheatPlusExempting() throws Exception {
		start("NoCheatPlus");
		// Without lamp.toggle, a right-click leaves the lamp as it was.
		assertEquals("(look) world 10 64 10 REDSTONE_LAMP_OFF 0", s.run("click Bob right world 10 64 10"));
		// Holding glass does nothing even with the node, while the next check shows that holding a
		// stick toggles the lamp.
		assertEquals("(look) world 10 64 10 REDSTONE_LAMP_OFF 0", s.run("tick", "perm Bob lamp.toggle", "hold Bob GLASS", "click Bob right world 10 64 10"));
		// NoCheatPlus exemptions are printed around the switch; the second click in the same tick
		// is ignored, and the block beneath is left as AIR.
		assertEquals("(NoCheatPlus) Bob exempt from [BLOCKBREAK]\n(NoCheatPlus) Bob exempt from []\n[world] (sound CLICK at 10 64 10)\n"
				+ "(look) world 10 64 10 REDSTONE_LAMP_ON 0\n(look) world 10 64 10 REDSTONE_LAMP_ON 0\n(look) world 10 63 10 AIR 0",
				s.run("tick", "hold Bob STICK", "click Bob right world 10 64 10", "click Bob right world 10 64 10", "look world 10 63 10"));
		// One tick later, the same click toggles the lamp back off.
		assertEquals("(NoCheatPlus) Bob exempt from [BLOCKBREAK]\n(NoCheatPlus) Bob exempt from []\n[world] (sound CLICK at 10 64 10)\n(look) world 10 64 10 REDSTONE_LAMP_OFF 0",
				s.run("tick", "click Bob right world 10 64 10"));
		// A left click never toggles.
		assertEquals("(look) world 10 64 10 REDSTONE_LAMP_OFF 0", s.run("tick", "click Bob left world 10 64 10"));
	}

	@Test
	void aCancelledBreakCheckLeavesTheLampAndPlaysTheBreakSound() throws Exception {
		start();
		// Cancels every block break, so the plug-in's break check before switching is refused.
		s.server.getPluginManager().registerEvents(new Listener() {
			@EventHandler
			void protect(BlockBreakEvent event) {
				event.setCancelled(true);
			}
		}, s.server.getPluginManager().getPlugin("PowerlessLamps"));
		// The refused check leaves the lamp unlit and plays ITEM_BREAK instead of CLICK.
		assertEquals("[world] (sound ITEM_BREAK at 10 64 10)\n(look) world 10 64 10 REDSTONE_LAMP_OFF 0", s.run("perm Bob lamp.toggle", "click Bob right world 10 64 10"));
	}

	@Test
	void aLampWithNoUsableNeighbourStaysOffAndAPlainBlockIsPutBack() throws Exception {
		start();
		// The lamp gets a lit lamp below, stone above, signs on two sides and piston parts on the
		// other two, so a usable neighbour exists only above and below.
		s.run("perm Bob lamp.location", "block world 10 63 10 REDSTONE_LAMP_ON", "block world 10 65 10 STONE", "block world 10 64 11 SIGN_POST", "block world 10 64 9 WALL_SIGN",
				"block world 11 64 10 PISTON_EXTENSION", "block world 9 64 10 PISTON_MOVING_PIECE");
		// The plain stone is taken before the lit lamp below.
		assertEquals("[Bob] §7 You've turned the lamp on at §aworld §8(§a10§8,§a64§8,§a10§8)§7.\n(look) world 10 65 10 STONE 0\n(look) world 10 63 10 REDSTONE_LAMP_ON 0",
				s.run("cmd Bob lamp loc 10 64 10 on", "look world 10 65 10", "look world 10 63 10"));
		// With signs both above and below, no neighbour can be borrowed, so lighting fails with
		// the break sound.
		assertEquals("[Bob] §7 You've turned the lamp off at §aworld §8(§a10§8,§a64§8,§a10§8)§7.\n[world] (sound ITEM_BREAK at 10 64 10)\n"
				+ "[Bob] §4 Unable to turn on the lamp at §cworld §8(§c10§8,§c64§8,§c10§8)§4.",
				s.run("tick", "cmd Bob lamp loc 10 64 10 off", "block world 10 63 10 SIGN_POST", "block world 10 65 10 WALL_SIGN", "cmd Bob lamp loc 10 64 10 on"));
	}
}
