/*
 * Holds one login record (player name, UUID, address, login time and date, a signed login level,
 * and city, province and country) and converts it to and from a single quote-separated line. The
 * package constructor fills in whichever of the login time or formatted date is missing. The
 * string constructor parses a line written by toString and always derives the date from the time.
 * Both read the date pattern from the plugin's dataLogging.dateFormat setting. The level is
 * rendered as a configured label plus its format codes, and getHoverText builds an &v-separated
 * tooltip from this record, the live player, a previous record fetched by UUID and address, and
 * the player's aliases, all through static helpers on iPAddressViewer.
 */
package net.torlenix.uso.iPAddressViewer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LogItem {
	private String playerName = null;
	private String playerUUID = null;
	private String address = null;
	private String loginDate = null;
	/**
	 * Login instant in epoch milliseconds; 0 means unknown and makes the package constructor try
	 * to parse it from loginDate.
	 */
	private long loginTime = 0;
	/**
	 * Signed code rendered by getLoginLevel; 0 and any value not listed there show as N/A.
	 */
	private int loginLevel = 0;
	private String city = null;
	private String province = null;
	private String country = null;

	LogItem(String playerName, String playerUUID, String address, String loginDate, long loginTime, int loginLevel,
			String city, String province, String country) {
		this.playerName = playerName;
		this.playerUUID = playerUUID;
		this.address = address;
		this.loginDate = loginDate;
		this.loginTime = loginTime;
		this.loginLevel = loginLevel;
		this.city = city;
		this.province = province;
		this.country = country;

		// Only one direction runs: a zero time with a non-empty date is parsed, or a non-zero time
		// with an empty date is formatted. If both are set, or neither is, the values stay as
		// passed.
		if (loginTime == 0 && loginDate != null && loginDate.length() > 0) {
			DateFormat format = new SimpleDateFormat(Bukkit.getPluginManager().getPlugin("iPAddressViewer").getConfig().getString("dataLogging.dateFormat"), Locale.ENGLISH);
			Date date = null;
			try {
				date = format.parse(loginDate);
				this.loginTime = date.getTime();
			} catch (Exception e) {
				// On a parse failure the stack trace is printed and loginTime stays 0, so the
				// record is still created.
				e.printStackTrace();
			}
		} else if (loginTime != 0 && (loginDate == null || loginDate.length() == 0)) {
			Date date = new Date();
			date.setTime(this.loginTime);
			this.loginDate = new SimpleDateFormat(Bukkit.getPluginManager().getPlugin("iPAddressViewer").getConfig().getString("dataLogging.dateFormat"), Locale.ENGLISH).format(date);
		}
	}
	
	public LogItem(String logString) {
		// Fields are split on double quotes in the order that toString writes them. So no field
		// may contain a quote, and all eight must be present; the limit -1 keeps an empty country.
		// A non-numeric time or level makes valueOf throw.
		String[] dataArray = logString.split("\"", -1);

		this.playerName = dataArray[0];
		this.playerUUID = dataArray[1];
		this.address = dataArray[2];
		this.loginTime = Long.valueOf( dataArray[3] );
		this.loginLevel = Integer.valueOf( dataArray[4] );
		this.city = dataArray[5];
		this.province = dataArray[6];
		this.country = dataArray[7];

		// The date is rebuilt from the stored time with the pattern configured now, so lines read
		// after a dateFormat change show the new pattern.
		Date date = new Date();
		date.setTime(this.loginTime);
		this.loginDate = new SimpleDateFormat(Bukkit.getPluginManager().getPlugin("iPAddressViewer").getConfig().getString("dataLogging.dateFormat"), Locale.ENGLISH).format(date);
	}
	
	/**
	 * Writes the eight fields in the order LogItem(String) reads them; a null field is written as
	 * the text null and reads back as that string.
	 */
	public String toString() {
		return playerName + "\"" + playerUUID + "\"" + address + "\"" + loginTime + "\"" + loginLevel + "\"" + city + "\"" + province + "\"" + country;
	}
	
	public String getPlayerName() { return playerName; }
	
	public String getPlayerLogName() { return iPAddressViewer.playerLogName(playerName); }
	
	public String getPlayerUUID() { return playerUUID; }
	
	public String getLogPlayerUUID() { return iPAddressViewer.uuidLogName(playerUUID); }
	
	public String getFilteredAddress(CommandSender requester) { return iPAddressViewer.filterAddress(address, requester); }

	public String getAddress() { return address; }
	
	public String getLogAddress() { return iPAddressViewer.addressLogName(address); }

	public String getLoginDate() { return loginDate; }

	public long getLoginTime() { return loginTime; }

	/**
	 * Maps the level to a message under logColors: 1/-1 valid/invalid login, 2/-2 blacklist
	 * allow/block, 3/-3 IP restriction allow/block, and -99 denied login.
	 */
	public String getLoginLevel() {
		if (loginLevel == 1) { return iPAddressViewer.messages.getString("logColors.validLogin"); }
		if (loginLevel == -1) { return iPAddressViewer.messages.getString("logColors.invalidLogin"); }
		
		if (loginLevel == 2) { return iPAddressViewer.messages.getString("logColors.blacklistAllow"); }
		if (loginLevel == -2) { return iPAddressViewer.messages.getString("logColors.blacklistBlock"); }
		
		if (loginLevel == 3) { return iPAddressViewer.messages.getString("logColors.ipRestrictionAllow"); }
		if (loginLevel == -3) { return iPAddressViewer.messages.getString("logColors.ipRestrictionBlock"); }
		
		if (loginLevel == -99) { return iPAddressViewer.messages.getString("logColors.deniedLogin"); }

		return "N/A";
	}
	
	public String getLoginLevelFormat() {
		// Only use the color format codes used from the configurable login level,
		//  dont go above and beyond "just in case" because things like "N/A"
		//  sometimes have the word "a" in it that will get parsed as a color code
		String loginLevelFormat = "";
		// Each & or section sign followed by a character is checked: a color character (0-9, a-f,
		// r) replaces the result and a style character (k-o) appends to it, so the last color and
		// the styles after it remain, always written with &. For example "&a&lValid" yields "&a"
		// and then "&a&l", while "&l&cX" ends as "&c". A label containing "&\" skips all of this
		// and gives an empty string.
		for (int i = 0; i < getLoginLevel().length(); i++) {
			char c = getLoginLevel().charAt(i);
			if (!getLoginLevel().contains("&\\") && (c == '&' || c == '\u00a7')) {
				// A code sign as the last character has nothing after it, so it is skipped instead
				// of reading past the end.
				if (i + 1 >= getLoginLevel().length()) {
					continue;
				}
				String c2 = "" + getLoginLevel().charAt(i + 1);
				if (c2.toLowerCase().matches("0|1|2|3|4|5|6|7|8|9|a|b|c|d|e|f|r")) {
					loginLevelFormat = "&" + c2;
				}
				if (c2.toLowerCase().matches("k|l|m|n|o")) {
					loginLevelFormat += "&" + c2;
				}
			}
		}
		return loginLevelFormat;
	}
	
	public int getRawLoginLevel() { return loginLevel; }

	public String getCity() { return city; }

	public String getProvince() { return province; }
	
	public String getState() { return province; }

	public String getCountry() { return country; }

	/**
	 * True when at least one of city, province or country is longer than two characters and is
	 * not, ignoring case, ?, unknown or null. For example, a city of "LA" alone fails, while a
	 * country of "Canada" passes.
	 */
	public boolean hasLocation() {
		if ((city != null && city.length() > 2 && !city.toLowerCase().matches("\\?|unknown|null")) ||
				(province != null && province.length() > 2 && !province.toLowerCase().matches("\\?|unknown|null")) ||
				(country != null && country.length() > 2 && !country.toLowerCase().matches("\\?|unknown|null"))) {
			return true;
		}
		return false;
	}

	public void applyGeoData(String city, String province, String country) {
		this.city = city;
		this.province = province;
		this.country = country;
	}
	
	/**
	 * Copies only the level and time from the other record; loginDate is not recomputed and keeps
	 * its old value.
	 */
	public void updateTimeAndLevel(LogItem logItem) {
		this.loginLevel = logItem.getRawLoginLevel();
		this.loginTime = logItem.getLoginTime();
	}
	
	/**
	 * Identity is name, UUID and address; time, level and location are ignored. A null name, UUID
	 * or address on the argument throws NullPointerException.
	 */
	public boolean matches(LogItem logItem) {
		if (logItem.getPlayerName().equals(this.getPlayerName()) &&
				logItem.getPlayerUUID().equals(this.getPlayerUUID()) &&
				logItem.getAddress().equals(this.getAddress()) &&
				logItem.getPlayerName().equals(this.getPlayerName())) {
			return true;
		}
		return false;
	}
	
	public String getBasicGeoLocationString() {
		return getCity() + ", " + getProvince() + ", " + getCountry();
	}
	
	public String getHoverText(CommandSender requester, String optionalRelationColorString) {
		if (optionalRelationColorString == null) {
			optionalRelationColorString = "&f";
		}
		OfflinePlayer player = null;
		// Only look the player up when the stored UUID has the full UUID length
		if (getPlayerUUID() != null && getPlayerUUID().length() == 36) {
			player = Bukkit.getOfflinePlayer( UUID.fromString(getPlayerUUID()) );
			// For an online player the OfflinePlayer is replaced by the Player, which the later
			// casts to Player and the getAddress calls depend on.
			if (player != null && player.isOnline()) {
				player = Bukkit.getPlayer( UUID.fromString(getPlayerUUID()) );
			}
		}

		final long currentTime = new Date().getTime();

		// Now get the previous LogItem so we can show stats for
		// that previous login away from current one if applicable
		LogItem previousLogItem = iPAddressViewer.getPreviousLogItem(getPlayerUUID(), getAddress());

		// Build the hover text, lines are separated by "&v"
		String hoverText = optionalRelationColorString + getPlayerName();

		// See if this player and address is currently online
		if (player != null && player.isOnline() &&
				iPAddressViewer.grabBaseIP( ((Player)player).getAddress() ).equals(getAddress())) {
			// Online is shown only when the player is connected from this record's address; the
			// same player connected from another address shows Offline.
			hoverText += " &8(&3Online&8)";
		} else {
			hoverText += " &8(&4Offline&8)";
		}

		hoverText += "&v&8UUID: &7";
		if (getPlayerUUID() != null && getPlayerUUID().length() == 36) {
			hoverText += getPlayerUUID();
		} else {
			hoverText += "&4Unavailable";
		}
		hoverText += "&v&8Access Level: &7" +  getLoginLevel();
		hoverText += "&v&8Address: &7" + getFilteredAddress(requester);

		if (player != null && player.isOnline() &&
				iPAddressViewer.grabBaseIP( ((Player)player).getAddress() ).equals(getAddress()) &&
				requester.hasPermission("ipav.view.ports")) {
			// The port is added only for that same live connection, and only for requesters
			// holding ipav.view.ports.
			hoverText += "   &8Port:&7 " + ((Player)player).getAddress().getPort();
		}

		// The count is the size of the list getUniqueAddressList returns for every record under
		// this player name.
		hoverText += "&v&8Linked IPs: &7" + iPAddressViewer.getUniqueAddressList( iPAddressViewer.getLogsOfPlayerName(getPlayerName()) ).size();

		if (player != null && player.isOnline() &&
				iPAddressViewer.grabBaseIP( ((Player)player).getAddress() ).equals(getAddress())) {
			// Skip the online timer when it would exceed 100000 minutes
			if ((((currentTime - getLoginTime()) / 1000) / 60) < 100000) {
				// 100000 minutes is about 69 days; longer sessions get no Online For line at all.
				hoverText += "&v&8Online For: &7" + Msg.longToDuration(currentTime - getLoginTime(),
						"{d} days ", "{h} hours ", "{m} minutes ", "{s} seconds ", "", "0 seconds");
			}
		} else {
			// Records without a matching live connection show the stored date and the time elapsed
			// since loginTime, in the short d/h/m/s form.
			hoverText += "&v&8Last Login: &7" + getLoginDate();
			hoverText += "&v&8Time Since: &7" + Msg.longToDuration(currentTime - getLoginTime(),
					"{d}d ", "{h}h ", "{m}m ", "{s}s ", "", "0 seconds") + " ago";
		}

		if (hasLocation()) {
			hoverText += "&v&8Location: &7" + getCity() + "&8, &7" + getState() + "&8, &7" + getCountry();
		}
		
		// The previous record gets its own section after a divider, repeating date, elapsed time,
		// level, filtered address and location for it.
		if (previousLogItem != null) {
			hoverText += "&v&8----------------------------------------";
			hoverText += "&v&8Last Login: &7" + previousLogItem.getLoginDate();
			hoverText += "&v&8Time Since: &7" + Msg.longToDuration(currentTime - previousLogItem.getLoginTime(),
					"{d}d ", "{h}h ", "{m}m ", "{s}s ", "", "0 seconds") + " ago";
			hoverText += "&v&8Last Access Level: &7" + previousLogItem.getLoginLevel();
			hoverText += "&v&8Last Address: &7" + previousLogItem.getFilteredAddress(requester);

			if (previousLogItem.hasLocation()) {
				hoverText += "&v&8Last Location: &7" + previousLogItem.getCity() + "&8, &7" + 
						previousLogItem.getState() + "&8, &7" + previousLogItem.getCountry();
			}
		}

		List<LogItem> aliases = iPAddressViewer.getAllAliases( getPlayerLogName() );
		// Aliases are gathered under both the log name and its lower-case form, then reduced by
		// getUniquePlayerNames before being counted.
		aliases.addAll( iPAddressViewer.getAllAliases( getPlayerLogName().toLowerCase() ) );
		aliases = iPAddressViewer.getUniquePlayerNames( aliases );
		if (aliases.size() > 0) {
			hoverText += "&v&8----------------------------------------";
			String aliasString = "&v&8Aliases[" + aliases.size() + "]: ";
			// Names alternate between &7 and &f so that neighbours stay distinguishable, each
			// followed by a gray comma.
			String alternatingColor = "&7";
			for (LogItem li : aliases) {
				aliasString += alternatingColor + li.getPlayerName() + "&8, ";
				if (alternatingColor.equals("&7")) {
					alternatingColor = "&f";
				} else {
					alternatingColor = "&7";
				}
				// Manually add line breaks for really long lists of aliases
				String[] splitArray = aliasString.split("&v");
				// Only the text after the last &v is measured, color codes included; once it
				// reaches 47 characters a break is appended, so a line ends after the first name
				// that reaches that length.
				if (splitArray[splitArray.length - 1].length() >= 47) {
					aliasString += "&v";
				}
			}
			// Get rid of trailing comma
			aliasString = aliasString.substring(0, aliasString.length()-4);

			hoverText += aliasString;
		}

		return hoverText;
	}

}
