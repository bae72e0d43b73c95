/*
 * Handles the subcommands of the plugin's command against two YAML logs: loggedPlayers, keyed by
 * player log name, and loggedAddresses, keyed by address log name, whose string lists are parsed
 * into LogItem entries. Each handler checks args[0] and returns 1 if it took the command or 0 if
 * not, so a caller can try them in turn. Features are switched on by the dataLogging.playerFile
 * and dataLogging.addressFile config flags and gated by permissions, and all text comes from the
 * static messages templates. Player search and IP check scan keys in an async task and then post
 * their output back to the main thread with runTask. Unlink edits both logs and saves each file.
 */
package net.torlenix.uso.iPAddressViewer;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class iPAddressViewer extends JavaPlugin {
	/**
	 * Inside the anonymous Runnables below, this refers to the Runnable, so the scheduler calls
	 * use this field to pass the plugin instead.
	 */
	private final JavaPlugin plugin = this;
	/**
	 * Each value is a list of strings, each turned into a LogItem; the player list page reads only
	 * the first entry of each key.
	 */
	private YamlConfiguration loggedPlayers;
	private YamlConfiguration loggedAddresses;
	/**
	 * Static template store, looked up by dotted keys such as "prefix" and "commands.noAccess".
	 */
	static YamlConfiguration messages;
	/**
	 * versionCheckCommand takes the sender off this list before calling checkForUpdate.
	 */
	private List<Player> showedUpdateNotice = new ArrayList<Player>();
	
	/**
	 * Run the player command and return the result.
	 * @param sender The sender of the command.
	 * @param args The arguments of the command.
	 * @return 1 if the command was handled, 0 if it is not a player command.
	 */
	private short playerCommand(final CommandSender sender, final String[] args) {
		// Only the first two characters are compared, ignoring case, so "pl", "PLAYER" and "plz"
		// all match; the length check keeps substring from throwing on a one-letter argument.
		if ((args.length >= 1) && (args[0].length() >= 2) && (args[0].substring(0, 2).compareToIgnoreCase("pl") == 0) ) {
			//Player command
			if ((args.length >= 2) && (args[1].toLowerCase().startsWith("c") || args[1].toLowerCase().startsWith("al") || args[1].toLowerCase().startsWith("li") || args[1].toLowerCase().startsWith("se")) ) {
				// The whole subcommand block needs player logging; the list and search branches
				// test the same flag again.
				if (getConfig().getBoolean("dataLogging.playerFile") == true) {
					// The prefix test above guarantees args[1] has at least one character, so this
					// substring cannot throw.
					if (args[1].substring(0, 1).compareToIgnoreCase("c") == 0) {
						//Player check
						if (sender.hasPermission("ipav.command.player.check") == true) {
							if (args.length >= 3) {
								
								if (isLoggedPlayerName(playerLogName(args[2])) == true) {
									//Name found
									Msg.msg(sender, messages.getString("prefix") + args[2] + messages.getString("commands.player.check.playerFound.header"));
									for (LogItem logItem : getLogsOfPlayerName(args[2])) {
										// One line per log entry: filtered address, splitter,
										// login date and login level.
										Msg.msg(sender, messages.getString("commands.log.dataPrefix") + logItem.getFilteredAddress() + messages.getString("commands.log.dataSplitter") + logItem.getLoginDate() + " " + logItem.getLoginLevel());
									}
								}else {
									//Name not found
									Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.player.check.playerNotFound"));
								}

							}else {
								//Player check syntax
								Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.player.syntax.check"));
							}
						}else {
							//No access
							Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.noAccess"));
						}
					}else if ((args[1].length() >= 2) && (args[1].substring(0, 2).compareToIgnoreCase("al") == 0)) {
						//Player Alias
						if (getConfig().getBoolean("dataLogging.addressFile") == true) {
							// Alias also needs the address log, because names are gathered from
							// each address's own entries.
							if (sender.hasPermission("ipav.command.player.alias") == true) {
								if (args.length >= 3) {
									
									if (isLoggedPlayerName(playerLogName(args[2])) == true) {
										//Name found
										Msg.msg(sender, messages.getString("prefix") + args[2] + messages.getString("commands.player.alias.header"));
										
										// For each address the player logged from, prints the
										// address and then every unique name seen on that address.
										for (LogItem playerLogItem : getLogsOfPlayerName(playerLogName(args[2]))) {
											//Log player list
											Msg.msg(sender, messages.getString("commands.ip.check.addressFound.ipPrefix") + playerLogItem.getFilteredAddress());
											
											String aliases = "";
											// Names alternate between the &f and &7 colour codes
											// so neighbours are easy to tell apart.
											String alternatingColor = "&f";
											for (LogItem addressLogItem : getUniquePlayerNames(getLogsOfAddress(playerLogItem.getAddress()))) {
												aliases += alternatingColor + addressLogItem.getPlayerName() + "&8, ";
												if (alternatingColor.equals("&f")) {
													alternatingColor = "&7";
												}else {
													alternatingColor = "&f";
												}
											}
											// Drops the trailing "&8, " (four characters), e.g.
											// "&fBob&8, &7Al&8, " becomes "&fBob&8, &7Al"; with no
											// names the line is just a space.
											if (aliases.length() >= 4) {
												aliases = aliases.substring(0, aliases.length() - 4);
											}
											Msg.msg(sender, " " + aliases);
										}
									}else {
										//Name not found
										Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.player.check.playerNotFound"));
									}
									
								}else {
									//Player alias syntax
									Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.player.syntax.alias"));
								}
							}else {
								//No access
								Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.noAccess"));
							}
						}else {
							//Disabled feature
							Msg.msg(sender, messages.getString("prefix") + messages.getString("disabledFeature"));
						}
					}else if ((args[1].length() >= 2) && (args[1].substring(0, 2).compareToIgnoreCase("li") == 0)) {
						//Player list
						if (getConfig().getBoolean("dataLogging.playerFile") == true) {
							if (sender.hasPermission("ipav.command.player.list") == true) {
								//Player list command
								final List<String> playerList = new ArrayList<String>(loggedPlayers.getKeys(false));
								// Ceiling division by the page size of 10: 25 players give 2 + 1 =
								// 3 pages, and 0 players give 0 pages.
								int totalPages = playerList.size() / 10;
								if (playerList.size() % 10 != 0) {
									totalPages++;
								}
								
								// A page argument that is not a number throws and falls back to
								// page 1; "0" leaves the default of 1.
								int selectedPage = 1;
								try {
									if (args.length < 3) {
										selectedPage = 1;
									}else if ((args.length >= 3) && (Integer.valueOf(args[2]) != null) && (Integer.valueOf(args[2]) != 0)) {
										selectedPage = Integer.valueOf(args[2]);
									}
								}catch (Exception e) {
									selectedPage = 1;
								}
								// The upper clamp runs first, so with 0 pages the page becomes 0
								// and is then raised to 1, giving a header of page 1 of 0 and no
								// rows.
								if (selectedPage > totalPages) {
									selectedPage = totalPages;
								}
								if (selectedPage < 1) {
									selectedPage = 1;
								}
								
								Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.player.list.header").replace("{currentPage}", selectedPage + "").replace("{totalPages}", totalPages + ""));
								// Shows indices (page-1)*10 up to page*10-1, numbered from 1; page
								// 3 of 25 players shows indices 20 to 24 as 21 to 25.
								for (int i = ((selectedPage - 1) * 10); ((i < (selectedPage * 10)) && (i < playerList.size())); i++) {
									LogItem logItem = new LogItem(loggedPlayers.getStringList(playerList.get(i)).get(0));
									Msg.msg(sender, messages.getString("commands.player.list.displayFormat").replace("{listNumber}", (i + 1) + "").replace("{playerName}", logItem.getPlayerName()));
								}
							}else {
								//No access
								Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.noAccess"));
							}
						}else {
							//Disabled feature
							Msg.msg(sender, messages.getString("prefix") + messages.getString("disabledFeature"));
						}
					}else if ((args[1].length() >= 2) && (args[1].substring(0, 2).compareToIgnoreCase("se") == 0)) {
						//Player search
						if (getConfig().getBoolean("dataLogging.playerFile") == true) {
							if (sender.hasPermission("ipav.command.player.search") == true) {
								//Player search command
								if (args.length >= 3) {
									// Lowercased in place so the async contains test below ignores
									// case; the header and no-match messages then echo the
									// lowercased text.
									args[2] = args[2].toLowerCase();
									
									// Filled only by the async task and read by the main-thread
									// task, which is scheduled after the scan finishes.
									final List<String> playerSearchList = new ArrayList<String>();
									
									Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.player.search.searching"));
									// The key scan runs off the main thread, and all messages go
									// back through runTask.
									Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
										public void run() {
											final List<String> playerList = new ArrayList<String>(loggedPlayers.getKeys(false));
											for (int i = 0; i < playerList.size(); i++) {
												// Substring match, so "ob" finds both "Bob" and
												// "Robert".
												if (playerList.get(i).toLowerCase().contains(args[2]) == true) {
													playerSearchList.add(playerList.get(i));
												}
											}
											
											if ((playerSearchList != null) && (playerSearchList.size() > 0)) {
												
												int totalPages = playerSearchList.size() / 10;
												if (playerSearchList.size() % 10 != 0) {
													totalPages++;
												}
												int selectedPage = 1;
												try {
													// Here the page number is the fourth argument, since
													// args[2] holds the search text.
													if (args.length < 4) {
														selectedPage = 1;
													}else if ((args.length >= 4) && (Integer.valueOf(args[3]) != null) && (Integer.valueOf(args[3]) != 0)) {
														selectedPage = Integer.valueOf(args[3]);
													}
												}catch (Exception e) {
													selectedPage = 1;
												}
												if (selectedPage > totalPages) {
													selectedPage = totalPages;
												}
												if (selectedPage < 1) {
													selectedPage = 1;
												}
												// Copied into final locals so the inner anonymous
												// Runnable can capture them.
												final int currentPage = selectedPage;
												final int pageCount = totalPages;
												getServer().getScheduler().runTask(plugin, new Runnable() {
													public void run() {
														Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.player.search.header").replace("{currentPage}", currentPage + "").replace("{totalPages}", pageCount + "").replace("{searchText}", args[2]));
														
														for (int i = ((currentPage - 1) * 10); ((i < (currentPage * 10)) && (i < playerSearchList.size())); i++) {
															Msg.msg(sender, messages.getString("commands.player.search.displayFormat").replace("{listNumber}", (i + 1) + "").replace("{playerName}", playerSearchList.get(i)));
														}
													}
												});

											}else {
												//No search results
												getServer().getScheduler().runTask(plugin, new Runnable() {
													public void run() {
														Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.player.search.noMatch").replace("{searchText}", args[2]));
													}
												});
											}
										}
									});
								}else {
									//Player search syntax
									Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.player.syntax.search"));
								}
							}else {
								//No access
								Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.noAccess"));
							}
						}else {
							//Disabled feature
							Msg.msg(sender, messages.getString("prefix") + messages.getString("disabledFeature"));
						}
					}
				}else {
					//Disabled feature
					Msg.msg(sender, messages.getString("prefix") + messages.getString("disabledFeature"));
				}
			}else {
				//Player help command
				Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.player.help.header"));
				Msg.msg(sender, messages.getString("commands.player.help.basic"));
				Msg.msg(sender, messages.getString("commands.player.help.check"));
				Msg.msg(sender, messages.getString("commands.player.help.alias"));
				Msg.msg(sender, messages.getString("commands.player.help.list"));
				Msg.msg(sender, messages.getString("commands.player.help.search"));
			}
			return 1;
		}
		return 0;
	}
	
	/**
	 * Runs the IP command and return the result.
	 * @param sender The sender of the command.
	 * @param args The arguments of the command.
	 * @return 1 if the command was handled, 0 if it is not an IP command.
	 */
	private short addressCommand(final CommandSender sender ,final String[] args) {
		// Same two-character prefix test as the player command, here for "ip".
		if ((args.length >= 1) && (args[0].length() >= 2) && (args[0].substring(0, 2).compareToIgnoreCase("ip") == 0)) {
			//IP command
			if ((args.length >= 2) && (args[1].toLowerCase().startsWith("c"))) {
				if (getConfig().getBoolean("dataLogging.addressFile") == true) {
					if (args[1].substring(0, 1).compareToIgnoreCase("c") == 0) {
						//IP check
						if (sender.hasPermission("ipav.command.ip.check") == true) {
							if (args.length >= 3) {
								// Header and start notice are sent at once, before the async scan
								// posts its results.
								Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.ip.check.addressFound.header"));
								Msg.msg(sender, messages.getString("commands.ip.check.startSearching"));
								Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
									public void run() {
										boolean anAddressFound = false;
										// Top-level address keys are copied into a list before the
										// async loop walks them.
										final List<String> addressList = new ArrayList<String>(loggedAddresses.getKeys(false));
										final List<String> addressData = new ArrayList<String>();
										for (int k = 0; k < addressList.size(); k++) {
											boolean censor = false;
											
											// A key is skipped when filtering it and turning it
											// back into a log name does not give the same key.
											if (!addressLogName(filterAddress(addressList.get(k))).equals(addressList.get(k))) {
												censor = true;
											}
											// Prefix match over the typed length, so a partial
											// address such as "10.0" can match many stored keys,
											// each listed with all its log entries.
											if ((addressList.get(k).length() >= args[2].length()) && (addressList.get(k).substring(0, args[2].length()).equals(addressLogName(args[2])) == true) && (censor == false)) {
												//Address found
												anAddressFound = true;
												// Lines are formatted with Msg.f here and sent
												// unchanged with sendMessage on the main thread.
												addressData.add(Msg.f(messages.getString("commands.ip.check.addressFound.ipPrefix") + addressList.get(k) + messages.getString("commands.ip.check.addressFound.ipSuffix")));
												for (LogItem logItem : getLogsOfAddress(addressList.get(k))) {
													addressData.add(Msg.f(messages.getString("commands.ip.check.addressFound.playerPrefix") + logItem.getPlayerName() + messages.getString("commands.log.dataSplitter") + logItem.getLoginDate() + " " + logItem.getLoginLevel()));

												}
											}
										}
										// The not-found message carries no prefix and ends with
										// the searched text.
										if (anAddressFound == false) {
											getServer().getScheduler().runTask(plugin, new Runnable() {
												public void run() {
													Msg.msg(sender, messages.getString("commands.ip.check.addressNotFound") + args[2]);
												}
											});
										}else {
											getServer().getScheduler().runTask(plugin, new Runnable() {
												public void run() {
													for (String s : addressData) {
														sender.sendMessage(s);
													}
													Msg.msg(sender, messages.getString("commands.ip.check.doneSearching"));
												}
											});
										}
									}
								});
							}else {
								//IP syntax
								Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.ip.check.syntax"));
							}
						}else {
							//No access
							Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.noAccess"));
						}
					}
				}else {
					//Disabled feature
					Msg.msg(sender, messages.getString("prefix") + messages.getString("disabledFeature"));
				}
			}else {
				//IP help command
				Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.ip.help.header"));
				Msg.msg(sender, messages.getString("commands.ip.help.basic"));
				Msg.msg(sender, messages.getString("commands.ip.help.check"));
			}
			return 1;
		}
		return 0;
	}
	
	/**
	 * Runs the unlink command and returns the result.
	 * @param sender The sender of the command.
	 * @param args The arguments for the command.
	 * @return 1 if the command was handled, 0 if it is not an unlink command.
	 */
	private short unlinkCommand(CommandSender sender, String[] args) {
		// Unlike the other commands, this needs the whole word "unlink", ignoring case.
		if ((args.length >= 1) && (args[0].compareToIgnoreCase("unlink") == 0)) {
			//Unlink command
			if ((getConfig().getBoolean("dataLogging.addressFile") == true) && (getConfig().getBoolean("dataLogging.playerFile") == true)) {
				//Both address and player logging are enabled
				if (sender.hasPermission("ipav.command.unlink") == true) {
					// args[1] is the player name and args[2] the address.
					if (args.length >= 3) {
						Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.unlink.header"));
						
						boolean foundLink = false;
						// Every entry whose address equals args[2] exactly is removed from the
						// player's list.
						List<LogItem> logItems = getLogsOfPlayerName(playerLogName(args[1]));
						for (int i = 0; i < logItems.size(); i++) {
							if (logItems.get(i).getAddress().equals(args[2]) == true) {
								foundLink = true;
								
								logItems.remove(i);
								// Steps back after a removal so the element shifted into index i
								// is checked too.
								i--;
								Msg.msg(sender, messages.getString("commands.unlink.removed.dataPrefix") + args[2] + messages.getString("commands.unlink.removed.dataSuffix") + args[1]);
							}
						}
						// An emptied list removes the key by setting it to null; otherwise the
						// shortened list is written back.
						if (logItems.size() == 0) {
							Msg.msg(sender, messages.getString("commands.unlink.removed.dataPrefix") + args[1] + messages.getString("commands.unlink.removed.empty"));
							loggedPlayers.set(playerLogName(args[1]), null);
						}else {
							loggedPlayers.set(playerLogName(args[1]), logItemListToStringList(logItems));
						}
						if (foundLink == false) {
							Msg.msg(sender, messages.getString("commands.unlink.removed.dataPrefix") + args[1] + messages.getString("commands.unlink.noLink") + args[2]);
						}
						// The player file is saved before the address side is processed.
						Uso.saveYaml(loggedPlayers, "plugins/iPAddressViewer/loggedPlayers.ipav");
						
						
						// Reset so the address side reports its own missing link.
						foundLink = false;
						logItems = getLogsOfAddress(addressLogName(args[2]));
						for (int i = 0; i < logItems.size(); i++) {
							// The player name match here is exact and case-sensitive.
							if (logItems.get(i).getPlayerName().equals(args[1]) == true) {
								foundLink = true;
								
								logItems.remove(i);
								i--;
								Msg.msg(sender, messages.getString("commands.unlink.removed.dataPrefix") + args[1] + messages.getString("commands.unlink.removed.dataSuffix") + args[2]);
							}
						}
						// Same rule as the player side: remove the address key when no entries
						// remain.
						if (logItems.size() == 0) {
							Msg.msg(sender, messages.getString("commands.unlink.removed.dataPrefix") + args[2] + messages.getString("commands.unlink.removed.empty"));
							loggedAddresses.set(addressLogName(args[2]), null);
						}else {
							loggedAddresses.set(addressLogName(args[2]), logItemListToStringList(logItems));
						}
						if (foundLink == false) {
							Msg.msg(sender, messages.getString("commands.unlink.removed.dataPrefix") + args[2] + messages.getString("commands.unlink.noLink") + args[1]);
						}
						// Saved last, after the address entries are rewritten.
						Uso.saveYaml(loggedAddresses, "plugins/iPAddressViewer/loggedAddresses.ipav");
						
					}else {
						//Unlink syntax
						Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.unlink.syntax"));
					}
				}else {
					//No access
					Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.noAccess"));
				}
			}else {
				//Disabled feature, player or address logging disabled
				Msg.msg(sender, messages.getString("prefix") + messages.getString("disabledFeature"));
			}
			return 1;
		}
		return 0;
	}
	
	/**
	 * Run the blacklist command and return the result.
	 * @param sender The sender of the command.
	 * @return Always 0.
	 */
	private short blacklistCommand(CommandSender sender, String[] args) {
		
		return 0;
	}
	
	/**
	 * Run the whitelist command and return the result.
	 * @param sender The sender of the command.
	 * @return Always 0.
	 */
	private short whitelistCommand(CommandSender sender, String[] args) {
		
		return 0;
	}
	
	private short lockPlayerCommand(CommandSender sender, String[] args) {
		
		return 0;
	}
	
	private short banCommand(CommandSender sender, String[] args) {
		
		return 0;
	}
	
	private short unbanCommand(CommandSender sender, String[] args) {
		
		return 0;
	}
	
	private short banipCommand(CommandSender sender, String[] args) {
		
		return 0;
	}
	
	private short unbanipCommand(CommandSender sender, String[] args) {
		
		return 0;
	}
	
	/**
	 * Runs the version check command and return the result.
	 * @param sender The sender of the command.
	 * @param args The arguments of the command.
	 * @return 1 if the command was handled, 0 otherwise.
	 */
	private short versionCheckCommand(CommandSender sender, String[] args) {
		//Check that the sender has permission and that the command is a version check
		if ((sender.hasPermission("ipav.command.versionCheck") == true) && (args.length >= 1) && (args[0].length() >= 2) && ((args[0].equalsIgnoreCase("vc") || (args[0].substring(0, 2).equalsIgnoreCase("ve"))))) {
			// Without this config flag the command still counts as handled and replies that the
			// feature is disabled.
			if (getConfig().getBoolean("checkForUpdates") == true) {
				// A player sender is passed on; the console gets null.
				if (sender instanceof Player) { //Player sent command
					// Taking the player off the list before the check clears any earlier record of
					// a shown update notice.
					showedUpdateNotice.remove(sender);
					checkForUpdate((Player) sender);
				}else { //Console sent command
					checkForUpdate(null);
				}
			} else { //Feature is not enabled in config
				Msg.msg(sender, messages.getString("prefix") + messages.getString("disabledFeature"));
			}
			return 1;
		}
		return 0;
	}
}
