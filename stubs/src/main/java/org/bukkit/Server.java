// Stand-in for the Bukkit server API: a server with its worlds, online players, plugin channels and
// scheduler. It loads a plugin from its plugin.yml, enables and disables it, and runs the command
// lines that the console or a player types. Everything it shows goes to one console output.
package org.bukkit;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    public final PrintStream out;
    private final Path pluginsFolder;
    private final ConsoleCommandSender console;
    private final Messenger messenger = new Messenger();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<Player> players = new ArrayList<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    /**
     * Each plugin's data folder is pluginsFolder/name.
     */
    public Server(Path pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        this.console = new ConsoleCommandSender(out);
        Bukkit.server = this;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public List<Player> getOnlinePlayers() {
        return players;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * Loads the plugin in a jar or classes folder as its plugin.yml describes, and enables it.
     */
    public JavaPlugin loadPlugin(Path jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> declared = new HashMap<>();
        ((Map<?, ?>) description.getOrDefault("commands", Map.of()))
                .keySet().forEach(label -> declared.put(label.toString(), new PluginCommand()));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, pluginsFolder.resolve(name).toFile(), logger(name), loader, declared);
        commands.putAll(declared);
        plugin.onEnable();
        plugins.add(plugin);
        return plugin;
    }

    public void disablePlugins() {
        plugins.forEach(plugin -> {
            plugin.onDisable();
            scheduler.cancelTasks(plugin);
        });
        plugins.clear();
        commands.clear();
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public Player join(String name, String world, double x, double y, double z) {
        Player player = new Player(this, name, new Location(worlds.computeIfAbsent(world, w -> new World()), x, y, z));
        players.add(player);
        return player;
    }

    public void quit(Player player) {
        players.remove(player);
    }

    /**
     * Runs a command line, the command's label first, as the sender typed it.
     */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * The completions for the last word of a partly typed command line; a trailing space leaves an
     * empty last word.
     */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        return command == null || words.length == 1
                ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
