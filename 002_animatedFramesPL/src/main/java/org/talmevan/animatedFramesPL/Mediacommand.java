/*
 * Handles the admin-only /medias command and its tab completion, turning typed arguments into
 * media display, stop, listing and language requests on the plugin. onCommand checks permission,
 * re-joins quoted file names into single arguments for the two show forms, then dispatches to one
 * handler per subcommand. Show and stop resolve a selector to online players through getTargets
 * and call the plugin once per player. Tab completion uses the same quote re-tokenizing to work
 * out which logical argument is being typed. It lists files from the plugin's media folder,
 * filtered by the same extension pattern that the list subcommand uses.
 */
package org.talmevan.animatedFramesPL;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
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
 * /medias command:
 *
 *   /medias show  <selector> <file> [duration] [position] [scale] [volume]
 *                             -> file from PLUGIN FOLDER/media/
 *   /medias showlocal <selector> <file> [duration] [position] [scale] [volume]
 *                             -> file name sent to the client as given
 *   /medias stop  <selector>   -> stop current media
 *   /medias list               -> list files available in the server media folder
 *   /medias lang <language>    -> change the plugin language
 *   /medias help               -> show help
 *
 * Server files must exist in the server's `media/` folder and be valid.
 * Client-local files are not existence-checked.
 */
public class Mediacommand implements CommandExecutor, TabCompleter {

    /**
     * Owning plugin, used for the current language, the data folder, the server media check and
     * all sending of display and stop requests.
     */
    private final AnimatedFramesPL plugin;

    /**
     * Accepted display positions; handleShow validates the lowercased argument against this list,
     * and tab completion suggests it in this order.
     */
    private static final List<String> POSITIONS = Arrays.asList(
            "center", "topleft", "topright", "bottomleft",
            "bottomright", "topcenter", "bottomcenter",
            "leftcenter", "rightcenter", "fullscreen"
    );

    /**
     * Inclusive scale bounds checked in handleShow; a value that fails to parse becomes -1 and so
     * falls below the minimum.
     */
    private static final float SCALE_MIN = 0.05f;
    private static final float SCALE_MAX = 10.0f;

    public Mediacommand(AnimatedFramesPL plugin) {
        this.plugin = plugin;
    }

    /**
     * Read again for every message, so a language change made by handleLang affects the very next
     * message.
     */
    private String lang() { return plugin.getLang(); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before anything else, so a sender without the permission gets no help text or
        // tab-driven work either.
        if (!sender.hasPermission("animatedframes.admin")) {
            sender.sendMessage(Lang.NO_PERMISSION.get(lang()));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Only show and showlocal take a file name that may contain spaces, so only they are
        // re-tokenized; stop, list and lang keep the raw arguments.
        if (args[0].equalsIgnoreCase("show") || args[0].equalsIgnoreCase("showlocal")) {
            args = retokenizeQuoted(args);
        }

        // The subcommand is matched case-insensitively; an unknown word falls through to the help
        // text, and every branch returns true so Bukkit never prints the command's usage line.
        switch (args[0].toLowerCase()) {
            case "show":      return handleShow(sender, args, false);
            case "showlocal": return handleShow(sender, args, true);
            case "stop":      return handleStop(sender, args);
            case "list":      return handleList(sender);
            case "lang":      return handleLang(sender, args);
            case "help":      sendHelp(sender); return true;
            default:          sendHelp(sender); return true;
        }
    }

    private boolean handleList(CommandSender sender) {
        // Creating the folder first means a fresh install lists an empty folder rather than
        // failing on Files.list.
        Path dir = plugin.getDataFolder().toPath().resolve("media");
        try {
            Files.createDirectories(dir);
            List<String> files;
            try (Stream<Path> stream = Files.list(dir)) {
                // Only regular files with one of six media extensions are kept, compared on the
                // lowercased name, and sorted without regard to case.
                files = stream
                        .filter(Files::isRegularFile)
                        .map(path -> path.getFileName().toString())
                        .filter(name -> name.toLowerCase().matches(".*\\.(png|jpg|jpeg|gif|mp4|webm)$"))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.toList());
            }

            if (files.isEmpty()) {
                sender.sendMessage((("es".equals(lang()))
                        ? "\u00a7eNo hay archivos en \u00a7f"
                        : "\u00a7eNo files found in \u00a7f") + dir.toAbsolutePath());
            } else {
                sender.sendMessage((("es".equals(lang()))
                        ? "\u00a7aArchivos del servidor (\u00a7f"
                        : "\u00a7aServer files (\u00a7f") + files.size() + "\u00a7a):\n\u00a7f- " + String.join("\n- ", files));
            }
        } catch (Exception e) {
            // Any I/O or security failure is reported to the sender, and the method still returns
            // true.
            sender.sendMessage("\u00a7cCould not list server media: " + e.getMessage());
        }
        return true;
    }

    // Server-side files are checked with hasServerMedia before sending;
    // client-local file names are sent as given.
    private boolean handleShow(CommandSender sender, String[] args, boolean local) {
        // At least the subcommand, selector and file are required; all later arguments are
        // optional and keep the defaults below.
        if (args.length < 3) {
            sender.sendMessage(Lang.SHOW_USAGE.get(lang()));
            sender.sendMessage(Lang.SHOW_USAGE_EXAMPLE.get(lang()));
            return true;
        }

        String targetStr = args[1];
        String fileName  = args[2];
        // A duration of 0 is later shown as the infinite-duration text.
        float  duration  = 0f;
        String position  = "center";
        float  scale     = 1f;
        int    volume    = 80;

        if (args.length >= 4) {
            // -1 as the fallback makes unparsable text fail the negative check, so a bad value and
            // a negative value get the same message.
            duration = parseFloat(args[3], -1f);
            if (duration < 0) { sender.sendMessage(Lang.SHOW_INVALID_TIME.get(lang())); return true; }
        }
        if (args.length >= 5) {
            position = args[4].toLowerCase();
            if (!POSITIONS.contains(position)) { sender.sendMessage(Lang.SHOW_INVALID_POSITION.get(lang())); return true; }
        }

        // fullscreen takes no scale, so volume is arg[5]
        if ("fullscreen".equals(position)) {
            // With fullscreen, the sixth argument is the volume. For example, show @a clip.mp4 10
            // fullscreen 50 gives volume 50, and scale stays at 1.
            if (args.length >= 6) {
                volume = parseInt(args[5], -1);
                // Volume must be an integer from 0 to 100 inclusive.
                if (volume < 0 || volume > 100) { sender.sendMessage(Lang.SHOW_INVALID_VOLUME.get(lang())); return true; }
            }
        } else {
            if (args.length >= 6) {
                scale = parseFloat(args[5], -1f);
                if (scale < SCALE_MIN || scale > SCALE_MAX) { sender.sendMessage(Lang.SHOW_INVALID_SCALE.get(lang())); return true; }
            }
            if (args.length >= 7) {
                volume = parseInt(args[6], -1);
                if (volume < 0 || volume > 100) { sender.sendMessage(Lang.SHOW_INVALID_VOLUME.get(lang())); return true; }
            }
        }

        // Targets are resolved only after every numeric and position argument has passed, so a bad
        // argument sends no media.
        List<Player> targets = getTargets(sender, targetStr);
        if (targets.isEmpty()) {
            sender.sendMessage(Lang.SHOW_NO_TARGETS.get(lang()) + targetStr);
            return true;
        }

        // The server file check runs once before the loop, so a missing server file reaches no
        // player at all.
        if (!local && !plugin.hasServerMedia(fileName)) {
            sender.sendMessage("\u00a7cServer media not found or invalid: " + fileName);
            return true;
        }

        // A client-local file goes through sendMediaDisplay with its name as given, and a server
        // file goes through sendServerMedia.
        for (Player target : targets) {
            if (local) {
                plugin.sendMediaDisplay(target, fileName, duration, position, scale, volume);
            } else {
                plugin.sendServerMedia(target, fileName, duration, position, scale, volume);
            }
        }

        String timeStr = (duration == 0) ? Lang.SHOW_DURATION_INFINITE.get(lang()) : duration + "s";
        // The success count is the number of resolved targets; the scale line is left out for
        // fullscreen, which takes no scale argument.
        sender.sendMessage(String.format(Lang.SHOW_SUCCESS.get(lang()), fileName, targets.size()));
        sender.sendMessage(String.format(Lang.SHOW_INFO_DURATION.get(lang()), timeStr));
        sender.sendMessage(String.format(Lang.SHOW_INFO_POSITION.get(lang()), position));
        if (!"fullscreen".equals(position)) sender.sendMessage(String.format(Lang.SHOW_INFO_SCALE.get(lang()), scale));
        sender.sendMessage(String.format(Lang.SHOW_INFO_VOLUME.get(lang()), volume));
        return true;
    }

    private boolean handleStop(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Lang.STOP_USAGE.get(lang()));
            sender.sendMessage(Lang.STOP_USAGE_EXAMPLE.get(lang()));
            return true;
        }

        // Uses the same selector rules as show, so an empty match reports the selector back and
        // sends nothing.
        List<Player> targets = getTargets(sender, args[1]);
        if (targets.isEmpty()) {
            sender.sendMessage(Lang.STOP_NO_TARGETS.get(lang()) + args[1]);
            return true;
        }

        for (Player target : targets) plugin.sendMediaStop(target);
        sender.sendMessage(String.format(Lang.STOP_SUCCESS.get(lang()), targets.size()));
        return true;
    }

    private boolean handleLang(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(Lang.LANG_USAGE.get(lang()));
            return true;
        }
        String newLang = args[1].toLowerCase();
        // The new code is lowercased before it is checked, so "ES" is accepted if "es" is a valid
        // language.
        if (!AnimatedFramesPL.VALID_LANGS.contains(newLang)) {
            sender.sendMessage(Lang.LANG_INVALID.get(lang()));
            return true;
        }
        plugin.setLang(newLang);
        // The confirmation is looked up in the new language, so it already appears in the language
        // just chosen.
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
        sender.sendMessage("\u00a7f/medias list \u00a77- " + (("es".equals(lang()))
                ? "Lista archivos del servidor" : "Lists server files"));
        sender.sendMessage("");
        sender.sendMessage(Lang.HELP_LANG_CMD.get(lang()));
        sender.sendMessage(Lang.HELP_LANG_DESC.get(lang()));
        sender.sendMessage("");
        sender.sendMessage(Lang.HELP_SELECTORS.get(lang()));
        sender.sendMessage("");
        sender.sendMessage(Lang.HELP_EXAMPLES.get(lang()));
        sender.sendMessage("  \u00a7f/medias show @a 1.gif");
        sender.sendMessage("  \u00a7f/medias showlocal @a 1.gif");
        sender.sendMessage("  \u00a7f/medias show @a 1.gif 10 center 1");
        sender.sendMessage("  \u00a7f/medias show Notch video.mp4 30 topleft 1.5");
        sender.sendMessage("  \u00a7f/medias show @p imagen.png 0 bottomright 2");
        sender.sendMessage("  \u00a7f/medias stop @a");
    }

    private String[] retokenizeQuoted(String[] args) {
        String joined = String.join(" ", args);
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        boolean sawContent = false;

        for (int i = 0; i < joined.length(); i++) {
            char c = joined.charAt(i);
            // A quote marks the token as having content even if nothing follows, so "" yields an
            // empty-string argument instead of vanishing.
            if (c == '"') {
                inQuotes = !inQuotes;
                sawContent = true;
            } else if (c == ' ' && !inQuotes) {
                // Runs of spaces produce no empty tokens, because a space only ends a token that
                // has content. A quote left unclosed keeps every later space inside the final
                // token.
                if (sawContent) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    sawContent = false;
                }
            } else {
                current.append(c);
                sawContent = true;
            }
        }
        if (sawContent) tokens.add(current.toString());  // last token without trailing space

        return tokens.toArray(new String[0]);
    }

    /**
     * Turns a NumberFormatException into the caller's fallback value, so callers can choose one
     * that fails their range check.
     */
    private float parseFloat(String s, float fallback) {
        try { return Float.parseFloat(s); } catch (NumberFormatException e) { return fallback; }
    }

    private int parseInt(String s, int fallback) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return fallback; }
    }

    private List<Player> getTargets(CommandSender sender, String selector) {
        Collection<? extends Player> online = Bukkit.getOnlinePlayers();

        // Selectors are matched case-insensitively. Every branch returns a new list or a singleton
        // list, and none returns null.
        switch (selector.toLowerCase()) {
            case "@a":
                return new ArrayList<>(online);

            case "@p":
                // Squared distance is enough to compare distances. Only players in the sender's
                // world count, and the sender is also an online player at distance 0, so it takes
                // part in the comparison.
                if (sender instanceof Player senderPlayer) {
                    Player nearest = null;
                    double minDist = Double.MAX_VALUE;
                    for (Player p : online) {
                        if (!p.getWorld().equals(senderPlayer.getWorld())) continue;
                        double dist = p.getLocation().distanceSquared(senderPlayer.getLocation());
                        if (dist < minDist) { minDist = dist; nearest = p; }
                    }
                    return (nearest != null) ? Collections.singletonList(nearest) : new ArrayList<>();
                }
                // A sender that is not a player, such as the console, gets the first player in
                // online-player iteration order.
                return online.isEmpty() ? new ArrayList<>() : Collections.singletonList(online.iterator().next());

            case "@r":
                if (online.isEmpty()) return new ArrayList<>();
                List<Player> list = new ArrayList<>(online);
                // A fresh Random on each call picks one player with uniform chance over the copied
                // list.
                return Collections.singletonList(list.get(new Random().nextInt(list.size())));

            case "@s":
                return (sender instanceof Player) ? Collections.singletonList((Player) sender) : new ArrayList<>();

            default:
                // Tries an exact name first. Bukkit's getPlayer falls back to a prefix match, so a
                // unique start of a name also resolves.
                Player p = Bukkit.getPlayerExact(selector);
                if (p != null) return Collections.singletonList(p);
                p = Bukkit.getPlayer(selector);
                return (p != null) ? Collections.singletonList(p) : new ArrayList<>();
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The last element is the argument being typed, and may be empty right after a space.
        if (args.length == 0) return Collections.emptyList();

        String current = args[args.length - 1];
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            completions.addAll(Arrays.asList("show", "showlocal", "stop", "list", "lang", "help"));
            return filterByPrefix(completions, current);
        }

        // For stop and lang, only the second argument gets suggestions; every other position
        // yields an empty list.
        if (!args[0].equalsIgnoreCase("show") && !args[0].equalsIgnoreCase("showlocal")) {
            if (args[0].equalsIgnoreCase("stop")) {
                if (args.length == 2) completions.addAll(getPlayerAndSelectorSuggestions());
            } else if (args[0].equalsIgnoreCase("lang") && args.length == 2) {
                completions.addAll(AnimatedFramesPL.VALID_LANGS);
            }
            return filterByPrefix(completions, current);
        }

        boolean serverShow = args[0].equalsIgnoreCase("show");
        if (args.length == 2) {
            completions.addAll(getPlayerAndSelectorSuggestions());
            return filterByPrefix(completions, current);
        }

        // args[2] is the file and may be quoted with spaces; count quotes so a
        // closing quote doesn't get mistaken for an open one during completion.
        int quotesBeforeCurrent = 0;
        // Counts quotes in the finished raw arguments from the file onward. An odd count means the
        // file name's opening quote is still unclosed, as with show @a "my cl.
        for (int i = 2; i < args.length - 1; i++) quotesBeforeCurrent += countQuotes(args[i]);
        boolean fileStillOpen = (quotesBeforeCurrent % 2 != 0);

        // Client-local files cannot be listed by the server, so showlocal gets no file
        // suggestions.
        if (args.length == 3 || fileStillOpen) {
            if (serverShow) return completeServerFiles(
                    plugin.getDataFolder().toPath().resolve("media"), args);
            return Collections.emptyList();
        }

        // re-tokenize so filename args count as ONE arg: /medias show @a "Untitled" 10 ...
        String[] logical = retokenizeQuoted(Arrays.copyOf(args, args.length - 1));
        int slot = logical.length;

        if (slot == 3) {
            completions.addAll(Arrays.asList("0", "5", "10", "30", "60"));
        } else if (slot == 4) {
            completions.addAll(POSITIONS);
        } else if (slot == 5) {
            // logical[4] is the position that was typed, which decides whether slot 5 is a volume
            // (fullscreen) or a scale.
            String pos = logical[4].toLowerCase();
            if ("fullscreen".equals(pos)) {
                completions.addAll(Arrays.asList("80", "100", "50", "0"));
            } else {
                completions.addAll(Arrays.asList("0.5", "1", "1.5", "2", "5", "10"));
            }
        } else if (slot == 6 && !"fullscreen".equalsIgnoreCase(logical[4])) {
            completions.addAll(Arrays.asList("80", "100", "50", "0"));
        }

        return filterByPrefix(completions, current);
    }

    /**
     * Counts double-quote characters only; other characters are ignored.
     */
    private static int countQuotes(String s) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '"') count++;
        return count;
    }

    /**
     * The prefix test ignores case using Locale.ROOT, so the result does not depend on the
     * server's default locale.
     */
    private List<String> filterByPrefix(List<String> options, String current) {
        return options.stream()
                .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(current.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toList());
    }

    // Tab-completes server file names from `dir`, quoting names with spaces
    // exactly like a player types them, so the suggestions slot in via normal
    // tab replacement mid-typing - opening quote, partial name and all.
    static List<String> completeServerFiles(Path dir, String[] args) {
        if (args.length < 3) return Collections.emptyList();
        // entered is the whole file name typed so far across raw arguments. unchanged is the part
        // in earlier arguments, which the client will not replace, because tab replaces only the
        // last argument.
        String entered = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        String unchanged = entered.substring(0, entered.length() - args[args.length - 1].length());

        boolean quoted = entered.startsWith("\"");
        String prefix = quoted ? entered.substring(1) : entered;
        // A closing quote means the name is complete, so only a case-insensitive exact match is
        // offered.
        boolean closed = quoted && prefix.endsWith("\"");
        if (closed) prefix = prefix.substring(0, prefix.length() - 1);
        String filePrefix = prefix;

        try (Stream<Path> stream = Files.list(dir)) {
            return stream
                    .filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .filter(name -> name.toLowerCase(Locale.ROOT)
                            .matches(".*\\.(png|jpg|jpeg|gif|mp4|webm)$"))
                    .filter(name -> closed
                            ? name.equalsIgnoreCase(filePrefix)
                            : name.regionMatches(true, 0, filePrefix, 0, filePrefix.length()))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .map(name -> (!quoted && !name.contains(" "))
                            ? name : "\"" + name + "\"")
                    .filter(name -> name.startsWith(unchanged))
                    .map(name -> name.substring(unchanged.length()))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // A missing folder or any listing error gives no suggestions rather than an error
            // during typing.
            return Collections.emptyList();
        }
    }

    private List<String> getPlayerAndSelectorSuggestions() {
        // The four selectors come first, followed by the names of all online players in iteration
        // order.
        List<String> suggestions = new ArrayList<>(Arrays.asList("@a", "@p", "@r", "@s"));
        Bukkit.getOnlinePlayers().stream().map(Player::getName).forEach(suggestions::add);
        return suggestions;
    }
}
