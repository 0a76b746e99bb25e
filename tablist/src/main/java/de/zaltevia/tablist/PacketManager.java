/*
 * Resolves the field names listed in PacketList for one server version into Field objects of the
 * given class and hands them out through getters. All lookups happen once in the constructor.
 */
package de.zaltevia.tablist;

import java.lang.reflect.Field;

public class PacketManager {

    private final Class<?> clazz;
    private final Field prefix, suffix, position, players, value, enumChatColor;

    public PacketManager(Class<?> clazz, String version) {
        this.clazz = clazz;
        PacketList packetList = PacketList.getPacket(version);
        prefix = getField(packetList.getPrefix());
        suffix = getField(packetList.getSuffix());
        position = getField(packetList.getPosition());
        players = getField(packetList.getPlayers());
        value = getField(packetList.getValue());
        // Skipped for versions whose table entry is empty, leaving enumChatColor null.
        if(!packetList.getEnumChatColor().equals(""))
            enumChatColor = getField(packetList.getEnumChatColor());
        else
            enumChatColor = null;
    }

    /**
     * Looks up a field declared directly on clazz, not inherited, and makes it accessible so
     * private values can be read and set; a missing name prints the trace and yields null.
     */
    private Field getField(String path) {
        Field field = null;
        try {
            field = clazz.getDeclaredField(path);
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return field;
    }

    public Class<?> getClazz() {
        return clazz;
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
