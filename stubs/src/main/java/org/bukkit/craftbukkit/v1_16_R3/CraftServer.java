// Stand-in for the server, version v1_16_R3 (its package names the version to the plugin). It
// enables the stand-in plugins named as arguments, then each jar in ./plugins, runs 20 ticks a
// second and reads console lines from standard input; see the README for the lines it knows.
package org.bukkit.craftbukkit.v1_16_R3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class CraftServer implements Server, PluginManager, BukkitScheduler {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Map<String, CraftPlayer> players = new LinkedHashMap<>();
    private final Console console = new Console();
    private long currentTick;
    private int lastTaskId;
    private boolean running = true;

    public CraftServer() {
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        CraftServer server = new CraftServer();
        server.start(args);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            long next = System.currentTimeMillis() + 50;
            for (String line; server.running && (line = lines.poll()) != null; ) {
                try {
                    server.handle(line);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            if (server.running) {
                server.tick();
            }
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    /**
     * Enables the stand-in plugins of the given names in that order, then each jar in ./plugins.
     */
    public void start(String... standIns) throws Exception {
        // Each plugin is enabled as soon as it is loaded, in this order, with no sorting by depend
        // or softdepend as Bukkit does.
        for (String name : standIns) {
            enable(getClass().getClassLoader(), getClass().getClassLoader().getResource("standin/" + name + ".yml"));
        }
        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            enable(loader, loader.findResource("plugin.yml"));
        }
    }

    /**
     * Loads the main class that the description names through the loader and enables it, with
     * the data folder plugins/NAME and the commands of the description.
     */
    public void enable(ClassLoader loader, URL descriptionFile) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = descriptionFile.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getConstructor().newInstance();
        plugin.init(description, new File("plugins", description.getName()));
        plugins.put(description.getName(), plugin);
        // Aliases in plugin.yml are not registered here, unlike Bukkit.
        for (String name : description.getCommands().keySet()) {
            commands.put(name, new PluginCommand());
        }
        enabled.add(plugin);
        plugin.onEnable();
    }

    /**
     * One console line: join, quit, sudo, tab or stop, else a console command.
     */
    public void handle(String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "join":
                CraftPlayer player = new CraftPlayer(words[1]);
                players.put(words[1].toLowerCase(), player);
                callEvent(new PlayerJoinEvent(player));
                break;
            case "quit":
                callEvent(new PlayerQuitEvent((Player) sender(words[1])));
                players.remove(words[1].toLowerCase());
                break;
            case "sudo":
                dispatch(sender(words[1]), words[2]);
                break;
            case "tab":
                tabComplete(sender(words[1]), words[2]);
                break;
            case "stop":
                for (Plugin plugin : plugins.values()) {
                    disablePlugin(plugin);
                }
                running = false;
                break;
            default:
                dispatch(console, line);
        }
    }

    private CommandSender sender(String name) {
        CommandSender sender = name.equals("console") ? console : players.get(name.toLowerCase());
        if (sender == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return sender;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            // No permission test is made and onCommand's result is ignored; Bukkit checks the
            // command's permission and sends its usage when it returns false.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /**
     * Prints what the command's tab completer gives for the words, the last one perhaps empty.
     */
    private void tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null) {
            console.sendMessage("No tab completer: " + words[0]);
        } else {
            // A null completion list prints as null here, where Bukkit falls back to matching
            // online player names.
            console.sendMessage(String.valueOf(command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))));
        }
    }

    private void callEvent(Object event) {
        // Handlers run in registration order here, with no event priorities as in Bukkit.
        for (Map.Entry<Listener, Method> handler : new ArrayList<>(handlers)) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (InvocationTargetException e) {
                    e.getCause().printStackTrace();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Runs the tasks that are due on the next tick.
     */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled) {
                tasks.remove(task);
            } else if (task.due <= currentTick) {
                // A period of 0 runs once here, where Bukkit's runTaskTimer turns 0 into 1 and
                // repeats every tick.
                if (task.period > 0) {
                    task.due += task.period;
                } else {
                    tasks.remove(task);
                }
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0).id;
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period);
    }

    private Task schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return enabled.contains(plugins.get(name));
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        // Only onDisable runs; Bukkit also cancels the plugin's tasks and drops its listeners.
        if (enabled.remove(plugin)) {
            plugin.onDisable();
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, where Bukkit also registers the listener class's own
        // non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(new AbstractMap.SimpleEntry<>(listener, method));
            }
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Console getConsoleSender() {
        return console;
    }

    @Override
    public Collection<CraftPlayer> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact name, in any case, matches here; Bukkit's getPlayer also accepts a name
        // prefix.
        return players.get(name.toLowerCase());
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    private final class Task implements BukkitTask {

        private final int id = ++lastTaskId;
        private final Runnable runnable;
        private final long period;
        private long due;
        private boolean cancelled;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * The console holds every permission, and keeps and prints each message that it receives.
     */
    public static final class Console implements ConsoleCommandSender {

        public final List<String> messages = new ArrayList<>();

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }
}
