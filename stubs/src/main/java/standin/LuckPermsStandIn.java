// Stand-in for the LuckPerms plugin. It hands the plugins the served LuckPerms API, with just the
// members that they call, through java.lang.reflect.Proxy. The groups, and each user's groups,
// live in plugins/LuckPerms/data.yml; the group default always exists, and a player who joins
// for the first time is put in it. Its command lp knows "creategroup NAME" and
// "user NAME parent set GROUP". Like LuckPerms, it posts its events off the server thread; it
// waits for the subscribers to return.
package standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.actionlog.Action;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.group.GroupCreateEvent;
import net.luckperms.api.event.log.LogPublishEvent;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsStandIn extends JavaPlugin implements Listener, CommandExecutor {

    private final File file = new File("plugins/LuckPerms/data.yml");
    private final Map<String, Group> groups = new HashMap<>();
    private final List<Map.Entry<Class<?>, Consumer<Object>>> subscribers = new ArrayList<>();
    private YamlConfiguration data;

    @Override
    public void onEnable() {
        data = YamlConfiguration.loadConfiguration(file);
        addGroup("default");
        LuckPerms api = proxy(LuckPerms.class, (method, args) -> {
            switch (method) {
                case "getEventBus":
                    return proxy(EventBus.class, this::subscribe);
                case "getGroupManager":
                    return proxy(GroupManager.class, this::groupManager);
                case "getUserManager":
                    return proxy(UserManager.class, this::userManager);
                default:
                    return only(method, "getNodeBuilderRegistry", proxy(NodeBuilderRegistry.class, (m, a) -> only(m, "forInheritance", builder(null))));
            }
        });
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Bukkit.getPluginManager().registerEvents(this, this);
        getCommand("lp").setExecutor(this);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        String path = "users." + event.getPlayer().getUniqueId();
        if (!data.contains(path)) {
            setParent(path, "default");
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 2 && args[0].equals("creategroup")) {
            String name = args[1].toLowerCase();
            if (addGroup(name)) {
                save();
                sender.sendMessage("LuckPerms: created group " + name);
                publish(proxy(GroupCreateEvent.class, (m, a) -> only(m, "getGroup", group(name))));
            } else {
                sender.sendMessage("LuckPerms: group " + name + " already exists");
            }
        } else if (args.length == 5 && args[0].equals("user") && args[2].equals("parent") && args[3].equals("set")) {
            String name = args[4].toLowerCase();
            if (!data.getStringList("groups").contains(name)) {
                sender.sendMessage("LuckPerms: no group " + name);
                return true;
            }
            setParent("users." + CraftPlayer.offlineId(args[1]), name);
            sender.sendMessage("LuckPerms: " + args[1] + " now has the parent " + name);
            Action.Target target = proxy(Action.Target.class, (m, a) -> only(m, "getName", args[1]));
            Action entry = proxy(Action.class, (m, a) -> m.equals("getTarget") ? target : only(m, "getDescription", "parent set " + name));
            publish(proxy(LogPublishEvent.class, (m, a) -> only(m, "getEntry", entry)));
        } else {
            sender.sendMessage("LuckPerms: lp creategroup NAME | lp user NAME parent set GROUP");
        }
        return true;
    }

    private boolean addGroup(String name) {
        List<String> names = data.getStringList("groups");
        if (names.contains(name)) {
            return false;
        }
        names.add(name);
        data.set("groups", names);
        return true;
    }

    /**
     * Makes the group the user's only parent and primary group, and saves.
     */
    private void setParent(String path, String name) {
        data.set(path + ".primary", name);
        data.set(path + ".parents", new ArrayList<>(Collections.singletonList(name)));
        save();
    }

    /**
     * Writes the whole data file right away, whatever user or group was passed, and returns a
     * future that is already complete; LuckPerms saves only the given user or group and completes
     * the future when its storage work is done.
     */
    private CompletableFuture<Void> save() {
        try {
            data.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return CompletableFuture.completedFuture(null);
    }

    private void publish(Object event) {
        Thread thread = new Thread(() -> {
            for (Map.Entry<Class<?>, Consumer<Object>> subscriber : new ArrayList<>(subscribers)) {
                if (subscriber.getKey().isInstance(event)) {
                    subscriber.getValue().accept(event);
                }
            }
        }, "LuckPerms event");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private Object subscribe(String method, Object[] args) {
        only(method, "subscribe", null);
        subscribers.add(new AbstractMap.SimpleEntry<>((Class<?>) args[0], (Consumer<Object>) args[1]));
        // Returns null, where the LuckPerms event bus returns an EventSubscription that can later
        // be closed.
        return null;
    }

    private Object groupManager(String method, Object[] args) {
        switch (method) {
            case "getGroup":
                String name = ((String) args[0]).toLowerCase();
                return data.getStringList("groups").contains(name) ? group(name) : null;
            case "getLoadedGroups":
                Set<Group> loaded = new HashSet<>();
                for (String group : data.getStringList("groups")) {
                    loaded.add(group(group));
                }
                return loaded;
            case "saveGroup":
                return save();
            default:
                throw new UnsupportedOperationException(method);
        }
    }

    private Group group(String name) {
        return groups.computeIfAbsent(name, key -> proxy(Group.class, (m, a) -> only(m, "getName", key)));
    }

    private Object userManager(String method, Object[] args) {
        if (method.equals("saveUser")) {
            return save();
        }
        String path = "users." + (UUID) only(method, "getUser", args[0]);
        return !data.contains(path) ? null : proxy(User.class, (m, a) -> {
            switch (m) {
                case "getPrimaryGroup":
                    return data.getString(path + ".primary");
                case "setPrimaryGroup":
                    // Returns null, where LuckPerms returns a DataMutateResult from
                    // setPrimaryGroup.
                    data.set(path + ".primary", a[0]);
                    return null;
                default:
                    return only(m, "data", proxy(NodeMap.class, (node, n) -> changeParents(path, node, (InheritanceNode) n[0])));
            }
        });
    }

    private Object changeParents(String path, String method, InheritanceNode node) {
        List<String> parents = data.getStringList(path + ".parents");
        parents.remove(node.getGroupName());
        if (method.equals("add")) {
            parents.add(node.getGroupName());
        } else {
            only(method, "remove", null);
        }
        data.set(path + ".parents", parents);
        // Returns null for both add and remove, where the LuckPerms NodeMap returns a
        // DataMutateResult.
        return null;
    }

    /**
     * An inheritance node builder for the group, or for none yet.
     */
    private InheritanceNode.Builder builder(String group) {
        return proxy(InheritanceNode.Builder.class, (method, args) -> method.equals("group")
                ? builder((String) args[0])
                : only(method, "build", proxy(InheritanceNode.class, (m, a) -> only(m, "getGroupName", group))));
    }

    /**
     * The answer when the method is the member, else an UnsupportedOperationException.
     */
    private static Object only(String method, String member, Object answer) {
        if (!method.equals(member)) {
            throw new UnsupportedOperationException(method);
        }
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> members) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName();
                default:
                    return members.apply(method.getName(), args);
            }
        });
    }
}
