// Stand-in of Bukkit's ConfigurationSection: nested maps under dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A concrete class here, though Bukkit's ConfigurationSection is an interface implemented by
 * MemorySection; paths always split at '.', where Bukkit reads the separator from the root's
 * options, and there are no default values or defaults section.
 */
public class ConfigurationSection {
	protected final Map<String, Object> map = new LinkedHashMap<>();

	protected ConfigurationSection() {
	}

	public Set<String> getKeys(boolean deep) {
		Set<String> keys = new LinkedHashSet<>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			keys.add(entry.getKey());
			if (deep && entry.getValue() instanceof ConfigurationSection) {
				for (String key : ((ConfigurationSection) entry.getValue()).getKeys(true)) keys.add(entry.getKey() + "." + key);
			}
		}
		return keys;
	}

	public Object get(String path) {
		return get(path, null);
	}

	public Object get(String path, Object def) {
		if (path.isEmpty()) return this;
		int dot = path.indexOf('.');
		if (dot < 0) return map.containsKey(path) ? map.get(path) : def;
		Object child = map.get(path.substring(0, dot));
		return child instanceof ConfigurationSection ? ((ConfigurationSection) child).get(path.substring(dot + 1), def) : def;
	}

	public void set(String path, Object value) {
		int dot = path.indexOf('.');
		if (dot >= 0) {
			String key = path.substring(0, dot);
			Object child = map.get(key);
			if (!(child instanceof ConfigurationSection)) {
				if (value == null) return;
				child = createSection(key);
			}
			((ConfigurationSection) child).set(path.substring(dot + 1), value);
		} else if (value == null) {
			map.remove(path);
		} else {
			map.put(path, wrap(value));
		}
	}

	@SuppressWarnings("unchecked")
	private Object wrap(Object value) {
		if (value instanceof Map) {
			ConfigurationSection section = new ConfigurationSection();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) section.map.put(String.valueOf(entry.getKey()), section.wrap(entry.getValue()));
			return section;
		}
		if (value instanceof Object[]) return new ArrayList<>(Arrays.asList((Object[]) value));
		return value;
	}

	public ConfigurationSection createSection(String path) {
		int dot = path.indexOf('.');
		if (dot >= 0) {
			Object child = map.get(path.substring(0, dot));
			if (!(child instanceof ConfigurationSection)) child = createSection(path.substring(0, dot));
			return ((ConfigurationSection) child).createSection(path.substring(dot + 1));
		}
		ConfigurationSection section = new ConfigurationSection();
		map.put(path, section);
		return section;
	}

	public ConfigurationSection getConfigurationSection(String path) {
		Object value = get(path);
		return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
	}

	public String getString(String path) {
		return getString(path, null);
	}

	/**
	 * A section at the path yields def here, whereas Bukkit's MemorySection returns the section's
	 * toString().
	 */
	public String getString(String path, String def) {
		Object value = get(path);
		return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
	}

	public int getInt(String path) {
		return getInt(path, 0);
	}

	public int getInt(String path, int def) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).intValue() : def;
	}

	public long getLong(String path) {
		return getLong(path, 0);
	}

	public long getLong(String path, long def) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).longValue() : def;
	}

	public double getDouble(String path) {
		return getDouble(path, 0);
	}

	public double getDouble(String path, double def) {
		Object value = get(path);
		return value instanceof Number ? ((Number) value).doubleValue() : def;
	}

	public boolean getBoolean(String path) {
		return getBoolean(path, false);
	}

	public boolean getBoolean(String path, boolean def) {
		Object value = get(path);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	public List<?> getList(String path) {
		Object value = get(path);
		return value instanceof List ? (List<?>) value : null;
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		List<?> values = getList(path);
		if (values != null) {
			for (Object value : values) {
				if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) list.add(String.valueOf(value));
			}
		}
		return list;
	}

	protected Map<String, Object> toMap() {
		Map<String, Object> plain = new LinkedHashMap<>();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object value = entry.getValue();
			plain.put(entry.getKey(), value instanceof ConfigurationSection ? ((ConfigurationSection) value).toMap() : value);
		}
		return plain;
	}

	protected void clear() {
		map.clear();
	}

	protected void putAll(Map<?, ?> values) {
		for (Map.Entry<?, ?> entry : values.entrySet()) map.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
	}
}
