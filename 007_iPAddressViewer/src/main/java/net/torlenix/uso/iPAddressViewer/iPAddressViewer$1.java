package net.torlenix.uso.iPAddressViewer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Fetches the project's file list and works out the running build's release type. Every reply to
 * the requester goes through a task scheduled on the main thread.
 */
class iPAddressViewer$1 implements Runnable
{
    private final int numberOfVersionsShown;
    private final CommandSender requester;
    
    iPAddressViewer$1(final int numberOfVersionsShown, final CommandSender requester) {
        this.numberOfVersionsShown = numberOfVersionsShown;
        this.requester = requester;
    }
    
    @Override
    public void run() {
        try {
            final URL curseDataURL = new URL("https://api.curseforge.com/servermods/files?projectIds=65082");
            final BufferedReader in = new BufferedReader(new InputStreamReader(curseDataURL.openStream()));
            // Only the first line is read, so the whole JSON array is expected on it.
            final String curseDataString = in.readLine();
            in.close();
            final JSONParser jsonParser = new JSONParser();
            JSONArray jsonArray = new JSONArray();
            // A parse failure leaves the array empty, which is then reported as an empty list.
            try {
                jsonArray = (JSONArray)jsonParser.parse(curseDataString);
            }
            catch (Exception e) {}
            if (jsonArray.isEmpty()) {
                Bukkit.getScheduler().scheduleSyncDelayedTask(iPAddressViewer.staticPlugin, new iPAddressViewer$1$1(this.requester));
                return;
            }
            // Walk the array backwards so the newest uploads come first
            final List<JSONObject> uploadedFiles = new ArrayList<JSONObject>();
            for (int i = jsonArray.size() - 1; i >= 0; --i) {
                // Entries that are not JSON objects are skipped.
                try {
                    uploadedFiles.add((JSONObject)jsonArray.get(i));
                }
                catch (Exception e) {}
            }
            final List<JSONObject> latestFiles = new ArrayList<JSONObject>(uploadedFiles.subList(0, this.numberOfVersionsShown));
            final String CURRENT_VERSION = "v" + iPAddressViewer.staticPlugin.getDescription().getVersion();
            try {
                // With a single version shown, nothing is reported when the newest upload already
                // matches the running version and is not alpha.
                if (latestFiles.size() > 0 && this.numberOfVersionsShown == 1) {
                    final String latestString = ((String)latestFiles.get(0).get("name")).toLowerCase();
                    // Dots are escaped so they match literally. The lookahead stops "v1.2" from
                    // matching "v1.2.1" or "v1.20" while still allowing text after a space.
                    if (latestString.matches("(.+)? " + CURRENT_VERSION.replace(".", "\\.") + "(?!(\\.|\\d|[a-zA-Z]))(.+)?") && !((String)latestFiles.get(0).get("releaseType")).equals("alpha")) {
                        return;
                    }
                }
            }
            catch (Exception e) {
                iPAddressViewer.errorRelay(e);
            }
            String buildType = "&4Unknown";
            for (final JSONObject json : uploadedFiles) {
                try {
                    // The first upload whose name matches the running version decides the build
                    // type. An alpha match disables the plugin and sends no version report.
                    if (((String)json.get("name")).matches("(.+)? " + CURRENT_VERSION.replace(".", "\\.") + "(?!(\\.|\\d|[a-zA-Z]))(.+)?")) {
                        if (((String)json.get("releaseType")).equalsIgnoreCase("release")) {
                            buildType = "&aNormal";
                        }
                        if (((String)json.get("releaseType")).equalsIgnoreCase("beta")) {
                            buildType = "&cDevBuild";
                        }
                        if (((String)json.get("releaseType")).equalsIgnoreCase("alpha")) {
                            buildType = "&4UnstableBuild";
                            iPAddressViewer.UNSTABLE = true;
                            Msg.msg(this.requester, "&4 " + (String)json.get("name") + " has been marked as unstable!");
                            Bukkit.getPluginManager().disablePlugin(iPAddressViewer.staticPlugin);
                            return;
                        }
                        break;
                    }
                    continue;
                }
                catch (Exception e) {
                    iPAddressViewer.errorRelay(e);
                }
            }
            final String BUILD_TYPE = "&9" + CURRENT_VERSION + " &8(" + buildType + "&8)";
            Bukkit.getScheduler().scheduleSyncDelayedTask(iPAddressViewer.staticPlugin, new iPAddressViewer$1$2(this.requester, BUILD_TYPE, this.numberOfVersionsShown, latestFiles));
        }
        catch (IOException e) {
            // Only IOException reaches this reply.
            Bukkit.getScheduler().scheduleSyncDelayedTask(iPAddressViewer.staticPlugin, new iPAddressViewer$1$3(this.requester));
        }
    }
}
