/*
 * Draws every screen of a ball-shooting game on a fixed 132 by 176 pixel canvas and loads and
 * unloads the images, fonts, sprite animations and sounds those screens use. paint chooses a draw
 * method from state.state, and many of those methods read flags and indexes from the shared
 * GameState to pick which panel, comic or menu to show. The playing field is built in layers: a
 * cached background in frameBuffer, then balls, effects, HUD and aim arrow on each paint. Counters
 * held in fields (explosionFrame, flyFrame, fallOffset, comicX) step once per paint, so these
 * animations run at the repaint rate. Two asset sets are swapped by startLoading and reloadAssets,
 * guarded by state.assetsLoaded, and advanceProgress forces a synchronous repaint so the progress
 * bar moves while loading runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All full-screen clips, fills and centring below use the literal size 132 by 176 and the centre
 * point 66, 88, not the real canvas size.
 */
public final class GameScreen extends Canvas
{
    /**
     * Aim angle in degrees; drawAimArrow points toward angle - 180, and drawShootAnimation plays
     * sprite 0 at 90 or more and sprite 1 below 90.
     */
    public int angle = 90;
    /**
     * When set, drawFieldScene redraws the interface, face, drawDiego sprite and a signal into
     * frameBuffer on its next paint, then clears the flag.
     */
    public boolean needsBackground;
    /**
     * When set, drawFieldScene redraws the net rows into frameBuffer on its next paint, then
     * clears the flag.
     */
    public boolean needsOverlay;
    /**
     * drawTimer shows 8 - shotTime / 16 with integer division, so 0 shows 8, 16 shows 7 and 112
     * shows 1.
     */
    public int shotTime = 0;
    /**
     * drawGameEnd uses this to choose the closing text: 6 selects texts[29], any other value
     * texts[28].
     */
    public byte shotsPerDrop = 10;
    public Board board;
    public long score = 0L;
    private GameState state;
    private Image[] ballImages;
    private Image ceilingImage;
    private Image netImage;
    public Image frameBuffer;
    public Image logoImage;
    public Image gameLogoImage;
    private Image signalImage;
    public Image menuLogoImage;
    private Image menuBackground;
    private Image alphaImage;
    private Image alpha2Image;
    private Image textBoxImage;
    private Image bubbleImage;
    private Image[] comicImages;
    private Image tileImage;
    private Image interfaceImage;
    private Image faceImage;
    private Image ronaldinhoImage;
    private Image diegoImage;
    private Image circleImage;
    public BitmapFont menuFont;
    public BitmapFont numberFont;
    public BitmapFont smallFont;
    private byte animPhase = 0;
    /**
     * Counts paints of the explosion flash from 0 to 8; the value 0 also means explosionTime has
     * not yet been taken for this flash.
     */
    private byte explosionFrame = 0;
    /**
     * Counts paints of the score popups from 0 to 10 and is also their upward offset in pixels.
     */
    private byte flyFrame = 0;
    private String scoreText = "";
    /**
     * Index of the one cell whose tile the bonus walk paints on this paint, computed as row * 8 +
     * col.
     */
    public byte selectedCell = 0;
    /**
     * Counts tiles painted by the bonus walk; the text switches to texts[27] when it reaches 80,
     * the 10 rows of 8 cells the walk covers.
     */
    public byte filledCount = 0;
    public SoundPlayer soundPlayer;
    /**
     * These defaults are overwritten by loadSounds with the ids that soundPlayer.addPlayer
     * returns, and the fields are later passed to state.playMusic.
     */
    public int transitionMusic = 0;
    public int kickSound = 1;
    public int hitSound = 2;
    public int popSound = 3;
    public int mainMusic = 4;
    /**
     * comicX slides the comic picture right by 5 per paint from -109, and comicTextX slides its
     * text box left by 5 from 132, until both are clamped to 11.
     */
    public int comicX = -109;
    public int comicTextX = 132;
    /**
     * Static fall state shared by all instances: fallOffset is the extra y shift of falling balls,
     * and fallRising says the short upward hop before the drop is still running.
     */
    public static int fallOffset = 0;
    public static boolean fallRising = true;
    public SpriteAnimation shootAnimation;
    public SpriteAnimation explosionAnimation;
    /**
     * Start time of the kick sprite; drawShootAnimation plays it by state.now minus this value.
     */
    public long kickTime;
    /**
     * Taken on the first flash paint; drawBallFlashes plays the explosion by state.now minus this
     * value.
     */
    public long explosionTime;
    /**
     * Static top edge of the ball grid in pixels, set to 33 in the constructor; drawNet derives
     * its row count from how far it lies below 33.
     */
    public static int boardTop;
    public ResourceLoader resources;
    /**
     * Localized strings by index; this class reads entries from 8 up to 47, and an entry still
     * null when its screen draws would make toCharArray throw.
     */
    public String[] texts;

    /**
     * Builds an empty 11 by 8 board with one ball, picks two random ball values, and loads the
     * startup assets before switching to full-screen mode.
     */
    public GameScreen(GameState state)
    {
        super();
        this.state = state;
        this.board = new Board();
        // Even rows use columns 0 to 7 and odd rows columns 0 to 6, because the draw methods shift
        // odd rows half a ball (5 px) to the right.
        this.board.cells = new byte[11][8];
        // Value 1 is drawn with ballImages[0]; 0 means an empty cell.
        this.board.cells[0][0] = 1;
        this.texts = new String[50];
        // previous is the ball drawn at the shot position by drawShotBall, and current the one
        // drawn in the waiting slot at 26, 130.
        this.board.previous = this.board.pickRandomValue();
        this.board.current = this.board.pickRandomValue();
        // With boardTop at 33, drawNet computes (33 - 33) / 8 = 0 rows and draws no net.
        boardTop = 33;
        this.needsBackground = true;
        this.needsOverlay = true;
        this.resources = new ResourceLoader();
        // Runs before any paint so fonts, logos, sounds and frameBuffer already exist when the
        // first screens draw.
        this.loadMenuAssets();
        this.setFullScreenMode(true);
    }

    // Main paint method
    public final void paint(Graphics g)
    {
        // Each screen is chosen by state.state. Many states draw only the progress bar while
        // state.loading is set, because their images may be null while loading runs.
        switch(this.state.state)
        {
            // Plain playing field, with no loading check, so the game-stage images must already be
            // loaded.
            case 0:
                this.drawFieldScene(g);
                break;
            case 1:
                if(this.state.loading)
                {
                    this.drawProgress(g, (byte)this.state.loadProgress);
                    return;
                }
                this.drawGameOver(g);
                break;
            case 2:
                if(this.state.loading)
                {
                    this.drawLogoScreen(g);
                    // Progress bar drawn over the logo instead of the tiled loading screen;
                    // loadProgress 50 fills 50 * 84 / 100 = 42 of its 84 pixels.
                    g.setClip(22, 88, 89, 10);
                    g.setColor(240, 169, 17);
                    g.drawRect(22, 88, 88, 9);
                    g.setClip(22, 88, 87, 10);
                    g.setColor(247, 200, 56);
                    g.fillRect(24, 90, this.state.loadProgress * 84 / 100, 6);
                    return;
                }
                this.drawLogoScreen(g);
                break;
            case 3:
                if(this.state.loading)
                {
                    this.drawProgress(g, (byte)this.state.loadProgress);
                    return;
                }
                this.drawGameLogoScreen(g);
                break;
            case 4:
                this.drawLanguageMenu(g);
                break;
            case 5:
                this.drawSoundPrompt(g);
                break;
            case 6:
                this.drawMainMenu(g);
                break;
            case 7:
                if(this.state.loading)
                {
                    this.drawProgress(g, (byte)this.state.loadProgress);
                    return;
                }
                this.drawContinueMenu(g);
                break;
            case 9:
                this.drawHelp(g);
                break;
            case 10:
                this.drawAbout(g);
                break;
            case 11:
                this.drawNewGameDialog(g);
                break;
            case 12:
                this.drawScoreList(g);
                break;
            case 13:
                this.drawNameEntry(g);
                break;
            case 14:
                this.drawOverwriteWarning(g);
                break;
            case 15:
                if(this.state.loading)
                {
                    this.drawProgress(g, (byte)this.state.loadProgress);
                    return;
                }
                this.drawFieldScene(g);
                this.drawInGameMenu(g);
                break;
            case 16:
                this.drawLevelClear(g);
                break;
            case 17:
                if(this.state.loading)
                {
                    this.drawProgress(g, (byte)this.state.loadProgress);
                    return;
                }
                this.drawGameEnd(g);
                break;
            case 18:
                if(this.state.loading)
                {
                    this.drawProgress(g, (byte)this.state.loadProgress);
                    return;
                }
                this.drawComicRight(g, (byte)3, this.texts[38]);
                this.drawSoftKeys(g, false);
                break;
            case 19:
                if(this.state.loading)
                {
                    this.drawProgress(g, (byte)this.state.loadProgress);
                    return;
                }
                this.drawSaveLoadDialog(g);
                break;
            case 20:
                // Compares the game phase with whatever value hitSound holds at this moment; when
                // they differ nothing is drawn, so the previous picture stays.
                if(this.state.phase == this.hitSound)
                {
                    this.drawFieldScene(g);
                    return;
                }
                return;
            case 21:
                this.drawDifficultyMenu(g);
                break;
            // State 8 has no case, so it falls here with all other unlisted values and nothing is
            // drawn.
            default:
                return;
        }
    }

    // Draws the main game field scene with board, balls, HUD
    private void drawFieldScene(Graphics g)
    {
        // The interface, face and character sprite do not change during play, so they are drawn
        // once into the off-screen frameBuffer and reused until needsBackground is set again.
        if(this.needsBackground)
        {
            // The face is centred vertically on y 115: a 30 px high image is placed at 115 - 15 =
            // 100.
            this.frameBuffer.getGraphics().setClip(0, 0, 132, 176);
            this.frameBuffer.getGraphics().drawImage(this.interfaceImage, 0, 0, 20);
            this.frameBuffer.getGraphics().drawImage(this.faceImage, 106, 115 - this.faceImage.getHeight() / 2, 20);
            this.drawDiego(this.frameBuffer.getGraphics());
            this.drawSignal(this.frameBuffer.getGraphics(), 3, 113, 164);
            this.needsBackground = false;
        }
        if(this.needsOverlay)
        {
            // The net is drawn into the same buffer on top of the background, so when boardTop
            // moves down only needsOverlay has to be set.
            this.drawNet(this.frameBuffer.getGraphics());
            this.needsOverlay = false;
        }
        // Copying the cached buffer first lets the board, effects and HUD be drawn over it on
        // every paint.
        g.drawImage(this.frameBuffer, 0, 0, 20);
        // Balls are drawn from x 26, the left edge of the 80 px wide grid area.
        this.drawBoardBalls(g, 26);
        this.drawBlink(g);
        if(this.board.exploded)
        {
            // The first flash frame records the start time. The explosion animation is then played
            // by elapsed time since that frame, while explosionFrame limits the effect to 8 paints.
            if(this.explosionFrame == 0)
            {
                this.explosionTime = System.currentTimeMillis();
            }
            if(this.explosionFrame < 8)
            {
                // On paints 1 to 8 the flash is drawn; the 9th paint resets the counter and clears
                // board.exploded instead of drawing.
                this.explosionFrame = (byte)(this.explosionFrame + 1);
                this.drawBallFlashes(g);
            }
            else
            {
                this.explosionFrame = 0;
                this.board.exploded = false;
            }
        }
        if(this.board.scored)
        {
            // Popups show for 10 paints, rising one pixel each paint; the 11th paint resets
            // flyFrame and clears board.scored.
            if(this.flyFrame < 10)
            {
                this.flyFrame = (byte)(this.flyFrame + 1);
                this.drawScorePopups(g);
            }
            else
            {
                this.flyFrame = 0;
                this.board.scored = false;
            }
        }
        // These are drawn after the board so the score, level, arrow, timer, shot ball and kick
        // sprite sit on top of the balls.
        this.drawHud(g);
        this.drawScore(g);
        this.drawAimArrow(g);
        this.drawTimer(g);
        this.drawShotBall(g);
        this.drawShootAnimation(g);
        // While balls fall, the level intro is not drawn in the same frame.
        if(this.board.falling)
        {
            this.drawFallingBalls(g);
            return;
        }
        if(this.board.active)
        {
            // The intro covers the field with alpha tiles and shows the level and bonus while
            // board.active is set.
            this.drawLevelIntro(g);
        }
    }

    // Draws the level-clear sequence over the grid
    private void drawLevelClear(Graphics g)
    {
        // Starts at -1 so the first row walked is row 0 and the indexes run from 0 to 79.
        int row = -1;
        if(this.board.falling)
        {
            // While balls fall, or while fading out, the field keeps animating under an alpha tile
            // overlay.
            this.drawFieldScene(g);
            this.drawTiles(g);
            return;
        }
        if(this.state.fadingOut)
        {
            this.drawFieldScene(g);
            this.drawTiles(g);
            return;
        }
        if(this.state.fadedBlack)
        {
            // Once the screen has faded, only the panel is drawn over whatever the screen already
            // holds.
            this.drawFinalPanel(g);
            return;
        }
        if(this.state.countingBonus)
        {
            // Walks rows bottom-up from y 115 while y - 8 stays at or below boardTop; with
            // boardTop 33 that is y 115, 107, down to 43, ten rows.
            for(int y = 115; y - 8 >= boardTop; y -= 8)
            {
                row++;
                for(int col = 0; col < 8; col++)
                {
                    // At most one cell matches selectedCell per row, so the inner break leaves the
                    // row and the tile fills the 10 px square ending at y.
                    if(row * 8 + col == this.selectedCell)
                    {
                        g.setClip(26 + col * 10, y - 10, 10, 10);
                        g.drawImage(this.tileImage, 26 + col * 10, y - 10, 20);
                        // filledCount grows by one for each paint that finds selectedCell, so the
                        // count follows the paints rather than a separate total.
                        this.filledCount++;
                        break;
                    }
                }
            }
            this.drawFinalPanel(g);
            if(this.filledCount != 80)
            {
                // For example, with 12 tiles painted this reads texts[26] followed by " 10 x 12".
                String countText = new StringBuffer().append(this.texts[26]).append(" ").append(10).append(" x ").append(this.filledCount).toString();
                this.menuFont.drawString(g, countText.toCharArray(), 44, 58 + 4 * this.menuFont.lineHeight, 20);
                return;
            }
            String doneText = this.texts[27];
            // The final text sits one line lower than the running count and adds the font's line
            // gap.
            this.menuFont.drawString(g, doneText.toCharArray(), 44, 58 + 5 * this.menuFont.lineHeight + this.menuFont.lineGap, 20);
            return;
        }
        if(this.state.showingComic)
        {
            // Shows comic 3 with texts[37] and only the left soft key.
            this.drawComicRight(g, (byte)3, this.texts[37]);
            this.drawSoftKeys(g, false);
        }
    }

    // Draws background tiles
    private void drawTiles(Graphics g)
    {
        // Tiles alphaImage over the whole screen, stepping by its own width and height; the last
        // column and row may reach past the edge and are clipped.
        g.setClip(0, 0, 132, 176);

        int y;
        for(int x = 0; x <= 132; x += this.alphaImage.getWidth())
        {
            for(y = 0; y <= 176; y += this.alphaImage.getHeight())
            {
                g.drawImage(this.alphaImage, x, y, 20);
            }
        }
    }

    // Draws the end sequence after the last level
    private void drawGameEnd(Graphics g)
    {
        String text = null;
        int row = 0;
        // While fading in, the field keeps animating under everything else this method could draw.
        if(this.state.fadeInEnd)
        {
            this.drawFieldScene(g);
            return;
        }
        // Rows are numbered 1 to 10 here, so the indexes are 8 to 87 and selectedCell must be set
        // in that range.
        if(this.state.countingScore)
        {
            // Same bottom-up walk as drawLevelClear, but row starts at 0 here, so the first walked
            // row is numbered 1.
            for(int y = 115; y - 8 >= boardTop; y -= 8)
            {
                row++;
                for(int col = 0; col < 8; col++)
                {
                    if(row * 8 + col == this.selectedCell)
                    {
                        g.setClip(26 + col * 10, y - 10, 10, 10);
                        g.drawImage(this.tileImage, 26 + col * 10, y - 10, 20);
                        this.filledCount++;
                        break;
                    }
                }
            }
            this.drawFinalPanel(g);
            if(this.filledCount != 80)
            {
                text = new StringBuffer().append(this.texts[26]).append(" ").append(10).append(" x ").append(this.filledCount).toString();
            }
            else
            {
                text = this.texts[27];
            }
            // Unlike drawLevelClear, both texts are drawn on the same line, three lines below y
            // 58.
            this.menuFont.drawString(g, text.toCharArray(), 44, 58 + 3 * this.menuFont.lineHeight, 20);
            return;
        }
        if(this.state.showingNotice)
        {
            // The end sequence steps through comic 4 with texts[39], then comic 3 with texts[40],
            // each offering both soft keys.
            this.drawComicRight(g, (byte)4, this.texts[39]);
            this.drawSoftKeys(g, true);
            return;
        }
        if(this.state.showingPrompt)
        {
            this.drawComicRight(g, (byte)3, this.texts[40]);
            this.drawSoftKeys(g, true);
            return;
        }
        if(this.state.exitPending)
        {
            // The menu background replaces the field before the closing text is laid out as a
            // page.
            this.fillTiles(g, 0, 0, 132, 176);
            String endText;
            // Six shots per drop, the hard difficulty, selects texts[29] as the closing text; ten
            // uses texts[28].
            if(this.shotsPerDrop == 6)
            {
                endText = this.texts[29];
            }
            else
            {
                endText = this.texts[28];
            }
            // The text is laid out inside the box from 10, 20, 112 wide and 136 high, top-left
            // anchored, from start 0 with a limit of 10.
            this.menuFont.drawPage(g, endText.toCharArray(), 10, 20, 112, 136, 20, 0, 10);
            // Clears the RBGame record store through MiscUtil on every paint of this branch, the
            // same store drawGameOver clears.
            MiscUtil.clearRecordStore("RBGame");
            this.drawSoftKeys(g, false);
        }
    }

    // Draws the new-game dialog
    private void drawNewGameDialog(Graphics g)
    {
        // Steps through comics 0, 1 and 2 with texts 34, 35 and 36; only the last shows just the
        // left soft key.
        if(this.state.showingNotice)
        {
            this.drawComicLeft(g, (byte)0, this.texts[34]);
            this.drawSoftKeys(g, true);
            return;
        }
        if(this.state.showingPrompt)
        {
            this.drawComicLeft(g, (byte)1, this.texts[35]);
            this.drawSoftKeys(g, true);
            return;
        }
        if(this.state.awaitingInput)
        {
            this.drawComicRight(g, (byte)2, this.texts[36]);
            this.drawSoftKeys(g, false);
            return;
        }
        if(this.state.exitPending)
        {
            // The credits page waits until loading finishes, because the menu background it tiles
            // must be present.
            if(this.state.loading)
            {
                this.drawProgress(g, (byte)this.state.loadProgress);
                return;
            }
            this.fillTiles(g, 0, 0, 132, 176);
            String creditsText = this.texts[30];
            // texts[30] is laid out in the box from 5, 3, 122 wide and 156 high.
            this.menuFont.drawPage(g, creditsText.toCharArray(), 5, 3, 122, 156, 20, 0, 10);
        }
    }

    // Draws softkey labels
    private void drawSoftKeys(Graphics g, boolean showRight)
    {
        // Left label is texts[43] at x 10, always drawn; the baseline row at y 157 is shared by
        // all screens.
        String label = this.texts[43];
        this.menuFont.drawString(g, label.toCharArray(), 10, 157, 20);
        if(showRight)
        {
            label = this.texts[44];
            // Right-aligned with a 10 px margin: a 30 px wide label starts at 132 - 30 - 10 = 92.
            this.menuFont.drawString(g, label.toCharArray(), 132 - this.menuFont.stringWidth(label.toCharArray()) - 10, 157, 20);
        }
    }

    // Draws the load / save dialog
    private void drawSaveLoadDialog(Graphics g)
    {
        if(this.state.showingNotice)
        {
            // The loading check sits inside the notice branch only, so the prompt branch never
            // shows progress.
            if(this.state.loading)
            {
                this.drawProgress(g, (byte)this.state.loadProgress);
                return;
            }
            // Both notice and prompt use comic 5, the picture loaded from comicCargarGuardar.png,
            // with only the left soft key.
            this.drawComicLeft(g, (byte)5, this.texts[41]);
            this.drawSoftKeys(g, false);
            return;
        }
        if(this.state.showingPrompt)
        {
            this.drawComicLeft(g, (byte)5, this.texts[42]);
            this.drawSoftKeys(g, false);
        }
    }

    // Draws the game logo splash screen
    private void drawGameLogoScreen(Graphics g)
    {
        g.setClip(0, 0, 132, 176);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 132, 176);
        // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the screen centre 66, 88.
        g.drawImage(this.gameLogoImage, 66, 88, 3);
    }

    // Draws the logo splash screen
    private void drawLogoScreen(Graphics g)
    {
        g.setClip(0, 0, 132, 176);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 132, 176);
        g.drawImage(this.logoImage, 66, 88, 3);
    }

    // Draws the main menu
    private void drawMainMenu(Graphics g)
    {
        g.setClip(0, 0, 132, 176);
        this.fillTiles(g, 0, 0, 132, 176);
        g.setColor(255, 255, 255);
        g.drawRect(5, 5, 122, 166);
        g.drawRect(6, 6, 120, 164);
        this.drawLogo(g);
        // menuItems[0] being null means the list is not filled yet; then only the frame, logo and
        // the left soft key signal are drawn.
        if(this.state.menuItems[0] != null)
        {
            // Signals 0 and 1 sit left and right of the single visible item, and anchor 17 (TOP |
            // HCENTER) centres the item text at x 66.
            this.drawSignal(g, 0, 9, 117);
            this.drawSignal(g, 1, 114, 117);
            this.menuFont.drawString(g, this.state.menuItems[this.state.menuIndex].toCharArray(), 66, 117, 17);
        }
        this.drawSignal(g, 3, 10, 157);
    }

    // Draws the continue / new game menu
    private void drawContinueMenu(Graphics g)
    {
        g.setClip(0, 0, 132, 176);
        this.fillTiles(g, 0, 0, 132, 176);
        g.setColor(255, 255, 255);
        g.drawRect(5, 5, 122, 166);
        g.drawRect(6, 6, 120, 164);
        this.drawLogo(g);
        if(this.state.menuItems[0] != null)
        {
            this.drawSignal(g, 0, 9, 117);
            this.drawSignal(g, 1, 114, 117);
            // Same layout as the main menu, but the visible item follows optionIndex and a second
            // signal appears at the right soft key.
            this.menuFont.drawString(g, this.state.menuItems[this.state.optionIndex].toCharArray(), 66, 117, 17);
        }
        this.drawSignal(g, 3, 10, 157);
        this.drawSignal(g, 4, 113, 157);
    }

    // Draws the language list (up to 4 items)
    private void drawLanguageMenu(Graphics g)
    {
        int y = 30;
        g.setClip(0, 0, 132, 176);
        this.fillTiles(g, 0, 0, 132, 176);
        g.setColor(255, 255, 255);
        g.drawRect(5, 5, 122, 166);
        g.drawRect(6, 6, 120, 164);
        // Null items are skipped without advancing y, so present entries are always 35 px apart
        // starting at y 30.
        for(int index = 0; index < 4; index++)
        {
            if(this.state.menuItems[index] != null)
            {
                // The selected entry gets signal 1 at x 18 as a marker; both branches draw the
                // same padded text.
                if(this.state.languageIndex == index)
                {
                    String itemText = new StringBuffer().append("  ").append(this.state.menuItems[index]).append("  ").toString();
                    this.drawSignal(g, 1, 18, y);
                    this.menuFont.drawString(g, itemText.toCharArray(), 66, y, 17);
                }
                else
                {
                    String itemText = new StringBuffer().append("  ").append(this.state.menuItems[index]).append("  ").toString();
                    this.menuFont.drawString(g, itemText.toCharArray(), 66, y, 17);
                }
                y += 35;
            }
        }
        this.drawSignal(g, 3, 10, 157);
        this.drawSignal(g, 2, 113, 157);
    }

    // Draws the sound prompt
    private void drawSoundPrompt(Graphics g)
    {
        g.setClip(0, 0, 132, 176);
        this.fillTiles(g, 0, 0, 132, 176);
        g.setColor(255, 255, 255);
        g.drawRect(5, 5, 122, 166);
        g.drawRect(6, 6, 120, 164);

        // Only menuItems[0] is shown, centred on the screen.
        for(int index = 0; index < 1; index++)
        {
            if(this.state.menuItems[index] != null)
            {
                String itemText = new StringBuffer().append("  ").append(this.state.menuItems[index]).append("  ").toString();
                this.menuFont.drawString(g, itemText.toCharArray(), 66, 88, 17);
            }
        }
        // texts[46] and texts[47] label the left and right soft keys at fixed x 10 and x 113.
        String label = this.texts[46];
        this.menuFont.drawString(g, label.toCharArray(), 10, 157, 20);
        label = this.texts[47];
        this.menuFont.drawString(g, label.toCharArray(), 113, 157, 20);
    }

    // Draws two-option menu (difficulty selection)
    private void drawDifficultyMenu(Graphics g)
    {
        g.setClip(0, 0, 132, 176);
        this.fillTiles(g, 0, 0, 132, 176);
        g.setColor(255, 255, 255);
        g.drawRect(5, 5, 122, 166);
        g.drawRect(6, 6, 120, 164);

        int y = 29;
        String header = this.texts[33];
        // The header text is laid out from 18, 29 in a 96 by 146 box with a limit of 2.
        this.menuFont.drawPage(g, header.toCharArray(), 18, y, 96, 146, 20, 0, 2);

        // Items start three header lines lower; with a 10 px line height y becomes 29 + 3 * 20 =
        // 89.
        y = y + 3 * (this.menuFont.lineHeight + 10);

        for(int index = 0; index < 2; index++)
        {
            if(this.state.menuItems[index] != null)
            {
                String itemText;
                if(this.state.difficultyIndex == index)
                {
                    itemText = new StringBuffer().append("  ").append(this.state.menuItems[index]).append("  ").toString();
                    this.drawSignal(g, 1, 18, y);
                    this.menuFont.drawString(g, itemText.toCharArray(), 28, y, 20);
                }
                else
                {
                    itemText = new StringBuffer().append("  ").append(this.state.menuItems[index]).append("  ").toString();
                    this.menuFont.drawString(g, itemText.toCharArray(), 28, y, 20);
                    // Unless difficulty equals "DIFICULT", an unselected item is covered with
                    // alpha2Image tiles across its text width plus 30 px.
                    if(!this.state.difficulty.equals("DIFICULT"))
                    {
                        g.setClip(28, y, this.menuFont.stringWidth(itemText.toCharArray()) + 30, this.menuFont.lineHeight);
                        for(int x = 28; x <= this.menuFont.stringWidth(itemText.toCharArray()) + this.alpha2Image.getWidth(); x += this.alpha2Image.getWidth())
                        {
                            g.drawImage(this.alpha2Image, x, y, 20);
                        }
                    }
                }
                // Each present item advances y by one line height plus 10, and null items leave no
                // gap.
                y = y + (this.menuFont.lineHeight + 10);
            }
        }
        this.drawSignal(g, 3, 10, 157);
        this.drawSignal(g, 2, 113, 157);
    }

    // Draws the score list screen
    private void drawScoreList(Graphics g)
    {
        // The title row is centred at y 5 plus one line height, leaving the frame's top edge
        // clear.
        int y = 5 + this.menuFont.lineHeight;
        g.setClip(0, 0, 132, 176);
        this.fillTiles(g, 0, 0, 132, 176);
        g.setColor(255, 255, 255);
        g.drawRect(5, 5, 122, 166);
        g.drawRect(6, 6, 120, 164);
        String title = new StringBuffer().append("  ").append(this.texts[8]).append("  ").toString();
        this.menuFont.drawString(g, title.toCharArray(), 66, y, 17);

        // Shows at most 5 entries and stops at the first null one, each 15 px below the last.
        for(int index = 0; index < 5 && this.state.menuItems[index] != null; index++)
        {
            y += 15;
            String itemText = new StringBuffer().append("  ").append(this.state.menuItems[index]).append("  ").toString();
            this.menuFont.drawString(g, itemText.toCharArray(), 66, y, 17);
        }
        this.drawSignal(g, 3, 10, 157);
    }

    // Draws the name entry under the final score
    private void drawNameEntry(Graphics g)
    {
        this.fillTiles(g, 0, 0, 132, 176);
        g.setColor(255, 255, 255);
        g.drawRect(5, 5, 122, 166);
        g.drawRect(6, 6, 120, 164);
        // The score is centred at y 68, with the three name letters 20 px apart below it at x 46,
        // 66 and 86.
        String text = new StringBuffer().append(" ").append(this.score).append(" ").toString();
        this.menuFont.drawString(g, text.toCharArray(), 66, 68, 17);
        text = new StringBuffer().append("").append(this.state.nameLetters[0]).toString();
        this.menuFont.drawString(g, text.toCharArray(), 46, 88, 17);
        text = new StringBuffer().append("").append(this.state.nameLetters[1]).toString();
        this.menuFont.drawString(g, text.toCharArray(), 66, 88, 17);
        text = new StringBuffer().append("").append(this.state.nameLetters[2]).toString();
        this.menuFont.drawString(g, text.toCharArray(), 86, 88, 17);
        // The "--" marker sits under the letter at the cursor: nameCursor 0 gives x 46, 1 gives 66
        // and 2 gives 86.
        this.menuFont.drawString(g, "--".toCharArray(), 66 + (this.state.nameCursor - 1) * 20, 98, 17);
        this.drawSignal(g, 3, 10, 157);
    }

    // Draws the help viewer with its scroll bar
    private void drawHelp(Graphics g)
    {
        g.setClip(10, 8, 113, 113);
        this.fillTiles(g, 10, 8, 113, 113);
        g.setColor(255, 255, 255);
        g.drawRect(10, 8, 112, 112);
        g.drawRect(11, 9, 110, 110);
        // Vertical scroll track from y 32 to 97, with arrow signals 6 and 5 above and below it.
        g.drawLine(112, 32, 112, 97);

        // When helpScroll is at helpLength - 6 the knob is pinned to the bottom of the track at y
        // 92. Otherwise it sits scrollStep * helpScroll / 10 px below the track top at 32.
        if(this.state.helpScroll == this.state.helpLength - 6)
        {
            g.drawRect(107, 92, 10, 5);
        }
        else
        {
            if(32 + this.state.scrollStep * this.state.helpScroll / 10 < 32)
            {
                g.drawRect(107, 32, 10, 5);
            }
            else
            {
                g.drawRect(107, 32 + this.state.scrollStep * this.state.helpScroll / 10, 10, 5);
            }
            g.drawRect(107, 32 + this.state.scrollStep * this.state.helpScroll / 10, 10, 5);
        }

        this.drawSignal(g, 6, 108, 26);
        this.drawSignal(g, 5, 108, 98);
        // texts[19] is shown from line helpScroll, six lines at a time, the same 6 the knob test
        // subtracts from helpLength.
        String text = this.texts[19];
        this.menuFont.drawPage(g, text.toCharArray(), 20, 15, 85, 85, 20, this.state.helpScroll, 6);
        this.drawSignal(g, 3, 14, 109);
        this.drawSignal(g, 4, 111, 109);
    }

    // Draws the warning that a new game overwrites the stored one
    private void drawOverwriteWarning(Graphics g)
    {
        g.setClip(0, 0, 132, 176);
        this.fillTiles(g, 0, 0, 132, 176);
        g.setColor(255, 255, 255);
        g.drawRect(5, 5, 122, 166);
        g.drawRect(6, 6, 120, 164);
        String text = this.texts[21];
        this.menuFont.drawPage(g, text.toCharArray(), 15, 35, 102, 146, 20, 0, 6);
        this.drawSignal(g, 3, 10, 157);
        this.drawSignal(g, 2, 113, 157);
    }

    // Draws the in-game menu overlay
    private void drawInGameMenu(Graphics g)
    {
        // The alpha tiles dim the field that paint drew just before, then the menu box is tiled
        // over its centre.
        this.drawTiles(g);
        this.fillTiles(g, 10, 8, 113, 113);
        g.setColor(255, 255, 255);
        g.drawRect(10, 8, 112, 112);
        g.drawRect(11, 9, 110, 110);
        int y = 23;
        // Up to 4 entries from y 23, 20 px apart, stopping at the first null; the one at
        // submenuIndex gets signal 1 at x 15.
        for(int index = 0; index < 4 && this.state.menuItems[index] != null; index++)
        {
            if(this.state.submenuIndex == index)
            {
                String itemText = new StringBuffer().append("  ").append(this.state.menuItems[index]).append("  ").toString();
                this.drawSignal(g, 1, 15, y);
                this.menuFont.drawString(g, itemText.toCharArray(), 30, y, 20);
            }
            else
            {
                String itemText = new StringBuffer().append("  ").append(this.state.menuItems[index]).append("  ").toString();
                this.menuFont.drawString(g, itemText.toCharArray(), 30, y, 20);
            }
            y += 20;
        }
        this.drawSignal(g, 3, 14, 109);
        this.drawSignal(g, 2, 111, 109);
    }

    // Draws the about viewer with its scroll bar
    private void drawAbout(Graphics g)
    {
        g.setClip(10, 8, 113, 113);
        this.fillTiles(g, 10, 8, 113, 113);
        g.setColor(255, 255, 255);
        g.drawRect(10, 8, 112, 112);
        g.drawRect(11, 9, 110, 110);
        g.drawLine(112, 32, 112, 97);

        // Same scroll layout as drawHelp, using aboutScroll, aboutLength and texts[24].
        if(this.state.aboutScroll == this.state.aboutLength - 6)
        {
            g.drawRect(107, 92, 10, 5);
        }
        else
        {
            g.drawRect(107, 32 + this.state.scrollStep * this.state.aboutScroll / 10, 10, 5);
        }

        this.drawSignal(g, 6, 108, 26);
        this.drawSignal(g, 5, 108, 98);
        String text = this.texts[24];
        this.menuFont.drawPage(g, text.toCharArray(), 20, 15, 85, 85, 20, this.state.aboutScroll, 6);
        this.drawSignal(g, 3, 14, 109);
        this.drawSignal(g, 4, 111, 109);
    }

    // Fills the given area with repeating menu background tiles
    private void fillTiles(Graphics g, int left, int top, int width, int height)
    {
        // Clips to the area, then tiles menuBackground every 80 px from its top-left corner,
        // letting the clip cut off the overhang.
        g.setClip(left, top, width, height);
        for(int y = top; y <= height + 80; y += 80)
        {
            for(int x = left; x <= width + 80; x += 80)
            {
                g.drawImage(this.menuBackground, x, y, 20);
            }
        }
    }

    // Draws all board balls using grid coordinates
    private void drawBoardBalls(Graphics g, int left)
    {
        // Rows are 8 px apart, so the 11 rows span 88 px from boardTop; the 82 px clip keeps the
        // bottom row partly visible at most.
        int y = boardTop;
        g.setClip(left, boardTop, 80, 82);

        for(int row = 0; row <= 10; row++)
        {
            // row / 2 * 2 == row is true for even rows, which hold 8 balls; odd rows hold 7 and
            // are shifted 5 px right.
            if(row / 2 * 2 == row)
            {
                for(int col = 0; col < 8; col++)
                {
                    if(this.board.cells[row][col] != 0)
                    {
                        // For example, row 2, column 3 is drawn at x 26 + 30 = 56 and y 33 + 16 =
                        // 49 when boardTop is 33.
                        this.drawBall(col * 10 + left, y, this.board.cells[row][col], g);
                    }
                }
            }
            else
            {
                for(int col = 0; col < 7; col++)
                {
                    if(this.board.cells[row][col] != 0)
                    {
                        this.drawBall(col * 10 + left + 5, y, this.board.cells[row][col], g);
                    }
                }
            }
            y += 8;
        }

        g.setClip(22, 130, 18, 30);
        // The waiting ball is drawn in its own slot under the grid, outside the grid clip.
        this.drawBall(26, 130, this.board.current, g);
    }

    // Draws ball flash/pop animations
    private void drawBallFlashes(Graphics g)
    {
        // Same grid walk as drawBoardBalls, but only cells marked in board.visited get an
        // explosion sprite.
        int y = boardTop;
        g.setClip(26, boardTop, 80, 82);

        for(int row = 0; row <= 10; row++)
        {
            if(row / 2 * 2 == row)
            {
                for(int col = 0; col < 8; col++)
                {
                    if(this.board.visited[row][col])
                    {
                        // The sprite is placed 5 px right and down from the ball's corner, the
                        // centre of a 10 px ball; odd rows add the usual 5 px shift.
                        this.explosionAnimation.draw(g, 0, this.state.now - this.explosionTime, col * 10 + 26 + 5, y + 5, false);
                    }
                }
            }
            else
            {
                for(int col = 0; col < 7; col++)
                {
                    if(this.board.visited[row][col])
                    {
                        this.explosionAnimation.draw(g, 0, this.state.now - this.explosionTime, col * 10 + 26 + 10, y + 5, false);
                    }
                }
            }
            y += 8;
        }
    }

    // Draws rising score popups over popped balls
    private void drawScorePopups(Graphics g)
    {
        int y = boardTop;
        int count = 0;
        g.setClip(26, boardTop, 80, 82);

        // Popups are numbered in grid order, so the third popped ball in row order shows 30.
        if(this.animPhase < 3)
        {
            for(int row = 0; row <= 10; row++)
            {
                if(row / 2 * 2 == row)
                {
                    for(int col = 0; col < 8; col++)
                    {
                        if(this.board.visited[row][col])
                        {
                            count++;
                            this.drawScorePopup(col * 10 + 26, y, count, g);
                        }
                    }
                }
                else
                {
                    for(int col = 0; col < 7; col++)
                    {
                        if(this.board.visited[row][col])
                        {
                            count++;
                            this.drawScorePopup(col * 10 + 26 + 5, y, count, g);
                        }
                    }
                }
                y += 8;
            }
        }
    }

    // Draws the net/ceiling grid
    private void drawNet(Graphics g)
    {
        int x = 26;
        int y = boardTop - 10;
        // One net row per 8 px that boardTop lies below 33: boardTop 49 gives 2 rows.
        int rows = (boardTop - 33) / 8;
        g.setClip(26, 33, 80, boardTop);

        for(int row = 0; row < rows; row++)
        {
            // Rows are drawn upward 10 px apart from boardTop - 10; row 0 is the ceiling strip,
            // every later row is 8 net tiles 10 px wide.
            if(row == 0)
            {
                g.drawImage(this.ceilingImage, 26, y, 20);
            }
            else
            {
                for(int col = 0; col < 8; col++)
                {
                    g.drawImage(this.netImage, x, y, 20);
                    x += 10;
                }
            }
            x = 26;
            y -= 10;
        }
    }

    // Draws the game over screen with all balls darkened
    private void drawGameOver(Graphics g)
    {
        // Value 9 is drawn with ballImages[8], so the game-over board shows every occupied cell
        // and both loose balls in that one image.
        this.board.previous = 9;
        this.board.current = 9;

        for(int row = 0; row <= 10; row++)
        {
            for(int col = 0; col < 8; col++)
            {
                if(this.board.cells[row][col] != 0)
                {
                    this.board.cells[row][col] = 9;
                }
            }
        }

        this.drawFieldScene(g);
        this.drawGameOverText(g);
        // The record store is cleared on every paint of the game-over screen.
        MiscUtil.clearRecordStore("RBGame");
    }

    // Draws the unsupported balls falling off the grid
    private void drawFallingBalls(Graphics g)
    {
        int x = 0;
        int y = 0;
        g.setClip(26, boardTop, 80, 82);

        int row;
        int col;
        for(row = 0; row <= 10; row++)
        {
            for(col = 0; col < 8; col++)
            {
                // fallingBalls holds the balls that leave the grid; x adds 5 px on odd rows and 5
                // more to centre on the cell.
                if(fallRising)
                {
                    if(this.board.fallingBalls[row][col] == 0)
                    {
                        continue;
                    }
                    x = 31 + col * 10 + (row % 2 == 0 ? 0 : 5);
                    if(row == 1)
                    {
                        // Row 1 sits at boardTop + 5 and row r from 2 up at boardTop + 14 + (r -
                        // 2) * 8, both shifted by fallOffset.
                        y = boardTop + 5 + fallOffset;
                    }
                    else
                    {
                        y = boardTop + 10 + (row - 2) * 8 + 4 + fallOffset;
                    }
                    this.drawBall(x, y, this.board.fallingBalls[row][col], g);
                    continue;
                }
                if(this.board.fallingBalls[row][col] == 0)
                {
                    continue;
                }
                x = 31 + col * 10 + (row % 2 == 0 ? 0 : 5);
                if(row == 1)
                {
                    y = boardTop + 5 + fallOffset;
                }
                else
                {
                    y = boardTop + 10 + (row - 2) * 8 + 4 + fallOffset;
                }
                this.drawBall(x, y, this.board.fallingBalls[row][col], g);
            }
        }

        // The hop moves up 4 px per paint, 0 to -4 to -8, then the fall moves down 7 px per paint.
        if(fallRising)
        {
            fallOffset -= 4;
        }
        else
        {
            fallOffset += 7;
        }

        // Reaching -8 ends the hop after two paints; from -8 the fall needs 27 paints of 7 px to
        // reach 181.
        if(fallOffset <= -8)
        {
            fallRising = false;
        }

        // Once the balls have fallen past the 176 px screen height, the fall ends and both
        // statics are reset for the next time.
        if(fallOffset >= 176)
        {
            this.board.falling = false;
            fallOffset = 0;
            fallRising = true;
        }
    }

    // Draws the score text at top
    private void drawScore(Graphics g)
    {
        // Score is drawn top-left at 26, 6 in the menu font.
        String text = new StringBuffer().append("").append(this.score).toString();
        this.menuFont.drawString(g, text.toCharArray(), 26, 6, 20);
    }

    // Draws the HUD (level)
    private void drawHud(Graphics g)
    {
        String text = new StringBuffer().append(this.texts[17]).append(this.state.level).toString();
        this.menuFont.drawString(g, text.toCharArray(), 81, 6, 20);
        // Resets the clip to the full screen after drawing, since later draw calls in
        // drawFieldScene set their own clips.
        g.setClip(0, 0, 132, 176);
    }

    // Redraws the game interface and the player face image
    private void drawInterface(Graphics g)
    {
        g.setClip(0, 0, 132, 176);
        g.drawImage(this.interfaceImage, 0, 0, 20);
        // Clips to the face only, so just that rectangle of the screen is redrawn over the
        // interface.
        g.setClip(106, 115 - this.faceImage.getHeight() / 2, this.faceImage.getWidth(), this.faceImage.getHeight());
        g.drawImage(this.faceImage, 106, 115 - this.faceImage.getHeight() / 2, 20);
    }

    // Key pressed handler
    public final void keyPressed(int keyCode)
    {
        // Keys are only recorded here. The game loop reads state.keys.
        this.state.keys.press(keyCode);
    }

    // Key released handler
    public final void keyReleased(int keyCode)
    {
        // Releases are recorded the same way as presses, for the game loop to read.
        this.state.keys.release(keyCode);
    }

    // Draws the current ball at the shot position
    private void drawShotBall(Graphics g)
    {
        g.setClip(53, 117, 20, 20);
        // Draws the ball value in board.previous at the board's moving ball position.
        this.drawBall(this.board.ballX, this.board.ballY, this.board.previous, g);
    }

    // Draws the ball launch animation
    private void drawShootAnimation(Graphics g)
    {
        // Both sprites play from the same kickTime; only the sprite index changes with the aim
        // side.
        if(this.angle >= 90)
        {
            this.shootAnimation.draw(g, 0, this.state.now - this.kickTime, 66, 133, false);
            return;
        }
        this.shootAnimation.draw(g, 1, this.state.now - this.kickTime, 66, 133, false);
    }

    // Draws the countdown timer circle
    private void drawTimer(Graphics g)
    {
        // showCountdown is cleared after one draw, so the circle is redrawn only on paints where
        // it was set again.
        if(this.board.showCountdown)
        {
            String text = new StringBuffer().append("").append(8 - this.shotTime / 16).toString();
            g.setClip(108, 73, this.circleImage.getWidth(), this.circleImage.getHeight());
            g.drawImage(this.circleImage, 108, 73, 20);
            // The number is placed from the circle's centre, one pixel left and 7 px up, top-left
            // anchored.
            this.numberFont.drawString(g, text.toCharArray(), 107 + this.circleImage.getWidth() / 2, 66 + this.circleImage.getHeight() / 2, 20);
            this.board.showCountdown = false;
            g.setClip(0, 0, 132, 176);
        }
    }

    // Draws the game over text
    private void drawGameOverText(Graphics g)
    {
        this.menuFont.drawString(g, this.texts[20].toCharArray(), 66, 88, 17);
    }

    // Draws a single ball at pixel coordinates
    private void drawBall(int x, int y, int color, Graphics g)
    {
        // Ball values run 1 to 9 and map to ballImages[0] to ballImages[8]; callers skip 0 before
        // calling.
        g.setClip(x, y, 10, 10);
        g.drawImage(this.ballImages[color - 1], x, y, 20);
    }

    // Draws the score popup after ball deletion
    private void drawScorePopup(int x, int y, int count, Graphics g)
    {
        // count * 10 is the popup value, and y - flyFrame lifts the text one pixel per paint.
        this.scoreText = new StringBuffer().append("").append(count * 10).toString();
        this.menuFont.drawString(g, this.scoreText.toCharArray(), x, y - this.flyFrame, 20);
    }

    // Draws the aiming arrow at the current angle
    private void drawAimArrow(Graphics g)
    {
        int direction = this.angle - 180;
        // The two base points sit 5 units to each side of the aim line, at direction plus and
        // minus 90, around the pivot 66, 130.
        int leftX = 66 + 5 * MiscUtil.cos(direction + 90) / 10000;
        int leftY = 130 + 5 * MiscUtil.sin(direction + 90) / 10000;
        int rightX = 66 + 5 * MiscUtil.cos(direction - 90) / 10000;
        int rightY = 130 + 5 * MiscUtil.sin(direction - 90) / 10000;
        g.setClip(26, boardTop, 80, 176);
        g.setColor(255, 255, 255);

        // Draws lines from each base point to 18 points along the aim line, filling a narrow wedge
        // that ends 17 units out.
        for(int step = 0; step < 18; step++)
        {
            g.drawLine(leftX, leftY, 66 + step * MiscUtil.cos(direction) / 10000, 130 + step * MiscUtil.sin(direction) / 10000);
            g.drawLine(rightX, rightY, 66 + step * MiscUtil.cos(direction) / 10000, 130 + step * MiscUtil.sin(direction) / 10000);
        }

        // The tip lies 20 units along the aim line and is joined to both base points to close the
        // arrow head outline.
        int tipX = 66 + 20 * MiscUtil.cos(direction) / 10000;
        int tipY = 130 + 20 * MiscUtil.sin(direction) / 10000;
        g.setColor(255, 255, 255);
        g.drawLine(tipX, tipY, leftX, leftY);
        g.drawLine(tipX, tipY, rightX, rightY);
    }

    // Draws a signal indicator (arrows, checkmarks, etc.)
    private void drawSignal(Graphics g, int index, int x, int y)
    {
        g.setClip(x, y, 9, 9);
        // Shifting the strip left by 9 * index shows the index-th 9 px cell in the 9 by 9 clip;
        // index 3 draws the image at x - 27.
        g.drawImage(this.signalImage, x - 9 * index, y, 20);
    }

    // Draws the logo image
    private void drawLogo(Graphics g)
    {
        // menuLogoImage is null after unloadMenuAssets, so the logo is skipped during play.
        if(this.menuLogoImage != null)
        {
            g.drawImage(this.menuLogoImage, 66, 58, 3);
        }
    }

    // Draws a flash/blink effect
    private void drawBlink(Graphics g)
    {
        if(this.board.blinking)
        {
            // On odd bonusCount the field is redrawn straight to the screen with the board shifted
            // 2 px right; either way blinking is cleared, so each request gives one paint.
            if(this.state.bonusCount % 2L != 0L)
            {
                g.setClip(0, 0, 80, 82);
                this.drawInterface(g);
                this.drawDiego(g);
                this.drawNet(g);
                this.drawSignal(g, 3, 113, 147);
                this.drawBoardBalls(g, 28);
            }
            this.board.blinking = false;
        }
    }

    // Draws the level intro
    private void drawLevelIntro(Graphics g)
    {
        // The level is shown only at 28 or below, and the bonus line only when positive.
        String levelText = new StringBuffer().append(this.texts[17]).append(" ").append(this.state.level).toString();
        this.drawTiles(g);
        // Levels above 28 show no level text, and the bonus line appears only for a positive
        // bonusCount.
        if(this.state.level <= 28)
        {
            this.menuFont.drawString(g, levelText.toCharArray(), 66, 88, 3);
        }
        if(this.state.bonusCount > 0L)
        {
            String bonusText = new StringBuffer().append(" BONUS ").append(this.state.bonusCount).toString();
            this.menuFont.drawString(g, bonusText.toCharArray(), 66, 108, 3);
        }
    }

    // Draws the final score panel
    private void drawFinalPanel(Graphics g)
    {
        String text = this.texts[25];
        // The picture is centred horizontally: a 60 px wide image starts at (132 - 60) / 2 = 36.
        g.setClip((132 - this.ronaldinhoImage.getWidth()) / 2, 58 - this.ronaldinhoImage.getWidth(), this.ronaldinhoImage.getWidth(), this.ronaldinhoImage.getHeight());
        g.drawImage(this.ronaldinhoImage, (132 - this.ronaldinhoImage.getWidth()) / 2, 58 - this.ronaldinhoImage.getWidth(), 20);
        // texts[25] is centred two lines below y 58 with anchor 3.
        this.menuFont.drawString(g, text.toCharArray(), 66, 58 + 2 * this.menuFont.lineHeight, 3);
    }

    // Draws comic with text in a text box
    private void drawComicLeft(Graphics g, byte comic, String text)
    {
        this.fillTiles(g, 0, 0, 132, 176);
        // Each paint slides the picture 5 px right and the box 5 px left; from -109 and 132, after
        // 24 paints the picture reaches 11 and the box 12, and the next paint sets both to 11.
        if(this.comicX + 5 > 11)
        {
            this.comicX = 11;
            this.comicTextX = 11;
        }
        else
        {
            this.comicX += 5;
            this.comicTextX -= 5;
        }
        // Picture box 109 by 51 at y 45, text box 109 by 30 at y 101, with the text inset 3 px.
        g.setClip(this.comicX, 45, 109, 51);
        g.drawImage(this.comicImages[comic], this.comicX, 45, 20);
        g.setClip(this.comicTextX, 101, 109, 30);
        g.drawImage(this.textBoxImage, this.comicTextX, 101, 20);
        // Neither comic method resets comicX or comicTextX, so once clamped a later comic appears
        // without sliding.
        this.smallFont.drawLines(g, text.toCharArray(), this.comicTextX + 3, 101, 103, 30, 3);
    }

    // Draws comic with text in a speech bubble
    private void drawComicRight(Graphics g, byte comic, String text)
    {
        this.fillTiles(g, 0, 0, 132, 176);
        if(this.comicX + 5 > 11)
        {
            this.comicX = 11;
            this.comicTextX = 11;
        }
        else
        {
            this.comicX += 5;
            this.comicTextX -= 5;
        }
        // Same slide as drawComicLeft, but the picture sits at y 37 and the text goes in the 109
        // by 45 bubble image at y 88.
        g.setClip(this.comicX, 37, 109, 51);
        g.drawImage(this.comicImages[comic], this.comicX, 37, 20);
        g.setClip(this.comicTextX, 88, 109, 45);
        g.drawImage(this.bubbleImage, this.comicTextX, 88, 20);
        this.smallFont.drawLines(g, text.toCharArray(), this.comicTextX, 88, 109, 45, 3);
    }

    // Draws the Diego character sprite
    private void drawDiego(Graphics g)
    {
        g.setClip(13, 113, this.diegoImage.getWidth(), this.diegoImage.getHeight());
        g.drawImage(this.diegoImage, 13, 113, 20);
    }

    // Draws the loading progress bar
    private void drawProgress(Graphics g, byte progress)
    {
        // Any exception while drawing the loading screen is swallowed, so a missing string or
        // image leaves a partial screen instead of stopping the load.
        try
        {
            String text = this.texts[45];
            g.setClip(0, 0, 132, 176);
            this.fillTiles(g, 0, 0, 132, 176);
            g.setColor(255, 255, 255);
            g.drawRect(5, 5, 122, 166);
            g.drawRect(6, 6, 120, 164);
            g.setClip(22, 88, 89, 10);
            g.setColor(240, 169, 17);
            g.drawRect(22, 88, 88, 9);
            g.setClip(22, 88, 87, 10);
            g.setColor(247, 200, 56);
            // The fill grows to 84 px at 100 percent; loadProgress 25 fills 21 px.
            g.fillRect(24, 90, progress * 84 / 100, 6);
            this.menuFont.drawString(g, text.toCharArray(), 22, 88 - 2 * this.menuFont.lineHeight, 20);
        }
        catch(Exception _ignored)
        {
            // Silently catch exceptions in progress drawing
        }
    }

    // Loads startup assets: logos, fonts, menu graphics and sounds
    private void loadMenuAssets()
    {

        this.logoImage = this.resources.loadImage("logo.png");

        this.gameLogoImage = this.resources.loadImage("logoJuego.png");

        // The three fonts are built from raw bytes of the .ssf files.
        this.menuFont = new BitmapFont(this.resources.loadBytes("fontMenu_R3.ssf"));

        this.numberFont = new BitmapFont(this.resources.loadBytes("numeros.ssf"));

        this.smallFont = new BitmapFont(this.resources.loadBytes("small.ssf"));

        this.signalImage = this.resources.loadImage("senales.png");

        this.menuBackground = this.resources.loadImage("fondoMenu.png");

        this.soundPlayer = new SoundPlayer();
        // Sounds load here, before any playMusic call uses the ids.
        this.loadSounds();
        // Created mutable at full screen size; drawFieldScene draws into it through getGraphics.
        this.frameBuffer = Image.createImage(132, 176);
    }

    // Loads comic/cutscene assets
    public final void loadComicAssets()
    {
        this.alpha2Image = this.resources.loadImage("alpha2.png");
        // The steps add 10 plus ten times 9, so a full run moves loadProgress from 0 to 100.
        this.advanceProgress((byte)10);

        this.menuLogoImage = this.resources.loadImage("logoMenu.png");
        this.advanceProgress((byte)9);

        // The array is kept across unloads; pictures 0 to 2 are reloaded only when null, while 3
        // to 5 are read again on every call.
        if(this.comicImages == null)
        {
            this.comicImages = new Image[6];
        }

        this.advanceProgress((byte)9);

        if(this.comicImages[0] == null)
        {
            this.comicImages[0] = this.resources.loadImage("comicInicio1.png");
        }
        this.advanceProgress((byte)9);

        if(this.comicImages[1] == null)
        {
            this.comicImages[1] = this.resources.loadImage("comicInicio2.png");
        }
        this.advanceProgress((byte)9);

        if(this.comicImages[2] == null)
        {
            this.comicImages[2] = this.resources.loadImage("comicInicio3.png");
        }
        this.advanceProgress((byte)9);

        this.comicImages[3] = this.resources.loadImage("comicInterlevel.png");
        this.advanceProgress((byte)9);

        this.comicImages[4] = this.resources.loadImage("comicFin1.png");
        this.advanceProgress((byte)9);

        this.comicImages[5] = this.resources.loadImage("comicCargarGuardar.png");
        this.advanceProgress((byte)9);

        this.textBoxImage = this.resources.loadImage("cuadro_text.png");
        this.advanceProgress((byte)9);

        this.bubbleImage = this.resources.loadImage("bocadillo.png");
        this.advanceProgress((byte)9);

        // assetsLoaded true marks the menu and comic set as loaded, which startLoading requires
        // before it swaps to the game set.
        this.state.assetsLoaded = true;
    }
    // Loads game-stage assets
    private void loadGameAssets()
    {

        // Twenty steps of 5 take loadProgress from 0 to 100, matching the 100 that drawProgress
        // scales to 84 px.
        if(this.ballImages == null)
        {
            this.ballImages = new Image[9];
        }
        this.advanceProgress((byte)5);

        // ballImages index n holds the picture for ball value n + 1.
        this.ballImages[0] = this.resources.loadImage("pelota_roja.png");
        this.advanceProgress((byte)5);

        this.ballImages[1] = this.resources.loadImage("pelota_azul.png");
        this.advanceProgress((byte)5);

        this.ballImages[2] = this.resources.loadImage("pelota_amarilla.png");
        this.advanceProgress((byte)5);

        this.ballImages[3] = this.resources.loadImage("pelota_verde.png");
        this.advanceProgress((byte)5);

        this.ballImages[4] = this.resources.loadImage("pelota_violeta.png");
        this.advanceProgress((byte)5);

        this.ballImages[5] = this.resources.loadImage("pelota_blanca.png");
        this.advanceProgress((byte)5);

        this.ballImages[6] = this.resources.loadImage("pelota_negra.png");
        this.advanceProgress((byte)5);

        this.ballImages[7] = this.resources.loadImage("pelota_naranja.png");
        this.advanceProgress((byte)5);

        this.ballImages[8] = this.resources.loadImage("pelota_oscura.png");
        this.advanceProgress((byte)5);

        this.ceilingImage = this.resources.loadImage("techo.png");
        this.advanceProgress((byte)5);

        this.netImage = this.resources.loadImage("malla.png");
        this.advanceProgress((byte)5);

        this.alphaImage = this.resources.loadImage("alpha.png");
        this.advanceProgress((byte)5);

        this.tileImage = this.resources.loadImage("tileRelleno.png");
        this.advanceProgress((byte)5);

        this.ronaldinhoImage = this.resources.loadImage("ronaldinhoOK.png");
        this.advanceProgress((byte)5);

        this.diegoImage = this.resources.loadImage("diego.png");
        this.advanceProgress((byte)5);

        this.circleImage = this.resources.loadImage("circulo.png");
        this.advanceProgress((byte)5);

        this.interfaceImage = this.resources.loadImage("interfaz_juego.png");
        this.advanceProgress((byte)5);

        this.faceImage = this.resources.loadImage("caretoRonal.png");

        // Kick and explosion sprites are built from raw .lqa bytes for SpriteAnimation.
        byte[] spriteData = this.resources.loadBytes("Ronaldinho_shoot.lqa");
        this.shootAnimation = new SpriteAnimation(spriteData);
        this.advanceProgress((byte)5);

        spriteData = this.resources.loadBytes("explosions.lqa");
        this.explosionAnimation = new SpriteAnimation(spriteData);
        this.advanceProgress((byte)5);

        // Sets state.now once loading ends, so elapsed animation times start from after the load.
        this.state.now = System.currentTimeMillis();
    }

    // Loads all sound effects and music
    private void loadSounds()
    {
        // The returned ids replace the field defaults; the second argument is 1 for the three
        // effects and 0 for the two .mid tracks.
        this.kickSound = this.soundPlayer.addPlayer(this.resources.loadBytes("chutar.amr"), 1);
        this.hitSound = this.soundPlayer.addPlayer(this.resources.loadBytes("golpe.amr"), 1);
        this.popSound = this.soundPlayer.addPlayer(this.resources.loadBytes("pop.amr"), 1);
        this.mainMusic = this.soundPlayer.addPlayer(this.resources.loadBytes("mainMusic.mid"), 0);
        this.transitionMusic = this.soundPlayer.addPlayer(this.resources.loadBytes("transicion.mid"), 0);
    }

    // Unloads menu-stage assets
    private void unloadMenuAssets()
    {
        this.alpha2Image = null;
        this.menuLogoImage = null;
        // Only comics 0 to 2 are dropped; comics 3 to 5, the text box and bubble stay for the
        // between-level and end screens.
        this.comicImages[0] = null;
        this.comicImages[1] = null;
        this.comicImages[2] = null;
        // False marks the game set as current, which reloadAssets requires before swapping back.
        this.state.assetsLoaded = false;
    }

    // Unloads game-stage assets
    private void unloadGameAssets()
    {
        // The ballImages array itself stays, so loadGameAssets refills the same slots.
        this.ballImages[0] = null;
        this.ballImages[1] = null;
        this.ballImages[2] = null;
        this.ballImages[3] = null;
        this.ballImages[4] = null;
        this.ballImages[5] = null;
        this.ballImages[6] = null;
        this.ballImages[7] = null;
        this.ballImages[8] = null;
        this.ceilingImage = null;
        this.netImage = null;
        this.alphaImage = null;
        this.tileImage = null;
        this.ronaldinhoImage = null;
        this.diegoImage = null;
        this.circleImage = null;
        this.interfaceImage = null;
        this.faceImage = null;
        this.shootAnimation = null;
        this.explosionAnimation = null;
    }

    // Advances loading progress bar and repaints
    private void advanceProgress(byte amount)
    {
        this.state.loadProgress += amount;
        // serviceRepaints makes the queued paint run before loading continues, so the bar updates
        // between file loads on the same thread.
        this.repaint();
        this.serviceRepaints();
    }

    // Starts loading game assets (called when transitioning to game)
    public final void startLoading()
    {
        // Runs only while the menu set is loaded; it drops that set, loads the game set with
        // progress shown, then starts the main music.
        if(this.state.assetsLoaded)
        {
            this.state.loading = true;
            this.state.loadProgress = 0;
            this.unloadMenuAssets();
            this.loadGameAssets();
            this.state.playMusic(this.mainMusic);
            this.state.loading = false;
        }
    }

    // Reloads menu assets (called when returning to menu)
    public final void reloadAssets()
    {
        // Runs only while the game set is current; it drops those images and sprites and reloads
        // the menu and comic set.
        if(!this.state.assetsLoaded)
        {
            this.state.loading = true;
            this.state.loadProgress = 0;
            this.unloadGameAssets();
            this.loadComicAssets();
            this.state.loading = false;
        }
    }

    // Called when app is hidden - pause everything
    public final void hideNotify()
    {
        // The platform calls hideNotify when the canvas leaves the display, and this passes it on
        // to the midlet's pauseApp.
        this.state.midlet.pauseApp();
    }
}
