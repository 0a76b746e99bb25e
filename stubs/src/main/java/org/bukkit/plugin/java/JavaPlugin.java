// Stand-in for the Bukkit API's JavaPlugin: the server hands each plugin its description and data
// folder through init.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private static final Map<Class<?>, JavaPlugin> PLUGINS = new HashMap<>();

    private PluginDescriptionFile description;
    private File dataFolder;
    private FileConfiguration config;

    public final void init(PluginDescriptionFile description, File dataFolder) {
        this.description = description;
        this.dataFolder = dataFolder;
        PLUGINS.put(getClass(), this);
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        JavaPlugin plugin = PLUGINS.get(clazz);
        if (plugin == null) {
            throw new IllegalArgumentException(clazz.getName() + " is not a loaded plugin");
        }
        return clazz.cast(plugin);
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        // The name is neither lower-cased nor checked against this plugin, where Bukkit returns
        // only the plugin's own commands.
        return Bukkit.getServer().getPluginCommand(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            // Unlike Bukkit, the jar's config.yml is not added as defaults, so keys missing from
            // the file read as unset.
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }

    /**
     * Copies the jar's config.yml into the data folder unless one is there already.
     */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
