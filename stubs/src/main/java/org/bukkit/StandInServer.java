// Stand-in for the Bukkit server API: a server that loads the plug-in that plugin.yml names,
// enables it and reads typed lines from standard input, one action a line:
//
//   join NAME                              a player joins
//   quit NAME                              a player leaves
//   client NAME TYPE [field=value ...]     the player's client sends a packet (Play.Client.TYPE)
//   server NAME TYPE [field=value ...]     the server sends the player a packet (Play.Server.TYPE)
//   phase NAME PHASE                       the player's connection enters the phase PLAY or
//                                          CONFIGURATION; while configured, client and server
//                                          lines name Configuration.Client/Server types
//   cmd NAME /label [args ...]             the player types a command
//   fish NAME STATE HOOK_ID [CAUGHT]       the player fishes (PlayerFishEvent): STATE is a
//                                          PlayerFishEvent.State, HOOK_ID the hook's entity id,
//                                          CAUGHT the name of the player the hook holds
//   tick [N]                               the server runs N ticks (1 if N is left out)
//   stop                                   the plug-in is disabled and the server stops
//
// Blank lines and lines starting with # are skipped; end of input stops as `stop` does. It prints
// what the players are sent ("to NAME: ...") and what the plug-in and the server log. An exception
// thrown by the plug-in is logged with its stack trace, and the server goes on.
package org.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInServer implements Server {
    private final PrintStream out;
    private final Logger logger;
    private final World world = () -> "world";
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Events events = new Events();
    private final Scheduler scheduler = new Scheduler();
    private final Commands commands = new Commands();
    private final StandInPackets packets;
    private JavaPlugin plugin;
    private String pluginLabel;
    private int nextEntityId = 1;

    public StandInServer(PrintStream out) {
        this.out = out;
        this.logger = logger(null);
        this.packets = new StandInPackets(this);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!server.handle(line)) {
                break;
            }
        }
        server.stop();
    }

    /** Loads the class that plugin.yml names under "main" and enables it. */
    public void start() throws IOException {
        Bukkit.setServer(this);
        Map<String, String> description = new HashMap<>();
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml is not on the class path");
            }
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && !line.startsWith(" ") && !line.startsWith("#")) {
                    String value = line.substring(colon + 1).trim();
                    description.put(line.substring(0, colon).trim(), value.replaceAll("^['\"]|['\"]$", ""));
                }
            }
        }
        String name = description.get("name");
        if (name == null || description.get("main") == null) {
            throw new IOException("plugin.yml names no plug-in (name) or no class (main)");
        }
        pluginLabel = name + " v" + description.get("version");
        try {
            plugin = (JavaPlugin) Class.forName(description.get("main")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException error) {
            throw new IOException("could not load " + description.get("main"), error);
        }
        plugin.init(this, name, logger(name));
        plugin.getLogger().info("Enabling " + pluginLabel);
        try {
            plugin.onEnable();
        } catch (Throwable error) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + pluginLabel, error);
        }
    }

    /** Carries out one typed line; returns false once the line is `stop`. */
    public boolean handle(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return true;
        }
        String verb = words[0];
        try {
            switch (verb) {
                case "stop" -> {
                    return false;
                }
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "join" -> join(argument(words, 1));
                case "quit" -> quit(player(argument(words, 1)));
                case "phase" -> packets.phase(player(argument(words, 1)), argument(words, 2));
                case "client", "server" -> {
                    StandInPlayer player = player(argument(words, 1));
                    Map<String, String> fields = new LinkedHashMap<>();
                    for (String word : Arrays.copyOfRange(words, Math.min(3, words.length), words.length)) {
                        int equals = word.indexOf('=');
                        if (equals <= 0) {
                            throw new IllegalArgumentException("a field is written name=value: " + word);
                        }
                        fields.put(word.substring(0, equals), word.substring(equals + 1));
                    }
                    if (verb.equals("client")) {
                        packets.fromClient(player, argument(words, 2), fields);
                    } else {
                        packets.toClient(player, argument(words, 2), fields);
                    }
                }
                case "cmd" -> command(player(argument(words, 1)), line.trim().split("\\s+", 3)[2]);
                case "fish" -> {
                    StandInPlayer player = player(argument(words, 1));
                    Player caught = words.length > 4 ? player(words[4]) : null;
                    StandInHook hook = new StandInHook(this, Integer.parseInt(argument(words, 3)),
                            player.getLocation(), caught);
                    events.callEvent(new PlayerFishEvent(player, caught, hook,
                            PlayerFishEvent.State.valueOf(argument(words, 2).toUpperCase())));
                }
                default -> throw new IllegalArgumentException("unknown line: " + line.trim());
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException error) {
            logger.warning(error.getMessage() == null ? error.toString() : error.getMessage());
        } catch (RuntimeException error) {
            logger.log(Level.WARNING, "Could not carry out: " + line.trim(), error);
        }
        return true;
    }

    /** Disables the plug-in; the players still online leave first, as on a real stop. */
    public void stop() {
        for (StandInPlayer player : new ArrayList<>(players.values())) {
            quit(player);
        }
        if (plugin != null) {
            plugin.getLogger().info("Disabling " + pluginLabel);
            try {
                plugin.onDisable();
            } catch (Throwable error) {
                logger.log(Level.SEVERE, "Error occurred while disabling " + pluginLabel, error);
            }
            scheduler.tasks.clear();
            // The plug-in's packet listeners go with it, as when its PacketEvents is unloaded.
            com.github.retrooper.packetevents.PacketEvents.getAPI().getEventManager().unregisterAllListeners();
            plugin = null;
        }
        logger.info("Server stopped");
    }

    public StandInPlayer join(String name) {
        if (players.containsKey(name)) {
            throw new IllegalArgumentException(name + " is already online");
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, uuid, nextEntityId++,
                new Location(world, 0.5, 64, 0.5));
        players.put(name, player);
        packets.connect(player);
        logger.info(name + " joined the game (entity id " + player.getEntityId() + ", uuid " + uuid + ")");
        events.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StandInPlayer player) {
        events.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
        packets.disconnect(player);
        logger.info(player.getName() + " left the game");
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            scheduler.tick();
        }
    }

    /** Runs `/label args` as typed by the player. */
    public void command(StandInPlayer player, String typed) {
        if (!typed.startsWith("/")) {
            throw new IllegalArgumentException("a command starts with /: " + typed);
        }
        String[] words = typed.substring(1).split(" ", -1);
        String label = words[0];
        logger.info(player.getName() + " issued server command: " + typed);
        Command command = commands.getCommand(label);
        if (command == null) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(player, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable error) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + pluginLabel, error);
            player.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    public StandInPlayer player(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** Prints one thing that a player is sent. */
    void toPlayer(String name, String what) {
        out.println("to " + name + ": " + what);
    }

    /** Logs an exception thrown by a call into the plug-in, and goes on. */
    void pluginError(String what, Throwable error) {
        logger.log(Level.SEVERE, what + " (" + pluginLabel + ")", error);
    }

    private static String argument(String[] words, int index) {
        if (index >= words.length) {
            throw new IllegalArgumentException("missing argument " + index + " of: " + String.join(" ", words));
        }
        return words[index];
    }

    /** A logger that prints "[LEVEL] [plugin] message" (the server's own has no plugin part). */
    private Logger logger(String name) {
        Logger made = Logger.getAnonymousLogger();
        made.setUseParentHandlers(false);
        made.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringBuilder line = new StringBuilder("[" + record.getLevel() + "] ");
                if (name != null) {
                    line.append('[').append(name).append("] ");
                }
                line.append(record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                out.println(line);
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        return made;
    }

    @Override
    public PluginManager getPluginManager() {
        return events;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public CommandMap getCommandMap() {
        return commands;
    }

    public Collection<StandInPlayer> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    /** Hands each event to the @EventHandler methods whose parameter takes it. */
    private final class Events implements PluginManager {
        private record Handler(Listener listener, Method method, Plugin plugin) {
        }

        private final List<Handler> handlers = new ArrayList<>();

        @Override
        public void registerEvents(Listener listener, Plugin plugin) {
            for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                            && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                        method.setAccessible(true);
                        handlers.add(new Handler(listener, method, plugin));
                    }
                }
            }
        }

        @Override
        public void callEvent(Event event) {
            for (Handler handler : List.copyOf(handlers)) {
                if (!handler.method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (InvocationTargetException error) {
                    logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + pluginLabel,
                            error.getCause());
                } catch (IllegalAccessException error) {
                    throw new IllegalStateException(error);
                }
            }
        }
    }

    /** Runs tasks tick by tick, in the order they were scheduled. */
    private final class Scheduler implements BukkitScheduler {
        private final List<Task> tasks = new ArrayList<>();
        private long currentTick;
        private int nextId = 1;

        private final class Task implements BukkitTask {
            private final int id = nextId++;
            private final Runnable body;
            private final long period;
            private long due;

            Task(Runnable body, long delay, long period) {
                this.body = body;
                this.period = period;
                this.due = currentTick + Math.max(1, delay);
            }

            @Override
            public int getTaskId() {
                return id;
            }

            @Override
            public void cancel() {
                tasks.remove(this);
            }
        }

        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return add(new Task(task, 1, -1));
        }

        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
            return add(new Task(task, delay, Math.max(1, period)));
        }

        private Task add(Task task) {
            tasks.add(task);
            return task;
        }

        void tick() {
            currentTick++;
            for (Task task : List.copyOf(tasks)) {
                if (task.due != currentTick || !tasks.contains(task)) {
                    continue;
                }
                if (task.period < 0) {
                    tasks.remove(task);
                } else {
                    task.due += task.period;
                }
                try {
                    task.body.run();
                } catch (Throwable error) {
                    logger.log(Level.WARNING, "Task #" + task.id + " for " + pluginLabel
                            + " generated an exception", error);
                }
            }
        }
    }

    /** Commands by label: their names, their aliases and "prefix:name". */
    private static final class Commands implements CommandMap {
        private final Map<String, Command> known = new HashMap<>();

        @Override
        public boolean register(String fallbackPrefix, Command command) {
            known.put(fallbackPrefix.toLowerCase() + ":" + command.getName().toLowerCase(), command);
            for (String alias : command.getAliases()) {
                known.putIfAbsent(alias.toLowerCase(), command);
            }
            return known.putIfAbsent(command.getName().toLowerCase(), command) == null;
        }

        @Override
        public Command getCommand(String label) {
            return known.get(label.toLowerCase());
        }
    }
}
