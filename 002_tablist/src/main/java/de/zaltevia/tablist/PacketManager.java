package de.zaltevia.tablist;

import java.lang.reflect.Field;

public class PacketManager {

    private final Class<?> clazz;
    private final Field prefix;
    private final Field suffix;
    private final Field position;
    private final Field players;
    private final Field value;
    private final Field enumChatColor;

    /**
     * Looks up each packet field by the name PacketList gives for this server version. A name that
     * does not exist leaves that field null.
     */
    public PacketManager(Class<?> clazz, String version){
        this.clazz = clazz;
        PacketList packetList = PacketList.getPacket(version);
        this.prefix = getField(packetList.getPrefix());
        this.suffix = getField(packetList.getSuffix());
        this.position = getField(packetList.getPosition());
        this.players = getField(packetList.getPlayers());
        this.value = getField(packetList.getValue());
        // An empty colour-field name means no colour field is looked up, and getEnumChatColor
        // returns null.
        if(!packetList.getEnumChatColor().equals("")){
            this.enumChatColor = getField(packetList.getEnumChatColor());
        }else{
            this.enumChatColor = null;
        }
    }

    /**
     * Returns null and prints the trace when the class has no such declared field.
     */
    private Field getField(String path){
        try{
            Field field = clazz.getDeclaredField(path);
            field.setAccessible(true);
            return field;
        }catch (NoSuchFieldException e){
            e.printStackTrace();
        }
        return null;
    }

    public Field getPrefix() {
        return prefix;
    }

    public Field getSuffix() {
        return suffix;
    }

    public Field getPosition() {
        return position;
    }

    public Field getPlayers() {
        return players;
    }

    public Field getValue() {
        return value;
    }

    public Field getEnumChatColor() {
        return enumChatColor;
    }
}
