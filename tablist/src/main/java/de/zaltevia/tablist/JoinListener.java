/*
 * Keeps TabManager's membership in step with who is online: each joining player is added through
 * the shared instance and each quitting player removed.
 */
package de.zaltevia.tablist;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class JoinListener implements Listener {

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        TabManager.getTabManager().add(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        TabManager.getTabManager().remove(e.getPlayer());
    }
}
