// Stand-in of Bukkit's PermissionDefault.
package org.bukkit.permissions;

public enum PermissionDefault {
	TRUE, FALSE, OP, NOT_OP;

	public static PermissionDefault getByName(String name) {
		switch (name.toLowerCase().replace("_", "").replace("-", "")) {
		case "true": return TRUE;
		case "false": return FALSE;
		case "notop": case "!op": return NOT_OP;
		// Any other name gives OP here, where Bukkit's getByName returns null for a name it does
		// not know.
		default: return OP;
		}
	}
}
