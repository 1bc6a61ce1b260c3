/*
 * Drives the plugin end to end on the stub server: each test writes config.yml into a fresh
 * temporary plugins folder, loads the plugin from the test classpath and joins Alice and Bob, who
 * start allowed to fly. Hits become damage events run on the server's main thread, and the
 * assertions read flight flags and the messages each stub Player records.
 */
package com.elnotor.antiflypvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.Test;

public class AntiFlyPVPPluginTest {

    private final Player alice = new Player("Alice");
    private final Player bob = new Player("Bob");
    private final Entity mob = new Entity() {
    };
    private Server server;

    private void start(String settings) throws Exception {
        // Requires an existing target folder; each call gets a new folder, so a second start in
        // one test reads only its own config.
        Path root = Files.createTempDirectory(Path.of("target"), "plugins");
        Files.writeString(Files.createDirectory(root.resolve("AntiFlyPVP")).resolve("config.yml"), settings);
        server = new Server();
        server.loadPlugin(getClass().getClassLoader(), root.toFile());
        server.join(alice);
        server.join(bob);
    }

    private void hit(Entity damager, Entity entity) throws Exception {
        server.callEvent(new EntityDamageByEntityEvent(damager, entity));
    }

    @Test
    public void damageTakesFlightEvenAfterRejoin() throws Exception {
        // The 300 expected below equals what the next test gets with no duration set, so a
        // duration of 0 must not end combat at once.
        start("combat-duration-seconds: 0\nmessages: {combat-start-damaged: '&c%time%', combat-fly-blocked: B%time%}");
        hit(mob, alice);
        // The second hit must add no second start message.
        hit(mob, alice);
        assertFalse(alice.getAllowFlight());
        server.fly(alice);
        assertFalse(alice.isFlying());
        // join sets flight permission back to true, so the false after it must come from the join
        // handler.
        server.join(alice);
        assertFalse(alice.getAllowFlight());
        assertEquals("[\u00a7c300, B300]", alice.messages.toString());
    }

    @Test
    public void damagingAnyEntityStartsCombat() throws Exception {
        start("messages: {combat-start-attack: A%time%}");
        hit(alice, mob);
        // A projectile shot by Bob counts as Bob attacking.
        hit((Projectile) () -> bob, mob);
        assertEquals("[A300][A300]", "" + alice.messages + bob.messages);
    }

    @Test
    public void timerEndsCombatUnlessStopped() throws Exception {
        start("combat-duration-seconds: 1\nmessages: {combat-start-damaged: D, combat-ended: E}");
        hit(mob, alice);
        // Gives the one-second timer time to end combat before Alice tries to fly.
        Thread.sleep(1200);
        server.fly(alice);
        hit(mob, bob);
        // Bob is still in combat here; stopping must send him no end message.
        server.stop();
        assertTrue(alice.isFlying());
        assertEquals("[D, E][D]", "" + alice.messages + bob.messages);
    }

    @Test
    public void creativeSpectatorAndOpsAreLeftAlone() throws Exception {
        start("disable-flight-on-damaging-any-entity: false");
        alice.op = true;
        bob.gameMode = GameMode.CREATIVE;
        hit(mob, bob);
        bob.gameMode = GameMode.SPECTATOR;
        hit(mob, bob);
        bob.gameMode = GameMode.SURVIVAL;
        // With damaging-any-entity off, hitting a mob starts no combat for Bob.
        hit(bob, mob);
        hit(mob, alice);
        assertTrue(alice.getAllowFlight() && bob.getAllowFlight());
        // A new server and plugin with other settings; the same players, with Alice still op, are
        // joined again.
        start("op-bypass: false\ndisable-flight-on-any-damage: false");
        hit(alice, bob);
        assertFalse(alice.getAllowFlight());
        assertTrue(bob.getAllowFlight());
    }
}
