// Stand-in for a Bukkit server's console: loads the plugin jars named as arguments, runs 20 ticks a
// second on the main thread and runs each line typed on standard input there.
package org.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.entity.Player;

/**
 * A daemon thread reads standard input and hands each line to the scheduler, so every line runs on
 * the main thread between ticks; on stop or at the end of input it schedules a task that clears
 * the flag ending the tick loop, and plugins are disabled after that loop ends.
 */
public final class Console {

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of("plugins"), System.out);
        for (String jar : args) {
            server.loadPlugin(Path.of(jar));
        }
        AtomicBoolean running = new AtomicBoolean(true);
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
                    String typed = line;
                    server.getScheduler().runTask(null, () -> run(server, typed));
                }
            } catch (IOException e) {
                System.out.println("Console input failed: " + e.getMessage());
            }
            server.getScheduler().runTask(null, () -> running.set(false));
        });
        reader.setDaemon(true);
        reader.start();
        while (running.get()) {
            long next = System.nanoTime() + 50_000_000L;
            server.getScheduler().tick();
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
        server.disablePlugins();
    }

    /**
     * Runs one console line: join, op, quit, as, tab, send, or a command that the console runs.
     */
    private static void run(Server server, String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> server.join(words[1], words.length > 5 ? words[2] : "world",
                        coordinate(words, 3), coordinate(words, 4), coordinate(words, 5));
                case "op" -> player(words[1]).setOp(true);
                case "quit" -> server.quit(player(words[1]));
                case "send" -> server.getMessenger().dispatchIncomingMessage(player(words[1]), words[2], HexFormat.of().parseHex(words[3]));
                case "as" -> server.dispatch(player(words[1]), line.trim().split(" +", 3)[2]);
                case "tab" -> {
                    boolean as = words[1].equals("as");
                    String typed = line.stripLeading().split(" +", as ? 4 : 2)[as ? 3 : 1];
                    System.out.println(server.tabComplete(as ? player(words[2]) : server.getConsoleSender(), typed));
                }
                default -> server.dispatch(server.getConsoleSender(), line.trim());
            }
        } catch (RuntimeException e) {
            System.out.println("Could not run '" + line.trim() + "': " + e);
        }
    }

    private static Player player(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player online named " + name);
        }
        return player;
    }

    private static double coordinate(String[] words, int index) {
        return words.length > 5 ? Double.parseDouble(words[index]) : 0;
    }
}
