/*
 * Holds the plugin's three login-log stores and the lookups over them, plus a one-time conversion
 * from the older playerLog.ipav and ipLog.ipav files. convertLogsForUUIDs reads each old string
 * entry, splits it into address or name plus a date with a level tag, builds LogItem objects and
 * writes their string form into loggedPlayers.ipav and loggedAddresses.ipav, then records a flag
 * in converter. The log-name helpers turn a name, address or UUID into the key form the stores
 * use, and the getters read a key's string list back into LogItem objects. The unique filters and
 * alias methods chain these getters to link accounts through shared addresses.
 */
package net.torlenix.uso.iPAddressViewer;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class iPAddressViewer extends JavaPlugin {

    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    // Yaml stuff
    private YamlConfiguration loggedPlayers;
    /**
     * Keyed by the addressLogName form, while loggedPlayers above uses playerLogName keys; each
     * value is a list of LogItem strings.
     */
    private YamlConfiguration loggedAddresses;
    /**
     * Keyed by the uuidLogName form and read by isLoggedUUID and getLogsOfUUID, which need it
     * loaded before they run.
     */
    private YamlConfiguration loggedUUIDs;

    /**
     * Holds the zConversions.ipav flags; it starts null, so it must be loaded before
     * convertLogsForUUIDs is called or the first getBoolean throws a NullPointerException.
     */
    private YamlConfiguration converter = null;

    // Conversions for UUIDs
    void convertLogsForUUIDs(){
        // Player logs
        HashMap<String, List<LogItem>> playerLogMap = new HashMap<String, List<LogItem>>();
        // Runs when the flag is unset or the target file is missing, so deleting
        // loggedPlayers.ipav forces a fresh conversion even after the flag has been saved.
        if(!converter.getBoolean("uuidUpdateLogConversion") || !new File("plugins/iPAddressViewer/loggedPlayers.ipav").exists()){
            YamlConfiguration playerLog = Uso.loadYaml("plugins/iPAddressViewer/playerLog.ipav");
            Msg.msgC("Converting " + playerLog.getStringList("playerList").size() + " player logs from playerLog.ipav to loggedPlayers.ipav...");
            for(String playerKey : playerLog.getStringList("playerList")){
                // The try wraps the whole inner loop, so an entry without a '|' throws and skips
                // the rest of that player's entries, while the entries already added stay in the
                // map.
                try{for(String loginData : playerLog.getStringList("playerDefinitions." + playerKey.toLowerCase().
                        replace(".","[\"]"))){
                    List<LogItem> logItems = new ArrayList<LogItem>();
                    // Entries accumulate under one key; a name listed twice in playerList has its
                    // definitions read twice and appended twice.
                    if(playerLogMap.get(playerKey) != null) logItems = playerLogMap.get(playerKey);
                    String playerName = playerKey;
                    // The old format holds no UUID, time or location, so these get an empty
                    // string, 0 and "?" placeholders.
                    String playerUUID = "";
                    // Old player entries have the form address|date, with an optional level tag
                    // after the date.
                    String address = loginData.split("\\|")[0];
                    // This strips the level tag from the date. For example, "abc {bR}" becomes
                    // "abc", and the checks below give it level -3.
                    String loginDate = loginData.split("\\|")[1].replaceAll(" \\{(v|b|o)(L|B|R)\\}", "");
                    long loginTime = 0;
                    int loginLevel = 0;
                    // Login levels
                    String loginLevelKey = loginData.split("\\|")[1];
                    // The checks run in order and each overwrites the last, so when several tags
                    // appear the later check wins; with no tag the level stays 0.
                    if (loginLevelKey.contains(" {vL}")) {loginLevel =  1;}
                    if (loginLevelKey.contains(" {bL}")) {loginLevel = -1;}
                    if (loginLevelKey.contains(" {vB}")) {loginLevel =  2;}
                    if (loginLevelKey.contains(" {bB}")) {loginLevel = -2;}
                    if (loginLevelKey.contains(" {vR}")) {loginLevel =  3;}
                    if (loginLevelKey.contains(" {bR}")) {loginLevel = -3;}
                    if (loginLevelKey.contains(" {oB}")) {loginLevel = -99;}
                    String city = "?";
                    String province = "?";
                    String country = "?";
                    // Done conversion
                    logItems.add(new LogItem(playerName, playerUUID, address, loginDate, loginTime, loginLevel, city, province, country));
                    playerLogMap.put(playerKey, logItems);
                }}catch(Exception e){e.printStackTrace();}
            }
            // We've done the conversion, now to save it
            YamlConfiguration newPlayerLogYML = Uso.loadYaml("plugins/iPAddressViewer/loggedPlayers.ipav");
            for(String key : playerLogMap.keySet()){
                List<String> logEntries = new ArrayList<String>();
                for(LogItem logItem : playerLogMap.get(key)){logEntries.add(logItem.toString());}
                // Keys are lowercased on save, the same form playerLogName() gives, so lookups
                // hit these keys whatever the case of the name passed in.
                newPlayerLogYML.set(key.toLowerCase().replace(".", "[\"]"), logEntries);
            }
            Uso.saveYaml(newPlayerLogYML, "plugins/iPAddressViewer/loggedPlayers.ipav");
            Msg.msgC("Done with player log conversion.");
            // Replaces the in-memory store so lookups see the converted data without a reload.
            loggedPlayers = newPlayerLogYML;
        }

        // Address logs
        HashMap<String, List<LogItem>> addressLogMap = new HashMap<String, List<LogItem>>();
        if(!converter.getBoolean("uuidUpdateLogConversion") || !new File("plugins/iPAddressViewer/loggedAddresses.ipav").exists()){
            YamlConfiguration addressLog = Uso.loadYaml("plugins/iPAddressViewer/ipLog.ipav");
            Msg.msgC("Converting " + addressLog.getStringList("addressList").size() + " address logs from ipLog.ipav to loggedAddresses.ipav...");
            for(String addressKey : addressLog.getStringList("addressList")){
                // Old address keys have dots replaced by underscores but are not lowercased,
                // unlike the keys written below.
                try{for(String loginData : addressLog.getStringList("addressDefinitions." + addressKey.replace(".", "_"))){
                    List<LogItem> logItems = new ArrayList<LogItem>();
                    if(addressLogMap.get(addressKey) != null) logItems = addressLogMap.get(addressKey);
                    // Here the entry form is name|date, the reverse of the player log order.
                    String playerName = loginData.split("\\|")[0];
                    String playerUUID = "";
                    String address = addressKey;
                    String loginDate = loginData.split("\\|")[1].replaceAll(" \\{(v|b|o)(L|B|R)\\}", "");
                    long loginTime = 0;
                    int loginLevel = 0;
                    // Login levels
                    String loginLevelKey = loginData.split("\\|")[1];
                    if (loginLevelKey.contains(" {vL}")) {loginLevel =  1;}
                    if (loginLevelKey.contains(" {bL}")) {loginLevel = -1;}
                    if (loginLevelKey.contains(" {vB}")) {loginLevel =  2;}
                    if (loginLevelKey.contains(" {bB}")) {loginLevel = -2;}
                    if (loginLevelKey.contains(" {vR}")) {loginLevel =  3;}
                    if (loginLevelKey.contains(" {bR}")) {loginLevel = -3;}
                    if (loginLevelKey.contains(" {oB}")) {loginLevel = -99;}
                    String city = "?";
                    String province = "?";
                    String country = "?";
                    // Done conversion
                    logItems.add(new LogItem(playerName, playerUUID, address, loginDate, loginTime, loginLevel, city, province, country));
                    addressLogMap.put(addressKey, logItems);
                }}catch(Exception e){e.printStackTrace();}
            }
            // We've done the conversion, now to save it
            YamlConfiguration newAddressLogYML = Uso.loadYaml("plugins/iPAddressViewer/loggedAddresses.ipav");
            for(String key : addressLogMap.keySet()){
                List<String> logEntries = new ArrayList<String>();
                for(LogItem logItem : addressLogMap.get(key)){logEntries.add(logItem.toString());}
                newAddressLogYML.set(key.toLowerCase().replace(".", "_"), logEntries);
            }
            Uso.saveYaml(newAddressLogYML, "plugins/iPAddressViewer/loggedAddresses.ipav");
            Msg.msgC("Done with address log conversion.");
            loggedAddresses = newAddressLogYML;
        }

        // Set after both branches whether or not either ran; later runs skip a branch only while
        // its target file also exists.
        converter.set("uuidUpdateLogConversion", true);
        Uso.saveYaml(converter, "plugins/iPAddressViewer/zConversions.ipav");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    // Save format for log names
    static String playerLogName(String playerName){return playerName.replace(".","[\"]").toLowerCase();}
    /**
     * Dots are replaced in both name forms because YamlConfiguration treats '.' as a path
     * separator, and a dotted key would otherwise be split into nested sections.
     */
    static String addressLogName(String address){address = grabBaseIP(address); return address.replace(".","_");}
    /**
     * The Player and UUID overloads funnel into the String form, so every UUID key is the
     * lowercased toString.
     */
    String uuidLogName(Player player){return uuidLogName(player.getUniqueId());}
    String uuidLogName(UUID uuid){return uuidLogName(uuid.toString());}
    static String uuidLogName(String uuidString){return uuidString.toLowerCase();}

    // Log searching and filtering
    // Lookups
    boolean isLoggedPlayerName(String playerName){if(loggedPlayers.get(playerLogName(playerName))!=null){return true;}return false;}
    boolean isLoggedAddress(String address){if(loggedAddresses.get(addressLogName(address))!=null){return true;}return false;}
    boolean isLoggedUUID(String uuid){if(loggedUUIDs.get(uuidLogName(uuid))!=null){return true;}return false;}
    // Filtering
    List<LogItem> getUniqueAddresses(List<LogItem> logs){
        List<LogItem> uniqueLogs = new ArrayList<LogItem>();
        List<String> usedAddresses = new ArrayList<String>();
        for(LogItem log : logs){
            if(!usedAddresses.contains(log.getAddress())){
                uniqueLogs.add(log);
                usedAddresses.add(log.getAddress());
            }
        }
        return uniqueLogs;
    }
    /**
     * Same first-wins rule keyed on UUID; converted entries all carry an empty UUID, so they
     * collapse into a single log.
     */
    List<LogItem> getUniqueUUIDs(List<LogItem> logs){
        List<LogItem> uniqueLogs = new ArrayList<LogItem>();
        List<String> usedUUIDs = new ArrayList<String>();
        for(LogItem log : logs){
            if(!usedUUIDs.contains(log.getPlayerUUID())){
                uniqueLogs.add(log);
                usedUUIDs.add(log.getPlayerUUID());
            }
        }
        return uniqueLogs;
    }
    /**
     * First-wins by exact player name, which is case-sensitive, unlike the lowercased store keys.
     */
    List<LogItem> getUniquePlayerNames(List<LogItem> logs){
        List<LogItem> uniqueLogs = new ArrayList<LogItem>();
        List<String> usedNames = new ArrayList<String>();
        for(LogItem log : logs){
            if(!usedNames.contains(log.getPlayerName())){
                uniqueLogs.add(log);
                usedNames.add(log.getPlayerName());
            }
        }
        return uniqueLogs;
    }
    // Getting log items
    List<LogItem> getLogsOfUUID(String uuid){
        List<LogItem> logItems = new ArrayList<LogItem>();
        // The UUID is used as given, not passed through uuidLogName, so callers must pass the
        // lowercase form; a missing key gives an empty list from getStringList.
        for(String log : loggedUUIDs.getStringList(uuid)){
            logItems.add(new LogItem(log));
        }
        return logItems;
    }
    List<LogItem> getLogsOfPlayerName(String playerName){
        List<LogItem> logItems = new ArrayList<LogItem>();
        // A name with no log yields an empty list rather than null.
        for(String log : loggedPlayers.getStringList(playerLogName(playerName))){
            logItems.add(new LogItem(log));
        }
        return logItems;
    }
    List<LogItem> getLogsOfAddress(String address){
        List<LogItem> logItems = new ArrayList<LogItem>();
        // grabBaseIP is applied here and again inside addressLogName.
        for(String log : loggedAddresses.getStringList(addressLogName(grabBaseIP(address)))){
            logItems.add(new LogItem(log));
        }
        return logItems;
    }
    // Getting related player names and UUIDs
    List<LogItem> getUniqueAliasesOnAddress(String address){return getUniqueUUIDs(getLogsOfAddress(address));} // Gives all unique user accounts that have logged on an address
    List<LogItem> getUUIDPlayerNames(String playerUUID){return getUniquePlayerNames(getLogsOfUUID(playerUUID));} // Gives all usernames used under a UUID
    List<LogItem> getAllUniqueAliases(String playerUUID){
        // Gives all unique user accounts that have logged on an address that has been used by a UUID
        List<LogItem> allLogs = new ArrayList<LogItem>();
        // Walks from the UUID to its addresses, from each address to the player names seen there,
        // and from each name to all its logs, then keeps one log per UUID. An address or name met
        // more than once is read again each time, and the final filter removes the repeats.
        for(LogItem log : getLogsOfUUID(playerUUID)){
            for(LogItem addressLog : getLogsOfAddress(log.getAddress())){
                for(LogItem nameLog : getLogsOfPlayerName(addressLog.getPlayerName())){
                    allLogs.add(nameLog);
                }
            }
        }
        return getUniqueUUIDs(allLogs);
    }

    // Converting
    List<String> logItemListToStringList(List<LogItem> logItems){
        List<String> stringList = new ArrayList<String>();
        for(LogItem logItem : logItems){stringList.add(logItem.toString());}
        return stringList;
    }

}
