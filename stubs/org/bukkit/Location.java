// Stand-in for the Bukkit server API (not the real server): a position and facing in a world.
package org.bukkit;

import java.util.Objects;

import org.bukkit.util.Vector;

public class Location implements Cloneable {
    /**
     * These fields are final, unlike Bukkit's Location, whose coordinates and facing change in
     * place through setters such as setX and setYaw.
     */
    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0, 0);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    /** Throws when either location has no world or the worlds differ. */
    public double distance(Location other) {
        if (world == null || other.world == null || world != other.world) {
            throw new IllegalArgumentException("Cannot measure distance between different worlds");
        }
        return toVector().distance(other.toVector());
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Location)) {
            return false;
        }
        Location l = (Location) o;
        return world == l.world && x == l.x && y == l.y && z == l.z && yaw == l.yaw && pitch == l.pitch;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }
}
