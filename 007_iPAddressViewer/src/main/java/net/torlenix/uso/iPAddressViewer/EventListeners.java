/*
 * Registers one Bukkit listener whose handlers share static state on iPAddressViewer: three viewer
 * sets, lastPlayerToLogIn, lastPlayerToConnect and the lastLoginLogItems list. Each login passes
 * through two handlers. At LOWEST priority, onPlayerConnectAttempt applies the auto temp ban,
 * restriction, whitelist and blacklist checks in that order and stops at the first decision. At
 * MONITOR priority, onPlayerConnectionDenied reports any attempt whose final result is not
 * ALLOWED. Joins and authentication commands schedule successful login actions one delay later,
 * and quit and kick clear the shared state. staticPlugin must already hold the plugin, since it
 * owns the listener and every delayed task.
 */
package net.torlenix.uso.iPAddressViewer;

import java.net.InetAddress;
import java.util.Date;

import net.torlenix.uso.iPAVGeoGrabber.iPAVGeoGrabber;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Contains all event listener methods.
 */
public class EventListeners {

	/**
	 * Builds a fresh anonymous listener on each call, so calling it twice would make every handler
	 * run twice per event.
	 */
	static void registerEvents() {
		// Bukkit finds the @EventHandler methods by reflection, so these handlers can stay private
		// inside the anonymous class.
		Bukkit.getPluginManager().registerEvents(new Listener(){

			@EventHandler(priority = EventPriority.MONITOR)
			private void onPlayerSuccessfulConnect(PlayerJoinEvent event) {
				Player p = event.getPlayer();

				try {
					// A null or empty join message is left alone. Otherwise the setting is read:
					// "on" or "default" keep the message, "off" blanks it, and any other value is
					// a template. For example, "{name} joined" for a player named Alex becomes
					// "Alex joined" once formatted.
					if (event.getJoinMessage() != null && !event.getJoinMessage().equals("")) {
						if (iPAddressViewer.messages.getString("commands.setJoinMessage.message").equalsIgnoreCase("on")
							|| iPAddressViewer.messages.getString("commands.setJoinMessage.message").equalsIgnoreCase("default")) {
							// do nothing
						} else if (iPAddressViewer.messages.getString("commands.setJoinMessage.message").equalsIgnoreCase("off")) {
							event.setJoinMessage("");
						} else {
							event.setJoinMessage(Msg.f(iPAddressViewer.messages.getString("commands.setJoinMessage.message")).replace("{name}", event.getPlayer().getName()).replace("{nick}", event.getPlayer().getDisplayName()));
						}
					}
				} catch (Exception e) {
					iPAddressViewer.errorRelay(e);
				}

				// A joining player is removed from all three viewer sets, so any viewing mode has
				// to be switched on again after each join.
				iPAddressViewer.loginViewers.remove(p);
				iPAddressViewer.deniedLoginViewers.remove(p);
				iPAddressViewer.avSpyViewers.remove(p);

				// Repeat handling of the same Player object is skipped until quit or kick resets
				// lastPlayerToLogIn. The skip also covers the ignore check and the connect display
				// below.
				if (iPAddressViewer.lastPlayerToLogIn != null && iPAddressViewer.lastPlayerToLogIn.equals(p)) return;

				iPAddressViewer.lastPlayerToLogIn = p;

				try {
					// This only applies if login authentication plugins have been enabled
					if (Bukkit.getPluginManager().getPlugin("xAuth") != null && Bukkit.getPluginManager().getPlugin("xAuth").isEnabled()
							|| Bukkit.getPluginManager().getPlugin("AuthMe") != null && Bukkit.getPluginManager().getPlugin("AuthMe").isEnabled()
							|| Bukkit.getPluginManager().getPlugin("CrazyLogin") != null && Bukkit.getPluginManager().getPlugin("CrazyLogin").isEnabled()) {
						// The join only counts as a successful login if the player is already authenticated
						if (Uso.isAuthenticated(event.getPlayer())) {
							// The 20-tick delay is about one second at the normal tick rate. The
							// timestamp is taken when the task runs, not at join time.
							Bukkit.getScheduler().runTaskLater(iPAddressViewer.staticPlugin, new Runnable() {
								@Override
								public void run() {
									long time = new Date().getTime();
									iPAddressViewer.successfulLoginPostActions(event.getPlayer(), time);
								}
							}, 20);
						}
					} else { // No login authentication plugins so we can be quite sure they have logged in
						Bukkit.getScheduler().runTaskLater(iPAddressViewer.staticPlugin, new Runnable() {
							@Override
							public void run() {
								long time = new Date().getTime();
								iPAddressViewer.successfulLoginPostActions(event.getPlayer(), time);
							}
						}, 20);
					}
				} catch (Exception e) {
					iPAddressViewer.errorRelay(e);
				}

				// Ignored players get no display info
				if (iPAddressViewer.shouldIgnore(p)) return;

				// The stored log item is looked up by name, UUID and base IP. Here it uses
				// getAddress(), not the real address that the login handler may use.
				LogItem logItem = iPAddressViewer.getLastLogItem(event.getPlayer().getName(), event.getPlayer().getUniqueId().toString(), iPAddressViewer.grabBaseIP(event.getPlayer().getAddress()));

				try {
					// When the geo plugin is enabled, the connect info is not displayed here.
					// Exceptions from the geo query are relayed like the others.
					if (Bukkit.getPluginManager().getPlugin("iPAVGeoGrabber") != null && Bukkit.getPluginManager().getPlugin("iPAVGeoGrabber").isEnabled()) {
						try {
							// In this branch the log item goes to the geo query, and
							// displaySuccessfulConnectInfo is not called from here.
							iPAVGeoGrabber.queryForGeoData(logItem);
						} catch (Exception e) {iPAddressViewer.errorRelay(e);}
					} else {
						iPAddressViewer.displaySuccessfulConnectInfo(event.getPlayer(), logItem);
					}
				} catch (Exception e) {
					iPAddressViewer.errorRelay(e);
				}
			}

			@EventHandler(priority = EventPriority.LOWEST)
			private void onPlayerConnectAttempt(PlayerLoginEvent event) {
				// The player's previous log item is kept in lastLoginLogItems only if it has a
				// nonzero login time. The denied-login, quit and kick handlers remove it again.
				LogItem logItem = iPAddressViewer.getLastLogItem(event.getPlayer().getName(), event.getPlayer().getUniqueId().toString(), iPAddressViewer.grabBaseIP(event.getAddress()));
				if (logItem != null && logItem.getLoginTime() != 0) iPAddressViewer.lastLoginLogItems.add(logItem);

				// One timestamp is taken per attempt, so every logData call below records the same
				// time.
				long time = new Date().getTime();
				Player p = event.getPlayer();
				String eventPlayerName = event.getPlayer().getName();
				InetAddress inetAddress = event.getAddress();

				try {
					if (iPAddressViewer.spigot() == true) {
						// Only when spigot() is true and the setting is on does the real address
						// replace the event address. All later checks and logs then use it, except
						// shouldIgnore, which still gets getAddress().
						if (iPAddressViewer.staticPlugin.getConfig().getBoolean("useSpigotPlayerRealAddress")) {
							inetAddress = event.getRealAddress();
						}
					}

				} catch (Exception e) {
					iPAddressViewer.errorRelay(e);
				}

				String eventAddress = iPAddressViewer.grabBaseIP(inetAddress);

				// AutoTempBan
				try {
					// Final check to see if this IP is banned
					if (iPAddressViewer.autoTempBanIPSystem(eventAddress)) {
						event.disallow(PlayerLoginEvent.Result.KICK_OTHER, Msg.f(iPAddressViewer.messages.getString("view.autoTempBanIP.banReason")));
						return;
					}
				} catch (Exception e) {
					iPAddressViewer.errorRelay(e);
				}

				// Ignored players and addresses are not processed further
				if (iPAddressViewer.shouldIgnore(p, event.getAddress())) return;

				// DataLogging
				try {
					// The last argument to logData is a status code. Here 0 is unconditional or
					// whitelisted, ±3 is restriction deny or pass, ±2 is blacklist deny or pass,
					// -99 is a denied login and -1 is a failed authentication.
					boolean isWhitelisted = iPAddressViewer.isWhitelistedIP(inetAddress);

					// Log all connection attempts that are NOT whitelisted
					if (iPAddressViewer.staticPlugin.getConfig().getBoolean("dataLogging.logConditions.logAllIfNotWhitelisted") && !isWhitelisted) {
						iPAddressViewer.logData(event.getPlayer(), inetAddress, time, 0);
					}
				} catch (Exception e) {
					iPAddressViewer.errorRelay(e);
				}

				// Restriction system
				try {
					// Result 1 denies and result 2 accepts. Any other value falls through to the
					// whitelist and blacklist checks.
					short isRestrictedResult = iPAddressViewer.isRestricted(event.getPlayer(), inetAddress.toString());

					// Connect was denied
					if (isRestrictedResult == 1) {
						// DataLogging was enabled
						if (iPAddressViewer.staticPlugin.getConfig().getBoolean("dataLogging.logConditions.invalidIPRestrictions")) {
							iPAddressViewer.logData(event.getPlayer(), inetAddress, time, -3);
						}

						// Deny it
						event.disallow(PlayerLoginEvent.Result.KICK_OTHER, Msg.f(iPAddressViewer.restrictions.getString("requireIP.player_Definitions." + eventPlayerName + ".kickReason")));

						// Send cancellation unless it was already sent
						if (iPAddressViewer.lastPlayerToConnect == null || !iPAddressViewer.lastPlayerToConnect.equals(p)) {
							String blockDisplayMessage = iPAddressViewer.messages.getString("view.blockMainFormat");
							String blockReasonDisplayMessage = iPAddressViewer.messages.getString("view.blockReasonFormat");

							blockDisplayMessage = blockDisplayMessage.replace("{prefix}", iPAddressViewer.messages.getString("prefix"));
							blockDisplayMessage = blockDisplayMessage.replace("{statColor}", iPAddressViewer.messages.getString("colors.restrictedDeny"));
							blockDisplayMessage = blockDisplayMessage.replace("{username}", eventPlayerName);
							blockReasonDisplayMessage = blockReasonDisplayMessage.replace("{reason}", iPAddressViewer.restrictions.getString("requireIP.player_Definitions." + eventPlayerName + ".kickReason"));

							// {address} is filled in separately for each recipient because
							// filterAddress takes the receiver. The console and each player may
							// therefore see a different form of the same address.
							Msg.msgC(blockDisplayMessage.replace("{address}", iPAddressViewer.filterAddress(eventAddress, Bukkit.getConsoleSender())));
							Msg.msgC(blockReasonDisplayMessage);

							// Only players in deniedLoginViewers who also hold the permission get
							// the report. The per-player try keeps one failed send from stopping
							// the rest.
							for (Player pl : iPAddressViewer.deniedLoginViewers) {
								try {
									if (pl.hasPermission("ipav.command.view.deniedLogins")) {
										Msg.msg(pl, blockDisplayMessage.replace("{address}", iPAddressViewer.filterAddress(eventAddress, pl)));
										Msg.msg(pl, blockReasonDisplayMessage);
									}
								} catch (Exception e) {
									// Error occured when trying to send denied login display info
									iPAddressViewer.errorRelay(e);
								}
							}
						}

						// Recording the player here is what the later duplicate checks in this
						// handler and in onPlayerConnectionDenied compare against.
						iPAddressViewer.setLastPlayerToConnect(p);

						return;
					// Connect was valid
					} else if (isRestrictedResult == 2) {
						// DataLogging was enabled
						if (iPAddressViewer.staticPlugin.getConfig().getBoolean("dataLogging.logConditions.validIPRestictions")) {
							iPAddressViewer.logData(event.getPlayer(), inetAddress, time, 3);
						}

						// A restriction pass returns early, so that player never reaches the
						// whitelist or blacklist checks.
						return;
					}
				} catch (Exception e) {
					iPAddressViewer.errorRelay(e);
				}

				// Whitelisted IP check
				try {
					// An address on the whitelist ends processing here, skipping the blacklist
					// check whether or not the log setting is on.
					if (iPAddressViewer.isWhitelistedIP(inetAddress)) {
						// Log whitelisted
						if (iPAddressViewer.staticPlugin.getConfig().getBoolean("dataLogging.logConditions.whitelistedIPs")) {
							iPAddressViewer.logData(event.getPlayer(), inetAddress, time, 0);
						}

						return;
					}
				} catch (Exception e) {
					iPAddressViewer.errorRelay(e);
				}

				// Blacklist system
				try {
					short isBlacklistedResult = iPAddressViewer.isBlacklisted(p, inetAddress.toString());

					// Connect was denied
					if (isBlacklistedResult == 1 && iPAddressViewer.blacklist.getBoolean("blacklist.allowJoinStopping")) {
						// DataLogging was enabled
						if (iPAddressViewer.staticPlugin.getConfig().getBoolean("dataLogging.logConditions.invalidBlacklist")) {
							iPAddressViewer.logData(event.getPlayer(), inetAddress, time, -2);
						}

						// The identifier chosen from the player name and address selects which
						// blacklist entry supplies the kick reason.
						String blacklistIdentifier = iPAddressViewer.getBlacklistIdentifier(eventPlayerName, inetAddress.toString());

						// Deny it
						event.disallow(PlayerLoginEvent.Result.KICK_OTHER, Msg.f(iPAddressViewer.blacklist.getString("blacklist.identifier_Definitions." + blacklistIdentifier + ".reason")));

						// Send cancellation unless it was already sent
						if (iPAddressViewer.lastPlayerToConnect != p) {
							String blockDisplayMessage = iPAddressViewer.messages.getString("view.blockMainFormat");
							String blockReasonDisplayMessage = iPAddressViewer.messages.getString("view.blockReasonFormat");

							blockDisplayMessage = blockDisplayMessage.replace("{prefix}", iPAddressViewer.messages.getString("prefix"));
							blockDisplayMessage = blockDisplayMessage.replace("{statColor}", iPAddressViewer.messages.getString("colors.blacklisted"));
							blockDisplayMessage = blockDisplayMessage.replace("{username}", eventPlayerName);
							blockReasonDisplayMessage = blockReasonDisplayMessage.replace("{reason}", iPAddressViewer.blacklist.getString("blacklist.identifier_Definitions." + blacklistIdentifier + ".reason"));

							Msg.msgC(blockDisplayMessage.replace("{address}", iPAddressViewer.filterAddress(eventAddress, Bukkit.getConsoleSender())));
							Msg.msgC(blockReasonDisplayMessage);

							for (Player pl : iPAddressViewer.deniedLoginViewers) {
								try {
									if (pl.hasPermission("ipav.command.view.deniedLogins")) {
										Msg.msg(pl, blockDisplayMessage.replace("{address}", iPAddressViewer.filterAddress(eventAddress, pl)));
										Msg.msg(pl, blockReasonDisplayMessage);
									}
								} catch (Exception e) {
									// Error occured when trying to send denied login display info
									iPAddressViewer.errorRelay(e);
								}
							}
						}

						iPAddressViewer.setLastPlayerToConnect(p);

						return;
					// Connect was valid or blacklisted but join stopping is disabled
					} else if (isBlacklistedResult == 2 || (iPAddressViewer.blacklist.getBoolean("blacklist.allowJoinStopping") == false && isBlacklistedResult == 1)) {
						// DataLogging was enabled
						if (iPAddressViewer.staticPlugin.getConfig().getBoolean("dataLogging.logConditions.validBlacklist")) {
							iPAddressViewer.logData(event.getPlayer(), inetAddress, time, 2);
						}

						return;
					}
				} catch (Exception e) {
					iPAddressViewer.errorRelay(e);
				}
			}

			@EventHandler(priority = EventPriority.MONITOR)
			private void onPlayerConnectionDenied(PlayerLoginEvent event) {
				// Allowed logins are skipped. Everything past this point handles attempts denied
				// by this plugin or by anything else that set a result.
				if (event.getResult() == PlayerLoginEvent.Result.ALLOWED) return;

				// Removes the first lastLoginLogItem that has the same player UUID
				for (int i = 0; i < iPAddressViewer.lastLoginLogItems.size(); i++) {
					try {
						if (iPAddressViewer.lastLoginLogItems.get(i).getPlayerUUID().equals(event.getPlayer().getUniqueId().toString())) {
							iPAddressViewer.lastLoginLogItems.remove(i);
							break;
						}
					} catch (Exception e) {
						iPAddressViewer.errorRelay(e);
					}
				}

				long time = new Date().getTime();
				Player p = event.getPlayer();

				// Ignored players and addresses get no log entry and no report, and
				// lastPlayerToConnect is left unchanged.
				if (iPAddressViewer.shouldIgnore(p, event.getAddress())) return;

				InetAddress inetAddress = event.getAddress();

				try {
					if (iPAddressViewer.spigot() == true) {
						if (iPAddressViewer.staticPlugin.getConfig().getBoolean("useSpigotPlayerRealAddress")) {
							inetAddress = event.getRealAddress();
						}
					}

					// Every denied attempt that is not ignored is logged with -99 when enabled.
					// This comes in addition to any code the LOWEST handler already logged.
					if (iPAddressViewer.staticPlugin.getConfig().getBoolean("dataLogging.logConditions.deniedLogins")) {
						iPAddressViewer.logData(p, inetAddress, time, -99);
					}
				} catch (Exception e) {
					iPAddressViewer.errorRelay(e);
				}

				// Send cancellation unless it was already sent
				if (iPAddressViewer.lastPlayerToConnect != p) {
					try {
						String blockDisplayMessage = iPAddressViewer.messages.getString("view.blockMainFormat");
						String blockReasonDisplayMessage = iPAddressViewer.messages.getString("view.blockReasonFormat");

						blockDisplayMessage = blockDisplayMessage.replace("{prefix}", iPAddressViewer.messages.getString("prefix"));
						// The status color here comes from getAddressColor, unlike the fixed
						// restriction and blacklist colors used in the LOWEST handler.
						blockDisplayMessage = blockDisplayMessage.replace("{statColor}", iPAddressViewer.getAddressColor(p, inetAddress));
						blockDisplayMessage = blockDisplayMessage.replace("{username}", p.getName());
						blockReasonDisplayMessage = blockReasonDisplayMessage.replace("{reason}", event.getKickMessage());

						Msg.msgC(blockDisplayMessage.replace("{address}", iPAddressViewer.filterAddress(inetAddress, Bukkit.getConsoleSender())));
						Msg.msgC(blockReasonDisplayMessage);

						for (Player pl : iPAddressViewer.deniedLoginViewers) {
							try {
								if (pl.hasPermission("ipav.command.view.deniedLogins")) {
									Msg.msg(pl, blockDisplayMessage.replace("{address}", iPAddressViewer.filterAddress(inetAddress, pl)));
									// For players, "Banned:" followed by a line break becomes one
									// line. The console line above keeps the break.
									Msg.msg(pl, blockReasonDisplayMessage.replace("Banned:\n", "Banned: "));
								}
							} catch (Exception e) {
								// Error occured when trying to send denied login display info
								iPAddressViewer.errorRelay(e);
							}
						}
					} catch (Exception e) {
						iPAddressViewer.errorRelay(e);
					}
				}

				// The player is recorded even when no report was sent, so a repeat denial of the
				// same player stays silent until quit or kick clears it.
				iPAddressViewer.setLastPlayerToConnect(p);
			}

			@EventHandler(priority = EventPriority.MONITOR)
			private void onPlayerQuit(PlayerQuitEvent event) {
				Player p = event.getPlayer();

				// Quit messages follow the same on, default, off or template rules as join
				// messages, read from the quit setting.
				if (event.getQuitMessage() != null && !event.getQuitMessage().equals("")) {
					if (iPAddressViewer.messages.getString("commands.setQuitMessage.message").equalsIgnoreCase("default")
						|| iPAddressViewer.messages.getString("commands.setQuitMessage.message").equalsIgnoreCase("on")) {
						// do nothing
					} else if (iPAddressViewer.messages.getString("commands.setQuitMessage.message").equalsIgnoreCase("off")) {
						event.setQuitMessage("");
					} else {
						event.setQuitMessage(Msg.f(iPAddressViewer.messages.getString("commands.setQuitMessage.message").replace("{name}", event.getPlayer().getName()).replace("{nick}", event.getPlayer().getDisplayName())));
					}
				}

				iPAddressViewer.loginViewers.remove(p);
				iPAddressViewer.deniedLoginViewers.remove(p);
				iPAddressViewer.avSpyViewers.remove(p);

				// Both markers are cleared for any quitting player, not only a matching one. The
				// next join or denial of anyone is therefore handled in full again.
				iPAddressViewer.lastPlayerToLogIn = null;
				iPAddressViewer.lastPlayerToConnect = null;
				// Only the first log item with this player's UUID is dropped, matching the single
				// item the LOWEST login handler may add.
				for (int i = 0; i < iPAddressViewer.lastLoginLogItems.size(); i++) {
					if (iPAddressViewer.lastLoginLogItems.get(i).getPlayerUUID().equals(p.getUniqueId().toString())) {
						iPAddressViewer.lastLoginLogItems.remove(i);
						break;
					}
				}
			}

			@EventHandler(priority = EventPriority.MONITOR)
			private void onPlayerKick(PlayerKickEvent event) {
				Player p = event.getPlayer();

				// Kicks mirror the quit handler, but use the leave message and the kick setting.
				if (event.getLeaveMessage() != null && !event.getLeaveMessage().equals("")) {
					if (iPAddressViewer.messages.getString("commands.setKickMessage.message").equalsIgnoreCase("default")
						|| iPAddressViewer.messages.getString("commands.setKickMessage.message").equalsIgnoreCase("on")) {
						// do nothing
					} else if (iPAddressViewer.messages.getString("commands.setKickMessage.message").equalsIgnoreCase("off")) {
						event.setLeaveMessage("");
					} else {
						event.setLeaveMessage(Msg.f(iPAddressViewer.messages.getString("commands.setKickMessage.message").replace("{name}", event.getPlayer().getName()).replace("{nick}", event.getPlayer().getDisplayName())));
					}
				}

				iPAddressViewer.loginViewers.remove(p);
				iPAddressViewer.deniedLoginViewers.remove(p);
				iPAddressViewer.avSpyViewers.remove(p);

				iPAddressViewer.lastPlayerToLogIn = null;
				iPAddressViewer.lastPlayerToConnect = null;
				for (int i = 0; i < iPAddressViewer.lastLoginLogItems.size(); i++) {
					if (iPAddressViewer.lastLoginLogItems.get(i).getPlayerUUID().equals(p.getUniqueId().toString())) {
						iPAddressViewer.lastLoginLogItems.remove(i);
						break;
					}
				}
			}

			@EventHandler(priority = EventPriority.MONITOR)
			private void onPlayerLogin(PlayerCommandPreprocessEvent event) {
				// Cancelled commands are skipped, so a command blocked by another plugin never
				// counts as an authentication attempt.
				if (event.isCancelled()) return;

				// Players in any viewer set are skipped entirely, so their authentication commands
				// are neither recorded nor logged.
				if (iPAddressViewer.loginViewers.contains(event.getPlayer()) || iPAddressViewer.deniedLoginViewers.contains(event.getPlayer()) || iPAddressViewer.avSpyViewers.contains(event.getPlayer())) return; // Ignoring view inspectors

				// The match is a case-insensitive prefix test. An entry "/login" matches "/LOGIN
				// pass" and also "/loginx". Each matching entry schedules its own task, so
				// overlapping entries can run the check twice.
				for (int i = 0; i < iPAddressViewer.staticPlugin.getConfig().getStringList("authenticationCommands").size(); i++) {
					if (event.getMessage().toLowerCase().startsWith(iPAddressViewer.staticPlugin.getConfig().getStringList("authenticationCommands").get(i).toLowerCase())) {
						// The login is only valid once the player has actually authenticated themselves,
						// so incorrect passwords are not recorded as a successful login
						Bukkit.getScheduler().runTaskLater(iPAddressViewer.staticPlugin, new Runnable() {
							@Override
							public void run() {

								long time = new Date().getTime();

								// Success is decided by the authentication state when the task
								// runs, not by the command itself. A wrong password leads to the
								// failed-login branch.
								if (Uso.isAuthenticated(event.getPlayer())) {
									iPAddressViewer.successfulLoginPostActions(event.getPlayer(), time);
								} else {
									// DataLogging logs invalid logins if this feature is enabled
									if (iPAddressViewer.staticPlugin.getConfig().getBoolean("dataLogging.logConditions.invalidLogins")) {
										// The player's socket address is used here, never the real
										// address chosen in the login handler.
										iPAddressViewer.logData(event.getPlayer(), event.getPlayer().getAddress().getAddress(), time, -1);
									}
								}
							}
						}, 20);
					}
				}
			}

		}, iPAddressViewer.staticPlugin);
	}

}
