// Stand-in for the server's chat colours and formats, version v1_16_R3.
package net.minecraft.server.v1_16_R3;

public enum EnumChatFormat {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE,
    GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE, OBFUSCATED, BOLD, STRIKETHROUGH, UNDERLINE,
    ITALIC, RESET
}
