/*
 * Handles the "ip" command. A permitted check with an address query scans the logged address keys
 * on an async Bukkit task. It keeps each key that starts with the converted query and that the
 * sender's address filter leaves unchanged, and collects one line for the key and one for each of
 * its log entries. It then sends those lines, or a not-found message, from a task scheduled back
 * on the main server thread. Any other second argument, or none, prints the help lines.
 */
package net.torlenix.uso.iPAddressViewer.commands;

import java.util.ArrayList;
import java.util.List;

import net.torlenix.uso.iPAddressViewer.LogItem;
import net.torlenix.uso.iPAddressViewer.Msg;
import net.torlenix.uso.iPAddressViewer.iPAddressViewer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Handles the "ip" command family. Only the check subcommand is implemented; any other second
 * argument prints help.
 */
public class AddressCommand {

	public static void execute(final CommandSender sender, final String[] args) {
		// Only the first two characters of args[0] are compared, ignoring case, so "IP" and "ips"
		// both enter; a shorter or different first argument does nothing at all.
		if (args.length >= 1 && args[0].length() >= 2 && args[0].substring(0, 2).compareToIgnoreCase("ip") == 0) {
			// Any second argument starting with "c" or "C", such as "check" or just "c", selects
			// the check branch; anything else, or no second argument, prints help.
			if (args.length >= 2 && args[1].toLowerCase().startsWith("c")) {
				if (args[1].substring(0, 1).compareToIgnoreCase("c") == 0) {
					if (sender.hasPermission("ipav.command.ip.check")) {
						if (args.length >= 3) {
							Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.ip.check.addressFound.header"));
							Msg.msg(sender, iPAddressViewer.messages.getString("commands.ip.check.startSearching"));
							// The header and start message go out first; the scan itself runs off
							// the main thread, reading sender and args from the enclosing call.
							Bukkit.getScheduler().runTaskAsynchronously(iPAddressViewer.staticPlugin, new Runnable() {
								public void run() {
									boolean anAddressFound = false;
									// getKeys(false) gives only the top-level keys, which are
									// copied into a list before the loop walks them.
									final List<String> addressList = new ArrayList<String>(iPAddressViewer.loggedAddresses.getKeys(false));
									final List<String> addressData = new ArrayList<String>();
									for (int k = 0; k < addressList.size(); k++) {
										boolean censor = false;

										// A key is skipped when passing it through filterAddress
										// for this sender and then addressLogName no longer gives
										// back the same key.
										if (!iPAddressViewer.addressLogName(iPAddressViewer.filterAddress(addressList.get(k), sender)).equals(addressList.get(k))) {
											censor = true;
										}
										// Matches every stored key whose leading characters equal the
										// query after addressLogName conversion, so a partial address
										// lists all keys sharing that prefix.
										if (addressList.get(k).length() >= args[2].length() && addressList.get(k).substring(0, args[2].length()).equals(iPAddressViewer.addressLogName(args[2])) && !censor) {
											anAddressFound = true;
											// Lines are formatted here on the async thread, so they are
											// sent with sendMessage below rather than Msg.msg.
											addressData.add(Msg.f(iPAddressViewer.messages.getString("commands.ip.check.addressFound.ipPrefix") + addressList.get(k) + iPAddressViewer.messages.getString("commands.ip.check.addressFound.ipSuffix")));
											for (LogItem logItem : iPAddressViewer.getLogsOfAddress(addressList.get(k))) {
												addressData.add(Msg.f(iPAddressViewer.messages.getString("commands.ip.check.addressFound.playerPrefix") + logItem.getPlayerName() + iPAddressViewer.messages.getString("commands.log.dataSplitter") + logItem.getLoginDate() + " " + logItem.getLoginLevel()));
											}
										}
									}
									if (!anAddressFound) {
										// Both outcomes are scheduled with runTask, so the
										// messages reach the sender from the main server thread;
										// the query is echoed as typed.
										Bukkit.getScheduler().runTask(iPAddressViewer.staticPlugin, new Runnable() {
											public void run() {
												Msg.msg(sender, iPAddressViewer.messages.getString("commands.ip.check.addressNotFound") + args[2]);
											}
										});
									} else {
										Bukkit.getScheduler().runTask(iPAddressViewer.staticPlugin, new Runnable() {
											public void run() {
												for (String s : addressData) {
													sender.sendMessage(s);
												}
												Msg.msg(sender, iPAddressViewer.messages.getString("commands.ip.check.doneSearching"));
											}
										});
									}
								}
							});
						} else {
							// With fewer than three arguments there is no query to search for, so
							// only the syntax line is shown.
							Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.ip.check.syntax"));
						}
					} else {
						Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.noAccess"));
					}
				}
			} else {
				Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.ip.help.header"));
				Msg.msg(sender, iPAddressViewer.messages.getString("commands.ip.help.basic"));
				Msg.msg(sender, iPAddressViewer.messages.getString("commands.ip.help.check"));
			}
		}
	}
}
