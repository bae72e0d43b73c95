// Stand-in of the xAuth sign-in plug-in: its player manager tells whether a player is logged in (console line `auth NAME`).
package de.luricos.bukkit.xAuth;

import org.bukkit.Bukkit;

import standin.SignInStandIn;

public class xAuth extends SignInStandIn {
	public static xAuth getPlugin() {
		return (xAuth) Bukkit.getPluginManager().getPlugin("xAuth");
	}

	public PlayerManager getPlayerManager() {
		return new PlayerManager();
	}

	public class PlayerManager {
		public Account getPlayer(String name) {
			return new Account(name);
		}
	}

	public class Account {
		private final String name;

		Account(String name) {
			this.name = name;
		}

		public boolean isAuthenticated() {
			return isLoggedIn(name);
		}
	}
}
