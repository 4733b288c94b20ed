package org.melrozo.adsaatiray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The timers' screening and scoring, through the stand-in server. */
class ScoringTest {
    private static double score(String out, String player, String term) {
        Matcher m = Pattern.compile(player + " \\(in \\w+\\) - VL=.*" + term + "=([0-9.]+)").matcher(out);
        assertTrue(m.find(), out);
        return Double.parseDouble(m.group(1));
    }

    @Test
    void deepAnalysisAlertsOnlineAdminsAndKicksAfterElevenBreaksInAPatch() throws Exception {
        List<Object> lines = new ArrayList<>(List.of("join Steve op", "join Alex"));
        for (int i = 0; i < 11; i++) {
            lines.add("break Alex world " + (10 + i % 5) + " 10 " + (3 + i / 5) + (i % 4 == 0 ? " DIAMOND_ORE" : " STONE"));
        }
        lines.add("wait 700");
        String out = ServerRun.run(ServerRun.FAST, lines.toArray());
        assertTrue(out.contains("Quick Screen flagged Alex (3 high-value ores in 2min)"), out);
        assertTrue(out.contains("[to Steve] [ADSAntiray] Alex in Overworld triggered alert (VL="), out);
        assertTrue(out.contains("Alex was kicked: 检测您行为异常"), out);
        assertFalse(out.contains("[to Alex] [ADSAntiray]"), out);
    }

    @Test
    void breakTimeScoresAgainstHardnessToolEfficiencyHasteAndFatigue() throws Exception {
        String[] players = {"Empty", "Iron", "Fast", "Haste", "Tired"};
        List<Object> lines = new ArrayList<>(List.of(ServerRun.FINE));
        for (String p : players) {
            lines.add("join " + p);
        }
        lines.addAll(List.of("hold Iron IRON_PICKAXE", "hold Fast IRON_PICKAXE 2", "hold Haste IRON_PICKAXE",
                "hold Tired IRON_PICKAXE", "effect Haste FAST_DIGGING 0", "effect Tired SLOW_DIGGING 0"));
        for (String p : players) {
            lines.add("click " + p + " world 0 10 0 DIAMOND_ORE");
        }
        lines.add("wait 500");
        for (String p : players) {
            lines.addAll(List.of("break " + p + " world 0 10 0 DIAMOND_ORE", "break " + p + " world 1 10 0 DIAMOND_ORE",
                    "break " + p + " world 2 10 0 DIAMOND_ORE"));
        }
        lines.add("wait 700");
        String out = ServerRun.run(ServerRun.FAST, lines.toArray());
        // Expected seconds: 3 × 30 empty-handed; 4.5 / 6 with iron, / 8.4 with Efficiency II,
        // / 7.2 with Haste I and / 4.8 with Mining Fatigue I; the score is 1 − 0.5 s / expected.
        double[] expected = {0.99, 0.33, 0.07, 0.20, 0.47};
        for (int i = 0; i < players.length; i++) {
            assertEquals(expected[i], score(out, players[i], "BTS"), 0.05, players[i]);
        }
    }
}
