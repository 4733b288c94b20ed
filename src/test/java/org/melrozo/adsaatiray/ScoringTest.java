/*
 * Runs scripted play through ServerRun and reads the plug-in's scores back from its console
 * output: alerts and kicks, the FINE lines that carry each deep analysis's named terms, and the
 * debug command's record counts and QSS values. The score helper pulls one named term, such as BTS
 * or TA, from a player's analysis line. Only scripts that turn on FINE logging can use it. The
 * timings rest on wait lines set against the short FAST or custom intervals, so each final wait
 * must outlast at least one quick screen and one deep analysis.
 */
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
    /**
     * Finds the first line of the form "<player> (in <dimension>) - VL=" that names the term later
     * on. Without DOTALL the .* stays on that line, and being greedy it takes the term's last
     * occurrence on it.
     */
    private static double score(String out, String player, String term) {
        Matcher m = Pattern.compile(player + " \\(in \\w+\\) - VL=.*" + term + "=([0-9.]+)").matcher(out);
        assertTrue(m.find(), out);
        return Double.parseDouble(m.group(1));
    }

    @Test
    void deepAnalysisAlertsOnlineAdminsAndKicksAfterElevenBreaksInAPatch() throws Exception {
        // Steve joins as op so he receives the alert. Alex's eleven breaks fill a 5 by 3 patch at
        // y 10 (x 10 to 14, z 3 to 5). Every fourth one (i = 0, 4, 8) is a diamond, which gives
        // the three high-value ores that the quick screen reports.
        List<Object> lines = new ArrayList<>(List.of("join Steve op", "join Alex"));
        for (int i = 0; i < 11; i++) {
            lines.add("break Alex world " + (10 + i % 5) + " 10 " + (3 + i / 5) + (i % 4 == 0 ? " DIAMOND_ORE" : " STONE"));
        }
        lines.add("wait 700");
        String out = ServerRun.run(ServerRun.FAST, lines.toArray());
        assertTrue(out.contains("Quick Screen flagged Alex (3 high-value ores in 2min)"), out);
        assertTrue(out.contains("[to Steve] [ADSAntiray] Alex in Overworld triggered alert (VL="), out);
        assertTrue(out.contains("Alex was kicked: 检测您行为异常"), out);
        // Alex is not op, so no alert reaches him.
        assertFalse(out.contains("[to Alex] [ADSAntiray]"), out);
    }

    @Test
    void breakTimeScoresAgainstHardnessToolEfficiencyHasteAndFatigue() throws Exception {
        String[] players = {"Empty", "Iron", "Fast", "Haste", "Tired"};
        // FINE comes first so that the analysis lines holding BTS are printed.
        List<Object> lines = new ArrayList<>(List.of(ServerRun.FINE));
        for (String p : players) {
            lines.add("join " + p);
        }
        // An effect level of 0 is the first level, as Minecraft counts amplifiers.
        lines.addAll(List.of("hold Iron IRON_PICKAXE", "hold Fast IRON_PICKAXE 2", "hold Haste IRON_PICKAXE",
                "hold Tired IRON_PICKAXE", "effect Haste FAST_DIGGING 0", "effect Tired SLOW_DIGGING 0"));
        for (String p : players) {
            // Each player clicks the diamond, then the 500 ms wait passes before the breaks, so
            // about 0.5 s is the break time that gets measured.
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

    @Test
    void digRecordsCarryDecayedValuesAndSampledEffort() throws Exception {
        // Rich digs at y 10, below 16, and Deep at y 20. Each makes 15 breaks: one diamond
        // followed by fourteen stones.
        List<Object> lines = new ArrayList<>(List.of("join Rich", "join Deep", "join Iron",
                "break Rich world 0 10 0 DIAMOND_ORE", "break Deep world 0 20 0 DIAMOND_ORE"));
        for (int i = 0; i < 14; i++) {
            lines.addAll(List.of("break Rich world 0 10 0 STONE", "break Deep world 0 20 0 STONE"));
        }
        for (int i = 0; i < 12; i++) {
            lines.add("break Iron world " + i + " 20 0 IRON_ORE");
        }
        lines.addAll(List.of("adsar debug Rich", "adsar debug Deep", "adsar debug Iron"));
        String out = ServerRun.run(null, lines.toArray());
        // One effort stamp for the diamond, and one more for the 15th break only below y 16, so the
        // value density is 100 / 2 there and 100 / 1 above it.
        assertTrue(out.contains("Total Dig Records: 15\nDimension Overworld: 15 records, Total Value: 100\n"
                + "QSS in Overworld: 25.20\n"), out);
        assertTrue(out.contains("QSS in Overworld: 50.20\n"), out);
        // Eleven iron ores at 15, then the twelfth, with more than ten before it, at round(7.5).
        assertTrue(out.contains("Dimension Overworld: 12 records, Total Value: 173\n"), out);
    }

    @Test
    void timingScoreFollowsSensitivityUnlessThreeValuedBreaksCame() throws Exception {
        // Quick's two iron breaks come back to back. Slow's two are split by a 600 ms wait.
        // Three's diamonds lie 400 blocks apart with 600 ms between them. Sensitivity is 10 during
        // the breaks, then goes back to 6 before Slow's last debug.
        String out = ServerRun.run(null, "adsar sensitivity 10", "join Quick", "join Slow", "join Three",
                "break Quick world 0 20 0 IRON_ORE", "break Quick world 59 20 0 IRON_ORE",
                "break Slow world 0 20 0 IRON_ORE", "break Three world -400 20 0 DIAMOND_ORE", "wait 600",
                "break Slow world 59 20 0 IRON_ORE", "break Three world 0 20 0 DIAMOND_ORE", "wait 600",
                "break Three world 400 20 0 DIAMOND_ORE", "adsar debug Quick", "adsar debug Slow", "adsar debug Three",
                "adsar sensitivity 6", "adsar debug Slow");
        // Gaps under 500 ms at sensitivity 10 add 0.3; 600 ms gaps add it only at 6 (900 ms).
        assertTrue(out.contains("Quick ---\nTotal Dig Records: 2\nDimension Overworld: 2 records, Total Value: 30\n"
                + "QSS in Overworld: 0.62\n"), out);
        // Slow's QSS is 0.30 below Quick's: at sensitivity 10 the 600 ms gap does not earn the
        // timing term.
        assertTrue(out.contains("Slow ---\nTotal Dig Records: 2\nDimension Overworld: 2 records, Total Value: 30\n"
                + "QSS in Overworld: 0.32\n"), out);
        // This is Three's line, the third debug in the script.
        assertTrue(out.contains("QSS in Overworld: 0.51\n"), out);
        // At sensitivity 6 the same gap of Slow's now earns the term, so 0.32 + 0.3 = 0.62,
        // printed just before shutdown.
        assertTrue(out.endsWith("QSS in Overworld: 0.62\n[INFO] ADSAntiray has been disabled.\n"), out);
    }

    @Test
    void quickScreenThresholdScalesWithSensitivity() throws Exception {
        // Only the quick screen is shortened. Two diamonds do not flag Steve at the default
        // sensitivity of 6, but they do once it is raised to 10.
        String out = ServerRun.run("{quick-screen-interval-ms: 100}", "join Steve",
                "break Steve world 0 10 0 DIAMOND_ORE", "break Steve world 1 10 0 DIAMOND_ORE", "wait 300",
                "adsar sensitivity 10", "wait 300");
        // Cutting the output at the reply proves that no flag was printed in the 300 ms before the
        // change.
        String before = out.substring(0, out.indexOf("Sensitivity set to 10."));
        assertFalse(before.contains("Quick Screen flagged"), out);
        assertTrue(out.contains("[INFO] [ADSAntiray] Quick Screen flagged Steve (2 high-value ores in 2min)."), out);
    }

    @Test
    void quickHotbarSwitchesSetVl95ButInstantOrSlowOnesDoNot() throws Exception {
        // Auto switches tools with 30 ms between switches, Burst with no wait at all, and Slow
        // with 150 ms. Only Auto's spacing must trigger the auto-tool check, which sets VL 95 and
        // leads to the alert to op Steve and the kick.
        List<Object> lines = new ArrayList<>(List.of("join Steve op", "join Auto", "join Burst", "join Slow",
                "hold Auto IRON_PICKAXE", "wait 30", "hold Auto STONE_PICKAXE", "wait 30", "hold Auto IRON_PICKAXE",
                "hold Burst IRON_PICKAXE", "hold Burst STONE_PICKAXE", "hold Burst IRON_PICKAXE",
                "hold Slow IRON_PICKAXE", "wait 150", "hold Slow STONE_PICKAXE", "wait 150", "hold Slow IRON_PICKAXE"));
        for (String p : new String[] {"Auto", "Burst", "Slow"}) {
            // Each player breaks three diamonds, at x -400, 0 and 400, so the quick screen flags
            // all three.
            for (int x = -400; x <= 400; x += 400) {
                lines.add("break " + p + " world " + x + " 20 0 DIAMOND_ORE");
            }
        }
        lines.add("wait 700");
        String out = ServerRun.run(ServerRun.FAST, lines.toArray());
        assertTrue(out.contains("[SEVERE] [ADSAntiray] Auto Tool detected for Auto (Score: 0.80). Setting VL to 95"), out);
        assertTrue(out.contains("[to Steve] [ADSAntiray] Auto in Overworld triggered alert (VL=95, Level=HIGH)"), out);
        assertTrue(out.contains("Auto was kicked: 检测您行为异常，请联系管理员，帮助代码{95 - High Alert"), out);
        assertFalse(out.contains("Auto Tool detected for Burst"), out);
        assertFalse(out.contains("Auto Tool detected for Slow"), out);
        // Burst and Slow are still flagged by the quick screen, so their breaks were recorded;
        // only the auto-tool verdict differs.
        assertTrue(out.contains("Quick Screen flagged Burst") && out.contains("Quick Screen flagged Slow"), out);
    }

    @Test
    void evenTurningWhileMovingScoresAsTurnAnomaly() throws Exception {
        // Even's yaw steps by a steady 10 degrees, while Odd's steps are 30, 5, 45 and 5 degrees.
        // Both move one block in x every 150 ms.
        List<Object> lines = new ArrayList<>(List.of(ServerRun.FINE, "join Even", "join Odd"));
        int[] oddYaws = {10, 40, 45, 90, 95};
        for (int i = 0; i < 5; i++) {
            lines.addAll(List.of("move Even world " + i + " 10 0 " + (10 + 10 * i) + " 0",
                    "move Odd world " + i + " 10 0 " + oddYaws[i] + " 0", "wait 150"));
        }
        for (int x = 0; x < 3; x++) {
            lines.addAll(List.of("break Even world " + x + " 10 0 DIAMOND_ORE", "break Odd world " + x + " 10 0 DIAMOND_ORE"));
        }
        lines.add("wait 700");
        // With turn records every 50 ms, several headings are sampled in each 150 ms step.
        String out = ServerRun.run("{quick-screen-interval-ms: 100, deep-analysis-interval-ms: 200, turn-record-interval-ms: 50}",
                lines.toArray());
        // The values are compared exactly: a perfectly even turn gives TA 1.0 and the uneven one
        // gives 0.0.
        assertEquals(1.0, score(out, "Even", "TA"));
        assertEquals(0.0, score(out, "Odd", "TA"));
    }

    @Test
    void cleanupDropsExpiredClicksRecordsAndViolations() throws Exception {
        // The short expiries make cleanup visible within the run. The click is 600 ms old when the
        // break comes, past the 300 ms click expiry, so BTS comes out as 0.
        String out = ServerRun.run("{quick-screen-interval-ms: 100, deep-analysis-interval-ms: 200, analysis-window-ms: 1000,"
                + " dig-start-time-expiry-ms: 300, violation-record-expiry-ms: 1000, data-cleanup-interval-ticks: 4,"
                + " qss-threshold-medium-alert: 1000}", ServerRun.FINE, "join Steve", "click Steve world 0 10 0 DIAMOND_ORE",
                "wait 600", "break Steve world 0 10 0 DIAMOND_ORE", "break Steve world 1 10 0 DIAMOND_ORE",
                "break Steve world 2 10 0 DIAMOND_ORE", "wait 400", "adsar status", "wait 2600", "adsar status",
                "adsar debug Steve");
        assertEquals(0.0, score(out, "Steve", "BTS"));
        // Violation records exist at the first status and are gone by the second, 2600 ms later,
        // well past the 1000 ms violation expiry.
        assertTrue(out.matches("(?s).*Total Violation Records: [1-9].*Total Violation Records: 0\n.*"), out);
        assertTrue(out.contains("Total Dig Records: 0\n"), out);
    }
}
