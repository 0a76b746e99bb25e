/*
 * Handles a rank-change command that moves an online player into another LuckPerms group and
 * refreshes their tab-list placement. After checks on permission, argument count, online player
 * and existing group, it takes the player out of the tab group the manager lists for their UUID.
 * It then swaps the user's inheritance node from the current primary group to the requested one,
 * saves the user and group, and adds the player back to the tab manager. A failed check sends the
 * matching configured message instead.
 */
package de.zaltevia.tablist.commands;

import de.zaltevia.tablist.TabGroup;
import de.zaltevia.tablist.TabManager;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetrankCommand implements CommandExecutor {

    private final TabManager tabManager;

    public SetrankCommand(TabManager tabManager) {
        this.tabManager = tabManager;
    }

    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String s, String[] args) {
        if (commandSender.hasPermission("tablist.setrank")) {
            if (args.length == 2) {
                Player target = Bukkit.getPlayer(args[0]);

                if (target != null) {
                    Group group = LuckPermsProvider.get().getGroupManager().getGroup(args[1]);

                    if (group != null) {
                        // The manager's player map is keyed by the UUID as a string, so the lookup
                        // uses toString rather than the UUID object.
                        TabGroup targetGroup = this.tabManager.getPlayers().get(target.getUniqueId().toString());
                        // The player leaves their current tab group before the rank changes, and
                        // is re-added through the manager only after the new group is saved.
                        targetGroup.getPlayers().remove(target);

                        User user = LuckPermsProvider.get().getUserManager().getUser(target.getUniqueId());

                        // Both group names are lowercased, so typing "VIP" removes the node for
                        // the old primary group and adds and sets "vip". The reply still shows
                        // "VIP" as typed.
                        InheritanceNode old = InheritanceNode.builder(user.getPrimaryGroup().toLowerCase()).build();
                        InheritanceNode newNode = InheritanceNode.builder(args[1].toLowerCase()).build();

                        user.data().remove(old);
                        user.data().add(newNode);
                        user.setPrimaryGroup(args[1].toLowerCase());

                        LuckPermsProvider.get().getUserManager().saveUser(user);
                        LuckPermsProvider.get().getGroupManager().saveGroup(group);

                        this.tabManager.add(target);
                        commandSender.sendMessage(this.tabManager.getMessage("setrank-set").replace("%player%", target.getName()).replace("%group%", args[1]));
                    } else {
                        commandSender.sendMessage(this.tabManager.getMessage("setrank-noGroup"));
                    }
                } else {
                    commandSender.sendMessage(this.tabManager.getMessage("setrank-noPlayer"));
                }
            } else {
                commandSender.sendMessage(this.tabManager.getMessage("setrank-usage"));
            }
        } else {
            commandSender.sendMessage(this.tabManager.getMessage("noPermission"));
        }

        // Always true, so Bukkit never prints a plugin.yml usage string. Every outcome is answered
        // by a message above.
        return true;
    }

}
