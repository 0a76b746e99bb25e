/*
 * Maps each supported server version prefix to the declared field names read by PacketManager
 * through reflection, in the order prefix, suffix, position, players, value and chat colour.
 */
package de.zaltevia.tablist;

public enum PacketList {

    /**
     * An empty last name marks versions with no chat colour field; PacketManager then leaves that
     * field null.
     */
    v1_8("c", "d", "a", "g", "h", ""),
    v1_9("c", "d", "a", "h", "i", ""),
    v1_10("c", "d", "a", "h", "i", ""),
    v1_11("c", "d", "a", "h", "i", ""),
    v1_12("c", "d", "a", "h", "i", "g"),
    v1_13("c", "d", "a", "h", "i", "g"),
    v1_14("c", "d", "a", "h", "i", "g"),
    v1_15("c", "d", "a", "h", "i", "g"),
    v1_16("c", "d", "a", "h", "i", "g");

    private final String prefix;
    private final String suffix;
    private final String position;
    private final String players;
    private final String value;
    private final String enumChatColor;

    PacketList(String prefix, String suffix, String position, String players, String value, String enumChatColor) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.position = position;
        this.players = players;
        this.value = value;
        this.enumChatColor = enumChatColor;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getPosition() {
        return position;
    }

    public String getPlayers() {
        return players;
    }

    public String getValue() {
        return value;
    }

    public String getEnumChatColor() {
        return enumChatColor;
    }

    /**
     * Returns the first constant whose name occurs inside the given text, so "v1_16_R3" resolves
     * to v1_16; an unmatched version gives null.
     */
    public static PacketList getPacket(String contains) {
        for(PacketList packetList : values())
            if(contains.contains(packetList.name()))
                return packetList;
        return null;
    }
}
