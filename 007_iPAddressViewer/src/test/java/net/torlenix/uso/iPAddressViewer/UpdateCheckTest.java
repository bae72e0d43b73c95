/*
 * Tests the plug-in's update check against an uploads listing that a WebStandIn server reads from
 * a temp directory, with the plug-in running in an in-process StandInServer. Each test calls start
 * first: it writes uploads.tsv, starts the web server on that directory, points this JVM at it and
 * returns what the first tick printed. Calling uploads again later rewrites the file, so a test
 * can change the listing between checks. stop undoes all of this after each test and resets the
 * static UNSTABLE flag so it does not carry into the next test. The assertions match exact console
 * and player lines, including their order and the JSON click messages.
 */
package net.torlenix.uso.iPAddressViewer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;
import standin.WebStandIn;

/** The update check, its listing answered by the web stand-in (the plug-in runs as v1.0.0). */
class UpdateCheckTest {
	/**
	 * Lines such as "Checking for updates..." begin with this after their [console] or [Bob] tag,
	 * but the indented Latest lines do not.
	 */
	static final String PREFIX = "§8[§4iPAV§8] §7";
	StandInServer s;
	WebStandIn web;
	Path data;

	@AfterEach
	void stop() throws Exception {
		// s is still null if start failed before the server was created.
		if (s != null) s.stop();
		web.stop();
		// UNSTABLE is static, so the alpha-upload test's true must be cleared here.
		iPAddressViewer.UNSTABLE = false;
		// The file goes first because Files.delete cannot remove a directory that is not empty.
		Files.delete(data.resolve("uploads.tsv"));
		Files.delete(data);
	}

	/** Writes the project's uploads, oldest first, each "version type" (file URL http://localhost/VERSION.jar). */
	void uploads(String... uploads) throws Exception {
		// The other project's row (12345) comes first, and none of the expected listings shows it.
		StringBuilder rows = new StringBuilder("12345\tOther v1.0.0\talpha\t1.8\thttp://localhost/other.jar\n");
		for (String upload : uploads) {
			String[] w = upload.split(" ");
			rows.append("65082\tiPAddressViewer v" + w[0] + (w.length > 2 ? " " + w[2] : "") + "\t" + w[1] + "\t1.8\thttp://localhost/" + w[0] + ".jar\n");
		}
		Files.writeString(data.resolve("uploads.tsv"), rows);
	}

	/** Starts the web stand-in with these uploads and the server; gives what the first tick printed. */
	String start(String... uploads) throws Exception {
		data = Files.createTempDirectory("uploads");
		uploads(uploads);
		web = WebStandIn.start(0, data.toFile());
		web.pointThisJvmAtIt();
		s = StandInServer.inProcess();
		// The check run at enable prints on the first tick, and its output is returned so tests
		// can assert it.
		return s.run("tick");
	}

	/**
	 * Oldest first; a beta shows as DevBuild and a release as Normal, and this version's own 1.0.0
	 * upload is a release.
	 */
	static final String[] SIX = {"0.9.0 release", "0.9.5 beta", "1.0.0 release", "1.0.0.1 alpha", "1.0.1 beta", "1.1.0 release"};

	@Test
	void versionCheckShowsTheBuildTypeAndTheLatestFive() throws Exception {
		start(SIX);
		String out = s.run("cmd console av vc", "tick");
		assertTrue(out.startsWith("[console] " + PREFIX + "Checking for updates...\n[console] " + PREFIX + "You are currently using §9v1.0.0 §8(§aNormal§8)\n"
				+ "[console]   §7The following are the latest iPAV files on Bukkit:\n[console]   §8Latest 1: §9iPAddressViewer v1.1.0 §8(§a§aNormal§8) §7for §e1.8\n"), out);
		// Latest 5 is 0.9.5, so 0.9.0, the oldest of the six, falls outside the five.
		assertTrue(out.endsWith("[console]   §8Latest 5: §9iPAddressViewer v0.9.5 §8(§a§cDevBuild§8) §7for §e1.8"), out);
		// A player receives each Latest line as tellraw JSON that links the file URL.
		out = s.run("perm Bob ipav.command.versionCheck", "join Bob", "cmd Bob av versionCheck", "tick");
		assertTrue(out.contains("[Bob] [{\"text\": \"  §8Latest 4: §9iPAddressViewer v1.0.0 §8(§a§aNormal§8) §7for §e1.8\",\"clickEvent\": {\"action\": \"open_url\",\"value\": \"http://localhost/1.0.0.jar\"},"
				+ "\"hoverEvent\": {\"action\": \"show_text\",\"value\": {\"text\": \"§fClick to open §9iPAddressViewer v1.0.0§f's Bukkit page.\"}}}]"), out);
		// In this listing the 1.0.0 upload is a beta, so the running version's type changes from
		// Normal to DevBuild.
		uploads("0.9.0 release", "0.9.5 beta", "1.0.0 beta", "1.0.1 beta", "1.1.0 release");
		assertTrue(s.run("cmd console av vc", "tick").contains("You are currently using §9v1.0.0 §8(§cDevBuild§8)"));
	}

	@Test
	void atEnableTheConsoleGetsThreeAndAtLoginASeeUpdatesPlayerTheNewestUnlessItIsThisVersion() throws Exception {
		String out = start(SIX);
		assertTrue(out.contains("[console]   §8Latest 3: §9iPAddressViewer v1.0.0.1") && !out.contains("Latest 4"), out);
		// Ann lacks ipav.seeUpdates and gets nothing; Bob is shown only the newest upload, 1.1.0,
		// after tick 20.
		out = s.run("join Ann", "perm Bob ipav.seeUpdates", "join Bob", "tick 20", "tick");
		assertTrue(out.endsWith("[Bob] " + PREFIX + "You are currently using §9v1.0.0 §8(§aNormal§8)\n[Bob] [{\"text\": \"  §8Latest 1: §9iPAddressViewer v1.1.0 §8(§a§aNormal§8) §7for §e1.8\","
				+ "\"clickEvent\": {\"action\": \"open_url\",\"value\": \"http://localhost/1.1.0.jar\"},\"hoverEvent\": {\"action\": \"show_text\",\"value\": {\"text\": \"§fClick to open §9iPAddressViewer v1.1.0§f's Bukkit page.\"}}}]"), out);
		assertFalse(out.contains("[Ann] " + PREFIX), out);
		// Now the newest upload is 1.0.0 itself, so Cy gets no message although Cy has the
		// permission.
		uploads("0.9.0 release", "1.1.0 release", "1.0.0 release");
		out = s.run("perm Cy ipav.seeUpdates", "join Cy", "tick 20", "tick");
		assertFalse(out.contains("[Cy] " + PREFIX), out);
	}

	@Test
	void anAlphaUploadOfThisVersionMarksItUnstableAndDisablesIt() throws Exception {
		// The newest upload is an alpha of 1.0.0 with a name suffix, and it disables the plug-in
		// before any version line is printed.
		String out = start("0.9.0 release", "1.0.0 release", "1.1.0 release", "1.0.0 alpha hotfix");
		assertTrue(out.contains("[console] §4 iPAddressViewer v1.0.0 hotfix has been marked as unstable!\n[INFO] [iPAddressViewer] Disabling iPAddressViewer v1.0.0"), out);
		assertFalse(out.contains("currently using"), out);
		assertTrue(iPAddressViewer.UNSTABLE);
		assertFalse(iPAddressViewer.staticPlugin.isEnabled());
	}

	@Test
	void anEmptyListingAnUnreachableOneAndNoCheckWhenTurnedOff() throws Exception {
		start();
		String out = s.run("cmd console av vc", "tick");
		assertTrue(out.endsWith("[console] " + PREFIX + "§4Unable to get JSON data from CurseForge!"), out);
		// With no uploads the check finds no JSON data; after failSource the fetch itself fails,
		// which gives the other message.
		web.failSource("updates");
		out = s.run("cmd console av vc", "tick");
		assertTrue(out.endsWith("[console] " + PREFIX + "§4Unable to check for latest versions!"), out);
		// Once reload reads checkForUpdates false, vc is refused and a permitted player's login
		// starts no check.
		IPAddressViewerTest.edit("config.yml", "checkForUpdates: true", "checkForUpdates: false");
		out = s.run("cmd console av reload", "tick", "cmd console av vc", "perm Bob ipav.seeUpdates", "join Bob", "tick 20", "tick");
		assertTrue(out.contains("[console] " + PREFIX + "You may not use this command."), out);
		assertFalse(out.contains("Checking") || out.contains("Unable"), out);
	}

	@Test
	void theRunningVersionMatchesOnlyAsAWholeVersion() throws Exception {
		// v1.0.0 is not v1.0.0.1, v1.0.00 or v1.0.0b: none of these alpha uploads disables it, the beta one decides.
		String out = start("1.0.0 beta", "1.0.0.1 alpha", "1.0.00 alpha", "1.0.0b alpha");
		assertTrue(out.contains("You are currently using §9v1.0.0 §8(§cDevBuild§8)"), out);
		// At login the newest upload counts as this version only as a whole one too.
		uploads("1.0.0 release", "1.0.0.1 release");
		out = s.run("perm Bob ipav.seeUpdates", "join Bob", "tick 20", "tick");
		assertTrue(out.contains("[Bob] [{\"text\": \"  §8Latest 1: §9iPAddressViewer v1.0.0.1"), out);
	}
}
