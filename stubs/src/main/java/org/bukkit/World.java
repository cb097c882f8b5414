// Stand-in for the Bukkit server API: a world, one instance per name on the server.
package org.bukkit;

public class World {
}
