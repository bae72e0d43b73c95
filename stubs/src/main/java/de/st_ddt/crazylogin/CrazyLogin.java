// Stand-in of the CrazyLogin sign-in plug-in: tells whether a player is logged in (console line `auth NAME`).
package de.st_ddt.crazylogin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import standin.SignInStandIn;

public class CrazyLogin extends SignInStandIn {
	public static CrazyLogin getPlugin() {
		return (CrazyLogin) Bukkit.getPluginManager().getPlugin("CrazyLogin");
	}

	public boolean isLoggedIn(Player player) {
		return isLoggedIn(player.getName());
	}
}
