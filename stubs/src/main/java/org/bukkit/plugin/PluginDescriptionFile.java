// Stand-in of Bukkit's PluginDescriptionFile: what a plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PluginDescriptionFile {
	private final Map<?, ?> yml;

	public PluginDescriptionFile(InputStream stream) {
		Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
		// A file that is not a map gives an empty description here, and nothing checks name,
		// version or main, where Bukkit throws InvalidDescriptionException in those cases.
		yml = loaded instanceof Map ? (Map<?, ?>) loaded : new LinkedHashMap<>();
	}

	public PluginDescriptionFile(String name, String version, String main) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("name", name);
		map.put("version", version);
		map.put("main", main);
		yml = map;
	}

	private String string(String key) {
		Object value = yml.get(key);
		return value == null ? null : String.valueOf(value);
	}

	static List<String> list(Object value) {
		List<String> list = new ArrayList<>();
		if (value instanceof List) {
			for (Object item : (List<?>) value) list.add(String.valueOf(item));
		} else if (value != null) {
			list.add(String.valueOf(value));
		}
		return list;
	}

	public String getName() { return string("name"); }
	public String getMain() { return string("main"); }
	public String getVersion() { return string("version"); }
	public String getDescription() { return string("description"); }
	public String getWebsite() { return string("website"); }
	public String getFullName() { return getName() + " v" + getVersion(); }
	public List<String> getAuthors() { List<String> authors = list(yml.get("authors")); authors.addAll(0, list(yml.get("author"))); return authors; }
	public List<String> getDepend() { return list(yml.get("depend")); }
	public List<String> getSoftDepend() { return list(yml.get("softdepend")); }

	@SuppressWarnings("unchecked")
	public Map<String, Map<String, Object>> getCommands() {
		Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
		if (yml.get("commands") instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) yml.get("commands")).entrySet()) {
				commands.put(String.valueOf(entry.getKey()), entry.getValue() instanceof Map ? (Map<String, Object>) entry.getValue() : new LinkedHashMap<>());
			}
		}
		return commands;
	}

	public List<Permission> getPermissions() {
		List<Permission> permissions = new ArrayList<>();
		if (yml.get("permissions") instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) yml.get("permissions")).entrySet()) {
				Map<?, ?> node = entry.getValue() instanceof Map ? (Map<?, ?>) entry.getValue() : new LinkedHashMap<>();
				Map<String, Boolean> children = new LinkedHashMap<>();
				if (node.get("children") instanceof Map) {
					for (Map.Entry<?, ?> child : ((Map<?, ?>) node.get("children")).entrySet()) children.put(String.valueOf(child.getKey()), Boolean.TRUE.equals(child.getValue()));
				}
				Object def = node.get("default");
				// A node without default gets OP through Permission, where Bukkit would use the
				// plugin.yml's default-permission key, which is never read here.
				permissions.add(new Permission(String.valueOf(entry.getKey()), node.get("description") == null ? null : String.valueOf(node.get("description")), def == null ? null : PermissionDefault.getByName(String.valueOf(def)), children));
			}
		}
		return permissions;
	}
}
