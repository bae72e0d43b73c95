/*
 * Exercises iPAddressViewer end to end on an in-process StandInServer. It covers joins, sign-in
 * plugins, whitelist, restriction, blacklist and ignore rules, automatic temp bans, viewer
 * toggles, log and lookup commands, custom join messages, join dates, address censoring and short
 * error reports. Tests drive the server with console-style lines, then compare transcripts, the
 * logs read back through iPAddressViewer's static methods, and the files under
 * plugins/iPAddressViewer. A web server started once for the class answers the update check made
 * at each enable, and each test stops its own server afterwards.
 */
package net.torlenix.uso.iPAddressViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInServer;
import standin.WebStandIn;

class IPAddressViewerTest {
	StandInServer s;
	static WebStandIn web;

	/** The update check at each enable asks the web stand-in, never the outside. */
	@BeforeAll
	static void startWeb() throws Exception {
		web = WebStandIn.start(0, null);
		web.pointThisJvmAtIt();
	}

	@AfterAll
	static void stopWeb() {
		web.stop();
	}

	@AfterEach
	void stop() {
		if (s != null) s.stop();
	}

	/**
	 * The names go to StandInServer.inProcess, where the sign-in test passes xAuth, AuthMe and
	 * CrazyLogin; run with no lines returns what the enable printed.
	 */
	String start(String... standIns) throws Exception {
		s = StandInServer.inProcess(standIns);
		return s.run();
	}

	/** The player's log entries as address=level, oldest first. */
	static String logs(String name) {
		List<String> out = new ArrayList<>();
		for (LogItem item : iPAddressViewer.getLogsOfPlayerName(name)) out.add(item.getAddress() + "=" + item.getRawLoginLevel());
		return String.join(" ", out);
	}

	static void edit(String file, String from, String to) throws Exception {
		Path path = Path.of("plugins/iPAddressViewer", file);
		String text = Files.readString(path);
		// Asserting the search text first makes a changed default file fail the test instead of
		// silently leaving the setting as it was.
		assertTrue(text.contains(from), file + ": " + text);
		Files.writeString(path, text.replace(from, to));
	}

	@Test
	void loginIsLoggedAndShownToLoginViewers() throws Exception {
		start();
		// Vic may view logins and addresses; the tick after each join lets the notices go out
		// before the transcript is read.
		String out = s.run("perm Vic ipav.command.view.logins", "perm Vic ipav.view.addresses", "join Vic", "tick 20", "join Bob 127.0.4.2", "tick 20");
		assertTrue(out.contains("[console] §8[§4iPAV§8] §7§8\"§6Bob§8\" §7IP: §6127.0.4.2 §7Aliases: §b1 §7IPs: §b1"), out);
		assertTrue(out.contains("[Vic] [{\"text\": \"\",\"hoverEvent\": {\"action\": \"none\"}},{\"text\": \"§8[§4iPAV§8] §7§8\\\"§6Bob§8\\\" §7IP: §6127.0.4.2"), out);
		assertTrue(out.contains("\"show_text\",\"value\": \"§6Bob §8(§3Online§8)\n§8UUID: §7faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b"), out);
		assertEquals("127.0.4.2=1", logs("Bob"));
		// The three log files key by lowercased name, by address with dots turned to underscores,
		// and by UUID.
		assertTrue(Files.readString(Path.of("plugins/iPAddressViewer/loggedPlayers.ipav")).contains("bob:\n- Bob\"faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b\"127.0.4.2\""));
		assertTrue(Files.readString(Path.of("plugins/iPAddressViewer/loggedAddresses.ipav")).contains("'127_0_4_2':\n- Bob\""));
		assertTrue(Files.readString(Path.of("plugins/iPAddressViewer/loggedUUIDs.ipav")).contains("faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b:\n- Bob\""));
	}

	@Test
	void withASignInPluginTheLoginIsLoggedOnlyOnceSignedIn() throws Exception {
		for (String signIn : new String[] {"xAuth", "AuthMe", "CrazyLogin"}) {
			start(signIn);
			// Both players join before signing in, so each is logged at level 0.
			s.run("join Bob 127.0.0.5", "join Ann 127.0.0.6", "tick 20");
			assertEquals("127.0.0.5=0", logs("Bob"), signIn);
			// Bob fails with a wrong password and Ann signs in; 19 ticks later both still read 0,
			// and only the twentieth tick records -1 for Bob and 1 for Ann.
			s.run("cmd Bob login wrong", "auth Ann", "cmd Ann login secret", "tick 19");
			assertEquals("127.0.0.5=0 127.0.0.6=0", logs("Bob") + " " + logs("Ann"), signIn);
			s.run("tick");
			assertEquals("127.0.0.5=-1 127.0.0.6=1", logs("Bob") + " " + logs("Ann"), signIn);
			// Each sign-in plugin gets its own server, so s is stopped and cleared before the next
			// round.
			s.stop();
			s = null;
		}
	}

	@Test
	void loginRulesDenyAndAllow() throws Exception {
		start();
		edit("whitelist.yml", "enabled: false", "enabled: true");
		// Rita may join only from 127.0.7.; the blacklist below blocks 127.0.0. but lets Wendy
		// through, and the ignore list names ivy.
		edit("restrictions.yml", "enabled: false", "enabled: true\n  players: [Rita]\n  player_Definitions:\n    Rita: {restrict: true, allowedIPs: ['127.0.7.'], kickReason: '&cOnly from home'}");
		Files.writeString(Path.of("plugins/iPAddressViewer/blacklist.yml"), "blacklist:\n  allowJoinStopping: true\n  identifier_List: [lan]\n  identifier_Definitions:\n    lan: {enabled: true, ip: '127.0.0.', blockUsers: true, reason: '&4Blacklisted', whitelistedPlayers: [Wendy]}\n");
		edit("ignores.yml", "enabled: false", "enabled: true");
		edit("ignores.yml", "- Notch", "- ivy");
		edit("config.yml", "\n    deniedLogins: true", "\n    deniedLogins: false");
		// Dora may view denied logins but not addresses, so her notices show x.x.x.x while the
		// console shows the real address.
		s.run("cmd console av reload", "perm Dora ipav.command.view.deniedLogins", "join Dora 127.0.9.1", "tick 20");

		String out = s.run("join Rita 127.0.8.1", "join Max 127.0.0.3", "join Ivy 127.0.0.4", "join Wendy 127.0.0.5", "join Wade 127.0.0.1", "join Rita2 127.0.8.1", "tick 20");
		assertTrue(out.contains("[Rita] (login denied: KICK_OTHER) §cOnly from home"), out);
		assertTrue(out.contains("[console] §8[§4iPAV§8] §7§5Rita§7 was blocked from using §5127.0.8.1\n[console] §8Reason: §f§cOnly from home"), out);
		assertTrue(out.contains("[Dora] §8[§4iPAV§8] §7§5Rita§7 was blocked from using §5x.x.x.x\n[Dora] §8Reason: §f§cOnly from home"), out);
		assertTrue(out.contains("[Max] (login denied: KICK_OTHER) §4Blacklisted"), out);
		assertTrue(out.contains("[console] §8[§4iPAV§8] §7§4Max§7 was blocked from using §4127.0.0.3"), out);
		for (String allowed : new String[] {"Ivy", "Wendy", "Wade", "Rita2"}) assertTrue(out.contains("[console] §e" + allowed + " joined the game"), out);
		// Rita reads -3 from the restriction, Max -2 from the blacklist, Ivy nothing since she is
		// ignored, Wendy 2 as the blacklist's exception and Wade 1; Rita2 shares Rita's address
		// but has no restriction.
		assertEquals("127.0.8.1=-3 | 127.0.0.3=-2 |  | 127.0.0.5=2 | 127.0.0.1=1", logs("Rita") + " | " + logs("Max") + " | " + logs("Ivy") + " | " + logs("Wendy") + " | " + logs("Wade"));

		// From inside 127.0.7. Rita is let in, and her new entry with level 3 follows the earlier
		// -3.
		out = s.run("quit Rita2", "join Rita 127.0.7.9", "tick 20");
		assertTrue(out.contains("[console] §eRita joined the game"), out);
		assertEquals("127.0.8.1=-3 127.0.7.9=3", logs("Rita"));
	}

	@Test
	void anAddressConnectingTooOftenIsTempBannedUntilTheBanEnds() throws Exception {
		start();
		// More than two connections trip the ban, and both durations are one unit so the ban ends
		// within the test.
		iPAddressViewer.staticPlugin.getConfig().set("autoTempBanIP.concurrentCountLimit", 2);
		iPAddressViewer.staticPlugin.getConfig().set("autoTempBanIP.addressBanDuration", 1);
		iPAddressViewer.staticPlugin.getConfig().set("autoTempBanIP.recentAddressDuration", 1);
		String out = s.run("perm Dora ipav.command.view.deniedLogins", "join Dora 127.0.9.1", "tick 20", "join Tom 127.0.9.9", "quit Tom", "join Tom 127.0.9.9", "quit Tom");
		assertFalse(out.contains("denied"), out);
		out = s.run("join Tom 127.0.9.9", "join Una 127.0.9.9");
		// The third connection trips the ban; the printed 0.016666666666666666 minutes is 1/60,
		// one second, and Una on the same address is turned away too.
		assertTrue(out.contains("[console] §8[§4iPAV§8] §7§4127.0.9.9§7 has been temp-banned for 0.016666666666666666 minutes."), out);
		assertTrue(out.contains("[Dora] §8[§4iPAV§8] §7§4x.x.x.x§7 has been temp-banned"), out);
		assertTrue(out.contains("[Tom] (login denied: KICK_OTHER) §4You may not connect right now.\n§fPlease try again later~"), out);
		assertTrue(out.contains("[Una] (login denied: KICK_OTHER)"), out);
		assertTrue(out.contains("[console] §8[§4iPAV§8] §7§dTom§7 was blocked from using §d127.0.9.9\n"), out);
		// After 19 ticks the ban still holds; the twentieth tick, one second, lifts it and Tom
		// gets in.
		out = s.run("tick 19", "join Tom 127.0.9.9");
		assertTrue(out.contains("[Tom] (login denied"), out);
		out = s.run("tick", "join Tom 127.0.9.9");
		assertTrue(out.contains("[console] §8[§4iPAV§8] §7§4127.0.9.9§7 has been unbanned.\n[Dora] §8[§4iPAV§8] §7§4x.x.x.x§7 has been unbanned."), out);
		assertTrue(out.contains("[console] §eTom joined the game"), out);
	}

	@Test
	void viewerCommands() throws Exception {
		start();
		s.run("perm Vic ipav.command", "perm Vic ipav.command.view.logins", "perm Vic ipav.command.view.avSpy", "perm Vic ipav.command.viewerList", "join Vic 127.0.0.3", "tick 20");
		// av view denied is refused until Vic gets ipav.command.view.deniedLogins, granted only
		// before the last line; viewerList shows nobody while logins are off and Vic once they are
		// on.
		String out = s.run("cmd Vic av", "cmd Vic av view logins", "cmd Vic av view avspy off", "cmd Vic av view denied", "cmd Vic av vl", "cmd Vic av view logins on", "cmd Vic av viewerList",
				"perm Vic ipav.command.view.deniedLogins", "cmd Vic av view denied off");
		assertTrue(out.startsWith("[Vic] §8[§4iPAV§8] §7§oVexmoor's Address Viewer §8(1.0.0)\n[Vic]   §a/av §7- Displays"), out);
		assertTrue(out.contains("§7- Reloads the plugin files\n"
				+ "[Vic] §8[§4iPAV§8] §7Your login information viewing is now §cOFF§7.\n"
				+ "[Vic] §8[§4iPAV§8] §7Your AVSpy setting-change viewing is now §cOFF§7.\n"
				+ "[Vic] §8[§4iPAV§8] §7You may not use this command.\n"
				+ "[Vic] §8[§4iPAV§8] §7Players that have their viewing turned on:\n"
				+ "[Vic]         §7Nobody online has their viewing turned on.\n"
				+ "[Vic] §8[§4iPAV§8] §7Your login information viewing is now §aON§7.\n"
				+ "[Vic] §8[§4iPAV§8] §7Players that have their viewing turned on:\n"
				+ "[Vic]         §7Logins: §bVic"), out);
		// Off is stored even when the player wasn't viewing: the default filled in first is replaced.
		assertTrue(Files.readString(Path.of("plugins/iPAddressViewer/userToggles.dat")).contains("toggleLogins: true\n  toggleAVSpy: false\n  toggleDeniedLogins: false"));

		out = s.run("quit Vic", "join Vic 127.0.0.3", "tick 20", "join Al 127.0.0.9", "join Bo 127.1.0.1", "join Cy 127.0.0.10", "join Di 127.0.0.9", "join Ed 2001:db8::1", "tick 20", "cmd console av online", "cmd console av colors", "cmd console av perms 2", "cmd Vic av perms");
		assertTrue(out.contains("§8 - §bSuccessful Login §7information viewing\"}}"), out);
		assertFalse(out.contains("§bAVSpy §7setting"), out);
		// Ed's address is not IPv4: each look at it prints an error line, and it is listed first.
		assertTrue(out.replaceAll("\\[console\\] §4 iPAV ERROR: .*\n", "").contains("[console] §8[§4iPAV§8] §7Player Connections\n[console]   §f/2001:db8:0:0:0:0:0:1 §7connected with: §fEd\n[console]   §d127.0.0.3 §7connected with: §dVic\n[console]   §d127.0.0.9 §7connected with: §dAl\n"
				+ "[console]   §d127.0.0.9 §7connected with: §dDi\n[console]   §d127.0.0.10 §7connected with: §dCy\n[console]   §e127.1.0.1 §7connected with: §eBo\n"), out);
		assertTrue(out.contains("[console] §8[§4iPAV§8] §7Color Legend\n[console] §f  Regular§7: There's nothing special about this user.\n"), out);
		// perms 2 shows the second of four pages of permission nodes.
		assertTrue(out.contains("[console] §8[§4iPAV§8] §7Permission Nodes §8[§72§8/§74§8]\n[console] §a ipav.command.player.alias§8 (§7Default: §fOp§8)\n"), out);
		// Vic lacks the permission for av perms and is refused.
		assertTrue(out.contains("[Vic] §8[§4iPAV§8] §7You may not use this command."), out);

		// Only the in-memory prefix is changed; the reload reads the messages again, so its reply
		// carries the usual prefix.
		iPAddressViewer.messages.set("prefix", "changed");
		out = s.run("cmd console av reload");
		assertTrue(out.endsWith("[console] §8[§4iPAV§8] §7The plugin files have been reloaded."), out);
		// The reload also tells Vic that his viewers are enabled.
		assertTrue(out.contains("[Vic] [{\"text\": \"\",\"hoverEvent\": {\"action\": \"none\"}},{\"text\": \"§8[§4iPAV§8] §7One or more of your viewers have been enabled."), out);
	}

	@Test
	void logCommands() throws Exception {
		start();
		s.run("join Ann 127.0.0.5", "join Ben 127.0.0.5", "tick 20", "quit Ann", "join Ann 127.0.1.9", "join Cid 127.0.0.2", "tick 20");
		// check ann finds Ann and echoes the name as typed, search N matches Ann and Ben but not
		// Cid, and alias with no name gives the /av pl alias syntax.
		String out = s.run("cmd console av pl check ann", "cmd console av pl alias Ann", "cmd console alias Zed", "cmd console av pl alias", "cmd console av pl list", "cmd console av pl search N", "tick", "cmd console av pl uuids Ann");
		assertEquals("[console] §8[§4iPAV§8] §7ann's IP addresses:\n[console] §b 797bad90-405a-3b0c-bc6e-c386fcab7958\n[console]   §f127.0.0.5§8, §7127.0.1.9\n"
				+ "[console] §8[§4iPAV§8] §7Ann's Alias List (from all of his/her IPs)\n[console] §b 127.0.0.5\n[console]  §fAnn§8, §7Ben\n[console] §b 127.0.1.9\n[console]  §fAnn\n"
				+ "[console] §8[§4iPAV§8] §7There are no records for that player!\n"
				+ "[console] §8[§4iPAV§8] §7Correct usage: §a/av pl alias §8[§bplayer§8]\n"
				+ "[console] §8[§4iPAV§8] §7Logged Player List [1/1]\n[console] §8 1. §eAnn\n[console] §8 2. §eBen\n[console] §8 3. §eCid\n"
				+ "[console] §8[§4iPAV§8] §7Searching for matches...\n[console] §8[§4iPAV§8] §7Player Search List for §cn§7 [1/1]\n[console] §8 1. §eAnn\n[console] §8 2. §eBen\n"
				+ "[console] §8[§4iPAV§8] §7Ann's UUIDs:\n[console]   §f797bad90-405a-3b0c-bc6e-c386fcab7958", out);

		// The ip check scan runs off the main thread and replies through the scheduler, so two
		// ticks follow each check before its output is read.
		out = s.run("cmd console ipav ip check 127.0.0", "tick 2", "cmd console av ip check 127.0.0.2", "tick 2", "cmd console av uuid check Ann");
		assertTrue(out.contains("[console] §b 127_0_0_5§7's player list:\n[console]           §fAnn§7  on  §f"), out);
		assertTrue(out.contains("§aLogin\n[console]         §7Finished searching address data."), out);
		assertFalse(out.contains("127_0_0_2"), out);
		assertTrue(out.contains("[console]         §7There are no records for §b127.0.0.2"), out);
		assertTrue(out.endsWith("[console] §8[§4iPAV§8] §7Logs of §e797bad90-405a-3b0c-bc6e-c386fcab7958\n[console] §b 127.0.0.5\n[console]   §fAnn\n[console] §b 127.0.1.9\n[console]   §fAnn"), out);

		// unlink removes the address from Ann and Ann from the address, so her aliases then list
		// only 127.0.1.9.
		out = s.run("cmd console av unlink Ann 127.0.0.5", "cmd console alias Ann");
		assertEquals("[console] §8[§4iPAV§8] §7Removing Links\n[console]   §f127.0.0.5 §7has been removed from §fAnn\n[console]   §fAnn §7has been removed from §f127.0.0.5\n"
				+ "[console] §8[§4iPAV§8] §7Ann's Alias List (from all of his/her IPs)\n[console] §b 127.0.1.9\n[console]  §fAnn", out);

		// With only ipav.command.player.alias, Ben gets back just the command's description; after
		// ipav.command it works with x.x.x.x since he can't view addresses, alias with no name
		// gives the /alias syntax, and ip check is refused.
		out = s.run("perm Ben ipav.command.player.alias", "cmd Ben alias Ann", "perm Ben ipav.command", "cmd Ben alias Ann", "cmd Ben alias", "cmd Ben av ip check 127.0.1.9", "tick 2");
		assertEquals("[Ben] See who is linked to a player by IPs\n[Ben] §8[§4iPAV§8] §7Ann's Alias List (from all of his/her IPs)\n[Ben] §b x.x.x.x\n[Ben]  §fAnn\n"
				+ "[Ben] §8[§4iPAV§8] §7Correct usage: §a/alias §8[§bplayer§8]\n[Ben] §8[§4iPAV§8] §7You may not use this command.", out);
	}

	@Test
	void customJoinQuitAndKickMessages() throws Exception {
		start();
		// {name} and {nick} are filled in, CONSOLE stands for the console in the example, the kick
		// message is switched off, and Ann may not change it.
		String out = s.run("join Ann", "cmd console av sjm &b{name} arrived", "cmd console av sqm &7{nick} went home", "cmd console av skm off", "quit Ann", "join Ann", "kick Ann bye", "join Ann", "cmd Ann av skm x");
		assertTrue(out.contains("[console] §8[§4iPAV§8] §7You have set a new join messsage! Example:\n[console] §f§bCONSOLE arrived"), out);
		assertTrue(out.contains("[console] §7Ann went home\n"), out);
		assertTrue(out.contains("[Ann] §bAnn arrived\n[console] §bAnn arrived\n[Ann] (kicked) bye\n[console] §8[§4iPAV§8]"), out);
		assertTrue(out.endsWith("[Ann] §8[§4iPAV§8] §7You may not use this command."), out);
		// default brings back the server's own join line, and off drops the quit line entirely.
		out = s.run("cmd console av sjm default", "cmd console av sqm off", "quit Ann", "join Ann");
		assertTrue(out.endsWith("[Ann] §eAnn joined the game\n[console] §eAnn joined the game"), out);
		assertFalse(out.contains("left the game") || out.contains("went home"), out);
	}

	@Test
	void joinDate() throws Exception {
		start();
		s.run("join Ann");
		// All six names reach the same command; Bob never joined, so he has no player file, and
		// the UUID is Ann's, so it yields her date again.
		String out = s.run("cmd Ann joindate", "perm Ann ipav.command.joinDate", "cmd Ann firstseen Bob", "perm Ann ipav.command.joinDate.others", "cmd Ann firstlogin Bob",
				"cmd Ann datejoined 797bad90-405a-3b0c-bc6e-c386fcab7958", "cmd console firstjoin", "cmd console firstplayed x");
		String[] lines = out.split("\n");
		assertTrue(lines[0].startsWith("[Ann] §7 Your player file says you first joined on:") && lines[1].startsWith("[Ann]  §a"), out);
		assertEquals("[Ann] §c Bob§7 did not have an accessible player file.", lines[2]);
		assertTrue(lines[3].startsWith("[Ann] §9 Ann§7's file says he/she first joined on:"), out);
		assertEquals(lines[1], lines[4]);
		// The console has no file of its own, so firstjoin needs a name, and x has no player file.
		assertEquals("[console] §8[§4iPAV§8] §7You must specify a player when using this command from the console.\n[console] §c x§7 did not have an accessible player file.", lines[5] + "\n" + lines[6]);
	}

	@Test
	void censoredAddressesAndViewersWithoutAddressPermissionSeeTheFilteredAddress() throws Exception {
		start();
		s.run("perm Vic ipav.command.view.logins", "perm Vic ipav.view.addresses", "perm Pat ipav.command.view.logins", "join Vic 127.0.0.1", "join Pat 127.0.0.9", "tick 20");
		String out = s.run("join Cid 127.0.0.2", "join Dan 127.0.0.8");
		assertTrue(out.contains("[console] §8[§4iPAV§8] §7§8\"§dCid§8\" §7IP: §dalmostLocalhost"), out);
		assertTrue(out.contains("[Vic] [{\"text\": \"\",\"hoverEvent\": {\"action\": \"none\"}},{\"text\": \"§8[§4iPAV§8] §7§8\\\"§dCid§8\\\" §7IP: §dalmostLocalhost"), out);
		assertTrue(out.contains("[Pat] [{\"text\": \"\",\"hoverEvent\": {\"action\": \"none\"}},{\"text\": \"§8[§4iPAV§8] §7§8\\\"§dCid§8\\\" §7IP: §dalmostLocalhost"), out);
		assertTrue(out.contains("[Vic] [{\"text\": \"\",\"hoverEvent\": {\"action\": \"none\"}},{\"text\": \"§8[§4iPAV§8] §7§8\\\"§dDan§8\\\" §7IP: §d127.0.0.8"), out);
		assertTrue(out.contains("[Pat] [{\"text\": \"\",\"hoverEvent\": {\"action\": \"none\"}},{\"text\": \"§8[§4iPAV§8] §7§8\\\"§dDan§8\\\" §7IP: §dx.x.x.x"), out);
	}

	@Test
	void shortErrorsKeepOnlyThisPluginsStackFrames() throws Exception {
		start();
		List<String> warnings = new ArrayList<>();
		// Collects messages sent to the global logger, where errorRelay's report is expected; the
		// finally below removes the handler so later tests don't feed it.
		Handler handler = new Handler() {
			public void publish(LogRecord record) { warnings.add(record.getMessage()); }
			public void flush() { }
			public void close() { }
		};
		Logger.getGlobal().addHandler(handler);
		try {
			iPAddressViewer.staticPlugin.getConfig().set("debug.useShortErrors", true);
			iPAddressViewer.errorRelay(new IllegalStateException("x"));
		} finally {
			Logger.getGlobal().removeHandler(handler);
		}
		// With short errors the report keeps one Caused by line and only the frames under this
		// package, here the test method itself, so two lines in all.
		String[] lines = warnings.get(0).split("\n");
		assertEquals("[iPAV ERROR] Caused by: java.lang.IllegalStateException", lines[0]);
		assertTrue(lines[1].trim().startsWith("net.torlenix.uso.iPAddressViewer.IPAddressViewerTest.shortErrorsKeepOnlyThisPluginsStackFrames("), warnings.get(0));
		assertEquals(2, lines.length, warnings.get(0));
	}
}
