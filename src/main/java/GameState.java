/*
 * Runs the game on its own thread as a state machine keyed by the byte `state`. The states cover
 * the splash and language or sound prompts, the menus, play on a hexagonal-style grid of coloured
 * cells, the level-clear and end sequences, and highscore entry. Each frame, run() calls
 * updateState(), which reads queued keys through KeyInput and changes fields on GameScreen and its
 * Board, then repaints. All menus share menuItems; setting menuItems[0] to null tells the next
 * state to refill the entries on its first frame. Progress, language and highscores are stored as
 * '#'-separated strings in record stores and read back through readField and the shared parsePos
 * cursor.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;

public final class GameState implements Runnable {

    /**
     * Cleared only by the last main-menu entry; the loop in run() then ends and the midlet is
     * destroyed.
     */
    public boolean running = true;
    /**
     * Set true only around canvas.loadComicAssets() in state 3 and false again right after.
     */
    public boolean loading;
    /**
     * Percent of the current asset load done, 0 to 100; the loaders' steps add up to 100.
     */
    public int loadProgress;
    /**
     * Set once the comic and menu images are loaded, cleared when they are unloaded for play.
     */
    public boolean assetsLoaded;
    public boolean idle;
    public byte blinkTimer;

    /**
     * State code dispatched by updateState(). It starts at 2, the first splash frame, and only the
     * codes handled in updateState() are ever assigned.
     */
    public byte state = 2;
    /**
     * Target that state 20 jumps to after playing its sound. The text viewer of state 9 also
     * returns to it, so that viewer can go back either to the main menu (6) or to play (0).
     */
    public byte nextState = 2;

    /**
     * Current level, starting at 1. It selects the resource /nivel<level>.txt, and reaching 28
     * with an empty grid ends the game instead of advancing.
     */
    public byte level;

    /**
     * Milliseconds since startTime, sampled once at the top of every frame. startTime is never
     * reassigned, so this is the raw system clock.
     */
    public long now = 0;
    private long startTime = 0;
    public long elapsed = 0;
    /**
     * Clock value recorded on the first play frame after the board is shown; checkLevelEnd
     * subtracts it to get the time spent on the level.
     */
    private long roundStart = 0;

    /**
     * Frame counter for updateIntro; reset to 0 when the intro ends.
     */
    private long transitionTicks = 0;
    /**
     * Frame counter shared by every step of the level-clear sequence in updateLevelClearTimers;
     * each step resets it to 0 on leaving.
     */
    public long fadeTicks = 0;
    /**
     * Frame counter for the end sequence of state 17, reset at each step change.
     */
    public long timerTicks = 0;
    /**
     * Frame counter for the timed steps of the state 11 dialog.
     */
    public long dialogTicks = 0;
    /**
     * Frame counter for state 19, which either loads the stored game or saves and leaves.
     */
    public long waitTicks = 0;
    /**
     * Shots placed since the grid last moved down. updateMoves compares it with
     * canvas.shotsPerDrop, and it is stored in and restored from the saved game.
     */
    private long moveTimer = 0;
    /**
     * Zero normally. updateMoves sets it to 1 on the shot before the grid drops, and from then on
     * updateBonus raises it every frame until the drop resets it.
     */
    public long bonusCount = 0;

    /**
     * Frame counters for the two splash states 2 and 3. Each state leaves after 48 of its frames.
     */
    private byte logoTicks;
    private byte gameLogoTicks;
    /**
     * Frame counter for the waiting states 1 and 18, reset when each hands over.
     */
    private int frameCounter = 0;

    public KeyInput keys;
    /**
     * Ten shared slots that every menu fills with its entry texts and the highscore screen fills
     * with formatted rows. A null first slot means the current screen has not been filled yet.
     */
    public String[] menuItems;
    /**
     * Main-menu cursor, wrapping over slots 0 to 6.
     */
    public byte menuIndex;
    /**
     * Cursor of the two-entry menu of state 7, wrapping between 0 and 1.
     */
    public byte optionIndex;
    /**
     * Cursor of the language list, wrapping over slots 0 to 3.
     */
    public byte languageIndex;
    /**
     * Cursor of the in-game menu of state 15, wrapping over slots 0 to 3.
     */
    public byte submenuIndex;
    /**
     * Cursor of the two-entry menu of state 21. It only moves once difficulty holds "DIFICULT".
     */
    public byte difficultyIndex;
    /**
     * Which of the three name letters the name editor changes, wrapping over 0 to 2.
     */
    public byte nameCursor;
    /**
     * Per-letter index into ALPHABET, kept in 0..37 by the name editor. It is kept in step with
     * nameLetters.
     */
    public byte[] nameIndices = { 0, 0, 0 };
    public GameScreen canvas;
    public GameMidlet midlet;
    /**
     * Read position inside the string being parsed by readField. Every loader resets it to 0
     * before reading its first field, because all loaders share it.
     */
    public int parsePos;
    public char[] nameLetters = { 'A', 'A', 'A' };
    /**
     * Five rows of name, score and level, in descending score order, used when no table is stored.
     * isNewHighscore overwrites the rows with the stored table, and saveHighscores inserts into
     * it.
     */
    private String[][] highscores = { { "AAA", "1000", "5" }, { "BBB", "500", "4" }, { "CCC", "300", "3" }, {
            "DDD", "200", "2" }, { "EEE",
                    "100", "1" } };
    /**
     * Chosen language name, or "" while none has been chosen or stored. loadTexts appends ".LNG"
     * to it to pick the text resource.
     */
    public String language = "";
    /**
     * "" until the player answers the sound prompt, then "ON" or "OFF". playSound, playMusic and
     * stopSound act only while it equals "ON".
     */
    public String soundState = "";
    /**
     * Set to "DIFICULT" by the end sequence and saved with the language. It unlocks the second
     * entry of the state 21 menu.
     */
    public String difficulty = "";
    /**
     * Number of movement steps since the ball's last bounce or reset. moveBall multiplies it by
     * the direction, so resetting it starts a new straight segment.
     */
    public byte moveSteps;
    /**
     * Line count of the text shown in state 9 after wrapping to width 85. Six lines are visible at
     * once, so scrolling runs from 0 to helpLength - 6.
     */
    public byte helpLength;
    public byte helpScroll;
    public byte aboutLength;
    public byte aboutScroll;
    /**
     * Recomputed when a text viewer opens as 600 divided by the number of scroll positions. For
     * example, 26 wrapped lines give 20 positions and a step of 30.
     */
    public int scrollStep;
    /**
     * Held-scroll flags. A key press sets them and the matching release clears them; the text
     * states then move one line per frame while a flag is set.
     */
    public boolean scrollUp = false;
    public boolean scrollDown = false;
    /**
     * Step flags of the level-clear sequence in state 16, run in the order fadingOut, fadedBlack,
     * countingBonus, showingComic, with only one set at a time.
     */
    public boolean fadingOut = false;
    public boolean fadedBlack = false;
    public boolean countingBonus = false;
    public boolean showingComic = false;
    /**
     * Step flags of the end sequence in state 17: fadeInEnd, countingScore, showingNotice,
     * showingPrompt, then exitPending. showingNotice, showingPrompt and exitPending are reused as
     * step flags by the dialogs of states 11 and 19.
     */
    public boolean fadeInEnd = false;
    public boolean countingScore = false;
    public boolean showingNotice = false;
    public boolean showingPrompt = false;

    /**
     * Third step of the state 11 dialog, between showingPrompt and exitPending.
     */
    public boolean awaitingInput = false;
    public boolean exitPending = false;
    /**
     * Makes state 20 act only once per entry. Everything that enters state 20 sets it false first.
     */
    public boolean soundPlayed = false;

    /**
     * Sound index that state 20 plays before jumping to nextState: hitSound after a piece lands,
     * kickSound after a shot.
     */
    public int pendingSound;
    public long elapsedSeconds = 0;
    public long extraTicks = 0;
    /**
     * Launch countdown. 6 means ready to fire; firing sets 0. Play frames then raise it to 5, when
     * the ball starts moving, and to 6 one frame later. So a shot starts five frames after the key
     * and the next shot is possible from the sixth.
     */
    public byte phase = 6;
    /**
     * 38 symbols, indexes 0 to 37, which is exactly the range the name editor wraps over. Only the
     * first char of each entry is used.
     */
    public static final String[] ALPHABET = { "A", "B", "C", "D", "E",
            "F", "G", "H", "I", "J", "K", "L", "M", "N", "Ñ", "O", "P", "Q",
            "R", "S", "T", "U", "V", "W", "X", "Y", "Z",

            "-", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

    /**
     * The canvas is created with this instance and made current before the loop thread starts.
     */
    public GameState(GameMidlet midlet) {
        this.canvas = new GameScreen(this);
        this.midlet = midlet;
        this.keys = new KeyInput();
        this.parsePos = 0;
        this.moveSteps = 0;
        this.menuItems = new String[10];
        this.menuIndex = 0;
        this.optionIndex = 0;
        this.languageIndex = 0;
        this.submenuIndex = 0;
        this.difficultyIndex = 0;
        this.nameCursor = 0;
        this.level = 1;
        this.logoTicks = 0;
        this.gameLogoTicks = 0;
        this.blinkTimer = 0;
        // The thread is started last because run() touches canvas, keys and menuItems on its very
        // first frame.
        Display.getDisplay(midlet).setCurrent(this.canvas);
        new Thread(this).start();
    }

    /**
     * Game loop. Each frame updates the state, paints synchronously, then sleeps to fill the frame
     * time, until running is cleared.
     */
    @Override
    public final void run() {
        while (running) {
            now = System.currentTimeMillis() - startTime;

            updateState();

            // serviceRepaints blocks until the paint requested by repaint has finished, so the
            // measured frame time includes drawing.
            canvas.repaint();
            canvas.serviceRepaints();

            long endTime = System.currentTimeMillis() - startTime;

            // keep each frame at roughly 60 ms
            try {
                // For example, if updating and painting took 25 ms the thread sleeps 35 ms. A
                // frame that already took 60 ms or more does not sleep at all.
                if (endTime - now < 60L) {
                    Thread.sleep(60L - (endTime - now));
                } else if (state == 0 && endTime - now > 10000L) {
                    // Only while in play (state 0), a single frame that took over 10000 ms makes
                    // the loop call midlet.pauseApp().
                    midlet.pauseApp();
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // Reached only after running becomes false.
        this.midlet.notifyDestroyed();
    }

    /**
     * Ends the game loop and closes the main music, the sound the canvas still holds open.
     */
    public final void releaseResources() {
        running = false;
        canvas.soundPlayer.close(canvas.mainMusic);
    }

    /**
     * One frame of the current state. Each case either fills its menu on first entry, or advances
     * a timer, then consumes the queued keys through its handler.
     */
    private void updateState() {
        switch (state) {
            case 0: {
                // While board.active is set, play is in its level intro, and the grid is set up
                // instead of playing.
                if (canvas.board.active) {
                    // Passing level 28 leads to the waiting state 1 instead of loading a level.
                    if (level > 28) {
                        frameCounter = 0;
                        state = 1;
                        break;
                    }
                    // This block runs on every intro frame in which board.falling is clear, so the
                    // level file is read again each frame until updateIntro clears board.active
                    // after 16 frames.
                    if (!canvas.board.falling) {
                        if (canvas.soundPlayer.isStarted(canvas.mainMusic)) {
                            stopSound(canvas.mainMusic);
                        }
                        loadLevel();
                        drainInput();
                        // 33 is the starting top edge of the grid; updateMoves lowers it by 8 at
                        // each drop.
                        GameScreen.boardTop = 33;
                        // 90 is straight up. processInput and turnAim keep the angle strictly
                        // between 10 and 170.
                        canvas.angle = 90;
                        bonusCount = 0;
                        moveTimer = 0;
                        elapsedSeconds = 0;
                        canvas.shotTime = 0;

                        // The piece to shoot and the one after are picked from the freshly loaded
                        // grid, so only colours still present are offered.
                        canvas.board.previous = canvas.board.firstNonEmpty();
                        canvas.board.current = canvas.board.firstNonEmptyFromRow1();

                        updateIntro();
                    }
                    break;
                }

                // Order matters within a frame: keys first, then ball movement and collision, the
                // bottom check, the shot timer, the bonus counter, and finally the held rotation.
                processInput();

                updateBall();
                checkBottom();
                checkLaunch();
                updateBonus();

                turnAim();

                // resetBall sets ballLanded when a piece lands; board.advance() runs once for that
                // landing before the flag is cleared.
                if (canvas.board.ballLanded) {
                    canvas.board.advance();
                    canvas.board.ballLanded = false;
                }
                // After a shot, phase counts frames up from 0. Values above 5 mean no shot is
                // waiting to start.
                if (this.phase > 5) {
                    break;
                }
                this.phase++;
                if (this.phase == 5) {
                    canvas.board.started = true;
                    canvas.board.enabled = false;
                    // The ball's heading is the mirror of the aim angle. For example, aiming at 60
                    // gives a heading of 120, which moveBall turns into cos and sin factors.
                    canvas.board.heading = 180 - canvas.angle;
                    canvas.shotTime = 0;
                }
                break;
            }
            case 1: {
                // After 48 frames, about 2.9 s at 60 ms per frame, control goes to state 18.
                this.frameCounter++;
                if (this.frameCounter / 16 >= 3) {
                    this.frameCounter = 0;
                    this.menuItems[0] = null;
                    this.state = 18;
                    // Every switch to a new comic screen in this class sets this same pair of
                    // canvas positions.
                    canvas.comicX = -109;
                    canvas.comicTextX = 132;
                }
                drainInput();
                break;
            }
            case 2: {
                ++this.logoTicks;
                // With neither sound nor language set, loadLanguage is tried on every splash
                // frame. It leaves both empty when no record is stored.
                if (this.soundState.length() == 0 && this.language.length() == 0) {
                    this.loadLanguage();
                }
                if (this.logoTicks / 16 >= 3) {
                    // State 3 sets blinkTimer back to 0 only on its branch for a stored
                    // language.
                    this.blinkTimer = 100;
                    this.state = 3;
                }
                break;
            }
            case 3: {
                ++this.gameLogoTicks;
                // State 3 also lasts 48 frames. Then both branches load the comic assets; with no
                // stored language it loads the default texts and asks for a language (state 4),
                // otherwise it loads the stored language's texts and asks about sound (state 5).
                if (this.gameLogoTicks / 16 >= 3) {
                    this.loading = false;
                    this.gameLogoTicks = 0;
                    if (this.soundState.length() == 0 && this.language.length() == 0) {
                        this.loading = true;
                        canvas.loadComicAssets();
                        this.loading = false;
                        this.language = "SPANISH";
                        this.loadTexts();
                        canvas.logoImage = null;
                        this.state = 4;
                    } else {
                        this.loading = true;
                        this.blinkTimer = 0;
                        canvas.loadComicAssets();
                        this.loading = false;
                        this.loadTexts();
                        this.state = 5;
                        this.keys.clearKeys();
                    }
                }
                break;
            }
            case 4: {
                // The four language entries are texts 9 to 12 of the loaded language.
                // handleLanguageSelect identifies the choice by comparing with these same texts.
                if (this.menuItems[0] == null) {
                    this.menuItems[0] = canvas.texts[9];
                    this.menuItems[1] = canvas.texts[10];
                    this.menuItems[2] = canvas.texts[11];
                    this.menuItems[3] = canvas.texts[12];
                }
                this.handleLanguageSelect();
                break;
            }
            case 5: {
                if (this.menuItems[0] == null) {
                    this.menuItems[0] = canvas.texts[48];
                }
                // Music is (re)started on any frame where it is not playing. playMusic does
                // nothing unless sound is ON.
                if (!canvas.soundPlayer.isStarted(canvas.mainMusic)) {
                    this.playMusic(canvas.mainMusic);
                }
                this.handleSoundMenu();
                break;
            }
            case 6: {
                // After this block the slots hold texts 0, the sound label, 7, 8, 1, 2 and 3 in
                // slots 0 to 6, since the later assignments to slots 2 to 5 are the ones that
                // remain. handleMainMenu matches by these texts and wraps its cursor over exactly
                // these seven slots.
                if (this.menuItems[0] == null) {
                    this.menuItems[0] = canvas.texts[0];
                    // The sound entry shows text 13 while sound is ON and text 14 otherwise;
                    // selecting it swaps the label in place.
                    if (this.soundState.equals("ON")) {
                        this.menuItems[1] = canvas.texts[13];
                    } else {
                        this.menuItems[1] = canvas.texts[14];
                    }
                    this.menuItems[2] = canvas.texts[8];
                    this.menuItems[3] = canvas.texts[1];
                    this.menuItems[4] = canvas.texts[2];
                    this.menuItems[5] = canvas.texts[3];
                    this.menuItems[2] = canvas.texts[7];
                    this.menuItems[3] = canvas.texts[8];
                    this.menuItems[4] = canvas.texts[1];
                    this.menuItems[5] = canvas.texts[2];
                    this.menuItems[6] = canvas.texts[3];
                    canvas.gameLogoImage = null;
                }
                if (!canvas.soundPlayer.isStarted(canvas.mainMusic)) {
                    this.playMusic(canvas.mainMusic);
                }
                this.handleMainMenu();
                break;
            }
            case 7: {
                if (this.menuItems[0] == null) {
                    // A stored game record decides the screen. With one, the two entries texts 4
                    // and 5 are offered; without one, control goes straight to state 21.
                    if (MiscUtil.readRecordStore("RBGame") != null) {

                        this.menuItems[0] = canvas.texts[4];
                        this.menuItems[1] = canvas.texts[5];
                    } else {

                        this.menuItems[0] = null;
                        this.state = 21;
                    }
                }

                if (!canvas.soundPlayer.isStarted(canvas.mainMusic)) {
                    this.playMusic(canvas.mainMusic);
                }
                this.handleContinueMenu();
                break;
            }

            case 9: {
                if (this.menuItems[0] == null) {

                    // Text 19 is wrapped to width 85 once, when the screen opens, to count its
                    // lines.
                    this.helpLength = (byte) canvas.menuFont
                            .wrapLines(canvas.texts[19].toCharArray(), 85).length;
                    this.helpScroll = 0;

                    // For example, 20 wrapped lines give a maximum scroll of 14 and a step of 600
                    // / 14 = 42.
                    this.scrollStep = 600 / (this.helpLength - 6);

                    this.menuItems[0] = "help";
                    scrollUp = false;
                    scrollDown = false;
                }
                // handleHelpScroll sets the scroll flags from held keys and returns to nextState
                // on select or back.
                this.handleHelpScroll();

                // The scroll moves one line per frame while a key is held and stops at 0 and at
                // helpLength - 6.
                if (scrollUp) {
                    if (this.helpScroll > 0) {
                        this.helpScroll--;
                    }
                } else if (scrollDown) {
                    if (this.helpScroll < this.helpLength - 6) {
                        this.helpScroll++;
                    }
                }
                break;
            }

            case 10: {
                if (this.menuItems[0] == null) {
                    // Same layout as state 9 but for text 24, the text in which the $SRL$
                    // placeholder was replaced. handleAboutScroll always returns to the main menu.
                    this.aboutLength = (byte) canvas.menuFont.wrapLines(canvas.texts[24].toCharArray(), 85).length;

                    this.aboutScroll = 0;

                    this.scrollStep = 600 / (this.aboutLength - 6);

                    this.menuItems[0] = "about";
                    scrollUp = false;
                    scrollDown = false;
                }

                this.handleAboutScroll();

                if (scrollUp) {
                    if (this.aboutScroll > 0) {
                        this.aboutScroll--;
                    }
                } else if (scrollDown) {
                    if (this.aboutScroll < this.aboutLength - 6) {
                        this.aboutScroll++;
                    }
                }

                if (!canvas.soundPlayer.isStarted(canvas.mainMusic)) {
                    this.playMusic(canvas.mainMusic);
                }
                break;
            }
            case 11: {

                // The timed steps advance first, then handleNewGameDialog lets a key skip a step or
                // start the new game.
                this.updateNewGameDialog();
                this.handleNewGameDialog();

                break;
            }
            case 12: {

                if (this.menuItems[0] == null) {

                    // loadHighscores always writes menuItems[0], so the table is read only once
                    // per visit.
                    loadHighscores();
                }

                if (!canvas.soundPlayer.isStarted(canvas.mainMusic)) {
                    this.playMusic(canvas.mainMusic);
                }
                this.handleBack();
                break;
            }
            case 17: {
                // The timers run first, then keys may skip steps of the same sequence.
                this.updateEndSequence();
                this.handleEndSequence();
                break;
            }
            case 18: {
                this.frameCounter++;
                // Waits 80 frames, about 4.8 s, unless handleGameOver skips ahead on a
                // select key.
                if (this.frameCounter / 16 >= 5) {

                    canvas.reloadAssets();

                    // A score that beats the fifth stored entry leads to the name editor (state
                    // 13); otherwise control returns to the main menu.
                    if (this.isNewHighscore()) {
                        this.keys.clearKeys();
                        this.menuItems[0] = null;
                        this.state = 13;
                    } else {
                        this.menuItems[0] = null;
                        this.state = 6;
                    }
                    this.frameCounter = 0;
                }
                this.handleGameOver();
                break;
            }
            case 13: {
                this.handleNameEditor();
                break;
            }
            case 14: {
                this.handleOverwriteWarning();
                break;
            }
            case 21: {
                if (this.menuItems[0] == null) {
                    // The two entries are texts 31 and 32. handleDifficultyMenu turns the chosen
                    // one into the number of shots per grid drop.
                    this.menuItems[0] = canvas.texts[31];
                    this.menuItems[1] = canvas.texts[32];
                }

                if (!canvas.soundPlayer.isStarted(canvas.mainMusic)) {
                    this.playMusic(canvas.mainMusic);
                }

                this.handleDifficultyMenu();

                break;
            }
            case 15: {
                if (this.menuItems[0] == null) {
                    this.menuItems[0] = canvas.texts[22];
                    this.menuItems[1] = canvas.texts[23];

                    // When soundState is neither value the sound slot is left as it was.
                    if (this.soundState.equals("ON")) {
                        this.menuItems[2] = canvas.texts[13];
                    } else if (this.soundState.equals("OFF")) {
                        this.menuItems[2] = canvas.texts[14];
                    }
                    this.menuItems[3] = canvas.texts[1];
                }
                this.handleInGameMenu();
                break;
            }
            case 16: {

                // While board.falling is set, unsupported pieces from the last clear are still
                // being handled, so the ball update keeps running. Otherwise the level-clear
                // sequence advances.
                if (!canvas.board.falling) {
                    this.updateLevelClear();
                } else {
                    this.updateBall();
                }
                this.handleLevelClear();
                break;
            }

            case 19: {
                // The timer step may load or save the game and leave the state;
                // handleSaveLoadDialog lets a key do the same step at once.
                this.updateSaveLoadDialog();

                this.handleSaveLoadDialog();

                break;
            }

            case 20: {
                // Painted here once more, inside the frame, so the screen shows the landed or
                // launched piece before the sound plays.
                canvas.repaint();
                canvas.serviceRepaints();

                drainInput();

                // The sound plays once and control jumps to nextState in the same frame. Keys are
                // drained before and after so nothing pressed during the jump reaches the next
                // state.
                if (!soundPlayed) {
                    this.playSound(pendingSound);
                    this.menuItems[0] = null;

                    state = this.nextState;
                    soundPlayed = true;
                }

                drainInput();
                break;
            }
        }
    }

    /**
     * Clears a matched group if resetBall flagged one, checks for an empty grid, then moves the
     * ball twice. Each step is followed by its own collision check, so the ball covers twice the
     * distance per frame without skipping the checks.
     */
    private void updateBall() {
        if (canvas.board.popPending) {
            // The removal, the pop sound and the drop of unsupported pieces happen in one frame,
            // in this order, so the drop sees the grid with the group already gone.
            removeHitBlocks();
            this.playSound(canvas.popSound);
            collectFallingBlocks();
        }

        checkLevelEnd();

        if (canvas.board.started) {
            moveBall();
            // Reaching boardTop means the ball hit the top edge of the grid.
            if (canvas.board.ballY <= GameScreen.boardTop) {
                this.placeBrick();
            } else {
                // Any exception thrown while testing for a hit is printed and the frame continues.
                try {
                    this.attachToGrid();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (canvas.board.started) {
            moveBall();
            if (canvas.board.ballY <= GameScreen.boardTop) {
                this.placeBrick();
            } else {
                try {
                    this.attachToGrid();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void placeBrick() {
        // The horizontal position is snapped to the nearest top-row column 10 pixels wide starting
        // at 26. For example, ballX 63 gives 37 / 10 = 3 with remainder 7, which rounds up to
        // column 4.
        int col = (canvas.board.ballX - 26) / 10;
        int offset = (canvas.board.ballX - 26) % 10;
        if (offset >= 5) {
            ++col;
        }

        // The piece is stored only in an empty cell. If the cell is taken, nothing happens and the
        // ball keeps its state.
        if (canvas.board.cells[0][col] == 0) {
            canvas.board.cells[0][col] = canvas.board.previous;
            resetBall(0, col, canvas.board.previous);
        }
    }

    /**
     * Scans occupied cells from row 10 up to row 1 and stops at the first one whose centre lies
     * within the squared radius of the ball centre. It stores the shot piece in the neighbouring
     * cell on the ball's side, calls resetBall and returns true; with no cell close enough it
     * returns false.
     */
    private boolean attachToGrid() {
        int hitRow = 0;
        int hitCol = 0;
        int hitFlag = 0;
        // The +5 offsets turn the ball's stored corner into its centre.
        int ballY = canvas.board.ballY + 5;
        int ballX = canvas.board.ballX + 5;
        for (int row = 10; row > 0; --row) {
            int cols;
            int offset;
            int rowOffset;

            // rows alternate between 8 cells and 7 cells shifted by half a cell
            if ((row - 1) / 2 * 2 == row - 1) {
                // The test is true when row - 1 is even. So rows 1, 3, 5 and so on have 8 cells at
                // offset 0, and rows 2, 4 and so on have 7 cells offset by 5 pixels.
                rowOffset = 1;
                cols = 8;
                offset = 0;
            } else {
                rowOffset = 0;
                cols = 7;
                offset = 5;
            }

            for (int col = 0; col < cols; ++col) {
                if (canvas.board.cells[row - 1][col] == 0) {
                } else {
                    // Cell centre. For row 3, column 2 with boardTop 33 this gives x = 31 + 20 + 0
                    // = 51 and y = 33 + 16 = 49.
                    int brickX = 31 + col * 10 + offset;
                    int brickY = row == 1 ? GameScreen.boardTop
                            : GameScreen.boardTop + (row - 1) * 8;

                    int dx = brickX - ballX;
                    // dy is positive when the ball is below the cell's centre line (brickY + 5).
                    int dy = ballY - (brickY + 5);

                    // Squared distances are compared to avoid a square root; 90 means a radius of
                    // about 9.5 pixels.
                    if (dx * dx + dy * dy <= 90) {
                        // dx > 0 means the ball is left of the cell.
                        if (dx > 0) {
                            // The hit is taken when the ball is close horizontally, when the cell
                            // is at the left edge, or when its left neighbour is empty. Otherwise
                            // the scan goes on, letting that neighbour catch the ball.
                            if (dx < 6 || col <= 0
                                    || canvas.board.cells[row - 1][col - 1] == 0) {
                                // Four or more pixels below the centre, the piece goes into the
                                // row below (index row). Otherwise it goes beside the cell in the
                                // same row (index row - 1).
                                if (dy >= 4) {
                                    // In 8-cell rows the cell below-left sits at col - 1 of the
                                    // shorter row underneath; in 7-cell rows it sits at the same
                                    // index.
                                    if (rowOffset != 0) {
                                        if (col > 0) {
                                            canvas.board.cells[row][col
                                                    - 1] = canvas.board.previous;
                                            resetBall(row, col - 1,
                                                    canvas.board.previous);
                                        } else {
                                            canvas.board.cells[row][col] = canvas.board.previous;
                                            resetBall(row, col,
                                                    canvas.board.previous);
                                        }
                                    } else {
                                        canvas.board.cells[row][col] = canvas.board.previous;
                                        resetBall(row, col,
                                                canvas.board.previous);
                                    }
                                } else {
                                    if (col > 0) {
                                        canvas.board.cells[row - 1][col
                                                - 1] = canvas.board.previous;
                                        resetBall(row - 1, col - 1,
                                                canvas.board.previous);
                                    } else {
                                        canvas.board.cells[row][col] = canvas.board.previous;
                                        resetBall(row, col,
                                                canvas.board.previous);
                                    }

                                }
                                return true;
                            }
                        }

                        // Mirror case for a ball at or right of the cell's centre, checking the
                        // right neighbour instead.
                        if (dx <= 0) {
                            if (dx > -6 || col >= 7
                                    || canvas.board.cells[row - 1][col + 1] == 0) {
                                // Below the cell, the 7-cell rows use col + 1 of the row
                                // underneath. The 8-cell rows use col, except in the last column,
                                // which falls back to col - 1.
                                if (dy >= 4) {
                                    if (rowOffset == 0) {
                                        canvas.board.cells[row][col
                                                + 1] = canvas.board.previous;
                                        resetBall(row, col + 1,
                                                canvas.board.previous);
                                    } else {
                                        if (col >= 7) {
                                            canvas.board.cells[row][col
                                                    - 1] = canvas.board.previous;
                                            resetBall(row, col - 1,
                                                    canvas.board.previous);
                                        } else {
                                            canvas.board.cells[row][col] = canvas.board.previous;
                                            resetBall(row, col,
                                                    canvas.board.previous);
                                        }
                                    }
                                } else {
                                    // Beside the cell on the right, except in column 7, where the
                                    // piece goes into the row below instead.
                                    if (col < 7) {
                                        canvas.board.cells[row - 1][col
                                                + 1] = canvas.board.previous;
                                        resetBall(row - 1, col + 1,
                                                canvas.board.previous);
                                    } else {
                                        canvas.board.cells[row][col] = canvas.board.previous;
                                        resetBall(row, col,
                                                canvas.board.previous);
                                    }

                                }
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Moves the ball one step along a straight line from the segment origin. The origin is stored
     * in originX and originY, and the position is origin plus the direction factors times 5 times
     * the step count, divided by 10000.
     */
    private void moveBall() {
        ++moveSteps;

        canvas.board.ballX = canvas.board.originX
                + MiscUtil.cos(canvas.board.heading) * 5 * moveSteps
                / 10000;

        canvas.board.ballY = canvas.board.originY
                - MiscUtil.sin(canvas.board.heading) * 5 * moveSteps
                / 10000;

        // The side walls are at 26 and 96. A crossing reflects the heading as 180 - heading and
        // clamps the position onto the wall. For example, heading 60 becomes 120.
        if (canvas.board.ballX < 26) {
            canvas.board.heading = 180 - canvas.board.heading;
            canvas.board.ballX += 26 - canvas.board.ballX;
        } else if (canvas.board.ballX > 96) {
            canvas.board.heading = 180 - canvas.board.heading;
            canvas.board.ballX += 96 - canvas.board.ballX;
        } else {
            // Without a wall hit the segment continues; only a bounce moves the origin.
            return;
        }
        // The bounce point becomes the new origin and the step count restarts, so the next segment
        // starts there.
        canvas.board.originX = canvas.board.ballX;
        canvas.board.originY = canvas.board.ballY;
        moveSteps = 0;
    }

    /**
     * Runs after a piece is stored. It returns the ball to its launch point, counts the shot,
     * marks the group connected to the new piece, and routes through state 20 to play hitSound
     * before returning to play.
     */
    private void resetBall(int row, int col, int value) {
        moveSteps = 0;
        // 61 and 125 are the launch position; checkBottom compares the grid's lower edge against
        // the same 125.
        canvas.board.ballX = canvas.board.originX = 61;
        canvas.board.ballY = canvas.board.originY = 125;
        canvas.board.started = false;
        canvas.board.enabled = true;
        canvas.board.ballLanded = true;

        // The shot is counted before marking, so a grid drop is already in place when the group is
        // marked.
        this.updateMoves();

        // The visited marks must be cleared first, because removeHitBlocks empties every visited
        // cell. The start cell is marked by hand so the fill includes it.
        canvas.board.resetVisited();
        canvas.board.visited[row][col] = true;
        canvas.board.markConnected(row, col, value);

        // Only groups of three or more are cleared. popPending makes the next updateBall remove
        // them.
        if (canvas.board.regionSize >= 3) {
            canvas.board.popPending = true;
        }

        canvas.shotTime = 0;

        this.state = 20;
        this.nextState = 0;
        this.pendingSound = canvas.hitSound;
        this.soundPlayed = false;
    }

    private void checkLaunch() {
        if (this.state == 0) {
            // board.visible is set when a level starts, so the first play frame afterwards records
            // the round's start time.
            if (canvas.board.visible) {
                roundStart = now;
                canvas.board.visible = false;
            }
            this.updateTimer();
        }
    }

    private void checkLevelEnd() {
        // An empty grid ends the level. Before the last level the level-clear sequence (state 16)
        // runs; at level 28 the end sequence (state 17) runs.
        if (this.state == 0 && canvas.board.countNonEmpty() == 0) {

            // For example, 95400 ms gives 95 seconds.
            elapsed = now - roundStart;
            elapsedSeconds = elapsed / 1000;
            if (this.level < 28) {

                canvas.selectedCell = 0;
                fadingOut = true;
                fadedBlack = false;
                countingBonus = false;
                showingComic = false;
                state = 16;
                canvas.board.active = false;
                canvas.board.visible = true;
                canvas.board.ballLanded = false;
            } else {

                fadeInEnd = true;
                countingScore = false;
                showingNotice = false;
                showingPrompt = false;
                exitPending = false;
                timerTicks = 0;
                state = 17;
            }
        }
    }

    /**
     * Ends play (state 1) when the lowest occupied row would reach the launch line at 125. It is
     * checked only while the ball waits to be fired and no group is being cleared.
     */
    private void checkBottom() {
        int bottom = 0;
        if (canvas.board.enabled && !canvas.board.popPending) {
            for (int row = 0; row <= 10; row++) {
                for (int col = 0; col < 8; col++) {
                    // The break leaves only the inner loop, so bottom ends as the highest row
                    // index holding any piece.
                    if (canvas.board.cells[row][col] != 0) {
                        bottom = row;
                        break;
                    }
                }
            }

            int y;
            int height;
            // For example, with boardTop 33 and bottom row 10: y = 33 + 20 + 64 + 4 = 121, plus
            // height 10 gives 131 > 125, so the game is lost. An empty grid gives 43 + 5 = 48.
            if (bottom == 0) {
                y = GameScreen.boardTop + 10;
                height = 5;
            } else {
                y = GameScreen.boardTop + 20 + (bottom - 2) * 8 + 4;
                height = 10;
            }

            if (y + height > 125) {
                state = 1;
            }
        }
    }

    /**
     * Empties every cell marked by the last markConnected and scores 10 per cell of the group; for
     * example, 4 cells give 40.
     */
    private void removeHitBlocks() {

        for (int row = 0; row <= 10; row++) {

            for (int col = 0; col < 8; col++) {

                if (canvas.board.visited[row][col]) {

                    canvas.board.cells[row][col] = 0;
                }
            }
        }

        // exploded and scored are set here for the canvas; this class never reads them back.
        canvas.board.exploded = true;
        canvas.board.scored = true;

        canvas.score += (canvas.board.regionSize * 10);
        canvas.board.popPending = false;
    }

    /**
     * Finds pieces no longer connected to the top row, moves them from cells into fallingBalls, and
     * scores them through addScore.
     */
    private void collectFallingBlocks() {

        int falling = 0;

        // flagged collects support from every top-row start, so it is cleared once. flooded is
        // cleared before each start.
        Board.clearFlags(canvas.board.flagged);
        Board.clearCells(canvas.board.fallingBalls);

        for (int col = 0; col < 8; col++) {
            if (canvas.board.cells[0][col] != 0) {
                Board.clearFlags(canvas.board.flooded);
                canvas.board.flagged[0][col] = true;
                canvas.board.floodFill(0, col, true);
            }
        }

        for (int row = 0; row <= 10; row++) {

            for (int col = 0; col < 8; col++) {

                // An occupied cell that no fill reached has lost its support; it is copied to
                // fallingBalls and removed from the grid.
                if (!canvas.board.flagged[row][col]
                        && canvas.board.cells[row][col] != 0) {

                    // falling makes state 16 keep calling updateBall instead of advancing its
                    // sequence.
                    canvas.board.falling = true;

                    canvas.board.fallingBalls[row][col] = canvas.board.cells[row][col];

                    canvas.board.cells[row][col] = 0;
                    falling++;
                }
            }
        }

        this.addScore(falling);
    }

    /**
     * Play controls. Some keys act on keyAction 0 and cancel on keyAction 1, giving held rotation
     * through the flags that turnAim reads. The 0x31 and 0x33 keys nudge the angle by 3 only on
     * keyAction 1.
     */
    private void processInput() {

        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0 || keys.keyAction == 1) {
                switch (key) {
                    case 0x31:
                        if (keys.keyAction == 1) {
                            if (canvas.angle - 3 > 10) {
                                canvas.angle -= 3;
                            }
                            canvas.board.turningLeft = false;
                            canvas.board.turningRight = false;
                        }
                        continue;
                    case 0x33:
                        if (keys.keyAction == 1) {
                            if (canvas.angle + 3 < 170) {
                                canvas.angle += 3;
                            }
                            canvas.board.turningRight = false;
                            canvas.board.turningLeft = false;
                        }
                        continue;
                    case 1:
                        if (keys.keyAction == 0) {
                            state = 15;
                            menuItems[0] = null;
                        }
                        continue;
                    case 4:
                    case 0x36:
                        // turningRight makes turnAim raise the angle each frame; keyAction 1
                        // stops it.
                        if (keys.keyAction == 0) {
                            canvas.board.turningRight = true;
                            canvas.board.turningLeft = false;
                        } else if (keys.keyAction == 1) {
                            canvas.board.turningRight = false;
                            canvas.board.turningLeft = false;
                        }
                        continue;
                    case 3:
                    case 0x34:
                        // turningLeft makes turnAim lower the angle each frame.
                        if (keys.keyAction == 0) {
                            canvas.board.turningLeft = true;
                            canvas.board.turningRight = false;
                        } else if (keys.keyAction == 1) {
                            canvas.board.turningLeft = false;
                            canvas.board.turningRight = false;
                        }
                        continue;
                    case 5:
                    case 0x32:
                        // Centres the aim. Within 3 of 90 it snaps at once; otherwise centring is
                        // set with the right direction, so turnAim turns toward 90 and stops
                        // there.
                        if (canvas.angle <= 93 && canvas.angle >= 87) {
                            canvas.board.turningLeft = false;
                            canvas.board.turningRight = false;
                            canvas.board.centring = false;
                            canvas.angle = 90;
                        } else if (canvas.angle < 87) {
                            if (keys.keyAction == 0) {
                                canvas.board.turningRight = true;
                                canvas.board.turningLeft = false;
                                canvas.board.centring = true;
                            } else if (keys.keyAction == 1) {
                                canvas.board.turningRight = false;
                                canvas.board.centring = false;
                                canvas.board.turningLeft = false;
                            }
                        } else if (canvas.angle > 93) {
                            if (keys.keyAction == 0) {
                                canvas.board.turningLeft = true;
                                canvas.board.turningRight = false;
                                canvas.board.centring = true;
                            } else if (keys.keyAction == 1) {
                                canvas.board.turningLeft = false;
                                canvas.board.turningRight = false;
                                canvas.board.centring = false;
                            }
                        }
                        continue;
                    case 0:
                    case 2:
                    case 0x35:
                        if (keys.keyAction == 0) {
                            // Other queued keys are discarded before firing.
                            this.drainInput();

                            // A shot is taken only while the ball is ready (enabled) and no launch
                            // is counting (phase 6). It plays kickSound through state 20 and
                            // restarts the phase count at 0.
                            if (canvas.board.enabled && this.phase == 6) {
                                this.pendingSound = canvas.kickSound;
                                this.soundPlayed = false;

                                this.nextState = 0;
                                this.state = 20;
                                canvas.kickTime = System.currentTimeMillis();
                                this.phase = 0;
                            }
                        }
                        continue;
                    default:
                }
            }
        }
    }

    // skips to the next level when the key history contains the cheat sequence
    private boolean checkCheatCode() {
        // The whole key history is joined into one string so the sequence is found at any
        // position. A match raises level and sets active and visible, so the intro of state 0
        // loads the new level. It is called on every select in the in-game menu.
        String code = "";

        for (int i = 0; i < keys.keyHistory.length; i++) {
            code = code + keys.keyHistory[i];
        }

        if (code.indexOf("11337799779911335") != -1) {

            level++;
            canvas.board.active = true;
            canvas.board.visible = true;
            canvas.board.ballLanded = false;
            return true;
        }
        return false;
    }

    /**
     * Applies the held rotation by 3 per frame. Without centring the angle stays strictly between
     * 10 and 170; with centring it moves toward 90 and stops there. For example, with centring and
     * turningRight, 84 goes to 87, then 90, then holds.
     */
    private void turnAim() {
        if (!canvas.board.centring) {
            if (canvas.board.turningLeft) {
                if (canvas.angle - 3 <= 10) {
                    return;
                }
                canvas.angle -= 3;
            } else {
                if (!canvas.board.turningRight || canvas.angle + 3 >= 170) {
                    return;
                }
                canvas.angle += 3;
            }
        } else if (canvas.board.turningLeft) {
            if (canvas.angle - 3 < 90) {
                return;
            }
            canvas.angle -= 3;
        } else {
            if (!canvas.board.turningRight || canvas.angle + 3 > 90) {
                return;
            }
            canvas.angle += 3;
        }
    }

    private void updateIntro() {
        // The intro lasts 16 frames, then clears board.active so play begins.
        if (transitionTicks / 16 < 1) {
            transitionTicks += 1;
        } else {
            canvas.board.active = false;
            transitionTicks = 0;
        }
    }

    /**
     * Timed steps of the level-clear sequence: 16 frames of fadingOut, then 32 of fadedBlack.
     * countingBonus is advanced by updateLevelClear instead. showingComic waits 80 frames and then
     * starts the next level.
     */
    private void updateLevelClearTimers() {
        if (fadingOut) {
            if (this.fadeTicks / 16L < 1L) {
                this.fadeTicks += 1L;
            } else {
                this.fadeTicks = 0L;
                this.fadingOut = false;
                this.fadedBlack = true;
                canvas.board.active = false;
            }
        } else if (this.fadedBlack) {
            if (this.fadeTicks / 16L < 2L) {
                this.fadeTicks += 1L;
            } else {
                this.fadeTicks = 0L;
                // Setting active here makes state 0 run the level intro when play resumes, so the
                // next level is loaded then.
                canvas.board.active = true;
                this.fadedBlack = false;
                this.countingBonus = true;
            }
        } else if (this.countingBonus) {
            // countingBonus has no timer here; updateLevelClear counts selectedCell up to 89 and
            // then moves on.
            return;
        } else if (this.showingComic) {
            if (this.fadeTicks / 16L < 5L) {
                this.fadeTicks += 1L;
            } else {
                this.fadeTicks = 0L;
                // handleLevelClear does the same on a select key instead of waiting out the 80
                // frames.
                ++this.level;
                this.fadingOut = false;
                this.fadedBlack = false;
                this.countingBonus = false;
                this.showingComic = false;
                this.state = 0;
                canvas.comicX = -109;
                canvas.comicTextX = 132;
            }
        }
    }

    /**
     * Timed end-of-game sequence. fadeInEnd waits 48 frames, countingScore steps selectedCell up
     * to 89, and showingNotice and showingPrompt wait 96 frames each. exitPending waits 48 frames
     * and then goes to name entry or the menu.
     */
    private void updateEndSequence() {
        if (this.fadeInEnd) {
            if (this.timerTicks / 16L < 3L) {
                this.timerTicks += 1L;
            } else {
                this.timerTicks = 0L;
                this.fadeInEnd = false;
                this.countingScore = true;
                canvas.selectedCell = 0;
            }
        } else if (this.countingScore) {
            canvas.selectedCell++;
            if (canvas.selectedCell > 88) {
                this.countingScore = false;
                this.showingNotice = true;
                // Reaching this step stores "DIFICULT" with the language, which unlocks the second
                // entry of the state 21 menu in later sessions.
                this.difficulty = "DIFICULT";

                this.saveLanguage();
                // Leaves selectedCell at 88 after it passed it.
                canvas.selectedCell--;
                this.timerTicks = 0L;

                canvas.comicX = -109;
                canvas.comicTextX = 132;
                // filledCount adds 10 points per unit, except exactly 80, which gives a flat 1000.
                // For example, 35 gives 350 and 80 gives 1000 instead of 800.
                if (canvas.filledCount > 0) {
                    if (canvas.filledCount != 80) {
                        canvas.score += (canvas.filledCount * 10);
                    } else {
                        canvas.score += 1000L;
                    }
                    canvas.filledCount = 0;
                }

            }
        } else if (this.showingNotice) {
            if (this.timerTicks / 16L < 6) {
                this.timerTicks += 1L;
            } else {
                this.timerTicks = 0L;
                this.showingNotice = false;
                this.showingPrompt = true;

                canvas.comicX = -109;
                canvas.comicTextX = 132;
            }
        } else if (this.showingPrompt) {
            if (this.timerTicks / 16L < 6) {
                this.timerTicks += 1L;
            } else {
                this.timerTicks = 0L;
                this.showingPrompt = false;
                this.exitPending = true;

                canvas.comicX = -109;
                canvas.comicTextX = 132;
            }
        } else if (this.exitPending) {
            if (this.timerTicks / 16L < 3L) {
                this.timerTicks += 1L;
            } else {

                canvas.reloadAssets();

                this.timerTicks = 0L;
                this.exitPending = false;
                if (this.isNewHighscore()) {
                    this.keys.clearKeys();
                    this.menuItems[0] = null;
                    this.state = 13;
                } else {
                    this.menuItems[0] = null;
                    this.state = 6;
                }
            }
        }
    }

    /**
     * State 11 dialog: showingNotice, showingPrompt and awaitingInput each last 80 frames.
     * exitPending has no timer and waits for the select key in handleNewGameDialog, which starts a
     * new game.
     */
    private void updateNewGameDialog() {
        if (this.showingNotice) {
            if (this.dialogTicks / 16L < 5L) {
                this.dialogTicks += 1L;
            } else {
                this.dialogTicks = 0L;
                this.showingNotice = false;
                this.showingPrompt = true;
                this.awaitingInput = false;
                this.exitPending = false;
                canvas.comicX = -109;
                canvas.comicTextX = 132;
            }
        } else if (this.showingPrompt) {
            if (this.dialogTicks / 16L < 5L) {
                this.dialogTicks += 1L;
            } else {
                this.dialogTicks = 0L;
                this.showingNotice = false;
                this.showingPrompt = false;

                this.awaitingInput = true;
                this.exitPending = false;
                canvas.comicX = -109;
                canvas.comicTextX = 132;
            }
        } else if (this.awaitingInput) {
            if (this.dialogTicks / 16L < 5L) {
                this.dialogTicks += 1L;
            } else {
                this.dialogTicks = 0L;
                this.showingNotice = false;
                this.showingPrompt = false;

                this.awaitingInput = false;
                this.exitPending = true;
                canvas.comicX = -109;
                canvas.comicTextX = 132;
            }
        }
    }

    /**
     * State 19 serves two paths. showingNotice loads the stored game and resumes play, while
     * showingPrompt saves the current game and returns to the main menu. Each fires after 80
     * frames, or at once on a select key through handleSaveLoadDialog.
     */
    private void updateSaveLoadDialog() {
        if (this.showingNotice) {
            if (this.waitTicks / 16L < 5L) {
                this.waitTicks += 1L;
            } else {
                canvas.startLoading();

                this.waitTicks = 0L;
                this.showingNotice = false;
                canvas.comicX = -109;
                canvas.comicTextX = 132;

                // loadGame clears board.active, so state 0 skips its level load and keeps the
                // restored grid.
                this.loadGame();

                canvas.needsBackground = true;
                canvas.needsOverlay = true;
                this.menuItems[0] = null;
                this.state = 0;
            }
        } else if (this.showingPrompt) {
            if (this.waitTicks / 16L < 5L) {
                this.waitTicks += 1L;
            } else {

                canvas.reloadAssets();

                this.waitTicks = 0L;
                this.showingPrompt = false;
                canvas.comicX = -109;
                canvas.comicTextX = 132;

                this.saveGame();
                this.menuItems[0] = null;
                this.state = 6;
            }
        }
    }

    /**
     * Counts a placed shot. After canvas.shotsPerDrop shots the grid moves down 8 pixels. For
     * example, with 6: shot 5 starts bonusCount and shot 6 drops the grid and resets both counters.
     */
    private void updateMoves() {
        moveTimer += 1;
        if (moveTimer >= canvas.shotsPerDrop) {
            GameScreen.boardTop += 8;
            canvas.needsOverlay = true;
            bonusCount = 0;
            moveTimer = 0;
        } else if (moveTimer == canvas.shotsPerDrop - 1) {
            ++bonusCount;
        }
    }

    /**
     * Once bonusCount is non-zero, each play frame raises it and sets board.blinking, until
     * updateMoves resets it at the drop.
     */
    private void updateBonus() {
        if (bonusCount > 0) {
            bonusCount += 1;
            canvas.board.blinking = true;
        }
    }

    /**
     * Counts frames while ready to fire. After 80 frames, about 4.8 s, showCountdown is set; after
     * 128 frames the shot fires by itself, exactly as the fire key does.
     */
    private void updateTimer() {
        canvas.shotTime++;
        if (canvas.shotTime / 16 >= 8) {

            if (canvas.board.enabled && phase == 6) {
                phase = 0;
                state = 20;
                nextState = 0;
                pendingSound = canvas.kickSound;
                soundPlayed = false;
                canvas.kickTime = System.currentTimeMillis();
            }
        } else if (canvas.shotTime / 16 >= 5) {
            canvas.board.showCountdown = true;
        }
    }

    /**
     * Fills the grid from /nivel<level>.txt, one byte per cell, 8 cells per row. needsBackground
     * is set before reading, so the background is redrawn even if the read fails.
     */
    private void loadLevel() {
        int row = 0;
        int col = 0;
        canvas.needsBackground = true;
        try {
            DataInputStream stream = new DataInputStream(this.getClass()
                    .getResourceAsStream("/nivel" + this.level + ".txt"));

            byte value;
            // The read ends after row 10; a shorter file ends it by the catch below. A stored byte
            // of -1 also ends it early.
            while (row <= 10 && (value = stream.readByte()) != -1) {
                canvas.board.cells[row][col] = value;
                col++;
                if (col >= 8) {
                    row++;
                    col = 0;
                }
            }

            stream.close();
        } catch (Exception ex) {
            // reading stops at the end of the level data
        }
    }

    /**
     * Scores a drop of n unsupported pieces as 20 times 2^(n-1), with n capped at 17. For example,
     * 3 pieces give 80 and 17 or more give 1310720; 0 adds nothing.
     */
    private void addScore(int rows) {
        if (rows > 17) {
            rows = 17;
        }
        switch (rows) {
            case 1: {
                canvas.score += 20;
                break;
            }
            case 2: {
                canvas.score += 40;
                break;
            }
            case 3: {
                canvas.score += 80;
                break;
            }
            case 4: {
                canvas.score += 160;
                break;
            }
            case 5: {
                canvas.score += 320;
                break;
            }
            case 6: {
                canvas.score += 640;
                break;
            }
            case 7: {
                canvas.score += 1280;
                break;
            }
            case 8: {
                canvas.score += 2560;
                break;
            }
            case 9: {
                canvas.score += 5120;
                break;
            }
            case 10: {
                canvas.score += 10240;
                break;
            }
            case 11: {
                canvas.score += 20480;
                break;
            }
            case 12: {
                canvas.score += 40960;
                break;
            }
            case 13: {
                canvas.score += 81920;
                break;
            }
            case 14: {
                canvas.score += 163840;
                break;
            }
            case 15: {
                canvas.score += 327680;
                break;
            }
            case 16: {
                canvas.score += 655360;
                break;
            }
            case 17: {
                canvas.score += 1310720;
            }

        }
    }

    /**
     * The selected entry is identified by comparing its text with the language texts, not by slot
     * number. Entries for play, the sound toggle, language, highscores, help, about and exit each
     * set the next state, or clear running for exit.
     */
    private void handleMainMenu() {

        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0) {
                switch (key) {
                    case 0:
                    case 2:
                    case 0x35: {

                        if (menuItems[menuIndex].equals(canvas.texts[0])) {
                            menuItems[0] = null;
                            state = 7;
                        } else if (menuItems[menuIndex].equals(canvas.texts[14])) {
                            // Music is not started here. The next frame of state 6 finds it not
                            // playing and starts it, now that sound is ON.
                            soundState = "ON";

                            menuItems[menuIndex] = canvas.texts[13];
                        } else if (menuItems[menuIndex].equals(canvas.texts[13])) {
                            // Music is stopped before soundState becomes "OFF", because stopSound
                            // only acts while sound is ON.
                            if (canvas.soundPlayer.isStarted(canvas.mainMusic)) {
                                stopSound(canvas.mainMusic);
                            }
                            soundState = "OFF";

                            menuItems[menuIndex] = canvas.texts[14];
                        } else if (menuItems[menuIndex].equals(canvas.texts[7])) {
                            menuItems[0] = null;
                            state = 4;
                        } else if (menuItems[menuIndex].equals(canvas.texts[8])) {
                            menuItems[0] = null;
                            state = 12;
                        } else if (menuItems[menuIndex].equals(canvas.texts[1])) {
                            menuItems[0] = null;

                            state = 9;
                            // The help viewer returns to nextState, so it comes back here instead
                            // of to play.
                            nextState = 6;
                        } else if (menuItems[menuIndex].equals(canvas.texts[2])) {
                            menuItems[0] = null;
                            state = 10;
                        } else if (menuItems[menuIndex].equals(canvas.texts[3])) {
                            running = false;
                        }
                        continue;
                    }
                    case 3:
                    case 0x34: {

                        if (menuIndex == 0) {
                            menuIndex = 6;
                        } else {
                            menuIndex--;
                        }
                        continue;
                    }
                    case 4:
                    case 0x36: {
                        if (menuIndex == 6) {
                            menuIndex = 0;
                        } else {
                            menuIndex++;
                        }
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Two-entry menu shown when a stored game exists. Text 4 enters state 19 on its loading path,
     * text 5 goes to state 21, and back returns to the main menu.
     */
    private void handleContinueMenu() {
        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0) {
                switch (key) {
                    case 0:
                    case 2:
                    case 0x35: {
                        if (menuItems[optionIndex].equals(canvas.texts[4])) {
                            menuItems[0] = null;
                            waitTicks = 0;
                            state = 19;
                            canvas.comicX = -109;
                            canvas.comicTextX = 132;

                            showingNotice = true;
                            showingPrompt = false;
                            waitTicks = 0;
                        } else if (menuItems[optionIndex].equals(canvas.texts[5])) {
                            menuItems[0] = null;
                            state = 21;
                        }
                        continue;
                    }
                    case 1: {
                        menuItems[0] = null;
                        state = 6;
                        continue;
                    }
                    case 3:
                    case 0x34: {

                        if (optionIndex == 0) {
                            optionIndex = 1;
                        } else {
                            optionIndex--;
                        }
                        continue;
                    }
                    case 4:
                    case 0x36: {
                        if (optionIndex == 1) {
                            optionIndex = 0;
                        } else {
                            optionIndex++;
                        }
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
        }
    }

    /**
     * A select key skips the current dialog step immediately. At exitPending it instead starts a
     * new game at level 1 with score, counters and grid top reset. The back key jumps to
     * exitPending unless awaitingInput is set.
     */
    private void handleNewGameDialog() {
        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0) {
                switch (key) {
                    case 0:
                    case 2:
                    case 0x35:
                        if (this.exitPending) {
                            canvas.startLoading();
                            this.dialogTicks = 0L;
                            this.showingNotice = false;
                            this.showingPrompt = false;
                            this.awaitingInput = false;
                            this.exitPending = false;
                            this.level = 1;
                            canvas.score = 0L;

                            this.extraTicks = 0L;
                            this.moveTimer = 0L;
                            this.bonusCount = 0L;
                            elapsedSeconds = 0L;
                            GameScreen.boardTop = 33;
                            // board.active makes state 0 run the level intro, which loads level 1.
                            canvas.board.active = true;
                            this.menuItems[0] = null;
                            this.state = 0;
                            break;
                        } else if (this.showingNotice) {
                            this.dialogTicks = 0L;
                            this.showingNotice = false;
                            this.showingPrompt = true;
                            this.awaitingInput = false;

                            this.exitPending = false;
                        } else if (this.showingPrompt) {
                            this.dialogTicks = 0L;
                            this.showingNotice = false;
                            this.showingPrompt = false;
                            this.awaitingInput = true;
                            this.exitPending = false;
                        } else if (this.awaitingInput) {
                            this.dialogTicks = 0L;
                            this.showingNotice = false;
                            this.showingPrompt = false;
                            this.awaitingInput = false;
                            this.exitPending = true;
                        } else {
                            this.keys.clearKeys();
                            break;
                        }
                        canvas.comicX = -109;
                        canvas.comicTextX = 132;
                        break;
                    case 1:
                        if (this.awaitingInput) {
                            break;
                        }
                        this.dialogTicks = 0L;
                        this.showingNotice = false;
                        this.showingPrompt = false;

                        this.awaitingInput = false;
                        this.exitPending = true;
                        canvas.comicX = -109;
                        canvas.comicTextX = 132;
                        break;
                }
            }
        }
    }

    /**
     * Keys for the end sequence. A select key skips the current step, saving the difficulty when
     * leaving showingNotice. The back key, once the bonus is counted and unless exitPending is set,
     * saves the difficulty, clears the stored game and goes straight to name entry or the menu.
     */
    private void handleEndSequence() {
        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0) {
                switch (key) {

                    case 0:
                    case 2:
                    case 0x35: {
                        if (this.showingNotice) {
                            this.difficulty = "DIFICULT";
                            this.saveLanguage();
                            this.timerTicks = 0L;
                            this.showingNotice = false;
                            this.showingPrompt = true;
                            canvas.comicX = -109;
                            canvas.comicTextX = 132;
                        } else if (this.showingPrompt) {
                            this.timerTicks = 0L;
                            this.showingPrompt = false;
                            this.exitPending = true;
                            canvas.comicX = -109;
                            canvas.comicTextX = 132;
                        } else if (this.exitPending) {

                            canvas.reloadAssets();

                            this.timerTicks = 0L;
                            this.exitPending = false;
                            if (this.isNewHighscore()) {
                                this.keys.clearKeys();
                                this.menuItems[0] = null;
                                this.state = 13;
                            } else {
                                this.menuItems[0] = null;
                                this.state = 6;
                            }
                        } else {
                            this.keys.clearKeys();
                        }
                        break;
                    }
                    case 1: {
                        if (this.exitPending || this.fadeInEnd || this.countingScore) {
                            break;
                        }

                        canvas.reloadAssets();
                        MiscUtil.clearRecordStore("RBGame");
                        this.difficulty = "DIFICULT";
                        this.saveLanguage();
                        this.timerTicks = 0L;
                        this.exitPending = false;
                        if (this.isNewHighscore()) {
                            this.keys.clearKeys();
                            this.menuItems[0] = null;
                            this.state = 13;
                        } else {
                            this.menuItems[0] = null;
                            this.state = 6;
                        }
                    }
                }
            }
        }
    }

    /**
     * A select key skips the wait of state 18 with the same outcome as its timeout.
     */
    private void handleGameOver() {
        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0) {
                switch (key) {

                    case 0:
                    case 2:
                    case 0x35: {

                        canvas.reloadAssets();

                        if (this.isNewHighscore()) {
                            this.keys.clearKeys();
                            this.menuItems[0] = null;
                            this.state = 13;
                        } else {
                            this.menuItems[0] = null;
                            this.state = 6;
                        }

                        this.frameCounter = 0;
                        break;
                    }
                }
            }
        }
    }

    /**
     * During showingComic a select key starts the next level at once, doing what
     * updateLevelClearTimers does after its 80-frame wait.
     */
    private void handleLevelClear() {
        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0) {
                switch (key) {
                    case 0:
                    case 2:
                    case 0x35: {
                        if (showingComic) {
                            fadeTicks = 0;

                            level++;

                            fadingOut = false;
                            fadedBlack = false;
                            countingBonus = false;
                            showingComic = false;
                            state = 0;
                            canvas.comicX = -109;
                            canvas.comicTextX = 132;

                        }
                    }
                }
            }
        }
    }

    /**
     * A select key performs the pending step of state 19 at once, either loading the stored game
     * or saving and leaving, just as updateSaveLoadDialog does on its timeout.
     */
    private void handleSaveLoadDialog() {
        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0) {
                switch (key) {

                    case 0:
                    case 2:
                    case 0x35: {
                        if (this.showingNotice) {
                            canvas.startLoading();

                            this.waitTicks = 0L;
                            this.showingNotice = false;
                            canvas.comicX = -109;
                            canvas.comicTextX = 132;

                            this.loadGame();

                            canvas.needsBackground = true;
                            canvas.needsOverlay = true;
                            this.menuItems[0] = null;
                            this.state = 0;
                        } else if (this.showingPrompt) {
                            canvas.reloadAssets();

                            this.waitTicks = 0L;
                            this.showingPrompt = false;
                            canvas.comicX = -109;
                            canvas.comicTextX = 132;

                            this.saveGame();
                            this.menuItems[0] = null;
                            this.state = 6;
                        }
                    }
                }
            }
        }
    }

    /**
     * Discards every queued key. It is used where keys pressed during a transition must not carry
     * over into the next state.
     */
    private void drainInput() {

        while (keys.hasNext) {
            keys.nextKey();
            keys.clearKeys();
        }
    }

    /**
     * State 14: a select key opens the state 11 dialog, which leads to a new game; the back key
     * returns to state 7.
     */
    private void handleOverwriteWarning() {
        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0) {
                switch (key) {

                    case 0:
                    case 2:
                    case 0x35: {
                        this.dialogTicks = 0L;

                        canvas.comicX = -109;
                        canvas.comicTextX = 132;
                        this.showingNotice = true;
                        this.showingPrompt = false;
                        this.awaitingInput = false;
                        this.exitPending = false;
                        this.menuItems[0] = null;
                        this.state = 11;
                        break;
                    }
                    case 1: {
                        this.menuItems[0] = null;
                        this.state = 7;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Key handling for the state 10 viewer. Select or back keys return to the main menu on
     * keyAction 0, and the up and down keys set the held-scroll flags, cleared on keyAction 1.
     */
    private void handleAboutScroll() {
        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0 || keys.keyAction == 1) {
                switch (key) {
                    case 0:
                    case 1:
                    case 2:
                    case 0x35:
                        if (keys.keyAction == 0) {
                            this.menuItems[0] = null;
                            this.state = 6;
                        }
                        break;
                    case 5:
                    case 0x32:
                        this.keys.clearKeys();
                        if (keys.keyAction == 0) {
                            scrollUp = true;
                            scrollDown = false;
                        }
                        if (keys.keyAction == 1) {
                            scrollUp = false;
                            scrollDown = false;
                        }
                        break;
                    case 6:
                    case 0x38:
                        this.keys.clearKeys();
                        if (keys.keyAction == 0) {
                            scrollUp = false;
                            scrollDown = true;
                        }
                        if (keys.keyAction == 1) {
                            scrollUp = false;
                            scrollDown = false;
                        }
                }
            }
        }
    }

    /**
     * Up and down wrap the cursor over four entries. Select loads the matching .LNG resource,
     * fills in the placeholder of text 24, stores the choice, and goes to the sound prompt (5) if
     * sound was never chosen, or else to the main menu.
     */
    private void handleLanguageSelect() {
        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0) {
                switch (key) {
                    case 5:
                    case 0x32: {
                        if (this.languageIndex == 0) {
                            this.languageIndex = 3;
                        } else {
                            this.languageIndex--;
                        }
                        continue;
                    }
                    case 6:
                    case 0x38: {
                        if (this.languageIndex == 3) {
                            this.languageIndex = 0;
                        } else {
                            this.languageIndex++;
                        }
                        continue;
                    }
                }
                if (key == 0 || key == 2 || key == 0x35) {
                    if (this.language.equals(this.menuItems[this.languageIndex])) {
                        continue;
                    }
                    // Slots hold texts 9 to 12, so the cursor picks English, Spanish, French or
                    // German by comparing with those texts rather than by index.
                    if (this.menuItems[this.languageIndex].equals(canvas.texts[10])) {
                        this.language = "SPANISH";
                        canvas.texts = MiscUtil.splitLines(canvas.resources.loadBytes("SPANISH.LNG"));
                        canvas.texts[24] = MiscUtil.replace(canvas.texts[24], "$SRL$", "LQSMS6001");
                        this.menuItems[0] = null;
                        this.state = (byte) (this.soundState.length() == 0 ? 5 : 6);
                        this.saveLanguage();
                        continue;
                    }
                    if (this.menuItems[this.languageIndex].equals(canvas.texts[11])) {
                        this.language = "FRENCH";
                        canvas.texts = MiscUtil.splitLines(canvas.resources.loadBytes("FRENCH.LNG"));
                        canvas.texts[24] = MiscUtil.replace(canvas.texts[24], "$SRL$", "LQSMS6001");
                        this.menuItems[0] = null;
                        this.state = (byte) (this.soundState.length() == 0 ? 5 : 6);
                        this.saveLanguage();
                        continue;
                    }
                    if (this.menuItems[this.languageIndex].equals(canvas.texts[9])) {
                        this.language = "ENGLISH";
                        canvas.texts = MiscUtil.splitLines(canvas.resources.loadBytes("ENGLISH.LNG"));
                        canvas.texts[24] = MiscUtil.replace(canvas.texts[24], "$SRL$", "LQSMS6001");
                        this.menuItems[0] = null;
                        this.state = (byte) (this.soundState.length() == 0 ? 5 : 6);
                        this.saveLanguage();
                        continue;
                    }
                    if (!this.menuItems[this.languageIndex].equals(canvas.texts[12]))
                        continue;
                    this.language = "GERMAN";
                    canvas.texts = MiscUtil.splitLines(canvas.resources.loadBytes("GERMAN.LNG"));
                    canvas.texts[24] = MiscUtil.replace(canvas.texts[24], "$SRL$", "LQSMS6001");
                    this.menuItems[0] = null;
                    this.state = (byte) (this.soundState.length() == 0 ? 5 : 6);
                    this.saveLanguage();
                    continue;
                }
                // The back key leaves without changing the language.
                if (key != 1)
                    continue;
                this.menuItems[0] = null;
                this.state = 6;
            }
        }
    }

    /**
     * Sound prompt. A select key turns sound on and starts the music; the back key stops the music
     * and turns sound off. Both then go to the main menu, and other keys are ignored.
     */
    private void handleSoundMenu() {
        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0) {
                if (key == 0 || key == 2 || key == 0x35) {
                    this.soundState = "ON";
                    if (!canvas.soundPlayer.isStarted(canvas.mainMusic)) {
                        this.playMusic(canvas.mainMusic);
                    }
                } else if (key == 1) {
                    // The stop is issued while soundState is still "ON", since stopSound does
                    // nothing otherwise.
                    if (canvas.soundPlayer.isStarted(canvas.mainMusic)) {
                        this.stopSound(canvas.mainMusic);
                    }
                    this.soundState = "OFF";
                } else {
                    continue;
                }
                this.menuItems[0] = null;
                this.state = 6;
            }
        }
    }

    /**
     * Choosing an entry sets canvas.shotsPerDrop, the shots allowed per grid drop: 10 for text 31
     * and 6 for the other. It then goes to state 14 when a stored game exists, or else straight to
     * the new-game dialog of state 11.
     */
    private void handleDifficultyMenu() {
        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0) {
                if (key == 0 || key == 2 || key == 0x35) {
                    if (!this.soundState.equals(this.menuItems[this.difficultyIndex])) {
                        canvas.shotsPerDrop = (byte) (this.menuItems[this.difficultyIndex].equals(canvas.texts[31]) ? 10 : 6);
                        this.menuItems[0] = null;
                        if (MiscUtil.readRecordStore("RBGame") != null) {
                            this.state = 14;
                        } else {
                            this.dialogTicks = 0L;
                            canvas.comicX = -109;
                            canvas.comicTextX = 132;
                            this.showingNotice = true;
                            this.showingPrompt = false;
                            this.awaitingInput = false;
                            this.exitPending = false;
                            this.menuItems[0] = null;
                            this.state = 11;
                        }
                    }
                } else if (key == 1) {
                    this.menuItems[0] = null;
                    this.state = 6;
                    this.keys.clearKeys();
                } else if (key == 5 || key == 0x32) {
                    // The cursor moves only after the end sequence has stored "DIFICULT", so until
                    // then only the first entry can be chosen.
                    if (this.difficulty.equals("DIFICULT")) {
                        if (this.difficultyIndex == 0) {
                            this.difficultyIndex = 1;
                        } else {
                            this.difficultyIndex--;
                        }
                    }
                } else if (key == 6 || key == 0x38) {
                    if (this.difficulty.equals("DIFICULT")) {
                        if (this.difficultyIndex == 1) {
                            this.difficultyIndex = 0;
                        } else {
                            this.difficultyIndex++;
                        }
                    }
                } else {
                    continue;
                }
            }
        }
    }

    /**
     * Any select key leaves the highscore table for the main menu.
     */
    private void handleBack() {
        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0 &&
                    (key == 0 || key == 2 || key == 0x35)) {
                this.menuItems[0] = null;
                this.state = 6;
            }
        }
    }

    /**
     * Left and right wrap the cursor over the three letters, up and down wrap the letter over the
     * 38 ALPHABET symbols, and a select key stores the entry and shows the table (state 12).
     */
    private void handleNameEditor() {
        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0) {
                switch (key) {
                    case 0:
                    case 2:
                    case 0x35:
                        this.saveHighscores();
                        this.menuItems[0] = null;
                        this.state = 12;
                        break;
                    case 3:
                    case 0x34:
                        if (this.nameCursor == 0) {
                            this.nameCursor = 2;
                        } else {
                            this.nameCursor--;
                        }
                        break;
                    case 4:
                    case 0x36:
                        if (this.nameCursor == 2) {
                            this.nameCursor = 0;
                        } else {
                            this.nameCursor++;
                        }
                        break;
                    case 5:
                    case 0x32:
                        if (this.nameIndices[this.nameCursor] == 0) {
                            this.nameIndices[this.nameCursor] = 37;
                        } else {
                            this.nameIndices[this.nameCursor]--;
                        }
                        // nameLetters keeps the chosen symbol's first char so saveHighscores can
                        // join the three letters directly.
                        this.nameLetters[this.nameCursor] = ALPHABET[this.nameIndices[this.nameCursor]].charAt(0);
                        break;
                    case 6:
                    case 0x38:
                        if (this.nameIndices[this.nameCursor] == 37) {
                            this.nameIndices[this.nameCursor] = 0;
                        } else {
                            this.nameIndices[this.nameCursor]++;
                        }
                        this.nameLetters[this.nameCursor] = ALPHABET[this.nameIndices[this.nameCursor]].charAt(0);
                }
            }
        }
    }

    /**
     * Key handling for the state 9 viewer. Select and back return to nextState, which is the main
     * menu or play depending on where help was opened, and up and down set the held-scroll flags.
     */
    private void handleHelpScroll() {
        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0 || keys.keyAction == 1) {
                switch (key) {
                    case 0:
                    case 2:
                    case 0x35:
                        if (keys.keyAction == 0) {
                            this.keys.clearKeys();
                            this.menuItems[0] = null;
                            this.state = this.nextState;
                        }
                        break;
                    case 1:
                        if (keys.keyAction == 0) {
                            this.menuItems[0] = null;
                            this.state = this.nextState;
                        }
                        break;
                    case 5:
                    case 0x32:
                        this.keys.clearKeys();
                        if (keys.keyAction == 0) {
                            scrollUp = true;
                            scrollDown = false;
                        }
                        if (keys.keyAction == 1) {
                            scrollUp = false;
                            scrollDown = false;
                        }
                        break;
                    case 6:
                    case 0x38:
                        this.keys.clearKeys();
                        if (keys.keyAction == 0) {
                            scrollUp = false;
                            scrollDown = true;
                        }
                        if (keys.keyAction == 1) {
                            scrollUp = false;
                            scrollDown = false;
                        }
                }
            }
        }
    }

    /**
     * In-game menu. Text 22 saves and quits through state 19, text 23 and the back key resume
     * play, the sound entry toggles its label and soundState, and text 1 opens help with a return
     * to play.
     */
    private void handleInGameMenu() {
        while (keys.hasNext) {
            char key = keys.nextKey();
            if (keys.keyAction == 0) {
                switch (key) {

                    case 0:
                    case 2:
                    case 0x35: {
                        // The key history is checked on every select, before the chosen entry is
                        // handled.
                        this.checkCheatCode();

                        if (this.menuItems[this.submenuIndex].equals(canvas.texts[22])) {
                            this.menuItems[0] = null;
                            this.waitTicks = 0L;
                            this.state = 19;

                            this.showingNotice = false;
                            this.showingPrompt = true;
                        } else if (this.menuItems[this.submenuIndex].equals(canvas.texts[23])) {
                            this.menuItems[0] = null;
                            this.state = 0;

                            this.nextState = 15;
                            // Resetting shotTime gives the player the full wait again before the
                            // automatic shot.
                            canvas.shotTime = 0;
                        } else if (this.menuItems[this.submenuIndex].equals(canvas.texts[13])) {
                            this.soundState = "OFF";
                            this.menuItems[this.submenuIndex] = canvas.texts[14];

                        } else if (this.menuItems[this.submenuIndex].equals(canvas.texts[14])) {
                            this.soundState = "ON";
                            this.menuItems[this.submenuIndex] = canvas.texts[13];

                        } else if (this.menuItems[this.submenuIndex].equals(canvas.texts[1])) {
                            this.menuItems[0] = null;

                            this.state = 9;
                            this.nextState = 0;
                        }
                        break;
                    }
                    case 1: {

                        this.menuItems[0] = null;

                        this.state = 0;
                        break;
                    }
                    case 5:
                    case 0x32: {
                        if (this.submenuIndex == 0) {

                            this.submenuIndex = 3;
                        } else {
                            this.submenuIndex--;
                        }
                        break;
                    }
                    case 6:
                    case 0x38: {
                        if (this.submenuIndex == 3) {

                            this.submenuIndex = 0;
                        } else {
                            this.submenuIndex++;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Loads the texts for the current language, or the Spanish file when none is set, then fills
     * in the placeholder in text 24 as handleLanguageSelect does.
     */
    private void loadTexts() {
        canvas.texts = MiscUtil.splitLines(
                this.language.length() > 0
                        ? canvas.resources.loadBytes(this.language + ".LNG")
                        : canvas.resources.loadBytes("SPANISH.LNG"));

        canvas.texts[24] = MiscUtil.replace(canvas.texts[24], "$SRL$", "LQSMS6001");
    }

    private void playSound(int index) {
        if (this.soundState.equals("ON")) {
            canvas.soundPlayer.play(index);
        }
    }

    void playMusic(int index) {
        if (this.soundState.equals("ON")) {
            canvas.soundPlayer.play(index);
        }
    }

    /**
     * Public so other code can stop a sound; like playing, stopping happens only while soundState
     * is "ON".
     */
    public final void stopSound(int index) {
        if (this.soundState.equals("ON")) {
            canvas.soundPlayer.stop(index);
        }
    }

    /**
     * Per-frame driver of state 16. It starts the transition music on the first fadingOut frame,
     * counts selectedCell up to 89 during countingBonus, and applies the filledCount bonus when
     * showingComic is reached. In every step except countingBonus it then lets
     * updateLevelClearTimers run the timers.
     */
    private void updateLevelClear() {
        if (this.fadingOut) {
            if (this.fadeTicks == 0) {
                this.playMusic(canvas.transitionMusic);
            }
        } else if (this.fadedBlack) {
        } else if (this.countingBonus) {
            canvas.selectedCell++;
            if (canvas.selectedCell > 88) {
                this.countingBonus = false;
                this.showingComic = true;
                this.fadeTicks = 0;

                canvas.selectedCell--;
            }
            return;
        } else {
            // With no step flag set the sequence is idle and nothing runs.
            if (!this.showingComic) {
                return;
            }
            // The bonus is applied once, because filledCount is set to 0 right after; the rule is
            // the same as in the end sequence.
            if (canvas.filledCount > 0) {
                if (canvas.filledCount != 80) {
                    canvas.score += (canvas.filledCount * 10);
                } else {
                    canvas.score += 1000L;
                }
                canvas.filledCount = 0;
            }
        }
        this.updateLevelClearTimers();
    }

    /**
     * Loads the stored table into highscores when one exists, otherwise keeps the defaults, and
     * reports whether the score is strictly above the fifth row. For example, with a fifth score
     * of 100, a score of 100 gives false and 101 gives true. Any parse or read failure gives
     * false.
     */
    private boolean isNewHighscore() {
        String data = null;
        try {
            data = "";

            DataInputStream stream;

            if ((stream = MiscUtil.readRecordStore("RBHighscores")) != null) {
                data = stream.readUTF();

                this.parsePos = 0;

                for (int i = 0; i < 5; i++) {
                    this.highscores[i][0] = this.readField(data);

                    this.highscores[i][1] = this.readField(data);

                    this.highscores[i][2] = this.readField(data);
                }

                if (canvas.score > Long.parseLong(this.highscores[4][1])) {
                    return true;
                }
                return false;
            }
            if (canvas.score > Long.parseLong(this.highscores[4][1])) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Stores level, score, moveTimer, elapsedSeconds, bonusCount, boardTop, previous and current,
     * then all 88 cells row by row, each followed by '#'. loadGame reads the fields back in
     * exactly this order, so both must change together.
     */
    public final void saveGame() {
        try {
            String data;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            StringBuffer buffer2 = new StringBuffer("");

            buffer2.append(this.level);
            buffer2.append("#");
            buffer2.append(canvas.score);
            buffer2.append("#");
            buffer2.append(this.moveTimer);
            buffer2.append("#");
            buffer2.append(this.elapsedSeconds);
            buffer2.append("#");
            buffer2.append(this.bonusCount);
            buffer2.append("#");
            buffer2.append(GameScreen.boardTop);
            buffer2.append("#");
            buffer2.append(canvas.board.previous);
            buffer2.append("#");
            buffer2.append(canvas.board.current);
            buffer2.append("#");

            for (int row = 0; row <= 10; row++) {
                for (int col = 0; col < 8; col++) {
                    buffer2.append(canvas.board.cells[row][col]);
                    buffer2.append("#");
                }
            }

            data = buffer2.toString();
            stream.writeUTF(data);
            MiscUtil.writeRecordStore("RBGame", buffer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores "language#difficulty#" under its own record. loadLanguage reads the two fields back
     * in this order.
     */
    private void saveLanguage() {
        try {
            String data;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            StringBuffer buffer2 = new StringBuffer("");

            buffer2.append(this.language);
            buffer2.append("#");
            buffer2.append(this.difficulty);
            buffer2.append("#");

            data = buffer2.toString();
            stream.writeUTF(data);
            MiscUtil.writeRecordStore("RBIdiom", buffer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void saveHighscores() {
        // Walks up from the fifth row while the score beats it, then moves one below the last row
        // not beaten. For example, with scores 1000, 500, 300, 200, 100 a score of 350 stops at
        // row 1 and is inserted at row 2. Beating every row leaves -1, which becomes 0.
        int insertPos = 4;
        try {
            String data;
            int index;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            StringBuffer buffer2 = new StringBuffer("");

            // find the slot below the last entry beaten by the current score
            while (canvas.score > Long.parseLong(this.highscores[insertPos][1])) {
                if ((insertPos -= 1) < 0)
                    break;
            }

            // Landing on the last row simply replaces it. A score that beats no row ends at 5, so
            // neither branch changes the table and it is written back unchanged.
            if (++insertPos == 4) {
                this.highscores[insertPos][0] = "" + this.nameLetters[0] + this.nameLetters[1]
                        + this.nameLetters[2];

                this.highscores[insertPos][1] = "" + canvas.score;

                this.highscores[insertPos][2] = "" + this.level;
            } else {
                // Rows are copied downward from the bottom so each is moved before it is
                // overwritten. The old fifth row drops off, and the freed slot gets the new name,
                // score and level.
                for (index = 3; index >= insertPos; --index) {
                    this.highscores[index + 1][0] = this.highscores[index][0];
                    this.highscores[index + 1][1] = this.highscores[index][1];
                    this.highscores[index + 1][2] = this.highscores[index][2];

                    if (index != insertPos)
                        continue;
                    this.highscores[index][0] = "" + this.nameLetters[0]
                            + this.nameLetters[1] + this.nameLetters[2];

                    this.highscores[index][1] = "" + canvas.score;

                    this.highscores[index][2] = "" + this.level;
                }
            }

            for (index = 0; index < 5; ++index) {
                buffer2.append(this.highscores[index][0]);
                buffer2.append("#");
                buffer2.append(this.highscores[index][1]);
                buffer2.append("#");
                buffer2.append(this.highscores[index][2]);
                buffer2.append("#");
            }

            data = buffer2.toString();
            stream.writeUTF(data);
            MiscUtil.writeRecordStore("RBHighscores", buffer);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores a stored game in saveGame's field order and casts level, pieces and cells back to
     * bytes. With no record nothing changes; a damaged record stops at the failing field with the
     * fields read so far already applied.
     */
    private void loadGame() {
        String data = null;
        try {
            DataInputStream stream;

            if ((stream = MiscUtil.readRecordStore("RBGame")) != null) {
                data = stream.readUTF();

                this.parsePos = 0;
                this.level = (byte) Integer.parseInt(this.readField(data));
                canvas.score = Long.parseLong(this.readField(data));
                this.moveTimer = Integer.parseInt(this.readField(data));
                this.elapsedSeconds = Long.parseLong(this.readField(data));
                this.bonusCount = Integer.parseInt(this.readField(data));
                GameScreen.boardTop = Integer.parseInt(this.readField(data));
                canvas.board.previous = (byte) Integer.parseInt(this.readField(data));
                canvas.board.current = (byte) Integer.parseInt(this.readField(data));

                for (int row = 0; row <= 10; row++) {
                    for (int col = 0; col < 8; col++) {
                        canvas.board.cells[row][col] = (byte) Integer.parseInt(this.readField(data));
                    }
                }
                // Clearing active stops state 0 from running its intro, which would reload the
                // level file over the restored grid.
                canvas.board.active = false;
                if (canvas.soundPlayer.isStarted(canvas.mainMusic)) {
                    this.stopSound(canvas.mainMusic);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the stored language and difficulty, leaving both unchanged when no record exists.
     */
    private void loadLanguage() {
        String data = null;
        try {
            DataInputStream stream;

            if ((stream = MiscUtil.readRecordStore("RBIdiom")) != null) {
                data = stream.readUTF();

                this.parsePos = 0;
                this.language = this.readField(data);
                this.difficulty = this.readField(data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the first five menu slots with "name  score  level" lines from the stored table.
     * Without a table the slots stay empty strings, which are still non-null, so state 12 does not
     * retry every frame. Failures are ignored.
     */
    private void loadHighscores() {
        String data = null;

        this.menuItems[0] = "";
        this.menuItems[1] = "";
        this.menuItems[2] = "";
        this.menuItems[3] = "";
        this.menuItems[4] = "";
        try {
            DataInputStream stream;

            if ((stream = MiscUtil.readRecordStore("RBHighscores")) != null) {

                data = stream.readUTF();

                this.parsePos = 0;

                this.menuItems[0] = this.readField(data) + "  "
                        + this.readField(data) + "  " + this.readField(data);
                this.menuItems[1] = this.readField(data) + "  "
                        + this.readField(data) + "  " + this.readField(data);
                this.menuItems[2] = this.readField(data) + "  "
                        + this.readField(data) + "  " + this.readField(data);
                this.menuItems[3] = this.readField(data) + "  "
                        + this.readField(data) + "  " + this.readField(data);
                this.menuItems[4] = this.readField(data) + "  "
                        + this.readField(data) + "  " + this.readField(data);
            }
        } catch (Exception exception) {
        }
    }

    // reads the next '#'-terminated field starting at parsePos
    private String readField(String data) {
        // A null string yields "0", so numeric callers parse it as zero. For "5#1200#" with
        // parsePos 0, the first call returns "5" and leaves parsePos at 2, and the next returns
        // "1200" and leaves it at 7. Reading past the last '#' throws, which every caller catches.
        if (data == null) {
            return "0";
        }

        String field = "";

        while (data.charAt(this.parsePos) != '#') {
            field = field + data.charAt(this.parsePos);
            this.parsePos++;
        }
        this.parsePos++;

        return field;
    }
}
