package de.zaltevia.tablist;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Holds the group and player maps and sends team and header/footer packets through reflection
 * against the net.minecraft.server package of the running version.
 */
public class TabManager {

    private static TabManager tabManager;

    private final File file;
    private final YamlConfiguration cfg;
    private final Map<String, TabGroup> groups;
    private final Map<String, TabGroup> players;

    private final Map<String, String> messages;
    private boolean placeHolder;
    private final boolean headerFooter;
    private final String header;
    private final String footer;

    private final String version;

    public TabManager() {
        // Assigned first so getTabManager returns this instance while the rest of the constructor
        // runs.
        tabManager = this;
        // Config & Groups config laden
        try {
            ((Main) Main.getPlugin(Main.class)).getConfig().load(new File("plugins//Tablist//config.yml"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidConfigurationException e) {
            e.printStackTrace();
        }
        file = new File("plugins//Tablist//groups.yml");
        cfg = YamlConfiguration.loadConfiguration(file);
        // Version
        version = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
        // Placeholder
        placeHolder = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
        // PlaceholderAPI may load after this plugin, so it is looked up again 5 ticks later.
        if(!placeHolder) {
            // 5 ticks später nachschauen ob Placeholder API doch da ist
            checkPlaceHolder();
        }
        // Nachrichten
        messages = new HashMap<>();
        // Messages are read from the section named by "language", with keys taken one level deep.
        String language = ((Main) Main.getPlugin(Main.class)).getConfig().getString("language");
        for(String key : ((Main) Main.getPlugin(Main.class)).getConfig().getConfigurationSection(language).getKeys(false))
            messages.put(key, ((Main) Main.getPlugin(Main.class)).getConfig().getString(language + "." + key));
        // Header & Footer
        headerFooter = ((Main) Main.getPlugin(Main.class)).getConfig().getBoolean("headerFooter");
        // "%n" in the configured header and footer becomes a line break.
        header = ((Main) Main.getPlugin(Main.class)).getConfig().getString("header").replace("%n", "\n");
        footer = ((Main) Main.getPlugin(Main.class)).getConfig().getString("footer").replace("%n", "\n");
        // Groups listen laden
        groups = new HashMap<>();
        // Only groups LuckPerms has loaded get a team. Config keys are the lowercased group names.
        for(Group group : LuckPermsProvider.get().getGroupManager().getLoadedGroups()) {
            if(cfg.contains(group.getName().toLowerCase())) {
                // A position stored as a string is rewritten as an integer and saved. A
                // non-numeric string throws here.
                if(cfg.isString(group.getName().toLowerCase() + ".position")) {
                    cfg.set(group.getName().toLowerCase() + ".position", Integer.parseInt(cfg.getString(group.getName().toLowerCase() + ".position")));
                    save();
                }
                groups.put(group.getName().toLowerCase(), new TabGroup(group.getName(), cfg.getString(group.getName().toLowerCase() + ".prefix"), cfg.getString(group.getName().toLowerCase() + ".suffix"), cfg.getInt(group.getName().toLowerCase() + ".position")));
            } else {
                // Erstelle Gruppe neu
                createGroup(group.getName());
            }
        }
        // Spieler initialisieren
        players = new HashMap<>();
        // groups must be filled before this, since add looks up the player's team there.
        for(Player player : Bukkit.getOnlinePlayers()) {
            add(player);
        }
        refreshTablist();
    }

    private void checkPlaceHolder() {
        Bukkit.getScheduler().scheduleSyncDelayedTask(Main.getPlugin(Main.class), new Runnable() {
            @Override
            public void run() {
                placeHolder = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
            }
        }, 5);
    }

    public String getMessage(String key) {
        return ChatColor.translateAlternateColorCodes('&', messages.get("prefix") + messages.get(key));
    }

    /**
     * Overwrites any entry for this name with defaults: the name in grey plus a space as prefix,
     * an empty suffix and position 99. For example, "Mod" gets "&7Mod ".
     */
    public void createGroup(String name) {
        cfg.set(name.toLowerCase() + ".prefix", "&7" + name + " ");
        cfg.set(name.toLowerCase() + ".suffix", "");
        cfg.set(name.toLowerCase() + ".position", 99);
        groups.put(name.toLowerCase(), new TabGroup(name, "&7" + name + " ", "", 99));
        save();
    }

    private void save() {
        try {
            cfg.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every team is sent with value 1 first and then value 0, each pass going to all online
     * players.
     */
    public void refreshTablist() {
        // Beide Packet Values zum updaten vom Tablist senden
        initPlayer(1);
        initPlayer(0);
    }

    /**
     * Each call builds a fresh packet per group. An exception skips only that group.
     */
    private void initPlayer(int value) {
        PacketManager manager = new PacketManager(getNMS("PacketPlayOutScoreboardTeam"), version);
        for(TabGroup group : groups.values()) {
            try {
                Constructor<?> constructor = getNMS("PacketPlayOutScoreboardTeam").getConstructor();
                Object packet = constructor.newInstance();
                Collection<String> ps = new ArrayList<>();
                for(Player p : group.getPlayers()) {
                    ps.add(p.getName());
                }
                // The integer sum comes first, then concatenation: position 5 and name "admin"
                // give "105admin". Positions 0 to 899 yield three digits, so team names compare in
                // position order.
                String pos = 100 + group.getPosition() + group.getName();
                if(isLegacyVersion()) {
                    manager.getPrefix().set(packet, ChatColor.translateAlternateColorCodes('&', group.getPrefix()));
                    manager.getSuffix().set(packet, ChatColor.translateAlternateColorCodes('&', group.getSuffix()));
                } else {
                    Class chatFormat = Class.forName("net.minecraft.server." + version + ".EnumChatFormat");
                    Class<?> typeChatComponentText = Class.forName("net.minecraft.server." + version + ".ChatComponentText");
                    Constructor<?> chatComponentText = typeChatComponentText.getConstructor(String.class);
                    manager.getPrefix().set(packet, chatComponentText.newInstance(ChatColor.translateAlternateColorCodes('&', group.getPrefix())));
                    manager.getSuffix().set(packet, chatComponentText.newInstance(ChatColor.translateAlternateColorCodes('&', group.getSuffix())));
                    // The colour comes from the first character of the text after the last '&',
                    // with spaces removed. For example, "&7Admin " gives "7Admin", which is GRAY.
                    // An empty or unknown code leaves the colour field unset.
                    String[] split = group.getPrefix().split("&");
                    String lastColor;
                    try {
                        lastColor = ChatColor.getByChar(split[split.length - 1].replaceAll(" ", "")).name();
                    } catch (Exception e) {
                        lastColor = null;
                    }
                    if (lastColor != null) {
                        // A Bukkit colour name missing from EnumChatFormat falls back to GRAY with
                        // a console message.
                        Enum<?> color = Enum.valueOf(chatFormat, "GRAY");
                        try {
                            color = Enum.valueOf(chatFormat, lastColor);
                        } catch (Exception e) {
                            Bukkit.getConsoleSender().sendMessage("§8[§bTablist§8] §cThe Color §4" + lastColor + " §cdoes not exist!");
                        }
                        manager.getEnumChatColor().set(packet, color);
                    }
                }
                manager.getPlayers().set(packet, ps);
                manager.getPosition().set(packet, pos);
                manager.getValue().set(packet, value);
                // Alle online Spielern zum updaten der Tags senden
                for(Player players : Bukkit.getOnlinePlayers()) {
                    sendPacket(players, packet);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Header und Footer setzen
        Bukkit.getScheduler().scheduleSyncDelayedTask(Main.getPlugin(Main.class), new Runnable() {
            @Override
            public void run() {
                if(headerFooter) {
                    for(Player players : Bukkit.getOnlinePlayers())
                        headerFooter(players);
                }
            }
        }, 5);
    }

    /**
     * version is the fourth dot-separated part of the CraftBukkit package, e.g. "v1_16_R3". Its
     * second '_' part, 16, is compared, so 1.8 to 1.12 count as legacy.
     */
    private boolean isLegacyVersion() {
        return Integer.parseInt(version.split("_")[1]) <= 12;
    }

    /**
     * Placeholders are filled for this player before '&' codes are translated, so placeholder
     * output may carry codes too. Legacy versions name the packet fields a and b, later ones
     * header and footer.
     */
    public void headerFooter(Player player) {
        try {
            Class[] headerClazz = {String.class, Object[].class};
            Constructor<?> hConstructor = getNMS("ChatMessage").getConstructor(headerClazz);
            Object oHeader  = hConstructor.newInstance(ChatColor.translateAlternateColorCodes('&', replacePH(player, header)), new Object[] {});
            Class[] footerClazz = {String.class, Object[].class};
            Constructor<?> fConstuctor = getNMS("ChatMessage").getConstructor(footerClazz);
            Object oFooter  = fConstuctor.newInstance(ChatColor.translateAlternateColorCodes('&', replacePH(player, footer)), new Object[] {});
            Constructor<?> constructor = getNMS("PacketPlayOutPlayerListHeaderFooter").getConstructor();
            Object packet = constructor.newInstance();
            if(isLegacyVersion()) {
                Field headerField = getField(getNMS("PacketPlayOutPlayerListHeaderFooter"), "a");
                headerField.set(packet, oHeader);
                Field footerField = getField(getNMS("PacketPlayOutPlayerListHeaderFooter"), "b");
                footerField.set(packet, oFooter);
            } else {
                Field headerField = getField(getNMS("PacketPlayOutPlayerListHeaderFooter"), "header");
                headerField.set(packet, oHeader);
                Field footerField = getField(getNMS("PacketPlayOutPlayerListHeaderFooter"), "footer");
                footerField.set(packet, oFooter);
            }
            sendPacket(player, packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Field getField(Class<?> clazz, String path) {
        Field field = null;
        try {
            field = clazz.getDeclaredField(path);
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return field;
    }

    /**
     * Reaches the player's connection through getHandle and playerConnection. Any failure is
     * printed, not thrown.
     */
    private void sendPacket(Player player, Object packet) {
        try {
            Object playerHandle = player.getClass().getMethod("getHandle").invoke(player);
            Object playerConnection = playerHandle.getClass().getField("playerConnection").get(playerHandle);
            playerConnection.getClass().getMethod("sendPacket", getNMS("Packet")).invoke(playerConnection, packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires the lowercased primary group to be a key in groups. The player is remapped and
     * added, then every team is resent.
     */
    public void add(Player player) {
        // Named Liste updaten & Spieler ins Tablist Team packen
        players.put(player.getUniqueId().toString(), groups.get(LuckPermsProvider.get().getUserManager().getUser(player.getUniqueId()).getPrimaryGroup().toLowerCase()));
        players.get(player.getUniqueId().toString()).getPlayers().add(player);
        refreshTablist();
    }

    /**
     * Sends nothing, so the player's name stays in clients' teams until the next refresh.
     */
    public void remove(Player player) {
        if(players.containsKey(player.getUniqueId().toString())) {
            players.get(player.getUniqueId().toString()).getPlayers().remove(player);
        }
        players.remove(player.getUniqueId().toString());
    }

    /**
     * Returns null after printing the stack trace when the class does not exist for this version.
     */
    public Class<?> getNMS(String path) {
        try {
            return Class.forName("net.minecraft.server." + version + "." + path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String replacePH(Player player, String message) {
        if(placeHolder) {
            return PlaceholderAPI.setPlaceholders(player, message);
        } else {
            return message;
        }
    }

    public Map<String, TabGroup> getPlayers() {
        return players;
    }

    protected static TabManager getTabManager() {
        return tabManager;
    }
}
