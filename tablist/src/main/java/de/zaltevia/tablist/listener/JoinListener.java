/*
 * Keeps the tab manager in step with who is online: each join event adds the player, and each quit
 * event removes them again.
 */
package de.zaltevia.tablist.listener;

import de.zaltevia.tablist.TabManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class JoinListener implements Listener {

    private final TabManager tabManager;

    public JoinListener(TabManager tabManager) {
        this.tabManager = tabManager;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        this.tabManager.add(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        this.tabManager.remove(e.getPlayer());
    }

}
