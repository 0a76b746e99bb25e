/*
 * Handles /setrank <player> <group>: for an online player and an existing LuckPerms group it swaps
 * the player's primary-group inheritance node for the new group, saves the change and re-registers
 * the player with TabManager so the tablist shows the new group. Each failed check replies with a
 * configured message instead.
 */
package de.zaltevia.tablist;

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

    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {
        if(commandSender.hasPermission("tablist.setrank")) {
            if (args.length == 2) {
                Player target = Bukkit.getPlayer(args[0]);
                if (target != null) {
                    Group group = LuckPermsProvider.get().getGroupManager().getGroup(args[1]);
                    if (group != null) {
                        // Drops the target from the player list of the entry TabManager keeps
                        // under its UUID string before the rank changes; add later places it in
                        // the new group.
                        TabManager.getTabManager().getPlayers().get(target.getUniqueId().toString()).getPlayers().remove(target);
                        User user = LuckPermsProvider.get().getUserManager().getUser(target.getUniqueId());
                        // Both node names are lowercased, so "/setrank Steve Admin" removes the
                        // node for the current primary group and adds one for "admin".
                        InheritanceNode old = InheritanceNode.builder(user.getPrimaryGroup().toLowerCase()).build();
                        InheritanceNode newNode = InheritanceNode.builder(args[1].toLowerCase()).build();
                        user.data().remove(old);
                        user.data().add(newNode);
                        user.setPrimaryGroup(args[1].toLowerCase());
                        LuckPermsProvider.get().getUserManager().saveUser(user);
                        LuckPermsProvider.get().getGroupManager().saveGroup(group);
                        TabManager.getTabManager().add(target);
                        commandSender.sendMessage(TabManager.getTabManager().getMessage("setrank-set").replace("%player%", target.getName()).replace("%group%", args[1]));
                    } else {
                        commandSender.sendMessage(TabManager.getTabManager().getMessage("setrank-noGroup"));
                    }
                } else {
                    commandSender.sendMessage(TabManager.getTabManager().getMessage("setrank-noPlayer"));
                }
            } else {
                commandSender.sendMessage(TabManager.getTabManager().getMessage("setrank-usage"));
            }
        } else {
            commandSender.sendMessage(TabManager.getTabManager().getMessage("noPermission"));
        }
        // Returns true on every path, so Bukkit never prints the command's usage text; usage is
        // sent as a message instead.
        return true;
    }
}
