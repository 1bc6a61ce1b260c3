// Bukkit API stand-in.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {

    static Server server;

    /**
     * Gives the stub server itself, unlike Bukkit, whose scheduler is a separate object.
     */
    public static Server getScheduler() {
        return server;
    }

    public static Player getPlayer(UUID uuid) {
        return server.players.get(uuid);
    }
}
