// Stand-in for the server's connection to a player, version v1_16_R3: it keeps and prints each
// packet that the player receives.
package net.minecraft.server.v1_16_R3;

import java.util.ArrayList;
import java.util.List;

public class PlayerConnection {

    public final List<Packet> packets = new ArrayList<>();
    private final String name;

    public PlayerConnection(String name) {
        this.name = name;
    }

    public void sendPacket(Packet packet) {
        packets.add(packet);
        System.out.println("to " + name + ": " + packet);
    }
}
