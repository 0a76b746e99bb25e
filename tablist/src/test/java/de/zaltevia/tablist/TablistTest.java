/*
 * Runs the Tablist plugin end to end: each test empties the plugins folder, starts a CraftServer
 * with the named plugins, enables Tablist from this test classpath, then feeds it command lines
 * and ticks. It checks the console messages, the YAML files written and the packets each player
 * received. Every helper uses the server field that start sets, so start must come before
 * enableTablist, run, ticks and packets. A static URL handler answers every https request from
 * latestVersion, so the update check never needs a network.
 */
package de.zaltevia.tablist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.luckperms.api.LuckPermsProvider;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_16_R3.CraftServer;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the Tablist plugin on the stand-in server of stubs/ and drives it as the server does.
 * Surefire runs it in target/server, whose plugins/ folder is laid anew for each test.
 */
class TablistTest {

    /**
     * Every message the plugin sends to the console or a player is expected to begin with this
     * text; the § characters are Minecraft formatting codes.
     */
    private static final String PREFIX = "§8[§bTablist§8] ";
    /**
     * Both paths are relative to the working directory, which layFolder empties before each test,
     * so a test that edits them before start writes into a fresh file.
     */
    private static final File CONFIG = new File("plugins/Tablist/config.yml");
    private static final File GROUPS = new File("plugins/Tablist/groups.yml");

    /** What the update address answers; null fails the look-up, as with no network. */
    private static String latestVersion;

    static {
        // URL accepts a stream handler factory only once per JVM, which is why this sits in a
        // static block rather than in layFolder; returning null for other protocols leaves them to
        // the JDK's default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        // Because layFolder resets the field to null, every test that does not set
                        // it sees the update look-up fail with this exception.
                        if (latestVersion == null) {
                            throw new IOException("no network in tests");
                        }
                        // The body is just the version text, for example "1.1", read as the whole
                        // response.
                        return new ByteArrayInputStream(latestVersion.getBytes(StandardCharsets.UTF_8));
                    }
                };
            }
        });
    }

    /**
     * Replaced by each call to start, so a test that calls start twice checks a second, fresh
     * server with its own console.
     */
    private CraftServer server;

    @BeforeEach
    void layFolder() throws IOException {
        // The field is static, so without this reset a version set in one test would answer the
        // look-ups of the next.
        latestVersion = null;
        File plugins = new File("plugins");
        if (plugins.exists()) {
            try (Stream<Path> files = Files.walk(plugins.toPath())) {
                // Reverse order sorts each path after its children, e.g.
                // plugins/Tablist/config.yml before plugins/Tablist before plugins, so every
                // directory is empty when File.delete reaches it, since delete does not remove a
                // non-empty directory.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /**
     * The names pick which other plugins the server starts with, e.g. "LuckPerms"; start() with no
     * names gives a server without LuckPerms.
     */
    private void start(String... standIns) throws Exception {
        server = new CraftServer();
        server.start(standIns);
    }

    private void enableTablist() throws Exception {
        // Tablist is loaded through the test's own class loader, with the plugin.yml found on the
        // test classpath.
        server.enable(getClass().getClassLoader(), getClass().getClassLoader().getResource("plugin.yml"));
    }

    private void run(String... lines) {
        for (String line : lines) {
            // Lines are handled one after another, so a later line such as "setrank Alice admin"
            // sees the player that an earlier "join Alice" added.
            server.handle(line);
        }
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            // Advances one tick at a time, so a test can stop just before a delay ends, as with
            // four ticks and then the fifth.
            server.tick();
        }
    }

    private List<String> console() {
        // The list keeps growing for the whole server, so tests read its last entries rather than
        // the whole list.
        return server.getConsoleSender().messages;
    }

    private CraftPlayer player(String name) {
        // The cast holds for any player the server knows; a name that is not online gives null.
        return (CraftPlayer) Bukkit.getPlayer(name);
    }

    /** The packets that the player received since the last call, as the stand-in prints them. */
    private List<String> packets(String name) {
        List<?> packets = player(name).getHandle().playerConnection.packets;
        // Texts are copied before the clear, so the returned list survives it and later calls see
        // only newer packets.
        List<String> texts = packets.stream().map(String::valueOf).collect(Collectors.toList());
        packets.clear();
        return texts;
    }

    private List<String> headers(String name) {
        // Drains every packet, not only headers, so team packets that arrived before this call are
        // gone afterwards.
        return packets(name).stream().filter(packet -> packet.startsWith("header")).collect(Collectors.toList());
    }

    /** Sets a key of plugins/Tablist/config.yml, which starts as the plugin's own. */
    private static void config(String path, Object value) throws Exception {
        // The bundled config.yml is copied first so that keys not set keep the plugin's defaults;
        // Files.copy would fail on an existing file, which the exists check avoids.
        if (!CONFIG.exists()) {
            CONFIG.getParentFile().mkdirs();
            Files.copy(TablistTest.class.getResourceAsStream("/config.yml"), CONFIG.toPath());
        }
        edit(CONFIG, path, value);
    }

    private static void edit(File file, String path, Object value) throws IOException {
        // The whole file is loaded, changed at one path and written back, so other keys set by
        // earlier calls stay in place.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set(path, value);
        yaml.save(file);
    }

    private static String team(String name, int mode, String prefix, String colour, String players) {
        // Builds the printed form of a team packet; e.g. team("199default", 0, "§7default ",
        // "GRAY", "[Alice]") gives "team 199default mode 0 prefix '§7default ' suffix '' colour
        // GRAY players [Alice]".
        return "team " + name + " mode " + mode + " prefix '" + prefix + "' suffix '' colour " + colour + " players " + players;
    }

    @Test
    void startWritesItsFilesAndNeedsLuckPerms() throws Exception {
        start("LuckPerms");
        enableTablist();
        assertTrue(CONFIG.isFile());
        YamlConfiguration groups = YamlConfiguration.loadConfiguration(GROUPS);
        assertEquals("&7default ", groups.getString("default.prefix"));
        assertEquals("", groups.getString("default.suffix"));
        // A group without settings gets position 99, which shows up as the 199 in its team name.
        assertEquals(99, groups.getInt("default.position"));
        assertTrue(console().contains(PREFIX + "§bVersion v1.0 by Zaltevia was loaded."), console().toString());

        // A second, fresh server without LuckPerms; its console holds exactly the one refusal
        // message.
        start();
        enableTablist();
        assertEquals(Arrays.asList(PREFIX + "§c\"LuckPerms\" was not found. Tablist has been deactivated."), console());
        assertFalse(server.isPluginEnabled("Tablist"));
    }

    @Test
    void updateCheckReportsOnlyAnotherVersion() throws Exception {
        // Loaded as v1.0, the plugin reports an update when the answer is "1.1" and stays silent
        // when it is "1.0".
        latestVersion = "1.1";
        start("LuckPerms");
        enableTablist();
        assertTrue(console().contains(PREFIX + "§cAn update is available!"));

        latestVersion = "1.0";
        start("LuckPerms");
        enableTablist();
        assertFalse(console().contains(PREFIX + "§cAn update is available!"));
    }

    @Test
    void teamsReachEveryPlayerSortedWithTheirMembers() throws Exception {
        edit(GROUPS, "admin.prefix", "&cAdmin ");
        edit(GROUPS, "admin.suffix", " &e*");
        edit(GROUPS, "admin.position", 5);
        start("LuckPerms");
        run("lp creategroup admin", "lp user Bob parent set admin");
        enableTablist();
        run("join Alice", "join Bob");
        // A team name is the position plus 100 followed by the group name: admin at position 5
        // gives 105admin, default at 99 gives 199default. %d takes the mode filled in below.
        String admin = "team 105admin mode %d prefix '§cAdmin ' suffix ' §e*' colour RED players [Bob]";
        for (String name : new String[] {"Alice", "Bob"}) {
            List<String> got = packets(name);
            // The last four packets come in two pairs: both teams with mode 1, then both with mode
            // 0; containsAll allows either order inside each pair.
            List<String> last = got.subList(got.size() - 4, got.size());
            assertTrue(last.subList(0, 2).containsAll(Arrays.asList(String.format(admin, 1), team("199default", 1, "§7default ", "GRAY", "[Alice]"))), got.toString());
            assertTrue(last.subList(2, 4).containsAll(Arrays.asList(String.format(admin, 0), team("199default", 0, "§7default ", "GRAY", "[Alice]"))), got.toString());
        }

        run("quit Bob", "join Carol");
        // After Bob leaves, Carol's join still sends the admin team, now with no players.
        assertTrue(packets("Alice").contains("team 105admin mode 0 prefix '§cAdmin ' suffix ' §e*' colour RED players []"));
    }

    @Test
    void headerAndFooterFollowFiveTicksAfterARefresh() throws Exception {
        config("change-time", 0);
        // The expected header shows & turned into §, %player_name% filled in and %n becoming a
        // line break: "&bHi %player_name%%n100%" becomes "§bHi Alice\n100%".
        config("header", Arrays.asList("&bHi %player_name%%n100%"));
        config("footer", Arrays.asList("&7%server_online% online"));
        start("LuckPerms", "PlaceholderAPI");
        enableTablist();
        run("join Alice");
        // Four ticks after the join no header has been sent; the fifth brings it.
        ticks(4);
        assertEquals(new ArrayList<>(), headers("Alice"));
        ticks(1);
        assertTrue(headers("Alice").contains("header '§bHi Alice\n100%' footer '§71 online'"));

        // With headerFooter off, a reload stops all header packets for at least ten ticks.
        config("headerFooter", false);
        run("tablist reload");
        ticks(10);
        assertEquals(new ArrayList<>(), headers("Alice"));
    }

    @Test
    void animationTakesTheLinesInTurnAndSurvivesAReload() throws Exception {
        config("change-time", 20);
        config("header", Arrays.asList("one", "two"));
        config("footer", Arrays.asList("end"));
        start("LuckPerms");
        enableTablist();
        run("join Alice", "join Bob");
        // The first ten ticks and the drain discard the join packets, so each 20-tick window below
        // holds only the animation.
        ticks(10);
        packets("Alice");
        packets("Bob");
        ticks(20);
        List<String> first = headers("Alice");
        assertEquals(first, headers("Bob"));
        ticks(20);
        List<String> second = headers("Alice");
        assertEquals(second, headers("Bob"));
        assertEquals(1, first.size());
        assertEquals(1, second.size());
        // Each window has exactly one header and both players get the same one; the set lets the
        // two lines appear in either order.
        assertEquals(new HashSet<>(Arrays.asList("header 'one' footer 'end'", "header 'two' footer 'end'")),
                new HashSet<>(Arrays.asList(first.get(0), second.get(0))));

        config("header", Arrays.asList("only"));
        run("tablist reload");
        // After the reload the single remaining line is sent within 30 ticks.
        ticks(30);
        assertTrue(headers("Alice").contains("header 'only' footer 'end'"));
    }

    @Test
    void setrankMovesThePlayerOrSaysWhyNot() throws Exception {
        start("LuckPerms");
        run("lp creategroup admin");
        enableTablist();
        run("join Alice", "setrank Alice admin");
        // Offline players have an id derived from their name, so the test can look up Alice's
        // LuckPerms entry without the plugin.
        String id = CraftPlayer.offlineId("Alice").toString();
        assertEquals("admin", LuckPermsProvider.get().getUserManager().getUser(CraftPlayer.offlineId("Alice")).getPrimaryGroup());
        assertEquals("admin", YamlConfiguration.loadConfiguration(new File("plugins/LuckPerms/data.yml")).getString("users." + id + ".primary"));
        // A group missing from groups.yml gets the prefix "&7" plus its name and position 99,
        // hence 199admin.
        assertTrue(packets("Alice").contains(team("199admin", 0, "§7admin ", "GRAY", "[Alice]")));
        assertEquals(PREFIX + "§bAlice §7is now in the group §badmin§7.", console().get(console().size() - 1));

        // Four lines give three console answers; the sudo line's answer goes to Alice instead.
        run("setrank Alice", "setrank Nobody admin", "setrank Alice nogroup", "sudo Alice setrank Alice default");
        List<String> answers = console().subList(console().size() - 3, console().size());
        assertEquals(Arrays.asList(PREFIX + "§7Usage: §b/setrank <player> <group>", PREFIX + "§cThat player is not online.",
                PREFIX + "§cThat group does not exist."), answers);
        assertEquals(Arrays.asList(PREFIX + "§cYou do not have permission to do that."), player("Alice").messages);
    }

    @Test
    void reloadReadsGroupsAgainForTheConsoleOnly() throws Exception {
        start("LuckPerms");
        enableTablist();
        run("join Alice");
        edit(GROUPS, "default.prefix", "&aMember ");
        run("tablist reload");
        assertTrue(packets("Alice").contains(team("199default", 0, "§aMember ", "GREEN", "[Alice]")));
        assertEquals(PREFIX + "§aThe tablist has been reloaded.", console().get(console().size() - 1));

        // Both the bare command and an unknown argument answer with usage; the last two console
        // lines are what the two tab lines print, [reload] for the console and null for Alice.
        run("tablist", "tablist load", "tab console tablist ", "tab Alice tablist ", "sudo Alice tablist reload");
        assertEquals(Arrays.asList(PREFIX + "§7Usage: §b/tablist reload", PREFIX + "§7Usage: §b/tablist reload", "[reload]", "null"),
                console().subList(console().size() - 4, console().size()));
        assertEquals(Arrays.asList(PREFIX + "§cYou do not have permission to do that."), player("Alice").messages);
    }

    @Test
    void luckPermsEventsAddGroupsAndMovePlayers() throws Exception {
        start("LuckPerms");
        enableTablist();
        run("join Alice", "lp creategroup vip");
        // LuckPerms posts its events off the server thread; they take effect on the next tick.
        assertFalse(YamlConfiguration.loadConfiguration(GROUPS).contains("vip"));
        // One tick applies the creation, after which groups.yml holds vip with the prefix "&7vip
        // ".
        ticks(1);
        assertEquals("&7vip ", YamlConfiguration.loadConfiguration(GROUPS).getString("vip.prefix"));

        packets("Alice");
        run("lp user Alice parent set vip");
        // Nothing reaches the player until the next tick.
        assertEquals(new ArrayList<>(), packets("Alice"));
        ticks(1);
        List<String> got = packets("Alice");
        assertTrue(got.contains(team("199vip", 0, "§7vip ", "GRAY", "[Alice]")), got.toString());
        // Moving Alice resends her old team without her as well as her new one.
        assertTrue(got.contains(team("199default", 0, "§7default ", "GRAY", "[]")), got.toString());
    }

    @Test
    void positionGivenAsTextIsSavedAsNumber() throws Exception {
        edit(GROUPS, "default.prefix", "&7Guest ");
        edit(GROUPS, "default.suffix", "");
        // The position is stored as text; the plugin reads it as 5, writes it back as a number and
        // names the team 105default.
        edit(GROUPS, "default.position", "5");
        start("LuckPerms");
        enableTablist();
        run("join Alice");
        assertFalse(YamlConfiguration.loadConfiguration(GROUPS).isString("default.position"));
        assertEquals(5, YamlConfiguration.loadConfiguration(GROUPS).getInt("default.position"));
        assertTrue(packets("Alice").contains(team("105default", 0, "§7Guest ", "GRAY", "[Alice]")));
    }

    @Test
    void colourComesFromThePrefixsLastCode() throws Exception {
        // &k is a formatting code, not a colour, so the console reports MAGIC and the team colour
        // is GRAY.
        edit(GROUPS, "default.prefix", "&kGuest ");
        edit(GROUPS, "default.suffix", "");
        edit(GROUPS, "default.position", 99);
        // &z is no code at all: the prefix keeps the & unchanged and the colour prints as null.
        edit(GROUPS, "odd.prefix", "&zOdd ");
        edit(GROUPS, "odd.suffix", "");
        edit(GROUPS, "odd.position", 1);
        start("LuckPerms");
        run("lp creategroup odd");
        enableTablist();
        run("join Alice");
        List<String> got = packets("Alice");
        assertTrue(got.contains(team("199default", 0, "§kGuest ", "GRAY", "[Alice]")), got.toString());
        assertTrue(console().contains(PREFIX + "§cThe Color §4MAGIC §cdoes not exist!"));
        assertTrue(got.contains(team("101odd", 0, "&zOdd ", "null", "[]")), got.toString());
    }

    @Test
    void placeholderApiEnabledLaterIsFoundFiveTicksOn() throws Exception {
        config("change-time", 0);
        start("LuckPerms");
        enableTablist();
        // PlaceholderAPI is started only after Tablist is enabled; five ticks later Tablist has
        // found it, so the bundled header greets Alice by name.
        server.start("PlaceholderAPI");
        ticks(5);
        run("join Alice");
        ticks(5);
        assertTrue(headers("Alice").get(0).contains("Welcome, Alice!"));
    }

    @Test
    void packetListMatchesTheServerVersion() {
        // getPacket matches a server version string to its entry; a version it does not know gives
        // null.
        assertEquals(PacketList.v1_16, PacketList.getPacket("v1_16_R3"));
        assertEquals(PacketList.v1_8, PacketList.getPacket("v1_8_R3"));
        assertNull(PacketList.getPacket("v1_17_R1"));
    }
}
