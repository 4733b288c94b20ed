package org.melrozo.adsaatiray;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The plug-in's start, events and /adsar subcommands, through the stand-in server's console. */
class JobsTest {
    /** Timers that only run once, at start, so they create no player entries. */
    private static final String IDLE = "{quick-screen-interval-ms: 600000, turn-record-interval-ms: 600000}";

    /**
     * Matches whole lines only. Adding a newline in front of the text and wrapping the line in
     * newlines stops "sensitivity: 8" from matching "sensitivity: 80" or an indented nested key,
     * and still lets it match the file's first line. A match on the last line passes only if the
     * file ends with a newline.
     */
    private static void assertConfigHas(String line) {
        try {
            // ServerRun.configFile names the folder of the most recent run, so this always checks
            // the run that started last.
            String config = Files.readString(ServerRun.configFile().toPath());
            assertTrue(("\n" + config).contains("\n" + line + "\n"), config);
        } catch (java.io.IOException e) {
            // IOException is checked, so it is wrapped here; that lets the helper run inside the
            // Runnable lambdas of a script as well as in test bodies.
            throw new AssertionError(e);
        }
    }

    @Test
    void enableReadsTheConfigAndWarnsOfUnknownMaterialNames() throws Exception {
        // Neither unknown key names a constant of the Material enum, so each must produce a
        // warning while the known sensitivity is still read.
        String out = ServerRun.run("{sensitivity: 3, mineral-values.FOO_ORE: 5, block-hardness.BAR_STONE: 2.0}",
                "adsar status");
        assertTrue(out.contains("[INFO] Sensitivity: 3"), out);
        assertTrue(out.contains("[WARNING] Material not found in this server version: FOO_ORE"), out);
        assertTrue(out.contains("[WARNING] Material not found in this server version: BAR_STONE"), out);
        // endsWith means the disable line must be the very last output, printed once the script is
        // exhausted.
        assertTrue(out.endsWith("[INFO] ADSAntiray has been disabled.\n"), out);
    }

    @Test
    void joinStartsTrackingAndClearOrQuitDropsIt() throws Exception {
        String out = ServerRun.run(IDLE, "join Steve", "join Alex", "adsar list", "adsar clear Steve", "adsar list",
                "quit Alex", "adsar list");
        assertTrue(out.matches("(?s).*--- Tracked Players \\(2\\) ---\n- (Steve\n- Alex|Alex\n- Steve)\n.*"), out);
        assertTrue(out.contains("\nData for player 'Steve' has been cleared.\n"), out);
        // After the clear only Alex remains, and after Alex quits the list is empty, so quitting
        // drops tracking just as clearing does.
        assertTrue(out.contains("--- Tracked Players (1) ---\n- Alex\n"), out);
        assertTrue(out.contains("--- Tracked Players (0) ---\nNo players are currently being tracked."), out);
    }

    @Test
    void errorLinesAndHelp() throws Exception {
        // No config is written first, so the plug-in runs on its defaults. "adsar" with no
        // subcommand and "/adsar dance" test the two error replies. "as Bob" sends status as a
        // player without permission, and the reply goes to him, shown with the "[to Bob]" prefix.
        String out = ServerRun.run(null, "join Bob", "adsar", "/adsar dance", "as Bob adsar status", "adsar help");
        assertTrue(out.contains("\nInvalid command. Use /adsar help for available commands.\n"), out);
        assertTrue(out.contains("\nUnknown subcommand. Use /adsar help for available commands.\n"), out);
        assertTrue(out.contains("\n[to Bob] You do not have permission to use this command.\n"), out);
        // The denied status request must print no status block at all.
        assertFalse(out.contains("--- ADSAntiray Status"), out);
        assertTrue(out.contains("--- ADSAntiray Help (by example-dev, Studio: exdev) ---\n/adsar on - Enable"), out);
        assertTrue(out.contains("\n/adsar help - Show this help message.\n"), out);
    }

    @Test
    void offStopsRecordingUntilOnAndBothAreSaved() throws Exception {
        // The Runnable runs between two console lines, so it sees the file right after "off" and
        // before "on". The break made while off must leave no record even after the 300 ms wait.
        String out = ServerRun.run(null, "adsar off", (Runnable) () -> assertConfigHas("enabled: false"),
                "join Steve", "break Steve world 0 10 0 DIAMOND_ORE", "wait 300", "adsar debug Steve",
                "adsar on", "break Steve world 0 10 0 DIAMOND_ORE", "adsar debug Steve");
        // Once the script is done, "on" must have been saved as well.
        assertConfigHas("enabled: true");
        assertTrue(out.contains("ADSAntiray has been disabled.\nNo data available for player 'Steve'.\n"), out);
        // Exactly one record shows that the break made while off was dropped and only the later
        // one counted.
        assertTrue(out.contains("ADSAntiray has been enabled.\n--- ADSAntiray Debug Info for Steve ---\nTotal Dig Records: 1\n"), out);
    }

    @Test
    void restartWipesDataAndHandlesEachEventOnce() throws Exception {
        // IDLE keeps the timers from creating entries between lines. The debug count must be 1 and
        // not 2: the break before the restart is wiped, and the break after it is recorded only
        // once.
        String out = ServerRun.run(IDLE, "join Steve", "break Steve world 0 10 0 STONE", "adsar restart",
                "adsar status", "break Steve world 0 10 0 STONE", "adsar debug Steve");
        assertTrue(out.contains("ADSAntiray has been restarted.\n--- ADSAntiray Status ---"), out);
        assertTrue(out.contains("Total Dig Records: 1\n"), out);
        // All four tasks must be running again after the restart.
        assertTrue(out.contains("Tasks Running: QuickScreen DeepAnalysis TurnRecord DataCleanup"), out);
    }

    @Test
    void reloadTakesEditedValues() throws Exception {
        // The Runnable edits config.yml on disk after the plug-in has started, so only "adsar
        // reload" can bring the new values in. configure builds on the file the plug-in wrote,
        // since that file exists by then.
        String out = ServerRun.run(null, (Runnable) () -> ServerRun.configure("{sensitivity: 2, auto-tool.enabled: false}"),
                "adsar reload", "adsar status");
        assertTrue(out.contains("configuration reloaded.\n"), out);
        assertTrue(out.contains("\nSensitivity: 2\n"), out);
        assertTrue(out.contains("\nAuto Tool Detection: false\n"), out);
    }

    @Test
    void sensitivityShowsSetsAndRejects() throws Exception {
        // The script asks for the value, sets a valid one, then tries one out of range and one
        // that is not a number. The single contains check below requires the four replies to come
        // in that order, one after another.
        String out = ServerRun.run(null, "adsar sensitivity", "adsar sensitivity 8", "adsar sensitivity 11",
                "adsar sensitivity high", "adsar status");
        // 6 is the default; 11 and "high" are rejected and leave the stored 8, as both status and
        // the saved file confirm.
        assertTrue(out.contains("\nCurrent sensitivity: 6\nSensitivity set to 8.\nSensitivity must be between 1 and 10.\n"
                + "Invalid number: high\n"), out);
        assertTrue(out.contains("\nSensitivity: 8\n"), out);
        assertConfigHas("sensitivity: 8");
    }

    @Test
    void notifyDeliversToOnlinePlayers() throws Exception {
        // Ghost never joins, so the second notify must be refused.
        String out = ServerRun.run(null, "join Steve", "adsar notify Steve mind the lava", "adsar notify Ghost hi");
        // The player gets the prefixed message first, then the console gets its confirmation.
        assertTrue(out.contains("\n[to Steve] [ADSAntiray] mind the lava\nMessage sent to Steve: mind the lava\n"), out);
        assertTrue(out.contains("\nPlayer 'Ghost' is not online.\n"), out);
    }

    @Test
    void violationCommandsSumRankAndOutlastAClear() throws Exception {
        // FAST timers let the deep analysis finish within the 700 ms wait. Alex's three diamonds
        // are adjacent, while Bob's are 9 blocks apart. Alex joins again before the clear, and the
        // last "vl Alex" checks that violation history survives the clear.
        String out = ServerRun.run(ServerRun.FAST, "join Alex", "join Bob",
                "break Alex world 0 10 0 DIAMOND_ORE", "break Alex world 1 10 0 DIAMOND_ORE", "break Alex world 2 10 0 DIAMOND_ORE",
                "break Bob world 0 10 0 DIAMOND_ORE", "break Bob world 9 10 0 DIAMOND_ORE", "break Bob world 0 10 9 DIAMOND_ORE",
                "wait 700", "adsar vl", "adsar vl Alex", "adsar topvl", "join Alex", "adsar clear Alex", "adsar clear Ghost",
                "adsar vl Alex");
        // The bare "adsar vl" prints its usage line, and Alex's report must follow it directly.
        assertTrue(out.contains("\nUsage: /adsar vl <player>\nViolation Level for Alex (Last 7 days): "), out);
        assertTrue(out.matches("(?s).*Recent violations \\(Last 5\\):\n  - \\S+ \\S+ VL: \\d+ QSS: .*"), out);
        // topvl prints lower-cased names, and Alex's tight cluster is expected to rank above Bob's
        // spread one.
        assertTrue(out.matches("(?s).*--- Top Violations \\(Last 7 days\\) ---\nalex: \\d+ VL\nbob: \\d+ VL\n.*"), out);
        // Searching only after the clear message keeps the earlier vl output from satisfying the
        // checks on what remains.
        String afterClear = out.substring(out.indexOf("Data for player 'Alex' has been cleared.\n"));
        assertTrue(afterClear.contains("\nNo tracked data found for player 'Ghost'.\n"), out);
        assertTrue(afterClear.contains("Recent violations (Last 5):"), out);
    }

    @Test
    void autoRecommendsByTheWorstVlBand() throws Exception {
        // A to E are each shaped for one band. A breaks one stone and B two adjacent stones. C
        // breaks two iron ores 400 blocks apart and D two iron ores 59 apart. E breaks three
        // adjacent diamonds. F joins but breaks nothing, and is asked again after "clear F".
        String out = ServerRun.run(IDLE, "join A", "join B", "join C", "join D", "join E", "join F",
                "break A world 0 20 0 STONE", "break B world 0 20 0 STONE", "break B world 1 20 0 STONE",
                "break C world 0 20 0 IRON_ORE", "break C world 400 20 0 IRON_ORE",
                "break D world 0 20 0 IRON_ORE", "break D world 59 20 0 IRON_ORE",
                "break E world 0 20 0 DIAMOND_ORE", "break E world 1 20 0 DIAMOND_ORE", "break E world 2 20 0 DIAMOND_ORE",
                "adsar auto A", "adsar auto B", "adsar auto C", "adsar auto D", "adsar auto E", "adsar auto F",
                "adsar auto Ghost", "wait 200", "adsar clear F", "adsar auto F", "wait 200");
        // The VLs fix the bands only loosely: Monitor must already apply at 20, Low Alert at 48
        // and Medium Alert at 62.
        assertTrue(out.contains("for A (Worst VL: 0 in Overworld): Safe - No action needed."), out);
        assertTrue(out.contains("for B (Worst VL: 20 in Overworld): Monitor - Increase sampling rate."), out);
        assertTrue(out.contains("for C (Worst VL: 48 in Overworld): Low Alert"), out);
        assertTrue(out.contains("for D (Worst VL: 62 in Overworld): Medium Alert"), out);
        assertTrue(out.matches("(?s).*for E \\(Worst VL: \\d+ in Overworld\\): High Alert - Kick player immediately.*"), out);
        // F is tracked but never analysed, so the first "auto F" finds no analysis data.
        assertTrue(out.contains("No analysis data available for F."), out);
        assertTrue(out.contains("Player 'Ghost' is not online."), out);
        // After "clear F" the reply changes to "No data available", so the clear removes F's entry
        // entirely rather than just emptying it.
        assertTrue(out.contains("No data available for player 'F'."), out);
    }
}
