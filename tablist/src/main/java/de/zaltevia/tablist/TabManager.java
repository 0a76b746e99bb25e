/*
 * Keeps a Bukkit server's tab list in line with LuckPerms groups. load reads config.yml and
 * groups.yml, builds one TabGroup per loaded LuckPerms group and files every online player under
 * their primary group. refreshTablist then sends scoreboard team packets, built through reflection
 * on the server's versioned net.minecraft.server classes, so each group shows its prefix, suffix
 * and sort order. Header and footer lines are shared by all players through two pointers.
 * nextLines advances them after each refresh and, when change-time is positive, on a
 * TablistAnimation timer. load must run before add, remove or refreshTablist, since it creates the
 * maps they use.
 */
package de.zaltevia.tablist;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class TabManager {

    /**
     * Set by the constructor, so getTabManager hands out the most recently constructed instance.
     */
    private static TabManager tabManager;

    private final Tablist tablist;
    private File file;
    private YamlConfiguration cfg;
    /**
     * Keyed by lowercased group name, the same keys used in groups.yml.
     */
    private Map<String, TabGroup> groups;
    /**
     * Keyed by player UUID string; the value is the TabGroup of that player's primary group.
     */
    private Map<String, TabGroup> players;
    private Map<String, String> messages;
    private boolean placeHolder;
    private boolean headerFooter;
    private final List<String> header = new ArrayList<>();
    private final List<String> footer = new ArrayList<>();

    /**
     * Index of the header line shown next; load resets it to 0 so it stays inside the reloaded
     * list.
     */
    private int headerPointer = 0;
    private int footerPointer = 0;
    /**
     * CraftBukkit package segment such as v1_16_R3, used to build every net.minecraft.server class
     * name.
     */
    private String version;
    private int animationTime;
    private TablistAnimation tablistAnimation;

    public TabManager(Tablist tablist){
        tabManager = this;
        this.tablist = tablist;
    }


    public void load() {
        try {
            // Reloads config.yml from disk so a second load picks up edits; a failure is printed
            // and the values already in memory are kept.
            tablist.getConfig().load(tablist.getDataFolder() + "//" + "config.yml");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidConfigurationException e) {
            e.printStackTrace();
        }

        // Relative to the server's working directory, not taken from the data folder.
        file = new File("plugins//Tablist//groups.yml");
        cfg = YamlConfiguration.loadConfiguration(file);
        // Takes the fourth dotted part of the server class's package, e.g.
        // org.bukkit.craftbukkit.v1_16_R3 gives v1_16_R3.
        version = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];

        placeHolder = (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null);
        // PlaceholderAPI may enable after this plugin, so the check is repeated later.
        if(!placeHolder) {
            checkPlaceHolder();
        }

        messages = new HashMap<>();
        String language = tablist.getConfig().getString("language");
        // The language value names a config section, and each key directly under it becomes a
        // message.
        for(String key : tablist.getConfig().getConfigurationSection(language).getKeys(false)){
            messages.put(key, tablist.getConfig().getString(language + "." + key));
        }

        headerFooter = tablist.getConfig().getBoolean("headerFooter");
        animationTime = tablist.getConfig().getInt("change-time");

        // Any running timer is stopped first, so a reload never leaves two timers advancing the
        // same pointers.
        if(animationTime > 0 && headerFooter) {
            if(tablistAnimation != null) {
                tablistAnimation.stop();
            }
            tablistAnimation = new TablistAnimation(this);
            tablistAnimation.start();
        }else{
            if(tablistAnimation != null) {
                tablistAnimation.stop();
            }
            tablistAnimation = null;
        }

        header.clear();
        footer.clear();
        headerPointer = 0;
        footerPointer = 0;
        for (String value : tablist.getConfig().getStringList("header")) {
            // %n in a config line becomes a line break.
            header.add(value.replace("%n", "\n"));
        }
        for (String value : tablist.getConfig().getStringList("footer")) {
            footer.add(value.replace("%n", "\n"));
        }
        groups = new HashMap<>();
        // Only groups LuckPerms has loaded get a team; a groups.yml entry with no such group is
        // ignored.
        for(Group group : LuckPermsProvider.get().getGroupManager().getLoadedGroups()){
            if(cfg.contains(group.getName().toLowerCase())){
                // older files stored the position as a string
                if(cfg.isString(group.getName().toLowerCase() + ".position")){
                    // e.g. a position stored as the text 5 is rewritten as the number 5 and saved
                    // at once, so later loads read an int.
                    cfg.set(group.getName().toLowerCase() + ".position", Integer.parseInt(cfg.getString(group.getName().toLowerCase() + ".position")));
                    save();
                }
                groups.put(group.getName().toLowerCase(), new TabGroup(group.getName(),
                        cfg.getString(group.getName().toLowerCase() + ".prefix"),
                        cfg.getString(group.getName().toLowerCase() + ".suffix"),
                        cfg.getInt(group.getName().toLowerCase() + ".position")));
            }else{
                // A group new to groups.yml gets default values written to the file.
                createGroup(group.getName());
            }
        }
        // Rebuilt from scratch and refilled from the online players; add refreshes after each
        // player, and the refresh below covers the case of nobody online.
        players = new HashMap<>();
        for(Player player : Bukkit.getOnlinePlayers()){
            add(player);
        }
        refreshTablist();
    }

    private void checkPlaceHolder() {
        Bukkit.getScheduler().scheduleSyncDelayedTask(tablist, new Runnable() {
            @Override
            public void run() {
                // Checked only once, 5 ticks later; if PlaceholderAPI is still missing,
                // placeholders stay as written.
                placeHolder = Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
            }
        }, 5);
    }

    public String getMessage(String key) {
        // The configured prefix goes before every message, and & colour codes become section-sign
        // codes.
        return ChatColor.translateAlternateColorCodes('&', messages.get("prefix") + messages.get(key));
    }

    public void createGroup(String name) {
        // Defaults are a grey name with a trailing space as prefix, no suffix and position 99,
        // which sorts after lower positions.
        cfg.set(name.toLowerCase() + ".prefix", "&7" + name + " ");
        cfg.set(name.toLowerCase() + ".suffix", "");
        cfg.set(name.toLowerCase() + ".position", 99);

        groups.put(name.toLowerCase(), new TabGroup(name, "&7" + name + " ", "", 99));
        save();
    }

    private void save() {
        try {
            cfg.save(file);
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    // removes the teams, then creates them again
    public void refreshTablist(){
        initPlayer(1);
        initPlayer(0);
    }

    /**
     * value is the team packet's mode, 1 or 0 as passed by refreshTablist; one packet per group
     * goes to every online player.
     */
    private void initPlayer(int value) {

        PacketManager manager = new PacketManager(getNMS("PacketPlayOutScoreboardTeam"), version);
        for (TabGroup group : groups.values()) {
            try {
                Constructor<?> constructor = getNMS("PacketPlayOutScoreboardTeam").getConstructor();
                Object packet = constructor.newInstance();


                Collection<String> ps = new ArrayList<>();
                for (Player p : group.getPlayers()) {
                    ps.add(p.getName());
                }
                // team names are sorted alphabetically, so the position decides the order
                String pos = 100 + group.getPosition() + group.getName();

                // Up to 1.12 prefix and suffix are plain strings; later versions need chat
                // components and a team colour.
                if (isLegacyVersion()) {
                    manager.getPrefix().set(packet, ChatColor.translateAlternateColorCodes('&', group.getPrefix()));
                    manager.getSuffix().set(packet, ChatColor.translateAlternateColorCodes('&', group.getSuffix()));
                } else {
                    Class chatFormat = Class.forName("net.minecraft.server." + version + ".EnumChatFormat");
                    Class<?> typeChatComponentText = Class.forName("net.minecraft.server." + version + ".ChatComponentText");
                    Constructor<?> chatComponentText = typeChatComponentText.getConstructor(String.class);

                    manager.getPrefix().set(packet, chatComponentText.newInstance(ChatColor.translateAlternateColorCodes('&', group.getPrefix())));
                    manager.getSuffix().set(packet, chatComponentText.newInstance(ChatColor.translateAlternateColorCodes('&', group.getSuffix())));

                    // The team colour comes from the last & code in the prefix: &7Admin splits
                    // into an empty piece and 7Admin, whose first character 7 names GRAY.
                    String[] split = group.getPrefix().split("&");
                    String last;
                    try {
                        last = ChatColor.getByChar(split[split.length - 1].replaceAll(" ", "")).name();
                    }catch (Exception exception) {
                        last = null;
                    }
                    if(last != null) {
                        // GRAY stays as the colour when the Bukkit colour name has no matching
                        // server constant.
                        Enum color = Enum.valueOf(chatFormat, "GRAY");
                        try {
                            color = Enum.valueOf(chatFormat, last);
                        }catch (Exception e2) {
                            Bukkit.getConsoleSender().sendMessage("§8[§bTablist§8] §cThe Color §4"+last+" §cdoes not exist!");
                        }
                        manager.getEnumChatColor().set(packet, color);
                    }
                }

                manager.getPlayers().set(packet, ps);
                manager.getPosition().set(packet, pos);
                manager.getValue().set(packet, value);

                for (Player players : Bukkit.getOnlinePlayers()) {
                    sendPacket(players, packet);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Header and footer are sent 5 ticks later, once per refresh, and then the lines move on.
        Bukkit.getScheduler().scheduleSyncDelayedTask(tablist, new Runnable() {
            @Override
            public void run() {
                if(headerFooter) {
                    for (Player players : Bukkit.getOnlinePlayers()) {
                        headerFooter(players);
                    }
                    nextLines();
                }
            }
        }, 5L);
    }

    private boolean isLegacyVersion() {
        // Reads the minor version: v1_12_R1 gives 12 and counts as legacy, v1_16_R3 gives 16 and
        // does not.
        return Integer.parseInt(version.split("_")[1]) <= 12;
    }

    /**
     * Sends the current header and footer lines, which all players share until nextLines. An empty
     * header or footer list throws, and the exception is caught and printed.
     */
    public void headerFooter(Player player){
        try {
            Class[] headerClazz = {String.class, Object[].class};
            Constructor<?> hConstructor = getNMS("ChatMessage").getConstructor(headerClazz);
            // Placeholders are replaced first, then each % is doubled so ChatMessage does not read
            // the text as a format pattern.
            Object oHeader = hConstructor.newInstance(ChatColor.translateAlternateColorCodes('&', replacePH(player, header.get(headerPointer)).replace("%", "%%")), new Object[0]);
            Class[] footerClazz = {String.class, Object[].class};
            Constructor<?> fConstuctor = getNMS("ChatMessage").getConstructor(footerClazz);
            Object oFooter = fConstuctor.newInstance(ChatColor.translateAlternateColorCodes('&', replacePH(player, footer.get(footerPointer)).replace("%", "%%")), new Object[0]);

            Constructor<?> constructor = getNMS("PacketPlayOutPlayerListHeaderFooter").getConstructor();
            Object packet = constructor.newInstance();
            if(isLegacyVersion()) {

                // Up to 1.12 the header and footer fields are named a and b.
                Field headerField = getField(getNMS("PacketPlayOutPlayerListHeaderFooter"), "a");
                headerField.set(packet, oHeader);
                Field footerField = getField(getNMS("PacketPlayOutPlayerListHeaderFooter"), "b");
                footerField.set(packet, oFooter);
            }else {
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

    /**
     * Moves the header and footer on by one line, once for all players. Wraps after the last line,
     * e.g. with 3 lines the pointer goes 0, 1, 2, 0.
     */
    public void nextLines() {
        if(++headerPointer == header.size()){
            headerPointer = 0;
        }
        if(++footerPointer == footer.size()){
            footerPointer = 0;
        }
    }

    private Field getField(Class<?> clazz, String path){
        try{
            Field field = clazz.getDeclaredField(path);
            // The packet fields are private, so access is opened before set is called.
            field.setAccessible(true);
            return field;
        }catch (NoSuchFieldException e){
            e.printStackTrace();
        }
        // After a missing field the caller gets null, its set call throws, and headerFooter
        // catches and prints that.
        return null;
    }

    private void sendPacket(Player player, Object packet) {
        try{
            // Goes from the Bukkit player to the server player's connection by reflection and
            // calls its sendPacket, looked up with the server's Packet class as parameter type.
            Object playerHandle = player.getClass().getMethod("getHandle").invoke(player);
            Object playerConnection = playerHandle.getClass().getField("playerConnection").get(playerHandle);
            playerConnection.getClass().getMethod("sendPacket", getNMS("Packet")).invoke(playerConnection, packet);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void stop() {
        if(tablistAnimation != null) {
            tablistAnimation.stop();
        }
    }

    public void add(Player player) {
        // The group comes from the LuckPerms user's primary group, lowercased to match the groups
        // map; LuckPerms must already have the user loaded.
        players.put(player.getUniqueId().toString(), groups.get(LuckPermsProvider.get().getUserManager().getUser(player.getUniqueId()).getPrimaryGroup().toLowerCase()));
        players.get(player.getUniqueId().toString()).getPlayers().add(player);
        // Every add resends all teams, so the new player shows up in their team.
        refreshTablist();
    }

    public void remove(Player player) {
        if(players.containsKey(player.getUniqueId().toString())) {
            // A known player is taken out of their group, and the map entry is dropped either way;
            // no refresh happens here.
            players.get(player.getUniqueId().toString()).getPlayers().remove(player);
        }
        players.remove(player.getUniqueId().toString());
    }

    public Class<?> getNMS(String path) {
        try {
            // Returns null after printing when the class is missing for this server version.
            return Class.forName("net.minecraft.server." + version + "." + path);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String replacePH(Player player, String message) {
        // Without PlaceholderAPI the text is returned unchanged.
        if(placeHolder){
            return PlaceholderAPI.setPlaceholders(player, message);
        }
        return message;
    }

    public Map<String, TabGroup> getPlayers() {
        return players;
    }

    public Tablist getTablist() {
        return tablist;
    }

    public int getAnimationTime() {
        return animationTime;
    }

    protected static TabManager getTabManager() {
        return tabManager;
    }
}
