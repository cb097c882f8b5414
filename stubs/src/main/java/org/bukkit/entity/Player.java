// Stand-in for the Bukkit server API: a connected player. What the player's client receives over
// plugin messages is kept in order in received and printed to the server's console output.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class Player extends CommandSender {

    /**
     * The largest message body a plugin may send in one plugin message.
     */
    public static final int MAX_MESSAGE_SIZE = 32766;

    public final List<PluginMessage> received = new ArrayList<>();
    private final Server server;
    private final String name;
    private final Location location;
    private boolean op;

    public record PluginMessage(String channel, byte[] data) {
    }

    public Player(Server server, String name, Location location) {
        super(server.out, "[" + name + "] ");
        this.server = server;
        this.name = name;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /**
     * Grants ops every permission and others none, unlike Bukkit, where a permission defaulting to
     * true is held by non-ops too.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    public World getWorld() {
        return location.getWorld();
    }

    public Location getLocation() {
        return location;
    }

    public void sendPluginMessage(JavaPlugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin has not registered outgoing channel " + channel);
        }
        if (message.length > MAX_MESSAGE_SIZE) {
            throw new IllegalArgumentException("Plugin message of " + message.length + " bytes is over " + MAX_MESSAGE_SIZE);
        }
        // Bukkit also sends only on channels the client registered; this stub ignores that.
        if (isOnline()) {
            received.add(new PluginMessage(channel, message));
            server.out.println(name + " <- " + channel + " " + message.length + " bytes: "
                    + HexFormat.of().formatHex(message, 0, Math.min(16, message.length)));
        }
    }
}
