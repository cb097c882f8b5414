// Stand-in for the Bukkit server API: whoever runs a command. Each message it receives is kept in
// order and printed to the server's console output.
package org.bukkit.command;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public abstract class CommandSender {

    public final List<String> messages = new ArrayList<>();
    private final PrintStream out;
    private final String prefix;

    protected CommandSender(PrintStream out, String prefix) {
        this.out = out;
        this.prefix = prefix;
    }

    public void sendMessage(String message) {
        messages.add(message);
        out.println(prefix + message);
    }

    public abstract boolean hasPermission(String permission);
}
