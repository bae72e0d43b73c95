// Stand-in of Bukkit's FileConfiguration: a configuration that is saved to and loaded from a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

public abstract class FileConfiguration extends ConfigurationSection {
	public abstract String saveToString();

	public abstract void loadFromString(String contents) throws InvalidConfigurationException;

	public void save(File file) throws IOException {
		if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
	}

	public void save(String file) throws IOException {
		save(new File(file));
	}

	public void load(File file) throws IOException, InvalidConfigurationException {
		try (InputStream in = new FileInputStream(file)) {
			load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
	}

	public void load(String file) throws IOException, InvalidConfigurationException {
		load(new File(file));
	}

	/**
	 * Keeps the text exactly as read and leaves the reader open; Bukkit reads it line by line,
	 * ends each line with '\n' and closes the reader.
	 */
	public void load(Reader reader) throws IOException, InvalidConfigurationException {
		StringBuilder contents = new StringBuilder();
		char[] buffer = new char[4096];
		for (int n; (n = reader.read(buffer)) > 0;) contents.append(buffer, 0, n);
		loadFromString(contents.toString());
	}
}
