// Stand-in of Bukkit's Permission: a node of a plugin.yml with its description and children.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {
	private final String name;
	private final String description;
	private final PermissionDefault defaultValue;
	private final Map<String, Boolean> children;

	public Permission(String name, String description, PermissionDefault defaultValue, Map<String, Boolean> children) {
		this.name = name;
		this.description = description == null ? "" : description;
		this.defaultValue = defaultValue == null ? PermissionDefault.OP : defaultValue;
		// The given map is kept as it is here, where Bukkit's Permission copies its entries into a
		// map of its own.
		this.children = children == null ? new LinkedHashMap<>() : children;
	}

	public String getName() { return name; }
	public String getDescription() { return description; }
	public PermissionDefault getDefault() { return defaultValue; }
	public Map<String, Boolean> getChildren() { return children; }
}
