// Stand-in for the Bukkit server API: tasks run on the main thread, the thread that calls tick(),
// or on other threads.
package org.bukkit.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private record Task(long due, long order, JavaPlugin plugin, Runnable task) {
    }

    private final PriorityQueue<Task> tasks =
            new PriorityQueue<>(Comparator.comparingLong(Task::due).thenComparingLong(Task::order));
    private final ExecutorService async = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "async task");
        thread.setDaemon(true);
        return thread;
    });
    private long tick;
    private long order;
    private int asyncRunning;

    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    /**
     * Runs the task on the main thread after delay ticks, at least one; tasks due on the same tick
     * run in the order they were asked for, from any thread.
     */
    public synchronized void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(tick + Math.max(1, delay), order++, plugin, task));
        notifyAll();
    }

    /**
     * Drops the plugin's tasks that wait for the main thread; the server calls it once the plugin
     * is disabled.
     */
    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.plugin() == plugin);
    }

    public synchronized void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        asyncRunning++;
        async.execute(() -> {
            try {
                task.run();
            } finally {
                synchronized (this) {
                    asyncRunning--;
                    notifyAll();
                }
            }
        });
    }

    /**
     * Runs every task due by this tick on the calling thread; a task asked for meanwhile waits for
     * the next tick.
     */
    public void tick() {
        long now;
        synchronized (this) {
            now = ++tick;
        }
        while (true) {
            Task next;
            synchronized (this) {
                if (tasks.isEmpty() || tasks.peek().due() > now) {
                    return;
                }
                next = tasks.poll();
            }
            try {
                next.task().run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs ticks until no task is scheduled or running, at most maxTicks, and tells whether that
     * point was reached. While only asynchronous tasks run, each tick first waits for one of them to
     * finish or ask for a task, 50 ms at most.
     */
    public boolean runUntilIdle(int maxTicks) throws InterruptedException {
        for (int i = 0; i < maxTicks; i++) {
            synchronized (this) {
                if (tasks.isEmpty() && asyncRunning == 0) {
                    return true;
                }
                if (tasks.isEmpty()) {
                    wait(50);
                }
            }
            tick();
        }
        return false;
    }
}
