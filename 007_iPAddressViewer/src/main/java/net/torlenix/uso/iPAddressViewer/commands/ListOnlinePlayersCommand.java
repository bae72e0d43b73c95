/*
 * Handles the online-players command: after a permission check, it collects every online player,
 * converts each base address to a number with addressToLong, sorts those numbers and rebuilds the
 * player list in that order. Players holding the exempt permission are dropped unless the sender
 * has the bypass permission. Each remaining player is printed as a coloured address and name line.
 * When the sender is a player, the line also carries a hover built from the player's last log
 * item; otherwise it is plain text.
 */
package net.torlenix.uso.iPAddressViewer.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.torlenix.uso.iPAddressViewer.LogItem;
import net.torlenix.uso.iPAddressViewer.Msg;
import net.torlenix.uso.iPAddressViewer.iPAddressViewer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Lists online players ordered by numeric IPv4 address; other addresses come first.
 */
public class ListOnlinePlayersCommand {
    public static void execute(CommandSender sender, String[] args) {
        // IPAV ONLINE
        if (sender.hasPermission("ipav.command.online")) {
            // Copied into a mutable list because the matching pass below removes entries from it.
            List<Player> unSortedPlayerList = new ArrayList<>(Bukkit.getOnlinePlayers());
            List<Long> preSortedAddressList = new ArrayList<>();
            for (Player p : unSortedPlayerList) {
                preSortedAddressList.add(addressToLong(iPAddressViewer.grabBaseIP(p.getAddress())));
            }

            // The boxed Long values are unboxed into a primitive array so Arrays.sort orders them
            // numerically; unparseable addresses hold -1 and so sort first.
            Object[] addressObjectList = preSortedAddressList.toArray();
            long[] addressList = new long[addressObjectList.length];
            for (int i = 0; i < addressObjectList.length; ++i) {
                addressList[i] = (long) addressObjectList[i];
            }
            Arrays.sort(addressList);
            List<Player> sortedPlayerList = new ArrayList<>();
            for (long address : addressList) {
                // Takes the first remaining player whose address equals this key and removes them,
                // so several players sharing one address each fill a distinct slot.
                for (int j = 0; j < unSortedPlayerList.size(); ++j) {
                    if (addressToLong(iPAddressViewer.grabBaseIP(unSortedPlayerList.get(j).getAddress().getAddress())) == address) {
                        sortedPlayerList.add(unSortedPlayerList.get(j));
                        unSortedPlayerList.remove(j);
                        break;
                    }
                }
            }
            preSortedAddressList = null;
            unSortedPlayerList = null;
            addressObjectList = null;
            addressList = null;
            if (!sender.hasPermission("ipav.bypass.onlineListExempt")) {
                for (int i = 0; i < sortedPlayerList.size(); ++i) {
                    if (sortedPlayerList.get(i).hasPermission("ipav.exempt.onlineList")) {
                        // Stepping i back after the removal keeps the next element, which shifted
                        // into slot i, from being skipped.
                        sortedPlayerList.remove(i);
                        --i;
                    }
                }
            }
            Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.online.header"));
            if (sortedPlayerList.size() != 0) {
                for (Player pl : sortedPlayerList) {
                    LogItem logItem = iPAddressViewer.getLastLogItem(pl.getName(), pl.getUniqueId().toString(), iPAddressViewer.grabBaseIP(pl.getAddress()));
                    String colorString = iPAddressViewer.getAddressColor(pl, pl.getAddress().getAddress());
                    String tellRawHover = logItem.getHoverText(sender, colorString);
                    // Only players can receive tellraw output with hover text; other senders, such
                    // as the console, get the same line without it.
                    if (sender instanceof Player) {
                        Msg.tellraw((Player) sender, "  ", colorString + iPAddressViewer.filterAddress(pl.getAddress().getAddress(), sender) + iPAddressViewer.messages.getString("commands.online.center") + colorString + pl.getName(), tellRawHover, "");
                    } else {
                        Msg.msg(sender, "  " + colorString + iPAddressViewer.filterAddress(pl.getAddress().getAddress(), sender) + iPAddressViewer.messages.getString("commands.online.center") + colorString + pl.getName());
                    }
                }
            } else {
                Msg.msg(sender, iPAddressViewer.messages.getString("commands.online.noneOnline"));
            }
        } else {
            Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.noAccess"));
        }
    }

    static long addressToLong(String address) {
        // Anything that is not four dot-separated groups of one to three digits, such as an IPv6
        // address, yields -1.
        if (!address.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return -1;
        int[] array = new int[4];

        String[] split = address.split("\\.");
        array[0] = Integer.valueOf(split[0]);
        array[1] = Integer.valueOf(split[1]);
        array[2] = Integer.valueOf(split[2]);
        array[3] = Integer.valueOf(split[3]);

        return array[0]*256L*256*256 + array[1]*256*256 + array[2]*256 + array[3];
    }
}
