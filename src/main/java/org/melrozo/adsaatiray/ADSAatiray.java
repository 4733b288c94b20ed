/*
 * Scores each player's mining for suspicious patterns on a Bukkit server, then alerts admins or
 * kicks the player. Block-break, left-click and hotbar events fill per-player PlayerData
 * histories, one timer samples where each player is looking, and another prunes old data. On every
 * quick-screen cycle, players with several recent high-value digs are flagged. The deep-analysis
 * cycle scores each flagged player per dimension, using an octree over dig locations, and hands
 * the worst score to handleResponse as a violation level. Config values must be loaded before the
 * tasks are scheduled, because the tasks read their periods only once.
 */
package org.melrozo.adsaatiray;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Acts as both plugin and listener, so onEnable registers this same instance for events. All state
 * lives in the fields below and in the nested data classes. That state is shared between the
 * server thread and the asynchronous timer tasks through concurrent maps and copy-on-write lists.
 */
public class ADSAatiray extends JavaPlugin implements Listener {
    // 配置参数
    private boolean isEnabled = true;
    /**
     * Takes values 1 to 10 when set by command. getSensitivityAdjustedThreshold scales base
     * thresholds by 1 + (5 − sensitivity) × 0.1, so the default of 6 gives a factor of 0.9, making
     * thresholds 10% lower.
     */
    private int sensitivity = 6;
    /**
     * Records older than this many milliseconds (30 minutes by default) fall out of every analysis
     * window and are removed by the cleanup task.
     */
    private long ANALYSIS_WINDOW_MS = 30 * 60 * 1000L;
    /**
     * Periods in milliseconds are divided by 50 when scheduled, 50 ms being one tick at the normal
     * 20 ticks per second. For example, 5000 ms becomes 100 ticks, and any remainder is truncated.
     */
    private int QUICK_SCREEN_INTERVAL_MS = 5 * 1000;
    private int DEEP_ANALYSIS_INTERVAL_MS = 30 * 1000;
    /**
     * Read from config here, while PlayerData reads the same key again on each append to cap its
     * own lists.
     */
    private int MAX_HISTORY_SIZE = 200;
    /**
     * Every Nth block broken in a dimension adds one effort timestamp. The rich-zone rate applies
     * at the heights getEffortSampleRate treats as ore-rich.
     */
    private int EFFORT_SAMPLE_RATE_DEFAULT = 40;
    private int EFFORT_SAMPLE_RATE_RICH_ZONE = 15;
    private int EFFORT_SAMPLE_RATE_SUSPICIOUS = 10;
    /**
     * Quick screening counts digs worth at least 100 within this interval. It flags the player
     * once the count reaches the sensitivity-adjusted threshold: 3 × 0.9 = 2.7 at sensitivity 6,
     * so three such digs are enough.
     */
    private long HIGH_VALUE_ALERT_INTERVAL_MS = 2 * 60 * 1000L;
    private int HIGH_VALUE_ALERT_THRESHOLD = 3;
    /**
     * A material dug more than VALUE_DECAY_START_COUNT times inside the analysis window has each
     * further dig stored at baseValue × VALUE_DECAY_FACTOR, rounded.
     */
    private int VALUE_DECAY_START_COUNT = 10;
    private double VALUE_DECAY_FACTOR = 0.5;
    /**
     * Turn sampling period; the default 250 ms becomes 5 ticks.
     */
    private long TURN_RECORD_INTERVAL_MS = 250;
    /**
     * A turn delta counts only when the player moved farther than this many blocks between
     * samples. It is read from the same config key as MACHINE_TURN_MIN_MOVEMENT.
     */
    private double MIN_MOVEMENT_FOR_TURN_ANALYSIS = 0.1;
    /**
     * In calculateSPC, a step longer than this many blocks between consecutive digs counts as a
     * jump.
     */
    private double SPC_JUMP_DISTANCE_THRESHOLD = 20.0;
    /**
     * The cleanup task drops left-click start times older than this, so a block broken much later
     * gets no speed score.
     */
    private long DIG_START_TIME_EXPIRY_MS = 60 * 1000L;
    private long PLAYER_DATA_EXPIRY_MS = 7 * 24 * 60 * 60 * 1000L;
    /**
     * Bounds the sums shown by the vl and topvl commands, and sets the age at which
     * cleanupViolationRecords drops records. The default is seven days.
     */
    private long VIOLATION_RECORD_EXPIRY_MS = 7 * 24 * 60 * 60 * 1000L;
    /**
     * Already in ticks: 1200 ticks is one minute at 20 ticks per second.
     */
    private int DATA_CLEANUP_INTERVAL_TICKS = 20 * 60;
    /**
     * Multiplied by 100, these four values bound the VL bands in getRecommendedAction: under 20,
     * 20–39, 40–59, 60–79, and 80 or more. With the defaults, a VL of 60 or more is recorded and
     * announced, and 80 or more also kicks the player.
     */
    private double QSS_THRESHOLD_SAFE = 0.2;
    private double QSS_THRESHOLD_MONITOR = 0.4;
    private double QSS_THRESHOLD_LOW_ALERT = 0.6;
    private double QSS_THRESHOLD_MEDIUM_ALERT = 0.8;
    /**
     * These weights combine the scores into qss; with the defaults they sum to 1.0.
     */
    private double QSS_WEIGHT_FVD = 0.5;
    private double QSS_WEIGHT_TAS = 0.3;
    private double QSS_WEIGHT_H_NORM = 0.2;

    // 机器转头检测配置
    private boolean MACHINE_TURN_DETECTION_ENABLED = true;
    /**
     * Base standard deviation of yaw change, in degrees, below which turning counts as
     * machine-like.
     */
    private double MACHINE_TURN_STD_DEV_THRESHOLD = 0.5;
    private double MACHINE_TURN_MIN_MOVEMENT = 0.1;

    // 自动切换工具检测配置
    private boolean AUTO_TOOL_DETECTION_ENABLED = true;
    /**
     * Tool switches from the last AUTO_TOOL_ANALYSIS_WINDOW_MS are examined. Detection needs at
     * least AUTO_TOOL_MIN_SWITCHES_THRESHOLD switches, with AUTO_TOOL_MIN_SWITCHES_THRESHOLD − 1
     * gaps each no longer than AUTO_TOOL_MAX_SWITCH_INTERVAL_MS.
     */
    private long AUTO_TOOL_ANALYSIS_WINDOW_MS = 5000L;
    private int AUTO_TOOL_MIN_SWITCHES_THRESHOLD = 3;
    private long AUTO_TOOL_MAX_SWITCH_INTERVAL_MS = 100L;
    /**
     * calculateAutoToolScore returns exactly this value on detection, so the >= test in
     * handleResponse then holds and AUTO_TOOL_VL_ON_DETECTION replaces the VL.
     */
    private double AUTO_TOOL_SCORE_THRESHOLD = 0.8;
    private int AUTO_TOOL_VL_ON_DETECTION = 95;

    // 数据存储
    private final Map<String, Integer> mineralValueMap = new ConcurrentHashMap<>();
    /**
     * Fallback hardness per Material name, used when the reflective getHardness is unavailable,
     * fails or returns a non-Float. Names not listed default to 1.0.
     */
    private final Map<String, Float> blockHardnessMap = new ConcurrentHashMap<>();
    /**
     * Holds one entry per player seen since joining. Entries are removed on quit, so analysis
     * covers the current session only.
     */
    private final Map<UUID, PlayerData> playerDataMap = new ConcurrentHashMap<>();
    /**
     * Keyed by lower-cased player name rather than UUID, so entries survive a quit and rejoin and
     * are pruned only by age.
     */
    private final Map<String, List<ViolationRecord>> violationRecords = new ConcurrentHashMap<>();

    // 任务引用
    private BukkitTask quickScreenTask;
    private BukkitTask deepAnalysisTask;
    private BukkitTask turnRecordTask;
    private BukkitTask dataCleanupTask;

    // 反射缓存
    private Method materialGetHardnessMethod = null;
    private boolean materialGetHardnessChecked = false;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config only when no file exists. reloadConfig then
        // reads the file from disk, so loadConfigValues sees current values before the tasks take
        // their periods from the fields.
        saveDefaultConfig();
        reloadConfig();
        loadConfigValues();

        getLogger().info("ADSAntiray has been enabled! Created by example-dev (exdev). Studio: exdev.");
        getLogger().info("Website: https://example-dev.example");
        getLogger().info("Loading configuration...");
        getLogger().info("Sensitivity: " + sensitivity);

        // Both calls only log which configured names match a Material on this server;
        // loadConfigValues has already filled the maps.
        initializeMineralValues();
        initializeHardnessMap();
        // Matched by the unregisterAll in onDisable, since the restart command calls onEnable
        // again on this same instance.
        getServer().getPluginManager().registerEvents(this, this);

        // Each start method stores its task for later cancellation. If scheduling one task fails,
        // the failure is logged and the remaining tasks still start.
        startQuickScreenTask();
        startDeepAnalysisTask();
        startTurnRecordTask();
        startDataCleanupTask();

        getLogger().info("ADSAntiray tasks started.");
    }

    @Override
    public void onDisable() {
        // Cancelling first stops further timer runs before the maps are emptied.
        cancelAllTasks();
        // Unregistered as a server does on disable, so a restart's onEnable registers the handlers
        // once. The cast picks the Listener overload, since this class is also the plugin.
        HandlerList.unregisterAll((Listener) this);
        // Clearing both maps means the restart command starts every score from nothing, violation
        // history included.
        playerDataMap.clear();
        violationRecords.clear();
        getLogger().info("ADSAntiray has been disabled.");
    }

    /**
     * Each key's default matches the field's initial value, so an absent key leaves behaviour
     * unchanged. An exception aborts the rest of the load, and the later fields keep their
     * previous values.
     */
    private void loadConfigValues() {
        try {
            FileConfiguration config = getConfig();
            isEnabled = config.getBoolean("enabled", true);
            sensitivity = config.getInt("sensitivity", 6);
            ANALYSIS_WINDOW_MS = config.getLong("analysis-window-ms", 30 * 60 * 1000L);
            QUICK_SCREEN_INTERVAL_MS = config.getInt("quick-screen-interval-ms", 5 * 1000);
            DEEP_ANALYSIS_INTERVAL_MS = config.getInt("deep-analysis-interval-ms", 30 * 1000);
            MAX_HISTORY_SIZE = config.getInt("max-history-size", 200);
            EFFORT_SAMPLE_RATE_DEFAULT = config.getInt("effort-sample-rate-default", 40);
            EFFORT_SAMPLE_RATE_RICH_ZONE = config.getInt("effort-sample-rate-rich-zone", 15);
            EFFORT_SAMPLE_RATE_SUSPICIOUS = config.getInt("effort-sample-rate-suspicious", 10);
            HIGH_VALUE_ALERT_INTERVAL_MS = config.getLong("high-value-alert-interval-ms", 2 * 60 * 1000L);
            HIGH_VALUE_ALERT_THRESHOLD = config.getInt("high-value-alert-threshold", 3);
            VALUE_DECAY_START_COUNT = config.getInt("value-decay-start-count", 10);
            VALUE_DECAY_FACTOR = config.getDouble("value-decay-factor", 0.5);
            TURN_RECORD_INTERVAL_MS = config.getLong("turn-record-interval-ms", 250);
            MIN_MOVEMENT_FOR_TURN_ANALYSIS = config.getDouble("machine-turn-min-movement", 0.1);
            SPC_JUMP_DISTANCE_THRESHOLD = config.getDouble("spc-jump-distance-threshold", 20.0);
            DIG_START_TIME_EXPIRY_MS = config.getLong("dig-start-time-expiry-ms", 60 * 1000L);
            PLAYER_DATA_EXPIRY_MS = config.getLong("player-data-expiry-ms", 7 * 24 * 60 * 60 * 1000L);
            VIOLATION_RECORD_EXPIRY_MS = config.getLong("violation-record-expiry-ms", 7 * 24 * 60 * 60 * 1000L);
            DATA_CLEANUP_INTERVAL_TICKS = config.getInt("data-cleanup-interval-ticks", 20 * 60);
            QSS_THRESHOLD_SAFE = config.getDouble("qss-threshold-safe", 0.2);
            QSS_THRESHOLD_MONITOR = config.getDouble("qss-threshold-monitor", 0.4);
            QSS_THRESHOLD_LOW_ALERT = config.getDouble("qss-threshold-low-alert", 0.6);
            QSS_THRESHOLD_MEDIUM_ALERT = config.getDouble("qss-threshold-medium-alert", 0.8);
            QSS_WEIGHT_FVD = config.getDouble("qss-weight-fvd", 0.5);
            QSS_WEIGHT_TAS = config.getDouble("qss-weight-tas", 0.3);
            QSS_WEIGHT_H_NORM = config.getDouble("qss-weight-h_norm", 0.2);
            MACHINE_TURN_DETECTION_ENABLED = config.getBoolean("machine-turn-detection-enabled", true);
            MACHINE_TURN_STD_DEV_THRESHOLD = config.getDouble("machine-turn-std-dev-threshold", 0.5);
            MACHINE_TURN_MIN_MOVEMENT = config.getDouble("machine-turn-min-movement", 0.1);

            AUTO_TOOL_DETECTION_ENABLED = config.getBoolean("auto-tool.enabled", true);
            AUTO_TOOL_ANALYSIS_WINDOW_MS = config.getLong("auto-tool.analysis-window-ms", 5000L);
            AUTO_TOOL_MIN_SWITCHES_THRESHOLD = config.getInt("auto-tool.min-switches-threshold", 3);
            AUTO_TOOL_MAX_SWITCH_INTERVAL_MS = config.getLong("auto-tool.max-switch-interval-ms", 100L);
            AUTO_TOOL_SCORE_THRESHOLD = config.getDouble("auto-tool.score-threshold", 0.8);
            AUTO_TOOL_VL_ON_DETECTION = config.getInt("auto-tool.vl-on-detection", 95);

            // Both maps are cleared and refilled, so a reload drops materials removed from the
            // config. With no mineral-values section, every block is worth 0.
            mineralValueMap.clear();
            if (config.isConfigurationSection("mineral-values")) {
                for (String key : config.getConfigurationSection("mineral-values").getKeys(false)) {
                    // A non-numeric entry reads as 0 but is still stored, so its material counts
                    // as a mineral with no value.
                    int value = config.getInt("mineral-values." + key, 0);
                    mineralValueMap.put(key, value);
                }
            }

            blockHardnessMap.clear();
            if (config.isConfigurationSection("block-hardness")) {
                for (String key : config.getConfigurationSection("block-hardness").getKeys(false)) {
                    double value = config.getDouble("block-hardness." + key, 1.0);
                    // Stored as float so that the map fallback and the reflective getHardness path
                    // return the same type.
                    blockHardnessMap.put(key, (float) value);
                }
            }
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.SEVERE, "Failed to load configuration!", e);
        }
    }

    /**
     * The null checks cover tasks that failed to schedule, and isCancelled skips tasks that are
     * already cancelled.
     */
    private void cancelAllTasks() {
        try {
            if (quickScreenTask != null && !quickScreenTask.isCancelled()) {
                quickScreenTask.cancel();
            }
            if (deepAnalysisTask != null && !deepAnalysisTask.isCancelled()) {
                deepAnalysisTask.cancel();
            }
            if (turnRecordTask != null && !turnRecordTask.isCancelled()) {
                turnRecordTask.cancel();
            }
            if (dataCleanupTask != null && !dataCleanupTask.isCancelled()) {
                dataCleanupTask.cancel();
            }
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error cancelling tasks on disable", e);
        }
    }

    private void initializeMineralValues() {
        checkMaterialNames(mineralValueMap, "mineral values");
    }

    private void initializeHardnessMap() {
        checkMaterialNames(blockHardnessMap, "block hardness");
    }

    /**
     * Only validates names: Material.getMaterial returns null for names this server does not know.
     * Those names are warned about but left in the map, where they never match a broken block.
     */
    private void checkMaterialNames(Map<String, ? extends Number> values, String section) {
        try {
            for (Map.Entry<String, ? extends Number> entry : values.entrySet()) {
                if (Material.getMaterial(entry.getKey()) != null) {
                    getLogger().fine("Registered material: " + entry.getKey() + " with value: " + entry.getValue());
                } else {
                    getLogger().warning("Material not found in this server version: " + entry.getKey());
                }
            }
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error initializing " + section, e);
        }
    }

    public double getSensitivityAdjustedThreshold(double baseThreshold) {
        try {
            // The parentheses use integer arithmetic. Sensitivity 6 gives 1.0 + (−1) × 0.1 = 0.9,
            // sensitivity 1 gives 1.4, and sensitivity 10 gives 0.5, so higher sensitivity lowers
            // every base threshold passed in.
            double adjustmentFactor = 1.0 + (5 - sensitivity) * 0.1;
            return baseThreshold * adjustmentFactor;
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error adjusting sensitivity threshold", e);
            return baseThreshold;
        }
    }

    private void startQuickScreenTask() {
        try {
            // Runs off the main thread, starting immediately and repeating every
            // QUICK_SCREEN_INTERVAL_MS / 50 ticks. A failure for one player is logged and the loop
            // moves on to the next.
            quickScreenTask = new BukkitRunnable() {
                @Override
                public void run() {
                    if (!isEnabled) return;
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        try {
                            performQuickScreening(player);
                        } catch (Exception e) {
                            getLogger().log(java.util.logging.Level.WARNING, "Error in quick screening for player " + player.getName(), e);
                        }
                    }
                }
            }.runTaskTimerAsynchronously(this, 0, QUICK_SCREEN_INTERVAL_MS / 50);
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.SEVERE, "Failed to start Quick Screen Task", e);
        }
    }

    private void startDeepAnalysisTask() {
        try {
            // Runs off the main thread every DEEP_ANALYSIS_INTERVAL_MS / 50 ticks. The first run
            // comes after one full period rather than immediately.
            deepAnalysisTask = new BukkitRunnable() {
                @Override
                public void run() {
                    if (!isEnabled) return;
                    // Iterates stored data rather than online players, so only players flagged by
                    // quick screening are analysed, once per flag.
                    for (Map.Entry<UUID, PlayerData> entry : playerDataMap.entrySet()) {
                        try {
                            PlayerData data = entry.getValue();
                            if (data.isFlaggedForDeepAnalysis()) {
                                Player player = Bukkit.getPlayer(entry.getKey());
                                if (player != null && player.isOnline()) {
                                    performDeepAnalysis(player, data);
                                }
                                // The flag is cleared whether or not the player was online, so a
                                // later quick screen must flag the player again before another
                                // analysis.
                                data.setFlaggedForDeepAnalysis(false);
                            }
                        } catch (Exception e) {
                            getLogger().log(java.util.logging.Level.WARNING, "Error in deep analysis for player data entry", e);
                        }
                    }
                }
            }.runTaskTimerAsynchronously(this, DEEP_ANALYSIS_INTERVAL_MS / 50, DEEP_ANALYSIS_INTERVAL_MS / 50);
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.SEVERE, "Failed to start Deep Analysis Task", e);
        }
    }

    private void startTurnRecordTask() {
        try {
            // Runs off the main thread every TURN_RECORD_INTERVAL_MS / 50 ticks, starting at once.
            turnRecordTask = new BukkitRunnable() {
                @Override
                public void run() {
                    if (!isEnabled) return;
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        try {
                            // Each sample is filed under the dimension the player stands in, so
                            // turn analysis for a dimension sees only time spent there.
                            Location loc = player.getLocation();
                            World.Environment env = getWorldEnvironmentSafe(loc.getWorld());
                            getPlayerData(player).addTurnRecord(env, loc.getYaw(), loc.getPitch(), loc.toVector(), System.currentTimeMillis());
                        } catch (Exception e) {
                            getLogger().log(java.util.logging.Level.WARNING, "Error recording turn for player " + player.getName(), e);
                        }
                    }
                }
            }.runTaskTimerAsynchronously(this, 0, TURN_RECORD_INTERVAL_MS / 50);
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.SEVERE, "Failed to start Turn Record Task", e);
        }
    }

    private void startDataCleanupTask() {
        try {
            // Both the delay and the period are DATA_CLEANUP_INTERVAL_TICKS, already in ticks, so
            // the first cleanup comes one period after start.
            dataCleanupTask = new BukkitRunnable() {
                @Override
                public void run() {
                    if (!isEnabled) return;
                    try {
                        long now = System.currentTimeMillis();
                        for (PlayerData data : playerDataMap.values()) {
                            // Dig start times use their own expiry (one minute by default). The
                            // other histories, tool switch times included, use the analysis
                            // window.
                            data.cleanupOldDigStartTimes(now - DIG_START_TIME_EXPIRY_MS);
                            data.cleanupOldRecords(now - ANALYSIS_WINDOW_MS);
                        }
                        // Violation records are keyed by name and pruned here by age, not when
                        // players leave.
                        cleanupViolationRecords();
                    } catch (Exception e) {
                        getLogger().log(java.util.logging.Level.WARNING, "Error during data cleanup", e);
                    }
                }
            }.runTaskTimerAsynchronously(this, DATA_CLEANUP_INTERVAL_TICKS, DATA_CLEANUP_INTERVAL_TICKS);
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.SEVERE, "Failed to start Data Cleanup Task", e);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!isEnabled) return;
        try {
            Player player = event.getPlayer();
            Block block = event.getBlock();
            Material material = block.getType();
            // The lookup uses Material.toString, which must match the config keys exactly.
            boolean isMineral = mineralValueMap.containsKey(material.toString());
            int baseValue = mineralValueMap.getOrDefault(material.toString(), 0);
            PlayerData playerData = getPlayerData(player);
            // Decay is computed before the new record is added, so the count covers earlier digs
            // only.
            int decayedValue = applyValueDecay(playerData, material, baseValue);
            playerData.addDigRecord(block.getLocation(), material, decayedValue, isMineral, System.currentTimeMillis());

            World.Environment env = getWorldEnvironmentSafe(block.getWorld());
            playerData.incrementDimensionalBlockCount(env);
            int effortSampleRate = getEffortSampleRate(player, block);
            // The per-dimension counter records effort only when it is divisible by the rate for
            // this block. At rate 40, the 40th block adds one effort timestamp and resets the
            // counter to 0. A counter at 20 that enters a rate-15 zone keeps counting until 30,
            // since 30 % 15 == 0.
            if (effortSampleRate > 0 && playerData.getDimensionalBlockCount(env) % effortSampleRate == 0) {
                playerData.updateEffort(env, 1);
                playerData.resetDimensionalBlockCount(env);
            }
            // Each valued block adds another effort timestamp, so both valued digs and block
            // counting add to the effort history that FVD divides by.
            if (baseValue > 0) {
                playerData.updateEffort(env, 1);
            }
            Location blockLoc = block.getLocation();
            // A start time exists only if this same block was left-clicked within the expiry
            // window. Blocks without one get no speed score.
            Long startTime = playerData.getDigStartTime(blockLoc);
            if (startTime != null) {
                long actualTimeMs = System.currentTimeMillis() - startTime;
                double expectedTimeSec = getExpectedBreakTime(block, player);
                // Skips scoring when the expected time is 0 (hardness 0 or below) or the −1.0
                // error value. Otherwise the score is 1 − actual/expected: 0.2 s against an
                // expected 0.75 s gives about 0.73. Taking the expected time or longer scores 0.
                if (expectedTimeSec > 0) {
                    // 挖掘速度越超出预期，分数越接近 1
                    double bts = Math.max(0, 1.0 - (actualTimeMs / 1000.0) / expectedTimeSec);
                    playerData.addBTS(env, bts, System.currentTimeMillis());
                }
                // Removed after use so that a block later placed and broken at the same spot
                // cannot reuse this start time.
                playerData.removeDigStartTime(blockLoc);
            }
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error processing BlockBreakEvent", e);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only a left-click on a block starts the timer. A later click on the same block
        // overwrites the earlier time.
        if (!isEnabled || event.getAction() != Action.LEFT_CLICK_BLOCK) return;
        try {
            Player player = event.getPlayer();
            Block block = event.getClickedBlock();
            if (block != null && block.getType() != Material.AIR) {
                PlayerData playerData = getPlayerData(player);
                playerData.setDigStartTime(block.getLocation(), System.currentTimeMillis());
            }
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error processing PlayerInteractEvent", e);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        if (!isEnabled || !AUTO_TOOL_DETECTION_ENABLED) return;
        try {
            Player player = event.getPlayer();
            PlayerData playerData = getPlayerData(player);
            // Every hotbar change is recorded, whether or not a block is being broken.
            // calculateAutoToolScore later looks at how closely the changes are spaced.
            playerData.addToolSwitchTime(System.currentTimeMillis());
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error processing PlayerItemHeldEvent", e);
        }
    }

    private float getBlockHardness(Material material) {
        if (material == null) return 1.0f;
        try {
            // Reflection lets this code run on servers whose Material has no getHardness. In that
            // case NoSuchMethodException leaves the method null and the config map is used
            // instead.
            if (!materialGetHardnessChecked) {
                try {
                    materialGetHardnessMethod = Material.class.getMethod("getHardness");
                } catch (NoSuchMethodException e) {
                    materialGetHardnessMethod = null;
                }
                materialGetHardnessChecked = true;
            }
            if (materialGetHardnessMethod != null) {
                Object result = materialGetHardnessMethod.invoke(material);
                // Any result that is not a Float falls through to the config map.
                if (result instanceof Float) {
                    return (Float) result;
                }
            }
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.FINEST, "Reflection call to getHardness failed, falling back to map.", e);
        }
        // Reached when reflection is unavailable, fails or returns a non-Float. Materials not
        // listed count as hardness 1.0.
        return blockHardnessMap.getOrDefault(material.toString(), 1.0f);
    }

    private double getExpectedBreakTime(Block block, Player player) {
        float hardness;
        try {
            Material material = block.getType();
            hardness = getBlockHardness(material);
            // Zero or negative hardness returns 0, which onBlockBreak treats as no speed score.
            if (hardness <= 0) {
                return 0.0;
            }
            ItemStack tool = getPlayerItemInHand(player);
            if (tool == null || tool.getType() == Material.AIR) {
                // An empty hand is expected to take thirty seconds per hardness point, so a
                // hardness-3 block takes 90 s bare-handed.
                return hardness * 30.0;
            }
            double speedMultiplier = 1.0;
            // Tool tier and Efficiency apply only when isCorrectToolForDrops accepts the pair.
            // Otherwise the multiplier stays 1.0, even for a high-tier tool.
            if (isCorrectToolForDrops(block, tool)) {
                speedMultiplier = getToolSpeedMultiplier(tool.getType());
                int efficiencyLevel = getEfficiencyLevel(tool);
                if (efficiencyLevel > 0) {
                    // Each Efficiency level adds 20%: an iron tier of 6.0 with Efficiency II
                    // becomes 6.0 × 1.4 = 8.4.
                    speedMultiplier *= (1 + efficiencyLevel * 0.2);
                }
            }
            for (PotionEffect effect : player.getActivePotionEffects()) {
                if (effect.getType().equals(PotionEffectType.FAST_DIGGING)) {
                    // Haste adds 20% per level, counting amplifier 0 as level I.
                    speedMultiplier *= (1 + (effect.getAmplifier() + 1) * 0.2);
                } else if (effect.getType().equals(PotionEffectType.SLOW_DIGGING)) {
                    // Mining Fatigue removes 20% per level, counting amplifier 0 as level I, and
                    // the next line clamps the multiplier at 0.
                    speedMultiplier *= (1 - (effect.getAmplifier() + 1) * 0.2);
                    speedMultiplier = Math.max(0, speedMultiplier);
                }
            }
            // The base is 1.5 s per hardness point, divided by the multiplier. Hardness 3 with an
            // iron tool (6.0) gives 0.75 s, and with Efficiency II 4.5 / 8.4 ≈ 0.54 s. Results
            // below 0.05 s are raised to 0.05.
            double timeSeconds = (hardness * 1.5) / speedMultiplier;
            return Math.max(0.05, timeSeconds);
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error calculating expected break time", e);
            // −1.0 signals failure; onBlockBreak scores only when the result is positive.
            return -1.0;
        }
    }

    private ItemStack getPlayerItemInHand(Player player) {
        try {
            // Older APIs lack getItemInMainHand. The NoSuchMethodError that results is an Error,
            // not an Exception, so it is caught explicitly to fall back to getItemInHand.
            return player.getInventory().getItemInMainHand();
        } catch (NoSuchMethodError e) {
            return player.getInventory().getItemInHand();
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error getting player item in hand", e);
            return null;
        }
    }

    private int getEfficiencyLevel(ItemStack tool) {
        try {
            // Falls back to a lookup by name when the constant is null on this API.
            Enchantment digSpeed = Enchantment.DIG_SPEED;
            if (digSpeed == null) {
                digSpeed = Enchantment.getByName("EFFICIENCY");
            }
            if (digSpeed == null || !tool.containsEnchantment(digSpeed)) {
                return 0;
            }
            return tool.getEnchantmentLevel(digSpeed);
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error getting efficiency level", e);
            return 0;
        }
    }

    private double getToolSpeedMultiplier(Material toolType) {
        try {
            // Substrings are tested in order and the first match wins, so the tier comes from the
            // item name: IRON_PICKAXE gives 6.0. A name without a known tier gives 1.0.
            String name = toolType.name();
            if (name.contains("WOOD")) return 2.0;
            if (name.contains("STONE")) return 4.0;
            if (name.contains("IRON")) return 6.0;
            if (name.contains("DIAMOND")) return 8.0;
            if (name.contains("GOLD")) return 12.0;
            if (name.contains("NETHERITE")) return 10.0;
            return 1.0;
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error getting tool speed multiplier", e);
            return 1.0;
        }
    }

    private boolean isCorrectToolForDrops(Block block, ItemStack tool) {
        try {
            Material blockType = block.getType();
            Material toolType = tool.getType();
            // Only blocks whose names contain STONE or ORE have a correct tool, which is any
            // pickaxe. Every other block returns false, so no tool bonus applies to it.
            if (blockType.name().contains("STONE") || blockType.name().contains("ORE")) {
                return toolType.name().contains("PICKAXE");
            }
            return false;
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error checking correct tool for drops", e);
            return false;
        }
    }

    private int applyValueDecay(PlayerData playerData, Material material, int baseValue) {
        try {
            // Blocks with no value skip the history scan entirely.
            if (baseValue <= 0) return baseValue;
            long now = System.currentTimeMillis();
            long analysisWindowStart = now - ANALYSIS_WINDOW_MS;
            // Counts same-material records in the window. With 11 earlier digs of the material,
            // count 11 > 10, so a base of 100 is stored as Math.round(100 × 0.5) = 50. At exactly
            // 10 earlier digs, the full value is kept.
            long count = playerData.getDigHistory().stream()
                    .filter(r -> r.getMaterial() == material && r.getTimestamp() >= analysisWindowStart)
                    .count();
            if (count <= VALUE_DECAY_START_COUNT) {
                return baseValue;
            }
            return (int) Math.round(baseValue * VALUE_DECAY_FACTOR);
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error applying value decay", e);
            return baseValue;
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!isEnabled) return;
        try {
            // Tracking starts with the session, so the player is listed from the moment of joining.
            getPlayerData(event.getPlayer());
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error handling player join", e);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            // Quitting discards all of the player's PlayerData, flags and histories included, but
            // the name-keyed violation records stay.
            playerDataMap.remove(event.getPlayer().getUniqueId());
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error handling player quit", e);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This check covers every subcommand, and the helper methods below repeat it inside their
        // own bodies.
        if (!sender.hasPermission("adsantiray.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return true;
        }
        if (command.getName().equalsIgnoreCase("adsar")) {
            if (args.length == 0) {
                sender.sendMessage(ChatColor.RED + "Invalid command. Use /adsar help for available commands.");
                return true;
            }
            String subCommand = args[0].toLowerCase();
            switch (subCommand) {
                case "on":
                    try {
                        isEnabled = true;
                        getConfig().set("enabled", true);
                        saveConfig();
                        sender.sendMessage(ChatColor.GREEN + "ADSAntiray has been enabled.");
                    } catch (Exception e) {
                        sender.sendMessage(ChatColor.RED + "Error enabling plugin: " + e.getMessage());
                        getLogger().log(java.util.logging.Level.SEVERE, "Error enabling plugin via command", e);
                    }
                    break;
                case "off":
                    try {
                        isEnabled = false;
                        getConfig().set("enabled", false);
                        saveConfig();
                        sender.sendMessage(ChatColor.YELLOW + "ADSAntiray has been disabled.");
                    } catch (Exception e) {
                        sender.sendMessage(ChatColor.RED + "Error disabling plugin: " + e.getMessage());
                        getLogger().log(java.util.logging.Level.SEVERE, "Error disabling plugin via command", e);
                    }
                    break;
                // Calls the lifecycle methods directly on this instance. Tasks are cancelled,
                // handlers unregistered and both maps emptied; then the config is reloaded and
                // everything is registered and scheduled again.
                case "restart":
                    try {
                        onDisable();
                        onEnable();
                        sender.sendMessage(ChatColor.GREEN + "ADSAntiray has been restarted.");
                    } catch (Exception e) {
                        sender.sendMessage(ChatColor.RED + "Error restarting plugin: " + e.getMessage());
                        getLogger().log(java.util.logging.Level.SEVERE, "Error restarting plugin via command", e);
                    }
                    break;
                case "reload":
                    try {
                        // Unlike restart, reload keeps the tracked data and running tasks. Task
                        // periods were fixed when the tasks were scheduled, so changed intervals
                        // take effect only after a restart.
                        reloadConfig();
                        loadConfigValues();
                        sender.sendMessage(ChatColor.GREEN + "ADSAntiray configuration reloaded.");
                    } catch (Exception e) {
                        sender.sendMessage(ChatColor.RED + "Error reloading config: " + e.getMessage());
                        getLogger().log(java.util.logging.Level.SEVERE, "Error reloading config via command", e);
                    }
                    break;
                case "help":
                    sendHelpMessage(sender);
                    break;
                case "vl":
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.RED + "Usage: /adsar vl <player>");
                        return true;
                    }
                    showViolationLevel(sender, args[1]);
                    break;
                case "auto":
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.RED + "Usage: /adsar auto <player>");
                        return true;
                    }
                    // Analysis runs on a scheduler thread so the command returns at once, and the
                    // reply is sent from that thread.
                    Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                        try {
                            showAutoAction(sender, args[1]);
                        } catch (Exception e) {
                            sender.sendMessage(ChatColor.RED + "Error performing auto analysis: " + e.getMessage());
                            getLogger().log(java.util.logging.Level.WARNING, "Error in async auto command", e);
                        }
                    });
                    break;
                case "status":
                    showStatus(sender);
                    break;
                case "debug":
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.RED + "Usage: /adsar debug <player>");
                        return true;
                    }
                    showDebugInfo(sender, args[1]);
                    break;
                case "sensitivity":
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.GOLD + "Current sensitivity: " + ChatColor.AQUA + sensitivity);
                        return true;
                    }
                    try {
                        int newSensitivity = Integer.parseInt(args[1]);
                        // Accepts 1 to 10 inclusive, and saves the value to the config so it
                        // survives a restart.
                        if (newSensitivity >= 1 && newSensitivity <= 10) {
                            sensitivity = newSensitivity;
                            getConfig().set("sensitivity", newSensitivity);
                            saveConfig();
                            sender.sendMessage(ChatColor.GREEN + "Sensitivity set to " + newSensitivity + ".");
                        } else {
                            sender.sendMessage(ChatColor.RED + "Sensitivity must be between 1 and 10.");
                        }
                    } catch (NumberFormatException e) {
                        sender.sendMessage(ChatColor.RED + "Invalid number: " + args[1]);
                    } catch (Exception e) {
                        sender.sendMessage(ChatColor.RED + "Error setting sensitivity: " + e.getMessage());
                        getLogger().log(java.util.logging.Level.SEVERE, "Error setting sensitivity via command", e);
                    }
                    break;
                case "list":
                    listTrackedPlayers(sender);
                    break;
                case "clear":
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.RED + "Usage: /adsar clear <player>");
                        return true;
                    }
                    clearPlayerData(sender, args[1]);
                    break;
                case "topvl":
                    showTopViolations(sender);
                    break;
                case "notify":
                    if (args.length < 3) {
                        sender.sendMessage(ChatColor.RED + "Usage: /adsar notify <player> <message>");
                        return true;
                    }
                    // Words after the player name are rejoined with single spaces to form the
                    // message.
                    String notifyMessage = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                    notifyPlayer(sender, args[1], notifyMessage);
                    break;
                default:
                    sender.sendMessage(ChatColor.RED + "Unknown subcommand. Use /adsar help for available commands.");
                    break;
            }
            return true;
        }
        return false;
    }

    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "--- ADSAntiray Help (by example-dev, Studio: exdev) ---");
        sender.sendMessage(ChatColor.AQUA + "/adsar on" + ChatColor.WHITE + " - Enable the anti-cheat system.");
        sender.sendMessage(ChatColor.AQUA + "/adsar off" + ChatColor.WHITE + " - Disable the anti-cheat system.");
        sender.sendMessage(ChatColor.AQUA + "/adsar restart" + ChatColor.WHITE + " - Restart the anti-cheat system.");
        sender.sendMessage(ChatColor.AQUA + "/adsar reload" + ChatColor.WHITE + " - Reload the configuration file.");
        sender.sendMessage(ChatColor.AQUA + "/adsar vl <player>" + ChatColor.WHITE + " - Show the violation level (0-100) for a player in the last 7 days.");
        sender.sendMessage(ChatColor.AQUA + "/adsar auto <player>" + ChatColor.WHITE + " - Show the recommended action for a player (async).");
        sender.sendMessage(ChatColor.AQUA + "/adsar status" + ChatColor.WHITE + " - Show plugin status and statistics.");
        sender.sendMessage(ChatColor.AQUA + "/adsar debug <player>" + ChatColor.WHITE + " - Show debug information for a player.");
        sender.sendMessage(ChatColor.AQUA + "/adsar list" + ChatColor.WHITE + " - List all currently tracked players.");
        sender.sendMessage(ChatColor.AQUA + "/adsar clear <player>" + ChatColor.WHITE + " - Clear all data for a specific player.");
        sender.sendMessage(ChatColor.AQUA + "/adsar topvl" + ChatColor.WHITE + " - Show players with the highest violation levels.");
        sender.sendMessage(ChatColor.AQUA + "/adsar notify <player> <message>" + ChatColor.WHITE + " - Send a notification message to a player.");
        sender.sendMessage(ChatColor.AQUA + "/adsar sensitivity <1-10>" + ChatColor.WHITE + " - Set/get the detection sensitivity (default 6).");
        sender.sendMessage(ChatColor.AQUA + "/adsar help" + ChatColor.WHITE + " - Show this help message.");
    }

    private void showViolationLevel(CommandSender sender, String playerName) {
        if (!sender.hasPermission("adsantiray.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return;
        }
        try {
            // Looked up by lower-cased name, the same way handleResponse stores records. An
            // unknown name yields an empty list and a total of 0.
            List<ViolationRecord> records = violationRecords.getOrDefault(playerName.toLowerCase(), new ArrayList<>());
            long now = System.currentTimeMillis();
            long sevenDaysAgo = now - VIOLATION_RECORD_EXPIRY_MS;
            // Sums the levels of records inside the expiry window. With the default thresholds
            // each record holds a VL of at least 60, so two records already give 120 or more.
            int totalVL = records.stream()
                    .filter(r -> r.timestamp >= sevenDaysAgo)
                    .mapToInt(r -> r.level)
                    .sum();
            sender.sendMessage(ChatColor.GOLD + "Violation Level for " + playerName + " (Last 7 days): " + ChatColor.RED + totalVL);
            if (totalVL > 0) {
                sender.sendMessage(ChatColor.GRAY + "Recent violations (Last 5):");
                // Shows the five newest records in the window, newest first, formatted in the
                // server's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                records.stream()
                        .filter(r -> r.timestamp >= sevenDaysAgo)
                        .sorted((r1, r2) -> Long.compare(r2.timestamp, r1.timestamp))
                        .limit(5)
                        .forEach(r -> sender.sendMessage("  - " + sdf.format(new Date(r.timestamp)) + " VL: " + r.level + " QSS: " + String.format("%.2f", r.qss)));
            } else {
                sender.sendMessage(ChatColor.GRAY + "No violations recorded in the last 7 days.");
            }
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "Error retrieving violation level: " + e.getMessage());
            getLogger().log(java.util.logging.Level.WARNING, "Error in showViolationLevel", e);
        }
    }

    private void showAutoAction(CommandSender sender, String playerName) {
        if (!sender.hasPermission("adsantiray.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return;
        }
        try {
            // getPlayerExact needs the exact online name. Players who are offline cannot be
            // analysed here, because their data was dropped when they quit.
            Player targetPlayer = Bukkit.getPlayerExact(playerName);
            if (targetPlayer == null) {
                sender.sendMessage(ChatColor.RED + "Player '" + playerName + "' is not online.");
                return;
            }
            PlayerData data = playerDataMap.get(targetPlayer.getUniqueId());
            if (data == null) {
                sender.sendMessage(ChatColor.YELLOW + "No data available for player '" + playerName + "'.");
                return;
            }
            // Runs the same per-dimension analysis as the deep-analysis task, but only reports: it
            // records no violation and kicks no one.
            Map<World.Environment, DimensionAnalysisResult> dimensionResults = performDimensionalAnalysis(data);
            Optional<DimensionAnalysisResult> worstResultOpt = dimensionResults.values().stream()
                    .max(Comparator.comparingDouble(DimensionAnalysisResult::getQss));
            if (worstResultOpt.isPresent()) {
                DimensionAnalysisResult worstResult = worstResultOpt.get();
                // The score becomes a VL by multiplying by 100 and rounding: 0.684 gives 68, which
                // falls in the 60–79 band with the default thresholds.
                int vl = (int) Math.round(worstResult.getQss() * 100);
                String action = getRecommendedAction(vl);
                sender.sendMessage(ChatColor.GOLD + "Recommended action for " + playerName + " (Worst VL: " + vl + " in " + getDimensionName(worstResult.getEnvironment()) + "): " + ChatColor.RED + action);
            } else {
                sender.sendMessage(ChatColor.YELLOW + "No analysis data available for " + playerName + ".");
            }
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "Error performing auto analysis: " + e.getMessage());
            getLogger().log(java.util.logging.Level.WARNING, "Error in showAutoAction", e);
        }
    }

    private void showStatus(CommandSender sender) {
        if (!sender.hasPermission("adsantiray.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return;
        }
        try {
            sender.sendMessage(ChatColor.GOLD + "--- ADSAntiray Status ---");
            sender.sendMessage(ChatColor.GREEN + "Plugin Enabled: " + isEnabled);
            sender.sendMessage(ChatColor.GREEN + "Sensitivity: " + sensitivity);
            sender.sendMessage(ChatColor.GREEN + "Online Players Tracked: " + playerDataMap.size());
            // Counts records under every name, including players who are offline.
            sender.sendMessage(ChatColor.GREEN + "Total Violation Records: " + violationRecords.values().stream().mapToInt(List::size).sum());
            sender.sendMessage(ChatColor.GREEN + "Tasks Running: " +
                    (quickScreenTask != null && !quickScreenTask.isCancelled() ? "QuickScreen " : "") +
                    (deepAnalysisTask != null && !deepAnalysisTask.isCancelled() ? "DeepAnalysis " : "") +
                    (turnRecordTask != null && !turnRecordTask.isCancelled() ? "TurnRecord " : "") +
                    (dataCleanupTask != null && !dataCleanupTask.isCancelled() ? "DataCleanup" : ""));
            sender.sendMessage(ChatColor.GREEN + "Auto Tool Detection: " + AUTO_TOOL_DETECTION_ENABLED);
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "Error retrieving status: " + e.getMessage());
            getLogger().log(java.util.logging.Level.WARNING, "Error in showStatus", e);
        }
    }

    private void showDebugInfo(CommandSender sender, String playerName) {
        if (!sender.hasPermission("adsantiray.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return;
        }
        try {
            Player targetPlayer = Bukkit.getPlayerExact(playerName);
            if (targetPlayer == null) {
                sender.sendMessage(ChatColor.RED + "Player '" + playerName + "' is not online.");
                return;
            }
            PlayerData data = playerDataMap.get(targetPlayer.getUniqueId());
            if (data == null) {
                sender.sendMessage(ChatColor.YELLOW + "No data available for player '" + playerName + "'.");
                return;
            }
            sender.sendMessage(ChatColor.GOLD + "--- ADSAntiray Debug Info for " + playerName + " ---");
            sender.sendMessage(ChatColor.AQUA + "Total Dig Records: " + data.getDigHistory().size());

            long now = System.currentTimeMillis();
            long analysisWindowStart = now - ANALYSIS_WINDOW_MS;
            // Groups by the world stored in each record's location, so one player can appear under
            // several dimensions.
            Map<World.Environment, List<PlayerData.DigRecord>> recordsByDimension = data.getDigHistory().stream()
                    .filter(r -> r.getTimestamp() >= analysisWindowStart)
                    .collect(Collectors.groupingBy(r -> getWorldEnvironmentSafe(r.getLocation().getWorld())));

            for (Map.Entry<World.Environment, List<PlayerData.DigRecord>> entry : recordsByDimension.entrySet()) {
                World.Environment env = entry.getKey();
                List<PlayerData.DigRecord> records = entry.getValue();
                int totalValue = records.stream().mapToInt(PlayerData.DigRecord::getValue).sum();
                sender.sendMessage(ChatColor.AQUA + "Dimension " + getDimensionName(env) + ": " + records.size() + " records, Total Value: " + totalValue);
            }

            Map<World.Environment, DimensionAnalysisResult> results = performDimensionalAnalysis(data);
            for (Map.Entry<World.Environment, DimensionAnalysisResult> entry : results.entrySet()) {
                DimensionAnalysisResult result = entry.getValue();
                sender.sendMessage(ChatColor.AQUA + "QSS in " + getDimensionName(entry.getKey()) + ": " + String.format("%.2f", result.getQss()));
            }
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "Error retrieving debug info: " + e.getMessage());
            getLogger().log(java.util.logging.Level.WARNING, "Error in showDebugInfo", e);
        }
    }

    private void listTrackedPlayers(CommandSender sender) {
        if (!sender.hasPermission("adsantiray.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return;
        }
        try {
            sender.sendMessage(ChatColor.GOLD + "--- Tracked Players (" + playerDataMap.size() + ") ---");
            if (playerDataMap.isEmpty()) {
                sender.sendMessage(ChatColor.GRAY + "No players are currently being tracked.");
                return;
            }
            // Data is removed on quit, so the unknown-name text appears only for entries whose
            // UUID Bukkit.getPlayer does not resolve.
            for (UUID uuid : playerDataMap.keySet()) {
                Player player = Bukkit.getPlayer(uuid);
                String playerName = (player != null) ? player.getName() : "Unknown (" + uuid.toString() + ")";
                sender.sendMessage(ChatColor.AQUA + "- " + playerName);
            }
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "Error listing players: " + e.getMessage());
            getLogger().log(java.util.logging.Level.WARNING, "Error in listTrackedPlayers", e);
        }
    }

    private void clearPlayerData(CommandSender sender, String playerName) {
        if (!sender.hasPermission("adsantiray.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return;
        }
        try {
            // Tries the exact online name first, then a case-insensitive match among tracked
            // players who are online. Violation records are left untouched.
            Player targetPlayer = Bukkit.getPlayerExact(playerName);
            UUID targetUUID = (targetPlayer != null) ? targetPlayer.getUniqueId() : null;

            if (targetUUID == null) {
                for (Map.Entry<UUID, PlayerData> entry : playerDataMap.entrySet()) {
                    Player p = Bukkit.getPlayer(entry.getKey());
                    if (p != null && p.getName().equalsIgnoreCase(playerName)) {
                        targetUUID = entry.getKey();
                        break;
                    }
                }
            }

            // Removes only the PlayerData. getPlayerData creates a new empty entry on the player's
            // next event or turn sample.
            if (targetUUID != null && playerDataMap.containsKey(targetUUID)) {
                playerDataMap.remove(targetUUID);
                sender.sendMessage(ChatColor.GREEN + "Data for player '" + playerName + "' has been cleared.");
                getLogger().info("[ADSAntiray] Data cleared for player " + playerName + " by " + sender.getName());
            } else {
                sender.sendMessage(ChatColor.RED + "No tracked data found for player '" + playerName + "'.");
            }
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "Error clearing player  " + e.getMessage());
            getLogger().log(java.util.logging.Level.WARNING, "Error in clearPlayerData", e);
        }
    }

    private void showTopViolations(CommandSender sender) {
        if (!sender.hasPermission("adsantiray.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return;
        }
        try {
            sender.sendMessage(ChatColor.GOLD + "--- Top Violations (Last 7 days) ---");
            long now = System.currentTimeMillis();
            long sevenDaysAgo = now - VIOLATION_RECORD_EXPIRY_MS;

            Map<String, Integer> playerVlMap = new HashMap<>();
            for (Map.Entry<String, List<ViolationRecord>> entry : violationRecords.entrySet()) {
                String playerName = entry.getKey();
                List<ViolationRecord> records = entry.getValue();
                // Totals each name's levels within the expiry window and leaves out names with no
                // recent records. The ten highest totals are then listed in descending order.
                int totalVL = records.stream()
                        .filter(r -> r.timestamp >= sevenDaysAgo)
                        .mapToInt(r -> r.level)
                        .sum();
                if (totalVL > 0) {
                    playerVlMap.put(playerName, totalVL);
                }
            }

            if (playerVlMap.isEmpty()) {
                sender.sendMessage(ChatColor.GRAY + "No violations recorded in the last 7 days.");
                return;
            }

            playerVlMap.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(10)
                    .forEach(entry -> sender.sendMessage(ChatColor.RED + entry.getKey() + ": " + entry.getValue() + " VL"));
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "Error retrieving top violations: " + e.getMessage());
            getLogger().log(java.util.logging.Level.WARNING, "Error in showTopViolations", e);
        }
    }

    private void notifyPlayer(CommandSender sender, String playerName, String message) {
        if (!sender.hasPermission("adsantiray.admin")) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
            return;
        }
        try {
            Player targetPlayer = Bukkit.getPlayerExact(playerName);
            if (targetPlayer == null || !targetPlayer.isOnline()) {
                sender.sendMessage(ChatColor.RED + "Player '" + playerName + "' is not online.");
                return;
            }
            targetPlayer.sendMessage(ChatColor.GOLD + "[ADSAntiray] " + ChatColor.WHITE + message);
            sender.sendMessage(ChatColor.GREEN + "Message sent to " + playerName + ": " + message);
            getLogger().info("[ADSAntiray] Notification sent by " + sender.getName() + " to " + playerName + ": " + message);
        } catch (Exception e) {
            sender.sendMessage(ChatColor.RED + "Error sending notification: " + e.getMessage());
            getLogger().log(java.util.logging.Level.WARNING, "Error in notifyPlayer", e);
        }
    }

    private String getRecommendedAction(int vl) {
        try {
            // Each threshold is a fraction scaled to the 0–100 VL range. With the defaults, VL 59
            // returns the low-alert text and VL 68 the medium-alert text; 80 or more returns the
            // kick text.
            if (vl < QSS_THRESHOLD_SAFE * 100) {
                return "Safe - No action needed.";
            } else if (vl < QSS_THRESHOLD_MONITOR * 100) {
                return "Monitor - Increase sampling rate.";
            } else if (vl < QSS_THRESHOLD_LOW_ALERT * 100) {
                return "Low Alert - Send low-level warning to admins.";
            } else if (vl < QSS_THRESHOLD_MEDIUM_ALERT * 100) {
                return "Medium Alert - Send medium-level warning to admins, consider restriction.";
            } else {
                return "High Alert - Kick player immediately.";
            }
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error getting recommended action", e);
            return "Unknown - Error occurred";
        }
    }

    private int getEffortSampleRate(Player player, Block block) {
        try {
            Location loc = block.getLocation();
            int y = loc.getBlockY();
            World.Environment env = getWorldEnvironmentSafe(loc.getWorld());
            // 矿物丰富区域使用更高的采样频率
            if ((env == World.Environment.NORMAL && y < 16) ||
                    (env == World.Environment.NETHER && y >= 0 && y <= 127)) {
                return EFFORT_SAMPLE_RATE_RICH_ZONE;
            }
            return EFFORT_SAMPLE_RATE_DEFAULT;
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error getting effort sample rate", e);
            return EFFORT_SAMPLE_RATE_DEFAULT;
        }
    }

    private void performQuickScreening(Player player) {
        try {
            PlayerData playerData = getPlayerData(player);
            List<PlayerData.DigRecord> records = playerData.getDigHistory();
            // Nothing to screen for a player who has broken nothing since joining or whose records
            // were pruned.
            if (records.isEmpty()) return;

            long now = System.currentTimeMillis();
            long twoMinutesAgo = now - HIGH_VALUE_ALERT_INTERVAL_MS;
            // Uses the stored, possibly decayed values, so a base value of 100 stored as 50 no
            // longer counts here.
            long highValueCount = records.stream()
                    .filter(r -> r.getValue() >= 100 && r.getTimestamp() > twoMinutesAgo)
                    .count();

            double adjustedThreshold = getSensitivityAdjustedThreshold(HIGH_VALUE_ALERT_THRESHOLD);
            // Compares the count with a fractional threshold. At sensitivity 6 the threshold is
            // 2.7 and at sensitivity 5 it is 3.0, both needing 3 digs; at sensitivity 3 it is 3.6,
            // needing 4.
            if (highValueCount >= adjustedThreshold) {
                playerData.setFlaggedForDeepAnalysis(true);
                getLogger().info("[ADSAntiray] Quick Screen flagged " + player.getName() + " (" + highValueCount + " high-value ores in 2min).");
            }
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error in performQuickScreening for player " + player.getName(), e);
        }
    }

    private void performDeepAnalysis(Player player, PlayerData playerData) {
        try {
            Map<World.Environment, DimensionAnalysisResult> dimensionResults = performDimensionalAnalysis(playerData);

            // Only the highest-scoring dimension is acted on. An empty map, from no digs in the
            // window or an analysis error, leaves the player alone.
            Optional<DimensionAnalysisResult> worstDimensionResultOpt = dimensionResults.values().stream()
                    .max(Comparator.comparingDouble(DimensionAnalysisResult::getQss));

            if (worstDimensionResultOpt.isPresent()) {
                DimensionAnalysisResult worstResult = worstDimensionResultOpt.get();
                int vl = (int) Math.round(worstResult.getQss() * 100);

                handleResponse(player, vl, worstResult.getFvd(), worstResult.getTas(), worstResult.getH_norm(), worstResult.getTa(), worstResult.getBts(), worstResult.getSpc(), worstResult.getAutoToolScore(), worstResult.getEnvironment());
            }

        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error in performDeepAnalysis for player " + player.getName(), e);
        }
    }

    private Map<World.Environment, DimensionAnalysisResult> performDimensionalAnalysis(PlayerData playerData) {
        Map<World.Environment, DimensionAnalysisResult> results = new HashMap<>();
        try {
            long now = System.currentTimeMillis();
            long analysisWindowStart = now - ANALYSIS_WINDOW_MS;

            // Only dimensions with dig records in the window get a result, so turn, effort and
            // speed data from other dimensions are not examined.
            Map<World.Environment, List<PlayerData.DigRecord>> recordsByDimension = playerData.getDigHistory().stream()
                    .filter(r -> r.getTimestamp() >= analysisWindowStart)
                    .collect(Collectors.groupingBy(r -> getWorldEnvironmentSafe(r.getLocation().getWorld())));

            Map<World.Environment, List<Long>> recentEffortHistoryByDimension = new HashMap<>();
            Map<World.Environment, List<PlayerData.BTSRecord>> recentBtsHistoryByDimension = new HashMap<>();
            Map<World.Environment, List<PlayerData.TurnRecord>> recentTurnHistoryByDimension = new HashMap<>();

            for (World.Environment env : recordsByDimension.keySet()) {
                // Every history is cut at the same window start computed above, so all scores in
                // one call share a cut-off.
                List<Long> effortHistory = playerData.getDimensionalEffortHistory(env).stream()
                        .filter(ts -> ts >= analysisWindowStart)
                        .collect(Collectors.toList());
                recentEffortHistoryByDimension.put(env, effortHistory);

                List<PlayerData.BTSRecord> btsHistory = playerData.getDimensionalBtsHistory(env).stream()
                        .filter(btsRecord -> btsRecord.timestamp >= analysisWindowStart)
                        .collect(Collectors.toList());
                recentBtsHistoryByDimension.put(env, btsHistory);

                List<PlayerData.TurnRecord> turnHistory = playerData.getDimensionalTurnHistory(env).stream()
                        .filter(tr -> tr.timestamp >= analysisWindowStart)
                        .collect(Collectors.toList());
                recentTurnHistoryByDimension.put(env, turnHistory);
            }

            for (Map.Entry<World.Environment, List<PlayerData.DigRecord>> entry : recordsByDimension.entrySet()) {
                World.Environment env = entry.getKey();
                List<PlayerData.DigRecord> dimensionRecords = entry.getValue();
                List<Long> recentEffortHistory = recentEffortHistoryByDimension.getOrDefault(env, Collections.emptyList());
                List<PlayerData.BTSRecord> recentBtsHistory = recentBtsHistoryByDimension.getOrDefault(env, Collections.emptyList());
                List<PlayerData.TurnRecord> recentTurnHistory = recentTurnHistoryByDimension.getOrDefault(env, Collections.emptyList());

                // An empty group is given an all-zero result instead of being skipped.
                if (dimensionRecords.isEmpty()) {
                    results.put(env, new DimensionAnalysisResult(env, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0));
                    continue;
                }

                // Each dimension gets a fresh octree covering X and Z from −500 to 500 and Y from
                // 0 to 256. Dig locations outside that box are not inserted, so they add neither
                // points nor area. Node capacity and maximum depth come from the octree keys, 10
                // and 10 by default.
                Octree octree = new Octree(new BoundingBox(-500, 500, 0, 256, -500, 500),
                        getConfig().getInt("octree.node-capacity", 10),
                        getConfig().getInt("octree.max-depth", 10));
                for (PlayerData.DigRecord record : dimensionRecords) {
                    octree.insert(record.getLocation());
                }

                double fvd = calculateFVD(dimensionRecords, recentEffortHistory, octree);
                double tas = calculateTAS(dimensionRecords);
                double h_norm = calculateHNorm(octree);
                double ta = calculate_turn_anomaly(recentTurnHistory);
                double bts = calculateBTS(recentBtsHistory);
                double spc = calculateSPC(dimensionRecords);
                double autoToolScore = 0.0;
                // Computed only when the feature is on; calculateAutoToolScore checks the same
                // flag again.
                if (AUTO_TOOL_DETECTION_ENABLED) {
                    autoToolScore = calculateAutoToolScore(playerData, dimensionRecords);
                }

                // 综合可疑度评分：价值密度、时间异常与分布集中度的加权和
                // Composite score per dimension: 0.5·fvd + 0.3·tas + 0.2·(1 − h_norm) with the
                // default weights. For example, fvd 0.4, tas 1.0 and h_norm 0.1 give
                // 0.20 + 0.30 + 0.18 = 0.68, which becomes VL 68. ta, bts, spc and
                // autoToolScore do not enter qss; they are carried in the result for logging, and
                // autoToolScore can replace the VL later in handleResponse.
                double qss = QSS_WEIGHT_FVD * fvd + QSS_WEIGHT_TAS * tas + QSS_WEIGHT_H_NORM * (1.0 - h_norm);

                results.put(env, new DimensionAnalysisResult(env, qss, fvd, tas, h_norm, ta, bts, spc, autoToolScore));
            }

        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error in performDimensionalAnalysis", e);
            // Any failure discards partial results, so callers get an empty map and take no
            // action.
            results.clear();
        }
        return results;
    }

    private double calculateFVD(List<PlayerData.DigRecord> dimensionRecords, List<Long> recentEffortHistory, Octree octree) {
        try {
            // With no effort timestamps in the window, the result is 0 even when there are
            // valuable digs.
            if (dimensionRecords.isEmpty() || recentEffortHistory.isEmpty()) return 0.0;
            int totalValue = dimensionRecords.stream().mapToInt(PlayerData.DigRecord::getValue).sum();
            int effort = Math.max(1, recentEffortHistory.size());
            int area = Math.max(1, octree.calculateApproximateArea());
            // Example: a total value of 300, 25 effort timestamps and an area of 30 give 300 / (25
            // × 30) = 0.4. The result is not capped at 1.
            return (double) totalValue / (effort * area);
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error calculating FVD", e);
            return 0.0;
        }
    }

    private double calculateHNorm(Octree octree) {
        try {
            int pointCount = octree.getPointCount();
            // With fewer than two points in the tree, h_norm is 1.0, which makes its term in qss
            // zero.
            if (pointCount < 2) {
                return 1.0;
            }
            int area = octree.calculateApproximateArea();
            // Area per point, divided by 1000 and capped at 1: 20 points over an area of 2000 give
            // 100 / 1000 = 0.1, so the qss term is 0.2 × 0.9 = 0.18.
            double hNorm = (double) area / pointCount;
            hNorm = Math.min(1.0, hNorm / 1000.0);
            return hNorm;
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error calculating H_norm", e);
            return 1.0;
        }
    }

    private double calculateTAS(List<PlayerData.DigRecord> dimensionRecords) {
        try {
            if (dimensionRecords.size() < 2) return 0.0;
            long now = System.currentTimeMillis();
            long analysisWindowStart = now - ANALYSIS_WINDOW_MS;

            // The burst test uses a fixed two minutes and a count of 3, independent of the config
            // and of sensitivity.
            long twoMinutesAgo = now - 2 * 60 * 1000;
            long countInTwoMinutes = dimensionRecords.stream()
                    .filter(r -> r.getValue() >= 100 && r.getTimestamp() > twoMinutesAgo)
                    .count();
            // A burst makes TAS 1.0 without running the interval test.
            if (countInTwoMinutes >= 3) {
                return 1.0;
            }

            List<PlayerData.DigRecord> recentValuableRecords = dimensionRecords.stream()
                    .filter(r -> r.getValue() > 0 && r.getTimestamp() >= analysisWindowStart)
                    .sorted(Comparator.comparingLong(PlayerData.DigRecord::getTimestamp))
                    .collect(Collectors.toList());
            if (recentValuableRecords.size() < 2) return 0.0;

            // Takes the gaps between consecutive valued digs in time order. Stamps at 0, 500 and
            // 1300 ms give gaps of 500 and 800, averaging 650. That is below the 900 ms threshold
            // at sensitivity 6, so TAS is 1.0.
            List<Long> intervals = new ArrayList<>();
            for (int i = 0; i < recentValuableRecords.size() - 1; i++) {
                long interval = recentValuableRecords.get(i + 1).getTimestamp() - recentValuableRecords.get(i).getTimestamp();
                intervals.add(interval);
            }
            double avgInterval = intervals.stream().mapToLong(Long::longValue).average().orElse(0.0);

            double adjustedThreshold = getSensitivityAdjustedThreshold(1000.0);
            // TAS is binary: it is either 1.0 or 0.0.
            return avgInterval < adjustedThreshold ? 1.0 : 0.0;
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error calculating TAS", e);
            return 0.0;
        }
    }

    private double calculate_turn_anomaly(List<PlayerData.TurnRecord> recentTurnHistory) {
        try {
            if (recentTurnHistory.size() < 2) return 0.0;
            List<Double> turnRates = new ArrayList<>();
            for (int i = 1; i < recentTurnHistory.size(); i++) {
                PlayerData.TurnRecord prev = recentTurnHistory.get(i - 1);
                PlayerData.TurnRecord curr = recentTurnHistory.get(i);
                // Yaw differences wrap around the circle: 350° to 10° gives |10 − 350| = 340,
                // which is folded to 20.
                double deltaYaw = Math.abs(curr.getYaw() - prev.getYaw());
                if (deltaYaw > 180) deltaYaw = 360 - deltaYaw;
                double movement = curr.getPosition().distance(prev.getPosition());
                // Samples where the player stood still are skipped, so turning in place never
                // counts.
                if (movement > MIN_MOVEMENT_FOR_TURN_ANALYSIS) {
                    turnRates.add(deltaYaw);
                }
            }
            if (turnRates.isEmpty()) return 0.0;
            double avgRate = turnRates.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
            double variance = turnRates.stream().mapToDouble(r -> Math.pow(r - avgRate, 2)).average().orElse(0.0);
            double stdDev = Math.sqrt(variance);
            // The base standard deviation is 0.5 degrees by default. At sensitivity 6 it becomes
            // 0.45, so deltas of 10, 10.5 and 10 (std dev about 0.24) count as anomalous.
            double adjustedThreshold = getSensitivityAdjustedThreshold(MACHINE_TURN_STD_DEV_THRESHOLD);
            // The result is binary. With only one qualifying delta the standard deviation is 0, so
            // the result is 1.0.
            return stdDev < adjustedThreshold ? 1.0 : 0.0;
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error calculating turn anomaly", e);
            return 0.0;
        }
    }

    private double calculateBTS(List<PlayerData.BTSRecord> recentBtsHistory) {
        try {
            if (recentBtsHistory.isEmpty()) return 0.0;
            // Mean of the speed scores from onBlockBreak. Each score lies between 0 and 1, so the
            // mean does too.
            return recentBtsHistory.stream().mapToDouble(PlayerData.BTSRecord::getBts).average().orElse(0.0);
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error calculating BTS", e);
            return 0.0;
        }
    }

    private double calculateSPC(List<PlayerData.DigRecord> dimensionRecords) {
        try {
            if (dimensionRecords.size() < 3) return 0.0;

            // Sorting by time makes the steps follow the order in which blocks were dug.
            List<PlayerData.DigRecord> sortedRecords = dimensionRecords.stream()
                    .sorted(Comparator.comparingLong(PlayerData.DigRecord::getTimestamp))
                    .collect(Collectors.toList());

            double totalDistance = 0.0;
            double totalDisplacement = 0.0;
            int jumpCount = 0;

            Location firstLoc = sortedRecords.get(0).getLocation();
            Location lastLoc = sortedRecords.get(sortedRecords.size() - 1).getLocation();

            for (int i = 0; i < sortedRecords.size() - 1; i++) {
                Location loc1 = sortedRecords.get(i).getLocation();
                Location loc2 = sortedRecords.get(i + 1).getLocation();
                double stepDistance = loc1.distance(loc2);
                totalDistance += stepDistance;
                if (stepDistance > SPC_JUMP_DISTANCE_THRESHOLD) {
                    jumpCount++;
                }
            }

            totalDisplacement = firstLoc.distance(lastLoc);

            if (totalDistance == 0) return 0.0;

            // One minus displacement over path length. A path out and back, (0,0,0) → (10,0,0) →
            // (0,0,0), has 20 blocks of path and 0 displacement, giving 1.0; a straight line gives
            // 0.
            double baseSPC = Math.max(0, 1.0 - (totalDisplacement / totalDistance));
            double jumpRatio = (double) jumpCount / (sortedRecords.size() - 1);
            // Jumps add half their share of the steps: one jump in three steps adds 0.5 / 3 ≈ 0.17
            // before the cap at 1.
            double jumpPenalty = jumpRatio * 0.5;

            return Math.min(1.0, baseSPC + jumpPenalty);

        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error calculating SPC", e);
            return 0.0;
        }
    }

    private double calculateAutoToolScore(PlayerData playerData, List<PlayerData.DigRecord> dimensionRecords) {
        try {
            if (!AUTO_TOOL_DETECTION_ENABLED || dimensionRecords.isEmpty() || playerData.getToolSwitchTimes().isEmpty()) {
                return 0.0;
            }

            long now = System.currentTimeMillis();
            long analysisWindowStart = now - AUTO_TOOL_ANALYSIS_WINDOW_MS;

            // Keeps the switches from the auto-tool window (five seconds by default) in ascending
            // order; times after now are dropped.
            List<Long> recentSwitches = playerData.getToolSwitchTimes().stream()
                    .filter(time -> time >= analysisWindowStart && time <= now)
                    .sorted()
                    .collect(Collectors.toList());

            if (recentSwitches.size() < AUTO_TOOL_MIN_SWITCHES_THRESHOLD) {
                return 0.0;
            }

            int fastSwitchCount = 0;
            for (int i = 0; i < recentSwitches.size() - 1; i++) {
                long interval = recentSwitches.get(i+1) - recentSwitches.get(i);
                // A gap of 0, two switches in the same millisecond, is not counted as fast.
                if (interval <= AUTO_TOOL_MAX_SWITCH_INTERVAL_MS && interval > 0) {
                    fastSwitchCount++;
                }
            }

            // With the default of 3, at least two fast gaps are needed. Switches at 0, 60 and 130
            // ms give gaps of 60 and 70, both within 100, so the score is returned.
            if (fastSwitchCount < (AUTO_TOOL_MIN_SWITCHES_THRESHOLD - 1)) {
                return 0.0;
            }

            return AUTO_TOOL_SCORE_THRESHOLD;

        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error calculating Auto Tool Score", e);
            return 0.0;
        }
    }

    private void handleResponse(Player player, int vl, double fvd, double tas, double h_norm, double ta, double bts, double spc, double autoToolScore, World.Environment env) {
        try {
            if (!isEnabled) return;
            String playerName = player.getName();
            String dimensionName = getDimensionName(env);

            String detailedLogMessage = String.format(
                    "[ADSAntiray] %s (in %s) - VL=%d (FVD=%.2f, TAS=%.2f, H_norm=%.2f, TA=%.2f, BTS=%.2f, SPC=%.2f, AutoTool=%.2f)",
                    playerName, dimensionName, vl, fvd, tas, h_norm, ta, bts, spc, autoToolScore);
            getLogger().fine(detailedLogMessage);

            // An auto-tool detection replaces the qss-based VL with AUTO_TOOL_VL_ON_DETECTION (95
            // by default), which lands in the kick band.
            int finalVL = vl;
            if (AUTO_TOOL_DETECTION_ENABLED && autoToolScore >= AUTO_TOOL_SCORE_THRESHOLD) {
                finalVL = AUTO_TOOL_VL_ON_DETECTION;
                getLogger().severe("[ADSAntiray] Auto Tool detected for " + playerName + " (Score: " + String.format("%.2f", autoToolScore) + "). Setting VL to " + finalVL);
            }

            // Only VLs at or above the low-alert level (60 by default) are stored and announced.
            // Lower ones appear only in the fine-level log line above.
            if (finalVL >= QSS_THRESHOLD_LOW_ALERT * 100) {
                // The stored qss is VL / 100, not the raw score, so an auto-tool override stores
                // 0.95.
                ViolationRecord record = new ViolationRecord(System.currentTimeMillis(), finalVL, finalVL / 100.0);
                // computeIfAbsent creates a copy-on-write list, so the timer threads and the
                // commands can read it while it grows.
                violationRecords.computeIfAbsent(playerName.toLowerCase(), k -> new CopyOnWriteArrayList<>()).add(record);

                String alertLevel = "UNKNOWN";
                ChatColor alertColor = ChatColor.WHITE;
                if (finalVL < QSS_THRESHOLD_LOW_ALERT * 100) {
                    alertLevel = "LOW";
                    alertColor = ChatColor.YELLOW;
                } else if (finalVL < QSS_THRESHOLD_MEDIUM_ALERT * 100) {
                    alertLevel = "MEDIUM";
                    alertColor = ChatColor.GOLD;
                } else {
                    alertLevel = "HIGH";
                    alertColor = ChatColor.RED;
                }

                String alertMessage = alertColor + String.format("[ADSAntiray] %s in %s triggered alert (VL=%d, Level=%s)",
                        playerName, dimensionName, finalVL, alertLevel);

                // Every online player with the admin permission gets the alert in chat, and it is
                // also written to the server log.
                for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                    if (onlinePlayer.hasPermission("adsantiray.admin")) {
                        onlinePlayer.sendMessage(alertMessage);
                    }
                }

                getLogger().log(java.util.logging.Level.WARNING, alertMessage);
            }

            // At the medium threshold (80 by default) and above, the player is kicked. kickPlayer
            // is passed to runTask so it runs on the main server thread, while this method runs on
            // the asynchronous deep-analysis task.
            if (finalVL >= QSS_THRESHOLD_MEDIUM_ALERT * 100) {
                String kickMessage = ChatColor.RED + "检测您行为异常，请联系管理员，帮助代码{" + finalVL + " - " + getRecommendedAction(finalVL) + "}\n请截屏给管理员。";
                if (player.isOnline()) {
                    Bukkit.getScheduler().runTask(this, () -> player.kickPlayer(kickMessage));
                }
                getLogger().severe("[ADSAntiray] Kicked potential cheater: " + playerName + " (VL=" + finalVL + " in " + dimensionName + ")");
            }
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error in handleResponse for player " + player.getName(), e);
        }
    }

    private World.Environment getWorldEnvironmentSafe(World world) {
        // A null world is treated as the Overworld, which is also where records with a world-less
        // location are grouped.
        if (world == null) {
            getLogger().warning("Attempted to get environment for null world. Defaulting to NORMAL.");
            return World.Environment.NORMAL;
        }
        try {
            return world.getEnvironment();
        } catch (Exception e) {
            getLogger().warning("Failed to get world environment via API for " + world.getName() + ", falling back to name check.");
            // The name fallback maps a world name containing nether to NETHER, one containing end
            // to THE_END, and anything else to NORMAL.
            String worldName = world.getName().toLowerCase();
            if (worldName.contains("nether")) {
                return World.Environment.NETHER;
            } else if (worldName.contains("end") || worldName.contains("the_end")) {
                return World.Environment.THE_END;
            } else {
                return World.Environment.NORMAL;
            }
        }
    }

    private String getDimensionName(World.Environment env) {
        // Unknown covers any environment constant beyond the three named here.
        switch (env) {
            case NORMAL:
                return "Overworld";
            case NETHER:
                return "Nether";
            case THE_END:
                return "End";
            default:
                return "Unknown";
        }
    }

    private void cleanupViolationRecords() {
        try {
            long expiryTime = System.currentTimeMillis() - VIOLATION_RECORD_EXPIRY_MS;
            for (List<ViolationRecord> records : violationRecords.values()) {
                // Old records are dropped first so the next pass can remove names left with an
                // empty list.
                records.removeIf(record -> record.timestamp < expiryTime);
            }
            violationRecords.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        } catch (Exception e) {
            getLogger().log(java.util.logging.Level.WARNING, "Error cleaning up violation records", e);
        }
    }

    private PlayerData getPlayerData(Player player) {
        // computeIfAbsent on the concurrent map creates the data at most once per UUID, even when
        // an event and an asynchronous task ask at the same moment.
        return playerDataMap.computeIfAbsent(player.getUniqueId(),
                k -> new PlayerData(player.getUniqueId(), getConfig()));
    }

    /**
     * Holds per-player histories shared by the event handlers and the timer tasks, so every
     * collection is concurrent. Each list is capped at the config's max-history-size by dropping
     * its oldest entry.
     */
    public static class PlayerData {
        private final UUID playerId;
        private final List<DigRecord> digHistory = new CopyOnWriteArrayList<>();
        private final Map<World.Environment, Integer> effortCount = new ConcurrentHashMap<>();
        private final Map<World.Environment, List<Long>> effortHistory = new ConcurrentHashMap<>();
        private final Map<World.Environment, List<BTSRecord>> btsHistory = new ConcurrentHashMap<>();
        private final Map<World.Environment, List<TurnRecord>> turnHistory = new ConcurrentHashMap<>();
        private boolean flaggedForDeepAnalysis = false;
        private final Map<World.Environment, Integer> dimensionalBlockCounts = new ConcurrentHashMap<>();
        private final Map<Location, Long> digStartTimes = new ConcurrentHashMap<>();
        private final List<Long> toolSwitchTimes = new CopyOnWriteArrayList<>();
        /**
         * Kept so each append can read max-history-size.
         */
        private final FileConfiguration config;

        public PlayerData(UUID playerId, FileConfiguration config) {
            this.playerId = playerId;
            this.config = config;
            // Every environment gets its lists up front, so the add methods call get(env)
            // directly.
            for (World.Environment env : World.Environment.values()) {
                effortHistory.put(env, new CopyOnWriteArrayList<>());
                btsHistory.put(env, new CopyOnWriteArrayList<>());
                turnHistory.put(env, new CopyOnWriteArrayList<>());
            }
        }

        public void addDigRecord(Location location, Material material, int value, boolean isMineral, long timestamp) {
            try {
                digHistory.add(new DigRecord(location, material, value, isMineral, timestamp));
                // Appends first, then trims one entry from the front, keeping the newest
                // max-history-size records (200 by default).
                if (digHistory.size() > config.getInt("max-history-size", 200)) {
                    digHistory.remove(0);
                }
            } catch (Exception e) {
            }
        }

        public void incrementDimensionalBlockCount(World.Environment env) {
            try {
                // merge adds 1 atomically and starts an unseen dimension at 1.
                dimensionalBlockCounts.merge(env, 1, Integer::sum);
            } catch (Exception e) {
            }
        }

        public void resetDimensionalBlockCount(World.Environment env) {
            try {
                dimensionalBlockCounts.put(env, 0);
            } catch (Exception e) {
            }
        }

        public int getDimensionalBlockCount(World.Environment env) {
            try {
                return dimensionalBlockCounts.getOrDefault(env, 0);
            } catch (Exception e) {
                return 0;
            }
        }

        public void updateEffort(World.Environment env, int count) {
            try {
                effortCount.merge(env, count, Integer::sum);
                // Effort is kept twice: as a running total per dimension and as a timestamp per
                // update. calculateFVD uses the number of timestamps, which expire with the
                // window.
                effortHistory.get(env).add(System.currentTimeMillis());
                List<Long> history = effortHistory.get(env);
                if (history.size() > config.getInt("max-history-size", 200)) {
                    history.remove(0);
                }
            } catch (Exception e) {
            }
        }

        public int getEffort(World.Environment env) {
            try {
                return effortCount.getOrDefault(env, 0);
            } catch (Exception e) {
                return 0;
            }
        }

        public List<Long> getDimensionalEffortHistory(World.Environment env) {
            try {
                return effortHistory.getOrDefault(env, Collections.emptyList());
            } catch (Exception e) {
                return Collections.emptyList();
            }
        }

        public void addBTS(World.Environment env, double bts, long timestamp) {
            try {
                btsHistory.get(env).add(new BTSRecord(bts, timestamp));
                List<BTSRecord> history = btsHistory.get(env);
                if (history.size() > config.getInt("max-history-size", 200)) {
                    history.remove(0);
                }
            } catch (Exception e) {
            }
        }

        public List<BTSRecord> getDimensionalBtsHistory(World.Environment env) {
            try {
                return btsHistory.getOrDefault(env, Collections.emptyList());
            } catch (Exception e) {
                return Collections.emptyList();
            }
        }

        public void addTurnRecord(World.Environment env, float yaw, float pitch, Vector position, long timestamp) {
            try {
                turnHistory.get(env).add(new TurnRecord(yaw, pitch, position, timestamp));
                List<TurnRecord> history = turnHistory.get(env);
                if (history.size() > config.getInt("max-history-size", 200)) {
                    history.remove(0);
                }
            } catch (Exception e) {
            }
        }

        public List<TurnRecord> getDimensionalTurnHistory(World.Environment env) {
            try {
                return turnHistory.getOrDefault(env, Collections.emptyList());
            } catch (Exception e) {
                return Collections.emptyList();
            }
        }

        public void setDigStartTime(Location location, long time) {
            try {
                // The key is cloned so later changes to the caller's Location cannot alter it.
                // Lookups rely on Location equality between the block locations passed in by
                // onPlayerInteract and onBlockBreak.
                digStartTimes.put(location.clone(), time);
            } catch (Exception e) {
            }
        }

        public Long getDigStartTime(Location location) {
            try {
                return digStartTimes.get(location);
            } catch (Exception e) {
                return null;
            }
        }

        public void removeDigStartTime(Location location) {
            try {
                digStartTimes.remove(location);
            } catch (Exception e) {
            }
        }

        public void cleanupOldDigStartTimes(long expiryTime) {
            try {
                // Removes entries started before expiryTime and skips null values.
                digStartTimes.entrySet().removeIf(entry -> entry.getValue() != null && entry.getValue() < expiryTime);
            } catch (Exception e) {
            }
        }

        public void cleanupOldRecords(long expiryTime) {
            try {
                // Tool switch times are pruned with the same cut-off as the histories: the
                // analysis window, not the shorter auto-tool window.
                digHistory.removeIf(record -> record.timestamp < expiryTime);
                for (List<Long> history : effortHistory.values()) {
                    history.removeIf(ts -> ts < expiryTime);
                }
                for (List<BTSRecord> history : btsHistory.values()) {
                    history.removeIf(record -> record.timestamp < expiryTime);
                }
                for (List<TurnRecord> history : turnHistory.values()) {
                    history.removeIf(record -> record.timestamp < expiryTime);
                }
                toolSwitchTimes.removeIf(time -> time < expiryTime);
            } catch (Exception e) {
            }
        }

        public List<DigRecord> getDigHistory() {
            try {
                // Returns the live list, so callers see later appends. Iterating a copy-on-write
                // list walks a snapshot.
                return digHistory;
            } catch (Exception e) {
                return Collections.emptyList();
            }
        }

        public boolean isFlaggedForDeepAnalysis() {
            try {
                return flaggedForDeepAnalysis;
            } catch (Exception e) {
                return false;
            }
        }

        public void setFlaggedForDeepAnalysis(boolean flaggedForDeepAnalysis) {
            try {
                this.flaggedForDeepAnalysis = flaggedForDeepAnalysis;
            } catch (Exception e) {
            }
        }

        public void addToolSwitchTime(long time) {
            try {
                toolSwitchTimes.add(time);
                if (toolSwitchTimes.size() > config.getInt("max-history-size", 200)) {
                    toolSwitchTimes.remove(0);
                }
            } catch (Exception e) {
            }
        }

        public List<Long> getToolSwitchTimes() {
            // Returns a copy, unlike getDigHistory.
            return new ArrayList<>(toolSwitchTimes);
        }

        public static class DigRecord {
            private final Location location;
            private final Material material;
            private final int value;
            private final long timestamp;
            private final boolean isMineral;

            public DigRecord(Location location, Material material, int value, boolean isMineral, long timestamp) {
                // The location is cloned on the way in and again on the way out, so no caller can
                // move a stored dig. A null location becomes a world-less origin.
                this.location = location != null ? location.clone() : new Location(null, 0, 0, 0);
                this.material = material;
                this.value = value;
                this.timestamp = timestamp;
                this.isMineral = isMineral;
            }

            public Location getLocation() {
                try {
                    return location != null ? location.clone() : new Location(null, 0, 0, 0);
                } catch (Exception e) {
                    return new Location(null, 0, 0, 0);
                }
            }

            public Material getMaterial() {
                return material;
            }

            public int getValue() {
                return value;
            }

            public long getTimestamp() {
                return timestamp;
            }

            public boolean isMineral() {
                return isMineral;
            }
        }

        public static class TurnRecord {
            private final float yaw;
            private final float pitch;
            private final Vector position;
            private final long timestamp;

            public TurnRecord(float yaw, float pitch, Vector position, long timestamp) {
                this.yaw = yaw;
                this.pitch = pitch;
                // The position is cloned on the way in and on the way out, so the stored samples
                // never change. calculate_turn_anomaly measures movement between these vectors.
                this.position = position != null ? position.clone() : new Vector(0, 0, 0);
                this.timestamp = timestamp;
            }

            public float getYaw() {
                return yaw;
            }

            public float getPitch() {
                return pitch;
            }

            public Vector getPosition() {
                try {
                    return position != null ? position.clone() : new Vector(0, 0, 0);
                } catch (Exception e) {
                    return new Vector(0, 0, 0);
                }
            }

            public long getTimestamp() {
                return timestamp;
            }
        }

        public static class BTSRecord {
            private final double bts;
            private final long timestamp;

            public BTSRecord(double bts, long timestamp) {
                this.bts = bts;
                this.timestamp = timestamp;
            }

            public double getBts() {
                return bts;
            }

            public long getTimestamp() {
                return timestamp;
            }
        }
    }

    /**
     * Bundles one dimension's scores. Only qss decides which dimension is worst; the other values
     * pass through to handleResponse for its log line and its auto-tool check.
     */
    private static class DimensionAnalysisResult {
        private final World.Environment environment;
        private final double qss;
        private final double fvd;
        private final double tas;
        private final double h_norm;
        private final double ta;
        private final double bts;
        private final double spc;
        private final double autoToolScore;

        public DimensionAnalysisResult(World.Environment environment, double qss, double fvd, double tas, double h_norm, double ta, double bts, double spc, double autoToolScore) {
            this.environment = environment;
            this.qss = qss;
            this.fvd = fvd;
            this.tas = tas;
            this.h_norm = h_norm;
            this.ta = ta;
            this.bts = bts;
            this.spc = spc;
            this.autoToolScore = autoToolScore;
        }

        public World.Environment getEnvironment() {
            return environment;
        }

        public double getQss() {
            return qss;
        }

        public double getFvd() {
            return fvd;
        }

        public double getTas() {
            return tas;
        }

        public double getH_norm() {
            return h_norm;
        }

        public double getTa() {
            return ta;
        }

        public double getBts() {
            return bts;
        }

        public double getSpc() {
            return spc;
        }

        public double getAutoToolScore() {
            return autoToolScore;
        }
    }

    /**
     * Its fields are read directly by the command and cleanup code. level is the final VL, and qss
     * is that VL divided by 100.
     */
    private static class ViolationRecord {
        long timestamp;
        int level;
        double qss;

        public ViolationRecord(long timestamp, int level, double qss) {
            this.timestamp = timestamp;
            this.level = level;
            this.qss = qss;
        }
    }

    /**
     * Point octree used to estimate how widely the dig locations are spread. A leaf holds up to
     * capacity points, while a node at maxDepth keeps every point it receives.
     */
    static class Octree {
        private final BoundingBox bounds;
        private final int capacity;
        private final int maxDepth;
        private final List<Location> points;
        private final Octree[] children;
        private boolean divided;
        private int depth;

        public Octree(BoundingBox bounds, int capacity, int maxDepth) {
            this(bounds, capacity, maxDepth, 0);
        }

        private Octree(BoundingBox bounds, int capacity, int maxDepth, int depth) {
            this.bounds = bounds;
            this.capacity = capacity;
            this.maxDepth = maxDepth;
            this.depth = depth;
            this.points = new ArrayList<>();
            this.children = new Octree[8];
            this.divided = false;
        }

        boolean insert(Location point) {
            // A point outside this node's box is refused, and the parent tries the next child. At
            // the root, such a point is simply not stored.
            if (point == null || !bounds.contains(point)) {
                return false;
            }
            // A leaf accepts a point while it is below capacity and below maxDepth. With capacity
            // 10, the 11th point triggers subdivide, which moves the ten stored points into
            // children before the new point follows.
            if (!divided && points.size() < capacity && depth < maxDepth) {
                points.add(point);
                return true;
            }
            if (!divided && depth < maxDepth) {
                subdivide();
            }
            if (divided) {
                for (Octree child : children) {
                    if (child != null && child.insert(point)) {
                        return true;
                    }
                }
            }
            // The point stays here when the node is at maxDepth or no child accepts it, so a
            // deepest leaf can exceed capacity.
            points.add(point);
            return true;
        }

        private void subdivide() {
            try {
                double midX = (bounds.getMinX() + bounds.getMaxX()) / 2;
                double midY = (bounds.getMinY() + bounds.getMaxY()) / 2;
                double midZ = (bounds.getMinZ() + bounds.getMaxZ()) / 2;
                // Children split each axis at its midpoint. Index bit 0 selects the upper X half,
                // bit 1 the upper Y half and bit 2 the upper Z half. Because contains is
                // inclusive, a point exactly on a midpoint goes to the lowest-indexed child that
                // holds it.
                int nextDepth = depth + 1;
                children[0] = new Octree(new BoundingBox(bounds.getMinX(), midX, bounds.getMinY(), midY, bounds.getMinZ(), midZ), capacity, maxDepth, nextDepth);
                children[1] = new Octree(new BoundingBox(midX, bounds.getMaxX(), bounds.getMinY(), midY, bounds.getMinZ(), midZ), capacity, maxDepth, nextDepth);
                children[2] = new Octree(new BoundingBox(bounds.getMinX(), midX, midY, bounds.getMaxY(), bounds.getMinZ(), midZ), capacity, maxDepth, nextDepth);
                children[3] = new Octree(new BoundingBox(midX, bounds.getMaxX(), midY, bounds.getMaxY(), bounds.getMinZ(), midZ), capacity, maxDepth, nextDepth);
                children[4] = new Octree(new BoundingBox(bounds.getMinX(), midX, bounds.getMinY(), midY, midZ, bounds.getMaxZ()), capacity, maxDepth, nextDepth);
                children[5] = new Octree(new BoundingBox(midX, bounds.getMaxX(), bounds.getMinY(), midY, midZ, bounds.getMaxZ()), capacity, maxDepth, nextDepth);
                children[6] = new Octree(new BoundingBox(bounds.getMinX(), midX, midY, bounds.getMaxY(), midZ, bounds.getMaxZ()), capacity, maxDepth, nextDepth);
                children[7] = new Octree(new BoundingBox(midX, bounds.getMaxX(), midY, bounds.getMaxY(), midZ, bounds.getMaxZ()), capacity, maxDepth, nextDepth);
                divided = true;
                List<Location> tempPoints = new ArrayList<>(points);
                points.clear();
                for (Location p : tempPoints) {
                    boolean inserted = false;
                    for (Octree child : children) {
                        if (child != null && child.insert(p)) {
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) {
                        points.add(p);
                    }
                }
            } catch (Exception e) {
                divided = false;
            }
        }

        int calculateApproximateArea() {
            try {
                if (!divided) {
                    // A leaf's area is the X–Z rectangle its points span in whole blocks, edges
                    // inclusive: points at X 3 and 7 and Z 10 and 12 give 5 × 3 = 15. One point
                    // counts as 1, and an empty leaf as 0.
                    if (points.isEmpty()) return 0;
                    if (points.size() < 2) return 1;
                    IntSummaryStatistics xStats = points.stream().mapToInt(p -> p.getBlockX()).summaryStatistics();
                    IntSummaryStatistics zStats = points.stream().mapToInt(p -> p.getBlockZ()).summaryStatistics();
                    int width = xStats.getMax() - xStats.getMin() + 1;
                    int depth = zStats.getMax() - zStats.getMin() + 1;
                    return Math.max(1, width * depth);
                } else {
                    // Once the tree has subdivided, the area is the sum of the children's areas,
                    // as getPointCount sums their counts.
                    int area = 0;
                    for (Octree child : children) {
                        if (child != null) {
                            area += child.calculateApproximateArea();
                        }
                    }
                    return area;
                }
            } catch (Exception e) {
                return 1;
            }
        }

        int getPointCount() {
            try {
                if (!divided) {
                    return points.size();
                } else {
                    // Counts the points held at this level as well as those in the children.
                    int count = points.size();
                    for (Octree child : children) {
                        if (child != null) {
                            count += child.getPointCount();
                        }
                    }
                    return count;
                }
            } catch (Exception e) {
                return 0;
            }
        }
    }

    static class BoundingBox {
        private final double minX;
        private final double maxX;
        private final double minY;
        private final double maxY;
        private final double minZ;
        private final double maxZ;

        public BoundingBox(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            this.minZ = minZ;
            this.maxZ = maxZ;
        }

        public boolean contains(Location point) {
            // All six faces are inclusive, so a point on a face is inside.
            if (point == null) return false;
            try {
                return point.getX() >= minX && point.getX() <= maxX &&
                        point.getY() >= minY && point.getY() <= maxY &&
                        point.getZ() >= minZ && point.getZ() <= maxZ;
            } catch (Exception e) {
                return false;
            }
        }

        public boolean overlaps(BoundingBox other) {
            if (other == null) return false;
            try {
                // Boxes that only touch on a face count as overlapping.
                return !(minX > other.maxX || maxX < other.minX ||
                        minY > other.maxY || maxY < other.minY ||
                        minZ > other.maxZ || maxZ < other.minZ);
            } catch (Exception e) {
                return false;
            }
        }

        public double getMinX() {
            return minX;
        }

        public double getMaxX() {
            return maxX;
        }

        public double getMinY() {
            return minY;
        }

        public double getMaxY() {
            return maxY;
        }

        public double getMinZ() {
            return minZ;
        }

        public double getMaxZ() {
            return maxZ;
        }

        public int getArea() {
            try {
                // The X–Z footprint, rounded up to whole blocks and at least 1; Y is ignored.
                int width = (int) Math.ceil(maxX - minX);
                int depth = (int) Math.ceil(maxZ - minZ);
                return Math.max(1, width * depth);
            } catch (Exception e) {
                return 1;
            }
        }
    }
}
