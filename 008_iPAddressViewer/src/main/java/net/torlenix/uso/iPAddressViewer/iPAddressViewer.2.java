/*
 * Main plugin class: it keeps a shared table of user-facing message texts, merges defaults into
 * that table and answers three groups of chat and console commands. loadMessagesYML reads
 * messages.yml, adds any missing keys with built-in defaults and writes the result back. The
 * result goes into the static messages field, which every reply in onCommand and the shutdown
 * notice in onDisable read. For that reason it must run before either of them, or the getString
 * calls dereference a null field. onCommand sends /ipav, /ip and /av to a chain of sub-command
 * handlers, answers /alias inline with a per-address list of linked names, and answers the
 * join-date commands from the server's player records.
 */
package net.torlenix.uso.iPAddressViewer;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The class is final, and Bukkit creates the single instance when it loads the plugin, so all
 * state lives on that one object plus the static message table.
 */
public final class iPAddressViewer extends JavaPlugin {
	/**
	 * Holds a reference to this same instance, used as the key when unregistering event handlers
	 * on shutdown.
	 */
	private final JavaPlugin plugin = this;
	
	/**
	 * The static message table shared by every lookup in this class; it stays null until
	 * loadMessagesYML assigns it.
	 */
	static YamlConfiguration messages;
	/**
	 * In the code shown, both last-player fields are only ever set to null, at the start of each
	 * /ipav, /ip or /av command.
	 */
	private Player lastPlayerToLogIn = null;
	private Player lastPlayerToConnect = null;

    /**
     * Bukkit calls this on shutdown or reload. It first drops every event handler registered under
     * this plugin, then sends the prefix and the pluginDisabled text through Msg.msgC, which needs
     * messages to be loaded already.
     */
    public void onDisable() {
        // Unregister all events used by this plugin
        HandlerList.unregisterAll(plugin);
        
        // Announce that the plugin was disabled
        Msg.msgC(messages.getString("prefix") + messages.getString("pluginDisabled"));
    }
    
    /**
     * Loads the message file, fills in only the keys it lacks and saves it, so texts an admin has
     * edited survive while texts new in the defaults are added.
     */
    private void loadMessagesYML() {
		// The relative path resolves against the server's working directory, not the plugin's data
		// folder object; a missing file yields an empty configuration, so every default below gets
		// written.
		messages = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/messages.yml"));
		// Each row must hold exactly two strings, a dotted YAML path and its default text, because
		// the merge loop reads indices 0 and 1. Dots nest the keys, so
		// "commands.player.list.header" becomes four levels of sections. Row order does not change
		// the result.
		String[][] messageList = new String[][] {
		// Prefix data
		{"colorCodeChar", "&"}, 
		{"prefix", "&8[&4iPAV&8] &7"}, 
		{"pluginEnabled", "Sample Maker's address viewer has been &aENABLED"}, 
		{"pluginDisabled", "Sample Maker's address viewer has been &cDISABLED"}, 
		{"disabledFeature", "This feature is set as disabled in the config."},
		
		// Plugin version checking
		{"version.checking", "Checking for updates..."}, 
		{"version.currentlyUsing", "You are currently using {version}"}, 
		{"version.latestHeader", "  &7The following are the latest iPAV files on Bukkit:"}, 
		{"version.latestFormat", "  &8Latest {#}: &9{name} &8(&a{type}&8) &7for &e{bukkit}"}, 
		{"version.latestHoverText", "&fClick to open &9{name}&f's Bukkit page."}, 
		{"version.emptyArray", "&4Unable to get JSON data from CurseForge!"}, 
		{"version.unableToCheck", "&4Unable to check for latest versions!"},
		
		// User stat colors to be used within private messages
		{"colors.regular", "&f"}, 
		{"colors.aLittleSimilar", "&e"}, 
		{"colors.moreSimilar", "&6"}, 
		{"colors.verySimilar", "&d"}, 
		{"colors.same", "&c"}, 
		{"colors.blacklisted", "&4"}, 
		{"colors.blacklistedException", "&2"}, 
		{"colors.whitelisted", "&a"},
		{"colors.restricted", "&9"},
		{"colors.restrictedDeny", "&5"},
	
		// Colors to be used within the log file
		{"logColors.validLogin", "&aLogin"}, 
		{"logColors.invalidLogin", "&cLogin"}, 
		{"logColors.blacklistAllow", "&2Allowed"}, 
		{"logColors.blacklistBlock", "&4Blocked"}, 
		{"logColors.ipRestrictionAllow", "&9Allowed"}, 
		{"logColors.ipRestrictionBlock", "&5Blocked"}, 
		{"logColors.otherBlock", "&8Blocked"}, 
	
		// In-game commands
		{"commands.unknown", "Unknown command!"}, 
		{"commands.noAccess", "You may not use this command."}, 
		{"commands.noConsole", "You may not use this command from the console."}, 
		
		// Basic command usage directions
		{"commands.basic.headerPrefix", "&o"}, 
		{"commands.basic.versionPrefix", "&8"},
		{"commands.basic.help", "  &a/av &7- Displays this command info that you see right now"}, 
		{"commands.basic.toggleSee", "  &a/av toggleSee &8[&eIP&8/&ealias&8/&eport&8/&eotherBlock&8] &7- See join info"}, 
		{"commands.basic.seerList", "  &a/av seerList &7- List who has their seeing turned on"}, 
		{"commands.basic.list", "  &a/av list &7- Lists online players (sorted by their IPs)"}, 
		{"commands.basic.colors", "  &a/av colors &7- Displays the legend for color meanings"}, 
		{"commands.basic.player", "  &a/av player &7- Shows more information about checking users"}, 
		{"commands.basic.alias", "  &a/alias &8[&bplayer&8] &7- See who is linked to a user by IPs"}, 
		{"commands.basic.ip", "  &a/av ip &7- Shows more information about checking IPs"}, 
		{"commands.basic.unlink", "  &a/av unlink &8[&bplayer&8] [&bipAddress&8] &7- Unlinks a player and IP"}, 
		{"commands.basic.blacklist", "  &a/av blacklist &7- Displays the blacklisting commands"}, 
		{"commands.basic.whitelist", "  &a/av whitelist &7- Displays the whitelisting commands"}, 
		{"commands.basic.lockPlayer", "  &a/av lockPlayer &7- Displays the IP-locking commands"}, 
		{"commands.basic.ban", "  &a/av ban &8[&bplayer&8] [&breason&8]"}, 
		{"commands.basic.unban", "  &a/av unban &8[&bplayer&8]"}, 
		{"commands.basic.banip", "  &a/av banip &8[&bipAddress&8] [&breason&8]"}, 
		{"commands.basic.unbanip", "  &a/av unbanip &8[&bipAddress&8]"}, 
		{"commands.basic.perms", "  &a/av perms &7- Lists the permission nodes used by iPAV"}, 
		{"commands.basic.setJoinMessage", "  &a/av setJoinMessage &7- Shows more join-message info"}, 
		{"commands.basic.setQuitMessage", "  &a/av setQuitMessage &7- Shows more quit-message info"}, 
		{"commands.basic.setKickMessage", "  &a/av setKickMessage &7- Shows more kick-message info"}, 
		{"commands.basic.joinDate", "  &a/joinDate &8[&bplayer&8] &7- See when someone joined the server"}, 
		{"commands.basic.versionCheck", "  &a/av versionCheck &7- Checks for the latest version on Bukkit"},
		{"commands.basic.reload", "  &a/av reload &7- Reloads the plugin files"}, 
		
		// Toggle Seeing-specific messages
		{"commands.toggleSee.ip", "Your connection seeing has been set to: "}, 
		{"commands.toggleSee.alias", "Your alias stat seeing has been set to: "}, 
		{"commands.toggleSee.ports", "Your port seeing has been set to: "}, 
		{"commands.toggleSee.otherBlocks", "Your other-block seeing has been set to: "}, 
		{"commands.toggleSee.syntax", "Correct usage: &a/av ts &8[&eIPs&8/&ealiases&8/&eports&8/&eotherBlocks&8]"}, 
		{"commands.toggleSee.on", "&aON"}, 
		{"commands.toggleSee.off", "&cOFF"}, 
		
		// SeerList command messages
		{"commands.seerList.header", "Players that have their seeing turned on:"}, 
		{"commands.seerList.namePrefixIP", "        &7IPs: &b"}, 
		{"commands.seerList.namePrefixAlias", "        &7Aliases: &e"}, 
		{"commands.seerList.namePrefixPorts", "        &7Ports: &9"}, 
		{"commands.seerList.namePrefixOtherBlocks", "        &7OtherBlocks: &c"}, 
		{"commands.seerList.nobodySeeing", "        &7Nobody online has their seeing turned on."}, 
		
		// The /av list command
		{"commands.list.header", "Player Connections"}, 
		{"commands.list.center", " &7connected with: "}, 
		{"commands.list.noneOnline", "  &7There are no players online."}, 
		
		// The /av colors command
		{"commands.colors.header", "Color Legend"}, 
		{"commands.colors.regular", "  Regular&7: There's nothing special about this user."},
		{"commands.colors.aLittleSimilar", "  Similar&7: This user's IP is similar to another online user."}, 
		{"commands.colors.moreSimilar", "  Similar&7: This user's IP is more similar to another online user."}, 
		{"commands.colors.verySimilar", "  Similar&7: This user's IP is very similar to another online user."}, 
		{"commands.colors.same", "  Same&7: This user's IP matches another online player's IP."}, 
		{"commands.colors.blacklisted", "  Blacklisted&7: This user is connected on a blacklisted IP."},
		{"commands.colors.blacklistedException", "  Blacklisted&7: This user is whitelisted on a blacklisted IP."},
		{"commands.colors.whitelisted", "  Whitelisted&7: This user is on a whitelisted IP."}, 
		{"commands.colors.restricted", "  Restricted&7: This user is on an IP that he/she is restricted to."},
		{"commands.colors.restrictedDeny", "  Restricted&7: This user tried to connect from an unallowed IP."},
		
		// The /av perms command
		{"commands.perms.header", "Permission node descriptions can be found at:"}, 
		{"commands.perms.link", "&b dev.bukkit.org/bukkit-plugins/ipav/"}, 
		{"commands.perms.nodePrefix", "&a"}, 
		
		// The log data messages
		{"commands.log.dataPrefix", "        &f"}, 
		{"commands.log.dataSplitter", "&7  on  &f"}, 
		
		// The /av player command and accompanying commands
		{"commands.player.help.header", "Player Log Commands"}, 
		{"commands.player.help.basic", "  &a/av pl&7 - Displays the different player log commands"}, 
		{"commands.player.help.check", "  &a/av pl check &8[&bplayer&8]&7 - Lists someone's IPs"}, 
		{"commands.player.help.alias", "  &a/av pl alias &8[&bplayer&8]&7 - See who is linked to a user by IPs"}, 
		{"commands.player.help.list", "  &a/av pl list &8[&bpage&8]&7 - A user list in order of first-logged"}, 
		{"commands.player.help.search", "  &a/av pl search &8[&bsearchText&8] [&bpage&8]&7 - Username searching"}, 
		{"commands.player.syntax.check", "Correct usage: &a/av pl c &8[&bplayer&8]"}, 
		{"commands.player.syntax.alias", "Correct usage: &a/av pl alias &8[&bplayer&8]"}, 
		{"commands.player.syntax.search", "Correct usage: &a/av pl se &8[&bsearchText&8] [&bpage&8]"}, 
		{"commands.player.check.playerNotFound", "There are no records for that player!"}, 
		{"commands.player.check.playerFound.header", "'s IP addresses:"}, 
		{"commands.player.alias.header", "'s Alias List (from all of his/her IPs)"}, 
		{"commands.player.list.header", "Logged Player List [{currentPage}/{totalPages}]"}, 
		{"commands.player.list.displayFormat", "&8 {listNumber}. &e{playerName}"}, 
		{"commands.player.search.header", "Player Search List for &c{searchText}&7 [{currentPage}/{totalPages}]"}, 
		{"commands.player.search.displayFormat", "&8 {listNumber}. &e{playerName}"}, 
		{"commands.player.search.noMatch", "There were no search matches for &c{searchText}"}, 
		{"commands.player.search.searching", "Searching for matches..."}, 
		
		// The /av ip command and accompanying commands
		{"commands.ip.help.header", "Address Log Commands"}, 
		{"commands.ip.help.basic", "  &a/av ip&7 - Displays the different address log commands"},
		{"commands.ip.help.check", "  &a/av ip check &8[&bipAddress&8]&7 - Lists who used the IP"}, 
		{"commands.ip.check.addressNotFound", "        &7There are no records for &b"}, 
		{"commands.ip.check.addressFound.header", "Address Player List(s)"}, 
		{"commands.ip.check.addressFound.ipPrefix", "        &b"}, 
		{"commands.ip.check.addressFound.ipSuffix", "&7's player list:"}, 
		{"commands.ip.check.addressFound.playerPrefix", "          &f"}, 
		{"commands.ip.check.startSearching", "        &7Searching address data..."}, 
		{"commands.ip.check.doneSearching", "        &7Finished searching address data."}, 
		{"commands.ip.check.syntax", "Correct usage: &a/av ip c &8[&bipAddress&8]"},
		
		// The /av unlink command and accompanying commands
		{"commands.unlink.header", "Removing Links"}, 
		{"commands.unlink.syntax", "Correct usage: &a/av unlink &8[&bplayer&8] [&bipAddress&8]"}, 
		{"commands.unlink.removed.dataPrefix", "  &f"}, 
		{"commands.unlink.removed.dataSuffix", " &7has been removed from &f"}, 
		{"commands.unlink.removed.empty", " &7has no log definition data and will be removed."}, 
		{"commands.unlink.noLink", " &7was not linked to &f"},
		
		// The /av sjm command and accompanying messages
		{"commands.setJoinMessage.message", "default"}, 
		{"commands.setJoinMessage.basic1", "You must enter a message for &a/av sjm &8[&bmessage&8]"}, 
		{"commands.setJoinMessage.basic2", "To use the default message, type: &a/av sjm default"}, 
		{"commands.setJoinMessage.basic3", "You may add colors by using &b&&7 with a color code."}, 
		{"commands.setJoinMessage.basic4", "Use &b{name}&7 where you want their name to be."}, 
		{"commands.setJoinMessage.basic5", "To turn off join messages, type: &a/av sjm off"}, 
		{"commands.setJoinMessage.current", "The current join message is:&v{message}"}, 
		{"commands.setJoinMessage.newMessageSet", "You have set a new join messsage! Example:&v{message}"}, 
		
		// The /av sqm command and accompanying messages
		{"commands.setQuitMessage.message", "default"}, 
		{"commands.setQuitMessage.basic1", "You must enter a message for &a/av sqm &8[&bmessage&8]"}, 
		{"commands.setQuitMessage.basic2", "To use the default message, type: &a/av sqm default"}, 
		{"commands.setQuitMessage.basic3", "You may add colors by using &b&&7 with a color code."}, 
		{"commands.setQuitMessage.basic4", "Use &b{name}&7 where you want their name to be."},
		{"commands.setQuitMessage.basic5", "Use &b{nick}&7 to display someone's nickname instead."},
		{"commands.setQuitMessage.basic6", "To turn off quit messages, type: &a/av sqm off"},  
		{"commands.setQuitMessage.current", "The current quit message is:&v{message}"}, 
		{"commands.setQuitMessage.newMessageSet", "You have set a new quit messsage! Example:&v{message}"}, 
		
		// The /av skm command and accompanying messages
		{"commands.setKickMessage.message", "default"}, 
		{"commands.setKickMessage.basic1", "You must enter a message for &a/av skm &8[&bmessage&8]"}, 
		{"commands.setKickMessage.basic2", "To use the default message, type: &a/av skm default"}, 
		{"commands.setKickMessage.basic3", "You may add colors by using &b&&7 with a color code."}, 
		{"commands.setKickMessage.basic4", "Use &b{name}&7 where you want their name to be."},
		{"commands.setKickMessage.basic5", "Use &b{nick}&7 to display someone's nickname instead."},
		{"commands.setKickMessage.basic6", "To turn off kick messages, type: &a/av skm off"},  
		{"commands.setKickMessage.current", "The current kick message is:&v{message}"}, 
		{"commands.setKickMessage.newMessageSet", "You have set a new kick messsage! Example:&v{message}"}, 
		
		// The /joinDate command and accompanying messages
		{"commands.joinDate.self", "&7 Your player file says you first joined on:&v &a{date}"},
		{"commands.joinDate.others", "&9 {player}&7's file says he/she first joined on:&v &a{date}"},
		{"commands.joinDate.dateFormat", "MMMM dd, yyyy [hh:mm:ss] zzzz"},
		{"commands.joinDate.neverPlayed", "&c {player}&7 did not have an accessible player file."},
		{"commands.joinDate.noConsole", "You must specify a player when using this command from the console."},
		
		// "See" messages shown on connections
		{"see.connectionFormat", "{prefix}{statColor}{username}&7 is connecting with {statColor}{address}"}, 
		{"see.aliasFormat", "{prefix}Users from same IP: &b{directUsers}&7  IP Count: &b{numberOfIPs}&7  Total Users: &b{totalUsers}"},
		{"see.blockMainFormat", "{prefix}{statColor}{username}&7 was blocked from using {statColor}{address}"},
		{"see.blockReasonFormat", "&8Reason: &f{reason}"},
		{"see.autoTempBanIP.banFormat", "{prefix}&4{address}&7 has been temp-banned for {duration} minutes."},
		{"see.autoTempBanIP.unbanFormat", "{prefix}&4{address}&7 has been unbanned."},
		{"see.autoTempBanIP.banReason", "&4You may not connect right now.&v&fPlease try again later~"},
		
		// Misc. usage messages
		{"commands.aliasSyntax", "Correct usage: &a/alias &8[&bplayer&8]"},
		{"commands.reload", "The plugin files have been reloaded."}
		};
		
		// Add the messages that are missing from the file
		for (int i = 0; i < messageList.length; i++) {
			// A key counts as missing only when get returns null. An existing key is left alone
			// even if its value is empty or of another type. For example, a file that already
			// holds a custom "prefix" keeps it, while an absent "commands.reload" receives "The
			// plugin files have been reloaded.".
			if (messages.get(messageList[i][0]) == null) {
				// The section is created first and then replaced by the plain string value on the
				// next line, so the stored entry ends up as text, not as a section.
				messages.createSection(messageList[i][0]);
				// Writes the default text under the same dotted path that the rest of the class
				// passes to getString.
				messages.set(messageList[i][0], messageList[i][1]);
			}
		}
		// The merged table is saved back to the same path it was read from, so the file on disk
		// lists every known key after the first load.
		Uso.saveYaml(messages, "plugins/iPAddressViewer/messages.yml");
	}
    
    /**
     * Bukkit's command callback. cmd.getName() is the registered command name, compared without
     * regard to case, so the typed label plays no part in the choice of branch. It returns true
     * for all three groups of this plugin's commands, including rejected or incomplete ones, so
     * Bukkit never prints its own usage text for them. It returns false only for names outside
     * these groups.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    	// iPAddressViewer commands
    	if (cmd.getName().equalsIgnoreCase("ipav") || cmd.getName().equalsIgnoreCase("ip") || cmd.getName().equalsIgnoreCase("av")) {    		
    		// All of the sub-commands for ipav
    		short validCommandFound = 0;
    		// Both fields are cleared before any handler runs, so each /ipav, /ip or /av
    		// invocation starts with them null.
    		lastPlayerToLogIn = null;
    		lastPlayerToConnect = null;
    		// Every handler is called with the same arguments, in this fixed order and without
    		// stopping early. Each one's return value is added to the running total, so several
    		// handlers could act on the same input. The unknown-command reply depends only on the
    		// total staying at zero.
    		validCommandFound += helpCommand(sender, args);  
    		validCommandFound += toggleSeeCommand(sender, args);
    		validCommandFound += seerListCommand(sender, args);
    		validCommandFound += listCommand(sender, args);
    		validCommandFound += colorsCommand(sender, args);
    		validCommandFound += permsCommand(sender, args);
    		validCommandFound += reloadCommand(sender, args);
    		validCommandFound += playerCommand(sender, args);
    		validCommandFound += addressCommand(sender, args);
    		validCommandFound += unlinkCommand(sender, args);
    		validCommandFound += blacklistCommand(sender, args);
    		validCommandFound += whitelistCommand(sender, args);
    		validCommandFound += lockPlayerCommand(sender, args);
    		validCommandFound += banCommand(sender, args);
    		validCommandFound += unbanCommand(sender, args);
    		validCommandFound += banipCommand(sender, args);
    		validCommandFound += unbanipCommand(sender, args);
    		validCommandFound += joinQuitMessages(sender, args);
    		validCommandFound += versionCheckCommand(sender, args);
    		// A total of zero means no handler reported the arguments as its own, so exactly one
    		// unknown-command line is sent.
    		if (validCommandFound == 0) {
    			// Tell the sender that this wasn't a real command
            	Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.unknown"));
    		}
    		
    		// Command was attempted
    		return true;
			
		// iPAddressViewer aliasing command
    	} else if (cmd.getName().equalsIgnoreCase("alias")) {
    		// Two permission layers: ipav.command gates the whole plugin, and
    		// ipav.command.player.alias gates this command. A sender lacking the outer node sees
    		// only the command description, while one lacking the inner node gets the noAccess
    		// text.
    		if (sender.hasPermission("ipav.command")) {
	    		if (sender.hasPermission("ipav.command.player.alias")) {
	    			// Only args[0] is used; further words are ignored, and with no words at all
	    			// the alias syntax line is sent.
	    			if (args.length > 0) {
	        			// The name goes through playerLogName both for the existence check and for
	        			// the log lookup, so the two steps use the same form of the name.
	        			if (isLoggedPlayerName(playerLogName(args[0]))) {
	        				Msg.msg(sender, messages.getString("prefix") + args[0] + messages.getString("commands.player.alias.header"));
	        				// Loop through resulting Logitems
	        				for (LogItem playerLogItem : getLogsOfPlayerName(playerLogName(args[0]))) {
	        					// Prints one line for each log item recorded for the player,
	        					// showing the filtered form of its address, followed by the names
	        					// seen on that address.
	        					Msg.msg(sender, messages.getString("commands.ip.check.addressFound.ipPrefix") + playerLogItem.getFilteredAddress());
	        					
	        					// Add the unique usernames
	        					String aliases = "";
	            				// Names alternate between white (&f) and gray (&7) so that
	            				// neighbours in the comma-separated line can be told apart; the
	            				// colour flips after each name.
	            				String alternatingColor = "&f";
	            				// Uses the raw address from getAddress for the lookup, not the
	            				// filtered form shown above. All logs for that address are reduced
	            				// to unique player names before printing.
	            				for (LogItem addressLogItem : getUniquePlayerNames(getLogsOfAddress(playerLogItem.getAddress()))) {
	            					aliases += alternatingColor + addressLogItem.getPlayerName() + "&8, ";
	            					// Toggle for the next name: &f becomes &7, and any other value
	            					// becomes &f.
	            					if (alternatingColor.equals("&f")) {
	            						alternatingColor = "&7";
	            					} else {
	            						alternatingColor = "&f";
	            					}
	            				}
	            				// Removes the trailing "&8, " separator, which is four characters.
	            				// For example, "&fAlex&8, &7Sam&8, " becomes "&fAlex&8, &7Sam".
	            				// The length check leaves an empty string untouched, where
	            				// substring with a negative end would throw.
	            				if (aliases.length() >= 4) aliases = aliases.substring(0, (aliases.length() - 4));
	            				Msg.msg(sender, " " + aliases);
	        				}
	        				// Returns as soon as the list is shown; the other paths fall through
	        				// to the shared return true below.
	        				return true;
	            			
	        			} else {
	        				// The name has no logged records, so the playerNotFound text from the
	        				// player-check command is reused here.
	        				Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.player.check.playerNotFound"));
	        			}
	        		} else {
	        			// No name was given, so the alias-specific syntax line is sent.
	        			Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.aliasSyntax"));
	        		}
	        		
    			} else {
    				// Has the general plugin node but lacks the alias node.
    				Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.noAccess"));
    			}
    		} else {
    			// Uses the description Bukkit holds for this command rather than a message-file
    			// text.
    			Msg.msg(sender, cmd.getDescription());
    		}
    		// Returning true even for errors stops Bukkit from adding its own usage message after
    		// the replies above.
    		return true;
		
		// iPAddressViewer player first join command
    	} else if (cmd.getName().equalsIgnoreCase("joindate") || cmd.getName().equalsIgnoreCase("datejoined") || 
    			   cmd.getName().equalsIgnoreCase("firstplayed") || cmd.getName().equalsIgnoreCase("firstseen") || 
    			   cmd.getName().equalsIgnoreCase("firstjoined") || cmd.getName().equalsIgnoreCase("firstjoin") || 
    			   cmd.getName().equalsIgnoreCase("firstlogin")) {
    		// The lookup of another player needs both the others node and at least one argument. A
    		// sender with an argument but without that node falls to the personal check below, and
    		// the argument is ignored.
    		if (sender.hasPermission("ipav.command.joinDate.others") && args.length >= 1) {
    			// Online players are matched first, by exact name only, so a partial name falls
    			// through to the offline and UUID lookups.
    			if (Bukkit.getPlayerExact(args[0]) != null && Bukkit.getPlayerExact(args[0]).isOnline()) {
    				// getFirstPlayed gives milliseconds since the epoch, which is the value the
    				// Date constructor expects.
    				Date dateFirstPlayed = new Date(Bukkit.getPlayerExact(args[0]).getFirstPlayed());
    				// The pattern comes from the message file after passing through Msg.f, and a
    				// new formatter is built on each call. The "{server}" replacement below
    				// changes nothing when a template lacks that placeholder, as the default one
    				// does.
    				SimpleDateFormat joinDateFormat = new SimpleDateFormat(Msg.f(messages.getString("commands.joinDate.dateFormat")));
    				Msg.msg(sender, 
    						(messages.getString("commands.joinDate.others")
    								.replace("{player}", Bukkit.getPlayerExact(args[0]).getName())
    								.replace("{server}", getServer().getServerName())
    								.replace("{date}", joinDateFormat.format(dateFirstPlayed))));
    				
    			} else if (Bukkit.getOfflinePlayer(args[0]).hasPlayedBefore() && Bukkit.getOfflinePlayer(args[0]) != null) {
    				// Second attempt: an offline record under the same name, used only when the
    				// server says that player has played before.
    				Date dateFirstPlayed = new Date(Bukkit.getOfflinePlayer(args[0]).getFirstPlayed());
    				SimpleDateFormat joinDateFormat = new SimpleDateFormat(Msg.f(messages.getString("commands.joinDate.dateFormat")));
    				Msg.msg(sender, 
    						(messages.getString("commands.joinDate.others")
    								.replace("{player}", Bukkit.getOfflinePlayer(args[0]).getName())
    								.replace("{server}", getServer().getServerName())
    								.replace("{date}", joinDateFormat.format(dateFirstPlayed))));
    				
    			} else { try {
    				// Try a UUID for the offlineplayer
    				if (Bukkit.getOfflinePlayer(UUID.fromString(args[0])).hasPlayedBefore() && Bukkit.getOfflinePlayer(UUID.fromString(args[0])) != null) {
    					// Third attempt: the argument is read as a UUID. Plain names such as
    					// "Steve" make UUID.fromString throw IllegalArgumentException, which the
    					// catch below turns into the neverPlayed reply.
    					Date dateFirstPlayed = new Date(Bukkit.getOfflinePlayer(UUID.fromString(args[0])).getFirstPlayed());
    					SimpleDateFormat joinDateFormat = new SimpleDateFormat(Msg.f(messages.getString("commands.joinDate.dateFormat")));
    					Msg.msg(sender, 
        						(messages.getString("commands.joinDate.others")
        								.replace("{player}", Bukkit.getOfflinePlayer(UUID.fromString(args[0])).getName())
        								.replace("{server}", getServer().getServerName())
        								.replace("{date}", joinDateFormat.format(dateFirstPlayed))));
    					
    				} else {
    		    		// A well-formed UUID with no play history gets the same neverPlayed text,
    		    		// with {player} set to the raw argument.
    		    		Msg.msg(sender, (messages.getString("commands.joinDate.neverPlayed")
    								.replace("{server}", getServer().getServerName())
    								.replace("{player}", args[0])));
    				}
    			} catch (Exception e) {
    				// Any exception in the UUID path, including a parse failure, ends in the
    				// neverPlayed reply rather than propagating to Bukkit.
    				Msg.msg(sender, (messages.getString("commands.joinDate.neverPlayed")
							.replace("{server}", getServer().getServerName())
							.replace("{player}", args[0])));
    			}}
    			
    		// Personal check
    		} else if (sender.hasPermission("ipav.command.joinDate")) {
    			// The self form needs a player sender, since the console has no first-join date;
    			// console senders are told to name a player.
    			if (sender instanceof Player) {
    				// The cast relies on the instanceof check above. The self template only has
    				// {server} and {date} replaced, because it names the sender implicitly.
    				Date dateFirstPlayed = new Date(((Player)sender).getFirstPlayed());
    				SimpleDateFormat joinDateFormat = new SimpleDateFormat(Msg.f(messages.getString("commands.joinDate.dateFormat")));
    				Msg.msg(sender, 
    						(messages.getString("commands.joinDate.self")
    								.replace("{server}", getServer().getServerName())
    								.replace("{date}", joinDateFormat.format(dateFirstPlayed))));
    			} else {
    				// There wasn't a player sender
    				Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.joinDate.noConsole"));
    			}
    		}
    		// Reached for every join-date alias. A sender with neither join-date permission gets
    		// no reply at all, yet the command still counts as handled.
    		return true;
		} else {
			// The command isn't one of this plugin's
			return false;
		}
    }
}
