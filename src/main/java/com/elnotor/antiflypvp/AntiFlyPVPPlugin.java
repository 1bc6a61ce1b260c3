/*
 * Puts survival and adventure players into a timed combat state when they take damage or when they
 * hurt any entity, directly or with a projectile. While that state lasts it removes their flight
 * and cancels every attempt to toggle flight. Each player's end time is a wall-clock timestamp in
 * combatUntil, and one scheduled task per player in expiryTasks clears the entry and sends the
 * ended message. isInCombat also removes entries that have expired. Settings are read once at
 * enable, before any handler can run.
 */
package com.elnotor.antiflypvp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class AntiFlyPVPPlugin extends JavaPlugin implements Listener {

    /**
     * Expiry time in epoch milliseconds per player; an expired entry stays until the expiry task
     * or isInCombat removes it.
     */
    private final Map<UUID, Long> combatUntil = new HashMap<>();
    /**
     * Holds only the latest expiry task per player, because enterCombat cancels and replaces the
     * previous one.
     */
    private final Map<UUID, BukkitTask> expiryTasks = new HashMap<>();

    /**
     * The same duration in two units: ticks for the scheduler delay and milliseconds for
     * timestamps, e.g. 300 seconds gives 6000 ticks and 300000 ms.
     */
    private long combatDurationTicks;
    private long combatDurationMillis;

    private boolean disableFlightOnAnyDamage;
    private boolean disableFlightOnDamagingAnyEntity;
    private boolean opBypass;

    private String msgCombatStartDamaged;
    private String msgCombatStartAttack;
    private String msgCombatFlyBlocked;
    private String msgCombatEnded;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Loaded before registerEvents so no handler sees unset durations or null messages.
        loadPluginSettings();

        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("AntiFLY-PVP enabled.");
    }

    @Override
    public void onDisable() {
        for (BukkitTask task : expiryTasks.values()) {
            if (task != null) {
                task.cancel();
            }
        }
        expiryTasks.clear();
        // Combat state lives only in memory, so it is lost when the plugin is disabled.
        combatUntil.clear();
    }

    private void loadPluginSettings() {
        reloadConfig();

        FileConfiguration cfg = getConfig();

        int seconds = cfg.getInt("combat-duration-seconds", 300);
        // Zero or negative values fall back to 300, so the timer is never shorter than one second.
        if (seconds < 1) {
            seconds = 300;
        }

        // The long literals make the multiplication long, so large second counts do not overflow
        // int.
        this.combatDurationMillis = seconds * 1000L;
        this.combatDurationTicks = seconds * 20L;

        this.disableFlightOnAnyDamage = cfg.getBoolean("disable-flight-on-any-damage", true);
        this.disableFlightOnDamagingAnyEntity = cfg.getBoolean("disable-flight-on-damaging-any-entity", true);
        this.opBypass = cfg.getBoolean("op-bypass", true);

        // Messages keep the %time% placeholder, which replaceTime fills in when each message is
        // sent.
        this.msgCombatStartDamaged = color(cfg.getString(
                "messages.combat-start-damaged",
                "&cFlight disabled: you were damaged and are now in combat for &e%time%&c seconds."
        ));

        this.msgCombatStartAttack = color(cfg.getString(
                "messages.combat-start-attack",
                "&cFlight disabled: you attacked something and are now in combat for &e%time%&c seconds."
        ));

        this.msgCombatFlyBlocked = color(cfg.getString(
                "messages.combat-fly-blocked",
                "&cYou cannot fly while in combat. Time left: &e%time%&c seconds."
        ));

        this.msgCombatEnded = color(cfg.getString(
                "messages.combat-ended",
                "&aYour combat timer ended. You may fly again if you still have permission."
        ));
    }

    /**
     * MONITOR with ignoreCancelled reacts only to damage that the other handlers left uncancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDamaged(EntityDamageEvent event) {
        if (!disableFlightOnAnyDamage) {
            return;
        }

        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        if (shouldIgnore(player)) {
            return;
        }

        enterCombat(player, msgCombatStartDamaged);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamagedByPlayer(EntityDamageByEntityEvent event) {
        if (!disableFlightOnDamagingAnyEntity) {
            return;
        }

        // Arrows and other projectiles count for the player who shot them.
        Player attacker = getResponsiblePlayer(event.getDamager());
        if (attacker == null) {
            return;
        }

        if (shouldIgnore(attacker)) {
            return;
        }

        // Hitting a mob or any other non-player entity also starts combat.
        enterCombat(attacker, msgCombatStartAttack);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFlightToggle(PlayerToggleFlightEvent event) {
        Player player = event.getPlayer();

        if (shouldIgnore(player)) {
            return;
        }

        if (!isInCombat(player.getUniqueId())) {
            return;
        }

        // Besides cancelling the toggle, flight permission is revoked again in case something
        // granted it back during combat.
        event.setCancelled(true);
        disableFlightNow(player);
        player.sendMessage(replaceTime(msgCombatFlyBlocked, getRemainingSeconds(player.getUniqueId())));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        if (shouldIgnore(player)) {
            return;
        }

        // Entries are keyed by UUID and are not removed when a player quits, so a player who
        // rejoins before the timer ends loses flight again.
        if (isInCombat(player.getUniqueId())) {
            disableFlightNow(player);
        }
    }

    private Player getResponsiblePlayer(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }

        if (damager instanceof Projectile projectile) {
            Object shooter = projectile.getShooter();
            if (shooter instanceof Player player) {
                return player;
            }
        }

        return null;
    }

    private boolean shouldIgnore(Player player) {
        // Creative and spectator players are never put into combat or blocked; operators are also
        // skipped when op-bypass is true.
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            return true;
        }

        if (opBypass && player.isOp()) {
            return true;
        }

        return false;
    }

    private void enterCombat(Player player, String startMessage) {
        UUID uuid = player.getUniqueId();
        // Checked before the timestamp is refreshed, so further hits extend the timer silently and
        // the start message is sent only on entry.
        boolean alreadyInCombat = isInCombat(uuid);

        disableFlightNow(player);

        // Each new hit restarts the full duration from now instead of adding to the time left.
        long expiresAt = System.currentTimeMillis() + combatDurationMillis;
        combatUntil.put(uuid, expiresAt);

        BukkitTask oldTask = expiryTasks.remove(uuid);
        if (oldTask != null) {
            oldTask.cancel();
        }

        BukkitTask newTask = Bukkit.getScheduler().runTaskLater(this, () -> {
            Long stored = combatUntil.get(uuid);
            // If the task fires before the stored time has passed, it leaves the entry alone;
            // isInCombat later expires it without sending the ended message.
            if (stored != null && stored <= System.currentTimeMillis()) {
                combatUntil.remove(uuid);
                expiryTasks.remove(uuid);

                Player online = Bukkit.getPlayer(uuid);
                if (online != null && online.isOnline()) {
                    online.sendMessage(msgCombatEnded);
                }
            }
        }, combatDurationTicks);

        expiryTasks.put(uuid, newTask);

        if (!alreadyInCombat) {
            // Dividing by 1000 gives back the configured seconds, e.g. 300000 ms becomes 300.
            player.sendMessage(replaceTime(startMessage, combatDurationMillis / 1000L));
        }
    }

    private void disableFlightNow(Player player) {
        if (player.isFlying()) {
            // Flying is stopped before allow-flight is revoked.
            player.setFlying(false);
        }
        if (player.getAllowFlight()) {
            player.setAllowFlight(false);
        }
    }

    private boolean isInCombat(UUID uuid) {
        Long expiresAt = combatUntil.get(uuid);
        if (expiresAt == null) {
            return false;
        }

        // Expiry is detected here as well as by the task, and the pending task is cancelled so it
        // cannot send the ended message late.
        if (expiresAt <= System.currentTimeMillis()) {
            combatUntil.remove(uuid);
            BukkitTask task = expiryTasks.remove(uuid);
            if (task != null) {
                task.cancel();
            }
            return false;
        }

        return true;
    }

    private long getRemainingSeconds(UUID uuid) {
        Long expiresAt = combatUntil.get(uuid);
        if (expiresAt == null) {
            return 0L;
        }

        long remaining = expiresAt - System.currentTimeMillis();
        if (remaining <= 0L) {
            return 0L;
        }

        // Round up to whole seconds
        return (remaining + 999L) / 1000L;
    }

    private String replaceTime(String message, long seconds) {
        return message.replace("%time%", String.valueOf(seconds));
    }

    /**
     * A null input becomes an empty string, and every '&', including a literal one, becomes the
     * formatting section sign.
     */
    private String color(String input) {
        if (input == null) {
            return "";
        }
        return input.replace("&", "\u00a7");
    }
}
