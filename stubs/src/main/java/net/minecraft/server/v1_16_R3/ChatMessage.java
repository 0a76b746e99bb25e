// Stand-in for the server's translatable chat text, version v1_16_R3: the key is a format pattern
// for its arguments, so "%%" shows as "%".
package net.minecraft.server.v1_16_R3;

public class ChatMessage implements IChatBaseComponent {

    private final String key;
    private final Object[] args;

    public ChatMessage(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    @Override
    public String toString() {
        return String.format(key, args);
    }
}
