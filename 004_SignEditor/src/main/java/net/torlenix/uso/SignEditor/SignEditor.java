/*
 * Lets players edit existing signs in two steps: a /se (or /signEditor) command records a pending
 * edit for the player, and the player's next click on a sign block applies it through a
 * PlayerInteractEvent listener registered at a configurable priority. Pending edits live in
 * parallel lists keyed by player name, each paired with a scheduled timeout task that discards the
 * edit after extendedEditTime seconds. Single-use edits are dropped on their first click, while
 * extended ("+") edits keep applying until that timeout fires. Copy and paste share a per-player
 * clipboard holding four newline-joined lines. All player-facing text comes from messages.yml,
 * whose missing keys are filled with defaults and passed through a color and placeholder
 * formatter.
 */
package net.torlenix.uso.SignEditor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps all edit state in memory as three groups of parallel lists, matched by index and by
 * case-insensitive player name. Every add or remove must touch each list of a group at the same
 * index, or later lookups pair a player with the wrong edit, task id or clipboard.
 */
public final class SignEditor extends JavaPlugin {
	
	/**
	 * Reference to this plugin, used as the owner of scheduled tasks, as the target when
	 * unregistering listeners, and as the source of the plugin.yml version and website.
	 */
	private final JavaPlugin plugin = this;
	/**
	 * Loaded in onEnable before any listener is registered, and every message lookup reads from
	 * it, so no message can be built before onEnable has run.
	 */
	private YamlConfiguration messages;
	
	/**
	 * Names of players whose timeout task is scheduled, index-matched with taskID, so cancelling
	 * the entry at i means cancelling the scheduler task stored at i.
	 */
	private List<String> playerWithTaskRunning = new ArrayList<String>();
	private List<Integer> taskID = new ArrayList<Integer>();
	/**
	 * Names with an edit waiting for a sign click, index-matched with lineToChange (the edit type
	 * from the table below) and contentToAdd (the text, or null for copy and for extended rotate
	 * or paste).
	 */
	private List<String> playerAwaitingSignClick = new ArrayList<String>();
	private List<Integer> lineToChange = new ArrayList<Integer>();
	private List<String> contentToAdd = new ArrayList<String>();
	
	/**
	 * Names owning a clipboard, index-matched with clipboardContents, which holds the four copied
	 * lines joined by "\n". Copy replaces any existing entry, so each name appears at most once.
	 */
	private List<String> playerWithClipboard = new ArrayList<String>();
	private List<String> clipboardContents = new ArrayList<String>();
	
	/*
	lineToChange types:
	note: extended set edits use the negative of the default type;
	extended rotate and paste edits keep their type and store null content instead.
	
	1: Change line 1: /se set 1 <txt>
	2: Change line 2: /se set 2 <txt>
	3: Change line 3: /se set 3 <txt>
	4: Change line 4: /se set 4 <txt>
	5: Overwrite all: /se set o <txt1&vtxt2&vtxt3&vtxt4>
	6: Replace lines: /se set r <txt1&vtxt2&vtxt3&vtxt4>
	7: Rotate CW: /se ro
	8: Rotate CCW: /se ro <co/l/2>
	9: Copy: /se co
	10: Paste: /se pa
	
	*/
	
	
	public void onEnable(){
		
		// Writes the bundled config.yml only when none exists. loadConfig then fills any keys
		// still missing and clamps the edit time.
		saveDefaultConfig();
		this.loadConfig();
		
		// Messages must be loaded before the listener is registered, so that the first sign click
		// can already format its replies.
		this.loadMessagesYML();
		
		// Chooses the listener priority from the config, comparing names case-insensitively. Each
		// branch registers an anonymous listener that only forwards to interactEvent. If the value
		// matches none of the six names, no listener is registered and no click applies a pending
		// edit.
		if(this.getConfig().getString("signAlteringEventPriority").equalsIgnoreCase("lowest")){
			Bukkit.getServer().getPluginManager().registerEvents(new Listener() {
				@EventHandler(priority = EventPriority.LOWEST)
				private void onPlayerInteractLowest(final PlayerInteractEvent event) {
					interactEvent(event);
				}
			}, this);			
			
		}
		else if(this.getConfig().getString("signAlteringEventPriority").equalsIgnoreCase("low")){
			Bukkit.getServer().getPluginManager().registerEvents(new Listener() {
				@EventHandler(priority = EventPriority.LOW)
				private void onPlayerInteractLow(final PlayerInteractEvent event) {
					interactEvent(event);
				}
			}, this);		
		}
		else if(this.getConfig().getString("signAlteringEventPriority").equalsIgnoreCase("normal")){
			Bukkit.getServer().getPluginManager().registerEvents(new Listener() {
				@EventHandler(priority = EventPriority.NORMAL)
				private void onPlayerInteractNormal(final PlayerInteractEvent event) {
					interactEvent(event);
				}
			}, this);					
		}
		else if(this.getConfig().getString("signAlteringEventPriority").equalsIgnoreCase("high")){
			Bukkit.getServer().getPluginManager().registerEvents(new Listener() {
				@EventHandler(priority = EventPriority.HIGH)
				private void onPlayerInteractHigh(final PlayerInteractEvent event) {
					interactEvent(event);
				}
			}, this);					
		}
		else if(this.getConfig().getString("signAlteringEventPriority").equalsIgnoreCase("HIGHEST")){
			Bukkit.getServer().getPluginManager().registerEvents(new Listener() {
				@EventHandler(priority = EventPriority.HIGHEST)
				private void onPlayerInteractHighest(final PlayerInteractEvent event) {
					interactEvent(event);
				}
			}, this);					
		}
		else if(this.getConfig().getString("signAlteringEventPriority").equalsIgnoreCase("monitor")){
			Bukkit.getServer().getPluginManager().registerEvents(new Listener() {
				@EventHandler(priority = EventPriority.MONITOR)
				private void onPlayerInteractMonitor(final PlayerInteractEvent event) {
					interactEvent(event);
				}
			}, this);					
		}
		
	}
	
	public void onDisable(){
		
		// Removes every listener this plugin registered, so that onEnable can register a fresh one
		// during a reload without leaving the old one in place. The edit lists and the scheduled
		// timeout tasks are not touched here.
		HandlerList.unregisterAll(this.plugin);

		
	}
	
	/**
	 * Dispatches on the prefix of args[0]: "ro" rotate, "s" set, "ca" cancel, "co" copy, "cl"
	 * clear clipboard, "pa" paste, "pe" perms, and "reload". Anything else is unknown, and no
	 * arguments shows help. A "+" anywhere in args[0] requests an extended edit; it is honoured
	 * only with SignEditor.extendedEdits and otherwise silently treated as single-use. The method
	 * returns false only for an unrelated command name.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		
		if ((cmd.getName().equalsIgnoreCase("signEditor")) || (cmd.getName().equalsIgnoreCase("se"))) {
			
			if(args.length >= 1){

				/* ROTATE SIGN */
				if(args[0].toLowerCase().startsWith("ro")){

					if(sender instanceof Player){
						
						if(sender.hasPermission("SignEditor.rotate")){

							// The second argument selects counter-clockwise (type 8) when it
							// starts with "co", "l" or "2". Anything else, or no second argument,
							// rotates clockwise (type 7). For example, "/se ro left" gives 8 and
							// "/se ro right" gives 7.
							if((args.length >= 2) && ((args[1].toLowerCase().startsWith("co")) || (args[1].toLowerCase().startsWith("l")) || (args[1].startsWith("2")))){
								
								// Rotation carries no text, so the content slot doubles as a flag.
								// An empty string marks a single-use edit that interactEvent drops
								// after one click; null marks an extended one that stays until its
								// timeout.
								String indefiniteUses = "";
								if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
									indefiniteUses = null;
								}
								this.addNewPlayerSignEdit(sender.getName(), 8, indefiniteUses);
								if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
									this.sendDefaultFormattedMessage(sender, "commands.rotate.promptCounterClockwiseExtended");
								}
								else{
									this.sendDefaultFormattedMessage(sender, "commands.rotate.promptCounterClockwise");									
								}
								
								return true;
								
							}
							else{
								
								String indefiniteUses = "";
								if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
									indefiniteUses = null;
								}
								this.addNewPlayerSignEdit(sender.getName(), 7, indefiniteUses);
								if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
									this.sendDefaultFormattedMessage(sender, "commands.rotate.promptClockwiseExtended");
								}
								else{
									this.sendDefaultFormattedMessage(sender, "commands.rotate.promptClockwise");									
								}

								return true;
								
							}
							
						}
						else{
													
							this.sendDefaultFormattedMessage(sender, "commands.noAccess");
							
						}
						
					}
					else{
						
						// Click-based edits need a Player, because the edit is applied on that
						// player's next interact event.
						this.sendDefaultFormattedMessage(sender, "commands.noConsole");
						return true;
						
					}

				}
				
				
				/* SET TEXT */
				else if(args[0].toLowerCase().startsWith("s")){
					
					if(sender instanceof Player){
						
						if(sender.hasPermission("SignEditor.set")){
							
							if(args.length >= 2){
								
								// "o" overwrites all four lines and accepts empty text, which
								// clears the sign. "r" replaces only the lines it is given, so it
								// demands text and replies with requiresText when args has no
								// third element.
								if(args[1].toLowerCase().startsWith("o")){

									// Rejoins every argument after the sub-command with single
									// spaces. For example, {"set","o","Top","line&vBottom"}
									// becomes "Top line&vBottom". The "&v" markers survive
									// formatStringNoNewline, so interactEvent can split them into
									// sign lines.
									String argsCompiler = "";
									
									for(int i = 2; i < args.length; i++){
										
										argsCompiler += args[i];
										
										if(i+1 < args.length){
											argsCompiler += " ";
										}
										
									}								
									
									// Extended set edits are stored as the negative type (-5
									// here). interactEvent matches the negative type together with
									// the positive one, but removes the edit after use only when
									// the type is positive.
									short editType = 5;
									if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
										editType = -5;
									}
									
									// Text is formatted once here, when the command runs. Color
									// codes are therefore stored already translated, and every
									// later click writes the same string.
									this.addNewPlayerSignEdit(sender.getName(), editType, this.formatStringNoNewline(argsCompiler));
									if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
										this.sendDefaultFormattedMessage(sender, "commands.set.startTaskExtended");
									}
									else{
										this.sendDefaultFormattedMessage(sender, "commands.set.startTask");
									}
									
									return true;
									
								}
								else if(args[1].toLowerCase().startsWith("r")){
									
									if(args.length >= 3){
										
										String argsCompiler = "";
										
										for(int i = 2; i < args.length; i++){
											
											argsCompiler += args[i];
											
											if(i+1 < args.length){
												argsCompiler += " ";
											}
											
										}
										
										short editType = 6;
										if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
											editType = -6;
										}
										
										this.addNewPlayerSignEdit(sender.getName(), editType, this.formatStringNoNewline(argsCompiler));
										if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
											this.sendDefaultFormattedMessage(sender, "commands.set.startTaskExtended");
										}
										else{
											this.sendDefaultFormattedMessage(sender, "commands.set.startTask");
										}
										
										return true;										

									}
									else{
										
										this.sendDefaultFormattedMessage(sender, "commands.set.requiresText");
										
									}

									
								}
								else if(args[1].equals("1")){
									
									// Reached only when args[1] is exactly "1"; the same holds for
									// "2" to "4" below. With no text after the number, the joined
									// string is "" and the click clears that line.
									String argsCompiler = "";
									
									for(int i = 2; i < args.length; i++){
										
										argsCompiler += args[i];
										
										if(i+1 < args.length){
											argsCompiler += " ";
										}
										
									}
									
									short editType = 1;
									if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
										editType = -1;
									}
									
									this.addNewPlayerSignEdit(sender.getName(), editType, this.formatStringNoNewline(argsCompiler));
									if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
										this.sendDefaultFormattedMessage(sender, "commands.set.startTaskExtended");
									}
									else{
										this.sendDefaultFormattedMessage(sender, "commands.set.startTask");
									}
									
									return true;
									
								}
								else if(args[1].equals("2")){
									
									String argsCompiler = "";
									
									for(int i = 2; i < args.length; i++){
										
										argsCompiler += args[i];
										
										if(i+1 < args.length){
											argsCompiler += " ";
										}
										
									}								
									
									short editType = 2;
									if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
										editType = -2;
									}
									
									this.addNewPlayerSignEdit(sender.getName(), editType, this.formatStringNoNewline(argsCompiler));
									if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
										this.sendDefaultFormattedMessage(sender, "commands.set.startTaskExtended");
									}
									else{
										this.sendDefaultFormattedMessage(sender, "commands.set.startTask");
									}
									
									return true;
									
								}
								else if(args[1].equals("3")){
									
									String argsCompiler = "";
									
									for(int i = 2; i < args.length; i++){
										
										argsCompiler += args[i];
										
										if(i+1 < args.length){
											argsCompiler += " ";
										}
										
									}									
									
									short editType = 3;
									if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
										editType = -3;
									}
									
									this.addNewPlayerSignEdit(sender.getName(), editType, this.formatStringNoNewline(argsCompiler));
									if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
										this.sendDefaultFormattedMessage(sender, "commands.set.startTaskExtended");
									}
									else{
										this.sendDefaultFormattedMessage(sender, "commands.set.startTask");
									}
									
									return true;
									
								}
								else if(args[1].equals("4")){
									
									String argsCompiler = "";
									
									for(int i = 2; i < args.length; i++){
										
										argsCompiler += args[i];
										
										if(i+1 < args.length){
											argsCompiler += " ";
										}
										
									}
									
									short editType = 4;
									if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
										editType = -4;
									}
									
									this.addNewPlayerSignEdit(sender.getName(), editType, this.formatStringNoNewline(argsCompiler));
									if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
										this.sendDefaultFormattedMessage(sender, "commands.set.startTaskExtended");
									}
									else{
										this.sendDefaultFormattedMessage(sender, "commands.set.startTask");
									}
									
									return true;
									
								}
								else{
									
									// Any other second argument, such as "5" or "x", shows the set
									// options instead of starting an edit.
									this.sendDefaultFormattedMessage(sender, "commands.set.help");
									
								}
								
							}
							else{
								
								this.sendDefaultFormattedMessage(sender, "commands.set.help");
								
							}
							
						}
						else{
							
							this.sendDefaultFormattedMessage(sender, "commands.noAccess");
							
						}
						
					}
					else{
						
						this.sendDefaultFormattedMessage(sender, "commands.noConsole");
						return true;
						
					}
					
				}
				
				
				/* CANCEL SIGN EDITS */
				else if(args[0].toLowerCase().startsWith("ca")){
					
					if(sender instanceof Player){
						
						if(sender.hasPermission("SignEditor.set") || sender.hasPermission("SignEditor.rotate")){
							
							// Cancelling first stops the timeout task, then removes the pending
							// edit. The success message is sent only when both were found, and the
							// failure message only when no timeout task existed.
							boolean cancelled = false;
							
							for(int i = 0; i < this.playerWithTaskRunning.size(); i++){
								
								if(this.playerWithTaskRunning.get(i).equalsIgnoreCase(sender.getName())){
									this.getServer().getScheduler().cancelTask(this.taskID.get(i));
									this.playerWithTaskRunning.remove(i);
									this.taskID.remove(i);
									cancelled = true;
									break;
								}
								
							}
							
							for(int i = 0; i < this.playerAwaitingSignClick.size(); i++){
								
								if(this.playerAwaitingSignClick.get(i).equalsIgnoreCase(sender.getName())){

									this.playerAwaitingSignClick.remove(i);
									this.lineToChange.remove(i);
									this.contentToAdd.remove(i);
									if(cancelled){
										this.sendDefaultFormattedMessage(sender, "commands.cancel.success");
									}
									return true;
									
								}
								
							}
							
							if(!cancelled){
								
								this.sendDefaultFormattedMessage(sender, "commands.cancel.failure");
								return true;
								
							}
							
						}
						else{
							
							this.sendDefaultFormattedMessage(sender, "commands.noAccess");
							
						}
						
					}
					else{
						
						this.sendDefaultFormattedMessage(sender, "commands.noConsole");
						return true;
						
					}
					
				}
				
				
				/* COPY SIGN TEXT */
				else if(args[0].toLowerCase().startsWith("co")){
					
					if(sender instanceof Player){
						
						if(sender.hasPermission("SignEditor.copy")){
							
							// Copy has no text, so its content is null. Copy is always single-use,
							// because interactEvent's copy branch removes the edit on the first
							// click whatever the content.
							int editType = 9;
							this.addNewPlayerSignEdit(sender.getName(), editType, null);
							this.sendDefaultFormattedMessage(sender.getName(), "commands.copy.startTask");
							
						}
						else{
							
							this.sendDefaultFormattedMessage(sender, "commands.noAccess");
							
						}
						
					}
					else{
						
						this.sendDefaultFormattedMessage(sender, "commands.noConsole");
						return true;
						
					}
					
				}
				
				
				/* CLEAR CLIPBOARD */
				else if(args[0].toLowerCase().startsWith("cl")){
					
					if(sender instanceof Player){
						
						if(sender.hasPermission("SignEditor.copy")){

							// A pending paste (type 10) is discarded first so it cannot fire after
							// its clipboard is gone. removeOldPlayerSignEdit also cancels its
							// timeout and sends the task.rewrite notice.
							for(int i = 0; i < this.playerAwaitingSignClick.size(); i++){
								
								if(this.playerAwaitingSignClick.get(i).equalsIgnoreCase(sender.getName()) && this.lineToChange.get(i) == 10){
									
									this.removeOldPlayerSignEdit(sender.getName());
									break;
									
								}
								
							}

							// Only the first matching clipboard is removed; because copy keeps at
							// most one per name, this clears it fully.
							for(int i = 0; i < this.playerWithClipboard.size(); i++){
								
								if(this.playerWithClipboard.get(i).equalsIgnoreCase(sender.getName())){

									this.playerWithClipboard.remove(i);
									this.clipboardContents.remove(i);
									this.sendDefaultFormattedMessage(sender, "commands.copy.clearSuccess");
									return true;
									
								}

							}
							
							this.sendDefaultFormattedMessage(sender, "commands.copy.clearFailure");
							return true;

						}
						else{
							
							this.sendDefaultFormattedMessage(sender, "commands.noAccess");
							
						}
						
					}
					else{
						
						this.sendDefaultFormattedMessage(sender, "commands.noConsole");
						return true;
						
					}

				}
				
				
				/* PASTE SIGN TEXT */
				else if(args[0].toLowerCase().startsWith("pa")){
					
					if(sender instanceof Player){
						
						if(sender.hasPermission("SignEditor.paste")){

							// Paste is refused up front when the player has no clipboard, so no
							// pending paste is ever created without one.
							boolean hasPaste = false;
							
							for(int i = 0; i < this.playerWithClipboard.size(); i++){
								
								if(this.playerWithClipboard.get(i).equalsIgnoreCase(sender.getName())){
									hasPaste = true;
									break;
								}
								
							}
							
							if(!hasPaste){
								
								this.sendDefaultFormattedMessage(sender.getName(), "commands.paste.failTask");
								return true;
								
							}
							
							int editType = 10;
							// As with rotation, an empty string marks a single-use paste and null
							// marks an extended one.
							String content = "";
							
							if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
								content = null;
							}
							
							this.addNewPlayerSignEdit(sender.getName(), editType, content);

							if(args[0].contains("+") && sender.hasPermission("SignEditor.extendedEdits")){
								this.sendDefaultFormattedMessage(sender.getName(), "commands.paste.startTaskExtended");
							}
							else{
								this.sendDefaultFormattedMessage(sender.getName(), "commands.paste.startTask");
							}

							return true;
							
						}
						else{
							
							this.sendDefaultFormattedMessage(sender, "commands.noAccess");

						}
						
					}
					else{
						
						this.sendDefaultFormattedMessage(sender, "commands.noConsole");
						
					}
					
				}

				
				/* SHOW PERMISSION NODES */
				else if(args[0].toLowerCase().startsWith("pe")){
					
					// Listing permission nodes needs no Player, so the console may use it too.
					// Each node is printed with the configurable nodePrefix in front and indented
					// under SignEditor.*.
					if(sender.hasPermission("SignEditor.perms")){

						this.sendDefaultFormattedMessage(sender, "commands.perms.header");
						sender.sendMessage(this.formatString("  " + messages.getString("commands.perms.nodePrefix") + "SignEditor.*"));
						sender.sendMessage(this.formatString("    " + messages.getString("commands.perms.nodePrefix") + "SignEditor.help"));
						sender.sendMessage(this.formatString("    " + messages.getString("commands.perms.nodePrefix") + "SignEditor.set"));
						sender.sendMessage(this.formatString("    " + messages.getString("commands.perms.nodePrefix") + "SignEditor.rotate"));
						sender.sendMessage(this.formatString("    " + messages.getString("commands.perms.nodePrefix") + "SignEditor.copy"));
						sender.sendMessage(this.formatString("    " + messages.getString("commands.perms.nodePrefix") + "SignEditor.paste"));
						sender.sendMessage(this.formatString("    " + messages.getString("commands.perms.nodePrefix") + "SignEditor.extendedEdits"));
						sender.sendMessage(this.formatString("    " + messages.getString("commands.perms.nodePrefix") + "SignEditor.perms"));
						sender.sendMessage(this.formatString("    " + messages.getString("commands.perms.nodePrefix") + "SignEditor.reload"));
						
					}
					else{
						
						this.sendDefaultFormattedMessage(sender, "commands.noAccess");
						
					}
					
				}
				
				/* RELOAD PLUGIN FILES */
				else if(args[0].toLowerCase().startsWith("reload")){
				
					// Reload reruns the whole enable sequence: config and messages are reread, and
					// the listener is re-registered with the possibly new priority. Pending edits,
					// clipboards and scheduled timeouts are kept, and timeouts already scheduled
					// keep the delay they were given.
					if(sender.hasPermission("SignEditor.reload")){
						
						this.onDisable();
						this.onEnable();
						this.sendDefaultFormattedMessage(sender, "commands.reload");
						
					}
					else{
						
						this.sendDefaultFormattedMessage(sender, "commands.noAccess");
						
					}
					
				}
				
				
				/* NO COMMAND EXISTS */
				else{

					this.sendDefaultFormattedMessage(sender, "commands.unknown");
					
				}

			}
			else{

				// With no arguments the command prints its help page from messages.yml, with the
				// version taken from plugin.yml. The console sees this page as well.
				sender.sendMessage(this.formatString(messages.getString("prefix") + messages.getString("commands.basic.headerPrefix") + "ExampleUser's Sign Editor " + messages.getString("commands.basic.versionPrefix") + "(v" + plugin.getDescription().getVersion() + ")"));
				sender.sendMessage(this.formatString(messages.getString("commands.basic.help")));
				sender.sendMessage(this.formatString(messages.getString("commands.basic.rotate")));
				sender.sendMessage(this.formatString(messages.getString("commands.basic.set")));
				sender.sendMessage(this.formatString(messages.getString("commands.basic.set2")));
				sender.sendMessage(this.formatString(messages.getString("commands.basic.copy")));
				sender.sendMessage(this.formatString(messages.getString("commands.basic.paste")));
				sender.sendMessage(this.formatString(messages.getString("commands.basic.clearClipboard")));
				sender.sendMessage(this.formatString(messages.getString("commands.basic.cancel")));
				sender.sendMessage(this.formatString(messages.getString("commands.basic.perms")));
				sender.sendMessage(this.formatString(messages.getString("commands.basic.reload")));
				
				return true;
				
			}
			
			// Reached after denials, unknown subcommands and branches that do not return
			// themselves. Returning true keeps Bukkit from printing the command's usage string.
			return true;
			
		}
		
		// Only a command name other than signEditor or se ends here with false.
		return false;
		
	}
	
	
	/**
	 * Formats text for chat. In the escape case only the first marker is removed, and "&v" and
	 * "&_" are left as typed; for example, "&\&aRed" prints "&aRed" literally. Otherwise colors
	 * are translated first, then "&v" becomes a line break and "&_" a space. For example,
	 * "&aHi&vThere" prints a green "Hi", a newline, then "There".
	 */
	private String formatString(String stringToFormat){

		// an escape marker (section sign or & followed by a backslash) turns formatting off: strip it and show color codes literally
		if(stringToFormat.contains("\u00A7\\")){
			
			// The regex needs four backslashes in source to match one literal backslash after the
			// marker character.
			stringToFormat = stringToFormat.replaceFirst("\u00A7\\\\", "");
			// Turning every remaining section sign back into "&" makes color codes already present
			// show as plain text rather than colors.
			stringToFormat = stringToFormat.replace("\u00A7", "&");
			
			return stringToFormat;
			
		}
		else if(stringToFormat.contains("&\\")){
			
			stringToFormat = stringToFormat.replaceFirst("&\\\\", "");
			stringToFormat = stringToFormat.replace("\u00A7", "&");
			
			return stringToFormat;
			
		}
		
		// pass it on to convert color if no special parameters were detected
		stringToFormat = ChatColor.translateAlternateColorCodes('&', stringToFormat);
		
		// Both the "&" and the section-sign forms are replaced, so the line-break and space
		// markers work whichever form the color translation left behind.
		stringToFormat = stringToFormat.replace("&v", "\n");
		stringToFormat = stringToFormat.replace("\u00A7v", "\n");
		stringToFormat = stringToFormat.replace("&_", " ");
		stringToFormat = stringToFormat.replace("\u00A7_", " ");

		return stringToFormat;
		
	}


	/**
	 * Works like formatString but leaves "&v" in place, because set-edit text is stored with it
	 * and interactEvent splits on "&v" to find the sign lines. "&_" still becomes a space, which
	 * allows leading spaces, or several spaces in a row, inside one argument.
	 */
	private String formatStringNoNewline(String stringToFormat){
		
		// an escape marker (section sign or & followed by a backslash) turns formatting off: strip it and show color codes literally
		if(stringToFormat.contains("\u00A7\\")){
			
			stringToFormat = stringToFormat.replaceFirst("\u00A7\\\\", "");
			stringToFormat = stringToFormat.replace("\u00A7", "&");
			
			return stringToFormat;
			
		}
		else if(stringToFormat.contains("&\\")){
			
			stringToFormat = stringToFormat.replaceFirst("&\\\\", "");
			stringToFormat = stringToFormat.replace("\u00A7", "&");
			
			return stringToFormat;
			
		}
		
		// pass it on to convert color if no special parameters were detected
		stringToFormat = ChatColor.translateAlternateColorCodes('&', stringToFormat);
		
		stringToFormat = stringToFormat.replace("&_", " ");
		stringToFormat = stringToFormat.replace("\u00A7_", " ");
		
		return stringToFormat;
		
	}
	
	
	/**
	 * Loads messages.yml from plugins/SignEditor under the working directory, adds each default
	 * key missing from it, and writes the file back so it lists every key. Existing values are
	 * never overwritten, so edited messages survive while new keys appear.
	 */
	private void loadMessagesYML(){

		// ensure the messages.yml file is loaded into memory
		messages = YamlConfiguration.loadConfiguration(new File("plugins/SignEditor/messages.yml"));
		
		// define the default contents of messages.yml
		String[][] messageList = {
				
				{"prefix", "&8[&aSignEditor&8]&6"},
				{"commands.unknown", "{prefix} Unknown command!"},
				{"commands.noAccess", "{prefix} You may not use this command."},
				{"commands.noConsole", "{prefix} The console cannot edit signs."},
				{"commands.basic.headerPrefix", " &o"},
				{"commands.basic.versionPrefix", "&8"},
				{"commands.basic.help", "  &b/s&8ign&bE&8ditor &f- Displays this command info page."},
				{"commands.basic.rotate", "  &b/se ro&8tate&9+ &8[&el&8eft/&er&8ight] &f- Rotate a sign."},
				{"commands.basic.set", "  &b/se s&8et&9+ &8[&e1&8/&e2&8/&e3&8/&e4&8] [&etext&8] &f- Change sign text."},
				{"commands.basic.set2", "  &b/se s&8et&9+ &8[&eo&8verwriteAll/&er&8eplaceLines] [&etext&8] &f- (Next line = &7&&7v&f)"},
				{"commands.basic.copy", "  &b/se co&8py &f- Copy the contents of a sign."},
				{"commands.basic.paste", "  &b/se pa&8ste&9+ &f- Paste copied contents to a new sign."},
				{"commands.basic.clearClipboard", "  &b/se cl&8earClipboard &f- Erase copied contents."},
				{"commands.basic.cancel", "  &b/se ca&8ncel &f- Cancel an edit early."},
				{"commands.basic.perms", "  &b/se pe&8rms &f- List the permission nodes used by SignEditor."},
				{"commands.basic.reload", "  &b/se reload &f- Reloads plugin files."},
				{"commands.set.help", "{prefix} \"/se set\" Options"
						+ "&v&b  /se set 1 &8[&esignLineText&8]"
						+ "&v&b  /se set 2 &8[&esignLineText&8]"
						+ "&v&b  /se set 3 &8[&esignLineText&8]"
						+ "&v&b  /se set 4 &8[&esignLineText&8]"
						+ "&v&b  /se set o &8[&esignLinesText&8]"
						+ "&v&b  /se set r &8[&esignLinesText&8]"},
				{"commands.set.startTask", "{prefix} Click a sign to apply your text!"},
				{"commands.set.startTaskExtended", "{prefix} For &f{extendedSeconds}s&6, click signs to apply your text to them!"},
				{"commands.set.requiresText", "{prefix} &cYou must enter text to put on a sign. Use &f&&fv&c to go to the next line."},
				{"commands.set.changed", "{prefix} You have changed the sign text!"},
				{"commands.rotate.promptClockwise", "{prefix} Click a sign to rotate it clockwise."},
				{"commands.rotate.promptCounterClockwise", "{prefix} Click a sign to rotate it counter-clockwise."},
				{"commands.rotate.promptClockwiseExtended", "{prefix} For &f{extendedSeconds}s&6, click signs to rotate them clockwise."},
				{"commands.rotate.promptCounterClockwiseExtended", "{prefix} For &f{extendedSeconds}s&6, click signs to rotate them counter-clockwise."},
				{"commands.rotate.clockwise", "{prefix} The sign has been rotated clockwise."},
				{"commands.rotate.counterClockwise", "{prefix} The sign has been rotated counter-clockwise."},
				{"commands.cancel.success", "{prefix} &cYou have cancelled your sign editing task."},
				{"commands.cancel.failure", "{prefix} &cYou did not have a sign editing task."},
				{"commands.copy.startTask", "{prefix} Click a sign to copy its contents!"},
				{"commands.copy.copied", "{prefix} You have copied the sign. Use &b/se pa&6 to paste it!"},
				{"commands.copy.clearSuccess", "{prefix} &cYou have cleared your sign clipboard."},
				{"commands.copy.clearFailure", "{prefix} &cYou did not have an sign contents copied."},
				{"commands.paste.startTask", "{prefix} Click a sign to paste your copied sign to."},
				{"commands.paste.failTask", "{prefix} &cYou do not have any sign contents copied!"},
				{"commands.paste.startTaskExtended", "{prefix} For &f{extendedSeconds}s&6, click signs to paste what you've copied."},
				{"commands.paste.pasted", "{prefix} You have pasted your copied text to the sign!"},
				{"commands.perms.header", "{prefix} Permission node descriptions can be found at:&v&b {website}"},
				{"commands.perms.nodePrefix", "&e"},
				{"commands.perms.noWebsite", "&cNo website provided in the plugin.yml file."},
				{"commands.reload", "{prefix} The plugin files have been reloaded."},
				{"task.timeout", "{prefix} &cYou no longer have a sign edit waiting to execute."},
				{"task.rewrite", "{prefix} &cYour old sign editing task has been removed."},
		};

		// check each key against those defined in messages.yml and set values if missing
		for(int i = 0; i < messageList.length; i++){
			
			// A key counts as missing only when get returns null; a value set to an empty string
			// is kept. The {prefix}, {website}, {extendedSeconds} and {extendedMinutes}
			// placeholders in the defaults are filled in later by sendDefaultFormattedMessage.
			if(messages.get(messageList[i][0]) == null){
				messages.createSection(messageList[i][0]);
				messages.set(messageList[i][0], messageList[i][1]);
			}
			
		}

		// attempt to save updates made to messages.yml; failures are ignored
		try {
			// If saving fails, the defaults still exist in memory for this session, and the next
			// load tries to write them again.
			messages.save(new File("plugins/SignEditor/messages.yml"));
		} catch (IOException e) {
		}
		
	}
	
	
	/**
	 * Rereads config.yml, fills ignoreEventCancellations (false) and extendedEditTime (20 seconds)
	 * if absent, lowers extendedEditTime to 300 when it is larger, and saves the result. That time
	 * becomes the tick delay of every edit's timeout: 20 s gives 400 ticks, and the 300 s cap
	 * gives 6000 ticks.
	 */
	private void loadConfig(){
		
		// Rereading is needed so that a /se reload sees changes made to the file since startup.
		this.reloadConfig();
		
		if(this.getConfig().get("ignoreEventCancellations") == null){
			
			this.getConfig().set("ignoreEventCancellations", false);
			
		}
		
		if(this.getConfig().get("extendedEditTime") == null){
			
			this.getConfig().set("extendedEditTime", 20);
			
		}
		
		// Only values above 300 are changed; for example, 600 becomes 300.
		if(this.getConfig().getInt("extendedEditTime") > 300){
			
			this.getConfig().set("extendedEditTime", 300);
			
		}
		
		this.saveConfig();
		
	}
	
	
	/**
	 * Removes a player's timeout task and pending edit, each at the first index whose name matches
	 * case-insensitively. addNewPlayerSignEdit calls this before every add, which keeps at most
	 * one entry per player in both groups. The rewrite notice is sent whenever a timeout was still
	 * scheduled.
	 */
	private void removeOldPlayerSignEdit(String playerName){
		
		// check for a second sign editing task run and cancel the older one if necessary
		for(int i = 0; i < this.playerWithTaskRunning.size(); i++){
			
			if(this.playerWithTaskRunning.get(i).equalsIgnoreCase(playerName)){
				// The old task is cancelled before its entries go, so its Runnable, which searches
				// by name, cannot later remove the replacement edit of the same player.
				this.getServer().getScheduler().cancelTask(this.taskID.get(i));
				this.playerWithTaskRunning.remove(i);
				this.taskID.remove(i);
				this.sendDefaultFormattedMessage(playerName, "task.rewrite");
				break;
			}
			
		}
		
		// check for a second sign editing task awaiting sign click and cancel the older one if necessary
		for(int i = 0; i < this.playerAwaitingSignClick.size(); i++){
			
			if(this.playerAwaitingSignClick.get(i).equalsIgnoreCase(playerName)){
				
				this.playerAwaitingSignClick.remove(i);
				this.lineToChange.remove(i);
				this.contentToAdd.remove(i);
				break;
				
			}
			
		}
		
	}
	
	
	/**
	 * Replaces any earlier edit of the player, appends the new one to the three pending lists, and
	 * schedules a timeout that removes it. The delay is extendedEditTime seconds times 20 ticks,
	 * e.g. 20 × 20 = 400. Single-use and extended edits share this timeout; single-use ones are
	 * usually removed earlier by interactEvent once applied.
	 */
	private void addNewPlayerSignEdit(final String playerName, final int editType, final String editContent){
		
		// delete any old sign edits
		this.removeOldPlayerSignEdit(playerName);
		
		// add the sign edit data
		this.playerAwaitingSignClick.add(playerName);
		this.lineToChange.add(editType);
		this.contentToAdd.add(editContent);
		
		// Register sign edit so the plugin can cancel the task if it isn't done in time
		this.playerWithTaskRunning.add(playerName);
		// The scheduled task's id is stored so that cancel, rewrite and the apply paths can stop
		// the timeout when an edit ends early.
		this.taskID.add(this.getServer().getScheduler().runTaskLater(this.plugin, new Runnable(){

			@Override
			public void run() {
				
				// seek and remove sign editing task awaiting a sign click from Array lists if it's active
				for(int i = 0; i < playerAwaitingSignClick.size(); i++){
					
					if(playerAwaitingSignClick.get(i).equalsIgnoreCase(playerName)){
						
						playerAwaitingSignClick.remove(i);
						lineToChange.remove(i);
						contentToAdd.remove(i);
						// The timeout notice goes through the by-name overload, so a player who
						// has gone offline gets nothing.
						sendDefaultFormattedMessage(playerName, "task.timeout");
						break;

					}
					
				}
				
				// seek and remove timeout task if it exists (and if it's still running)
				for(int i = 0; i < playerWithTaskRunning.size(); i++){
					
					// Drops this task's own id from the task lists, so a later cancel or rewrite
					// does not find a stale entry for the player.
					if(playerWithTaskRunning.get(i).equalsIgnoreCase(playerName)){
						getServer().getScheduler().cancelTask(taskID.get(i));
						playerWithTaskRunning.remove(i);
						taskID.remove(i);
						break;
					}
					
				}

			}
			
		}, getConfig().getInt("extendedEditTime") * 20).getTaskId());
		
	}
	
	
	/**
	 * Builds a message from a messages.yml node. {prefix} is substituted first so its color codes
	 * are formatted together with the text; formatString then translates colors, "&v" and "&_".
	 * Only after that are {website}, {extendedSeconds} and {extendedMinutes} filled, so those
	 * values are not color-translated. With extendedEditTime 300 they become "300" and "5.0"; with
	 * 20, "20" and "0.3333333333333333".
	 */
	private void sendDefaultFormattedMessage(CommandSender sender, String messagesYMLNode){
		
		String website = "";
		
		// The website comes from plugin.yml. When it is absent or empty, the formatted noWebsite
		// message is used in its place.
		if(this.plugin.getDescription().getWebsite() != null && this.plugin.getDescription().getWebsite().length() > 0){
			website = this.plugin.getDescription().getWebsite();
		}
		else{
			website = this.formatString(messages.getString("commands.perms.noWebsite"));
		}
		
		// read the message from file, replace tags with their values, send message to player
		sender.sendMessage(this.formatString(messages.getString(messagesYMLNode).replace("{prefix}", messages.getString("prefix"))).replace("{website}", website).replace("{extendedSeconds}", "" + this.getConfig().getInt("extendedEditTime")).replace("{extendedMinutes}", "" + (this.getConfig().getDouble("extendedEditTime") / 60.0)));
		
	}
	
	/**
	 * Formats like the CommandSender overload, but addresses a player by name, so the timeout task
	 * and the interact handler can reply. The exact-name lookup returns null for an offline
	 * player, and nothing is sent.
	 */
	private void sendDefaultFormattedMessage(String playerName, String messagesYMLNode){
		
		// the player may have gone offline since the edit was started
		Player player = Bukkit.getPlayerExact(playerName);
		if(player == null){
			return;
		}
		
		String website = "";
		
		if(this.plugin.getDescription().getWebsite() != null && this.plugin.getDescription().getWebsite().length() > 0){
			website = this.plugin.getDescription().getWebsite();
		}
		else{
			website = this.formatString(messages.getString("commands.perms.noWebsite"));
		}
		
		// read the message from file, replace tags with their values, send message to player
		player.sendMessage(this.formatString(messages.getString(messagesYMLNode).replace("{prefix}", messages.getString("prefix"))).replace("{website}", website).replace("{extendedSeconds}", "" + this.getConfig().getInt("extendedEditTime")).replace("{extendedMinutes}", "" + (this.getConfig().getDouble("extendedEditTime") / 60.0)));
		
	}
	
	
	/**
	 * Applies the clicking player's pending edit to a sign block. It runs for every interact
	 * event, since the click action is not checked, and after handling an edit it cancels the
	 * event and returns, so at most one edit runs per click. Copies, positive set types, and
	 * rotations and pastes with non-null content are removed with their timeout after use.
	 * Extended edits remain until their timeout ends them.
	 */
	private void interactEvent(PlayerInteractEvent event){
		
		// skip cancelled events unless cancellations are configured to be ignored
		if(event.isCancelled() && !this.getConfig().getBoolean("ignoreEventCancellations")){
			
			// With ignoreEventCancellations false, a click already cancelled by an earlier handler
			// leaves the pending edit untouched for a later click.
			return;
			
		}
		
		// ignore if no block was clicked or the clicked block isn't a sign or wall_sign
		if(event.getClickedBlock() == null){
			
			return;
			
		}
		if((event.getClickedBlock().getTypeId() != 63) && (event.getClickedBlock().getTypeId() != 68)){
			
			return;
			
		}

		
		// find the player's pending sign edit
		for(int i = 0; i < this.playerAwaitingSignClick.size(); i++){

			// Names are compared case-insensitively, matching how entries were stored. The match
			// found is the player's only entry, since addNewPlayerSignEdit keeps one per player.
			if(this.playerAwaitingSignClick.get(i).equalsIgnoreCase(event.getPlayer().getName())){
				
				// The cast relies on the type-id check above, which lets only the two sign block
				// types through.
				Sign sign = (Sign) event.getClickedBlock().getState();
				
				// replace only the lines that were given non-empty text
				if(this.lineToChange.get(i) == 6 || this.lineToChange.get(i) == -6){
					
					String[] signContentArray = this.contentToAdd.get(i).split("&v");
					
					if(signContentArray.length >= 1){
						// An empty part leaves the existing line untouched; this is what separates
						// replace from overwrite.
						if(signContentArray[0].length() >= 1){
							sign.setLine(0, signContentArray[0]);
						}
					}
					if(signContentArray.length >= 2){
						if(signContentArray[1].length() >= 1){
							sign.setLine(1, signContentArray[1]);
						}
					}
					if(signContentArray.length >= 3){
						if(signContentArray[2].length() >= 1){
							sign.setLine(2, signContentArray[2]);
						}
					}
					if(signContentArray.length >= 4){
						if(signContentArray[3].length() >= 1){
							sign.setLine(3, signContentArray[3]);
						}
					}

					// push all line changes to the block at once
					sign.update(true);
					
					this.sendDefaultFormattedMessage(event.getPlayer().getName(), "commands.set.changed");
					
					// Only the positive type is single-use; -6 skips this block, and the edit
					// stays for the next sign clicked.
					if(this.lineToChange.get(i) == 6){
						// single-use edit: cancel the timeout task and drop the pending edit
						for(int j = 0; j < this.playerWithTaskRunning.size(); j++){
							if(this.playerWithTaskRunning.get(j).equalsIgnoreCase(event.getPlayer().getName())){
								this.getServer().getScheduler().cancelTask(this.taskID.get(j));
								this.playerWithTaskRunning.remove(j);
								this.taskID.remove(j);
								break;
							}
						}
						
						// Removing by index i is valid because nothing has changed the pending
						// lists since i was found.
						this.playerAwaitingSignClick.remove(i);
						this.lineToChange.remove(i);
						this.contentToAdd.remove(i);
					}
					
					// Marking the event cancelled tells later handlers and the server that the
					// click was consumed by the edit.
					event.setCancelled(true);
					
					return;
					
				}
				
				// overwrite every line, clearing those without given text
				else if(this.lineToChange.get(i) == 5 || this.lineToChange.get(i) == -5){
					
					// Overwrite splits the same way but clears every line it has no part for. For
					// example, "A&v&vC" gives the lines A, "", C, "". Empty text splits to {""},
					// so all four lines end up empty.
					String[] signContentArray = this.contentToAdd.get(i).split("&v");
					
					if(signContentArray.length >= 1){
						sign.setLine(0, signContentArray[0]);
					}
					else{
						sign.setLine(0, "");
					}
					if(signContentArray.length >= 2){
						sign.setLine(1, signContentArray[1]);
					}
					else{
						sign.setLine(1, "");
					}
					if(signContentArray.length >= 3){
						sign.setLine(2, signContentArray[2]);
					}
					else{
						sign.setLine(2, "");
					}
					if(signContentArray.length >= 4){
						sign.setLine(3, signContentArray[3]);
					}
					else{
						sign.setLine(3, "");
					}
					
					// push all line changes to the block at once
					sign.update(true);
					
					this.sendDefaultFormattedMessage(event.getPlayer().getName(), "commands.set.changed");

					if(this.lineToChange.get(i) == 5){
						// single-use edit: cancel the timeout task and drop the pending edit
						for(int j = 0; j < this.playerWithTaskRunning.size(); j++){
							if(this.playerWithTaskRunning.get(j).equalsIgnoreCase(event.getPlayer().getName())){
								this.getServer().getScheduler().cancelTask(this.taskID.get(j));
								this.playerWithTaskRunning.remove(j);
								this.taskID.remove(j);
								break;
							}
						}
						
						this.playerAwaitingSignClick.remove(i);
						this.lineToChange.remove(i);
						this.contentToAdd.remove(i);
					}
					
					event.setCancelled(true);
					
					return;
					
				}
				
				
				// set the first sign line
				else if(this.lineToChange.get(i) == 1 || this.lineToChange.get(i) == -1){
					
					// Types 1 to 4 are not split, so the whole stored text, including any "&v",
					// goes onto the single line.
					sign.setLine(0, this.contentToAdd.get(i));
					sign.update(true);
					
					this.sendDefaultFormattedMessage(event.getPlayer().getName(), "commands.set.changed");

					if(this.lineToChange.get(i) == 1){
						// single-use edit: cancel the timeout task and drop the pending edit
						for(int j = 0; j < this.playerWithTaskRunning.size(); j++){
							if(this.playerWithTaskRunning.get(j).equalsIgnoreCase(event.getPlayer().getName())){
								this.getServer().getScheduler().cancelTask(this.taskID.get(j));
								this.playerWithTaskRunning.remove(j);
								this.taskID.remove(j);
								break;
							}
						}
						
						this.playerAwaitingSignClick.remove(i);
						this.lineToChange.remove(i);
						this.contentToAdd.remove(i);
					}
					
					event.setCancelled(true);
					
					return;
					
				}
				// set the second sign line
				else if(this.lineToChange.get(i) == 2 || this.lineToChange.get(i) == -2){
					
					sign.setLine(1, this.contentToAdd.get(i));
					sign.update(true);
					
					this.sendDefaultFormattedMessage(event.getPlayer().getName(), "commands.set.changed");

					if(this.lineToChange.get(i) == 2){
						// single-use edit: cancel the timeout task and drop the pending edit
						for(int j = 0; j < this.playerWithTaskRunning.size(); j++){
							if(this.playerWithTaskRunning.get(j).equalsIgnoreCase(event.getPlayer().getName())){
								this.getServer().getScheduler().cancelTask(this.taskID.get(j));
								this.playerWithTaskRunning.remove(j);
								this.taskID.remove(j);
								break;
							}
						}
						
						this.playerAwaitingSignClick.remove(i);
						this.lineToChange.remove(i);
						this.contentToAdd.remove(i);
					}
					
					event.setCancelled(true);
					
					return;
					
				}
				// set the third sign line
				else if(this.lineToChange.get(i) == 3 || this.lineToChange.get(i) == -3){
					
					sign.setLine(2, this.contentToAdd.get(i));
					sign.update(true);
					
					this.sendDefaultFormattedMessage(event.getPlayer().getName(), "commands.set.changed");

					if(this.lineToChange.get(i) == 3){
						// single-use edit: cancel the timeout task and drop the pending edit
						for(int j = 0; j < this.playerWithTaskRunning.size(); j++){
							if(this.playerWithTaskRunning.get(j).equalsIgnoreCase(event.getPlayer().getName())){
								this.getServer().getScheduler().cancelTask(this.taskID.get(j));
								this.playerWithTaskRunning.remove(j);
								this.taskID.remove(j);
								break;
							}
						}
						
						this.playerAwaitingSignClick.remove(i);
						this.lineToChange.remove(i);
						this.contentToAdd.remove(i);
					}
					
					event.setCancelled(true);
					
					return;
					
				}
				// set the fourth sign line
				else if(this.lineToChange.get(i) == 4 || this.lineToChange.get(i) == -4){
					
					sign.setLine(3, this.contentToAdd.get(i));
					sign.update(true);
					
					this.sendDefaultFormattedMessage(event.getPlayer().getName(), "commands.set.changed");

					if(this.lineToChange.get(i) == 4){
						// single-use edit: cancel the timeout task and drop the pending edit
						for(int j = 0; j < this.playerWithTaskRunning.size(); j++){
							if(this.playerWithTaskRunning.get(j).equalsIgnoreCase(event.getPlayer().getName())){
								this.getServer().getScheduler().cancelTask(this.taskID.get(j));
								this.playerWithTaskRunning.remove(j);
								this.taskID.remove(j);
								break;
							}
						}
						
						this.playerAwaitingSignClick.remove(i);
						this.lineToChange.remove(i);
						this.contentToAdd.remove(i);
					}
					
					event.setCancelled(true);
					
					return;
					
				}
				
				
				/* ROTATE */
				
				
				// Rotate sign active block clockwise
				else if(this.lineToChange.get(i) == 7){
					
					// Standing-sign data is stepped up by one and kept in 0 to 15; for example, 15
					// becomes 0.
					int data = event.getClickedBlock().getData();

					if(event.getClickedBlock().getTypeId() == 63){
						data++;
						if(data == 16){
							data = 0;
						}
					}
					else if(event.getClickedBlock().getTypeId() == 68){
						
						// Wall-sign data cycles 2→5→3→4→2 clockwise; any other value is written
						// back unchanged.
						if(data == 4){
							data = 2;
						}
						else if(data == 3){
							data = 4;
						}
						else if(data == 5){
							data = 3;
						}
						else if(data == 2){
							data = 5;
						}
						
					}
					
					// setData writes the new value straight onto the block, so no Sign update call
					// is needed for rotation.
					event.getClickedBlock().setData((byte) data);
					
					// Non-null content (the empty string from the command) marks a single-use
					// rotation: the confirmation is sent, and the edit and its timeout are
					// removed. An extended rotation (null) stays silent and pending.
					if(this.contentToAdd.get(i) != null){
						this.sendDefaultFormattedMessage(event.getPlayer().getName(), "commands.rotate.clockwise");
						
						this.playerAwaitingSignClick.remove(i);
						this.lineToChange.remove(i);
						this.contentToAdd.remove(i);

						for(int j = 0; j < this.playerWithTaskRunning.size(); j++){
							if(this.playerWithTaskRunning.get(j).equalsIgnoreCase(event.getPlayer().getName())){
								this.getServer().getScheduler().cancelTask(this.taskID.get(j));
								this.playerWithTaskRunning.remove(j);
								this.taskID.remove(j);
								break;
							}
						}

					}

					event.setCancelled(true);
					
					return;
					

				}
				
				
				// Rotate sign active block counter-clockwise
				else if(this.lineToChange.get(i) == 8){
									
					// Counter-clockwise mirrors the clockwise step. Standing signs subtract one,
					// wrapping 0 to 15; wall signs run 2→4→3→5→2, the reverse of the clockwise
					// cycle.
					int data = event.getClickedBlock().getData();

					if(event.getClickedBlock().getTypeId() == 63){
						data--;
						if(data == -1){
							data = 15;
						}
					}
					else if(event.getClickedBlock().getTypeId() == 68){
						
						if(data == 2){
							data = 4;
						}
						else if(data == 4){
							data = 3;
						}
						else if(data == 3){
							data = 5;
						}
						else if(data == 5){
							data = 2;
						}
						
					}
					
					event.getClickedBlock().setData((byte) data);
					
					if(this.contentToAdd.get(i) != null){
						this.sendDefaultFormattedMessage(event.getPlayer().getName(), "commands.rotate.counterClockwise");
						
						this.playerAwaitingSignClick.remove(i);
						this.lineToChange.remove(i);
						this.contentToAdd.remove(i);

						for(int j = 0; j < this.playerWithTaskRunning.size(); j++){
							if(this.playerWithTaskRunning.get(j).equalsIgnoreCase(event.getPlayer().getName())){
								this.getServer().getScheduler().cancelTask(this.taskID.get(j));
								this.playerWithTaskRunning.remove(j);
								this.taskID.remove(j);
								break;
							}
						}

					}

					event.setCancelled(true);
					
					return;
					

				}
				
				
				/* COPY */
				else if(this.lineToChange.get(i) == 9){
					
					// Any previous clipboard of the player is dropped first, so the name stays
					// unique in the clipboard lists.
					for(int j = 0; j < this.playerWithClipboard.size(); j++){
						
						if(this.playerWithClipboard.get(j).equalsIgnoreCase(event.getPlayer().getName())){
							
							this.playerWithClipboard.remove(j);
							this.clipboardContents.remove(j);
							break;
							
						}
						
					}
					
					this.playerWithClipboard.add(event.getPlayer().getName());
					// The four lines are joined with "\n"; for example, lines "A", "B", "", "" are
					// stored as "A\nB\n\n".
					this.clipboardContents.add("" + sign.getLine(0) + "\n" + sign.getLine(1) + "\n" + sign.getLine(2) + "\n" + sign.getLine(3));
					
					this.sendDefaultFormattedMessage(event.getPlayer().getName(), "commands.copy.copied");

					// Copy is always single-use: the edit and its timeout are removed whatever the
					// content.
					this.playerAwaitingSignClick.remove(i);
					this.lineToChange.remove(i);
					this.contentToAdd.remove(i);
					for(int j = 0; j < this.playerWithTaskRunning.size(); j++){
						if(this.playerWithTaskRunning.get(j).equalsIgnoreCase(event.getPlayer().getName())){
							this.getServer().getScheduler().cancelTask(this.taskID.get(j));
							this.playerWithTaskRunning.remove(j);
							this.taskID.remove(j);
							break;
						}
					}

					event.setCancelled(true);
					
					return;
					
				}
				
				
				/* PASTE */
				else if(this.lineToChange.get(i) == 10){

					// A single-use paste is removed before the sign is written. Index i is not
					// read again afterwards, so the shifted pending lists do not matter here.
					if(this.contentToAdd.get(i) != null){
						
						this.playerAwaitingSignClick.remove(i);
						this.lineToChange.remove(i);
						this.contentToAdd.remove(i);
						for(int j = 0; j < this.playerWithTaskRunning.size(); j++){
							if(this.playerWithTaskRunning.get(j).equalsIgnoreCase(event.getPlayer().getName())){
								this.getServer().getScheduler().cancelTask(this.taskID.get(j));
								this.playerWithTaskRunning.remove(j);
								this.taskID.remove(j);
								break;
							}
						}
						
					}
					
					for(int j = 0; j < this.playerWithClipboard.size(); j++){
						
						if(this.playerWithClipboard.get(j).equalsIgnoreCase(event.getPlayer().getName())){
							String[] clipboardLines = this.clipboardContents.get(j).split("\n");
							
							if(clipboardLines.length >= 1){
								sign.setLine(0, clipboardLines[0]);
							}
							else{
								sign.setLine(0, "");
							}
							if(clipboardLines.length >= 2){
								sign.setLine(1, clipboardLines[1]);
							}
							else{
								sign.setLine(1, "");
							}
							if(clipboardLines.length >= 3){
								sign.setLine(2, clipboardLines[2]);
							}
							else{
								sign.setLine(2, "");
							}
							if(clipboardLines.length >= 4){
								sign.setLine(3, clipboardLines[3]);
							}
							else{
								sign.setLine(3, "");
							}
							
		                    // push all line changes to the block at once
		                    sign.update(true);

							break;
							
						}
						
					}
					
					// The clipboard is only read here, so one copy can be pasted any number of
					// times until it is cleared or replaced.
					this.sendDefaultFormattedMessage(event.getPlayer().getName(), "commands.paste.pasted");
					event.setCancelled(true);
					
					return;
					
				}

			}
			
		}

	}

}
