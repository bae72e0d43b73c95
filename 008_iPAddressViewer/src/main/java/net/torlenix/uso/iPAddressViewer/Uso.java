package net.torlenix.uso.iPAddressViewer;

import de.luricos.bukkit.xAuth.xAuth;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Wolf;
import org.bukkit.plugin.java.JavaPlugin;

import uk.org.whoami.authme.api.API;

public class Uso {


	/**
	 * Load a YAML file
	 * Creates the file if the file does not already exist.
	 * 
	 * @param ymlFile - The path to the .yml file (including the filename) relative to your server's root directory.
	 */
	static YamlConfiguration loadYaml(String ymlFile){
		YamlConfiguration yml = new YamlConfiguration();
		try {
			// A missing file is created by saving the empty configuration. Any other load error is
			// printed, and the empty or partly loaded configuration is still returned.
			yml.load(ymlFile);
		} catch (FileNotFoundException e) {
			try{
				yml.save(ymlFile);
			} catch (Exception e2){
				e2.printStackTrace();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return yml;
	}

	/**
	 * Shorthand method for saving a Bukkit/YAML configuration
	 * @param yamlConfig - The "YamlConfiguration" object to save
	 * @param ymlFile - The path to the .yml file (including the filename) relative to your server's root directory.
	 * @return Returns a boolean value indicating whether the save was successful or not.
	 */
	static boolean saveYaml(YamlConfiguration yamlConfig, String ymlFile){
		try {
			yamlConfig.save(ymlFile);
			return true;
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Converts the provided location to an "XYZ" argument, which is a String
	 * used for many Bukkit methods.
	 * 
	 * @param location - The location to parse
	 * @return Returns a string in the format of: "X,Y,Z"
	 */
	static String locationToXYZString(Location location){
		// Block coordinates are floored, so x = 10.7 gives 10 and x = -0.5 gives -1.
		return location.getBlock().getX() + "," + location.getBlock().getY()+ "," + location.getBlock().getZ();
	}
	
	/**
	 * Converts a location into the String format "world,x,y,z"
	 * 
	 * @param location - The Bukkit Location to convert
	 * @return Returns a String in the format of "world,x,y,z"
	 */
	static String locationToWXYZString(Location location){
		return location.getWorld().getName() + "," + location.getBlock().getX() + ","
							+ location.getBlock().getY() + "," + location.getBlock().getZ();
	}
	
	/**
	 * Converts a String in the format of "worldname,x,y,z" into a Bukkit Location
	 * 
	 * @param wxyzCoords - The formatted String to parse.
	 * @return Returns a new Location object or null.
	 */
	static Location wxyzStringToLocation(String wxyzCoords){
		String[] wxyzArray = wxyzCoords.split(",");
		// Exactly four comma-separated parts are required, so a world name containing a comma
		// gives null.
		if(wxyzArray.length == 4){
			World world = Bukkit.getWorld(wxyzArray[0]);
			if(world == null){
				// If the exact-name lookup fails, the first world whose name matches without
				// regard to case is used.
				for(World w : Bukkit.getWorlds()){
					if(w.getName().equalsIgnoreCase(wxyzArray[0])){
						world = w;
						break;
					}
				}
				if(world == null) return null;
			}
			int x = 0;
			int y = 0;
			int z = 0;
			// A part that does not parse is logged and left as 0, and a Location is still
			// returned. Decimals such as "1.5" do not parse.
			try{
				x = Integer.valueOf(wxyzArray[1]);
			}catch(Exception e){
				e.printStackTrace();
				Msg.msgC("&4 Error grabbing X value from wxyzCoords string (\""+wxyzCoords+"\")");
			}
			try{
				y = Integer.valueOf(wxyzArray[2]);
			}catch(Exception e){
				e.printStackTrace();
				Msg.msgC("&4 Error grabbing Y value from wxyzCoords string (\""+wxyzCoords+"\")");
			}
			try{
				z = Integer.valueOf(wxyzArray[3]);
			}catch(Exception e){
				e.printStackTrace();
				Msg.msgC("&4 Error grabbing Z value from wxyzCoords string (\""+wxyzCoords+"\")");
			}
			return new Location(world, x, y, z);
		}
		return null;
	}
	
	/**
	 * Compile a list of all of your plugin's commands.
	 * 
	 * @return Returns a list of "PluginCommand" objects 
	 */
	static List<PluginCommand> getCommands(JavaPlugin plugin){
		List<PluginCommand> commands = new ArrayList<PluginCommand>();
		for(String s : plugin.getDescription().getCommands().keySet()){
			commands.add(plugin.getCommand(s));
		}
		return commands;
	}



	/**
	 * Check whether a provided player has authenticated/logged in.
	 * 
	 * The player counts as authenticated if any enabled xAuth or AuthMe
	 * plugin reports so. If both xAuth and AuthMe are absent, this will return true.
	 * 
	 * @param player - The player to check
	 * @return Returns whether the player is authenticated
	 */
	static boolean isAuthenticated(Player player){
		boolean xAuthEnabled = Bukkit.getServer().getPluginManager().getPlugin("xAuth") != null &&
				Bukkit.getServer().getPluginManager().getPlugin("xAuth").isEnabled();
		boolean authMeEnabled = Bukkit.getServer().getPluginManager().getPlugin("AuthMe") != null &&
				Bukkit.getServer().getPluginManager().getPlugin("AuthMe").isEnabled();
		if(xAuthEnabled || authMeEnabled){
			// An xAuth login is enough, and AuthMe is only asked if xAuth does not report the
			// player as logged in.
			if(xAuthEnabled && xAuth.getPlugin().getPlayerManager().getPlayer(player.getName()).isAuthenticated()){
				return true;
			}
			if(authMeEnabled){
				// AuthMe 2.x and later versions ship their API in different packages
				if(Bukkit.getServer().getPluginManager().getPlugin("AuthMe").getDescription().getVersion().substring(0, 1).equals("2")){
					if(API.isAuthenticated(player)){
						return true;
					}
				}else{
					if(fr.xephi.authme.api.API.isAuthenticated(player)){
						return true;
					}
				}
			}
			return false;
		}
		// If neither plugin is enabled, every player counts as logged in.
		return true;
	}

	/**
	 * Get the distance between two Location objects.
	 * This accounts for changes on all three global axis.
	 * 
	 * @param loc1 - The first location
	 * @param loc2 - The second location
	 * @return Returns the distance between the two locations.
	 */
	static double getDistanceBetween(Location loc1, Location loc2){
		// The worlds of the two locations are not compared. For example, (0,0,0) and (3,4,0) are 5
		// apart.
		return Math.sqrt(
				Math.pow(loc2.getX() - loc1.getX(), 2)
				+ Math.pow(loc2.getY() - loc1.getY(), 2)
				+ Math.pow(loc2.getZ() - loc1.getZ(), 2)
				);
	}

	/**
	 * Checks if it is night time in the provided world.
	 * 
	 * @param world - The world to check.
	 * @return Returns whether it is night time in the provided world.
	 */
	static boolean isNightTime(World world){
		// Both bounds are exclusive, so times 13500 and 22500 are not night.
		if(world.getTime() > 13500 && world.getTime() < 22500){
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the given location lies above the highest
	 * block of its column.
	 * 
	 * @param location - The location to check.
	 * @return Returns whether there is a path to the sky.
	 */
	static boolean hasUnobstructedPathToSky(Location location){
		// Strictly less than, so a location whose block Y equals the highest block Y returns
		// false.
		if(location.getWorld().getHighestBlockYAt(location) < location.getBlockY()){
			return true;
		}
		return false;
	}

	/**
	 * Determine if a given Entity is one of the following types:
	 * 
	 * <ul>
	 * <li>Monster</li>
	 * <li>Player</li>
	 * <li>Killer Bunny</li>
	 * <li>Wolf (If angry and not owned by the given player)</li>
	 * <li>Iron Golem (If not player made, or it is targeting the given player)</li>
	 * <li>Slime</li>
	 * <li>Ender Dragon</li>
	 * </ul>
	 * 
	 * @param e - The Entity to check
	 * @param p - The player to check against
	 * @return Returns whether the entity is one of the above mentioned entity types.
	 */
	static boolean entityIsDangerous(Entity e, Player p){
		if(e instanceof Monster || e instanceof Player
				|| ((e instanceof Rabbit && ((Rabbit) e).getRabbitType() == Rabbit.Type.THE_KILLER_BUNNY)
					|| (e instanceof Wolf && ((Wolf) e).isAngry()
							&& !(((Wolf) e).getOwner() != null && ((Wolf) e).getOwner().getUniqueId().equals(p.getUniqueId()))))
				|| e instanceof Slime
				|| (e instanceof IronGolem
					&& !(((IronGolem) e).getTarget() != p && ((IronGolem) e).isPlayerCreated()))
				|| e instanceof EnderDragon){
			return true;
		}
		return false;
	}

	/**
	 * Displays a title and subtitle to a given player
	 * using console-issued /title commands.
	 * 
	 * @param p - The player to send the title to
	 * @param mainTitle - The main title text
	 * @param subTitle - The subtitle text
	 * @param fadeIn - The time in ticks to spend fading in
	 * @param stay - The duration of the display in ticks
	 * @param fadeOut - The time in ticks to spend fading out
	 */
	static void displayTitle(Player p, String mainTitle, String subTitle, int fadeIn, int stay, int fadeOut){
		String baseCommand = "title "+p.getName()+" ";
		mainTitle = Msg.f(mainTitle);
		subTitle = Msg.f(subTitle);
		// The reset clears any times and subtitle left over from an earlier title, so none of them
		// carry over to this one.
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), baseCommand + "reset");
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), baseCommand+"times "+fadeIn+" "+stay+" "+fadeOut);
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: a"b becomes a\"b inside the quoted argument.
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), baseCommand+"subtitle \""+subTitle.replace("\\", "\\\\").replace("\"", "\\\"")+"\"");
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), baseCommand + "title \""+mainTitle.replace("\\", "\\\\").replace("\"", "\\\"")+"\"");
	}
	
	/**
	 * Displays a title and subtitle to a given player
	 * using console-issued /title commands.
	 * 
	 * @param p - The player to send the title to
	 * @param mainTitle - The main title text
	 * @param subTitle - The subtitle text
	 */
	static void displayTitle(Player p, String mainTitle, String subTitle){
		String baseCommand = "title "+p.getName()+" ";
		mainTitle = Msg.f(mainTitle);
		subTitle = Msg.f(subTitle);
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), baseCommand + "reset");
		// The subtitle is sent before the title because the title command is what shows both. This
		// overload sets no times, so the timings that apply after the reset are used.
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), baseCommand+"subtitle \""+subTitle.replace("\\", "\\\\").replace("\"", "\\\"")+"\"");
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), baseCommand + "title \""+mainTitle.replace("\\", "\\\\").replace("\"", "\\\"")+"\"");
	}
	
	
	
	/**
	 * Get the XYZ coordinate String value for the given location's
	 * true x, y, and z coordinates which may not necessarily align
	 * with the location's block x, y, and z coordinates.
	 * 
	 * Useful when the coordinate string will be using for command
	 * arguments.
	 * 
	 * @param location - The location to return the coordinate String of.
	 * @return Returns the coordinate String.
	 */
	static String locationToTrueXYZArg(Location location){
		// These are exact coordinates with decimals. Use locationToBlockXYZArg for whole block
		// numbers.
		return location.getX()+" "+location.getY()+" "+location.getZ();
	}
	
	/**
	 * Get the XYZ coordinate String value for the given location's
	 * x, y, and z block coordinates which may not necessarily align
	 * with the location's true x, y, and z coordinates.
	 * 
	 * Useful when the coordinate string will be using for command
	 * arguments.
	 * 
	 * @param location - The location to return the coordinate String of.
	 * @return Returns the coordinate String.
	 */
	static String locationToBlockXYZArg(Location location){
		return location.getBlockX()+" "+location.getBlockY()+" "+location.getBlockZ();
	}
	
	
	/**
	 * Gets a decimal value between a maximum and minimum value.
	 * 
	 * @param minimum - Lower bound
	 * @param maximum - Upper bound
	 * @return Returns a double value between the provided parameters.
	 */
	static double randomDouble(double minimum, double maximum){
		// The result lies in [minimum, maximum).
		return minimum + (Math.random() * (maximum-minimum));
	}
	
	/**
	 * Gets an integer value between a maximum and minimum value.
	 * 
	 * @param minimum - Lower bound
	 * @param maximum - Upper bound
	 * @return Returns an integer value between the provided parameters.
	 */
	static int randomInt(int minimum, int maximum){
		// The maximum is never returned. For example, (1, 6) gives 1 to 5.
		return minimum + (int)(Math.random() * (maximum - minimum));
	}
	
	
	/**
	 * Show the help text for each command associated with a given plugin.
	 * 
	 * @param commandSender - The recipient of the command help display
	 * @param plugin - The plugin to get the commands of
	 * @param optionalPrefix - optional. The text to show as the Plugin name, if desired
	 * @param subCommands - optional. A list of your plugin's subcommands
	 */
	static void displayCommands(CommandSender commandSender, JavaPlugin plugin, String optionalPrefix, List<SubCommand> subCommands){
		String pluginName = optionalPrefix;
		String pluginDescription = plugin.getDescription().getDescription();
		// A prefix that is null or shorter than two characters is replaced by the plugin's name.
		if(pluginName == null || pluginName.length() < 2){
			pluginName = plugin.getName();
		}
		if(pluginDescription == null || pluginDescription.length() == 0){
			pluginDescription = "A plugin made by "+plugin.getDescription().getAuthors().get(0);
		}
		Msg.msg(commandSender, "&8[&4"+pluginName+"&8]&7 "+pluginDescription +" &0(&8v"+plugin.getDescription().getVersion()+"&0)");
		if(commandSender instanceof Player){
			int infoStage = 0;
			String additionalInfo = "";
			for(Command cm : getCommands(plugin)){
				String aliases = "&cNone";
				if(cm.getAliases().size() > 0){
					aliases = "";
					for(String s : cm.getAliases()){
						aliases += "&f/"+s+"&7, ";
					}
					// This drops the trailing ", " (two characters) left by the loop.
					aliases = aliases.substring(0, aliases.length()-2);
				}
				// Only the first command line carries the hover hint.
				if(infoStage == 0){
					additionalInfo = " &8<- Hover for more information";
					infoStage++;
				}else{
					additionalInfo = "";
				}
				Msg.tellraw(commandSender.getName(), " ", Msg.f("&b")+cm.getUsage()+additionalInfo, Msg.f("&b/"+cm.getName()+"&v&8Description:&v&7"+cm.getDescription()+"&v&8Permission: &a"+cm.getPermission()+"&v&8Aliases: "+aliases), "");
				if(subCommands != null && subCommands.size() > 0){
					for(SubCommand subCommand : subCommands){
						if(subCommand.getParent().equalsIgnoreCase(cm.getName())){
							aliases = "&cNone";
							if(subCommand.getAliases().size() > 0){
								aliases = "";
								for(String s : subCommand.getAliases()){
									aliases += "&f"+s+"&7, ";
								}
								aliases = aliases.substring(0, aliases.length()-2);
							}
							Msg.tellraw(commandSender.getName(), " ", Msg.f("&b")+subCommand.getUsage(), Msg.f("&b/"+subCommand.getName()+"&v&8Description:&v&7"+subCommand.getDescription()+"&v&8Permission: &a"+subCommand.getPermission()+"&v&8Aliases: "+aliases), "");
						}
					}
				}
			}
		}else{
			for(Command cm : getCommands(plugin)){
				String aliases = "&cNone";
				if(cm.getAliases().size() > 0){
					aliases = "";
					for(String s : cm.getAliases()){
						aliases += "&f"+s+"&7, ";
					}
					aliases = aliases.substring(0, aliases.length()-2);
				}
				Msg.msg(commandSender, " "+cm.getUsage()+"&8 - &7"+cm.getDescription());
				if(subCommands != null && subCommands.size() > 0){
					for(SubCommand subCommand : subCommands){
						if(subCommand.getParent().equalsIgnoreCase(cm.getName())){
							aliases = "&cNone";
							if(subCommand.getAliases().size() > 0){
								aliases = "";
								for(String s : subCommand.getAliases()){
									aliases += "&f"+s+"&7, ";
								}
								aliases = aliases.substring(0, aliases.length()-2);
							}
							Msg.msg(commandSender, " "+subCommand.getUsage()+"&8 - &7"+subCommand.getDescription());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Manually insert text at the beginning of a file.
	 * 
	 * @param filePath Path to file
	 * @param headerTextArray - The text to be inserted. If inserting multiple lines,
	 * 		seperate each String with a "newline". Do NOT include the "\n" characters yourself. 
	 */
	static void insertHeaderText(String filePath, String[] headerTextArray){
		String headerText = "";
		for(String line : headerTextArray){
			// Every header line ends with a newline, so the old first line starts on its own line.
			headerText = headerText + line + "\n";
		}
		
		Scanner scanner = null;
		FileWriter writer = null;
		try {
			scanner = new Scanner(new File(filePath));
			// The "\A" delimiter makes the whole file one token. An empty file makes next() throw,
			// which is caught, so the file is left unchanged. A missing file is not created.
			String fileText = scanner.useDelimiter("\\A").next();
			scanner.close();
			fileText = headerText + fileText;
			// FileWriter truncates the file, and the header plus the old text is then written back
			// in full.
			writer = new FileWriter(filePath);
			writer.write(fileText);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(scanner != null) scanner.close();
			if(writer != null) try { writer.close(); } catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	/**
	 * Adds a key to a Yaml Configuration if the given key does not already exits.
	 * 
	 * @param key - the path to the key to add
	 * @param value - the value to apply to the key if the key does not exist.
	 * @return - returns whether the key was added.
	 */
	static boolean addYamlKey(FileConfiguration configuration, String key, Object value){
		// Only a missing or null value is replaced. The configuration is not saved here, so the
		// caller must save it.
		if(configuration.get(key) == null){
			configuration.set(key, value);
			return true;
		}
		return false;
	}

}
