/*
 * Drives media playback on players' clients over Bukkit plugin messaging channels. A display
 * packet carries only a file name and playback settings, a STOP packet on the same channel ends
 * playback, and sendServerMedia streams a file from the plugin's media folder as a begin packet,
 * fixed-size chunks and an end packet that share one random transfer id. Validation runs on the
 * calling thread, hashing runs asynchronously with results cached per path, and chunks go out on
 * the main thread under a per-tick budget split across all active transfers. Clients answer on the
 * display channel with status strings that are logged or relayed. Numbers are written big-endian
 * and strings as VarInt-length-prefixed UTF-8.
 */
package org.talmevan.animatedFramesPL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class AnimatedFramesPL extends JavaPlugin implements PluginMessageListener {

    /**
     * The display channel is the only one registered in both directions: outgoing for display and
     * STOP packets, incoming for client status replies.
     */
    private static final String CHANNEL = "animatedframes:display";
    /**
     * These three channels carry one server-file transfer, in the order begin, chunks, end.
     */
    private static final String MEDIA_BEGIN = "animatedframes:media_begin";
    private static final String MEDIA_CHUNK = "animatedframes:media_chunk";
    private static final String MEDIA_END = "animatedframes:media_end";

    /**
     * Each chunk carries up to 28 KiB of file data, so the whole budget is 48 × 28 KiB = 1344 KiB
     * per tick, shared by all transfers.
     */
    private static final int CHUNK_SIZE = 28 * 1024;
    private static final int MAX_CHUNKS_PER_TICK = 48;
    /**
     * 256 MiB, enforced in safeMedia before any transfer starts.
     */
    private static final long MAX_FILE_SIZE = 256L * 1024L * 1024L;

    /**
     * Keyed by normalized absolute path; entries are only replaced, never removed, in this class.
     */
    private static final ConcurrentHashMap<Path, HashEntry> HASH_CACHE = new ConcurrentHashMap<>();
    /**
     * Counts transfers from the increment in sendServerMedia until their close(); the chunk loop
     * divides its budget by this.
     */
    private static final AtomicInteger ACTIVE_TRANSFERS = new AtomicInteger();
    /**
     * The release of each transfer not yet closed. onDisable runs them, since the scheduler then
     * cancels the chunk tasks that would otherwise close them.
     */
    private final Set<Runnable> openTransfers = ConcurrentHashMap.newKeySet();

    /**
     * Anything other than "es" passed to Lang.get falls back to English.
     */
    public static final List<String> VALID_LANGS = Arrays.asList("en", "es");

    private String lang;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config only when none exists. The language read
        // here is not checked against VALID_LANGS.
        saveDefaultConfig();
        lang = getConfig().getString("language", "en");

        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        getServer().getMessenger().registerOutgoingPluginChannel(this, MEDIA_BEGIN);
        getServer().getMessenger().registerOutgoingPluginChannel(this, MEDIA_CHUNK);
        getServer().getMessenger().registerOutgoingPluginChannel(this, MEDIA_END);
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);

        Mediacommand mediaCommand = new Mediacommand(this);
        getCommand("medias").setExecutor(mediaCommand);
        getCommand("medias").setTabCompleter(mediaCommand);

        try {
            // A failure is logged and enabling continues. safeMedia then fails in toRealPath, so
            // every server file reports as missing.
            Files.createDirectories(getDataFolder().toPath().resolve("media"));
        } catch (Exception e) {
            getLogger().severe("Could not create media folder: " + e.getMessage());
        }

        for (String line : START_BANNER) {
            getLogger().info(line);
        }

        getLogger().info("AnimatedFrames enabled | lang=" + lang + " | channel=" + CHANNEL);
    }

    @Override
    public void onDisable() {
        for (String line : STOP_BANNER) {
            getLogger().info(line);
        }
        // Each release decrements ACTIVE_TRANSFERS and closes its stream. close() ignores a second
        // call, so a release is not counted twice.
        openTransfers.forEach(Runnable::run);

        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
        getServer().getMessenger().unregisterIncomingPluginChannel(this);

        getLogger().info("AnimatedFrames disabled");
    }

    public String getLang() {
        return lang;
    }

    /**
     * Stores and saves the value as given; no check happens here.
     */
    public void setLang(String newLang) {
        lang = newLang;
        getConfig().set("language", newLang);
        saveConfig();
    }

    /**
     * Packet layout: name, float duration, position, float scale, VarInt volume. Blank names and
     * names left invalid after cleanup are dropped without a message.
     */
    public void sendMediaDisplay(Player player, String fileName, float duration, String position, float scale, int volume) {
        if (fileName == null || fileName.trim().isEmpty()) {
            return;
        }

        // Backslashes become forward slashes, so only "../" has to be stripped from then on.
        fileName = fileName.replace("../", "").replace("..\\", "").replace("\\", "/");
        // Repeated, so nested forms such as "....//" leave no "../" behind.
        while (fileName.contains("../")) {
            fileName = fileName.replace("../", "");
        }

        // Checked after cleanup, so "/a.gif" is refused, and so is any name still longer than 128
        // chars once the "../" parts are gone.
        if (fileName.startsWith("/") || fileName.length() > 128) {
            return;
        }

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            writeVarIntString(byteOut, fileName);
            writeFloat(byteOut, duration);
            writeVarIntString(byteOut, position);
            writeFloat(byteOut, scale);
            // Volume is a VarInt here but a fixed four-byte int in the MEDIA_BEGIN packet.
            writeVarInt(byteOut, volume);

            player.sendPluginMessage(this, CHANNEL, byteOut.toByteArray());
        } catch (Exception e) {
            getLogger().severe("[AnimatedFrames] Failed to send media to " + player.getName() + ": " + e.getMessage());
        }
    }

    public void sendMediaStop(Player player) {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            // The client tells this apart from a display packet only by this first string.
            writeVarIntString(byteOut, "STOP");
            player.sendPluginMessage(this, CHANNEL, byteOut.toByteArray());
        } catch (Exception e) {
            getLogger().severe("[AnimatedFrames] Failed to send stop to " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Any exception from safeMedia, such as toRealPath on a missing file or folder, counts as
     * absent.
     */
    public boolean hasServerMedia(String fileName) {
        try {
            return safeMedia(fileName) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Validation runs synchronously. Size, hash and the begin packet are prepared off the main
     * thread. A self-rescheduling main-thread task then streams the chunks until EOF, an error,
     * the player leaving, or plugin disable.
     */
    public void sendServerMedia(Player player, String fileName, float duration, String position, float scale, int volume) {
        final Path file;

        try {
            file = safeMedia(fileName);

            if (file == null) {
                throw new IllegalArgumentException("Invalid, missing, or oversized server media: " + fileName);
            }
        } catch (Exception e) {
            getLogger().warning(e.getMessage());
            return;
        }

        // Runs asynchronously because hashing may read up to 256 MiB.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                long size = Files.size(file);
                // Rehashes only when size or modification time changed since the last hash of this
                // path.
                String hash = cachedSha256(file, size);
                // A fresh id per transfer tags every chunk and the end packet, so transfers to one
                // player stay apart.
                String id = UUID.randomUUID().toString();

                // Begin layout: id, name, 8-byte size, hex hash, float duration, position, float
                // scale, 4-byte volume.
                byte[] begin = packet(out -> {
                    writeVarIntString(out, id);
                    writeVarIntString(out, fileName);
                    writeLong(out, size);
                    writeVarIntString(out, hash);
                    writeFloat(out, duration);
                    writeVarIntString(out, position);
                    writeFloat(out, scale);
                    writeInt(out, volume);
                });

                // The send is moved back onto the main thread, as is all chunk sending.
                getServer().getScheduler().runTask(this,
                        () -> player.sendPluginMessage(this, MEDIA_BEGIN, begin));

                // Incremented before the chunk task exists; its close() is the only matching
                // decrement.
                ACTIVE_TRANSFERS.incrementAndGet();

                getServer().getScheduler().runTask(this, new Runnable() {
                    // in is opened on the first run. done stops further reads. closed keeps
                    // close() from running twice.
                    InputStream in;
                    boolean done;
                    boolean closed;
                    // Listed until close(), so onDisable can release a transfer whose task is
                    // cancelled.
                    final Runnable release = this::close;

                    {
                        // Runs when the task object is built, so the transfer can be released even
                        // if the task never runs.
                        openTransfers.add(release);
                    }

                    @Override
                    public void run() {
                        // A player who leaves gets no END packet; the transfer is only released.
                        if (done || !player.isOnline()) {
                            close();
                            return;
                        }

                        try {
                            if (in == null) {
                                in = Files.newInputStream(file);
                            }

                            // Share the per-tick chunk budget across all running transfers.
                            int quota = Math.max(1, MAX_CHUNKS_PER_TICK / Math.max(1, ACTIVE_TRANSFERS.get()));

                            // Example: with 3 active transfers each sends 48 / 3 = 16 chunks (448
                            // KiB) per tick. With 100 active, 48 / 100 = 0 is raised to 1.
                            for (int n = 0; n < quota; n++) {
                                // readNBytes returns a short array only at EOF and an empty one
                                // after it. A 60 KiB file goes out as 28, 28 and 4 KiB chunks,
                                // then the next read is empty and END is sent.
                                byte[] data = in.readNBytes(CHUNK_SIZE);

                                if (data.length == 0) {
                                    done = true;
                                    // Closed before END is sent. If that send throws, the catch's
                                    // close() returns at once.
                                    close();

                                    player.sendPluginMessage(
                                            AnimatedFramesPL.this,
                                            MEDIA_END,
                                            packet(out -> writeVarIntString(out, id))
                                    );

                                    return;
                                }

                                // Chunk layout: id, VarInt data length, raw bytes.
                                player.sendPluginMessage(
                                        AnimatedFramesPL.this,
                                        MEDIA_CHUNK,
                                        packet(out -> {
                                            writeVarIntString(out, id);
                                            writeVarInt(out, data.length);
                                            out.write(data);
                                        })
                                );
                            }

                            // The same instance is rescheduled one tick later, keeping in and its
                            // read position.
                            getServer().getScheduler().runTaskLater(AnimatedFramesPL.this, this, 1L);
                        } catch (Exception e) {
                            // A failed transfer sends no END packet to the client.
                            done = true;
                            close();
                            getLogger().warning("Transfer failed: " + e.getMessage());
                        }
                    }

                    // Idempotent; it can be reached from run(), from the catch block, or from
                    // onDisable through release.
                    void close() {
                        if (closed) {
                            return;
                        }

                        closed = true;
                        openTransfers.remove(release);
                        ACTIVE_TRANSFERS.decrementAndGet();

                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            } catch (Exception e) {
                getLogger().warning("Could not prepare media: " + e.getMessage());
            }
        });
    }

    private Path safeMedia(String name) throws Exception {
        // Only bare file names directly inside the media folder pass; any path separator or ".."
        // is refused.
        if (name == null || name.isBlank() || name.contains("..") || name.contains("/") || name.contains("\\")) {
            return null;
        }

        // Lower-cased so extensions match regardless of case, e.g. "A.GIF".
        String l = name.toLowerCase();

        if (!(l.endsWith(".png") || l.endsWith(".jpg") || l.endsWith(".jpeg")
                || l.endsWith(".gif") || l.endsWith(".mp4") || l.endsWith(".webm"))) {
            return null;
        }

        // toRealPath throws if the folder or file does not exist. It also resolves symlinks, so
        // the startsWith check below compares the real locations.
        Path root = getDataFolder().toPath().resolve("media").toRealPath();
        Path file = root.resolve(name).toRealPath();

        // Refused if the real path leaves the media folder, is not a regular file, or exceeds
        // MAX_FILE_SIZE.
        return file.startsWith(root) && Files.isRegularFile(file) && Files.size(file) <= MAX_FILE_SIZE
                ? file
                : null;
    }

    /**
     * Lets packet() take lambdas whose writes throw checked exceptions.
     */
    private interface PacketWriter {
        void write(ByteArrayOutputStream out) throws Exception;
    }

    /**
     * Builds a whole payload in a fresh buffer and returns its bytes.
     */
    private static byte[] packet(PacketWriter writer) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.write(out);
        return out.toByteArray();
    }

    /**
     * Eight bytes, most significant first; 1024 becomes 00 00 00 00 00 00 04 00.
     */
    private static void writeLong(ByteArrayOutputStream out, long v) throws Exception {
        for (int s = 56; s >= 0; s -= 8) {
            out.write((int) (v >>> s) & 255);
        }
    }

    /**
     * Streams the file in 64 KiB blocks and returns the digest as 64 lowercase hex chars.
     */
    private static String sha256(Path p) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");

        try (InputStream in = Files.newInputStream(p)) {
            byte[] b = new byte[65536];
            int n;

            while ((n = in.read(b)) >= 0) {
                if (n > 0) {
                    d.update(b, 0, n);
                }
            }
        }

        return HexFormat.of().formatHex(d.digest());
    }

    /**
     * Concurrent misses on the same path may both hash; the later put replaces the earlier entry
     * with the same values.
     */
    private static String cachedSha256(Path p, long size) throws Exception {
        Path key = p.toAbsolutePath().normalize();
        long modified = Files.getLastModifiedTime(p).toMillis();
        HashEntry old = HASH_CACHE.get(key);

        // A cached hash counts as current only while both size and modification time match the
        // file's current ones.
        if (old != null && old.size == size && old.modified == modified) {
            return old.hash;
        }

        String hash = sha256(p);
        HASH_CACHE.put(key, new HashEntry(size, modified, hash));
        return hash;
    }

    /**
     * Snapshot of a file's size and modification time together with the hash computed for them.
     */
    private static final class HashEntry {
        final long size;
        final long modified;
        final String hash;

        HashEntry(long size, long modified, String hash) {
            this.size = size;
            this.modified = modified;
            this.hash = hash;
        }
    }

    @Override
    public void onPluginMessageReceived(String channel, Player sender, byte[] data) {
        if (!channel.equals(CHANNEL)) {
            return;
        }

        // Payloads over 1024 bytes are ignored unread.
        if (data.length > 1024) {
            return;
        }

        // Any malformed payload, such as a bad VarInt or a short string, is dropped silently by
        // the empty catch.
        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            String status = readVarIntString(byteIn);

            switch (status) {
                case "ERROR" -> {
                    String error = readVarIntString(byteIn);
                    // The client's text is appended after the localized prefix and sent to that
                    // player.
                    sender.sendMessage(Lang.CLIENT_ERROR.get(lang) + error);
                }

                case "MEDIA_STARTED" ->
                        getLogger().info("[AnimatedFrames] MEDIA_STARTED from " + sender.getName());

                case "MEDIA_STOPPED" ->
                        getLogger().info("[AnimatedFrames] MEDIA_STOPPED from " + sender.getName());

                default ->
                        getLogger().warning("[AnimatedFrames] Unknown status from " + sender.getName() + ": " + status);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The prefix is the UTF-8 byte count, not the char count: "é" writes length 2.
     */
    private static void writeVarIntString(ByteArrayOutputStream out, String str) throws Exception {
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }

    /**
     * IEEE-754 bits, big-endian; 1.0f writes 3F 80 00 00.
     */
    private static void writeFloat(ByteArrayOutputStream out, float value) throws Exception {
        int bits = Float.floatToIntBits(value);

        out.write((bits >>> 24) & 0xFF);
        out.write((bits >>> 16) & 0xFF);
        out.write((bits >>> 8) & 0xFF);
        out.write(bits & 0xFF);
    }

    /**
     * Four bytes, most significant first; 100 writes 00 00 00 64.
     */
    private static void writeInt(ByteArrayOutputStream out, int value) throws Exception {
        out.write((value >>> 24) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    /**
     * Seven bits per byte, low bits first, high bit set on all but the last. 300 writes AC 02.
     * Negative values take five bytes because of the unsigned shift.
     */
    private static void writeVarInt(ByteArrayOutputStream out, int value) throws Exception {
        while ((value & -128) != 0) {
            out.write((value & 127) | 128);
            value >>>= 7;
        }

        out.write(value);
    }

    private static String readVarIntString(ByteArrayInputStream in) throws Exception {
        int length = readVarInt(in);

        // Bounds the allocation to 32767 bytes before reading.
        if (length < 0 || length > 32767) {
            throw new RuntimeException("String length out of bounds: " + length);
        }

        byte[] bytes = new byte[length];
        // ByteArrayInputStream returns fewer bytes only when the payload runs out, so a short read
        // means truncated input. A length of 0 reads 0 and yields "".
        int read = in.read(bytes);

        if (read != length) {
            throw new RuntimeException("Unexpected end of stream");
        }

        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Reads at most five bytes (shifts 0 to 28). A fifth byte with the high bit still set exits
     * the loop and throws.
     */
    private static int readVarInt(ByteArrayInputStream in) throws Exception {
        int value = 0;
        int position = 0;
        int b;

        do {
            b = in.read();

            if (b == -1) {
                throw new RuntimeException("End of stream reading VarInt");
            }

            value |= (b & 127) << position;

            if ((b & 128) == 0) {
                return value;
            }

            position += 7;
        } while (position < 32);

        throw new RuntimeException("VarInt is too big");
    }

    /**
     * ANSI escape codes that colour the console banner lines.
     */
    private static final String RESET = "\033[0m";
    private static final String PINK = "\033[35m";
    private static final String GRAY = "\033[37m";
    private static final String GREEN = "\033[32m";
    private static final String RED = "\033[31m";
    private static final String GOLD = "\033[33m";
    private static final String WHITE = "\033[97m";
    private static final String DGRAY = "\033[90m";

    /**
     * Logged line by line on enable. Blank entries give spacing.
     */
    private static final String[] START_BANNER = {
            PINK + "     _____  " + RESET,
            PINK + "    / ____| " + RESET,
            PINK + "   | (___   " + RESET,
            PINK + "    \\___ \\  " + RESET,
            PINK + "    ____) | " + RESET,
            PINK + "   |_____/  " + RESET,
            "",
            GRAY + "AnimatedFrames " + GREEN + "[Enabled ✓]" + RESET,
            "",
            WHITE + "Connected: " + GOLD + "Plugin" + RESET,
            "",
            WHITE + "For: " + GOLD + "Public" + RESET,
            DGRAY + "     v1.4" + RESET,
            WHITE + "by " + PINK + "x.com/FramesDev" + RESET,
            ""
    };

    /**
     * Logged on disable, before the open transfers are released.
     */
    private static final String[] STOP_BANNER = {
            PINK + "     _____  " + RESET,
            PINK + "    / ____| " + RESET,
            PINK + "   | (___   " + RESET,
            PINK + "    \\___ \\  " + RESET,
            PINK + "    ____) | " + RESET,
            PINK + "   |_____/  " + RESET,
            "",
            GRAY + "AnimatedFrames " + RED + "[Disabled ✗]" + RESET,
            "",
            WHITE + "Connected: " + RED + "Offline" + RESET,
            "",
            WHITE + "For: " + GOLD + "Public" + RESET,
            DGRAY + "     v1.4" + RESET,
            WHITE + "by " + PINK + "x.com/FramesDev" + RESET,
            ""
    };
}
