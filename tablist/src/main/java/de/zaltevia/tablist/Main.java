/*
 * Starts the plugin only once LuckPerms is enabled, retrying once after a delay and otherwise
 * disabling itself. On success it writes the default config, loads a TabManager, forwards two
 * LuckPerms events, registers commands and the join listener, and compares its version with the
 * published one.
 */
package de.zaltevia.tablist;

import de.zaltevia.tablist.commands.TablistCommand;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.group.GroupCreateEvent;
import net.luckperms.api.event.log.LogPublishEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    /**
     * Set before the retry runs, so a second pass through checkPlugin disables the plugin instead
     * of scheduling yet another retry.
     */
    private boolean enable = false;

    @Override
    public void onEnable() {
        super.onEnable();
        if(checkPlugin() && Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            enable = true;
            // config laden
            saveDefaultConfig();
            new TabManager(getPlugin(Tablist.class)).load();
            // LuckPerms Listener
            LuckPermsProvider.get().getEventBus().subscribe(LogPublishEvent.class, e -> Bukkit.getScheduler().scheduleSyncDelayedTask(this, () -> reloadPlayer(e), 0));
            // Both handlers are handed to the Bukkit scheduler with zero delay so their Bukkit and
            // TabManager calls run on the main server thread rather than on whatever thread
            // LuckPerms publishes from.
            LuckPermsProvider.get().getEventBus().subscribe(GroupCreateEvent.class, e -> Bukkit.getScheduler().scheduleSyncDelayedTask(this, () -> createGroup(e), 0));
            // Befehle & Listener
            loadCommands();
            loadListener();
            // Ausgabe in der Konsole das es gestartet wurde
            Bukkit.getConsoleSender().sendMessage("§8[§bTablist§8] §bVersion " + getDescription().getVersion() + " von " + getDescription().getAuthors().get(0) + " wurde geladen.");
            checkUpdate();
        }
    }

    private void checkUpdate() {
        String version = getVersion();
        if(version == null) {
            return;
        }
        // Any non-null answer that differs, ignoring case, counts as an update; a failed lookup
        // returns null and stays silent.
        if(!version.equalsIgnoreCase(getDescription().getVersion())) {
            Bukkit.getConsoleSender().sendMessage("§8[§bTablist§8] §cAn update ist available!");
        }
    }

    private String getVersion() {
        try {
            URL url = new URL("https://api.spigotmc.org/legacy/update.php?resource=78421");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                // Only the first line of the response is used as the published version string.
                return reader.readLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void createGroup(GroupCreateEvent e) {
        TabManager.getTabManager().createGroup(e.getGroup().getName());
    }

    private void reloadPlayer(LogPublishEvent e) {
        // Only log entries whose description begins with "parent set" move a player; removing then
        // adding puts an online target into its new group. The tablist is refreshed after every
        // log entry.
        if(e.getEntry().getDescription().startsWith("parent set")) {
            Player player = Bukkit.getPlayer(e.getEntry().getTarget().getName());
            if(player != null) {
                TabManager.getTabManager().remove(player);
                TabManager.getTabManager().add(player);
            }
        }
        TabManager.getTabManager().refreshTablist();
    }

    private boolean checkPlugin() {
        if(Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            return true;
        } else if(!enable) {
            // First failure: try onEnable again 20 ticks later with enable set, so the next miss
            // takes the disabling branch.
            Bukkit.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
                @Override
                public void run() {
                    enable = true;
                    onEnable();
                }
            }, 20);
        } else {
            Bukkit.getConsoleSender().sendMessage("§8[§bTablist§8] §cThe plugin \"LuckPerms\" was not found. Tablist has been deactivated.");
            Bukkit.getPluginManager().disablePlugin(this);
        }
        return false;
    }

    private void loadCommands() {
        // Befehle laden
        getCommand("tablist").setExecutor(new TablistCommand(TabManager.getTabManager()));
        getCommand("tablist").setTabCompleter(new TablistCommand(TabManager.getTabManager()));
        getCommand("setrank").setExecutor(new SetrankCommand());
    }

    private void loadListener() {
        // Listener laden
        PluginManager pluginManager = Bukkit.getPluginManager();
        pluginManager.registerEvents(new JoinListener(), this);
    }
}
