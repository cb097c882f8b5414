/*
 * Parses the /medias admin command and passes each request to the plugin. onCommand checks the
 * admin permission, then routes the first argument to the show/showlocal, stop, list or lang
 * handler, and falls back to the help text. The show and stop handlers resolve a player selector
 * through getTargets and call the plugin once for each resolved player, while list scans the
 * plugin's media folder on disk. Most replies come from Lang in the plugin's current language,
 * which handleLang can change between commands. onTabComplete follows the same argument layout and
 * filters its suggestions by the prefix of the last typed argument.
 */
package org.talmevan.animatedFramesPL;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /medias command executor.
 */
public class Mediacommand implements CommandExecutor, TabCompleter {

    /**
     * Supplies the language, the server media lookup and the per-player send calls, and is shared
     * by every handler.
     */
    private final AnimatedFramesPL plugin;

    /**
     * Accepted position names, used both to validate handleShow's fifth argument and as its tab
     * completions. contains() is case-sensitive, so input is lowercased before the check.
     */
    private static final List<String> POSITIONS = Arrays.asList(
            "center", "topleft", "topright", "bottomleft", "bottomright",
            "topcenter", "bottomcenter", "leftcenter", "rightcenter", "fullscreen"
    );

    /**
     * Inclusive scale bounds: 0.05 and 10 pass, while 0.04 or 10.5 are rejected. They are not
     * applied in fullscreen, where no scale is parsed.
     */
    private static final float SCALE_MIN = 0.05f;
    private static final float SCALE_MAX = 10.0f;

    public Mediacommand(AnimatedFramesPL plugin) {
        this.plugin = plugin;
    }

    /**
     * Read on every call, so a language change made by handleLang affects the very next message.
     */
    private String lang() {
        return plugin.getLang();
    }

    /**
     * Returns true on every path, so Bukkit never echoes the command's usage line. The subcommand
     * match is case-insensitive, and unknown subcommands fall back to help.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // Checked before anything else, so players without the permission cannot even see the help
        // text.
        if (!sender.hasPermission("animatedframes.admin")) {
            sender.sendMessage(Lang.NO_PERMISSION.get(lang()));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "show":
                return handleShow(sender, args, false);
            case "showlocal":
                return handleShow(sender, args, true);
            case "stop":
                return handleStop(sender, args);
            case "list":
                return handleList(sender);
            case "lang":
                return handleLang(sender, args);
            case "help":
                sendHelp(sender);
                return true;
            default:
                sendHelp(sender);
                return true;
        }
    }

    /**
     * Returns true even when listing fails, because the failure is reported to the sender rather
     * than thrown.
     */
    private boolean handleList(CommandSender sender) {
        // Lists supported media files in the plugin's media folder
        Path mediaFolderPath = plugin.getDataFolder().toPath().resolve("media");
        try {
            // Creating the folder first means a fresh install reports an empty folder instead of
            // failing in Files.list.
            Files.createDirectories(mediaFolderPath);
            List<String> media;
            // try-with-resources closes the directory stream that Files.list holds open.
            try (Stream<Path> stream = Files.list(mediaFolderPath)) {
                // The extension test runs on the lowercased name, so "Intro.GIF" is listed but
                // "clip.mov" is not; the results are sorted case-insensitively.
                media = stream
                        .filter(Files::isRegularFile)
                        .map(p -> p.getFileName().toString())
                        .filter(name -> name.toLowerCase().matches(".*\\.(png|jpg|jpeg|gif|mp4|webm)$"))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.toList());
            }
            if (media.isEmpty()) {
                // Spanish text only when the language is "es", English otherwise; these lines
                // bypass Lang.
                sender.sendMessage(("es".equals(plugin.getLang()) ? "§eNo hay archivos en §f" : "§eNo files found in §f")
                        + mediaFolderPath.toAbsolutePath());
            } else {
                sender.sendMessage(("es".equals(plugin.getLang()) ? "§aArchivos del servidor (§f" : "§aServer files (§f")
                        + media.size() + "§a):\n§f- " + String.join("\n- ", media));
            }
        } catch (Exception e) {
            // Any exception, including I/O errors, ends up here; the message is English whatever
            // the language.
            sender.sendMessage("§cCould not list server media: " + e.getMessage());
        }
        return true;
    }

    /**
     * Layout: args[1] is the target, args[2] the media, args[3] the duration in seconds (0, the
     * default, means infinite), args[4] the position. Fullscreen puts the volume in args[5]; other
     * positions take the scale in args[5] and the volume in args[6]. All validation runs before
     * targets are resolved, so bad input never reaches a player.
     */
    private boolean handleShow(CommandSender sender, String[] args, boolean local) {
        if (args.length < 3) {
            sender.sendMessage(Lang.SHOW_USAGE.get(lang()));
            sender.sendMessage(Lang.SHOW_USAGE_EXAMPLE.get(lang()));
            return true;
        }

        String targetSelector     = args[1];
        String mediaName          = args[2];
        float  duration           = 0.0f;
        String position           = "center";
        float  scale              = 1.0f;
        int    volume             = 80;

        if (args.length >= 4) {
            // An unparseable value becomes -1 and fails the check: "10" gives 10.0, while "abc" is
            // rejected.
            duration = parseFloat(args[3], -1.0f);
            if (duration < 0) {
                sender.sendMessage(Lang.SHOW_INVALID_TIME.get(lang()));
                return true;
            }
        }

        if (args.length >= 5) {
            position = args[4].toLowerCase();
            if (!POSITIONS.contains(position)) {
                sender.sendMessage(Lang.SHOW_INVALID_POSITION.get(lang()));
                return true;
            }
        }

        // Fullscreen moves the volume up one slot: "/medias show @a v.mp4 0 fullscreen 50" sets
        // volume 50 and leaves scale at 1.0, and any seventh argument is ignored.
        if ("fullscreen".equals(position)) {
            if (args.length >= 6) {
                // A failed parse yields -1, so the same 0..100 range check (inclusive) rejects it.
                volume = parseInt(args[5], -1);
                if (volume < 0 || volume > 100) {
                    sender.sendMessage(Lang.SHOW_INVALID_VOLUME.get(lang()));
                    return true;
                }
            }
        } else {
            if (args.length >= 6) {
                // A failed parse yields -1, which is below SCALE_MIN and is rejected by the same
                // check.
                scale = parseFloat(args[5], -1.0f);
                if (scale < SCALE_MIN || scale > SCALE_MAX) {
                    sender.sendMessage(Lang.SHOW_INVALID_SCALE.get(lang()));
                    return true;
                }
            }
            if (args.length >= 7) {
                volume = parseInt(args[6], -1);
                if (volume < 0 || volume > 100) {
                    sender.sendMessage(Lang.SHOW_INVALID_VOLUME.get(lang()));
                    return true;
                }
            }
        }

        List<Player> targets = getTargets(sender, targetSelector);
        if (targets.isEmpty()) {
            sender.sendMessage(Lang.SHOW_NO_TARGETS.get(lang()) + targetSelector);
            return true;
        }

        // Only server mode checks that the media exists; showlocal passes the name through
        // unchecked.
        if (!local && !plugin.hasServerMedia(mediaName)) {
            sender.sendMessage("§cServer media not found or invalid: " + mediaName);
            return true;
        }

        // Each target gets its own call with identical parameters.
        for (Player player : targets) {
            if (local) {
                plugin.sendMediaDisplay(player, mediaName, duration, position, scale, volume);
            } else {
                // modo server file
                plugin.sendServerMedia(player, mediaName, duration, position, scale, volume);
            }
        }

        // Zero prints the localized "infinite" text; otherwise float concatenation gives, for
        // example, "10.0s" for 10.
        String durationStr = (duration == 0) ? Lang.SHOW_DURATION_INFINITE.get(lang()) : duration + "s";
        sender.sendMessage(String.format(Lang.SHOW_SUCCESS.get(lang()), mediaName, targets.size()));
        sender.sendMessage(String.format(Lang.SHOW_INFO_DURATION.get(lang()), durationStr));
        sender.sendMessage(String.format(Lang.SHOW_INFO_POSITION.get(lang()), position));
        // No scale line for fullscreen, because no scale was parsed there.
        if (!"fullscreen".equals(position)) {
            sender.sendMessage(String.format(Lang.SHOW_INFO_SCALE.get(lang()), scale));
        }
        sender.sendMessage(String.format(Lang.SHOW_INFO_VOLUME.get(lang()), volume));
        return true;
    }

    /**
     * Same selector rules as show; each resolved player gets one stop call.
     */
    private boolean handleStop(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Lang.STOP_USAGE.get(lang()));
            sender.sendMessage(Lang.STOP_USAGE_EXAMPLE.get(lang()));
            return true;
        }

        List<Player> targets = getTargets(sender, args[1]);
        if (targets.isEmpty()) {
            sender.sendMessage(Lang.STOP_NO_TARGETS.get(lang()) + args[1]);
            return true;
        }

        for (Player player : targets) {
            plugin.sendMediaStop(player);
        }

        sender.sendMessage(String.format(Lang.STOP_SUCCESS.get(lang()), targets.size()));
        return true;
    }

    private boolean handleLang(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Lang.LANG_USAGE.get(lang()));
            return true;
        }
        // Lowercased before validation, so "ES" is stored as "es".
        String newLang = args[1].toLowerCase();
        if (!AnimatedFramesPL.VALID_LANGS.contains(newLang)) {
            // Still uses the old language, since nothing has changed yet.
            sender.sendMessage(Lang.LANG_INVALID.get(lang()));
            return true;
        }
        plugin.setLang(newLang);
        // Confirm in the newly-set language
        sender.sendMessage(String.format(Lang.LANG_CHANGED.get(newLang), newLang));
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Lang.HELP_HEADER.get(lang()));
        sender.sendMessage("");
        sender.sendMessage(Lang.HELP_SHOW_CMD.get(lang()));
        sender.sendMessage(Lang.HELP_SHOW_DESC.get(lang()));
        sender.sendMessage(Lang.HELP_SHOW_TIME.get(lang()));
        sender.sendMessage(Lang.HELP_SHOW_POSITIONS.get(lang()));
        sender.sendMessage(Lang.HELP_SHOW_SCALE.get(lang()));
        sender.sendMessage("");
        sender.sendMessage(Lang.HELP_STOP_CMD.get(lang()));
        sender.sendMessage(Lang.HELP_STOP_DESC.get(lang()));
        // This line is hardcoded and chooses between Spanish and English directly instead of going
        // through Lang.
        sender.sendMessage("§f/medias list §7- " + ("es".equals(lang()) ? "Lista archivos del servidor" : "Lists server files"));
        sender.sendMessage("");
        sender.sendMessage(Lang.HELP_LANG_CMD.get(lang()));
        sender.sendMessage(Lang.HELP_LANG_DESC.get(lang()));
        sender.sendMessage("");
        sender.sendMessage(Lang.HELP_SELECTORS.get(lang()));
        sender.sendMessage("");
        sender.sendMessage(Lang.HELP_EXAMPLES.get(lang()));
        sender.sendMessage("  §f/medias show @a 1.gif");
        sender.sendMessage("  §f/medias showlocal @a 1.gif");
        sender.sendMessage("  §f/medias show @a 1.gif 10 center 1");
        sender.sendMessage("  §f/medias show Notch video.mp4 30 topleft 1.5");
        sender.sendMessage("  §f/medias show @p imagen.png 0 bottomright 2");
        sender.sendMessage("  §f/medias stop @a");
    }

    /**
     * Callers pass a sentinel that lies outside the valid range, so a single range check covers
     * both bad syntax and bad values.
     */
    private float parseFloat(String value, float defaultValue) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Selectors are matched case-insensitively, and an empty list means no match; every caller
     * treats empty as an error. singletonList results are immutable, and callers only read them.
     */
    private List<Player> getTargets(CommandSender sender, String targetSelector) {
        Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();
        switch (targetSelector.toLowerCase()) {
            case "@a":
                return new ArrayList<>(onlinePlayers);
            case "@s":
                // From the console, @s matches nobody.
                if (sender instanceof Player) {
                    return Collections.singletonList((Player) sender);
                }
                return new ArrayList<>();
            case "@p":
                // The sender is itself online and at distance 0, so a player's @p picks the sender
                // unless another player at exactly the same spot comes first in iteration (the
                // strict < keeps the first). Players in other worlds are skipped.
                if (sender instanceof Player) {
                    Player closest = null;
                    double minDistance = Double.MAX_VALUE;
                    Player senderPlayer = (Player) sender;
                    for (Player p : onlinePlayers) {
                        if (!p.getWorld().equals(senderPlayer.getWorld())) continue;
                        double distance = p.getLocation().distanceSquared(senderPlayer.getLocation());
                        if (distance < minDistance) {
                            minDistance = distance;
                            closest = p;
                        }
                    }
                    return closest != null ? Collections.singletonList(closest) : new ArrayList<>();
                }
                // A non-player sender gets the first online player in iteration order.
                return onlinePlayers.isEmpty()
                        ? new ArrayList<>()
                        : Collections.singletonList(onlinePlayers.iterator().next());
            case "@r":
                return onlinePlayers.isEmpty()
                        ? new ArrayList<>()
                        : Collections.singletonList(
                        new ArrayList<>(onlinePlayers).get(new Random().nextInt(onlinePlayers.size())));
            default:
                // An exact name match wins; Bukkit.getPlayer then falls back to a case-insensitive
                // name-prefix match.
                Player player = Bukkit.getPlayerExact(targetSelector);
                if (player != null) return Collections.singletonList(player);
                player = Bukkit.getPlayer(targetSelector);
                if (player != null) return Collections.singletonList(player);
                return new ArrayList<>();
        }
    }

    /**
     * args.length counts the argument being typed, so 2 means the target is being entered. The
     * media name (length 3) gets no suggestions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            completions.addAll(Arrays.asList("show", "showlocal", "stop", "list", "lang", "help"));
        } else if (args[0].equalsIgnoreCase("show") || args[0].equalsIgnoreCase("showlocal")) {
            if (args.length == 2) {
                completions.addAll(getPlayerAndSelectorSuggestions());
            } else if (args.length == 4) {
                completions.addAll(Arrays.asList("0", "5", "10", "30", "60"));
            } else if (args.length == 5) {
                completions.addAll(POSITIONS);
            } else if (args.length == 6) {
                String pos = args[4].toLowerCase();
                // Mirrors handleShow: fullscreen takes the volume in the sixth slot, other
                // positions take the scale.
                if ("fullscreen".equals(pos)) {
                    completions.addAll(Arrays.asList("80", "100", "50", "0"));
                } else {
                    completions.addAll(Arrays.asList("0.5", "1", "1.5", "2", "5", "10"));
                }
            } else if (args.length == 7) {
                completions.addAll(Arrays.asList("80", "100", "50", "0"));
            }
        } else if (args[0].equalsIgnoreCase("stop")) {
            if (args.length == 2) {
                completions.addAll(getPlayerAndSelectorSuggestions());
            }
        } else if (args[0].equalsIgnoreCase("lang")) {
            if (args.length == 2) {
                completions.addAll(AnimatedFramesPL.VALID_LANGS);
            }
        }

        // Keeps candidates that start with the partly typed word, ignoring case: "s" leaves show,
        // showlocal and stop.
        return completions.stream()
                .filter(s -> s.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
                .collect(Collectors.toList());
    }

    /**
     * Selectors come first, followed by the current online player names.
     */
    private List<String> getPlayerAndSelectorSuggestions() {
        List<String> suggestions = new ArrayList<>(Arrays.asList("@a", "@p", "@r", "@s"));
        Bukkit.getOnlinePlayers().stream().map(Player::getName).forEach(suggestions::add);
        return suggestions;
    }
}
