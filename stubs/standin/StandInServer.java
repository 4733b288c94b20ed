// Stand-in for the game server's host part (not the real server): loads the plug-in that plugin.yml
// names, routes the commands plugin.yml declares and reads console lines from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    private final Server server;
    private final JavaPlugin plugin;
    private final Map<String, Map<String, Object>> commands;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            server.print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public static void main(String[] args) throws Exception {
        run(new File("."), new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    /**
     * Starts a server in dir with the plug-in enabled, handles each line of in until stop or the
     * end of input, then disables the plug-in.
     */
    public static void run(File dir, BufferedReader in, PrintStream out) throws Exception {
        StandInServer host = new StandInServer(dir, out);
        host.sync(host.plugin::onEnable, "enabling");
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("wait")) {
                Thread.sleep(Long.parseLong(words[1]));
            } else if (!words[0].isEmpty()) {
                String text = line.trim();
                host.sync(() -> host.handle(words, text), "handling '" + text + "'");
            }
        }
        // Only the plug-in object itself is unregistered; Bukkit's disable removes every listener
        // the plug-in registered and cancels its tasks.
        host.sync(() -> {
            host.plugin.onDisable();
            if (host.plugin instanceof Listener) {
                host.server.getPluginManager().unregisterAll((Listener) host.plugin);
            }
        }, "disabling");
        host.server.getScheduler().shutdown();
    }

    @SuppressWarnings("unchecked")
    private StandInServer(File dir, PrintStream out) throws Exception {
        server = new Server(out);
        Bukkit.setServer(server);
        Map<String, Object> description;
        try (InputStream stream = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(stream);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(dir, "plugins/" + name));
        commands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
    }

    /** Runs the work on the main thread; an error is printed and the server goes on. */
    private void sync(Runnable work, String what) throws InterruptedException {
        try {
            server.getScheduler().callSync(work);
        } catch (ExecutionException e) {
            server.print("Error " + what + ": " + e.getCause());
        }
    }

    private void handle(String[] w, String line) {
        switch (w[0]) {
            case "join":
                if (server.getPlayerExact(w[1]) != null) {
                    throw new IllegalArgumentException(w[1] + " is already online");
                }
                Player joined = new Player(w[1], w.length > 2 && w[2].equals("op"), new Location(world("world"), 0.5, 64, 0.5));
                server.addPlayer(joined);
                server.getPluginManager().callEvent(new PlayerJoinEvent(joined));
                break;
            case "quit":
                server.disconnect(player(w[1]));
                break;
            case "move":
                player(w[1]).setLocation(new Location(world(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                        Double.parseDouble(w[5]), Float.parseFloat(w[6]), Float.parseFloat(w[7])));
                break;
            case "hold":
                ItemStack item = new ItemStack(Material.valueOf(w[2]));
                if (w.length > 3) {
                    item.addEnchantment(Enchantment.DIG_SPEED, Integer.parseInt(w[3]));
                }
                player(w[1]).getInventory().setItemInMainHand(item);
                server.getPluginManager().callEvent(new PlayerItemHeldEvent(player(w[1])));
                break;
            case "effect":
                player(w[1]).addPotionEffect(new PotionEffect(PotionEffectType.valueOf(w[2]), Integer.parseInt(w[3])));
                break;
            case "click":
                server.getPluginManager().callEvent(new PlayerInteractEvent(player(w[1]), Action.LEFT_CLICK_BLOCK, block(w)));
                break;
            case "break":
                server.getPluginManager().callEvent(new BlockBreakEvent(block(w), player(w[1])));
                break;
            case "as":
                dispatch(player(w[1]), line.split("\\s+", 3)[2]);
                break;
            default:
                dispatch(console, line);
        }
    }

    /** Routes a command that plugin.yml declares to the plug-in; its usage is shown when it returns false. */
    private void dispatch(CommandSender sender, String text) {
        // A command's declared permission and aliases are ignored, and it always goes to the
        // plug-in's onCommand; Bukkit checks the permission, accepts aliases and calls the
        // executor set on the command, which defaults to the plug-in.
        String[] words = text.replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        if (!commands.containsKey(label)) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length))) {
            Object usage = commands.get(label) != null ? commands.get(label).get("usage") : null;
            sender.sendMessage(usage != null ? usage.toString().replace("<command>", label) : "/" + label);
        }
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("No world named " + name);
        }
        return world;
    }

    private Block block(String[] w) {
        return new Block(world(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]), Material.valueOf(w[6]));
    }
}
