// Stand-in Minecraft server: plugins, events and tasks on one main thread; main plays a scene.
package org.bukkit;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerToggleFlightEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    final Map<UUID, Player> players = new ConcurrentHashMap<>();

    public Server() {
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        File folder = new File("plugins");
        for (File jar : folder.listFiles((dir, name) -> name.endsWith(".jar"))) {
            URL[] urls = {jar.toURI().toURL()};
            server.loadPlugin(new URLClassLoader(urls, Server.class.getClassLoader()), folder);
        }
        Player alice = new Player("Alice");
        Player bob = new Player("Bob");
        server.join(alice);
        server.join(bob);
        server.callEvent(new EntityDamageByEntityEvent((Projectile) () -> alice, bob));
        server.fly(bob);
        server.join(alice);
        server.stop();
    }

    public void loadPlugin(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, String> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, description.get("name")));
        plugins.add(plugin);
        main.submit(plugin::onEnable).get();
    }

    public Server getPluginManager() {
        return this;
    }

    public Server getScheduler() {
        return this;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    /**
     * Handlers run in registration order, and priority and ignoreCancelled are never read, unlike
     * Bukkit, which orders handlers by priority and skips ignoreCancelled handlers for cancelled
     * events.
     */
    public <T> T callEvent(T event) throws Exception {
        return main.submit(() -> {
            for (Listener listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    if (method.isAnnotationPresent(EventHandler.class)
                            && method.getParameterTypes()[0].isInstance(event)) {
                        method.invoke(listener, event);
                    }
                }
            }
            return event;
        }).get();
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long ticks) {
        var future = main.schedule(task, ticks * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    public void join(Player player) throws Exception {
        players.put(player.getUniqueId(), player);
        player.setAllowFlight(true);
        callEvent(new PlayerJoinEvent(player));
    }

    public void fly(Player player) throws Exception {
        player.setAllowFlight(true);
        if (!callEvent(new PlayerToggleFlightEvent(player)).isCancelled()) {
            player.setFlying(true);
        }
    }

    /**
     * Delayed tasks still pending after onDisable run before the executor ends, under
     * ScheduledThreadPoolExecutor's default policy, whereas Bukkit cancels a disabled plugin's
     * tasks.
     */
    public void stop() throws Exception {
        main.submit(() -> plugins.forEach(JavaPlugin::onDisable)).get();
        main.shutdown();
        main.awaitTermination(1, TimeUnit.MINUTES);
    }
}
