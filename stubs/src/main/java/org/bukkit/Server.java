// Stand-in of the Minecraft server behind Bukkit's Server: its players, worlds, plug-ins, commands and scheduler.
// What it prints goes to standard output and to a list the tests read.
package org.bukkit;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	private final PrintStream out;
	public final List<String> printed = new ArrayList<>();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Map<String, World> worlds = new LinkedHashMap<>();
	private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final ConsoleCommandSender console = new ConsoleCommandSender();

	public Server(PrintStream out) {
		this.out = out;
		getWorld("world");
	}

	public synchronized void print(String line) {
		printed.add(line);
		out.println(line);
	}

	public String getServerName() { return "Unknown Server"; }
	public String getVersion() { return "StandIn (MC: 1.8.8)"; }
	public PluginManager getPluginManager() { return pluginManager; }
	public BukkitScheduler getScheduler() { return scheduler; }
	public ConsoleCommandSender getConsoleSender() { return console; }

	public Collection<Player> getOnlinePlayers() {
		// Bukkit returns an unmodifiable view, but this stub builds a fresh mutable list on each
		// call.
		List<Player> online = new ArrayList<>();
		for (Player player : players.values()) {
			if (player.isOnline()) online.add(player);
		}
		return online;
	}

	public Player getPlayerExact(String name) {
		Player player = players.get(name.toLowerCase());
		return player != null && player.isOnline() ? player : null;
	}

	public Player getPlayer(String name) {
		Player found = getPlayerExact(name);
		if (found != null) return found;
		for (Player player : getOnlinePlayers()) {
			if (player.getName().toLowerCase().startsWith(name.toLowerCase()) && (found == null || player.getName().length() < found.getName().length())) found = player;
		}
		return found;
	}

	public Player getPlayer(UUID id) {
		for (Player player : getOnlinePlayers()) {
			if (player.getUniqueId().equals(id)) return player;
		}
		return null;
	}

	/** The known player of that name (online or not), or a new one that has never played. */
	public OfflinePlayer getOfflinePlayer(String name) {
		Player player = players.get(name.toLowerCase());
		return player != null ? player : new Player(name, getWorld("world").getSpawnLocation());
	}

	/** The known player with that UUID (online or not), or one that has never played, without a name. */
	public OfflinePlayer getOfflinePlayer(UUID id) {
		for (Player player : players.values()) {
			if (player.getUniqueId().equals(id)) return player;
		}
		return new Player(null, id, getWorld("world").getSpawnLocation());
	}

	/** The player of that name, made known to the server if it was not. */
	public Player player(String name) {
		return players.computeIfAbsent(name.toLowerCase(), k -> new Player(name, getWorld("world").getSpawnLocation()));
	}

	/** The world of that name; a world exists once it is named. */
	public World getWorld(String name) {
		// Bukkit gives null for a world that is not loaded, but this stub creates any named world;
		// the constructor creates "world" this way.
		return worlds.computeIfAbsent(name, World::new);
	}

	public List<World> getWorlds() {
		return new ArrayList<>(worlds.values());
	}

	public void addCommands(Plugin plugin) {
		PluginDescriptionFile description = plugin.getDescription();
		for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
			PluginCommand command = new PluginCommand(entry.getKey(), plugin);
			Map<String, Object> yml = entry.getValue();
			Object aliases = yml.get("aliases");
			List<String> aliasList = new ArrayList<>();
			if (aliases instanceof List) {
				for (Object alias : (List<?>) aliases) aliasList.add(String.valueOf(alias));
			} else if (aliases != null) {
				aliasList.addAll(Arrays.asList(String.valueOf(aliases).split(",\\s*")));
			}
			command.setAliases(aliasList);
			if (yml.get("description") != null) command.setDescription(String.valueOf(yml.get("description")));
			if (yml.get("usage") != null) command.setUsage(String.valueOf(yml.get("usage")));
			if (yml.get("permission") != null) command.setPermission(String.valueOf(yml.get("permission")));
			// Unlike Bukkit's command map, no "plugin:command" fallback label is registered, and a
			// name or alias that is already taken keeps its first command.
			commands.putIfAbsent(command.getName().toLowerCase(), command);
			for (String alias : aliasList) commands.putIfAbsent(alias.toLowerCase(), command);
		}
	}

	public PluginCommand getPluginCommand(String name) {
		return commands.get(name.toLowerCase());
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ", -1);
		String label = words[0].toLowerCase();
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		if (label.equals("say")) {
			broadcastMessage("[" + (sender instanceof Player ? sender.getName() : "Server") + "] " + String.join(" ", args));
			return true;
		}
		// This stub prints tellraw's JSON unparsed as the player's line, while vanilla tellraw
		// parses it into a formatted chat message.
		if (label.equals("tellraw") && args.length > 1 && getPlayerExact(args[0]) != null) {
			print("[" + getPlayerExact(args[0]).getName() + "] " + String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
			return true;
		}
		PluginCommand command = getPluginCommand(label);
		if (command == null) {
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
			return false;
		}
		try {
			command.execute(sender, label, args);
		} catch (Throwable e) {
			// Bukkit's command map wraps the exception in a CommandException for the caller, but
			// this stub prints a SEVERE line and still returns true.
			print("[SEVERE] Unhandled exception executing command '" + commandLine + "' in plugin " + command.getPlugin().getDescription().getFullName() + ": " + e);
			e.printStackTrace(System.out);
		}
		return true;
	}

	public int broadcastMessage(String message) {
		Collection<Player> online = getOnlinePlayers();
		for (Player player : online) player.sendMessage(message);
		console.sendMessage(message);
		return online.size();
	}

	/** A player connects from an address: the login event, then, if allowed, the join event and its message. */
	public Player join(String name, String address) throws Exception {
		Player player = player(name);
		if (player.isOnline()) throw new IllegalStateException(name + " is online already");
		// Unlike a real server, no AsyncPlayerPreLoginEvent comes before the login event, and
		// every connection gets port 25565 and hostname localhost.
		InetAddress inet = InetAddress.getByName(address);
		player.setAddress(new InetSocketAddress(inet, 25565));
		PlayerLoginEvent login = new PlayerLoginEvent(player, "localhost", inet);
		pluginManager.callEvent(login);
		if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
			print("[" + name + "] (login denied: " + login.getResult() + ") " + login.getKickMessage());
			return player;
		}
		player.setOnline(true);
		PlayerJoinEvent join = new PlayerJoinEvent(player, ChatColor.YELLOW + name + " joined the game");
		pluginManager.callEvent(join);
		if (join.getJoinMessage() != null && !join.getJoinMessage().isEmpty()) broadcastMessage(join.getJoinMessage());
		if (!player.hasPlayedBefore()) player.setFirstPlayed(System.currentTimeMillis());
		return player;
	}

	public void quit(Player player, String quitMessage) {
		PlayerQuitEvent quit = new PlayerQuitEvent(player, quitMessage);
		pluginManager.callEvent(quit);
		player.setOnline(false);
		if (quit.getQuitMessage() != null && !quit.getQuitMessage().isEmpty()) broadcastMessage(quit.getQuitMessage());
	}

	public void kick(Player player, String reason) {
		PlayerKickEvent kick = new PlayerKickEvent(player, reason, ChatColor.YELLOW + player.getName() + " left the game");
		// Unlike Bukkit, a cancelled kick event is not checked here, so the player always quits.
		pluginManager.callEvent(kick);
		print("[" + player.getName() + "] (kicked) " + kick.getReason());
		quit(player, kick.getLeaveMessage());
	}
}
