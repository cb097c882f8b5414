/*
 * Pushes media playback instructions to players' clients over plugin message channels, and logs or
 * relays the status that clients send back. There are two paths. sendMediaDisplay sends one packet
 * naming a path that the client resolves itself. sendServerMedia checks a file in the plugin's
 * media folder through safeMedia, hashes it off the main thread, then streams it as a begin
 * packet, a run of chunk packets and an end packet, all tagged with one random transfer id.
 * Packets are built from VarInt-prefixed UTF-8 strings and big-endian numbers by the static write
 * helpers, and incoming status is parsed by the matching read helpers. The running-transfer count
 * and the set of open transfer releases are shared by the chunk tasks and onDisable.
 */
package org.talmevan.animatedFramesPL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class AnimatedFramesPL extends JavaPlugin implements PluginMessageListener {
    /**
     * The only bidirectional channel: display and stop packets go out on it and client status
     * (ERROR, MEDIA_STARTED, MEDIA_STOPPED) comes back on it, while the three media channels are
     * outgoing only.
     */
    private static final String CHANNEL = "animatedframes:display";
    private static final String MEDIA_BEGIN = "animatedframes:media_begin";
    private static final String MEDIA_CHUNK = "animatedframes:media_chunk";
    private static final String MEDIA_END = "animatedframes:media_end";
    /**
     * Payload bytes per chunk packet, 28 * 1024 = 28672; with a 36-character UUID id (one length
     * byte plus 36) and a three-byte VarInt count, a full chunk packet comes to 28712 bytes.
     */
    private static final int CHUNK_SIZE = 28 * 1024;
    /**
     * Per-tick chunk budget shared by all running transfers; the chunk task divides it by
     * ACTIVE_TRANSFERS.
     */
    private static final int MAX_CHUNKS_PER_TICK = 8;
    /**
     * Largest server file safeMedia accepts: 256 MiB, that is 268435456 bytes.
     */
    private static final long MAX_FILE_SIZE = 256L * 1024 * 1024;
    /**
     * Keyed by absolute, normalized path and static, so every instance of the class shares it; in
     * this code entries are only replaced, never removed.
     */
    private static final ConcurrentHashMap<java.nio.file.Path, HashEntry> HASH_CACHE = new ConcurrentHashMap<>();
    /**
     * Chunk tasks started and not yet closed; each transfer increments it once before its task is
     * created, and close decrements it once.
     */
    private static final AtomicInteger ACTIVE_TRANSFERS = new AtomicInteger();
    /**
     * The release of each transfer not yet closed; onDisable runs them, since the scheduler then
     * cancels the chunk tasks that would otherwise close them.
     */
    private final java.util.Set<Runnable> openTransfers = ConcurrentHashMap.newKeySet();

    @FunctionalInterface
    private interface PacketWriter {
        /**
         * Lets packet() take lambdas that call the write helpers, which declare checked
         * exceptions.
         */
        void write(java.io.ByteArrayOutputStream stream) throws Exception;
    }

    /**
     * Runs the writer against a fresh buffer and returns exactly the bytes it wrote.
     */
    private static byte[] packet(PacketWriter writer) throws Exception {
        java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
        writer.write(stream);
        return stream.toByteArray();
    }

    /**
     * Writes all 8 bytes, most significant first; for example 300 becomes 00 00 00 00 00 00 01 2C.
     */
    private static void writeLong(java.io.ByteArrayOutputStream stream, long value) throws Exception {
        for (int shift = 56; shift >= 0; shift -= 8) stream.write((int)(value >>> shift) & 255);
    }

    /**
     * Streams the file through SHA-256 in 64 KiB reads and returns the digest as 64 lowercase hex
     * characters.
     */
    private static String sha256(java.nio.file.Path path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (java.io.InputStream input = java.nio.file.Files.newInputStream(path)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) >= 0) if (count > 0) digest.update(buffer, 0, count);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Size and modification time that a hash was computed for, so cachedSha256 can tell whether
     * the hash still applies.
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

    // Reuses the stored hash while the file's size and modification time are unchanged.
    private static String cachedSha256(java.nio.file.Path path, long size) throws Exception {
        // The normalized absolute key lets different relative spellings of the same file share one
        // entry.
        java.nio.file.Path absolute = path.toAbsolutePath().normalize();
        // Modification time is read here in milliseconds, while size comes from the caller; a
        // change in either forces a full rehash and replaces the entry.
        long modified = java.nio.file.Files.getLastModifiedTime(path).toMillis();
        HashEntry entry = HASH_CACHE.get(absolute);
        if (entry != null && entry.size == size && entry.modified == modified) return entry.hash;
        String hash = sha256(path);
        HASH_CACHE.put(absolute, new HashEntry(size, modified, hash));
        return hash;
    }

    /**
     * Exactly the two codes that Lang stores text for.
     */
    public static final List<String> VALID_LANGS = Arrays.asList("en", "es");
    /**
     * Current language code, read from the config on enable and changed through setLang.
     */
    private String lang;

    /**
     * ANSI escape sequences that color the console banners; RESET ends each colored line.
     */
    private static final String RESET  = "\u001B[0m";
    private static final String PINK   = "\u001B[35m";
    private static final String GRAY   = "\u001B[37m";
    private static final String GREEN  = "\u001B[32m";
    private static final String RED    = "\u001B[31m";
    private static final String GOLD   = "\u001B[33m";
    private static final String WHITE  = "\u001B[97m";
    private static final String DGRAY  = "\u001B[90m";

    /**
     * Logged one entry per line by onEnable; STOP_BANNER is logged the same way by onDisable.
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
            WHITE + "by " + PINK + "x.com/FrameAuthor" + RESET,
            ""
    };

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
            WHITE + "by " + PINK + "x.com/FrameAuthor" + RESET,
            ""
    };

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists; "language" then falls back to "en" if
        // the key is absent.
        saveDefaultConfig();
        this.lang = getConfig().getString("language", "en");
        // Outgoing registration must precede any sendPluginMessage on these channels; only CHANNEL
        // also gets an incoming listener, which is this class.
        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        getServer().getMessenger().registerOutgoingPluginChannel(this, MEDIA_BEGIN);
        getServer().getMessenger().registerOutgoingPluginChannel(this, MEDIA_CHUNK);
        getServer().getMessenger().registerOutgoingPluginChannel(this, MEDIA_END);
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);
        getCommand("medias").setExecutor(new Mediacommand(this));
        // Failure is logged and enable continues, but safeMedia then cannot resolve the folder and
        // every server media lookup is refused.
        try { java.nio.file.Files.createDirectories(getDataFolder().toPath().resolve("media")); }
        catch (Exception e) { getLogger().severe("Could not create media folder: " + e.getMessage()); }
        for (String line : START_BANNER) getLogger().info(line);
        getLogger().info("AnimatedFrames enabled | lang=" + this.lang + " | channel=" + CHANNEL);
    }

    @Override
    public void onDisable() {
        for (String line : STOP_BANNER) getLogger().info(line);
        // Releases each open transfer, closing its stream and lowering the active count, before
        // the chunk tasks are cancelled; close removes its own entry during this loop, which the
        // concurrent key set's iterator tolerates.
        openTransfers.forEach(Runnable::run);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getLogger().info("AnimatedFrames disabled");
    }

    public String getLang() { return lang; }

    /**
     * Stores and saves the code as given, without checking it against VALID_LANGS; Lang.get treats
     * anything but "es" as English.
     */
    public void setLang(String lang) {
        this.lang = lang;
        getConfig().set("language", lang);
        saveConfig();
    }

    /**
     * Sends one display packet containing the path string, duration float, position string, scale
     * float and volume as a VarInt, in that order; nothing is sent for a blank path.
     */
    public void sendMediaDisplay(Player player, String mediaPath, float duration,
                                  String position, float scale, int volume) {
        if (mediaPath == null || mediaPath.trim().isEmpty()) return;
        // Drops "../" and "..\", then turns the remaining backslashes into slashes; for example
        // "..\a\b.gif" becomes "a/b.gif".
        String normalized = mediaPath.replace("../", "").replace("..\\", "").replace("\\", "/");
        // Repeated, so nested forms such as "....//" leave no "../" behind.
        while (normalized.contains("../")) normalized = normalized.replace("../", "");
        // Paths starting with a slash, or longer than 128 characters after cleanup, are dropped
        // without any message.
        if (normalized.startsWith("/") || normalized.length() > 128) return;
        try {
            java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
            writeVarIntString(stream, normalized);
            writeFloat(stream, duration);
            writeVarIntString(stream, position);
            writeFloat(stream, scale);
            writeVarInt(stream, volume);
            player.sendPluginMessage(this, CHANNEL, stream.toByteArray());
        } catch (Exception e) {
            getLogger().severe("[AnimatedFrames] Failed to send media to " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * The stop command reuses the display channel, with the single string "STOP" in place of a
     * path.
     */
    public void sendMediaStop(Player player) {
        try {
            java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
            writeVarIntString(stream, "STOP");
            player.sendPluginMessage(this, CHANNEL, stream.toByteArray());
        } catch (Exception e) {
            getLogger().severe("[AnimatedFrames] Failed to send stop to " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Any exception from safeMedia, such as a missing file while resolving real paths, counts as
     * no media.
     */
    public boolean hasServerMedia(String name) {
        try { return safeMedia(name) != null; } catch (Exception e) { return false; }
    }

    /**
     * Validation runs on the calling thread, and hashing runs in an async task; the begin packet
     * is sent from a main-thread task and the chunks from a separately scheduled main-thread task.
     */
    public void sendServerMedia(Player player, String name, float duration, String position, float scale, int volume) {
        final java.nio.file.Path file;
        try {
            file = safeMedia(name);
            if (file == null) throw new IllegalArgumentException("Invalid, missing, or oversized server media: " + name);
        } catch (Exception e) { getLogger().warning(e.getMessage()); return; }
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                long size = java.nio.file.Files.size(file);
                String hash = cachedSha256(file, size);
                // The random id ties this transfer's begin, chunk and end packets together, so
                // several transfers to one player stay distinct.
                String id = UUID.randomUUID().toString();
                // Begin layout: id, name, size as an 8-byte long, hex hash, duration float,
                // position, scale float, then volume as a fixed 4-byte int, unlike the VarInt the
                // display packet uses.
                byte[] begin = packet(packet -> {
                    writeVarIntString(packet, id); writeVarIntString(packet, name); writeLong(packet, size);
                    writeVarIntString(packet, hash); writeFloat(packet, duration); writeVarIntString(packet, position);
                    writeFloat(packet, scale); writeInt(packet, volume);
                });
                getServer().getScheduler().runTask(this, () -> player.sendPluginMessage(this, MEDIA_BEGIN, begin));
                // Counted before the task exists, so the task's first tick already includes itself
                // in the budget share.
                ACTIVE_TRANSFERS.incrementAndGet();
                // Sends a few chunks per tick, sharing the per-tick budget among all running transfers.
                getServer().getScheduler().runTask(this, new Runnable() {
                    InputStream in;
                    // done is set once the end is sent or a failure occurs; closed makes close
                    // take effect only once.
                    boolean done;
                    boolean closed;
                    // Listed until close(), so onDisable can release a transfer whose task is
                    // cancelled.
                    final Runnable release = this::close;
                    { openTransfers.add(release); }
                    @Override
                    public void run() {
                        // A player going offline ends the transfer without an end packet.
                        if (done || !player.isOnline()) { close(); return; }
                        try {
                            if (in == null) in = java.nio.file.Files.newInputStream(file);
                            // Integer share of the 8-chunk budget, never below 1; for example 3
                            // active transfers give 8 / 3 = 2 chunks per tick each, and 10 give 0,
                            // which is raised to 1.
                            int allowed = Math.max(1, MAX_CHUNKS_PER_TICK / Math.max(1, ACTIVE_TRANSFERS.get()));
                            for (int i = 0; i < allowed; i++) {
                                // readNBytes returns 28672 bytes unless the file ends first, and
                                // an empty result means everything was sent; a 100000-byte file
                                // goes out as three full chunks and one of 13984 bytes.
                                byte[] chunkBytes = in.readNBytes(CHUNK_SIZE);
                                if (chunkBytes.length == 0) {
                                    // Closing first releases the count and stream even if the end
                                    // send throws; the catch then calls close again, which returns
                                    // at once.
                                    done = true; close();
                                    player.sendPluginMessage(AnimatedFramesPL.this, MEDIA_END, packet(p -> writeVarIntString(p, id)));
                                    return;
                                }
                                // Chunk layout: id, VarInt byte count, then the raw bytes.
                                player.sendPluginMessage(AnimatedFramesPL.this, MEDIA_CHUNK, packet(p -> {
                                    writeVarIntString(p, id); writeVarInt(p, chunkBytes.length); p.write(chunkBytes);
                                }));
                            }
                            // Reschedules itself one tick later until the file ends, the player
                            // leaves or a read fails.
                            getServer().getScheduler().runTaskLater(AnimatedFramesPL.this, this, 1L);
                        } catch (Exception e) { done = true; close(); getLogger().warning("Transfer failed: " + e.getMessage()); }
                    }
                    // Idempotent: only the first call removes the release, lowers the count and
                    // closes the stream, whether that call comes from the task or from onDisable.
                    void close() {
                        if (closed) return;
                        closed = true;
                        openTransfers.remove(release);
                        ACTIVE_TRANSFERS.decrementAndGet();
                        try { if (in != null) in.close(); } catch (Exception ignored) {}
                    }
                });
            } catch (Exception e) { getLogger().warning("Could not prepare media: " + e.getMessage()); }
        });
    }

    /**
     * Returns the real path of a file directly inside the media folder, or null when the name is
     * blank, contains "..", "/" or "\", lacks an allowed extension in any case, or the file is not
     * regular or exceeds 256 MiB.
     */
    private java.nio.file.Path safeMedia(String name) throws Exception {
        if (name == null || name.isBlank() || name.contains("..") || name.contains("/") || name.contains("\\")) return null;
        String l = name.toLowerCase();
        if (!(l.endsWith(".png") || l.endsWith(".jpg") || l.endsWith(".jpeg") || l.endsWith(".gif")
                || l.endsWith(".mp4") || l.endsWith(".webm"))) return null;
        // toRealPath resolves symbolic links and throws when the path does not exist, so a missing
        // folder or file reaches the caller as an exception rather than null.
        java.nio.file.Path root = getDataFolder().toPath().resolve("media").toRealPath();
        java.nio.file.Path candidate = root.resolve(name).toRealPath();
        // startsWith compares resolved real paths, so a link in the folder that points outside it
        // fails.
        return candidate.startsWith(root) && java.nio.file.Files.isRegularFile(candidate) && java.nio.file.Files.size(candidate) <= MAX_FILE_SIZE ? candidate : null;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] data) {
        // Messages on other channels, and any over 1024 bytes, are ignored unread.
        if (!channel.equals(CHANNEL)) return;
        if (data.length > 1024) return;
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            // The first string selects the status; malformed data throws and is swallowed by the
            // empty catch.
            String type = readVarIntString(stream);
            switch (type) {
                case "ERROR" -> {
                    String msg = readVarIntString(stream);
                    // The client's text is appended to the error prefix in the current language.
                    player.sendMessage(Lang.CLIENT_ERROR.get(lang) + msg);
                }
                case "MEDIA_STARTED" -> getLogger().info("[AnimatedFrames] MEDIA_STARTED from " + player.getName());
                case "MEDIA_STOPPED" -> getLogger().info("[AnimatedFrames] MEDIA_STOPPED from " + player.getName());
                default -> getLogger().warning("[AnimatedFrames] Unknown status from " + player.getName() + ": " + type);
            }
        } catch (Exception ignored) { }
    }

    /**
     * The prefix counts UTF-8 bytes, not characters; for example "é" is written as 02 C3 A9.
     */
    private static void writeVarIntString(java.io.ByteArrayOutputStream stream, String s) throws Exception {
        byte[] bytes = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        writeVarInt(stream, bytes.length);
        stream.write(bytes);
    }

    /**
     * IEEE 754 bits, big-endian; 1.0f is written as 3F 80 00 00.
     */
    private static void writeFloat(java.io.ByteArrayOutputStream stream, float f) throws Exception {
        int bits = Float.floatToIntBits(f);
        stream.write((bits >>> 24) & 0xFF); stream.write((bits >>> 16) & 0xFF);
        stream.write((bits >>> 8) & 0xFF); stream.write(bits & 0xFF);
    }

    /**
     * Four bytes, big-endian; 100 is written as 00 00 00 64.
     */
    private static void writeInt(java.io.ByteArrayOutputStream stream, int value) throws Exception {
        stream.write((value >>> 24) & 0xFF); stream.write((value >>> 16) & 0xFF);
        stream.write((value >>> 8) & 0xFF); stream.write(value & 0xFF);
    }

    /**
     * Seven bits per byte, lowest first, with the high bit marking that more follow; 300 is
     * written as AC 02, and the unsigned shift makes -1 end after five bytes with 0F.
     */
    private static void writeVarInt(java.io.ByteArrayOutputStream stream, int value) throws Exception {
        while ((value & ~0x7F) != 0) { stream.write((value & 0x7F) | 0x80); value >>>= 7; }
        stream.write(value);
    }

    /**
     * Accepts lengths from 0 to 32767; a shorter read than the declared length throws.
     */
    private static String readVarIntString(ByteArrayInputStream stream) throws Exception {
        int len = readVarInt(stream);
        if (len < 0 || len > 32767) throw new RuntimeException("String length out of bounds: " + len);
        byte[] bytes = new byte[len];
        if (stream.read(bytes) != len) throw new RuntimeException("Unexpected end of stream");
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Inverse of writeVarInt: reads at most five bytes and throws on end of stream, or when the
     * fifth byte still has its continuation bit set.
     */
    private static int readVarInt(ByteArrayInputStream stream) throws Exception {
        int numRead = 0, result = 0, read;
        do {
            read = stream.read();
            if (read == -1) throw new RuntimeException("End of stream reading VarInt");
            result |= (read & 0x7F) << (7 * numRead++);
            if ((read & 0x80) == 0) break;
        } while (numRead < 5);
        if (numRead >= 5 && (read & 0x80) != 0) throw new RuntimeException("VarInt is too big");
        return result;
    }
}
