// Stand-in for the server's chat text type, version v1_16_R3; toString gives the text.
package net.minecraft.server.v1_16_R3;

public interface IChatBaseComponent {
}
