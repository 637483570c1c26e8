/*
 * Runs every screen of the game from one class: enter, exit, paint, update and handleKey switch on
 * stateId to act as main menu, popup, splash, sliding story dialog, 10x10 puzzle board, menus,
 * name entry, results, scores, options or win screen. Almost all game state is static and shared
 * by every instance, while title tiles, scroll offset and visible rows live per instance and are
 * written by static helpers into the instances Game holds. enter pushes a screen onto
 * Game.screenStack and exit removes it. The board's update moves pieces, finds matches and checks
 * goals, and loadStage raises the dialog above it. All text goes through the shared lines vector.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screen {
    /**
     * Set when a passed level is followed by the score-sending popup. The popup's right soft key
     * then calls startLevel for the next level instead of setting pendingExit.
     */
    private static boolean nextLevelPending = false;
    /**
     * Outcome shown on the results screen: 0 when the board has no room left, 1 when a goal is
     * met. It picks the title key (T10 or T11) and whether sound 8 or 9 plays.
     */
    private static int resultKind = 0;
    /**
     * Shared buffer of wrapped text lines. loadText, prepareResultText and prepareWinScreen clear
     * and refill it, and every text-drawing state reads it, so a screen shows whatever was loaded
     * last. The scroll limits in handleKey also come from its size.
     */
    public static Vector lines = new Vector();
    public static int[] rowIndices = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private static boolean leftButtonPressed = false;
    private static boolean rightButtonPressed = false;
    /**
     * False while enter is running and after exit. A paint that finds it false only sets it back
     * to true and draws nothing for that frame.
     */
    private boolean active;
    /**
     * Gates board input, rotation and cursor drawing. Levels 3, 4, 8 and 9 start with it off, and
     * the dialog's close handling in update turns it back on for the stages that continue play.
     */
    private static boolean controlEnabled;
    /**
     * Cursor footprint width in cells: 2 for a normal piece, 3 while aiming the bomb (powerMode 1)
     * and 1 while picking a colour (powerMode 3). Cursor movement clamps cursorX to 10 - pieceW.
     */
    private static int pieceW = 0;
    /**
     * Cursor footprint height, kept in step with pieceW; cursorY is clamped to 10 - pieceH.
     */
    private static int pieceH = 0;
    public int stateId;
    /**
     * Level 9 counter. startLevel sets it to 10, and findMatches lowers it once for each side of a
     * clearing block that touches the kind-100 piece. The level ends when it is at or below 0.
     */
    static int targetsLeft;
    /**
     * Placements since the last special spawn. shiftPieces turns it into a kind-6 request in level
     * 7 when it reaches 4, and findMatches resets it whenever it requests a kind-5 spawn.
     */
    private static int moveCount = 0;
    /**
     * Running blast animations created by spawnShot. update ages and lifts each one, and drawBoard
     * paints them.
     */
    private static Vector shots = new Vector();
    /**
     * Power selected on the gauge, used as an index into thresholds: -1 none, 0 skip piece, 1
     * bomb, 4 colour clear. checkGaugeStart, updateGauge and cyclePower set it here.
     */
    static int powerLevel = -1;
    public boolean needsRepaint = false;
    /**
     * Vertical offset of the sliding dialog. enter starts it at -60, and update moves it 10 pixels
     * per tick, down to 0 on the way in and up to -ShipBoxLayout.titleY on the way out.
     */
    private int slideY = 0;
    /**
     * Slide direction of the dialog: 1 while appearing, set to -1 by handleKey when the dialog
     * should close.
     */
    private int slideDir = 0;
    /**
     * update resets this at the start of each board tick. findMatches, spawnShot and the colour
     * clear set it when they start clearing blocks. While it is true, board input, placement and
     * the settle step are held back.
     */
    static boolean boardBusy = false;
    /**
     * Top-left cell of the cursor footprint on the 10x10 board. Each cell is 32 pixels, hence the
     * << 5 when drawing.
     */
    private static int cursorX = 0;
    private static int cursorY = 0;
    /**
     * Cell where the tutorial requires the next piece to go (tryPlace checks it at turns 2, 3 and
     * 8), and where the guide outline is drawn. Firing the bomb also stores its aim here.
     */
    private static int lastCursorX = 0;
    private static int lastCursorY = 0;
    /**
     * Screen position of the blinking pointer that the placePopup helpers set for tutorial steps.
     * popupKind picks which of four icons is drawn.
     */
    private static int popupX = 0;
    private static int popupY = 0;
    private static boolean popupVisible = false;
    /**
     * Shows the blinking counter icon and the remaining count inside the dialog for levels 5 and
     * 7. While it is set, drawBoard skips its own copy of the counter.
     */
    private static boolean showHint = false;
    private static int popupKind = 0;
    /**
     * Tutorial progress for level 1, also used once by level 7. startNextEvent, tryPlace,
     * shiftPieces, skipPiece and findMatches move it through the scripted steps, and several input
     * and drawing checks allow actions only at values such as 7 or 8.
     */
    private static int turns = 0;
    /**
     * Rotations made during tutorial step 8, counted modulo 4. The placement there is accepted
     * only when exactly one rotation was made.
     */
    private static int rotateCount = 0;
    public static Graphics gfx;
    /**
     * Time after which update opens the results screen. Goal and loss paths set it 1500 ms ahead
     * so the last move can still be seen.
     */
    private static long pauseUntil = 0L;
    /**
     * Stage number given to loadStage. Together with levelType it forms the text keys
     * F<level>M<stage>..., and it selects the scripted hooks in startNextEvent and the dialog's
     * close handling.
     */
    private static int subLevel;
    /**
     * Sub-state of a screen, with a meaning per stateId: 16 or 17 on the main menu, 0 (avatar) or
     * 1 (name typing) on the name screen, the voice index on the dialog, and 0 or 1 for the two
     * score tables on the scores screen.
     */
    int screenStep = 0;
    public static ListMenu currentMenu = null;
    public static ListMenu menuNormal = null;
    public static ListMenu menuAlt = null;
    static ListMenu menuGame = null;
    static ListMenu menuLevels = null;
    static ListMenu menuPrompt = null;
    static ListMenu menuOptions = null;
    /**
     * Chooses menuAlt instead of menuNormal when the main menu is entered. resetBoard sets it when
     * a game starts; leaving the board or resetGame clears it.
     */
    private static boolean useAltMenu = false;
    /**
     * True while the board screen is on the stack (set in its enter, cleared in its exit).
     * drawPanel then leaves out the particle background.
     */
    private static boolean bgDrawn = false;
    public static boolean musicPlaying = false;
    /**
     * Set once the round is decided, by goal or by lack of room. It freezes board input and match
     * processing until the results screen is dismissed.
     */
    private static boolean timerArmed = false;
    /**
     * Makes the results screen open only once per decided round.
     */
    private static boolean timerFired = false;
    /**
     * Whether the current level's goal has been met. The dialog's close logic and the results
     * screen use it to choose between resuming play, arming the results timer and advancing.
     * startLevel and resetBoard clear it.
     */
    private static boolean goalReached = true;
    /**
     * Rows of lines this screen shows at once; equal to lines.size() when everything fits.
     */
    private int visibleRows;
    /**
     * Index of the first line shown. Scrolling keeps it between 0 and lines.size() - visibleRows.
     */
    private int scrollOffset = 0;
    /**
     * Whether scroll markers are drawn and space is reserved for them.
     */
    private boolean canScroll = false;
    /**
     * Pixel offset of the first text row. On the win screen, -1 marks the compact layout chosen by
     * prepareWinScreen.
     */
    private int listTop = 0;
    /**
     * Name text typed on the name screen; while it is empty the confirm key is not offered. enter
     * seeds it from playerName unless the name is still the placeholder ---.
     */
    static String pendingText = "";
    /**
     * Dialog animation clock. update adds 50 per tick up to 1200. Dividing by 100 gives the step
     * used for face frames (modulo 4) and for blinking (modulo 2). A value of 0 marks the first
     * tick, when the voice sound plays.
     */
    private static int talkTimer = 0;
    /**
     * Deferred leave request read by the splash and board updates. Splash keys, popup keys and the
     * scores screen set it, and the score prompt clears it.
     */
    private static boolean pendingExit = false;
    /**
     * Set by the info screen's left soft key. The main menu's next update then sets Main.running
     * to false.
     */
    private static boolean returnToMenu = false;
    /**
     * Whether the cursor footprint may be used at its current cell, recomputed by checkCanPlace.
     * It colours the cursor white or red and gates tryPlace.
     */
    private static boolean canPlace = true;
    /**
     * True from entering the results screen until it is dismissed or a level starts. It keeps
     * update from opening the results screen again.
     */
    private static boolean resultShown = false;
    /**
     * Time at which the current sparkle on the win screen ends. updateWinScreen moves it 3000 ms
     * ahead and picks a new spot once it has passed.
     */
    private static long nextFlashTime = 0L;
    /**
     * Frame offsets for the sparkle, indexed by the milliseconds left divided by 250. With 999
     * left the index is 3 and the offset 1; with 600 left, index 2 and offset 2; with 100 left,
     * index 0 and offset 0.
     */
    private static byte[] flashBytes = new byte[]{0, 1, 2, 1, 0};
    private static int sparkleX;
    private static int sparkleY;
    /**
     * Three layers of ten background particles, each stored as an x,y pair. The layer index
     * selects speed and icon.
     */
    private static int[][][] particles = new int[3][10][2];
    /**
     * Pixels each layer moves right per tick.
     */
    private static int[] particleSpeeds = new int[]{1, 3, 6};
    /**
     * Upper bound for new particle y values, set by initParticles.
     */
    private static int particleLimit = 100;
    /**
     * Vertical shift added to every particle when drawn.
     */
    private static int particleOffset = 40;
    private String title;
    private String message;
    private int titleX = 0;
    /**
     * Number of middle tiles in the title bar. The layout helpers first compute half of it, then
     * double it so the bar is symmetric about centerX.
     */
    private int titleSegments = 0;
    /**
     * Action code of a popup, chosen by showPopup's caller. handleKey and paint read it to decide
     * what the soft keys do and which of them are drawn.
     */
    private int actionId;
    /**
     * Labels for the level menu; showLevelMenu uses the first nine.
     */
    static String[] rankLabels = new String[11];
    /**
     * Phase of the dashed cursor outline. drawBoard adds 1 per paint and replaces 0 with -8, so
     * the dashes, spaced 8 pixels apart, appear to crawl.
     */
    private static int dashOffset = 0;
    /**
     * The 2x2 piece being placed, indexed [col][row].
     */
    private static Piece[][] currentPiece = new Piece[2][2];
    /**
     * The three upcoming 2x2 pieces in queue order. shiftPieces moves each one forward a slot and
     * refills afterNext.
     */
    private static Piece[][] nextPiece = new Piece[2][2];
    private static Piece[][] afterPiece = new Piece[2][2];
    private static Piece[][] afterNext = new Piece[2][2];
    /**
     * Animated preview positions. In portrait, each queued piece's x slides right 4 pixels per
     * tick toward its target; in landscape, its y slides down.
     */
    private static int nextSlideX;
    private static int afterSlideX;
    private static int lastSlideX;
    private static int nextSlideY;
    private static int afterSlideY;
    private static int lastSlideY;
    /**
     * Preview slot (1 to 3, used as index + 1 into GameData.previewOffsets) for each queued piece.
     * shiftPieces sets the slots one step back, and update restores each one as its piece arrives.
     */
    private static byte nextShift;
    private static byte afterShift;
    private static byte lastShift;
    /**
     * Resting positions the preview pieces slide toward.
     */
    private static int nextTargetX;
    private static int afterTargetX;
    private static int lastTargetX;
    private static int nextTargetY;
    private static int afterTargetY;
    private static int lastTargetY;
    /**
     * Frame of the badge animation started by shiftPieces: 0 to 7, then -1 when idle.
     */
    private static int flashIndex = -1;
    /**
     * Set when a move has changed the board. update keeps running match finding and goal checks
     * while it is set, and clears it when the move is finished or a goal is reached.
     */
    private static boolean dropPending = false;
    /**
     * Set when a bomb is fired and cleared when that move settles. Rotation and new board input
     * wait for it.
     */
    private static boolean rotatePending = false;
    /**
     * Set by skip, bomb and colour clear. The settle step then clears it instead of calling
     * shiftPieces.
     */
    private static boolean mergePending = false;
    /**
     * Match rounds in a row for the current move. tryPlace resets it, and each findMatches that
     * clears three or more adds one; later rounds raise the gauge and points more.
     */
    private static int comboCount = 0;
    /**
     * Bomb target and position in board pixels (cell * 32 + 16). bombX and bombY start at the
     * board edge, and update moves them back 5 pixels per tick until they reach the target.
     */
    private static int bombTargetX;
    private static int bombTargetY;
    private static int bombX;
    private static int bombY;
    /**
     * Direction from the target toward the bomb's starting edge; each value is 1 or -1.
     */
    private static int stepX;
    private static int stepY;
    /**
     * Arrow frame (0 to 3) and Graphics anchor that match the flight direction.
     */
    private static int arrowFrame;
    private static int arrowAnchor;
    /**
     * Ticks left until the bomb lands.
     */
    private static int stepsLeft;
    /**
     * Length of the arrow trail: 15 when fired, shortened by 5 over the last three ticks.
     */
    private static int arrowLen;
    /**
     * Block under the bomb's centre cell when it was fired. In level 3 its kind decides the
     * tutorial stage, and a kind-100 block gets a timestamp on landing.
     */
    private static Piece focusBlock = null;
    /**
     * Cells marked 1 by the current floodFill. findMatches allocates it and zeroes it after every
     * start cell.
     */
    private int[][] visitMap = null;
    /**
     * Number of cells the current floodFill reached.
     */
    private int clusterSize;
    /**
     * Shown score. update moves it one point per tick toward score.
     */
    private static int displayScore = 0;
    private static int score = 0;
    /**
     * Points earned by the current move; they are added to score when the board settles.
     */
    private static int pendingBonus = 0;
    /**
     * Shown gauge value, stepping toward gauge one unit per tick.
     */
    private static int gaugeDisplay = 0;
    /**
     * Power gauge, filled by clears (capped at 100 in findMatches) and spent on powers.
     */
    private static int gauge = 0;
    /**
     * 10x10 grid indexed [col][row]; null means empty. One Piece object may be referenced from
     * several cells, as with the blockers of levels 3, 8 and 9.
     */
    static Piece[][] board = null;
    /**
     * Sum of chainFlag over settled moves. It is added to the final score and shown on the results
     * screen.
     */
    private static int bonusTotal = 0;
    /**
     * Largest chainRun of any move; it is also added to the final score.
     */
    private static int maxChain = 0;
    /**
     * Becomes 1 when the current move cleared more than three blocks in a round or scored a second
     * round.
     */
    private static int chainFlag = 0;
    /**
     * Blocks cleared in rounds of three or more during the current move.
     */
    private static int chainRun = 0;
    /**
     * Next scripted piece set for the level 1 tutorial. initPieces reads eight entries per set and
     * deals random pieces once six sets are used.
     */
    private static int layoutIndex = 0;
    /**
     * What fire does on the board: 0 places the piece, 1 aims the 3x3 bomb, 2 means the bomb is
     * flying, 3 picks a colour to clear.
     */
    static int powerMode = 0;
    /**
     * Scripted tutorial pieces: six sets of eight values, two per cell in row-major order. The
     * even entry is passed as the fourth Piece argument and the odd entry as the third.
     */
    private static int[] layoutTable = new int[]{2, 1, 2, 1, 3, 0, 1, 3, 2, 1, 2, 1, 3, 0, 1, 3, 0, 1, 4, 2, 2, 1, 1, 3, 3, 3, 3, 3, 2, 1, 4, 3, 0, 1, 1, 3, 0, 1, 1, 3, 4, 3, 3, 1, 1, 2, 2, 2};
    /**
     * Requests a kind-5 piece in the next dealt set; it only takes effect in level 5, and
     * initPieces clears it after use.
     */
    private static boolean spawnSpecial5 = false;
    /**
     * Same request for a kind-6 piece, taking effect only in level 7.
     */
    private static boolean spawnSpecial7 = false;
    /**
     * Kind-5 blocks cleared; level 5 ends when this reaches its goal.
     */
    private static int clearedCount5 = 0;
    /**
     * Kind-6 blocks cleared; level 7 ends when this reaches its goal.
     */
    private static int clearedCount7 = 0;
    /**
     * 0 for survival and 1 to 9 for the campaign levels. Advancing past 9 to 10 opens the win
     * screen.
     */
    static int levelType = 0;
    /**
     * Gauge cost per power index: [0] skip (10), [1] bomb, [2] level 2's goal, [3] the gauge level
     * at which points double (95), [4] colour clear. A 0 entry switches that power or marker off
     * for the level.
     */
    private static int[] thresholds = null;
    /**
     * Goals indexed [levelType - 1][difficulty] by the goal checks and by the %s3% to %s6%
     * placeholders in loadText.
     */
    private static int[][] levelGoals = new int[][]{{50, 60, 60}, {30, 40, 40}, {0, 0, 0}, {8, 11, 11}, {6, 8, 8}, {80, 100, 100}, {6, 8, 8}, {6, 5, 5}, {0, 0, 0}};
    /**
     * Level 4 progress: 0 at start, 1 after the first clear of three or more, 2 once stage 2 has
     * been shown.
     */
    private static int phaseFlag = 0;
    /**
     * Subtracted from the bomb and colour-clear costs: 5 on difficulty 0, 0 otherwise.
     */
    private static int difficultyBonus = 0;
    /**
     * Profile field saved by Game.save. The placeholder --- marks a profile with no name yet,
     * which sends the main menu to the name screen.
     */
    static String playerName = "---";
    static int bestScore = 0;
    /**
     * Highest level index the player may start. Level menu entries above it are locked.
     */
    static byte unlockedLevel = 0;
    /**
     * Level index the saved score belongs to. Starting that level again resumes with savedScore.
     */
    static byte playedLevel = 0;
    static int savedScore = 0;
    static byte avatarType = 0;
    static byte avatarChoice = 0;
    /**
     * Icon base of the current speaker's face; its four frames follow it. It is -1 before the
     * first dialog, so the first event always loads face images.
     */
    private static int faceOffset = -1;
    /**
     * Index of the current dialog event; eventCount below is the index of the stage's last event.
     */
    private static int eventStep = 0;
    private static int eventCount = 0;
    /**
     * True while the dialog is still moving. Text and paging wait until it stops.
     */
    private boolean slidingIn = false;
    /**
     * Face frames loaded from resources when Main.useFaceImages is set.
     */
    private static Image[] faces = new Image[]{null, null, null, null};

    /**
     * Stores which screen this instance plays. Nothing is shown until enter is called.
     */
    public Screen(int stateId) {
        this.stateId = stateId;
    }

    /**
     * Prepares the screen for its state and pushes it onto Game.screenStack if it is not already
     * there. It marks the screen active only at the end, so a paint during setup draws nothing.
     */
    public final void enter() {
        this.active = false;
        // Clears all touch regions; paint adds back the ones this screen needs.
        GameView.removeRegion(-1);

        switch (this.stateId) {
            case 0:
                this.screenStep = 16;
                this.needsRepaint = true;
                // The game-mode menu is built once and kept; later visits reuse it.
                if (menuGame == null) {
                    menuGame = new ListMenu(AppConfig.getProperty("GZ"), true);
                    menuGame.addItem(AppConfig.getProperty("G0"), 4);
                    menuGame.addItem(AppConfig.getProperty("G1"), 9);
                }

                // menuAlt is used after a game has been started. The selection returns to the
                // first entry.
                currentMenu = useAltMenu ? menuAlt : menuNormal;
                currentMenu.selected = 0;
                currentMenu.layout();
                // Spreads the particles over the full screen height and starts the menu music,
                // looping (-1).
                initParticles(0, GameView.screenHeight);
                playSound(0, -1);
                musicPlaying = true;
                break;
            case 3:
                // The dialog starts 60 pixels above its resting place and slides in.
                this.slideY = -60;
                this.slideDir = 1;
                this.slidingIn = true;
                break;
            case 4:
                // Tells drawPanel-based overlays above the board to skip their particle
                // background.
                bgDrawn = true;
                this.needsRepaint = true;
                break;
            case 8:
                this.screenStep = 0;
                avatarChoice = avatarType;
                // A placeholder name starts the editor empty; otherwise it starts with the current
                // name.
                if (playerName.endsWith("---")) {
                    pendingText = "";
                } else {
                    pendingText = playerName;
                }
                break;
            case 9:
                // Adds the end-of-round bonus and best chain to score before the text is built, so
                // prepareResultText can show the base as score minus both.
                score += maxChain + bonusTotal;
                resultShown = true;
                this.title = AppConfig.getProperty("T" + (10 + resultKind));
                prepareResultText();
                break;
            case 10:
                // Rebuilt on every visit: two entries, whose ids lead to score tables 0 and 1.
                menuPrompt = new ListMenu(AppConfig.getProperty("M2"), true);
                menuPrompt.addItem(AppConfig.getProperty("G0"), 10);
                menuPrompt.addItem(AppConfig.getProperty("G1"), 11);
                loadText("R0T", 8, ShipBoxLayout.gridSpanX);
                menuPrompt.layout();
                break;
            case 11:
                this.title = AppConfig.getProperty("G" + this.screenStep);
                layoutScores();
                break;
            case 12:
                // Labels reflect the current settings. handleKey later rewrites items 0 and 2 in
                // place, so the order of the entries matters.
                menuOptions = new ListMenu(AppConfig.getProperty("M3"), true);
                if (Settings.soundEnabled) {
                    menuOptions.addItem(AppConfig.getProperty("O0") + " " + AppConfig.getProperty("ON"), 13);
                } else {
                    menuOptions.addItem(AppConfig.getProperty("O0") + " " + AppConfig.getProperty("OFF"), 13);
                }

                menuOptions.addItem(AppConfig.getProperty("O1"), 12);
                // Only difficulties 0 and 1 get a labelled entry.
                if (Game.difficulty == 0) {
                    menuOptions.addItem(AppConfig.getProperty("O2") + " " + AppConfig.getProperty("D0"), 14);
                } else if (Game.difficulty == 1) {
                    menuOptions.addItem(AppConfig.getProperty("O2") + " " + AppConfig.getProperty("D1"), 14);
                }

                loadText("O0T", 8, ShipBoxLayout.gridSpanX);
                menuOptions.layout();
                break;
            case 13:
                prepareWinScreen();
                break;
            default:
                break;
        }

        // A screen entered again while it is on the stack is not pushed twice.
        if (!Game.screenStack.contains(this)) {
            Game.screenStack.addElement(this);
        }

        this.active = true;
    }

    /**
     * Removes touch regions, resets board-only state for the board screen and pops this screen,
     * then runs the garbage collector and pauses 100 ms.
     */
    public final void exit() {
        GameView.removeRegion(-1);
        switch (this.stateId) {
            case 4:
                bgDrawn = false;
                break;
            default:
                break;
        }

        Game.screenStack.removeElement(this);
        this.active = false;
        System.gc();
        Main.sleep(100L);
    }

    public final void paint() {
        // The first paint after the screen became inactive only re-arms it.
        if (!this.active) {
            this.active = true;
            return;
        }

        switch (this.stateId) {
            case 0:
                switch (this.screenStep) {
                    case 16:
                    case 17:
                        gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
                        drawParticles();
                        // The menu list is drawn only while this screen is topmost; with another
                        // screen above it, only the particles show.
                        if (this.screenStep == 16 && Game.screenStack.elementAt(Game.screenStack.size() - 1) == this) {
                            currentMenu.paint(gfx);
                        }
                        break;
                    default:
                        break;
                }

                if (Game.isTopScreen(this)) {
                    drawLeftButton(112);
                }
                return;
            case 1:
                GameView.removeRegion(-1);
                // The popup state draws from Game.popupScreen's fields, where showPopup and
                // relayoutPopup store its layout.
                drawPanel(gfx, Game.popupScreen.titleX, Game.popupScreen.titleSegments, Game.popupScreen.title, true);
                AppConfig.drawLines(
                        gfx,
                        1,
                        lines,
                        ShipBoxLayout.leftPanelX,
                        ShipBoxLayout.topBarInner + Game.popupScreen.listTop - 1,
                        ShipBoxLayout.gridSpanX,
                        AppConfig.normalFont.getLineHeight() - BitmapFont.shadowOffset,
                        Graphics.TOP | Graphics.LEFT,
                        Game.popupScreen.canScroll,
                        Game.popupScreen.scrollOffset,
                        Game.popupScreen.visibleRows,
                        2
                );

                drawRightButton(110);
                // Extra left soft key: a link action for the About popup (5), and an accept key
                // for invite (16), score sending (17) and global scores (0).
                if (Game.popupScreen.actionId == 5 && Main.aboutLinkEnabled) {
                    drawLeftButton(113);
                }

                if (Game.popupScreen.actionId == 16 || Game.popupScreen.actionId == 17 || Game.popupScreen.actionId == 0) {
                    drawLeftButton(117);
                }
                return;
            case 2:
                drawBackground(true);
                return;
            case 3: {
                GameView.removeRegion(-1);
                gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                Icons.draw(gfx, ShipBoxLayout.rightEdge, this.slideY, 108, Graphics.TOP | Graphics.LEFT);
                // Stacks the dialog background: a top piece, dialogRows middle pieces, then the
                // bar pieces at topBarY.
                int rowY = this.slideY + Icons.getHeight(108);

                for (int row = 0; row < ShipBoxLayout.dialogRows; row++) {
                    Icons.draw(gfx, ShipBoxLayout.rightEdge, rowY, 107, Graphics.TOP | Graphics.LEFT);
                    rowY += Icons.getHeight(107);
                }

                Icons.draw(gfx, ShipBoxLayout.rightEdge, this.slideY + ShipBoxLayout.topBarY, 107, Graphics.BOTTOM | Graphics.LEFT);
                Icons.draw(gfx, ShipBoxLayout.rightEdge, this.slideY + ShipBoxLayout.topBarY, 105, Graphics.TOP | Graphics.LEFT);
                Icons.draw(gfx, ShipBoxLayout.rightEdge + Icons.getWidth(105), this.slideY + ShipBoxLayout.topBarY, 106, Graphics.TOP | Graphics.LEFT);
                // The icon at +310 and its touch region, which uses the same action as the right
                // soft key's region, are left out in level 1. handleKey likewise ignores the right
                // soft key on the dialog there.
                if (levelType != 1) {
                    Icons.draw(gfx, ShipBoxLayout.rightEdge + 310, this.slideY + ShipBoxLayout.bottomBarY, 104, Graphics.TOP | Graphics.LEFT);
                    int width = Icons.getWidth(104);
                    int height = Icons.getHeight(104);
                    int x = ShipBoxLayout.rightEdge + 310;
                    int y = this.slideY + ShipBoxLayout.bottomBarY;
                    // With a large-touch setting, the touch area grows to at least fontSizeSetting
                    // square, centred on the icon and pushed back inside the screen. Example: an
                    // icon 30 wide with a setting of 50 moves x left by 10 and widens to 50.
                    if (AppConfig.fontSizeSetting > 0) {
                        if (width < AppConfig.fontSizeSetting) {
                            x -= AppConfig.fontSizeSetting - width >> 1;
                            if (x + AppConfig.fontSizeSetting > GameView.screenWidth) {
                                x = GameView.screenWidth - AppConfig.fontSizeSetting;
                            }

                            width = AppConfig.fontSizeSetting;
                        }

                        if (height < AppConfig.fontSizeSetting) {
                            y -= AppConfig.fontSizeSetting - height >> 1;
                            if (y + AppConfig.fontSizeSetting > GameView.screenHeight) {
                                y = GameView.screenHeight - AppConfig.fontSizeSetting;
                            }

                            height = AppConfig.fontSizeSetting;
                        }
                    }

                    // Region 1 with action 1 matches the right soft key's area; the region added
                    // below with action 0 matches the left one.
                    GameView.addRegion(1, x, y, width, height, 1);
                }

                Icons.draw(gfx, ShipBoxLayout.rightEdge + 149, this.slideY + ShipBoxLayout.bottomBarY, 103, Graphics.TOP | Graphics.LEFT);
                int width = Icons.getWidth(103);
                int height = Icons.getHeight(103);
                int x = ShipBoxLayout.rightEdge + 149;
                int y = this.slideY + ShipBoxLayout.bottomBarY;
                if (AppConfig.fontSizeSetting > 0) {
                    if (width < AppConfig.fontSizeSetting) {
                        x -= AppConfig.fontSizeSetting - width >> 1;
                        if (x + AppConfig.fontSizeSetting > GameView.screenWidth) {
                            x = GameView.screenWidth - AppConfig.fontSizeSetting;
                        }

                        width = AppConfig.fontSizeSetting;
                    }

                    if (height < AppConfig.fontSizeSetting) {
                        y -= AppConfig.fontSizeSetting - height >> 1;
                        if (y + AppConfig.fontSizeSetting > GameView.screenHeight) {
                            y = GameView.screenHeight - AppConfig.fontSizeSetting;
                        }

                        height = AppConfig.fontSizeSetting;
                    }
                }

                GameView.addRegion(0, x, y, width, height, 0);
                // Text appears only once the dialog has stopped sliding.
                if (!this.slidingIn) {
                    AppConfig.drawString(gfx, Game.dialogScreen.title, ShipBoxLayout.rightEdge + 71, 15, Graphics.VCENTER | Graphics.HCENTER, 16);
                    AppConfig.drawLines(
                            gfx,
                            8,
                            lines,
                            ShipBoxLayout.rightEdge + 146,
                            this.slideY + 9 + Game.dialogScreen.listTop + 1,
                            195,
                            AppConfig.smallFont.getLineHeight() - BitmapFont.shadowOffset,
                            Graphics.TOP | Graphics.LEFT,
                            Game.dialogScreen.canScroll,
                            Game.dialogScreen.scrollOffset,
                            Game.dialogScreen.visibleRows,
                            2
                    );
                }

                // The face frame changes every 100 talkTimer units; talkTimer 250 gives frame 2.
                if (Main.useFaceImages) {
                    gfx.drawImage(faces[talkTimer / 100 % 4], ShipBoxLayout.rightEdge + 6, this.slideY + ShipBoxLayout.bottomBarY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    Icons.draw(
                            gfx,
                            ShipBoxLayout.rightEdge + 6,
                            this.slideY + ShipBoxLayout.bottomBarY,
                            faceOffset + talkTimer / 100 % 4,
                            Graphics.BOTTOM | Graphics.LEFT
                    );
                }

                // The pointer blinks: it is shown while talkTimer / 100 is even.
                if (popupVisible && talkTimer / 100 % 2 == 0) {
                    if (popupKind == 1) {
                        Icons.draw(gfx, popupX, popupY, 48, Graphics.TOP | Graphics.LEFT);
                    } else if (popupKind == 2) {
                        Icons.draw(gfx, popupX, popupY, 49, Graphics.TOP | Graphics.LEFT);
                    } else if (popupKind == 3) {
                        Icons.draw(gfx, popupX, popupY, 50, Graphics.TOP | Graphics.LEFT);
                    } else {
                        Icons.draw(gfx, popupX, popupY, 51, Graphics.TOP | Graphics.LEFT);
                    }
                }

                if (showHint) {
                    if (talkTimer / 100 % 2 == 0) {
                        Icons.draw(gfx, ShipBoxLayout.iconX, ShipBoxLayout.iconY, 109, Graphics.VCENTER | Graphics.HCENTER);
                    }

                    // Remaining count, never below 0: a goal of 6 with 8 cleared shows 0.
                    if (levelType == 5) {
                        AppConfig.drawString(
                                gfx,
                                "" + (levelGoals[levelType - 1][Game.difficulty] - clearedCount5 < 0 ? 0 : levelGoals[levelType - 1][Game.difficulty] - clearedCount5),
                                ShipBoxLayout.detailX,
                                ShipBoxLayout.iconY,
                                Graphics.VCENTER | Graphics.HCENTER,
                                16
                        );
                    }

                    if (levelType == 7) {
                        AppConfig.drawString(
                                gfx,
                                "" + (levelGoals[levelType - 1][Game.difficulty] - clearedCount7 < 0 ? 0 : levelGoals[levelType - 1][Game.difficulty] - clearedCount7),
                                ShipBoxLayout.detailX,
                                ShipBoxLayout.iconY,
                                Graphics.VCENTER | Graphics.HCENTER,
                                16
                        );
                    }
                }
                return;
            }
            case 4:
                this.drawBoard();
                return;
            case 5:
                menuGame.paint(gfx);
                drawRightButton(110);
                drawLeftButton(117);
                return;
            case 6:
                paintInfo();
                return;
            case 7:
                menuLevels.paint(gfx);
                drawRightButton(110);
                // Locked entries get a different left key; handleKey does not start them.
                if (menuLevels.selected > unlockedLevel) {
                    drawLeftButton(118);
                    return;
                }

                drawLeftButton(117);
                return;
            case 8:
                if (this.screenStep == 0) {
                    // Splits the space left by the 128-pixel avatar and the text into three equal
                    // gaps: above the avatar, between avatar and text, and below. Example: grid
                    // height 300 with 4 lines of 16 gives (300 - 128 - 64) / 3 = 36.
                    int gap = (ShipBoxLayout.gridHeight - 128 - (AppConfig.smallFont.getLineHeight() - BitmapFont.shadowOffset) * lines.size()) / 3;
                    int top = ShipBoxLayout.topBarInner + gap;
                    drawPanel(gfx, Hitbox.titleX, Hitbox.titleSegments, Hitbox.title, true);
                    if (Main.useFaceImages) {
                        gfx.drawImage(Hitbox.avatars[avatarChoice == 0 ? 0 : 1], ShipBoxLayout.centerX, top, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        Icons.draw(gfx, ShipBoxLayout.centerX, top, avatarChoice == 0 ? 16 : 8, Graphics.TOP | Graphics.HCENTER);
                    }

                    // Region 3 covers the avatar. Regions 4 and 5, with actions 3 and 4, cover the
                    // areas left and right of it.
                    GameView.addRegion(3, ShipBoxLayout.centerX - 64, top, 128, 128, 2);
                    Icons.draw(gfx, ShipBoxLayout.gridRightEdge, top + 64, 125, Graphics.VCENTER | Graphics.LEFT);
                    GameView.addRegion(4, 0, top, ShipBoxLayout.centerX - 64, 128, 3);
                    Icons.draw(gfx, ShipBoxLayout.gridRightEdge + ShipBoxLayout.gridWidth, top + 64, 134, Graphics.VCENTER | Graphics.RIGHT);
                    GameView.addRegion(
                            5,
                            ShipBoxLayout.centerX + 64,
                            top,
                            GameView.screenWidth - (ShipBoxLayout.centerX + 64),
                            Icons.getHeight(16),
                            4
                    );

                    AppConfig.drawLines(
                            gfx,
                            8,
                            lines,
                            ShipBoxLayout.centerX,
                            top + 128 + gap,
                            ShipBoxLayout.gridSpanX,
                            AppConfig.smallFont.getLineHeight() - BitmapFont.shadowOffset,
                            Graphics.TOP | Graphics.HCENTER,
                            false,
                            0,
                            lines.size(),
                            0
                    );

                    drawLeftButton(117);
                    // The confirm key shows only once a name has been typed.
                    if (pendingText.length() > 0) {
                        drawRightButton(110);
                    }
                    return;
                }

                // In the typing step, Hitbox draws the editor, and the keys drawn depend on
                // whether any text has been typed.
                Hitbox.paint(gfx);
                if (pendingText.length() == 0) {
                    drawRightButton(110);
                } else {
                    drawRightButton(115);
                }

                if (pendingText.length() == 0) {
                    drawLeftButton(118);
                    return;
                }

                drawLeftButton(117);
                return;
            case 9:
                GameView.removeRegion(-1);
                drawPanel(gfx, this.titleX, this.titleSegments, this.title, false);
                // Centres the text block vertically in the panel.
                AppConfig.drawLines(
                        gfx,
                        8,
                        lines,
                        ShipBoxLayout.centerX,
                        ShipBoxLayout.topBarInner
                                + (ShipBoxLayout.gridHeight
                                        - (AppConfig.smallFont.getLineHeight() - BitmapFont.shadowOffset) * lines.size()
                                        >> 1),
                        ShipBoxLayout.gridSpanX,
                        AppConfig.smallFont.getLineHeight() - BitmapFont.shadowOffset,
                        Graphics.TOP | Graphics.HCENTER,
                        false,
                        0,
                        lines.size(),
                        0
                );

                drawRightButton(112);
                return;
            case 10:
                menuPrompt.paint(gfx);
                drawRightButton(110);
                drawLeftButton(117);
                return;
            case 11:
                drawScores();
                return;
            case 12:
                menuOptions.paint(gfx);
                drawRightButton(110);
                return;
            case 13:
                this.paintWinScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Moves the particles. Once the previous sparkle's time has passed, it schedules the next one
     * 3000 ms ahead at a random point of GameData.sparklePoints, which holds x,y pairs at index *
     * 2 and index * 2 + 1.
     */
    private void updateWinScreen() {
        advanceParticles();
        if (nextFlashTime < Game.currentTime) {
            nextFlashTime = Game.currentTime + 3000L;
            int index = Game.random(GameData.sparklePoints.length >> 1);
            sparkleX = GameData.sparklePoints[index << 1];
            sparkleY = GameData.sparklePoints[(index << 1) + 1];
        }
    }

    /**
     * Draws the win screen on black: particles, the heading with %s0% replaced by playerName, the
     * icon-52 image, the text lines, and a sparkle during the last second before nextFlashTime.
     */
    private void paintWinScreen() {
        GameView.removeRegion(-1);
        gfx.setColor(0);
        gfx.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        drawParticles();
        String text = AppConfig.getProperty("T2");
        int index = text.indexOf("%s0%");
        if (index != -1) {
            text = text.substring(0, index) + playerName + text.substring(index + "%s0%".length());
        }

        AppConfig.drawString(
                gfx,
                text,
                GameView.screenWidth >> 1,
                this.listTop == -1 ? 3 : this.listTop,
                Graphics.TOP | Graphics.HCENTER,
                2
        );

        // The image is centred horizontally. Its top follows the margin prepareWinScreen chose:
        // listTop * 2 below the heading, or 3 in the compact layout.
        int logoX = GameView.screenWidth - Icons.getWidth(52) >> 1;
        int logoY = AppConfig.getFontHeight(2)
                + (this.listTop == -1 ? 3 : this.listTop << 1);

        Icons.draw(gfx, logoX, logoY, 52, Graphics.TOP | Graphics.LEFT);
        int textY;
        // The compact layout pins the text to the screen bottom with a 3-pixel margin; otherwise
        // the text follows the image by one more margin.
        if (this.listTop == -1) {
            textY = GameView.screenHeight
                    - lines.size() * (AppConfig.normalFont.getLineHeight() - BitmapFont.shadowOffset)
                    - 3;
        } else {
            textY = logoY + Icons.getHeight(52) + this.listTop;
        }

        AppConfig.drawLines(
                gfx,
                1,
                lines,
                GameView.screenWidth >> 1,
                textY,
                GameView.screenWidth,
                AppConfig.normalFont.getLineHeight() - BitmapFont.shadowOffset,
                Graphics.TOP | Graphics.HCENTER,
                false,
                0,
                lines.size(),
                0
        );

        int remaining;
        // Only during the last 1000 ms before nextFlashTime; remaining / 250 runs 3, 2, 1, 0 as
        // time passes.
        if ((remaining = (int) (nextFlashTime - Game.currentTime)) < 1000 && remaining >= 0) {
            Icons.draw(
                    gfx,
                    logoX + sparkleX,
                    logoY + sparkleY,
                    21 + flashBytes[remaining / 250],
                    Graphics.VCENTER | Graphics.HCENTER
            );
        }

        drawRightButton(112);
    }

    /**
     * Draws the info screen: a panel without title, both soft keys, and the lines centred
     * vertically at full line height.
     */
    private static void paintInfo() {
        drawPanel(gfx, 0, 0, null, true);
        drawLeftButton(117);
        drawRightButton(110);
        int top = ShipBoxLayout.topBarInner
                + (ShipBoxLayout.gridHeight
                        - lines.size() * AppConfig.normalFont.getLineHeight()
                        >> 1);
        AppConfig.drawLines(
                gfx,
                1,
                lines,
                GameView.screenWidth >> 1,
                top,
                ShipBoxLayout.gridSpanX,
                AppConfig.normalFont.getLineHeight(),
                Graphics.TOP | Graphics.HCENTER,
                false,
                0,
                lines.size(),
                0
        );
    }

    /**
     * Draws the icon in the bottom-right corner, moved 2 pixels while the key is held, and
     * registers touch region 1 over it. With a large-touch setting the area is at least
     * fontSizeSetting and a quarter of the screen wide, and at least 100 high when the setting is
     * above 40. Example: on a 240-wide screen an icon 30 wide gives width 35, and a setting of 20
     * raises it to 60.
     */
    private static void drawRightButton(int icon) {
        int pressOffset = 0;
        if (rightButtonPressed) {
            pressOffset = 2;
        }

        Icons.draw(gfx, GameView.screenWidth - 3 + pressOffset, GameView.screenHeight - 3 + pressOffset, icon, Graphics.BOTTOM | Graphics.RIGHT);
        int width = Icons.getWidth(icon) + 5;
        int height = Icons.getHeight(icon) + 5;
        if (AppConfig.fontSizeSetting > 0) {
            int minWidth = width < AppConfig.fontSizeSetting ? AppConfig.fontSizeSetting : width;
            width = minWidth < GameView.screenWidth >> 2 ? GameView.screenWidth >> 2 : minWidth;
            if (AppConfig.fontSizeSetting > 40) {
                height = height < 100 ? 100 : height;
            } else {
                height = height < AppConfig.fontSizeSetting ? AppConfig.fontSizeSetting : height;
            }
        }

        GameView.addRegion(1, GameView.screenWidth - width, GameView.screenHeight - height, width + 1, height + 1, 1);
    }

    /**
     * Left counterpart: the icon sits bottom-left, and touch region 0 starts one pixel left of the
     * screen edge, sized by the same rules.
     */
    private static void drawLeftButton(int icon) {
        int pressOffset = 0;
        if (leftButtonPressed) {
            pressOffset = 2;
        }

        Icons.draw(gfx, pressOffset + 3, GameView.screenHeight - 3 + pressOffset, icon, Graphics.BOTTOM | Graphics.LEFT);
        int width = Icons.getWidth(icon) + 5;
        int height = Icons.getHeight(icon) + 5;
        if (AppConfig.fontSizeSetting > 0) {
            int minWidth = width < AppConfig.fontSizeSetting ? AppConfig.fontSizeSetting : width;
            width = minWidth < GameView.screenWidth >> 2 ? GameView.screenWidth >> 2 : minWidth;
            if (AppConfig.fontSizeSetting > 40) {
                height = height < 100 ? 100 : height;
            } else {
                height = height < AppConfig.fontSizeSetting ? AppConfig.fontSizeSetting : height;
            }
        }

        GameView.addRegion(0, -1, GameView.screenHeight - height, width, height + 1, 0);
    }

    /**
     * Scatters every particle to a random x across the screen and a random y below limit, and
     * resets the vertical shift.
     */
    static void initParticles(int unused, int limit) {
        particleLimit = limit;
        particleOffset = 0;

        for (int layer = 0; layer < 3; layer++) {
            for (int index = 0; index < particles[0].length; index++) {
                particles[layer][index][0] = Game.random(GameView.screenWidth);
                particles[layer][index][1] = Game.random(particleLimit);
            }
        }
    }

    /**
     * Draws the three layers, each with its own icon, particleOffset below the stored y.
     */
    private static void drawParticles() {
        for (int layer = 0; layer < 3; layer++) {
            int icon;
            if (layer == 0) {
                icon = 138;
            } else if (layer == 1) {
                icon = 139;
            } else {
                icon = 140;
            }

            for (int index = 0; index < particles[layer].length; index++) {
                Icons.draw(
                        gfx,
                        particles[layer][index][0],
                        particleOffset + particles[layer][index][1],
                        icon,
                        0
                );
            }
        }
    }

    /**
     * Moves each layer right by its speed. A particle past the right edge restarts at x -2 with a
     * new random y.
     */
    private static void advanceParticles() {
        for (int layer = 0; layer < 3; layer++) {
            for (int index = 0; index < particles[layer].length; index++) {
                particles[layer][index][0] += particleSpeeds[layer];
                if (particles[layer][index][0] > GameView.screenWidth) {
                    particles[layer][index][0] = -2;
                    particles[layer][index][1] = Game.random(particleLimit);
                }
            }
        }
    }

    /**
     * Clears to black and draws the splash for Main.splashMode. Mode 2 puts two images side by
     * side or stacked by orientation; mode 3 centres one; modes 0 and 1 use the full image or pick
     * one by orientation; other modes draw none. withPrompt adds the sound question and both soft
     * keys.
     */
    static void drawBackground(boolean withPrompt) {
        gfx.setColor(0, 0, 0);
        int width = GameView.screenWidth;
        int height = GameView.screenHeight;
        gfx.setClip(0, 0, width, height);
        gfx.fillRect(0, 0, width, height);
        if (Main.splashMode == 2) {
            int half;
            // Portrait: each image is centred in its half of the height. Example: height 320 and
            // images 100 high put the first top at (160 - 100) >> 1 = 30 and the second at 160 +
            // 30 = 190.
            if (width < height) {
                half = height >> 1;
                gfx.drawImage(Main.splashImage, width >> 1, half - Main.splashImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
                gfx.drawImage(Main.splashImageAlt, width >> 1, half + (half - Main.splashImageAlt.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            } else {
                half = width >> 1;
                gfx.drawImage(Main.splashImage, half - Main.splashImage.getWidth() >> 1, height >> 1, Graphics.VCENTER | Graphics.LEFT);
                gfx.drawImage(Main.splashImageAlt, half + (half - Main.splashImageAlt.getWidth() >> 1), height >> 1, Graphics.VCENTER | Graphics.LEFT);
            }
        } else if (Main.splashMode != 0 && Main.splashMode != 1) {
            if (Main.splashMode == 3) {
                gfx.drawImage(Main.splashImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
            }
        } else if (Main.splashFullImage != null) {
            gfx.drawImage(Main.splashFullImage, width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        } else if (width < height) {
            gfx.drawImage(Main.splashImage, width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        } else {
            gfx.drawImage(Main.splashImageAlt, width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        }

        if (withPrompt) {
            AppConfig.drawString(
                    gfx,
                    AppConfig.getProperty("SOUND"),
                    GameView.screenWidth >> 1,
                    GameView.screenHeight
                            - AppConfig.getFontHeight(2)
                            - (Icons.getHeight(117) + 5),
                    Graphics.TOP | Graphics.HCENTER,
                    2
            );

            drawLeftButton(117);
            drawRightButton(112);
        }
    }

    /**
     * Opens the game-mode screen and loads the description of the selected mode, keyed G<index>T.
     */
    private static void showGameInfo() {
        Game.gameMenuScreen.enter();
        loadText("G" + menuGame.selected + "T", 8, ShipBoxLayout.gridSpanX);
    }

    /**
     * Builds the level menu anew. Unlocked levels get id 4 and their label; the rest show --- with
     * id 0, which handleKey does not start. The selection starts on the last played level.
     */
    private static void showLevelMenu() {
        Game.levelScreen.enter();
        menuLevels = new ListMenu(AppConfig.getProperty("LZ"), false);
        if (Main.cheatEnabled) {
            unlockedLevel = 8;
        }

        for (int level = 0; level < 9; level++) {
            if (level <= unlockedLevel) {
                menuLevels.addItem(rankLabels[level], 4);
            } else {
                menuLevels.addItem("---", 0);
            }
        }

        menuLevels.selected = playedLevel;
        menuLevels.layout();
    }

    /**
     * Sets the win screen margin to a quarter of the height left after heading, image and text.
     * Example: height 320, heading 20, image 100 and five lines of 16 give (320 - 20 - 100 - 80) /
     * 4 = 30. Below 3 pixels the compact layout (-1) is used.
     */
    static void prepareWinScreen() {
        initParticles(0, GameView.screenHeight);
        loadText("TWIN", 1, GameView.screenWidth - 20);
        Game.winScreen.listTop =
                (GameView.screenHeight - AppConfig.getFontHeight(2) - Icons.getHeight(52) - lines.size() * (AppConfig.normalFont.getLineHeight() - BitmapFont.shadowOffset))
                        / 4;
        if (Game.winScreen.listTop < 3) {
            Game.winScreen.listTop = -1;
        }
    }

    /**
     * Sizes the results title bar and builds the score breakdown text, with one variant per
     * combination of bonus and chain being zero, then wraps it into lines.
     */
    static void prepareResultText() {
        // Title tiles are half the title width divided by the tile width, rounded up when the
        // remainder exceeds half a tile. Example: width 200 with tile 16 gives 100 / 16 = 6 with
        // remainder 4, kept at 6; titleX is centerX - 96 minus the left cap, and the segment count
        // becomes 12.
        Game.resultScreen.titleSegments = (AppConfig.titleFont.getStringWidth(Game.resultScreen.title) >> 1) / Icons.getWidth(144);
        if ((AppConfig.titleFont.getStringWidth(Game.resultScreen.title) >> 1) - Game.resultScreen.titleSegments * Icons.getWidth(144) > Icons.getWidth(144) >> 1) {
            Game.resultScreen.titleSegments++;
        }

        Game.resultScreen.titleX = ShipBoxLayout.centerX - Game.resultScreen.titleSegments * Icons.getWidth(144) - Icons.getWidth(143);
        Game.resultScreen.titleSegments = Game.resultScreen.titleSegments << 1;
        // Values go inside braces for markBracedLines. score already holds base plus bonus plus
        // chain. Example: score 500, bonus 3 and chain 40 read 500 (457 + 3 + 40).
        String text = AppConfig.getProperty("T3") + "\n{";
        if (maxChain > 0 && bonusTotal > 0) {
            text = text + "" + score + " (" + (score - maxChain - bonusTotal) + " + " + bonusTotal + " + " + maxChain + ")";
        }

        if (maxChain > 0 && bonusTotal == 0) {
            text = text + "" + score + " (" + (score - maxChain - bonusTotal) + " + " + maxChain + ")";
        }

        if (maxChain == 0 && bonusTotal > 0) {
            text = text + "" + score + " (" + (score - maxChain - bonusTotal) + " + " + bonusTotal + ")";
        }

        if (maxChain == 0 && bonusTotal == 0) {
            text = text + "" + score;
        }

        text = text + "}\n\n";
        text = text + AppConfig.getProperty("T4") + "\n{" + bonusTotal + "}\n\n"
                + AppConfig.getProperty("T5") + "\n{" + maxChain + "}";
        lines.removeAllElements();
        String[] parts = AppConfig.splitString(text, '\n');

        for (int index = 0; index < parts.length; index++) {
            AppConfig.wrapText(lines, parts[index], 8, ShipBoxLayout.gridSpanX);
        }

        AppConfig.markBracedLines(lines);
    }

    /**
     * Lays out the ten-row score table. If ten rows fit, the table is centred without scrolling;
     * otherwise the scroll markers take an icon-141 width at top and bottom and fewer rows show.
     * The offset then moves so the highlighted rank is visible: rank 8 with 6 rows gives offset 3,
     * showing ranks 3 to 8.
     */
    static void layoutScores() {
        Game.scoresScreen.titleSegments = (AppConfig.titleFont.getStringWidth(Game.scoresScreen.title) >> 1) / Icons.getWidth(144);
        if ((AppConfig.titleFont.getStringWidth(Game.scoresScreen.title) >> 1) - Game.scoresScreen.titleSegments * Icons.getWidth(144) > Icons.getWidth(144) >> 1) {
            Game.scoresScreen.titleSegments++;
        }

        Game.scoresScreen.titleX = ShipBoxLayout.centerX - Game.scoresScreen.titleSegments * Icons.getWidth(144) - Icons.getWidth(143);
        Game.scoresScreen.titleSegments = Game.scoresScreen.titleSegments << 1;
        Game.scoresScreen.visibleRows = ShipBoxLayout.gridHeight / AppConfig.normalFont.getLineHeight();
        if (Game.scoresScreen.visibleRows >= 10) {
            Game.scoresScreen.canScroll = false;
            Game.scoresScreen.visibleRows = 10;
            Game.scoresScreen.listTop = ShipBoxLayout.gridHeight - Game.scoresScreen.visibleRows * AppConfig.normalFont.getLineHeight() >> 1;
        } else {
            Game.scoresScreen.canScroll = true;
            Game.scoresScreen.listTop = Icons.getWidth(141);
            Game.scoresScreen.visibleRows =
                    (ShipBoxLayout.gridHeight - (Icons.getWidth(141) << 1)) / (AppConfig.normalFont.getLineHeight() - BitmapFont.shadowOffset);
        }

        // listTop was relative to the panel; this turns it into a screen y.
        Game.scoresScreen.listTop += ShipBoxLayout.topBarInner;
        Game.scoresScreen.scrollOffset = 0;
        if (Game.highlightedRank != -1 && Game.scoresScreen.scrollOffset + Game.highlightedRank >= Game.scoresScreen.visibleRows) {
            Game.scoresScreen.scrollOffset = Game.highlightedRank - Game.scoresScreen.visibleRows + 1;
        }
    }

    /**
     * Repeats showPopup's layout for the popup already set up: reloads its message, resets
     * scrolling and resizes the title bar, without entering it again.
     */
    static void relayoutPopup() {
        loadText(Game.popupScreen.message, 1, ShipBoxLayout.gridSpanX);
        Game.popupScreen.scrollOffset = 0;
        Game.popupScreen.visibleRows = ShipBoxLayout.gridHeight / (AppConfig.normalFont.getLineHeight() - BitmapFont.shadowOffset);
        // If all lines fit, they are all shown, centred vertically. Otherwise space for the scroll
        // markers is reserved at top and bottom.
        if (Game.popupScreen.visibleRows >= lines.size()) {
            Game.popupScreen.canScroll = false;
            Game.popupScreen.visibleRows = lines.size();
            Game.popupScreen.listTop =
                    ShipBoxLayout.gridHeight - Game.popupScreen.visibleRows * (AppConfig.normalFont.getLineHeight() - BitmapFont.shadowOffset) >> 1;
        } else {
            Game.popupScreen.canScroll = true;
            Game.popupScreen.listTop = Icons.getWidth(141);
            Game.popupScreen.visibleRows =
                    (ShipBoxLayout.gridHeight - (Icons.getWidth(141) << 1)) / (AppConfig.normalFont.getLineHeight() - BitmapFont.shadowOffset);
        }

        Game.popupScreen.titleSegments = (AppConfig.titleFont.getStringWidth(Game.popupScreen.title) >> 1) / Icons.getWidth(144);
        if ((AppConfig.titleFont.getStringWidth(Game.popupScreen.title) >> 1) - Game.popupScreen.titleSegments * Icons.getWidth(144) > Icons.getWidth(144) >> 1) {
            Game.popupScreen.titleSegments++;
        }

        Game.popupScreen.titleX = ShipBoxLayout.centerX - Game.popupScreen.titleSegments * Icons.getWidth(144) - Icons.getWidth(143);
        Game.popupScreen.titleSegments = Game.popupScreen.titleSegments << 1;
    }

    /**
     * Passes message to loadText as its key and records title, message and action on
     * Game.popupScreen. It then computes the visible rows and scroll state, enters the popup, and
     * sizes its title bar.
     */
    private static void showPopup(String title, String message, int action) {
        loadText(message, 1, ShipBoxLayout.gridSpanX);
        Game.popupScreen.message = message;
        Game.popupScreen.scrollOffset = 0;
        Game.popupScreen.title = title;
        Game.popupScreen.actionId = action;
        Game.popupScreen.visibleRows = ShipBoxLayout.gridHeight / (AppConfig.normalFont.getLineHeight() - BitmapFont.shadowOffset);
        if (Game.popupScreen.visibleRows >= lines.size()) {
            Game.popupScreen.canScroll = false;
            Game.popupScreen.visibleRows = lines.size();
            Game.popupScreen.listTop =
                    ShipBoxLayout.gridHeight - Game.popupScreen.visibleRows * (AppConfig.normalFont.getLineHeight() - BitmapFont.shadowOffset) >> 1;
        } else {
            Game.popupScreen.canScroll = true;
            Game.popupScreen.listTop = Icons.getWidth(141);
            Game.popupScreen.visibleRows =
                    (ShipBoxLayout.gridHeight - (Icons.getWidth(141) << 1)) / (AppConfig.normalFont.getLineHeight() - BitmapFont.shadowOffset);
        }

        Game.popupScreen.enter();
        Game.popupScreen.titleSegments = (AppConfig.titleFont.getStringWidth(title) >> 1) / Icons.getWidth(144);
        if ((AppConfig.titleFont.getStringWidth(title) >> 1) - Game.popupScreen.titleSegments * Icons.getWidth(144) > Icons.getWidth(144) >> 1) {
            Game.popupScreen.titleSegments++;
        }

        Game.popupScreen.titleX = ShipBoxLayout.centerX - Game.popupScreen.titleSegments * Icons.getWidth(144) - Icons.getWidth(143);
        Game.popupScreen.titleSegments = Game.popupScreen.titleSegments << 1;
    }

    /**
     * Draws one table row per visible rank, with the highlighted rank in font 2. When scrolling is
     * possible it also draws the up and down markers with touch regions of actions 5 and 6. The up
     * region takes id 2 when present, which pushes the down region to id 3.
     */
    private static void drawScores() {
        GameView.removeRegion(-1);
        int region = 2;
        drawPanel(gfx, Game.scoresScreen.titleX, Game.scoresScreen.titleSegments, Game.scoresScreen.title, true);
        if (AppConfig.getPropertyOrDefault("SCORES_GET", "").length() > 0) {
            drawLeftButton(121);
        }

        drawRightButton(110);
        int y = Game.scoresScreen.listTop;

        for (int rank = Game.scoresScreen.scrollOffset; rank < Game.scoresScreen.scrollOffset + Game.scoresScreen.visibleRows; rank++) {
            if (Game.highlightedRank == rank) {
                AppConfig.drawString(gfx, Profile.names[rank], ShipBoxLayout.gridRightEdge, y, Graphics.TOP | Graphics.LEFT, 2);
                AppConfig.drawString(
                        gfx,
                        "" + Profile.scores[rank],
                        GameView.screenWidth - ShipBoxLayout.gridRightEdge,
                        y,
                        Graphics.TOP | Graphics.RIGHT,
                        2
                );
            } else {
                AppConfig.drawString(gfx, Profile.names[rank], ShipBoxLayout.gridRightEdge, y, Graphics.TOP | Graphics.LEFT, 1);
                AppConfig.drawString(
                        gfx,
                        "" + Profile.scores[rank],
                        GameView.screenWidth - ShipBoxLayout.gridRightEdge,
                        y,
                        Graphics.TOP | Graphics.RIGHT,
                        1
                );
            }

            y += AppConfig.normalFont.getLineHeight();
        }

        if (Game.scoresScreen.canScroll) {
            if (Game.scoresScreen.scrollOffset > 0) {
                Icons.draw(gfx, GameView.screenWidth >> 1, Game.scoresScreen.listTop, 141, Graphics.BOTTOM | Graphics.HCENTER);

                try {
                    // With a large-touch setting the up area reaches halfway down the list;
                    // otherwise it ends at the list top. Exceptions from adding regions are
                    // ignored so drawing goes on.
                    if (AppConfig.fontSizeSetting > 0) {
                        ++region;
                        GameView.addRegion(
                                2,
                                0,
                                0,
                                GameView.screenWidth,
                                Game.scoresScreen.listTop + (y - Game.scoresScreen.listTop >> 1),
                                5
                        );
                    } else {
                        ++region;
                        GameView.addRegion(2, 0, 0, GameView.screenWidth, Game.scoresScreen.listTop, 5);
                    }
                } catch (Exception ignored) {
                }
            } else {
                Icons.draw(gfx, GameView.screenWidth >> 1, Game.scoresScreen.listTop, 142, Graphics.BOTTOM | Graphics.HCENTER);
            }

            // More entries lie below; the table always has ten.
            if (Game.scoresScreen.scrollOffset + Game.scoresScreen.visibleRows < 10) {
                Icons.draw(gfx, GameView.screenWidth >> 1, y, 123, Graphics.TOP | Graphics.HCENTER);

                try {
                    if (AppConfig.fontSizeSetting > 0) {
                        int top = y - (y - Game.scoresScreen.listTop >> 1);
                        GameView.addRegion(region, 0, top, GameView.screenWidth, GameView.screenHeight - top, 6);
                    } else {
                        GameView.addRegion(region, 0, y, GameView.screenWidth, GameView.screenHeight - y, 6);
                    }
                } catch (Exception ignored) {
                }
            } else {
                Icons.draw(gfx, GameView.screenWidth >> 1, y, 124, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Runs one tick of this screen's logic.
     */
    public final void update() {
        switch (this.stateId) {
            case 0:
                currentMenu.scrollSelectedText();
                advanceParticles();
                if (returnToMenu) {
                    Main.running = false;
                }

                // A profile without a name triggers resetGame and the name screen while the menu
                // is on top.
                if (playerName.equals("---") && Game.isTopScreen(this)) {
                    resetGame();
                }
                return;
            case 1:
                return;
            case 2:
                // After the sound choice, the menu opens, the splash images are dropped, garbage
                // is collected and the tick waits 500 ms before closing the splash.
                if (pendingExit) {
                    pendingExit = false;
                    Game.menuScreen.enter();
                    Main.splashImage = null;
                    Main.splashImageAlt = null;
                    Main.splashFullImage = null;
                    System.gc();
                    Main.sleep(500L);
                    this.exit();
                }
                return;
            case 3:
                // slidingIn stays true only if the dialog moved during this tick.
                this.slidingIn = false;
                if (this.slideDir > 0) {
                    if (this.slideY < 0) {
                        this.slideY += 10;
                        this.slidingIn = true;
                    }
                } else if (this.slideY > -ShipBoxLayout.titleY) {
                    this.slideY -= 10;
                    this.slidingIn = true;
                } else {
                    // What follows the dialog depends on the level. Levels with a met goal arm the
                    // results timer; otherwise play resumes.
                    switch (levelType) {
                        case 1:
                            // Stage 6 of the tutorial restarts score and gauge from zero, then
                            // shares level 2's goal check.
                            if (subLevel == 6) {
                                score = 0;
                                gauge = 0;
                            }
                            // falls through
                        case 2:
                            if (goalReached) {
                                resultKind = 1;
                                pauseUntil = Game.currentTime + 1500L;
                                timerArmed = true;
                            }
                            break;
                        case 3:
                            if (subLevel == 0) {
                                controlEnabled = true;
                            }

                            if (subLevel == 1) {
                                // Events 2 to 8 come after event 2 added 50 points and before
                                // event 9 removes them. Closing early at one of them removes the
                                // 50 here.
                                if (eventStep >= 2 && eventStep < 9) {
                                    displayScore = score - 50;
                                    score = displayScore;
                                }

                                resultKind = 1;
                                pauseUntil = Game.currentTime + 1500L;
                                goalReached = true;
                                timerArmed = true;
                            }
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                            if (goalReached) {
                                resultKind = 1;
                                pauseUntil = Game.currentTime + 1500L;
                                timerArmed = true;
                                break;
                            }

                            // Goal not met: control returns and the cursor is rechecked, since the
                            // board may have changed under the dialog.
                            controlEnabled = true;
                            checkCanPlace();
                            break;
                        case 8:
                            if (goalReached) {
                                resultKind = 1;
                                pauseUntil = Game.currentTime + 1500L;
                                timerArmed = true;
                                break;
                            }

                            // Level 8 also starts the bomb countdowns before play resumes.
                            armBombs();
                            controlEnabled = true;
                            break;
                        default:
                            break;
                    }

                    this.exit();
                }

                if (!this.slidingIn) {
                    // The voice plays once, on the first tick after sliding stops. screenStep 0
                    // plays sound 1, and screenStep n above 0 plays n + 10; screenStep 2 plays
                    // sound 12.
                    if (talkTimer == 0) {
                        playSound((Game.dialogScreen.screenStep == 0 ? Game.dialogScreen.screenStep : Game.dialogScreen.screenStep + 9) + 1, 1);
                    }

                    // talkTimer stops at 1200 so the face animation comes to rest.
                    if (talkTimer / 100 < 12) {
                        talkTimer += 50;
                    }
                }
                return;
            case 4:
                boardBusy = false;
                // The previews slide toward their slots 4 pixels per tick. Once a piece arrives it
                // snaps to its target and takes its final slot.
                if (ShipBoxLayout.portrait) {
                    if (nextSlideX < nextTargetX) {
                        nextSlideX += 4;
                    } else {
                        nextSlideX = nextTargetX;
                        nextShift = 1;
                    }

                    if (afterSlideX < afterTargetX) {
                        afterSlideX += 4;
                    } else {
                        afterSlideX = afterTargetX;
                        afterShift = 2;
                    }

                    if (lastSlideX < lastTargetX) {
                        lastSlideX += 4;
                    } else {
                        lastSlideX = lastTargetX;
                        lastShift = 3;
                    }
                } else {
                    if (nextSlideY < nextTargetY) {
                        nextSlideY += 4;
                    } else {
                        nextSlideY = nextTargetY;
                        nextShift = 1;
                    }

                    if (afterSlideY < afterTargetY) {
                        afterSlideY += 4;
                    } else {
                        afterSlideY = afterTargetY;
                        afterShift = 2;
                    }

                    if (lastSlideY < lastTargetY) {
                        lastSlideY += 4;
                    } else {
                        lastSlideY = lastTargetY;
                        lastShift = 3;
                    }
                }

                // Drift step: every block of kind below 100 with moveState 0 moves one cell in its
                // type's direction when that cell is on the board and empty: type 0 down, 1 left,
                // 2 up, 3 right. The new cell is written in the board at once.
                for (int row = 0; row < 10; row++) {
                    for (int col = 0; col < 10; col++) {
                        Piece piece;
                        if (board[col][row] != null && (piece = board[col][row]).kind < 100 && piece.moveState == 0) {
                            if (piece.type == 1 && piece.col > 0 && board[piece.col - 1][piece.row] == null) {
                                piece.nextCol--;
                                board[piece.nextCol][piece.nextRow] = piece;
                            }

                            if (piece.type == 2 && piece.row > 0 && board[piece.col][piece.row - 1] == null) {
                                piece.nextRow--;
                                board[piece.nextCol][piece.nextRow] = piece;
                            }

                            if (piece.type == 3 && piece.col < 9 && board[piece.col + 1][piece.row] == null) {
                                piece.nextCol++;
                                board[piece.nextCol][piece.nextRow] = piece;
                            }

                            if (piece.type == 0 && piece.row < 9 && board[piece.col][piece.row + 1] == null) {
                                piece.nextRow++;
                                board[piece.nextCol][piece.nextRow] = piece;
                            }
                        }
                    }
                }

                // Each pass over the board finishes before the next begins: drift, then
                // moveToTarget, then update.
                for (int row = 0; row < 10; row++) {
                    for (int col = 0; col < 10; col++) {
                        if (board[col][row] != null) {
                            board[col][row].moveToTarget();
                        }
                    }
                }

                for (int row = 0; row < 10; row++) {
                    for (int col = 0; col < 10; col++) {
                        if (board[col][row] != null) {
                            board[col][row].update();
                        }
                    }
                }

                // The badge runs frames 0 to 7, then stops at -1.
                if (flashIndex >= 0 && ++flashIndex > 7) {
                    flashIndex = -1;
                }

                // Opens the results screen once the 1500 ms pause has passed, with a sound that
                // depends on the outcome.
                if (timerArmed && !timerFired && pauseUntil < Game.currentTime && !resultShown) {
                    timerFired = true;
                    Game.resultScreen.enter();
                    if (resultKind == 0) {
                        playSound(8, 1);
                    } else {
                        playSound(9, 1);
                    }
                }

                // Matches are only looked for once every piece has stopped moving. That is why
                // boardBusy is reset at the top of each tick.
                if (dropPending && !boardBusy && !timerArmed) {
                    this.findMatches();
                }

                // The goal checks below repeat the same guard because findMatches can set
                // boardBusy again. If a clear is still animating, the checks wait for the next
                // tick.
                if (dropPending && !boardBusy && !timerArmed) {
                    // Level 4 shows stage 2 once, after the first qualifying clear, and pauses
                    // input for it.
                    if (levelType == 4 && phaseFlag == 1) {
                        phaseFlag = 2;
                        loadStage(2);
                        controlEnabled = false;
                    }

                    // Levels 4 and 8 end when no kind-102 block is left.
                    if ((levelType == 4 || levelType == 8) && countPlatforms(102) == 0) {
                        loadStage(1);
                        goalReached = true;
                        dropPending = false;
                    }

                    // Level 5 ends when enough kind-5 blocks are cleared and level 7 when enough
                    // kind-6 blocks are cleared. Level 6 ends at its gauge goal, level 2 at
                    // thresholds[2], and level 9 when no target touches remain.
                    if (levelType == 5 && clearedCount5 >= levelGoals[levelType - 1][Game.difficulty]) {
                        loadStage(1);
                        goalReached = true;
                        dropPending = false;
                    }

                    if (levelType == 7 && clearedCount7 >= levelGoals[levelType - 1][Game.difficulty]) {
                        loadStage(1);
                        goalReached = true;
                        dropPending = false;
                    }

                    if (levelType == 6 && gauge >= levelGoals[levelType - 1][Game.difficulty]) {
                        loadStage(1);
                        goalReached = true;
                        dropPending = false;
                    }

                    if (levelType == 2 && gauge >= thresholds[2]) {
                        loadStage(1);
                        goalReached = true;
                        dropPending = false;
                    }

                    if (levelType == 9 && targetsLeft <= 0) {
                        controlEnabled = false;
                        loadStage(1);
                        goalReached = true;
                        dropPending = false;
                    }

                    // The move's points reach score only after the board has settled and the goals
                    // were checked.
                    score += pendingBonus;
                    pendingBonus = 0;
                    // Tutorial: at step 7, reaching the level-1 score goal opens the final stage.
                    if (levelType == 1 && turns == 7 && score >= levelGoals[0][Game.difficulty]) {
                        loadStage(8);
                        dropPending = false;
                        goalReached = true;
                    }

                    // If the move is still pending after the checks and a 2x2 spot, or an
                    // affordable bomb or colour clear, remains, the move ends and the queue
                    // advances unless the move did not use the piece. Otherwise the round is lost.
                    if (!timerArmed && dropPending) {
                        if (hasRoomOrFunds()) {
                            dropPending = false;
                            if (rotatePending) {
                                rotatePending = false;
                            }

                            if (mergePending) {
                                mergePending = false;
                            } else {
                                shiftPieces();
                            }

                            checkCanPlace();
                            // End-of-move bookkeeping: chainFlag adds 0 or 1 to bonusTotal, and
                            // the best chainRun is kept.
                            bonusTotal += chainFlag;
                            if (chainRun > maxChain) {
                                maxChain = chainRun;
                            }

                            chainRun = 0;
                            chainFlag = 0;
                        } else {
                            resultKind = 0;
                            timerArmed = true;
                            pauseUntil = Game.currentTime + 1500L;
                        }
                    }
                }

                // Shots advance 50 per tick, and frame / 100 is the frame shown. A shot ends on
                // reaching its last frame: with four frames, at 300, after six ticks. After a
                // removal the index steps back so the next shot is not skipped.
                for (int index = 0; index < shots.size(); index++) {
                    Shot shot = (Shot) shots.elementAt(index);
                    shot.frame += 50;
                    if (shot.frame / 100 == shot.frames.length - 1) {
                        shot.finished = true;
                    }

                    shot.y -= 2;
                    if (shot.finished) {
                        shots.removeElement(shot);
                        index--;
                    }
                }

                // The shown score and gauge move one unit per tick toward the real values.
                if (displayScore < score) {
                    ++displayScore;
                }

                if (displayScore > score) {
                    --displayScore;
                }

                if (gaugeDisplay < gauge) {
                    ++gaugeDisplay;
                }

                if (gaugeDisplay > gauge) {
                    --gaugeDisplay;
                }

                // While a bomb is in flight (powerMode 2) it moves 5 pixels per tick back toward
                // the target. The arrow shortens over the last three steps and the blast fires
                // when stepsLeft reaches zero.
                if (bombX != bombTargetX) {
                    bombX += -5 * stepX;
                    bombY += -5 * stepY;
                    if (--stepsLeft < 3) {
                        arrowLen -= 5;
                    }

                    if (stepsLeft == 0) {
                        spawnShot();
                    }
                }

                // Leaving the board by the deferred request also makes the next main menu use
                // menuNormal.
                if (pendingExit) {
                    useAltMenu = false;
                    pendingExit = false;
                    this.exit();
                    Game.menuScreen.enter();
                }
                return;
            case 5:
                menuGame.scrollSelectedText();
                return;
            case 7:
                menuLevels.scrollSelectedText();
                return;
            case 8:
                return;
            case 9:
                tickScore();
                return;
            case 10:
                menuPrompt.scrollSelectedText();
                return;
            case 12:
                menuOptions.scrollSelectedText();
                return;
            case 13:
                this.updateWinScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Plays sound 2 once when the cursor hits an edge.
     */
    private static void beep() {
        playSound(2, 1);
    }

    /**
     * Remembers which soft keys were down, for the 2-pixel press offset in the button drawing,
     * then clears every key flag so one press acts once.
     */
    public static void clearKeys() {
        leftButtonPressed = GameView.leftSoftPressed;
        rightButtonPressed = GameView.rightSoftPressed;
        GameView.leftPressed = false;
        GameView.rightPressed = false;
        GameView.upPressed = false;
        GameView.firePressed = false;
        GameView.downPressed = false;
        GameView.zeroPressed = false;
        GameView.threePressed = false;
        GameView.onePressed = false;
        GameView.ninePressed = false;
        GameView.sevenPressed = false;
        GameView.hashPressed = false;
        GameView.starPressed = false;
        GameView.leftSoftPressed = false;
        GameView.rightSoftPressed = false;
    }

    /**
     * Handles the keys pressed since the last call, for this screen's state. It returns false
     * after most actions that open, close or switch screens, and true otherwise.
     */
    public final boolean handleKey() {
        switch (this.stateId) {
            case 0:
                switch (this.screenStep) {
                    case 16:
                        if (GameView.firePressed) {
                            // Menu entries act by their id rather than their position.
                            switch (currentMenu.getSelectedId()) {
                                case 0:
                                    // Id 0: with global scores on, the player is first asked
                                    // through a popup; otherwise Game.scoreMenuScreen opens.
                                    if (Main.globalScoresEnabled) {
                                        showPopup(AppConfig.getProperty("M2"), "GLOBSCRQSTN", 0);
                                        break;
                                    }

                                    Game.scoreMenuScreen.enter();
                                    break;
                                case 2:
                                    Game.infoScreen.enter();
                                    loadText("T6", 1, ShipBoxLayout.gridSpanX);
                                    break;
                                case 3:
                                    Game.optionsScreen.enter();
                                    break;
                                case 4:
                                    // Id 4 starts a game: with global scores the level list opens
                                    // directly, otherwise the mode menu.
                                    menuGame.layout();
                                    menuGame.refreshItems();
                                    if (Main.globalScoresEnabled) {
                                        showLevelMenu();
                                        break;
                                    }

                                    showGameInfo();
                                    break;
                                case 5:
                                    showPopup(AppConfig.getProperty("ABO"), "ABOT", 5);
                                    break;
                                case 6:
                                    showPopup(AppConfig.getProperty("HLP"), "HLPT", 6);
                                    break;
                                case 8:
                                    musicPlaying = false;
                                    if (Settings.soundEnabled) {
                                        Game.sound.stop();
                                    }

                                    Game.boardScreen.enter();
                                    return false;
                                case 15: {
                                    // Id 15 saves, opens the configured URL, and closes the app if
                                    // openUrl returns true.
                                    String url = AppConfig.getProperty("DMGU");
                                    Game.save();
                                    if (GameView.openUrl(url)) {
                                        Main.instance.destroyApp(true);
                                    }
                                    break;
                                }
                                case 16:
                                    showPopup(AppConfig.getProperty("M7"), "FRNDQ", 16);
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (GameView.upPressed) {
                            currentMenu.selectPrevious();
                        }

                        if (GameView.downPressed) {
                            currentMenu.selectNext();
                        }

                        if (GameView.leftSoftPressed) {
                            Game.infoScreen.enter();
                            loadText("T6", 1, ShipBoxLayout.gridSpanX);
                        }
                        return true;
                    default:
                        return true;
                }
            case 1:
                if (GameView.rightSoftPressed) {
                    // Right soft on a popup: after a score popup with global scores (actions -2 or
                    // 17), either the next level starts or the board is left. After score popups
                    // 17 and 18 otherwise, the score table opens with the player's rank
                    // highlighted if it placed.
                    if (Main.globalScoresEnabled && (Game.popupScreen.actionId == -2 || Game.popupScreen.actionId == 17)) {
                        if (nextLevelPending) {
                            startLevel();
                        } else {
                            pendingExit = true;
                        }
                    } else if (Game.popupScreen.actionId == 18 || Game.popupScreen.actionId == 17) {
                        Game.scoresScreen.enter();
                        Profile.loadScores(Game.scoresScreen.screenStep);
                        int rank;
                        if ((rank = Profile.findRank(displayScore, Game.scoresScreen.screenStep)) >= 0) {
                            Game.highlightedRank = rank;
                        } else {
                            Game.highlightedRank = -1;
                        }
                    }

                    return false;
                }

                if (GameView.leftSoftPressed) {
                    if (Game.popupScreen.actionId == 16) {
                        int result;
                        // An invite result of 1 reports success and 2 reports failure. Any other
                        // result only resumes the menu music.
                        if ((result = Piece.inviteFriend()) == 1) {
                            showPopup(AppConfig.getProperty("M7"), "sms_ok", -1);
                        } else {
                            if (result != 2) {
                                playSound(0, -1);
                                musicPlaying = true;
                                return false;
                            }

                            showPopup(AppConfig.getProperty("M7"), "sms_fail", -1);
                        }

                        playSound(0, -1);
                        musicPlaying = true;
                        break;
                    }

                    if (Game.popupScreen.actionId == 5 && Main.aboutLinkEnabled) {
                        Game.handleAboutAction();
                        break;
                    }

                    if (Game.popupScreen.actionId == 17) {
                        if (Main.globalScoresEnabled) {
                            String text = AppConfig.getProperty("SCR_SMS_MSG");
                            // The SMS text is the score message, an id from Main, the score with
                            // +S, and the name. With the flag set, the user agent (or NULL) is
                            // appended, and the whole string is followed by a plus sign and its
                            // Hash.digest.
                            if (Main.ifreeSmsEnabled) {
                                String body = text + " " + Main.ifreeSmsId + " " + displayScore + "+S " + playerName;
                                String userAgent;
                                String signed;
                                if ((userAgent = Main.instance.getAppProperty("UA")) != null) {
                                    signed = body + " " + userAgent;
                                } else {
                                    signed = body + " NULL";
                                }

                                text = signed + "+" + Hash.digest(signed);
                            }

                            // The sending result decides which popup follows. Action -2 makes the
                            // next right soft key continue or leave.
                            if (Shot.sendSms(AppConfig.getProperty("SCR_SMS_NUM"), text)) {
                                System.out.println("SMSHandler true");
                                showPopup(AppConfig.getProperty("M2"), "sms_ok", -2);
                                break;
                            }

                            System.out.println("SMSHandler false");
                            showPopup(AppConfig.getProperty("M2"), "sms_fail", -2);
                            break;
                        }

                        // Without global scores, the score goes to the server table quest or
                        // survival, chosen by the scores screen's table. A null reply or a first
                        // value of -1 shows the error or rejection popup.
                        int[] reply;
                        if ((reply = Profile.submitScore(
                                Game.scoresScreen.screenStep == 0 ? "quest" : "survival",
                                playerName,
                                displayScore
                        )) == null) {
                            showPopup(AppConfig.getProperty("M2"), "GTSERR", 18);
                            break;
                        }

                        if (reply[0] == -1) {
                            showPopup(AppConfig.getProperty("M2"), "GTSNO", 18);
                            break;
                        }

                        String text = AppConfig.getProperty("GTSYES");

                        // Reply entries 1 to 3 replace %1% to %3% in the success text, with - for
                        // values of 0 or below. Entry 0 is kept as the record id for later score
                        // requests.
                        for (int place = 1; place <= 3; place++) {
                            String marker = "%" + place + "%";
                            int index;
                            if ((index = text.indexOf(marker)) != -1) {
                                text = text.substring(0, index)
                                        + (reply[place] > 0 ? Integer.toString(reply[place]) : "-")
                                        + text.substring(index + marker.length());
                            }
                        }

                        showPopup(AppConfig.getProperty("M2"), text, 18);
                        Profile.recordIds[Game.scoresScreen.screenStep] = reply[0];
                        break;
                    }

                    if (Game.popupScreen.actionId == 0) {
                        String url = AppConfig.getProperty("GLOBSCRURL");
                        Game.save();
                        if (GameView.openUrl(url)) {
                            Main.instance.destroyApp(false);
                        }

                        return false;
                    }
                    break;
                }

                // Scrolls the popup one line per key, keeping the offset between 0 and
                // lines.size() - visibleRows.
                if (Game.popupScreen.visibleRows < lines.size()) {
                    if (GameView.downPressed) {
                        ++Game.popupScreen.scrollOffset;
                        if (Game.popupScreen.scrollOffset + Game.popupScreen.visibleRows > lines.size()) {
                            Game.popupScreen.scrollOffset = lines.size() - Game.popupScreen.visibleRows;
                        }
                    }

                    if (GameView.upPressed) {
                        --Game.popupScreen.scrollOffset;
                        if (Game.popupScreen.scrollOffset < 0) {
                            Game.popupScreen.scrollOffset = 0;
                        }
                    }
                }
                break;
            case 2:
                if (!GameView.rightSoftPressed && !GameView.leftSoftPressed) {
                    break;
                }

                // Right soft turns sound off and left turns it on; either way the next update
                // leaves the splash through pendingExit.
                if (GameView.rightSoftPressed) {
                    Settings.soundEnabled = false;
                    pendingExit = true;
                    clearKeys();
                }

                if (GameView.leftSoftPressed) {
                    Settings.soundEnabled = true;
                    musicPlaying = true;
                    pendingExit = true;
                    clearKeys();
                }
                break;
            case 3: {
                boolean close = false;
                // The dialog scrolls like the popup.
                if (Game.dialogScreen.visibleRows < lines.size()) {
                    if (GameView.downPressed) {
                        ++Game.dialogScreen.scrollOffset;
                        if (Game.dialogScreen.scrollOffset + Game.dialogScreen.visibleRows > lines.size()) {
                            Game.dialogScreen.scrollOffset = lines.size() - Game.dialogScreen.visibleRows;
                        }
                    }

                    if (GameView.upPressed) {
                        --Game.dialogScreen.scrollOffset;
                        if (Game.dialogScreen.scrollOffset < 0) {
                            Game.dialogScreen.scrollOffset = 0;
                        }
                    }
                }

                // Right soft closes the dialog except in level 1.
                if (GameView.rightSoftPressed && levelType != 1) {
                    popupVisible = false;
                    showHint = false;
                    close = true;
                }

                // Left soft pages forward. Past the last page it moves to the next event or, after
                // the last one, closes the dialog.
                if (GameView.leftSoftPressed && !this.slidingIn) {
                    Game.dialogScreen.scrollOffset += Game.dialogScreen.visibleRows;
                    if (Game.dialogScreen.scrollOffset >= lines.size()) {
                        if (eventStep < eventCount) {
                            // Level 8, stage 1: if no block of kind below 5 is left, two events
                            // are skipped, so startNextEvent goes from event 0 to event 3.
                            if (levelType == 8 && subLevel == 1 && eventStep == 0) {
                                int weakBlocks = 0;

                                for (int col = 0; col < 10; col++) {
                                    for (int row = 0; row < 10; row++) {
                                        if (board[col][row] != null && board[col][row].kind < 5) {
                                            ++weakBlocks;
                                        }
                                    }
                                }

                                if (weakBlocks == 0) {
                                    eventStep += 2;
                                }
                            }

                            startNextEvent();
                        } else {
                            close = true;
                        }
                    } else if (Game.dialogScreen.scrollOffset > lines.size() - Game.dialogScreen.visibleRows) {
                        Game.dialogScreen.scrollOffset = lines.size() - Game.dialogScreen.visibleRows;
                    }
                }

                if (close) {
                    this.slideDir = -1;
                }
                break;
            }
            case 4:
                // Once the round is decided, board input is ignored.
                if (timerArmed) {
                    return true;
                }

                if (GameView.rightSoftPressed) {
                    Game.menuScreen.enter();
                    return false;
                }

                // Left soft rotates the piece; in the tutorial only at steps 7 and 8.
                if (GameView.leftSoftPressed
                        && controlEnabled
                        && !rotatePending
                        && !boardBusy
                        && (levelType != 1 || levelType == 1 && (turns == 7 || turns == 8))) {
                    rotateCells();
                    return true;
                }

                if (controlEnabled && !rotatePending && !boardBusy) {
                    // Cheat key: adds 10 to gauge and score and one to the level's counter.
                    if (Main.cheatEnabled && GameView.zeroPressed && !boardBusy && (levelType != 1 || levelType == 1 && turns == 7)) {
                        gauge += 10;
                        score += 10;
                        if (powerLevel == -1) {
                            checkGaugeStart();
                        } else {
                            updateGauge();
                        }

                        switch (levelType) {
                            case 5:
                                ++clearedCount5;
                                break;
                            case 7:
                                ++clearedCount7;
                                break;
                            case 9:
                                --targetsLeft;
                                break;
                            default:
                                break;
                        }

                        return true;
                    }

                    // # cycles the selected power while no power is in use.
                    if (GameView.hashPressed && powerLevel != -1 && powerMode == 0) {
                        cyclePower();
                    }

                    if (GameView.starPressed && powerLevel == 1) {
                        if (powerMode == 0) {
                            // With too little gauge, or no bomb in this level, nothing happens,
                            // but the level 3 tutorial explains why with stage 2.
                            if (gauge < thresholds[1] || thresholds[1] == 0) {
                                if (levelType == 3) {
                                    loadStage(2);
                                }

                                return true;
                            }

                            pieceW = 3;
                            pieceH = 3;
                            powerMode = 1;
                            // The 3x3 footprint must fit on the board, so a cursor at column or
                            // row 8 moves to 7.
                            if (cursorX == 8) {
                                cursorX = 7;
                            }

                            if (cursorY == 8) {
                                cursorY = 7;
                            }

                            checkCanPlace();
                        } else {
                            pieceW = 2;
                            pieceH = 2;
                            powerMode = 0;
                            checkCanPlace();
                        }
                    }

                    if (GameView.starPressed && powerLevel == 4) {
                        if (powerMode == 0) {
                            pieceW = 1;
                            pieceH = 1;
                            powerMode = 3;
                            checkCanPlace();
                        } else {
                            pieceW = 2;
                            pieceH = 2;
                            // Back to 2x2: a cursor at 9 moves to 8 so the footprint fits.
                            if (cursorX == 9) {
                                cursorX = 8;
                            }

                            if (cursorY == 9) {
                                cursorY = 8;
                            }

                            powerMode = 0;
                            checkCanPlace();
                        }
                    }

                    if (GameView.starPressed && powerLevel == 0) {
                        skipPiece();
                    }

                    // Arrow keys move the cursor one cell and beep at the edges. The limits are 0
                    // and 10 minus the footprint.
                    if (GameView.leftPressed) {
                        if (--cursorX < 0) {
                            cursorX = 0;
                            beep();
                        }

                        checkCanPlace();
                    }

                    if (GameView.rightPressed) {
                        if (++cursorX > 10 - pieceW) {
                            cursorX = 10 - pieceW;
                            beep();
                        }

                        checkCanPlace();
                    }

                    if (GameView.upPressed) {
                        if (--cursorY < 0) {
                            cursorY = 0;
                            beep();
                        }

                        checkCanPlace();
                    }

                    if (GameView.downPressed) {
                        if (++cursorY > 10 - pieceH) {
                            cursorY = 10 - pieceH;
                            beep();
                        }

                        checkCanPlace();
                    }

                    // Keys 1, 3, 7 and 9 move diagonally with the same limits, beeping if either
                    // axis hits an edge.
                    if (GameView.onePressed) {
                        --cursorX;
                        --cursorY;
                        if (cursorX < 0 || cursorY < 0) {
                            beep();
                            if (cursorX < 0) {
                                cursorX = 0;
                            }

                            if (cursorY < 0) {
                                cursorY = 0;
                            }
                        }

                        checkCanPlace();
                    }

                    if (GameView.threePressed) {
                        ++cursorX;
                        --cursorY;
                        if (cursorX > 10 - pieceW || cursorY < 0) {
                            beep();
                            if (cursorX > 10 - pieceW) {
                                cursorX = 10 - pieceW;
                            }

                            if (cursorY < 0) {
                                cursorY = 0;
                            }
                        }

                        checkCanPlace();
                    }

                    if (GameView.sevenPressed) {
                        --cursorX;
                        ++cursorY;
                        if (cursorX < 0 || cursorY > 10 - pieceH) {
                            beep();
                            if (cursorX < 0) {
                                cursorX = 0;
                            }

                            if (cursorY > 10 - pieceH) {
                                cursorY = 10 - pieceH;
                            }
                        }

                        checkCanPlace();
                    }

                    if (GameView.ninePressed) {
                        ++cursorX;
                        ++cursorY;
                        if (cursorX > 10 - pieceW || cursorY > 10 - pieceH) {
                            beep();
                            if (cursorX > 10 - pieceW) {
                                cursorX = 10 - pieceW;
                            }

                            if (cursorY > 10 - pieceH) {
                                cursorY = 10 - pieceH;
                            }
                        }

                        checkCanPlace();
                    }

                    if (GameView.firePressed) {
                        tryPlace();
                    }
                }
                break;
            case 5:
                // Game-mode menu: each move loads the selected mode's description.
                if (GameView.upPressed) {
                    menuGame.selectPrevious();
                    loadText("G" + menuGame.selected + "T", 8, ShipBoxLayout.gridSpanX);
                }

                if (GameView.downPressed) {
                    menuGame.selectNext();
                    loadText("G" + menuGame.selected + "T", 8, ShipBoxLayout.gridSpanX);
                }

                if (GameView.rightSoftPressed) {
                    return false;
                }

                if (!GameView.firePressed && !GameView.leftSoftPressed) {
                    break;
                }

                // Id 4 opens the level list and 9 starts survival; other ids do nothing.
                switch (menuGame.getSelectedId()) {
                    case 4:
                        showLevelMenu();
                        return false;
                    case 9:
                        startSurvival();
                        return false;
                    default:
                        return true;
                }
            case 6:
                if (GameView.leftSoftPressed) {
                    // Left soft here ends the app: the main menu's next update sees returnToMenu
                    // and stops Main.running.
                    Game.menuScreen.screenStep = 17;
                    returnToMenu = true;
                    Game.save();
                    return false;
                }

                if (GameView.rightSoftPressed) {
                    return false;
                }
                break;
            case 7:
                if (GameView.upPressed) {
                    menuLevels.selectPrevious();
                }

                if (GameView.downPressed) {
                    menuLevels.selectNext();
                }

                if (GameView.rightSoftPressed) {
                    return false;
                }

                if (!GameView.firePressed && !GameView.leftSoftPressed) {
                    break;
                }

                // Only unlocked entries (id 4) start a level, at the selected index.
                switch (menuLevels.getSelectedId()) {
                    case 4:
                        startLevelAt(menuLevels.selected);
                        return false;
                    default:
                        return true;
                }
            case 8:
                if (this.screenStep == 0) {
                    // Avatar step: left or right toggles between the two avatars, and fire or left
                    // soft goes on to name typing.
                    if (GameView.leftPressed || GameView.rightPressed) {
                        if (avatarChoice == 0) {
                            avatarChoice = 1;
                        } else {
                            avatarChoice = 0;
                        }
                    }

                    if (GameView.firePressed || GameView.leftSoftPressed) {
                        this.screenStep = 1;
                        loadText("T7", 8, ShipBoxLayout.gridSpanX);
                    }

                    // Right soft with a name typed creates a new profile. Progress and best score
                    // are reset and saved.
                    if (GameView.rightSoftPressed && pendingText.length() > 0) {
                        playerName = pendingText;
                        avatarType = avatarChoice;
                        bestScore = 0;
                        playedLevel = 0;
                        savedScore = 0;
                        unlockedLevel = 0;
                        loadText("O1T", 8, ShipBoxLayout.gridSpanX);
                        Game.save();
                        return false;
                    }
                    break;
                }

                // Typing step: Hitbox handles the keys and returns true when entry ends, which
                // saves.
                if (Hitbox.handleKey()) {
                    Game.save();
                    return false;
                }
                break;
            case 9:
                if (GameView.rightSoftPressed) {
                    // Passed a campaign level: the level advances, and beyond 9 the win screen
                    // opens. Otherwise progress is unlocked and saved before the next level
                    // starts, after the score popup when global scores are on. Example: finishing
                    // level 3 makes levelType 4 and unlockedLevel at least 3.
                    if (goalReached && levelType != 0) {
                        displayScore = score;
                        if (++levelType == 10) {
                            Game.winScreen.enter();
                            playSound(10, 1);
                            return false;
                        }

                        if (unlockedLevel < levelType - 1) {
                            unlockedLevel = (byte) (levelType - 1);
                        }

                        savedScore = displayScore;
                        playedLevel = (byte) (levelType - 1);
                        Game.save();
                        if (Main.globalScoresEnabled) {
                            nextLevelPending = true;
                            showPopup(AppConfig.getProperty("M2"), "SCR_SMS_QWE", 17);
                        } else {
                            startLevel();
                        }
                    } else {
                        // Lost, or in survival: survival updates the best score and uses table 1,
                        // and the campaign uses table 0. The score is then offered for sending, or
                        // the table is shown.
                        displayScore = score;
                        if (levelType == 0) {
                            if (bestScore < displayScore) {
                                bestScore = displayScore;
                                Game.save();
                            }

                            Game.scoresScreen.screenStep = 1;
                        } else {
                            Game.scoresScreen.screenStep = 0;
                        }

                        if (Main.globalScoresEnabled) {
                            nextLevelPending = false;
                            showPopup(AppConfig.getProperty("M2"), "SCR_SMS_QWE", 17);
                        } else if (AppConfig.getPropertyOrDefault("SCORES_SEND", "").length() > 0) {
                            showPopup(AppConfig.getProperty("M2"), "GTSQ", 17);
                        } else {
                            Game.scoresScreen.enter();
                            Profile.loadScores(Game.scoresScreen.screenStep);
                            int rank;
                            if ((rank = Profile.findRank(displayScore, Game.scoresScreen.screenStep)) >= 0) {
                                Game.highlightedRank = rank;
                            } else {
                                Game.highlightedRank = -1;
                            }
                        }
                    }

                    // Clearing these lets a later round be decided again.
                    resultShown = false;
                    timerArmed = false;
                    return false;
                }
                break;
            case 10:
                if (GameView.upPressed) {
                    menuPrompt.selectPrevious();
                    loadText("R" + menuPrompt.selected + "T", 8, ShipBoxLayout.gridSpanX);
                }

                if (GameView.downPressed) {
                    menuPrompt.selectNext();
                    loadText("R" + menuPrompt.selected + "T", 8, ShipBoxLayout.gridSpanX);
                }

                if (GameView.rightSoftPressed) {
                    pendingExit = false;
                    return false;
                }

                if (!GameView.firePressed && !GameView.leftSoftPressed) {
                    break;
                }

                // Entry id 10 selects table 0 and id 11 table 1; nothing is highlighted when
                // browsing.
                Game.scoresScreen.screenStep = menuPrompt.getSelectedId() == 10 ? 0 : 1;
                Game.scoresScreen.enter();
                Profile.loadScores(Game.scoresScreen.screenStep);
                Game.highlightedRank = -1;
                break;
            case 11:
                if (GameView.rightSoftPressed) {
                    pendingExit = true;
                    return false;
                }

                if (GameView.leftSoftPressed && AppConfig.getPropertyOrDefault("SCORES_GET", "").length() > 0) {
                    // Left soft opens the online table for this screen's table and record id, with
                    // system appended when configured. The app then closes if the URL opened.
                    String base = AppConfig.getProperty("SCORES_GET");
                    String url = base
                            + "?game_id="
                            + AppConfig.getProperty("gameID")
                            + "&table="
                            + (Game.scoresScreen.screenStep == 0 ? "quest" : "survival")
                            + "&top_count=10"
                            + "&record_id="
                            + Profile.recordIds[Game.scoresScreen.screenStep];
                    String system;
                    if ((system = AppConfig.getPropertyOrDefault("YSY", "")).length() > 0) {
                        url = url + "&system=" + system;
                    }

                    Game.save();
                    if (GameView.openUrl(url)) {
                        Main.instance.destroyApp(false);
                    }
                    break;
                }

                if (Game.scoresScreen.visibleRows < 10) {
                    if (GameView.downPressed) {
                        ++Game.scoresScreen.scrollOffset;
                        // The offset is clamped to the 10-entry table.
                        if (Game.scoresScreen.scrollOffset + Game.scoresScreen.visibleRows > 10) {
                            Game.scoresScreen.scrollOffset = 10 - Game.scoresScreen.visibleRows;
                        }
                    }

                    if (GameView.upPressed) {
                        --Game.scoresScreen.scrollOffset;
                        if (Game.scoresScreen.scrollOffset < 0) {
                            Game.scoresScreen.scrollOffset = 0;
                        }
                    }
                }
                break;
            case 12: {
                if (GameView.rightSoftPressed) {
                    return false;
                }

                // changed marks that the help text below the options must follow the selection.
                boolean changed = false;
                if (GameView.upPressed) {
                    menuOptions.selectPrevious();
                    changed = true;
                }

                if (GameView.downPressed) {
                    menuOptions.selectNext();
                    changed = true;
                }

                if (GameView.firePressed) {
                    switch (menuOptions.getSelectedId()) {
                        case 12:
                            resetGame();
                            break;
                        case 13:
                            // The sound entry toggles item 0's label and starts or stops the menu
                            // music.
                            if (!Settings.soundEnabled) {
                                Settings.soundEnabled = true;
                                menuOptions.setItemText(0, AppConfig.getProperty("O0") + " " + AppConfig.getProperty("ON"));
                                playSound(0, -1);
                                musicPlaying = true;
                                break;
                            }

                            Settings.soundEnabled = false;
                            menuOptions.setItemText(0, AppConfig.getProperty("O0") + " " + AppConfig.getProperty("OFF"));
                            Game.sound.stop();
                            musicPlaying = false;
                            break;
                        case 14:
                            // Difficulty cycles 0, 1, 0 and is saved at once.
                            ++Game.difficulty;
                            changed = true;
                            if (Game.difficulty >= 2) {
                                Game.difficulty = 0;
                            }

                            if (Game.difficulty == 0) {
                                menuOptions.setItemText(2, AppConfig.getProperty("O2") + " " + AppConfig.getProperty("D0"));
                            } else if (Game.difficulty == 1) {
                                menuOptions.setItemText(2, AppConfig.getProperty("O2") + " " + AppConfig.getProperty("D1"));
                            }

                            Game.save();
                            break;
                        default:
                            break;
                    }
                }

                if (changed) {
                    switch (menuOptions.getSelectedId()) {
                        case 12:
                            loadText("O1T", 8, ShipBoxLayout.gridSpanX);
                            break;
                        case 13:
                            loadText("O0T", 8, ShipBoxLayout.gridSpanX);
                            break;
                        case 14:
                            loadText("D" + Game.difficulty + "T", 8, ShipBoxLayout.gridSpanX);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 13:
                if (GameView.rightSoftPressed) {
                    // Win screen: offers to send the campaign score (table 0) or shows the table.
                    Game.scoresScreen.screenStep = 0;
                    if (Main.globalScoresEnabled) {
                        nextLevelPending = false;
                        showPopup(AppConfig.getProperty("M2"), "SCR_SMS_QWE", 17);
                    } else if (AppConfig.getPropertyOrDefault("SCORES_SEND", "").length() > 0) {
                        showPopup(AppConfig.getProperty("M2"), "GTSQ", 17);
                    } else {
                        Game.scoresScreen.enter();
                        Profile.loadScores(Game.scoresScreen.screenStep);
                        int rank;
                        if ((rank = Profile.findRank(displayScore, Game.scoresScreen.screenStep)) >= 0) {
                            Game.highlightedRank = rank;
                        } else {
                            Game.highlightedRank = -1;
                        }
                    }

                    return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Counts the cells that hold a kind-102 block.
     */
    private static int countPlatforms(int unused) {
        int count = 0;

        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 10; row++) {
                if (board[col][row] != null && board[col][row].kind == 102) {
                    ++count;
                }
            }
        }

        return count;
    }

    // The bomb has landed: clears the 3x3 area under the cursor.
    private static void spawnShot() {
        playSound(4, 1);
        // The flight is over: placement returns to normal with a 2x2 footprint.
        powerMode = 0;
        shots.addElement(new Shot(ShipBoxLayout.boardX + bombX, ShipBoxLayout.boardY + bombY));
        pieceW = 2;
        pieceH = 2;
        checkCanPlace();
        // In the level 3 tutorial the shot only opens stage 1 and clears nothing.
        if (levelType == 3) {
            controlEnabled = false;
            loadStage(1);
            dropPending = false;
        }

        // A kind-100 block under the centre gets a timestamp 1000 ms ahead.
        if (focusBlock != null && focusBlock.kind == 100) {
            focusBlock.timestamp = Game.currentTime + 1000L;
        }

        if (levelType != 3) {
            // Clears every block of kind below 6 in the 3x3 area from the cursor. A kind-5 block
            // not already clearing is kept in level 8 and adds to clearedCount5 elsewhere. Each
            // cleared block adds one point.
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    if (board[cursorX + col][cursorY + row] != null && board[cursorX + col][cursorY + row].kind < 6) {
                        boolean destroy = true;
                        if (board[cursorX + col][cursorY + row].moveState != 2
                                && board[cursorX + col][cursorY + row].kind == 5) {
                            if (levelType == 8) {
                                destroy = false;
                            } else {
                                ++clearedCount5;
                            }
                        }

                        if (destroy) {
                            board[cursorX + col][cursorY + row].moveState = 2;
                            boardBusy = true;
                            ++pendingBonus;
                        }
                    }
                }
            }

            dropPending = true;
        }

        // The bomb does not use up the current piece.
        mergePending = true;
    }

    /**
     * Recomputes canPlace for the footprint at the cursor. The bomb may go anywhere. The colour
     * pick needs a block of kind below 100, and in level 8 not an intact kind-5 block. A piece
     * needs four empty cells.
     */
    private static void checkCanPlace() {
        canPlace = true;
        // The bomb (powerMode 1) may target any 3x3 area, so placement is never blocked.
        if (powerMode == 1) {
            return;
        }

        if (powerMode == 3) {
            if (board[cursorX][cursorY] != null) {
                if (board[cursorX][cursorY].kind >= 100) {
                    canPlace = false;
                }

                if (levelType != 8
                        || board[cursorX][cursorY].moveState == 2
                        || board[cursorX][cursorY].kind != 5) {
                    return;
                }
            }

            canPlace = false;
            return;
        }

        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                if (board[cursorX + col][cursorY + row] != null) {
                    canPlace = false;
                }
            }
        }
    }

    /**
     * Wipes progress and difficulty, saves, and opens the name screen with the T9 text.
     */
    private static void resetGame() {
        Hitbox.reset();
        currentMenu = menuNormal;
        useAltMenu = false;
        loadText("T9", 8, ShipBoxLayout.gridSpanX);
        unlockedLevel = 0;
        bestScore = 0;
        playedLevel = 0;
        savedScore = 0;
        Game.difficulty = 0;
        Game.save();
        Game.nameScreen.enter();
    }

    /**
     * Fetches the property key and fills the first occurrence of each placeholder: %VER% with the
     * version label, %s2% with an avatar word, %s0% with the name, %ss% with the shown score, and
     * %s3%, %s4%, %s5%, %s6% with goals from levelGoals rows 0, 4, 5 and 6 for the current
     * difficulty. It then splits the text at newlines, wraps each part to width in the given font,
     * and marks braced lines.
     */
    static void loadText(String key, int font, int width) {
        lines.removeAllElements();
        String text = AppConfig.getProperty(key);
        int index;
        if ((index = text.indexOf("%VER%")) != -1) {
            String label = AppConfig.getProperty("VER");
            String version = label + " " + Main.versionName + " (" + AppConfig.getProperty("provID") + ")";
            text = text.substring(0, index) + version + text.substring(index + "%VER%".length());
        }

        int avatarIndex;
        if ((avatarIndex = text.indexOf("%s2%")) != -1) {
            if (avatarType == 0) {
                text = text.substring(0, avatarIndex) + AppConfig.getProperty("P0") + text.substring(avatarIndex + "%s2%".length());
            } else {
                text = text.substring(0, avatarIndex) + AppConfig.getProperty("P1") + text.substring(avatarIndex + "%s2%".length());
            }
        }

        int goalIndex;
        if ((goalIndex = text.indexOf("%s3%")) != -1) {
            text = text.substring(0, goalIndex) + levelGoals[0][Game.difficulty] + text.substring(goalIndex + "%s3%".length());
        }

        int nameIndex;
        if ((nameIndex = text.indexOf("%s0%")) != -1) {
            text = text.substring(0, nameIndex) + playerName + text.substring(nameIndex + "%s0%".length());
        }

        int goal4Index;
        if ((goal4Index = text.indexOf("%s4%")) != -1) {
            text = text.substring(0, goal4Index) + levelGoals[4][Game.difficulty] + text.substring(goal4Index + "%s4%".length());
        }

        int goal5Index;
        if ((goal5Index = text.indexOf("%s5%")) != -1) {
            text = text.substring(0, goal5Index) + levelGoals[5][Game.difficulty] + text.substring(goal5Index + "%s5%".length());
        }

        int goal6Index;
        if ((goal6Index = text.indexOf("%s6%")) != -1) {
            text = text.substring(0, goal6Index) + levelGoals[6][Game.difficulty] + text.substring(goal6Index + "%s6%".length());
        }

        int scoreIndex;
        if ((scoreIndex = text.indexOf("%ss%")) != -1) {
            text = text.substring(0, scoreIndex) + displayScore + text.substring(scoreIndex + "%ss%".length());
        }

        String[] parts = AppConfig.splitString(text, '\n');

        for (int part = 0; part < parts.length; part++) {
            AppConfig.wrapText(lines, parts[part], font, width);
        }

        AppConfig.markBracedLines(lines);
    }

    /**
     * Paints the board screen: background, blocks, bomb flight, gauge with power markers and their
     * touch regions, the cursor with nine touch regions, the preview queue, badge, shots, score,
     * level and counters, and the soft keys.
     */
    private void drawBoard() {
        GameView.removeRegion(-1);
        int region = 2;
        // Cheat builds get a 40-pixel touch area in the top-left corner, which takes region id 2.
        if (Main.cheatEnabled) {
            region++;
            GameView.addRegion(2, 0, 0, 40, 40, 9);
        }

        gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        if (ShipBoxLayout.portrait && ShipBoxLayout.portraitBackground != null) {
            gfx.drawImage(ShipBoxLayout.portraitBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (!ShipBoxLayout.portrait && ShipBoxLayout.landscapeBackground != null) {
            gfx.drawImage(ShipBoxLayout.landscapeBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        if (dashOffset == 0) {
            dashOffset = -8;
        }

        // Two passes, so every sprite is drawn over every block.
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                if (board[col][row] != null) {
                    board[col][row].drawUnit(gfx);
                }
            }
        }

        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                if (board[col][row] != null) {
                    board[col][row].drawSprite(gfx);
                }
            }
        }

        // The bomb and its trail are clipped to the 321-pixel board square.
        gfx.setClip(ShipBoxLayout.boardX, ShipBoxLayout.boardY, 321, 321);
        if (powerMode == 2) {
            Icons.draw(gfx, ShipBoxLayout.boardX + bombX, ShipBoxLayout.boardY + bombY, 65 + arrowFrame, arrowAnchor);
            Icons.draw(gfx, ShipBoxLayout.boardX + bombX - arrowLen / 3, ShipBoxLayout.boardY + bombY - arrowLen, 61 + arrowFrame, arrowAnchor);
        }

        gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        gfx.setColor(0);
        // Gauge bar: black covers the empty top part. Example: gaugeDisplay 50 fills 50 * 328 /
        // 100 = 164 pixels, so the other 164 stay covered.
        int filled = gaugeDisplay * 328 / 100;
        gfx.fillRect(ShipBoxLayout.shipAreaX + 338, ShipBoxLayout.shipAreaY + 4, 8, 328 - filled);

        // Each enabled threshold gets a marker 328 * t / 100 above the bar base, computed as 32800
        // * t / 100 / 100 in integers; t = 30 gives 98. The marker icon changes once reached.
        // Reached powers 0, 1 and 4 get touch regions: the selected one with action 8, the others
        // as action regions carrying the power index.
        for (int power = 0; power < 5; power++) {
            if (thresholds[power] > 0) {
                if (powerLevel == power) {
                    Icons.draw(gfx, ShipBoxLayout.shipAreaX + 327, ShipBoxLayout.shipAreaY + 8 + 328 - 32800 * thresholds[power] / 100 / 100 - 24, 35, 0);
                } else {
                    Icons.draw(gfx, ShipBoxLayout.shipAreaX + 327, ShipBoxLayout.shipAreaY + 8 + 328 - 32800 * thresholds[power] / 100 / 100 - 24, 34, 0);
                }

                if (gaugeDisplay >= thresholds[power]) {
                    Icons.draw(gfx, ShipBoxLayout.shipAreaX + 327 + 2, ShipBoxLayout.shipAreaY + 8 + 328 - 32800 * thresholds[power] / 100 / 100 - 20, 24 + (power << 1) + 1, 0);
                    if (power != 3 && power != 2) {
                        int x = ShipBoxLayout.shipAreaX + 327;
                        int y = ShipBoxLayout.shipAreaY + 8 + 328 - 32800 * thresholds[power] / 100 / 100 - 24;
                        int width = Icons.getWidth(34);
                        int height = Icons.getHeight(34);
                        if (AppConfig.fontSizeSetting > 0) {
                            if (width < 40) {
                                if ((x -= 40 - width >> 1) + 40 > GameView.screenWidth) {
                                    x = GameView.screenWidth - 40;
                                }

                                width = 40;
                            }

                            if (height < 40) {
                                if (power != 0 && (y -= 40 - height >> 1) + 40 > GameView.screenHeight) {
                                    y = GameView.screenHeight - 40;
                                }

                                height = 40;
                            }
                        }

                        if (powerLevel == power) {
                            GameView.addRegion(region++, x, y, width, height, 8);
                        } else {
                            GameView.addActionRegion(region++, x, y, width, height, -1, power, 0);
                        }
                    }
                } else {
                    Icons.draw(gfx, ShipBoxLayout.shipAreaX + 327 + 2, ShipBoxLayout.shipAreaY + 8 + 328 - 32800 * thresholds[power] / 100 / 100 - 20, 24 + (power << 1), 0);
                }
            }
        }

        gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        // The cursor is shown only while the player can act and the round is open; in level 1, not
        // before the tutorial's first step.
        if (controlEnabled && !boardBusy && !dropPending && !timerArmed && !goalReached && powerMode != 2 && (levelType == 1 && turns > 0 || levelType != 1)) {
            // Tutorial steps 2 to 4 and 8 show a blue dashed outline where the piece must go.
            if (turns >= 2 && turns < 5 || turns == 8 || powerMode == 2) {
                gfx.setColor(0, 89, 140);
                gfx.setClip(ShipBoxLayout.boardX + (lastCursorX << 5), ShipBoxLayout.boardY + (lastCursorY << 5), 65, 65);

                for (int dash = 0; dash < 9; dash++) {
                    gfx.drawLine(ShipBoxLayout.boardX + (lastCursorX << 5), ShipBoxLayout.boardY + (lastCursorY << 5) + (dash << 3) + dashOffset, ShipBoxLayout.boardX + (lastCursorX << 5),
                            ShipBoxLayout.boardY + (lastCursorY << 5) + (dash << 3) + 7 - 1 + dashOffset);
                    gfx.drawLine(ShipBoxLayout.boardX + (lastCursorX << 5) + (dash << 3) - 2 - dashOffset, ShipBoxLayout.boardY + (lastCursorY << 5),
                            ShipBoxLayout.boardX + (lastCursorX << 5) + (dash << 3) + 7 - 1 - 2 - dashOffset, ShipBoxLayout.boardY + (lastCursorY << 5));
                    gfx.drawLine(ShipBoxLayout.boardX + (lastCursorX << 5) + 32 * pieceW, ShipBoxLayout.boardY + (lastCursorY << 5) + (dash << 3) - 2 - dashOffset, ShipBoxLayout.boardX + (lastCursorX << 5) + 32 * pieceW,
                            ShipBoxLayout.boardY + (lastCursorY << 5) + (dash << 3) + 7 - 1 - 2 - dashOffset);
                    gfx.drawLine(ShipBoxLayout.boardX + (lastCursorX << 5) + (dash << 3) + dashOffset, ShipBoxLayout.boardY + (lastCursorY << 5) + 32 * pieceH,
                            ShipBoxLayout.boardX + (lastCursorX << 5) + (dash << 3) + 7 - 1 + dashOffset, ShipBoxLayout.boardY + (lastCursorY << 5) + 32 * pieceH);
                }
            }

            // White when placement is allowed, red otherwise. The clip keeps the dashes inside the
            // footprint.
            if (canPlace) {
                gfx.setColor(16777215);
            } else {
                gfx.setColor(255, 0, 0);
            }

            gfx.setClip(ShipBoxLayout.boardX + (cursorX << 5), ShipBoxLayout.boardY + (cursorY << 5), 32 * pieceW + 1, 32 * pieceH + 1);
            // Only normal placement shows the piece itself under the cursor.
            if (powerMode == 0) {
                drawPieces(gfx, currentPiece, ShipBoxLayout.boardX + (cursorX << 5) + 1, ShipBoxLayout.boardY + (cursorY << 5) + 1);
            }

            int dashesX = pieceW << 2;
            int dashesY = pieceH << 2;

            for (int dash = 0; dash < dashesX + 1; dash++) {
                gfx.drawLine(ShipBoxLayout.boardX + (cursorX << 5) + (dash << 3) - 2 - dashOffset, ShipBoxLayout.boardY + (cursorY << 5),
                        ShipBoxLayout.boardX + (cursorX << 5) + (dash << 3) + 7 - 1 - 2 - dashOffset, ShipBoxLayout.boardY + (cursorY << 5));
                gfx.drawLine(ShipBoxLayout.boardX + (cursorX << 5) + (dash << 3) + dashOffset, ShipBoxLayout.boardY + (cursorY << 5) + 32 * pieceH,
                        ShipBoxLayout.boardX + (cursorX << 5) + (dash << 3) + 7 - 1 + dashOffset, ShipBoxLayout.boardY + (cursorY << 5) + 32 * pieceH);
            }

            for (int dash = 0; dash < dashesY + 1; dash++) {
                gfx.drawLine(ShipBoxLayout.boardX + (cursorX << 5), ShipBoxLayout.boardY + (cursorY << 5) + (dash << 3) + dashOffset, ShipBoxLayout.boardX + (cursorX << 5),
                        ShipBoxLayout.boardY + (cursorY << 5) + (dash << 3) + 7 - 1 + dashOffset);
                gfx.drawLine(ShipBoxLayout.boardX + (cursorX << 5) + 32 * pieceW, ShipBoxLayout.boardY + (cursorY << 5) + (dash << 3) - 2 - dashOffset, ShipBoxLayout.boardX + (cursorX << 5) + 32 * pieceW,
                        ShipBoxLayout.boardY + (cursorY << 5) + (dash << 3) + 7 - 1 - 2 - dashOffset);
            }

            // Touch regions: the footprint itself (action 2), the strips above, below, left and
            // right (5, 6, 4, 3), and the four corners top-left, top-right, bottom-left,
            // bottom-right (11, 12, 10, 13).
            int left = ShipBoxLayout.boardX + (cursorX << 5);
            int top = ShipBoxLayout.boardY + (cursorY << 5);
            int right = ShipBoxLayout.boardX + (cursorX << 5) + 32 * pieceW;
            int bottom = ShipBoxLayout.boardY + (cursorY << 5) + 32 * pieceH;
            GameView.addRegion(region++, left, top, right - left, bottom - top, 2);
            GameView.addRegion(region++, left, 0, right - left, top, 5);
            GameView.addRegion(region++, left, bottom, right - left, GameView.screenHeight - bottom, 6);
            GameView.addRegion(region++, 0, top, left, bottom - top, 4);
            GameView.addRegion(region++, right, top, GameView.screenWidth - right, bottom - top, 3);
            GameView.addRegion(region++, 0, 0, left, top, 11);
            GameView.addRegion(region++, right, 0, GameView.screenWidth - right, top, 12);
            GameView.addRegion(region++, 0, bottom, left, GameView.screenHeight - bottom, 10);
            GameView.addRegion(region, right, bottom, GameView.screenWidth - right, GameView.screenHeight - bottom, 13);
        }

        gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        if (ShipBoxLayout.portrait && ShipBoxLayout.portraitBox != null) {
            gfx.drawImage(ShipBoxLayout.portraitBox, ShipBoxLayout.boxOriginX, ShipBoxLayout.boxOriginY, Graphics.TOP | Graphics.LEFT);
        }

        if (!ShipBoxLayout.portrait && ShipBoxLayout.landscapeBox != null) {
            gfx.drawImage(ShipBoxLayout.landscapeBox, ShipBoxLayout.boxOriginX, ShipBoxLayout.boxOriginY, Graphics.TOP | Graphics.LEFT);
        }

        Icons.draw(gfx, ShipBoxLayout.leftPanelX, ShipBoxLayout.leftPanelY, 94, Graphics.TOP | Graphics.LEFT);
        int inset = Icons.getWidth(102);
        gfx.setClip(ShipBoxLayout.boxBaseX + inset, ShipBoxLayout.boxBaseY + inset, ShipBoxLayout.boxInnerWidth - inset, ShipBoxLayout.boxInnerHeight - inset);
        // The next piece is drawn at slot 3 once it has arrived and at slot 2 before that; the one
        // after it at slot 2 or slot 1; the last always at slot 1's position.
        if (ShipBoxLayout.portrait) {
            drawPiecesShifted(gfx, nextPiece, nextSlideX, nextShift == 1 ? ShipBoxLayout.shipThreeY : ShipBoxLayout.shipTwoY, nextShift);
            drawPiecesShifted(gfx, afterPiece, afterSlideX, afterShift == 2 ? ShipBoxLayout.shipTwoY : ShipBoxLayout.shipOneY, afterShift);
            drawPiecesShifted(gfx, afterNext, lastSlideX, ShipBoxLayout.shipOneY, lastShift);
        } else {
            drawPiecesShifted(gfx, nextPiece, nextShift == 1 ? ShipBoxLayout.shipThreeX : ShipBoxLayout.shipTwoX, nextSlideY, nextShift);
            drawPiecesShifted(gfx, afterPiece, afterShift == 2 ? ShipBoxLayout.shipTwoX : ShipBoxLayout.shipOneX, afterSlideY, afterShift);
            drawPiecesShifted(gfx, afterNext, ShipBoxLayout.shipOneX, lastSlideY, lastShift);
        }

        // Slot fills and frame icons are drawn over the previews, arranged by orientation.
        gfx.setColor(9705280);
        if (ShipBoxLayout.portrait) {
            gfx.fillRect(ShipBoxLayout.shipTwoX - ShipBoxLayout.cellGap, ShipBoxLayout.shipTwoY, ShipBoxLayout.cellGap, 69);
            gfx.fillRect(ShipBoxLayout.shipThreeX - ShipBoxLayout.cellGap, ShipBoxLayout.shipThreeY, ShipBoxLayout.cellGap, 73);
            Icons.draw(gfx, ShipBoxLayout.shipTwoX - ShipBoxLayout.cellGap, ShipBoxLayout.shipOneY, 102, Graphics.TOP | Graphics.RIGHT);
            Icons.draw(gfx, ShipBoxLayout.shipTwoX, ShipBoxLayout.shipTwoY, 98, Graphics.TOP | Graphics.LEFT);
            Icons.draw(gfx, ShipBoxLayout.shipThreeX - ShipBoxLayout.cellGap, ShipBoxLayout.shipTwoY, 99, Graphics.TOP | Graphics.RIGHT);
            Icons.draw(gfx, ShipBoxLayout.shipThreeX, ShipBoxLayout.shipThreeY, 95, Graphics.TOP | Graphics.LEFT);
        } else {
            gfx.fillRect(ShipBoxLayout.shipTwoX, ShipBoxLayout.shipTwoY - ShipBoxLayout.cellGap, 69, ShipBoxLayout.cellGap);
            gfx.fillRect(ShipBoxLayout.shipThreeX, ShipBoxLayout.shipThreeY - ShipBoxLayout.cellGap, 73, ShipBoxLayout.cellGap);
            Icons.draw(gfx, ShipBoxLayout.shipOneX, ShipBoxLayout.shipTwoY - ShipBoxLayout.cellGap, 101, Graphics.BOTTOM | Graphics.LEFT);
            Icons.draw(gfx, ShipBoxLayout.shipTwoX, ShipBoxLayout.shipTwoY, 100, Graphics.TOP | Graphics.LEFT);
            Icons.draw(gfx, ShipBoxLayout.shipTwoX, ShipBoxLayout.shipThreeY - ShipBoxLayout.cellGap, 97, Graphics.BOTTOM | Graphics.LEFT);
            Icons.draw(gfx, ShipBoxLayout.shipThreeX, ShipBoxLayout.shipThreeY, 96, Graphics.TOP | Graphics.LEFT);
        }

        // Badge: the strip shifts left by one badge width per frame under a clip of one badge.
        if (flashIndex >= 0) {
            gfx.setClip(ShipBoxLayout.badgeX, ShipBoxLayout.badgeY, ShipBoxLayout.badgeWidth, ShipBoxLayout.badgeHeight);
            Icons.draw(gfx, ShipBoxLayout.badgeX - flashIndex * ShipBoxLayout.badgeWidth, ShipBoxLayout.badgeY, 47, Graphics.TOP | Graphics.LEFT);
        }

        gfx.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        dashOffset++;

        for (int index = 0; index < shots.size(); index++) {
            Shot shot = (Shot) shots.elementAt(index);
            shot.draw(gfx);
        }

        // Score, then the level number (--- in survival). Levels 5 and 7 show the remaining count
        // beside their icon unless the dialog already shows it.
        AppConfig.drawString(gfx, "" + displayScore, ShipBoxLayout.detailX, ShipBoxLayout.scoreTextY, Graphics.VCENTER | Graphics.HCENTER, 16);
        if (levelType != 0) {
            AppConfig.drawString(gfx, "" + levelType, ShipBoxLayout.detailX, ShipBoxLayout.levelTextY, Graphics.VCENTER | Graphics.HCENTER, 16);
        } else {
            AppConfig.drawString(gfx, "---", ShipBoxLayout.detailX, ShipBoxLayout.levelTextY, Graphics.VCENTER | Graphics.HCENTER, 16);
        }

        if ((levelType == 5 || levelType == 7) && !showHint) {
            Icons.draw(gfx, ShipBoxLayout.iconX, ShipBoxLayout.iconY, 109, Graphics.VCENTER | Graphics.HCENTER);
            if (levelType == 5) {
                AppConfig.drawString(
                        gfx,
                        "" + (levelGoals[levelType - 1][Game.difficulty] - clearedCount5 < 0 ? 0 : levelGoals[levelType - 1][Game.difficulty] - clearedCount5),
                        ShipBoxLayout.detailX,
                        ShipBoxLayout.iconY,
                        Graphics.VCENTER | Graphics.HCENTER,
                        16
                );
            }

            if (levelType == 7) {
                AppConfig.drawString(
                        gfx,
                        "" + (levelGoals[levelType - 1][Game.difficulty] - clearedCount7 < 0 ? 0 : levelGoals[levelType - 1][Game.difficulty] - clearedCount7),
                        ShipBoxLayout.detailX,
                        ShipBoxLayout.iconY,
                        Graphics.VCENTER | Graphics.HCENTER,
                        16
                );
            }
        }

        // On top: the back key, plus an action key whose icon depends on whether rotation is
        // allowed now. Under another screen, other icons are drawn.
        if (Game.isTopScreen(this)) {
            drawRightButton(110);
            if (controlEnabled && !rotatePending && !boardBusy && (levelType != 1 || levelType == 1 && (turns == 7 || turns == 8))) {
                drawActionButton(119);
                return;
            }

            drawActionButton(120);
            return;
        }

        drawRightButton(111);
        drawActionButton(120);
    }

    /**
     * Draws the action key like drawLeftButton in portrait. In landscape it moves to the top-right
     * corner with its touch region, still using the left key's press state and region 0.
     */
    private static void drawActionButton(int icon) {
        int pressOffset = 0;
        if (leftButtonPressed) {
            pressOffset = 2;
        }

        int width = Icons.getWidth(icon) + 5;
        int height = Icons.getHeight(icon) + 5;
        if (AppConfig.fontSizeSetting > 0) {
            int minWidth = width < AppConfig.fontSizeSetting ? AppConfig.fontSizeSetting : width;
            width = minWidth < GameView.screenWidth >> 2 ? GameView.screenWidth >> 2 : minWidth;
            if (AppConfig.fontSizeSetting > 40) {
                height = height < 100 ? 100 : height;
            } else {
                height = height < AppConfig.fontSizeSetting ? AppConfig.fontSizeSetting : height;
            }
        }

        if (ShipBoxLayout.portrait) {
            Icons.draw(gfx, pressOffset + 3, GameView.screenHeight - 3 + pressOffset, icon, Graphics.BOTTOM | Graphics.LEFT);
            GameView.addRegion(0, -1, GameView.screenHeight - height, width, height + 1, 0);
            return;
        }

        Icons.draw(gfx, GameView.screenWidth - 3 + pressOffset, 3 - pressOffset, icon, Graphics.TOP | Graphics.RIGHT);
        GameView.addRegion(0, GameView.screenWidth - width, -1, width + 1, height + 1, 0);
    }

    /**
     * Acts on fire at the cursor for the current powerMode: fires the bomb, clears a colour, or
     * drops the piece. A blocked spot beeps.
     */
    private static void tryPlace() {
        if (!canPlace) {
            playSound(2, 1);
        }

        if (!boardBusy && canPlace) {
            if (powerMode == 1) {
                playSound(5, 1);
                if (powerMode == 1) {
                    lastCursorX = cursorX;
                    lastCursorY = cursorY;
                    bombTargetX = cursorX + 1;
                    bombTargetY = cursorY + 1;
                    // The bomb aims at the centre cell of its 3x3 footprint.
                    focusBlock = board[bombTargetX][bombTargetY];
                    // Level 3 tutorial: an empty or ordinary centre opens the matching explanation
                    // instead of firing.
                    if (levelType == 3) {
                        if (focusBlock == null) {
                            loadStage(4);
                            return;
                        }

                        if (focusBlock.kind < 100) {
                            loadStage(3);
                            return;
                        }
                    }

                    // Pays the bomb's cost and brings the power selection in line with the new
                    // gauge.
                    gauge -= thresholds[1];
                    rotatePending = true;
                    updateGauge();
                    stepX = -1;
                    // The bomb flies in from the corner on the far side of the target: a target in
                    // the left half (column below 5) walks right, one in the right half walks left.
                    if (bombTargetX < 5) {
                        stepX = 1;
                    }

                    stepY = -1;
                    if (bombTargetY < 5) {
                        stepY = 1;
                    }

                    // Arrow frame and anchor for each of the four flight directions.
                    if (stepX == 1 && stepY == 1) {
                        arrowFrame = 2;
                        arrowAnchor = 0;
                    }

                    if (stepX == -1 && stepY == -1) {
                        arrowFrame = 0;
                        arrowAnchor = Graphics.BOTTOM | Graphics.RIGHT;
                    }

                    if (stepX == -1 && stepY == 1) {
                        arrowFrame = 3;
                        arrowAnchor = Graphics.TOP | Graphics.RIGHT;
                    }

                    if (stepX == 1 && stepY == -1) {
                        arrowFrame = 1;
                        arrowAnchor = Graphics.BOTTOM | Graphics.LEFT;
                    }

                    // Switches to board pixels at the cell centre: cell 4 gives 144.
                    bombTargetX = (bombTargetX << 5) + 16;
                    bombTargetY = (bombTargetY << 5) + 16;
                    bombX = bombTargetX;
                    bombY = bombTargetY;
                    stepsLeft = 0;

                    // Walk back from the target to the board edge to find the bomb's start point.
                    do {
                        // Walks from the target cell's centre toward the nearer board corner in
                        // 5-pixel steps until leaving the 0..320 square; stepsLeft counts the
                        // frames the bomb needs to fly back. Example: target cell (2,2) gives
                        // centre (80,80) and stepX = stepY = 1, so the loop runs 16 times, ending
                        // at (160,160)... until a coordinate passes 320.
                        bombX += stepX * 5;
                        bombY += stepY * 5;
                        stepsLeft++;
                    } while (bombX > 0 && bombX < 320 && bombY > 0 && bombY < 320);

                    // Example: centre cell (4,1) gives (144,48) with steps +1,+1. x leaves first,
                    // after 36 steps at (324,228), so the bomb needs 36 ticks back and the arrow
                    // shrinks over the last three.
                    arrowLen = 15;
                    powerMode = 2;
                    return;
                }
                return;
            }

            if (powerMode == 3) {
                if (canPlace) {
                    playSound(5, 1);
                    // Every block of kind below 100 with the picked kind starts clearing and
                    // counts toward the kind-5 and kind-6 goals. Each adds one point.
                    int targetKind = board[cursorX][cursorY].kind;

                    for (int row = 0; row < 10; row++) {
                        for (int col = 0; col < 10; col++) {
                            if (board[col][row] != null && board[col][row].kind < 100 && board[col][row].kind == targetKind) {
                                if (board[col][row].moveState != 2 && board[col][row].kind == 5) {
                                    clearedCount5++;
                                }

                                if (board[col][row].kind == 6) {
                                    clearedCount7++;
                                }

                                board[col][row].moveState = 2;
                                boardBusy = true;
                                pendingBonus++;
                            }
                        }
                    }

                    dropPending = true;
                    mergePending = true;
                    powerMode = 0;
                    gauge -= thresholds[4];
                    pieceW = 2;
                    pieceH = 2;
                    // Back to 2x2, keeping the footprint on the board.
                    if (cursorX == 9) {
                        cursorX = 8;
                    }

                    if (cursorY == 9) {
                        cursorY = 8;
                    }

                    checkCanPlace();
                }
                return;
            }

            // Normal placement. In the tutorial, a wrong spot at steps 2 and 3 replays stage 1,
            // and at step 8 a wrong rotation count opens stage 10 and a wrong spot stage 1. Step 3
            // advances to 4, and step 5 opens stage 7 instead of placing.
            moveCount++;
            if (levelType == 1) {
                if ((turns == 2 || turns == 3) && (cursorX != lastCursorX || cursorY != lastCursorY)) {
                    loadStage(1);
                    return;
                }

                if (turns == 8 && (cursorX != lastCursorX || cursorY != lastCursorY || rotateCount != 1)) {
                    if (rotateCount != 1) {
                        loadStage(10);
                        return;
                    }

                    loadStage(1);
                    return;
                }

                if (turns == 3) {
                    turns = 4;
                }

                if (turns == 5) {
                    loadStage(7);
                    return;
                }
            }

            // Gives the four cells their board positions from the cursor and snaps each one.
            // dropPending lets update settle and match the board.
            playSound(3, 1);
            dropPending = true;
            comboCount = 0;
            currentPiece[0][0].col = cursorX;
            currentPiece[0][0].row = cursorY;
            currentPiece[0][0].snapToGrid();
            currentPiece[1][0].col = cursorX + 1;
            currentPiece[1][0].row = cursorY;
            currentPiece[1][0].snapToGrid();
            currentPiece[0][1].col = cursorX;
            currentPiece[0][1].row = cursorY + 1;
            currentPiece[0][1].snapToGrid();
            currentPiece[1][1].col = cursorX + 1;
            currentPiece[1][1].row = cursorY + 1;
            currentPiece[1][1].snapToGrid();
        }
    }

    /**
     * Replaces the current piece with the next one for the skip cost. In the tutorial it works
     * only from step 5, which moves to step 6, and not while turns is 8. Without enough gauge
     * nothing is shifted, but a settle step is still queued.
     */
    private static void skipPiece() {
        if (!controlEnabled) {
            return;
        }

        if (boardBusy) {
            return;
        }

        if (levelType == 1 && turns < 6 || turns == 8) {
            if (turns < 5 || turns == 8) {
                return;
            }

            turns = 6;
        }

        playSound(5, 1);
        if (gauge >= thresholds[0] && thresholds[0] > 0) {
            shiftPieces();
            gauge -= thresholds[0];
            updateGauge();
        }

        dropPending = true;
        mergePending = true;
    }

    /**
     * True if some 2x2 area is fully empty (top-left corner scanned over columns and rows 0 to 8)
     * or the gauge pays for a colour clear or a bomb, so the round can go on.
     */
    private static boolean hasRoomOrFunds() {
        boolean found = false;

        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                if (board[col][row] == null
                        && board[col + 1][row] == null
                        && board[col][row + 1] == null
                        && board[col + 1][row + 1] == null) {
                    found = true;
                    break;
                }
            }

            if (found) {
                break;
            }
        }

        if (!found
                && (thresholds[4] > 0 && gauge >= thresholds[4]
                        || gauge >= thresholds[1] && thresholds[1] > 0)) {
            found = true;
        }

        return found;
    }

    /**
     * Advances the queue: each slot takes the next one's piece, a new set fills the last, the
     * current piece's cells get a 2-pixel inset, and the previews start sliding one slot on. It
     * also starts the badge and opens tutorial stages by step.
     */
    private static void shiftPieces() {
        copyPieces(currentPiece, nextPiece);
        copyPieces(nextPiece, afterPiece);
        copyPieces(afterPiece, afterNext);
        // Level 7 requests a kind-6 piece every four placements.
        if (levelType == 7 && moveCount == 4) {
            spawnSpecial7 = true;
            moveCount = 0;
        }

        initPieces(afterNext);
        currentPiece[0][0].offsetX = 2;
        currentPiece[0][0].offsetY = 2;
        currentPiece[1][0].offsetX = -2;
        currentPiece[1][0].offsetY = 2;
        currentPiece[0][1].offsetX = 2;
        currentPiece[0][1].offsetY = -2;
        currentPiece[1][1].offsetX = -2;
        currentPiece[1][1].offsetY = -2;
        if (ShipBoxLayout.portrait) {
            nextSlideX = ShipBoxLayout.shipTwoX;
            afterSlideX = ShipBoxLayout.shipOneX;
            lastSlideX = ShipBoxLayout.shipOneX - ShipBoxLayout.rowPitch;
            nextTargetX = ShipBoxLayout.shipThreeX;
            afterTargetX = ShipBoxLayout.shipTwoX;
            lastTargetX = ShipBoxLayout.shipOneX;
            nextShift = 2;
            afterShift = 3;
            lastShift = 3;
        } else {
            nextSlideY = ShipBoxLayout.shipTwoY;
            afterSlideY = ShipBoxLayout.shipOneY;
            lastSlideY = ShipBoxLayout.shipOneY - ShipBoxLayout.rowPitch;
            nextTargetY = ShipBoxLayout.shipThreeY;
            afterTargetY = ShipBoxLayout.shipTwoY;
            lastTargetY = ShipBoxLayout.shipOneY;
            nextShift = 2;
            afterShift = 3;
            lastShift = 3;
        }

        flashIndex = 0;
        // Each tutorial step opens its stage when the queue advances; step 6 also moves on to 7.
        if (levelType == 1) {
            if (turns == 8) {
                loadStage(4);
            }

            if (turns == 2) {
                loadStage(2);
            }

            if (turns == 4) {
                loadStage(3);
            }

            if (turns == 5) {
                loadStage(5);
            }

            if (turns == 6) {
                loadStage(6);
                turns = 7;
            }
        }

        if (levelType == 7 && turns == 0) {
            turns = 1;
            loadStage(2);
        }
    }

    /**
     * Marks every same-kind group larger than the minimum for clearing, then turns the total into
     * points and gauge.
     */
    private void findMatches() {
        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 10; row++) {
                if (board[col][row] != null) {
                    board[col][row].grouped = false;
                }
            }
        }

        int cleared = 0;
        this.visitMap = new int[10][10];

        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 10; row++) {
                if (board[col][row] != null) {
                    // Kind-100 blocks never start a group, and floodFill stops at any kind of 100
                    // or above.
                    if (board[col][row].kind == 100) {
                        continue;
                    }

                    this.clusterSize = 0;
                    this.floodFill(col, row, board[col][row].kind);
                    // Groups need at least 3 blocks, or at least 5 for kind 5.
                    int minSize = 2;
                    if (board[col][row].kind == 5) {
                        minSize = 4;
                    }

                    if (this.clusterSize > minSize) {
                        for (int x = 0; x < 10; x++) {
                            for (int y = 0; y < 10; y++) {
                                if (this.visitMap[x][y] == 1) {
                                    if (levelType == 5
                                            && board[x][y].moveState != 2
                                            && board[x][y].kind == 5) {
                                        ++clearedCount5;
                                    }

                                    board[x][y].moveState = 2;
                                    boardBusy = true;
                                    // In levels 4, 8 and 9 a clearing block also clears
                                    // neighbouring kind-102 blocks. In level 9 each side touching
                                    // the kind-100 target lowers targetsLeft and refreshes the
                                    // target's timestamp through cell (4,5), since all its cells
                                    // share one object.
                                    if (levelType == 4 || levelType == 8 || levelType == 9) {
                                        if (y > 0 && board[x][y - 1] != null) {
                                            if (board[x][y - 1].kind == 102) {
                                                board[x][y - 1].moveState = 2;
                                            } else if (levelType == 9 && board[x][y - 1].kind == 100) {
                                                board[4][5].timestamp = Game.currentTime + 1000L;
                                                --targetsLeft;
                                            }
                                        }

                                        if (x > 0 && board[x - 1][y] != null) {
                                            if (board[x - 1][y].kind == 102) {
                                                board[x - 1][y].moveState = 2;
                                            } else if (levelType == 9 && board[x - 1][y].kind == 100) {
                                                board[4][5].timestamp = Game.currentTime + 1000L;
                                                --targetsLeft;
                                            }
                                        }

                                        if (y < 9 && board[x][y + 1] != null) {
                                            if (board[x][y + 1].kind == 102) {
                                                board[x][y + 1].moveState = 2;
                                            } else if (levelType == 9 && board[x][y + 1].kind == 100) {
                                                board[4][5].timestamp = Game.currentTime + 1000L;
                                                --targetsLeft;
                                            }
                                        }

                                        if (x < 9 && board[x + 1][y] != null) {
                                            if (board[x + 1][y].kind == 102) {
                                                board[x + 1][y].moveState = 2;
                                            } else if (levelType == 9 && board[x + 1][y].kind == 100) {
                                                board[4][5].timestamp = Game.currentTime + 1000L;
                                                --targetsLeft;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Kind-6 groups count toward level 7's goal.
                        cleared += this.clusterSize;
                        if (board[col][row].kind == 6) {
                            clearedCount7 += this.clusterSize;
                        }
                    }
                }

                // visitMap is cleared after each start cell, while the grouped flags stay set. Each
                // block therefore joins only one group per pass.
                for (int x = 0; x < 10; x++) {
                    for (int y = 0; y < 10; y++) {
                        this.visitMap[x][y] = 0;
                    }
                }
            }
        }

        // Points are one per block, plus (n - 3) * n when more than three clear. Example: 5 blocks
        // give 5 + 10 = 15, doubled to 30 with the gauge at thresholds[3], then multiplied by
        // comboCount.
        int points = cleared;
        if (cleared > 2) {
            ++comboCount;
            playSound(7, 1);
        }

        if (cleared > 3) {
            points += (cleared - 3) * cleared;
            chainFlag = 1;
        }

        if (cleared >= 3) {
            chainRun += cleared;
            // Tutorial: a big clear at step 4 counts as 15 for the gauge, which adds 12 on a first
            // round.
            if (levelType == 1 && cleared > 3 && turns == 4) {
                cleared = 15;
                turns = 5;
            }

            // The first round adds n - 3 to the gauge. Later rounds add n * comboCount and always
            // request a kind-5 spawn; a second round of 4 adds 8.
            if (comboCount == 1) {
                gauge += cleared - 3;
                if (cleared > 3) {
                    spawnSpecial5 = true;
                    moveCount = 0;
                }
            } else {
                gauge += cleared * comboCount;
                chainFlag = 1;
                spawnSpecial5 = true;
                moveCount = 0;
            }

            if (gauge > 100) {
                gauge = 100;
            }

            if (levelType == 4 && phaseFlag == 0) {
                phaseFlag = 1;
            }
        }

        if (gauge >= thresholds[3] && thresholds[3] > 0) {
            points <<= 1;
        }
        pendingBonus += points * comboCount;

        // Finally brings the power selection in line with the new gauge.
        if (powerLevel == -1) {
            checkGaugeStart();
            return;
        }

        updateGauge();
    }

    /**
     * Selects skip (0) once the gauge covers its cost while nothing is selected.
     */
    private static void checkGaugeStart() {
        if (gauge >= thresholds[0]) {
            powerLevel = 0;
        }
    }

    /**
     * Keeps the selected power if it is still affordable; otherwise steps down from 4 to 1, then
     * to 0, then to none (-1). Example with costs 10, 30 and 65: power 4 at gauge 40 becomes 1, at
     * 20 becomes 0, and at 5 becomes -1.
     */
    private static void updateGauge() {
        if (powerLevel == 4 && thresholds[4] > 0 && gauge >= thresholds[4]
                || powerLevel == 1 && gauge >= thresholds[1] && thresholds[1] > 0
                || powerLevel == 0 && gauge >= thresholds[0]) {
            return;
        }

        if (powerLevel == 4 && gauge < thresholds[4]) {
            powerLevel = 1;
        }

        if (powerLevel == 1 && gauge >= thresholds[1] && thresholds[1] > 0) {
            return;
        }

        powerLevel = 0;
        if (0 == 0 && gauge >= thresholds[0]) {
            return;
        }

        powerLevel = -1;
    }

    /**
     * Steps the selection from 0 to 1 if affordable, from 1 to 4 if affordable or else back to 0,
     * and from 4 to 0, with a sound when it changes.
     */
    private static void cyclePower() {
        int next = powerLevel;
        switch (powerLevel) {
            case 0:
                if (gauge >= thresholds[1] && thresholds[1] > 0) {
                    next = 1;
                }
                break;
            case 1:
                if (thresholds[4] > 0 && gauge >= thresholds[4]) {
                    next = 4;
                    break;
                }

                next = 0;
                break;
            case 4:
                next = 0;
                break;
            default:
                break;
        }

        if (next != powerLevel) {
            powerLevel = next;
            playSound(6, 1);
        }
    }

    /**
     * Marks the group of same-kind blocks connected to a cell and counts them in clusterSize. It
     * recurses left, up and right and walks down in the loop. It stops at another kind, a block
     * already grouped in this pass, kind 100 or above, or a visited cell.
     */
    private void floodFill(int col, int row, int kind) {
        while (board[col][row] != null) {
            if (board[col][row].kind != kind) {
                return;
            }

            if (board[col][row].grouped) {
                return;
            }

            if (board[col][row].kind >= 100) {
                return;
            }

            if (this.visitMap[col][row] == 1) {
                return;
            }

            this.visitMap[col][row] = 1;
            board[col][row].grouped = true;
            ++this.clusterSize;
            if (col > 0) {
                this.floodFill(col - 1, row, kind);
            }

            if (row > 0) {
                this.floodFill(col, row - 1, kind);
            }

            if (col < 9) {
                this.floodFill(col + 1, row, kind);
            }

            if (row >= 9) {
                return;
            }

            ++row;
        }
    }

    /**
     * Copies the four references from source into target, so both then point at the same Piece
     * objects.
     */
    private static void copyPieces(Piece[][] target, Piece[][] source) {
        target[0][0] = source[0][0];
        target[1][0] = source[1][0];
        target[0][1] = source[0][1];
        target[1][1] = source[1][1];
    }

    /**
     * Turns the 2x2 piece clockwise: top-left takes bottom-left, bottom-left takes bottom-right,
     * bottom-right takes top-right, and top-right takes the old top-left. Each cell's type
     * advances by one (3 wraps to 0), so its drift direction turns in step: down, left, up, right.
     */
    private static void rotateCells() {
        Piece first = currentPiece[0][0];
        currentPiece[0][0] = currentPiece[0][1];
        currentPiece[0][0].type++;
        if (currentPiece[0][0].type > 3) {
            currentPiece[0][0].type = 0;
        }

        currentPiece[0][1] = currentPiece[1][1];
        currentPiece[0][1].type++;
        if (currentPiece[0][1].type > 3) {
            currentPiece[0][1].type = 0;
        }

        currentPiece[1][1] = currentPiece[1][0];
        currentPiece[1][1].type++;
        if (currentPiece[1][1].type > 3) {
            currentPiece[1][1].type = 0;
        }

        currentPiece[1][0] = first;
        currentPiece[1][0].type++;
        if (currentPiece[1][0].type > 3) {
            currentPiece[1][0].type = 0;
        }

        if (levelType == 1 && turns == 8 && ++rotateCount == 4) {
            rotateCount = 0;
        }
    }

    /**
     * Puts every preview at rest in its slot with no slide pending.
     */
    static void resetPreviewSlide() {
        if (ShipBoxLayout.portrait) {
            nextTargetX = nextSlideX = ShipBoxLayout.shipThreeX;
            afterTargetX = afterSlideX = ShipBoxLayout.shipTwoX;
            lastTargetX = lastSlideX = ShipBoxLayout.shipOneX;
        } else {
            nextTargetY = nextSlideY = ShipBoxLayout.shipThreeY;
            afterTargetY = afterSlideY = ShipBoxLayout.shipTwoY;
            lastTargetY = lastSlideY = ShipBoxLayout.shipOneY;
        }

        nextShift = 1;
        afterShift = 2;
        lastShift = 3;
    }

    /**
     * Starts a new round: clears the board and flags, places the cursor, deals four fresh piece
     * sets, sets the previews at rest, and zeroes gauge, powers, tutorial step and chain stats.
     * Score is left to the caller.
     */
    private static void resetBoard() {
        pendingExit = false;
        timerArmed = false;
        timerFired = false;
        goalReached = false;
        useAltMenu = true;
        dropPending = false;
        mergePending = false;
        rotatePending = false;
        layoutIndex = 0;
        rotateCount = 0;
        canPlace = true;
        boardBusy = false;
        popupVisible = false;
        showHint = false;
        eventCount = 0;
        board = new Piece[10][10];
        lastCursorX = -1;
        lastCursorX = -1;
        cursorX = 4;
        cursorY = 4;
        // Levels 5 and 7 start the cursor lower.
        if (levelType == 5 || levelType == 7) {
            cursorX = 4;
            cursorY = 6;
        }

        initPieces(currentPiece);
        initPieces(nextPiece);
        initPieces(afterPiece);
        initPieces(afterNext);
        currentPiece[0][0].offsetX = 2;
        currentPiece[0][0].offsetY = 2;
        currentPiece[1][0].offsetX = -2;
        currentPiece[1][0].offsetY = 2;
        currentPiece[0][1].offsetX = 2;
        currentPiece[0][1].offsetY = -2;
        currentPiece[1][1].offsetX = -2;
        currentPiece[1][1].offsetY = -2;
        if (ShipBoxLayout.portrait) {
            nextTargetX = nextSlideX = ShipBoxLayout.shipThreeX;
            afterTargetX = afterSlideX = ShipBoxLayout.shipTwoX;
            lastTargetX = lastSlideX = ShipBoxLayout.shipOneX;
        } else {
            nextTargetY = nextSlideY = ShipBoxLayout.shipThreeY;
            afterTargetY = afterSlideY = ShipBoxLayout.shipTwoY;
            lastTargetY = lastSlideY = ShipBoxLayout.shipOneY;
        }

        nextShift = 1;
        afterShift = 2;
        lastShift = 3;
        gaugeDisplay = 0;
        gauge = 0;
        powerLevel = -1;
        turns = 0;
        maxChain = 0;
        bonusTotal = 0;
        chainFlag = 0;
        chainRun = 0;
    }

    /**
     * Fills a 2x2 set: scripted from layoutTable in level 1 while sets remain, otherwise random,
     * with a kind-5 or kind-6 piece in one random cell when requested. Example: set 2, row 1, col
     * 0 reads entries 20 and 21.
     */
    private static void initPieces(Piece[][] pieces) {
        if (levelType == 1 && layoutIndex != 6) {
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 2; col++) {
                    pieces[col][row] = new Piece(
                            0,
                            0,
                            layoutTable[(layoutIndex << 3) + (row << 2) + (col << 1) + 1],
                            layoutTable[(layoutIndex << 3) + (row << 2) + (col << 1)]
                    );
                }
            }

            layoutIndex++;
        } else {
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 2; col++) {
                    pieces[col][row] = new Piece(0, 0, Game.random(4), Game.random(5));
                }
            }

            if (spawnSpecial5 && levelType == 5) {
                int col = Game.random(2);
                int row = Game.random(2);
                int type = Game.random(4);
                pieces[col][row] = new Piece(0, 0, type, 5);
                spawnSpecial5 = false;
            }

            if (spawnSpecial7 && levelType == 7) {
                int col = Game.random(2);
                int row = Game.random(2);
                int type = Game.random(4);
                pieces[col][row] = new Piece(0, 0, type, 6);
                spawnSpecial7 = false;
            }
        }
    }

    /**
     * Draws a 2x2 set at x,y with icon 69 + kind * 4 + type (kind 6 uses 93), and updates each
     * piece once per draw. Example: kind 2, type 3 gives icon 80.
     */
    private static void drawPieces(Graphics graphics, Piece[][] pieces, int x, int y) {
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                int icon = 69 + (pieces[col][row].kind << 2) + pieces[col][row].type;
                if (pieces[col][row].kind == 6) {
                    icon = 93;
                }

                Icons.draw(
                        graphics,
                        x + (col << 5) + pieces[col][row].offsetX,
                        y + (row << 5) + pieces[col][row].offsetY,
                        icon,
                        0
                );
                pieces[col][row].update();
            }
        }
    }

    /**
     * Like drawPieces, but adds the slot's offsets from GameData.previewOffsets and draws kind-6
     * cells after the rest.
     */
    private static void drawPiecesShifted(Graphics graphics, Piece[][] pieces, int x, int y, int shift) {
        boolean hasSpecial = false;

        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 2; col++) {
                int icon = 69 + (pieces[col][row].kind << 2) + pieces[col][row].type;
                if (pieces[col][row].kind == 6) {
                    hasSpecial = true;
                } else {
                    Icons.draw(
                            graphics,
                            x + (col << 5) + pieces[col][row].offsetX + GameData.previewOffsets[shift - 1][col],
                            y + (row << 5) + pieces[col][row].offsetY + GameData.previewOffsets[shift - 1][row],
                            icon,
                            0
                    );

                    pieces[col][row].update();
                }
            }
        }

        // Special pieces are drawn last so they stay on top.
        if (hasSpecial) {
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 2; col++) {
                    if (pieces[col][row].kind == 6) {
                        Icons.draw(
                                graphics,
                                x + (col << 5) + pieces[col][row].offsetX + GameData.previewOffsets[shift - 1][col],
                                y + (row << 5) + pieces[col][row].offsetY + GameData.previewOffsets[shift - 1][row],
                                93,
                                0
                        );

                        pieces[col][row].update();
                    }
                }
            }
        }
    }

    /**
     * Starts a 20-step countdown on every kind-102 block of type 2 that has none yet (delay -1).
     */
    private static void armBombs() {
        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 10; row++) {
                if (board[col][row] != null
                        && board[col][row].kind == 102
                        && board[col][row].type == 2
                        && board[col][row].delay == -1) {
                    board[col][row].delay = 20;
                }
            }
        }
    }

    /**
     * Starts the level at menu index level, so levelType is level + 1. Replaying the saved level
     * resumes its score; any other choice drops the saved progress, while unlockedLevel stays.
     */
    private static void startLevelAt(int level) {
        musicPlaying = false;
        if (Settings.soundEnabled) {
            Game.sound.stop();
        }

        Game.boardScreen.enter();
        Game.menuScreen.exit();
        if ((levelType = level + 1) == playedLevel + 1) {
            displayScore = score = savedScore;
        } else {
            displayScore = 0;
            score = 0;
            playedLevel = 0;
            savedScore = 0;
            Game.save();
        }

        startLevel();
    }

    /**
     * Sets costs and goals for levelType, resets the board, places the level's fixed blocks and
     * opens stage 0. Example on difficulty 0, level 7: thresholds 10, 25, 0, 95, 60.
     */
    private static void startLevel() {
        switch (Game.difficulty) {
            case 0:
                difficultyBonus = 5;
                break;
            default:
                difficultyBonus = 0;
                break;
        }

        resultShown = false;
        moveCount = 0;
        goalReached = false;
        phaseFlag = 0;
        // A fresh cost table each level: skip at 10 and point doubling at 95 always. Level 2 uses
        // entry 2 as its gauge goal, the bomb comes from level 3 on, and the colour clear from
        // level 7 and in level 5.
        thresholds = new int[5];
        thresholds[0] = 10;
        thresholds[3] = 95;
        if (levelType == 2) {
            thresholds[2] = levelGoals[levelType - 1][Game.difficulty];
        }

        if (levelType >= 3) {
            thresholds[1] = 30 - difficultyBonus;
        }

        if (levelType >= 7) {
            thresholds[4] = 65 - difficultyBonus;
        }

        if (levelType == 5) {
            spawnSpecial5 = true;
            thresholds[4] = 65 - difficultyBonus;
        }

        clearedCount5 = 0;
        clearedCount7 = 0;
        if (levelType == 7) {
            spawnSpecial7 = true;
        }

        pieceW = 2;
        pieceH = 2;
        powerMode = 0;
        controlEnabled = true;
        clearKeys();
        resetBoard();
        // Levels 3 and 8 share one kind-100 blocker referenced from three cells; play waits for
        // the dialog.
        if (levelType == 3 || levelType == 8) {
            Piece blocker = new Piece(4, 6, 0, 100);
            controlEnabled = false;
            blocker.snapToGrid();
            board[5][6] = blocker;
            board[4][7] = blocker;
            board[5][7] = blocker;
        }

        // Level 4 layout; difficulty 1 adds three more kind-102 blocks.
        if (levelType == 4) {
            board[0][7] = new Piece(0, 7, 0, 102);
            board[0][7].snapToGrid();
            board[3][9] = new Piece(3, 9, 0, 102);
            board[3][9].snapToGrid();
            if (Game.difficulty != 0) {
                board[1][9] = new Piece(1, 9, 0, 102);
                board[1][9].snapToGrid();
                board[4][8] = new Piece(4, 8, 0, 102);
                board[4][8].snapToGrid();
                board[5][9] = new Piece(5, 9, 0, 102);
                board[5][9].snapToGrid();
            }

            board[6][8] = new Piece(6, 8, 0, 102);
            board[6][8].snapToGrid();
            board[9][7] = new Piece(9, 7, 0, 102);
            board[9][7].snapToGrid();
            board[4][7] = new Piece(4, 7, 1, 102);
            board[4][7].snapToGrid();
            board[7][7] = new Piece(7, 7, 1, 102);
            board[7][7].snapToGrid();
            board[8][9] = new Piece(8, 9, 1, 102);
            board[8][9].snapToGrid();
            board[2][8] = new Piece(2, 8, 1, 102);
            board[2][8].snapToGrid();
            controlEnabled = false;
        }

        // Level 8 places pairs of kind-5 blocks, each next to kind-102 blocks of type 2 that
        // armBombs arms later. Difficulty 1 adds a fourth pair.
        if (levelType == 8) {
            board[4][0] = new Piece(4, 0, 0, 5);
            board[4][0].snapToGrid();
            board[5][0] = new Piece(5, 0, 0, 5);
            board[5][0].snapToGrid();
            board[4][1] = new Piece(4, 1, 2, 102);
            board[4][1].snapToGrid();
            board[5][1] = new Piece(5, 1, 2, 102);
            board[5][1].snapToGrid();
            board[0][6] = new Piece(0, 6, 3, 5);
            board[0][6].snapToGrid();
            board[0][7] = new Piece(0, 7, 3, 5);
            board[0][7].snapToGrid();
            board[1][6] = new Piece(1, 6, 2, 102);
            board[1][6].snapToGrid();
            board[1][7] = new Piece(1, 7, 2, 102);
            board[1][7].snapToGrid();
            board[9][6] = new Piece(9, 6, 1, 5);
            board[9][6].snapToGrid();
            board[9][7] = new Piece(9, 7, 1, 5);
            board[9][7].snapToGrid();
            board[8][6] = new Piece(8, 6, 2, 102);
            board[8][6].snapToGrid();
            board[8][7] = new Piece(8, 7, 2, 102);
            board[8][7].snapToGrid();
            if (Game.difficulty != 0) {
                board[4][9] = new Piece(4, 9, 2, 5);
                board[4][9].snapToGrid();
                board[5][9] = new Piece(5, 9, 2, 5);
                board[5][9].snapToGrid();
                board[4][8] = new Piece(4, 8, 2, 102);
                board[4][8].snapToGrid();
                board[5][8] = new Piece(5, 8, 2, 102);
                board[5][8].snapToGrid();
            }
        }

        // Level 9 places one kind-100 target referenced from 13 cells; ten touches win.
        if (levelType == 9) {
            Piece target = new Piece(3, 5, 0, 100);
            controlEnabled = false;
            target.snapToGrid();
            targetsLeft = 10;
            board[4][5] = target;
            board[5][5] = target;
            board[6][5] = target;
            board[3][6] = target;
            board[4][6] = target;
            board[5][6] = target;
            board[6][6] = target;
            board[3][7] = target;
            board[4][7] = target;
            board[5][7] = target;
            board[6][7] = target;
            board[4][8] = target;
            board[5][8] = target;
        }

        loadStage(0);
    }

    /**
     * Starts survival (levelType 0) at zero score with fixed costs and no dialog, and stops the
     * music.
     */
    private static void startSurvival() {
        Game.boardScreen.enter();
        Game.menuScreen.exit();
        clearKeys();
        levelType = 0;
        controlEnabled = true;
        powerMode = 0;
        pieceW = 2;
        pieceH = 2;
        displayScore = 0;
        score = 0;
        resetBoard();
        resultShown = false;
        thresholds = new int[5];
        thresholds[0] = 10;
        thresholds[1] = 30;
        thresholds[3] = 95;
        thresholds[4] = 65;
        musicPlaying = false;
        if (Settings.soundEnabled) {
            Game.sound.stop();
        }
    }

    /**
     * Opens the dialog for a stage. The event count comes from property F<level>M<stage>C (default
     * 1) and is stored as the last index, and events start at 0. Example: a count of 10 gives
     * events 0 to 9.
     */
    private static void loadStage(int stage) {
        Game.dialogScreen.enter();
        subLevel = stage;
        eventCount = AppConfig.getIntProperty("F" + levelType + "M" + subLevel + "C", 1) - 1;
        eventStep = -1;
        startNextEvent();
    }

    /**
     * Pointer kind 1 at the board's right edge, its bottom at the top of row row.
     */
    private static void placePopupRight(int col, int row) {
        popupX = ShipBoxLayout.boardX + 320 - Icons.getWidth(48);
        popupY = ShipBoxLayout.boardY + (row << 5) - Icons.getHeight(48);
        popupVisible = true;
        popupKind = 1;
    }

    /**
     * Pointer kind 3 just left of column col, its bottom at y 256, the top of row 8.
     */
    private static void placePopupBottom(int col, int row) {
        popupX = ShipBoxLayout.boardX + (col << 5) - Icons.getWidth(50) - 3;
        popupY = ShipBoxLayout.boardY + 256 - Icons.getHeight(50);
        popupVisible = true;
        popupKind = 3;
    }

    /**
     * Pointer kind 4 three pixels into column col, its bottom at the top of row row.
     */
    private static void placePopupLeft(int col, int row) {
        popupX = ShipBoxLayout.boardX + (col << 5) + 3;
        popupY = ShipBoxLayout.boardY + (row << 5) - Icons.getHeight(51);
        popupVisible = true;
        popupKind = 4;
    }

    /**
     * Starts clearing every block of kind below 5.
     */
    private static void clearWeakBlocks() {
        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 10; row++) {
                if (board[col][row] != null && board[col][row].kind < 5) {
                    board[col][row].moveState = 2;
                }
            }
        }
    }

    /**
     * Moves to the next dialog event. It loads the event's text (key F<level>M<stage>T<step>T)
     * into lines, picks the speaker from the matching Z key (default P2), swaps face images when
     * the speaker changed, sets the dialog's title and rows, and runs this event's scripted hooks.
     */
    private static void startNextEvent() {
        eventStep++;
        loadText("F" + levelType + "M" + subLevel + "T" + eventStep + "T", 8, 195);
        Game.dialogScreen.scrollOffset = 0;
        String speaker = AppConfig.getPropertyOrDefault(
                "F" + levelType + "M" + subLevel + "T" + eventStep + "Z",
                "P2"
        );
        int previousFace = faceOffset;
        String faceName = "player";
        faceOffset = 16;
        if (avatarType != 0) {
            faceOffset = 8;
            faceName = "girl";
        }

        if (speaker.equals("P2")) {
            faceOffset = 4;
            faceName = "general";
        } else if (speaker.equals("P3")) {
            faceOffset = 12;
            faceName = "pilot";
        } else if (speaker.equals("P4")) {
            faceOffset = 0;
            faceName = "alien";
        }

        // Face images are reloaded only when the speaker changes, and the old ones are released
        // first. A load failure leaves the remaining frames null.
        if (Main.useFaceImages && previousFace != faceOffset) {
            for (int index = 0; index < 4; index++) {
                faces[index] = null;
            }

            System.gc();

            try {
                for (int index = 0; index < 4; index++) {
                    faces[index] = AppConfig.loadImage(
                            "/res/" + GameData.imageFolder + "face_" + faceName + (index + 1));
                }
            } catch (Exception ignored) {
            }
        }

        Game.dialogScreen.screenStep = 0;
        // Without talk, screenStep picks the voice: 0 or 1 by avatar, or 2 to 4 for speakers P2 to
        // P4.
        if (!AppConfig.talkEnabled) {
            if (avatarType != 0) {
                Game.dialogScreen.screenStep = 1;
            }

            if (speaker.equals("P2")) {
                Game.dialogScreen.screenStep = 2;
            } else if (speaker.equals("P3")) {
                Game.dialogScreen.screenStep = 3;
            } else if (speaker.equals("P4")) {
                Game.dialogScreen.screenStep = 4;
            }
        }

        int index;
        // A speaker value containing %s0% becomes the title with the player's name; otherwise it
        // is used as a key for the title.
        if ((index = speaker.indexOf("%s0%")) != -1) {
            Game.dialogScreen.title = speaker.substring(0, index)
                    + playerName
                    + speaker.substring(index + "%s0%".length());
        } else {
            Game.dialogScreen.title = AppConfig.getProperty(speaker);
        }

        // Rows that fit in titleY. If not all lines fit, room for the scroll markers is reserved.
        Game.dialogScreen.visibleRows = ShipBoxLayout.titleY / (AppConfig.smallFont.getLineHeight() - BitmapFont.shadowOffset);
        if (Game.dialogScreen.visibleRows >= lines.size()) {
            Game.dialogScreen.canScroll = false;
            Game.dialogScreen.listTop = 0;
            Game.dialogScreen.visibleRows = lines.size();
        } else {
            Game.dialogScreen.canScroll = true;
            Game.dialogScreen.listTop = Icons.getHeight(141);
            Game.dialogScreen.visibleRows =
                    (ShipBoxLayout.titleY - (Icons.getHeight(141) << 1))
                            / (AppConfig.smallFont.getLineHeight() - BitmapFont.shadowOffset);
        }

        Game.dialogScreen.scrollOffset = 0;
        talkTimer = 0;
        popupVisible = false;
        showHint = false;
        // Scripted hooks: certain events arm bombs, clear blocks, set tutorial steps and required
        // cells, place pointers, or add and remove 50 score points.
        if (levelType == 8) {
            if (subLevel == 0 && eventStep == 13) {
                armBombs();
            }

            if (subLevel == 1 && eventStep == 2) {
                clearWeakBlocks();
            }
        }

        if (levelType == 1) {
            popupVisible = false;
            if (subLevel == 0) {
                // Tutorial step 1 deals the first scripted piece with the cursor at cell (2,7).
                if (eventStep == 6) {
                    turns = 1;
                    cursorX = 2;
                    cursorY = 7;
                    shiftPieces();
                    placePopupLeft(4, 9);
                }

                if (eventStep == 8) {
                    turns = 2;
                    lastCursorX = 7;
                    lastCursorY = 6;
                    placePopupBottom(7, 8);
                }
            }

            if (subLevel == 2 && eventStep == 1) {
                turns = 3;
                lastCursorX = 3;
                lastCursorY = 6;
            }

            if (subLevel == 3 && eventStep == 5) {
                turns = 8;
                lastCursorX = 6;
                lastCursorY = 6;
            }

            if (subLevel == 4 && eventStep == 3) {
                turns = 3;
                lastCursorX = 4;
                lastCursorY = 6;
                placePopupRight(10, 9);
            }

            if (subLevel == 5 && eventStep == 0) {
                placePopupRight(10, 9);
            }

            if (subLevel == 5 && eventStep == 3) {
                placePopupRight(10, 9);
            }

            if (subLevel == 7 && eventStep == 0) {
                placePopupRight(10, 9);
            }
        }

        if (levelType == 2 && eventStep == 5) {
            placePopupRight(10, 7);
        }

        if (levelType == 3) {
            if (subLevel == 0 && eventStep == 1) {
                placePopupBottom(4, 8);
            }

            if (subLevel == 1 && eventStep == 2) {
                score += 50;
            }

            if (subLevel == 1 && eventStep == 9) {
                score -= 50;
            }
        }

        if (levelType == 4 && subLevel == 0 && eventStep == 7) {
            placePopupLeft(3, 9);
        }

        if (levelType == 5) {
            if (subLevel == 0 && eventStep == 0) {
                showHint = true;
            }

            if (subLevel == 0 && eventStep == 3) {
                placePopupLeft(6, 7);
            }
        }

        if (levelType == 7 && subLevel == 0 && eventStep == 3) {
            showHint = true;
        }
    }

    /**
     * Moves the shown score one point per tick toward score on the results screen.
     */
    private static void tickScore() {
        if (displayScore < score) {
            ++displayScore;
        }

        if (displayScore > score) {
            --displayScore;
        }
    }

    /**
     * Stops the current sound before playing, so only one plays at a time; loops -1 is used for
     * music.
     */
    public static void playSound(int sound, int loops) {
        Game.sound.stop();
        Game.sound.play(sound, loops);
    }

    /**
     * Draws the framed panel: black fill, optional particles (left out while the board is on the
     * stack), corner, edge and side tiles. When title is given, it adds a title bar of
     * titleSegments middle tiles with the text centred.
     */
    public static void drawPanel(Graphics graphics, int titleX, int titleSegments, String title, boolean withParticles) {
        graphics.setColor(0);
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        graphics.fillRect(
                ShipBoxLayout.gridRightEdge - 17,
                ShipBoxLayout.topBarInner - 31,
                ShipBoxLayout.gridWidth + 34,
                ShipBoxLayout.gridHeight + 62
        );

        if (withParticles && !bgDrawn) {
            drawParticles();
        }

        Icons.draw(graphics, ShipBoxLayout.gridLeft, ShipBoxLayout.gridTop, 131, Graphics.TOP | Graphics.LEFT);
        int left = ShipBoxLayout.gridLeft;
        int x = ShipBoxLayout.gridLeft + Icons.getWidth(131);
        int top = ShipBoxLayout.gridTop;

        for (int column = 0; column < ShipBoxLayout.columnSpan; column++) {
            Icons.draw(graphics, x, top, 132, Graphics.TOP | Graphics.LEFT);
            x += Icons.getWidth(132);
        }

        Icons.draw(graphics, x, top, 133, Graphics.TOP | Graphics.LEFT);
        int y = top + Icons.getHeight(131);

        for (int row = 0; row < ShipBoxLayout.rowCount; row++) {
            Icons.draw(graphics, left, y, 129, Graphics.TOP | Graphics.LEFT);
            Icons.draw(graphics, x, y, 130, Graphics.TOP | Graphics.LEFT);
            y += Icons.getHeight(129);
        }

        Icons.draw(graphics, left, y, 126, Graphics.TOP | Graphics.LEFT);
        int bottomX = ShipBoxLayout.gridLeft + Icons.getWidth(126);

        for (int column = 0; column < ShipBoxLayout.columnSpan; column++) {
            Icons.draw(graphics, bottomX, y, 127, Graphics.TOP | Graphics.LEFT);
            bottomX += Icons.getWidth(127);
        }

        Icons.draw(graphics, bottomX, y, 128, Graphics.TOP | Graphics.LEFT);
        if (title != null) {
            int titleY = ShipBoxLayout.gridTop - 27;
            Icons.draw(graphics, titleX, titleY, 143, Graphics.TOP | Graphics.LEFT);
            int segmentX = titleX + Icons.getWidth(143);

            for (int segment = 0; segment < titleSegments; segment++) {
                Icons.draw(graphics, segmentX, titleY, 144, Graphics.TOP | Graphics.LEFT);
                segmentX += Icons.getWidth(144);
            }

            Icons.draw(graphics, segmentX, titleY, 145, Graphics.TOP | Graphics.LEFT);
            AppConfig.drawString(graphics, title, ShipBoxLayout.centerX, ShipBoxLayout.footerY, Graphics.VCENTER | Graphics.HCENTER, 4);
        }
    }
}
