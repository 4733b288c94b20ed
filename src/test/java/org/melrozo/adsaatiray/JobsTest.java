package org.melrozo.adsaatiray;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The plug-in's start, events and /adsar subcommands, through the stand-in server's console. */
class JobsTest {
    /** Timers that only run once, at start, so they create no player entries. */
    private static final String IDLE = "{quick-screen-interval-ms: 600000, turn-record-interval-ms: 600000}";

    @Test
    void enableReadsTheConfigAndWarnsOfUnknownMaterialNames() throws Exception {
        String out = ServerRun.run("{sensitivity: 3, mineral-values.FOO_ORE: 5, block-hardness.BAR_STONE: 2.0}",
                "adsar status");
        assertTrue(out.contains("[INFO] Sensitivity: 3"), out);
        assertTrue(out.contains("[WARNING] Material not found in this server version: FOO_ORE"), out);
        assertTrue(out.contains("[WARNING] Material not found in this server version: BAR_STONE"), out);
        assertTrue(out.endsWith("[INFO] ADSAntiray has been disabled.\n"), out);
    }

    @Test
    void joinStartsTrackingAndQuitDropsIt() throws Exception {
        String out = ServerRun.run(IDLE, "join Steve", "adsar list", "quit Steve", "adsar list");
        assertTrue(out.contains("--- Tracked Players (1) ---\n- Steve\n"), out);
        assertTrue(out.contains("--- Tracked Players (0) ---\nNo players are currently being tracked."), out);
    }

    @Test
    void restartWipesDataAndHandlesEachEventOnce() throws Exception {
        String out = ServerRun.run(IDLE, "join Steve", "break Steve world 0 10 0 STONE", "adsar restart",
                "adsar status", "break Steve world 0 10 0 STONE", "adsar debug Steve");
        assertTrue(out.contains("ADSAntiray has been restarted.\n--- ADSAntiray Status ---"), out);
        assertTrue(out.contains("Total Dig Records: 1\n"), out);
        assertTrue(out.contains("Tasks Running: QuickScreen DeepAnalysis TurnRecord DataCleanup"), out);
    }
}
