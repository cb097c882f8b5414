// Stand-in for the Bukkit server API: the plugin channels each plugin has registered.
package org.bukkit.plugin.messaging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Messenger {

    private final Map<JavaPlugin, Set<String>> outgoing = new HashMap<>();
    private final Map<JavaPlugin, Map<String, PluginMessageListener>> incoming = new HashMap<>();

    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.computeIfAbsent(plugin, p -> new HashSet<>()).add(channel);
    }

    public void unregisterOutgoingPluginChannel(JavaPlugin plugin) {
        outgoing.remove(plugin);
    }

    public boolean isOutgoingChannelRegistered(JavaPlugin plugin, String channel) {
        return outgoing.getOrDefault(plugin, Set.of()).contains(channel);
    }

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        // A second listener for the same plugin and channel replaces the first here, whereas
        // Bukkit keeps both registrations.
        incoming.computeIfAbsent(plugin, p -> new HashMap<>()).put(channel, listener);
    }

    public void unregisterIncomingPluginChannel(JavaPlugin plugin) {
        incoming.remove(plugin);
    }

    /**
     * Hands what a player's client sent on a channel to every listener registered for it.
     */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Map<String, PluginMessageListener> byChannel : List.copyOf(incoming.values())) {
            PluginMessageListener listener = byChannel.get(channel);
            if (listener != null) {
                listener.onPluginMessageReceived(channel, source, message);
            }
        }
    }
}
