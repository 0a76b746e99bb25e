/*
 * Holds the tab display settings for one LuckPerms group name together with the online players
 * currently shown under it.
 */
package de.zaltevia.tablist;

import java.util.ArrayList;
import java.util.List;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;

import org.bukkit.entity.Player;

public class TabGroup {

    private final Group group;
    private final String name;
    private final String prefix;
    private final String suffix;
    private final int position;
    private final List<Player> players;

    public TabGroup(String name, String prefix, String suffix, int position) {
        // Looked up by name once at construction; LuckPerms returns null when no such group is
        // loaded.
        group = LuckPermsProvider.get().getGroupManager().getGroup(name);
        this.name = name;
        this.prefix = prefix;
        this.suffix = suffix;
        this.position = position;
        players = new ArrayList<>();
    }

    public Group getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Returns the live list, not a copy, so callers such as SetrankCommand add and remove players
     * directly.
     */
    public List<Player> getPlayers() {
        return players;
    }
}
