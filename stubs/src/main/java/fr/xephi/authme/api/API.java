// Stand-in of the AuthMe sign-in plug-in's API (the package of its later versions): asks the AuthMe stand-in.
package fr.xephi.authme.api;

import org.bukkit.entity.Player;

import standin.SignInStandIn;

public class API {
	public static boolean isAuthenticated(Player player) {
		return SignInStandIn.enabled("AuthMe") != null && SignInStandIn.enabled("AuthMe").isLoggedIn(player.getName());
	}
}
