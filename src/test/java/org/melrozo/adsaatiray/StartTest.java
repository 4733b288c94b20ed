/*
 * Checks one full start-to-stop run: the plug-in writes its default config.yml to the data folder,
 * and status on those defaults reports sensitivity 6, one tracked player, no violations and all
 * four tasks.
 */
package org.melrozo.adsaatiray;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startWritesTheDefaultConfigAndStatusShowsTheFourTasks() throws Exception {
        String out = ServerRun.run(null, "join Steve op", "adsar status", "stop");
        assertTrue(ServerRun.configFile().isFile());
        assertTrue(out.contains("--- ADSAntiray Status ---\nPlugin Enabled: true\nSensitivity: 6\nOnline Players Tracked: 1\n"
                + "Total Violation Records: 0\nTasks Running: QuickScreen DeepAnalysis TurnRecord DataCleanup\n"
                + "Auto Tool Detection: true\n"), out);
    }
}
