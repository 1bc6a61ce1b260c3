// Bukkit API stand-in.
package org.bukkit.entity;

public interface Projectile extends Entity {

    Entity getShooter();
}
