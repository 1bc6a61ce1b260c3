// Bukkit API stand-in; prints what it is told and its flight.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;

public class Player implements Entity {

    public final List<String> messages = new ArrayList<>();
    public GameMode gameMode = GameMode.SURVIVAL;
    public boolean op;

    private final String name;
    private boolean flying;
    private boolean allowFlight;

    public Player(String name) {
        this.name = name;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public boolean isOp() {
        return op;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) == this;
    }

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println(name + " is told: " + message);
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
        System.out.println(name + " flying: " + flying);
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    /**
     * Turning permission off leaves flying unchanged here, while Bukkit also stops the player
     * flying.
     */
    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
        System.out.println(name + " may fly: " + allowFlight);
    }
}
