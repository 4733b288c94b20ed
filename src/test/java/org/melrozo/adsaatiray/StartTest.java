package org.melrozo.adsaatiray;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startWritesTheDefaultConfigAndRunsTheFourTasks() throws Exception {
        String out = ServerRun.run(null, "join Steve op", "adsar status", "stop");
        assertTrue(ServerRun.configFile().isFile());
        assertTrue(out.contains("Tasks Running: QuickScreen DeepAnalysis TurnRecord DataCleanup"), out);
    }
}
