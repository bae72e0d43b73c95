/*
 * Answers the plugin's admin subcommands, one method per subcommand, each returning 0 when args[0]
 * is not its command and 1 once it has replied, whether with output or with the no-access message.
 * All text comes from the shared messages configuration and goes out through Msg.msg. seerList
 * reads the four seer lists to show who is watching. list copies the online players, sorts them by
 * IPv4 octets and then port, and prints them. colors and perms print fixed tables, and reload
 * restarts the plugin through onDisable and onEnable.
 */
package net.torlenix.uso.iPAddressViewer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class iPAddressViewer extends JavaPlugin {

	//Variables
	static YamlConfiguration messages;

	//Lists
	private static List<Player> playersThatCanSeeIP = new ArrayList<Player>();
	/**
	 * Unlike the static IP list, these three belong to the instance; seerListCommand reads all
	 * four, and listCommand checks the ports list to decide whether a player sender sees port
	 * numbers.
	 */
	private List<Player> playersThatCanSeeAlias = new ArrayList<Player>();
	private List<Player> playersThatCanSeePorts = new ArrayList<Player>();
	private List<Player> playersThatCanSeeBlocks = new ArrayList<Player>();

	//Commands
	private short seerListCommand (CommandSender sender, String[] args) {
		// Matches only the whole word seerList or sl in any case, where the other commands accept
		// any word starting with their two-letter prefix.
		if (args.length >= 1 && (args[0].compareToIgnoreCase("seerList") == 0 || args[0].compareToIgnoreCase("sl") == 0)) {
			if (sender.hasPermission("ipav.command.seerList")) {
				// Each counter records how many entries of its list were hidden from this sender,
				// so the final check can tell whether anything was printed.
				short ipSeerExemptCount = 0;
				short aliasSeerExemptCount = 0;
				short portSeerExemptCount = 0;
				short otherBlockSeerExemptCount = 0;
				Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.seerList.header"));
				for (int i = 0; i < playersThatCanSeeIP.size(); i++) {
					// A sender with the bypass node sees every entry, offline ones included;
					// otherwise an entry is shown only if that player is online and lacks the
					// seerList exempt node.
					if (sender.hasPermission("ipav.bypass.seerListExempt") || (playersThatCanSeeIP.get(i).isOnline() && !playersThatCanSeeIP.get(i).hasPermission("ipav.exempt.seerList"))) {
						Msg.msg(sender, messages.getString("commands.seerList.namePrefixIP") + playersThatCanSeeIP.get(i).getName());
					} else
						ipSeerExemptCount++;
				}
				for (int i = 0; i < playersThatCanSeeAlias.size(); i++) {
					if (sender.hasPermission("ipav.bypass.seerListExempt") || (playersThatCanSeeAlias.get(i).isOnline() && !playersThatCanSeeAlias.get(i).hasPermission("ipav.exempt.seerList"))) {
						Msg.msg(sender, messages.getString("commands.seerList.namePrefixAlias") + playersThatCanSeeAlias.get(i).getName());
					} else
						aliasSeerExemptCount++;
				}
				for (int i = 0; i < playersThatCanSeePorts.size(); i++) {
					if (sender.hasPermission("ipav.bypass.seerListExempt") || (playersThatCanSeePorts.get(i).isOnline() && !playersThatCanSeePorts.get(i).hasPermission("ipav.exempt.seerList"))) {
						Msg.msg(sender, messages.getString("commands.seerList.namePrefixPorts") + playersThatCanSeePorts.get(i).getName());
					} else
						portSeerExemptCount++;
				}
				for (int i = 0; i < playersThatCanSeeBlocks.size(); i++) {
					if (sender.hasPermission("ipav.bypass.seerListExempt") || (playersThatCanSeeBlocks.get(i).isOnline() && !playersThatCanSeeBlocks.get(i).hasPermission("ipav.exempt.seerList"))) {
						Msg.msg(sender, messages.getString("commands.seerList.namePrefixOtherBlocks") + playersThatCanSeeBlocks.get(i).getName());
					} else
						otherBlockSeerExemptCount++;
				}
				// Without bypass, nobodySeeing appears when every list had all its entries hidden,
				// e.g. an IP list of 2 offline players gives 2 - 2 = 0; with bypass nothing is
				// hidden, so it appears only when all four lists are empty.
				if ((playersThatCanSeeIP.size() - ipSeerExemptCount <= 0 && playersThatCanSeeAlias.size() - aliasSeerExemptCount <= 0 && playersThatCanSeePorts.size() - portSeerExemptCount <= 0 && playersThatCanSeeBlocks.size() - otherBlockSeerExemptCount <= 0 && !sender.hasPermission("ipav.bypass.seerListExempt")) || (sender.hasPermission("ipav.bypass.seerListExempt") && playersThatCanSeeIP.size() == 0 && playersThatCanSeeAlias.size() == 0 && playersThatCanSeePorts.size() == 0 && playersThatCanSeeBlocks.size() == 0))
					Msg.msg(sender, messages.getString("commands.seerList.nobodySeeing"));
				// Returns 1 whether or not anything was listed, marking the command as handled.
				return 1;
			}
			Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.noAccess"));
			return 1;
		}
		// Zero means args[0] was not this command and nothing was sent.
		return 0;
	}

	private short listCommand (CommandSender sender, String[] args) {
		// Only the first two letters are compared, so list, li and lightning all select this
		// command; the length check keeps substring from throwing on a one-letter word.
		if (args.length >= 1 && args[0].length() >= 2 && args[0].substring(0, 2).compareToIgnoreCase("li") == 0) {
			if (sender.hasPermission("ipav.command.list")) {
				Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.list.header"));
				List<Player> playerList = new ArrayList<Player>();
				List<Player> sortedPlayerList = new ArrayList<Player>();
				// Copying into a list gives stable indexes that the address table below and the
				// matching loop both rely on.
				for (Player p : Bukkit.getOnlinePlayers()) {
					playerList.add(p);
				}
				// One row per player: columns 0 to 3 hold the four address bytes and column 4 the
				// port, so rows can be sorted without touching the players.
				int addresses[][] = new int[playerList.size()][5];
				for (int i = 0; i < playerList.size(); i++) {
					// Java bytes are signed, so masking with 0xFF turns, for example, -64 into
					// 192, letting octets compare as 0 to 255.
					addresses[i][0] = playerList.get(i).getAddress().getAddress().getAddress()[0] & 0xFF;
					addresses[i][1] = playerList.get(i).getAddress().getAddress().getAddress()[1] & 0xFF;
					addresses[i][2] = playerList.get(i).getAddress().getAddress().getAddress()[2] & 0xFF;
					addresses[i][3] = playerList.get(i).getAddress().getAddress().getAddress()[3] & 0xFF;
					addresses[i][4] = playerList.get(i).getAddress().getPort();
				}
				// The array allocated here is replaced by the first swap, since the holder only
				// ever carries a row reference.
				int positionSwitchHolder[] = new int[5];
				// Bubble sort: as many passes as there are players, each comparing neighbouring
				// rows and swapping when the left one is larger.
				for (int loop = 0; loop < Bukkit.getOnlinePlayers().size(); loop++) {
					for (int i = 0; i < Bukkit.getOnlinePlayers().size() - 1; i++) {
						//Switch out values with previous values (bubble sort)
						if (addresses[i][0] > addresses[i + 1][0]) {
							// Swapping row references moves all five columns together, so an octet
							// never drifts away from its port.
							positionSwitchHolder = addresses[i];
							addresses[i] = addresses[i + 1];
							addresses[i + 1] = positionSwitchHolder;
						} else if (addresses[i][0] == addresses[i + 1][0]) {
							if (addresses[i][1] > addresses[i + 1][1]) {
								positionSwitchHolder = addresses[i];
								addresses[i] = addresses[i + 1];
								addresses[i + 1] = positionSwitchHolder;
							} else if (addresses[i][1] == addresses[i + 1][1]) {
								if (addresses[i][2] > addresses[i + 1][2]) {
									positionSwitchHolder = addresses[i];
									addresses[i] = addresses[i + 1];
									addresses[i + 1] = positionSwitchHolder;
								} else if (addresses[i][2] == addresses[i + 1][2]) {
									if (addresses[i][3] > addresses[i + 1][3]) {
										positionSwitchHolder = addresses[i];
										addresses[i] = addresses[i + 1];
										addresses[i + 1] = positionSwitchHolder;
									} else if (addresses[i][3] == addresses[i + 1][3]) {
										if (addresses[i][4] > addresses[i + 1][4]) {
											positionSwitchHolder = addresses[i];
											addresses[i] = addresses[i + 1];
											addresses[i + 1] = positionSwitchHolder;
										}
									}
								}
							}
						}
					}
				}
				// Maps each sorted row back to its player by rebuilding an address:port string and
				// comparing it with the player's own, so sortedPlayerList takes the sorted order;
				// a player is added for every row whose string equals theirs.
				for (int i = 0; i < addresses.length; i++) {
					for (int j = 0; j < playerList.size(); j++) {
						String playerAddress = addressToString(playerList.get(j).getAddress().getAddress()) + ":" + playerList.get(j).getAddress().getPort();
						String sortedAddress = addresses[i][0] + "." + addresses[i][1] + "." + addresses[i][2] + "." + addresses[i][3] + ":" + addresses[i][4];
						if (playerAddress.equals(sortedAddress)) {
							// Players holding the ipList exempt node are left out unless the
							// sender has the matching bypass node.
							if (sender.hasPermission("ipav.bypass.ipListExempt") || (!playerList.get(j).hasPermission("ipav.exempt.ipList")))
								sortedPlayerList.add(playerList.get(j));
						}
					}
				}
				//End sort, memory cleanup and outputting sorted list
				playerList = null;
				// Dropping these references lets the unsorted list and the address table be
				// collected before output starts.
				addresses = null;
				// Also true when all online players were exempt, which then shows noneOnline too.
				if (sortedPlayerList.size() != 0) {
					String name, colorString;
					for (Player pl : sortedPlayerList) {
						name = pl.getName();
						colorString = getAddressColor(pl, pl.getAddress().getAddress());
						// The console always sees ports; a player sender sees them only while in
						// playersThatCanSeePorts, and any other sender type gets the line without
						// the port.
						if (sender instanceof ConsoleCommandSender || (sender instanceof Player && playersThatCanSeePorts.contains(sender)))
							Msg.msg(sender, "  " + colorString + filterAddress(pl.getAddress().getAddress()) + ":" + pl.getAddress().getPort() + messages.getString("commands.list.center") + colorString + name);
						else
							Msg.msg(sender, "  " + colorString + filterAddress(pl.getAddress().getAddress()) + messages.getString("commands.list.center") + colorString + name);
					}
				} else
					Msg.msg(sender, messages.getString("commands.list.noneOnline"));
				// Handled whether or not any player was printed.
				return 1;
			} else
				Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.noAccess"));
			// Reached after the no-access message, so a denied sender still counts as handled.
			return 1;
		} else
			return 0;
	}

	private short colorsCommand (CommandSender sender, String[] args) {
		// Same two-letter prefix rule as list, here with co.
		if (args.length >= 1 && args[0].length() >= 2 && args[0].substring(0, 2).compareToIgnoreCase("co") == 0) {
			if (sender.hasPermission("ipav.command.colors")) {
				Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.colors.header"));
				// Each line writes a colour code taken from colors.* followed by its description
				// from commands.colors.*, so every description appears in the colour it explains.
				Msg.msg(sender, messages.getString("colors.regular") + messages.getString("commands.colors.regular"));
				Msg.msg(sender, messages.getString("colors.aLittleSimilar") + messages.getString("commands.colors.aLittleSimilar"));
				Msg.msg(sender, messages.getString("colors.moreSimilar") + messages.getString("commands.colors.moreSimilar"));
				Msg.msg(sender, messages.getString("colors.verySimilar") + messages.getString("commands.colors.verySimilar"));
				Msg.msg(sender, messages.getString("colors.same") + messages.getString("commands.colors.same"));
				Msg.msg(sender, messages.getString("colors.blacklisted") + messages.getString("commands.colors.blacklisted"));
				Msg.msg(sender, messages.getString("colors.blacklistedException") + messages.getString("commands.colors.blacklistedException"));
				Msg.msg(sender, messages.getString("colors.whitelisted") + messages.getString("commands.colors.whitelisted"));
				Msg.msg(sender, messages.getString("colors.restricted") + messages.getString("commands.colors.restricted"));
				Msg.msg(sender, messages.getString("colors.restrictedDeny") + messages.getString("commands.colors.restrictedDeny"));
			} else
				Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.noAccess"));
			// One return covers both the listing and the denial.
			return 1;
		}
		return 0;
	}

	private short permsCommand (CommandSender sender, String[] args) {
		// Prefix rule again, with pe.
		if (args.length >= 1 && args[0].length() >= 2 && args[0].substring(0, 2).compareToIgnoreCase("pe") == 0) {
			if (sender.hasPermission("ipav.command.perms")) {
				Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.perms.header"));
				Msg.msg(sender, messages.getString("commands.perms.link"));
				// The node tree is fixed text, and the leading spaces show nesting: each extra two
				// spaces puts a node under the wildcard above it.
				Msg.msg(sender, "  " + messages.getString("commands.perms.nodePrefix") + "ipav.*");

				Msg.msg(sender, "    " + messages.getString("commands.perms.nodePrefix") + "ipav.command.*");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.command");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.command.toggleSee.*");
				Msg.msg(sender, "        " + messages.getString("commands.perms.nodePrefix") + "ipav.command.toggleSee.ips");
				Msg.msg(sender, "        " + messages.getString("commands.perms.nodePrefix") + "ipav.command.toggleSee.aliases");
				Msg.msg(sender, "        " + messages.getString("commands.perms.nodePrefix") + "ipav.command.toggleSee.ports");
				Msg.msg(sender, "        " + messages.getString("commands.perms.nodePrefix") + "ipav.command.toggleSee.otherBlocks");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.command.seerList");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.command.list");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.command.colors");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.command.player.*");
				Msg.msg(sender, "        " + messages.getString("commands.perms.nodePrefix") + "ipav.command.player.check");
				Msg.msg(sender, "        " + messages.getString("commands.perms.nodePrefix") + "ipav.command.player.alias");
				Msg.msg(sender, "        " + messages.getString("commands.perms.nodePrefix") + "ipav.command.player.list");
				Msg.msg(sender, "        " + messages.getString("commands.perms.nodePrefix") + "ipav.command.player.search");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.command.ip.*");
				Msg.msg(sender, "        " + messages.getString("commands.perms.nodePrefix") + "ipav.command.ip.check");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.command.unlink");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.command.perms");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.command.versionCheck");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.command.setJoinMessage");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.command.setQuitMessage");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.command.setKickMessage");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.command.joinDate.*");
				Msg.msg(sender, "        " + messages.getString("commands.perms.nodePrefix") + "ipav.command.joinDate");
				Msg.msg(sender, "        " + messages.getString("commands.perms.nodePrefix") + "ipav.command.joinDate.others");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.command.reload");

				// Exempt nodes hide their holder from other players' views, as the ipList and
				// seerList checks above do.
				Msg.msg(sender, "    " + messages.getString("commands.perms.nodePrefix") + "ipav.exempt.*");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.exempt.connections");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.exempt.aliases");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.exempt.ipList");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.exempt.seerList");

				// Bypass nodes cancel the matching exempt nodes for the sender who holds them.
				Msg.msg(sender, "    " + messages.getString("commands.perms.nodePrefix") + "ipav.bypass.*");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.bypass.ipListExempt");
				Msg.msg(sender, "      " + messages.getString("commands.perms.nodePrefix") + "ipav.bypass.seerListExempt");

				Msg.msg(sender, "    " + messages.getString("commands.perms.nodePrefix") + "ipav.seeUpdates");
			} else
				Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.noAccess"));
			return 1;
		}
		return 0;
	}

	private short reloadCommand (CommandSender sender, String[] args) {
		// Needs exactly one argument, so reload followed by anything else returns 0 here.
		if (args.length == 1 && args[0].compareToIgnoreCase("reload") == 0) {
			if (sender.hasPermission("ipav.command.reload")) {
				// onDisable runs first so the plugin shuts down before onEnable starts it again on
				// this same instance.
				this.onDisable();
				this.onEnable();
				// The confirmation is read after the restart, so it comes from whatever messages
				// holds then.
				Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.reload"));
			} else
				Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.noAccess"));
			return 1;
		} else
			return 0;
	}
}
