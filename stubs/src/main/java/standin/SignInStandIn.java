// Stand-in of a sign-in plug-in (AuthMe, and the base of the xAuth and CrazyLogin stand-ins): a player counts as
// logged in once the console line `auth NAME` said so.
package standin;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class SignInStandIn extends JavaPlugin {
	private final Set<String> loggedIn = new HashSet<>();

	public void signIn(String name) {
		loggedIn.add(name.toLowerCase());
	}

	public boolean isLoggedIn(String name) {
		return loggedIn.contains(name.toLowerCase());
	}

	/** The enabled sign-in stand-in of that name, or null. */
	public static SignInStandIn enabled(String name) {
		return Bukkit.getPluginManager().isPluginEnabled(name) ? (SignInStandIn) Bukkit.getPluginManager().getPlugin(name) : null;
	}
}
