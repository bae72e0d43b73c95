/*
 * Handles two subcommands of a Bukkit plugin: a help listing and a per-player switch over four
 * visibility lists (IPs, aliases, ports, other blocks). Each handler takes the sender and the
 * argument array and returns 1 when the first argument selected it, or 0 when it did not and
 * nothing was sent. All text comes from the shared messages YAML by key, usually led by its
 * "prefix" entry. Toggle state lives in two places: the in-memory player lists, and the
 * userToggles YAML keyed by player UUID, which is reloaded from
 * plugins/iPAddressViewer/userToggles.dat before each change and saved back to it right after.
 */
package net.torlenix.uso.iPAddressViewer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin class holding the visibility lists and the help and toggleSee command handlers.
 */
public final class iPAddressViewer extends JavaPlugin {
	/**
	 * Static, so one list is shared by every instance and can be reached without one, unlike the
	 * three instance lists below.
	 */
	private static List<Player> playersThatCanSeeIP 	= new ArrayList<Player>();
	private 	 List<Player> playersThatCanSeeAlias 	= new ArrayList<Player>();
	private 	 List<Player> playersThatCanSeePorts 	= new ArrayList<Player>();
	private 	 List<Player> playersThatCanSeeBlocks 	= new ArrayList<Player>();
	/**
	 * Static and package-visible, so other classes in this package can read the loaded message
	 * strings.
	 */
	static YamlConfiguration messages;
	/**
	 * Per-player flags stored under "<uuid>.tsi", ".tsa", ".tsp" and ".tsob"; the toggle paths
	 * replace this object with a fresh load from disk before writing.
	 */
	private YamlConfiguration userToggles;
	
	/**
	 * Prints the command list when the arguments ask for help; returns 1 if it handled the call
	 * (even when access is denied), 0 if the first argument named another command.
	 */
	private short helpCommand(CommandSender sender, String[] args){
		// No arguments counts as help, so the bare command shows the list; "?" must match exactly,
		// "help" in any case.
		if(args.length == 0 || (args.length > 0 && (args[0].compareTo("?")==0 || args[0].compareToIgnoreCase("help")==0))) {
			if(sender.hasPermission("ipav.command")){
				// Header line combines the prefix, header and version-prefix messages with the
				// plugin description's version in parentheses.
				Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.basic.headerPrefix") +"ExampleDev's Address Viewer " + messages.getString("commands.basic.versionPrefix") + "(" + this.getDescription().getVersion() + ")");
				Msg.msg(sender, messages.getString("commands.basic.help"));
				Msg.msg(sender, messages.getString("commands.basic.toggleSee"));
				Msg.msg(sender, messages.getString("commands.basic.seerList"));
				Msg.msg(sender, messages.getString("commands.basic.list"));
				Msg.msg(sender, messages.getString("commands.basic.colors"));
				Msg.msg(sender, messages.getString("commands.basic.player"));
				Msg.msg(sender, messages.getString("commands.basic.alias"));
				Msg.msg(sender, messages.getString("commands.basic.ip"));
				Msg.msg(sender, messages.getString("commands.basic.unlink"));
				Msg.msg(sender, messages.getString("commands.basic.perms"));
				Msg.msg(sender, messages.getString("commands.basic.setJoinMessage"));
				Msg.msg(sender, messages.getString("commands.basic.setQuitMessage"));
				Msg.msg(sender, messages.getString("commands.basic.setKickMessage"));
				Msg.msg(sender, messages.getString("commands.basic.joinDate"));
				Msg.msg(sender, messages.getString("commands.basic.versionCheck"));
				Msg.msg(sender, messages.getString("commands.basic.reload"));
				return 1;
			} else {
				// The command still counts as handled, so 1 is returned even without the
				// "ipav.command" permission.
				Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.noAccess"));
				return 1;
			}
		}
		return 0;
	}
	/**
	 * Turns one visibility category on or off for the calling player, both in its list and in the
	 * toggles file. Matches "toggleSee" or "ts" in any case; every matched call returns 1,
	 * including console senders, denials and bad syntax.
	 */
	private short toggleSeeCommand(CommandSender sender, String[] args){
		if(args.length >= 1 &&(args[0].compareToIgnoreCase("toggleSee") == 0 || args[0].compareToIgnoreCase("ts") == 0)){
			if(sender instanceof Player){
				Player p = (Player) sender;
				String uuid = p.getUniqueId().toString();
				// Fill in missing toggles from the configured defaults
				if(userToggles.get(uuid + ".tsi")==null && sender.hasPermission("ipav.command.toggleSee.ips")){
					userToggles.set(uuid + ".tsi", getConfig().getBoolean("seeDefaults.connections"));
				}
				if(userToggles.get(uuid + ".tsa")==null &&sender.hasPermission("ipav.command.toggleSee.aliases")){
					userToggles.set(uuid + ".tsa", getConfig().getBoolean("seeDefaults.aliasStats"));
				}
				if(userToggles.get(uuid + ".tsp")==null &&sender.hasPermission("ipav.command.toggleSee.ports")){
					userToggles.set(uuid + ".tsp", getConfig().getBoolean("seeDefaults.ports"));
				}
				if(userToggles.get(uuid + ".tsob")==null&&sender.hasPermission("ipav.command.toggleSee.otherBlocks")){
					userToggles.set(uuid + ".tsob", getConfig().getBoolean("seeDefaults.otherBlocks"));
				}
				// Saved before the subcommand is parsed, so filled-in defaults persist even when
				// the rest of the input is a syntax error.
				Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
				// Only "ts" was given, so no category was named.
				if(args.length == 1){
					Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.toggleSee.syntax"));
				} else if(args.length >= 2 && args[1].toLowerCase().startsWith("i")){
					// Each category checks its own permission again; the default fill above does
					// not grant access.
					if(sender.hasPermission("ipav.command.toggleSee.ips")){
						// With no third argument the setting flips: a listed player is removed and
						// stored false, an unlisted one is added and stored true.
						if(args.length == 2){
							// Compares against sender, which is the same object as p here.
							for(int i=0; i < playersThatCanSeeIP.size(); i++){
								if(playersThatCanSeeIP.get(i).equals(sender)){
									playersThatCanSeeIP.remove(i);
									// Reloading from the file before setting keeps the saved file
									// the source of truth for every other player's flags.
									userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
									userToggles.set(uuid+ ".tsi", false);
									Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
									Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.toggleSee.ip")+messages.getString("commands.toggleSee.off"));
									return 1;
								}
							}
							// Reached only when the player was not found, e.g. first call turns
							// IPs on, a second call turns them off.
							playersThatCanSeeIP.add(p);
							userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
							userToggles.set(uuid+ ".tsi", true);
							Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
							Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.toggleSee.ip")+messages.getString("commands.toggleSee.on"));
							return 1;
						} else if(args.length >=3){
							// "on" or "true" in any case means on; any other third word, such as
							// "off" or "no", means off.
							if(args[2].compareToIgnoreCase("on") == 0 || args[2].compareToIgnoreCase("true") == 0){
								// Removing before adding keeps the player in the list once even if
								// already on.
								playersThatCanSeeIP.remove(p);
								playersThatCanSeeIP.add(p);
								userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
								userToggles.set(uuid+ ".tsi", true);
								Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
								Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.toggleSee.ip")+messages.getString("commands.toggleSee.on"));
								return 1;
							} else {
								// "off" is written even when the player was not in the list, so
								// a stored "on" (such as a default filled in above) is replaced.
								for(int i=0; i < playersThatCanSeeIP.size(); i++){
									if(playersThatCanSeeIP.get(i).equals(p)){
										playersThatCanSeeIP.remove(i);
									}
								}
								userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
								userToggles.set(uuid+ ".tsi", false);
								Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
								Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.toggleSee.ip")+messages.getString("commands.toggleSee.off"));
								return 1;
							}
						}
					} else {
						// No permission for this command
						Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.noAccess"));
					}
				} else if(args.length >= 2 && args[1].toLowerCase().startsWith("a")){
					// Same flow as the IP branch, using the alias list and the ".tsa" key.
					if(sender.hasPermission("ipav.command.toggleSee.aliases")){
						if(args.length == 2){
							// Unlike the IP branch, this loop compares against p.
							for(int i=0; i < playersThatCanSeeAlias.size(); i++){
								if(playersThatCanSeeAlias.get(i).equals(p)){
									playersThatCanSeeAlias.remove(i);
									userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
									userToggles.set(uuid+ ".tsa", false);
									Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
									Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.toggleSee.alias")+messages.getString("commands.toggleSee.off"));
									return 1;
								}
							}
							playersThatCanSeeAlias.add(p);
							userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
							userToggles.set(uuid+ ".tsa", true);
							Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
							Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.toggleSee.alias")+messages.getString("commands.toggleSee.on"));
							return 1;
						} else if(args.length >=3){
							// Same on/true test as for IPs; anything else switches aliases off.
							if(args[2].compareToIgnoreCase("on") == 0 || args[2].compareToIgnoreCase("true") == 0){
								// Remove then add keeps a single entry when aliases were already
								// on.
								playersThatCanSeeAlias.remove(p);
								playersThatCanSeeAlias.add(p);
								userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
								userToggles.set(uuid+ ".tsa", true);
								Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
								Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.toggleSee.alias")+messages.getString("commands.toggleSee.on"));
								return 1;
							} else {
								// Off is stored whether or not the player was listed.
								for(int i=0; i < playersThatCanSeeAlias.size(); i++){
									if(playersThatCanSeeAlias.get(i).equals(p)){
										playersThatCanSeeAlias.remove(i);
									}
								}
								userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
								userToggles.set(uuid+ ".tsa", false);
								Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
								Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.toggleSee.alias")+messages.getString("commands.toggleSee.off"));
								return 1;
							}
						}
					} else {
						// No permission for this command
						Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.noAccess"));
					}
				} else if(args.length >= 2 && args[1].toLowerCase().startsWith("p")){
					// Same flow for ports, using the ports list and the ".tsp" key.
					if(sender.hasPermission("ipav.command.toggleSee.ports")){
						if(args.length == 2){
							for(int i=0; i < playersThatCanSeePorts.size(); i++){
								if(playersThatCanSeePorts.get(i).equals(p)){
									playersThatCanSeePorts.remove(i);
									userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
									userToggles.set(uuid+ ".tsp", false);
									Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
									Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.toggleSee.ports")+messages.getString("commands.toggleSee.off"));
									return 1;
								}
							}
							// Reached only when the player was not already in the ports list.
							playersThatCanSeePorts.add(p);
							userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
							userToggles.set(uuid+ ".tsp", true);
							Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
							Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.toggleSee.ports")+messages.getString("commands.toggleSee.on"));
							return 1;
						} else if(args.length >=3){
							// "on" or "true" in any case turns ports on; any other word turns them
							// off.
							if(args[2].compareToIgnoreCase("on") == 0 || args[2].compareToIgnoreCase("true") == 0){
								// Remove then add keeps the player in the ports list only once.
								playersThatCanSeePorts.remove(p);
								playersThatCanSeePorts.add(p);
								userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
								userToggles.set(uuid+ ".tsp", true);
								Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
								Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.toggleSee.ports")+messages.getString("commands.toggleSee.on"));
								return 1;
							} else {
								for(int i=0; i < playersThatCanSeePorts.size(); i++){
									if(playersThatCanSeePorts.get(i).equals(p)){
										playersThatCanSeePorts.remove(i);
									}
								}
								userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
								userToggles.set(uuid+ ".tsp", false);
								Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
								Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.toggleSee.ports")+messages.getString("commands.toggleSee.off"));
								return 1;
							}
						}
					} else {
						// No permission for this command
						Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.noAccess"));
					}
				} else if(args.length >= 2 && args[1].toLowerCase().startsWith("o")){
					// Selected by any second argument starting with "o", such as "otherBlocks";
					// stored under ".tsob".
					if(sender.hasPermission("ipav.command.toggleSee.otherBlocks")){
						if(args.length == 2){
							for(int i=0; i < playersThatCanSeeBlocks.size(); i++){
								if(playersThatCanSeeBlocks.get(i).equals(p)){
									playersThatCanSeeBlocks.remove(i);
									userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
									userToggles.set(uuid+ ".tsob", false);
									Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
									Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.toggleSee.otherBlocks")+messages.getString("commands.toggleSee.off"));
									return 1;
								}
							}
							// Reached only when the player was not already in the blocks list.
							playersThatCanSeeBlocks.add(p);
							userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
							userToggles.set(uuid+ ".tsob", true);
							Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
							Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.toggleSee.otherBlocks")+messages.getString("commands.toggleSee.on"));
							return 1;
						} else if(args.length >=3){
							// "on" or "true" in any case turns other blocks on; any other word
							// turns them off.
							if(args[2].compareToIgnoreCase("on") == 0 || args[2].compareToIgnoreCase("true") == 0){
								// Remove then add keeps the player in the blocks list only once.
								playersThatCanSeeBlocks.remove(p);
								playersThatCanSeeBlocks.add(p);
								userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
								userToggles.set(uuid+ ".tsob", true);
								Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
								Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.toggleSee.otherBlocks")+messages.getString("commands.toggleSee.on"));
								return 1;
							} else {
								for(int i=0; i < playersThatCanSeeBlocks.size(); i++){
									if(playersThatCanSeeBlocks.get(i).equals(p)){
										playersThatCanSeeBlocks.remove(i);
									}
								}
								userToggles = YamlConfiguration.loadConfiguration(new File("plugins/iPAddressViewer/userToggles.dat"));
								userToggles.set(uuid+ ".tsob", false);
								Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
								Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.toggleSee.otherBlocks")+messages.getString("commands.toggleSee.off"));
								return 1;
							}
						}
					} else {
						// No permission for this command
						Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.noAccess"));
					}
				} else {
					// A second argument starting with any other letter, or an empty one, gets the
					// syntax message.
					Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.toggleSee.syntax"));
				}
			} else {
				// Toggles are stored per player UUID, so console senders only get the noConsole
				// message.
				Msg.msg(sender,messages.getString("prefix")+messages.getString("commands.noConsole"));
			}
			// Shared exit for every matched call that did not return earlier.
			return 1;
		}
		// The first argument was not "toggleSee" or "ts", so nothing was sent.
		return 0;
	}
}
