// Stand-in for the Bukkit server API: static access to the one running server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {

    static Server server;

    private Bukkit() {
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /**
     * The online player with this whole name, ignoring case, or null.
     */
    public static Player getPlayerExact(String name) {
        return server.getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * The player with this whole name, else the first online player whose name starts with it,
     * ignoring case, or null.
     */
    public static Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        return exact != null ? exact : server.getOnlinePlayers().stream()
                .filter(p -> p.getName().regionMatches(true, 0, name, 0, name.length())).findFirst().orElse(null);
    }
}
