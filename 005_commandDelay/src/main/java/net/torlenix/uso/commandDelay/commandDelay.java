/*
 * Handles a command that runs another command later: after a permission check it parses a
 * whole-number delay and a unit chosen by its first letter, converts the delay to ticks, rejoins
 * the remaining arguments into a command line and schedules it on the server scheduler. A
 * non-numeric delay or fewer than three arguments shows the help text instead.
 */
package net.torlenix.uso.commandDelay;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class commandDelay extends JavaPlugin {
	
	private final JavaPlugin plugin = this;
	
	public boolean onCommand(final CommandSender sender, Command cmd, String label, String[] args) {
		if(sender.hasPermission("commandDelay.use")) {

			// Three arguments are the minimum: delay, unit and at least one word of the command.
			if(args.length > 2) {
				int delay = 0;
				try {
					delay = Integer.valueOf(args[0]);
				} catch(Exception e) {
					sender.sendMessage("§9 CommandDelay Help\n" + 
							"§7-----------------\n" + 
							"§eCommand aliases: §f/cDelay, /commandD, /delay, /cd\n" + 
							"§eSyntax: §c/commandDelay [delay] [delayModifier] [command]\n" + 
							"§8[delay]: §fA whole number that changes how long to wait\n" + 
							"§8[delayModifier]: §fticks, seconds, minutes, hours, days\n" +
							"§8[command]: §fThe command you want to execute\n" + 
							"§eCommandBlock Example 1: §f/cd 10 s give @p cake 1\n" + 
							"§eCommandBlock Example 2: §f/cd 5 s tp @p ~0 ~10 ~1");
					return true;
				}
				boolean plural = false;
				// Only exactly 1 stays singular, so 0 and negative delays read as "0 seconds".
				if(delay > 1 || delay <= 0) {
					plural = true;
				}
				// Any unit whose first letter is not s, m, h or d keeps the delay as raw ticks.
				String timeType = "tick";
				int originalInput = delay;
				// Convert the delay to ticks (20 ticks per second)
				if(args[1].toLowerCase().charAt(0) == 's') {
					// For example, "10 s" gives 10 * 20 = 200 ticks.
					delay = delay * 20;
					timeType = "second";
				} else if(args[1].toLowerCase().charAt(0) == 'm') {
					delay = delay * 1200;
					timeType = "minute";
				} else if(args[1].toLowerCase().charAt(0) == 'h') {
					delay = delay * 72000;
					timeType = "hour";
				} else if(args[1].toLowerCase().charAt(0) == 'd') {
					delay = delay * 1728000;
					timeType = "day";
				}
				if(plural) {
					timeType = timeType + "s";
				}
				String argCompiler = "";
				// Strip a leading slash from the command name
				if(args[2].charAt(0) == '/') {
					// A lone "/" becomes an empty command name.
					if(args[2].length() >= 2) {
						args[2] = args[2].substring(1);
					} else {
						args[2] = "";
					}
				}
				
				// Joins args[2] onward with single spaces, so ["5","s","tp","@p"] gives "tp @p".
				for(int i = 2; i < args.length; i++) {
					argCompiler = argCompiler + args[i];
					if(i < (args.length - 1)) {
						argCompiler = argCompiler + " ";
					}
				}

				// The anonymous Runnable can only capture a final copy.
				final String compiledArgs = argCompiler;
				
				sender.sendMessage("§7Scheduling §a/" + args[2] + "§7 to run in §9" + originalInput + " " + timeType);
				
				this.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
					public void run() {
						// The command runs as the original sender, under that sender's
						// permissions.
						Bukkit.getServer().dispatchCommand(sender, compiledArgs);
					}
				}, delay);
			} else {
				sender.sendMessage("§9 CommandDelay Help\n" + 
						"§7-----------------\n" + 
						"§eCommand aliases: §f/cDelay, /commandD, /delay, /cd\n" + 
						"§eSyntax: §c/commandDelay [delay] [delayModifier] [command]\n" + 
						"§8[delay]: §fA whole number that changes how long to wait\n" + 
						"§8[delayModifier]: §fticks, seconds, minutes, hours, days\n" +
						"§8[command]: §fThe command you want to execute\n" + 
						"§eCommandBlock Example 1: §f/cd 10 s give @p cake 1\n" + 
						"§eCommandBlock Example 2: §f/cd 5 s tp @p ~0 ~10 ~1");
			}
		} else {
			sender.sendMessage("§4You may not use this command.");
		}
		// Returning true keeps Bukkit from also printing the usage message.
		return true;
	}

}
