/*
 * Checks how iPAVGeoGrabber turns player addresses into locations through a local web server that
 * answers for four geo sources and logs every request. Each test starts a StandInServer and may
 * mark some sources as failing. It then joins players from chosen addresses and compares the
 * request log, the console transcript and the files under plugins/iPAddressViewer. The web server
 * lives for the whole class, so stop restores every source after each test, and start clears the
 * log after the enable so only lookups remain.
 */
package net.torlenix.uso.iPAVGeoGrabber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.WebStandIn;

class iPAVGeoGrabberTest {
	/**
	 * SOURCES and URLS are parallel: a source's index gives its lookup URL prefix, and lookUp and
	 * the expected request lines rely on this order.
	 */
	static final String[] SOURCES = {"ipTracker", "whatismyipaddress", "ipinfo", "hackertarget"};
	static final String[] URLS = {"http://www.ip-tracker.org/locator/ip-lookup.php?ip=", "http://whatismyipaddress.com/ip/", "http://ipinfo.io/", "http://api.hackertarget.com/geoip/?q="};
	/**
	 * A relative path, read after the server has written its statistics there.
	 */
	static final Path STATS = Path.of("plugins/iPAddressViewer/geoSourceStats.ipav");
	static WebStandIn web;
	/**
	 * Static because the web server's log stream is set once in startWeb; asked parses it and
	 * start resets it.
	 */
	static ByteArrayOutputStream requests = new ByteArrayOutputStream();
	StandInServer s;

	@BeforeAll
	static void startWeb(@TempDir Path data) throws Exception {
		Files.writeString(data.resolve("geo.tsv"), "8.8.\tMountain View\tCalifornia\tUS\n41.0.\tLagos\t\tNG\n");
		web = WebStandIn.start(0, data.toFile());
		web.log = new PrintStream(requests, true);
		web.pointThisJvmAtIt();
	}

	@AfterAll
	static void stopWeb() {
		web.stop();
	}

	@AfterEach
	void stop() {
		// s is cleared so that a second stop, after lookUp has already stopped the server, does
		// nothing.
		if (s != null) s.stop();
		s = null;
		// The web server is shared, so without this a source failed by one test would keep failing
		// in the next.
		for (String source : SOURCES) web.restoreSource(source);
	}

	/** Starts the server with the named sources answering errors; the request log starts after the enable. */
	void start(String... failing) throws Exception {
		// Sources are marked failing before the server starts, so even the first lookup meets the
		// error.
		for (String source : failing) web.failSource(source);
		s = StandInServer.inProcess();
		// One tick lets the enable finish its own requests; resetting the log afterwards leaves
		// asked only the geo lookups that follow.
		s.run("tick");
		requests.reset();
	}

	/** The geo requests made, "URL status" each. */
	static String asked() {
		List<String> out = new ArrayList<>();
		for (String line : requests.toString().split("\n")) if (!line.contains("curseforge") && !line.isEmpty()) out.add(line.replace("GET ", "").replace(" -> ", " "));
		return String.join("\n", out);
	}

	/** One join from the address with only that source answering (the others listed before it fail first). */
	String lookUp(int source, String address) throws Exception {
		List<String> failing = new ArrayList<>();
		// Every other source fails, so the chosen one answers whatever order the plugin tries them
		// in.
		for (String other : SOURCES) if (!other.equals(SOURCES[source])) failing.add(other);
		start(failing.toArray(new String[0]));
		String out = s.run("join Bob " + address, "tick 20");
		String[] lines = asked().split("\n");
		// The last request must be the chosen source answering 200; only ipinfo, index 2, takes a
		// /geo suffix after the address.
		assertEquals(URLS[source] + address + (source == 2 ? "/geo" : "") + " 200", lines[lines.length - 1], out);
		// Stopping here lets a caller loop over all sources, each with a fresh server.
		stop();
		return out;
	}

	@Test
	void aPublicAddressIsLocatedShownAndWrittenIntoTheLogins() throws Exception {
		start();
		s.run("perm Vic ipav.command.view.logins", "perm Vic ipav.view.addresses", "perm Vic ipav.command.player.check", "join Vic", "tick 20");
		String out = s.run("join Bob 8.8.4.4", "tick 20", "cmd Vic av player check Bob");
		assertTrue(out.contains("[console] §8[§4iPAV§8] §7§8\"§fBob§8\" §7IP: §f8.8.4.4 §7Aliases: §b1 §7IPs: §b1\n"
				+ "[console] §8[§4iPAV§8] §7§7Location of §f8.8.4.4 §7is: §fMountain View§7, §fCalifornia§7, §fUnited States\n"
				+ "[Vic] [{\"text\": \"\",\"hoverEvent\": {\"action\": \"none\"}},{\"text\": \"§8[§4iPAV§8] §7§8\\\"§fBob§8\\\" §7IP: §f8.8.4.4"), out);
		String location = "§8Location: §7Mountain View§8, §7California§8, §7United States\n";
		String check = out.substring(out.indexOf("[Vic] §8[§4iPAV§8] §7Bob's IP addresses:"));
		// The location line goes out before the player check output, and the check repeats it next
		// to the login's access level.
		assertTrue(out.indexOf(location) < out.indexOf(check) && check.contains("§8Access Level: §7§aLogin\n") && check.contains(location), out);
		for (String log : new String[] {"Players", "Addresses", "UUIDs"}) {
			// Joining the wrapped YAML continuation lines lets one regex find Bob's record with
			// his address and location in each of the three log files.
			String text = Files.readString(Path.of("plugins/iPAddressViewer/logged" + log + ".ipav")).replace("\n  ", " ");
			assertTrue(text.matches("(?s).*Bob\"faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b\"8\\.8\\.4\\.4\"\\d+\"1\"Mountain View\"California\"United States\n.*"), text);
		}
	}

	@Test
	void privateAndReservedAddressesAreNotLookedUpButStillShown() throws Exception {
		start();
		String[] reserved = {"127.0.0.1", "10.255.0.1", "0.1.2.3", "169.254.1.1", "192.168.1.5", "192.0.0.8", "192.0.2.9", "192.88.99.1", "198.51.100.2", "203.0.113.3",
				"100.64.0.0", "100.127.255.255", "172.16.0.0", "172.31.255.255", "198.18.0.0", "198.19.255.255", "224.0.0.0", "255.255.255.255"};
		String[] located = {"100.63.255.255", "100.128.0.0", "172.15.255.255", "172.32.0.0", "198.17.255.255", "198.20.0.0", "223.255.255.255", "192.0.1.1", "11.0.0.1", "128.0.0.1"};
		List<String> lines = new ArrayList<>();
		// Player Pi takes the i-th address of reserved followed by located, so the index in the
		// player's name identifies its address.
		for (int i = 0; i < reserved.length + located.length; i++) lines.add("join P" + i + " " + (i < reserved.length ? reserved[i] : located[i - reserved.length]));
		lines.add("tick 20");
		// The notice's colour tells how alike the addresses are.
		String out = s.run(lines.toArray(new String[0])).replace("§e", "").replace("§f", "");
		for (int i = 0; i < reserved.length; i++) {
			assertTrue(out.contains("[console] " + reserved[i] + " is a private address and can't be geographically located.\n[console] §8[§4iPAV§8] §7§8\"P" + i + "§8\" §7IP: " + reserved[i] + " "), out);
			assertFalse(asked().contains(reserved[i]), asked());
		}
		for (String address : located) {
			assertFalse(out.contains(address + " is a private"), out);
			assertTrue(asked().matches("(?s).*[=/]" + address.replace(".", "\\.") + "[ /].*"), address + "\n" + asked());
		}
	}

	@Test
	void aJoinNotLoggedAtConnectIsStillShown() throws Exception {
		start();
		// The whitelist covers 127.0.9., and the reload below makes the plugin read it before Ola
		// joins.
		Files.writeString(Path.of("plugins/iPAddressViewer/whitelist.yml"), "whitelist:\n  enabled: true\n  IPs: ['127.0.9.']\n");
		String out = s.run("cmd console av reload", "join Ola 127.0.9.4");
		assertTrue(out.contains("[console] §8[§4iPAV§8] §7§8\"§aOla§8\" §7IP: §a127.0.9.4 "), out);
	}

	@Test
	void aFailingSourceCountsAFailureAndTheNextIsTriedWithinTheQueryLimits() throws Exception {
		start("ipTracker");
		// Bob's lookup meets the failing ipTracker first and is answered by the next source; Ann's
		// lookup then shows the order after that failure.
		String out = s.run("join Bob 8.8.4.4", "tick 20", "join Ann 8.8.4.8", "tick 20");
		assertTrue(out.contains("[console] §4[iPAVGeoGrabber] Unable to retrieve geo data from http://www.ip-tracker.org/locator/ip-lookup.php?ip=8.8.4.4"), out);
		assertTrue(out.contains("Location of §f8.8.4.4 §7is: §fMountain View§7, §fCalifornia§7, §fUnited States"), out);
		assertTrue(out.contains("8.8.4.8 §7is: §fMountain View"), out);
		// whatismyipaddress has used its one query, ipTracker has a failure: ipinfo comes first.
		assertEquals(URLS[0] + "8.8.4.4 500\n" + URLS[1] + "8.8.4.4 200\n" + URLS[2] + "8.8.4.8/geo 200", asked());
		// Each source records its queries, failures and session start; ipTracker's single query
		// counts as a failure as well.
		assertTrue(Files.readString(STATS).matches("ipTracker:\n  currentQueries: 1\n  failures: 1\n  sessionTime: \\d+\nwhatismyipaddress:\n  currentQueries: 1\n  failures: 0\n"
				+ "  sessionTime: \\d+\nipinfo:\n  currentQueries: 1\n  failures: 0\n  sessionTime: \\d+\nhackertarget:\n  currentQueries: 0\n  failures: 0\n  sessionTime: \\d+\n"), Files.readString(STATS));
	}

	@Test
	void anAddressTheSourceDoesNotKnowCountsAFailureAndIsShownWithoutALocation() throws Exception {
		for (int i = 0; i < SOURCES.length; i++) {
			// 99.0.0.x matches no row of geo.tsv, so the answering source has no location to give.
			String out = lookUp(i, "99.0.0." + i);
			assertTrue(out.contains("[console] §4[iPAVGeoGrabber] Unable to retrieve geo data from " + URLS[i] + "99.0.0." + i), out);
			assertTrue(out.contains("[console] §8[§4iPAV§8] §7§8\"§fBob§8\" §7IP: §f99.0.0." + i + " §7Aliases: §b1 §7IPs: §b1"), out);
			assertFalse(out.contains("Location of"), out);
		}
		start();
		// An IPv6 address is still shown, printed in its full uncompressed form with a leading
		// slash.
		String out = s.run("join Ann 2001:db8::1", "tick 20");
		assertTrue(out.contains("[console] §8[§4iPAV§8] §7§8\"§fAnn§8\" §7IP: §f/2001:db8:0:0:0:0:0:1 "), out);
	}

	@Test
	void eachSourcesAnswerIsRead() throws Exception {
		for (int i = 0; i < SOURCES.length; i++) {
			// Lagos's empty region comes out as ? and NG as Nigeria, the same whichever source
			// answers.
			assertTrue(lookUp(i, "41.0.0." + i).contains("Location of §f41.0.0." + i + " §7is: §fLagos§7, §f?§7, §fNigeria"), SOURCES[i]);
		}
	}

	@Test
	void sourcesGoByFewestFailuresWithinTheirQuotaUntilTheirSessionEnds() throws Exception {
		start("hackertarget");
		long now = System.currentTimeMillis();
		// Flow-style maps leave unset counters out; whatismyipaddress already holds one query,
		// which the earlier test showed is all it may use.
		Files.writeString(STATS, "ipTracker: {failures: 3, sessionTime: " + now + "}\nwhatismyipaddress: {currentQueries: 1, sessionTime: " + now + "}\n"
				+ "ipinfo: {currentQueries: 999, failures: 2, sessionTime: " + now + "}\nhackertarget: {failures: 1, sessionTime: " + now + "}\n");
		Plugin geo = Bukkit.getPluginManager().getPlugin("iPAVGeoGrabber");
		// Disabling and enabling again makes the plugin pick up the stats file just written.
		Bukkit.getPluginManager().disablePlugin(geo);
		Bukkit.getPluginManager().enablePlugin(geo);
		s.run("join Bob 8.8.4.1", "tick 20", "join Ann 8.8.4.2", "tick 20");
		// ipinfo's last query, then ipinfo at its limit; hackertarget (failing) comes before ipTracker with one failure less.
		assertEquals(URLS[3] + "8.8.4.1 500\n" + URLS[2] + "8.8.4.1/geo 200\n" + URLS[3] + "8.8.4.2 500\n" + URLS[0] + "8.8.4.2 200", asked());
		// The log is cleared so the next comparison sees only Cy's lookup.
		requests.reset();
		// A session that has run its length starts anew: whatismyipaddress may ask again, ipTracker's failures are gone.
		iPAVGeoGrabber.geoStats.set("whatismyipaddress.sessionTime", now - 300 * 1000 - 1000);
		iPAVGeoGrabber.geoStats.set("ipTracker.sessionTime", now - 3600 * 1000 * 24 - 1000);
		// ipTracker fails again so the log shows it is tried first once its failures are cleared,
		// with whatismyipaddress answering next.
		web.failSource("ipTracker");
		s.run("join Cy 8.8.4.3", "tick 20");
		assertEquals(URLS[0] + "8.8.4.3 500\n" + URLS[1] + "8.8.4.3 200", asked());
	}
}
