/*
 * Handles the "player" subcommand family. When the first argument starts with "pl", the second
 * argument's prefix picks check, alias, list, search or uuids, and anything else prints the help
 * lines. Each branch checks its own permission, reads player logs from the static state on
 * iPAddressViewer, and writes through Msg using text from the messages configuration. Player
 * senders get hover-enabled tellraw output, while other senders such as the console get plain
 * coloured lines. Search is the only branch that leaves the calling thread: it scans logged names
 * asynchronously and hands its output back to the server thread.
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

public class PlayerCommand {

    /**
     * Does nothing unless args[0] is at least two characters long and begins with "pl" in any
     * case. args[1] chooses the action by prefix, so "c" alone selects check and both "uu…" and
     * "id…" select uuids. args[2] and args[3] are the action's operands.
     */
    @SuppressWarnings("deprecation")
	public static void execute(final CommandSender sender, final String[] args) {
    	if (args.length >= 1 && args[0].length() >= 2 && args[0].substring(0, 2).compareToIgnoreCase("pl") == 0) {
        	
        	// Only these six prefixes reach an action; a missing or unrecognised second argument
        	// falls through to the help listing at the bottom.
        	if (args.length >= 2 && (args[1].toLowerCase().startsWith("c") || args[1].toLowerCase().startsWith("al") || args[1].toLowerCase().startsWith("li") || args[1].toLowerCase().startsWith("se") || args[1].toLowerCase().startsWith("uu") || args[1].toLowerCase().startsWith("id"))) {
	            // The prefix test above already guarantees args[1] has at least one character, so
	            // taking its first character cannot fail here.
	            if (args[1].substring(0, 1).compareToIgnoreCase("c") == 0) {

	                if (sender.hasPermission("ipav.command.player.check")) {
	                	
	                    if (args.length >= 3) {
	                    	
	                        // Existence is tested on the name as normalised by playerLogName,
	                        // while the log fetch below is given the raw argument.
	                        if (iPAddressViewer.isLoggedPlayerName(iPAddressViewer.playerLogName(args[2]))) {
	                        	
	                            Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + args[2] + iPAddressViewer.messages.getString("commands.player.check.playerFound.header"));
	

	                                // Gathers the distinct UUIDs in first-seen order, since one
	                                // name can appear in the logs under several UUIDs; each UUID
	                                // then gets its own block of output.
	                                List<LogItem> addressLogs = iPAddressViewer.getLogsOfPlayerName(args[2]);
	                                List<String> uuids = new ArrayList<String>();
	                                
	
	                                for (LogItem li : addressLogs) {
	                                    if (!uuids.contains(li.getPlayerUUID())) uuids.add(li.getPlayerUUID());
	                                }
	
	                                if (sender instanceof Player) {
	
	                                    for (String uuid : uuids) {
	
	                                        // Logs are filtered by the raw UUID before a blank one
	                                        // is swapped for the display text, so entries logged
	                                        // without a UUID still group together.
	                                        List<LogItem> logsForUUID = new ArrayList<LogItem>();
	
	                                        for (LogItem log : addressLogs) if (log.getPlayerUUID().equals(uuid)) logsForUUID.add(log);
	                                    	
	                            			if (uuid.equals("")) uuid = iPAddressViewer.messages.getString("commands.basic.blankUUID");
	                            			
	                                        Msg.msg(sender, iPAddressViewer.messages.getString("commands.player.check.playerFound.uuidPrefix") + uuid);
	
	                                        // Players get this UUID's entries as hover-enabled
	                                        // chat lines instead of a flat list.
	                                        iPAddressViewer.displayMultiHoverTellrawData((Player) sender, logsForUUID, 2);
	                                    }
	
	                                } else {
	
	                                    for (String uuid : uuids) {
	
	                                        List<LogItem> logsForUUID = new ArrayList<LogItem>();
	
	                                        for (LogItem log : addressLogs) {
                                        		
	                                        	if (log.getPlayerUUID().equals(uuid)) logsForUUID.add(log);
	                                        }

	                            			if (uuid.equals("")) uuid = iPAddressViewer.messages.getString("commands.basic.blankUUID");
	                                    	
	                                        Msg.msg(sender, iPAddressViewer.messages.getString("commands.player.check.playerFound.uuidPrefix") + uuid);
	                                        
	                                        // For the console, this UUID's addresses are joined
	                                        // into one line, alternating the white and gray colour
	                                        // codes so neighbouring entries stand apart.
	                                        // getFilteredAddress receives the sender, so the shown
	                                        // text can depend on who asks.
	                                        String addresses = "";
	                                        String alternatingColor = "&f";

	                                        for (LogItem addressLogItem : logsForUUID) {
	                                        	
	                                        	addresses += alternatingColor + addressLogItem.getFilteredAddress(sender) + "&8, ";
	                                        	
	                                        	if (alternatingColor.equals("&f")) {
	                                        		alternatingColor = "&7";
	                                        	} else {
	                                        		alternatingColor = "&f";
	                                        	}
	                                        }

	                                        if (addresses.length() >= 4) addresses = addresses.substring(0, addresses.length()-4);

	                                        Msg.msg(sender, "  " + addresses);
	                                    }
	                                }
	                        } else {
	
	                            Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.player.check.playerNotFound"));
	                        }
	                    } else {
	
	                        Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.player.syntax.check"));
	                    }
	                } else {
	                	
	                    Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.noAccess"));
	                }


		        } else if (args[1].length() >= 2 && args[1].substring(0, 2).compareToIgnoreCase("al") == 0) {
		        	
		        	// Alias handling is delegated to AliasCommand together with the index 2 and
		        	// the player-specific syntax message.
		        	AliasCommand.execute(sender, args, 2, iPAddressViewer.messages.getString("commands.player.syntax.alias"));
		
		        } else if (args[1].length() >= 2 && args[1].substring(0, 2).compareToIgnoreCase("li") == 0) {
		
		            if (sender.hasPermission("ipav.command.player.list")) {
		                // Each top-level key of loggedPlayers is one logged player name; the list
		                // is shown ten entries per page.
		                List<String> playerList = new ArrayList<String>(iPAddressViewer.loggedPlayers.getKeys(false));
		                // Ceiling division: 23 names give 23 / 10 = 2 full pages, plus one for the
		                // remaining 3, so 3 pages. An empty log gives 0 pages.
		                int totalPages = playerList.size() / 10;
		
		                if ((playerList.size() % 10) != 0) totalPages++;
		
		                int selectedPage = 1;
		
		                // A missing page argument means page 1. A non-numeric one throws from
		                // Integer.valueOf and is caught as page 1, and "0" leaves the default of
		                // 1.
		                try {
		
		                    if (args.length < 3) {
		                        selectedPage = 1;
		
		                    } else if (args.length >= 3 && Integer.valueOf(args[2]) != null && Integer.valueOf(args[2]) != 0) {
		                        selectedPage = Integer.valueOf(args[2]);
		                    }
		                } catch (Exception e) {
		
		                    selectedPage = 1;
		                }
		
		                // Clamps into range. Too high goes to the last page. Negative values, or
		                // the 0 produced by an empty list, end at 1, in which case the loop below
		                // prints nothing after the header.
		                if (selectedPage > totalPages) selectedPage = totalPages;
		                if (selectedPage < 1) selectedPage = 1;
		
		                Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.player.list.header").replace("{currentPage}", "" + selectedPage).replace("{totalPages}", "" + totalPages));
		
		
		                // Page p covers indices (p-1)*10 up to p*10-1, cut at the end of the list.
		                // On page 3 of 23 names that is indices 20 to 22, displayed as numbers 21
		                // to 23.
		                for (int i = (selectedPage - 1) * 10; i < selectedPage * 10 && i < playerList.size(); i++) {
		
		                    LogItem logItem = null;
		                    
		                    // The last element of the name's stored string list is taken as its
		                    // latest log line; if that lookup throws, the first element is tried
		                    // instead.
		                    try {
		                        logItem = new LogItem(iPAddressViewer.loggedPlayers.getStringList(playerList.get(i)).get(iPAddressViewer.loggedPlayers.getStringList(playerList.get(i)).size() - 1));
		
		                    } catch (Exception e) {
		                        logItem = new LogItem(iPAddressViewer.loggedPlayers.getStringList(playerList.get(i)).get(0));
		                    }
		
		
		                    // Players get a tellraw line whose hover text comes from the log
		                    // entry; other senders get the same formatted line as plain text. In
		                    // both cases the name is passed through unformatPlayerName.
		                    if (sender instanceof Player && logItem != null) {
		                        Msg.tellraw(sender.getName(), "", iPAddressViewer.messages.getString("commands.player.list.displayFormat").replace("{listNumber}", (i + 1) + "").replace("{playerName}", iPAddressViewer.unformatPlayerName(logItem.getPlayerName())), logItem.getHoverText(sender, null), "");
		                    } else {
		                        Msg.msg(sender, iPAddressViewer.messages.getString("commands.player.list.displayFormat").replace("{listNumber}", (i + 1) + "").replace("{playerName}", iPAddressViewer.unformatPlayerName(logItem.getPlayerName())));
		                    }
		
		                }
		            } else {
		
		                Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.noAccess"));
		            }


		        } else if (args[1].length() >= 2 && args[1].substring(0, 2).compareToIgnoreCase("se") == 0) {
		
		
		            if (sender.hasPermission("ipav.command.player.search")) {
		                if (args.length >= 3) {
		                    // Lowercased in place to match the lowercased keys compared against
		                    // below. This changes the caller's array, so the later header and
		                    // no-match messages show the lowercased text.
		                    args[2] = args[2].toLowerCase();
		                    // Filled by the async scan and read later by the server-thread task;
		                    // it is final so both anonymous Runnables can capture it.
		                    final List<String> playerSearchList = new ArrayList<String>();
		
		                    Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.player.search.searching"));
		
		                    // The scan over every logged name runs off the server thread. Every
		                    // message to the sender is scheduled back with runTask, so output
		                    // happens on the main thread.
		                    Bukkit.getScheduler().runTaskAsynchronously(iPAddressViewer.staticPlugin, new Runnable() {
		                        public void run() {
		
		                            List<String> playerList = new ArrayList<String>(iPAddressViewer.loggedPlayers.getKeys(false));
		
		                            for (int i = 0; i < playerList.size(); i++) {
		                                // Substring match: any logged name whose lowercase form
		                                // contains the normalised search text counts as a hit.
		                                if (playerList.get(i).toLowerCase().contains(iPAddressViewer.playerLogName(args[2]))) {
		                                    playerSearchList.add(playerList.get(i));
		                                }
		                            }
		
		                            if (playerSearchList != null && playerSearchList.size() > 0) {
		
		                                // Uses the same ceiling division and page clamping as
		                                // list, with the page number taken from args[3].
		                                // totalPages is at least 1 here because the result list is
		                                // non-empty.
		                                int totalPages = playerSearchList.size() / 10;
		
		                                if ((playerSearchList.size() % 10) != 0) totalPages++;
		
		                                int selectedPage = 1;
		
		                                try {
		                                    if (args.length < 4) {
		                                        selectedPage = 1;
		                                    } else if (args.length >= 4 && Integer.valueOf(args[3]) != null && Integer.valueOf(args[3]) != 0) {
		                                        selectedPage = Integer.valueOf(args[3]);
		                                    }
		                                } catch (Exception e) {
		                                    selectedPage = 1;
		                                }
		
		                                if (selectedPage > totalPages) selectedPage = totalPages;
		                                if (selectedPage < 1) selectedPage = 1;
		
		                                // Copied into finals so the inner Runnable can capture the
		                                // computed page values.
		                                final int currentPage = selectedPage;
		                                final int pageCount = totalPages;
		
		                                Bukkit.getScheduler().runTask(iPAddressViewer.staticPlugin, new Runnable() {
		                                    public void run() {
		
		                                        Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.player.search.header").replace("{currentPage}", currentPage + "").replace("{totalPages}", pageCount + "").replace("{searchText}", args[2]));
		
		                                        for (int i = (currentPage - 1) * 10; i < currentPage * 10 && i < playerSearchList.size(); i++) {
		
		                                            LogItem logItem = null;
		
		
		                                            try {
		                                                logItem = new LogItem(iPAddressViewer.loggedPlayers.getStringList(playerSearchList.get(i)).get(iPAddressViewer.loggedPlayers.getStringList(playerSearchList.get(i)).size() - 1));
		                                            } catch (Exception e) {
		                                                logItem = new LogItem(iPAddressViewer.loggedPlayers.getStringList(playerSearchList.get(i)).get(0));
		                                            }
		
		
		                                            // Unlike list, the displayed name here comes from
		                                            // the matched log key rather than from the log
		                                            // entry.
		                                            if (sender instanceof Player && logItem != null) {
		                                                Msg.tellraw(sender.getName(), "", iPAddressViewer.messages.getString("commands.player.search.displayFormat").replace("{listNumber}", (i + 1) + "").replace("{playerName}", iPAddressViewer.unformatPlayerName(playerSearchList.get(i))), logItem.getHoverText(sender, null), "");
		                                            } else {
		                                                Msg.msg(sender, iPAddressViewer.messages.getString("commands.player.search.displayFormat").replace("{listNumber}", (i + 1) + "").replace("{playerName}", iPAddressViewer.unformatPlayerName(playerSearchList.get(i))));
		                                            }
		                                        }
		                                    }
		                                });
		                            } else {
		
		                                // An empty result still reports back on the server thread,
		                                // quoting the search text.
		                                Bukkit.getScheduler().runTask(iPAddressViewer.staticPlugin, new Runnable() {
		                                    public void run() {
		
		                                        Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.player.search.noMatch").replace("{searchText}", args[2]));
		                                    }
		                                });
		
		                            }
		                        }
		                    });
		
		                } else {
		
		                    Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.player.syntax.search"));
		                }
		            } else {
		
		                Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.noAccess"));
		            }


		        } else if (args[1].toLowerCase().startsWith("uu") || args[1].toLowerCase().startsWith("id")) {
		        	
		            if (sender.hasPermission("ipav.command.player.uuids")) {
		
		                if (args.length >= 3) {
		                	
		                    if (iPAddressViewer.isLoggedPlayerName(iPAddressViewer.playerLogName(args[2]))) {
		                    	
		                        // Reduces the logs to one entry per UUID. Walking backward keeps
		                        // the last entry of each UUID in list order and drops the earlier
		                        // ones. Removing at i only shifts elements already visited, so the
		                        // index stays valid. For UUIDs A,B,A, the entry at index 0 is
		                        // removed, leaving B,A.
		                        List<LogItem> logs = iPAddressViewer.getLogsOfPlayerName(args[2]);
		                        List<String> usedUUIDs = new ArrayList<String>();
		


		                            for (int i = logs.size() - 1; i >= 0; i--) {
		                                if (usedUUIDs.contains(logs.get(i).getPlayerUUID())) {
		                                    logs.remove(i);
		                                } else {
		                                    usedUUIDs.add(logs.get(i).getPlayerUUID());
		                                }
		                            }
		

		                            // Console senders get every UUID on one line after the header,
		                            // and the method returns here; players fall through to the
		                            // hover display.
		                            if (!(sender instanceof Player)) {
		                                String uuids = "";
		                                String alternatingColor = "&f";

		                                for (LogItem logItem : logs) {

		                                	String uuid = logItem.getPlayerUUID();
		                                	
		                        			if (uuid.equals("")) uuid = iPAddressViewer.messages.getString("commands.basic.blankUUID");
		                        			
		                                    // Each entry ends with the four-character "&8, ",
		                                    // which the trim below removes from the last one. A
		                                    // blank UUID is shown with the configured blank-UUID
		                                    // text.
		                                    uuids += "&v  " + alternatingColor + uuid + "&8, ";
		                                	
		                                	if (alternatingColor.equals("&f")) {
		                                		alternatingColor = "&7";
		                                	} else {
		                                		alternatingColor = "&f";
		                                	}
		                                }
		                                

		
		                                if (uuids.length() >= 4) uuids = uuids.substring(0, uuids.length() - 4);

		                                Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + args[2] + iPAddressViewer.messages.getString("commands.player.uuids.playerFound.header") + uuids);
		
		                                return;
		                            }
		
		                            iPAddressViewer.displayMultiHoverTellrawData((Player) sender, logs, 3);
		                    } else {
		
		                        Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.player.uuids.playerNotFound"));
		                    }
		                } else {
		
		                    Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.player.syntax.uuids"));
		                }
		            } else {
		
		                Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.noAccess"));
		            }
		        }

        	} else {
		
		        // Help listing, shown when the second argument is missing or matches none of the
		        // actions.
		        Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.player.help.header"));
		        Msg.msg(sender, iPAddressViewer.messages.getString("commands.player.help.basic"));
		        Msg.msg(sender, iPAddressViewer.messages.getString("commands.player.help.check"));
		        Msg.msg(sender, iPAddressViewer.messages.getString("commands.player.help.alias"));
		        Msg.msg(sender, iPAddressViewer.messages.getString("commands.player.help.list"));
		        Msg.msg(sender, iPAddressViewer.messages.getString("commands.player.help.search"));
		        Msg.msg(sender, iPAddressViewer.messages.getString("commands.player.help.uuids"));
        	}

        	
        }
    }
}
