/*
 * Drives the AdminChat plug-in through an in-process StandInServer whose three players differ only
 * in permission nodes: Ann may send and receive, Bob only receives, and Cat only sends. Each test
 * passes script lines to run and compares the returned text. In that text each line names its
 * recipient in brackets, and a played sound shows as "(sound NAME)". Stored settings are checked
 * two ways: through command replies, and by reading plugins/AdminChat/customizations.yml back from
 * disk. A new server is built before every test and stopped after it.
 */
package net.torlenix.uso.AdminChat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** AdminChat's jobs through the stand-in server: Ann sends and receives, Bob receives, Cat only sends. */
class AdminChatTest {
	/**
	 * DEF is the rendered default format up to the sender's name, and PRE starts every reply the
	 * plug-in sends about itself; both hold § colour codes, the form that & codes are translated
	 * into.
	 */
	private static final String DEF = "§8[§b@§8] §4", PRE = "§8[§4AdminChat§8]§7 ";
	private StandInServer s;

	@BeforeEach
	void start() throws Exception {
		s = StandInServer.inProcess();
		// Dan, who joins later in one test, gets no node at all, which is how the tests reach the
		// case of a player with neither permission.
		s.run("join Ann", "join Bob", "join Cat", "perm Ann adminChat.send", "perm Ann adminChat.receive", "perm Bob adminChat.receive", "perm Cat adminChat.send");
	}

	@AfterEach
	void stop() {
		s.stop();
	}

	private static String lines(String... lines) {
		// Uses the same "\n" separator that run puts between output lines, so an expected block
		// can be compared with run's result directly.
		return String.join("\n", lines);
	}

	/** What /a from that sender prints to the console and to Ann and Bob, with the default format and sound. */
	private static String broadcast(String name, String text) {
		// For example broadcast("Ann", "hi") gives the console line first, then a sound line
		// before the message line for each of Ann and Bob; Cat never appears because she lacks
		// adminChat.receive.
		String line = DEF + name + "§7:§f " + text;
		return lines("[console] " + line, "[Ann] (sound ORB_PICKUP)", "[Ann] " + line, "[Bob] (sound ORB_PICKUP)", "[Bob] " + line);
	}

	private static YamlConfiguration customizations() {
		// Loads the file anew on each call, so a check sees what the plug-in has written up to
		// that moment.
		return YamlConfiguration.loadConfiguration(new File("plugins/AdminChat/customizations.yml"));
	}

	@Test
	void staffMessageReachesEveryReceiver() {
		// The &c in Ann's text comes out as §c because she can receive and so gets the full
		// formatter; the console sends under the name CONSOLE.
		assertEquals(broadcast("Ann", "hi §call"), s.run("cmd Ann a hi &call"));
		assertEquals(broadcast("CONSOLE", "hey"), s.run("cmd console a hey"));
		// A sender who cannot receive gets the limited formatting with the nonReceivingUser prefix, and a receipt.
		assertEquals("[Cat] §7Your message has been sent!\n" + broadcast("Cat", "§8(regularUser) §7yo"), s.run("cmd Cat ac yo"));
		s.run("join Dan");
		// With neither node, both aliases print nothing at all, not even a refusal.
		assertEquals("", s.run("cmd Dan a hi", "cmd Dan ac hi"));
	}

	@Test
	void toggle() {
		// A bare /a with no text flips the toggle, and /ac flips the same toggle back, so the two
		// commands are aliases.
		assertEquals("[Ann] " + PRE + "You have toggled your admin chat to: §aON", s.run("cmd Ann a"));
		assertEquals("[Ann] " + PRE + "You have toggled your admin chat to: §cOFF", s.run("cmd Ann ac"));
		// Cat can send but cannot receive, so a bare command prints usage naming the alias she
		// typed instead of toggling; the console is refused outright.
		assertEquals(lines("[Cat] §7Use §a/a [message]§7 to send a message.", "[Cat] §7Use §a/ac [message]§7 to send a message.",
				"[console] " + PRE + "You may not toggle admin chatting when using the console."), s.run("cmd Cat a", "cmd Cat ac", "cmd console a"));
	}

	@Test
	void toggledChatGoesToAdminChat() {
		// The permission node is written with mixed case here; the prefix &d* is put before the
		// sender's text, not before the name.
		s.run("cmd Ann a", "perm Ann AdminChat.setPrefix", "cmd Ann achat setprefix &d*");
		// With the toggle ON, Ann's plain chat becomes an admin-chat broadcast and carries her
		// prefix, so "psst" arrives as §d*psst.
		assertEquals(broadcast("Ann", "§d*psst"), s.run("chat Ann psst"));
		// Bob has no toggle, so his chat stays normal and reaches everyone, Cat included.
		assertEquals(lines("[Ann] <Bob> hi", "[Bob] <Bob> hi", "[Cat] <Bob> hi", "[console] <Bob> hi"), s.run("chat Bob hi"));
		s.run("cmd Ann a");
		// Only the first line is checked: once the toggle is off, Ann's chat leaves through the
		// normal channel again.
		assertTrue(s.run("chat Ann back").startsWith("[Ann] <Ann> back\n"));
	}

	@Test
	void settingsAreStoredAndUsed() {
		String help = s.run("cmd Cat achat");
		// Help is open to Cat even though she holds no settings node.
		assertTrue(help.startsWith("[Cat] " + PRE + "§oExampleUser's Admin Chat §8(v1.0.0)\n[Cat]   §a/a§8dmin§aChat"), help);
		assertEquals(9, help.split("\n").length);
		// op gives Ann every node, while Bob's setsound node is given in lower case and still
		// passes, as his reply below shows.
		s.run("op Ann", "perm Bob adminchat.setsound");
		String show = "[Ann] " + PRE + "Enter the way you'll see admin chat messages.\n[Ann] §8 Default: §f&8[&b@&8] &4{name}&7:&f {message}";
		// With no argument, setformat shows the default in raw & form instead of changing
		// anything.
		assertEquals(show, s.run("cmd Ann achat setformat"));
		// A format needs both placeholders, and each missing one has its own message; setf is
		// taken as a short form of setformat.
		assertEquals(lines("[Ann] " + PRE + "You must include §f{name}§7 somewhere in your format.", "[Ann] " + PRE + "You must include §f{message}§7 somewhere in your format."),
				s.run("cmd Ann achat setformat {message}", "cmd Ann achat setf <{name}>"));
		// "sets" is a short form of setsound, and level_up is matched whatever its case, while an
		// unknown name is refused; "adminchat" works as the command name as well.
		assertEquals(lines("[Ann] " + PRE + "You have set your format to:\n[Ann] §f §e{name}> {message}", "[Ann] " + PRE + "You have set your prefix to:\n[Ann] §f §d*",
				"[Ann] " + PRE + "Invalid sound. See §a/aChat sounds§7 for valid names.", "[Ann] " + PRE + "You have set your sound to:§f LEVEL_UP",
				"[Bob] " + PRE + "You have set your sound to:§f OFF"),
				s.run("cmd Ann achat setformat &e{name}> {message}", "cmd Ann achat setprefix &d*", "cmd Ann achat setsound nope", "cmd Ann achat sets level_up", "cmd Bob adminchat setsound off"));
		// Once a value is set, each bare command adds a "Yours" or "Current prefix" line after its
		// description.
		assertEquals(lines(show, "[Ann] §8 Yours: §f&e{name}> {message}", "[Ann] " + PRE + "Enter the text that will prefix all of your msgs.", "[Ann] §8 Current prefix: §f&d*",
				"[Ann] " + PRE + "Enter the sound to play when you receive a msg.\n[Ann] §8 To turn off, type: §fOFF\n[Ann] §8 Default: §fORB_PICKUP", "[Ann] §8 Yours: §fLEVEL_UP"),
				s.run("cmd Ann achat setformat", "cmd Ann achat setprefix", "cmd Ann achat setsound"));
		YamlConfiguration stored = customizations();
		// Settings are stored per player under players.<name>, and the prefix keeps its raw &
		// form.
		assertEquals("&e{name}> {message}", stored.getString("players.Ann.format"));
		assertEquals("&d*", stored.getString("players.Ann.prefix"));
		assertEquals("OFF", stored.getString("players.Bob.sound"));
		// The format is chosen per receiver, so only Ann sees her own §e format, while Bob and the
		// console use the default. The prefix belongs to the sender, so every receiver sees §d*.
		// Ann's LEVEL_UP sound plays; Bob's OFF setting gives him no sound line.
		assertEquals(lines("[console] " + DEF + "Ann§7:§f §d*hi", "[Ann] (sound LEVEL_UP)", "[Ann] §eAnn> §d*hi", "[Bob] " + DEF + "Ann§7:§f §d*hi"), s.run("cmd Ann a hi"));
		s.run("cmd Ann a");
		// Toggled chat follows the same per-receiver path as /a.
		assertEquals(lines("[console] " + DEF + "Ann§7:§f §d*psst", "[Ann] (sound LEVEL_UP)", "[Ann] §eAnn> §d*psst", "[Bob] " + DEF + "Ann§7:§f §d*psst"), s.run("chat Ann psst"));
		assertEquals(lines("[Ann] " + PRE + "You are now using the default format.", "[Ann] " + PRE + "You have erased your prefix.", "[Ann] " + PRE + "You are now using the default notification sound."),
				s.run("cmd Ann achat setformat default", "cmd Ann achat setprefix off", "cmd Ann achat setsound default"));
		stored = customizations();
		// The reset words default and off delete the keys from the file rather than storing an
		// empty value.
		assertNull(stored.get("players.Ann.format"));
		assertNull(stored.get("players.Ann.prefix"));
		assertNull(stored.get("players.Ann.sound"));
		// The console has its own format (used for the console's log line) and no sound.
		assertEquals(lines("[console] " + PRE + "You have set your format to:\n[console] §f C:{name} {message}", "[console] " + PRE + "You may not set a notification sound when using the console."),
				s.run("cmd console achat setformat C:{name} {message}", "cmd console achat setsound x"));
		// The console's own format changes only its log line; Ann still receives the default
		// format and her sound.
		assertTrue(s.run("cmd console a yo").startsWith("[console] C:CONSOLE yo\n[Ann] (sound ORB_PICKUP)\n[Ann] " + DEF + "CONSOLE§7:§f yo\n"));
	}

	@Test
	void soundsPermsReloadUnknown() throws Exception {
		s.run("perm Ann AdminChat.listSounds", "perm Ann AdminChat.perms", "perm Ann AdminChat.reload");
		// The ceiling is done in integers: for example, 25 sounds give (25 + 9) / 10 = 3 pages.
		int count = Sound.values().length, pages = (count + 9) / 10;
		String first = s.run("cmd Ann achat sounds");
		// Entries are numbered from 1, and names are shown in lower case.
		assertTrue(first.startsWith("[Ann] " + PRE + "List of Valid Sound Names §f[1/" + pages + "]\n[Ann] §9 1. §e" + Sound.values()[0].name().toLowerCase() + "\n"), first);
		// A full page is the header plus ten entries.
		assertEquals(11, first.split("\n").length);
		// A page out of range is clamped: 0 and words give page 1, past the end gives the last page.
		assertEquals(first + "\n" + first, s.run("cmd Ann achat sounds 0", "cmd Ann achat so x"));
		// Page 2 continues the numbering at 11.
		assertTrue(s.run("cmd Ann achat sounds 2").contains("\n[Ann] §9 11. §e" + Sound.values()[10].name().toLowerCase() + "\n"));
		String last = s.run("cmd Ann achat sounds 999");
		assertTrue(last.startsWith("[Ann] " + PRE + "List of Valid Sound Names §f[" + pages + "/" + pages + "]\n"), last);
		assertTrue(last.endsWith("[Ann] §9 " + count + ". §e" + Sound.values()[count - 1].name().toLowerCase()), last);
		String perms = s.run("cmd Ann achat perms");
		// When plugin.yml gives no website, a notice takes the link's place; the node list
		// follows.
		assertTrue(perms.startsWith("[Ann] " + PRE + "Permission node descriptions can be found at:\n[Ann] §b §cNo website provided in the plugin.yml file.\n[Ann]   §aAdminChat.*\n"), perms);
		assertEquals(12, perms.split("\n").length);
		assertEquals("[Ann] " + PRE + "Unknown command!", s.run("cmd Ann achat xyz"));
		// reload re-reads both files; a stored sound name that does not exist plays nothing, the message still arrives.
		Files.writeString(new File("plugins/AdminChat/messages.yml").toPath(), Files.readString(new File("plugins/AdminChat/messages.yml").toPath()).replace("Unknown command!", "What?"));
		// Replaces the whole file, so the settings Ann stored earlier are gone after reload.
		Files.writeString(new File("plugins/AdminChat/customizations.yml").toPath(), "players:\n  Bob:\n    format: '&3{name}: {message}'\n    sound: NOPE\n");
		assertEquals("[Ann] " + PRE + "The plugin files have been reloaded.", s.run("cmd Ann achat reload"));
		assertEquals("[Ann] " + PRE + "What?", s.run("cmd Ann achat xyz"));
		// Bob's format from the file is used, and his NOPE sound yields no sound line.
		assertEquals(lines("[console] " + DEF + "Ann§7:§f hi", "[Ann] (sound ORB_PICKUP)", "[Ann] " + DEF + "Ann§7:§f hi", "[Bob] §3Ann: hi"), s.run("cmd Ann a hi"));
		// After reload the file also holds a defaults section with the default format in raw &
		// form.
		assertEquals("&8[&b@&8] &4{name}&7:&f {message}", customizations().getString("defaults.format"));
	}

	@Test
	void everySettingIsGated() {
		String no = "[Cat] " + PRE + "You may not use this command.";
		// Cat holds no settings node, so each of the six commands gets the same refusal.
		assertEquals(lines(no, no, no, no, no, no), s.run("cmd Cat achat setformat", "cmd Cat achat setprefix x", "cmd Cat achat setsound off", "cmd Cat achat sounds", "cmd Cat achat perms", "cmd Cat achat reload"));
	}

	@Test
	void formatter() {
		// Ann sends twice, then Cat sends twice; only Bob's lines are checked because he receives
		// all four messages.
		String out = s.run("cmd Ann a &\\&cred &_x", "cmd Ann a a&vb&_c&kd", "cmd Cat a a&vb&_c&kd", "cmd Cat a &\\&k&_");
		// &\ turns translation off for the whole text; &v is a new line and &_ a space; the limited formatter keeps &k and &v.
		assertTrue(out.contains("\n[Bob] " + DEF + "Ann§7:§f &cred &_x\n"), out);
		// &v breaks the message onto a new line and &_ becomes a space, while &k becomes §k under
		// Ann's full formatter.
		assertTrue(out.contains("\n[Bob] " + DEF + "Ann§7:§f a\n[Bob] b c§kd\n"), out);
		// Under Cat's limited formatter, &v and &k stay as typed, while &_ still becomes a space.
		assertTrue(out.contains("\n[Bob] " + DEF + "Cat§7:§f §8(regularUser) §7a&vb c&kd\n"), out);
		// With &\ even the nonReceivingUser prefix stays untranslated, and the &\ marker itself is
		// removed from the text.
		assertTrue(out.endsWith("\n[Bob] " + DEF + "Cat§7:§f &8(regularUser) &7&k&_"), out);
	}
}
