/*
 * Runs a staff-only chat channel on a Bukkit server. Text sent with /a or /ac, and ordinary chat
 * from players who toggled the channel on, is logged to the console and delivered to each online
 * player holding the receive permission, using that receiver's own format and notification sound.
 * Two YAML files under plugins/AdminChat back it: customizations.yml holds per-player and console
 * format, prefix and sound plus the defaults, and messages.yml holds the reply texts. Both files
 * are loaded and filled with missing defaults at enable and on reload, and each setter writes back
 * to disk at once. The command handler and the chat listener share the in-memory toggle list and
 * the loaded configs, and output passes through one of two colour-code formatters.
 */
package net.torlenix.uso.AdminChat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves as both the plugin entry point and the command executor: onCommand overrides the
 * JavaPlugin handler, which Bukkit calls for this plugin's declared commands when no other
 * executor is set.
 */
public final class AdminChat extends JavaPlugin{
	
	
	/**
	 * Alias of this, used where the plugin object itself is needed: unregistering listeners and
	 * reading the plugin description.
	 */
	private final JavaPlugin plugin = this;
	/**
	 * Each load replaces both objects. Every read in the listener and the commands relies on
	 * onEnable having loaded them first.
	 */
	private YamlConfiguration customizations, messages;
	/**
	 * Names of players whose plain chat is redirected into the channel, compared
	 * case-insensitively. It is held only in memory, so reload leaves it as it was and nothing
	 * here writes it to disk.
	 */
	private List<String> playersWithAdminChatToggled = new ArrayList<String>();
	
	/**
	 * Loads both files before registering the listener, because the listener and the commands read
	 * them. The listener stays registered until onDisable removes it.
	 */
	@Override
	public void onEnable(){
		
		//Load config files
		loadSettingsFiles();
		loadMessagesYML();
		
		//Listen for player messages to potentially use AdminChat
    	org.bukkit.Bukkit.getServer().getPluginManager().registerEvents(new Listener(){
    		// The listener is an anonymous class, so it reads the outer plugin's toggle list and
    		// configs directly.
    		@SuppressWarnings("deprecation")
			@EventHandler(priority = EventPriority.NORMAL)
    		private void onPlayerChatEvent(AsyncPlayerChatEvent event){
    			// Chat from players without send permission, or chat already cancelled by an
    			// earlier handler, passes through untouched. Only after both checks is the toggle
    			// list scanned.
    			if(event.getPlayer().hasPermission("adminChat.send") && !event.isCancelled()){
					//If the user has toggled AdminChat using /a on:
	    			for(int k = 0; k < playersWithAdminChatToggled.size(); k++){
	    				// A prefix triggers formatString on prefix plus message, so the player's &
	    				// codes are translated then. Without a prefix they stay literal, because
	    				// each format is translated before {message} is inserted into it.
	    				if(playersWithAdminChatToggled.get(k).equalsIgnoreCase(event.getPlayer().getName())){
				    		
	    					//If the user has a prefix declared, prefix msg
	    					if(customizations.get("players." + event.getPlayer().getName() + ".prefix") != null)
	    						event.setMessage(formatString(customizations.getString("players." + event.getPlayer().getName() + ".prefix") + event.getMessage()));
			    			
			    			//Console message logging
	    					if(customizations.get("console.format") != null)
			    				org.bukkit.Bukkit.getConsoleSender().sendMessage(formatString(customizations.getString("console.format")).replace("{name}", event.getPlayer().getName()).replace("{message}", event.getMessage()));
			    			else
			    				org.bukkit.Bukkit.getConsoleSender().sendMessage(formatString(customizations.getString("defaults.format")).replace("{name}", event.getPlayer().getName()).replace("{message}", event.getMessage()));
			    			
			    			//Loop through all online players
			    			for(int i = 0; i < org.bukkit.Bukkit.getOnlinePlayers().size(); i++){
			    				// Each receiver is handled on their own. A stored sound of OFF
			    				// silences them, and an unset sound falls back to defaults.sound.
			    				// A name Sound.valueOf rejects throws and is swallowed, so the
			    				// text is still sent. Example: the default format with Alex saying
			    				// hi shows as "[@] Alex: hi" in its colours.
			    				if(org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].hasPermission("adminChat.receive")){
			    					//Play sound
				    				if(customizations.get("players." + org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].getName() + ".sound") != null){
				    					try{
				    						// The case-insensitive test matches the upper-cased
				    						// OFF that setSound stores.
				    						if(!customizations.getString("players." + org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].getName() + ".sound").equalsIgnoreCase("off"))
				    							org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].playSound(org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].getLocation(), Sound.valueOf(customizations.getString("players." + org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].getName() + ".sound")), 1, 20);
				        				}catch (Exception e){} //Ignore unknown sound names
				        			}else{
				        				//If the user never declared a sound use the default
				        				try{
				        					org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].playSound(org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].getLocation(), Sound.valueOf(customizations.getString("defaults.sound")), 1, 20);
				        				}catch (Exception e){} //Ignore unknown sound names
				        			}
				    				
				    				//Send message
				    				if(customizations.get("players." + org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].getName() + ".format") != null)
				    					org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].sendMessage(formatString(customizations.getString("players." + org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].getName() + ".format")).replace("{name}", event.getPlayer().getName()).replace("{message}", event.getMessage()));
				    				else
				    					org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].sendMessage(formatString(customizations.getString("defaults.format")).replace("{name}", event.getPlayer().getName()).replace("{message}", event.getMessage()));
			        			}
			    			}
			    			
			    			//Kill msg as it was handled via admin chat protocol
			    			event.setCancelled(true);
				    		
	    					// Cancelling keeps the message out of normal public chat, and
	    					// returning skips the rest of the list.
	    					return;
	    				}
	    			}
        		}
    		}
    	}, this);
	}
	
	/**
	 * Removes every listener this plugin registered, including the anonymous chat listener made in
	 * onEnable.
	 */
	public void onDisable(){
		HandlerList.unregisterAll(plugin);
	}
	
	/**
	 * Handles two command families: /a and /ac send or toggle, while /adminchat and /achat manage
	 * settings. Any other name returns false, which makes Bukkit show that command's usage text.
	 * Every branch inside returns true, so denied or malformed uses get no usage text.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		if(cmd.getName().equalsIgnoreCase("ac") || cmd.getName().equalsIgnoreCase("a")){
    			// Senders without adminChat.send get no reply at all; the command still returns true.
    			if(sender.hasPermission("adminChat.send")){
    				// With no words, a player who can also receive flips their toggle entry. A
    				// player who can't receive gets a syntax hint naming the alias they typed, and
    				// the console is refused since it has no chat to redirect.
    				if(args.length == 0){
	    				if(sender instanceof Player){
	    					if(sender.hasPermission("adminChat.receive")){
		    					// The loop returns right after removing, so indices shifted by the
		    					// removal are never read.
		    					for(int i = 0; i < playersWithAdminChatToggled.size(); i++){
		    						if(playersWithAdminChatToggled.get(i).equalsIgnoreCase(sender.getName())){
		    							playersWithAdminChatToggled.remove(i);
		    							sendDefaultFormattedMessage(sender, "commands.a.toggleOff");
		    							return true;
		    						}
		    					}
		    					// Reached only when no entry matched, so a name is never added
		    					// twice.
		    					playersWithAdminChatToggled.add(sender.getName());
		    					sendDefaultFormattedMessage(sender, "commands.a.toggleOn");
	    					}else{
	    						if(cmd.getName().equalsIgnoreCase("a"))
	    							sendDefaultFormattedMessage(sender, "commands.a.syntax");
	    						else
	    							sendDefaultFormattedMessage(sender, "commands.a.syntax2");
	    					}
	    				}else
	    					sendDefaultFormattedMessage(sender, "commands.a.noConsoleToggle");
	    				return true;
	    			}
	    			
	    			//Create base message
	    			String argsCompiler = "";
	    			// The stored prefix is prepended with no space between. For example, prefix
	    			// "&7>" with the words "hi there" builds "&7>hi there".
	    			if(sender instanceof Player){
	    				if(customizations.get("players." + sender.getName() + ".prefix") != null)
	    					argsCompiler = customizations.getString("players." + sender.getName() + ".prefix");
	    			}else{
	    				if(customizations.get("console.prefix") != null)
	    					argsCompiler = customizations.getString("console.prefix");
	    			}
	    			// Words are joined with single spaces. Runs of spaces typed between words do
	    			// not survive the split into args.
	    			for(int i = 0; i < args.length; i++){
	    				argsCompiler = argsCompiler + args[i];
	    				if(i+1 < args.length)
	    					argsCompiler = argsCompiler + " ";
	    				}
	    			
	    			// Senders who can receive get full formatting. Others get the limited
	    			// formatter with the nonReceivingUser prefix in front, plus a confirmation,
	    			// since they won't see the broadcast themselves.
	    			if(sender.hasPermission("adminChat.receive")){
	    				argsCompiler = formatString(argsCompiler);
	    			}else{
	    				if(customizations.get("nonReceivingUser.prefix") != null)
	    					argsCompiler = formatStringLimited(customizations.getString("nonReceivingUser.prefix") + argsCompiler);
	    				else
	    					argsCompiler = formatStringLimited(argsCompiler);
	    				
	    				//Send msg to user
	    				sendDefaultFormattedMessage(sender, "commands.a.nonReceivingUserSend");
	    			}
	    			
	    			//Console message logging
	    			if(customizations.get("console.format") != null)
	    				org.bukkit.Bukkit.getConsoleSender().sendMessage(formatString(customizations.getString("console.format")).replace("{name}", sender.getName()).replace("{message}", argsCompiler));
	    			else
	    				org.bukkit.Bukkit.getConsoleSender().sendMessage(formatString(customizations.getString("defaults.format")).replace("{name}", sender.getName()).replace("{message}", argsCompiler));
	    			
	    			//Loop through all online players
	    			for(int i = 0; i < org.bukkit.Bukkit.getOnlinePlayers().size(); i++){
	    				// Same delivery as the chat listener, but with the sender's name and the
	    				// built text. The console line above uses console.format when one is set,
	    				// else the default format.
	    				if(org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].hasPermission("adminChat.receive")){
	    					//Play sound
		    				if(customizations.get("players." + org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].getName() + ".sound") != null){
		    					try{
		    						if(!customizations.getString("players." + org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].getName() + ".sound").equalsIgnoreCase("off"))
		    							org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].playSound(org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].getLocation(), Sound.valueOf(customizations.getString("players." + org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].getName() + ".sound")), 1, 20);
			        				}catch (Exception e){} //Ignore unknown sound names
			        			}else{
			        				//If the user never declared a sound use the default
			        				try{
			        					org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].playSound(org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].getLocation(), Sound.valueOf(customizations.getString("defaults.sound")), 1, 20);
			        				}catch (Exception e){} //Ignore unknown sound names
			        			}
		    				
		    				//Send message
		    				if(customizations.get("players." + org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].getName() + ".format") != null)
		    					org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].sendMessage(formatString(customizations.getString("players." + org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].getName() + ".format")).replace("{name}", sender.getName()).replace("{message}", argsCompiler));
		    				else
		    					org.bukkit.Bukkit.getOnlinePlayers().toArray(new Player[0])[i].sendMessage(formatString(customizations.getString("defaults.format")).replace("{name}", sender.getName()).replace("{message}", argsCompiler));
	        			}
	    			}
    			}
			// Returned whether or not the sender had send permission.
			return true;
		}else if(cmd.getName().equalsIgnoreCase("adminchat") || cmd.getName().equalsIgnoreCase("achat")){
			// Without arguments the help page below is shown.
			if(args.length >= 1){
				// Subcommands match by leading letters, so "setf", "setformat" and "setfoo" all
				// reach this branch. Any word starting with "p" reaches perms below.
				if(args[0].toLowerCase().startsWith("setf")){
					// Each setter saves customizations.yml right after changing it. A failed save
					// is ignored, so the change holds in memory until the next reload re-reads the
					// file.
					if(sender.hasPermission("AdminChat.setFormat")){
						if(args.length >= 2){
			    			String argsCompiler = "";
			    			// Joins every word after the subcommand, so a format keeps its spaces:
			    			// "/achat setf &7{name}: {message}" stores "&7{name}: {message}".
			    			for(int i = 1; i < args.length; i++){
			    				argsCompiler = argsCompiler + args[i];
			    				if(i+1 < args.length)
			    					argsCompiler = argsCompiler + " ";
			    				}
			    			
			    			// Only the first word is tested against default, null and off, so
			    			// "default x" also clears the format. A console sender writes
			    			// console.format, which also shapes the console log line of each
			    			// message.
			    			if(!args[1].equalsIgnoreCase("default") && !args[1].equalsIgnoreCase("null") && !args[1].equalsIgnoreCase("off")){
			    				//Check format for vital identifiers
			    				if(!argsCompiler.contains("{name}")){
			    					sendDefaultFormattedMessage(sender, "commands.setFormat.requiresName");
			    					return true;
			    				}
			    				if(!argsCompiler.contains("{message}")){
			    					sendDefaultFormattedMessage(sender, "commands.setFormat.requiresMessage");
			    					return true;
			    				}
			    				
			    				//Set format
			    				if(sender instanceof Player)
				    				customizations.set("players." + sender.getName() + ".format", argsCompiler);
				    			else
				    				customizations.set("console.format", argsCompiler);
							    //Save config file
							    try { customizations.save(new File("plugins/AdminChat/customizations.yml")); } catch (IOException e) {}
							    //Send msg to user
							    sendDefaultFormattedMessage(sender, "commands.setFormat.setNew");
			    			}else{
			    				//If the user asked to use the default format, erase any old format they set:
			    				if(sender instanceof Player)
				    				customizations.set("players." + sender.getName() + ".format", null);
				    			else
				    				customizations.set("console.format", null);
			    				
			    				//Send msg to user
			    				sendDefaultFormattedMessage(sender, "commands.setFormat.usingDefault");
			    				
			    				//Save config file
			    				try { customizations.save(new File("plugins/AdminChat/customizations.yml")); } catch (IOException e) {}
		    				}
		    			}else{
		    				// With no format given, the reply shows the default format with its &
		    				// codes visible. A second line with the sender's own format appears
		    				// only when one is set.
		    				sendDefaultFormattedMessage(sender, "commands.setFormat.basic");
		    				if(sender instanceof Player){
		    					if(customizations.get("players." + sender.getName() + ".format") != null)
		    						sendDefaultFormattedMessage(sender, "commands.setFormat.basicExtension");
			    			}else{
			    				if(customizations.get("console.format") != null)
		    						sendDefaultFormattedMessage(sender, "commands.setFormat.basicExtension");
			    			}
		    			}
					}else
						sendDefaultFormattedMessage(sender, "commands.noAccess");
				}else if(args[0].toLowerCase().startsWith("setp")){
					if(sender.hasPermission("AdminChat.setPrefix")){
						if(args.length >= 2){
			    			String argsCompiler = "";
			    			for(int i = 1; i < args.length; i++){
			    				argsCompiler = argsCompiler + args[i];
			    				if(i+1 < args.length)
			    					argsCompiler = argsCompiler + " ";
			    				}
			    			
			    			// Only off and null clear the prefix here. Unlike setFormat, "default"
			    			// is stored as literal prefix text.
			    			if(!args[1].equalsIgnoreCase("off") && !args[1].equalsIgnoreCase("null")){
			    				//Set prefix
			    				if(sender instanceof Player)
				    				customizations.set("players." + sender.getName() + ".prefix", argsCompiler);
				    			else
				    				customizations.set("console.prefix", argsCompiler);
							    //Save config file
							    try { customizations.save(new File("plugins/AdminChat/customizations.yml")); } catch (IOException e) {}
							    //Send msg to user
							    sendDefaultFormattedMessage(sender, "commands.setPrefix.setNew");
			    			}else{
			    				//If the user asked to turn the prefix off, erase any old prefix they set:
			    				if(sender instanceof Player)
				    				customizations.set("players." + sender.getName() + ".prefix", null);
				    			else
				    				customizations.set("console.prefix", null);
			    				
			    				//Send msg to user
			    				sendDefaultFormattedMessage(sender, "commands.setPrefix.erased");
			    				
			    				//Save config file
			    				try { customizations.save(new File("plugins/AdminChat/customizations.yml")); } catch (IOException e) {}
		    				}
		    			}else{
		    				sendDefaultFormattedMessage(sender, "commands.setPrefix.basic");
		    				if(sender instanceof Player){
		    					if(customizations.get("players." + sender.getName() + ".prefix") != null)
		    						sendDefaultFormattedMessage(sender, "commands.setPrefix.basicExtension");
			    			}else{
			    				if(customizations.get("console.prefix") != null)
		    						sendDefaultFormattedMessage(sender, "commands.setPrefix.basicExtension");
			    			}
		    			}
					}else
						sendDefaultFormattedMessage(sender, "commands.noAccess");
				}else if(args[0].toLowerCase().startsWith("sets")){
					if(sender.hasPermission("AdminChat.setSound")){
						// The console can't hold a sound, because sounds are played at a player's
						// location.
						if(sender instanceof Player){
							if(args.length >= 2){
								try{
									// Removing the node makes broadcasts fall back to
									// defaults.sound for this player.
									if(args[1].equalsIgnoreCase("default") || args[1].equalsIgnoreCase("null")){
										//If the user asked to use the default sound, erase any old sound they set:
										customizations.set("players." + sender.getName() + ".sound", null);
										
										//Save config file
					    				try { customizations.save(new File("plugins/AdminChat/customizations.yml")); } catch (IOException e) {}
					    				
					    				//Send msg to user
					    				sendDefaultFormattedMessage(sender, "commands.setSound.usingDefault");
										return true;
									}else if(args[1].equalsIgnoreCase("off") || Sound.valueOf(args[1].toUpperCase()) != null){
				    					customizations.set("players." + sender.getName() + ".sound", args[1].toUpperCase());
									    //Save config file
					    				try { customizations.save(new File("plugins/AdminChat/customizations.yml")); } catch (IOException e) {}
									    //Send msg to user
									    sendDefaultFormattedMessage(sender, "commands.setSound.setNew");
				    				}
								}catch(Exception e){
									sendDefaultFormattedMessage(sender, "commands.setSound.invalidSound");
								}
							}else{
								// The second line, showing the player's current sound, appears
								// only when one is stored.
								sendDefaultFormattedMessage(sender, "commands.setSound.basic");
								if(customizations.get("players." + sender.getName() + ".sound") != null){
									sendDefaultFormattedMessage(sender, "commands.setSound.basicExtension");
								}
							}
						}else{ //User is using the console and can't associate a sound:
	    					sendDefaultFormattedMessage(sender, "commands.setSound.noConsole");
						}
					}else
						sendDefaultFormattedMessage(sender, "commands.noAccess");
				}else if(args[0].equalsIgnoreCase("reload")){
					// Re-reads both files and refills any missing defaults, so edits made on disk
					// take effect. The toggle list is not touched.
					if(sender.hasPermission("AdminChat.reload")){
						loadSettingsFiles();
						loadMessagesYML();
						sendDefaultFormattedMessage(sender, "commands.reload");
					}else
						sendDefaultFormattedMessage(sender, "commands.noAccess");
				}else if(args[0].toLowerCase().startsWith("so")){
					if(sender.hasPermission("AdminChat.listSounds")){
						//Load all sounds into an array list
						List<String> validSounds = new ArrayList<String>();
						// Names are listed lower-cased, while setSound upper-cases its input, so a
						// listed name works when typed back.
						for(int i = 0; i < Sound.values().length; i++)
							validSounds.add(Sound.values()[i].name().toLowerCase());
						
						//Declare the number of pages valid sound names will require
						int totalPages = validSounds.size()/10;
						// Rounds the page count up. For example, 25 sounds give 25/10 = 2 full
						// pages plus one for the remaining 5, making 3 pages.
						if(validSounds.size()%10 != 0)
							totalPages++;
						
						//Check if the user provided a target page
						int selectedPage = 1;
						// A missing argument, a non-number (a caught NumberFormatException) and a
						// value of 0 or less all leave page 1. A page past the end is then clamped
						// to the last page.
						try{
							if(args.length < 2)
								selectedPage = 1;
							//If the user entered an integer greater than 0 as the page to see:
							else if(args.length >= 2)
								if(Integer.valueOf(args[1]) != null)
									if(Integer.valueOf(args[1]) > 0)
										selectedPage = Integer.valueOf(args[1]);
						}catch(Exception e){
							selectedPage = 1;
						}
						
						//Sanitize the selectedPage
						if(selectedPage > totalPages)
							selectedPage = totalPages;
						
						//List the appropriate 10 items (or less, if less available for the final page)
						sender.sendMessage(formatString(messages.getString("commands.sounds.header").replace("{prefix}", messages.getString("prefix")))
								.replace("{currentPage}", "" + selectedPage)
								.replace("{totalPages}", totalPages + ""));
						
						// Page p covers indices (p-1)*10 to p*10-1, cut at the list end, and shows
						// them numbered from 1. Page 3 of 25 lists items 21 to 25. In the header
						// above, the page numbers are inserted after formatting.
						for(int i = (selectedPage - 1) * 10; i < selectedPage * 10 && i < validSounds.size(); i++){
							sender.sendMessage(formatString(messages.getString("commands.sounds.listItemFormat"))
									.replace("{listNumber}", "" + (i+1))
									.replace("{soundName}", validSounds.get(i)));
						}
					}else
						sendDefaultFormattedMessage(sender, "commands.noAccess");
				}else if(args[0].toLowerCase().startsWith("p")){
					// The website comes from the plugin description. When it is missing or empty,
					// the configured noWebsite text is shown in its place.
					if(sender.hasPermission("AdminChat.perms")){
						//Determine if the website node is filled, else use the configured fallback message:
						String website = "";
						if(plugin.getDescription().getWebsite() != null && plugin.getDescription().getWebsite().length() > 0)
							website = plugin.getDescription().getWebsite();
						else
							website = formatString(messages.getString("commands.perms.noWebsite"));
						
						//Output the header and website
						sender.sendMessage(formatString(messages.getString("prefix") + messages.getString("commands.perms.header"))
								.replace("{website}", website));
						
						//Output permission lines:
						sender.sendMessage(formatString("  " + messages.getString("commands.perms.nodePrefix") + "AdminChat.*"));
						sender.sendMessage(formatString("    " + messages.getString("commands.perms.nodePrefix") + "AdminChat.help"));
						sender.sendMessage(formatString("    " + messages.getString("commands.perms.nodePrefix") + "AdminChat.send"));
						sender.sendMessage(formatString("    " + messages.getString("commands.perms.nodePrefix") + "AdminChat.receive"));
						sender.sendMessage(formatString("    " + messages.getString("commands.perms.nodePrefix") + "AdminChat.setFormat"));
						sender.sendMessage(formatString("    " + messages.getString("commands.perms.nodePrefix") + "AdminChat.setPrefix"));
						sender.sendMessage(formatString("    " + messages.getString("commands.perms.nodePrefix") + "AdminChat.setSound"));
						sender.sendMessage(formatString("    " + messages.getString("commands.perms.nodePrefix") + "AdminChat.listSounds"));
						sender.sendMessage(formatString("    " + messages.getString("commands.perms.nodePrefix") + "AdminChat.perms"));
						sender.sendMessage(formatString("    " + messages.getString("commands.perms.nodePrefix") + "AdminChat.reload"));
					}else
						sendDefaultFormattedMessage(sender, "commands.noAccess");
				}else{
					sendDefaultFormattedMessage(sender, "commands.unknown");
				}
			}else{
				// Help page: a header carrying the plugin version from its description, then one
				// line per command taken from messages.yml.
				sender.sendMessage(formatString(messages.getString("prefix") + messages.getString("commands.basic.headerPrefix") + "ExampleUser's Admin Chat " + messages.getString("commands.basic.versionPrefix") + "(v" + plugin.getDescription().getVersion() + ")"));
				sender.sendMessage(formatString(messages.getString("commands.basic.help")));
				sender.sendMessage(formatString(messages.getString("commands.basic.a")));
				sender.sendMessage(formatString(messages.getString("commands.basic.setFormat")));
				sender.sendMessage(formatString(messages.getString("commands.basic.setPrefix")));
				sender.sendMessage(formatString(messages.getString("commands.basic.setSound")));
				sender.sendMessage(formatString(messages.getString("commands.basic.sounds")));
				sender.sendMessage(formatString(messages.getString("commands.basic.perms")));
				sender.sendMessage(formatString(messages.getString("commands.basic.reload")));
			}
			return true;
		}
		// Reached only for command names matched by neither branch.
		return false;
    }
	
	
	/**
	 * Picks one of three modes by the first marker found. If the text holds §\ or &\, the first
	 * such marker is removed and each § is turned back into &, with no translation, so codes show
	 * as typed: "&\&aHi" prints "&aHi". Otherwise & codes become colour codes, &v or §v become
	 * line breaks, and &_ or §_ become spaces.
	 */
	private String formatString(String stringToFormat){
		//Removes the forced to be protected characters from parsing:
		if(stringToFormat.contains("§\\")){
			stringToFormat = stringToFormat.replaceFirst("§\\\\", "");
			stringToFormat = stringToFormat.replace('§', '&');
		}else if(stringToFormat.contains("&\\")){ //Alternative format parser
			stringToFormat = stringToFormat.replaceFirst("&\\\\", "");
			stringToFormat = stringToFormat.replace('§', '&');
			
		//Parse for colour/format codes:
		}else{
			stringToFormat = ChatColor.translateAlternateColorCodes('&', stringToFormat);
			// &v survives translateAlternateColorCodes because v is not a format character, so it
			// is still present to be replaced here.
			stringToFormat = stringToFormat.replace("&v", "\n");
			stringToFormat =  stringToFormat.replace("§v", "\n");
			stringToFormat =  stringToFormat.replace("&_", " ");
			stringToFormat =  stringToFormat.replace("§_", " ");
		}
		return stringToFormat;
	}
	
	
	/**
	 * Uses the same escape markers as formatString. In the translating branch, the translated k
	 * code is turned back into &k so it has no effect, and &v is not made a line break. Senders
	 * without receive permission can colour text, but cannot scramble it or add lines.
	 */
	private String formatStringLimited(String stringToFormat){
		//Removes the forced to be protected characters from parsing:
		if(stringToFormat.contains("§\\")){
			stringToFormat = stringToFormat.replaceFirst("§\\\\", "");
			stringToFormat = stringToFormat.replace('§', '&');
		}else if(stringToFormat.contains("&\\")){ //Alternative format parser
			stringToFormat = stringToFormat.replaceFirst("&\\\\", "");
			stringToFormat = stringToFormat.replace('§', '&');
			
		//Parse for colour/format codes:
		}else{
			stringToFormat = ChatColor.translateAlternateColorCodes('&', stringToFormat);
			stringToFormat = stringToFormat.replace("§k", "&k");
			stringToFormat =  stringToFormat.replace("&_", " ");
			stringToFormat =  stringToFormat.replace("§_", " ");
		}
		return stringToFormat;
	}
	
	
	/**
	 * Loads customizations.yml and sets only the default nodes that are absent, so edited values
	 * are kept. It then saves, so the file on disk holds them. A failed save is ignored, and the
	 * in-memory defaults still apply.
	 */
	private void loadSettingsFiles(){
		customizations = YamlConfiguration.loadConfiguration(new File("plugins/AdminChat/customizations.yml"));
		if(customizations.get("defaults.format") == null)
			customizations.set("defaults.format", "&8[&b@&8] &4{name}&7:&f {message}");
		if(customizations.get("defaults.sound") == null)
			customizations.set("defaults.sound", "ORB_PICKUP");
		if(customizations.get("nonReceivingUser.prefix") == null)
			customizations.set("nonReceivingUser.prefix", "&8(regularUser) &7");
	    
	    try {customizations.save(new File("plugins/AdminChat/customizations.yml")); } catch (IOException e) {}
	}
	
	
	/**
	 * Loads messages.yml and adds each default text whose node is absent. The table covers each
	 * node the commands and helpers read, so messages.getString does not come back empty-handed
	 * for them after loading.
	 */
	private void loadMessagesYML(){
		messages = YamlConfiguration.loadConfiguration(new File("plugins/AdminChat/messages.yml"));
		//Default messages as {node, text} pairs
		String[][] messageList = {
				{"prefix", "&8[&4AdminChat&8]&7"},
				{"commands.unknown", "{prefix} Unknown command!"},
				{"commands.noAccess", "{prefix} You may not use this command."},
				
				{"commands.basic.headerPrefix", " &o"},
				{"commands.basic.versionPrefix", "&8"},
				{"commands.basic.help", "  &a/a&8dmin&aChat &7- Displays this command info page"},
				{"commands.basic.a", "  &a/a&8c&a &8<&bmessage&8> &7- Send online admins a message."},
				{"commands.basic.setFormat", "  &a/aChat setF&8ormat&a &8<&bformat&8> &7- Set the way you see messages."},
				{"commands.basic.setPrefix", "  &a/aChat setP&8refix&a &8<&bprefix&8> &7- Set your message prefix."},
				{"commands.basic.setSound", "  &a/aChat setS&8ound&a &8<&bsound&8> &7- Set your notification sound."},
				{"commands.basic.sounds", "  &a/aChat so&8unds&a &8<&bpage&8> &7- See a list of available sound names."},
				{"commands.basic.perms", "  &a/aChat p&8erms&a &7- List the permission nodes used by AdminChat."},
				{"commands.basic.reload", "  &a/aChat reload &7- Reloads the plugin files."},
				
				{"commands.a.toggleOn", "{prefix} You have toggled your admin chat to: &aON"},
				{"commands.a.toggleOff", "{prefix} You have toggled your admin chat to: &cOFF"},
				{"commands.a.syntax", "&7Use &a/a [message]&7 to send a message."},
				{"commands.a.syntax2", "&7Use &a/ac [message]&7 to send a message."},
				{"commands.a.noConsoleToggle", "{prefix} You may not toggle admin chatting when using the console."},
				{"commands.a.nonReceivingUserSend", "&7Your message has been sent!"},
				{"commands.setFormat.basic", "{prefix} Enter the way you'll see admin chat messages.&v&8 Default: &f{unformattedDefaultFormat}"},
				{"commands.setFormat.basicExtension", "&8 Yours: &f{unformattedUserFormat}"},
				{"commands.setFormat.usingDefault", "{prefix} You are now using the default format."},
				{"commands.setFormat.requiresName", "{prefix} You must include &f{name}&7 somewhere in your format."},
				{"commands.setFormat.requiresMessage", "{prefix} You must include &f{message}&7 somewhere in your format."},
				{"commands.setFormat.setNew", "{prefix} You have set your format to:&v&f {userFormat}"},
				{"commands.setPrefix.basic", "{prefix} Enter the text that will prefix all of your msgs."},
				{"commands.setPrefix.basicExtension", "&8 Current prefix: &f{unformattedUserPrefix}"},
				{"commands.setPrefix.erased", "{prefix} You have erased your prefix."},
				{"commands.setPrefix.setNew", "{prefix} You have set your prefix to:&v&f {userPrefix}"},
				{"commands.setSound.basic", "{prefix} Enter the sound to play when you receive a msg.&v&8 To turn off, type: &fOFF&v&8 Default: &f{defaultSound}"},
				{"commands.setSound.basicExtension", "&8 Yours: &f{userSound}"},
				{"commands.setSound.usingDefault", "{prefix} You are now using the default notification sound."},
				{"commands.setSound.setNew", "{prefix} You have set your sound to:&f {userSound}"},
				{"commands.setSound.invalidSound", "{prefix} Invalid sound. See &a/aChat sounds&7 for valid names."},
				{"commands.setSound.noConsole", "{prefix} You may not set a notification sound when using the console."},
				
				{"commands.sounds.header", "{prefix} List of Valid Sound Names &f[{currentPage}/{totalPages}]"},
				{"commands.sounds.listItemFormat", "&9 {listNumber}. &e{soundName}"},
				
				{"commands.perms.header", " Permission node descriptions can be found at:&v&b {website}"},
				{"commands.perms.nodePrefix", "&a"},
				{"commands.perms.noWebsite", "&cNo website provided in the plugin.yml file."},
				
				{"commands.reload", "{prefix} The plugin files have been reloaded."}
			};
		// Only absent nodes get their default, so texts edited in the file survive enable and
		// reload.
		for(int i = 0; i < messageList.length; i++){
			if(messages.get(messageList[i][0]) == null){
				messages.createSection(messageList[i][0]);
				messages.set(messageList[i][0], messageList[i][1]);
				}
			}
		try{ messages.save(new File("plugins/AdminChat/messages.yml")); }catch (IOException e) {}
	}
	
	
	/**
	 * Looks up the sender's format and prefix, using the console nodes for non-players, and the
	 * sound under players.<name>. Any unset value becomes empty. {prefix}, {defaultFormat},
	 * {userFormat} and {userPrefix} are filled before formatString, so their codes render. The
	 * sound and all {unformatted...} placeholders are filled afterwards, so their & codes show as
	 * typed.
	 */
	private void sendDefaultFormattedMessage(CommandSender sender, String messagesYMLNode){
		String userFormat = "";
		if(sender instanceof Player)
			userFormat = customizations.getString("players." + sender.getName() + ".format");
		else
			userFormat = customizations.getString("console.format");
		
		String userPrefix = "";
		if(sender instanceof Player)
			userPrefix = customizations.getString("players." + sender.getName() + ".prefix");
		else
			userPrefix = customizations.getString("console.prefix");
		
		String userSound = customizations.getString("players." + sender.getName() + ".sound");
		
		//Treat unset values as empty
		if(userFormat == null)
			userFormat = "";
		if(userPrefix == null)
			userPrefix = "";
		if(userSound == null)
			userSound = "";
		
		// The node must exist in messages.yml, which loadMessagesYML ensures for the nodes passed
		// by this class.
		sender.sendMessage(formatString(messages.getString(messagesYMLNode)
				.replace("{prefix}", messages.getString("prefix"))
				.replace("{defaultFormat}", customizations.getString("defaults.format"))
				.replace("{userFormat}", userFormat)
				.replace("{userPrefix}", userPrefix))
				.replace("{defaultSound}", customizations.getString("defaults.sound"))
				.replace("{userSound}", userSound)
				.replace("{unformattedPrefix}", messages.getString("prefix"))
				.replace("{unformattedDefaultSound}", customizations.getString("defaults.sound"))
				.replace("{unformattedUserSound}", userSound)
				.replace("{unformattedDefaultFormat}", customizations.getString("defaults.format"))
				.replace("{unformattedUserFormat}", userFormat)
				.replace("{unformattedUserPrefix}", userPrefix));
		}
}
