/*
 * Static helpers for a Bukkit plugin that hold no state of their own, so any method can be called
 * at any time. They cover YAML load and save, converting locations to and from text, checks on
 * players, entities and worlds, and randomness. Titles are shown by running the server's title
 * command as the console. Listing helpers read the plugin's description file and page or
 * hover-format its commands and permissions through Msg.
 */
package net.torlenix.uso.iPAddressViewer;

import de.luricos.bukkit.xAuth.xAuth;
import de.st_ddt.crazylogin.CrazyLogin;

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
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class Uso {
	/*
	 * Utils class full of commonly used methods for Bukkit plugins
	 */

	public static YamlConfiguration loadYaml(String ymlFile) 
	{
		// Returned even when loading fails, so callers always get a usable, possibly empty,
		// configuration.
		YamlConfiguration yml = new YamlConfiguration();
		try {
			yml.load(ymlFile);
		}
		catch (FileNotFoundException e)
		{
			// A missing file is created by saving the empty configuration, so the next load finds
			// it.
			try {
				yml.save(ymlFile);
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return yml;
	}
	
	public static boolean saveYaml(YamlConfiguration yamlConfig, String ymlFile)
	{
		// Reports success as a boolean instead of throwing; the stack trace is the only detail
		// kept.
		try {
			yamlConfig.save(ymlFile);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public static String locationToXYZString(Location location)
	{
		// Uses block coordinates, so 10.7 becomes 10 and -0.5 becomes -1.
		return location.getBlock().getX() + "," + location.getBlock().getY() + "," + location.getBlock().getZ();
	}
	
	public static String locationToWXYZString(Location location)
	{
		// Produces the "world,x,y,z" text that wxyzStringToLocation reads back, e.g.
		// "world,10,64,-5".
		return location.getWorld().getName() + "," + location.getBlock().getX() + "," + location.getBlock().getY() + "," + location.getBlock().getZ();
	}
	
	public static Location wxyzStringToLocation(String wxyzCoords)
	{
		String[] wxyzArray = wxyzCoords.split(",");
		// Any other field count, such as a string with a comma in the world name, gives null.
		if (wxyzArray.length == 4)
		{
			World world = Bukkit.getWorld(wxyzArray[0]);
			// An exact name match is tried first; a case-insensitive scan of loaded worlds is the
			// fallback, and no match gives null.
			if (world == null)
			{
				for (World w : Bukkit.getWorlds())
				{
					if (w.getName().equalsIgnoreCase(wxyzArray[0]))
					{
						world = w;
						break;
					}
				}
				if (world == null)
				{
					return null;
				}
			}
			int x = 0;
			int y = 0;
			int z = 0;
			// Each coordinate is parsed on its own; one that fails stays 0 and a console message
			// is sent, so "world,a,64,3" yields (0, 64, 3).
			try {
				x = Integer.valueOf(wxyzArray[1]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Msg.msgC("&4 Error grabbing X value from wxyzCoords string (\"" + wxyzCoords + "\")");
			}
			try {
				y = Integer.valueOf(wxyzArray[2]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Msg.msgC("&4 Error grabbing Y value from wxyzCoords string (\"" + wxyzCoords + "\")");
			}
			try {
				z = Integer.valueOf(wxyzArray[3]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Msg.msgC("&4 Error grabbing Z value from wxyzCoords string (\"" + wxyzCoords + "\")");
			}
			return new Location(world, x, y, z);
		}
		return null;
	}
	
	@SuppressWarnings("deprecation")
	public static List<PluginCommand> getCommands(JavaPlugin plugin)
	{
		List<PluginCommand> commands = new ArrayList<PluginCommand>();
		// Names come from the command keys in the plugin's description file, each resolved to its
		// registered command.
		for (String s : plugin.getDescription().getCommands().keySet())
		{
			commands.add(plugin.getCommand(s));
		}
		return commands;
	}
	
	public static boolean isAuthenticated(Player player)
    {
		// Only the first enabled plugin in the order xAuth, AuthMe, CrazyLogin is asked; with none
		// of them enabled every player counts as authenticated.
		if (Bukkit.getServer().getPluginManager().getPlugin("xAuth") != null && Bukkit.getServer().getPluginManager().getPlugin("xAuth").isEnabled())
        {
            if (xAuth.getPlugin().getPlayerManager().getPlayer(player.getName()).isAuthenticated())
            {
            	return true;
            }
        }
		else if (Bukkit.getServer().getPluginManager().getPlugin("AuthMe") != null && Bukkit.getServer().getPluginManager().getPlugin("AuthMe").isEnabled())
        {
			// AuthMe versions starting with "2" are checked through the uk.org.whoami API and all
			// others through the fr.xephi API.
			if (Bukkit.getServer().getPluginManager().getPlugin("AuthMe").getDescription().getVersion().substring(0, 1).equals("2") && uk.org.whoami.authme.api.API.isAuthenticated(player)
            		|| !(Bukkit.getServer().getPluginManager().getPlugin("AuthMe").getDescription().getVersion().substring(0, 1).equals("2")) && fr.xephi.authme.api.API.isAuthenticated(player))
			{
				return true;
			}
        }
		else if (Bukkit.getServer().getPluginManager().getPlugin("CrazyLogin") != null && Bukkit.getServer().getPluginManager().getPlugin("CrazyLogin").isEnabled())
		{
			if (CrazyLogin.getPlugin().isLoggedIn(player))
			{
				return true;
			}
		}
		else
		{
			return true;
		}
        return false;
    }
	
	public static double getDistanceBetween(Location loc1, Location loc2)
	{
		// Straight-line distance that ignores the worlds of the two locations, e.g. (0,0,0) to
		// (3,4,0) gives 5.
		return Math.sqrt(Math.pow(loc2.getX() - loc1.getX(), 2) + Math.pow(loc2.getY() - loc1.getY(), 2) + Math.pow(loc2.getZ() - loc1.getZ(), 2));
	}
	
	public static boolean isNightTime(World world)
	{
		// Both bounds are exclusive, so ticks 13500 and 22500 themselves count as day.
		if (world.getTime() > 13500L && world.getTime() < 22500L)
		{
			return true;
		}
		return false;
	}
	
	public static boolean hasUnobstructedPathToSky(Location location)
	{
		// True only when the highest block in the column lies strictly below the location's block
		// Y.
		if (location.getWorld().getHighestBlockYAt(location) < location.getBlockY())
		{
			return true;
		}
		return false;
	}
	
	public static boolean entityIsDangerous(Entity e, Player p)
	{
		// Monsters, players, slimes and the ender dragon always count; killer rabbits, angry
		// wolves not owned by p, and iron golems that target p or were not built by a player count
		// too.
		if (e instanceof Monster || e instanceof Player || (e instanceof Rabbit && ((Rabbit)e).getRabbitType() == Rabbit.Type.THE_KILLER_BUNNY) || (e instanceof Wolf && ((Wolf) e).isAngry() && !(((Wolf) e).getOwner() != null && ((Wolf) e).getOwner().getUniqueId().equals(p.getUniqueId()))) || e instanceof Slime || (e instanceof IronGolem && (((IronGolem) e).getTarget() == p || !((IronGolem) e).isPlayerCreated())) || e instanceof EnderDragon)
		{
			return true;
		}
		return false;
	}
	
	public static void displayTitle(Player p, String mainTitle, String subTitle, int fadeIn, int stay, int fadeOut)
	{
		// Each step is a console-issued title command aimed at the player by name.
		String baseCommand = "title " + p.getName() + " ";
		mainTitle = Msg.f(mainTitle);
		subTitle = Msg.f(subTitle);
		// The reset comes first so earlier titles and timings do not carry over.
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), baseCommand + "reset");
		// Fade-in, stay and fade-out are passed straight through as command arguments, in ticks.
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), baseCommand + "times " + fadeIn + " " + stay + " " + fadeOut);
		// The subtitle is sent before the title. Backslashes and quotes are escaped so they survive
		// inside the quoted argument.
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), baseCommand + "subtitle \"" + subTitle.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), baseCommand + "title \"" + mainTitle.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
	}
	
	public static void displayTitle(Player p, String mainTitle, String subTitle)
	{
		String baseCommand = "title " + p.getName() + " ";
		mainTitle = Msg.f(mainTitle);
		subTitle = Msg.f(subTitle);
		// No times command is sent here, so the timing in effect after the reset applies.
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), baseCommand + "reset");
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), baseCommand + "subtitle \"" + subTitle.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), baseCommand + "title \"" + mainTitle.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
	}
	
	public static String locationToTrueXYZArg(Location location)
	{
		// Space-separated exact coordinates, ready to use as command arguments.
		return location.getX() + " " + location.getY() + " " + location.getZ();
	}
	
	public static String locationToBlockXYZArg(Location location)
	{
		return location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
	}
	
	public static double randomDouble(double minimum, double maximum)
	{
		// Math.random() is below 1, so the result is at least minimum and below maximum.
		return minimum + Math.random() * (maximum - minimum);
	}
	
	public static int randomInt(int minimum, int maximum)
	{
		// The cast truncates, so the result runs from minimum to maximum - 1, e.g. randomInt(1, 4)
		// gives 1, 2 or 3.
		return minimum + (int)(Math.random() * (maximum - minimum));
	}
	
	public static void displayPermissions(CommandSender sender, JavaPlugin plugin, String optionalPrefix, int page, String nodePrefix)
	{
		String pluginName = optionalPrefix;
		// A prefix shorter than two characters falls back to the plugin's own name.
		if (pluginName == null || pluginName.length() < 2)
		{
			pluginName = plugin.getName();
		}
		
		if (page < 1)
		{
			page = 1;
		}
		// Pages hold ten entries, so page 3 starts at index 20.
		int minItem = page * 10 - 10;
		// Step back to the last page that still has entries
		while (minItem >= plugin.getDescription().getPermissions().size() && minItem > 0)
		{
			page--;
			minItem = page * 10 - 10;
		}
		int maxItem = minItem + 10;
		
		// The last page is clipped to the list size, e.g. 23 permissions on page 3 gives indices
		// 20 to 22.
		if (maxItem > plugin.getDescription().getPermissions().size())
		{
			maxItem = plugin.getDescription().getPermissions().size();
		}
		
		// Rounds up: 23 permissions give 23 / 10 = 2, and 2.3 > 2 raises it to 3. With no
		// permissions the loop above leaves page 1 and maxPages is 0.
		int maxPages = plugin.getDescription().getPermissions().size() / 10;
		if (plugin.getDescription().getPermissions().size() / 10.0 > plugin.getDescription().getPermissions().size() / 10)
		{
			maxPages++;
		}
		
		String headerBody = " Permission Nodes &8[&7" + page + "&8/&7" + maxPages + "&8]";
		// When the name already ends in a space, or in a space followed by format codes such as
		// "MyPlugin &a", the header's leading space is trimmed off.
		if (pluginName.toLowerCase().matches(".* (\\&(0|1|2|3|4|5|6|7|8|9|a|b|c|d|e|f|k|l|m|n|o|r))+") || pluginName.endsWith(" "))
		{
			headerBody = headerBody.trim();
		}
		Msg.msg(sender, pluginName + headerBody);
		
		for (Permission p : plugin.getDescription().getPermissions().subList(minItem, maxItem))
		{
			// Turns the enum name into title case, e.g. NOT_OP becomes "Not_op".
			String defaultAllowance = p.getDefault().name().substring(0, 1).toUpperCase() + p.getDefault().name().substring(1).toLowerCase();
			// Players get one hover line per node; other senders get plain text lines.
			if (sender instanceof Player)
			{
				String hoverText = nodePrefix.trim() + p.getName() + "&v&8Default: &f" + defaultAllowance;
				
				if (p.getDescription() != null)
				{
					hoverText += "&v&8Description:&v&7 ";
					int counter = 0;
					String formattingCache = "&7";
					// Wrap the description roughly every 30 characters, carrying the active formatting over
					for (int i = 0; i < p.getDescription().length(); i++)
					{
						char c = p.getDescription().charAt(i);
						// Format codes are tracked only when the description contains no "&\"
						// sequence. The character after & or § decides what is tracked.
						if (!p.getDescription().contains("&\\") && (c == '&' || c == '§') && i + 1 < p.getDescription().length())
						{
							String c2 = p.getDescription().charAt(i + 1) + "";
							// A colour or reset code replaces the tracked formatting, while k to o
							// styles are added to it, so "&c&l" carries both over.
							if (c2.toLowerCase().matches("0|1|2|3|4|5|6|7|8|9|a|b|c|d|e|f|r"))
							{
								formattingCache = "&" + c2;
							}
							if (c2.toLowerCase().matches("k|l|m|n|o"))
							{
								formattingCache += "&" + c2;
							}
						}
						// A break is added only at a space once at least 30 characters, format
						// codes included, have passed since the last one. The tracked formatting
						// is reapplied after the &v separator.
						if (counter >= 30 && c == ' ')
						{
							hoverText += "&v" + formattingCache;
							counter = 0;
						}
						hoverText += c;
						
						counter++;
					}
				}
				
				if (p.getChildren().size() > 0)
				{
					hoverText += "&v&8Children:";
					for (String childKey : p.getChildren().keySet())
					{
						// Shows each child node with the first letter of its value capitalised.
						hoverText += "&v&8 - &2" + childKey + "&7: &f" + p.getChildren().get(childKey).toString().substring(0, 1).toUpperCase() + p.getChildren().get(childKey).toString().substring(1);
					}
				}
				Msg.tellraw(sender.getName(), "", "&a  " + p.getName(), hoverText, "");
			}
			else
			{
				Msg.msg(sender, nodePrefix + p.getName() + "&8 (&7Default: &f" + defaultAllowance + "&8)");
			}
		}
	}
	
	public static void displayCommands(CommandSender sender, JavaPlugin plugin, String optionalPrefix, List<SubCommand> subCommands)
	{
		String pluginName = optionalPrefix;
		String pluginDescription = plugin.getDescription().getDescription();
		if (pluginName == null || pluginName.length() < 2)
		{
			pluginName = plugin.getName();
		}
		
		if (pluginDescription == null || pluginDescription.length() == 0)
		{
			// An empty or missing description falls back to naming the first listed author.
			pluginDescription = "A plugin made by " + plugin.getDescription().getAuthors().get(0);
		}
		
		Msg.msg(sender, "&8[&4" + pluginName + "&8]&7 " + pluginDescription + " &0(&8v" + plugin.getDescription().getVersion() + "&0)");
		
		if (sender instanceof Player)
		{
			int infoStage = 0;
			String additionalInfo = "";
			for (Command c : getCommands(plugin))
			{
				String aliases = "&cNone";
				if (c.getAliases().size() > 0)
				{
					aliases = "";
					for (String a : c.getAliases())
					{
						aliases += "&f/" + a + "&7, ";
					}
					// Drops the trailing ", " after the last alias.
					aliases = aliases.substring(0, aliases.length() - 2);
				}
				// Only the first command shown carries the hover hint.
				if (infoStage == 0)
				{
					additionalInfo = " &8<- Hover for more information";
					infoStage++;
				}
				else
				{
					additionalInfo = "";
				}
				Msg.tellraw(sender.getName(),  " ", Msg.f("&b") + c.getUsage() + additionalInfo, Msg.f("&b/" + c.getName() + "&v&8Description:&v&7" + c.getDescription() + "&v&8Permission: &a" + c.getPermission() + "&v&8Aliases: " + aliases), "");
				if (subCommands != null && subCommands.size() > 0)
				{
					for (SubCommand subCommand : subCommands)
					{
						// Sub-commands are listed under the command whose name matches their
						// parent, ignoring case.
						if (subCommand.getParent().equalsIgnoreCase(c.getName()))
						{
							aliases = "&cNone";
							if (subCommand.getAliases().size() > 0)
							{
								aliases = "";
								for (String a : subCommand.getAliases())
								{
									aliases += "&f" + a + "&7, ";
								}
								aliases = aliases.substring(0, aliases.length() - 2);
							}
							Msg.tellraw(sender.getName(), " ", Msg.f("&b") + subCommand.getUsage(), Msg.f("&b/" + subCommand.getName() + "&v&8Description:&v&7" + subCommand.getDescription() + "&v&8Permission: &a" + subCommand.getPermission() + "&v&8Aliases: " + aliases), "");
						}
					}
				}
			}
		}
		else
		{
			for (Command c : getCommands(plugin))
			{
				String aliases = "&cNone";
				if (c.getAliases().size() > 0)
				{
					aliases = "";
					for (String a : c.getAliases())
					{
						aliases += "&f" + a + "&7, ";
					}
					aliases = aliases.substring(0, aliases.length() - 2);
				}
				Msg.msg(sender, " " + c.getUsage() + "&8 - &7" + c.getDescription());
				if (subCommands != null && subCommands.size() > 0)
				{
					for (SubCommand subCommand : subCommands)
					{
						if (subCommand.getParent().equalsIgnoreCase(c.getName()))
						{
							aliases = "&cNone";
							if (subCommand.getAliases().size() > 0)
							{
								aliases = "";
								for (String a : subCommand.getAliases())
								{
									aliases += "&f" + a + "&7, ";
								}
								aliases = aliases.substring(0, aliases.length() - 2);
							}
							Msg.msg(sender, " " + subCommand.getUsage() + "&8 - &7" + subCommand.getDescription());
						}
					}
				}
			}
		}
	}
	
	public static void insertHeaderText(String filePath, String[] headerTextArray)
	{
		String headerText = "";
		for (String s : headerTextArray)
		{
			headerText += s + "\n";
		}
		
		Scanner scanner = null;
		FileWriter writer = null;
		try {
			scanner = new Scanner(new File(filePath));
			// The \A delimiter makes the whole file one token. For an empty file next() throws,
			// the error is printed and the file is left unchanged.
			String fileText = scanner.useDelimiter("\\A").next();
			scanner.close();
			// Each header entry is followed by a newline and the existing text goes after the
			// header.
			fileText = headerText + fileText;
			writer = new FileWriter(filePath);
			writer.write(fileText);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (scanner != null) scanner.close();
			// The finally block closes whatever is still open when an exception skips the closes
			// above.
			if (writer != null) try { writer.close(); } catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	public static boolean addYamlKey(FileConfiguration configuration, String key, Object value) {
		// Existing values are never overwritten; the result says whether the key was added.
		if (configuration.get(key) == null) {
			configuration.set(key, value);
			return true;
		}
		return false;
	}

	public static YamlConfiguration cloneYaml(YamlConfiguration yamlConfiguration) {
		YamlConfiguration newYaml = new YamlConfiguration();
		// Only top-level keys are read, and each is set on the new configuration with the value
		// get returns for it.
		for (String s : yamlConfiguration.getKeys(false)) {
			newYaml.set(s, yamlConfiguration.get(s));
		}
		return newYaml;
	}
}
