/*
 * Records player logins into three YAML stores keyed by address, player name and UUID. It also
 * checks a remote listing of plugin files off the main thread and handles commands that change the
 * join, quit and kick messages. logData builds one LogItem and, for each store, drops the earlier
 * entry that matches on the other two keys, appends the new item and saves that store to its own
 * file. checkForUpdate announces the check, fetches and parses JSON on an async task, then sends
 * its replies from tasks scheduled back on the main thread. joinQuitMessages writes into the
 * shared static messages config, returning 1 when it handled a subcommand and 0 otherwise.
 */
package net.torlenix.uso.iPAddressViewer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public final class iPAddressViewer extends JavaPlugin {

    /**
     * Built from the version in the plugin description, with & colour codes around it. It replaces
     * {version} in the "currently using" message of the update check.
     */
    final String CURRENT_VERSION = "&9v" + this.getDescription().getVersion() + " &8(&cDevBuild&8)";

    /**
     * Kept as a field because the anonymous Runnables below need the plugin for the scheduler, and
     * inside them `this` would be the Runnable.
     */
    private final JavaPlugin plugin = this;

    /**
     * Each of the three stores maps a key to the string list produced by logItemListToStringList,
     * one entry per distinct combination of the other two identifiers.
     */
    private YamlConfiguration loggedPlayers;
    private YamlConfiguration loggedAddresses;
    private YamlConfiguration loggedUUIDs;
    /**
     * Static and shared: the update checker reads it from its scheduled tasks, and the message
     * commands both read it and overwrite values in it before saving it to messages.yml.
     */
    static YamlConfiguration messages;

    //------------------------------------------------------------------------------------------------------------------
    //  DATA LOGGING
    //------------------------------------------------------------------------------------------------------------------
    private void logData(Player player, InetAddress address, Date now, int loginLevel) {
        //Prepare data
        // @formatter: off
        LogItem logItem = new LogItem(
                player.getName(),
                player.getUniqueId().toString(),
                grabBaseIP(address),
                null,
                now.getTime(),
                loginLevel,
                "?",
                "?",
                "?"
        );
        // @formatter: on

        //Abort logging if you should never log whitelisted IPs
        if (getConfig().getBoolean("dataLogging.logConditions.neverLogWhitelistedIPs") && isWhitelistedIP(address)) {
            // The whitelist check runs before any store is touched, so a skipped login leaves all
            // three files unchanged.
            return;
        }

        //---Update IP logs---------------------------------------------------------------------------------------------
        //Create new list for the IP (most likely)
        if (!isLoggedAddress(logItem.getLogAddress())) {
            // Makes sure the key exists before its list is read back and replaced below.
            loggedAddresses.createSection(logItem.getLogAddress());
        }
        //Create a list of all log items for an IP and overwrite existing ones with the same playerName and UUID
        List<LogItem> currentLogItems = getLogsOfAddress(logItem.getAddress());

        // Removes at most one earlier entry with the same name and UUID. The break stops the loop
        // right after remove(i) shifts the later elements down. Example: [alice/u1, bob/u2] plus a
        // new alice/u1 login becomes [bob/u2, alice/u1-new], so the newest entry sits at the end.
        for (int i = 0; i < currentLogItems.size(); i++) {
            if (currentLogItems.get(i).getPlayerName().equals(logItem.getPlayerName()) &&
                    currentLogItems.get(i).getPlayerUUID().equals(logItem.getPlayerUUID())) {
                currentLogItems.remove(i);
                break;
            }
        }
        // The new item is appended whether or not an older one was removed, so a first-time login
        // simply grows the list by one.
        currentLogItems.add(logItem);
        //Save modifications
        loggedAddresses.set(logItem.getLogAddress(), logItemListToStringList(currentLogItems));
        // Each store is saved to its own file right after it is updated, rather than once at the
        // end.
        Uso.saveYaml(loggedAddresses, "plugins/iPAddressViewer/loggedAddresses.ipav");
        //------------------------------------------------------------------------------------------------------------

        //---Update playerName logs-------------------------------------------------------------------------------------
        if (!isLoggedPlayerName(logItem.getLogPlayerName())) {
            // Same steps as the address store, keyed by player name.
            loggedPlayers.createSection(logItem.getLogPlayerName());
        }
        // In the name store, an entry counts as a duplicate when both its address and its UUID
        // match the new login.
        currentLogItems = getLogsOfPlayerName(logItem.getPlayerName());
        for (int i = 0; i < currentLogItems.size(); i++) {
            if (currentLogItems.get(i).getAddress().equals(logItem.getAddress()) &&
                    currentLogItems.get(i).getPlayerUUID().equals(logItem.getPlayerUUID())) {
                currentLogItems.remove(i);
                break;
            }
        }
        currentLogItems.add(logItem);
        loggedPlayers.set(logItem.getLogPlayerName(), logItemListToStringList(currentLogItems));
        // The second of the three saves. A player seen from two addresses keeps two entries here.
        Uso.saveYaml(loggedPlayers, "plugins/iPAddressViewer/loggedPlayers.ipav");
        //------------------------------------------------------------------------------------------------------------

        //---Update UUID log--------------------------------------------------------------------------------------------
        if (!isLoggedUUID(logItem.getLogPlayerUUID())) {
            // Same steps again, keyed by UUID.
            loggedUUIDs.createSection(logItem.getLogPlayerUUID());
        }
        // In the UUID store, an entry counts as a duplicate when both its address and its player
        // name match, so a name change under one UUID adds a new entry.
        currentLogItems = getLogsOfUUID(logItem.getPlayerUUID());
        for (int i = 0; i < currentLogItems.size(); i++) {
            if (currentLogItems.get(i).getAddress().equals(logItem.getAddress()) &&
                    currentLogItems.get(i).getPlayerName().equals(logItem.getPlayerName())) {
                currentLogItems.remove(i);
                break;
            }
        }
        currentLogItems.add(logItem);
        loggedUUIDs.set(logItem.getLogPlayerUUID(), logItemListToStringList(currentLogItems));
        Uso.saveYaml(loggedUUIDs, "plugins/iPAddressViewer/loggedUUIDs.ipav");
        //------------------------------------------------------------------------------------------------------------
    }

    //------------------------------------------------------------------------------------------------------------------
    //  UPDATE CHECKING
    //------------------------------------------------------------------------------------------------------------------
    private void checkForUpdate(final Player requestingPlayer) {
        //Displaying looking for update to appropriate requester
        final CommandSender requester;
        // A null player means the check was not asked for by an online player, so every reply goes
        // to the console instead.
        if (requestingPlayer != null) {
            requester = requestingPlayer; //Show to online op
        } else {
            requester = Bukkit.getConsoleSender(); //Show to console
        }
        // Sent on the calling thread before the async task starts, so the requester sees it at
        // once.
        Msg.msg(requester, messages.getString("prefix") + messages.getString("version.checking"));

        //Running update checker asynchronously
        getServer().getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                try {
                    // The query string selects one project in the public file listing. Nothing
                    // else is sent with the request.
                    URL curseDataURL = new URL("https://api.curseforge.com/servermods/files?projectIds=65082");
                    BufferedReader in = new BufferedReader(new InputStreamReader(curseDataURL.openStream()));
                    // Only the first line of the response is read, so the whole JSON array is
                    // expected on a single line.
                    String curseDataString = in.readLine();
                    // Closed before parsing. An IOException from opening or reading the stream
                    // jumps to the unableToCheck reply.
                    in.close();

                    JSONParser jsonParser = new JSONParser();
                    // Starts empty so that a failed parse, a null line or a result that is not an
                    // array all fall through to the emptyArray reply below.
                    JSONArray jsonArray = new JSONArray();
                    try { //Grab full version
                        // The cast is inside the try, so a JSON object or value of any other kind
                        // is swallowed here just like a syntax error.
                        jsonArray = (JSONArray) jsonParser.parse(curseDataString);
                    } catch (Exception e1) {
                    }
                    //If jsonArray is empty, send message to player
                    if (jsonArray.isEmpty()) {
                        // Player and console messaging is handed back to the main thread through a
                        // sync task, not sent from this async thread.
                        getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                            @Override
                            public void run() {
                                Msg.msg(requester, messages.getString("prefix") + messages.getString("version.emptyArray"));
                            }
                        });
                        // Ends the async task, so no version list is shown when nothing was
                        // parsed.
                        return;
                    }
                    //Add last 5 files in array
                    final List<JSONObject> latestFiles = new ArrayList<>();
                    // Takes up to five elements counting back from the end of the array. An index
                    // below zero throws and is swallowed, so with size 3 the indices 2, 1 and 0
                    // are added and the last two attempts add nothing.
                    try {
                        latestFiles.add((JSONObject) jsonArray.get(jsonArray.size() - 1));
                    } catch (Exception e) {
                    }
                    try {
                        latestFiles.add((JSONObject) jsonArray.get(jsonArray.size() - 2));
                    } catch (Exception e) {
                    }
                    try {
                        latestFiles.add((JSONObject) jsonArray.get(jsonArray.size() - 3));
                    } catch (Exception e) {
                    }
                    try {
                        latestFiles.add((JSONObject) jsonArray.get(jsonArray.size() - 4));
                    } catch (Exception e) {
                    }
                    try {
                        latestFiles.add((JSONObject) jsonArray.get(jsonArray.size() - 5));
                    } catch (Exception e) {
                    }

                    //List got populated, message the user synchronously
                    getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                        // Runs on the main thread and reads latestFiles, which the async task
                        // finished filling before scheduling this.
                        @Override
                        public void run() {
                            //Message player with current version
                            Msg.msg(requester, messages.getString("prefix") + messages.getString("version.currentlyUsing").replace("{version}", CURRENT_VERSION));
                            //Sending header for interactive list of newest files
                            Msg.msg(requester, messages.getString("version.latestHeader"));
                            //Sending a list of latest files to the player
                            String releaseType;
                            // Numbers the lines from 1 in the order latestFiles was filled, that
                            // is, from the last array element backward.
                            int counter = 1;
                            for (JSONObject json : latestFiles) {
                                releaseType = "&aNormal";
                                // Any releaseType other than "release" (ignoring case) is labelled
                                // as a dev build.
                                if (!((String) json.get("releaseType")).equalsIgnoreCase("release")) {
                                    releaseType = "&cDevBuild";
                                }
                                // Fills {#}, {name}, {type} and {bukkit} from the file object.
                                // Colour codes are translated by Msg.f before the placeholders are
                                // replaced.
                                String logText = Msg.f(messages.getString("version.latestFormat")).replace("{#}", counter + "").replace("{name}", (String) json.get("name"))
                                        .replace("{type}", Msg.f(releaseType)).replace("{bukkit}", (String) json.get("gameVersion"));
                                // Players get a clickable line. A tellraw command run as the
                                // console opens the file's URL on click and shows the hover text.
                                // Double quotes in the texts are escaped with a backslash so they
                                // do not end the JSON strings.
                                if (requester instanceof Player) { //Send interactive message when it's a player
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + requester.getName()
                                            + " [{\"text\": \"" + logText.replace("\"", "\\\"") + "\","
                                            + "\"clickEvent\": {\"action\": \"open_url\",\"value\": \"" + json.get("fileUrl") + "\"},"
                                            + "\"hoverEvent\": {\"action\": \"show_text\",\"value\": "
                                            + "{\"text\": \"" + Msg.f(messages.getString("version.latestHoverText"))
                                            .replace("{name}", (String) json.get("name")).replace("\"", "\\\"") + "\"}"
                                            + "}}]");
                                } else { //Send plain text when it's console
                                    // The console cannot show click or hover events, so it gets
                                    // only the formatted text.
                                    requester.sendMessage(logText);
                                }
                                // Advances the {#} number only after the line has been sent.
                                counter++;
                            }
                        }
                    });
                } catch (IOException e) {
                    //Send message to player, async -> sync because api calls
                    Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                        @Override
                        public void run() {
                            // Covers network and read failures only. The message is sent from a
                            // sync task for the same reason as the other replies.
                            Msg.msg(requester, messages.getString("prefix") + messages.getString("version.unableToCheck"));
                        }
                    });
                }
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    //  JOIN, QUIT AND KICK MESSAGE COMMANDS
    //------------------------------------------------------------------------------------------------------------------
    private short joinQuitMessages(CommandSender sender, String[] args) {
        // With no arguments nothing is handled and the method falls through to return 0.
        if (args.length >= 1) {
            //SET JOIN MESSAGE
            if (args[0].equalsIgnoreCase("setJoinMessage") || args[0].equalsIgnoreCase("sjm")) {
                // Without the permission the sender gets noAccess and the subcommand still counts
                // as handled.
                if (sender.hasPermission("ipav.command.setJoinMessage")) {
                    if (args.length > 1) {
                        // Joins the remaining arguments with single spaces and no trailing space.
                        // Example: ["sjm", "&aHi", "{name}", "!"] gives "&aHi {name} !".
                        String combinedMessage = args[1];
                        if (args.length > 2) {
                            // Adds the separator after the first word only when more words follow,
                            // so a single word is stored as is.
                            combinedMessage += " ";
                        }
                        for (int i = 2; i < args.length; i++) {
                            combinedMessage += args[i];
                            // Skips the space after the last argument.
                            if (i + 1 != args.length) {
                                combinedMessage += " ";
                            }
                        }
                        // Overwrites the value in memory and saves it at once to messages.yml.
                        messages.set("commands.setJoinMessage.message", combinedMessage);
                        Uso.saveYaml(messages, "plugins/iPAddressViewer/messages.yml");

                        // Reads back what was just stored, prefixed with white, for the
                        // confirmation.
                        String messagePreview = "&f" + messages.getString("commands.setJoinMessage.message");
                        // The &f prefix is part of the compared text. The values "default" and
                        // "on" are previewed as the standard yellow join line instead of the
                        // literal word.
                        if (messagePreview.equalsIgnoreCase("&f" + "default") || messagePreview.equalsIgnoreCase("&f" + "on")) {
                            messagePreview = "&e{name} joined the game.";
                        }
                        // {name} inside both the confirmation and the preview is filled with the
                        // sender's own name, so the sender sees how the message will look.
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setJoinMessage.newMessageSet")
                                .replace("{message}", messagePreview).replace("{name}", sender.getName()));

                    } else { //Showing info when no message has been provided
                        // Shown when only the subcommand was given. The stored value is left
                        // unchanged.
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setJoinMessage.basic1"));
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setJoinMessage.basic2"));
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setJoinMessage.basic3"));
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setJoinMessage.basic4"));
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setJoinMessage.basic5"));

                        // Compared without the &f prefix here, since this preview is not prefixed.
                        String messagePreview = messages.getString("commands.setJoinMessage.message");
                        if (messagePreview.equalsIgnoreCase("default") || messagePreview.equalsIgnoreCase("on")) {
                            messagePreview = "&e{name} joined the game.";
                        }
                        // Ends the help with the stored message, or the standard line when it is
                        // "default" or "on".
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setJoinMessage.current").replace("{message}", messagePreview));
                    }
                } else {
                    Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.noAccess"));
                }
                // Returning 1 tells the caller this subcommand was handled, whatever the
                // permission or argument outcome.
                return 1;
            }

            //SET QUIT MESSAGE
            if (args[0].equalsIgnoreCase("setQuitMessage") || args[0].equalsIgnoreCase("sqm")) {
                if (sender.hasPermission("ipav.command.setQuitMessage")) {
                    if (args.length > 1) {
                        // Same joining as for the join message: single spaces, none at the end.
                        String combinedMessage = args[1];
                        if (args.length > 2) {
                            combinedMessage += " ";
                        }
                        for (int i = 2; i < args.length; i++) {
                            combinedMessage += args[i];
                            if (i + 1 != args.length) {
                                combinedMessage += " ";
                            }
                        }
                        // Stored under the quit-message key and saved to messages.yml at once.
                        messages.set("commands.setQuitMessage.message", combinedMessage);
                        Uso.saveYaml(messages, "plugins/iPAddressViewer/messages.yml");

                        // Players use their display name. Anything else, such as the console, has
                        // no display name and gets its plain name below.
                        String nickname = sender instanceof Player ? ((Player) sender).getDisplayName() : null;
                        if (nickname == null) {
                            nickname = sender.getName();
                        }

                        // The preview is prefixed with white. "default" or "on" is shown as the
                        // standard yellow leave line.
                        String messagePreview = "&f" + messages.getString("commands.setQuitMessage.message");
                        if (messagePreview.equalsIgnoreCase("&f" + "default") || messagePreview.equalsIgnoreCase("&f" + "on")) {
                            messagePreview = "&e{name} left the game.";
                        }
                        // Fills {message}, {name} and {nick}. {message} is replaced first, so
                        // placeholders inside the new message are filled as well.
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setQuitMessage.newMessageSet")
                                .replace("{message}", messagePreview).replace("{name}", sender.getName()).replace("{nick}", nickname));

                    } else { //Showing info when no message has been provided
                        // The quit help has six basic lines, one more than the join help.
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setQuitMessage.basic1"));
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setQuitMessage.basic2"));
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setQuitMessage.basic3"));
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setQuitMessage.basic4"));
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setQuitMessage.basic5"));
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setQuitMessage.basic6"));

                        // Unprefixed comparison, as in the join help.
                        String messagePreview = messages.getString("commands.setQuitMessage.message");
                        if (messagePreview.equalsIgnoreCase("default") || messagePreview.equalsIgnoreCase("on")) {
                            messagePreview = "&e{name} left the game.";
                        }
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setQuitMessage.current").replace("{message}", messagePreview));
                    }
                } else {
                    Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.noAccess"));
                }
                // Handled, whether or not the sender had the permission.
                return 1;
            }

            //SET KICK MESSAGE
            if (args[0].equalsIgnoreCase("setKickMessage") || args[0].equalsIgnoreCase("skm")) {
                if (sender.hasPermission("ipav.command.setKickMessage")) {
                    if (args.length > 1) {
                        // Same joining of the message words as the other two commands.
                        String combinedMessage = args[1];
                        if (args.length > 2) {
                            combinedMessage += " ";
                        }
                        for (int i = 2; i < args.length; i++) {
                            combinedMessage += args[i];
                            if (i + 1 != args.length) {
                                combinedMessage += " ";
                            }
                        }
                        // Stored under the kick-message key and saved to messages.yml straight
                        // away.
                        messages.set("commands.setKickMessage.message", combinedMessage);
                        Uso.saveYaml(messages, "plugins/iPAddressViewer/messages.yml");

                        // Nickname chosen the same way as for the quit message.
                        String nickname = sender instanceof Player ? ((Player) sender).getDisplayName() : null;
                        if (nickname == null) {
                            nickname = sender.getName();
                        }

                        // The preview reuses the standard leave line for "default" or "on".
                        String messagePreview = "&f" + messages.getString("commands.setKickMessage.message");
                        if (messagePreview.equalsIgnoreCase("&f" + "default") || messagePreview.equalsIgnoreCase("&f" + "on")) {
                            messagePreview = "&e{name} left the game.";
                        }
                        // Same placeholders as the quit confirmation.
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setKickMessage.newMessageSet")
                                .replace("{message}", messagePreview).replace("{name}", sender.getName()).replace("{nick}", nickname));

                    } else { //Showing info when no message has been provided
                        // Six help lines, followed by the current kick message.
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setKickMessage.basic1"));
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setKickMessage.basic2"));
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setKickMessage.basic3"));
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setKickMessage.basic4"));
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setKickMessage.basic5"));
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setKickMessage.basic6"));

                        // The current value is compared without a prefix before it is shown.
                        String messagePreview = messages.getString("commands.setKickMessage.message");
                        if (messagePreview.equalsIgnoreCase("default") || messagePreview.equalsIgnoreCase("on")) {
                            messagePreview = "&e{name} left the game.";
                        }
                        Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.setKickMessage.current").replace("{message}", messagePreview));
                    }
                } else {
                    Msg.msg(sender, messages.getString("prefix") + messages.getString("commands.noAccess"));
                }
                // Handled, whether or not the sender had the permission.
                return 1;
            }
        }
        // Reached when args is empty or the first argument names none of the three subcommands, so
        // the caller can try its other handlers.
        return 0;
    }

}
