// Stand-in for the server's team packet, version v1_16_R3, with the fields that PacketList.v1_16
// names: a team name, c prefix, d suffix, g colour, h players, i mode (0 creates, 1 removes).
package net.minecraft.server.v1_16_R3;

import java.util.ArrayList;
import java.util.Collection;

public class PacketPlayOutScoreboardTeam implements Packet {

    private String a;
    private IChatBaseComponent c;
    private IChatBaseComponent d;
    private EnumChatFormat g;
    private Collection<String> h = new ArrayList<>();
    private int i;

    @Override
    public String toString() {
        return "team " + a + " mode " + i + " prefix '" + c + "' suffix '" + d + "' colour " + g + " players " + h;
    }
}
