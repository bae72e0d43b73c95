/*
 * Keeps per-player viewing toggles, tags connecting addresses with a display color, counts
 * repeated connections to apply short temporary address bans, and censors addresses before they
 * are shown to players. At login, successfulLoginPostActions fills missing toggles from config
 * defaults, saves them and adds the player to the matching viewer lists, which later broadcasts
 * read. getAddressColor runs the whitelist, restriction, blacklist and similarity checks in that
 * priority order and returns the first color that applies. The YAML fields must be assigned before
 * any of these methods run. The ban and recent-address lists are emptied only by delayed scheduler
 * tasks.
 */
package net.torlenix.uso.iPAddressViewer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.torlenix.uso.iPAVGeoGrabber.GeoData;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class iPAddressViewer extends JavaPlugin {

	private final JavaPlugin plugin = this;
	
	static YamlConfiguration messages;
	private YamlConfiguration blacklist;
	private YamlConfiguration whitelist;
	private YamlConfiguration restrictions;
	private static YamlConfiguration censoredAddresses;
	private YamlConfiguration ignores;
	private YamlConfiguration userToggles;
	/**
	 * Static so that the static displayGeoData can reach the IP viewers.
	 */
	private static List<Player> playersThatCanSeeIP = new ArrayList<Player>(); 
	private List<Player> playersThatCanSeeAlias = new ArrayList<Player>(); 
	private List<Player> playersThatCanSeePorts = new ArrayList<Player>(); 
	private List<Player> playersThatCanSeeBlocks = new ArrayList<Player>(); 
	private List<Player> showedUpdateNotice = new ArrayList<Player>();
	private Player lastPlayerToConnect = null;
	/**
	 * Zero means no clearing task is pending.
	 */
	private int lastPlayerToConnectTaskID = 0;
	private List<String> tempBannedIPs = new ArrayList<String>();
	private List<String> recentIPs = new ArrayList<String>();
	
	/**
	 * Each of the four toggle keys (tsi, tsa, tsp, tsob) is written only when it is missing and
	 * the player holds the matching permission, so a stored choice is never replaced by the
	 * default. The toggle file is saved on every call, whether or not anything changed.
	 */
	private void successfulLoginPostActions(final Player player, final Date now){
		String uuidKey = player.getUniqueId().toString();
		if(userToggles.get(uuidKey + ".tsi") == null && player.hasPermission("ipav.command.toggleSee.ips")){
			userToggles.createSection(uuidKey + ".tsi");
			userToggles.set(uuidKey + ".tsi", this.getConfig().getBoolean("seeDefaults.connections"));
		}
		if(userToggles.get(uuidKey + ".tsa") == null && player.hasPermission("ipav.command.toggleSee.aliases")){
			userToggles.createSection(uuidKey + ".tsa");
			userToggles.set(uuidKey + ".tsa", this.getConfig().getBoolean("seeDefaults.aliasStats"));
		}
		if(userToggles.get(uuidKey + ".tsp") == null && player.hasPermission("ipav.command.toggleSee.ports")){
			userToggles.createSection(uuidKey + ".tsp");
			userToggles.set(uuidKey + ".tsp", this.getConfig().getBoolean("seeDefaults.ports"));
		}
		if(userToggles.get(uuidKey + ".tsob") == null && player.hasPermission("ipav.command.toggleSee.otherBlocks")){
			userToggles.createSection(uuidKey + ".tsob");
			userToggles.set(uuidKey + ".tsob", this.getConfig().getBoolean("seeDefaults.otherBlocks"));
		}
		
		Uso.saveYaml(userToggles, "plugins/iPAddressViewer/userToggles.dat");
		
		// A viewer list is joined only when the permission is still held and the stored toggle is
		// true, so losing the permission hides the feed without deleting the saved toggle.
		if(player.hasPermission("ipav.command.toggleSee.ips") && userToggles.getBoolean(uuidKey + ".tsi") == true){
			playersThatCanSeeIP.add(player);
			Msg.msg(player, messages.getString("prefix") + messages.getString("commands.toggleSee.ip") + messages.getString("commands.toggleSee.on"));
		}
		if(player.hasPermission("ipav.command.toggleSee.aliases") && userToggles.getBoolean(uuidKey + ".tsa") == true){
			playersThatCanSeeAlias.add(player);
			Msg.msg(player, messages.getString("prefix") + messages.getString("commands.toggleSee.alias") + messages.getString("commands.toggleSee.on"));
		}
		if(player.hasPermission("ipav.command.toggleSee.ports") && userToggles.getBoolean(uuidKey + ".tsp") == true){
			playersThatCanSeePorts.add(player);
			Msg.msg(player, messages.getString("prefix") + messages.getString("commands.toggleSee.ports") + messages.getString("commands.toggleSee.on"));
		}
		if(player.hasPermission("ipav.command.toggleSee.otherBlocks") && userToggles.getBoolean(uuidKey + ".tsob") == true){
			playersThatCanSeeBlocks.add(player);
			Msg.msg(player, messages.getString("prefix") + messages.getString("commands.toggleSee.otherBlocks") + messages.getString("commands.toggleSee.on"));
		}
		if(!shouldIgnore(player) && this.getConfig().getBoolean("dataLogging.logConditions.validLogins")){
			// The final argument 1 tags this record as a valid login.
			logData(player, player.getAddress().getAddress(), now, 1);
		}
		// showedUpdateNotice limits the update check to players not already in that list.
		if(player.hasPermission("ipav.seeUpdates") && this.getConfig().getBoolean("checkForUpdates") && !showedUpdateNotice.contains(player)){
			checkForUpdate(player);
		}
	}
	
	/**
	 * Only one clear task is kept: any pending one is cancelled first, so the last player is
	 * forgotten 200 ticks after the most recent call, which is 10 seconds at 20 ticks per second.
	 */
	private void setLastPlayerToConnect(Player player){
		if(lastPlayerToConnectTaskID != 0){
			getServer().getScheduler().cancelTask(lastPlayerToConnectTaskID);
		}
		
		lastPlayerToConnect = player;
		
		BukkitTask task = getServer().getScheduler().runTaskLater(plugin, new Runnable(){
			public void run(){
				lastPlayerToConnect = null;
				lastPlayerToConnectTaskID = 0;
				
			}
		}, 200);
		lastPlayerToConnectTaskID = task.getTaskId();
		
	}
	
	/**
	 * Priority order is whitelist, then restriction, then blacklist, then similarity to other
	 * online players. For example, a whitelisted address that is also blacklisted gets the
	 * whitelisted color.
	 */
	public String getAddressColor(Player p, InetAddress address){		
		if(isWhitelistedIP(address)){
			return messages.getString("colors.whitelisted");
		}
		short isRestrictedResult = isRestricted(p, addressToString(address));
		if(isRestrictedResult == 1){
			return messages.getString("colors.restrictedDeny");
		}else if(isRestrictedResult == 2){
			return messages.getString("colors.restricted");
		}
		short isBlacklistedResult = isBlacklisted(p, addressToString(address));
		if(isBlacklistedResult == 1){
			return messages.getString("colors.blacklisted");
		}else if(isBlacklistedResult == 2){
			return messages.getString("colors.blacklistedException");
		}
		short similarityResult = isSimilarIP(p, addressToString(address));
		if(similarityResult == 1){
			return messages.getString("colors.aLittleSimilar");
		}else if(similarityResult == 2){
			return messages.getString("colors.moreSimilar");
		}else if(similarityResult == 3){
			return messages.getString("colors.verySimilar");
		}else if (similarityResult == 4){
			return messages.getString("colors.same");
		}
		return messages.getString("colors.regular");

	}

	public boolean isWhitelistedIP(InetAddress address){

		if(whitelist.getBoolean("whitelist.enabled")){

			for(int i = 0; i < whitelist.getStringList("whitelist.IPs").size(); i++){

				if(addressToString(address).startsWith(whitelist.getStringList("whitelist.IPs").get(i))){

					return true;

				}

			}

			return false;

		}else{
			return false;
		}

	}

	/**
	 * Returns 0 when no rule blocks, 1 when blocked, and 2 when blocked but the player's name is
	 * on that identifier's whitelistedPlayers list (compared case-insensitively). Identifiers are
	 * tried in list order. An enabled, matching identifier without blockUsers does not stop the
	 * search, so a later identifier can still block.
	 */
	public short isBlacklisted(Player player, String ipAddress){

		//checks to see if the IP address is listed in the blacklist

		for(int i = 0; i < blacklist.getStringList("blacklist.identifier_List").size(); i++){

			if(blacklist.getBoolean("blacklist.identifier_Definitions." + blacklist.getStringList("blacklist.identifier_List").get(i) + ".enabled")){

				if(grabBaseIP(ipAddress).startsWith(blacklist.getString("blacklist.identifier_Definitions." + blacklist.getStringList("blacklist.identifier_List").get(i) + ".ip"))){

					if(blacklist.getBoolean("blacklist.identifier_Definitions." + blacklist.getStringList("blacklist.identifier_List").get(i) + ".blockUsers")){

						for(int k = 0; k < blacklist.getStringList("blacklist.identifier_Definitions." + blacklist.getStringList("blacklist.identifier_List").get(i) + ".whitelistedPlayers").size(); k++){

							if(player.getName().equalsIgnoreCase(blacklist.getStringList("blacklist.identifier_Definitions." + blacklist.getStringList("blacklist.identifier_List").get(i) + ".whitelistedPlayers").get(k))){

								return 2;

							}

						}

						return 1;

					}

				}

			}

		}

		return 0;

	}

	/**
	 * Unlike isBlacklisted, this ignores blockUsers and returns the first enabled identifier whose
	 * ip prefix matches, or an empty string when none does.
	 */
	public String getBlacklistIdentifier(String playerName, String ipAddress){

		for(int i = 0; i < blacklist.getStringList("blacklist.identifier_List").size(); i++){

			if(blacklist.getBoolean("blacklist.identifier_Definitions." + blacklist.getStringList("blacklist.identifier_List").get(i) + ".enabled")){

				if(grabBaseIP(ipAddress).startsWith(blacklist.getString("blacklist.identifier_Definitions." + blacklist.getStringList("blacklist.identifier_List").get(i) + ".ip"))){

					return blacklist.getStringList("blacklist.identifier_List").get(i);

				}

			}

		}

		return "";

	}

	public short isRestricted(Player player, String ipAddress){
		/*
		 * 0 = not restricted
		 * 1 = restricted, address not allowed
		 * 2 = restricted, address allowed
		 */

		if(restrictions.getBoolean("requireIP.enabled")){
			// Only the first name in the list that matches case-insensitively is evaluated,
			// because every branch inside returns.
			for(int k = 0; k < restrictions.getStringList("requireIP.players").size(); k++){
				if(restrictions.getStringList("requireIP.players").get(k).equalsIgnoreCase(player.getName()) ){
					// Dots in the name are replaced because YamlConfiguration uses '.' as its path
					// separator, and a raw dot would split the name into nested keys.
					for(int i = 0; i < restrictions.getStringList("requireIP.player_Definitions." + player.getName().replace(".", "\"") + ".allowedIPs").size(); i++){
						if(restrictions.getBoolean("requireIP.player_Definitions." + player.getName().replace(".", "\"") + ".restrict")){
							if(grabBaseIP(ipAddress).startsWith(restrictions.getStringList("requireIP.player_Definitions." + player.getName().replace(".", "\"") + ".allowedIPs").get(i))){
								return 2;
							}

						}

					}

					// Reached when no allowed prefix matched, or when there are no allowed IPs. It
					// denies only if restrict is set; otherwise the player counts as unrestricted.
					if(restrictions.getBoolean("requireIP.player_Definitions." + player.getName().replace(".", "\"") + ".restrict")){
						return 1;
					}
					return 0;

				}

			}

		}

		return 0;

	}

	public short isSimilarIP(Player player, String ipAddress){
		/*
		 * 0 = not similar
		 * 1 = similar
		 * 2 = more similar
		 * 3 = very similar
		 * 4 = same
		 */

		String[] ipAddressParts = grabBaseIP(ipAddress).split("\\.");

		for(int i = 0; i < Bukkit.getOnlinePlayers().size(); i++){

			// grabBaseIP strips the leading slash and the ":port" suffix from the socket address
			// text before splitting.
			String[] onlineUserAddressParts = grabBaseIP(((Player) Bukkit.getOnlinePlayers().toArray()[i]).getAddress().toString()).split("\\.");

			if(!((Player) Bukkit.getOnlinePlayers().toArray()[i]).getName().equals(player.getName())){

				// Needs at least four parts on both sides; any other shape, such as an IPv6
				// literal, falls through and can give 0.
				if(ipAddressParts.length >= 4 && onlineUserAddressParts.length >= 4){

					if(ipAddressParts[0].equals(onlineUserAddressParts[0]) && !ipAddressParts[1].equals(onlineUserAddressParts[1])){

						return 1;

					}else if(ipAddressParts[0].equals(onlineUserAddressParts[0])
							&& ipAddressParts[1].equals(onlineUserAddressParts[1])
							&& !ipAddressParts[2].equals(onlineUserAddressParts[2])){

						return 2;

					}else if(ipAddressParts[0].equals(onlineUserAddressParts[0])
							&& ipAddressParts[1].equals(onlineUserAddressParts[1])
							&& ipAddressParts[2].equals(onlineUserAddressParts[2])
							&& !ipAddressParts[3].equals(onlineUserAddressParts[3])){

						return 3;

					}else if(ipAddressParts[0].equals(onlineUserAddressParts[0])
							&& ipAddressParts[1].equals(onlineUserAddressParts[1])
							&& ipAddressParts[2].equals(onlineUserAddressParts[2])
							&& ipAddressParts[3].equals(onlineUserAddressParts[3])){

						return 4;

					}

				}

			}

		}

		return 0;

	}

	public boolean isSameIP(Player player, String ipAddress){

		if(isSimilarIP(player, ipAddress) == 4){

			return true;

		}else{

			return false;

		}

	}

	static String grabBaseIP(InetSocketAddress address){
		return grabBaseIP(address.getAddress());
	}
	static String grabBaseIP(InetAddress address){
		return grabBaseIP(address.toString());
	}
	static String grabBaseIP(String address){
		if(address.startsWith("/")){
			address = address.substring(1);
		}
		if(address.contains(":")){
			address = address.substring(0, address.indexOf(":"));
		}
		return address;
	}

	/**
	 * Returns true when the address is currently banned or has just reached the limit. For
	 * example, with a limit of 3 and the address already twice in recentIPs, the third call counts
	 * 2 and is recorded, and the fourth counts 3 and bans. A call that triggers a ban is not added
	 * to recentIPs.
	 */
	private boolean autoTempBanIPSystem(String eventAddress){
		for(int i = 0; i < tempBannedIPs.size(); i++){
			if(tempBannedIPs.get(i).equals(eventAddress)){
				return true;
			}
		}

		int counter = 0;
		for(int i = 0; i < recentIPs.size(); i++){
			if(recentIPs.get(i).equals(eventAddress)){
				counter++;
			}
		}
		if(counter >= getConfig().getInt("autoTempBanIP.concurrentCountLimit")){
			tempBannedIPs.add(eventAddress);
			final String bannedAddress = eventAddress;
			
			// Duration is configured in seconds and shown in minutes: 300 becomes "5.0". The
			// console message shows the raw address, while viewers below get the censored form.
			Msg.msgC(messages.getString("see.autoTempBanIP.banFormat")

					.replace("{prefix}", messages.getString("prefix"))

					.replace("{address}", eventAddress)

					.replace("{duration}", (getConfig().getInt("autoTempBanIP.addressBanDuration") / 60.0) + ""));
	
			for(Player pl : playersThatCanSeeBlocks){

				if(pl.hasPermission("ipav.command.toggleSee.otherBlocks")){
					
					Msg.msg(pl, messages.getString("see.autoTempBanIP.banFormat")

							.replace("{prefix}", messages.getString("prefix"))

							.replace("{address}", filterAddress(eventAddress))

							.replace("{duration}", (getConfig().getInt("autoTempBanIP.addressBanDuration") / 60.0) + ""));
				}

			}
			// Seconds times 20 gives ticks. The task removes only the first matching entry, so
			// bans added separately for the same address each clear on their own timer.
			getServer().getScheduler().runTaskLater(plugin, new Runnable(){
				public void run(){
					for(int i = 0; i < tempBannedIPs.size(); i++){
						if(tempBannedIPs.get(i).equals(bannedAddress)){
							tempBannedIPs.remove(i);
							Msg.msgC(messages.getString("see.autoTempBanIP.unbanFormat")

									.replace("{prefix}", messages.getString("prefix")).replace("{address}", bannedAddress));

							for(Player pl : playersThatCanSeeBlocks){

								if(pl.hasPermission("ipav.command.toggleSee.otherBlocks")){

									Msg.msg(pl, 
											messages.getString("see.autoTempBanIP.unbanFormat")

											.replace("{prefix}", messages.getString("prefix"))
											.replace("{address}", filterAddress(bannedAddress) ));

								}

							}
							return;
						}
					}
				}
			}, getConfig().getInt("autoTempBanIP.addressBanDuration") * 20);
			return true;
		}
		// Each entry has its own removal task after recentAddressDuration seconds, so the count
		// acts as a sliding window over recent connections.
		recentIPs.add(eventAddress);
		final String recentAddress = eventAddress;
		getServer().getScheduler().runTaskLater(plugin, new Runnable(){
			public void run(){
				for(int i = 0; i < recentIPs.size(); i++){
					if(recentIPs.get(i).equals(recentAddress)){
						recentIPs.remove(i);
						return;
					}
				}
				
			}
		}, getConfig().getInt("autoTempBanIP.recentAddressDuration") * 20);
		return false;
	}

	/**
	 * Drops the first character of InetAddress.toString(), which is the '/' when the address has
	 * no host name.
	 */
	String addressToString(InetAddress address){
		return address.toString().substring(1);
	}

	static String filterAddress(InetAddress inetAddress){
		return filterAddress(grabBaseIP(inetAddress));
	}

	/**
	 * Config keys use '-' in place of '.', since dots would be read as path separators. The first
	 * key in getKeys order whose dotted form is a prefix of the address supplies the replacement
	 * text.
	 */
	static String filterAddress(String address){
		String replacementAddress = null;

		for(String key : censoredAddresses.getKeys(false)){

			if(address.startsWith(key.replace("-", "."))){

				replacementAddress = censoredAddresses.getString(key);

				break;

			}

		}

		return replacementAddress != null ? replacementAddress : address;

	}

	/**
	 * Matches by UUID, then by lowercased name, then by address prefix. The names list must
	 * therefore hold lowercase entries to match.
	 */
	boolean shouldIgnore(Player p){
		if(ignores.getBoolean("enabled")){
			if(ignores.getStringList("uuids").contains(p.getUniqueId().toString())){
				return true;
			}
			if(ignores.getStringList("names").contains(p.getName().toLowerCase())){
				return true;
			}
			if(addressMatchesPartial(p.getAddress().getAddress(), ignores.getStringList("addresses"))){
				return true;
			}
		}
		return false;
	}
	boolean addressMatchesPartial(InetAddress address, List<String> partialAddresses){
		for(String partial : partialAddresses){
			if(addressMatchesPartial(address, partial)){
				return true;
			}			
		}
		return false;
	}
	boolean addressMatchesPartial(InetAddress address, String partialAddress){
		// bytes are signed, mask them to get the usual 0-255 octets
		String addressString = (address.getAddress()[0] & 0xFF) + "." + (address.getAddress()[1] & 0xFF) + "." + (address.getAddress()[2] & 0xFF) + "." + (address.getAddress()[3] & 0xFF);
		if(addressString.startsWith(partialAddress)){
			return true;
		}
		return false;
	}

	/**
	 * Viewers get the location as a title that stays 40 ticks and fades out over 40, with no
	 * fade-in, plus a console line.
	 */
	public static void displayGeoData(GeoData geoData){
		Msg.msgC("&8GeoData of " + geoData.getAddress() + ": &7" + geoData.getCity() + "&8, &7" + geoData.getState() + "&8, &7" + geoData.getCountry());

		for(Player pl : playersThatCanSeeIP){
			if(pl.hasPermission("ipav.command.togglesee.ips")){
				Uso.displayTitle(pl, "", "&7" + geoData.getCity() + "&8, &7" + geoData.getState() + "&8, &7" + geoData.getCountry(), 0, 40, 40);
			}
		}
	}

}
