/*
 * Drives the AnimatedFramesPL plugin end to end through PluginServer, which loads and enables it
 * from target/classes before each test. Each test types /medias lines as the console or as a
 * player. run dispatches the line, runs scheduled tasks until idle and returns only the chat lines
 * that sender got during the call. Results are checked in three places: those chat lines, the
 * plugin messages each Player keeps in received (decoded with Payload in the exact field order a
 * client reads them), and the console log. The selector and completion checks depend on the player
 * order and positions set up in start.
 */
package org.talmevan.animatedFramesPL;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talmevan.animatedFramesPL.PluginServer.DISPLAY;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.Player.PluginMessage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talmevan.animatedFramesPL.PluginServer.Payload;

/**
 * The /medias jobs that both parts share, run through the plugin as the stand-in server hosts it.
 */
class MediasCommandTest {

    /**
     * Every outgoing channel the plugin is expected to register on enable and drop on disable;
     * display carries showlocal and stop, and the other three carry a show transfer.
     */
    private static final List<String> CHANNELS = List.of(DISPLAY, "animatedframes:media_begin",
            "animatedframes:media_chunk", "animatedframes:media_end");

    /**
     * JUnit makes a fresh empty folder for each test, so config.yml, media files and the language
     * setting never carry over between tests; outside.gif is written here, beside the data folder
     * but not inside it.
     */
    @TempDir
    Path plugins;
    PluginServer host;
    Player alice;
    Player bob;

    /**
     * Alice at x 0 and Bob at x 10 share one world and are both op, so permission checks pass
     * until a test revokes op.
     */
    @BeforeEach
    void start() throws Exception {
        host = new PluginServer(plugins);
        alice = host.op("Alice", "world", 0);
        bob = host.op("Bob", "world", 10);
    }

    @Test
    void enableWritesConfigMakesMediaAndRegistersChannelsAndDisableUndoesThem() throws Exception {
        // Enabling already ran in the PluginServer constructor, so this checks that onEnable wrote
        // a default config holding exactly the en line and created the media folder.
        assertEquals("language: en\n", Files.readString(host.dataFolder.resolve("config.yml")));
        assertTrue(Files.isDirectory(host.media));
        assertTrue(host.log().contains("[Enabled ✓]"));
        assertTrue(host.log().contains("AnimatedFrames enabled | lang=en | channel=" + DISPLAY));
        CHANNELS.forEach(c -> assertTrue(host.server.getMessenger().isOutgoingChannelRegistered(host.plugin, c)));

        // disablePlugins calls onDisable, cancels the plugin's tasks and forgets its commands, so
        // any /medias line after it gets Unknown command until enable runs again.
        host.server.disablePlugins();

        assertTrue(host.log().contains("[Disabled ✗]"));
        // endsWith proves that nothing is printed after the disable line.
        assertTrue(host.log().endsWith("AnimatedFrames disabled\n"));
        CHANNELS.forEach(c -> assertFalse(host.server.getMessenger().isOutgoingChannelRegistered(host.plugin, c)));
    }

    @Test
    void helpIsShownForNoArgumentsHelpAndAnUnknownSubcommand() throws Exception {
        List<String> help = host.console("medias");

        // No argument, help, and an unknown word such as dance must all give the same list, whose
        // first line is the en header.
        assertEquals(Lang.HELP_HEADER.get("en"), help.get(0));
        assertTrue(help.contains("§f/medias list §7- Lists server files"));
        assertEquals(help, host.console("medias help"));
        assertEquals(help, host.console("medias dance"));
    }

    @Test
    void aPlayerWhoIsNotOpIsRefusedAndNothingIsSent() throws Exception {
        Files.write(host.media.resolve("clip.gif"), new byte[] {1, 2, 3});
        // With op revoked Bob is refused; run returns only Bob's own messages, so the single
        // refusal is all he sees, and no player may receive a plugin message.
        bob.setOp(false);

        assertEquals(List.of(Lang.NO_PERMISSION.get("en")), host.run(bob, "medias show @a clip.gif"));
        assertTrue(alice.received.isEmpty() && bob.received.isEmpty());
    }

    @Test
    void showStreamsTheServerFileToEachTarget() throws Exception {
        // The fixed seed keeps the million bytes identical on every run; the loop below accepts
        // any number of chunk messages between begin and end.
        byte[] file = new byte[1_000_000];
        new Random(7).nextBytes(file);
        Files.write(host.media.resolve("clip.gif"), file);

        // The arguments after the name are duration, position, scale and volume, in that order,
        // and each is echoed back on its own line.
        assertEquals(List.of("§aPlaying 'clip.gif' for 2 player(s)", "§7  Duration: 2.5s", "§7  Position: topleft",
                        "§7  Scale: 1.5", "§7  Volume: 40%"),
                host.console("medias show @a clip.gif 2.5 topleft 1.5 40"));

        // HexFormat.of() prints lowercase, so the begin message is expected to carry the SHA-256
        // of the whole file as 64 lowercase hex characters.
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file));
        Set<String> ids = new HashSet<>();
        for (Player player : List.of(alice, bob)) {
            List<PluginMessage> got = player.received;
            // Begin holds the transfer id, name, size as an 8-byte long, hash, duration float,
            // position, scale float and volume as a 4-byte int, unlike showlocal, which sends
            // volume as a VarInt; available 0 means nothing follows the last field.
            Payload begin = new Payload(got.get(0).data());
            assertEquals("animatedframes:media_begin", got.get(0).channel());
            String id = begin.string();
            ids.add(id);
            assertEquals("clip.gif", begin.string());
            assertEquals(file.length, begin.readLong());
            assertEquals(hash, begin.string());
            assertEquals(2.5f, begin.readFloat());
            assertEquals("topleft", begin.string());
            assertEquals(1.5f, begin.readFloat());
            assertEquals(40, begin.readInt());
            assertEquals(0, begin.available());

            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            // Every message between the first and the last is a chunk: this player's id, then a
            // byte run prefixed with a VarInt length. Joined in arrival order the runs must equal
            // the file exactly, so a lost, repeated or reordered chunk fails.
            for (PluginMessage chunk : got.subList(1, got.size() - 1)) {
                Payload payload = new Payload(chunk.data());
                assertEquals("animatedframes:media_chunk", chunk.channel());
                assertEquals(id, payload.string());
                joined.writeBytes(payload.bytes());
            }
            assertArrayEquals(file, joined.toByteArray());

            PluginMessage end = got.get(got.size() - 1);
            assertEquals("animatedframes:media_end", end.channel());
            assertEquals(id, new Payload(end.data()).string());
        }
        // Two different ids mean each target gets its own transfer instead of sharing one.
        assertEquals(2, ids.size());
    }

    @Test
    void showRefusesBadArgumentsMissingTargetsAndUnsafeFiles() throws Exception {
        Files.write(host.media.resolve("clip.gif"), new byte[] {1});
        Files.write(host.media.resolve("notes.txt"), new byte[] {1});
        Files.write(plugins.resolve("outside.gif"), new byte[] {1});
        Files.createSymbolicLink(host.media.resolve("link.gif"), plugins.resolve("outside.gif"));
        // Each line must give only its listed refusal. 10.5 is a rejected scale, and 101 and -1
        // are rejected volumes while 40 and 100 pass elsewhere. A name matching no online player
        // is echoed after the no-targets text, and with fullscreen the fifth argument is the
        // volume.
        Map<String, List<String>> refused = Map.of(
                "medias show @a", List.of(Lang.SHOW_USAGE.get("en"), Lang.SHOW_USAGE_EXAMPLE.get("en")),
                "medias show @a clip.gif soon", List.of(Lang.SHOW_INVALID_TIME.get("en")),
                "medias show @a clip.gif 5 middle", List.of(Lang.SHOW_INVALID_POSITION.get("en")),
                "medias show @a clip.gif 5 center 10.5", List.of(Lang.SHOW_INVALID_SCALE.get("en")),
                "medias show @a clip.gif 5 center 1 101", List.of(Lang.SHOW_INVALID_VOLUME.get("en")),
                "medias show @a clip.gif 5 fullscreen -1", List.of(Lang.SHOW_INVALID_VOLUME.get("en")),
                "medias show Nobody clip.gif", List.of(Lang.SHOW_NO_TARGETS.get("en") + "Nobody"));
        for (Map.Entry<String, List<String>> entry : refused.entrySet()) {
            // The line itself is the failure message, so a failing case names its command; Map.of
            // iterates in no fixed order, which is fine because the cases are independent.
            assertEquals(entry.getValue(), host.console(entry.getKey()), entry.getKey());
        }
        // All four get the same reply: a file that does not exist, a non-media extension, a name
        // with a parent step even though it resolves back to clip.gif inside media, and a symbolic
        // link whose target lies outside media.
        for (String name : List.of("missing.gif", "notes.txt", "../media/clip.gif", "link.gif")) {
            assertEquals(List.of("§cServer media not found or invalid: " + name), host.console("medias show @a " + name));
        }
        assertTrue(alice.received.isEmpty() && bob.received.isEmpty());
    }

    @Test
    void showlocalSendsTheDisplayMessageWithTheNormalisedName() throws Exception {
        // No intro.mp4 exists on the server, yet it is sent. The name is cleaned as typed:
        // ..\sub\intro.mp4 becomes sub/intro.mp4, with backslashes turned into slashes and the
        // leading parent step dropped.
        host.console("medias showlocal @a ..\\sub\\intro.mp4 2 bottomright 0.5 30");
        Payload display = new Payload(alice.received.get(0).data());
        assertEquals(DISPLAY, alice.received.get(0).channel());
        assertEquals("sub/intro.mp4", display.string());
        assertEquals(2f, display.readFloat());
        assertEquals("bottomright", display.string());
        assertEquals(0.5f, display.readFloat());
        assertEquals(30, display.varInt());
        assertEquals(0, display.available());
        assertArrayEquals(alice.received.get(0).data(), bob.received.get(0).data());

        // With fullscreen the fifth argument is the volume, so scale goes out as 1 and no Scale
        // line is shown; duration 0 is reported as infinite.
        List<String> said = host.console("medias showlocal Bob intro.mp4 0 fullscreen 100");
        Payload fullscreen = new Payload(bob.received.get(1).data());
        assertEquals(List.of("intro.mp4", 0f, "fullscreen", 1f, 100), List.of(fullscreen.string(),
                fullscreen.readFloat(), fullscreen.string(), fullscreen.readFloat(), fullscreen.varInt()));
        assertEquals(List.of("§aPlaying 'intro.mp4' for 1 player(s)", "§7  Duration: infinite",
                "§7  Position: fullscreen", "§7  Volume: 100%"), said);

        // An absolute name sends nothing, so Bob's count stays at two, which is why the next
        // message sits at index 2.
        host.console("medias showlocal Bob /etc/intro.mp4");
        assertEquals(2, bob.received.size());

        // ....//intro.mp4 is cleaned down to intro.mp4, so repeated dots and doubled slashes are
        // stripped as well.
        host.console("medias showlocal Bob ....//intro.mp4");
        assertEquals("intro.mp4", new Payload(bob.received.get(2).data()).string());
    }

    @Test
    void stopReachesEachTargetAndRefusesMissingTargets() throws Exception {
        assertEquals(List.of("§aMedia stopped for 2 player(s)"), host.console("medias stop @a"));
        for (Player player : List.of(alice, bob)) {
            assertEquals(DISPLAY, player.received.get(0).channel());
            // The exact bytes of the stop body are pinned, so any change to its encoding fails
            // here.
            assertEquals("0453544f50", HexFormat.of().formatHex(player.received.get(0).data()));
        }

        assertEquals(List.of(Lang.STOP_USAGE.get("en"), Lang.STOP_USAGE_EXAMPLE.get("en")), host.console("medias stop"));
        // The console has no player of its own, so @s finds no target; the total of two shows that
        // neither refused line sent anything.
        assertEquals(List.of(Lang.STOP_NO_TARGETS.get("en") + "@s"), host.console("medias stop @s"));
        assertEquals(2, alice.received.size() + bob.received.size());
    }

    @Test
    void selectorsPickTheirPlayers() throws Exception {
        // Rejoining after Carol puts the online list in the order Carol, Alice, Bob, which stopped
        // reports in; Carol is in another world, one block from the origin.
        host.server.quit(alice);
        host.server.quit(bob);
        Player carol = host.op("Carol", "nether", 1);
        alice = host.op("Alice", "world", 0);
        bob = host.op("Bob", "world", 10);

        assertEquals(List.of("Carol", "Alice", "Bob"), stopped(host.server.getConsoleSender(), "@a"));
        // From the console @p is expected to give Carol, first in the list. From Bob it gives Bob
        // himself at distance zero, not Alice ten blocks away.
        assertEquals(List.of("Carol"), stopped(host.server.getConsoleSender(), "@p"));
        assertEquals(List.of("Bob"), stopped(bob, "@p"));
        assertEquals(List.of("Alice"), stopped(alice, "@s"));
        assertEquals(1, stopped(carol, "@r").size());
        // A whole name matches ignoring case, and a partial name matches the player whose name
        // starts with it.
        assertEquals(List.of("Bob"), stopped(alice, "bob"));
        assertEquals(List.of("Carol"), stopped(alice, "Ca"));
    }

    private List<String> stopped(CommandSender sender, String selector) throws Exception {
        // Clearing every inbox first means a player counts only if this one command sent them
        // something; names come back in online-list order.
        host.server.getOnlinePlayers().forEach(p -> p.received.clear());
        host.run(sender, "medias stop " + selector);
        return host.server.getOnlinePlayers().stream()
                .filter(p -> !p.received.isEmpty()).map(Player::getName).collect(Collectors.toList());
    }

    @Test
    void listShowsOnlyMediaFilesSortedIgnoringCase() throws Exception {
        // An empty media folder gives a single line naming its absolute path.
        assertEquals(List.of("§eNo files found in §f" + host.media.toAbsolutePath()), host.console("medias list"));

        for (String name : List.of("b.PNG", "a.gif", "C.webm", "notes.txt")) {
            Files.write(host.media.resolve(name), new byte[] {1});
        }
        // The folder named folder.gif and notes.txt must be left out, while .PNG matches even
        // though it is uppercase.
        Files.createDirectory(host.media.resolve("folder.gif"));

        // A case-blind sort gives a, b, C; a plain String sort would put C.webm first, because
        // uppercase letters sort before lowercase. All names arrive in one message, joined by
        // newlines.
        assertEquals(List.of("§aServer files (§f3§a):\n§f- a.gif\n- b.PNG\n- C.webm"), host.console("medias list"));
    }

    @Test
    void langEsIsConfirmedSavedAndKeptAfterARestart() throws Exception {
        assertEquals(List.of(Lang.LANG_INVALID.get("en")), host.console("medias lang fr"));
        assertEquals(List.of(Lang.LANG_USAGE.get("en")), host.console("medias lang"));

        // ES is accepted ignoring case, the reply is already in Spanish, and config.yml is
        // rewritten.
        assertEquals(List.of("§aIdioma cambiado a: es"), host.console("medias lang ES"));
        assertEquals("language: es\n", Files.readString(host.dataFolder.resolve("config.yml")));

        host.server.disablePlugins();
        // enable loads the plugin again as a new instance, so Spanish can only come from the saved
        // config.
        host.enable();

        assertEquals(Lang.HELP_HEADER.get("es"), host.console("medias").get(0));
        assertTrue(host.log().contains("lang=es"));
    }

    @Test
    void tabCompletesEachArgument() {
        // Server.tabComplete keeps a trailing empty word, so a line ending in a space asks for the
        // next argument with an empty prefix. Prefixes match ignoring case: b gives Bob and TOP
        // gives the top positions. After fullscreen comes the volume, after scale 1 the prefix 1
        // narrows volumes to 100, and list takes no arguments.
        Map<String, List<String>> completions = Map.of(
                "medias s", List.of("show", "showlocal", "stop"),
                "medias stop ", List.of("@a", "@p", "@r", "@s", "Alice", "Bob"),
                "medias showlocal b", List.of("Bob"),
                "medias show @a clip.gif ", List.of("0", "5", "10", "30", "60"),
                "medias show @a clip.gif 5 TOP", List.of("topleft", "topright", "topcenter"),
                "medias show @a clip.gif 5 center ", List.of("0.5", "1", "1.5", "2", "5", "10"),
                "medias show @a clip.gif 5 fullscreen ", List.of("80", "100", "50", "0"),
                "medias show @a clip.gif 5 center 1 1", List.of("100"),
                "medias lang ", List.of("en", "es"),
                "medias list ", List.of());
        completions.forEach((line, expected) ->
                assertEquals(expected, host.server.tabComplete(host.server.getConsoleSender(), line), line));
    }

    @Test
    void clientStatusRepliesAreAnsweredOrLogged() throws Exception {
        // The language is switched first so that the error reply can be checked in Spanish.
        host.console("medias lang es");
        // strings writes each text as a one-byte length plus its UTF-8 bytes, the form a client
        // sends; an ERROR status with a reason comes back to that player as chat.
        host.server.getMessenger().dispatchIncomingMessage(alice, DISPLAY, PluginServer.strings("ERROR", "bad file"));
        assertEquals(List.of("§cError reproduciendo media: bad file"), alice.messages);

        host.server.getMessenger().dispatchIncomingMessage(alice, DISPLAY,
                Arrays.copyOf(PluginServer.strings("ERROR", "too long"), 1025));
        assertEquals(1, alice.messages.size());

        for (String status : List.of("MEDIA_STARTED", "MEDIA_STOPPED", "PAUSED")) {
            host.server.getMessenger().dispatchIncomingMessage(bob, DISPLAY, PluginServer.strings(status));
        }
        // Server prints each record as level, then the plugin name from plugin.yml, then the
        // message, which starts with the plugin's own tag; known statuses log at INFO with the
        // player's name and any other status as a warning.
        assertTrue(host.log().contains("[INFO] [AnimatedFramesPL] [AnimatedFrames] MEDIA_STARTED from Bob"));
        assertTrue(host.log().contains("[INFO] [AnimatedFramesPL] [AnimatedFrames] MEDIA_STOPPED from Bob"));
        assertTrue(host.log().contains("[WARNING] [AnimatedFramesPL] [AnimatedFrames] Unknown status from Bob: PAUSED"));
    }
}
