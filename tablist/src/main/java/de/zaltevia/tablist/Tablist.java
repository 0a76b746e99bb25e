/*
 * Starts the plugin only when LuckPerms is enabled. It writes the default config, builds and loads
 * a TabManager, and subscribes to LuckPerms log and group-creation events. It then registers the
 * commands and the join listener and asks SpigotMC for the latest version. Without LuckPerms it
 * disables itself.
 */
package de.zaltevia.tablist;

import de.zaltevia.tablist.commands.SetrankCommand;
import de.zaltevia.tablist.commands.TablistCommand;
import de.zaltevia.tablist.listener.JoinListener;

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

public class Tablist extends JavaPlugin {

    private TabManager tabManager;

    @Override
    public void onEnable() {
        super.onEnable();
        if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            saveDefaultConfig();
            tabManager = new TabManager(this);
            tabManager.load();
            // LuckPerms log entries move players between teams, and new groups get a groups.yml
            // entry. LuckPerms posts them off the server thread, so they run as server tasks.
            LuckPermsProvider.get().getEventBus().subscribe(LogPublishEvent.class, e -> Bukkit.getScheduler().scheduleSyncDelayedTask(this, () -> reloadPlayer(e), 0));
            LuckPermsProvider.get().getEventBus().subscribe(GroupCreateEvent.class, e -> Bukkit.getScheduler().scheduleSyncDelayedTask(this, () -> createGroup(e), 0));
            loadCommands();
            loadListener();
            // Reads the first listed author, so plugin.yml must name at least one.
            Bukkit.getConsoleSender().sendMessage("§8[§bTablist§8] §bVersion v" + this.getDescription().getVersion() + " by " + this.getDescription().getAuthors().get(0) + " was loaded.");
            checkUpdate();
        } else {
            Bukkit.getConsoleSender().sendMessage("§8[§bTablist§8] §c\"LuckPerms\" was not found. Tablist has been deactivated.");
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    private void checkUpdate(){
        // null means the lookup failed and nothing is reported; any other text that differs from
        // this plugin's version, ignoring case, counts as an update.
        String version = getVersion();
        if(version == null) {
            return;
        }
        if(!version.equalsIgnoreCase(this.getDescription().getVersion())) {
            Bukkit.getConsoleSender().sendMessage("§8[§bTablist§8] §cAn update is available!");
        }
    }

    private String getVersion() {
        try {
            URL url = new URL("https://api.spigotmc.org/legacy/update.php?resource=78421");
            // The request runs on the thread that calls onEnable, and try-with-resources closes
            // the reader.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                return reader.readLine();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void createGroup(GroupCreateEvent e) {
        tabManager.createGroup(e.getGroup().getName());
    }

    // a changed parent group moves the player into the new team
    private void reloadPlayer(LogPublishEvent e) {
        if (e.getEntry().getDescription().startsWith("parent set")) {
            Player player = Bukkit.getPlayer(e.getEntry().getTarget().getName());
            if (player != null) {
                tabManager.remove(player);
                tabManager.add(player);
            }
        }
        // Teams are resent after every log entry, not only after parent changes.
        tabManager.refreshTablist();
    }

    private void loadCommands() {
        // Executor and tab completer are two separate TablistCommand objects sharing one
        // TabManager.
        getCommand("tablist").setExecutor(new TablistCommand(tabManager));
        getCommand("tablist").setTabCompleter(new TablistCommand(tabManager));
        getCommand("setrank").setExecutor(new SetrankCommand(tabManager));
    }

    private void loadListener() {
        PluginManager pluginManager = Bukkit.getPluginManager();
        pluginManager.registerEvents(new JoinListener(tabManager), this);
    }

}
