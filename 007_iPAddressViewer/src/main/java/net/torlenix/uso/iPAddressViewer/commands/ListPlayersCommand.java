/*
 * Handles the list command: online players are ordered by the numeric value of their IPv4 address,
 * and players holding the list exemption are dropped unless the sender can bypass it. Each
 * remaining player is printed as a colored address and name line. For player senders that line
 * carries a hover built from the player's latest log entry, previous entry and known aliases,
 * while console senders get the line alone. addressToLong supplies the sort key and is used both
 * to build the keys and to match players back to them.
 */
package net.torlenix.uso.iPAddressViewer.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.torlenix.uso.iPAddressViewer.LogItem;
import net.torlenix.uso.iPAddressViewer.Msg;
import net.torlenix.uso.iPAddressViewer.iPAddressViewer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ListPlayersCommand {
	
	/**
	 * Requires ipav.command.list; without it only the no-access message is sent.
	 */
	public static void execute(CommandSender sender, String[] args) {
		if(sender.hasPermission("ipav.command.list")) {
			List<Player> unSortedPlayerList = new ArrayList<>(Bukkit.getOnlinePlayers());
			List<Long> preSortedAddressList = new ArrayList<>();
			for(Player p : unSortedPlayerList) {
				preSortedAddressList.add(addressToLong(iPAddressViewer.grabBaseIP(p.getAddress())));
			}
			// The boxed keys are copied into a primitive long array so Arrays.sort orders them
			// numerically.
			Object[] addressObjectList = preSortedAddressList.toArray();
			long[] addressList = new long[addressObjectList.length];
			for(int i = 0; i < addressObjectList.length; i++) {
				addressList[i] = (long)addressObjectList[i];
			}
			Arrays.sort(addressList);
			List<Player> sortedPlayerList = new ArrayList<>();
			// Each sorted key takes the first still-unplaced player whose address converts to that
			// key, and that player is removed from the source list. This lets players sharing one
			// address fill successive equal keys instead of the same player being listed twice. A
			// player is placed only when the key built through addressToString equals a sorted
			// key.
			for(long sortedAddress : addressList) {
				for(int i = 0; i < unSortedPlayerList.size(); i++) {
					if(addressToLong(iPAddressViewer.addressToString(unSortedPlayerList.get(i).getAddress().getAddress())) == sortedAddress) {
						sortedPlayerList.add(unSortedPlayerList.get(i));
						unSortedPlayerList.remove(i);
						break;
					}
				}
			}
			preSortedAddressList = null;
			unSortedPlayerList = null;
			addressObjectList = null;
			addressList = null;
			if(!sender.hasPermission("ipav.bypass.ipListExempt")) {
				// Decrementing i after a removal keeps the element that shifted into slot i from
				// being skipped.
				for(int i = 0; i < sortedPlayerList.size(); i++) {
					if(sortedPlayerList.get(i).hasPermission("ipav.exempt.ipList")) {
						sortedPlayerList.remove(i);
						i--;
					}
				}
			}
			Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.list.header"));
			if(sortedPlayerList.size() != 0) {
				long currentTime = new Date().getTime();
				for(Player pl : sortedPlayerList) {
					LogItem logItem = iPAddressViewer.getLastLogItem(pl.getName(), pl.getUniqueId().toString(), iPAddressViewer.grabBaseIP(pl.getAddress()));
					LogItem previousLogItem = iPAddressViewer.getPreviousLogItem(pl);
					String colorString = iPAddressViewer.getAddressColor(pl, pl.getAddress().getAddress());
					String tellRawHover = colorString + pl.getName() + 
							"&v&8UUID: &7" + logItem.getPlayerUUID() + 
							"&v&8Address: &7" +logItem.getFilteredAddress() + (sender.hasPermission("ipav.view.ports") ? ("   &8Port:&7 " + pl.getAddress().getPort()) : ""); 
					// The online-for line is added only while the elapsed whole minutes stay under
					// 100000; for example, 90 minutes online is 5400000 ms, which is 90 minutes
					// and passes the check.
					if(((currentTime - logItem.getLoginTime()) / 1000 / 60) < 100000) {
						tellRawHover += "&v&8Online For: &7" + Msg.longToDuration(currentTime - logItem.getLoginTime(), "{d} days ", "{h} hours ", "{m} minutes ", "{s} seconds ", "", "0 seconds");
					}
					if(logItem.hasLocation()) tellRawHover += "&v&8Location: &7" + logItem.getCity() + "&8, &7" + logItem.getState() + "&8, &7" + logItem.getCountry();
					
					if(previousLogItem != null) {
						tellRawHover += "&v&8----------------------------------------";
						tellRawHover += "&v&8Last Login: &7" + Msg.longToDuration(currentTime - previousLogItem.getLoginTime(), "{d} days ", "{h} hours ", "{m} minutes ", "{s} seconds ", "", "0 seconds") + " ago"
								+ "&v&8Last Address: &7" + previousLogItem.getFilteredAddress();
						if(previousLogItem.hasLocation()) tellRawHover += "&v&8Last Location: &7" + previousLogItem.getCity() + "&8, &7" + previousLogItem.getState() + "&8, &7" + previousLogItem.getCountry();
					}
					List<LogItem> aliases = iPAddressViewer.getUniquePlayerNames(iPAddressViewer.getAllAliases(logItem.getLogPlayerName()));
					if(aliases.size() > 0) {
						tellRawHover += "&v&8----------------------------------------";
						String aliasString = "&v&8Aliases: ";
						String alternatingColor = "&7";
						// Names alternate between &7 and &f so that neighbouring aliases stand
						// apart.
						for(LogItem li : aliases) {
							aliasString += alternatingColor + li.getPlayerName() + "&8, ";
							if(alternatingColor.equals("&7")) {
								alternatingColor = "&f";
							} else {
								alternatingColor = "&7";
							}
							
							// wrap the hover line once it gets long
							String[] splitArray = aliasString.split("&v");
							// Only the text after the last &v is measured, so each wrapped line
							// restarts the 50-character count.
							if(splitArray[splitArray.length - 1].length() >= 50) {
								aliasString += "&v";
							}
						}
						// Drops the four-character "&8, " separator left after the last name.
						aliasString = aliasString.substring(0, aliasString.length() - 4);
						tellRawHover += aliasString;
					}

					// Only players can receive the tellraw hover; other senders get the same line
					// as plain text.
					if(sender instanceof Player) {
						Msg.tellraw((Player)sender, "  ", colorString + iPAddressViewer.filterAddress(pl.getAddress().getAddress()) + iPAddressViewer.messages.getString("commands.list.center") + colorString + pl.getName(), tellRawHover, "");
				    
					} else {
						Msg.msg(sender, "  " + colorString + iPAddressViewer.filterAddress(pl.getAddress().getAddress()) + iPAddressViewer.messages.getString("commands.list.center") + colorString + pl.getName());
				    				
					}
				}
			} else {
				Msg.msg(sender, iPAddressViewer.messages.getString("commands.list.noneOnline"));
			}
		} else {
			Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.noAccess"));
		}
	}
	static long addressToLong(String address) {
		// Any text not shaped as a dotted quad, such as an IPv6 address, yields -1, so those
		// players sort ahead of every IPv4 key.
		if (!address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return -1;
		int[] array = new int[4];
		array[0] = Integer.valueOf(address.split("\\.")[0]);
		array[1] = Integer.valueOf(address.split("\\.")[1]);
		array[2] = Integer.valueOf(address.split("\\.")[2]);
		array[3] = Integer.valueOf(address.split("\\.")[3]);
		return ((long)array[0] * 256 * 256 * 256) + (array[1] * 256 * 256) + (array[2] * 256) + array[3];
	}
}
