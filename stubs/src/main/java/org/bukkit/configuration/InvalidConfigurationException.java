// Stand-in of Bukkit's InvalidConfigurationException.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Bukkit also offers message constructors.
	 */
	public InvalidConfigurationException(Throwable cause) {
		super(cause);
	}
}
