/*
 * Holds one subcommand's parent command, name, description, permission node, usage text and
 * aliases. The constructor sets them all at once, and the getters only read them back.
 */
package net.torlenix.uso.iPAddressViewer;

import java.util.List;

public class SubCommand {
	String parentCommand = null, name = null, description = null, permissionNode = null, usage = null;
	List<String> aliases = null;
	
	/**
	 * The aliases list is stored by reference, so later changes to the caller's list show through
	 * getAliases.
	 */
	SubCommand(String parent, String name, String description, String permissionNode, String usage, List<String> aliases) {
		this.parentCommand = parent;
		this.name = name;
		this.description = description;
		this.permissionNode = permissionNode;
		this.usage = usage;
		this.aliases = aliases;
	}
	
	String getName() { return this.name; }
	
	String getDescription() { return this.description; }
	
	String getUsage() { return this.usage; }
	
	String getPermission() { return this.permissionNode; }
	
	String getParent() { return this.parentCommand; }
	
	List<String> getAliases() { return this.aliases; }
	
}
