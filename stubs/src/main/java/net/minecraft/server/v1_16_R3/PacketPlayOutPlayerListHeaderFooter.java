// Stand-in for the server's tab list header and footer packet, version v1_16_R3.
package net.minecraft.server.v1_16_R3;

public class PacketPlayOutPlayerListHeaderFooter implements Packet {

    public IChatBaseComponent header;
    public IChatBaseComponent footer;

    @Override
    public String toString() {
        return "header '" + header + "' footer '" + footer + "'";
    }
}
