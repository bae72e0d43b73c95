package net.torlenix.uso.iPAddressViewer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Msg {

	/**
	 * Turns every § into & first, so both code styles are read the same. Null input throws inside
	 * the try and comes back as the literal text "null".
	 */
	public static String format(String textToFormat) {
		try {
			textToFormat = textToFormat.replace("§", "&");
			// Text containing &\ drops its first &\ and returns with & codes left as typed,
			// untranslated.
			if (textToFormat.contains("&\\")) {
				textToFormat = textToFormat.replaceFirst("&\\\\", "");
				textToFormat = textToFormat.replace("§", "&");
				return textToFormat;
			}
			textToFormat = ChatColor.translateAlternateColorCodes('&', textToFormat);
			// &v and &_ are not colour codes, so the translation above leaves them for these
			// replacements.
			textToFormat = textToFormat.replace("&v", "\n");
			textToFormat = textToFormat.replace("&_", " ");
			return textToFormat;
		} catch (Exception e) {
			e.printStackTrace();
			return "null";
		}
	}

	public static String f(String textToFormat) {
		return format(textToFormat);
	}

	/**
	 * Splits on &v or §v before formatting, so each piece becomes its own lore entry rather than
	 * holding a newline. String.split drops trailing empty pieces.
	 */
	public static List<String> fLore(String textToFormat) {
		List<String> lore = new ArrayList<String>();
		for (String s : textToFormat.split("&v|§v")) {
			lore.add(f("&m&a&k&a&r" + s));
		}
		return lore;
	}

	public static List<String> fLore(String textToFormat, String customLinePrefix) {
		List<String> lore = new ArrayList<String>();
		for (String s : textToFormat.split("&v|§v")) {
			lore.add(f(customLinePrefix + s));
		}
		return lore;
	}

	public static void msg(CommandSender sender, String text) {
		sender.sendMessage(f(text));
	}

	public static void msg(Player player, String text) {
		player.sendMessage(f(text));
	}

	public static void msgC(String text) {
		Bukkit.getConsoleSender().sendMessage(f(text));
	}

	public static void broadcast(String text) {
		Bukkit.broadcastMessage(f(text));
	}

	public static void bc(String text) {
		Bukkit.broadcastMessage(f(text));
	}

	/**
	 * The console always gets the message. Players get it only if they hold the permission.
	 */
	public static void broadcast(String text, String permissionNode) {
		msgC(text);
		for (Player p : Bukkit.getOnlinePlayers()) {
			if (p.hasPermission(permissionNode)) {
				msg(p, text);
			}
		}
	}

	public static void bc(String text, String permissionNode) {
		msgC(text);
		for (Player p : Bukkit.getOnlinePlayers()) {
			if (p.hasPermission(permissionNode)) {
				msg(p, text);
			}
		}
	}

	/**
	 * A unit is taken out only when its format is non-empty, and what is left goes to the next
	 * enabled unit. 90061001 ms gives 1 d, 1 h, 1 m, 1 s, 1 ms. With dayFormat "", the same value
	 * gives 25 hours.
	 */
	public static String longToDuration(long duration, String dayFormat, String hourFormat, String minuteFormat, String secondFormat, String millisecondFormat, String noTime_Format) {
		// {takes a millisecond value and formats it into meaningful terms using the parameter String identifiers}
		// {dayFormat takes: {d} = days}
		// {hourFormat takes: {h} = hours}
		// {minuteFormat takes: {m} = minutes}
		// {secondFormat takes: {s} or {seconds} = seconds}
		// {millisecondFormat takes: {ms} or {milliseconds} = milliseconds}
		// {for nonexistent strings for any of these, just set = ""}

		long days = 0;
		long hours = 0;
		long minutes = 0;
		long seconds = 0;
		long milliseconds = 0;

		// {use duration}
		if (!dayFormat.equals("")) {
			days = duration / 86400000;
			duration -= 86400000 * days;
		}
		if (!hourFormat.equals("")) {
			hours = duration / 3600000;
			duration -= 3600000 * hours;
		}
		if (!minuteFormat.equals("")) {
			minutes = duration / 60000;
			duration -= 60000 * minutes;
		}
		if (!secondFormat.equals("")) {
			seconds = duration / 1000;
			duration -= 1000 * seconds;
		}
		if (!millisecondFormat.equals("")) {
			milliseconds = duration;
		}

		// {fill in the placeholders}
		if (days != 0) {
			dayFormat = dayFormat.replace("{d}", days + "");
		} else {
			dayFormat = "";
		}
		if (hours != 0) {
			hourFormat = hourFormat.replace("{h}", hours + "");
		} else {
			hourFormat = "";
		}
		if (minutes != 0) {
			minuteFormat = minuteFormat.replace("{m}", minutes + "");
		} else {
			minuteFormat = "";
		}
		if (seconds != 0 && secondFormat.contains("{s}")) {
			secondFormat = secondFormat.replace("{s}", seconds + "");
		} else if (secondFormat.contains("{s}")) {
			secondFormat = "";
		}
		if (seconds != 0 && secondFormat.contains("{seconds}")) {
			secondFormat = secondFormat.replace("{seconds}", seconds + "");
		} else if (secondFormat.contains("{seconds}")) {
			// A zero {seconds} prints "0." rather than being dropped.
			secondFormat = "0.";
		}
		if (milliseconds != 0) {
			String msString = "";
			if (milliseconds == 0) {
				msString += "0";
				return msString;
			}
			// {milliseconds} is padded to three digits, so 5 becomes "005". {ms} below stays
			// unpadded.
			if (milliseconds < 10) {
				msString += "00";
			} else if (milliseconds < 100) {
				msString += "0";
			}
			msString += milliseconds;
			millisecondFormat = millisecondFormat.replace("{milliseconds}", msString + "");
		} else {
			millisecondFormat = "";
		}
		if (milliseconds != 0) {
			millisecondFormat = millisecondFormat.replace("{ms}", milliseconds + "");
		} else {
			millisecondFormat = "";
		}

		// This runs before singular forms are applied. A duration of 0 with all formats set
		// returns noTime_Format.
		if (dayFormat.equals("") && hourFormat.equals("") && minuteFormat.equals("") && secondFormat.equals("") && millisecondFormat.equals("")) {
			return noTime_Format;
		}

		// {-s}
		if (days == 1) {
			dayFormat = dayFormat.replace("days", "day");
		}
		if (hours == 1) {
			hourFormat = hourFormat.replace("hours", "hour");
		}
		if (minutes == 1) {
			minuteFormat = minuteFormat.replace("minutes", "minute");
		}
		if (seconds == 1) {
			secondFormat = secondFormat.replace("seconds", "second");
		}
		if (milliseconds == 1) {
			millisecondFormat = millisecondFormat.replace("milliseconds", "millisecond");
		}
		// {hrs mins secs millisecs}
		if (hours == 1) {
			hourFormat = hourFormat.replace("hrs", "hr");
		}
		if (minutes == 1) {
			minuteFormat = minuteFormat.replace("mins", "min");
		}
		if (seconds == 1) {
			secondFormat = secondFormat.replace("secs", "sec");
		}
		if (milliseconds == 1) {
			millisecondFormat = millisecondFormat.replace("millisecs", "millisec");
		}

		// Parts are joined with no separator, so each format must carry its own spacing. The trim
		// removes the outer spaces.
		return new String(dayFormat + hourFormat + minuteFormat + secondFormat + millisecondFormat).trim();
	}

	public static String useS(int value) {
		// {this adds the plural "s" to nouns if val isn't singular}
		if (value == 1) {
			return "";
		} else {
			return "s";
		}
	}

	public static String useN(String text) {
		// Empty text gives "". Only the first character is checked.
		text = text.toLowerCase();
		if ( // {this adds the 'n' to words that start with a vowel, as in "an entity"}
		(text.length() > 0) && (text.charAt(0) == 'a' || text.charAt(0) == 'e' || text.charAt(0) == 'i' || text.charAt(0) == 'o' || text.charAt(0) == 'u'))
			return "n";
		return "";
	}

	public static String insertPlus(int value) {
		// {if the value is zero or positive, the plus is put in front of it}
		if (value >= 0)
			return "+" + value;
		return value + "";
	}

	public static String minimumDigits(int value, int digits) {
		// {HP: 005/030} Direct result:
		// minimumDigits(5, 3) = 005
		// minimumDigits(30, 3) = 030
		if (value < 0)
			digits--;
		String returnVal = "";
		String currentVal = value + "";
		if (value < 0) {
			currentVal = currentVal.substring(1);
			returnVal += "-";
		}
		for (int i = 0; i < (digits - currentVal.length()); i++) {
			returnVal += "0";
		}
		returnVal += currentVal;
		return returnVal;
	}

	public static String compileArgs(String[] args) {
		// {gives a String with every element of 'args' in the array}
		String compilation = "";
		for (String arg : args) {
			compilation += arg + " ";
		}
		return compilation.trim();
	}

	public static String compileArgs(String[] args, int startingIndex) {
		// {gives a String with every element of 'args' in the array
		//	starting at the given "startingIndex"}
		String compilation = "";
		// A negative start is treated as 0. An end past the array is limited to its length.
		if (startingIndex < 0)
			startingIndex = 0;
		for (int i = startingIndex; i < args.length; i++) {
			compilation += args[i] + " ";
		}
		return compilation.trim();
	}

	public static String compileArgs(String[] args, int startingIndex, int endingIndex) {
		// {gives a String with every element of 'args' in the array
		//	starting at the given "startingIndex" and ending at (not including)
		//	the given "endingIndex".
		//	i.e. compileArgs({"buy", "sword", "4", "someone"}, 1, 3) results in
		//	"sword 4"}
		String compilation = "";
		if (startingIndex < 0)
			startingIndex = 0;
		for (int i = startingIndex; i < endingIndex && i < args.length; i++) {
			compilation += args[i] + " ";
		}
		return compilation.trim();
	}

	public static void tellraw(Player player, String prefix, String highlightText, String hoverText, String suffix) {
		tellraw(player.getName(), prefix, highlightText, hoverText, suffix);
	}

	public static void tellraw(String playerName, String prefix, String highlightText, String hoverText, String suffix) {
		// {shows a piece of hover text in the middle of a line of text}
		prefix = f(prefix).replace("\\", "\\\\").replace("\"", "\\\"");
		highlightText = f(highlightText).replace("\\", "\\\\").replace("\"", "\\\"");
		hoverText = f(hoverText).replace("\\", "\\\\").replace("\"", "\\\"");
		suffix = f(suffix).replace("\\", "\\\\").replace("\"", "\\\"");
		// Sent as a console command, so it runs with console permissions.
		Bukkit.dispatchCommand(
				Bukkit.getConsoleSender(),
				"tellraw " + playerName + " [{\"text\": \"" + prefix + "\",\"hoverEvent\": {\"action\": \"none\"}},{\"text\": \"" + highlightText
						+ "\",\"hoverEvent\": {\"action\": \"show_text\",\"value\": \"" + hoverText + "\"}},{\"text\": \"" + suffix
						+ "\",\"hoverEvent\": {\"action\": \"none\"}}]");
	}

	public static void multiHoverTellraw(Player player, String prefix, List<String[]> highlightHoverArrayList, String suffix) {
		multiHoverTellraw(player.getName(), prefix, highlightHoverArrayList, suffix);
	}

	public static void multiHoverTellraw(String playerName, String prefix, List<String[]> highlightHoverArrayList, String suffix) {
		// {shows multiple pieces of hover text in the middle of a line of text}
		prefix = f(prefix).replace("\\", "\\\\").replace("\"", "\\\"");
		suffix = f(suffix).replace("\\", "\\\\").replace("\"", "\\\"");
		String tellrawSectionCompilation = "";
		// Each array needs at least two elements. Both are overwritten in the caller's list with
		// formatted, escaped text.
		for (String[] hh : highlightHoverArrayList) {
			hh[0] = f(hh[0]).replace("\\", "\\\\").replace("\"", "\\\"");
			hh[1] = f(hh[1]).replace("\\", "\\\\").replace("\"", "\\\"");
			tellrawSectionCompilation += "{\"text\": \"" + hh[0] + "\",\"hoverEvent\": {\"action\": \"show_text\",\"value\": \"" + hh[1] + "\"}},";
		}
		// The trailing comma from the loop is followed by the suffix element, so the JSON array
		// stays well formed.
		Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "tellraw " + playerName + " [{\"text\": \"" + prefix + "\",\"hoverEvent\": {\"action\": \"none\"}}," + tellrawSectionCompilation + "{\"text\": \"" + suffix
				+ "\",\"hoverEvent\": {\"action\": \"none\"}}]");
	}

}
