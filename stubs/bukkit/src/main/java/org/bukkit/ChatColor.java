// Bukkit API stand-in.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    AQUA('b'), RED('c'), GREEN('a');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    /** Turns the given char before a colour or format code into the section sign. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return Pattern.compile("(?i)" + Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-or])").matcher(text)
                .replaceAll(match -> "\u00a7" + match.group(1).toLowerCase());
    }
}
