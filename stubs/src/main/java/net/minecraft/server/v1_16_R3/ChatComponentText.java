// Stand-in for the server's plain chat text, version v1_16_R3.
package net.minecraft.server.v1_16_R3;

public class ChatComponentText implements IChatBaseComponent {

    private final String text;

    public ChatComponentText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
