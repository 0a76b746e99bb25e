// Stand-in for the server's online player, version v1_16_R3: it holds no permissions, and keeps
// and prints each message that it receives.
package org.bukkit.craftbukkit.v1_16_R3.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.v1_16_R3.EntityPlayer;

import org.bukkit.entity.Player;

public class CraftPlayer implements Player {

    public final List<String> messages = new ArrayList<>();
    private final String name;
    private final EntityPlayer handle;

    public CraftPlayer(String name) {
        this.name = name;
        handle = new EntityPlayer(name);
    }

    /**
     * The UUID that an offline-mode server gives the name.
     */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public EntityPlayer getHandle() {
        return handle;
    }

    @Override
    public UUID getUniqueId() {
        return offlineId(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("to " + name + ": " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }
}
