package org.talmevan.animatedFramesPL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The plugin of this module, loaded from target/classes by the stand-in server as a server loads
 * it, with what its console shows and what each player's client receives.
 */
class PluginServer {

    static final String DISPLAY = "animatedframes:display";

    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final Server server;
    final Path dataFolder;
    final Path media;
    AnimatedFramesPL plugin;

    PluginServer(Path plugins) throws Exception {
        server = new Server(plugins, new PrintStream(output, true, StandardCharsets.UTF_8));
        dataFolder = plugins.resolve("AnimatedFramesPL");
        media = dataFolder.resolve("media");
        enable();
    }

    void enable() throws Exception {
        plugin = (AnimatedFramesPL) server.loadPlugin(Path.of("target/classes"));
    }

    Player op(String name, String world, double x) {
        Player player = server.join(name, world, x, 0, 0);
        player.setOp(true);
        return player;
    }

    /**
     * Runs the command line as the sender typed it, then every task it started, and returns the
     * messages the sender got.
     */
    List<String> run(CommandSender sender, String line) throws InterruptedException {
        int before = sender.messages.size();
        server.dispatch(sender, line);
        idle();
        return List.copyOf(sender.messages.subList(before, sender.messages.size()));
    }

    void idle() throws InterruptedException {
        if (!server.getScheduler().runUntilIdle(1000)) {
            throw new AssertionError("Tasks still scheduled or running after 1000 ticks");
        }
    }

    List<String> console(String line) throws InterruptedException {
        return run(server.getConsoleSender(), line);
    }

    String log() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Client bytes: each string as a VarInt length and its UTF-8 bytes.
     */
    static byte[] strings(String... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String value : values) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length);
            out.writeBytes(bytes);
        }
        return out.toByteArray();
    }

    /**
     * Reads a message body as a client does: big-endian numbers, VarInts, VarInt-prefixed strings.
     */
    static final class Payload extends DataInputStream {

        Payload(byte[] data) {
            super(new ByteArrayInputStream(data));
        }

        int varInt() throws IOException {
            int value = 0;
            for (int shift = 0; ; shift += 7) {
                int b = readUnsignedByte();
                value |= (b & 127) << shift;
                if (b < 128) {
                    return value;
                }
            }
        }

        byte[] bytes() throws IOException {
            return readNBytes(varInt());
        }

        String string() throws IOException {
            return new String(bytes(), StandardCharsets.UTF_8);
        }
    }
}
