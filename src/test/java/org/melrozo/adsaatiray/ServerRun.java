/*
 * Test harness that starts StandInServer on a new temporary folder under target, feeds it a
 * scripted console and returns everything printed, decoded as UTF-8. run can write config
 * overrides before the server starts. It then serves the script through a BufferedReader whose
 * readLine also runs any Runnable items where they stand, so checks and file edits happen exactly
 * between two console lines. The static folder keeps naming the last run's directory, which
 * configFile and configure use after the run; overlapping runs would share it.
 */
package org.melrozo.adsaatiray;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

import standin.StandInServer;

/** Runs the stand-in server as the start command does, in a fresh folder, and returns what it printed. */
final class ServerRun {
    /** Timers short enough that the quick screen and deep analysis run within a second. */
    static final String FAST = "{quick-screen-interval-ms: 100, deep-analysis-interval-ms: 200}";
    /** Lets the plug-in's FINE lines, such as each deep analysis's scores, through for this run. */
    static final Runnable FINE = () -> Logger.getLogger("ADSAntiray").setLevel(Level.FINE);
    /**
     * Set at the start of every run and read by configFile; it is null before the first run.
     */
    static File folder;

    private ServerRun() {
    }

    static File configFile() {
        return new File(folder, "plugins/ADSAntiray/config.yml");
    }

    /** Sets dotted keys, given as YAML, in the data folder's config.yml, starting from the jar's. */
    static void configure(String yaml) {
        try {
            // Starts from the run's config.yml when it exists, otherwise from the config.yml on
            // the test classpath, so repeated calls add up their keys.
            File file = configFile().exists() ? configFile() : new File(ServerRun.class.getResource("/config.yml").toURI());
            FileConfiguration config = FileConfiguration.load(file);
            // The YAML is a flow map whose keys are dotted paths such as mineral-values.FOO_ORE,
            // and set turns each into nested sections. Text that is not a map fails the cast and
            // ends up as an IllegalStateException.
            Map<String, Object> values = new Yaml().load(yaml);
            values.forEach(config::set);
            config.save(configFile());
        } catch (Exception e) {
            // Wrapped as unchecked so that Runnable lambdas can call configure.
            throw new IllegalStateException(e);
        }
    }

    /** Each line is a console line, or a Runnable run between lines; config (may be null) goes into config.yml first. */
    static String run(String config, Object... lines) throws Exception {
        // createTempDirectory needs target to exist already. A new folder per run means no config
        // or data carries over between tests.
        folder = Files.createTempDirectory(new File("target").toPath(), "server").toFile();
        if (config != null) {
            configure(config);
        }
        Iterator<Object> it = Arrays.asList(lines).iterator();
        // The wrapped reader is never read, because readLine is overridden to serve the script.
        BufferedReader in = new BufferedReader(Reader.nullReader()) {
            @Override
            public String readLine() {
                while (it.hasNext()) {
                    Object next = it.next();
                    // Every item that is not a Runnable is cast to String, so any other type fails
                    // here with ClassCastException.
                    if (!(next instanceof Runnable)) {
                        return (String) next;
                    }
                    ((Runnable) next).run();
                }
                // null means end of input to the console reader.
                return null;
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandInServer.run(folder, in, new PrintStream(out, true, StandardCharsets.UTF_8));
        // Clears the level that FINE may have set, so the next run logs at the default level
        // again.
        Logger.getLogger("ADSAntiray").setLevel(null);
        return out.toString(StandardCharsets.UTF_8);
    }
}
