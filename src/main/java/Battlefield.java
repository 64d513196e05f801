/*
 * Runs one round of play on a bordered field: eight reusable unit slots are spawned on a wave
 * timetable, the player picks and activates waiting units, head-to-head contact between units ends
 * the round, and the field, trails, markers and score bar are drawn each frame. reset(true) builds
 * the stage data in dependency order: lane points from the stage sheet, then the special-unit
 * routes that copy them, then the level's wave table, difficulty and the first spawn delay. Each
 * running frame update() calls spawnUnit, moves the selection, animates the popup text, calls
 * checkCollisions and updates every unit. After the first crash, lives counts frames down to zero,
 * and finishRound then folds the score into the per-level figures held in GameCanvas. render() and
 * drawWaveInfo read the same unit array and flags to draw the field and the end-of-round panel.
 */
import javax.microedition.lcdui.Graphics;

final class Battlefield {

    /**
     * Frame state for update(): 0 after reset, moved to 1 by the first update call, which does
     * nothing else that frame; 1 runs the round.
     */
    private byte state;
    /**
     * Slot of the unit under player control, or -1 when none is chosen; update keeps this unit in
     * state 4 and returns units it leaves to state 3.
     */
    int selected;

    /**
     * Set when input bit 1 clears the selection; while it holds with selected at -1, update waits
     * for a slot key instead of activating the first waiting unit, and drawLabels shows slot
     * digits.
     */
    boolean deployPending;
    /**
     * Launch count raised by launchUnit; spawnUnit launches nothing while it is 8 or more.
     */
    byte unitCount;
    /**
     * Holds either 75 or 150 percent of layout[8]; reset sets the first and input bit 1024 swaps
     * them. applyDifficulty divides difficulty by it, so the larger value halves later spawn
     * delays.
     */
    private int scale;
    /**
     * Equals scale while direction is 1 and a tenth of scale while direction is -1, recomputed on
     * every running frame: scale 75 gives 7.
     */
    public int displayScale;

    /**
     * Text id drawn near the top of the field by render, or -1; update loads it from pendingIcon
     * when the previous popup has slid out.
     */
    private int popupId;
    /**
     * Text id waiting for the popup, -1 when none; a queued id also cuts short the hold of the one
     * now showing.
     */
    public int pendingIcon;
    /**
     * Frames the popup rests at layout[63] before leaving: 30 when nothing is queued, 0 when
     * another id waits.
     */
    private int flashTimer;
    /**
     * Vertical offset added to the popup's y in render, animated by update from twice layout[63]
     * down to 0.
     */
    private int popupOffset;
    /**
     * Eight slots reused in place: spawnUnit fills the first with state 0, and launchUnit copies
     * the slot index into the unit's ownerId.
     */
    private Snake[] units;
    /**
     * Highest unitCount reached this round; finishRound keeps the maximum of this across rounds
     * for the level.
     */
    int peakUnits;
    /**
     * Crashes this round per unit type index 0 to 10, counted once per unit in checkCollisions and
     * added to GameCanvas.killTotals at round end.
     */
    int[] killCounts;
    /**
     * Round score, drawn in the stat bar and compared with the level best in finishRound; while it
     * is below 20 the pointer is drawn over lanes 0 and 1 and updated each frame.
     */
    int score;
    /**
     * Per-lane points from the stage sheet, nine ints each: [0,1] the last point of special
     * routes, [2,3] and [4,5] two lane points, [6] twice their squared distance, [7,8] a point
     * beyond [2,3] (lanes 0 and 1 only, otherwise -1).
     */
    int[][] lanePoints;
    /**
     * Special-unit routes indexed [side][variant][axis][point]: side 0 to 3 is the edge the unit
     * starts on, axis 0 is x and 1 is y, and the six points are four layout-based waypoints
     * followed by a lane's [7,8] and [0,1] points.
     */
    private int[][][][] paths;
    /**
     * Lane mask bit a special unit receives for each route: 1 where the route ends on lane 0's
     * points, 2 where it ends on lane 1's.
     */
    private int[][] pathTypes;
    /**
     * 30 during play; after the first crash update lowers it by one per frame while units keep
     * updating, and 0 switches update and render to the end-of-round display.
     */
    int lives;
    /**
     * End-of-round frames, counted down from 60 once lives is 0; without a new best, the result
     * panel and menu focus wait until it reaches 0.
     */
    private int hitDelay;
    /**
     * Counts down from 64000 once per checkCollisions call and wraps back to 64000 at 0; its
     * parity drives the near-miss blink.
     */
    private int frameCounter;
    /**
     * Set by the first crash; stops spawning and all selection input for the rest of the round.
     */
    private boolean gameOver;
    /**
     * Raised together with gameOver and cleared by finishRound, so a round's results are recorded
     * once.
     */
    private boolean roundOver;
    /**
     * Set whenever a type 10 unit is launched; on level 3 it stops the special timer from forcing
     * further spawns.
     */
    boolean sent;
    /**
     * Frames before a confirm is accepted again; a value of exactly 4 means a confirm was taken on
     * this frame.
     */
    private int cooldown;
    /**
     * Motion values driven by input bit 4096: speed comes from sheet 39, offset rises toward speed
     * as accel grows while direction is 1, and direction -1 marks the reverse phase.
     */
    int speed;
    int offset;
    int direction;
    int accel;
    /**
     * Frames during which direction is forced to -1; input bit 4096 sets it to 30.
     */
    private int pauseTimer;
    /**
     * Ticks left before spawnUnit launches again, drawn from the current wave's scaled delay
     * range.
     */
    int spawnBudget;
    /**
     * Index into the wave tables, raised on each normal spawn until it equals waveCount; from then
     * on the last wave's entry repeats.
     */
    int wave;
    /**
     * Level 3 only: number of ticks after specialStartTick at which a special spawn is forced, 15
     * to 30 at round start and 461 to 1230 after each special.
     */
    private int nextSpecialAt;
    private int specialStartTick;
    /**
     * Count of spawnUnit calls this round, one per running frame before the first crash.
     */
    int tick;
    /**
     * Index of the last filled wave entry; -1 before the first addWave and at most 499 given the
     * table size.
     */
    int waveCount;
    /**
     * Delay range per wave, row 0 the minimum and row 1 the maximum, before difficulty scaling and
     * the division by 65.
     */
    private int[][] waveCounts;
    /**
     * Percentage applied to wave delays, set per level by applyDifficulty and then divided by the
     * current scale.
     */
    private int difficulty;
    /**
     * Per-wave weights of the four spawn type indexes, each naming a unit type through
     * spawnSprites.
     */
    private int[][] waveWeights;
    /**
     * Per-wave weights of the four spawn positions, which choose the column of spawnLanes for the
     * drawn type.
     */
    private int[][] waveTypeWeights;
    /**
     * Unit type launched for each of the four type indexes, set per level by loadLevel (values 1
     * to 9).
     */
    private int[] spawnSprites;
    /**
     * Spawn position codes 0 to 15 per type index and position; in every level each of the 16
     * codes appears exactly once across the table.
     */
    private int[][] spawnLanes;
    /**
     * Set by loadLevel for levels 0 and 2 and cleared by reset.
     */
    boolean bonusActive;
    /**
     * Number of times spawnUnit multiplies a new delay by decayPercent; reset sets it to 0.
     */
    int scaleSteps;
    /**
     * Per-step percentage for that shrink, chosen per level by applyDifficulty.
     */
    private int decayPercent;
    int maxStage;
    int limit;
    /**
     * Element 0 holds the type and position drawn by the previous spawn; spawnUnit redraws to
     * avoid repeating that pair, and reset starts both elements at -1.
     */
    private int[] lastTypeIdx;
    private int[] lastLaneIdx;
    /**
     * Stage figure drawn beside the score while lives is nonzero; reset sets it to 0.
     */
    int currentStage;
    /**
     * Stage figure drawn beside the best score at round end, derived in finishRound from the
     * digits of a new best score.
     */
    private int bestStage;

    /**
     * Allocates every table at its fixed size, then calls reset(false), which clears state but
     * builds no stage geometry, routes or waves; those come from a later reset(true).
     */
    Battlefield() {
        units = new Snake[8];
        for (int u = 0; u < 8; u++) {
            units[u] = new Snake();
        }
        lanePoints = new int[4][];
        for (int ln = 0; ln < 4; ln++) {
            lanePoints[ln] = new int[9];
        }
        killCounts = new int[11];
        paths = new int[4][][][];
        for (int ln = 0; ln < 4; ln++) {
            paths[ln] = new int[2][][];
            for (int v = 0; v < 2; v++) {
                paths[ln][v] = new int[2][];
                for (int axis = 0; axis < 2; axis++) {
                    paths[ln][v][axis] = new int[6];
                    for (int pt = 0; pt < 6; pt++) {
                        paths[ln][v][axis][pt] = 0;
                    }
                }
            }
        }
        pathTypes = new int[4][];
        for (int ln = 0; ln < 4; ln++) {
            pathTypes[ln] = new int[2];
            for (int v = 0; v < 2; v++) {
                pathTypes[ln][v] = 0;
            }
        }
        // Each wave table holds 500 entries, which bounds waveCount at 499.
        waveCounts = new int[2][];
        for (int b = 1; b >= 0; b--) {
            waveCounts[b] = new int[500];
        }
        waveWeights = new int[4][];
        waveTypeWeights = new int[4][];
        spawnSprites = new int[4];
        spawnLanes = new int[4][];
        for (int t = 3; t >= 0; t--) {
            waveWeights[t] = new int[500];
            waveTypeWeights[t] = new int[500];
            spawnLanes[t] = new int[4];
        }
        lastTypeIdx = new int[2];
        lastLaneIdx = new int[2];
        // These three are assigned only here, so reset keeps their values; decayPercent is
        // overwritten by applyDifficulty for levels 0 to 3.
        decayPercent = 97;
        maxStage = 10;
        limit = 100;
        reset(false);
    }

    /**
     * Returns the round to its start. With loadStage false it only clears counters, flags and
     * tables; with true it also fills lane points, builds routes, loads the level's waves and
     * draws the first spawn delay. buildPaths copies lane points and the first delay needs both
     * waves and difficulty, so this order must be kept.
     */
    final void reset(boolean loadStage) {
        pendingIcon = -1;
        popupId = -1;
        flashTimer = 0;
        popupOffset = 0;
        speed = 0;
        offset = 0;
        direction = 1;
        accel = 0;
        pauseTimer = 0;
        state = 0;
        for (int u = 0; u < 8; u++) {
            units[u].reset();
        }
        peakUnits = 0;
        for (int k = 0; k < 11; k++) {
            killCounts[k] = 0;
        }
        selected = 0;
        deployPending = false;
        unitCount = 0;
        // Both scales start at the 75 percent value, so the first applyDifficulty divides by the
        // same value it multiplies by and leaves difficulty unchanged.
        displayScale = 75 * GameCanvas.layout[8] / 100;
        scale = 75 * GameCanvas.layout[8] / 100;
        score = 0;
        // frameCounter, lives and hitDelay restart at 64000, 30 and 60, the start values of the
        // blink counter and the two end-of-round countdowns.
        frameCounter = 64000;
        lives = 30;
        hitDelay = 60;
        gameOver = false;
        roundOver = false;
        GameCanvas.pressCount = 0;
        sent = false;
        cooldown = 0;
        for (int ln = 0; ln < 4; ln++) {
            for (int pt = 0; pt < 9; pt++) {
                lanePoints[ln][pt] = 0;
            }
        }
        spawnBudget = 0;
        wave = 0;
        tick = 0;
        specialStartTick = tick;
        nextSpecialAt = 0;
        waveCount = 0;
        difficulty = 100;
        for (int b = 1; b >= 0; b--) {
            for (int w = 499; w >= 0; w--) {
                waveCounts[b][w] = 0;
            }
        }
        for (int t = 3; t >= 0; t--) {
            spawnSprites[t] = 0;
            for (int w = 499; w >= 0; w--) {
                waveWeights[t][w] = 0;
                waveTypeWeights[t][w] = 0;
            }
            for (int s = 3; s >= 0; s--) {
                spawnLanes[t][s] = 0;
            }
        }
        for (int b = 1; b >= 0; b--) {
            lastTypeIdx[b] = -1;
            lastLaneIdx[b] = -1;
        }
        bonusActive = false;
        scaleSteps = 0;
        if (loadStage) {
            Battlefield bf = this;
            // Lane points are filled only when the sheet for stageIndex is loaded; otherwise they
            // keep the zeros written above.
            if (GameCanvas.sheets != null && GameCanvas.sheets[GameCanvas.stageIndex] != null) {
                int s = GameCanvas.stageIndex;
                // The pointer is placed at the inner field centre on the stage sheet with the left
                // icon angle.
                GameCanvas.pointer.sheetIndex = s;
                GameCanvas.pointer.angle = GameCanvas.iconLeft;
                GameCanvas.pointer.setPos(GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10 >> 1), GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10 >> 1));
                // Every lane point is the inner field centre minus a frame size of the stage
                // sheet, taken from frames laneAngles[ln]+1 to +3; lanes 0 and 1 take [0,1] from
                // frame +3, lanes 2 and 3 from frame +1, the same frame as [2,3].
                for (int ln = 0; ln < 4; ln++) {
                    if (ln < 2) {
                        bf.lanePoints[ln][0] = GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10 >> 1) - GameCanvas.sheets[s].frameWidth(GameCanvas.laneAngles[ln] + 3);
                        bf.lanePoints[ln][1] = GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10 >> 1) - GameCanvas.sheets[s].frameHeight(GameCanvas.laneAngles[ln] + 3);
                    } else {
                        bf.lanePoints[ln][0] = GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10 >> 1) - GameCanvas.sheets[s].frameWidth(GameCanvas.laneAngles[ln] + 1);
                        bf.lanePoints[ln][1] = GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10 >> 1) - GameCanvas.sheets[s].frameHeight(GameCanvas.laneAngles[ln] + 1);
                    }
                    bf.lanePoints[ln][2] = GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10 >> 1) - GameCanvas.sheets[s].frameWidth(GameCanvas.laneAngles[ln] + 1);
                    bf.lanePoints[ln][3] = GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10 >> 1) - GameCanvas.sheets[s].frameHeight(GameCanvas.laneAngles[ln] + 1);
                    bf.lanePoints[ln][4] = GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10 >> 1) - GameCanvas.sheets[s].frameWidth(GameCanvas.laneAngles[ln] + 2);
                    bf.lanePoints[ln][5] = GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10 >> 1) - GameCanvas.sheets[s].frameHeight(GameCanvas.laneAngles[ln] + 2);
                    // Shift binds looser than addition, so this is the squared length of the span
                    // from [2,3] to [4,5], doubled: a span of (10, 0) gives 200.
                    bf.lanePoints[ln][6] = (bf.lanePoints[ln][2] - bf.lanePoints[ln][4]) * (bf.lanePoints[ln][2] - bf.lanePoints[ln][4]) + (bf.lanePoints[ln][3] - bf.lanePoints[ln][5]) * (bf.lanePoints[ln][3] - bf.lanePoints[ln][5]) << 1;
                    // The extension lies beyond [2,3] on the line from [4,5], twice the span
                    // further out: [2,3] at (100, 50) and [4,5] at (90, 50) give (120, 50).
                    // buildPaths reads this point only for lanes 0 and 1.
                    if (ln < 2) {
                        bf.lanePoints[ln][7] = bf.lanePoints[ln][2] + 2 * (bf.lanePoints[ln][2] - bf.lanePoints[ln][4]);
                        bf.lanePoints[ln][8] = bf.lanePoints[ln][3] + 2 * (bf.lanePoints[ln][3] - bf.lanePoints[ln][5]);
                    } else {
                        bf.lanePoints[ln][7] = -1;
                        bf.lanePoints[ln][8] = -1;
                    }
                }
            }
            // Routes copy lanePoints values, so they are built only after the loop above.
            buildPaths();
            // speed is taken from the height of frame 1 of sheet 39; offset and direction restart
            // in the forward phase.
            speed = GameCanvas.sheets[39].heights[1];
            offset = 0;
            direction = 1;
            loadLevel();
            applyDifficulty();
            // The first delay scales min and max by difficulty percent, divides each by 65 and
            // draws inclusively between them. Level 3 wave 0 (2200 to 2700 at difficulty 140)
            // gives 47 to 58 ticks. Levels 0 to 2 open with a 0 to 0 wave, so their first unit
            // launches on the first spawnUnit call.
            if (waveCounts[1][wave] > waveCounts[0][wave]) {
                spawnBudget = waveCounts[0][wave] * difficulty / 100 / 65 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % (waveCounts[1][wave] * difficulty / 100 / 65 - waveCounts[0][wave] * difficulty / 100 / 65 + 1);
            } else {
                spawnBudget = waveCounts[1][wave] * difficulty / 100 / 65;
            }
            // Level 3 also starts the special timer, due 15 to 30 ticks after the round begins.
            if (GameCanvas.level == 3) {
                specialStartTick = tick;
                nextSpecialAt = 15 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 16;
            }
        }
        // lastSelection, currentStage and bestStage are cleared whether or not stage data was
        // loaded.
        GameCanvas.lastSelection = -1;
        currentStage = 0;
        bestStage = 0;
    }

    /**
     * Picks decayPercent and a base difficulty for the level, then multiplies by the 75 percent
     * scale and divides by the current scale. With layout[8] 100 and scale at 150, level 0 gives
     * 160 * 75 / 150 = 80, halving the delays drawn afterwards. Levels outside 0 to 3 keep the
     * previous values before that rescale.
     */
    private void applyDifficulty() {
        switch (GameCanvas.level) {
            case 0:
                decayPercent = 97;
                difficulty = 160;
                break;
            case 1:
                decayPercent = 94;
                difficulty = 100;
                break;
            case 2:
                decayPercent = 98;
                difficulty = 140;
                break;
            case 3:
                decayPercent = 98;
                difficulty = 140;
                break;
            default:
                break;
        }
        difficulty = difficulty * (75 * GameCanvas.layout[8] / 100) / scale;
    }

    /**
     * Fills the wave table and the type and position tables for GameCanvas.level. Each list starts
     * from waveCount -1 so the first addWave lands at index 0, and duplicateWave or repeatWave
     * append copies of the last entry. The spawnSprites and spawnLanes blocks then give each of
     * the four type indexes its unit type and its four spawn position codes.
     */
    private void loadLevel() {
        switch (GameCanvas.level) {
            case 0:
                bonusActive = true;
                Battlefield bf = this;
                waveCount = -1;
                // Level 0 has three waves: an immediate first wave weighted only to type index 2,
                // then two waves of 3000 with type weights 80, 60, 100, 120; waveCount ends at 2,
                // and the last wave repeats from then on.
                bf.addWave(0, 0, 0, 0, 100, 0, 100, 100, 100, 100);
                bf.addWave(3000, 3000, 80, 60, 100, 120, 100, 100, 100, 100);
                bf.duplicateWave();
                spawnSprites[0] = 4;
                spawnLanes[0][0] = 0;
                spawnLanes[0][1] = 3;
                spawnLanes[0][2] = 6;
                spawnLanes[0][3] = 8;
                spawnSprites[1] = 9;
                spawnLanes[1][0] = 1;
                spawnLanes[1][1] = 5;
                spawnLanes[1][2] = 10;
                spawnLanes[1][3] = 14;
                spawnSprites[2] = 6;
                spawnLanes[2][0] = 2;
                spawnLanes[2][1] = 11;
                spawnLanes[2][2] = 9;
                spawnLanes[2][3] = 13;
                spawnSprites[3] = 2;
                spawnLanes[3][0] = 4;
                spawnLanes[3][1] = 7;
                spawnLanes[3][2] = 15;
                spawnLanes[3][3] = 12;
                break;
            case 1:
                bf = this;
                waveCount = -1;
                // Level 1 keeps position weights 100, 100, 70, 50 until its later waves, so
                // position 3 is drawn least often there; longer waves of 9000 or 12000 sit between
                // runs of shorter ones.
                bf.addWave(0, 0, 0, 0, 100, 0, 100, 100, 70, 50);
                bf.addWave(6000, 8000, 0, 0, 100, 0, 100, 100, 70, 50);
                bf.addWave(6000, 7000, 0, 0, 100, 0, 100, 100, 70, 50);
                bf.addWave(6000, 6000, 0, 0, 100, 0, 100, 100, 70, 50);
                bf.duplicateWave();
                // This 9000 wave carries type weight only on index 0 and the 12000 wave further
                // down only on index 1, each followed by waves that mix it with type 2.
                bf.addWave(9000, 9000, 100, 0, 0, 0, 100, 100, 70, 50);
                bf.addWave(5000, 7000, 100, 0, 100, 0, 100, 100, 70, 50);
                bf.repeatWave(2);
                bf.addWave(12000, 12000, 0, 100, 0, 0, 100, 100, 70, 50);
                bf.addWave(4000, 6000, 0, 70, 100, 0, 100, 100, 70, 50);
                bf.repeatWave(4);
                bf.addWave(4000, 6000, 80, 50, 100, 0, 100, 100, 70, 50);
                bf.duplicateWave();
                bf.addWave(12000, 12000, 80, 50, 100, 130, 100, 100, 100, 100);
                bf.addWave(3000, 5000, 80, 50, 100, 130, 100, 100, 100, 100);
                bf.repeatWave(9);
                bf.addWave(12000, 12000, 80, 50, 100, 130, 100, 100, 100, 100);
                bf.addWave(3000, 4000, 80, 50, 100, 130, 100, 100, 100, 100);
                bf.repeatWave(13);
                bf.addWave(12000, 12000, 80, 50, 100, 130, 100, 100, 100, 100);
                bf.addWave(3000, 3000, 80, 50, 100, 130, 100, 100, 100, 100);
                bf.repeatWave(2);
                spawnSprites[0] = 5;
                spawnLanes[0][0] = 1;
                spawnLanes[0][1] = 6;
                spawnLanes[0][2] = 10;
                spawnLanes[0][3] = 14;
                spawnSprites[1] = 8;
                spawnLanes[1][0] = 2;
                spawnLanes[1][1] = 5;
                spawnLanes[1][2] = 9;
                spawnLanes[1][3] = 13;
                spawnSprites[2] = 1;
                spawnLanes[2][0] = 0;
                spawnLanes[2][1] = 3;
                spawnLanes[2][2] = 11;
                spawnLanes[2][3] = 8;
                spawnSprites[3] = 3;
                spawnLanes[3][0] = 4;
                spawnLanes[3][1] = 7;
                spawnLanes[3][2] = 15;
                spawnLanes[3][3] = 12;
                break;
            case 2:
                // Level 2 keeps position weight 0 at index 3 through its early waves; since a draw
                // never exceeds the sum, the walk in spawnUnit stops by index 2 and position 3 is
                // not chosen there.
                bonusActive = true;
                bf = this;
                waveCount = -1;
                bf.addWave(0, 0, 0, 0, 100, 0, 100, 100, 50, 0);
                bf.addWave(5000, 6000, 0, 0, 100, 0, 100, 100, 50, 0);
                bf.duplicateWave();
                bf.addWave(5000, 6000, 100, 0, 100, 0, 100, 100, 50, 0);
                bf.repeatWave(2);
                bf.addWave(12000, 12000, 0, 100, 0, 0, 100, 100, 50, 0);
                bf.addWave(5000, 5000, 80, 40, 100, 0, 100, 100, 50, 0);
                bf.repeatWave(6);
                bf.addWave(12000, 12000, 80, 50, 100, 100, 100, 100, 100, 0);
                bf.addWave(4000, 5000, 80, 50, 100, 100, 100, 100, 100, 0);
                bf.repeatWave(8);
                bf.addWave(10000, 10000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.addWave(4000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.repeatWave(9);
                bf.addWave(10000, 10000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.addWave(3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.repeatWave(11);
                bf.addWave(10000, 10000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.addWave(3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.duplicateWave();
                bf.addWave(3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.repeatWave(4);
                bf.addWave(3000, 4000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.repeatWave(4);
                bf.addWave(9000, 9000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.addWave(3000, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.repeatWave(11);
                bf.addWave(9000, 9000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.addWave(3000, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.repeatWave(11);
                bf.addWave(9000, 9000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.addWave(2500, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.repeatWave(12);
                bf.addWave(8000, 8000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.addWave(2500, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.repeatWave(11);
                bf.addWave(8000, 8000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.addWave(2500, 3000, 80, 50, 100, 100, 100, 100, 100, 100);
                bf.duplicateWave();
                spawnSprites[0] = 7;
                spawnLanes[0][0] = 3;
                spawnLanes[0][1] = 7;
                spawnLanes[0][2] = 9;
                spawnLanes[0][3] = 13;
                spawnSprites[1] = 8;
                spawnLanes[1][0] = 0;
                spawnLanes[1][1] = 4;
                spawnLanes[1][2] = 11;
                spawnLanes[1][3] = 15;
                spawnSprites[2] = 1;
                spawnLanes[2][0] = 2;
                spawnLanes[2][1] = 5;
                spawnLanes[2][2] = 10;
                spawnLanes[2][3] = 14;
                spawnSprites[3] = 3;
                spawnLanes[3][0] = 1;
                spawnLanes[3][1] = 6;
                spawnLanes[3][2] = 8;
                spawnLanes[3][3] = 12;
                break;
            case 3:
                // Level 3's wave list is built in loadStageThree; its type and position tables
                // follow here.
                loadStageThree();
                spawnSprites[0] = 5;
                spawnLanes[0][0] = 0;
                spawnLanes[0][1] = 4;
                spawnLanes[0][2] = 11;
                spawnLanes[0][3] = 15;
                spawnSprites[1] = 8;
                spawnLanes[1][0] = 1;
                spawnLanes[1][1] = 5;
                spawnLanes[1][2] = 10;
                spawnLanes[1][3] = 14;
                spawnSprites[2] = 1;
                spawnLanes[2][0] = 2;
                spawnLanes[2][1] = 6;
                spawnLanes[2][2] = 9;
                spawnLanes[2][3] = 13;
                spawnSprites[3] = 3;
                spawnLanes[3][0] = 3;
                spawnLanes[3][1] = 7;
                spawnLanes[3][2] = 8;
                spawnLanes[3][3] = 12;
                break;
            default:
                break;
        }
    }

    /**
     * Fills both routes for each of the four sides. The four waypoints are layout offsets
     * (layout[77] to layout[140], in x and y pairs, eight per route) added to the inner field
     * centre. They are followed by a lane's extension point [7,8] and its [0,1] point. Routes
     * ending on lane 0's points get mask bit 1 in pathTypes, those on lane 1's get 2.
     */
    private void buildPaths() {
        paths[0][0][0][0] = GameCanvas.layout[77] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[0][0][1][0] = GameCanvas.layout[78] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[0][0][0][1] = GameCanvas.layout[79] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[0][0][1][1] = GameCanvas.layout[80] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[0][0][0][2] = GameCanvas.layout[81] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[0][0][1][2] = GameCanvas.layout[82] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[0][0][0][3] = GameCanvas.layout[83] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[0][0][1][3] = GameCanvas.layout[84] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[0][0][0][4] = lanePoints[0][7];
        paths[0][0][1][4] = lanePoints[0][8];
        paths[0][0][0][5] = lanePoints[0][0];
        paths[0][0][1][5] = lanePoints[0][1];
        pathTypes[0][0] = 1;
        paths[0][1][0][0] = GameCanvas.layout[85] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[0][1][1][0] = GameCanvas.layout[86] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[0][1][0][1] = GameCanvas.layout[87] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[0][1][1][1] = GameCanvas.layout[88] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[0][1][0][2] = GameCanvas.layout[89] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[0][1][1][2] = GameCanvas.layout[90] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[0][1][0][3] = GameCanvas.layout[91] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[0][1][1][3] = GameCanvas.layout[92] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[0][1][0][4] = lanePoints[0][7];
        paths[0][1][1][4] = lanePoints[0][8];
        paths[0][1][0][5] = lanePoints[0][0];
        paths[0][1][1][5] = lanePoints[0][1];
        pathTypes[0][1] = 1;
        paths[1][0][0][0] = GameCanvas.layout[93] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[1][0][1][0] = GameCanvas.layout[94] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[1][0][0][1] = GameCanvas.layout[95] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[1][0][1][1] = GameCanvas.layout[96] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[1][0][0][2] = GameCanvas.layout[97] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[1][0][1][2] = GameCanvas.layout[98] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[1][0][0][3] = GameCanvas.layout[99] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[1][0][1][3] = GameCanvas.layout[100] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[1][0][0][4] = lanePoints[1][7];
        paths[1][0][1][4] = lanePoints[1][8];
        paths[1][0][0][5] = lanePoints[1][0];
        paths[1][0][1][5] = lanePoints[1][1];
        pathTypes[1][0] = 2;
        paths[1][1][0][0] = GameCanvas.layout[101] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[1][1][1][0] = GameCanvas.layout[102] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[1][1][0][1] = GameCanvas.layout[103] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[1][1][1][1] = GameCanvas.layout[104] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[1][1][0][2] = GameCanvas.layout[105] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[1][1][1][2] = GameCanvas.layout[106] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[1][1][0][3] = GameCanvas.layout[107] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[1][1][1][3] = GameCanvas.layout[108] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[1][1][0][4] = lanePoints[0][7];
        paths[1][1][1][4] = lanePoints[0][8];
        paths[1][1][0][5] = lanePoints[0][0];
        paths[1][1][1][5] = lanePoints[0][1];
        pathTypes[1][1] = 1;
        paths[2][0][0][0] = GameCanvas.layout[109] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[2][0][1][0] = GameCanvas.layout[110] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[2][0][0][1] = GameCanvas.layout[111] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[2][0][1][1] = GameCanvas.layout[112] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[2][0][0][2] = GameCanvas.layout[113] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[2][0][1][2] = GameCanvas.layout[114] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[2][0][0][3] = GameCanvas.layout[115] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[2][0][1][3] = GameCanvas.layout[116] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[2][0][0][4] = lanePoints[1][7];
        paths[2][0][1][4] = lanePoints[1][8];
        paths[2][0][0][5] = lanePoints[1][0];
        paths[2][0][1][5] = lanePoints[1][1];
        pathTypes[2][0] = 2;
        paths[2][1][0][0] = GameCanvas.layout[117] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[2][1][1][0] = GameCanvas.layout[118] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[2][1][0][1] = GameCanvas.layout[119] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[2][1][1][1] = GameCanvas.layout[120] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[2][1][0][2] = GameCanvas.layout[121] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[2][1][1][2] = GameCanvas.layout[122] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[2][1][0][3] = GameCanvas.layout[123] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[2][1][1][3] = GameCanvas.layout[124] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[2][1][0][4] = lanePoints[1][7];
        paths[2][1][1][4] = lanePoints[1][8];
        paths[2][1][0][5] = lanePoints[1][0];
        paths[2][1][1][5] = lanePoints[1][1];
        pathTypes[2][1] = 2;
        paths[3][0][0][0] = GameCanvas.layout[125] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[3][0][1][0] = GameCanvas.layout[126] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[3][0][0][1] = GameCanvas.layout[127] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[3][0][1][1] = GameCanvas.layout[128] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[3][0][0][2] = GameCanvas.layout[129] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[3][0][1][2] = GameCanvas.layout[130] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[3][0][0][3] = GameCanvas.layout[131] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[3][0][1][3] = GameCanvas.layout[132] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[3][0][0][4] = lanePoints[1][7];
        paths[3][0][1][4] = lanePoints[1][8];
        paths[3][0][0][5] = lanePoints[1][0];
        paths[3][0][1][5] = lanePoints[1][1];
        pathTypes[3][0] = 2;
        paths[3][1][0][0] = GameCanvas.layout[133] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[3][1][1][0] = GameCanvas.layout[134] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[3][1][0][1] = GameCanvas.layout[135] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[3][1][1][1] = GameCanvas.layout[136] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[3][1][0][2] = GameCanvas.layout[137] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[3][1][1][2] = GameCanvas.layout[138] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[3][1][0][3] = GameCanvas.layout[139] + (GameCanvas.layout[4] + 5) + (GameCanvas.layout[2] - 10 >> 1);
        paths[3][1][1][3] = GameCanvas.layout[140] + (GameCanvas.layout[5] + 5) + (GameCanvas.layout[3] - 10 >> 1);
        paths[3][1][0][4] = lanePoints[0][7];
        paths[3][1][1][4] = lanePoints[0][8];
        paths[3][1][0][5] = lanePoints[0][0];
        paths[3][1][1][5] = lanePoints[0][1];
        pathTypes[3][1] = 1;
    }

    /**
     * Draws one frame in layers: background, lane highlights for the active unit, popup text, stat
     * bar, the scale icon, markers, trails, units by state, the three-pass border and corner
     * pieces, then idle units and slot labels unless screenState is 70, and the HUD last. Later
     * layers cover earlier ones, so moving a block changes what overlaps what.
     */
    final void render(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.layout[0], GameCanvas.layout[1]);
        // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the background is centred on the
        // inner field centre.
        graphics.drawImage(GameCanvas.background, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10 >> 1), GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10 >> 1), 3);
        // highlight the lanes open to the selected unit
        for (int ln = 0; ln < 4; ln++) {
            // Lane ln is drawn when bit ln of the active unit's mask is set: types 1 to 3 carry
            // bit 1 (lane 0), 4 to 7 bit 2 (lane 1), 8 and 9 bit 4 (lane 2), and type 10 the bit
            // from pathTypes.
            if (selected != -1 && (units[selected].mask >> ln & 1) == 1 && units[selected].state == 4) {
                GameCanvas.sheets[GameCanvas.stageIndex].draw(graphics, GameCanvas.laneAngles[ln], GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10 >> 1), GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10 >> 1), 0);
                GameCanvas.pointer.sheetIndex = GameCanvas.stageIndex;
                // While score is below 20 the pointer is also drawn over lanes 0 and 1, turned
                // with the left or right icon angle.
                if ((ln == 0 || ln == 1) && score < 20) {
                    GameCanvas.pointer.angle = ln == 0 ? GameCanvas.iconLeft : GameCanvas.iconRight;
                    GameCanvas.pointer.setPos(GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10 >> 1), GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10 >> 1));
                    GameCanvas.pointer.draw(graphics);
                }
            }
        }
        // The popup text is anchored at the top centre, pushed down by popupOffset as update
        // animates it.
        if (popupId != -1) {
            GameCanvas.setTextColor(0, GameCanvas.layout[24]);
            GameCanvas.drawText(graphics, popupId, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10 >> 1), GameCanvas.layout[5] + 5 + GameCanvas.layout[61] + popupOffset, 17);
        }
        byte right = 8;
        int barX = GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10) - GameCanvas.layout[59];
        // The values 8 and 4 equal Graphics.RIGHT and Graphics.LEFT. While lives is nonzero the
        // right stat pairs currentStage with the score and the left shows the level best. At round
        // end the right shows the score alone and the left pairs the best with bestStage.
        if (lives != 0) {
            GameCanvas.drawStat(graphics, 2, currentStage, score, barX, GameCanvas.layout[5] + 5 + GameCanvas.layout[61], false, right);
            GameCanvas.drawStat(graphics, 0, 0, GameCanvas.bestScores[GameCanvas.level], GameCanvas.layout[4] + 5 + GameCanvas.layout[59] + GameCanvas.layout[62], GameCanvas.layout[5] + 5 + GameCanvas.layout[61], false, 4);
        } else {
            GameCanvas.drawStat(graphics, 0, 0, score, barX, GameCanvas.layout[5] + 5 + GameCanvas.layout[61], false, right);
            GameCanvas.drawStat(graphics, 2, bestStage, GameCanvas.bestScores[GameCanvas.level], GameCanvas.layout[4] + 5 + GameCanvas.layout[59] + GameCanvas.layout[62], GameCanvas.layout[5] + 5 + GameCanvas.layout[61], false, 4);
        }
        int idx = 4;
        // Icon frame 12 at the 75 percent scale, 10 at the 150 percent one, which are the only two
        // values scale takes in this class.
        int ix = GameCanvas.battlefield.scale == 75 * GameCanvas.layout[8] / 100 ? 12 : 10;
        int col = 0;
        GameCanvas.setTextColor(col, GameCanvas.layout[24]);
        int iconX = GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10 >> 1);
        int iconY = GameCanvas.layout[5] + 5 + GameCanvas.layout[61] + (GameCanvas.lineHeight >> 1);
        if (scale == 150 * GameCanvas.layout[8] / 100) {
            // At the 150 percent scale, while getState is 70 and the round is still running, the
            // frame alternates between 10 and 11 every 21 MenuPanel frames.
            boolean hover = GameCanvas.getState() == 70 && !GameCanvas.battlefield.gameOver;
            if (hover) {
                ix += MenuPanel.frameCounter / 21 % 2;
            }
            GameCanvas.sheets[idx].draw(graphics, ix, iconX, iconY, 0);
        } else {
            GameCanvas.sheets[idx].draw(graphics, ix, iconX, iconY, 0);
        }

        for (int u = 7; u >= 0; u--) {
            // Danger marker set by checkCollisions: frame 0 of sheet 42 at the unit's headX,
            // headY.
            if (units[u].inDanger) {
                GameCanvas.sheets[42].draw(graphics, 0, units[u].headX, units[u].headY, 0);
            }
            // A waiting type 10 unit blinks: tick / 4 % 3 is 0 for 4 of every 12 ticks, and the
            // marker is hidden for those.
            if (tick / 4 % 3 != 0 && units[u].index == 10 && units[u].state == 3) {
                GameCanvas.sheets[units[u].itemIdx].draw(graphics, 0, units[u].headX, units[u].headY, 0);
            }
            // Units paused by a near miss this frame while their warning mode runs draw frame 1 of
            // their item sheet.
            if (units[u].paused && units[u].mode > 0) {
                GameCanvas.sheets[units[u].itemIdx].draw(graphics, 1, units[u].headX, units[u].headY, 0);
            }
        }

        for (int u = 7; u >= 0; u--) {
            Snake s = units[u];
            // Only pending units outside state 5 draw a trail; launchUnit sets pending for type 10
            // units.
            if (s.pending && s.state != 5) {
                // Trail colour: a base value, another for an active unit that has moved, and a
                // third for type 10 units, checked last so it wins.
                graphics.setColor(13421772);
                if (s.state == 4 && s.moved) {
                    graphics.setColor(16777215);
                }
                if (s.index == 10) {
                    graphics.setColor(18310);
                }

                // Point 0 is swapped for the head position while drawing, so the trail reaches the
                // current head, and restored after the trail is done.
                int sx = s.xs[0];
                int sy = s.ys[0];
                s.xs[0] = s.headX;
                s.ys[0] = s.headY;
                // The trail is dashed when the unit's ownerId equals selected or the unit is type
                // 10, solid otherwise.
                if (s.ownerId == GameCanvas.battlefield.selected || s.index == 10) {
                    // dashed trail: 3 pixels drawn, 4 pixels skipped
                    int curX = s.xs[s.length];
                    int curY = s.ys[s.length];
                    int run = 0;
                    boolean drawing = true;

                    // Each segment is consumed in pieces: run counts pixels of the current dash or
                    // gap, and when a segment would overshoot, the cut point lies (limit - run) /
                    // dist along it. A 10-pixel horizontal segment whose distance is 10 draws 0 to
                    // 3, skips to 7 and draws 7 to 10.
                    for (int seg = s.length - 1; seg >= 0; seg--) {
                        while (curX != s.xs[seg] || curY != s.ys[seg]) {
                            // This local limit hides the field of the same name; it is 3 for a
                            // dash and 4 for a gap.
                            int limit = 3;
                            if (!drawing) {
                                limit++;
                            }

                            int dx = s.xs[seg] - curX;
                            int dy = s.ys[seg] - curY;
                            int dist = Snake.distance(curX, curY, s.xs[seg], s.ys[seg]);
                            int tx = curX + dx;
                            int ty = curY + dy;

                            if (run + dist > limit) {
                                tx = curX + (limit - run) * dx / dist;
                                ty = curY + (limit - run) * dy / dist;
                                run = limit;
                            } else {
                                run += dist;
                            }

                            if (drawing && (curX != tx || curY != ty)) {
                                Snake.drawSegment(graphics, curX, curY, tx, ty, s.segDirs[seg], true);
                            }

                            curX = tx;
                            curY = ty;
                            // When a dash or gap is filled exactly, the phase flips and run
                            // restarts; a segment shorter than the remainder carries run into the
                            // next segment.
                            if (run == limit) {
                                drawing = !drawing;
                                run = 0;
                            }
                        }
                    }
                } else {
                    // Solid trail: each segment from point j to point j + 1, from the far end down
                    // to 0.
                    for (int j = s.length - 1; j >= 0; j--) {
                        Snake.drawSegment(graphics, s.xs[j], s.ys[j], s.xs[j + 1], s.ys[j + 1], s.segDirs[j], false);
                    }
                }

                s.xs[0] = sx;
                s.ys[0] = sy;
            }

            // tail equal to 750 scaled minus 1 marks an active unit that has reached its end,
            // so the explosion is drawn at its tail point.
            if (s.state == 4 && s.moved && s.tail == 750 * GameCanvas.layout[8] / 100 - 1) {
                GameCanvas.explosion.angle = 2;
                GameCanvas.explosion.setPos(s.xs[s.length], s.ys[s.length]);
                GameCanvas.explosion.draw(graphics);
            }
        }

        // The clip is reset to the whole screen before units are drawn. State 5 units come first
        // so others overlap them, and state 1 units are left to drawIdleUnits so they appear over
        // the border.
        graphics.setClip(0, 0, GameCanvas.layout[0], GameCanvas.layout[1]);
        for (int u = 7; u >= 0; u--) {
            if (units[u].state == 5) {
                units[u].draw(graphics);
            }
        }

        for (int u = 7; u >= 0; u--) {
            if (units[u].state != 1 && units[u].state != 5) {
                units[u].draw(graphics);
            }
        }

        // Three border passes, outermost first: ln 2 fills the full 5-pixel band, ln 1 and ln 0
        // start 2 and 4 pixels in. Every strip ends at the 5-pixel inner edge, so each pass covers
        // the inner part of the one before.
        for (int ln = 2; ln >= 0; ln--) {
            int color = 7500139;
            int off = 0;
            int pad = 0;
            switch (ln) {
                case 0:
                    color = 2697511;
                    off = 4;
                    pad = 4;
                    break;
                case 1:
                    color = 5395021;
                    off = 2;
                    pad = 2;
                    break;
                default:
                    break;
            }
            graphics.setColor(color);
            graphics.fillRect(GameCanvas.layout[4] + off, GameCanvas.layout[5] + pad, GameCanvas.layout[2] - (off << 1), 5 - pad);
            graphics.fillRect(GameCanvas.layout[4] + off, GameCanvas.layout[5] + GameCanvas.layout[3] - 5, GameCanvas.layout[2] - (off << 1), 5 - pad);
            graphics.fillRect(GameCanvas.layout[4] + off, GameCanvas.layout[5] + pad, 5 - off, GameCanvas.layout[3] - (pad << 1));
            graphics.fillRect(GameCanvas.layout[4] + GameCanvas.layout[2] - 5, GameCanvas.layout[5] + pad, 5 - off, GameCanvas.layout[3] - (pad << 1));
        }
        // Frames 0 and 1 of sheet 9 sit 2 pixels inside the top-left and top-right corners.
        GameCanvas.sheets[9].draw(graphics, 0, GameCanvas.layout[4] + 2, GameCanvas.layout[5] + 2, 0);
        GameCanvas.sheets[9].draw(graphics, 1, GameCanvas.layout[4] + GameCanvas.layout[2] - 2, GameCanvas.layout[5] + 2, 0);
        // Idle units and slot labels are skipped when screenState is 70.
        if (GameCanvas.screenState != 70) {
            drawIdleUnits(graphics);
            drawLabels(graphics);
        }
        GameCanvas.drawHud(graphics);
    }

    /**
     * Draws a slot digit over each waiting unit that is not type 10, only in direct-pick mode and
     * before any crash. Each digit is drawn first in colour 256 one pixel down and right, then in
     * colour 0 at the head.
     */
    final void drawLabels(Graphics graphics) {
        if (gameOver) {
            return;
        }
        if (selected == -1 && deployPending) {
            for (int u = 7; u >= 0; u--) {
                if (units[u].state == 3 && units[u].index != 10) {
                    GameCanvas.setTextColor(256, GameCanvas.layout[24]);
                    // The digit string skips 5, matching update, whose slot bits skip 32 between
                    // slots 3 and 4.
                    GameCanvas.drawText(graphics, new StringBuffer().append("").append("12346789".charAt(u)).toString(), units[u].headX + 1, units[u].headY + 1, 3);
                    GameCanvas.setTextColor(0, GameCanvas.layout[24]);
                    GameCanvas.drawText(graphics, new StringBuffer().append("").append("12346789".charAt(u)).toString(), units[u].headX, units[u].headY, 3);
                }
            }
        }
    }

    /**
     * Draws units in state 1, the state launchUnit gives every new unit; render calls this after
     * the border so they appear over it.
     */
    final void drawIdleUnits(Graphics graphics) {
        for (int u = 7; u >= 0; u--) {
            if (units[u].state == 1) {
                units[u].draw(graphics);
            }
        }
    }

    /**
     * Draws the end-of-round panel for the current menu item: it measures the item's text block
     * and shifts it to fit. The block is centred when inRound, or lifted when its bottom passes
     * layout[3] minus layout[21]. The menu, score panel and a frame of sheet 40 are drawn with
     * that shift.
     */
    final void drawWaveInfo(Graphics graphics) {
        short frameH = GameCanvas.sheets[38].heights[0];
        GameCanvas.setTextColor(0, GameCanvas.layout[24]);
        int itemIdx = MenuPanel.currentIndex;
        int itemX = MenuPanel.itemParams[itemIdx][1];
        int itemY = MenuPanel.itemParams[itemIdx][2];
        int itemCode = MenuPanel.itemCodes[itemIdx][0];
        GameCanvas.setTextStyle(MenuPanel.itemParams[itemIdx][3]);
        // Block height is the measured rows plus 4 lines; item 16 adds one and a half times its
        // parameter 7.
        int infoH = (GameCanvas.measureRows(itemCode, itemY) + 4) * GameCanvas.lineHeight;
        if (itemIdx == 16) {
            infoH += MenuPanel.itemParams[itemIdx][7] + (MenuPanel.itemParams[itemIdx][7] >> 1);
        }
        int shiftY = 0;
        // The block top is item parameter 1 less the height from iconSize(3, 0).
        int infoY = itemX - GameCanvas.iconSize(3, 0);
        int lineY = infoY + infoH;
        // When inRound the block is centred in layout[3]: height 100 in 300 puts the top at 100,
        // so a top of 40 gives shiftY -60 and the block moves 60 down.
        if (GameCanvas.inRound) {
            int height = lineY - infoY;
            int centeredY = GameCanvas.layout[3] - height >> 1;
            shiftY = infoY - centeredY;
            lineY = centeredY + height;
        }
        // An overflow past layout[3] minus layout[21] replaces any centring shift: a bottom at 290
        // against 280 with lineHeight 12 gives shiftY 10 + 3 = 13.
        if (lineY > GameCanvas.layout[3] - GameCanvas.layout[21]) {
            shiftY = lineY - (GameCanvas.layout[3] - GameCanvas.layout[21]) + (GameCanvas.lineHeight >> 2);
        }
        // Same as victory || hitDelay == 0: without a new best the menu and panel wait for the end
        // delay.
        if (!GameCanvas.victory && hitDelay == 0 || GameCanvas.victory) {
            MenuPanel.paint(graphics);
            int panelY = GameCanvas.layout[5] + GameCanvas.layout[44] - (frameH >> 1) - shiftY;
            GameCanvas.drawPanel(graphics, GameCanvas.layout[2] / 2 - GameCanvas.layout[53], panelY, 144, GameCanvas.lastScores[GameCanvas.level], false);
        }
        // Frame 0 of sheet 40 on a new best, frame 1 otherwise, both at the same shifted position.
        if (GameCanvas.victory) {
            GameCanvas.sheets[40].draw(graphics, 0, GameCanvas.layout[4] + GameCanvas.layout[2] / 2, GameCanvas.layout[5] + GameCanvas.layout[44] - frameH - shiftY, 0);
            return;
        }
        GameCanvas.sheets[40].draw(graphics, 1, GameCanvas.layout[4] + GameCanvas.layout[2] / 2, GameCanvas.layout[5] + GameCanvas.layout[44] - frameH - shiftY, 0);
    }

    /**
     * Called once per running frame. It counts spawnBudget down, and when the budget is spent, or
     * the level 3 timer forces it, fills the first free slot. The fill draws a type and position
     * from the current wave's weights, advances the wave and draws the next delay. It then
     * launches the unit at that position's edge point with a heading set by the edge.
     */
    private void spawnUnit() {
        tick++;
        // On level 3 with no special sent, once tick - specialStartTick passes nextSpecialAt, the
        // countdown is bypassed and a launch happens even with budget left.
        if (spawnBudget > 0 && (tick - specialStartTick <= nextSpecialAt || GameCanvas.level != 3 || sent)) {
            spawnBudget--;
        } else if (unitCount < 8) {
            // Only the first slot with state 0 is used; with none free, nothing spawns and the
            // spent budget stays spent, so the spawn is retried next tick.
            for (int slot = 0; slot < 8; slot++) {
                if (units[slot].state == 0) {
                    // len is 2 to 6 and becomes the heading step, offset per edge below.
                    int len = 2 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 5;
                    int typeIdx = -1;
                    int laneIdx = -1;
                    // tries starts at 100 so the draw runs at least once; it repeats while the new
                    // pair equals the previous spawn's, up to 100 draws.
                    int tries = 100;
                    // avoid repeating the previous type/lane pair
                    while ((lastTypeIdx[0] == typeIdx && lastLaneIdx[0] == laneIdx || tries == 100) && tries > 0) {
                        tries--;
                        // The due special timer wins: it restarts with a due time of 461 to 1230
                        // ticks and forces type index 4, which routes the spawn to a type 10 unit.
                        if (tick - specialStartTick > nextSpecialAt && GameCanvas.level == 3 && !sent) {
                            specialStartTick = tick;
                            nextSpecialAt = 461 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 770;
                            typeIdx = 4;
                        } else {
                            int winner;
                            int w = winner = 0;
                            for (int t = 0; t < 4; t++) {
                                winner += waveWeights[t][wave];
                            }
                            // Weighted draw: pick is 0 to the sum inclusive, and the walk
                            // subtracts weights until one is not below the remainder. Weights 60,
                            // 40, 100, 50 with pick 120 give 60, then 20, then 100 >= 20 picks
                            // index 2. Since pick never exceeds the sum, the walk ends by index 3.
                            int pick = w + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % (winner + 1);
                            int t = 0;
                            while (waveWeights[t][wave] < pick) {
                                pick -= waveWeights[t][wave];
                                t++;
                            }
                            typeIdx = t;
                        }
                        int winner2;
                        int w2 = winner2 = 0;
                        for (int t = 0; t < 4; t++) {
                            winner2 += waveTypeWeights[t][wave];
                        }
                        // Same walk over the position weights, giving the column of spawnLanes.
                        int pick2 = w2 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % (winner2 + 1);
                        int t2 = 0;
                        while (waveTypeWeights[t2][wave] < pick2) {
                            pick2 -= waveTypeWeights[t2][wave];
                            t2++;
                        }
                        laneIdx = t2;
                    }
                    // Only element 0 of each pair is updated, and it always records the last draw
                    // even when all 100 tries matched.
                    lastTypeIdx[0] = typeIdx;
                    lastLaneIdx[0] = laneIdx;
                    // Special spawns do not advance the wave; once wave equals waveCount its entry
                    // repeats.
                    if (wave < waveCount && typeIdx != 4) {
                        wave++;
                    }
                    // Difficulty is recomputed before every new delay because scale may have been
                    // swapped since the last spawn.
                    applyDifficulty();
                    if (waveCounts[1][wave] > waveCounts[0][wave]) {
                        spawnBudget = waveCounts[0][wave] * difficulty / 100 / 65 + (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % (waveCounts[1][wave] * difficulty / 100 / 65 - waveCounts[0][wave] * difficulty / 100 / 65 + 1);
                    } else {
                        spawnBudget = waveCounts[1][wave] * difficulty / 100 / 65;
                    }
                    // Each step keeps decayPercent of the delay, rounded to nearest: 100 at 97
                    // percent becomes 97, then 94 after a second step.
                    for (int s = 0; s < scaleSteps; s++) {
                        spawnBudget = (spawnBudget * decayPercent + 50) / 100;
                    }
                    // Codes 0 to 3 lie on the top edge, 4 to 7 on the right, 8 to 11 on the bottom
                    // and 12 to 15 on the left, at 25, 40, 60 and 75 percent along. Codes 16 to 19
                    // are edge midpoints used for specials, with positions 1, 2, 3, 0 mapped to
                    // top, right, bottom, left.
                    int dest = 0;
                    if (typeIdx != 4) {
                        dest = spawnLanes[typeIdx][laneIdx];
                    } else {
                        switch (laneIdx) {
                            case 0:
                                dest = 19;
                                break;
                            case 1:
                                dest = 16;
                                break;
                            case 2:
                                dest = 17;
                                break;
                            case 3:
                                dest = 18;
                                break;
                            default:
                                break;
                        }
                    }
                    switch (dest) {
                        case 0:
                            // Heading step by edge: top len + 8 (10 to 14), right (len + 12) % 16
                            // (14, 15, 0, 1, 2), bottom len (2 to 6), left len + 4 (6 to 10). Each
                            // range is four steps centred on 12, 0, 4 and 8, which launchUnit
                            // turns into down, left, up and right, into the field.
                            launchUnit(slot, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10) * 25 / 100, GameCanvas.layout[5] + 5, len + 8, spawnSprites[typeIdx]);
                            break;
                        case 1:
                            launchUnit(slot, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10) * 40 / 100, GameCanvas.layout[5] + 5, len + 8, spawnSprites[typeIdx]);
                            break;
                        case 2:
                            launchUnit(slot, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10) * 60 / 100, GameCanvas.layout[5] + 5, len + 8, spawnSprites[typeIdx]);
                            break;
                        case 3:
                            launchUnit(slot, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10) * 75 / 100, GameCanvas.layout[5] + 5, len + 8, spawnSprites[typeIdx]);
                            break;
                        case 4:
                            launchUnit(slot, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10), GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10) * 25 / 100, (len + 12) % 16, spawnSprites[typeIdx]);
                            break;
                        case 5:
                            launchUnit(slot, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10), GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10) * 40 / 100, (len + 12) % 16, spawnSprites[typeIdx]);
                            break;
                        case 6:
                            launchUnit(slot, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10), GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10) * 60 / 100, (len + 12) % 16, spawnSprites[typeIdx]);
                            break;
                        case 7:
                            launchUnit(slot, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10), GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10) * 75 / 100, (len + 12) % 16, spawnSprites[typeIdx]);
                            break;
                        case 8:
                            // At code 8 lengths 2 and 3 become 6 and 5, so the heading is 4 to 6;
                            // at code 11 lengths 6 and 5 become 2 and 3, so it is 2 to 4.
                            if (len == 2) {
                                len = 6;
                            }
                            if (len == 3) {
                                len = 5;
                            }
                            launchUnit(slot, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10) * 25 / 100, GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10), len, spawnSprites[typeIdx]);
                            break;
                        case 9:
                            launchUnit(slot, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10) * 40 / 100, GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10), len, spawnSprites[typeIdx]);
                            break;
                        case 10:
                            launchUnit(slot, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10) * 60 / 100, GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10), len, spawnSprites[typeIdx]);
                            break;
                        case 11:
                            if (len == 6) {
                                len = 2;
                            }
                            if (len == 5) {
                                len = 3;
                            }
                            launchUnit(slot, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10) * 75 / 100, GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10), len, spawnSprites[typeIdx]);
                            break;
                        case 12:
                            launchUnit(slot, GameCanvas.layout[4] + 5, GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10) * 25 / 100, len + 4, spawnSprites[typeIdx]);
                            break;
                        case 13:
                            launchUnit(slot, GameCanvas.layout[4] + 5, GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10) * 40 / 100, len + 4, spawnSprites[typeIdx]);
                            break;
                        case 14:
                            launchUnit(slot, GameCanvas.layout[4] + 5, GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10) * 60 / 100, len + 4, spawnSprites[typeIdx]);
                            break;
                        case 15:
                            launchUnit(slot, GameCanvas.layout[4] + 5, GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10) * 75 / 100, len + 4, spawnSprites[typeIdx]);
                            break;
                        case 16:
                            // Codes 16 to 19 always launch type 10, whatever spawnSprites holds.
                            launchUnit(slot, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10) * 50 / 100, GameCanvas.layout[5] + 5, len + 8, 10);
                            break;
                        case 17:
                            launchUnit(slot, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10), GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10) * 50 / 100, (len + 12) % 16, 10);
                            break;
                        case 18:
                            launchUnit(slot, GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10) * 50 / 100, GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10), len, 10);
                            break;
                        case 19:
                            launchUnit(slot, GameCanvas.layout[4] + 5, GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10) * 50 / 100, len + 4, 10);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Sets up the given slot as a fresh unit of unitType at (x, y). A normal unit gets a second
     * body point one step along its heading and plays a warning. A type 10 unit takes a route from
     * its starting side, has its whole body laid along it in 12-pixel steps and sets sent.
     * Type-specific setTarget values and lane mask bits are applied in between, and unitCount and
     * peakUnits are raised last.
     */
    private void launchUnit(int slot, int x, int y, int angleStep, int unitType) {
        byte kind = (byte) unitType;
        int fromX;
        int fromY;
        boolean neg = false;
        boolean negDir = false;
        int side = 0;
        int variant = 0;
        if (kind == 10) {
            // The side is recovered by matching the launch point to an edge, which holds for codes
            // 16 to 19: top 0, right 1, bottom 2, left 3.
            if (y == GameCanvas.layout[5] + 5) {
                side = 0;
            } else if (x == GameCanvas.layout[4] + 5 + (GameCanvas.layout[2] - 10)) {
                side = 1;
            } else if (y == GameCanvas.layout[5] + 5 + (GameCanvas.layout[3] - 10)) {
                side = 2;
            } else if (x == GameCanvas.layout[4] + 5) {
                side = 3;
            }
            // One of the side's two routes is chosen at random, and its first waypoint becomes
            // body point 1.
            variant = (GameCanvas.random.nextInt() & Integer.MAX_VALUE) % 2;
            fromX = paths[side][variant][0][0];
            fromY = paths[side][variant][1][0];
        } else {
            // the direction step is in units of 22.5 degrees
            int angle = angleStep * 225 / 10;
            // Both tests reduce to: neg for angles up to 180 and negDir for angles up to 90 or
            // above 270.
            if (angle <= 90 || angle > 90 && angle <= 180) {
                neg = true;
            }
            if (angle <= 90 || angle > 270) {
                negDir = true;
            }
            // The angle is split into a quadrant and a remainder in 0..89, so sin and cos are only
            // ever asked for that range. The quadrant decides whether they swap roles, and the
            // flags above restore the signs.
            // (dx, dy) points at 180 + angle degrees: step 0 left, 4 up, 8 right, 12 down, into
            // the field.
            int quad = angle / 90;
            // Step 12 traces as angle 270, quad 3, r 0: dx = sin(0) and dy = cos(0), with neither
            // sign flipped, so the step points straight down the screen.
            int i = quad == 0 || quad == 2 ? 1 : 0;
            int r = angle % 90;
            int dx = i != 0 ? GameCanvas.cos(r) : GameCanvas.sin(r);
            int dy = i != 0 ? GameCanvas.sin(r) : GameCanvas.cos(r);
            if (neg) {
                dy = -dy;
            }
            if (negDir) {
                dx = -dx;
            }
            // Adding 5 before dividing by 10 rounds the scaled value, with Java truncation toward
            // zero: 25 gives 3 and -25 gives -2.
            fromX = x + (5 + dx) / 10;
            fromY = y + (5 + dy) / 10;
        }
        // The slot index becomes ownerId, which render compares with selected to choose a dashed
        // trail.
        Snake snake = units[slot];
        snake.ownerId = slot;
        snake.index = kind;
        snake.itemIdx = 42;
        snake.state = 1;
        snake.headX = x;
        snake.headY = y;
        snake.xs[0] = x;
        snake.ys[0] = y;
        snake.xs[1] = fromX;
        snake.ys[1] = fromY;
        snake.recalcSegments(0, 1);
        snake.heading = snake.segDirs[0];
        // Each type gets a setTarget pair, a layout-scaled value and a constant, and a lane mask
        // bit that render reads for lane highlights; type 10 gets item sheet 41 instead of 42 and
        // its bit from pathTypes below.
        switch (snake.index) {
            case 1:
                snake.setTarget(10 * GameCanvas.layout[8] / 100, 250);
                snake.mask |= 1;
                break;
            case 2:
                snake.setTarget(10 * GameCanvas.layout[8] / 100, 450);
                snake.mask |= 1;
                break;
            case 3:
                snake.setTarget(12 * GameCanvas.layout[8] / 100, 375);
                snake.mask |= 1;
                break;
            case 4:
                snake.setTarget(10 * GameCanvas.layout[8] / 100, 208);
                snake.mask |= 2;
                break;
            case 5:
                snake.setTarget(7 * GameCanvas.layout[8] / 100, 167);
                snake.mask |= 2;
                break;
            case 6:
                snake.setTarget(11 * GameCanvas.layout[8] / 100, 200);
                snake.mask |= 2;
                break;
            case 7:
                snake.setTarget(10 * GameCanvas.layout[8] / 100, 167);
                snake.mask |= 2;
                break;
            case 8:
                snake.setTarget(12 * GameCanvas.layout[8] / 100, 125);
                snake.mask |= 4;
                // On stage sheet 33 (the airfield with a second helipad), types 8 and 9 also get lane bit 8.
                if (GameCanvas.stageIndex == 33) {
                    // Types 8 and 9 also get bit 8 (lane 3) when stageIndex is 33.
                    snake.mask |= 8;
                }
                break;
            case 9:
                snake.setTarget(12 * GameCanvas.layout[8] / 100, 139);
                snake.mask |= 4;
                if (GameCanvas.stageIndex == 33) {
                    snake.mask |= 8;
                }
                break;
            case 10:
                snake.setTarget(11 * GameCanvas.layout[8] / 100, 280);
                snake.itemIdx = 41;
                break;
            default:
                break;
        }
        if (kind == 10) {
            // special units follow a preset path, subdivided into 12-pixel steps
            units[slot].mask |= pathTypes[side][variant];
            units[slot].pending = true;
            // p tracks the last written body point; segment 0 is measured from point 0, the launch
            // point, to the route's first waypoint.
            int p = 0;
            for (int seg = 0; seg <= 4; seg++) {
                int dx = paths[side][variant][0][seg] - units[slot].xs[p];
                int dy = paths[side][variant][1][seg] - units[slot].ys[p];
                // Each segment is cut into floor(length / 12) equal steps: from (0, 0) to (30,
                // 40), length 50 gives 4 steps at (7, 10), (15, 20), (22, 30), (30, 40).
                int steps = (int) Math.sqrt(dx * dx + dy * dy) / 12;
                p++;
                int prev = p - 1;
                for (int j = 1; j <= steps; j++) {
                    units[slot].xs[p] = units[slot].xs[prev] + j * dx / steps;
                    units[slot].ys[p] = units[slot].ys[prev] + j * dy / steps;
                    p++;
                }
                // The last step always lands on the waypoint, so p steps back onto it. A segment
                // shorter than 12 has no steps and writes the waypoint at p, unless it equals the
                // previous point, in which case p steps back. Either way p ends on the waypoint.
                if (units[slot].xs[p - 1] == paths[side][variant][0][seg] && units[slot].ys[p - 1] == paths[side][variant][1][seg]) {
                    p--;
                } else {
                    units[slot].xs[p] = paths[side][variant][0][seg];
                    units[slot].ys[p] = paths[side][variant][1][seg];
                }
            }
            // tail marks the last preset waypoint. Two tail points follow: one an eighth of the
            // way toward the final point, then the final point itself.
            units[slot].tail = p;
            // The final three points are the last waypoint, an eighth step toward lanePoints
            // [0,1], and that point itself.
            p++;
            // The shift floors toward negative infinity: from x 100 toward 180 it adds 10, toward
            // 21 it adds -10.
            units[slot].xs[p] = units[slot].xs[units[slot].tail] + (paths[side][variant][0][5] - units[slot].xs[units[slot].tail] >> 3);
            units[slot].ys[p] = units[slot].ys[units[slot].tail] + (paths[side][variant][1][5] - units[slot].ys[units[slot].tail] >> 3);
            p++;
            units[slot].xs[p] = paths[side][variant][0][5];
            units[slot].ys[p] = paths[side][variant][1][5];
            // turnPoint and length both end at the last route point, two past tail.
            units[slot].turnPoint = p;
            // Smoothing and segment recalculation must run after all points are written. The
            // length is set last, so xs/ys must hold at least tail+3 entries.
            units[slot].smoothBody(2, units[slot].turnPoint - 1);
            // Segments are recalculated over the whole body once smoothing has moved the inner
            // points.
            units[slot].recalcSegments(0, p);
            units[slot].length = p;
            // sent stops the level 3 special timer in spawnUnit.
            sent = true;
            GameCanvas.notifyLaunch();
        } else {
            GameCanvas.playWarning();
        }
        // Every launch, special or not, counts toward the 8-launch limit in spawnUnit.
        unitCount++;
        peakUnits = peakUnits >= unitCount ? peakUnits : unitCount;
    }

    /**
     * Appends one wave: waveCount is raised first, so each list starts from -1. The arguments are
     * the delay range, the four type weights and the four position weights.
     */
    private void addWave(int minBudget, int maxBudget, int weightA, int weightB, int weightC, int weightD, int typeA, int typeB, int typeC, int typeD) {
        waveCount++;
        waveCounts[0][waveCount] = minBudget;
        waveCounts[1][waveCount] = maxBudget;
        waveWeights[0][waveCount] = weightA;
        waveWeights[1][waveCount] = weightB;
        waveWeights[2][waveCount] = weightC;
        waveWeights[3][waveCount] = weightD;
        waveTypeWeights[0][waveCount] = typeA;
        waveTypeWeights[1][waveCount] = typeB;
        waveTypeWeights[2][waveCount] = typeC;
        waveTypeWeights[3][waveCount] = typeD;
    }

    /**
     * Appends a copy of the last wave, so at least one addWave must come before it.
     */
    private void duplicateWave() {
        waveCount++;
        waveCounts[0][waveCount] = waveCounts[0][waveCount - 1];
        waveCounts[1][waveCount] = waveCounts[1][waveCount - 1];
        waveWeights[0][waveCount] = waveWeights[0][waveCount - 1];
        waveWeights[1][waveCount] = waveWeights[1][waveCount - 1];
        waveWeights[2][waveCount] = waveWeights[2][waveCount - 1];
        waveWeights[3][waveCount] = waveWeights[3][waveCount - 1];
        waveTypeWeights[0][waveCount] = waveTypeWeights[0][waveCount - 1];
        waveTypeWeights[1][waveCount] = waveTypeWeights[1][waveCount - 1];
        waveTypeWeights[2][waveCount] = waveTypeWeights[2][waveCount - 1];
        waveTypeWeights[3][waveCount] = waveTypeWeights[3][waveCount - 1];
    }

    /**
     * Appends times copies of the last wave; 0 appends nothing.
     */
    private void repeatWave(int times) {
        for (int rep = 0; rep < times; rep++) {
            duplicateWave();
        }
    }

    /**
     * Level 3 wave list. Its first four waves each put all position weight on one position, 0, 2,
     * 1 and 3 in turn, with type 2 weighted highest; later waves spread weight over all positions
     * and shorten the delays.
     */
    private void loadStageThree() {
        waveCount = -1;
        addWave(2200, 2700, 0, 0, 100, 0, 100, 0, 0, 0);
        addWave(4000, 5000, 0, 0, 100, 0, 0, 0, 100, 0);
        addWave(7000, 8000, 0, 0, 100, 50, 0, 100, 0, 0);
        addWave(7000, 8000, 0, 40, 100, 70, 0, 0, 0, 100);
        addWave(6000, 8000, 60, 40, 100, 50, 100, 100, 70, 50);
        addWave(6000, 8000, 60, 40, 100, 50, 100, 100, 100, 100);
        addWave(6000, 7000, 0, 0, 0, 100, 100, 100, 100, 100);
        addWave(8000, 9000, 70, 60, 100, 50, 100, 100, 70, 50);
        duplicateWave();
        addWave(4000, 5000, 50, 50, 100, 70, 100, 100, 100, 100);
        repeatWave(4);
        addWave(10000, 10000, 50, 50, 100, 70, 100, 100, 100, 100);
        duplicateWave();
        addWave(4000, 5000, 0, 0, 0, 100, 100, 100, 100, 100);
        addWave(5000, 7000, 70, 50, 100, 0, 100, 100, 100, 100);
        repeatWave(2);
        addWave(4500, 6500, 70, 50, 100, 70, 100, 100, 100, 100);
        repeatWave(4);
        addWave(3000, 4000, 0, 100, 0, 0, 100, 100, 100, 100);
        addWave(10000, 10000, 60, 50, 100, 70, 100, 100, 100, 100);
        duplicateWave();
        addWave(3600, 5400, 60, 50, 100, 70, 100, 100, 100, 100);
        repeatWave(8);
        addWave(3600, 5400, 30, 50, 100, 70, 100, 100, 100, 100);
        repeatWave(2);
        addWave(3600, 5400, 60, 50, 100, 70, 100, 100, 100, 100);
        duplicateWave();
        addWave(10000, 10000, 60, 50, 100, 70, 100, 100, 100, 100);
        duplicateWave();
        addWave(3000, 4000, 50, 40, 100, 70, 100, 100, 100, 100);
        repeatWave(6);
        addWave(10000, 10000, 60, 50, 100, 70, 100, 100, 100, 100);
        duplicateWave();
        addWave(2500, 3500, 50, 40, 100, 60, 100, 100, 100, 100);
        repeatWave(7);
        addWave(8000, 8000, 60, 50, 100, 70, 100, 100, 100, 100);
        addWave(2500, 3500, 0, 0, 0, 10, 100, 100, 100, 100);
        repeatWave(3);
        addWave(3000, 4000, 10, 50, 100, 70, 100, 100, 100, 100);
        repeatWave(5);
        // Two short waves weighted only to type 3, the first at position 0 and the second at
        // position 2, before the final long wave and the repeating last one.
        addWave(3000, 4000, 0, 0, 0, 100, 100, 0, 0, 0);
        addWave(2000, 2000, 0, 0, 0, 100, 0, 0, 100, 0);
        addWave(10000, 10000, 50, 0, 100, 0, 100, 100, 100, 100);
        addWave(2750, 4000, 50, 40, 100, 60, 100, 100, 100, 100);
        duplicateWave();
    }

    /**
     * Per-frame step. State 0 only advances to 1, delaying play by one frame. State 1 reads input,
     * then handles the menu key, the scale swap and the 4096 motion. Before the first crash it
     * spawns, moves the selection and takes direct picks; afterwards it counts lives down instead.
     * While lives is positive it animates the popup, checks collisions and updates every unit; at
     * 0 it counts hitDelay, records the round once and hands focus to the menu.
     */
    final void update() {
        switch (state) {
            case 0:
                state = 1;
                return;
            case 1:
                GameCanvas.prepareFrame();
                GameCanvas.syncInput();
                if (!gameOver && lives != 0) {
                    GameCanvas.setSoftKeys(226, 132);
                }
                if (gameOver) {
                    // Reduces to !victory && hitDelay != 0: while the end delay runs without a new
                    // best, both soft keys are set to 53.
                    if ((GameCanvas.victory || hitDelay != 0) && !GameCanvas.victory) {
                        GameCanvas.setSoftKeys(53, 53);
                    }
                } else if (GameCanvas.isPressed(8192L) && lives != 0) {
                    GameCanvas.pressCount = 0;
                    GameCanvas.clearSelection();
                    int code = MenuPanel.findIndexOfCode(7, 146);
                    MenuPanel.selectedIndex[7] = code;
                    GameCanvas.setState(104);
                    MenuPanel.selectItem(7, -1);
                }
                // Input bit 1024 swaps between the 75 and 150 percent scales; spawn delays follow
                // from the next applyDifficulty call.
                if (GameCanvas.isPressed(1024L) && lives != 0) {
                    if (scale == 75 * GameCanvas.layout[8] / 100) {
                        scale = 150 * GameCanvas.layout[8] / 100;
                    } else {
                        scale = 75 * GameCanvas.layout[8] / 100;
                    }
                }
                if (lives != 0) {
                    // Forward phase: accel rises by one per frame and offset = accel * speed /
                    // 240, capped at speed; with speed 120 the cap is reached at accel 240 and
                    // accel stops growing.
                    if (direction == 1) {
                        // Input bit 4096 starts the reverse phase: offset keeps its current value,
                        // accel restarts from 0 and pauseTimer holds direction at -1 for 30
                        // frames.
                        if (GameCanvas.isPressed(4096L)) {
                            direction = -1;
                            offset = accel * speed / 240;
                            accel = 0;
                            pauseTimer = 30;
                        } else {
                            offset = accel * speed / 240;
                            if (offset > speed) {
                                accel--;
                                offset = speed;
                            }
                        }
                        accel += direction;
                    }
                    // Reverse phase, which also runs on the frame the key flips direction: accel
                    // falls by one per frame, and once offset + accel * speed / 120 would be
                    // negative both are zeroed. With speed 120 and offset 60 this takes about 60
                    // frames, and the next frame returns to direction 1.
                    if (direction == -1) {
                        if (offset == 0 && accel == 0) {
                            direction = 1;
                        } else {
                            accel += direction;
                            if (offset + accel * speed / 120 < 0) {
                                offset = 0;
                                accel = 0;
                            }
                        }
                        pauseTimer--;
                    }
                }
                // displayScale follows the direction chosen above, before pauseTimer can force it.
                if (direction == 1) {
                    displayScale = scale;
                } else {
                    displayScale = scale * 10 / 100;
                }
                // While pauseTimer runs it overrides any return to direction 1.
                if (pauseTimer > 0) {
                    direction = -1;
                }
                if (!gameOver) {
                    spawnUnit();
                    if (cooldown > 0) {
                        cooldown--;
                    }
                    // Bits 16416 count as held or pressed; cooldown makes a held key act every 4
                    // frames: set to 4, it reads 3, 2, 1 and 0 on the next four frames and rearms
                    // on the fourth.
                    boolean confirm = GameCanvas.isHeld(16416L) || GameCanvas.isPressed(16416L);
                    if (cooldown <= 0 && confirm) {
                        cooldown = 4;
                    }
                    // A selected unit that is not active, or any confirm, moves the selection on.
                    // A unit in another state hands over to the next waiting non-special unit
                    // after it, wrapping round. A waiting non-special unit is activated itself,
                    // and a waiting special is skipped by one slot.
                    if (selected != -1 && (units[selected].state != 4 || cooldown == 4)) {
                        if (units[selected].state != 3) {
                            // move the selection to the next waiting unit
                            int next = selected + 1;
                            // Scans each other slot once, wrapping to 0, and stops at 8 when
                            // selected is 0. The old unit returns to state 3 and the new one
                            // becomes 4.
                            while (next != selected) {
                                if (next >= 8) {
                                    if (selected == 0) {
                                        break;
                                    }
                                    next = 0;
                                }
                                if (units[next].state != 3 || units[next].index == 10) {
                                    next++;
                                    continue;
                                }
                                units[selected].state = 3;
                                units[next].state = 4;
                                GameCanvas.playDeploy();
                                selected = next;
                                break;
                            }
                            // moved and phase are cleared even when no other waiting unit was
                            // found.
                            units[selected].moved = false;
                            units[selected].phase = 0;
                        } else if (units[selected].index != 10) {
                            units[selected].state = 4;
                            GameCanvas.playDeploy();
                            units[selected].moved = false;
                            units[selected].phase = 0;
                        } else {
                            selected++;
                            if (selected >= 8) {
                                selected = 0;
                            }
                        }
                    } else if (selected == -1 && (!deployPending || cooldown == 4)) {
                        for (int u = 0; u < 8; u++) {
                            if (units[u].state == 3 && units[u].index != 10) {
                                units[u].state = 4;
                                GameCanvas.playDeploy();
                                selected = u;
                                units[selected].moved = false;
                                units[selected].phase = 0;
                                break;
                            }
                        }
                    }
                    // Input bit 1 enters direct-pick mode: the active unit goes back to waiting,
                    // and drawLabels shows slot digits.
                    if (GameCanvas.isPressed(1L)) {
                        if (selected != -1 && units[selected].state == 4) {
                            units[selected].state = 3;
                        }
                        selected = -1;
                        deployPending = true;
                    } else if (selected == -1 && deployPending) {
                        if (GameCanvas.isPressed(2L) && units[0].state == 3 && units[0].index != 10) {
                            selected = 0;
                        } else if (GameCanvas.isPressed(4L) && units[1].state == 3 && units[1].index != 10) {
                            selected = 1;
                        } else if (GameCanvas.isPressed(8L) && units[2].state == 3 && units[2].index != 10) {
                            selected = 2;
                        } else if (GameCanvas.isPressed(16L) && units[3].state == 3 && units[3].index != 10) {
                            selected = 3;
                        } else if (GameCanvas.isPressed(64L) && units[4].state == 3 && units[4].index != 10) {
                            selected = 4;
                        } else if (GameCanvas.isPressed(128L) && units[5].state == 3 && units[5].index != 10) {
                            selected = 5;
                        } else if (GameCanvas.isPressed(256L) && units[6].state == 3 && units[6].index != 10) {
                            selected = 6;
                        } else if (GameCanvas.isPressed(512L) && units[7].state == 3 && units[7].index != 10) {
                            selected = 7;
                        }
                        // A direct pick plays playSelect after playDeploy, which the other
                        // activation paths do not.
                        if (selected != -1) {
                            units[selected].state = 4;
                            GameCanvas.playDeploy();
                            units[selected].moved = false;
                            units[selected].phase = 0;
                            GameCanvas.playSelect();
                        }
                    }
                } else {
                    // After the first crash each frame lowers lives, so lives counts the frames of
                    // play that remain.
                    lives--;
                }
                if (lives > 0) {
                    // slide the popup icon in, hold it, then slide it out
                    if (popupOffset <= 0) {
                        // The popup starts at twice layout[63] and halves its distance to
                        // layout[63] each frame: with layout[63] at 20 it goes 40, 30, 25, 23, 22,
                        // 21, then snaps to 20 when the half-step rounds to 0.
                        popupId = pendingIcon;
                        pendingIcon = -1;
                        popupOffset = GameCanvas.layout[63] << 1;
                    } else if (popupOffset > GameCanvas.layout[63]) {
                        int step = (popupOffset - GameCanvas.layout[63]) * 50 / 100;
                        if (step == 0) {
                            popupOffset = GameCanvas.layout[63];
                            if (pendingIcon == -1) {
                                flashTimer = 30;
                            } else {
                                flashTimer = 0;
                            }
                        } else {
                            popupOffset -= step;
                        }
                    } else if (popupOffset == GameCanvas.layout[63]) {
                        // At rest it waits flashTimer frames, or leaves at once when another id is
                        // queued.
                        if (pendingIcon != -1) {
                            flashTimer = 0;
                        } else {
                            flashTimer--;
                        }
                        if (flashTimer <= 0) {
                            popupOffset--;
                        }
                    } else {
                        // Leaving, it halves each frame: 19, 10, 5, 3, 2, 1, 0 for layout[63] at
                        // 20; at 0 the queued id is loaded on the next frame.
                        int step = popupOffset * 50 / 100;
                        if (step == 0) {
                            popupOffset--;
                        } else {
                            popupOffset -= step;
                        }
                    }
                    // With nothing shown the offset is held at 0, so every frame checks
                    // pendingIcon again.
                    if (popupId == -1) {
                        popupOffset = 0;
                    }
                    // Order each frame: collision flags, then the explosion, then every unit's
                    // update.
                    checkCollisions();
                    GameCanvas.explosion.update();
                    for (int u = 0; u < 8; u++) {
                        units[u].update();
                    }
                    // While score is below 20 the pointer animates too; both exits end the frame.
                    if (score < 20) {
                        GameCanvas.pointer.update();
                        return;
                    }
                    break;
                }
                // Reached once lives is no longer positive: hitDelay counts down to 0 and lives is
                // pinned at 0.
                if (hitDelay > 0) {
                    hitDelay--;
                } else {
                    hitDelay = 0;
                }
                lives = 0;
                // finishRound clears roundOver, so the results are recorded on the first such
                // frame only.
                if (roundOver) {
                    finishRound();
                }
                // Same test as in drawWaveInfo: on a new best, or once the delay ends, the current
                // menu item is focused and the soft keys are left alone.
                if (!GameCanvas.victory && hitDelay == 0 || GameCanvas.victory) {
                    MenuPanel.focusItem(MenuPanel.currentIndex);
                    return;
                }
                GameCanvas.setSoftKeys(53, 53);
                break;
            default:
                break;
        }
    }

    /**
     * Tests every pair of live units (state not 0 or 5) by head distance against the sum of their
     * speed fields. Inside that sum less 50, scaled by layout[8] twice, with neither unit in state
     * 1 or 2, both crash. Inside the sum plus 2500 both are flagged in danger. The flags then
     * drive a per-unit warning timer and the hit or alert sound.
     */
    private void checkCollisions() {
        // Danger and pause flags are rebuilt from scratch on every call.
        for (int u = 7; u >= 0; u--) {
            units[u].paused = false;
            units[u].inDanger = false;
        }
        boolean collided = false;
        // Each pair is visited once, with u below other.
        for (int u = 0; u < 7; u++) {
            if (units[u].state != 0 && units[u].state != 5) {
                for (int other = u + 1; other < 8; other++) {
                    if (units[other].state != 0 && units[other].state != 5) {
                        int dx = units[u].headX - units[other].headX;
                        int dy = units[u].headY - units[other].headY;
                        // With layout[8] at 100, speeds 10 and 12 give r2 484: heads 20 apart
                        // (400) crash since 400 < 434, heads 50 apart (2500) only warn since 2500
                        // < 2984.
                        int r2 = (units[u].speed + units[other].speed) * (units[u].speed + units[other].speed);
                        int d2 = dx * dx + dy * dy;
                        // The margin evaluates left to right as ((-50 * layout[8] / 100) *
                        // layout[8] / 100). A pair with a unit in state 1 or 2 never crashes here
                        // but falls through to the near-miss test.
                        if (d2 < r2 + -50 * GameCanvas.layout[8] / 100 * GameCanvas.layout[8] / 100 && units[other].state != 1 && units[other].state != 2 && units[u].state != 1 && units[u].state != 2) {
                            // The state-6 check counts each unit's crash once in killCounts, and
                            // the first crash sets gameOver and roundOver together.
                            if (units[u].state != 6) {
                                killCounts[units[u].index]++;
                                units[u].state = 6;
                            }
                            if (units[other].state != 6) {
                                killCounts[units[other].index]++;
                                units[other].state = 6;
                            }
                            if (!gameOver) {
                                gameOver = true;
                                roundOver = true;
                            }
                            units[u].inDanger = true;
                            units[other].inDanger = true;
                            // collided, and with it the hit sound, is set only while at least one
                            // of the pair had not yet ended, so a pair still overlapping on later
                            // frames stays silent.
                            if (!units[u].ended || !units[other].ended) {
                                units[u].ended = true;
                                units[other].ended = true;
                                units[u].hasTarget = true;
                                units[other].hasTarget = true;
                                collided = true;
                            }
                        } else {
                            boolean blink = false;
                            // A near miss uses a margin of 2500. Both units are in danger, and on
                            // alternate frameCounter values they are drawn paused.
                            if (d2 < r2 + 2500 * GameCanvas.layout[8] / 100 * GameCanvas.layout[8] / 100) {
                                units[u].inDanger = true;
                                units[other].inDanger = true;
                                blink = frameCounter % 2 > 0;
                                units[u].hasTarget = true;
                                units[other].hasTarget = true;
                            }
                            if (blink) {
                                units[u].paused = true;
                                units[other].paused = true;
                            }
                        }
                    }
                }
            }
        }
        // hasTarget marks danger on this call and retryAllowed still holds the previous call's
        // value, so warned catches a unit newly in danger. Once set, warned stays set for the rest
        // of the loop: each unit from there on that is in danger gets mode 15, lowered to 14 at
        // once, and units out of danger drop to 0.
        boolean warned = false;
        for (int u = 0; u < 8; u++) {
            if (units[u].hasTarget && !units[u].retryAllowed) {
                warned = true;
            }
            units[u].retryAllowed = units[u].hasTarget;
            units[u].hasTarget = false;
            if (warned) {
                units[u].mode = 15;
            }
            if (!units[u].retryAllowed) {
                units[u].mode = 0;
            }
            if (units[u].mode > 0) {
                units[u].mode--;
            }
        }
        // The hit sound takes precedence over the alert on the same frame.
        if (collided) {
            GameCanvas.playHitSound();
        } else if (warned) {
            GameCanvas.playAlert();
        }
        // The counter wraps before reaching 0 from below, so it stays within 1 to 64000.
        frameCounter--;
        if (frameCounter == 0) {
            frameCounter = 64000;
        }
    }

    /**
     * Records a finished round for GameCanvas.level: play count and running average, best score
     * and bestStage, last score, peak units, total score and kill totals. It then saves and moves
     * menu 16 to item code 156. Clearing roundOver first keeps update from calling it again.
     */
    private void finishRound() {
        roundOver = false;
        GameCanvas.playCounts[GameCanvas.level]++;
        // Running average over playCounts: an average of 100 after 3 plays plus a score of 200
        // gives (300 + 200) / 4 = 125, truncated.
        GameCanvas.averageScores[GameCanvas.level] = (GameCanvas.averageScores[GameCanvas.level] * (GameCanvas.playCounts[GameCanvas.level] - 1) + score) / GameCanvas.playCounts[GameCanvas.level];
        // victory means strictly above the old best; update and drawWaveInfo use it to skip the
        // end delay.
        GameCanvas.victory = score > GameCanvas.bestScores[GameCanvas.level];
        if (GameCanvas.battlefield.score > GameCanvas.bestScores[GameCanvas.level]) {
            GameCanvas.bestScores[GameCanvas.level] = GameCanvas.battlefield.score;
            // bestStage counts zero digits from the thousands place down, stopping at the first
            // nonzero one, and subtracts 2 plus that count from 5: 1230 gives 3, and 10450 gives 2
            // (thousands digit 0, hundreds digit 4).
            int qualified = 2;
            int divisor = 1000;
            for (int d = 0; d < 5 && GameCanvas.battlefield.score / divisor % 10 == 0; divisor /= 10) {
                qualified++;
                d++;
            }
            bestStage = 5 - qualified;
            GameCanvas.recordBest();
        }
        GameCanvas.lastScores[GameCanvas.level] = score;
        // The stored peak keeps the larger of the saved value and this round's peakUnits.
        GameCanvas.peakUnits[GameCanvas.level] = GameCanvas.peakUnits[GameCanvas.level] >= peakUnits ? GameCanvas.peakUnits[GameCanvas.level] : peakUnits;
        GameCanvas.totalScores[GameCanvas.level] += score;
        for (int k = 0; k < 11; k++) {
            GameCanvas.killTotals[GameCanvas.level][k] += killCounts[k];
        }
        // saveScores runs after every per-level figure above has been updated, so all of them are
        // saved together.
        GameCanvas.saveScores();
        if (GameCanvas.victory) {
            GameCanvas.playBonus();
        }
        MenuPanel.selectItem(16, -1);
        int index = MenuPanel.findIndexOfCode(16, 156);
        MenuPanel.selectedIndex[16] = index;
    }
}
