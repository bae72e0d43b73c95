// Stand-in of Bukkit's YamlConfiguration, on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
	private static Yaml yaml() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setIndent(2);
		return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
	}

	@Override
	public String saveToString() {
		Map<String, Object> values = toMap();
		return values.isEmpty() ? "" : yaml().dump(values);
	}

	@Override
	public void loadFromString(String contents) throws InvalidConfigurationException {
		Object loaded;
		try {
			loaded = yaml().load(contents);
		} catch (RuntimeException e) {
			throw new InvalidConfigurationException(e);
		}
		clear();
		// A top level that is not a map leaves the configuration empty here; Bukkit throws
		// InvalidConfigurationException for it.
		if (loaded instanceof Map) putAll((Map<?, ?>) loaded);
	}

	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration config = new YamlConfiguration();
		try {
			if (file.exists()) config.load(file);
		} catch (Exception e) {
			Bukkit.getServer().print("[SEVERE] Cannot load " + file + ": " + e);
		}
		return config;
	}
}
