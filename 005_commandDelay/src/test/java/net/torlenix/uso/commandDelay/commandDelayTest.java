/*
 * Drives the commandDelay plugin through an in-process StandInServer, feeding it console-style
 * lines and comparing the transcript each run call returns. Each test starts a fresh server where
 * Bob holds commandDelay.use. It schedules commands through the cd, delay and commandDelay
 * aliases, then advances ticks to see exactly when each command fires.
 */
package net.torlenix.uso.commandDelay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class commandDelayTest {
	StandInServer s;

	@BeforeEach
	void start() throws Exception {
		s = StandInServer.inProcess();
		s.run("join Bob", "perm Bob commandDelay.use");
	}

	@AfterEach
	void stop() {
		s.stop();
	}

	@Test
	void runsTheCommandAsTheSenderAfterTheDelay() {
		assertEquals("[Bob] §7Scheduling §a/say§7 to run in §910 seconds", s.run("cmd Bob cd 10 s say hi"));
		// Ten seconds is 200 ticks, so 199 ticks pass silently and the next single tick runs the
		// command as Bob.
		assertEquals("", s.run("tick 199"));
		assertEquals("[Bob] [Bob] hi\n[console] [Bob] hi", s.run("tick"));
	}

	@Test
	void unitsByFirstLetterWithSingularOnlyForOne() {
		assertEquals("[Bob] §7Scheduling §a/say§7 to run in §91 minute", s.run("cmd Bob delay 1 min say m"));
		// The unit is picked by its first letter regardless of case, and x falls back to ticks;
		// only a count of exactly 1 gets the singular word.
		assertEquals("[Bob] §7Scheduling §a/say§7 to run in §92 ticks", s.run("cmd Bob cd 2 x say t"));
		assertEquals("[Bob] §7Scheduling §a/say§7 to run in §90 hours", s.run("cmd Bob cd 0 H say h"));
		assertEquals("[Bob] §7Scheduling §a/say§7 to run in §91 day", s.run("cmd Bob cd 1 d say d"));
		// The zero-hour and two-tick commands both fire within two ticks, and their order is not
		// checked, hence contains rather than equals.
		String out = s.run("tick 2");
		assertTrue(out.contains("[Bob] [Bob] h") && out.contains("[Bob] [Bob] t"), out);
		// One minute is 1200 ticks: 2 + 1197 = 1199 pass silently, the 1200th fires m, and the
		// one-day command stays pending.
		assertEquals("", s.run("tick 1197"));
		assertEquals("[Bob] [Bob] m\n[console] [Bob] m", s.run("tick"));
	}

	@Test
	void aLeadingSlashIsStrippedAndTheConsoleMayUseIt() {
		// The slash in /say is dropped, and the console may schedule too; its command then speaks
		// as Server.
		assertEquals("[console] §7Scheduling §a/say§7 to run in §91 tick", s.run("cmd console commandDelay 1 t /say yo"));
		assertEquals("[Bob] [Server] yo\n[console] [Server] yo", s.run("tick"));
	}

	@Test
	void helpForTooFewArgumentsOrADelayThatIsNoWholeNumber() {
		assertTrue(s.run("cmd Bob cd 10 s").startsWith("[Bob] §9 CommandDelay Help"));
		// 1.5 is no whole number, so help is shown; the 40 silent ticks below confirm neither bad
		// call scheduled anything.
		assertTrue(s.run("cmd Bob cd 1.5 s say x").startsWith("[Bob] §9 CommandDelay Help"));
		assertEquals("", s.run("tick 40"));
	}

	@Test
	void withoutPermissionNothingIsScheduled() {
		// Revoking the permission in the same run means Bob's command is refused and nothing fires
		// in the next two ticks.
		assertEquals("[Bob] §4You may not use this command.", s.run("perm Bob commandDelay.use false", "cmd Bob cd 1 t say x"));
		assertEquals("", s.run("tick 2"));
	}
}
