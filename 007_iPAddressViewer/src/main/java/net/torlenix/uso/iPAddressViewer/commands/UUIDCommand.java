/*
 * Handles the "uuid" command. When the first argument starts with "uu" or "id" and the second with
 * "c", it loads every log stored under a UUID and prints them grouped by address; any other second
 * argument prints help. Player senders see each address's logs as hover chat lines, while other
 * senders get the names for each address as one coloured line.
 */
package net.torlenix.uso.iPAddressViewer.commands;

import java.util.ArrayList;
import java.util.List;

import net.torlenix.uso.iPAddressViewer.LogItem;
import net.torlenix.uso.iPAddressViewer.Msg;
import net.torlenix.uso.iPAddressViewer.iPAddressViewer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UUIDCommand {

	/**
	 * args[2] may be a UUID or a player name; it is lowercased before being used as a key into
	 * loggedUUIDs.
	 */
	public static void execute(final CommandSender sender, final String[] args) {
		if (args.length > 0 && (args[0].toLowerCase().startsWith("uu") || args[0].toLowerCase().startsWith("id"))) {

			if (args.length >= 2 && args[1].toLowerCase().startsWith("c")) {
				if (args[1].substring(0, 1).compareToIgnoreCase("c") == 0) {
					if (sender.hasPermission("ipav.command.uuid.check")) {
						if (args.length >= 3) {
							String uuid = args[2].toLowerCase();
							
							// Text shorter than 32 characters is treated as a player name and
							// resolved through Bukkit.getPlayer to that player's UUID string. If
							// no player is returned, the lowercased text itself stays the lookup
							// key.
							if (uuid.length() < 32) {
								Player player = Bukkit.getPlayer(args[2]);
								if (player != null) uuid = player.getUniqueId().toString();
							}

							List<LogItem> logs = new ArrayList<LogItem>();

							// Each stored string for the UUID is parsed into a LogItem. A key with
							// no stored entries yields no logs and leads to the noLogs message.
							if (iPAddressViewer.loggedUUIDs.getStringList(uuid) != null) {
								for (String logString : iPAddressViewer.loggedUUIDs.getStringList(uuid)) logs.add(new LogItem(logString));
							}

							if (logs.size() != 0) {
								// Logs are grouped under each distinct address by exact string
								// equality with getAddress. The printed address goes through
								// filterAddress together with the sender.
								List<String> addresses = iPAddressViewer.getUniqueAddressList(logs);

								Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.uuid.check.logsFound.header").replace("{uuid}", uuid));

								if (sender instanceof Player) {

									for (String address : addresses) {
										List<LogItem> logsOnAddress = new ArrayList<LogItem>();

										for (LogItem log : logs) if (log.getAddress().equals(address)) logsOnAddress.add(log);

										Msg.msg(sender, iPAddressViewer.messages.getString("commands.uuid.check.logsFound.ipPrefix") + iPAddressViewer.filterAddress(address, sender));

										iPAddressViewer.displayMultiHoverTellrawData((Player) sender, logsOnAddress, 1);
									}
								} else {

									for (String address : addresses) {
										List<LogItem> logsOnAddress = new ArrayList<LogItem>();

										for (LogItem log : logs) if (log.getAddress().equals(address)) logsOnAddress.add(log);
										
										Msg.msg(sender, iPAddressViewer.messages.getString("commands.uuid.check.logsFound.ipPrefix") + iPAddressViewer.filterAddress(address, sender));
										
										// Names are joined with alternating &f/&7 colours and "&8,
										// " separators, and then the trailing four-character
										// separator is removed.
										String aliases = "";
										String alternatingColor = "&f";

										for (LogItem addressLogItem : logsOnAddress) {
	                                    	
											aliases += alternatingColor + addressLogItem.getPlayerName() + "&8, ";
                                        	
                                        	if (alternatingColor.equals("&f")) {
                                        		alternatingColor = "&7";
                                        	} else {
                                        		alternatingColor = "&f";
                                        	}
                                        }

                                        if (aliases.length() >= 4) aliases = aliases.substring(0, aliases.length()-4);

                                        Msg.msg(sender, "  " + aliases);
                                    }
                                }
							} else {
	                    		Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.uuid.check.noLogs").replace("{uuid}", uuid));
	                    	}
						} else {
                    		Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.uuid.check.syntax"));
                    	}
					} else {
                		Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.noAccess"));
					}
				}
			} else {
        		Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.uuid.help.header"));
        		Msg.msg(sender, iPAddressViewer.messages.getString("commands.uuid.help.basic"));
        		Msg.msg(sender, iPAddressViewer.messages.getString("commands.uuid.help.check"));
			}
		}

	}
}
