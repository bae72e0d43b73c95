/*
 * Registered as a Bukkit plugin, the class resolves the geographic location of addresses carried
 * by log items and hands the results back to iPAddressViewer. On enable it loads a YAML stats
 * file, builds the list of lookup sources and fills a code-to-country-name table, all held in
 * static fields shared across the class. queryForGeoData is the entry point. It filters out
 * reserved IPv4 ranges using string prefixes and numeric ranges from addressToLong, answers
 * repeats from an in-memory cache, and otherwise creates a GeoData for the address. onDisable
 * cancels every scheduler task held for this plugin.
 */
package net.torlenix.uso.iPAVGeoGrabber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.torlenix.uso.iPAddressViewer.LogItem;
import net.torlenix.uso.iPAddressViewer.Msg;
import net.torlenix.uso.iPAddressViewer.Uso;
import net.torlenix.uso.iPAddressViewer.iPAddressViewer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit creates the instance and calls onEnable and onDisable, while the static members are
 * reached without an instance.
 */
public final class iPAVGeoGrabber extends JavaPlugin {
	/**
	 * Maps the exact address text from LogItem.getAddress() to its located GeoData, so two
	 * spellings of one address (for example with a leading zero) are cached separately. Entries
	 * are added only when a lookup found data, and this class never removes any.
	 */
	static HashMap<String, GeoData> geoDataCache = new HashMap<String, GeoData>();
	/**
	 * Holds this instance so onDisable can pass it to the scheduler.
	 */
	private final JavaPlugin plugin = this;
	/**
	 * Lookup sources in the order onEnable adds them; the list is rebuilt on each enable.
	 */
	static List<DataSource> dataSources = new ArrayList<DataSource>();
	/**
	 * Starts empty and is replaced in onEnable. The file is read from the data folder of
	 * iPAddressViewer's plugin, not from this plugin's own folder.
	 */
	static YamlConfiguration geoStats = new YamlConfiguration();
	/**
	 * Keys are upper-case codes, mostly two letters, with CAN and USA as extra three-letter keys.
	 * HashMap lookups are case-sensitive, so a lower-case code finds nothing.
	 */
	static HashMap<String, String> countryCodeMap = new HashMap<String, String>();
		
	/**
	 * A fresh ArrayList is assigned to the source list, so enabling again does not add the four
	 * sources twice. The country table is not cleared, but putting the same keys again only
	 * replaces their values and leaves the size unchanged.
	 */
	@Override
	public void onEnable(){
		// Read our geo datasource stats file.
		geoStats = Uso.loadYaml(iPAddressViewer.staticPlugin.getDataFolder() + "/geoSourceStats.ipav");
		
		dataSources = new ArrayList<DataSource>();
		// Each source gets a name, a URL template containing the literal x.x.x.x, and two numbers.
		// The last argument is an int product: 3600 * 1000 * 24 is 86,400,000, which fits in an
		// int.
		dataSources.add(new DataSource("ipTracker", "http://www.ip-tracker.org/locator/ip-lookup.php?ip=x.x.x.x", -1, 3600 * 1000 * 24));
		// Here the last argument is 300 * 1000, which is 300,000.
		dataSources.add(new DataSource("whatismyipaddress", "http://whatismyipaddress.com/ip/x.x.x.x", 1, 300 * 1000));
		dataSources.add(new DataSource("ipinfo", "http://ipinfo.io/x.x.x.x/geo", 1000, 3600 * 1000 * 24));
		// The last argument here is 3600 * 576, which evaluates to 2,073,600.
		dataSources.add(new DataSource("hackertarget", "http://api.hackertarget.com/geoip/?q=x.x.x.x", 100, 3600 * 576));
		
		// Set up our country code -> country name map
		countryCodeMap.put("BD","Bangladesh");
		// Insertion order has no effect on lookups. A key repeated later would silently replace
		// the earlier name.
		countryCodeMap.put("BE","Belgium");
		countryCodeMap.put("BF","Burkina Faso");
		countryCodeMap.put("BG","Bulgaria");
		countryCodeMap.put("BA","Bosnia and Herzegovina");
		countryCodeMap.put("BB","Barbados");
		countryCodeMap.put("WF","Wallis and Futuna");
		countryCodeMap.put("BL","Saint Barthelemy");
		countryCodeMap.put("BM","Bermuda");
		countryCodeMap.put("BN","Brunei");
		countryCodeMap.put("BO","Bolivia");
		countryCodeMap.put("BH","Bahrain");
		countryCodeMap.put("BI","Burundi");
		countryCodeMap.put("BJ","Benin");
		countryCodeMap.put("BT","Bhutan");
		countryCodeMap.put("JM","Jamaica");
		countryCodeMap.put("BV","Bouvet Island");
		countryCodeMap.put("BW","Botswana");
		countryCodeMap.put("WS","Samoa");
		countryCodeMap.put("BQ","Bonaire, Saint Eustatius and Saba ");
		countryCodeMap.put("BR","Brazil");
		countryCodeMap.put("BS","Bahamas");
		countryCodeMap.put("JE","Jersey");
		countryCodeMap.put("BY","Belarus");
		countryCodeMap.put("BZ","Belize");
		countryCodeMap.put("RU","Russia");
		countryCodeMap.put("RW","Rwanda");
		countryCodeMap.put("RS","Serbia");
		countryCodeMap.put("TL","East Timor");
		countryCodeMap.put("RE","Reunion");
		countryCodeMap.put("TM","Turkmenistan");
		countryCodeMap.put("TJ","Tajikistan");
		countryCodeMap.put("RO","Romania");
		countryCodeMap.put("TK","Tokelau");
		countryCodeMap.put("GW","Guinea-Bissau");
		countryCodeMap.put("GU","Guam");
		countryCodeMap.put("GT","Guatemala");
		countryCodeMap.put("GS","South Georgia and the South Sandwich Islands");
		countryCodeMap.put("GR","Greece");
		countryCodeMap.put("GQ","Equatorial Guinea");
		countryCodeMap.put("GP","Guadeloupe");
		countryCodeMap.put("JP","Japan");
		countryCodeMap.put("GY","Guyana");
		countryCodeMap.put("GG","Guernsey");
		countryCodeMap.put("GF","French Guiana");
		countryCodeMap.put("GE","Georgia");
		countryCodeMap.put("GD","Grenada");
		countryCodeMap.put("GB","United Kingdom");
		countryCodeMap.put("GA","Gabon");
		countryCodeMap.put("SV","El Salvador");
		countryCodeMap.put("GN","Guinea");
		countryCodeMap.put("GM","Gambia");
		countryCodeMap.put("GL","Greenland");
		countryCodeMap.put("GI","Gibraltar");
		countryCodeMap.put("GH","Ghana");
		countryCodeMap.put("OM","Oman");
		countryCodeMap.put("TN","Tunisia");
		countryCodeMap.put("JO","Jordan");
		countryCodeMap.put("HR","Croatia");
		countryCodeMap.put("HT","Haiti");
		countryCodeMap.put("HU","Hungary");
		countryCodeMap.put("HK","Hong Kong");
		countryCodeMap.put("HN","Honduras");
		countryCodeMap.put("HM","Heard Island and McDonald Islands");
		countryCodeMap.put("VE","Venezuela");
		countryCodeMap.put("PR","Puerto Rico");
		countryCodeMap.put("PS","Palestinian Territory");
		countryCodeMap.put("PW","Palau");
		countryCodeMap.put("PT","Portugal");
		countryCodeMap.put("SJ","Svalbard and Jan Mayen");
		countryCodeMap.put("PY","Paraguay");
		countryCodeMap.put("IQ","Iraq");
		countryCodeMap.put("PA","Panama");
		countryCodeMap.put("PF","French Polynesia");
		countryCodeMap.put("PG","Papua New Guinea");
		countryCodeMap.put("PE","Peru");
		countryCodeMap.put("PK","Pakistan");
		countryCodeMap.put("PH","Philippines");
		countryCodeMap.put("PN","Pitcairn");
		countryCodeMap.put("PL","Poland");
		countryCodeMap.put("PM","Saint Pierre and Miquelon");
		countryCodeMap.put("ZM","Zambia");
		countryCodeMap.put("EH","Western Sahara");
		countryCodeMap.put("EE","Estonia");
		countryCodeMap.put("EG","Egypt");
		countryCodeMap.put("ZA","South Africa");
		countryCodeMap.put("EC","Ecuador");
		countryCodeMap.put("IT","Italy");
		countryCodeMap.put("VN","Vietnam");
		countryCodeMap.put("SB","Solomon Islands");
		countryCodeMap.put("ET","Ethiopia");
		countryCodeMap.put("SO","Somalia");
		countryCodeMap.put("ZW","Zimbabwe");
		countryCodeMap.put("SA","Saudi Arabia");
		countryCodeMap.put("ES","Spain");
		countryCodeMap.put("ER","Eritrea");
		countryCodeMap.put("ME","Montenegro");
		countryCodeMap.put("MD","Moldova");
		countryCodeMap.put("MG","Madagascar");
		countryCodeMap.put("MF","Saint Martin");
		countryCodeMap.put("MA","Morocco");
		countryCodeMap.put("MC","Monaco");
		countryCodeMap.put("UZ","Uzbekistan");
		countryCodeMap.put("MM","Myanmar");
		countryCodeMap.put("ML","Mali");
		countryCodeMap.put("MO","Macao");
		countryCodeMap.put("MN","Mongolia");
		countryCodeMap.put("MH","Marshall Islands");
		countryCodeMap.put("MK","Macedonia");
		countryCodeMap.put("MU","Mauritius");
		countryCodeMap.put("MT","Malta");
		countryCodeMap.put("MW","Malawi");
		countryCodeMap.put("MV","Maldives");
		countryCodeMap.put("MQ","Martinique");
		countryCodeMap.put("MP","Northern Mariana Islands");
		countryCodeMap.put("MS","Montserrat");
		countryCodeMap.put("MR","Mauritania");
		countryCodeMap.put("IM","Isle of Man");
		countryCodeMap.put("UG","Uganda");
		countryCodeMap.put("TZ","Tanzania");
		countryCodeMap.put("MY","Malaysia");
		countryCodeMap.put("MX","Mexico");
		countryCodeMap.put("IL","Israel");
		countryCodeMap.put("FR","France");
		countryCodeMap.put("IO","British Indian Ocean Territory");
		countryCodeMap.put("SH","Saint Helena");
		countryCodeMap.put("FI","Finland");
		countryCodeMap.put("FJ","Fiji");
		countryCodeMap.put("FK","Falkland Islands");
		countryCodeMap.put("FM","Micronesia");
		countryCodeMap.put("FO","Faroe Islands");
		countryCodeMap.put("NI","Nicaragua");
		countryCodeMap.put("NL","Netherlands");
		countryCodeMap.put("NO","Norway");
		countryCodeMap.put("NA","Namibia");
		countryCodeMap.put("VU","Vanuatu");
		countryCodeMap.put("NC","New Caledonia");
		countryCodeMap.put("NE","Niger");
		countryCodeMap.put("NF","Norfolk Island");
		countryCodeMap.put("NG","Nigeria");
		countryCodeMap.put("NZ","New Zealand");
		countryCodeMap.put("NP","Nepal");
		countryCodeMap.put("NR","Nauru");
		countryCodeMap.put("NU","Niue");
		countryCodeMap.put("CK","Cook Islands");
		countryCodeMap.put("XK","Kosovo");
		countryCodeMap.put("CI","Ivory Coast");
		countryCodeMap.put("CH","Switzerland");
		countryCodeMap.put("CO","Colombia");
		countryCodeMap.put("CN","China");
		countryCodeMap.put("CM","Cameroon");
		countryCodeMap.put("CL","Chile");
		countryCodeMap.put("CC","Cocos Islands");
		countryCodeMap.put("CA","Canada");
		// CAN is a second key for Canada, so the three-letter code resolves to the same name as
		// CA.
		countryCodeMap.put("CAN","Canada");
		countryCodeMap.put("CG","Republic of the Congo");
		countryCodeMap.put("CF","Central African Republic");
		countryCodeMap.put("CD","Democratic Republic of the Congo");
		countryCodeMap.put("CZ","Czech Republic");
		countryCodeMap.put("CY","Cyprus");
		countryCodeMap.put("CX","Christmas Island");
		countryCodeMap.put("CR","Costa Rica");
		countryCodeMap.put("CW","Curacao");
		countryCodeMap.put("CV","Cape Verde");
		countryCodeMap.put("CU","Cuba");
		countryCodeMap.put("SZ","Swaziland");
		countryCodeMap.put("SY","Syria");
		countryCodeMap.put("SX","Sint Maarten");
		countryCodeMap.put("KG","Kyrgyzstan");
		countryCodeMap.put("KE","Kenya");
		countryCodeMap.put("SS","South Sudan");
		countryCodeMap.put("SR","Suriname");
		countryCodeMap.put("KI","Kiribati");
		countryCodeMap.put("KH","Cambodia");
		countryCodeMap.put("KN","Saint Kitts and Nevis");
		countryCodeMap.put("KM","Comoros");
		countryCodeMap.put("ST","Sao Tome and Principe");
		countryCodeMap.put("SK","Slovakia");
		countryCodeMap.put("KR","South Korea");
		countryCodeMap.put("SI","Slovenia");
		countryCodeMap.put("KP","North Korea");
		countryCodeMap.put("KW","Kuwait");
		countryCodeMap.put("SN","Senegal");
		countryCodeMap.put("SM","San Marino");
		countryCodeMap.put("SL","Sierra Leone");
		countryCodeMap.put("SC","Seychelles");
		countryCodeMap.put("KZ","Kazakhstan");
		countryCodeMap.put("KY","Cayman Islands");
		countryCodeMap.put("SG","Singapore");
		countryCodeMap.put("SE","Sweden");
		countryCodeMap.put("SD","Sudan");
		countryCodeMap.put("DO","Dominican Republic");
		countryCodeMap.put("DM","Dominica");
		countryCodeMap.put("DJ","Djibouti");
		countryCodeMap.put("DK","Denmark");
		countryCodeMap.put("VG","British Virgin Islands");
		countryCodeMap.put("DE","Germany");
		countryCodeMap.put("YE","Yemen");
		countryCodeMap.put("DZ","Algeria");
		countryCodeMap.put("US","United States");
		// Like CAN, USA duplicates the name stored under US.
		countryCodeMap.put("USA","United States");
		countryCodeMap.put("UY","Uruguay");
		countryCodeMap.put("YT","Mayotte");
		countryCodeMap.put("UM","United States Minor Outlying Islands");
		countryCodeMap.put("LB","Lebanon");
		countryCodeMap.put("LC","Saint Lucia");
		countryCodeMap.put("LA","Laos");
		countryCodeMap.put("TV","Tuvalu");
		countryCodeMap.put("TW","Taiwan");
		countryCodeMap.put("TT","Trinidad and Tobago");
		countryCodeMap.put("TR","Turkey");
		countryCodeMap.put("LK","Sri Lanka");
		countryCodeMap.put("LI","Liechtenstein");
		countryCodeMap.put("LV","Latvia");
		countryCodeMap.put("TO","Tonga");
		countryCodeMap.put("LT","Lithuania");
		countryCodeMap.put("LU","Luxembourg");
		countryCodeMap.put("LR","Liberia");
		countryCodeMap.put("LS","Lesotho");
		countryCodeMap.put("TH","Thailand");
		countryCodeMap.put("TF","French Southern Territories");
		countryCodeMap.put("TG","Togo");
		countryCodeMap.put("TD","Chad");
		countryCodeMap.put("TC","Turks and Caicos Islands");
		countryCodeMap.put("LY","Libya");
		countryCodeMap.put("VA","Vatican");
		countryCodeMap.put("VC","Saint Vincent and the Grenadines");
		countryCodeMap.put("AE","United Arab Emirates");
		countryCodeMap.put("AD","Andorra");
		countryCodeMap.put("AG","Antigua and Barbuda");
		countryCodeMap.put("AF","Afghanistan");
		countryCodeMap.put("AI","Anguilla");
		countryCodeMap.put("VI","U.S. Virgin Islands");
		countryCodeMap.put("IS","Iceland");
		countryCodeMap.put("IR","Iran");
		countryCodeMap.put("AM","Armenia");
		countryCodeMap.put("AL","Albania");
		countryCodeMap.put("AO","Angola");
		countryCodeMap.put("AQ","Antarctica");
		countryCodeMap.put("AS","American Samoa");
		countryCodeMap.put("AR","Argentina");
		countryCodeMap.put("AU","Australia");
		countryCodeMap.put("AT","Austria");
		countryCodeMap.put("AW","Aruba");
		countryCodeMap.put("IN","India");
		countryCodeMap.put("AX","Aland Islands");
		countryCodeMap.put("AZ","Azerbaijan");
		countryCodeMap.put("IE","Ireland");
		countryCodeMap.put("ID","Indonesia");
		countryCodeMap.put("UA","Ukraine");
		countryCodeMap.put("QA","Qatar");
		countryCodeMap.put("MZ","Mozambique");
	}
	
	/**
	 * Cancels every task the Bukkit scheduler holds for this plugin, using the instance kept in
	 * the plugin field.
	 */
	@Override
	public void onDisable(){
		Bukkit.getScheduler().cancelTasks(plugin);
	}
	
	/**
	 * Reserved ranges are forwarded to iPAddressViewer without any geo data applied, and a cache
	 * hit applies city, state and country before forwarding. On a miss nothing is forwarded here;
	 * the new GeoData receives the log item instead. Only a successful result is cached, so an
	 * address whose lookup failed is looked up again on its next query.
	 */
	public static void queryForGeoData(LogItem logItem) {
		// An address that is not dotted four-part IPv4 converts to -1, inside none of the ranges.
		long intAddress = addressToLong(logItem.getAddress());
		
		if(logItem.getAddress().startsWith("0.")
				|| logItem.getAddress().startsWith("10.")
				|| logItem.getAddress().startsWith("127.")
				|| logItem.getAddress().startsWith("169.254.")
				|| logItem.getAddress().startsWith("192.0.0.")
				|| logItem.getAddress().startsWith("192.0.2.")
				|| logItem.getAddress().startsWith("192.88.99.")
				|| logItem.getAddress().startsWith("192.168.")
				|| logItem.getAddress().startsWith("198.51.100.")
				|| logItem.getAddress().startsWith("203.0.113.")
				|| (intAddress >= iPAVGeoGrabber.addressToLong("100.64.0.0") && intAddress <= iPAVGeoGrabber.addressToLong("100.127.255.255"))
				|| (intAddress >= iPAVGeoGrabber.addressToLong("172.16.0.0") && intAddress <= iPAVGeoGrabber.addressToLong("172.31.255.255"))
				|| (intAddress >= iPAVGeoGrabber.addressToLong("198.18.0.0") && intAddress <= iPAVGeoGrabber.addressToLong("198.19.255.255"))
				|| (intAddress >= iPAVGeoGrabber.addressToLong("224.0.0.0") && intAddress <= iPAVGeoGrabber.addressToLong("239.255.255.255"))
				|| (intAddress >= iPAVGeoGrabber.addressToLong("240.0.0.0") && intAddress <= iPAVGeoGrabber.addressToLong("255.255.255.255"))
				) {
			// The log item is still forwarded, just without applyGeoData having been called.
			Msg.msgC(logItem.getAddress()+" is a private address and can't be geographically located.");
			iPAddressViewer.forwardGeoData(logItem);
			return;
		}
		
		// The cache is consulted only after the reserved-range check, so reserved addresses never
		// reach the cache or a GeoData.
		GeoData tmpGeoData = geoDataCache.get(logItem.getAddress());
		if(tmpGeoData == null) {
			tmpGeoData = new GeoData(logItem, logItem.getAddress());
			// Caching only found results means a lookup that found nothing is never served from
			// the cache.
			if(tmpGeoData.geoDataFound()) {
				geoDataCache.put(logItem.getAddress(), tmpGeoData);
			}
		} else {
			// We have a hit in the cache, forward it to logItem to be displayed.
			logItem.applyGeoData(tmpGeoData.city, tmpGeoData.state, tmpGeoData.country);
			iPAddressViewer.forwardGeoData(logItem);
		}
	}
	
	/** 
	* Converts a dotted IPv4 address to its numeric value.
	* 
	* @param text 	IP address in A.B.C.D form.
	* @return long	Numeric representation of the dotted IP address, -1 for any other text.
	*/
	static long addressToLong(String text) {
		if (!text.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return -1;
		int[] ipInts = new int[4];
		// Each octet has at most three digits, so Integer.valueOf cannot overflow. Leading zeros
		// are read as decimal, so "010" becomes 10.
		ipInts[0] = Integer.valueOf(text.split("\\.")[0]);
		ipInts[1] = Integer.valueOf(text.split("\\.")[1]);
		ipInts[2] = Integer.valueOf(text.split("\\.")[2]);
		ipInts[3] = Integer.valueOf(text.split("\\.")[3]);
		
		return (long) ipInts[0]*256*256*256 + ipInts[1]*256*256 + ipInts[2]*256 + ipInts[3];
	}
}
