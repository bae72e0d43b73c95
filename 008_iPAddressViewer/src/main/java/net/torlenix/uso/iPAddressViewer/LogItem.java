/*
 * Represents one recorded login: player name, UUID, address, login time and date, a login level
 * code and a city/province/country location. A record is built either from separate values or by
 * parsing the quote-separated line that toString writes, so those two must keep the same field
 * order. The millisecond time and the display date are kept in step using the plugin's
 * dataLogging.dateFormat pattern, which is fetched through Bukkit on each construction. Getters
 * with Log in their name pass values through iPAddressViewer helpers, and getLoginLevel turns the
 * code into a message string.
 */
package net.torlenix.uso.iPAddressViewer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.bukkit.Bukkit;

// Single group of info about a player: Name, UUID, Address, Login Date, Login time, Login level, City, Province, and Country
public class LogItem {
	String playerName = null;
	String playerUUID = null;
	String address = null;
	String loginDate = null;
	long loginTime = 0;
	/**
	 * getLoginLevel also recognises 2, -2, 3, -3 and -99; any other value yields an empty string.
	 */
	int loginLevel = 0; // 1 for valid, -1 for invalid
	String city = null;
	String province = null;
	String country = null;

	LogItem(String playerName, String playerUUID, String address, String loginDate, long loginTime, int loginLevel, String city, String province, String country) {
		this.playerName = playerName;
		this.playerUUID = playerUUID;
		this.address = address;
		this.loginDate = loginDate;
		this.loginTime = loginTime;
		this.loginLevel = loginLevel;
		this.city = city;
		this.province = province;
		this.country = country;
		// Given only a date string, it is parsed with the configured pattern to fill loginTime; if
		// parsing fails, the stack trace is printed and loginTime stays 0.
		if (loginTime == 0 && loginDate != null && loginDate.length() > 0) {
			DateFormat format = new SimpleDateFormat(Bukkit.getPluginManager().getPlugin("iPAddressViewer").getConfig().getString("dataLogging.dateFormat"), Locale.ENGLISH);
			Date date = null;
			try {
				date = format.parse(loginDate);
				this.loginTime = date.getTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (loginTime != 0 && (loginDate == null || loginDate.length() == 0)) {
			Date date = new Date();
			date.setTime(this.loginTime);
			this.loginDate = new SimpleDateFormat(Bukkit.getPluginManager().getPlugin("iPAddressViewer").getConfig().getString("dataLogging.dateFormat"), Locale.ENGLISH).format(date);
		}
	}
	
	LogItem(String logString) {
		// Limit -1 keeps trailing empty fields, so a line whose city, province and country are all
		// empty still yields eight elements.
		String[] dataArray = logString.split("\"", -1);
		this.playerName = dataArray[0];
		this.playerUUID = dataArray[1];
		this.address = dataArray[2];
		// A non-numeric time or level field throws NumberFormatException out of the constructor.
		this.loginTime = Long.valueOf(dataArray[3]);
		this.loginLevel = Integer.valueOf(dataArray[4]);
		this.city = dataArray[5];
		this.province = dataArray[6];
		this.country = dataArray[7];
		Date date = new Date();
		date.setTime(this.loginTime);
		// The date is not stored in the line; it is always rebuilt from loginTime with the current
		// pattern.
		this.loginDate = new SimpleDateFormat(Bukkit.getPluginManager().getPlugin("iPAddressViewer").getConfig().getString("dataLogging.dateFormat"), Locale.ENGLISH).format(date);
	}
	
	@Override
	public String toString() {
		// Fields are joined in the order the string constructor reads them, and loginDate is left
		// out. A null string field is written as the text null and reads back as that text.
		return new String(this.playerName + "\"" + this.playerUUID + "\"" + this.address + "\"" + this.loginTime + "\"" + this.loginLevel + "\"" + this.city + "\"" + this.province + "\"" + this.country);
	}
	
	// Get methods
	
	public String getPlayerName() {
		return this.playerName;
	}
	
	public String getLogPlayerName() {
		return iPAddressViewer.playerLogName(this.playerName);
	}
	
	public String getPlayerUUID() {
		return this.playerUUID;
	}
	
	public String getLogPlayerUUID() {
		return iPAddressViewer.uuidLogName(this.playerUUID);
	}
	
	public String getFilteredAddress() {
		return iPAddressViewer.filterAddress(this.address);
	}
	
	public String getAddress() {
		return this.address;
	}
	
	public String getLogAddress() {
		return iPAddressViewer.addressLogName(this.address);
	}
	
	public String getLoginDate() {
		return this.loginDate;
	}
	
	public long getLoginTime() {
		return this.loginTime;
	}
	
	/**
	 * For example, a level of -2 returns the logColors.blacklistBlock message, and a level of 0
	 * returns an empty string.
	 */
	public String getLoginLevel() {
		if (this.loginLevel == 1)
			return iPAddressViewer.messages.getString("logColors.validLogin");
		else if (this.loginLevel == -1)
			return iPAddressViewer.messages.getString("logColors.invalidLogin");
		else if (this.loginLevel == 2)
			return iPAddressViewer.messages.getString("logColors.blacklistAllow");
		else if (this.loginLevel == -2)
			return iPAddressViewer.messages.getString("logColors.blacklistBlock");
		else if (this.loginLevel == 3)
			return iPAddressViewer.messages.getString("logColors.ipRestrictionAllow");
		else if (this.loginLevel == -3)
			return iPAddressViewer.messages.getString("logColors.ipRestrictionBlock");
		else if (this.loginLevel == -99)
			return iPAddressViewer.messages.getString("logColors.otherBlock");
		else
			return "";
	}
	
	public String getCity() {
		return this.city;
	}
	
	public String getProvince() {
		return this.province;
	}
	
	// Alternate for getProvince
	public String getState() {
		return this.province;
	}
	
	public String getCountry() {
		return this.country;
	}
	
}
