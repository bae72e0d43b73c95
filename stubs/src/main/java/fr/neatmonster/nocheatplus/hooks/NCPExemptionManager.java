// Stand-in of NoCheatPlus's exemption manager: the checks each player is exempt from (printed on each change).
package fr.neatmonster.nocheatplus.hooks;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import fr.neatmonster.nocheatplus.checks.CheckType;

public class NCPExemptionManager {
	private static final Map<UUID, Set<CheckType>> exempt = new HashMap<>();

	public static void exemptPermanently(Player player, CheckType checkType) {
		exempt.computeIfAbsent(player.getUniqueId(), k -> EnumSet.noneOf(CheckType.class)).add(checkType);
		// Unlike NoCheatPlus, this stub prints the player's whole exemption set after each change.
		Bukkit.getServer().print("(NoCheatPlus) " + player.getName() + " exempt from " + exempt.get(player.getUniqueId()));
	}

	public static void unexempt(Player player, CheckType checkType) {
		exempt.computeIfAbsent(player.getUniqueId(), k -> EnumSet.noneOf(CheckType.class)).remove(checkType);
		Bukkit.getServer().print("(NoCheatPlus) " + player.getName() + " exempt from " + exempt.get(player.getUniqueId()));
	}
}
