/*
 * Runs a Bukkit plugin that logs, filters and announces player IP addresses. On enable it writes
 * missing config keys, loads several YAML data files, and registers one anonymous listener whose
 * handlers share this object's player lists and last-player fields. A login attempt passes first
 * through the auto temp-ban check, then IP restrictions, the whitelist and the blacklist at LOWEST
 * priority. A MONITOR handler then announces any attempt that ends up denied. Joins and
 * authentication commands schedule delayed post-login actions. The end of onEnable rebuilds the
 * see-lists of players already online from their stored toggles.
 */
package net.torlenix.uso.iPAddressViewer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import net.torlenix.uso.iPAVGeoGrabber.iPAVGeoGrabber;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class iPAddressViewer extends JavaPlugin {
	
	/* Plugin Information */
	final String CURRENT_VERSION = "&9v" + this.getDescription().getVersion() + " &8(&cDevBuild&8)";

	/**
	 * Held in a field so the anonymous Listener and Runnable classes below can pass the plugin to
	 * the scheduler; inside them, `this` would be the anonymous object.
	 */
	private final JavaPlugin plugin = this;
	/**
	 * Set in onEnable from the plugin manager's lookup by name, so it stays null until the plugin
	 * has been enabled.
	 */
	public static iPAddressViewer staticPlugin = null;
	
	/* Configuration files */
		private YamlConfiguration loggedPlayers;
		private YamlConfiguration loggedAddresses;
		private YamlConfiguration loggedUUIDs;
		/**
		 * Package-visible and static, and read by every handler for prefixes, formats and colours,
		 * so loadMessagesYML must have run before any event arrives.
		 */
		static	YamlConfiguration messages;
		private YamlConfiguration blacklist;
		private YamlConfiguration whitelist;
		private YamlConfiguration restrictions;
		/**
		 * Static and loaded in onEnable from censoredAddresses.yml.
		 */
		private static YamlConfiguration censoredAddresses;
		private YamlConfiguration ignores;
		private YamlConfiguration userToggles;
		/**
		 * Starts as null and is loaded just before convertLogsForUUIDs is called.
		 */
		private YamlConfiguration converter = null;
	
	/* Player toggle data is stored below */	
		private static List<Player> playersThatCanSeeIP = new ArrayList<Player>();
		/**
		 * Each see-list holds the online players who get one kind of broadcast. A list is filled
		 * only by the toggle loop at the end of onEnable, and a player is removed from all of them
		 * on join, quit and kick; playersThatCanSeeIP, unlike the others, is static.
		 */
		private List<Player> playersThatCanSeeAlias = new ArrayList<Player>();
		private List<Player> playersThatCanSeePorts = new ArrayList<Player>();
		private List<Player> playersThatCanSeeBlocks = new ArrayList<Player>();
		/**
		 * Entries are removed on quit or kick only while checkForUpdates is true.
		 */
		private List<Player> showedUpdateNotice = new ArrayList<Player>();
		/**
		 * Compared with the joining player so that a repeated join for the same Player object
		 * returns before the post-login task is scheduled or anything is announced; every quit or
		 * kick clears it, whichever player left.
		 */
		private Player lastPlayerToLogIn = null;
		/**
		 * Stops a blocked attempt being announced twice. The LOWEST-priority handler sets it after
		 * its own announcement, so the MONITOR handler sees the same player and stays silent.
		 */
		private Player lastPlayerToConnect = null;
		private int lastPlayerToConnectTaskID = 0;
	
	/* System Functions */
		private List<String> tempBannedIPs = new ArrayList<String>();
		private List<String> recentIPs = new ArrayList<String>();
	
	/**
	 * Called when this plugin is enabled
	 */
	@Override
	public void onEnable() {		
		/* Set the static plugin */
		staticPlugin = (iPAddressViewer) Bukkit.getPluginManager().getPlugin("iPAddressViewer");
		
		/* Save default config */
		this.saveDefaultConfig();
		// saveDefaultConfig only writes the bundled file when none exists; reloading then reads
		// the disk copy, so the getConfig calls below work on what is actually stored.
		this.reloadConfig();
		this.saveConfig();
		
		/* Initialize messages */
		loadMessagesYML();
				
		/* Initialize variables */
		tempBannedIPs = new ArrayList<String>();
		// Every list and last-player field is reassigned even though the field initializers
		// already did so, which clears any state left from an earlier enable of the same instance.
		recentIPs = new ArrayList<String>();
		playersThatCanSeeIP = new ArrayList<Player>();
		playersThatCanSeeAlias = new ArrayList<Player>();
		playersThatCanSeePorts = new ArrayList<Player>();
		playersThatCanSeeBlocks = new ArrayList<Player>();
		showedUpdateNotice = new ArrayList<Player>();
		lastPlayerToLogIn = null;
		lastPlayerToConnect = null;
		lastPlayerToConnectTaskID = 0;

		/* Initialize defaults */
			Uso.addYamlKey(this.getConfig(), "seeDefaults.connections", true);
			Uso.addYamlKey(this.getConfig(), "seeDefaults.aliasStats", true);
			Uso.addYamlKey(this.getConfig(), "seeDefaults.ports", true);
			Uso.addYamlKey(this.getConfig(), "seeDefaults.otherBlocks", true);
			// The addressFile and playerFile flags gate the alias statistics on join; when either
			// is false, the matching placeholder is shown as "?".
			Uso.addYamlKey(this.getConfig(), "dataLogging.addressFile", true);
			Uso.addYamlKey(this.getConfig(), "dataLogging.playerFile", true);
			Uso.addYamlKey(this.getConfig(), "dataLogging.dateFormat", "MMM dd, yyyy [HH:mm:ss]");
			// The logConditions flags are read in the login handlers, each one gating a logData
			// call with its own outcome code.
			Uso.addYamlKey(this.getConfig(), "dataLogging.logConditions.logAllIfNotWhitelisted", true);
			Uso.addYamlKey(this.getConfig(), "dataLogging.logConditions.neverLogWhitelistedIPs", false);
			Uso.addYamlKey(this.getConfig(), "dataLogging.logConditions.validLogins", true);
			Uso.addYamlKey(this.getConfig(), "dataLogging.logConditions.invalidLogins", true);
			Uso.addYamlKey(this.getConfig(), "dataLogging.logConditions.whitelistedIPs", false);
			Uso.addYamlKey(this.getConfig(), "dataLogging.logConditions.validIPRestictions", true);
			Uso.addYamlKey(this.getConfig(), "dataLogging.logConditions.invalidIPRestrictions", true);
			Uso.addYamlKey(this.getConfig(), "dataLogging.logConditions.validBlacklist", true);
			Uso.addYamlKey(this.getConfig(), "dataLogging.logConditions.invalidBlacklist", true);
			Uso.addYamlKey(this.getConfig(), "dataLogging.logConditions.otherBlocks", true);
			// Chat commands are matched by a case-insensitive prefix. For example, "/L secret"
			// lowercases to "/l secret", which starts with "/l ", while "/login" typed alone lacks
			// the trailing space and matches neither entry.
			Uso.addYamlKey(this.getConfig(), "authenticationCommands", new String[] { "/login ", "/l " });
			// These three limits are read by autoTempBanIPSystem, which is the first check in
			// onPlayerConnectAttempt.
			Uso.addYamlKey(this.getConfig(), "autoTempBanIP.concurrentCountLimit", 20);
			Uso.addYamlKey(this.getConfig(), "autoTempBanIP.addressBanDuration", 300);
			Uso.addYamlKey(this.getConfig(), "autoTempBanIP.recentAddressDuration", 30);
			Uso.addYamlKey(this.getConfig(), "checkForUpdates", true);
			// Saved again so the keys added above are written to disk.
			this.saveConfig();
			
		/* Initialize files */
		userToggles = Uso.loadYaml("plugins/iPAddressViewer/userToggles.dat");
		censoredAddresses = Uso.loadYaml("plugins/iPAddressViewer/censoredAddresses.yml");
		ignores = Uso.loadYaml("plugins/iPAddressViewer/ignores.yml");
			// Each default is written and the file saved straight away, so the file on disk always
			// has these keys after enable.
			Uso.addYamlKey(ignores, "enabled", false);
			Uso.addYamlKey(ignores, "addresses", new String[] { "0.0.0.0" });
			Uso.addYamlKey(ignores, "uuids", new String[] { "00000000-0000-0000-0000-000000000000" });
			Uso.addYamlKey(ignores, "names", new String[] { "Notch" });
			Uso.saveYaml(ignores, "plugins/iPAddressViewer/ignores.yml");
		/* Prepare the blacklist and whitelist */
		blacklist = Uso.loadYaml("plugins/iPAddressViewer/blacklist.yml");
			Uso.addYamlKey(blacklist, "enabled", false);
			Uso.saveYaml(blacklist, "plugins/iPAddressViewer/blacklist.yml");
		whitelist = Uso.loadYaml("plugins/iPAddressViewer/whitelist.yml");
			Uso.addYamlKey(whitelist, "enabled", false);
			// The whitelist, blacklist and restrictions files all start disabled.
			Uso.addYamlKey(whitelist, "addresses", new String[] { "127.0.0.1", "255.255.255", "0." });
			Uso.saveYaml(whitelist, "plugins/iPAddressViewer/whitelist.yml");
		/* Restrictions file created, default data below */
		restrictions = Uso.loadYaml("plugins/iPAddressViewer/restrictions.yml");
			Uso.addYamlKey(restrictions, "enabled", false);
			Uso.saveYaml(restrictions, "plugins/iPAddressViewer/restrictions.yml");
			
		/* Converter is needed to convert logs */
		converter = Uso.loadYaml("plugins/iPAddressViewer/zConversions.ipav");
		
		/* Data Logging Initializations */
		loggedPlayers = Uso.loadYaml("plugins/iPAddressViewer/loggedPlayers.ipav");
		loggedAddresses = Uso.loadYaml("plugins/iPAddressViewer/loggedAddresses.ipav");
		loggedUUIDs = Uso.loadYaml("plugins/iPAddressViewer/loggedUUIDs.ipav");
		
		// Called only after converter and the three log files have been loaded into their fields.
		convertLogsForUUIDs();
		
		/* Register event listeners */
		Bukkit.getPluginManager().registerEvents(new Listener() {					
			
			/* ---- Event Handlers -----------------------------------------
			 * Handlers for player events. */
			
			/**
			 * Listens for a player to successfully connect, then announces their IP to all players with toggle sends
			 * @param event
			 */
			@EventHandler(priority=EventPriority.MONITOR)
			private void onPlayerSuccessfulConnect(final PlayerJoinEvent event) {
				/* Try to log geo data immediately, if GeoGrabber is installed */
				if(Bukkit.getPluginManager().getPlugin("iPAVGeoGrabber") != null && Bukkit.getPluginManager().getPlugin("iPAVGeoGrabber").isEnabled()) {
					// Any exception from GeoGrabber is swallowed, so a failed geo lookup never
					// stops the join handling below.
					try { iPAVGeoGrabber.getGeoData(event.getPlayer().getAddress().getAddress()); }
					catch(Exception e) { /* Never mind */ }
				}
				
				/* Determine if to auto-log login */
				final Player p = event.getPlayer();
				// The port is kept apart so that it can be added or left off per viewer.
				String portString = ":" + event.getPlayer().getAddress().getPort();
				/* Join Messages */
				if(event.getJoinMessage() != null && !event.getJoinMessage().equals("")) {
					// The message value "on" or "default" keeps the server's join message, and
					// "off" blanks it. Any other value becomes the message itself after Msg.f,
					// with {name} and {nick} replaced by the player's name and display name.
					if(messages.getString("commands.setJoinMessage.message").equalsIgnoreCase("on") ||
							messages.getString("commands.setJoinMessage.message").equalsIgnoreCase("default")) {
						// Continue with default message
					}
					else if(messages.getString("commands.setJoinMessage.message").equalsIgnoreCase("off")) {
						// Stop the default message
						event.setJoinMessage("");
					}
					else {
						event.setJoinMessage(Msg.f(messages.getString("commands.setJoinMessage.message"))
								.replace("{name}", event.getPlayer().getName())
								.replace("{nick}", event.getPlayer().getDisplayName()));
					}
				}
				// When filterAddress changes the address text, the port is dropped as well, so it
				// never appears next to a filtered address.
				if(!addressToString(p.getAddress().getAddress()).equals(filterAddress(addressToString(p.getAddress().getAddress())))) {
					portString = "";
				}
				// Drops the joining player from every see-list.
				playersThatCanSeeIP.remove(p);
				playersThatCanSeeAlias.remove(p);
				playersThatCanSeePorts.remove(p);
				playersThatCanSeeBlocks.remove(p);
				// Returning here skips the ignore check and every announcement for a join that
				// repeats the last one.
				if(lastPlayerToLogIn != null && lastPlayerToLogIn.equals(p)) {
					return;
				}
				else {
					lastPlayerToLogIn = p;
					// Runs 20 ticks later, one second at the normal tick rate.
					Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
						
						@Override
						public void run() {
							// Post-login actions run here only when neither xAuth nor AuthMe is
							// present and enabled. Otherwise they come from the command handler
							// after a matching authentication command.
							if((Bukkit.getPluginManager().getPlugin("xAuth") == null || !Bukkit.getPluginManager().getPlugin("xAuth").isEnabled()) &&
									(Bukkit.getPluginManager().getPlugin("AuthMe") == null || !Bukkit.getPluginManager().getPlugin("AuthMe").isEnabled())) {
								// No authentication plugin is enabled; handle the login here
								successfulLoginPostActions(event.getPlayer(), new Date());
							}
						}
					}, 20);
				}
				
				// Checked only after the delayed task is scheduled, so ignored players still get
				// their post-login actions but no announcements.
				if(shouldIgnore(p)) { return; }
				
				String colorString = getAddressColor(p, p.getAddress().getAddress());
				
				String statDisplayString = messages.getString("see.aliasFormat");
				statDisplayString = statDisplayString.replace("{prefix}", messages.getString("prefix"));
				if(getConfig().getBoolean("dataLogging.addressFile")) {
					// {directUsers} is the count of distinct UUIDs logged for the player's base
					// address. For example, logs of that address holding two UUIDs, one of them
					// twice, give 2.
					statDisplayString = statDisplayString.replace("{directUsers}", "" + getUniqueUUIDs(getLogsOfAddress(addressLogName(grabBaseIP(event.getPlayer().getAddress()))) ).size());
				}
				else {
					statDisplayString = statDisplayString.replace("{directUsers}", "?");
				}
				if(getConfig().getBoolean("dataLogging.playerFile")) {
					statDisplayString = statDisplayString.replace("{numberOfIPs}", "" + getUniqueAddresses(getLogsOfUUID(uuidLogName(event.getPlayer())) ).size());
				}
				else {
					statDisplayString = statDisplayString.replace("{numberOfIPs}", "?");
				}
				// {totalUsers} needs both log files enabled and the player's UUID already logged;
				// in any other case it shows "?".
				if(getConfig().getBoolean("dataLogging.playerFile") && getConfig().getBoolean("dataLogging.addressFile") && isLoggedUUID(uuidLogName(event.getPlayer()))) {
					statDisplayString = statDisplayString.replace("{totalUsers}", "" + getAllUniqueAliases(uuidLogName(event.getPlayer())).size());
				}
				else {
					statDisplayString = statDisplayString.replace("{totalUsers}", "?");
				}					
				String connectionDisplayString = messages.getString("see.connectionFormat");
				connectionDisplayString = connectionDisplayString.replace("{prefix}", messages.getString("prefix"));
				connectionDisplayString = connectionDisplayString.replace("{statColor}", colorString);
				connectionDisplayString = connectionDisplayString.replace("{username}", p.getName());
				// Exempt players are announced to nobody in game, but the console lines at the end
				// are still sent.
				if(!event.getPlayer().hasPermission("ipav.exempt.connections")) {
					for(Player pl : playersThatCanSeeIP) {
						if(pl.hasPermission("ipav.command.togglesee.ips")) {
							// A viewer sees the port only when they are in the port list and hold
							// the ports permission; all others get the bare filtered address.
							if(playersThatCanSeePorts.contains(pl) && pl.hasPermission("ipav.command.togglesee.ports")) {
								Msg.msg(pl, connectionDisplayString.replace("{address}", filterAddress(event.getPlayer().getAddress().getAddress()) + portString));
							}
							else {
								Msg.msg(pl, connectionDisplayString.replace("{address}", filterAddress(event.getPlayer().getAddress().getAddress())));
							}
						}
					}
				}
				if(!event.getPlayer().hasPermission("ipav.exempt.aliases")) {
					for(Player pl : playersThatCanSeeAlias) {
						if(pl.hasPermission("ipav.command.togglesee.aliases")) {
							Msg.msg(pl, statDisplayString);
						}
					}
				}
				// The console always gets the port form, which is empty when the address was
				// filtered.
				Msg.msgC(connectionDisplayString.replace("{address}", filterAddress(event.getPlayer().getAddress().getAddress()) + portString));
				Msg.msgC(statDisplayString);
			}
			
			/**
			 * Listens for a player to attempt connect
			 * @param event
			 */
			@EventHandler(priority=EventPriority.LOWEST)
			private void onPlayerConnectAttempt(PlayerLoginEvent event) {
				
				// One timestamp is taken so that every log entry written for this attempt carries
				// the same time.
				Date now = new Date();
				
				final Player p = event.getPlayer();
				String eventPlayerName = event.getPlayer().getName();
				String eventAddress = event.getRealAddress().toString().substring(1);
				
				// The auto temp-ban runs before the ignore check, so ignored players can still be
				// refused.
				if(autoTempBanIPSystem(eventAddress)) {
					event.disallow(PlayerLoginEvent.Result.KICK_OTHER, Msg.f(messages.getString("see.autoTempBanIP.banReason")));
					return;
				}
				if(shouldIgnore(p)) { return; }
				
				// An address that is not whitelisted is logged here with code 0 when
				// logAllIfNotWhitelisted is on. The branches below can then log the same attempt a
				// second time with their own code: -3 or 3 for restrictions, -2 or 2 for the
				// blacklist.
				boolean isWhitelisted = isWhitelistedIP(event.getRealAddress());
				if(getConfig().getBoolean("dataLogging.logConditions.logAllIfNotWhitelisted") && !isWhitelisted) {
					logData(event.getPlayer(), event.getRealAddress(), now, 0);
				}
				
				// Result 1 means this IP is refused for the player, 2 means it is allowed, and any
				// other value means no restriction applies.
				short isRestrictedResult = isRestricted(event.getPlayer(), event.getRealAddress().toString());
				if(isRestrictedResult == 1) {
					/* Player is not allowed to join using this IP address */
					if(getConfig().getBoolean("dataLogging.logConditions.invalidIPRestictions")) {
						logData(event.getPlayer(), event.getRealAddress(), now, -3);
					}
					// The kick reason is looked up by the player's name under
					// requireIP.player_Definitions.
					event.disallow(PlayerLoginEvent.Result.KICK_OTHER, Msg.f(restrictions.getString("requireIP.player_Definitions." + eventPlayerName + ".kickReason")));
					// Announced to the console and to block viewers only if this player is not the
					// last one recorded.
					if(lastPlayerToConnect == null || !lastPlayerToConnect.equals(p)) {
						String blockDisplayMessage = messages.getString("see.blockMainFormat");
						String blockReasonDisplayMessage = messages.getString("see.blockReasonFormat");
						blockDisplayMessage = blockDisplayMessage.replace("{prefix}", messages.getString("prefix"));
						blockDisplayMessage = blockDisplayMessage.replace("{statColor}", messages.getString("colors.restrictedDeny"));
						blockDisplayMessage = blockDisplayMessage.replace("{username}", eventPlayerName);
						blockDisplayMessage = blockDisplayMessage.replace("{address}", eventAddress);
						blockReasonDisplayMessage = blockReasonDisplayMessage.replace("{reason}", restrictions.getString("requireIP.player_Definitions." + eventPlayerName + ".kickReason"));
						Msg.msgC(blockDisplayMessage);
						Msg.msgC(blockReasonDisplayMessage);
						for(Player pl : playersThatCanSeeBlocks) {
							if(pl.hasPermission("ipav.command.toggleSee.otherBlocks")) {
								Msg.msg(pl, blockDisplayMessage);
								Msg.msg(pl, blockReasonDisplayMessage);
							}
						}
					}
					// Recording the player makes the MONITOR handler skip its own announcement of
					// this same denial.
					setLastPlayerToConnect(p);
					return;
				}
				else if(isRestrictedResult == 2) {
					/* Player is allowed to join using this IP address */
					if(getConfig().getBoolean("dataLogging.logConditions.validIPRestictions")) {
						logData(event.getPlayer(), event.getRealAddress(), now, 3);
					}
					return;
				}
				else {
					/* The IP in question doesn't have any restrictions, so whitelisted addresses are fine, and blacklisted addresses aren't */
					
					/* If the user was whitelisted, don't stop anything! */
					if(isWhitelistedIP(event.getRealAddress())) {
						/* Whitelisted player; ignore anything below this */
						if(getConfig().getBoolean("dataLogging.logConditions.whitelistedIPs")) {
							// Whitelisted addresses are logged only through this flag, since the
							// logAll branch above skips them.
							logData(event.getPlayer(), event.getRealAddress(), now, 0);
						}
						return;
					}
					
					// 1 marks a blacklist hit and 2 a match that is let through.
					short isBlacklistedResult = isBlacklisted(p, event.getRealAddress().toString());
					// A hit blocks the join only when allowJoinStopping is true; with it false,
					// the hit falls to the branch below and is logged as code 2.
					if(isBlacklistedResult == 1 && blacklist.getBoolean("blacklist.allowJoinStopping")) {
						/* Blacklisted user */
						if(getConfig().getBoolean("dataLogging.logConditions.invalidBlacklist")) {
							logData(event.getPlayer(), event.getRealAddress(), now, -2);
						}
						// The reason text is looked up under the identifier that matched the
						// player's name or address.
						String blacklistIdentifier = getBlacklistIdentifier(eventPlayerName, event.getRealAddress().toString());
						event.disallow(PlayerLoginEvent.Result.KICK_OTHER, Msg.f(blacklist.getString("blacklist.identifier_Definitions." + blacklistIdentifier + ".reason")));
						if(shouldIgnore(p)) {
							setLastPlayerToConnect(p);
							return;
						}
						// Uses an identity test, unlike the equals test in the restriction branch.
						if(lastPlayerToConnect != p) {
							String blockDisplayMessage = messages.getString("see.blockMainFormat");
							String blockReasonDisplayMessage = messages.getString("see.blockReasonFormat");
							blockDisplayMessage = blockDisplayMessage.replace("{prefix}", messages.getString("prefix"));
							blockDisplayMessage = blockDisplayMessage.replace("{statColor}", messages.getString("colors.blacklisted"));
							blockDisplayMessage = blockDisplayMessage.replace("{username}", eventPlayerName);
							blockDisplayMessage = blockDisplayMessage.replace("{address}", eventAddress);
							blockReasonDisplayMessage = blockReasonDisplayMessage.replace("{reason}", blacklist.getString("blacklist.identifier_Definitions." + blacklistIdentifier + ".reason"));
							
							Msg.msgC(blockDisplayMessage);
							Msg.msgC(blockReasonDisplayMessage);
							for(Player pl : playersThatCanSeeBlocks) {
								if(pl.hasPermission("ipav.command.toggleSee.otherBlocks")) {
									Msg.msg(pl, blockDisplayMessage);
									Msg.msg(pl, blockReasonDisplayMessage);
								}
							}
						}
						setLastPlayerToConnect(p);
						return;
					}
					else if(isBlacklistedResult == 2 || (!blacklist.getBoolean("blacklist.allowJoinStopping") && isBlacklistedResult == 1)) {
						/* In non-blocking-blacklisted join */
						if(getConfig().getBoolean("dataLogging.logConditions.validBlacklist")) {
							// Logged as an allowed blacklist match; the join itself goes ahead.
							logData(event.getPlayer(), event.getRealAddress(), now, 2);
						}
						return;
					}
					else {
						// No blacklist match: the join goes ahead with no further logging.
						return;
					}
				}
			}

			/**
			 * Listens for a blocked connect attempt; logs and announces it
			 * @param event
			 */
			@EventHandler(priority=EventPriority.MONITOR)
			private void onPlayerConnectionDenied(PlayerLoginEvent event) {
				
				/* Collect attempt data */
				if(event.getResult() != PlayerLoginEvent.Result.ALLOWED) {
					// Runs at MONITOR, after every plugin has decided, so it also catches denials
					// made elsewhere, such as bans.
					Date now = new Date();					
					Player p = event.getPlayer();					
					
					if(shouldIgnore(p)) { return; }
					
					if(getConfig().getBoolean("dataLogging.logConditions.otherBlocks")) {
						// Code -99 marks a denial logged by this handler.
						logData(p, event.getRealAddress(), now, -99);
					}
					// Skipped when the LOWEST-priority handler has already announced this player.
					if(lastPlayerToConnect != p) {
						String blockDisplayMessage = messages.getString("see.blockMainFormat");
						String blockReasonDisplayMessage = messages.getString("see.blockReasonFormat");
						blockDisplayMessage = blockDisplayMessage.replace("{prefix}", messages.getString("prefix"));
						blockDisplayMessage = blockDisplayMessage.replace("{statColor}", getAddressColor(p, event.getRealAddress()));
						blockDisplayMessage = blockDisplayMessage.replace("{username}", p.getName());
						blockDisplayMessage = blockDisplayMessage.replace("{address}", filterAddress(event.getRealAddress()));
						// The reason is the final kick message, whoever set it.
						blockReasonDisplayMessage = blockReasonDisplayMessage.replace("{reason}", event.getKickMessage());
						
						Msg.msgC(blockDisplayMessage);
						Msg.msgC(blockReasonDisplayMessage);
						
						for(Player pl : playersThatCanSeeBlocks) {
							if(pl.hasPermission("ipav.command.toggleSee.otherBlocks")) {
								Msg.msg(pl, blockDisplayMessage);
								// In game, a "Banned:" line break becomes a space, while the
								// console gets the text unchanged.
								Msg.msg(pl, blockReasonDisplayMessage.replace("Banned:\n", "Banned: "));
							}
						}
					}
					// Set even when no announcement was sent, so a second denied attempt by the
					// same player stays quiet.
					setLastPlayerToConnect(p);
				}
			}

			
			/**
			 * Listens for a player to quit and clears them from all relevant lists so that broadcast messages don't get sent to them
			 * @param event
			 */
			@EventHandler(priority=EventPriority.MONITOR)
			private void onPlayerQuit(PlayerQuitEvent event) {
				
				/* Remove data */
				Player p = event.getPlayer();
				
				// The quit message follows the same on, default, off or custom template rules as
				// the join message.
				if(event.getQuitMessage() != null && !event.getQuitMessage().equals("")) {
					if(messages.getString("commands.setQuitMessage.message").equalsIgnoreCase("default")) {
						// Default message; keep default
					}
					else if(messages.getString("commands.setQuitMessage.message").equalsIgnoreCase("on")) {
						// Default message; keep default
					}
					else if(messages.getString("commands.setQuitMessage.message").equalsIgnoreCase("off")) {
						// They don't want to see it; remove it
						event.setQuitMessage("");
					}
					else {
						// They set their own quit message
						event.setQuitMessage(Msg.f(messages.getString("commands.setQuitMessage.message")
								.replace("{name}", event.getPlayer().getName())
								.replace("{nick}", event.getPlayer().getDisplayName())));
					}
				}
				
				if(getConfig().getBoolean("checkForUpdates")) {
					showedUpdateNotice.remove(p);
				}
				playersThatCanSeeIP.remove(p);
				playersThatCanSeeAlias.remove(p);
				playersThatCanSeePorts.remove(p);
				playersThatCanSeeBlocks.remove(p);
				// Both fields are cleared on any quit, so the next connection of any player is
				// announced and handled afresh.
				lastPlayerToLogIn = null;
				lastPlayerToConnect = null;
			}
			
			/**
			 * Listens for a player to be kicked and clears them from all relevant lists so that broadcast messages don't get sent to them
			 * @param event
			 */
			@EventHandler(priority=EventPriority.MONITOR)
			private void onPlayerKick(PlayerKickEvent event) {
				
				/* Remove data */
				Player p = event.getPlayer();
				
				// The kick leave message follows the same template rules as the quit message.
				if(event.getLeaveMessage() != null && !event.getLeaveMessage().equals("")) {
					if(messages.getString("commands.setKickMessage.message").equalsIgnoreCase("default")) {
						// Default message; keep default
					}
					else if(messages.getString("commands.setKickMessage.message").equalsIgnoreCase("on")) {
						// Default message; keep default
					}
					else if(messages.getString("commands.setKickMessage.message").equalsIgnoreCase("off")) {
						// They don't want to see it; remove it
						event.setLeaveMessage("");
					}
					else {
						// They set their own kick message
						event.setLeaveMessage(Msg.f(messages.getString("commands.setKickMessage.message")
								.replace("{name}", event.getPlayer().getName())
								.replace("{nick}", event.getPlayer().getDisplayName())));
					}
				}
				
				if(getConfig().getBoolean("checkForUpdates")) {
					showedUpdateNotice.remove(p);
				}	
				playersThatCanSeeIP.remove(p);
				playersThatCanSeeAlias.remove(p);
				playersThatCanSeePorts.remove(p);
				playersThatCanSeeBlocks.remove(p);
				// As on quit, both last-player fields are cleared whoever was kicked.
				lastPlayerToLogIn = null;
				lastPlayerToConnect = null;
			}
			
			/**
			 * Must-have listener for iPAV to post messages in cases where other plugins more reliably send connection messages
			 * @param event
			 */
			@EventHandler(priority=EventPriority.MONITOR)
			private void onPlayerLogin(final PlayerCommandPreprocessEvent event) {
				// A command cancelled by another plugin is never treated as a login attempt.
				if(event.isCancelled()) { return; }
				// Players in any see-list skip authentication tracking entirely.
				if(playersThatCanSeeIP.contains(event.getPlayer()) ||
						playersThatCanSeeAlias.contains(event.getPlayer()) ||
						playersThatCanSeePorts.contains(event.getPlayer()) ||
						playersThatCanSeeBlocks.contains(event.getPlayer()))
					return;
				
				// A message that matches more than one prefix schedules one task per match.
				for(int i = 0; i < getConfig().getStringList("authenticationCommands").size(); i++) {
					if(event.getMessage().toLowerCase().startsWith(getConfig().getStringList("authenticationCommands").get(i).toLowerCase())) {
						// The check waits 20 ticks, giving the command time to be handled before
						// the authentication state is read.
						Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
							@Override
							public void run() {
								Date now = new Date();
								// A failed check is logged with code -1 when invalidLogins is on.
								if(Uso.isAuthenticated(event.getPlayer())) {
									successfulLoginPostActions(event.getPlayer(), now);
								}
								else {
									if(getConfig().getBoolean("dataLogging.logConditions.invalidLogins")) {
										logData(event.getPlayer(), event.getPlayer().getAddress().getAddress(), now, -1);
									} 
								}
							}
						}, 20);
					}
				}
			}
		}, this);
		
		/* Send system messages */
			Msg.msgC(messages.getString("prefix") + messages.getString("pluginEnabled"));
			
		/* Initialize online players' toggles and send them their toggle states */
		for(int i = 0; i < Bukkit.getOnlinePlayers().size(); i++) {
			Player player = (Player) Bukkit.getOnlinePlayers().toArray()[i];
			String uuidKey = player.getUniqueId().toString();
			// Connection toggle
			if(userToggles.get(uuidKey + ".tsi") == null && player.hasPermission("ipav.command.toggleSee.ips")) {
				userToggles.createSection(uuidKey + ".tsi");
				userToggles.set(uuidKey + ".tsi", getConfig().getBoolean("seeDefaults.connections"));
			}
			// Alias stats toggle
			if(userToggles.get(uuidKey + ".tsa") == null && player.hasPermission("ipav.command.toggleSee.aliases")) {
				userToggles.createSection(uuidKey + ".tsa");
				userToggles.set(uuidKey + ".tsa", getConfig().getBoolean("seeDefaults.aliasStats"));
			}
			// Ports visible toggle
			if(userToggles.get(uuidKey + ".tsp") == null && player.hasPermission("ipav.command.toggleSee.ports")) {
				userToggles.createSection(uuidKey + ".tsp");
				userToggles.set(uuidKey + ".tsp", getConfig().getBoolean("seeDefaults.ports"));
			}
			// Other Blocks toggle
			if(userToggles.get(uuidKey + ".tsob") == null && player.hasPermission("ipav.command.toggleSee.otherBlocks")) {
				userToggles.createSection(uuidKey + ".tsob");
				userToggles.set(uuidKey + ".tsob", getConfig().getBoolean("seeDefaults.otherBlocks"));
			}
			// The file is saved once for each online player, after all four toggles are set.
			Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
					
			// A player joins a see-list and is told it is on only when they hold the permission
			// and the stored toggle is true.
			if(player.hasPermission("ipav.command.toggleSee.ips") && userToggles.getBoolean(uuidKey + ".tsi")) {
				playersThatCanSeeIP.add(player);
				Msg.msg(player, messages.getString("prefix") + messages.getString("commands.toggleSee.ip") + messages.getString("commands.toggleSee.on"));
			}
			if(player.hasPermission("ipav.command.toggleSee.aliases") && userToggles.getBoolean(uuidKey + ".tsa")) {
				playersThatCanSeeAlias.add(player);
				Msg.msg(player, messages.getString("prefix") + messages.getString("commands.toggleSee.alias") + messages.getString("commands.toggleSee.on"));
			}
			if(player.hasPermission("ipav.command.toggleSee.ports") && userToggles.getBoolean(uuidKey + ".tsp")) {
				playersThatCanSeePorts.add(player);
				Msg.msg(player, messages.getString("prefix") + messages.getString("commands.toggleSee.ports") + messages.getString("commands.toggleSee.on"));
			}
			if(player.hasPermission("ipav.command.toggleSee.otherBlocks") && userToggles.getBoolean(uuidKey + ".tsob")) {
				playersThatCanSeeBlocks.add(player);
				Msg.msg(player, messages.getString("prefix") + messages.getString("commands.toggleSee.otherBlocks") + messages.getString("commands.toggleSee.on"));
			}
		}
	}
	
}
