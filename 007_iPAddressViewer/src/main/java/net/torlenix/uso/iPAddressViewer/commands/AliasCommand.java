package net.torlenix.uso.iPAddressViewer.commands;

import net.torlenix.uso.iPAddressViewer.LogItem;
import net.torlenix.uso.iPAddressViewer.Msg;
import net.torlenix.uso.iPAddressViewer.iPAddressViewer;

import org.bukkit.command.CommandSender;

/**
 * Lists, for each address logged for a player, every distinct name seen on that address. The
 * player name is read at args[nameIndex]; the syntax message is the caller's.
 */
public class AliasCommand {

	public static void execute(CommandSender sender, String[] args, int nameIndex, String syntaxMessage) {
		if (sender.hasPermission("ipav.command.player.alias")) {
			if (args.length > nameIndex) {
				// The lookup uses playerLogName, but the header echoes the name exactly as typed.
				if (iPAddressViewer.isLoggedPlayerName(iPAddressViewer.playerLogName(args[nameIndex]))) {
					Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + args[nameIndex] + iPAddressViewer.messages.getString("commands.player.alias.header"));
					// One block is printed per address logged for this player, listing every
					// distinct name seen on that address.
					for (LogItem playerLogItem : iPAddressViewer.getLogsOfPlayerName(iPAddressViewer.playerLogName(args[nameIndex]))) {
						Msg.msg(sender, iPAddressViewer.messages.getString("commands.ip.check.addressFound.ipPrefix") + playerLogItem.getFilteredAddress(sender));

						String aliases = "";
						// Names alternate between white and gray so that neighbouring names stay
						// distinguishable.
						String alternatingColor = "&f";
						for (LogItem addressLogItem : iPAddressViewer.getUniquePlayerNames(iPAddressViewer.getLogsOfAddress(playerLogItem.getAddress()))) {
							aliases += alternatingColor + addressLogItem.getPlayerName() + "&8, ";
							if (alternatingColor.equals("&f")) {
								alternatingColor = "&7";
							} else {
								alternatingColor = "&f";
							}
						}
						// Strips the trailing four-character "&8, " separator.
						if (aliases.length() >= 4) aliases = aliases.substring(0, (aliases.length() - 4));
						Msg.msg(sender, " " + aliases);
					}
				} else {
					Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.player.check.playerNotFound"));
				}
			} else {
				Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + syntaxMessage);
			}
		} else {
			Msg.msg(sender, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("commands.noAccess"));
		}
	}
}
