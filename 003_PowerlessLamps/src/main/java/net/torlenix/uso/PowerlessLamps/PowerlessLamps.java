/*
 * Lets players and commands switch redstone lamps on and off without leaving a redstone source in
 * place. Where the BlockData API exists, lamps are rewritten reflectively to a lit or unlit state
 * with physics off. On older servers, a block next to the lamp briefly becomes a redstone block
 * and is restored at once, while onBlockPhysics cancels physics updates for the blocks recorded
 * around it so the lamp stays lit. Changes come from right-clicking a lamp with no block in hand,
 * from /lamp loc for one coordinate, or from //lamp on/off/toggle over a WorldEdit selection.
 * onEnable must run first, because it picks the mode, the sounds and the reflective handles that
 * every other path uses.
 */
package net.torlenix.uso.PowerlessLamps;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldedit.bukkit.selections.Selection;
import com.sk89q.worldedit.regions.Region;

import fr.neatmonster.nocheatplus.checks.CheckType;
import fr.neatmonster.nocheatplus.hooks.NCPExemptionManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Serves as both the plugin and its own event listener, registered in onEnable; shared state lives
 * in instance fields used by command, event and scheduled-task callbacks.
 */
public final class PowerlessLamps extends JavaPlugin implements Listener {

	private final JavaPlugin plugin = this;
	/**
	 * The six axis-aligned unit offsets, filled in onEnable and used to find the blocks around a
	 * temporary power source.
	 */
	private List<Vector> offsets = null;
	/**
	 * Blocks whose physics updates onBlockPhysics cancels; turnOnLamp adds the neighbours of a
	 * temporary redstone block, and a task one tick later removes them.
	 */
	private List<Block> nearbyBlocks = new ArrayList<Block>();
	/**
	 * Lamps found in the current WorldEdit selection; it is filled and cleared within one //lamp
	 * command, and while it is non-empty it changes what onBlockPhysics cancels.
	 */
	private List<Block> worldEditList = new ArrayList<Block>();
	/**
	 * UUIDs of players whose interaction is already being handled; each entry is removed by a task
	 * scheduled one tick later.
	 */
	private HashSet<UUID> interactors = new HashSet<UUID>();
	/**
	 * Block types that getNeighbor must not pick as the temporary power source; onEnable adds the
	 * two piston parts.
	 */
	private HashSet<Material> invalidReplacementTypes = new HashSet<Material>();
	/**
	 * Cached result of getWorldEditPlugin, set on the first lookup while WorldEdit is enabled.
	 */
	private JavaPlugin worldEditPlugin = null;
	
	// Sounds:
	private Sound breakSound = null;
	/**
	 * onEnable fills all three sound fields from whichever set of names the running server's Sound
	 * enum accepts; the click sounds play when a lamp is switched by hand.
	 */
	private Sound clickOnSound = null;
	private Sound clickOffSound = null;
	
	/**
	 * Set in onEnable when the newer sound names resolve; onLampInteract then reads both hands
	 * instead of getItemInHand.
	 */
	private boolean combatUpdate = false; // off-hand inventory available
	/**
	 * Set only when every reflective BlockData handle resolved; when true, lamps are switched by
	 * rewriting block data and onBlockPhysics returns at once.
	 */
	private boolean aquaticUpdate = false; // BlockData API available
	/**
	 * Checked once in onEnable, and cleared for the rest of the run if exempting a player from
	 * NoCheatPlus ever throws.
	 */
	private boolean isNCPEnabled = false;
	
	/* Reflection */
	private Class<?> classBlockData;
	/**
	 * Handles to Block.getBlockData, Block.setBlockData(BlockData, boolean) and
	 * BlockData.getAsString are looked up at runtime, so the class still loads where the BlockData
	 * type is absent.
	 */
	private Method methodGetBlockData;
	private Method methodSetBlockData;
	private Method methodGetAsString;
	/**
	 * Prebuilt lamp states; the same object is passed to setBlockData for every lamp switched.
	 */
	private Object litLampData;
	private Object unlitLampData;
	
	
	/**
	 * Setup runs as one chained try. The modern sound names are looked up before the BlockData
	 * class, so if any of them is missing the BlockData setup is skipped too and the legacy lamp
	 * path is used.
	 */
	@Override
	public void onEnable() {
		// The offsets must exist before any lamp is switched, because turnOnLamp and its cleanup
		// task both iterate them.
		offsets = new ArrayList<Vector>();
		offsets.add(new Vector(1, 0, 0));
		offsets.add(new Vector(-1, 0, 0));
		offsets.add(new Vector(0, 1, 0));
		offsets.add(new Vector(0, -1, 0));
		offsets.add(new Vector(0, 0, 1));
		offsets.add(new Vector(0, 0, -1));
		
		/* BlockData support setup */
		try {
			// Sound.valueOf throws IllegalArgumentException for a name the running enum lacks,
			// which sends control into the fallback chain below.
			breakSound = Sound.valueOf("ENTITY_ITEM_BREAK");
			clickOnSound = Sound.valueOf("BLOCK_STONE_PRESSURE_PLATE_CLICK_ON");
			clickOffSound = Sound.valueOf("BLOCK_STONE_PRESSURE_PLATE_CLICK_OFF");
			
			// Class.forName throws ClassNotFoundException where the BlockData API does not exist,
			// leaving both flags false.
			classBlockData = Class.forName("org.bukkit.block.data.BlockData");
			Class<?> classBukkit = Bukkit.class;
			// Reflection methods:
			Method methodCreateBlockData = classBukkit.getMethod("createBlockData", String.class);
			// Block.getBlockData and setBlockData are resolved by name and parameter types; a
			// NoSuchMethodException also falls through to the fallbacks.
			methodGetBlockData = Block.class.getMethod("getBlockData");
			methodSetBlockData = Block.class.getMethod("setBlockData", classBlockData, boolean.class);
			methodGetAsString = classBlockData.getMethod("getAsString");
			// Let's create some BlockData objects!
			litLampData = methodCreateBlockData.invoke(null, "minecraft:redstone_lamp[lit=true]");
			// Bukkit.createBlockData is static, so the receiver passed is null; the two prebuilt
			// states differ only in the lit property.
			unlitLampData = methodCreateBlockData.invoke(null, "minecraft:redstone_lamp[lit=false]");
			// The flags are set last, so they are true only when every lookup above succeeded.
			combatUpdate = true;
			aquaticUpdate = true;
		} catch (Exception e) {
			// Second tier uses the newer sound names without BlockData; combatUpdate is still set
			// so that both hands are read, while aquaticUpdate stays false.
			try {
				// Try the older pressure plate sound names...
				breakSound = Sound.valueOf("ENTITY_ITEM_BREAK");
				clickOnSound = Sound.valueOf("BLOCK_STONE_PRESSUREPLATE_CLICK_ON");
				clickOffSound = Sound.valueOf("BLOCK_STONE_PRESSUREPLATE_CLICK_OFF");
				combatUpdate = true;
			} catch (Exception e2) {
				// Last tier, for servers with neither naming; both click sounds share one value,
				// and if this also fails the sound fields stay null.
				try {
					// Try the generic legacy sounds...
					breakSound = Sound.valueOf("ITEM_BREAK");
					clickOnSound = Sound.valueOf("CLICK");
					clickOffSound = Sound.valueOf("CLICK");
				} catch (Exception e3) {
					// Something is really terribly wrong...
					e3.printStackTrace();
				}
			}
		}
		// These two types are never chosen by getNeighbor as the block to swap for a redstone
		// block.
		invalidReplacementTypes.add(Material.PISTON_EXTENSION);
		invalidReplacementTypes.add(Material.PISTON_MOVING_PIECE);
		// Registers this class's handlers; physics cancelling and click toggling start only from
		// here.
		Bukkit.getServer().getPluginManager().registerEvents(this, this);
		// Looked up once at enable, so a NoCheatPlus enabled later is not hooked.
		isNCPEnabled = Bukkit.getPluginManager().isPluginEnabled("NoCheatPlus");
	}
	
	@Override
	public void onDisable() {
		// Stops the physics and interact handlers and cancels any pending one-tick cleanup tasks
		// scheduled by turnOnLamp and onLampInteract.
		HandlerList.unregisterAll(plugin);
		Bukkit.getScheduler().cancelTasks(plugin);
	}
	
	/**
	 * Suggestions depend on how many arguments have been typed. The first lists actions; the
	 * second, after a WorldEdit action, offers percentages. After loc, the next three offer ~ or
	 * the sender's own block coordinate, the fifth the actions, and the sixth the world names.
	 */
	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
		List<String> options = new ArrayList<String>();
		// "/lamp" is the command name the server sees when a player types //lamp.
		if (command.getName().equalsIgnoreCase("lamp") || command.getName().equalsIgnoreCase("/lamp")) {
			if (args.length == 1) {
				options.add("loc");
				// WorldEdit actions are offered only when WorldEdit is enabled and the sender has
				// lamp.worldEdit; otherwise loc is the only suggestion.
				if (getWorldEditPlugin() != null && sender.hasPermission("lamp.worldEdit")) {
					options.add("on");
					options.add("off");
					options.add("toggle");
					options.add("inverse");
				}
				filterTabCompleteOptions(options, args);
			} else if ((args.length == 2) && (args[0].toLowerCase().matches("on|off|toggle|inv(erse)?"))) {
				// Percentages are not filtered against the typed text, so all three always show.
				options.add("25%");
				options.add("50%");
				options.add("75%");
			}
			else if ((args.length == 2) && (args[0].toLowerCase().matches("loc(ation)?"))) {
				options.add("~");
				// An entity is offered its own coordinate and a command block the block's
				// coordinate; any other sender, such as the console, gets only ~.
				if (sender instanceof Entity) {
					options.add(String.valueOf(((Entity)sender).getLocation().getBlockX()));
				} else if (sender instanceof BlockCommandSender) {
					options.add(String.valueOf(((BlockCommandSender)sender).getBlock().getLocation().getBlockX()));
				}
			}
			else if ((args.length == 3) && (args[0].toLowerCase().matches("loc(ation)?"))) {
				options.add("~");
				if (sender instanceof Entity) {
					options.add(String.valueOf(((Entity)sender).getLocation().getBlockY()));
				} else if (sender instanceof BlockCommandSender) {
					options.add(String.valueOf(((BlockCommandSender)sender).getBlock().getLocation().getBlockY()));
				}
			}
			else if ((args.length == 4) && (args[0].toLowerCase().matches("loc(ation)?"))) {
				options.add("~");
				if (sender instanceof Entity) {
					options.add(String.valueOf(((Entity)sender).getLocation().getBlockZ()));
				} else if (sender instanceof BlockCommandSender) {
					options.add(String.valueOf(((BlockCommandSender)sender).getBlock().getLocation().getBlockZ()));
				}
			}
			else if ((args.length == 5) && (args[0].toLowerCase().matches("loc(ation)?"))) {
				options.add("on");
				options.add("off");
				options.add("toggle");
				options.add("inverse");
				filterTabCompleteOptions(options, args);
			}
			else if ((args.length == 6) && (args[0].toLowerCase().matches("loc(ation)?"))) {
				for (World world : Bukkit.getWorlds()) {
					options.add(world.getName());
				}
				// Sorting with null uses natural string order; {here} is then placed first and
				// stands for the sender's own world.
				options.sort(null);
				options.add(0, "{here}");
				filterTabCompleteOptions(options, args);
				return options;
			}
			
		}
		
		return options;
	}
	
	/**
	 * Handles /lamp. The first argument, lower-cased in place, picks either the single-coordinate
	 * loc path or a WorldEdit action; anything else shows help or falls back to loc usage. Returns
	 * false only for other command names.
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		if (cmd.getName().equalsIgnoreCase("lamp") || cmd.getName().equalsIgnoreCase("/lamp")) {
			// The assignment inside the condition lower-cases args[0] before matching. inv(erse)?
			// accepts both inv and inverse, and loc(ation)? accepts both loc and location.
			if (args.length != 0 && ((args[0] = args[0].toLowerCase()).matches("on|off|toggle|inv(erse)?|loc(ation)?"))) {
				if (args[0].matches("loc(ation)?")) {
					// /lamp loc[ation] [x] [y] [z] [on/off/toggle] <world>
					if (sender.hasPermission("lamp.location")) {
						// Five arguments are the minimum: loc, x, y, z and the action. The world
						// is optional.
						if (args.length >= 5) {
							if ((args[4] = args[4].toLowerCase()).matches("on|off|toggle|inv(erse)?")) {
								// Coordinates start at the sender's block position so that
								// relative values have a base; for a console sender they stay 0
								// and world stays null.
								int x = 0;
								int y = 0;
								int z = 0;
								World world = null;
								if (sender instanceof Entity) {
									x = ((Entity)sender).getLocation().getBlockX();
									y = ((Entity)sender).getLocation().getBlockY();
									z = ((Entity)sender).getLocation().getBlockZ();
									world = ((Entity)sender).getWorld();
								} else if (sender instanceof BlockCommandSender) {
									x = ((BlockCommandSender)sender).getBlock().getX();
									y = ((BlockCommandSender)sender).getBlock().getY();
									z = ((BlockCommandSender)sender).getBlock().getZ();
									world = ((BlockCommandSender)sender).getBlock().getWorld();
								}
								
								// A bare ~ becomes ~0, so the relative branch below parses it as
								// an offset of zero.
								if (args[1].equals("~")) {
									args[1] = "~0";
								}
								if (args[2].equals("~")) {
									args[2] = "~0";
								}
								if (args[3].equals("~")) {
									args[3] = "~0";
								}
								
								try {
									// A relative value is added to the base after the tilde is
									// stripped; with the sender at x = 100, "~-10" becomes "-10"
									// and x becomes 90. An absolute value replaces the base.
									if (args[1].startsWith("~")) {
										args[1] = args[1].substring(1);
										x += Integer.valueOf(args[1]);
									} else {
										x = Integer.valueOf(args[1]);
									}
								} catch (NumberFormatException e) {
									// Each axis is parsed separately, so the message names the
									// first bad coordinate and no block is touched.
									sender.sendMessage(format("&4 Invalid X coordinate: &c") + args[1]);
									return true;
								}
								
								try {
									if (args[2].startsWith("~")) {
										args[2] = args[2].substring(1);
										y += Integer.valueOf(args[2]);
									} else {
										y = Integer.valueOf(args[2]);
									}
								} catch (NumberFormatException e) {
									sender.sendMessage(format("&4 Invalid Y coordinate: &c") + args[2]);
									return true;
								}
								
								try {
									if (args[3].startsWith("~")) {
										args[3] = args[3].substring(1);
										z += Integer.valueOf(args[3]);
									} else {
										z = Integer.valueOf(args[3]);
									}
								} catch (NumberFormatException e) {
									sender.sendMessage(format("&4 Invalid Z coordinate: &c") + args[3]);
									return true;
								}
								
								// World name/uuid
								if ((args.length >= 6) && (!args[5].equalsIgnoreCase("{here}")) && (!args[5].equalsIgnoreCase("{world}"))) {
									// A world argument other than {here} or {world} discards the
									// sender's world and must match a loaded world by name or UUID
									// string, ignoring case.
									world = null;
									for (World worldTest : Bukkit.getWorlds()) {
										if (worldTest.getName().equalsIgnoreCase(args[5]) || worldTest.getUID().toString().equalsIgnoreCase(args[5])) {
											world = worldTest;
											break;
										}
									}
									if (world == null) {
										sender.sendMessage(format("&4 Unknown world: &c") + args[5]);
										return true;
									}
								}
								
								// Reached by a console sender that gave no world, or that gave
								// {here} or {world}.
								if (world == null) {
									msg(sender, "&c Unable to determine world. Please specify a world name/UUID...");
									msg(sender, "&4 Usage: &7/lamp loc [x] [y] [z] [on/off/toggle] [world]");
									return true;
								}
								
								// Toggle the lamp at [x] [y] [z] to [on] or [off] or [toggle]...
								args[4] = args[4].toLowerCase();
								// The block is read at exactly the parsed integer coordinates in
								// the chosen world.
								Block targetBlock = new Location(world, x, y, z).getBlock();
								// For on and off, a lamp already in that state is reported and
								// left alone, and a non-lamp block is reported by its type; toggle
								// switches to the opposite of the current state.
								if (args[4].equals("on")) {
									if (targetBlock.getType() == Material.REDSTONE_LAMP_ON) {
										msg(sender, "&7 The lamp is already on.");
									} else if (targetBlock.getType() == Material.REDSTONE_LAMP_OFF) {
										if (turnOnLamp(targetBlock)) {
											msg(sender, "&7 You've turned the lamp on at &a" + world.getName() + " &8(&a" + x + "&8,&a" + y + "&8,&a" + z + "&8)&7.");
										} else {
											msg(sender, "&4 Unable to turn on the lamp at &c" + world.getName() + " &8(&c" + x + "&8,&c" + y + "&8,&c" + z + "&8)&4.");
										}
									} else {
										msg(sender, "&4 The block at &c" + world.getName() + " &8(&c" + x + "&8,&c" + y + "&8,&c" + z + "&8)&4 is &7" + targetBlock.getType() + "&4.");
									}
								} else if (args[4].equals("off")) {
									if (targetBlock.getType() == Material.REDSTONE_LAMP_OFF) {
										msg(sender, "&7 The lamp is already off.");
									} else if (targetBlock.getType() == Material.REDSTONE_LAMP_ON) {
										if (turnOffLamp(targetBlock)) {
											msg(sender, "&7 You've turned the lamp off at &a" + world.getName() + " &8(&a" + x + "&8,&a" + y + "&8,&a" + z + "&8)&7.");
										} else {
											msg(sender, "&4 Unable to turn off the lamp at &c" + world.getName() + " &8(&c" + x + "&8,&c" + y + "&8,&c" + z + "&8)&4.");
										}
									} else {
										msg(sender, "&4 The block at &c" + world.getName() + " &8(&c" + x + "&8,&c" + y + "&8,&c" + z + "&8)&4 is &7" + targetBlock.getType() + "&4.");
									}
								} else if (args[4].matches("toggle|inv(erse)?")) {
									if (targetBlock.getType() == Material.REDSTONE_LAMP_OFF) {
										if (turnOnLamp(targetBlock)) {
											msg(sender, "&7 You've toggled on the lamp at &a" + world.getName() + " &8(&a" + x + "&8,&a" + y + "&8,&a" + z + "&8)&7.");
										} else {
											msg(sender, "&4 Unable to toggle on the lamp at &c" + world.getName() + " &8(&c" + x + "&8,&c" + y + "&8,&c" + z + "&8)&4.");
										}
									} else if (targetBlock.getType() == Material.REDSTONE_LAMP_ON) {
										if (turnOffLamp(targetBlock)) {
											msg(sender, "&7 You've toggled off the lamp at &a" + world.getName() + " &8(&a" + x + "&8,&a" + y + "&8,&a" + z + "&8)&7.");
										} else {
											msg(sender, "&4 Unable to toggle off the lamp at &c" + world.getName() + " &8(&c" + x + "&8,&c" + y + "&8,&c" + z + "&8)&4.");
										}
									} else {
										msg(sender, "&4 Unable to toggle the &7" + targetBlock.getType().name() + "&4 at &c" + world.getName() + " &8(&c" + x + "&8,&c" + y + "&8,&c" + z + "&8)&4.");
									}
								}
							} else {
								// Invalid option, presumably...
								msg(sender, "&4 Usage: &7/lamp loc [x] [y] [z] [on/off/toggle] <world>");
								msg(sender, "&8 Example 1: /lamp loc -912 76 -854 on");
								msg(sender, "&8 Example 2: /lamp location 123 40 -78 off world_nether");
								msg(sender, "&8 Example 3: /lamp location -4924 ~7 ~-10 toggle {here}");
							}
						} else {
							// Fewer than five arguments lands here, including the bare loc passed
							// by the fallback at the end of this method.
							msg(sender, "&4 Usage: &7/lamp loc [x] [y] [z] [on/off/toggle] <world>");
							msg(sender, "&8 Example 1: /lamp loc -912 76 -854 on");
							msg(sender, "&8 Example 2: /lamp location 123 40 -78 off world_nether");
							msg(sender, "&8 Example 3: /lamp location -4924 ~7 ~-10 toggle {here}");
						}
					} else {
						msg(sender, "&4 You don't have permission to use this.");
					}
				} else if (getWorldEditPlugin() != null) {
					// WorldEdit hook...
					if (sender instanceof Player) {
						if (sender.hasPermission("lamp.worldEdit")) {
							Player player = (Player)sender;
							// The session is fetched first so that it can supply the selection
							// when getSelection is unavailable.
							LocalSession ls = ((WorldEditPlugin)getWorldEditPlugin()).getSession(player);
							Object region = null;
							boolean isRegion = false;
							try {
								// The older selection API is tried first. NoSuchMethodError is
								// caught alongside exceptions so that, when that method is
								// missing, the session's Region is used; isRegion records which of
								// the two types region holds.
								region = ((WorldEditPlugin)getWorldEditPlugin()).getSelection(player);
								isRegion = false;
							} catch (Exception | NoSuchMethodError e1) {
								try {
									if (ls != null && ls.getSelectionWorld() != null) {
										region = ls.getSelection(ls.getSelectionWorld());
										isRegion = true;
									}
								} catch (Exception e2) {
									// An incomplete selection just leaves region null and produces
									// the no-region message; any other failure is printed.
									if (!e2.getClass().getSimpleName().equals("IncompleteRegionException")) {
										e2.printStackTrace();
									}
								}
							}
							if (region != null) {
								// Region selected
								
								double chance = 1.0d;
								// The optional second argument is a chance per lamp. "50%" becomes
								// 50 and then 0.5, and "0.5" stays 0.5. "50" without a percent
								// sign stays 50 and is rejected by the range check.
								if (args.length > 1) {
									try {
										boolean divide = false;
										if (args[1].contains("%")) {
											args[1] = args[1].replace("%", "");
											divide = true;
										}
										chance = Double.valueOf(args[1]);
										if (divide) {
											chance /= 100d;
										}
										if (chance < 0d || chance > 1d) {
											msg(sender, "&8 \"&7" + chance + "&8\"&4 is an invalid percentage. Range: (0.0 ~ 1.0)");
											return true;
										}
									} catch (Exception e) {
										msg(sender, "&8 \"&7" + args[1] + "&8\"&4 isn't a valid percentage.");
										return true;
									}
								}
								
								Location minLoc = null;
								Location maxLoc = null;
								
								// A Region gives WorldEdit vectors, placed in the Bukkit world
								// found by the session world's name; a Selection gives Bukkit
								// locations directly.
								if (isRegion) {
									com.sk89q.worldedit.Vector minVec = ((Region)region).getMinimumPoint();
									com.sk89q.worldedit.Vector maxVec = ((Region)region).getMaximumPoint();
									World world = Bukkit.getWorld(ls.getSelectionWorld().getName());
									minLoc = new Location(world, minVec.getX(), minVec.getY(), minVec.getZ());
									maxLoc = new Location(world, maxVec.getX(), maxVec.getY(), maxVec.getZ());
								} else {
									minLoc = ((Selection)region).getMinimumPoint();
									maxLoc = ((Selection)region).getMaximumPoint();
								}
								
								// One Location is reused for every cell, with only its coordinates
								// changed.
								Location lampSeeker = minLoc.clone();
								int x, y, z;
								int toggleOnCount = 0, toggleOffCount = 0;
								// Get a list of lamps...
								for (y = maxLoc.getBlockY(); y >= minLoc.getBlockY(); y--) {
									// Every block in the box is scanned, both corners included,
									// from the top layer down; each lamp found is stored as a
									// Block.
									for (x = minLoc.getBlockX(); x <= maxLoc.getBlockX(); x++) {
										for (z = minLoc.getBlockZ(); z <= maxLoc.getBlockZ(); z++) {
											lampSeeker.setX(x);
											lampSeeker.setY(y);
											lampSeeker.setZ(z);
											
											if (lampSeeker.getBlock().getType() == Material.REDSTONE_LAMP_OFF || lampSeeker.getBlock().getType() == Material.REDSTONE_LAMP_ON) {
												worldEditList.add(lampSeeker.getBlock());
											}
										}
									}
								}
								
								// Each listed lamp is switched with probability chance.
								// Math.random returns values below 1, so a chance of 1.0 picks
								// every lamp and 0 picks none. A failure on one lamp is printed
								// and the loop continues.
								for (Block lamp : worldEditList) {
									try {
										if (Math.random() < (chance)) {
											// turnOnLamp and turnOffLamp refuse lamps already in
											// the target state, so the counts include only lamps
											// that changed.
											if (args[0].equalsIgnoreCase("on")) {
												if (turnOnLamp(lamp)) {
													toggleOnCount++;
												}
											} else if (args[0].equalsIgnoreCase("off")) {
												if (turnOffLamp(lamp)) {
													toggleOffCount++;
												}
											} else if (args[0].toLowerCase().matches("toggle|inv(erse)?")) {
												if (isLamp(lamp)) {
													if (isLit(lamp)) {
														if (turnOffLamp(lamp)) {
															toggleOffCount++;
														}
													} else {
														if (turnOnLamp(lamp)) {
															toggleOnCount++;
														}
													}
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// Cleared right after the batch, so onBlockPhysics goes back to
								// checking only nearbyBlocks.
								worldEditList.clear();
								// For example, 3 lamps on and 1 off reports "3 lamps on and 1 lamp
								// off", since useS drops the s only for exactly 1.
								if (toggleOnCount > 0 && toggleOffCount > 0) {
									msg(sender, "&7 You've turned &a" + toggleOnCount + "&7 lamp" + useS(toggleOnCount) + " on and &c" + toggleOffCount + "&7 lamp" + useS(toggleOffCount) + " off.");
								} else if (toggleOnCount > 0) {
									msg(sender, "&7 You've turned on &a" + toggleOnCount + "&7 redstone lamp" + useS(toggleOnCount) + ".");
								} else if (toggleOffCount > 0) {
									msg(sender, "&7 You've turned off &c" + toggleOffCount + "&7 redstone lamp" + useS(toggleOffCount) + ".");
								}
								if (toggleOnCount == 0 && toggleOffCount == 0) {
									msg(sender, "&7 No lamps were affected.");
								}
								
								return true;
							} else {
								// No region selected
								msg(sender, "&4 You haven't selected a region yet.");
							}
						} else {
							msg(sender, "&4 You don't have permission to use this.");
						}
					} else {
						msg(sender, "&4 You must be an in-game player to use this.");
					}
				} else {
					msg(sender, "&4 WorldEdit is not enabled on this server.");
				}
			} else {
				// Invalid first option... Maybe they only have WorldEdit privileges?
				if (getWorldEditPlugin() == null || !sender.hasPermission("lamp.worldEdit")) {
					// The only option they have is [loc]
					return onCommand(sender, cmd, label, new String[]{"loc"});
				}
				
				// List available WorldEdit commands...
				msg(sender, "&8[&4PowerlessLamps&8] &6Lamp toggling commands&8:");
				
				// Help is shown only to senders with WorldEdit access. Anyone else is
				// re-dispatched as a bare loc, which prints either the loc usage or the permission
				// message.
				msg(sender, "&a /lamp loc &8[&bx&8] [&by&8] [&bz&8] [&eon&8/&eoff&8/&etoggle&8] <&bworld&8> - &7Specify a lamp.");
				msg(sender, "&d //lamp on &8- &7Turn all lamps on in a WorldEdit selection.");
				msg(sender, "&d //lamp off &8- &7Turn all lamps off in a WorldEdit selection.");
				msg(sender, "&d //lamp toggle &8- &7Turn lamps on if off, or off if already on.");
				
				msg(sender, "&8 You may add percentages like &750%&8 or &70.5&8 after the &dcommands&8.");
			}
		} else {
			// Command not related to this plugin...
			return false;
		}
		
		// Every /lamp path returns true, so the server does not add its own usage text.
		return true;
	}
	
	/**
	 * Picks the block next to lampBlock that turnOnLamp may briefly replace. It checks below and
	 * above (only within heights 0 to 255), then +z, -z, +x and -x, in three passes with looser
	 * rules each time, and returns null when no block qualifies.
	 */
	private Block getNeighbor(Block lampBlock) {
		List<Block> possibleNeighbors = new ArrayList<Block>();
		if (lampBlock.getLocation().getY() > 0) {
			possibleNeighbors.add(lampBlock.getLocation().add(0, -1, 0).getBlock());
		}
		if (lampBlock.getLocation().getY() < 255) {
			possibleNeighbors.add(lampBlock.getLocation().add(0, 1, 0).getBlock());
		}
		possibleNeighbors.add(lampBlock.getLocation().add(0, 0, 1).getBlock());
		possibleNeighbors.add(lampBlock.getLocation().add(0, 0, -1).getBlock());
		possibleNeighbors.add(lampBlock.getLocation().add(1, 0, 0).getBlock());
		possibleNeighbors.add(lampBlock.getLocation().add(-1, 0, 0).getBlock());
		for (Block neighbor : possibleNeighbors) {
			// Match air first
			if (neighbor.getType() == Material.AIR) {
				return neighbor;
			}
		}
		// A block counts as plain when its state object's simple class name is exactly
		// CraftBlockState, so a more specific state subclass is skipped. This pass also passes
		// over lit lamps and piston parts.
		for (Block neighbor : possibleNeighbors) {
			// Accept any plain block that isn't a lit lamp
			if (neighbor.getState().getClass().getSimpleName().equals("CraftBlockState")) {
				if (!invalidReplacementTypes.contains(neighbor.getType())) {
					if (neighbor.getType() != Material.REDSTONE_LAMP_ON) {
						return neighbor;
					}
				}
			}
		}
		for (Block neighbor : possibleNeighbors) {
			// Accept any plain block
			if (neighbor.getState().getClass().getSimpleName().equals("CraftBlockState")) {
				if (!invalidReplacementTypes.contains(neighbor.getType())) {
					return neighbor;
				}
			}
		}
		return null;
	}
	
	/*
	 * turnOffLamp will turn a lamp at lampBlock off. If successful, will return true, otherwise false.
	 */
	public boolean turnOffLamp(Block lampBlock) {
		// With BlockData, only a lit lamp is rewritten to the unlit state, with physics off. On
		// the legacy path, only a lit lamp's material is swapped to the unlit type.
		if(aquaticUpdate) {
			if(isLamp(lampBlock) && isLit(lampBlock)) {
				setBlockData(lampBlock, unlitLampData);
				return true;
			}
			return false;
		}else {
			if (lampBlock.getType() == Material.REDSTONE_LAMP_ON) {
				lampBlock.setType(Material.REDSTONE_LAMP_OFF);
				return true;
			}
			return false;
		}
	}
	
	
	/*
	 * turnOnLamp will turn a lamp at lampBlock on. If successful, will return true, otherwise false.
	 */
	private boolean turnOnLamp(final Block lampBlock) {	
		// With BlockData, only an unlit lamp is rewritten to the lit state, with physics off. The
		// legacy path powers the lamp from a neighbouring block instead.
		if(aquaticUpdate) {
			if(isLamp(lampBlock) && !isLit(lampBlock)) {
				setBlockData(lampBlock, litLampData);
				return true;
			}
			return false;
		}else {
			if (lampBlock.getType() == Material.REDSTONE_LAMP_OFF) {
				// Without a usable neighbour the lamp cannot be powered; the break sound is played
				// and false is returned.
				Block neighbor = getNeighbor(lampBlock);
				if (neighbor != null) {
					final BlockState neighborState = neighbor.getState();
					try {
						Block nearby;
						// Records the blocks around the neighbour, except the lamp itself, so that
						// onBlockPhysics cancels their updates while the lamp still reacts to the
						// new power.
						for (Vector offset : offsets) {
							nearby = neighbor.getLocation().add(offset).getBlock();
							if (!(nearby.getX() == lampBlock.getX() && nearby.getY() == lampBlock.getY() && nearby.getZ() == lampBlock.getZ())) {
								nearbyBlocks.add(nearby);
							}
						}
						// Turning the neighbour into a redstone block powers the lamp. Success is
						// reported here, and also when an exception is caught.
						neighbor.setType(Material.REDSTONE_BLOCK);
						return true;
					} catch (Exception e) {
						e.printStackTrace();
						return true;
					} finally {
						// The finally block runs before the method returns. It forces the
						// neighbour's saved state back without applying physics, and schedules
						// removal of the recorded blocks from nearbyBlocks one tick later.
						neighborState.update(true, false);
						Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
							@Override
							public void run() {
								for (Vector offset : offsets) {
									// The same six blocks are looked up again from the neighbour's
									// location, and one list entry is removed for each.
									nearbyBlocks.remove(neighbor.getLocation().add(offset).getBlock());
								}
							}
						}, 1);
						
					}
				} else {
					lampBlock.getWorld().playSound(lampBlock.getLocation(), breakSound, 0.6f, 2);
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Whether WorldEdit is enabled is checked on every call, so null is returned once it is
	 * disabled, even though the cached reference remains.
	 */
	private JavaPlugin getWorldEditPlugin() {
		if (Bukkit.getPluginManager().isPluginEnabled("WorldEdit")) {
			if (worldEditPlugin == null) {
				worldEditPlugin = ((JavaPlugin)Bukkit.getPluginManager().getPlugin("WorldEdit"));
			}
			return worldEditPlugin;
		}
		return null;
	}
	
	/**
	 * Converts & colour codes into the section-sign codes used in chat; on any error the text
	 * becomes the literal "null".
	 */
	private String format(String textToFormat) {
		try {
			textToFormat = ChatColor.translateAlternateColorCodes('&', textToFormat);
		} catch (Exception e) {
			e.printStackTrace();
			textToFormat = "null";
		}
		return textToFormat;
	}
	
	private void msg(CommandSender sender, String text) {
		sender.sendMessage(format(text));
	}
	
	/**
	 * Returns at once on BlockData servers. Otherwise it cancels physics for blocks recorded by
	 * turnOnLamp. During a WorldEdit batch it also cancels physics for listed lamps, but in that
	 * mode it never cancels for a block that is currently an unlit lamp.
	 */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	private void onBlockPhysics(BlockPhysicsEvent event) {
		if(aquaticUpdate) {
			return;
		}
		boolean nearbyContains = nearbyBlocks.contains(event.getBlock());
		if (!worldEditList.isEmpty()) {
			boolean worldEditContains = worldEditList.contains(event.getBlock());
			boolean notUnlitLamp = event.getBlock().getType() != Material.REDSTONE_LAMP_OFF;
			if (nearbyContains && notUnlitLamp) {
				event.setCancelled(true);
			} else if (worldEditContains && notUnlitLamp) {
				event.setCancelled(true);
			}
		} else {
			if (nearbyContains) {
				event.setCancelled(true);
			}
		}
	}
	
	/**
	 * Runs at MONITOR priority and skips cancelled events. It switches the clicked lamp only on a
	 * right-click by a player with lamp.toggle whose hands hold nothing placeable.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	private void onLampInteract(final PlayerInteractEvent event) {
		// Only handle one interaction per player per tick
		if (!interactors.contains((event.getPlayer().getUniqueId()))) {
			// The UUID is added before any handling, so a second event for the same player before
			// the cleanup task runs is ignored.
			interactors.add(event.getPlayer().getUniqueId());
			if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null && isLamp(event.getClickedBlock()) && event.getPlayer().hasPermission("lamp.toggle")) {
				ItemStack mainItem = null;
				ItemStack offHandItem = null;
				if (combatUpdate) {
					mainItem = event.getPlayer().getInventory().getItemInMainHand();
					offHandItem = event.getPlayer().getInventory().getItemInOffHand();
				} else {
					mainItem = event.getPlayer().getInventory().getItemInHand();
				}
				// A hand passes if it is null, air, or holds an item that is not a block, so
				// holding a block in either hand leaves the lamp alone.
				if ((mainItem == null || mainItem.getType() == Material.AIR || !mainItem.getType().isBlock()) && (offHandItem == null || offHandItem.getType() == Material.AIR || !offHandItem.getType().isBlock())) {
					// Check for break permissions first...
					final BlockBreakEvent breakCheck = new BlockBreakEvent(event.getClickedBlock(), event.getPlayer());
					// A BlockBreakEvent is fired only as a test, without breaking the block. If
					// any listener cancels it, the lamp is not switched and only the break sound
					// plays.
					breakCheck.setExpToDrop(0);
					if (isNCPEnabled) {
						try {
							// The player is exempted from NoCheatPlus block-break checks only
							// around the test event; the finally block lifts the exemption even if
							// a listener throws.
							NCPExemptionManager.exemptPermanently(event.getPlayer(), CheckType.BLOCKBREAK);
							try {
								Bukkit.getPluginManager().callEvent(breakCheck);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								NCPExemptionManager.unexempt(event.getPlayer(), CheckType.BLOCKBREAK);
							}
						} catch (Exception e) {
							// If the exemption API itself fails, the hook is switched off for the
							// rest of the run, and console commands ask NoCheatPlus to drop and
							// then list this player's exemptions.
							e.printStackTrace();
							isNCPEnabled = false;
							getLogger().info("Error while temporarily exempting player from NoCheatPlus block break. No longer hooking NCP.");
							Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "ncp unexempt " + event.getPlayer().getName() + " BLOCKBREAK");
							Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "ncp exemptions " + event.getPlayer().getName());
						}
					} else {
						Bukkit.getPluginManager().callEvent(breakCheck);
					}
					if (!breakCheck.isCancelled()) {
						// The lamp's current state decides the direction, and each direction plays
						// a click at its own pitch.
						if (isLit(event.getClickedBlock())) {
							turnOffLamp(event.getClickedBlock());
							event.getClickedBlock().getWorld().playSound(event.getClickedBlock().getLocation(), clickOffSound, 0.3F, 0.5F);
						} else {
							turnOnLamp(event.getClickedBlock());
							event.getClickedBlock().getWorld().playSound(event.getClickedBlock().getLocation(), clickOnSound, 0.3F, 0.6F);
						}
					} else {
						event.getClickedBlock().getWorld().playSound(event.getClickedBlock().getLocation(), breakSound, 0.6f, 2);
					}
				}
			}
			
			// Scheduled for every interaction that got past the guard, not only lamp toggles, so
			// the player is released one tick later either way.
			new BukkitRunnable() {
				public void run() {
					interactors.remove(event.getPlayer().getUniqueId());
				}
			}.runTaskLater(plugin, 1);
		}
	}
	
	// Remove options that don't start with the last argument typed.
	public static List<String> filterTabCompleteOptions(List<String> options, String[] args) {
		// Filters in place and returns the same list; with no arguments the prefix is empty and
		// every option is kept.
		String lastArg = "";
		if (args.length > 0) {
			lastArg = args[args.length-1].toLowerCase();
		}
		for (int i = 0; i < options.size(); i++) {
			if (!options.get(i).toLowerCase().startsWith(lastArg)) {
				// Decrementing i after a removal re-checks the element that shifted into that
				// slot; for example, [loc, on, off] with last argument "o" becomes [on, off].
				options.remove(i--);
			}
		}
		return options;
	}
	
	/**
	 * Plural suffix for counts: empty for exactly 1, and "s" for 0, 2 or any other value,
	 * negatives included.
	 */
	public String useS(int value) {
		if (value == 1) {
			return "";
		}
		return "s";
	}
	
	
	/*
	 * isLit will return true if a Redstone Lamp block is on. Otherwise return false.
	 */
	public boolean isLit(Block lamp) {
		// With BlockData, a lamp is lit when its data string contains "lit=true"; on older servers
		// its material name is compared.
		if((aquaticUpdate && getAsString(getBlockData(lamp)).contains("lit=true")) || (!aquaticUpdate && lamp.getType().name().equals("REDSTONE_LAMP_ON"))) {
			return true;
		}
		return false;
	}
	
	
	/*
	 * isLamp will return true if a block at a given location is a Redstone Lamp of either type.
	 */
	public boolean isLamp(Block lamp) {
		// Compares against the two lamp material constants in both modes, which also makes it the
		// guard for the BlockData path in turnOnLamp and turnOffLamp.
		if(lamp.getType() == Material.REDSTONE_LAMP_ON || lamp.getType() == Material.REDSTONE_LAMP_OFF) {
			return true;
		}
		return false;
	}
	
	/**
	 * The false argument tells setBlockData not to apply physics, so neighbours get no update;
	 * reflection errors are printed and swallowed.
	 */
	public void setBlockData(Block lamp, Object blockData) {
		try {
			methodSetBlockData.invoke(lamp, blockData, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null after printing when the reflective call fails, including when the handle was
	 * never resolved.
	 */
	public Object getBlockData(Block lamp) {
		try {
			return methodGetBlockData.invoke(lamp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the block data as text, which holds the lit property that isLit searches for, or
	 * null after printing a failure.
	 */
	public String getAsString(Object blockData) {
		try {
			return (String) methodGetAsString.invoke(blockData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
