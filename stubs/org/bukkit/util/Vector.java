// Stand-in for the Bukkit server API (not the real server): a point in space.
package org.bukkit.util;

/**
 * Immutable with no getters, unlike Bukkit's mutable Vector.
 */
public class Vector implements Cloneable {
    private final double x;
    private final double y;
    private final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distance(Vector other) {
        return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z));
    }

    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }
}
