// Stand-in for the Bukkit server API (not the real server): a world with its dimension.
package org.bukkit;

public class World {
    private final String name;
    private final Environment environment;

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public enum Environment {
        NORMAL, NETHER, THE_END
    }
}
