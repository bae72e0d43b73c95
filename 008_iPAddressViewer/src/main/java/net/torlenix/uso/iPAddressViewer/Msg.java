package net.torlenix.uso.iPAddressViewer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Class that includes various methods to format strings and send them to players
 */

public class Msg {

    /**
     * Coloring method that formats all color codes & macros in a String
     * @param textToFormat String to format
     * @return Formatted String
     */
    static String format(String textToFormat) {
        try {
            // Section signs are turned into '&' first, so both code styles are handled the same
            // way below.
            textToFormat = textToFormat.replace('\u00a7', '&');
            // Text containing "&\" loses its first "&\" and is returned without any color
            // translation.
            if (textToFormat.contains("&\\")) {
                textToFormat = textToFormat.replaceFirst("&\\\\", "");
                textToFormat = textToFormat.replace('\u00a7', '&');
                return textToFormat;
            }
            // Only valid color codes are translated, so "&v" and "&_" survive this step and are
            // expanded just after it.
            textToFormat = ChatColor.translateAlternateColorCodes('&', textToFormat);
            textToFormat = textToFormat.replace("&v", "\n");
            textToFormat = textToFormat.replace("&_", " ");
            return textToFormat;
        } catch (Exception  e) {
            e.printStackTrace();
            // Any failure, such as a null input, yields the literal text "null" rather than
            // throwing.
            return "null";
        }
    }

    /**
     * Alternate quick-access version of Msg.format
     * @param textToFormat String to format
     * @return Formatted String
     */
    static String f(String textToFormat) {
        return Msg.format(textToFormat);
    }

    /**
     * Creates a List of Item Lore lines by splitting a String into separate lines using the separator "&v"
     * Automatically formats Item Lore lines
     * @param textToFormat String to format and split into separate Lore lines
     * @return List of Item Lore lines
     */
    static List<String> fLore(String textToFormat) {
        List<String> lore = new ArrayList<String>();
        // Splits on both "&v" and its section-sign form before formatting, because format() would
        // otherwise turn "&v" into a newline inside one line.
        for (String s : textToFormat.split("&v|\u00a7v")) {
            lore.add(f("&m&a&k&a&r" + s));
        }
        return lore;
    }

    /**
     * Creates a List of Item Lore lines by splitting a String into separate lines using the separator "&v"
     * Automatically formats Item Lore lines
     * @param textToFormat String to format and split into separate Lore lines
     * @param customLinePrefix Part of String to prepend to each line
     * @return List of Item Lore lines
     */
    static List<String> fLore(String textToFormat, String customLinePrefix) {
        List<String> lore = new ArrayList<String>();
        for (String s : textToFormat.split("&v|\u00a7v")) {
            lore.add(f(customLinePrefix + s));
        }
        return lore;
    }

    /**
     * Sends a formatted message from console or another plugin to a CommandSender
     * @param sender CommandSender (console) to send message to
     * @param text Unformatted String to send
     */
    static void msg(CommandSender sender, String text) {
        sender.sendMessage(f(text));
    }

    /**
     * Sends a formatted message from console or another plugin to a Player
     * @param player Player to send the message to
     * @param text Unformatted String to send
     */
    static void msg(Player player, String text) {
        player.sendMessage(f(text));
    }

    /**
     * Sends a formatted message to console
     * @param text Unformatted String to send
     */
    static void msgC(String text) {
        Bukkit.getConsoleSender().sendMessage(f(text));
    }

    /**
     * Broadcasts a formatted message to the server
     * @param text Unformatted String to broadcast
     */
    static void broadcast(String text) {
        Bukkit.broadcastMessage(f(text));
    }

    /**
     * Broadcasts a formatted message to the server
     * @param text Unformatted String to broadcast
     */
    static void bc(String text) {
        Bukkit.broadcastMessage(f(text));
    }

    /**
     * Sends a formatted message to console and to online players with the specified permission
     * @param text Unformatted String to broadcast
     */
    static void broadcast(String text, String permissionNode) {
        // The console always gets the message. Players get it only if they hold permissionNode.
        msgC(text);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission(permissionNode))
                msg(p, text);
        }
    }

    /**
     * Sends a formatted message to console and to online players with the specified permission
     * @param text Unformatted String to broadcast
     */
    static void bc(String text, String permissionNode) {
        msgC(text);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission(permissionNode))
                msg(p, text);
        }
    }

    /**
     * Translates a length of milliseconds into a formatted time String
     * Can include days, hours, minutes, seconds, and milliseconds
     * @param duration Milliseconds duration to translate into a String
     * @param dayFormat Prefix/Suffix format for days. Use "{d}" macro to include the number of days. Use empty String to exclude days
     * @param hourFormat Prefix/Suffix format for hours. Use "{h}" macro to include the number of hours. Use empty String to exclude hours
     * @param minuteFormat Prefix/Suffix format for minutes. Use "{m}" macro to include the number of minutes. Use empty String to exclude minutes
     * @param secondFormat Prefix/Suffix format for seconds. Use "{seconds}" to include the a decimal number of seconds. Use "{s}" macro to include the seconds without decimal points. Use empty String to exclude seconds
     * @param millisecondFormat Prefix/Suffix format for milliseconds. Use "{ms}" macro to include the milliseconds. Use "{milliseconds}" macro to include the milliseconds with leading zeroes. Use empty String to exclude milliseconds
     * @param noTime_Format Format to return if the duration was less than a millisecond (to avoid a returning String.empty)
     * @return Formatted time String
     */
    static String longToDuration(long duration, String dayFormat, String hourFormat, String minuteFormat, String secondFormat, String millisecondFormat, String noTime_Format) {
        long days = 0;
        long hours = 0;
        long minutes = 0;
        long seconds = 0;
        long milliseconds = 0;
        // A unit whose format is empty is not extracted, so its time rolls into the next smaller
        // unit. For example, 90061001 ms gives 1d 1h 1m 1s 1ms with all formats set, but 25 hours
        // if dayFormat is empty.
        if (!dayFormat.equals("")) {
            days = duration / 86400000;
            duration -= days * 86400000;
        }
        if (!hourFormat.equals("")) {
            hours = duration / 3600000;
            duration -= hours * 3600000;
        }
        if (!minuteFormat.equals("")) {
            minutes = duration / 60000;
            duration -= minutes * 60000;
        }
        if (!secondFormat.equals("")) {
            seconds = duration / 1000;
            duration -= seconds * 1000;
        }
        if (!millisecondFormat.equals("")) {
            milliseconds = duration;
        }

        // A unit with a zero amount is dropped entirely, format text included.
        if (days != 0)
            dayFormat = dayFormat.replace("{d}", days + "");
        else
            dayFormat = "";
        if (hours != 0)
            hourFormat = hourFormat.replace("{h}", hours + "");
        else
            hourFormat = "";
        if (minutes != 0)
            minuteFormat = minuteFormat.replace("{m}", minutes + "");
        else
            minuteFormat = "";
        if (seconds != 0 && secondFormat.contains("{s}"))
            secondFormat = secondFormat.replace("{s}", seconds + "");
        else if (secondFormat.contains("{s}"))
            secondFormat = "";
        if (seconds != 0 && secondFormat.contains("{seconds}"))
            secondFormat = secondFormat.replace("{seconds}", seconds + "");
        else if (secondFormat.contains("{seconds}"))
            secondFormat = "0.";
        if (milliseconds != 0) {
            String msString = "";
            if (milliseconds == 0)
                msString += "0";
            else if (milliseconds < 10)
                msString += "00";
            else if (milliseconds < 100)
                msString += "0";
            msString += milliseconds;
            millisecondFormat = millisecondFormat.replace("{milliseconds}", msString + "");
        } else {
            millisecondFormat = "";
        }
        if (milliseconds != 0)
            millisecondFormat = millisecondFormat.replace("{ms}", milliseconds + "");
        else
            millisecondFormat = "";

        // Check if time was <1ms
        if (dayFormat.equals("") && hourFormat.equals("") && minuteFormat.equals("") && secondFormat.equals("") && millisecondFormat.equals(""))
            return noTime_Format;

        // Plural words are made singular only when the amount is exactly 1.
        if (days == 1)
            dayFormat = dayFormat.replace("days", "day");
        if (hours == 1)
            hourFormat = hourFormat.replace("hours", "hour");
        if (minutes == 1)
            minuteFormat = minuteFormat.replace("minutes", "minute");
        if (seconds == 1)
            secondFormat = secondFormat.replace("seconds", "second");
        if (milliseconds == 1)
            millisecondFormat = millisecondFormat.replace("milliseconds", "millisecond");
        if (hours == 1)
            hourFormat = hourFormat.replace("hrs", "hr");
        if (minutes == 1)
            minuteFormat = minuteFormat.replace("mins", "min");
        if (seconds == 1)
            secondFormat = secondFormat.replace("secs", "sec");
        if (milliseconds == 1)
            millisecondFormat = millisecondFormat.replace("millisecs", "millisec");

        // Units are joined in a fixed order from largest to smallest. trim() removes padding left
        // by dropped units.
        return new String(dayFormat + hourFormat + minuteFormat + secondFormat + millisecondFormat).trim();
    }

    /**
     * If a value is 1, it returns an empty String. Else it returns an 's'
     * Use this for formatting times as String outputs (hour vs hours)
     * @param value Single value or amount to check if 1 or multiple
     * @return 's' char or an empty String
     */
    static String useS(int value) {
        if (value == 1)
            return "";
        return "s";
    }

    /**
     * Returns an 'n' char if the first character of the input String is an 'A', 'E', 'I', 'O', or 'U'. Else it returns an empty String ("")
     * @param text String to check the first letter of
     * @return 'n' char or empty String
     */
    static String useN(String text) {
        // An empty string returns "". Only the first character is checked, case-insensitively.
        text = text.toLowerCase();
        if (text.length() > 0) {
            if (text.charAt(0) == 'a' || text.charAt(0) == 'e' || text.charAt(0) == 'i' || text.charAt(0) == 'o' || text.charAt(0) == 'u')
                return "n";
        }
        return "";
    }

    /**
     * Returns a value with a plus sign added to the beginning for if the input is positive
     * @param value Int to prepend the plus sign to
     * @return Int with plus sign prepended
     */
    static String insertPlus(int value) {
        // Zero counts as positive, so 0 becomes "+0".
        if (value >= 0)
            return "+" + value;
        return value + "";
    }

    /**
     * Returns a String that has added or more leading zeroes as needed to match the input length
     * @param value Number to add leading zeroes to (if need be)
     * @param digits Minimum amount of number length required (double for 2, triple for 3, quad for 4, etc)
     * @return String with minimum digits as desired
     */
    static String minimumDigits(int value, int digits) {
        // The minus sign counts toward the width. For example, value -5 with digits 3 gives "-05".
        if (value < 0)
            digits--;
        String returnVal = "";
        String currentVal = value + "";
        if (value < 0) {
            currentVal = currentVal.substring(1);
            returnVal += "-";
        }
        // Values already at least as long as digits are returned unpadded.
        for (int i = 0; i < digits - currentVal.length(); i++) {
            returnVal += "0";
        }
        return returnVal + currentVal;
    }

    /**
     * Compiles String array into a String to easily use in place of args
     * @param args String array to compile into a String
     * @return Compiled arg String
     */
    static String compileArgs(String[] args) {
        // Joins with single spaces and trims the trailing one. An empty array gives "".
        String compilation = "";
        for (String arg : args) {
            compilation += arg + " ";
        }
        return compilation.trim();
    }

    /**
     * Compiles String array into a String to easily use in place of args
     * Starts at startingIndex
     * @param args String array to compile into a String
     * @param startingIndex Int starting index to start array compilation from
     * @return Compiled arg String
     */
    static String compileArgs(String[] args, int startingIndex) {
        String compilation = "";
        // A negative start is clamped to 0.
        if (startingIndex < 0)
            startingIndex = 0;
        for (int i = startingIndex; i < args.length; i++) {
            compilation += args[i] + " ";
        }
        return compilation.trim();
    }

    /**
     * Compiles String array into a String to easily use in place of args
     * Compiles between using the start index (inclusive) and end index (exclusive)
     * @param args String array to compile into a String
     * @param startingIndex Int starting index to start array compilation from
     * @param endingIndex Int index to end at (exclusive)
     * @return Compiled arg String
     */
    static String compileArgs(String[] args, int startingIndex, int endingIndex) {
        String compilation = "";
        if (startingIndex < 0)
            startingIndex = 0;
        // An endingIndex past the array end stops at args.length.
        for (int i = startingIndex; i < endingIndex; i++) {
            if (i < args.length)
                compilation += args[i] + " ";
            else
                break;
        }
        return compilation.trim();
    }

    /**
     * Sends a formatted message in a tellraw command with a highlighted section of text that will have a custom hoverover tooltip
     * There are 3 sections again in the text: prefix, highlight text, and suffix
     * @param player Player to send tellraw message to
     * @param prefix Left "normal" half of message
     * @param highlightText Center section of message. This text will be highlighted
     * @param hoverText Tooltip to be shown when hovering over highlightText
     * @param suffix Right "normal" half of message
     */
    static void tellraw(Player player, String prefix, String highlightText, String hoverText, String suffix) {
        prefix = f(prefix).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        highlightText = f(highlightText).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        hoverText = f(hoverText).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        suffix = f(suffix).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        // Sent as a console-dispatched tellraw command. Only the middle section carries a
        // show_text hover; the other two use action "none". Backslashes, quotes and the newline
        // that format makes of "&v" are escaped above so each part stays one JSON string.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + player.getName() + " [{\"text\": \"" + prefix + "\",\"hoverEvent\": {\"action\": \"none\"}},{\"text\": \"" + highlightText + "\",\"hoverEvent\": {\"action\": \"show_text\",\"value\": \"" + hoverText + "\"}},{\"text\": \"" + suffix + "\",\"hoverEvent\": {\"action\": \"none\"}}]");
    }

    /**
     * Sends a formatted message in a tellraw command with a highlighted section of text that will have a custom hoverover tooltip
     * There are 3 sections again in the text: prefix, highlight text, and suffix
     * @param playerName Name of the player to send tellraw message to
     * @param prefix Left "normal" half of message
     * @param highlightText Center section of message. This text will be highlighted
     * @param hoverText Tooltip to be shown when hovering over highlightText
     * @param suffix Right "normal" half of message
     */
    static void tellraw(String playerName, String prefix, String highlightText, String hoverText, String suffix) {
        prefix = f(prefix).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        highlightText = f(highlightText).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        hoverText = f(hoverText).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        suffix = f(suffix).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + playerName + " [{\"text\": \"" + prefix + "\",\"hoverEvent\": {\"action\": \"none\"}},{\"text\": \"" + highlightText + "\",\"hoverEvent\": {\"action\": \"show_text\",\"value\": \"" + hoverText + "\"}},{\"text\": \"" + suffix + "\",\"hoverEvent\": {\"action\": \"none\"}}]");
    }
}
