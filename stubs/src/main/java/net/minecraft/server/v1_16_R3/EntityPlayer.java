// Stand-in for the server's player entity, version v1_16_R3.
package net.minecraft.server.v1_16_R3;

public class EntityPlayer {

    public final PlayerConnection playerConnection;

    public EntityPlayer(String name) {
        playerConnection = new PlayerConnection(name);
    }
}
