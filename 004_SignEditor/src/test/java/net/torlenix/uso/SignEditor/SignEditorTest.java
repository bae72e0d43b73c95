/*
 * Exercises the SignEditor plug-in: a player arms an edit with /se, clicks a sign, and the sign is
 * then inspected. Bob is an op beside a post sign holding a|b|c|d, an empty wall sign and a stone
 * block. The look helper returns the last "(look)" line, written as world x y z type data
 * [line1|line2|line3|line4], so each test can assert the exact state of a sign. Later tests cover
 * extended edits that stay armed for a time, clipboard copy and paste, and the config setting that
 * decides at which event priority clicks are handled.
 */
package net.torlenix.uso.SignEditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Each job of SignEditor through the stand-in server: arm with /se, click a sign, look at it. */
class SignEditorTest {
	private static final String P = "\u00A78[\u00A7aSignEditor\u00A78]\u00A76 ";
	private StandInServer s;

	@BeforeEach
	void start() throws Exception {
		s = StandInServer.inProcess();
		// Sets the post sign's data to 0 and lines to a|b|c|d, the wall sign's data to 2 with
		// empty lines, and a stone block next to them.
		s.run("join Bob", "op Bob", "sign world 0 64 0 post 0 a|b|c|d", "sign world 1 64 0 wall 2", "block world 2 64 0 stone");
	}

	@AfterEach
	void stop() {
		s.stop();
	}

	/** Runs the lines and returns the last (look) line they printed. */
	private String look(String... lines) {
		String[] out = s.run(lines).split("\n");
		// The scan goes backwards so that the newest look wins; substring(7) drops the seven
		// characters of "(look) ", and null means no look line was printed.
		for (int i = out.length - 1; i >= 0; i--) {
			if (out[i].startsWith("(look) ")) return out[i].substring(7);
		}
		return null;
	}

	private static void has(String out, String... texts) {
		// The failure message shows the whole output so that a missing text can be found.
		for (String text : texts) assertTrue(out.contains(text), "no <" + text + "> in:\n" + out);
	}

	@Test
	void helpShowsVersionToConsoleAndPlayers() {
		has(s.run("cmd console se"), "[console] " + P + "\u00A7oExampleUser's Sign Editor \u00A78(v1.0.0)", "[console]   \u00A7b/se reload");
		has(s.run("cmd Bob signEditor"), "(v1.0.0)", "[Bob]   \u00A7b/se ca\u00A78ncel");
		String out = s.run("cmd console se rotate", "cmd console se set 1 x", "cmd console se ca", "cmd console se copy", "cmd console se cl", "cmd console se paste");
		// Each of the six editing subcommands gives the same refusal to the console, counted
		// exactly.
		assertEquals(6, out.lines().filter(line -> line.equals("[console] " + P + "The console cannot edit signs.")).count(), out);
	}

	@Test
	void rotateStepsPostAndWallSignBothWaysWithWrapAround() {
		has(s.run("cmd Bob se rotate"), P + "Click a sign to rotate it clockwise.");
		// Clicking stone changes nothing and keeps the rotation armed, since the next click on the
		// sign still rotates it.
		assertEquals("world 2 64 0 STONE 0", look("click Bob right world 2 64 0"));
		has(s.run("click Bob right world 0 64 0"), P + "The sign has been rotated clockwise.", "SIGN_POST 1 [a|b|c|d]");
		// A plain edit works once, so a second click leaves data 1.
		assertEquals("world 0 64 0 SIGN_POST 1 [a|b|c|d]", look("click Bob right world 0 64 0"));
		// Three spellings arm counter-clockwise, and each turns the sign one step: 1 to 0, to 15,
		// to 14.
		for (String counter : new String[] {"counter", "left", "2"}) {
			has(s.run("cmd Bob se rotate " + counter), P + "Click a sign to rotate it counter-clockwise.");
			has(s.run("click Bob left world 0 64 0"), P + "The sign has been rotated counter-clockwise.");
		}
		assertEquals("world 0 64 0 SIGN_POST 14 [a|b|c|d]", look("look world 0 64 0"));
		s.run("sign world 0 64 0 post 15");
		// Clockwise from 15 wraps to 0; rewriting the sign with no text emptied its lines.
		assertEquals("world 0 64 0 SIGN_POST 0 [|||]", look("cmd Bob se ro", "click Bob right world 0 64 0"));
		String cw = "", ccw = "";
		for (int i = 0; i < 4; i++) {
			// Field 5 of the look text is the data value. The wall sign starting at 2 goes 5, 3,
			// 4, 2 clockwise and 4, 3, 5, 2 back.
			cw += look("cmd Bob se ro", "click Bob right world 1 64 0").split(" ")[5];
		}
		for (int i = 0; i < 4; i++) {
			ccw += look("cmd Bob se ro l", "click Bob right world 1 64 0").split(" ")[5];
		}
		assertEquals("5342", cw);
		assertEquals("4352", ccw);
		s.run("join Al", "perm Al SignEditor.set");
		// SignEditor.set does not open rotation to Al.
		has(s.run("cmd Al se ro"), "[Al] " + P + "You may not use this command.");
	}

	@Test
	void setLineTranslatesColoursAndEmptyTextClears() {
		has(s.run("cmd Bob se set 1 &aHi &_ there"), P + "Click a sign to apply your text!");
		// &a becomes §a and &_ a space; the spaces typed around &_ stay, which leaves three spaces
		// between Hi and there.
		has(s.run("click Bob right world 0 64 0"), P + "You have changed the sign text!", "SIGN_POST 0 [\u00A7aHi   there|b|c|d]");
		assertEquals("world 0 64 0 SIGN_POST 0 [\u00A7aHi   there|b||d]", look("cmd Bob se set 3", "click Bob right world 0 64 0"));
		assertEquals("world 0 64 0 SIGN_POST 0 [\u00A7aHi   there|b||d]", look("click Bob right world 0 64 0"));
		assertEquals("world 1 64 0 WALL_SIGN 2 [|two||]", look("cmd Bob se set 2 two", "click Bob right world 1 64 0"));
		assertEquals("world 1 64 0 WALL_SIGN 2 [|two||four]", look("cmd Bob se set 4 four", "click Bob right world 1 64 0"));
		s.run("join Al");
		has(s.run("cmd Al se set 1 x"), "[Al] " + P + "You may not use this command.");
	}

	@Test
	void overwriteAllSplitsOnVAndClearsMissingLines() {
		assertEquals("world 0 64 0 SIGN_POST 0 [x||\u00A7cz|]", look("cmd Bob se set o x&v&v&cz", "click Bob right world 0 64 0"));
		// Parts beyond the fourth are dropped.
		assertEquals("world 0 64 0 SIGN_POST 0 [1 2|3|4|5]", look("cmd Bob se set o 1 2&v3&v4&v5&v6", "click Bob right world 0 64 0"));
		assertEquals("world 0 64 0 SIGN_POST 0 [|||]", look("cmd Bob se set o", "click Bob right world 0 64 0"));
	}

	@Test
	void replaceLinesWritesOnlyNonEmptyPartsAndRefusesNoText() {
		// Mode r writes only the non-empty parts, so lines whose part is empty keep their old
		// text.
		assertEquals("world 0 64 0 SIGN_POST 0 [a|b|q|d]", look("cmd Bob se set r &v&vq", "click Bob right world 0 64 0"));
		assertEquals("world 0 64 0 SIGN_POST 0 [x|b|q|y]", look("cmd Bob se set r x&v&v&vy", "click Bob right world 0 64 0"));
		has(s.run("cmd Bob se set r"), P + "\u00A7cYou must enter text to put on a sign.");
		for (String bad : new String[] {"cmd Bob se set q x", "cmd Bob se set 5 x", "cmd Bob se set"}) {
			String out = s.run(bad);
			has(out, "[Bob] " + P + "\"/se set\" Options", "[Bob] \u00A7b  /se set r \u00A78[");
		}
		// None of those commands armed an edit, so the click leaves the sign as it was.
		assertEquals("world 0 64 0 SIGN_POST 0 [x|b|q|y]", look("click Bob right world 0 64 0"));
	}

	@Test
	void extendedEditsLastUntilTheTimeoutOnlyWithTheirNode() {
		// 20s here is 400 ticks at the server's 20 ticks per second.
		has(s.run("cmd Bob se set+ 1 x"), P + "For \u00A7f20s\u00A76, click signs to apply your text to them!");
		assertEquals("world 0 64 0 SIGN_POST 0 [x|b|c|d]", look("click Bob right world 0 64 0"));
		assertEquals("world 1 64 0 WALL_SIGN 2 [x|||]", look("click Bob right world 1 64 0"));
		// At 399 ticks the edit is still armed; the next tick ends it.
		assertFalse(s.run("tick 399").contains("no longer"));
		// After it expires, a click no longer applies the text to a freshly reset sign.
		String out = s.run("tick 1", "click Bob right world 1 64 0", "sign world 1 64 0 wall 2", "click Bob right world 1 64 0");
		has(out, P + "\u00A7cYou no longer have a sign edit waiting to execute.", "WALL_SIGN 2 [|||]");
		assertFalse(out.contains("changed"));
		has(s.run("cmd Bob se ro+ l"), P + "For \u00A7f20s\u00A76, click signs to rotate them counter-clockwise.");
		// An extended rotation keeps applying: two counter-clockwise steps from 0 give 14.
		assertEquals("world 0 64 0 SIGN_POST 14 [x|b|c|d]", look("click Bob right world 0 64 0", "click Bob right world 0 64 0"));
		// Arming a new edit replaces the extended one still running.
		has(s.run("cmd Bob se copy"), P + "\u00A7cYour old sign editing task has been removed.", P + "Click a sign to copy its contents!");
		s.run("click Bob right world 0 64 0");
		has(s.run("cmd Bob se paste+"), P + "For \u00A7f20s\u00A76, click signs to paste what you've copied.");
		// An extended paste stays armed, so it pastes again onto the reset sign.
		assertEquals("world 1 64 0 WALL_SIGN 2 [x|b|c|d]", look("click Bob right world 1 64 0", "sign world 1 64 0 wall 2", "click Bob right world 1 64 0"));
		s.run("join Al", "perm Al SignEditor.set", "perm Al SignEditor.rotate");
		// Al lacks SignEditor.extendedEdits, so set+ arms a single edit, and his second click on
		// the post sign changes nothing.
		has(s.run("cmd Al se set+ 2 y"), "[Al] " + P + "Click a sign to apply your text!");
		assertEquals("world 1 64 0 WALL_SIGN 2 [x|y|c|d]", look("click Al right world 1 64 0"));
		assertEquals("world 0 64 0 SIGN_POST 14 [x|b|c|d]", look("click Al right world 0 64 0"));
		has(s.run("cmd Al se ro+"), "[Al] " + P + "Click a sign to rotate it clockwise.");
		// ro+ is single-use as well: two clicks turn 14 only to 15.
		assertEquals("world 0 64 0 SIGN_POST 15 [x|b|c|d]", look("click Al right world 0 64 0", "click Al right world 0 64 0"));
		// Ordinary edits expire after the same 400 ticks.
		has(s.run("cmd Al se set 1 z", "tick 400"), "[Al] " + P + "\u00A7cYou no longer have a sign edit waiting to execute.");
	}

	@Test
	void cancelDropsThePendingEdit() {
		has(s.run("cmd Bob se cancel"), P + "\u00A7cYou did not have a sign editing task.");
		has(s.run("cmd Bob se set 1 x", "cmd Bob se cancel"), P + "\u00A7cYou have cancelled your sign editing task.");
		assertEquals("world 0 64 0 SIGN_POST 0 [a|b|c|d]", look("click Bob right world 0 64 0"));
		// A cancelled edit gives no expiry notice later.
		assertFalse(s.run("tick 400").contains("no longer"));
		has(s.run("cmd Bob se cancel"), "You did not have a sign editing task.");
	}

	@Test
	void copyPasteAndClearClipboard() {
		has(s.run("cmd Bob se paste"), P + "\u00A7cYou do not have any sign contents copied!");
		has(s.run("cmd Bob se copy"), P + "Click a sign to copy its contents!");
		has(s.run("click Bob right world 0 64 0"), P + "You have copied the sign. Use \u00A7b/se pa\u00A76 to paste it!");
		has(s.run("cmd Bob se paste"), P + "Click a sign to paste your copied sign to.");
		has(s.run("click Bob right world 1 64 0"), P + "You have pasted your copied text to the sign!", "WALL_SIGN 2 [a|b|c|d]");
		// A paste is single-use, so the rewritten sign keeps z.
		assertEquals("world 1 64 0 WALL_SIGN 3 [z|z|z|z]", look("sign world 1 64 0 wall 3 z|z|z|z", "click Bob right world 1 64 0"));
		s.run("sign world 0 64 0 post 0 one");
		// Copying again replaces the clipboard, including its empty lines.
		s.run("cmd Bob se co", "click Bob right world 0 64 0", "cmd Bob se pa");
		assertEquals("world 1 64 0 WALL_SIGN 3 [one|||]", look("click Bob right world 1 64 0"));
		// Clearing drops both the armed paste and the clipboard.
		has(s.run("cmd Bob se pa", "cmd Bob se clearClipboard"), P + "\u00A7cYour old sign editing task has been removed.", P + "\u00A7cYou have cleared your sign clipboard.");
		has(s.run("cmd Bob se cl"), P + "\u00A7cYou did not have an sign contents copied.");
		has(s.run("cmd Bob se pa"), "You do not have any sign contents copied!");
		s.run("join Al", "perm Al SignEditor.copy");
		// SignEditor.copy does not give Al paste, but he may run clear, which reports that nothing
		// was copied.
		has(s.run("cmd Al se pa", "cmd Al se cl"), "[Al] " + P + "You may not use this command.", "[Al] " + P + "\u00A7cYou did not have an sign contents copied.");
	}

	/** A listener of the test that cancels every click at NORMAL, as a protection plug-in would. */
	private void cancelClicksAtNormal() {
		// Registered under SignEditor so that it goes through that plug-in's registration, at
		// NORMAL priority.
		Bukkit.getPluginManager().registerEvents(new Listener() {
			@EventHandler(priority = EventPriority.NORMAL)
			void cancel(PlayerInteractEvent event) {
				event.setCancelled(true);
			}
		}, Bukkit.getPluginManager().getPlugin("SignEditor"));
	}

	private void reloadWith(String priority, boolean ignoreCancellations) throws Exception {
		// Writes extendedEditTime 600, which the assertion below shows read back as 300.
		Files.writeString(Paths.get("plugins/SignEditor/config.yml"), "signAlteringEventPriority: " + priority + "\nignoreEventCancellations: " + ignoreCancellations + "\nextendedEditTime: 600\n");
		has(s.run("cmd Bob se reload"), P + "The plugin files have been reloaded.");
		cancelClicksAtNormal();
	}

	@Test
	void permsReloadAndThePriorityChoosingTheListener() throws Exception {
		has(s.run("cmd console se perms"), "[console] " + P + "Permission node descriptions can be found at:", "[console]     \u00A7eSignEditor.extendedEdits");
		has(s.run("cmd Bob se what"), P + "Unknown command!");
		s.run("join Al");
		has(s.run("cmd Al se perms", "cmd Al se reload"), "[Al] " + P + "You may not use this command.");
		cancelClicksAtNormal();
		// With the starting settings, a click cancelled at NORMAL leaves the sign unchanged, and
		// the edit stays armed.
		assertEquals("world 0 64 0 SIGN_POST 0 [a|b|c|d]", look("cmd Bob se set 1 x", "click Bob right world 0 64 0"));
		reloadWith("lowest", false);
		// At LOWEST the plug-in runs before the NORMAL cancel, so the edit armed earlier now
		// applies; the lower-case name is accepted.
		assertEquals("world 0 64 0 SIGN_POST 0 [x|b|c|d]", look("click Bob right world 0 64 0"));
		assertEquals(300, Bukkit.getPluginManager().getPlugin("SignEditor").getConfig().getInt("extendedEditTime"));
		// MONITOR runs after the cancel, so the edit applies only because cancellations are
		// ignored.
		reloadWith("MONITOR", true);
		has(s.run("cmd Bob se set+ 1 z"), "For \u00A7f300s\u00A76");
		assertEquals("world 0 64 0 SIGN_POST 0 [z|b|c|d]", look("click Bob right world 0 64 0"));
		reloadWith("none", true);
		// With priority none, clicks are not handled at all and the sign stays as it was.
		assertEquals("world 0 64 0 SIGN_POST 0 [z|b|c|d]", look("cmd Bob se ro", "click Bob right world 0 64 0"));
	}
}
