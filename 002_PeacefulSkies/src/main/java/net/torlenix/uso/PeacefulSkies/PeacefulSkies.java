/*
 * A Bukkit plugin that cancels chosen kinds of damage when the damaged entity is above a set
 * height and in a world not on the ignore list. onEnable copies the config into fields once, then
 * registers an anonymous listener whose two handlers read those fields on every damage event.
 * onDisable unregisters that listener. Changing the config file has no effect until the plugin is
 * enabled again.
 */
package net.torlenix.uso.PeacefulSkies;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class PeacefulSkies extends JavaPlugin {
    /**
     * These fields hold the copied config values and keep their zero, false or null defaults until
     * onEnable runs.
     */
    int safeHeight = 0;
    boolean denyPvP = false;
    boolean denyEntitiesDamagingPlayers = false;
    boolean denyPlayersDamagingEntities = false;
    boolean cancelAllDamage = false;
    String denyMessage = null;
    List<String> ignoredWorlds = null;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // saveDefaultConfig writes the bundled config only when no file exists, so reloading
        // afterwards reads what is on disk.
        reloadConfig();
        safeHeight = getConfig().getInt("safeHeight");
        denyPvP = getConfig().getBoolean("denyPvP");
        denyEntitiesDamagingPlayers = getConfig().getBoolean("denyEntitiesDamagingPlayers");
        denyPlayersDamagingEntities = getConfig().getBoolean("denyPlayersDamagingEntities");
        cancelAllDamage = getConfig().getBoolean("cancelAllDamage");
        denyMessage = getConfig().getString("denyMessage");
        // Names are stored in lower case, so "World_Nether" in the config matches a world named
        // "world_nether".
        ignoredWorlds = new ArrayList<>();
        List<String> worldNames = getConfig().getStringList("ignoreWorlds");
        // This guard keeps the loop below from failing on a null list.
        if (worldNames == null) worldNames = new ArrayList<>();
        for (String worldName : worldNames) {
            ignoredWorlds.add(worldName.toLowerCase());
        }

        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.NORMAL)
            private void onEntityDamagedByEntity(EntityDamageByEntityEvent event) {
                // The height test uses the victim's Y, not the damager's, and <= leaves damage
                // alone at the limit itself. With safeHeight 100, a victim at Y 100.0 is hit
                // normally and one at 100.5 is protected.
                if (event.getEntity().getLocation().getY() <= safeHeight) return;
                if (ignoredWorlds.contains(event.getEntity().getWorld().getName().toLowerCase())) return;

                if (event.getEntity() instanceof Player) {
                    // A hit counts as player-caused when a player strikes directly or fires a
                    // projectile such as an arrow.
                    if ((event.getDamager() instanceof Player || (event.getDamager() instanceof Projectile && ((Projectile) event.getDamager()).getShooter() instanceof Player)) && denyPvP) {
                        event.setCancelled(true);
                        // The notice goes only to the attacking player, only when a non-empty
                        // message is set, and has its & colour codes translated.
                        if (denyMessage != null && denyMessage.length() > 0) {
                            if (event.getDamager() instanceof Player) {
                                event.getDamager().sendMessage(format(denyMessage));
                            } else if (event.getDamager() instanceof Projectile && ((Projectile) event.getDamager()).getShooter() instanceof Player) {
                                ((Player) ((Projectile) event.getDamager()).getShooter()).sendMessage(format(denyMessage));
                            }
                        }
                    } else if (!(event.getDamager() instanceof Player || (event.getDamager() instanceof Projectile && ((Projectile) event.getDamager()).getShooter() instanceof Player)) && denyEntitiesDamagingPlayers) {
                        // Any damager that is not player-caused, such as a mob or a projectile
                        // with no player shooter, is cancelled here.
                        event.setCancelled(true);
                    }
                } else {
                    // For a non-player victim only player-caused damage is checked, so mobs
                    // hurting mobs always go through.
                    if ((event.getDamager() instanceof Player || (event.getDamager() instanceof Projectile && ((Projectile) event.getDamager()).getShooter() instanceof Player)) && denyPlayersDamagingEntities) {
                        event.setCancelled(true);
                        if (denyMessage != null && denyMessage.length() > 0) {
                            if (event.getDamager() instanceof Player) {
                                event.getDamager().sendMessage(format(denyMessage));
                            } else if (event.getDamager() instanceof Projectile && ((Projectile) event.getDamager()).getShooter() instanceof Player) {
                                ((Player) ((Projectile) event.getDamager()).getShooter()).sendMessage(format(denyMessage));
                            }
                        }
                    }
                }
            }

            @EventHandler(priority = EventPriority.NORMAL)
            private void onPlayerDamaged(EntityDamageEvent event) {
                if (event.getEntity().getLocation().getY() <= safeHeight) return;
                if (ignoredWorlds.contains(event.getEntity().getWorld().getName().toLowerCase())) return;

                // Unlike the handler above, this one catches damage from any cause, such as
                // falling or fire, but only for players.
                if (event.getEntity() instanceof Player && cancelAllDamage) event.setCancelled(true);
            }
        }, this);
    }

    @Override
    public void onDisable() {
        // This removes the listener, so its handlers stop firing after disable.
        HandlerList.unregisterAll(this);
    }

    /**
     * Turns &-prefixed codes into chat colour codes, so "&cNo" shows "No" in red.
     */
    private String format(String input) {
        return ChatColor.translateAlternateColorCodes('&', input);
    }
}
