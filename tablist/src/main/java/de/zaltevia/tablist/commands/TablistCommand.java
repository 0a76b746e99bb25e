/*
 * Implements an admin command whose only action is "reload", and offers "reload" as its tab
 * completion. A reload stops the tab manager and then loads it again, and confirms with a
 * configured message. Wrong arguments get the usage message, and senders without the reload
 * permission get the no-permission message.
 */
package de.zaltevia.tablist.commands;

import de.zaltevia.tablist.TabManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class TablistCommand implements CommandExecutor, TabCompleter {

    private final TabManager tabManager;

    public TablistCommand(TabManager tabManager) {
        this.tabManager = tabManager;
    }

    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String s, String[] args) {
        if (commandSender.hasPermission("tablist.reload")) {
            if (args.length == 1) {
                if (args[0].equalsIgnoreCase("reload")) {
                    // The stop call runs before load, and the confirmation is sent only after both
                    // have returned.
                    this.tabManager.stop();
                    this.tabManager.load();

                    commandSender.sendMessage(this.tabManager.getMessage("reload"));
                } else {
                    commandSender.sendMessage(this.tabManager.getMessage("usage"));
                }
            } else {
                commandSender.sendMessage(this.tabManager.getMessage("usage"));
            }
        } else {
            commandSender.sendMessage(this.tabManager.getMessage("noPermission"));
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender commandSender, Command command, String s, String[] args) {
        // The suggestion appears only for the first argument and only to senders with the reload
        // permission. Returning null otherwise lets Bukkit use its default completion of online
        // player names.
        if (args.length == 1) {
            if (commandSender.hasPermission("tablist.reload")) {
                List<String> reload = new ArrayList<>();
                reload.add("reload");
                return reload;
            }
        }

        return null;
    }

}
