// Stand-in for the Bukkit server API (not the real server): chat colours as section-sign codes.
package org.bukkit;

public enum ChatColor {
    AQUA('b'), GRAY('7'), GREEN('a'), RED('c'), GOLD('6'), YELLOW('e'), WHITE('f');

    private static final char CODE = '\u00A7';
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    public static String stripColor(String text) {
        // Strips the section sign with any character after it, whereas Bukkit strips only valid
        // codes.
        return text == null ? null : text.replaceAll(CODE + ".", "");
    }

    @Override
    public String toString() {
        return new String(new char[] {CODE, code});
    }
}
