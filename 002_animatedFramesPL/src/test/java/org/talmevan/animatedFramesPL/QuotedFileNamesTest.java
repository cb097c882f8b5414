/*
 * Seeds a fresh server's media folder with four files, one holding a space and one a .txt, and
 * adds one opped player, then types full and partial lines as the console. A quoted name must act
 * as one argument even though the server splits lines on single spaces, and completion must offer
 * media names, quoting those that hold spaces.
 */
package org.talmevan.animatedFramesPL;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talmevan.animatedFramesPL.PluginServer.Payload;

/**
 * What 002 adds: file names with spaces, quoted, and completion of the server's file names.
 */
class QuotedFileNamesTest {

    @TempDir
    Path plugins;
    PluginServer host;
    Player alice;

    @BeforeEach
    void start() throws Exception {
        host = new PluginServer(plugins);
        alice = host.op("Alice", "world", 0);
        for (String name : List.of("my clip.mp4", "clip.gif", "Clock.png", "notes.txt")) {
            Files.write(host.media.resolve(name), new byte[] {1, 2});
        }
    }

    @Test
    void showAndShowlocalTakeAQuotedNameWithSpaces() throws Exception {
        assertEquals("§aPlaying 'my clip.mp4' for 1 player(s)",
                host.console("medias show Alice \"my clip.mp4\" 3 fullscreen 20").get(0));
        Payload begin = new Payload(alice.received.get(0).data());
        // Skips the transfer id to reach the name.
        begin.string();
        assertEquals("my clip.mp4", begin.string());

        // Both spaces inside the quotes must survive, even though splitting leaves an empty word
        // between them.
        host.console("medias showlocal Alice \"my  intro.webm\" 3");
        assertEquals("my  intro.webm", new Payload(alice.received.get(alice.received.size() - 1).data()).string());
    }

    @Test
    void tabCompletesServerFilesQuotedWhenTheyHoldSpaces() {
        // Completion replaces only the last space-separated word, so "my cl suggests just
        // clip.mp4"; showlocal suggests no files.
        Map<String, List<String>> completions = Map.of(
                "medias show @a ", List.of("clip.gif", "Clock.png", "\"my clip.mp4\""),
                "medias show @a cl", List.of("clip.gif", "Clock.png"),
                "medias show @a \"my", List.of("\"my clip.mp4\""),
                "medias show @a \"my cl", List.of("clip.mp4\""),
                "medias show @a \"my clip.mp4\"", List.of("clip.mp4\""),
                "medias show @a \"my clip.mp4\" 5 fullscreen ", List.of("80", "100", "50", "0"),
                "medias show @a \"my clip.mp4\" 5 center 2 ", List.of("80", "100", "50", "0"),
                "medias showlocal @a ", List.of());
        completions.forEach((line, expected) ->
                assertEquals(expected, host.server.tabComplete(host.server.getConsoleSender(), line), line));
    }
}
