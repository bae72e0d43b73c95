// Stand-in of a Minecraft server running Bukkit plug-ins: it loads the plug-in jars in ./plugins/ (or, in tests, the
// plug-ins on the class path), enables them, and runs console lines (see README.md) until its input ends.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Rabbit;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Wolf;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer {
	/** The stand-ins of other plug-ins, by the name the server's arguments give. */
	static final Map<String, Supplier<Plugin>> STAND_INS = new LinkedHashMap<>();
	static {
		STAND_INS.put("WorldEdit", () -> standIn("WorldEdit", com.sk89q.worldedit.bukkit.WorldEditPlugin::new));
		STAND_INS.put("NoCheatPlus", () -> standIn("NoCheatPlus", () -> new JavaPlugin() { }));
		STAND_INS.put("xAuth", () -> standIn("xAuth", de.luricos.bukkit.xAuth.xAuth::new));
		STAND_INS.put("AuthMe", () -> standIn("AuthMe", SignInStandIn::new));
		STAND_INS.put("CrazyLogin", () -> standIn("CrazyLogin", de.st_ddt.crazylogin.CrazyLogin::new));
	}

	public final Server server;
	private final List<Plugin> loaded = new ArrayList<>();
	private final List<Plugin> enabled = new ArrayList<>();
	private final Map<String, Entity> entities = new LinkedHashMap<>();

	public StandInServer(PrintStream out) {
		server = new Server(out);
		Bukkit.setServer(server);
	}

	public static void main(String[] args) throws Exception {
		StandInServer standIn = new StandInServer(System.out);
		standIn.loadJars(new File("plugins"));
		standIn.enable(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			standIn.run(line);
		}
		standIn.stop();
	}

	/** A server in this process, in a new ./plugins folder, with the plug-ins on the class path enabled after the named stand-ins. */
	public static StandInServer inProcess(String... standIns) throws Exception {
		delete(new File("plugins"));
		StandInServer standIn = new StandInServer(System.out);
		standIn.loadClassPath();
		standIn.enable(standIns);
		return standIn;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) delete(child);
		}
		file.delete();
	}

	/** Loads every plug-in jar in the folder, with one class loader for all of them. */
	public void loadJars(File folder) throws Exception {
		File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null) return;
		Arrays.sort(jars);
		URL[] urls = new URL[jars.length];
		for (int i = 0; i < jars.length; i++) urls[i] = jars[i].toURI().toURL();
		// Every jar shares this one loader here, where Bukkit gives each plug-in jar a class
		// loader of its own.
		URLClassLoader loader = new URLClassLoader(urls, StandInServer.class.getClassLoader());
		for (URL url : urls) load(new URL("jar:" + url + "!/"), loader);
	}

	/** Loads every plug-in whose plugin.yml is on the class path (a module's own plug-in, in its tests). */
	public void loadClassPath() throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		for (URL url : Collections.list(loader.getResources("plugin.yml"))) load(new URL(url, "."), loader);
	}

	private void load(URL base, ClassLoader loader) {
		try {
			loaded.add(server.getPluginManager().loadPlugin(base, loader));
		} catch (Throwable e) {
			server.print("[SEVERE] Could not load plug-in at " + base + ": " + e);
		}
	}

	/** Makes a stand-in plug-in that has no plugin.yml file. */
	static <T extends JavaPlugin> T standIn(String name, Supplier<T> maker) {
		JavaPlugin.loadingBase = null;
		JavaPlugin.loadingDescription = new PluginDescriptionFile(name, "stand-in", maker.getClass().getName());
		return maker.get();
	}

	/** Enables the named stand-in plug-ins first, then the loaded plug-ins, each after its depend/softdepend. */
	public void enable(String... standIns) {
		PluginManager manager = server.getPluginManager();
		for (String name : standIns) {
			Supplier<Plugin> maker = STAND_INS.get(name);
			if (maker == null) {
				server.print("[SEVERE] No stand-in plug-in named " + name + "; there are " + STAND_INS.keySet());
				continue;
			}
			Plugin plugin = maker.get();
			manager.addPlugin(plugin);
			manager.enablePlugin(plugin);
			enabled.add(plugin);
		}
		List<Plugin> waiting = new ArrayList<>(loaded);
		for (boolean progress = true; progress;) {
			progress = false;
			for (Plugin plugin : new ArrayList<>(waiting)) {
				boolean ready = true;
				for (String depend : plugin.getDescription().getDepend()) {
					if (manager.getPlugin(depend) == null) {
						server.print("[SEVERE] Could not load '" + plugin.getName() + "': Unknown dependency " + depend);
						waiting.remove(plugin);
						ready = false;
						break;
					}
					if (waiting.contains(manager.getPlugin(depend))) ready = false;
				}
				for (String depend : plugin.getDescription().getSoftDepend()) {
					if (waiting.contains(manager.getPlugin(depend))) ready = false;
				}
				if (ready && waiting.remove(plugin)) {
					manager.enablePlugin(plugin);
					enabled.add(plugin);
					progress = true;
				}
			}
		}
	}

	/** Disables every plug-in, the last enabled first. */
	public void stop() {
		server.getScheduler().waitForAsyncTasks();
		for (int i = enabled.size() - 1; i >= 0; i--) server.getPluginManager().disablePlugin(enabled.get(i));
	}

	/** Runs console lines and returns what they printed, one line each. */
	public String run(String... lines) {
		int from = server.printed.size();
		for (String line : lines) {
			try {
				// a line typed by hand comes after the async tasks that the one before started
				server.getScheduler().waitForAsyncTasks();
				runLine(line);
			} catch (Exception e) {
				server.print("(error: " + e + ")");
			}
		}
		synchronized (server) {
			return String.join("\n", server.printed.subList(from, server.printed.size()));
		}
	}

	private CommandSender sender(String name) {
		if (name.equalsIgnoreCase("console")) return server.getConsoleSender();
		Player player = server.getPlayerExact(name);
		if (player == null) throw new IllegalArgumentException(name + " is not online");
		return player;
	}

	private Player online(String name) {
		CommandSender sender = sender(name);
		if (!(sender instanceof Player)) throw new IllegalArgumentException(name + " is not a player");
		return (Player) sender;
	}

	private Entity entity(String id) {
		return entities.containsKey(id) ? entities.get(id) : online(id);
	}

	private Block block(String[] w, int at) {
		return server.getWorld(w[at]).getBlockAt(Integer.parseInt(w[at + 1]), Integer.parseInt(w[at + 2]), Integer.parseInt(w[at + 3]));
	}

	private void runLine(String typed) throws Exception {
		String line = typed.trim();
		if (line.isEmpty() || line.startsWith("#")) return;
		String[] w = line.split(" +");
		String rest = w.length > 2 ? line.split(" +", 3)[2] : "";
		switch (w[0]) {
		case "join":
			server.join(w[1], w.length > 2 ? w[2] : "127.0.0.1");
			break;
		case "quit":
			server.quit(online(w[1]), org.bukkit.ChatColor.YELLOW + w[1] + " left the game");
			break;
		case "kick":
			server.kick(online(w[1]), rest);
			break;
		case "perm":
			server.player(w[1]).setPermission(w[2], !(w.length > 3 && w[3].equals("false")));
			break;
		case "op":
			server.player(w[1]).setOp(true);
			break;
		case "chat":
			chat(online(w[1]), rest);
			break;
		case "cmd":
			command(sender(w[1]), rest);
			break;
		case "tab":
			// a trailing space stays, as the empty last argument of a player's TAB
			tab(sender(w[1]), typed.stripLeading().split(" +", 3)[2]);
			break;
		case "tick":
			server.getScheduler().tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
			break;
		case "tp":
			online(w[1]).teleport(new Location(server.getWorld(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])));
			break;
		case "spawn":
			entities.put(w[2], spawn(w[1].toUpperCase(), new Location(server.getWorld(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5]), Double.parseDouble(w[6]))));
			break;
		case "damage":
			damage(w[1], entity(w[2]));
			break;
		case "hurt":
			report(new EntityDamageEvent(entity(w[1]), DamageCause.valueOf(w[2].toUpperCase()), 1));
			break;
		case "block":
			Block block = block(w, 1);
			block.setType(Material.valueOf(w[5].toUpperCase()));
			if (w.length > 6) block.setData(Byte.parseByte(w[6]));
			break;
		case "sign":
			sign(w, line);
			break;
		case "look":
			look(block(w, 1));
			break;
		case "hold":
			online(w[1]).setItemInHand(new ItemStack(Material.valueOf(w[2].toUpperCase())));
			break;
		case "auth":
			for (Plugin plugin : server.getPluginManager().getPlugins()) {
				if (plugin instanceof SignInStandIn) ((SignInStandIn) plugin).signIn(w[1]);
			}
			break;
		case "click":
			Player player = online(w[1]);
			Block clicked = block(w, 3);
			server.getPluginManager().callEvent(new PlayerInteractEvent(player, w[2].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK, player.getItemInHand(), clicked));
			look(clicked);
			break;
		case "select":
			Plugin worldEdit = server.getPluginManager().getPlugin("WorldEdit");
			if (!(worldEdit instanceof com.sk89q.worldedit.bukkit.WorldEditPlugin) || !worldEdit.isEnabled()) throw new IllegalStateException("the WorldEdit stand-in is not enabled");
			((com.sk89q.worldedit.bukkit.WorldEditPlugin) worldEdit).getSession(online(w[1])).select(server.getWorld(w[2]), new com.sk89q.worldedit.Vector(Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5])), new com.sk89q.worldedit.Vector(Integer.parseInt(w[6]), Integer.parseInt(w[7]), Integer.parseInt(w[8])));
			break;
		default:
			server.print("(unknown console line: " + line + ")");
		}
	}

	private void chat(Player player, String message) {
		// The event is made as not asynchronous and called on the console thread, where a player's
		// own chat on Bukkit normally fires it off the main thread.
		AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(false, player, message, new HashSet<>(server.getOnlinePlayers()));
		server.getPluginManager().callEvent(chat);
		if (chat.isCancelled()) return;
		String formatted = String.format(chat.getFormat(), player.getDisplayName(), chat.getMessage());
		for (Player recipient : server.getOnlinePlayers()) {
			if (chat.getRecipients().contains(recipient)) recipient.sendMessage(formatted);
		}
		server.getConsoleSender().sendMessage(formatted);
	}

	private void command(CommandSender sender, String commandLine) {
		if (sender instanceof Player) {
			PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent((Player) sender, "/" + commandLine);
			server.getPluginManager().callEvent(event);
			if (event.isCancelled()) return;
			commandLine = event.getMessage().substring(1);
		}
		server.dispatchCommand(sender, commandLine);
	}

	private void tab(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ", -1);
		PluginCommand command = server.getPluginCommand(words[0]);
		if (command == null) {
			server.print("(no command " + words[0] + ")");
			return;
		}
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		// The plug-in's onTabComplete is called straight away, skipping any TabCompleter set on
		// the command, which Bukkit's PluginCommand would ask first.
		List<String> offered = command.getPlugin().onTabComplete(sender, command, words[0], args);
		// A null list stands for Bukkit's fallback to the names of online players, which are not
		// worked out here.
		server.print("(tab) " + (offered == null ? "player names" : String.join(" ", offered)));
	}

	private Entity spawn(String type, Location location) {
		UUID id = UUID.randomUUID();
		// Only these types get a class of their own, and any other name gives a plain
		// LivingEntity, whatever that type is on a real server.
		switch (type) {
		case "ZOMBIE": case "SKELETON": case "CREEPER": case "SPIDER": case "WITCH": case "ENDERMAN":
			return new Monster(type, id, location);
		case "SLIME":
			return new Slime(type, id, location);
		case "ENDER_DRAGON":
			return new EnderDragon(type, id, location);
		case "RABBIT":
			return new Rabbit(type, id, location, Rabbit.Type.BROWN);
		case "WOLF":
			return new Wolf(type, id, location, false, null);
		case "IRON_GOLEM":
			return new IronGolem(type, id, location, false);
		default:
			return new LivingEntity(type, id, location);
		}
	}

	private void damage(String attacker, Entity target) {
		if (attacker.startsWith("arrow:")) {
			String shooter = attacker.substring(6);
			Entity by = shooter.isEmpty() ? null : entity(shooter);
			Projectile arrow = new Projectile("ARROW", by instanceof LivingEntity ? (LivingEntity) by : null, target.getLocation());
			report(new EntityDamageByEntityEvent(arrow, target, DamageCause.PROJECTILE, 1));
		} else {
			// Every damage event carries 1 as its amount, whatever the attacker.
			report(new EntityDamageByEntityEvent(entity(attacker), target, DamageCause.ENTITY_ATTACK, 1));
		}
	}

	private void report(EntityDamageEvent event) {
		// No health is taken from the target here, and only the event's outcome after the handlers
		// ran is printed.
		server.getPluginManager().callEvent(event);
		String target = event.getEntity().getName();
		for (Map.Entry<String, Entity> entry : entities.entrySet()) {
			if (entry.getValue() == event.getEntity()) target = entry.getKey();
		}
		server.print("(damage to " + target + (event.isCancelled() ? " cancelled)" : " taken)"));
	}

	private void sign(String[] w, String line) {
		Block block = block(w, 1);
		block.setType(w[5].equals("wall") ? Material.WALL_SIGN : Material.SIGN_POST);
		int next = 6;
		if (w.length > 6 && w[6].matches("\\d+")) {
			block.setData(Byte.parseByte(w[6]));
			next = 7;
		}
		String[] parts = line.split(" +", next + 1);
		// a sign placed anew holds the lines given, the others empty
		String[] lines = parts.length > next ? parts[next].split("\\|", -1) : new String[0];
		org.bukkit.block.Sign sign = (org.bukkit.block.Sign) block.getState();
		for (int i = 0; i < 4; i++) sign.setLine(i, i < lines.length ? lines[i] : "");
		sign.update(true);
	}

	private void look(Block block) {
		String text = "(look) " + block;
		if (block.getState() instanceof org.bukkit.block.Sign) text += " [" + String.join("|", ((org.bukkit.block.Sign) block.getState()).getLines()) + "]";
		server.print(text);
	}
}
