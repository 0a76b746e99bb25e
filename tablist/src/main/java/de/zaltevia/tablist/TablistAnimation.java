/*
 * Runs a repeating server task that sends every online player the current header and footer line
 * and then advances the lines. It starts at once and repeats every change-time ticks. stop cancels
 * the task, so start must have run first.
 */
package de.zaltevia.tablist;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class TablistAnimation {

    private final TabManager tabManager;
    private BukkitTask bukkitTask;

    public TablistAnimation(TabManager tabManager) {
        this.tabManager = tabManager;
    }

    public void start() {
        bukkitTask = Bukkit.getScheduler().runTaskTimer(tabManager.getTablist(), new Runnable() {
            @Override
            public void run() {
                for(Player players : Bukkit.getOnlinePlayers()) {
                    tabManager.headerFooter(players);
                }
                tabManager.nextLines();
            }
        }, 0, tabManager.getAnimationTime());
    }

    public void stop() {
        bukkitTask.cancel();
    }

}
