package net.torlenix.uso.iPAddressViewer;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.json.simple.JSONObject;

/**
 * Main-thread task that reports the running build's type, then lists the newest uploads numbered
 * from 1.
 */
class iPAddressViewer$1$2 implements Runnable
{
    private final CommandSender requester;
    private final String buildType;
    private final int numberOfVersionsShown;
    private final List latestFiles;
    
    iPAddressViewer$1$2(CommandSender sender, final String bt, final int nvs, final List lf) {
        this.requester = sender;
        this.buildType = bt;
        this.numberOfVersionsShown = nvs;
        this.latestFiles = lf;
    }
    
    @Override
    public void run() {
        Msg.msg(this.requester, iPAddressViewer.messages.getString("prefix") + iPAddressViewer.messages.getString("version.currentlyUsing").replace("{version}", this.buildType));
        // The header appears only when more than one version is listed.
        if (this.numberOfVersionsShown > 1) {
            Msg.msg(this.requester, iPAddressViewer.messages.getString("version.latestHeader"));
        }
        int counter = 1;
        for (final JSONObject json : (List<JSONObject>) this.latestFiles) {
            // Any release type other than release, beta or alpha stays "Unknown".
            String releaseType = "&4Unknown";
            if (((String)json.get("releaseType")).equalsIgnoreCase("release")) {
                releaseType = "&aNormal";
            }
            if (((String)json.get("releaseType")).equalsIgnoreCase("beta")) {
                releaseType = "&cDevBuild";
            }
            if (((String)json.get("releaseType")).equalsIgnoreCase("alpha")) {
                releaseType = "&4UnstableBuild";
            }
            final String logText = Msg.f(iPAddressViewer.messages.getString("version.latestFormat")).replace("{#}", String.valueOf(counter)).replace("{name}", (String)json.get("name")).replace("{type}", Msg.f(releaseType)).replace("{bukkit}", (String)json.get("gameVersion"));
            // Players get a clickable tellraw line that opens the file URL. Double quotes are
            // escaped so the JSON text stays valid. Other senders get plain text.
            if (this.requester instanceof Player) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + this.requester.getName() + " [{\"text\": \"" + logText.replace("\"", "\\\"") + "\",\"clickEvent\": {\"action\": \"open_url\",\"value\": \"" + (String)json.get("fileUrl") + "\"},\"hoverEvent\": {\"action\": \"show_text\",\"value\": {\"text\": \"" + Msg.f(iPAddressViewer.messages.getString("version.latestHoverText")).replace("{name}", (String)json.get("name")).replace("\"", "\\\"") + "\"}}}]");
            }
            else {
                this.requester.sendMessage(logText);
            }
            ++counter;
        }
    }
}
