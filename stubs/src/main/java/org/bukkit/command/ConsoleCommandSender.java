// Stand-in for the Bukkit server API: the server console, which holds every permission.
package org.bukkit.command;

import java.io.PrintStream;

public class ConsoleCommandSender extends CommandSender {

    public ConsoleCommandSender(PrintStream out) {
        super(out, "");
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
