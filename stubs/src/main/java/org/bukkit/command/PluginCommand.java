// Stand-in for the Bukkit server API: a command that a plugin declares in its plugin.yml.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /**
     * Without a completer of its own, an executor that is also a TabCompleter completes.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter use = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        return use == null ? List.of() : use.onTabComplete(sender, this, alias, args);
    }
}
