// Stand-in for the Bukkit API's ChatColor: the colour and format codes of chat text.
package org.bukkit;

public enum ChatColor {

    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f'), MAGIC('k'), BOLD('l'), STRIKETHROUGH('m'),
    UNDERLINE('n'), ITALIC('o'), RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /**
     * The colour of the code's first character, or null when it is none or the code is empty.
     */
    public static ChatColor getByChar(String code) {
        for (ChatColor color : values()) {
            if (!code.isEmpty() && color.code == code.charAt(0)) {
                return color;
            }
        }
        return null;
    }

    /**
     * Turns each altColorChar that a known code follows into the colour character.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && getByChar(String.valueOf(chars[i + 1])) != null) {
                chars[i] = '\u00A7';
            }
        }
        return new String(chars);
    }
}
