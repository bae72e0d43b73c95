/*
 * Checks that PeacefulSkies cancels damage in the air above a safe height. In each test, players
 * Al and Bob and a zombie z all start at y 120 in world. The server prints who took damage and
 * whether it was cancelled or taken, after any message sent to the attacker. The config helper
 * rewrites config.yml and cycles the plug-in so that new settings take effect.
 */
package net.torlenix.uso.PeacefulSkies;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class PeacefulSkiesTest {
	StandInServer s;

	@BeforeEach
	void start() throws Exception {
		s = StandInServer.inProcess();
		s.run("join Al", "join Bob", "tp Al world 0 120 0", "tp Bob world 0 120 0", "spawn ZOMBIE z world 0 120 0");
	}

	@AfterEach
	void stop() {
		s.stop();
	}

	/** Rewrites config.yml and enables the plug-in again, as a restart does. */
	void config(String yml) throws Exception {
		Files.writeString(new File("plugins/PeacefulSkies/config.yml").toPath(), yml);
		Plugin plugin = s.server.getPluginManager().getPlugin("PeacefulSkies");
		// Disabling first lets enablePlugin run the plug-in's start-up again with the rewritten
		// file.
		s.server.getPluginManager().disablePlugin(plugin);
		s.server.getPluginManager().enablePlugin(plugin);
	}

	@Test
	void pvpIsDeniedAndTheAttackerOrShooterIsTold() {
		assertEquals("[Al] §cNo fighting up here.\n(damage to Bob cancelled)", s.run("damage Al Bob"));
		// For an arrow, the shooter Al is the one told, not the arrow.
		assertEquals("[Al] §cNo fighting up here.\n(damage to Bob cancelled)", s.run("damage arrow:Al Bob"));
	}

	@Test
	void mobsAndArrowsNoPlayerShotDoNotHurtPlayers() {
		assertEquals("(damage to Bob cancelled)", s.run("damage z Bob"));
		assertEquals("(damage to Bob cancelled)", s.run("damage arrow:z Bob"));
		// "arrow:" with nothing after the colon is an arrow with no shooter.
		assertEquals("(damage to Bob cancelled)", s.run("damage arrow: Bob"));
	}

	@Test
	void playersDoNotHurtMobs() {
		assertEquals("[Bob] §cNo fighting up here.\n(damage to z cancelled)", s.run("damage Bob z"));
	}

	@Test
	void cancelAllDamageCoversEveryCause() throws Exception {
		assertEquals("(damage to Bob taken)", s.run("hurt Bob FALL"));
		// Before this point fall damage is taken, so cancelAllDamage is what widens cover from
		// fights to every cause.
		config("safeHeight: 100\ncancelAllDamage: true\n");
		assertEquals("(damage to Bob cancelled)", s.run("hurt Bob FALL"));
		assertEquals("(damage to Bob cancelled)", s.run("damage Al Bob"));
		// Only players are covered: the zombie still takes fall damage.
		assertEquals("(damage to z taken)", s.run("hurt z FALL"));
	}

	@Test
	void onlyStrictlyAboveSafeHeightAndOutsideIgnoredWorlds() {
		// Standing exactly at height 100 is not covered, whereas 100.5 is, so the test is strictly
		// greater than.
		assertEquals("(damage to Bob taken)", s.run("tp Bob world 0 100 0", "damage Al Bob"));
		assertEquals("[Al] §cNo fighting up here.\n(damage to Bob cancelled)", s.run("tp Bob world 0 100.5 0", "damage Al Bob"));
		// The same height in World_NETHER is not covered.
		assertEquals("(damage to Bob taken)", s.run("tp Bob World_NETHER 0 120 0", "damage Al Bob"));
	}

	@Test
	void emptyDenyMessageStillCancels() throws Exception {
		config("safeHeight: 100\ndenyPvP: true\ndenyMessage: ''\n");
		// An empty message sends Al no line, yet the hit is still cancelled.
		assertEquals("(damage to Bob cancelled)", s.run("damage Al Bob"));
	}
}
