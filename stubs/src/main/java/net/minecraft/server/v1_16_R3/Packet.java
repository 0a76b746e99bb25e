// Stand-in for the server's packet type, version v1_16_R3.
package net.minecraft.server.v1_16_R3;

public interface Packet {
}
