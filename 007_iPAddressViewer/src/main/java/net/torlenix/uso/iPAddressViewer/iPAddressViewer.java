/*
 * Records which player names, UUIDs and IPv4 addresses connect, keeps those records cross-indexed
 * in three YAML log files, and serves the /ipav, /alias and join-date commands from that data.
 * onEnable loads the config, the message table and several YAML lists into static fields, converts
 * older log files once, merges mixed-case player keys, registers listeners and rebuilds viewer
 * state for players already online. Static methods such as successfulLoginPostActions, logData,
 * forwardGeoData, autoTempBanIPSystem and displaySuccessfulConnectInfo share the static viewer
 * lists and YAML objects, and reach config and scheduler through staticPlugin. Every log change
 * ends in saveLogData, which writes clones of the three logs on an async task and lets only one
 * write run at a time. Addresses are normalised by grabBaseIP and stored under keys with periods
 * turned into underscores, while player keys turn periods into [\"] and lower-case the name.
 */
package net.torlenix.uso.iPAddressViewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torlenix.uso.iPAddressViewer.commands.AddressCommand;
import net.torlenix.uso.iPAddressViewer.commands.AliasCommand;
import net.torlenix.uso.iPAddressViewer.commands.ListOnlinePlayersCommand;
import net.torlenix.uso.iPAddressViewer.commands.PlayerCommand;
import net.torlenix.uso.iPAddressViewer.commands.UUIDCommand;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Nearly all state is static and is reassigned in onEnable, so a reload through onDisable followed
 * by onEnable starts again from fresh lists and freshly loaded files.
 */
public final class iPAddressViewer extends JavaPlugin
{
	final JavaPlugin	plugin			= this;
	/**
	 * Set at the start of onEnable; the static methods below read the config, messages and
	 * scheduler through it, so they must not run before onEnable has done so.
	 */
	public static iPAddressViewer	staticPlugin	= null;
	/**
	 * Set to true by checkForUpdates when the upload matching the running version is an alpha
	 * release; onCommand then warns the sender and calls onDisable.
	 */
	static boolean		UNSTABLE = false;

	/**
	 * Backs the getConfig, saveConfig and reloadConfig overrides at the end of the class; it stays
	 * null until reloadConfig has run.
	 */
	static YamlConfiguration configYML;

	/**
	 * The three logs hold the same login entries under different keys: playerLogName form,
	 * addressLogName form and lower-case UUID; each value is a list of LogItem strings with the
	 * newest login last.
	 */
	public static YamlConfiguration	loggedPlayers;
	public static YamlConfiguration loggedAddresses;
	public static YamlConfiguration loggedUUIDs;
	public static YamlConfiguration messages;
	static YamlConfiguration		blacklist;
	static YamlConfiguration		whitelist;
	static YamlConfiguration		restrictions;
	static YamlConfiguration		censoredAddresses;
	static YamlConfiguration		ignores;
	static YamlConfiguration		userToggles;
	/**
	 * Holds the uuidUpdateLogConversion flag that keeps convertLogsForUUIDs from converting the
	 * legacy files again on later starts.
	 */
	YamlConfiguration				converter	= null;

	/**
	 * Players who get live notices; filled by successfulLoginPostActions and toggled by
	 * viewCommand, and viewerListCommand drops entries that have lost the matching view
	 * permission.
	 */
	public static List<Player>		loginViewers		= new ArrayList<Player>();
	public static List<Player>		deniedLoginViewers	= new ArrayList<Player>();
	public static List<Player>		avSpyViewers		= new ArrayList<Player>();

	/**
	 * Both are cleared on each /ipav command; lastPlayerToConnect is also cleared by the task that
	 * setLastPlayerToConnect schedules.
	 */
	public static Player			lastPlayerToLogIn		= null;
	public static Player			lastPlayerToConnect		= null;
	/**
	 * Zero means no clearing task is pending; otherwise it is the Bukkit task id that
	 * setLastPlayerToConnect cancels before scheduling a new one.
	 */
	static int						lastPlayerToConnectTaskID	= 0;

	/**
	 * Plain address strings; recentIPs holds one entry per recent connection, so the number of
	 * equal entries is the connection count that autoTempBanIPSystem compares with its limit.
	 */
	static List<String>			tempBannedIPs					= new ArrayList<String>();
	static List<String>			recentIPs						= new ArrayList<String>();

	/**
	 * Searched in order by getPreviousLogItem; the first entry with matching UUID and base address
	 * wins.
	 */
	static List<LogItem>		lastLoginLogItems				= new ArrayList<LogItem>();

	static long					lastSavedLogs					= 0;
	/**
	 * canSaveLogs is false while an async write from saveLogData is running; saveRetry is the
	 * single pending retry task, if any.
	 */
	static boolean				canSaveLogs						= true;
	static BukkitTask			saveRetry						= null;

	static int reForwardCount = 0;

	@Override
	public void onEnable()
	{
		// The cast holds only because the plugin manager returns this same plugin under that name;
		// staticPlugin must be set here, before any static helper below reads its config.
		staticPlugin = (iPAddressViewer) Bukkit.getPluginManager().getPlugin("iPAddressViewer");
		
		// Order matters: saveDefaultConfig writes the bundled config if absent, reloadConfig loads
		// it into configYML through the override, saveConfig writes it back, and messages must be
		// loaded before anything below prints.
		saveDefaultConfig();
		reloadConfig();
		saveConfig();
		loadMessagesYML();

		// Replacing the lists drops addresses, players and pending state left over from an earlier
		// run when reloadCommand calls onEnable again.
		tempBannedIPs = new ArrayList<String>();
		recentIPs = new ArrayList<String>();

		loginViewers = new ArrayList<Player>();
		avSpyViewers = new ArrayList<Player>();
		deniedLoginViewers = new ArrayList<Player>();

		lastPlayerToLogIn = null;
		lastPlayerToConnect = null;
		lastPlayerToConnectTaskID = 0;

		// Load the config
		Uso.addYamlKey(getConfig(), "viewDefaults.logins", true);
		// Each key gets a default through Uso.addYamlKey, and the file is saved once after the
		// whole block.
		Uso.addYamlKey(getConfig(), "viewDefaults.deniedLogins", true);
		Uso.addYamlKey(getConfig(), "viewDefaults.avSpy", true);
		Uso.addYamlKey(getConfig(), "dataLogging.dateFormat", "MMM dd, yyyy [HH:mm:ss]");
		Uso.addYamlKey(getConfig(), "dataLogging.logConditions.logAllIfNotWhitelisted", true);
		Uso.addYamlKey(getConfig(), "dataLogging.logConditions.neverLogWhitelistedIPs", false);
		Uso.addYamlKey(getConfig(), "dataLogging.logConditions.validLogins", true);
		Uso.addYamlKey(getConfig(), "dataLogging.logConditions.invalidLogins", true);
		Uso.addYamlKey(getConfig(), "dataLogging.logConditions.whitelistedIPs", false);
		Uso.addYamlKey(getConfig(), "dataLogging.logConditions.validIPRestictions", true);
		Uso.addYamlKey(getConfig(), "dataLogging.logConditions.invalidIPRestrictions", true);
		Uso.addYamlKey(getConfig(), "dataLogging.logConditions.validBlacklist", true);
		Uso.addYamlKey(getConfig(), "dataLogging.logConditions.invalidBlacklist", true);
		Uso.addYamlKey(getConfig(), "dataLogging.logConditions.deniedLogins", true);
		Uso.addYamlKey(getConfig(), "useSpigotPlayerRealAddress", false);
		// The authentication command prefixes end with a space, so a command is only matched with
		// its argument separator included.
		Uso.addYamlKey(getConfig(), "authenticationCommands", new String[]{"/login ", "/l "});
		// Used by autoTempBanIPSystem: the connection count that triggers a ban, the ban length in
		// seconds and the window in seconds during which each connection is counted.
		Uso.addYamlKey(getConfig(), "autoTempBanIP.concurrentCountLimit", 20);
		Uso.addYamlKey(getConfig(), "autoTempBanIP.addressBanDuration", 300);
		Uso.addYamlKey(getConfig(), "autoTempBanIP.recentAddressDuration", 30);
		Uso.addYamlKey(getConfig(), "checkForUpdates", true);
		Uso.addYamlKey(getConfig(), "debug.hideCaughtErrors", false);
		// Setting a key to null removes it in Bukkit configuration, so the older debug.shortErrors
		// entry is dropped and debug.useShortErrors takes its place.
		getConfig().set("debug.shortErrors", null);
		Uso.addYamlKey(getConfig(), "debug.useShortErrors", false);
		saveConfig();

		// Load userToggles and censored addresses
		userToggles = Uso.loadYaml("plugins/iPAddressViewer/userToggles.dat");
		censoredAddresses = Uso.loadYaml("plugins/iPAddressViewer/censoredAddresses.yml");
		// Defaults are only written when the key or section is absent, so a server owner's edits
		// to censoredAddresses.yml are kept across restarts.
		if (censoredAddresses.get("noPermission") == null)
		{
			Uso.addYamlKey(censoredAddresses, "noPermission", "x.x.x.x");
			Uso.saveYaml(censoredAddresses, "plugins/iPAddressViewer/censoredAddresses.yml");
		}
		if (censoredAddresses.get("addresses") == null)
		{
			// Keys use hyphens where an address has periods; filterAddress turns them back into
			// periods and matches each as a prefix of the shown address.
			censoredAddresses.set("addresses.127-0-0-2", "almostLocalhost");
			censoredAddresses.set("addresses.8-8-8-8", "Google's DNS");
			censoredAddresses.set("addresses.1-2-3-4", "I declare a thumb war!");
			censoredAddresses.set("addresses.10-0-0-1", "Tamsin's IP");
			Uso.saveYaml(censoredAddresses, "plugins/iPAddressViewer/censoredAddresses.yml");
		}

		// Load ignore file
		ignores = Uso.loadYaml("plugins/iPAddressViewer/ignores.yml");
		// Read by shouldIgnore; the names list is compared with the player's lower-cased name, and
		// addresses are matched as string prefixes of the dotted form.
		Uso.addYamlKey(ignores, "enabled", false);
		Uso.addYamlKey(ignores, "addresses", new String[]{"0.0.0.0"});
		Uso.addYamlKey(ignores, "uuids", new String[]{"00000000-0000-0000-0000-000000000000"});
		Uso.addYamlKey(ignores, "names", new String[]{"Notch"});
		Uso.saveYaml(ignores, "plugins/iPAddressViewer/ignores.yml");
		
		// Load blacklist file
		blacklist = Uso.loadYaml("plugins/iPAddressViewer/blacklist.yml");
		Uso.addYamlKey(blacklist, "enabled", false);
		Uso.saveYaml(blacklist, "plugins/iPAddressViewer/blacklist.yml");
		
		// Load whitelist file
		whitelist = Uso.loadYaml("plugins/iPAddressViewer/whitelist.yml");
		Uso.addYamlKey(whitelist, "whitelist.enabled", false);
		Uso.addYamlKey(whitelist, "whitelist.IPs", new String[]{"127.0.0.1", "255.255.255", "0."});
		Uso.saveYaml(whitelist, "plugins/iPAddressViewer/whitelist.yml");
		
		// Load restrictions file
		restrictions = Uso.loadYaml("plugins/iPAddressViewer/restrictions.yml");
		// Gate read by isRestricted; while false every player counts as unrestricted.
		Uso.addYamlKey(restrictions, "requireIP.enabled", false);
		Uso.saveYaml(restrictions, "plugins/iPAddressViewer/restrictions.yml");

		// Load the function conversion file
		converter = Uso.loadYaml("plugins/iPAddressViewer/zConversions.ipav");

		// Load all log data and check for necessary conversions
		loggedPlayers = Uso.loadYaml("plugins/iPAddressViewer/loggedPlayers.ipav");
		loggedAddresses = Uso.loadYaml("plugins/iPAddressViewer/loggedAddresses.ipav");
		loggedUUIDs = Uso.loadYaml("plugins/iPAddressViewer/loggedUUIDs.ipav");
		convertLogsForUUIDs();
		mergeLoggedPlayerNamesToLowerCase();

		// Listeners are registered only after the logs and lists are loaded, so events handled
		// after this point see loaded data.
		EventListeners.registerEvents();

		Msg.msgC(messages.getString("prefix")+messages.getString("pluginEnabled"));
		
		// Players already online when the plugin is enabled get their viewer lists rebuilt;
		// logNewTime false keeps their last logged time, and no update check runs per player.
		for (Player player : Bukkit.getOnlinePlayers())
		{
			if (Uso.isAuthenticated(player))
			{
				successfulLoginPostActions(player, 0, false, true, false);
			}
		}
		
		// The console check lists three uploads; the login check in successfulLoginPostActions
		// asks for one, which makes it stay silent when up to date.
		checkForUpdates(Bukkit.getConsoleSender(), 3);
	}

	@Override
	public void onDisable()
	{
		// Unregistering listeners and cancelling this plugin's scheduled tasks also drops pending
		// temp-ban expiries, recent-address expiries and any saveLogData retry.
		HandlerList.unregisterAll(plugin);
		Bukkit.getScheduler().cancelTasks(plugin);
		Msg.msgC(messages.getString("prefix")+messages.getString("pluginDisabled"));
	}

	void loadMessagesYML()
	{
		// Loaded straight from the file; only keys missing there are filled from the table below,
		// so edited messages survive.
		messages = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/messages.yml"));

		// Pairs of message key and default text; {name}-style placeholders are replaced at the
		// places that send each message.
		String[][] messageList = new String[][]
		{
			// General messages
			{"colorCodeChar", "&"}, // Leave this alone entirely
			{"prefix", "&8[&4iPAV&8] &7"},
			{"pluginEnabled", "Vexmoor's address viewer has been &aENABLED"},
			{"pluginDisabled", "Vexmoor's address viewer has been &cDISABLED"},
			{"disabledFeature", "This feature is set as disabled in the config."},
			{"version.checking", "Checking for updates..."},
			{"version.currentlyUsing", "You are currently using {version}"},
			{"version.latestHeader", "  &7The following are the latest iPAV files on Bukkit:"},
			{"version.latestFormat", "  &8Latest {#}: &9{name} &8(&a{type}&8) &7for &e{bukkit}"},
			{"version.latestHoverText", "&fClick to open &9{name}&f's Bukkit page."},
			{"version.emptyArray", "&4Unable to get JSON data from CurseForge!"},
			{"version.unableToCheck", "&4Unable to check for latest versions!"},

			// Color Codes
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
			{"logColors.validLogin", "&aLogin"},
			{"logColors.invalidLogin", "&cLogin"},
			{"logColors.blacklistAllow", "&2Allowed"},
			{"logColors.blacklistBlock", "&4Blocked"},
			{"logColors.ipRestrictionAllow", "&9Allowed"},
			{"logColors.ipRestrictionBlock", "&5Blocked"},
			{"logColors.deniedLogin", "&8Blocked"},
			
			// Commands
			{"commands.unknown", "Unknown command!"},
			{"commands.noAccess", "You may not use this command."},
			{"commands.noConsole", "You may not use this command from the console."},
			{"commands.basic.headerPrefix", "&o"},
			{"commands.basic.versionPrefix", "&8"},
			{"commands.basic.help", "  &a/av &7- Displays this command info that you see right now"},
			{"commands.basic.view", "  &a/av view &8[&elogins&8/&edeniedLogins&8/&eavSpy&8] &7- Toggle info viewing"},
			{"commands.basic.viewerList", "  &a/av viewerList &7- List who has their viewing turned on"},
			{"commands.basic.online", "  &a/av online &7- Lists online players (sorted by their IPs)"},
			{"commands.basic.colors", "  &a/av colors &7- Displays the legend for color meanings"},
			{"commands.basic.player", "  &a/av player &7- Shows more information about checking users"},
			{"commands.basic.alias", "  &a/alias &8[&bplayer&8] &7- See who is linked to a user by IPs"},
			{"commands.basic.ip", "  &a/av ip &7- Shows more information about checking IPs"},
			{"commands.basic.uuid", "  &a/av uuid &7- Shows more information about checking UUIDs"},
			{"commands.basic.unlink", "  &a/av unlink &8[&bplayer&8] [&bipAddress&8] &7- Unlinks a player and IP"},
			{"commands.basic.blacklist", "  &a/av blacklist &7- Displays the blacklisting commands"},
			{"commands.basic.whitelist", "  &a/av whitelist &7- Displays the whitelisting commands"},
			{"commands.basic.lockPlayer", "  &a/av lockPlayer &7- Displays the IP-locking commands"},	
			{"commands.basic.ban", "  &a/av ban &8[&bplayer&8] [&breason&8]"},
			{"commands.basic.unban", "  &a/av unban &8[&bplayer&8]"},
			{"commands.basic.banip", "  &a/av banip &8[&bipAddress&8] [&breason&8]"},
			{"commands.basic.unbanip", "  &a/av unbanip &8[&bipAddress&8]"},
			{"commands.basic.perms", "  &a/av perms &8[&bpage&8] &7- Lists the permission nodes used by iPAV"},
			{"commands.basic.setJoinMessage", "  &a/av setJoinMessage &7- Shows more join-message info"},
			{"commands.basic.setQuitMessage", "  &a/av setQuitMessage &7- Shows more quit-message info"},
			{"commands.basic.setKickMessage", "  &a/av setKickMessage &7- Shows more kick-message info"},
			{"commands.basic.joinDate", "  &a/joinDate &8[&bplayer&8] &7- See when someone joined the server"},
			{"commands.basic.blankUUID", "No UUID (old log)"},
			{"commands.basic.versionCheck", "  &a/av versionCheck &7- Checks for the latest version on Bukkit"},
			{"commands.basic.reload", "  &a/av reload &7- Reloads the plugin files"},
			{"commands.view.logins", "Your login information viewing is now {on/off}&7."},
			{"commands.view.deniedLogins", "Your denied-login information viewing is now {on/off}&7."},
			{"commands.view.avSpy", "Your AVSpy setting-change viewing is now {on/off}&7."},
			{"commands.view.syntax", "Correct usage: &a/av view &8[&elogins&8/&edeniedLogins&8/&eavSpy&8]"},
			{"commands.view.on", "&aON"},
			{"commands.view.off", "&cOFF"},
			{"commands.viewerList.header", "Players that have their viewing turned on:"},
			{"commands.viewerList.namePrefixLogins", "        &7Logins: &b"},
			{"commands.viewerList.namePrefixDeniedLogins", "        &7Denied Logins: &e"},
			{"commands.viewerList.namePrefixAVSpy", "        &7AVSpy: &9"},
			{"commands.viewerList.nobodyViewing", "        &7Nobody online has their viewing turned on."},
			{"commands.online.header", "Player Connections"},
			{"commands.online.center", " &7connected with: "},
			{"commands.online.noneOnline", "  &7There are no players online."},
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
			{"commands.perms.nodePrefix", "&a "},
			{"commands.log.dataPrefix", "        &f"},
			{"commands.log.dataSplitter", "&7  on  &f"},
			
			// Player Log Commands
			{"commands.player.help.header", "Player Log Commands"},
			{"commands.player.help.basic", "  &a/av pl&7 - Displays the different player log commands"},
			{"commands.player.help.check", "  &a/av pl check &8[&bplayer&8]&7 - Lists someone's IPs"},
			{"commands.player.help.alias", "  &a/av pl alias &8[&bplayer&8]&7 - See who is linked to a user by IPs"},
			{"commands.player.help.list", "  &a/av pl list &8[&bpage&8]&7 - A user list in order of first-logged"},
			{"commands.player.help.search", "  &a/av pl search &8[&bsearchText&8] [&bpage&8]&7 - Username searching"},
			{"commands.player.help.uuids", "  &a/av pl uuids &8[&bplayer&8]&7 - List the UUIDs that have used a name"},
			
			// Syntax for Player Log Commands
			{"commands.player.syntax.check", "Correct usage: &a/av pl c &8[&bplayer&8]"},
			{"commands.player.syntax.alias", "Correct usage: &a/av pl alias &8[&bplayer&8]"},
			{"commands.player.syntax.search", "Correct usage: &a/av pl se &8[&bsearchText&8] [&bpage&8]"},
			{"commands.player.syntax.uuids", "Correct usage: &a/av pl uuids &8[&bplayer&8]"},
			
			// Name Log Commands: Check 
			{"commands.player.check.playerNotFound", "There are no records for that player!"},
			{"commands.player.check.playerFound.header", "'s IP addresses:"},
			{"commands.player.check.playerFound.uuidPrefix", "&b "},
			
			// Name Log Commands: Alias
			{"commands.player.alias.header", "'s Alias List (from all of his/her IPs)"},
			
			// Name Log Commands: List
			{"commands.player.list.header", "Logged Player List [{currentPage}/{totalPages}]"},
			{"commands.player.list.displayFormat", "&8 {listNumber}. &e{playerName}"},

			// Player Log Commands: Search
			{"commands.player.search.header", "Player Search List for &c{searchText}&7 [{currentPage}/{totalPages}]"},
			{"commands.player.search.displayFormat", "&8 {listNumber}. &e{playerName}"},
			{"commands.player.search.noMatch", "There were no search matches for &c{searchText}"},
			{"commands.player.search.searching", "Searching for matches..."},
			
			// Player Log Commands: UUIDs
			{"commands.player.uuids.playerNotFound", "There are no records for that player!"},
			{"commands.player.uuids.playerFound.header", "'s UUIDs:"},
			
			// Address Log Commands
			{"commands.ip.help.header", "Address Log Commands"},
			{"commands.ip.help.basic", "  &a/av ip&7 - Displays the different address log commands"},
			{"commands.ip.help.check", "  &a/av ip check &8[&bipAddress&8]&7 - Lists who used the IP"},
			// Address Log Commands: Checking
			{"commands.ip.check.addressNotFound", "        &7There are no records for &b"},
			{"commands.ip.check.addressFound.header", "Address Player List(s)"},
			{"commands.ip.check.addressFound.ipPrefix", "&b "},
			{"commands.ip.check.addressFound.ipSuffix", "&7's player list:"},
			{"commands.ip.check.addressFound.playerPrefix", "          &f"},
			{"commands.ip.check.startSearching", "        &7Searching address data..."},
			{"commands.ip.check.doneSearching", "        &7Finished searching address data."},
			{"commands.ip.check.syntax", "Correct usage: &a/av ip c &8[&bipAddress&8]"},
			// UUID Log Commands
			{"commands.uuid.help.header", "UUID Log Commands"},
			{"commands.uuid.help.basic", "  &a/av uuid&7 - Displays the different UUID log commands"},
			{"commands.uuid.help.check", "  &a/av uuid check &8[&buuid&8]&7 - Lists the names/IPs of a UUID"},
			{"commands.uuid.check.noLogs", "&c{uuid} &7has no logs."},
			{"commands.uuid.check.logsFound.header", "Logs of &e{uuid}"},
			{"commands.uuid.check.logsFound.ipPrefix", "&b "},
			{"commands.uuid.check.syntax", "Correct usage: &a/av uuid c &8[&buuid&8]"},
			// Unlink Command
			{"commands.unlink.header", "Removing Links"},
			{"commands.unlink.syntax", "Correct usage: &a/av unlink &8[&bplayer&8] [&bipAddress&8]"},
			{"commands.unlink.removed.dataPrefix", "  &f"},
			{"commands.unlink.removed.dataSuffix", " &7has been removed from &f"},
			{"commands.unlink.removed.empty", " &7has no log definition data and will be removed."},
			{"commands.unlink.noLink", " &7was not linked to &f"},
			
			// Join/Quit Message Commands
			{"commands.setJoinMessage.message", "default"},
			{"commands.setJoinMessage.basic1", "You must enter a message for &a/av sjm &8[&bmessage&8]"},
			{"commands.setJoinMessage.basic2", "To use the default message, type: &a/av sjm default"},
			{"commands.setJoinMessage.basic3", "You may add colors by using &b&&7 with a color code."},
			{"commands.setJoinMessage.basic4", "Use &b{name}&7 where you want their name to be."},
			{"commands.setJoinMessage.basic5", "To turn off join messages, type: &a/av sjm off"},
			{"commands.setJoinMessage.current", "The current join message is:&v{message}"},
			{"commands.setJoinMessage.newMessageSet", "You have set a new join messsage! Example:&v{message}"},

			{"commands.setQuitMessage.message", "default"},
			{"commands.setQuitMessage.basic1", "You must enter a message for &a/av sqm &8[&bmessage&8]"},
			{"commands.setQuitMessage.basic2", "To use the default message, type: &a/av sqm default"},
			{"commands.setQuitMessage.basic3", "You may add colors by using &b&&7 with a color code."},
			{"commands.setQuitMessage.basic4", "Use &b{name}&7 where you want their name to be."},
			{"commands.setQuitMessage.basic5", "Use &b{nick}&7 to display someone's nickname instead."},
			{"commands.setQuitMessage.basic6", "To turn off quit messages, type: &a/av sqm off"},
			{"commands.setQuitMessage.current", "The current quit message is:&v{message}"},
			{"commands.setQuitMessage.newMessageSet", "You have set a new quit messsage! Example:&v{message}"},

			{"commands.setKickMessage.message", "default"},
			{"commands.setKickMessage.basic1", "You must enter a message for &a/av skm &8[&bmessage&8]"},
			{"commands.setKickMessage.basic2", "To use the default message, type: &a/av skm default"},
			{"commands.setKickMessage.basic3", "You may add colors by using &b&&7 with a color code."},
			{"commands.setKickMessage.basic4", "Use &b{name}&7 where you want their name to be."},
			{"commands.setKickMessage.basic5", "Use &b{nick}&7 to display someone's nickname instead."},
			{"commands.setKickMessage.basic6", "To turn off kick messages, type: &a/av skm off"},
			{"commands.setKickMessage.current", "The current kick message is:&v{message}"},
			{"commands.setKickMessage.newMessageSet", "You have set a new kick messsage! Example:&v{message}"},
			
			// Join Date Command
			{"commands.joinDate.self", "&7 Your player file says you first joined on:&v &a{date}"},
			{"commands.joinDate.others", "&9 {player}&7's file says he/she first joined on:&v &a{date}"},
			{"commands.joinDate.dateFormat", "MMMM dd, yyyy [hh:mm:ss] zzzz"},
			{"commands.joinDate.neverPlayed", "&c {player}&7 did not have an accessible player file."},
			{"commands.joinDate.noConsole", "You must specify a player when using this command from the console."},
			
			// Message viewData
			{"view.connectionFormat", "{prefix}&8\"{color}{username}&8\" &7IP: {color}{address} &7Aliases: &b{totalUsers} &7IPs: &b{numberOfIPs}"},
			{"view.blockMainFormat", "{prefix}{statColor}{username}&7 was blocked from using {statColor}{address}"},
			{"view.blockReasonFormat", "&8Reason: &f{reason}"},
			{"view.autoTempBanIP.banFormat", "{prefix}&4{address}&7 has been temp-banned for {duration} minutes."},
			{"view.autoTempBanIP.unbanFormat", "{prefix}&4{address}&7 has been unbanned."},
			{"view.autoTempBanIP.banReason", "&4You may not connect right now.&v&fPlease try again later~"},

			// Post-command messages
			{"commands.aliasSyntax", "Correct usage: &a/alias &8[&bplayer&8]"},
			{"commands.reload", "The plugin files have been reloaded."}
		};

		// A key counts as missing when get returns null; only then is the default written, so
		// existing values are never overwritten.
		for (int i = 0; i < messageList.length; i++)
		{
			if (messages.get(messageList[i][0]) == null)
			{
				// createSection is followed at once by set, which replaces the new section with
				// the default string.
				messages.createSection(messageList[i][0]);
				messageList[i][1].replace('ｧ', '§');
				messages.set(messageList[i][0], messageList[i][1]);
			}
		}

		// Saved every start so newly added default keys show up in the file.
		Uso.saveYaml(messages, "plugins/iPAddressViewer/messages.yml");
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		// When marked unstable the sender is warned and onDisable runs; the command dispatch below
		// still follows.
		if (UNSTABLE)
		{
			Msg.msg(sender, "&4 iPAV v"+this.getDescription().getVersion()+" has been marked as unstable!");
			Msg.msg(sender, "&4 Its commands and events have been disabled.");
			onDisable();
		}

		// Every sub-handler is called for every /ipav use; each returns 1 if args[0] selected it,
		// even when it then denies access, else 0. A sum of 0 means nothing matched. Example:
		// "/ipav colors" gets 1 from colorsCommand only, so the unknown-command message is not
		// sent.
		if (cmd.getName().equalsIgnoreCase("ipav"))
		{
			short validCommandFound = 0;

			lastPlayerToLogIn = null;
			lastPlayerToConnect = null;

			validCommandFound += helpCommand(sender, args);
			validCommandFound += viewCommand(sender, args);
			validCommandFound += viewerListCommand(sender, args);
			validCommandFound += listCommand(sender, args);
			validCommandFound += colorsCommand(sender, args);
			validCommandFound += permsCommand(sender, args);
			validCommandFound += reloadCommand(sender, args);
			validCommandFound += playerCommand(sender, args);
			validCommandFound += addressCommand(sender, args);
			validCommandFound += uuidCommand(sender, args);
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

			if (validCommandFound == 0)
			{
				Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.unknown"));
			}
			
			return true;
		}
		else if(cmd.getName().equalsIgnoreCase("alias"))
		{
			// Only ipav.command is checked here; without it the command's description from the
			// plugin descriptor is sent instead.
			if (sender.hasPermission("ipav.command"))
			{
				AliasCommand.execute(sender, args, 0, messages.getString("commands.aliasSyntax"));
			}
			else
			{
				Msg.msg(sender, cmd.getDescription());
			}
			return true;
		}
		else if (cmd.getName().equalsIgnoreCase("joindate") ||
				 cmd.getName().equalsIgnoreCase("datejoined") ||
				 cmd.getName().equalsIgnoreCase("firstplayed") ||
				 cmd.getName().equalsIgnoreCase("firstseen") ||
				 cmd.getName().equalsIgnoreCase("firstjoined") ||
				 cmd.getName().equalsIgnoreCase("firstjoin") ||
				 cmd.getName().equalsIgnoreCase("firstlogin"))
		{
			// With the others permission and a name, lookup goes: online player by exact name,
			// then offline player by name who has played before, then args[0] parsed as a UUID; a
			// non-UUID string makes UUID.fromString throw IllegalArgumentException, which the
			// catch turns into the neverPlayed message.
			if (sender.hasPermission("ipav.command.joinDate.others") && args.length >= 1)
			{
				if (Bukkit.getPlayerExact(args[0]) != null && Bukkit.getPlayerExact(args[0]).isOnline())
				{
					// getFirstPlayed gives milliseconds since the epoch; the date pattern comes
					// from messages, default "MMMM dd, yyyy [hh:mm:ss] zzzz".
					Date dateFirstPlayed = new Date(Bukkit.getPlayerExact(args[0]).getFirstPlayed());
					SimpleDateFormat joinDateFormat = new SimpleDateFormat(Msg.f(messages.getString("commands.joinDate.dateFormat")));

					Msg.msg(sender, messages.getString("commands.joinDate.others").replace("{player}", Bukkit.getPlayerExact(args[0]).getName()).replace("{server}", this.getServer().getServerName()).replace("{date}", joinDateFormat.format(dateFirstPlayed)));
				}
				else if (Bukkit.getOfflinePlayer(args[0]).hasPlayedBefore() && Bukkit.getOfflinePlayer(args[0]) != null)
				{
					Date dateFirstPlayed = new Date(Bukkit.getOfflinePlayer(args[0]).getFirstPlayed());
					SimpleDateFormat joinDateFormat = new SimpleDateFormat(Msg.f(messages.getString("commands.joinDate.dateFormat")));

					Msg.msg(sender, messages.getString("commands.joinDate.others").replace("{player}", Bukkit.getOfflinePlayer(args[0]).getName()).replace("{server}", this.getServer().getServerName()).replace("{date}", joinDateFormat.format(dateFirstPlayed)));
				}
				else
				{
					try
					{
						if (Bukkit.getOfflinePlayer(UUID.fromString(args[0])).hasPlayedBefore() && Bukkit.getOfflinePlayer(UUID.fromString(args[0])) != null)
						{
							Date dateFirstPlayed = new Date(Bukkit.getOfflinePlayer(UUID.fromString(args[0])).getFirstPlayed());
							SimpleDateFormat joinDateFormat = new SimpleDateFormat(Msg.f(messages.getString("commands.joinDate.dateFormat")));
		
							Msg.msg(sender, messages.getString("commands.joinDate.others").replace("{player}", Bukkit.getOfflinePlayer(UUID.fromString(args[0])).getName()).replace("{server}", this.getServer().getServerName()).replace("{date}", joinDateFormat.format(dateFirstPlayed)));
						}
						else
						{
							Msg.msg(sender, messages.getString("commands.joinDate.neverPlayed").replace("{server}", this.getServer().getServerName()).replace("{player}", args[0]));
						}
					}
					catch (Exception e)
					{
						Msg.msg(sender, messages.getString("commands.joinDate.neverPlayed").replace("{server}", this.getServer().getServerName()).replace("{player}", args[0]));
					}
				}
			}
			else if (sender.hasPermission("ipav.command.joinDate"))
			{
				if (sender instanceof Player)
				{
					Date dateFirstPlayed = new Date(((Player)sender).getFirstPlayed());
					SimpleDateFormat joinDateFormat = new SimpleDateFormat(Msg.f(messages.getString("commands.joinDate.dateFormat")));

					Msg.msg(sender, messages.getString("commands.joinDate.self").replace("{server}", this.getServer().getServerName()).replace("{date}", joinDateFormat.format(dateFirstPlayed)));
				}
				else
				{
					Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.joinDate.noConsole"));
				}
			}
			
			return true;
		}
		
		// Returning false makes Bukkit send the command's usage text for names this plugin does
		// not handle.
		return false;
	}

	short helpCommand(CommandSender sender, String[] args)
	{
		// Matches no arguments, "?" exactly, or "help" in any case; returns 1 even on denial so
		// onCommand doesn't add the unknown message.
		if (args.length == 0 || (args.length > 0 && (args[0].compareTo("?") == 0 || args[0].compareToIgnoreCase("help") == 0)))
		{
			if (sender.hasPermission("ipav.command"))
			{
				Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.basic.headerPrefix")+"Vexmoor's Address Viewer "+messages.getString("commands.basic.versionPrefix")+"("+getDescription().getVersion()+")");
				Msg.msg(sender, messages.getString("commands.basic.help"));
				Msg.msg(sender, messages.getString("commands.basic.view"));
				Msg.msg(sender, messages.getString("commands.basic.viewerList"));
				Msg.msg(sender, messages.getString("commands.basic.online"));
				Msg.msg(sender, messages.getString("commands.basic.colors"));
				Msg.msg(sender, messages.getString("commands.basic.player"));
				Msg.msg(sender, messages.getString("commands.basic.alias"));
				Msg.msg(sender, messages.getString("commands.basic.ip"));
				Msg.msg(sender, messages.getString("commands.basic.uuid"));
				Msg.msg(sender, messages.getString("commands.basic.unlink"));
				Msg.msg(sender, messages.getString("commands.basic.perms"));
				Msg.msg(sender, messages.getString("commands.basic.setJoinMessage"));
				Msg.msg(sender, messages.getString("commands.basic.setQuitMessage"));
				Msg.msg(sender, messages.getString("commands.basic.setKickMessage"));
				Msg.msg(sender, messages.getString("commands.basic.joinDate"));
				Msg.msg(sender, messages.getString("commands.basic.versionCheck"));
				Msg.msg(sender, messages.getString("commands.basic.reload"));
			}
			else
			{
				Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.noAccess"));
			}

			return 1;
		}

		return 0;
	}

	short viewCommand(CommandSender sender, String[] args)
	{
		// Accepts "view" or "ts"; non-player senders get noConsole because the lists hold Player
		// objects and toggles are keyed by UUID.
		if (args.length >= 1 && (args[0].compareToIgnoreCase("view") == 0 || args[0].compareToIgnoreCase("ts") == 0))
		{
			if (sender instanceof Player)
			{
				Player p = (Player) sender;
				String uuid = p.getUniqueId().toString();

				// Missing toggles are seeded from viewDefaults only for kinds the sender may use,
				// then saved, so the reload-from-disk steps below start from a file that already
				// holds those defaults.
				if (userToggles.get(uuid+".toggleLogins") == null && sender.hasPermission("ipav.command.view.logins"))
				{
					userToggles.set(uuid+".toggleLogins", getConfig().getBoolean("viewDefaults.logins"));
				}
				if (userToggles.get(uuid+".toggleDeniedLogins") == null && sender.hasPermission("ipav.command.view.deniedLogins"))
				{
					userToggles.set(uuid+".toggleDeniedLogins", getConfig().getBoolean("viewDefaults.deniedLogins"));
				}
				if (userToggles.get(uuid+".toggleAVSpy") == null && sender.hasPermission("ipav.command.view.avSpy"))
				{
					userToggles.set(uuid+".toggleAVSpy", getConfig().getBoolean("viewDefaults.avSpy"));
				}
				Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");

				// A bare "view" only prints the syntax.
				if (args.length == 1)
				{
					Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.view.syntax"));
				}
				else if ((args.length >= 2 && args[1].toLowerCase().startsWith("i")) || args[1].toLowerCase().startsWith("l"))
				{
					if (sender.hasPermission("ipav.command.view.logins"))
					{
						// Two arguments toggle: if the sender is in the list it is removed and
						// false written, returning at once; otherwise it is added and true
						// written.
						if (args.length == 2)
						{
							for (int i = 0; i < loginViewers.size(); i ++)
							{
								if (loginViewers.get(i).equals(sender))
								{
									loginViewers.remove(i);

									// userToggles is reloaded from disk before the change and
									// saved after it; the defaults written above were already
									// saved, so nothing pending is lost.
									userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
									userToggles.set(uuid+".toggleLogins", false);
									Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
									Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.view.logins").replace("{on/off}", messages.getString("commands.view.off")));

									return 1;
								}
							}

							loginViewers.add((Player) sender);

							userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
							userToggles.set(uuid+".toggleLogins", true);
							Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
							Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.view.logins").replace("{on/off}", messages.getString("commands.view.on")));
							return 1;
						}
						else if (args.length >= 3)
						{
							// With a third argument, "on" or "true" in any case forces viewing on
							// and any other word forces it off; remove followed by add keeps one
							// entry for the player.
							if (args[2].compareToIgnoreCase("on") == 0 || args[2].compareToIgnoreCase("true") == 0)
							{
								loginViewers.remove(p);
								loginViewers.add(p);
								
								userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
								userToggles.set(uuid+".toggleLogins", true);
								Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
								
								Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.view.logins").replace("{on/off}", messages.getString("commands.view.on")));
							}
							else
							{
								// Forcing off removes matching entries by index from the list,
								// then records false for the player.
								for (int i = 0; i < loginViewers.size(); i ++)
								{
									if (loginViewers.get(i).equals(p))
									{
										loginViewers.remove(i);
									}
								}
								userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
								userToggles.set(uuid+".toggleLogins", false);
								Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
								
								Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.view.logins").replace("{on/off}", messages.getString("commands.view.off")));
							}

							return 1;
						}
					}
					else
					{
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.noAccess"));
					}
				}
				else if (args.length >= 2 && (args[1].toLowerCase().startsWith("a") || args[1].toLowerCase().startsWith("s")))
				{
					// Same toggle and force-on/off pattern as the logins branch, applied to
					// avSpyViewers and the toggleAVSpy key.
					if (sender.hasPermission("ipav.command.view.avSpy"))
					{
						if (args.length == 2)
						{
							for (int i = 0; i < avSpyViewers.size(); i ++)
							{
								if (avSpyViewers.get(i).equals(p))
								{
									avSpyViewers.remove(i);

									userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
									userToggles.set(uuid+".toggleAVSpy", false);
									Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");

									Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.view.avSpy").replace("{on/off}", messages.getString("commands.view.off")));

									return 1;
								}
							}

							avSpyViewers.add((Player) sender);

							userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
							userToggles.set(uuid+".toggleAVSpy", true);
							Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");

							Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.view.avSpy").replace("{on/off}", messages.getString("commands.view.on")));
							return 1;
						}
						else if (args.length >= 3)
						{
							if (args[2].compareToIgnoreCase("on") == 0 || args[2].compareToIgnoreCase("true") == 0)
							{
								avSpyViewers.remove(p);
								avSpyViewers.add(p);

								userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
								userToggles.set(uuid+".toggleAVSpy", true);
								Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");

								Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.view.avSpy").replace("{on/off}", messages.getString("commands.view.on")));
							}
							else
							{
								for (int i = 0; i < avSpyViewers.size(); i ++)
								{
									if (avSpyViewers.get(i).equals(p))
									{
										avSpyViewers.remove(i);
									}
								}

								userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
								userToggles.set(uuid+".toggleAVSpy", false);
								Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");

								Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.view.avSpy").replace("{on/off}", messages.getString("commands.view.off")));
							}

							return 1;
						}
					}
					else
					{
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.noAccess"));
					}
				}
				else if (args.length >= 2 && (args[1].toLowerCase().startsWith("b") || args[1].toLowerCase().startsWith("d")))
				{
					// Same pattern again for deniedLoginViewers and the toggleDeniedLogins key.
					if (sender.hasPermission("ipav.command.view.deniedLogins"))
					{
						if (args.length == 2)
						{
							for (int i = 0; i < deniedLoginViewers.size(); i ++)
							{
								if (deniedLoginViewers.get(i).equals(p))
								{
									deniedLoginViewers.remove(i);

									userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
									userToggles.set(uuid+".toggleDeniedLogins", false);
									Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");

									Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.view.deniedLogins").replace("{on/off}", messages.getString("commands.view.off")));

									return 1;
								}
							}

							deniedLoginViewers.add((Player) sender);

							userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
							userToggles.set(uuid+".toggleDeniedLogins", true);
							Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");

							Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.view.deniedLogins").replace("{on/off}", messages.getString("commands.view.on")));
							return 1;
						}
						else if (args.length >= 3)
						{
							if (args[2].compareToIgnoreCase("on") == 0 || args[2].compareToIgnoreCase("true") == 0)
							{
								deniedLoginViewers.remove(p);
								deniedLoginViewers.add(p);

								userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
								userToggles.set(uuid+".toggleDeniedLogins", true);
								Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");

								Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.view.deniedLogins").replace("{on/off}", messages.getString("commands.view.on")));
							}
							else
							{
								for (int i = 0; i < deniedLoginViewers.size(); i ++)
								{
									if (deniedLoginViewers.get(i).equals(p))
									{
										deniedLoginViewers.remove(i);
									}
								}

								userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
								userToggles.set(uuid+".toggleDeniedLogins", false);
								Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");

								Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.view.deniedLogins").replace("{on/off}", messages.getString("commands.view.off")));
							}

							return 1;
						}
					}
					else
					{
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.noAccess"));
					}
				}
				else
				{
					Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.view.syntax"));
				}
			}
			else
			{
				Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.noConsole"));
			}

			// Any "view" or "ts" use counts as handled, including denials and syntax errors.
			return 1;
		}

		return 0;
	}

	short viewerListCommand(CommandSender sender, String[] args)
	{
		// The regex must match the whole lower-cased word: seerlist, viewerlist, sl or vl.
		if (args.length >= 1 && args[0].toLowerCase().matches("seerlist|viewerlist|sl|vl"))
		{
			if (sender.hasPermission("ipav.command.viewerList"))
			{
				// Count entries that are in a list but hidden from this sender, used below to
				// decide whether anyone was shown.
				short loginViewerExemptCount = 0;
				short deniedLoginViewerExemptCount = 0;
				short avSpyViewerExemptCount = 0;

				Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.viewerList.header"));

				// Entries without the view permission are removed and i is stepped back so the
				// element that shifted into slot i is not skipped. For a sender without the bypass
				// permission, offline or exempt viewers are counted instead of shown.
				for (int i = 0; i < loginViewers.size(); i ++)
				{
					if (loginViewers.get(i).hasPermission("ipav.command.view.logins"))
					{
						if (!sender.hasPermission("ipav.bypass.viewerListExempt") && 
								(!loginViewers.get(i).isOnline() || loginViewers.get(i).hasPermission("ipav.exempt.viewerList")))
						{
							loginViewerExemptCount ++;
						}
						else
						{
							Msg.msg(sender, messages.getString("commands.viewerList.namePrefixLogins")+loginViewers.get(i).getName());
						}
					}
					else
					{
						loginViewers.remove(i);
						i --;
					}
				}

				// Same walk for AVSpy viewers.
				for (int i = 0; i < avSpyViewers.size(); i ++)
				{
					if (avSpyViewers.get(i).hasPermission("ipav.command.view.avSpy"))
					{
						if (!sender.hasPermission("ipav.bypass.viewerListExempt") && 
								(!avSpyViewers.get(i).isOnline() || avSpyViewers.get(i).hasPermission("ipav.exempt.viewerList")))
						{
							avSpyViewerExemptCount ++;
						}
						else
						{
							Msg.msg(sender, messages.getString("commands.viewerList.namePrefixAVSpy")+avSpyViewers.get(i).getName());
						}
					}
					else
					{
						avSpyViewers.remove(i);
						i --;
					}
				}

				// Same walk for denied-login viewers.
				for (int i = 0; i < deniedLoginViewers.size(); i ++)
				{
					if (deniedLoginViewers.get(i).hasPermission("ipav.command.view.deniedLogins"))
					{
						if (!sender.hasPermission("ipav.bypass.viewerListExempt") && 
								(!deniedLoginViewers.get(i).isOnline() || deniedLoginViewers.get(i).hasPermission("ipav.exempt.viewerList")))
						{
							deniedLoginViewerExemptCount ++;
						}
						else
						{
							Msg.msg(sender, messages.getString("commands.viewerList.namePrefixDeniedLogins")+deniedLoginViewers.get(i).getName());
						}
					}
					else
					{
						deniedLoginViewers.remove(i);
						i --;
					}
				}

				// "Nobody viewing" shows when a sender without bypass had no visible entries in
				// any list, or a sender with bypass found all three lists empty. Example: two
				// login viewers who are both exempt, none elsewhere, sender without bypass: 2
				// minus 2 is 0 in each list, so the message shows.
				if (((loginViewers.size()-loginViewerExemptCount) <= 0 && (avSpyViewers.size()-avSpyViewerExemptCount) <= 0 && 
						(deniedLoginViewers.size()-deniedLoginViewerExemptCount) <= 0 && 
						!sender.hasPermission("ipav.bypass.viewerListExempt")) || 
						(sender.hasPermission("ipav.bypass.viewerListExempt") && loginViewers.size() == 0 && 
						avSpyViewers.size() == 0 && deniedLoginViewers.size() == 0))
				{
					Msg.msg(sender, messages.getString("commands.viewerList.nobodyViewing"));
				}
			}
			else
			{
				Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.noAccess"));
			}

			return 1;
		}

		return 0;
	}

	short listCommand(CommandSender sender, String[] args)
	{
		// "li…" and "on…" both go to the online-players listing.
		if (args.length > 0 && (args[0].toLowerCase().startsWith("li") || args[0].toLowerCase().startsWith("on")))
		{
			ListOnlinePlayersCommand.execute(sender, args);
			return 1;
		}

		return 0;
	}

	short colorsCommand(CommandSender sender, String[] args)
	{
		// The length check keeps substring(0, 2) from throwing on a one-letter argument.
		if (args.length >= 1 && args[0].length() >= 2 && args[0].substring(0, 2).compareToIgnoreCase("co") == 0)
		{
			if (sender.hasPermission("ipav.command.colors"))
			{
				Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.colors.header"));
				Msg.msg(sender, messages.getString("colors.regular")+messages.getString("commands.colors.regular"));
				Msg.msg(sender, messages.getString("colors.aLittleSimilar")+messages.getString("commands.colors.aLittleSimilar"));
				Msg.msg(sender, messages.getString("colors.moreSimilar")+messages.getString("commands.colors.moreSimilar"));
				Msg.msg(sender, messages.getString("colors.verySimilar")+messages.getString("commands.colors.verySimilar"));
				Msg.msg(sender, messages.getString("colors.same")+messages.getString("commands.colors.same"));
				Msg.msg(sender, messages.getString("colors.blacklisted")+messages.getString("commands.colors.blacklisted"));
				Msg.msg(sender, messages.getString("colors.blacklistedException")+messages.getString("commands.colors.blacklistedException"));
				Msg.msg(sender, messages.getString("colors.whitelisted")+messages.getString("commands.colors.whitelisted"));
				Msg.msg(sender, messages.getString("colors.restricted")+messages.getString("commands.colors.restricted"));
				Msg.msg(sender, messages.getString("colors.restrictedDeny")+messages.getString("commands.colors.restrictedDeny"));
			}
			else
			{
				Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.noAccess"));
			}

			return 1;
		}

		return 0;
	}

	short permsCommand(CommandSender sender, String[] args)
	{
		if (args.length >= 1 && args[0].length() >= 2 && args[0].substring(0, 2).compareToIgnoreCase("pe") == 0)
		{
			if (sender.hasPermission("ipav.command.perms"))
			{
				// Page defaults to 1; a non-numeric page throws inside the try, the exception is
				// discarded and page stays 1.
				int page = 1;

				if (args.length >= 2)
				{
					try
					{
						page = Integer.valueOf(args[1]);
					}
					catch (Exception e)
					{
					}
				}

				Uso.displayPermissions(sender, plugin, messages.getString("prefix"), page, messages.getString("commands.perms.nodePrefix"));
			}
			else
			{
				Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.noAccess"));
			}

			return 1;
		}

		return 0;
	}

	short reloadCommand(CommandSender sender, String[] args)
	{
		// Only an exact single "reload" argument matches; onDisable then onEnable re-reads every
		// file and resets the static lists, and listeners are unregistered and registered again.
		if (args.length == 1 && args[0].compareToIgnoreCase("reload") == 0)
		{
			if (sender.hasPermission("ipav.command.reload"))
			{
				onDisable();
				onEnable();
				Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.reload"));
			}
			else
			{
				Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.noAccess"));
			}

			return 1;
		}

		return 0;
	}

	short playerCommand(CommandSender sender, String[] args)
	{
		// Every argument starting with "pl" is handed to PlayerCommand, which reads the rest of
		// args itself.
		if (args.length > 0 && args[0].toLowerCase().startsWith("pl"))
		{
			PlayerCommand.execute(sender, args);
			return 1;
		}

		return 0;
	}
	
	short addressCommand(CommandSender sender, String[] args)
	{
		// Every argument starting with "ip" goes to AddressCommand.
		if (args.length > 0 && args[0].toLowerCase().startsWith("ip"))
		{
			AddressCommand.execute(sender, args);
			return 1;
		}

		return 0;
	}

	short uuidCommand(CommandSender sender, String[] args)
	{
		// Arguments starting with "uu" or "id" go to UUIDCommand.
		if (args.length > 0 && (args[0].toLowerCase().startsWith("uu") || args[0].toLowerCase().startsWith("id")))
		{
			UUIDCommand.execute(sender, args);
			return 1;
		}

		return 0;
	}

	short unlinkCommand(CommandSender sender, String[] args)
	{
		if (args.length >= 1 && args[0].compareToIgnoreCase("unlink") == 0)
		{
			if (sender.hasPermission("ipav.command.unlink"))
			{
				if (args.length >= 3)
				{
					Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.unlink.header"));
					
					boolean foundLink = false;
					// getLogsOfPlayerName applies playerLogName again; it reads the same key
					// because the result holds no periods and is already lower case.
					List<LogItem> logItems = getLogsOfPlayerName(playerLogName(args[1]));
					
					for (int i = 0; i < logItems.size(); i ++)
					{
						if (logItems.get(i).getAddress().equals(args[2]))
						{
							foundLink = true;
							// Stepping i back after the removal keeps the next entry, now at index
							// i, from being skipped.
							logItems.remove(i);
							i --;
							Msg.msg(sender, messages.getString("commands.unlink.removed.dataPrefix")+args[2]+messages.getString("commands.unlink.removed.dataSuffix")+args[1]);
						}
					}
					
					if (logItems.size() == 0)
					{
						Msg.msg(sender, messages.getString("commands.unlink.removed.dataPrefix")+args[1]+messages.getString("commands.unlink.removed.empty"));
						loggedPlayers.set(playerLogName(args[1]), null);
					}
					else
					{
						loggedPlayers.set(playerLogName(args[1]), logItemListToLogStringList(logItems));
					}
					
					if (!foundLink)
					{
						Msg.msg(sender, messages.getString("commands.unlink.removed.dataPrefix")+args[1]+messages.getString("commands.unlink.noLink")+args[2]);
					}
					
					foundLink = false;
					// addressLogName gives the underscore key form; getLogsOfAddress turns
					// underscores back into periods before looking up.
					logItems = getLogsOfAddress(addressLogName(args[2]));

					for (int i = 0; i < logItems.size(); i ++)
					{
						if (logItems.get(i).getPlayerName().equals(args[1]))
						{
							foundLink = true;
							logItems.remove(i);
							i --;
							Msg.msg(sender, messages.getString("commands.unlink.removed.dataPrefix")+args[1]+messages.getString("commands.unlink.removed.dataSuffix")+args[2]);
						}
					}

					if (logItems.size() == 0)
					{
						Msg.msg(sender, messages.getString("commands.unlink.removed.dataPrefix")+args[2]+messages.getString("commands.unlink.removed.empty"));
						loggedAddresses.set(addressLogName(args[2]), null);
					}
					else
					{
						loggedAddresses.set(addressLogName(args[2]), logItemListToLogStringList(logItems));
					}

					if (!foundLink)
					{
						Msg.msg(sender, messages.getString("commands.unlink.removed.dataPrefix")+args[2]+messages.getString("commands.unlink.noLink")+args[1]);
					}

					// One save covers both edited logs.
					saveLogData();
				}
				else
				{
					Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.unlink.syntax"));
				}
			}
			else
			{
				Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.noAccess"));
			}

			return 1;
		}

		return 0;
	}

	short blacklistCommand(CommandSender sender, String[] args)
	{
		return 0;
	}

	short whitelistCommand(CommandSender sender, String[] args)
	{
		return 0;
	}
	
	short lockPlayerCommand(CommandSender sender, String[] args)
	{
		return 0;
	}

	short banCommand(CommandSender sender, String[] args)
	{
		return 0;
	}
	short unbanCommand(CommandSender sender, String[] args)
	{
		return 0;
	}
	short banipCommand(CommandSender sender, String[] args)
	{
		return 0;
	}
	short unbanipCommand(CommandSender sender, String[] args)
	{
		return 0;
	}
	
	short versionCheckCommand(CommandSender sender, String[] args)
	{
		// The permission is checked before the argument, so a sender without it gets 0 and
		// therefore the unknown-command message rather than noAccess.
		if (sender.hasPermission("ipav.command.versionCheck"))
		{
			// Matches "vc" exactly or any word whose first two letters are "ve", such as "version"
			// or "versionCheck"; the length check protects the substring call.
			if (args.length >= 1 && args[0].length() >= 2 && (args[0].equalsIgnoreCase("vc") || args[0].substring(0,2).equalsIgnoreCase("ve")))
			{
				if (getConfig().getBoolean("checkForUpdates"))
				{
					// Five uploads are listed for a manual check.
					checkForUpdates(sender, 5);
				}
				else
				{
					Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.noAccess"));
				}

			return 1;
			}
		}

		return 0;
	}

	
	static void logData(Player player, InetAddress address, long time, int loginLevel)
	{
		// The entry keeps only the base IPv4 text; date is null here, city, state and country
		// start as "?".
		LogItem logItem = new LogItem(player.getName(), player.getUniqueId().toString(), grabBaseIP(address), null, time, loginLevel, "?", "?", "?");
		// Keeps the location that a geo lookup wrote into the entry this one replaces.
		LogItem lastLogItem = getLastLogItem(player.getName(), player.getUniqueId().toString(), grabBaseIP(address));
		// getLastLogItem only returns the stored entry when its name matches the current name
		// exactly; otherwise location stays "?".
		if (lastLogItem.getAddress().equals(logItem.getAddress())) logItem.applyGeoData(lastLogItem.getCity(), lastLogItem.getState(), lastLogItem.getCountry());

		if (!(staticPlugin.getConfig().getBoolean("dataLogging.logConditions.neverLogWhitelistedIPs") && isWhitelistedIP(address)))
		{
			// Define the log key in the address section
			if (!isLoggedAddress(logItem.getAddress()))
			{
				// The key is created when absent so the list set below lands under a defined
				// section.
				loggedAddresses.createSection(logItem.getLogAddress());
			}

			// If the player's name is listed here already, remove it because it's old and new name will go on the end of the list
			List<LogItem> currentLogItems = getLogsOfAddress(logItem.getAddress());
			// At most one older entry is removed (break); an entry with an empty UUID, as written
			// by the legacy conversion, counts as the same player when the name matches.
			for (int i = 0; i < currentLogItems.size(); i ++)
			{
				if (currentLogItems.get(i).getPlayerName().equals(logItem.getPlayerName()) && 
					(currentLogItems.get(i).getPlayerUUID().equals(logItem.getPlayerUUID()) || currentLogItems.get(i).getPlayerUUID().equals("")))
				{
					currentLogItems.remove(i);
					break;
				}
			}

			// Add the player to the list of users on that address
			currentLogItems.add(logItem);
			loggedAddresses.set(logItem.getLogAddress(), logItemListToLogStringList(currentLogItems));

			// Define the log key in the player section
			if (!isLoggedPlayerName(logItem.getPlayerLogName()))
			{
				loggedPlayers.createSection(logItem.getPlayerLogName());
			}

			// If the address is listed here already, remove it because it's old and new address will go on the end of the list
			currentLogItems = getLogsOfPlayerName(logItem.getPlayerName());
			for (int i = 0; i < currentLogItems.size(); i ++)
			{
				if (currentLogItems.get(i).getAddress().equals(logItem.getAddress()) && 
					(currentLogItems.get(i).getPlayerUUID().equals(logItem.getPlayerUUID()) || currentLogItems.get(i).getPlayerUUID().equals("")))
				{
					currentLogItems.remove(i);
					break;
				}
			}

			// Add the address to the list of this player's logs
			currentLogItems.add(logItem);
			loggedPlayers.set(logItem.getPlayerLogName(), logItemListToLogStringList(currentLogItems));

			// Define the log key in the UUID section
			if (!isLoggedUUID(logItem.getLogPlayerUUID()))
			{
				loggedUUIDs.createSection(logItem.getLogPlayerUUID());
			}

			// If the address is listed here already, remove it because it's old and new address will go on the end of the list
			currentLogItems = getLogsOfUUID(logItem.getPlayerUUID());
			for (int i = 0; i < currentLogItems.size(); i ++)
			{
				// In the UUID list an older entry is replaced when both address and name match, so
				// a renamed player keeps one entry per name and address.
				if (currentLogItems.get(i).getAddress().equals(logItem.getAddress()) && 
					currentLogItems.get(i).getPlayerName().equals(logItem.getPlayerName()))
				{
					currentLogItems.remove(i);
					break;
				}
			}

			// Add the entry to the list of this UUID's logs
			currentLogItems.add(logItem);
			loggedUUIDs.set(logItem.getLogPlayerUUID(), logItemListToLogStringList(currentLogItems));

			// One save after all three lists are updated.
			saveLogData();
		}
	}

	static void checkForUpdates(CommandSender requester, int numberOfVersionsShown)
	{
		// Nothing runs when checkForUpdates is off in the config.
		if (staticPlugin.getConfig().getBoolean("checkForUpdates"))
		{
			// A count above 1 marks a manual or console check that prints progress and a header; a
			// count of 1 is the quiet login check.
			if (numberOfVersionsShown > 1)
			{
				Msg.msg(requester, messages.getString("prefix")+messages.getString("version.checking"));
			}

			// The web request runs asynchronously so the server thread doesn't wait on the
			// network; results are sent back through scheduleSyncDelayedTask so player messages
			// and dispatchCommand run on the main thread.
			Bukkit.getScheduler().runTaskAsynchronously(staticPlugin, new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						final URL curseDataURL = new URL("https://api.curseforge.com/servermods/files?projectIds=65082");
						final BufferedReader in = new BufferedReader(new InputStreamReader(curseDataURL.openStream()));
						// Only the first line of the response is read, so the JSON array must
						// arrive on one line.
						final String curseDataString = in.readLine();
						in.close();
						final JSONParser jsonParser = new JSONParser();
						JSONArray jsonArray = new JSONArray();
						// A parse failure is discarded, leaving the empty array, which leads to
						// the emptyArray message below.
						try
						{
							jsonArray = (JSONArray)jsonParser.parse(curseDataString);
						}
						catch (Exception e) {}
						if (jsonArray.isEmpty())
						{
							Bukkit.getScheduler().scheduleSyncDelayedTask(staticPlugin, new Runnable()
							{
								@Override
								public void run()
								{
									Msg.msg(requester, messages.getString("prefix") + messages.getString("version.emptyArray"));
								}
							});
							// Returning here ends the async task without a version report.
							return;
						}
						// Walk the array backwards so the newest uploads come first
						final List<JSONObject> uploadedFiles = new ArrayList<JSONObject>();
						for (int i = jsonArray.size() - 1; i >= 0; --i)
						{
							try
							{
								// Elements that aren't JSON objects throw ClassCastException and
								// are skipped.
								uploadedFiles.add((JSONObject)jsonArray.get(i));
							}
							catch (Exception e) {}
						}
						// latestFiles holds the first numberOfVersionsShown entries of the
						// newest-first list.
						final List<JSONObject> latestFiles = new ArrayList<JSONObject>(uploadedFiles.subList(0, numberOfVersionsShown));
						// The running version from plugin.yml with a leading "v"; periods are
						// escaped before it goes into a regex.
						final String CURRENT_VERSION = "v" + staticPlugin.getDescription().getVersion();
						try
						{
							if (latestFiles.size() > 0 && numberOfVersionsShown == 1)
							{
								final String latestString = ((String)latestFiles.get(0).get("name")).toLowerCase();
								// The name must hold a space, then the version, not followed by a
								// period, digit or letter. Example: version 2.1 gives the pattern
								// "(.+)? v2\.1(?!(\.|\d|[a-zA-Z]))(.+)?", which matches "ipav v2.1
								// release" but not "ipav v2.10". When the newest upload matches
								// and isn't alpha, the login check returns silently.
								if (latestString.matches("(.+)? " + CURRENT_VERSION.replace(".", "\\.") + "(?!(\\.|\\d|[a-zA-Z]))(.+)?") && !((String)latestFiles.get(0).get("releaseType")).equals("alpha"))
								{
									return;
								}
							}
						}
						catch (Exception e)
						{
							errorRelay(e);
						}
						String buildType = "&4Unknown";
						// Walks uploads newest first to find the one for the running version;
						// release maps to Normal, beta to DevBuild, alpha to UnstableBuild, and
						// the first match ends the walk. With no match the type stays Unknown.
						for (final JSONObject json : uploadedFiles)
						{
							try
							{
								if (((String)json.get("name")).matches("(.+)? " + CURRENT_VERSION.replace(".", "\\.") + "(?!(\\.|\\d|[a-zA-Z]))(.+)?"))
								{
									if (((String)json.get("releaseType")).equalsIgnoreCase("release"))
									{
										buildType = "&aNormal";
									}
									if (((String)json.get("releaseType")).equalsIgnoreCase("beta"))
									{
										buildType = "&cDevBuild";
									}
									if (((String)json.get("releaseType")).equalsIgnoreCase("alpha"))
									{
										buildType = "&4UnstableBuild";
										// An alpha match marks the plugin unstable and disables
										// it; the task returns before any version report is sent.
										UNSTABLE = true;
										Msg.msg(requester, "&4 " + json.get("name") + " has been marked as unstable!");
										Bukkit.getPluginManager().disablePlugin(staticPlugin);
										return;
									}
									break;
								}
								continue;
							}
							catch (Exception e)
							{
								errorRelay(e);
							}
						}
						// Text such as "&9v2.1 &8(&aNormal&8)" that replaces {version} in the
						// currentlyUsing message.
						final String BUILD_TYPE = "&9" + CURRENT_VERSION + " &8(" + buildType + "&8)";
						Bukkit.getScheduler().scheduleSyncDelayedTask(staticPlugin, new Runnable()
						{
							@Override
							public void run()
							{
								Msg.msg(requester, messages.getString("prefix") + messages.getString("version.currentlyUsing").replace("{version}", BUILD_TYPE));
								if (numberOfVersionsShown > 1)
								{
									Msg.msg(requester, messages.getString("version.latestHeader"));
								}
								// Uploads are numbered from 1 in the order shown, newest first.
								int counter = 1;
								for (final JSONObject json : latestFiles)
								{
									String releaseType = "&4Unknown";
									// Each listed upload gets the same release-type mapping as the
									// lookup above.
									if (((String)json.get("releaseType")).equalsIgnoreCase("release"))
									{
										releaseType = "&aNormal";
									}
									if (((String)json.get("releaseType")).equalsIgnoreCase("beta"))
									{
										releaseType = "&cDevBuild";
									}
									if (((String)json.get("releaseType")).equalsIgnoreCase("alpha"))
									{
										releaseType = "&4UnstableBuild";
									}
									final String logText = Msg.f(messages.getString("version.latestFormat")).replace("{#}", String.valueOf(counter)).replace("{name}", (String)json.get("name")).replace("{type}", Msg.f(releaseType)).replace("{bukkit}", (String)json.get("gameVersion"));
									if (requester instanceof Player)
									{
										// Players get a clickable line: tellraw is dispatched from
										// the console with JSON built here, and double quotes in
										// the texts are escaped with backslashes so they stay
										// inside the JSON strings; clicking opens fileUrl and
										// hovering shows the hover text.
										Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + requester.getName() + " [{\"text\": \"" + logText.replace("\"", "\\\"") + "\",\"clickEvent\": {\"action\": \"open_url\",\"value\": \"" + json.get("fileUrl") + "\"},\"hoverEvent\": {\"action\": \"show_text\",\"value\": {\"text\": \"" + Msg.f(messages.getString("version.latestHoverText")).replace("{name}", (String)json.get("name")).replace("\"", "\\\"") + "\"}}}]");
									}
									else
									{
										// Console senders get plain text, since tellraw only
										// targets players.
										requester.sendMessage(logText);
									}
									++counter;
								}
							}
						});
					}
					catch (IOException e)
					{
						// Any IOException from opening or reading the URL reports unableToCheck on
						// the main thread.
						Bukkit.getScheduler().scheduleSyncDelayedTask(staticPlugin, new Runnable()
						{
							@Override
							public void run()
							{
								Msg.msg(requester, messages.getString("prefix") + messages.getString("version.unableToCheck"));
							}
						});
					}
				}
			});
		}
	}

	short joinQuitMessages(CommandSender sender, String[] args)
	{
		if (args.length >= 1)
		{
			if (args[0].equalsIgnoreCase("setJoinMessage") || args[0].equalsIgnoreCase("sjm"))
			{
				if (sender.hasPermission("ipav.command.setJoinMessage"))
				{
					if (args.length > 1)
					{
						// Words after the subcommand are joined with single spaces. Example:
						// ["sjm", "&e{name}", "arrived"] gives "&e{name} arrived"; the space after
						// args[1] is only added when more words follow.
						String combinedMessage = args[1];
						
						if (args.length > 2) combinedMessage += " ";
						for (int i = 2; i < args.length; i ++)
						{
							combinedMessage += args[i];
							if (i+1 != args.length)
							{
								combinedMessage += " ";
							}
									 
						}
						
						// The raw text is stored and saved at once; "default", "on" and "off" are
						// kept as typed.
						messages.set(("commands.setJoinMessage.message"), combinedMessage);
						Uso.saveYaml(messages, "plugins/iPAddressViewer/messages.yml");

						// "default" or "on" preview the built-in join text; the preview gets a
						// white prefix and {name} is filled with the sender's name.
						String messagePreview = "&f"+messages.getString("commands.setJoinMessage.message");
						if (messagePreview.equalsIgnoreCase("&fdefault") || messagePreview.equalsIgnoreCase("&fon"))
						{
							messagePreview = "&e{name} joined the game.";
						}
						Msg.msg(sender, (messages.getString("prefix")+messages.getString("commands.setJoinMessage.newMessageSet").replace("{message}", messagePreview).replace("{name}", sender.getName())));
					}
					else
					{
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setJoinMessage.basic1"));
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setJoinMessage.basic2"));
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setJoinMessage.basic3"));
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setJoinMessage.basic4"));
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setJoinMessage.basic5"));

						// Without a message the help lines are shown, followed by the current
						// setting with the same default substitution.
						String messagePreview = messages.getString("commands.setJoinMessage.message");
						if (messagePreview.equalsIgnoreCase("default") || messagePreview.equalsIgnoreCase("on"))
						{
							messagePreview = "&e{name} joined the game.";
						}
						Msg.msg(sender, (messages.getString("prefix")+messages.getString("commands.setJoinMessage.current").replace("{message}", messagePreview)));
					}
				}
				else
				{
					Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.noAccess"));
				}
				
				return 1;
			}
			else if (args[0].equalsIgnoreCase("setQuitMessage") || args[0].equalsIgnoreCase("sqm"))
			{
				if (sender.hasPermission("ipav.command.setQuitMessage"))
				{
					if (args.length > 1)
					{
						String combinedMessage = args[1];

						if (args.length > 2) combinedMessage += " ";
						for (int i = 2; i < args.length; i ++)
						{
							combinedMessage += args[i];
							if (i+1 != args.length)
							{
								combinedMessage += " ";
							}
									 
						}

						messages.set(("commands.setQuitMessage.message"), combinedMessage);
						Uso.saveYaml(messages, "plugins/iPAddressViewer/messages.yml");

						// The display name is used for {nick} when the sender is a player;
						// otherwise, or if it is null, the plain sender name.
						String nickname = null;
						if (sender instanceof Player) nickname = ((Player)sender).getDisplayName();
						if (nickname == null) nickname = sender.getName();
						
						// Same preview rule as for join messages, with the built-in quit text.
						String messagePreview = "&f"+messages.getString("commands.setQuitMessage.message");
						if (messagePreview.equalsIgnoreCase("&fdefault") || messagePreview.equalsIgnoreCase("&fon"))
						{
							messagePreview = "&e{name} left the game.";
						}
						Msg.msg(sender, (messages.getString("prefix")+messages.getString("commands.setQuitMessage.newMessageSet").replace("{message}", messagePreview).replace("{name}", sender.getName()).replace("{nick}", nickname)));
					}
					else
					{
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setQuitMessage.basic1"));
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setQuitMessage.basic2"));
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setQuitMessage.basic3"));
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setQuitMessage.basic4"));
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setQuitMessage.basic5"));
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setQuitMessage.basic6"));

						String messagePreview = messages.getString("commands.setQuitMessage.message");
						if (messagePreview.equalsIgnoreCase("default") || messagePreview.equalsIgnoreCase("on"))
						{
							messagePreview = "&e{name} left the game.";
						}
						Msg.msg(sender, (messages.getString("prefix")+messages.getString("commands.setQuitMessage.current").replace("{message}", messagePreview)));
					}
				}
				else
				{
					Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.noAccess"));
				}

				return 1;
			}
			else if (args[0].equalsIgnoreCase("setKickMessage") || args[0].equalsIgnoreCase("skm"))
			{
				if (sender.hasPermission("ipav.command.setKickMessage"))
				{
					if (args.length > 1)
					{
						String combinedMessage = args[1];

						if (args.length > 2) combinedMessage += " ";
						for (int i = 2; i < args.length; i ++)
						{
							combinedMessage += args[i];
							if (i+1 != args.length)
							{
								combinedMessage += " ";
							}

						}

						messages.set(("commands.setKickMessage.message"), combinedMessage);
						Uso.saveYaml(messages, "plugins/iPAddressViewer/messages.yml");

						String nickname = null;
						if (sender instanceof Player) nickname = ((Player)sender).getDisplayName();
						if (nickname == null) nickname = sender.getName();

						// The kick preview falls back to the same "left the game" text as the quit
						// preview.
						String messagePreview = "&f"+messages.getString("commands.setKickMessage.message");
						if (messagePreview.equalsIgnoreCase("&fdefault") || messagePreview.equalsIgnoreCase("&fon"))
						{
							messagePreview = "&e{name} left the game.";
						}
						Msg.msg(sender, (messages.getString("prefix")+messages.getString("commands.setKickMessage.newMessageSet").replace("{message}", messagePreview).replace("{name}", sender.getName()).replace("{nick}", nickname)));
					}
					else
					{
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setKickMessage.basic1"));
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setKickMessage.basic2"));
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setKickMessage.basic3"));
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setKickMessage.basic4"));
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setKickMessage.basic5"));
						Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.setKickMessage.basic6"));

						String messagePreview = messages.getString("commands.setKickMessage.message");
						if (messagePreview.equalsIgnoreCase("default") || messagePreview.equalsIgnoreCase("on"))
						{
							messagePreview = "&e{name} left the game.";
						}
						Msg.msg(sender, (messages.getString("prefix")+messages.getString("commands.setKickMessage.current").replace("{message}", messagePreview)));
					}
				}
				else
				{
					Msg.msg(sender, messages.getString("prefix")+messages.getString("commands.noAccess"));
				}

				return 1;
			}
		
		}
	
	return 0;
	}

	/**
	 * Full form used for a fresh login: record a new time, show the viewer notice and run the
	 * update check.
	 */
	static void successfulLoginPostActions(Player player, long time)
	{
		successfulLoginPostActions(player, time, true, true, true);
	}

	@SuppressWarnings("deprecation")
	static void successfulLoginPostActions(Player player, long time, boolean logNewTime, boolean displayNotification, boolean checkForUpdates)
	{
		// Toggles missing for this UUID are seeded from viewDefaults only for kinds the player may
		// use, then saved.
		String uuidKey = player.getUniqueId().toString();

		if (userToggles.get(uuidKey+".toggleLogins") == null && player.hasPermission("ipav.command.view.logins"))
		{
			userToggles.createSection(uuidKey+".toggleLogins");
			userToggles.set(uuidKey+".toggleLogins", staticPlugin.getConfig().getBoolean("viewDefaults.logins"));
		}
		if (userToggles.get(uuidKey+".toggleAVSpy") == null && player.hasPermission("ipav.command.view.avSpy"))
		{
			userToggles.createSection(uuidKey+".toggleAVSpy");
			userToggles.set(uuidKey+".toggleAVSpy", staticPlugin.getConfig().getBoolean("viewDefaults.avSpy"));
		}
		if (userToggles.get(uuidKey+".toggleDeniedLogins") == null && player.hasPermission("ipav.command.view.deniedLogins"))
		{
			userToggles.createSection(uuidKey+".toggleDeniedLogins");
			userToggles.set(uuidKey+".toggleDeniedLogins", staticPlugin.getConfig().getBoolean("viewDefaults.deniedLogins"));
		}
		Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");

		// Each enabled viewer adds a line joined with &v; the notice is only sent when at least
		// one line was added.
		String hoverText = "&4The following have been enabled for you:";
		if (player.hasPermission("ipav.command.view.logins") && userToggles.getBoolean(uuidKey+".toggleLogins"))
		{
			// Players are added to the lists here without checking for an existing entry.
			loginViewers.add(player);
			hoverText += "&v&8 - &bSuccessful Login &7information viewing";
		}
		if (player.hasPermission("ipav.command.view.deniedLogins") && userToggles.getBoolean(uuidKey+".toggleDeniedLogins"))
		{
			deniedLoginViewers.add(player);
			hoverText += "&v&8 - &bDenied Login &7information viewing";
		}
		if (player.hasPermission("ipav.command.view.avSpy") && userToggles.getBoolean(uuidKey+".toggleAVSpy"))
		{
			avSpyViewers.add(player);
			hoverText += "&v&8 - &bAVSpy &7setting-change viewing";
		}
		if (displayNotification && hoverText.contains("&v"))
		{
			Msg.tellraw(player, "", messages.getString("prefix")+"One or more of your viewers have been enabled.", hoverText, "");
		}

		// Logging is skipped for ignored players and when validLogins logging is off in the
		// config.
		if (!shouldIgnore(player) && staticPlugin.getConfig().getBoolean("dataLogging.logConditions.validLogins"))
		{
			// The previous entry for this UUID, or a fresh item with time 0 and level 0 when none
			// matches the current name.
			LogItem lastLog = getLastLogItem(player.getName(), uuidKey, grabBaseIP(player.getAddress()));
			
			// With logNewTime false, as in onEnable for players already online, the previous login
			// time is kept so a restart doesn't look like a new login.
			if (!logNewTime)
			{
				time = lastLog.getLoginTime();
			}
			
			// Level defaults to 1; a nonzero stored level is carried over. Example: the last entry
			// has level -2, so this entry is written with -2 as well.
			int loginLevel = 1;
			
			if (lastLog.getRawLoginLevel() != 0)
			{
				loginLevel = lastLog.getRawLoginLevel();
			}
			
			// player.getAddress() is the socket address; getAddress() on it gives the InetAddress
			// logData expects.
			logData(player, player.getAddress().getAddress(), time, loginLevel);
		}

		// The per-player check uses one version, so an up-to-date server sends nothing.
		if (checkForUpdates && player.hasPermission("ipav.seeUpdates") && staticPlugin.getConfig().getBoolean("checkForUpdates"))
		{
			checkForUpdates(player, 1);
		}
	}

	static void setLastPlayerToConnect(Player player)
	{
		// Cancelling the earlier clearing task means only the newest call decides when the field
		// is cleared.
		if (lastPlayerToConnectTaskID != 0)
		{
			Bukkit.getScheduler().cancelTask(lastPlayerToConnectTaskID);
		}
		lastPlayerToConnect = player;
		lastPlayerToConnectTaskID = Bukkit.getScheduler().runTaskLater(staticPlugin, new Runnable()
		{
			@Override
			public void run()
			{
				lastPlayerToConnect = null;
				lastPlayerToConnectTaskID = 0;
			}
		}, 200L).getTaskId();
	}

	/**
	 * Colour precedence is whitelist, then IP restriction (1 denied, 2 allowed), then blacklist (1
	 * blocked, 2 whitelisted exception), then similarity to online addresses (1 to 4), else
	 * regular. The first rule that applies wins, so a whitelisted address that is also blacklisted
	 * shows the whitelisted colour.
	 */
	@SuppressWarnings("deprecation")
	public static String getAddressColor(Player p, InetAddress address)
	{
		// Check against the whitelist
		if (isWhitelistedIP(address))
		{
			return messages.getString("colors.whitelisted");
		}
		
		// Check who is restricted to if on this address
		short isRestrictedResult = isRestricted(p, grabBaseIP(address));
		if (isRestrictedResult == 1)
		{
			return messages.getString("colors.restrictedDeny");
		}
		else if (isRestrictedResult == 2)
		{
			return messages.getString("colors.restricted");
		}

		// Check against the blacklist
		short isBlacklistedResult = isBlacklisted(p, grabBaseIP(address));
		if (isBlacklistedResult == 1)
		{
			return messages.getString("colors.blacklisted");
		}
		else if (isBlacklistedResult == 2)
		{
			return messages.getString("colors.blacklistedException");
		}

		// Check against all active addresses
		short similarityResult = isSimilarIP(p, grabBaseIP(address));
		if (similarityResult == 1)
		{
			return messages.getString("colors.aLittleSimilar");
		}
		else if (similarityResult == 2)
		{
			return messages.getString("colors.moreSimilar");
		}
		else if (similarityResult == 3)
		{
			return messages.getString("colors.verySimilar");
		}
		else if (similarityResult == 4)
		{
			return messages.getString("colors.same");
		}

		return messages.getString("colors.regular");
	}

	public static boolean isWhitelistedIP(InetAddress address)
	{
		// Entries are plain string prefixes of the dotted address, not whole octets; with the
		// whitelist disabled the result is always false.
		if (whitelist.getBoolean("whitelist.enabled"))
		{
			for (int i = 0; i < whitelist.getStringList("whitelist.IPs").size(); i ++)
			{
				if (grabBaseIP(address).startsWith(whitelist.getStringList("whitelist.IPs").get(i)))
				{
					return true;
				}
			}

			return false;
		}
		return false;
	}

	/**
	 * Returns 0, 1 or 2. For each identifier in identifier_List whose definition is enabled and
	 * whose ip is a prefix of the base address: when blockUsers is true the result is 2 if the
	 * player's name is in whitelistedPlayers ignoring case, else 1. Definitions with blockUsers
	 * false are passed over and later ones checked; no match gives 0.
	 */
	public static short isBlacklisted(Player player, String ipAddress)
	{
		for (int i = 0; i < blacklist.getStringList("blacklist.identifier_List").size(); i ++)
		{
			if (blacklist.getBoolean("blacklist.identifier_Definitions."+blacklist.getStringList("blacklist.identifier_List").get(i)+".enabled") && 
					grabBaseIP(ipAddress).startsWith(blacklist.getString("blacklist.identifier_Definitions."+blacklist.getStringList("blacklist.identifier_List").get(i)+".ip")))
			{
				if (blacklist.getBoolean("blacklist.identifier_Definitions."+blacklist.getStringList("blacklist.identifier_List").get(i)+".blockUsers"))
				{
					for (int k = 0; k < blacklist.getStringList("blacklist.identifier_Definitions."+blacklist.getStringList("blacklist.identifier_List").get(i)+".whitelistedPlayers").size(); k ++)
					{
						if (player.getName().equalsIgnoreCase(blacklist.getStringList("blacklist.identifier_Definitions."+blacklist.getStringList("blacklist.identifier_List").get(i)+".whitelistedPlayers").get(k)))
						{
							return 2;
						}
					}
					return 1;
				}
			}
		}
		return 0;
	}
	/**
	 * Returns the first enabled identifier whose ip prefix matches, whether or not it blocks
	 * users, and an empty string when none matches.
	 */
	public static String getBlacklistIdentifier(String playerName, String ipAddress)
	{
		for (int i = 0; i < blacklist.getStringList("blacklist.identifier_List").size(); i ++)
		{
			if (blacklist.getBoolean("blacklist.identifier_Definitions."+blacklist.getStringList("blacklist.identifier_List").get(i)+".enabled") && 
					grabBaseIP(ipAddress).startsWith(blacklist.getString("blacklist.identifier_Definitions."+blacklist.getStringList("blacklist.identifier_List").get(i)+".ip")))
			{
				return blacklist.getStringList("blacklist.identifier_List").get(i);
			}
		}
		return "";
	}

	/**
	 * Returns 0, 1 or 2 for a player listed in requireIP.players (ignoring case). Definitions are
	 * keyed by the name with periods replaced by a double quote. With restrict true, 2 means the
	 * address starts with one of allowedIPs and 1 means none does; restrict false, an unlisted
	 * player or the feature being off give 0.
	 */
	public static short isRestricted(Player player, String ipAddress)
	{
		if (restrictions.getBoolean("requireIP.enabled"))
		{
			for (int k = 0; k < restrictions.getStringList("requireIP.players").size(); k ++)
			{
				if (restrictions.getStringList("requireIP.players").get(k).equalsIgnoreCase(player.getName()))
				{
					for (int i = 0; i < restrictions.getStringList("requireIP.player_Definitions."+player.getName().replace(".", "\"")+".allowedIPs").size(); i ++)
					{
						if (restrictions.getBoolean("requireIP.player_Definitions."+player.getName().replace(".", "\"")+".restrict") && 
								grabBaseIP(ipAddress).startsWith(restrictions.getStringList("requireIP.player_Definitions."+player.getName().replace(".", "\"")+".allowedIPs").get(i)))
						{
							return 2;
						}
					}

					if (restrictions.getBoolean("requireIP.player_Definitions."+player.getName().replace(".", "\"")+".restrict"))
					{
						return 1;
					}
					else
					{
						return 0;
					}
				}
			}
		}

		return 0;
	}

	@SuppressWarnings("deprecation")
	public static short isSimilarIP(Player player, String ipAddress)
	{
		String[] ipAddressParts = grabBaseIP(ipAddress).split("\\.");

		for (int i = 0; i < Bukkit.getOnlinePlayers().size(); i ++)
		{
			// getAddress().toString() on the socket address contains more than the dotted quad,
			// such as a port; grabBaseIP pulls out the quad before splitting.
			String[] onlineUserAddressParts = grabBaseIP(((Player)Bukkit.getOnlinePlayers().toArray()[i]).getAddress().toString()).split("\\.");

			// The player's own name is skipped so a player doesn't match their own address;
			// addresses that didn't split into four parts are passed over.
			if (!((Player)Bukkit.getOnlinePlayers().toArray()[i]).getName().equals(player.getName()) && ipAddressParts.length >= 4 && 
					onlineUserAddressParts.length >= 4)
			{
				if (ipAddressParts[0].equals(onlineUserAddressParts[0]) && !ipAddressParts[1].equals(onlineUserAddressParts[1]))
				{
					return 1;
				}
				else if (ipAddressParts[0].equals(onlineUserAddressParts[0]) && ipAddressParts[1].equals(onlineUserAddressParts[1]) && 
						!ipAddressParts[2].equals(onlineUserAddressParts[2]))
				{
					return 2;
				}
				else if (ipAddressParts[0].equals(onlineUserAddressParts[0]) && ipAddressParts[1].equals(onlineUserAddressParts[1]) && 
						ipAddressParts[2].equals(onlineUserAddressParts[2]) && !ipAddressParts[3].equals(onlineUserAddressParts[3]))
				{
					return 3;
				}
				else if (ipAddressParts[0].equals(onlineUserAddressParts[0]) && ipAddressParts[1].equals(onlineUserAddressParts[1]) && 
						ipAddressParts[2].equals(onlineUserAddressParts[2]) && ipAddressParts[3].equals(onlineUserAddressParts[3]))
				{
					return 4;
				}
			}
		}

		return 0;
	}

	public boolean isSameIP(Player player, String ipAddress)
	{
		// True only when another online player has exactly the same four octets.
		if (isSimilarIP(player, ipAddress) == 4)
		{
			return true;
		}
		return false;
	}

	/**
	 * Both overloads funnel into the string form through toString.
	 */
	public static String grabBaseIP(InetSocketAddress address)
	{
		return grabBaseIP(address.getAddress());
	}

	public static String grabBaseIP(InetAddress address)
	{
		return grabBaseIP(address.toString());
	}

	public static String grabBaseIP(String address)
	{
		// Turn underscores from log keys back into periods
		address = address.replace("_", ".");
		
		// Trim off any bad characters
		Pattern pattern = Pattern.compile(".*(?<!\\d)(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(?!\\d).*", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(address);

		if (matcher.matches())
		{
			try
			{
				address = matcher.group(1);
			}
			catch (Exception e)
			{
			}

			if (!address.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"))
			{
				Msg.msgC("&4 iPAV ERROR: \""+address+"\" doesn't match standard IPv4 format.");
			}
		}
		else
		{
			Msg.msgC("&4 iPAV ERROR: \""+address+"\" doesn't match standard IPv4 format.");
		}
		
		return address;
	}

	/**
	 * Returns true when the address is already temp-banned or becomes banned on this call. Each
	 * call that doesn't ban adds one recentIPs entry that expires after recentAddressDuration
	 * seconds. With defaults 20 and 30: twenty calls within 30 seconds fill 20 entries, and the
	 * 21st sees counter 20, which reaches the limit and bans the address.
	 */
	@SuppressWarnings("unused")
	static boolean autoTempBanIPSystem(final String eventAddress)
	{
		// See if the address is already tempbanned
		for (int i = 0; i < tempBannedIPs.size(); i ++)
		{
			if (tempBannedIPs.get(i).equals(eventAddress))
			{
				return true;
			}
		}

		// Count how often this address has connected within the recent timeframe
		int counter = 0;
		for (int i = 0; i < recentIPs.size(); i ++)
		{
			if (recentIPs.get(i).equals(eventAddress))
			{
				counter += 1;
			}
		}

		// Ban them if they have hit the limit
		if (counter >= staticPlugin.getConfig().getInt("autoTempBanIP.concurrentCountLimit"))
		{
			tempBannedIPs.add(eventAddress);

			// The duration is shown in minutes as seconds divided by 60.0, so the default 300
			// shows as "5.0".
			Msg.msgC(messages.getString("view.autoTempBanIP.banFormat")
					.replace("{prefix}", messages.getString("prefix"))
					.replace("{address}", eventAddress)
					.replace("{duration}", ""+(staticPlugin.getConfig().getInt("autoTempBanIP.addressBanDuration")/60.0)));

			for (Player pl : deniedLoginViewers)
			{
				if (pl.hasPermission("ipav.command.view.deniedLogins"))
				{
					// The console gets the raw address while each denied-login viewer gets it
					// through filterAddress with their own permissions.
					Msg.msg(pl, messages.getString("view.autoTempBanIP.banFormat")
							.replace("{prefix}", messages.getString("prefix"))
							.replace("{address}", filterAddress(eventAddress, pl))
							.replace("{duration}", ""+(staticPlugin.getConfig().getInt("autoTempBanIP.addressBanDuration")/60.0)));
				}
			}

			final String bannedAddress = eventAddress;
			// The expiry task removes one matching ban entry after addressBanDuration seconds
			// (times 20 ticks) and announces the unban the same two ways.
			Bukkit.getScheduler().runTaskLater(staticPlugin, new Runnable()
			{
				@Override
				public void run()
				{
					for (int i = 0; i < tempBannedIPs.size(); i ++)
					{
						if (tempBannedIPs.get(i).equals(bannedAddress))
						{
							tempBannedIPs.remove(i);

							Msg.msgC(messages.getString("view.autoTempBanIP.unbanFormat")
									.replace("{prefix}", messages.getString("prefix"))
									.replace("{address}", bannedAddress));

							for (Player pl : deniedLoginViewers)
							{
								if (pl.hasPermission("ipav.command.view.deniedLogins"))
								{
									Msg.msg(pl, messages.getString("view.autoTempBanIP.unbanFormat")
											.replace("{prefix}", messages.getString("prefix"))
											.replace("{address}", filterAddress(bannedAddress, pl)));
								}
							}

							break;
						}
					}
				}
			}, staticPlugin.getConfig().getInt("autoTempBanIP.addressBanDuration")*20);

			return true;
		}
		else
		{
			recentIPs.add(eventAddress);

			final String recentAddress = eventAddress;
			// Each recent entry has its own expiry; since the entries for an address are equal,
			// removing the first match lowers that address's count by one.
			Bukkit.getScheduler().runTaskLater(staticPlugin, new Runnable()
			{
				@Override
				public void run()
				{
					for (int i = 0; i < recentIPs.size(); i ++)
					{
						if (recentIPs.get(i).equals(recentAddress))
						{
							recentIPs.remove(i);
							break;
						}
					}
				}
			}, staticPlugin.getConfig().getInt("autoTempBanIP.recentAddressDuration")*20);
		}

		return false;
	}

	public static String filterAddress(InetAddress inetAddress, CommandSender requester)
	{
		return filterAddress(grabBaseIP(inetAddress), requester);
	}
	public static String filterAddress(String address, CommandSender requester)
	{
		// Turn underscores and hyphens from stored keys back into periods
		address = address.replace("_", ".").replace("-", ".");

		String	replacementAddress	= null;
		ConfigurationSection censoredSection = censoredAddresses.getConfigurationSection("addresses");
		if (censoredSection != null)
		{
			// When several keys match, the section's key order decides which replacement is used.
			for (String key : censoredSection.getKeys(false))
			{
				if (address.startsWith(key.replace("_", ".").replace("-", ".")))
				{
					replacementAddress = censoredSection.getString(key);
					break;
				}
			}
		}

		// Replace the IP if needed
		if (replacementAddress != null)
		{
			address = replacementAddress;
		}

		// Censor the entire IP if they don't have permission to view it
		else if (!requester.hasPermission("ipav.view.addresses"))
		{
			address = censoredAddresses.getString("noPermission");
		}

		return address;
	}

	static boolean shouldIgnore(Player p)
	{
		// Uses the address of the player's current connection.
		return shouldIgnore(p, p.getAddress().getAddress());
	}
	
	@SuppressWarnings("unused")
	static boolean shouldIgnore(Player p, InetAddress inetAddress)
	{
		try
		{
			// A disabled ignore list ignores nobody; otherwise UUID, lower-cased name and address
			// prefix are checked in that order.
			if (!ignores.getBoolean("enabled")) return false;

			if (ignores.getStringList("uuids").contains(p.getUniqueId().toString())) return true;
			if (ignores.getStringList("names").contains(p.getName().toLowerCase())) return true;
			if (addressMatchesPartial(inetAddress, ignores.getStringList("addresses"))) return true;

			return false;
		}
		catch (Exception e)
		{
			// Any exception while reading the lists is relayed and the player is treated as not
			// ignored.
			errorRelay(e);
			return false;
		}
	}

	static boolean addressMatchesPartial(InetAddress address, List<String> partialAddresses)
	{
		// Return true if the user matches any IP addresses in the supplied list
		for (String partial : partialAddresses)
		{
			if (addressMatchesPartial(address, partial))
			{
				return true;
			}
		}

		return false;
	}

	static boolean addressMatchesPartial(InetAddress address, String partialAddress)
	{
		// Bytes are signed, so mask them to get the usual 0-255 octets
		String addressString = ""+(address.getAddress()[0] & 0xFF)+"."+(address.getAddress()[1] & 0xFF)+"."+(address.getAddress()[2] & 0xFF)+"."+(address.getAddress()[3] & 0xFF);

		// A plain string prefix, so "10.1" matches both 10.1.x.x and 10.10.x.x.
		if (addressString.startsWith(partialAddress))
		{
			return true;
		}
		
		return false;
	}

	public static void displaySuccessfulConnectInfo(Player player, LogItem logItem)
	{
		// Players with the ipav.exempt.logins permission produce no connection notice at all.
		if (!player.hasPermission("ipav.exempt.logins"))
		{
			String colorString = getAddressColor(player, player.getAddress().getAddress());
			
			// Placeholders are filled in stages; {address} is left until last because each
			// receiver needs a differently filtered address.
			String connectionDisplayString = messages.getString("view.connectionFormat");
			connectionDisplayString = connectionDisplayString.replace("{prefix}", messages.getString("prefix"));
			connectionDisplayString = connectionDisplayString.replace("{color}", colorString);
			connectionDisplayString = connectionDisplayString.replace("{statColor}", colorString);
			connectionDisplayString = connectionDisplayString.replace("{username}", logItem.getPlayerName());
			
			List<LogItem> aliases = getAllAliases(playerLogName(player.getName()));
			aliases.addAll(getAllAliases(playerLogName(player.getName()).toLowerCase()));
			aliases = getUniquePlayerNames(aliases);
	
			connectionDisplayString = connectionDisplayString.replace("{totalUsers}", ""+aliases.size());
			// {directUsers} counts names on this address with duplicates dropped by name and then
			// by UUID; {numberOfIPs} counts distinct addresses in the player's log.
			connectionDisplayString = connectionDisplayString.replace("{directUsers}", ""+getUniqueUUIDs(getUniquePlayerNames(getLogsOfAddress(logItem.getAddress()))).size());
			connectionDisplayString = connectionDisplayString.replace("{numberOfIPs}", ""+getUniqueAddressList(getLogsOfPlayerName(playerLogName(player.getName()))).size());
	
			// The console line uses the console's own permissions for address filtering.
			Msg.msgC(connectionDisplayString.replace("{address}", logItem.getFilteredAddress(Bukkit.getConsoleSender())));

			// The location line goes to the console only, and only when the entry has location
			// data.
			if (logItem.hasLocation())
			{
				String geoMsg = "{prefix}&7Location of {color}{address} &7is: &f"+logItem.getCity()+"&7, &f"+logItem.getState()+"&7, &f"+logItem.getCountry();
				geoMsg = geoMsg.replace("{prefix}", messages.getString("prefix"));
				geoMsg = geoMsg.replace("{color}", colorString);
				geoMsg = geoMsg.replace("{statColor}", colorString);
				geoMsg = geoMsg.replace("{username}", logItem.getPlayerName());
				geoMsg = geoMsg.replace("{address}", logItem.getFilteredAddress(Bukkit.getConsoleSender()));
				
				Msg.msgC(geoMsg);
			}
	
			for (Player pl : loginViewers)
			{
				if (pl.hasPermission("ipav.command.view.logins"))
				{
					// Each login viewer still holding the permission gets the line with an address
					// filtered for them and hover text from the entry.
					Msg.tellraw(pl, "", connectionDisplayString.replace("{address}", logItem.getFilteredAddress(pl)), logItem.getHoverText(pl, colorString), "");
				}
			}
		}
	}

	/**
	 * Rewrites the login entry once more data for it is available. It replaces the final element
	 * of the player, address and UUID lists, relying on logData having appended this login as the
	 * last entry of each. Nothing is rewritten unless the login times agree, which means it is the
	 * same login. A login with no previous login logged (time 0) is only displayed.
	 */
	public static void forwardGeoData(LogItem logItem)
	{
		LogItem lastLogItem = getLastLogItem(logItem.getPlayerName(), logItem.getPlayerUUID(), logItem.getAddress());
		// Time 0 means getLastLogItem found no stored entry for this UUID under this name, so the
		// entry is only displayed and no list is rewritten.
		if (lastLogItem.getLoginTime() == 0)
		{
			displaySuccessfulConnectInfo(Bukkit.getPlayer(UUID.fromString(logItem.getPlayerUUID())), logItem);
			return;
		}

		// When LogItem.matches accepts the stored entry but the times differ, updateTimeAndLevel
		// brings this entry in line with the stored one so the rewrite below goes ahead.
		if (logItem.getLoginTime() != lastLogItem.getLoginTime() && logItem.matches(lastLogItem))
		{
			logItem.updateTimeAndLevel(lastLogItem);
		}
		
		if (logItem.getLoginTime() == lastLogItem.getLoginTime())
		{
			// The same last element is replaced in all three lists with this entry's string, then
			// one save covers them.
			List<String> logList = loggedPlayers.getStringList(logItem.getPlayerLogName());
			logList.remove(logList.size()-1);
			logList.add(logItem.toString());
			loggedPlayers.set(logItem.getPlayerLogName(), logList);

			logList = loggedAddresses.getStringList(logItem.getLogAddress());
			logList.remove(logList.size()-1);
			logList.add(logItem.toString());
			loggedAddresses.set(logItem.getLogAddress(), logList);

			logList = loggedUUIDs.getStringList(logItem.getLogPlayerUUID());
			logList.remove(logList.size()-1);
			logList.add(logItem.toString());
			loggedUUIDs.set(logItem.getLogPlayerUUID(), logList);

			displaySuccessfulConnectInfo(Bukkit.getPlayer(UUID.fromString(logItem.getPlayerUUID())), logItem);

			saveLogData();
		}
	}
	
	/**
	 * One-time import from the legacy playerLog.ipav and ipLog.ipav. Each part runs when the done
	 * flag is unset or its new file is missing. Legacy entries look like "address|date {tag}" or
	 * "name|date {tag}"; converted entries get an empty UUID, time 0 and "?" location. The flag is
	 * set at the end, so later starts skip both parts unless a new file is deleted.
	 */
	void convertLogsForUUIDs()
	{
		HashMap<String, List<LogItem>> playerLogMap = new HashMap<String, List<LogItem>>();

		if (!converter.getBoolean("uuidUpdateLogConversion") || !(new File("plugins/iPAddressViewer/loggedPlayers.ipav")).exists())
		{
			YamlConfiguration playerLog = Uso.loadYaml("plugins/iPAddressViewer/playerLog.ipav");

			// Add all logs from playerLog.ipav to the new YAML format
			Msg.msgC("Converting "+playerLog.getStringList("playerList").size()+" player logs from playerLog.ipav to loggedPlayers.ipav...");
			for (String playerKey : playerLog.getStringList("playerList"))
			{
				try
				{
					// Legacy player keys are lower case with periods written as [\"], the same
					// form playerLogName produces.
					for (String loginData : playerLog.getStringList("playerDefinitions."+playerKey.toLowerCase().replace(".", "[\"]")))
					{
						List<LogItem> logItems = new ArrayList<LogItem>();
						if (playerLogMap.get(playerKey) != null)
						{
							logItems = playerLogMap.get(playerKey);
						}

						String playerName = playerKey;
						String playerUUID = "";
						String address = loginData.split("\\|")[0];
						// The date keeps the text after the pipe with the trailing three-character
						// tag removed.
						String loginDate = loginData.split("\\|")[1].replaceAll(" \\{(v|b|o)(L|B|R)\\}", "");
						long loginTime = 0;
						int loginLevel = 0;
						String loginLevelKey = loginData.split("\\|")[1];
						// Tags map to levels as {vL} 1, {bL} -1, {vB} 2, {bB} -2, {vR} 3, {bR} -3,
						// {oB} -99; if several appear, the last check that matches wins, and no
						// tag leaves 0.
						if (loginLevelKey.contains(" {vL}"))
						{
							loginLevel = 1;
						}
						if (loginLevelKey.contains(" {bL}"))
						{
							loginLevel = -1;
						}
						if (loginLevelKey.contains(" {vB}"))
						{
							loginLevel = 2;
						}
						if (loginLevelKey.contains(" {bB}"))
						{
							loginLevel = -2;
						}
						if (loginLevelKey.contains(" {vR}"))
						{
							loginLevel = 3;
						}
						if (loginLevelKey.contains(" {bR}"))
						{
							loginLevel = -3;
						}
						if (loginLevelKey.contains(" {oB}"))
						{
							loginLevel = -99;
						}
						String city = "?";
						String province = "?";
						String country = "?";

						logItems.add(new LogItem(playerName, playerUUID, address, loginDate, loginTime, loginLevel, city, province, country));
						playerLogMap.put(playerKey, logItems);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// Save to config
			YamlConfiguration newPlayerLogYML = Uso.loadYaml("plugins/iPAddressViewer/loggedPlayers.ipav");
			for (String key : playerLogMap.keySet())
			{
				List<String> logEntries = new ArrayList<String>();
				for (LogItem logItem : playerLogMap.get(key))
				{
					logEntries.add(logItem.toString());
				}
				newPlayerLogYML.set(key.toLowerCase().replace(".", "[\"]"), logEntries);
			}
			Uso.saveYaml(newPlayerLogYML, "plugins/iPAddressViewer/loggedPlayers.ipav");
			
			Msg.msgC("Done with player log conversion.");
			// onEnable loaded loggedPlayers before conversion, so the in-memory log is replaced by
			// the converted one.
			loggedPlayers = newPlayerLogYML;
		}

		HashMap<String, List<LogItem>> addressLogMap = new HashMap<String, List<LogItem>>();

		if (!converter.getBoolean("uuidUpdateLogConversion") || !(new File("plugins/iPAddressViewer/loggedAddresses.ipav")).exists())
		{
			YamlConfiguration addressLog = Uso.loadYaml("plugins/iPAddressViewer/ipLog.ipav");

			// Add all logs from ipLog.ipav to the new YAML format
			Msg.msgC("Converting "+addressLog.getStringList("addressList").size()+" address logs from ipLog.ipav to loggedAddresses.ipav...");
			for (String addressKey : addressLog.getStringList("addressList"))
			{
				try
				{
					// Legacy address keys use underscores in place of periods.
					for (String loginData : addressLog.getStringList("addressDefinitions."+addressKey.replace(".", "_")))
					{
						List<LogItem> logItems = new ArrayList<LogItem>();
						if (addressLogMap.get(addressKey) != null)
						{
							logItems = addressLogMap.get(addressKey);
						}

						String playerName = loginData.split("\\|")[0];
						String playerUUID = "";
						String address = addressKey;
						String loginDate = loginData.split("\\|")[1].replaceAll(" \\{(v|b|o)(L|B|R)\\}", "");
						long loginTime = 0;
						int loginLevel = 0;
						String loginLevelKey = loginData.split("\\|")[1];
						if (loginLevelKey.contains(" {vL}"))
						{
							loginLevel = 1;
						}
						if (loginLevelKey.contains(" {bL}"))
						{
							loginLevel = -1;
						}
						if (loginLevelKey.contains(" {vB}"))
						{
							loginLevel = 2;
						}
						if (loginLevelKey.contains(" {bB}"))
						{
							loginLevel = -2;
						}
						if (loginLevelKey.contains(" {vR}"))
						{
							loginLevel = 3;
						}
						if (loginLevelKey.contains(" {bR}"))
						{
							loginLevel = -3;
						}
						if (loginLevelKey.contains(" {oB}"))
						{
							loginLevel = -99;
						}
						String city = "?";
						String province = "?";
						String country = "?";

						logItems.add(new LogItem(playerName, playerUUID, address, loginDate, loginTime, loginLevel, city, province, country));
						addressLogMap.put(addressKey, logItems);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// Save to config
			YamlConfiguration newAddressLogYML = Uso.loadYaml("plugins/iPAddressViewer/loggedAddresses.ipav");
			for (String key : addressLogMap.keySet())
			{
				List<String> logEntries = new ArrayList<String>();
				for (LogItem logItem : addressLogMap.get(key))
				{
					logEntries.add(logItem.toString());
				}
				// Written with underscores in the key, matching addressLogName.
				newAddressLogYML.set(key.toLowerCase().replace(".", "_"), logEntries);
			}
			Uso.saveYaml(newAddressLogYML, "plugins/iPAddressViewer/loggedAddresses.ipav");
			
			Msg.msgC("Done with address log conversion.");
			loggedAddresses = newAddressLogYML;
		}

		// The flag is set even when the legacy files were absent and nothing was converted, so the
		// import is tried once.
		converter.set("uuidUpdateLogConversion", true);
		Uso.saveYaml(converter, "plugins/iPAddressViewer/zConversions.ipav");
	}

	/**
	 * Folds every player key that differs from its playerLogName form into that form. Entries are
	 * merged without exact duplicates, sorted by login time, and reduced to the newest entry per
	 * address, UUID and name; the old key is then removed. The logs are saved only when a change
	 * was made.
	 */
	private static void mergeLoggedPlayerNamesToLowerCase()
	{
		Msg.msgC("&8Searching for defects in loggedPlayers...");
		boolean fixedSomething = false;
		
		List<String> keySet = new ArrayList<String>(loggedPlayers.getKeys(false));
		for (String key : keySet) // Iterate over a copy since keys get changed below
		{
			if (!key.equals(playerLogName(key)))
			{
				fixedSomething = true;
				
				// Bukkit's getStringList returns an empty list for a missing key, so the merge
				// branch also handles a key with no lower-case twin.
				List<String> lowerCaseLogList = loggedPlayers.getStringList(playerLogName(key));
				if (lowerCaseLogList != null)
				{
					// Add every log from the mixed-case instance to the lower-case instance
					Msg.msgC("&4Merging ("+key+" -> "+playerLogName(key)+")");
					for (String logString : loggedPlayers.getStringList(key))
					{
						if (!lowerCaseLogList.contains(logString))
						{
							lowerCaseLogList.add(logString);
						}
					}

					// Sort logList in order of logged time, ascending
					List<LogItem> unsortedLogs = logStringListToLogItemList(lowerCaseLogList);
					List<LogItem> sortedLogs = new ArrayList<LogItem>();
					// Insertion sort: each entry goes before the first entry with a strictly later
					// time, so equal times keep their input order; converted entries with time 0
					// end up first.
					for (LogItem li : unsortedLogs)
					{
						boolean inserted = false;
						for (int i = 0; i < sortedLogs.size(); i ++)
						{
							if (li.getLoginTime() < sortedLogs.get(i).getLoginTime())
							{
								sortedLogs.add(i, li);
								inserted = true;
								break;
							}
						}
						
						if (!inserted)
						{
							sortedLogs.add(li);
						}
					}
					
					// Remove all duplicates but the last-logged instance of name + uuid + address
					List<String> alreadyUsed = new ArrayList<String>();
					for (int i = sortedLogs.size()-1; i >= 0; i --)
					{
						LogItem li = sortedLogs.get(i);
						String logID = li.getAddress()+"\""+li.getPlayerUUID()+"\""+li.getPlayerName();
						
						if (alreadyUsed.contains(logID))
						{
							sortedLogs.remove(i);
						}
						else
						{
							alreadyUsed.add(logID);
							alreadyUsed.add(logID.replace(li.getPlayerUUID(), "")); // Remove UUIDs for non-relational duplicates
						}
					}
					
					lowerCaseLogList = logItemListToLogStringList(sortedLogs);
					loggedPlayers.set(playerLogName(key), lowerCaseLogList);
					loggedPlayers.set(key, null);
				}
				else
				{
					Msg.msgC("&4Moving ("+key+" -> "+playerLogName(key)+")");					
					loggedPlayers.set(playerLogName(key), loggedPlayers.getStringList(key));
					loggedPlayers.set(key, null);
				}
			}
		}
		
		if (fixedSomething)
		{
			Msg.msgC("&8Finished repairs.");
			saveLogData();
		}
		else
		{
			Msg.msgC("&8There was nothing to repair.");
		}
	}

	/**
	 * Bukkit configuration uses periods as path separators, so periods in names become [\"] and
	 * the result is lower case. Example: "Mr.Bob" becomes "mr[\"]bob".
	 */
	public static String playerLogName(String playerName)
	{
		return playerName.replace(".", "[\"]").toLowerCase();
	}
	
	/**
	 * Recovers the display spelling from the name in the key's newest entry; with no entries it
	 * only reverses the key form. Example: key "mr[\"]bob" whose last entry says "Mr.Bob" gives
	 * "Mr.Bob", otherwise "mr.bob".
	 */
	public static String unformatPlayerName(String playerLogName)
	{
	   playerLogName = playerLogName(playerLogName);
	   String unformattedName = null;

	   // Get real name from the last entry of modern log data
	   if (loggedPlayers.getStringList(playerLogName) != null && loggedPlayers.getStringList(playerLogName).size() > 0)
	   {
	      LogItem log = new LogItem(loggedPlayers.getStringList(playerLogName).get(loggedPlayers.getStringList(playerLogName).size()-1));
	      unformattedName = log.getPlayerName();
	   }
	   
	   // Return the real name if found there
	   if (unformattedName != null)
	   {
	      return unformattedName;
	   }
	   // Revert the log name if the old data is all we have
	   else
	   {
	      return playerLogName.replace("[\"]", ".");
	   }
	}

	public static String addressLogName(String address)
	{
		return grabBaseIP(address).replace(".", "_");
	}
	
	String uuidLogName(Player player)
	{
		return uuidLogName(player.getUniqueId());
	}
	
	String uuidLogName(UUID uuid)
	{
		return uuidLogName(uuid.toString());
	}
	
	static String uuidLogName(String uuidString)
	{
		// UUID keys are stored lower case.
		return uuidString.toLowerCase();
	}
	
	public static boolean isLoggedPlayerName(String playerName)
	{
		// get returns null for an absent key, so any stored value, even an empty section, counts
		// as logged.
		if (loggedPlayers.get(playerLogName(playerName)) != null)
		{
			return true;
		}
		return false;
	}
	
	static boolean isLoggedAddress(String address)
	{
		if (loggedAddresses.get(addressLogName(address)) != null)
		{
			return true;
		}
		return false;
	}

	static boolean isLoggedUUID(String uuid)
	{
		if (loggedUUIDs.get(uuidLogName(uuid)) != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Distinct addresses in first-seen order.
	 */
	public static List<String> getUniqueAddressList(List<LogItem> logs)
	{
		List<String> addresses = new ArrayList<String>();
		for (LogItem log : logs)
		{
			if (!addresses.contains(log.getAddress()))
			{
				addresses.add(log.getAddress());
			}
		}
		
		return addresses;
	}
	
	/**
	 * Keeps the first entry for each address, in input order.
	 */
	static List<LogItem> getUniqueAddresses(List<LogItem> logs)
	{
		List<LogItem> uniqueLogs = new ArrayList<LogItem>();
		List<String> usedAddresses = new ArrayList<String>();
		for (LogItem log : logs)
		{
			if (!usedAddresses.contains(log.getAddress()))
			{
				uniqueLogs.add(log);
				usedAddresses.add(log.getAddress());
			}
		}
		
		return uniqueLogs;
	}
	
	/**
	 * Keeps the first entry per UUID; entries with a null or empty UUID are always kept, so every
	 * converted legacy entry counts separately.
	 */
	static List<LogItem> getUniqueUUIDs(List<LogItem> logs)
	{
		List<LogItem> uniqueLogs = new ArrayList<LogItem>();
		List<String> usedUUIDs = new ArrayList<String>();
		for (LogItem log : logs)
		{
			if (!usedUUIDs.contains(log.getPlayerUUID()) || log.getPlayerUUID() == null || log.getPlayerUUID().equals(""))
			{
				uniqueLogs.add(log);
				usedUUIDs.add(log.getPlayerUUID());
			}
		}
		
		return uniqueLogs;
	}
	
	/**
	 * Keeps the first entry for each exact-case name, in input order.
	 */
	public static List<LogItem> getUniquePlayerNames(List<LogItem> logs)
	{
		List<LogItem> uniqueLogs = new ArrayList<LogItem>();
		List<String> usedNames = new ArrayList<String>();
		for (LogItem log : logs)
		{
			if (!usedNames.contains(log.getPlayerName()))
			{
				uniqueLogs.add(log);
				usedNames.add(log.getPlayerName());
			}
		}
		
		return uniqueLogs;
	}
	
	/**
	 * Expects the lower-case UUID key; an absent key gives an empty list.
	 */
	static List<LogItem> getLogsOfUUID(String uuid)
	{
		List<LogItem> logItems = new ArrayList<LogItem>();
		
		for (String log : loggedUUIDs.getStringList(uuid))
		{
			logItems.add(new LogItem(log));
		}
		
		return logItems;
	}

	/**
	 * Entries whose address isn't a bare dotted quad are left out of the result.
	 */
	public static List<LogItem> getLogsOfPlayerName(String playerName)
	{
		List<LogItem> logItems = new ArrayList<LogItem>();

		for (String log : loggedPlayers.getStringList(playerLogName(playerName)))
		{
			LogItem li = new LogItem(log);
			if (li.getAddress().matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"))
			{
				logItems.add(li);
			}
		}
		
		return logItems;
	}
	
	public static List<LogItem> getLogsOfAddress(String address)
	{
		// Accepts either the dotted or the underscore form, since both are normalised to the
		// underscore key.
		address = address.replace("_", ".");

		List<LogItem> logItems = new ArrayList<LogItem>();

		for (String log : loggedAddresses.getStringList(addressLogName(grabBaseIP(address))))
		{
			logItems.add(new LogItem(log));
		}
		
		return logItems;
	}

	List<LogItem> getUniqueAliasesOnAddress(String address)
	{
		return getUniqueUUIDs(getLogsOfAddress(address));
	}

	List<LogItem> getUUIDPlayerNames(String playerUUID)
	{
		return getUniquePlayerNames(getLogsOfUUID(playerUUID));
	}

	/**
	 * For each distinct address the name has used, collects one entry per name seen there; a name
	 * appearing on several addresses is listed once per address, so callers remove duplicates. An
	 * unlogged name gives an empty list.
	 */
	public static List<LogItem> getAllAliases(String playerName)
	{
		List<LogItem> allLogs = new ArrayList<LogItem>();

		if (isLoggedPlayerName(playerLogName(playerName)))
		{
			for (String address : getUniqueAddressList(getLogsOfPlayerName(playerName)))
			{
				for (LogItem addressLogItem : getUniquePlayerNames(getLogsOfAddress(address)))
				{
					allLogs.add(addressLogItem);
				}
			}
		}
		else
		{
			return allLogs;
		}

		return allLogs;
	}

	/**
	 * Walks UUID entries to their addresses, addresses to the names seen there, and names to all
	 * their entries, then keeps one entry per UUID.
	 */
	List<LogItem> getAllUniqueAliases(String playerUUID)
	{
		List<LogItem> allLogs = new ArrayList<LogItem>();

		for (LogItem log : getLogsOfUUID(playerUUID))
		{
			for (LogItem addressLog : getLogsOfAddress(log.getAddress()))
			{
				for (LogItem nameLog : getLogsOfPlayerName(addressLog.getPlayerName()))
				{
					allLogs.add(nameLog);
				}
			}
		}
		
		return getUniqueUUIDs(allLogs);
	}
	
	/**
	 * Each stored string is parsed back through the LogItem string constructor.
	 */
	static List<LogItem> logStringListToLogItemList(List<String> logStrings)
	{
		List<LogItem> itemList = new ArrayList<LogItem>();
		
		for (String logString : logStrings)
		{
			itemList.add(new LogItem(logString));
		}
		
		return itemList;
	}
	
	/**
	 * The inverse, using LogItem.toString for each entry.
	 */
	static List<String> logItemListToLogStringList(List<LogItem> logItems)
	{
		List<String> stringList = new ArrayList<String>();

		for (LogItem logItem : logItems)
		{
			stringList.add(logItem.toString());
		}
		
		return stringList;
	}

	/**
	 * Reads the newest entry of the UUID log and returns it only when its name equals playerName
	 * exactly; the address argument is only used for the fresh item returned otherwise, which has
	 * time 0 and level 0. Parsing errors are printed and lead to that fresh item.
	 */
	public static LogItem getLastLogItem(String playerName, String playerUUID, String playerAddress)
	{
		try
		{
			List<String> logStrings = loggedUUIDs.getStringList(uuidLogName(playerUUID));
			
			if (logStrings.size() != 0)
			{
				LogItem logItem = new LogItem(logStrings.get(logStrings.size()-1));
				if (logItem.getPlayerName().equals(playerName))
				{
					return logItem;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	   return new LogItem(playerName, playerUUID, grabBaseIP(playerAddress), "", 0, 0, "?", "?", "?");
	}
	
	public static LogItem getPreviousLogItem(Player player)
	{
		return getPreviousLogItem(player.getUniqueId().toString(), grabBaseIP(player.getAddress()));
	}
	/**
	 * Returns the first stored item with the same UUID and base address, or null when none
	 * matches.
	 */
	public static LogItem getPreviousLogItem(String uuid, String address)
	{
		for (LogItem logItem : lastLoginLogItems)
		{
			if (logItem.getPlayerUUID().equals(uuid) && logItem.getAddress().equals(grabBaseIP(address)))
			{
				return logItem;
			}
		}
		
		return null;
	}
	
	/**
	 * Writes the three log files from an async task, one save at a time. The copies are taken on
	 * the calling thread, so logins logged meanwhile don't change them while they are written.
	 * canSaveLogs stays false until the third file is written. A call that arrives meanwhile
	 * schedules a retry 60 ticks later (about three seconds at 20 ticks per second) instead of
	 * starting a second writer.
	 */
	static void saveLogData()
	{
		if (canSaveLogs)
		{
			canSaveLogs = false;
			final YamlConfiguration players = Uso.cloneYaml(loggedPlayers), addresses = Uso.cloneYaml(loggedAddresses), uuids = Uso.cloneYaml(loggedUUIDs);
			Bukkit.getScheduler().runTaskAsynchronously(staticPlugin, new Runnable()
			{								
				@Override
				public void run()
				{					
					Uso.saveYaml(players, "plugins/iPAddressViewer/loggedPlayers.ipav");
					Uso.saveYaml(addresses, "plugins/iPAddressViewer/loggedAddresses.ipav");
					Uso.saveYaml(uuids, "plugins/iPAddressViewer/loggedUUIDs.ipav");
					canSaveLogs = true;
				}
			});
		}
		else // Postpone saving if the saving isn't done before being called again
		{								
			if (saveRetry != null)
			{
				saveRetry.cancel(); // Ensure only one save retry gets used
			}
			// The retry calls saveLogData again on the main thread, which clones the logs as they
			// are at that moment, so changes made while waiting are included.
			saveRetry = Bukkit.getScheduler().runTaskLater(staticPlugin, new Runnable()
			{								
				@Override
				public void run()
				{
					saveLogData();
				}
			}, 60L); // Delay waiting to save again
		}
	}
	
	static boolean spigot()
	{
		// True when the server version string contains "spigot" in any case.
		if (Bukkit.getVersion().toLowerCase().contains("spigot"))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * These overrides replace Bukkit's own config handling with plugins/iPAddressViewer/config.yml
	 * loaded and saved through Uso, so getConfig returns null until reloadConfig has run.
	 */
	@Override
	public YamlConfiguration getConfig()
	{
		return configYML;
	}

	@Override
	public void saveConfig()
	{
		Uso.saveYaml(configYML, "plugins/iPAddressViewer/config.yml");
	}

	@Override
	public void reloadConfig()
	{
		configYML = Uso.loadYaml("plugins/iPAddressViewer/config.yml");
	}

	/**
	 * Builds pairs of visible text and hover text, one per entry, and sends them in batches of
	 * tellraw lines. displayTypeID 1 shows names, 2 filtered addresses and 3 UUIDs, with the
	 * blankUUID text for empty ones.
	 */
	public static void displayMultiHoverTellrawData(Player requester, List<LogItem> logList, int displayTypeID)
	{
		final int PLAYERS	= 1;
		final int ADDRESSES	= 2;
		final int UUIDS		= 3;

		// i.e. {"Username, "hoverMessage"}
		List<String[]> hhList = new ArrayList<String[]>();
		for (LogItem logItem : logList)
		{
			String comma = "&8, ";
			// The comma is left off only for the entry that is the same object as the list's last
			// element.
			if (logItem == logList.get(logList.size()-1))
			{
				comma = "";
			}
			if (displayTypeID == PLAYERS)
			{
				hhList.add(new String[]
				{
					logItem.getLoginLevelFormat()+logItem.getPlayerName()+comma,
					logItem.getHoverText(requester, null)
				});
			}
			if (displayTypeID == ADDRESSES)
			{
				hhList.add(new String[]
				{
					logItem.getLoginLevelFormat()+logItem.getFilteredAddress(requester)+comma,
					logItem.getHoverText(requester, null)
				});
			}
			if (displayTypeID == UUIDS)
			{
				String uuid = logItem.getPlayerUUID();
				if (uuid.equals(""))
				{
					uuid = (messages.getString("commands.basic.blankUUID"));
				}
				
				hhList.add(new String[]
				{
					logItem.getLoginLevelFormat()+uuid+comma,
					logItem.getHoverText(requester, null)
				});
			}
		}

		List<String[]> tempList = new ArrayList<String[]>();
		String lengthBuffer = "  ";
		// Visible text, colour codes included, is added to a buffer that starts with two spaces;
		// once it passes 55 characters the batch is sent and a new one starts. With the limit set
		// to 0 for addresses and UUIDs, the buffer is over the limit after every entry, so each
		// entry is sent on its own line.
		int lengthLimit = 55;

		// Disable the length limiter for UUID and IP lists
		if (displayTypeID == ADDRESSES || displayTypeID == UUIDS)
		{
			lengthLimit = 0;
		}

		// Break up the new tellraw whenever necessary
		for (String[] hh : hhList)
		{
			tempList.add(hh);
			lengthBuffer += hh[0];

			if (lengthBuffer.length() > lengthLimit)
			{
				Msg.multiHoverTellraw(requester.getName(), "  ", tempList, "");
				lengthBuffer = "  ";
				tempList = new ArrayList<String[]>();
			}
		}
		// Sends the final partial batch, if any entries are left.
		if (tempList.size() > 0)
		{
			Msg.multiHoverTellraw(requester.getName(), "  ", tempList, "");
		}
	}
	
	/**
	 * Relays caught errors according to the debug settings in the config.
	 */
	public static void errorRelay(Exception e)
	{
		try
		{
			// With hideCaughtErrors on nothing is output. Short mode logs the exception class plus
			// stack frames from this package as one warning on the global logger; otherwise the
			// full stack trace is printed.
			if (!staticPlugin.getConfig().getBoolean("debug.hideCaughtErrors"))
			{
				if (staticPlugin.getConfig().getBoolean("debug.useShortErrors"))
				{
					String errorString = "[iPAV ERROR] Caused by: "+e.getClass().getName();
					// Short form keeps only stack frames from classes of this package.
					for (StackTraceElement element : e.getStackTrace())
					{
						if (element.getClassName().contains("net.torlenix.uso.iPAddressViewer"))
						{
							errorString += "\n                 "+element.toString();
						}
					}
					Logger.getGlobal().warning(errorString);
				}
				else
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
