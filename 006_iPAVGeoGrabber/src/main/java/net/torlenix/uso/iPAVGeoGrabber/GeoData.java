/*
 * Looks up a rough location for an IP address as soon as the object is built, and hands the result
 * to the LogItem. The constructor picks the data sources that still have queries left this
 * session, sorts them so those with the fewest failures come first, then runs through them in a
 * background task. Each response is read line by line by the parser chosen by the source's
 * yamlKey, filling city, state and country. Query and failure counts are kept in the shared
 * iPAVGeoGrabber.geoStats YAML, which is saved on the main thread. The log item is forwarded when
 * the lookup ends, whether or not data was found.
 */
package net.torlenix.uso.iPAVGeoGrabber;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.torlenix.uso.iPAddressViewer.LogItem;
import net.torlenix.uso.iPAddressViewer.Msg;
import net.torlenix.uso.iPAddressViewer.Uso;
import net.torlenix.uso.iPAddressViewer.iPAddressViewer;

import org.bukkit.Bukkit;

public class GeoData {

	// ===
	// @Class GeoData
	//
	// This is the main class that facilitates the actual
	// retrieving and parsing of proper geo-location data.
	// ===
	
	String city = null;
	/**
	 * Written by the background task and read later by main-thread tasks; null until a parser
	 * finds the field.
	 */
	String state = null;
	String country = null;
	
	GeoData(final LogItem logItem, final String addressString) {
		List<DataSource> availableSourceList = new ArrayList<DataSource>();
		final long time = new Date().getTime();
		
		// First and foremost, decide which sources are available
		// and put them in another list to be used later on
		Iterator<DataSource> sources = iPAVGeoGrabber.dataSources.iterator();
		while (sources.hasNext()) {
			DataSource source = sources.next();
			// A session ends once its start plus its length is behind the current time. For
			// example, with a start of 1000 and a length of 86400000, the counts reset when the
			// time passes 86401000.
			if (source.getSessionTime() + source.getSessionDuration() < time) {
				source.setCurrentQueries(0);
				source.setFailures(0);
				source.updateSessionTime(time);
			}
			// A negative maximum means the source is never limited by its query count.
			if (source.getCurrentQueries() < source.getMaxQueries() || source.getMaxQueries() < 0) {
				availableSourceList.add(source);
			}
		}
		
		// Now lets make a list where we can place these
		// in order based on how reliable they have been.
		// Sources with less errors are put near the front,
		// ones with more errors are put to the back.
		final List<DataSource> orderedSourceList = new ArrayList<DataSource>();
		// Insertion by failure count. A source goes in before the first entry that has more
		// failures, or is appended after any entries with equal or fewer failures. For example,
		// counts [0,2] plus a source with 1 give [0,1,2], while a source with 2 is appended.
		Iterator<DataSource> availableSources = availableSourceList.iterator();
		while (availableSources.hasNext()) {
			DataSource source = availableSources.next();
			if (orderedSourceList.size() == 0) {
				orderedSourceList.add(source);
			} else {
				for (int i = 0; i < orderedSourceList.size(); i++) {
					if (source.getFailures() < orderedSourceList.get(i).getFailures()) {
						orderedSourceList.add(i, source);
						break;
					} else {
						if (i == orderedSourceList.size() - 1) {
							orderedSourceList.add(source);
							break;
						}
					}
				}
			}
		}
		
		// We have our sources we can use, lets
		// place it inside a task to process all 
		// of that mundane tedium
		Bukkit.getScheduler().runTaskAsynchronously(iPAddressViewer.staticPlugin, new Runnable() {
			public void run() {
				Iterator<DataSource> orderedSources = orderedSourceList.iterator();
				while (orderedSources.hasNext()) {
					DataSource source = orderedSources.next();
					try {
						boolean validAddress = false;
						// The query is counted before the request is made, so requests that fail
						// or time out still use up the quota.
						source.setCurrentQueries(source.getCurrentQueries() + 1);
						// The YAML is saved from the main thread, not from this background task.
						Bukkit.getScheduler().runTask(iPAddressViewer.staticPlugin, new Runnable() {
							public void run() {
								Uso.saveYaml(iPAVGeoGrabber.geoStats, iPAddressViewer.staticPlugin.getDataFolder() + "/geoSourceStats.ipav");
							}
						});
						URL url = new URL(source.getURLWithAddress(addressString));
						URLConnection connection = url.openConnection();
						connection.setReadTimeout(5000);
						connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB;     rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");
						BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
						String inputLine = in.readLine();
						while (inputLine != null) {
							if (source.yamlKey.equals("ipTracker")) {
								if (inputLine.toLowerCase().contains("country")) {
									validAddress = true;
								}
								if (inputLine.contains("<th>Country:</th>")) {
									// For example, "<th>Country:</th><td>US</td>" splits into ["",
									// "th", "Country:", "/th", "", "td", "US", "/td"]. The value
									// lies four elements after the label: index 2 plus 4 is 6,
									// which gives "US".
									String[] contentArray = inputLine.split("<|>");
									for (int i = 0; i < contentArray.length; i++) {
										if (contentArray[i].contains("Country:")) {
											if (i + 4 < contentArray.length) {
												country = contentArray[i + 4].replace("&nbsp;", "").trim();
											}
										} else if (contentArray[i].contains("State:")) {
											if (i + 4 < contentArray.length) {
												state = contentArray[i + 4].trim();
											}
										} else if (contentArray[i].contains("City Location:")) {
											if (i + 4 < contentArray.length) {
												city = contentArray[i + 4].trim();
											}
										}
										if (country != null && state != null && city != null) {
											break;
										}
									}
								}
							} else if (source.yamlKey.equals("whatismyipaddress")) {
								if (inputLine.toLowerCase().contains("country")) {
									validAddress = true;
								}
								if (inputLine.contains("<th>Country:</th>")) {
									String[] contentArray = inputLine.split("<|>");
									for (int i = 0; i < contentArray.length; i++) {
										if (contentArray[i].contains("Country:")) {
											if (i + 4 < contentArray.length) {
												country = contentArray[i + 4].replace("&nbsp;", "").trim();
												break;
											}
										}
									}
								}
								if (inputLine.contains("<th>State/Region:</th>")) {
									String[] contentArray = inputLine.split("<|>");
									for (int i = 0; i < contentArray.length; i++) {
										if (contentArray[i].contains("State/Region:")) {
											if (i + 4 < contentArray.length) {
												state = contentArray[i + 4].trim();
												break;
											}
										}
									}
								}
								if (inputLine.contains("<th>City:</th>")) {
									String[] contentArray = inputLine.split("<|>");
									for (int i = 0; i < contentArray.length; i++) {
										if (contentArray[i].contains("City:")) {
											if (i + 4 < contentArray.length) {
												city = contentArray[i + 4].trim();
												break;
											}
										}
									}
								}
							} else if (source.yamlKey.equals("ipinfo")) {
								// The address counts as valid only if the country value has at
								// least two word characters.
								if (inputLine.toLowerCase().matches(" +\"country\": \"\\w{2,}\",")) {
									validAddress = true;
								}
								if (inputLine.startsWith("  \"city\": \"")) {
									city = inputLine.replace("  \"city\": \"", "").replace("\",", "");
								} else if (inputLine.startsWith("  \"region\": \"")) {
									state = inputLine.replace("  \"region\": \"", "").replace("\",", "");
								} else if (inputLine.startsWith("  \"country\": \"")) {
									country = inputLine.replace("  \"country\": \"", "").replace("\",", "");
								}
							} else if (source.yamlKey.equals("hackertarget")) {
								if (inputLine.toLowerCase().matches("country: \\w{2,}")) {
									validAddress = true;
								}
								if (inputLine.startsWith("City: ")) {
									city = inputLine.replace("City: ", "");
								} else if (inputLine.startsWith("State: ")) {
									state = inputLine.replace("State: ", "");
								} else if (inputLine.startsWith("Country: ")) {
									country = inputLine.replace("Country: ", "");
								}
							}
							// Reading stops as soon as all three fields are set, and the rest of
							// the response is skipped.
							if (country != null && state != null && city != null) {
								break;
							}
							inputLine = in.readLine();
						}
						in.close();
						// geoDataFound also replaces any empty or null field with "?", so the task
						// below never sees null.
						if (geoDataFound()) {
							Bukkit.getScheduler().runTask(iPAddressViewer.staticPlugin, new Runnable() {
								public void run() {
									// Codes of three characters or fewer are turned into full
									// names when countryCodeMap has the upper-cased code.
									if (country.length() <= 3 && iPAVGeoGrabber.countryCodeMap.get(country.toUpperCase()) != null) {
										country = iPAVGeoGrabber.countryCodeMap.get(country.toUpperCase());
									}
									if (city.toLowerCase().matches("unknown|n/a")) {
										city = "?";
									}
									if (state.toLowerCase().matches("unknown|n/a")) {
										state = "?";
									}
									logItem.applyGeoData(city, state, country);
									iPAddressViewer.forwardGeoData(logItem);
								}
							});
							// Success ends the loop, so no further sources are queried.
							return;
						} else {
							retrievalFailure(source, addressString);
						}
						// No data was found and the response never mentioned a country, so the
						// address is taken as not locatable. The item is forwarded without
						// location data, and the remaining sources are not tried.
						if (!validAddress) {
							Bukkit.getScheduler().runTask(iPAddressViewer.staticPlugin, new Runnable() {
								public void run() {
									iPAddressViewer.forwardGeoData(logItem);
								}
							});
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						retrievalFailure(source, addressString);
					}
				}
				// Reached only when every available source failed or none were available, so the
				// item is forwarded unchanged.
				Bukkit.getScheduler().runTask(iPAddressViewer.staticPlugin, new Runnable() {
					public void run() {
						iPAddressViewer.forwardGeoData(logItem);
					}
				});
			}
		});
	}
	
	
	/**
	 * Adds one to the source's failure count, logs the URL that was tried and saves the stats. All
	 * of this runs on the main thread, like the other geoStats writes.
	 */
	private void retrievalFailure(final DataSource source, final String addressString) {
		Bukkit.getScheduler().runTask(iPAddressViewer.staticPlugin, new Runnable() {
			public void run() {
				source.setFailures(source.getFailures() + 1);
				Msg.msgC("&4[iPAVGeoGrabber] Unable to retrieve geo data from " + source.getURLWithAddress(addressString));
				Uso.saveYaml(iPAVGeoGrabber.geoStats, iPAddressViewer.staticPlugin.getDataFolder() + "/geoSourceStats.ipav");
			}
		});
	}
	
	
	/**
	 * Returns false only when all three fields are null or shorter than two characters. Otherwise
	 * it fills any null or empty field with "?" as a side effect and returns true.
	 */
	boolean geoDataFound() {
		if ((city == null || city.length() < 2) && (state == null || state.length() < 2) && (country == null || country.length() < 2)) {
			return false;
		}
		if (city == null || city.equals("")) {
			city = "?";
		}
		if (state == null || state.equals("")) {
			state = "?";
		}
		if (country == null || country.equals("")) {
			country = "?";
		}
		return true;
	}
	
}
