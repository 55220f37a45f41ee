/*
 * Runs a powerboat racing mode on a 176×208 display: a set of menu screens (main menu, shop,
 * shipyard, waterways, tutorial, result) and a race of six boats in which slot 0 belongs to the
 * player. Nearly all state is static and shared by every method. update advances either the menu
 * logic or the race phase machine (0 starting grid, 1 start sequence, 2 racing, 3 finished), and
 * draw paints the matching screen. keyPressed and keyReleased only set flags and selections, which
 * later updates act on. Screens change through startTransition, which updateMenu resolves after a
 * delay by calling enterScreen, and a race begins through enterScreen(4) or setPhase(0).
 */
import javax.microedition.lcdui.Canvas;

public class PowerboatRace implements Scene {
    /**
     * Indexes RaceGame.helpLines in paintTutorial; enterScreen(5) sets it back to 0.
     */
    public static int tutorialPage   = 0;
    /**
     * Nonzero while the menu screens run update, draw and key handling; zero while a race runs.
     * enterScreen(4) and the result screen's replay key set it to 0, and a finished race sets it
     * back to 1 when it moves to the result screen.
     */
    public static int menuActive     = 1;
    /**
     * Id of the screen last passed to enterScreen: 0 main menu, 1 shop, 2 shipyard, 3 waterways, 5
     * tutorial, 7 result, going by the titles enterScreen sets. paintCurrentScreen and keyPressed
     * both switch on it.
     */
    public static int screenState    = 0;
    /**
     * Race phase set only through setPhase, which also zeroes stateTicks so that each phase's
     * timing starts from zero.
     */
    public static int phase          = 0;
    /**
     * The race clock is kept as minutes, seconds and centiseconds; updateRace adds to centiseconds
     * and carries into the other two.
     */
    public static int minutes;
    public static int seconds;
    public static int centiseconds;
    /**
     * Set in setPhase(0): 1 lap when selectedTrack % 3 == 2, otherwise 4.
     */
    public static int maxLaps        = 4;
    private static RaceGame game;
    private static BitmapFont smallFont;
    private static BitmapFont largeFont;
    private static BitmapFont titleFont;
    /**
     * Fleet the race reads, with slot 0 as the player's boat. The static block and reset() point
     * it at playerBoats; setPhase(0) prepares aiBoats alongside it.
     */
    public static AiCar[]    boats           = new AiCar[6];
    public static final AiCar[]   playerBoats  = new AiCar[6];
    public static final AiCar[]   aiBoats      = new AiCar[6];
    public static final AiCar     tutorialBoat = new AiCar();
    /**
     * boatRank[i] is the 24-pixel tile row of boats[boatOrder[i]], flattened by update(boolean) so
     * that it never rises as i grows; paintRace walks it to fit boats between scenery rows.
     */
    private static final int[]    boatRank       = new int[6];
    /**
     * Permutation of boat slots, kept close to descending posY by one bubble pass per frame in
     * update(boolean).
     */
    private static final int[]    boatOrder      = new int[6];
    public static int footerOffset   = 0;
    /**
     * Counts update calls and drives scrolling tiles, water drift, bobbing and blinking; update
     * sets it back to 0 if it overflows to a negative value.
     */
    public static int frameCounter;
    /**
     * x of the left subtitle cap on the previous frame. paintBackground eases it toward its
     * target, and screens reset it to 88 (half the 176-pixel width) so that the bar opens again
     * from the centre.
     */
    private static int       lastCapX        = 88;
    /**
     * Ticks since the last setPhase or setTitles call; timed animations, typed text and input
     * delays all read it.
     */
    public static int stateTicks;
    private static int       pendingIndex    = 0;
    private static int       unusedLimit     = 0;
    private static int       labelWidth;
    public static int selectedBoat;
    public static int selectedTrack;
    /**
     * Every RaceGame message, wrapped once to 161 pixels; the shop selects entries shopMode,
     * shopMode + 2 or 4.
     */
    private static final String[][] menuLabels  = new String[RaceGame.messages.length][];
    /**
     * Five best-time lines for the waterways list, one per rank, each holding its rank digit;
     * loadTrackStats overwrites the digit positions.
     */
    private static final char[][]   timeBuffers = new char[5][];
    private static final String[][] hintTexts   = new String[2][];
    public static DrawSurface graphics;
    public static AiCar        playerBoat;
    private static boolean  firstRun      = false;
    public static final int[]      panelColors  = new int[]{ 12627844, 14602660, 16711422 };
    public static final int[][]    panelShades  = new int[][]{ { 12435322, 13354128, 16316620 }, { 8175507, 10537887, 14548940 }, { 7848659, 9227997, 12320767 } };
    private static boolean  itemOwned;
    private static int       itemPrice;
    private static int       itemCount;
    /**
     * Character positions within a timeBuffers line that receive score digits, filled least
     * significant digit first by loadTrackStats.
     */
    private static final byte[]     digitSlots;
    private static int       maxLabelWidth    = 0;
    private static int       lineHeight       = 0;
    private static int       listHeight       = 0;
    private static int       visibleRows;
    private static int       scrollMax;
    private static int       listScroll;
    private static int       listX;
    private static char[]   titleChars       = new char[0];
    private static char[]   subtitleChars    = new char[0];
    private static boolean  raceStarted      = false;
    private static boolean[][]      ownedItems         = new boolean[3][9];
    private static String   resultTime       = "";
    private static String   resultReward     = "";
    private static int       subtitleWidth;
    private static int       subtitleX;
    private static int       raceTicks;
    private static int       lastHighlight    = -1;
    private static int       introFrames      = 0;
    /**
     * Six timer digits in the order minute tens, minute units, second tens, second units,
     * centisecond tens, centisecond units. updateRace refreshes each pair only when its counter
     * changes, and paintLapDisplay draws them.
     */
    private static final int[]      lapDigits        = new int[6];
    /**
     * Group sprite for the shown placing: 22 plus the number of boats ahead, so 22 means first.
     */
    private static int       placeIcon        = 22;
    private static int       boatsAhead;
    /**
     * Counts racing frames since the last bump shake, which limits bump shakes to one per ten
     * frames.
     */
    private static int       contactTimer     = 0;
    /**
     * Wrong-way detection: the player's waypoint is sampled every eighth tick, and a distance that
     * keeps growing toward the same waypoint raises the warning.
     */
    private static boolean  wrongWay         = false;
    private static int       lastWaypoint;
    private static int       prevDistance;
    private static int       wrongWayCount;
    private static int       bounceTicks;
    public static int trackImage;
    public static int trackOffsetX;
    public static int trackOffsetY;
    public static final int[]      trackColors      = new int[]{ 11116388, 7974544, 11197883 };
    public static int backColor;
    public static int waterTile       = 132;
    private static final int[]      laneColors       = new int[]{ 16777215, 10027008, 39168, 153, 16776960, 65535 };
    private static boolean  multipleOwned;
    private static int       scrollX;
    private static int       leftArrowPulse   = 0;
    private static int       rightArrowPulse  = 0;
    private static int       lastPrice        = -1;
    private static char[]   priceChars;
    private static int       menuChoice       = 0;
    private static int       shopMode         = 0;
    public static int       selectedItem     = -1;
    private static int       scrollDir;
    private static boolean  scrolling;
    private static int       scrollDelay;
    private static int       pendingBonus     = 0;
    public static int cameraX         = 0;
    public static int cameraY         = 0;
    public static int cameraTargetX   = 0;
    public static int cameraTargetY   = 0;
    private static boolean  countdownActive  = false;
    private static int       raceHundredths;
    private static int       prize;
    private static int       placeRank;
    public static int difficulty;
    public static int firstBoatIndex = 1;
    public static boolean   upHeld;
    public static boolean   downHeld;
    public static boolean   leftHeld;
    public static boolean   rightHeld;
    public static boolean   boostLatched;
    private static boolean  finishRequested  = false;
    private static boolean  quitRequested    = false;
    private static boolean  menuRequested    = false;
    private static boolean  fireHeld         = false;
    private static boolean  purchasePrompt   = false;
    private static boolean  canAfford;
    private static boolean  purchaseDone     = false;
    /**
     * Money amount shown on screen; paintMoney moves it toward game.money a step at a time. The
     * initial -1 forces the first refresh.
     */
    public static int displayedMoney = -1;
    private static char[]   moneyChars;
    private static int       cachedGold    = -1;
    private static int       cachedSilver       = -1;
    private static int       cachedBronze      = -1;
    private static int       cachedGoldWidth;
    private static int       cachedSilverWidth;
    private static int       cachedBronzeWidth;
    private static char[]   goldChars;
    private static char[]   silverChars;
    private static char[]   bronzeChars;
    /**
     * A pending transition: the screen id for enterScreen, or -1 to leave the mode, plus the
     * frames left before it applies.
     */
    private static int       pendingScreen;
    private static int       pendingDelay;
    /**
     * Frames since startTransition; slideFooter waits for it to pass 2 before it slides the footer
     * out.
     */
    public static int transitionTicks;
    public static boolean   transitioning;

    static {
        // Each best-time line starts from the same template with its rank stored in the second
        // character: 49 + row gives '1' to '5'.
        for(int row = 0; row < 5; ++row) {
            timeBuffers[row] = "   . --:--:-- ".toCharArray();
            timeBuffers[row][1] = (char)(49 + row);
        }

        // Both fleets get six boats tagged with their slot, and boatOrder starts as the identity
        // order 0 to 5.
        for(int slot = 0; slot < boats.length; ++slot) {
            playerBoats[slot] = new AiCar();
            playerBoats[slot].unusedSlot = slot;
            aiBoats[slot] = new AiCar();
            aiBoats[slot].unusedSlot = slot;
            boatOrder[slot] = slot;
        }

        // The player fleet starts active, and playerBoat is bound to its slot 0.
        boats = playerBoats;
        playerBoat = boats[0];
        // Three bitmap fonts over the game's glyph tables: smallFont for body text and lists,
        // largeFont for subtitles, stats and prices, and titleFont, drawn one pixel tighter, for
        // screen titles.
        smallFont = new BitmapFont((short)5, RaceGame.fontWidths, (byte)8, RaceGame.fontChars);
        largeFont = new BitmapFont((short)4, RaceGame.smallFontWidths, (byte)8, RaceGame.smallFontChars);
        titleFont = new BitmapFont((short)6, RaceGame.titleFontWidths, (byte)14, RaceGame.titleFontChars);
        titleFont.setLetterSpacing(-1);

        // Messages and both hints are wrapped once here to a width of 161 pixels, so painting only
        // draws lines that are already prepared.
        for(int message = 0; message < RaceGame.messages.length; ++message) {
            menuLabels[message] = smallFont.wrap(RaceGame.messages[message].toCharArray(), 161);
        }

        hintTexts[0] = smallFont.wrap("Buy powerboats \nand waterways here.".toCharArray(), 161);
        hintTexts[1] = smallFont.wrap("Select a powerboat \nand waterway to start.".toCharArray(), 161);
        // Width of the first stat name; paintItemPanel right-aligns every stat label at this width
        // and starts the star rows after it.
        labelWidth = largeFont.textWidth(RaceGame.statNames[0]);
        firstRun = false;
        digitSlots = RaceGame.decodeDigits("<;9865");
    }

    public PowerboatRace(RaceGame race) {
        // Stores the game and its renderer in static fields, which all the static methods in this
        // class share.
        game = race;
        graphics = game.getRenderer();
        if (firstRun) {
            firstRun = false;
            enterScreen(0);
            menuActive = 1;

        }

    }

    /**
     * Restores the full 176×208 clip; painters call it after any narrower clip, because drawing
     * calls do not reset the clip themselves.
     */
    private static final void resetClip() {
        graphics.setClip(0, 0, 176, 208);
    }

    public static void refreshDisplay() {
        graphics.refresh();
    }

    /**
     * Images 121 and 122 are recoloured with the palette for the track's theme (selectedTrack / 3)
     * and stored in the slot pair 146 + 2 × theme. A later call for the same theme copies the
     * cached pair back instead of recolouring again. For selectedTrack 7 the theme is 2, so the
     * pair is 150 and 151.
     */
    public static void cacheTrackFrames() {
        int cacheSlot = selectedTrack / 3 << 1;
        if (graphics.images[146 + cacheSlot] == null) {
            graphics.recolor(121, 121, panelColors, panelShades[selectedTrack / 3]);
            graphics.recolor(122, 122, panelColors, panelShades[selectedTrack / 3]);
            graphics.images[146 + cacheSlot] = graphics.images[121];
            graphics.images[146 + cacheSlot + 1] = graphics.images[122];
        } else {
            graphics.images[121] = graphics.images[146 + cacheSlot];
            graphics.images[122] = graphics.images[146 + cacheSlot + 1];
        }

    }

    /**
     * Runs when the scene is shown again. It goes back to the player fleet and releases image 0,
     * then either re-enters the current menu screen or, during a race, refreshes the display and
     * restores the themed frames.
     */
    public void reset() {
        boats = playerBoats;
        firstBoatIndex = 1;
        game.releaseImage(0);
        boats = playerBoats;
        if (menuActive != 0) {
            enterScreen(screenState);
        } else {
            refreshDisplay();
            cacheTrackFrames();
        }

        if (game.getScreenMode() == 2) {
            game.setScreenMode((byte)0);
        }

    }

    public void init() {
    }

    /**
     * Stops all sound. During a race it also switches the game to screen 6 with its first entry
     * selected; menu screens are left as they are.
     */
    public void pause() {
        SoundManager.stopAll();
        if (menuActive == 0) {
            game.setScreenMode((byte)1);
            MenuScreen.selected = 0;
            game.setScreen((byte)6);
        }
    }

    public void resume() {
    }

    /**
     * Runs once per frame while menuActive is set. It resolves a pending transition, starts track
     * 4 when the result screen reaches tick 100, and carries out a queued list scroll for the
     * shop, shipyard or waterways.
     */
    private static void updateMenu() {
        if (transitioning) {
            // transitionTicks keeps counting for slideFooter; pendingDelay counts down, and the
            // switch happens on the frame it reaches zero, so a delay of 10 takes ten frames.
            ++transitionTicks;
            if (--pendingDelay <= 0) {
                transitioning = false;
                // A pending screen of -1 leaves this mode through returnToMenu instead of opening
                // another screen.
                if (pendingScreen == -1) {
                    SoundManager.stopAll();
                    game.setScreenMode((byte)1);
                    returnToMenu();
                } else {
                    enterScreen(pendingScreen);
                }
            }
        }

        // stateTicks counts from the setTitles call in enterScreen(7), so the result screen
        // changes music 100 frames after it opens.
        if (screenState == 7 && stateTicks == 100) {
            game.setTrack(4, true);
        }

        if (screenState == 1 || screenState == 2 || screenState == 3) {
            // scrollDelay-- is tested before it is decremented, so a delay of 5 holds the scroll
            // for six frames, while -1 or 0 lets it run on the first frame. The counter only moves
            // while scrolling is set.
            if (scrolling && scrollDelay-- <= 0) {
                // Track lists have nine entries per difficulty row, and rowOffset selects the row
                // for the current difficulty, so difficulty 2 reads flags 18 to 26. Boat lists
                // have one row of six.
                int itemTotal = shopMode == 0 ? 9 : 6;
                int rowOffset = shopMode == 0 ? 9 * difficulty : 0;

                // step through the list, skipping locked entries outside the shop
                do {
                    // The step wraps at both ends. Outside the shop it repeats until it reaches an
                    // unlocked entry; in the shop every entry can be selected, and a scrollDir of
                    // 0 leaves the current item selected.
                    selectedItem += scrollDir;
                    if (selectedItem < 0) {
                        selectedItem = itemTotal - 1;
                    } else if (selectedItem >= itemTotal) {
                        selectedItem = 0;
                    }
                } while (!game.unlocked[shopMode][selectedItem + rowOffset] && screenState != 1);

                // The titles switch from the blank subtitle shown while scrolling to the name of
                // the new item; the waterways screen also reloads that track's best times.
                if (screenState == 1) {
                    if (shopMode == 0) {
                        setTitles("SHOP", game.trackNames[selectedItem]);
                    } else {
                        setTitles("SHOP", game.boatNames[selectedItem]);
                    }
                } else if (screenState == 2) {
                    setTitles("SHIPYARD", game.boatNames[selectedItem]);
                } else {
                    setTitles("WATERWAYS", game.trackNames[selectedItem]);
                    loadTrackStats(selectedItem);
                }

                scrolling = false;
                if (screenState == 1) {
                    if (shopMode == 0) {
                        // For tracks, the shop counts how many of the three difficulty rows are
                        // already unlocked and multiplies the base price by that count plus one. A
                        // base price of 500 with one row unlocked costs 1000, and the track counts
                        // as owned once all three rows are unlocked.
                        int ownedCount = 0;
                        int row = 3;

                        while(--row >= 0) {
                            if (game.unlocked[shopMode][selectedItem + 9 * row]) {
                                ++ownedCount;
                            }
                        }

                        itemPrice = game.priceTables[shopMode][selectedItem] * (ownedCount + 1);
                        itemCount = ownedCount;
                        itemOwned = ownedCount == 3;
                        // Returning here skips the boat-only assignments below; scrolling was
                        // already cleared above.
                        return;
                    }

                    // A boat has a single unlock flag and a fixed price, and itemCount stays 0, so
                    // the purchase charges the base price.
                    itemCount = 0;
                    itemOwned = game.unlocked[shopMode][selectedItem];
                    itemPrice = game.priceTables[shopMode][selectedItem];
                }

            }
        }
    }

    /**
     * Rebuilds the five best-time lines for one track at the current difficulty and recomputes the
     * geometry of the list column that paintWaterways and paintListBox share.
     */
    private static void loadTrackStats(int trackIndex) {
        maxLabelWidth = 0;
        int[] scores = game.bestTimes[trackIndex];

        // Each line first has every digit position reset to '-', so a shorter score does not keep
        // digits left over from the previous track.
        for(int entry = 0; entry < 5; ++entry) {
            char[] buffer = timeBuffers[entry];

            for(int slot = 0; slot < digitSlots.length; ++slot) {
                buffer[digitSlots[slot]] = '-';
            }

            // Scores are stored five per difficulty, so difficulty 1 reads entries 5 to 9 of the
            // track's array.
            int v = scores[entry + difficulty * 5];

            // Digits are written two per pass, least significant first. A score of 0 leaves all
            // dashes, and 12345 fills successive slots with 5, 4, 3, 2, 1 and then 0 from the
            // second write of the last pass.
            int i = 0;
            while (v != 0) {
                buffer[digitSlots[i]] = (char)(48 + v % 10);
                v /= 10;
                buffer[digitSlots[i + 1]] = (char)(48 + v % 10);
                v /= 10;
                i += 2;
            }
            // maxLabelWidth ends up as the widest of the five lines, which sets both the column
            // width and listX.
            int width = smallFont.textWidth(buffer);
            if (width > maxLabelWidth) {
                maxLabelWidth = width;
            }
        }

        // listX right-aligns the column against x 170, leaving room for sprite 26. visibleRows is
        // how many lines of lineHeight fit in listHeight, at most 5, and scrollMax is how many
        // lines are left out.
        listX = 170 - maxLabelWidth - game.spriteDrawWidths[26];
        lineHeight = smallFont.getLineHeight() + 3;
        listHeight = 70 - game.spriteDrawHeights[29];
        visibleRows = Math.min(5, listHeight / lineHeight);
        listScroll = 0;
        scrollMax = 5 - visibleRows;
    }

    /**
     * Sets up the screen with the given id, stores it in screenState and sets its titles, which
     * also restarts stateTicks. selectedItem is reset to 0 first, so cases that start on another
     * item assign it afterwards.
     */
    public static void enterScreen(int screen) {
        String title = "";
        String subtitle = "";
        selectedItem = 0;
        int i;

        switch (screen) {
            case 0:
                title = "MAIN MENU";
                game.recountMedals();
                game.setTrack(1, true);
                break;
            case 1:
                // The shop opens with scrolling set and scrollDir 0, so updateMenu fills in the
                // first item's title and price without moving. loadTrackStats(0) provides the
                // listX and list geometry that paintShop uses.
                scrolling = true;
                loadTrackStats(0);
                game.setTrack(2, true);
                scrollDir = 0;
                title = "SHOP";
                if (shopMode == 0) {
                    subtitle = "Waterways";
                } else {
                    subtitle = "Shipyard";
                }
                break;
            case 2:
                shopMode = 1;
                // Starts one entry before the chosen boat, and scrollDir 1 makes updateMenu step
                // forward to the next unlocked boat. selectedBoat 2 lands back on 2 if that boat
                // is unlocked, and selectedBoat 0 starts at -1 and steps to 0.
                selectedItem = selectedBoat - 1;
                title = "SHIPYARD";
                scrollDir = 1;
                scrolling = true;
                game.setTrack(4, true);
                int boatCount = 0;
                // With fewer than two unlocked boats the arrows are hidden; keyPressed counts
                // again before it allows a scroll.
                for (i = 0; i < game.unlocked[1].length; ++i) {
                    if (game.unlocked[1][i]) {
                        ++boatCount;
                    }
                }

                multipleOwned = boatCount >= 2;
                break;
            case 3:
                shopMode = 0;
                selectedItem = selectedTrack - 1;
                title = "WATERWAYS";
                scrollDir = 1;
                scrolling = true;
                game.setTrack(4, true);
                boolean[] trackFlags = game.unlocked[0];
                // The 27 track flags are split into three rows of nine, one per difficulty, for
                // the indicator rows in paintWaterways; multipleOwned counts only the first row.
                System.arraycopy(trackFlags, 0, ownedItems[0], 0, 9);
                System.arraycopy(trackFlags, 9, ownedItems[1], 0, 9);
                System.arraycopy(trackFlags, 18, ownedItems[2], 0, 9);
                int trackCount = 0;
                for (int track = 0; track < 9; ++track) {
                    if (game.unlocked[0][track]) {
                        ++trackCount;
                    }
                }

                multipleOwned = trackCount >= 2;
                break;
            case 4:
                // Starting a race loads and sets up the map for selectedTrack, leaves menu mode,
                // stops the menu music and enters phase 0, which builds the starting grid.
                game.loadMap(selectedTrack, true, true);
                game.setupMap(selectedTrack);
                raceStarted = true;
                menuActive = 0;
                game.stopTrack();
                setPhase(0);
                break;
            case 5:
                game.setTrack(4, true);
                // The tutorial boat starts facing heading 0 at rest, with its acceleration and
                // turn rate set to 35.
                AiCar demo = tutorialBoat;
                demo.skin = 0;
                demo.heading = 0;
                demo.speed = 0;
                demo.accelStep = 35;
                demo.turnRate = 35;
                title = "TUTORIAL";
                subtitle = "Keypads";
                tutorialPage = 0;
                break;

            case 7:
                game.setTrack(8, false);
                title = "RESULT";
                subtitle = "Ranking";
                lastCapX = 88;
                // Formats raceHundredths (minutes × 10000 + seconds × 100 + centiseconds) as
                // mm:ss:cc by peeling off one decimal digit at a time, so 12345 becomes 01:23:45.
                char[] timeText = "00:00:00".toCharArray();
                int v = raceHundredths;
                timeText[7] = (char)(v % 10 + 48);
                v /= 10;
                timeText[6] = (char)(v % 10 + 48);
                v /= 10;
                timeText[4] = (char)(v % 10 + 48);
                v /= 10;
                timeText[3] = (char)(v % 10 + 48);
                v /= 10;
                timeText[1] = (char)(v % 10 + 48);
                timeText[0] = (char)(v / 10 % 10 + 48);
                resultTime = new String(timeText);
                resultReward = Integer.toString(prize);
                // The race is recorded and progress saved as soon as the result screen opens,
                // before the player presses any key.
                game.recordRace(selectedTrack, raceHundredths, prize, placeRank, difficulty);
                game.persistProgress(true);
                break;
            default:
                break;
        }

        screenState = screen;
        setTitles(title, subtitle);
    }

    /**
     * Sets the title and the typed subtitle. Resetting stateTicks restarts the subtitle typing and
     * every other animation that counts from stateTicks.
     */
    public static void setTitles(String title, String subtitle) {
        titleChars = title.toCharArray();
        subtitleChars = subtitle.toCharArray();
        subtitleWidth = largeFont.textWidth(subtitleChars);
        // The subtraction binds tighter than the shift, so this is (176 − width) / 2; a 60-pixel
        // subtitle starts at x 58.
        subtitleX = 176 - subtitleWidth >> 1;
        stateTicks = 0;
    }

    /**
     * Runs once per frame. It advances the shared counters, then either the menu logic or one race
     * step followed by a camera update.
     */
    public void update() {
        ++frameCounter;
        ++stateTicks;
        // frameCounter wraps back to 0 rather than going negative, because several tile offsets
        // take it modulo a width and expect a non-negative value.
        if (frameCounter < 0) {
            frameCounter = 0;
        }

        if (menuActive != 0) {
            updateMenu();
        } else {
            ++raceTicks;
            update(true);
            // Positions are fixed point with 10 fraction bits, so >> 10 gives pixels; subtracting
            // 88 and 104, half the screen, centres the player before setCameraTarget adds
            // look-ahead.
            setCameraTarget((playerBoat.posX >> 10) - 88, (playerBoat.posY >> 10) - 104, true);
            // Quit and menu requests set by keyPressed are acted on here, after the race step, and
            // each flag is cleared before it is handled.
            if (quitRequested) {
                quitRequested = false;
                returnToMenu();
                MenuScreen.selected = 0;
            }

            if (menuRequested) {
                menuRequested = false;
                pause();
            }

        }
    }

    /**
     * Counts how many of the other five boats are ahead of the player and sets placeIcon from the
     * count.
     */
    private static void updatePlacing() {
        boatsAhead = 0;
        int playerDistance = AiCar.distanceToWaypoint(playerBoat);
        // Progress is lap × 1024 plus half the waypoint index, with a lap awaiting completion
        // counted as done. Lap 1 at waypoint 7 gives 1024 + 3 = 1027, and a rival on lap 1 at
        // waypoint 8 scores 1028, so the rival counts as ahead.
        int playerProgress = (playerBoat.lapCount + (playerBoat.awaitingLap ? 1 : 0) << 10) + (playerBoat.waypointIndex >> 1);

        for(int index = 1; index < 6; ++index) {
            AiCar rival = boats[index];
            int rivalProgress = (rival.lapCount + (rival.awaitingLap ? 1 : 0) << 10) + (rival.waypointIndex >> 1);
            if (rivalProgress > playerProgress) {
                ++boatsAhead;
            } else if (rivalProgress == playerProgress && AiCar.distanceToWaypoint(rival) < playerDistance) {
                ++boatsAhead;
            }
        }

        placeIcon = boatsAhead + 22;
    }

    private static void onLapChange() {
    }

    /**
     * One race step: end-of-race checks, placing and wrong-way sampling, the clock, steering,
     * separation of overlapping boats, and each boat's own update, in that order.
     */
    private static void updateRace() {
        // Reaching maxLaps ends the race. lapCount is clamped so that the lap display never shows
        // a lap beyond the last one.
        if (playerBoat.lapCount >= maxLaps) {
            if (playerBoat.lapCount > maxLaps) {
                playerBoat.lapCount = maxLaps;
            }

            if (phase != 3) {
                setPhase(3);
            }
        }

        // (stateTicks & 7) == 0 runs the placing and wrong-way sampling every eighth tick, and
        // only while racing.
        if ((stateTicks & 7) == 0 && phase == 2) {
            updatePlacing();
            // A new waypoint clears the warning, and setting prevDistance to Integer.MAX_VALUE
            // keeps the first sample on that waypoint from counting as moving away.
            if (lastWaypoint != playerBoat.waypointIndex) {
                wrongWayCount = 0;
                prevDistance = Integer.MAX_VALUE;
                lastWaypoint = playerBoat.waypointIndex;
                wrongWay = false;
            } else {
                int distance = AiCar.distanceToWaypoint(playerBoat);
                wrongWay = false;
                // A distance that grows between samples adds one and a distance that does not
                // subtracts one, so the warning needs a net three growing samples on the same
                // waypoint, which is at least 24 ticks.
                if (prevDistance < distance) {
                    ++wrongWayCount;
                    if (wrongWayCount >= 3) {
                        wrongWay = true;
                    }
                } else if (wrongWayCount > 0) {
                    --wrongWayCount;
                }

                prevDistance = distance;
            }

            onLapChange();
        }

        if (phase == 2) {
            // Each racing frame adds 13 centiseconds. After eight frames the value is 104, and the
            // carry below turns it into 1 second and 4. The two digits are taken before the carry,
            // but /10 % 10 and % 10 give the same 0 and 4 for 104 as for 4.
            ++contactTimer;
            centiseconds += 13;
            lapDigits[4] = centiseconds / 10 % 10;
            lapDigits[5] = centiseconds % 10;
        }

        // One subtraction is enough because at most 13 is added per frame, so centiseconds never
        // reaches 200.
        if (centiseconds >= 100) {
            ++seconds;
            centiseconds -= 100;
            if (seconds >= 60) {
                ++minutes;
                seconds -= 60;
                // The clock stops at 99 minutes, and reaching that limit ends the race.
                if (minutes >= 99) {
                    minutes = 99;
                    if (phase != 3) {
                        setPhase(3);
                    }
                }

                lapDigits[0] = minutes / 10 % 10;
                lapDigits[1] = minutes % 10;
            }

            lapDigits[2] = seconds / 10 % 10;
            lapDigits[3] = seconds % 10;
        }

        int index;
        // Before the finish the AI steers slots firstBoatIndex to 5, and the keys drive slot 0
        // when it is the player fleet's boat. After the finish all six boats are steered by the
        // AI.
        if (phase != 3) {
            for(index = 6; --index >= firstBoatIndex; ) {
                boats[index].steerAI();
            }

            if (boats[0] == playerBoats[0]) {
                applyInput(playerBoat);
            }
        } else {
            for(index = 6; --index >= 0; ) {
                boats[index].steerAI();
            }
        }

        // push apart boats in neighbouring rows that overlap
        int outer = 6;
        // boatRank never rises with the index, so the rank test below holds for each earlier slot
        // and every pair of boats is compared.
        while (--outer >= 1) {
            int inner = outer;
            while (--inner >= 0 && boatRank[outer] - boatRank[inner] <= 1) {
                AiCar first = boats[boatOrder[outer]];
                AiCar second = boats[boatOrder[inner]];
                // 19660 in fixed point is about 19.2 pixels (19660 / 1024). A pair closer than
                // that on both axes counts as touching.
                boolean closeX = Math.abs(first.posX - second.posX) < 19660;
                if (closeX) {
                    boolean closeY = Math.abs(first.posY - second.posY) < 19660;
                    if (closeY) {
                        // The flags are cleared and rebuilt from this contact. Each boat gets a
                        // 4-frame invulnerableTimer and an impulse of 3072 units (3 pixels) away
                        // from the other on each axis. Bits 8 and 4 mark the side along x, and
                        // bits 2 and 1 the side along y.
                        first.collisionFlags = 0;
                        second.collisionFlags = 0;
                        first.invulnerableTimer = 4;
                        second.invulnerableTimer = 4;
                        if (closeX) {
                            if (first.posX < second.posX) {
                                first.sideImpulseX = -3072;
                                second.sideImpulseX = 3072;
                                first.collisionFlags |= 8;
                                second.collisionFlags |= 4;
                            } else {
                                first.sideImpulseX = 3072;
                                second.sideImpulseX = -3072;
                                first.collisionFlags |= 4;
                                second.collisionFlags |= 8;
                            }
                        }

                        if (closeY) {
                            if (first.posY < second.posY) {
                                first.sideImpulseY = -3072;
                                second.sideImpulseY = 3072;
                                first.collisionFlags |= 2;
                                second.collisionFlags |= 1;
                            } else {
                                first.sideImpulseY = 3072;
                                second.sideImpulseY = -3072;
                                first.collisionFlags |= 1;
                                second.collisionFlags |= 2;
                            }
                        }

                        // A player bump shakes the screen through startShake at most once per 10
                        // race frames.
                        if ((first == playerBoat || second == playerBoat) && contactTimer > 10) {
                            if (phase == 2 && boats[0] == playerBoats[0]) {
                                game.startShake();
                            }

                            contactTimer = 0;
                        }
                    }
                }
            }
        }

        // Each boat's own update runs last, after steering and the separation impulses have been
        // set for this frame.
        for(index = 6; --index >= 0; ) {
            boats[index].update(true);
        }

    }

    /**
     * With phaseUpdate set, phase 0 waits until stateTicks passes 30, phase 1 lasts 50 ticks,
     * phase 2 races, and phase 3 keeps the boats moving until a key is accepted. Without it, one
     * race step runs directly. Either way the depth order and rows are refreshed afterwards.
     */
    public static void update(boolean phaseUpdate) {
        if (phaseUpdate) {
            switch(phase) {
                case 0:
                    if (stateTicks > 30) {
                        setPhase(1);
                    }
                    break;
                case 1:
                    if (stateTicks >= 50) {
                        setPhase(2);
                    }
                    break;
                case 2:
                    updateRace();
                    if (playerBoat.bounced) {
                        // While the player keeps bouncing, bounceTicks cycles 1 to 7 and back to
                        // 0, so the shake starts once every eight frames; it resets to 0 once the
                        // bounce ends.
                        bounceTicks = bounceTicks + 1 & 7;
                        if (bounceTicks == 1) {
                            game.startShake();
                        }
                    } else {
                        bounceTicks = 0;
                    }
                    break;
                case 3:
                    // A key accepted after the finish leaves the race for the result screen.
                    // introFrames = 3 makes draw skip three frames, and the return skips this
                    // frame's depth sort.
                    if (finishRequested) {
                        finishRequested = false;
                        menuActive = 1;
                        screenState = 7;
                        game.stopTrack();
                        refreshDisplay();
                        enterScreen(7);
                        introFrames = 3;
                        return;
                    }

                    updateRace();
                    break;
                default:
                    break;
            }
        } else {
            updateRace();
        }

        // one bubble pass ordering boats by vertical position
        for(int index = 6; --index >= 1; ) {
            // A single pass per frame moves a boat at most one place toward the front, with larger
            // posY placed earlier.
            if (boats[boatOrder[index]].posY > boats[boatOrder[index - 1]].posY) {
                int swap = boatOrder[index];
                boatOrder[index] = boatOrder[index - 1];
                boatOrder[index - 1] = swap;
            }
        }

        for(int index = 6; --index >= 0; ) {
            // Row is pixels / 24: posY 150000 >> 10 gives 146, and 146 / 24 gives row 6.
            boatRank[index] = (boats[boatOrder[index]].posY >> 10) / 24;
        }

        int highest = 0;

        // Walking from slot 5 down, each rank becomes the largest rank seen so far, so boatRank
        // never rises as the index grows, even when the one-pass sort has left two boats out of
        // order.
        for(int index = 6; --index >= 0; ) {
            boatRank[index] = highest = Math.max(highest, boatRank[index]);
        }

    }

    /**
     * Enters a race phase and runs its set-up. Phase 0 prepares the whole race, phase 2 clears
     * input and starts the theme music, and phase 3 settles placing, time and prize.
     */
    public static void setPhase(int newPhase) {
        stateTicks = 0;
        phase = newPhase;
        switch(phase) {
            case 0: {
                // Tracks with selectedTrack % 3 == 2 are single-lap races, and paintMinimap also
                // halves their cell coordinates.
                maxLaps = selectedTrack % 3 == 2 ? 1 : 4;
                upHeld = false;
                downHeld = false;
                leftHeld = false;
                rightHeld = false;
                boostLatched = false;
                game.shakeTime = 0;
                lastHighlight = -1;
                refreshDisplay();
                cacheTrackFrames();
                wrongWay = false;
                // The theme index selectedTrack / 3 picks the background colour and the water tile
                // image 132 + theme.
                backColor = trackColors[selectedTrack / 3];
                waterTile = 132 + selectedTrack / 3;
                placeIcon = 22;
                minutes = 0;
                seconds = 0;
                centiseconds = 0;
                // Copying a fresh array of zeros clears every timer digit in place.
                System.arraycopy(new int[lapDigits.length], 0, lapDigits, 0, lapDigits.length);
                // The minimap image 123 + selectedTrack is anchored to the bottom-right corner,
                // with its far edges at 172 and 206.
                trackImage = 123 + selectedTrack;
                trackOffsetX = 172 - game.imageWidths[trackImage];
                trackOffsetY = 206 - game.imageHeights[trackImage];
                raceTicks = 0;
                // A random offset rotates the opponent skins between races; the modulo below keeps
                // each skin in 0 to 5.
                int skinOffset = game.randomInt(6);

                // Both fleets are prepared, so boats can point at either one without further
                // set-up.
                for(int group = 0; group < 2; ++group) {
                    AiCar[] fleet = group == 0 ? playerBoats : aiBoats;

                    for(int slot = 0; slot < 6; ++slot) {
                        AiCar boat = fleet[slot];
                        boat.reset();
                        // Every boat starts with accelStep and turnRate 15 and aims at waypoint 0.
                        boat.accelStep = 15;
                        boat.turnRate = 15;
                        boat.waypointIndex = 0;
                        boat.targetX = game.waypointX[0];
                        boat.targetY = game.waypointY[0];
                        boat.waypointX = boat.targetX;
                        boat.waypointY = boat.targetY;
                        boat.routeIndex = boat.waypointIndex;

                        if (boat != playerBoat) {
                            // Opponent strength comes from a stats template chosen by difficulty
                            // and boat tier, with slot-based bonuses so later slots are a little
                            // stronger.
                            int tier = selectedBoat / 3;

                            // The template row is chosen by difficulty and the tier of the
                            // player's boat. With selectedBoat 4 (tier 1), difficulty 0 uses
                            // template 1, difficulty 1 uses 4, and difficulty 2 uses 5. The
                            // track's level code and slot / 2 then raise the first stat, so slot 4
                            // gets +2.
                            int template;
                            if (difficulty == 0) {
                                template = tier;
                            } else if (difficulty == 1) {
                                template = 3 + tier;
                            } else {
                                template = 4 + tier;
                            }

                            byte[] stats = game.boatStats[template];

                            if (difficulty == 0) {
                                AiCar.applyDifficulty(boat, stats[0] - 2 + slot / 2 + game.levelCodes[selectedTrack], stats[1], stats[2] - 1);
                            } else if (difficulty == 1) {
                                AiCar.applyDifficulty(boat, stats[0] - 1 + slot / 2 + game.levelCodes[selectedTrack], stats[1] + 1, stats[2] + slot / 3);
                            } else if (difficulty == 2) {
                                AiCar.applyDifficulty(boat, stats[0] + slot / 2 + game.levelCodes[selectedTrack], stats[1] + 2, stats[2] + 1 + slot / 3);
                            }

                            boat.skin = (skinOffset + slot) % 6;
                        }
                    }
                }

                // The player's stats come straight from boatStats[selectedBoat], with no
                // difficulty adjustment.
                byte[] playerStats = game.boatStats[selectedBoat];
                AiCar.applyDifficulty(playerBoat, playerStats[0], playerStats[1], playerStats[2]);
                playerBoat.skin = selectedBoat;
                AiCar.goalX = game.waypointX[0];
                AiCar.goalY = game.waypointY[0];
                // The start point is waypoint 0's cell × 24 pixels, shifted into 10-bit fixed
                // point. A cell is then position / 24576, since 24 << 10 = 24576.
                int startPosX = game.waypointX[0] * 24 << 10;
                int startPosY = game.waypointY[0] * 24 << 10;
                playerBoat.posX = startPosX;
                playerBoat.posY = startPosY;
                playerBoat.cellX = startPosX / 24576;
                playerBoat.cellY = startPosY / 24576;
                playerBoat.tick = 0;
                playerBoat.steerAI();
                byte startCellX = game.waypointX[0];
                byte startCellY = game.waypointY[0];
                byte lastPiece = game.waypointX[2];
                byte lastPieceY = game.waypointY[2];
                int direction;
                // The start direction comes from comparing waypoint 0 with waypoint 2: a larger
                // gap in x gives direction 1 (waypoint 2 to the right) or 3, and otherwise 2
                // (waypoint 2 below) or 0.
                if (Math.abs(startCellX - lastPiece) > Math.abs(startCellY - lastPieceY)) {
                    AiCar.horizontalGoal = true;
                    AiCar.reverseGoal = lastPiece > startCellX;
                    direction = lastPiece > startCellX ? 1 : 3;
                } else {
                    AiCar.horizontalGoal = false;
                    AiCar.reverseGoal = lastPieceY > startCellY;
                    direction = lastPieceY > startCellY ? 2 : 0;
                }

                // line the boats up across the start, alternating sides
                for(int group = 0; group < 2; ++group) {
                    AiCar[] fleet = group == 0 ? playerBoats : aiBoats;

                    for(int slot = 0; slot < 6; ++slot) {
                        AiCar boat = fleet[slot];
                        // Boats line up across the direction of travel in one-tile (24576) steps,
                        // alternating sides. Slot 0 is at the centre, slot 1 one tile to the
                        // positive side, slot 2 one tile to the negative side, then 3 and 4 at two
                        // tiles, and slot 5 at three.
                        if (direction != 0 && direction != 2) {
                            boat.posX = startPosX;
                            boat.posY = startPosY + ((slot & 1) == 1 ? 1 : -1) * (slot + 1 >> 1) * 24576 * 10 / 10;
                        } else {
                            boat.posX = startPosX + ((slot & 1) == 1 ? 1 : -1) * (slot + 1 >> 1) * 24576 * 10 / 10;
                            boat.posY = startPosY;
                        }

                        boat.prevPosX = boat.posX;
                        boat.prevPosY = boat.posY;
                        boat.cellX = boat.posX / 24576;
                        boat.cellY = boat.posY / 24576;
                        boat.prevCellX = boat.cellX;
                        boat.prevCellY = boat.cellY;
                        boat.zone = 0;
                        boat.tick = 0;
                        boat.updateWaypoint();
                        // heading = direction × 256 − 1, so direction 1 gives 255 and direction 0
                        // gives −1.
                        boat.heading = direction * 256 - 1;
                        boat.desiredHeading = boat.heading;
                        // One update runs with the new heading. Throttle, speed, impulses and the
                        // position it may have moved are then put back, so the boat stays on its
                        // grid spot.
                        boat.update(true);
                        boat.throttle = 0;
                        boat.speed = 0;
                        boat.posX = boat.prevPosX;
                        boat.posY = boat.prevPosY;
                        boat.sideImpulseX = 0;
                        boat.sideImpulseY = 0;

                        // The three-entry history is filled with the start state and zero speed.
                        // paintRace only draws a wake for entries above half of topSpeed, so no
                        // trail shows at the start.
                        for(int entry = 3; --entry >= 0; ) {
                            boat.posXHistory[entry] = boat.posX;
                            boat.posYHistory[entry] = boat.posY;
                            boat.headingHistory[entry] = boat.heading;
                            boat.speedHistory[entry] = 0;
                        }
                    }
                }

                // The player takes the heading and frame of boats[1], which was laid out with the
                // same direction.
                playerBoat.heading = boats[1].heading;
                playerBoat.frameIndex = boats[1].frameIndex;
                game.setTrack(3, false);
                break;
            }
            case 1:
                break;
            case 2:
                // Flags held during the start sequence are cleared so the race starts with no
                // input, drifting is switched off, and the theme music 5 + theme starts.
                upHeld = false;
                downHeld = false;
                leftHeld = false;
                rightHeld = false;
                boostLatched = false;
                playerBoat.setDrifting(false);
                game.setTrack(5 + selectedTrack / 3, true);
                break;
            case 3: {
                // The player's place is the number of other boats already at maxLaps when the
                // player finishes.
                boatsAhead = 0;

                for(int index = 1; index < 6; ++index) {
                    if (boats[index].lapCount >= maxLaps) {
                        ++boatsAhead;
                    }
                }

                placeIcon = boatsAhead + 22;
                placeRank = boatsAhead;
                // Packs the clock into one number, so 1:23.45 becomes 12345.
                raceHundredths = minutes * 10000 + seconds * 100 + centiseconds;
                // Base prize is (difficulty + 1) × track price / 3, then 4% less for each step of
                // selectedBoat. Price 300 at difficulty 1 gives 200; with selectedBoat 2 that
                // becomes 192 and then 184.
                int reward = (difficulty + 1) * game.trackPrices[selectedTrack] / 3;

                for(int index = 0; index < selectedBoat; ++index) {
                    reward = reward * 96 / 100;
                }

                // Second place keeps 3/5 and third 2/5. From fourth place on the prize is a tenth,
                // divided by placeRank − 2: 184 becomes 110 for second place and 9 for fifth
                // (placeRank 4).
                if (placeRank > 0) {
                    switch(placeRank) {
                        case 0:
                            break;
                        case 1:
                            reward = reward * 3 / 5;
                            break;
                        case 2:
                            reward = reward * 2 / 5;
                            break;
                        default:
                            reward = reward / 10 / (placeRank - 2);
                            break;
                    }
                }

                game.setTrack(9, false);
                prize = reward;
                break;
            }
            default:
                break;
        }

    }

    /**
     * downHeld applies the brake, while leftHeld and rightHeld steer. upHeld has no effect
     * here.
     */
    public static void applyInput(AiCar boat) {
        if (downHeld) {
            boat.applyBrake();
        }

        if (leftHeld) {
            boat.steer(true);
        } else if (rightHeld) {
            boat.steer(false);
        }

    }

    /**
     * Leaves this mode: starts track 0, sets screen mode 1 and hands over to screen 3.
     */
    private static void returnToMenu() {
        game.setTrack(0, true);
        game.setScreenMode((byte)1);
        game.setScreen((byte)3);
    }

    /**
     * Skips painting while introFrames counts down after a race ends. Otherwise it paints the menu
     * screen, or the race with its HUD and any start or finish overlay.
     */
    public void draw(DrawSurface surface) {
        if (introFrames > 0) {
            --introFrames;
        } else {
            if (menuActive != 0) {
                paintCurrentScreen(surface);
            } else {
                int shakeX = 0;
                int shakeY = 0;
                boolean shaking = false;
                // The world and the speed and drift bars are painted before the shake offset is
                // applied. Only the lap display, minimap and wrong-way banner shake, and the
                // offset is undone before the overlays.
                paintRace(surface);
                paintBoatBars(surface, 6, 179, playerBoat);
                if (game.shakeTime > 0) {
                    shaking = true;
                    --game.shakeTime;
                    // Each shaking frame uses randomInt(5) − 2 on both axes and uses up one frame
                    // of game.shakeTime.
                    shakeX = game.randomInt(5) - 2;
                    shakeY = game.randomInt(5) - 2;
                    surface.translate(shakeX, shakeY);
                }

                paintLapDisplay(surface);
                paintMinimap(surface);
                if (wrongWay) {
                    int bannerY = 34;
                    int bannerHeight = smallFont.getLineHeight() + 4;
                    surface.setColor(16756759);
                    surface.fillRect(0, bannerY, 176, bannerHeight);
                    surface.setColor(16777215);
                    surface.drawLine(0, bannerY, 175, bannerY);
                    surface.drawLine(0, bannerY + bannerHeight, 175, bannerY + bannerHeight);
                }

                // (frameCounter >> 1 & 1) == 0 blinks the text: two frames shown, two frames
                // hidden.
                if (wrongWay & (frameCounter >> 1 & 1) == 0) {
                    smallFont.drawAligned(surface, 88, 36, "Wrong Direction", (byte)1);
                }

                if (shaking) {
                    surface.translate(-shakeX, -shakeY);
                }

                if (phase == 3) {
                    surface.setColor(16698188);

                    // Five horizontal lines sway around y 104 at different speeds: the lookup
                    // argument grows with (wave + 1) × 11, and the result is scaled by 15 and
                    // shifted down 10 bits. Thicker lines have higher wave numbers.
                    for(int wave = 5; --wave >= 0; ) {
                        surface.fillRect(0, 104 + (game.sinLookup(stateTicks * (wave + 1) * 11) * 15 >> 10), 176, wave + 2 >> 1);
                    }

                    // The prompt only appears after stateTicks passes 50, the same point from
                    // which keyPressed accepts a key.
                    game.drawSprite(surface, 58, 176 - game.spriteDrawWidths[58] >> 1, 208 - game.spriteDrawHeights[58] >> 1, 0);
                    if (stateTicks > 50) {
                        smallFont.drawAligned(surface, 88, (208 + game.spriteDrawHeights[58] >> 1) + smallFont.getLineHeight() / 2, "Press Any Key", (byte)1);
                    }
                } else if (phase == 1) {
                    // The start sequence clamps stateTicks to 39 for the sprites. After tick 40
                    // only the lines keep moving, and they shrink by a tenth of the width per
                    // tick.
                    int clampedTicks = stateTicks;
                    if (clampedTicks >= 40) {
                        clampedTicks = 39;
                    }

                    int step = clampedTicks % 10;
                    surface.setColor(16698188);

                    for(int wave = 5; --wave >= 0; ) {
                        surface.fillRect(0, 104 + (game.sinLookup(stateTicks * (wave + 1) * 11) * 15 >> 10), stateTicks < 40 ? 176 : 176 * (9 - stateTicks % 10) / 10, wave + 2 >> 1);
                    }

                    // Each block of ten ticks shows one sprite: 56, 55 and 54 for blocks 0 to 2,
                    // then 57.
                    int countIndex = clampedTicks / 10;
                    int sprite;
                    if (countIndex <= 2) {
                        sprite = 56 - countIndex;
                    } else {
                        sprite = 57;
                    }

                    int slideX;
                    // Each sprite slides in from the left on a quadratic curve, step² × 88 / 25,
                    // giving x 0, 3, 14, 31, 56 and 88 for steps 0 to 5, and then holds at the
                    // centre.
                    if (step <= 5) {
                        slideX = step * step * 88 / 25;
                    } else {
                        slideX = 88;
                    }

                    int spriteY = 208 - game.spriteDrawHeights[sprite] >> 1;
                    game.drawSpriteAt(surface, sprite, slideX - (game.spriteDrawWidths[sprite] >> 1), spriteY);

                }
            }
        }
    }

    /**
     * Draws the minimap in the bottom-right corner with a 3×3 dot for each opponent and a marker
     * image for the player.
     */
    private static void paintMinimap(DrawSurface surface) {
        resetClip();
        surface.drawImage(trackImage, trackOffsetX, trackOffsetY);
        // Single-lap tracks use half-scale maps, so their cell coordinates are shifted right one
        // bit; cell 40 becomes pixel 20.
        int shift = selectedTrack % 3 == 2 ? 1 : 0;

        // Opponents in slots 1 to 5 use laneColors[slot] with a white centre pixel.
        for(int index = 6; --index >= 1; ) {
            AiCar boat = boats[index];
            int dotX = (boat.cellX >> shift) + trackOffsetX;
            int dotY = (boat.cellY >> shift) + trackOffsetY;
            surface.setColor(laneColors[index]);
            surface.fillRect(dotX - 1, dotY - 1, 3, 3);
            surface.setColor(16777215);
            surface.drawLine(dotX, dotY, dotX, dotY);
        }

        int playerX = (playerBoat.cellX >> shift) + trackOffsetX;
        int playerY = (playerBoat.cellY >> shift) + trackOffsetY;
        // The clip is cleared so the player marker may extend past the map edge; its bottom centre
        // sits on the player's cell.
        surface.clearClip();
        surface.drawImage(145, playerX - (game.imageWidths[145] >> 1), playerY - game.imageHeights[145]);
    }

    /**
     * The title is drawn in full; the subtitle types in one character per tick from stateTicks and
     * is centred at x 88.
     */
    public static void paintTitles(DrawSurface surface) {
        titleFont.draw(surface, 4, 4, titleChars);
        int length = subtitleChars.length;
        // The stateTicks >= 0 test guards against a negative count from frames where stateTicks
        // has just been reset.
        if (stateTicks < length && stateTicks >= 0) {
            length = stateTicks;
        }

        largeFont.drawAligned(surface, 88, 127, subtitleChars, 0, length, (byte)1);
    }

    /**
     * Every menu screen gets the scrolling background, header and titles, then the content chosen
     * by screenState. The main menu returns early, and ids without a case show only the shared
     * parts.
     */
    public static void paintCurrentScreen(DrawSurface screen) {
        paintBackground(screen);
        paintTitles(screen);
        switch(screenState) {
            case 0:
                paintMainMenu(screen);
                return;
            case 1:
                paintShop(screen);
                break;
            case 2:
                // The shipyard shows the boat panel, arrows when more than one boat is unlocked,
                // and a single indicator row over all six boat flags.
                paintItemPanel(screen);
                if (multipleOwned) {
                    paintArrows(screen);
                }

                paintItemRow(screen, game.unlocked[1], selectedItem, game.unlocked[1].length, 0);
                MenuScreen.drawSoftKeys(screen, "Select", "Back");
                break;
            case 3:
                paintWaterways(screen);
                break;

            case 7:
                paintResult(screen);
                break;
            default:
                break;
        }

    }

    /**
     * Paints the result screen: decorative lines, the chosen boat, a medal for the first three
     * places, the place sprite, and the time and reward rows.
     */
    private static void paintResult(DrawSurface surface) {
        surface.setColor(-20202);
        // The decoration is positioned from the height of background image 2, so it follows any
        // change to that image.
        int lineY = 21 + game.imageHeights[2] - 8 - 6 - 3 - 20;
        for(int step = 0; step < 8; ++step) {
            surface.drawLine(126 - step + 8, lineY + step, 175, lineY + step);
        }

        lineY += 8;
        surface.drawLine(52, lineY, 175, lineY);
        ++lineY;
        surface.fillRect(51, lineY, 125, 3);
        lineY += 3;

        for(int step = 0; step < 6; ++step) {
            surface.drawLine(51 + step, lineY + step, 175, lineY + step);
        }

        lineY += 6;
        surface.setColor(15111681);
        surface.drawLine(58, lineY, 175, lineY);
        surface.drawLine(57, lineY, 51, lineY - 6);
        int boatSprite = selectedBoat % 3;
        game.drawSprite(surface, boatSprite, 176 - game.spriteDrawWidths[boatSprite] >> 1, 41, 0);
        // placeRank 0 to 2 shows animation 20 with medal sprite 44 + placeRank centred over it.
        if (placeRank <= 2) {
            game.advanceAnimation(20);
            game.drawAnimation(surface, 20, 176 - game.animWidths[20] - 4, lineY - game.animHeights[20] - 3 - 6, 0);
            int medal = 44 + placeRank;
            game.drawSpriteAt(surface, medal, 176 - game.spriteDrawWidths[medal] - 4 - (game.animWidths[20] - game.spriteDrawWidths[medal] >> 1), lineY - game.spriteDrawHeights[medal] - 3 - 6);
        }

        int placeSprite = placeRank + 22;
        game.drawGroup(surface, placeSprite, 176 - game.groupWidths[placeSprite] >> 1, lineY - game.groupHeights[placeSprite] - 1);
        BitmapFont font = smallFont;
        // The two value rows start two text lines below y 135 and are spaced by a line plus 10
        // pixels.
        int textY = 135 + (font.getLineHeight() << 1);
        int rowGap = font.getLineHeight() + 10;
        font.drawAligned(surface, 84, textY, "Your Time:", (byte)2);
        font.drawAligned(surface, 84, textY + rowGap, "Reward:", (byte)2);
        surface.setColor(16763472);
        int underlineY = textY - 2 + font.getLineHeight() + 1;
        int fontHeight = font.getLineHeight();
        surface.drawLine(fontHeight, underlineY, 175, underlineY);
        surface.drawLine(0, underlineY - fontHeight, fontHeight, underlineY);
        int secondUnderlineY = underlineY + rowGap;
        surface.drawLine(fontHeight, secondUnderlineY, 175, secondUnderlineY);
        surface.drawLine(0, secondUnderlineY - fontHeight, fontHeight, secondUnderlineY);
        surface.setColor(15111681);
        // Filled boxes behind the time and reward values start at x 86, and the text starts 2
        // pixels inside them.
        surface.fillRect(86, textY - 2, 89, fontHeight + 1);
        surface.fillRect(86, textY - 2 + rowGap, 89, fontHeight + 1);
        if (resultTime != null) {
            font.draw(surface, 88, textY, resultTime);
        }

        if (resultReward != null) {
            int rewardWidth = font.textWidth(resultReward);
            font.draw(surface, 88, textY + rowGap, resultReward);
            game.drawSpriteAt(surface, 105, 91 + rewardWidth, textY + rowGap - 7);
        }

        MenuScreen.drawSoftKeys(surface, "Continue", "Play Again");
    }

    /**
     * Paints a 90×75 window at (43, 37) with water tiles under the tutorial boat, the boat at the
     * centre, its bars, and the current help page.
     */
    public static void paintTutorial(DrawSurface surface) {
        scrollX = 43;
        surface.setClip(scrollX, 37, 90, 75);
        int boatX = tutorialBoat.posX >> 10;
        int boatY = tutorialBoat.posY >> 10;
        // The tile offsets are brought into (−24, 0]; the % result is positive when the coordinate
        // is negative, so 24 is subtracted. stateTicks >> 2 scrolls the tiles one pixel every four
        // ticks.
        int startRow = -(boatY % 24);
        int startCol = -((boatX + (stateTicks >> 2)) % 24);
        if (startRow > 0) {
            startRow -= 24;
        }

        if (startCol > 0) {
            startCol -= 24;
        }

        for(int row = startRow; row < 75; row += 24) {
            for(int col = startCol; col < 90; col += 24) {
                surface.drawImage(106, col + scrollX, row + 37);
            }
        }

        surface.setColor(16763472);
        surface.drawRect(scrollX, 37, 89, 74);
        paintBoat(surface, tutorialBoat, 88, 74, false);
        paintBoatBars(surface, 8, 98, tutorialBoat);
        MenuScreen.drawSoftKeys(surface, null, "Back");
        // The help text reveals two characters per tick, up to the page's length.
        int shown = Math.min(stateTicks * 2, RaceGame.helpLines[tutorialPage].length);
        smallFont.draw(surface, 6, 142, RaceGame.helpLines[tutorialPage], 0, shown);
    }

    /**
     * Paints the waterways screen: track art, difficulty indicator rows, best times, the
     * difficulty label with its arrows, and the medal counts for the selected track.
     */
    private static void paintWaterways(DrawSurface surface) {
        paintListBox(surface);
        if (multipleOwned) {
            paintArrows(surface);
        }

        for(int row = 0; row < 3; ++row) {
            // All three difficulty rows are drawn, but only the row for the current difficulty
            // marks the selected track.
            paintItemRow(surface, ownedItems[row], row == difficulty ? selectedItem : -1, ownedItems[row].length, row);
        }

        MenuScreen.drawSoftKeys(surface, "Select", "Back");

        // Shows visibleRows best-time lines starting at listScroll, each in a bordered box as wide
        // as the widest line.
        for(int row = 0; row < visibleRows; ++row) {
            int rowY = 138 + lineHeight * row;
            surface.setColor(16763472);
            surface.drawRect(listX - 1, rowY - 1, maxLabelWidth - 1, lineHeight - 2);
            surface.setColor(15111681);
            surface.fillRect(listX, rowY, maxLabelWidth - 2, lineHeight - 2);
            smallFont.draw(surface, listX, rowY, timeBuffers[row + listScroll]);
        }

        // The difficulty label sits above the bottom edge of background image 2, right-aligned 5
        // pixels from the screen edge.
        int labelY = 21 + game.imageHeights[2] - (smallFont.getLineHeight() << 1) - 15;
        int labelBoxWidth = smallFont.textWidth(RaceGame.levelNames[difficulty]) + 4;
        int labelBoxX = 176 - labelBoxWidth - 5;
        resetClip();
        surface.setColor(16763472);
        surface.fillRect(labelBoxX, labelY, labelBoxWidth, smallFont.getLineHeight() + 1);
        surface.setColor(15111681);
        surface.drawRect(labelBoxX, labelY, labelBoxWidth, smallFont.getLineHeight() + 1);
        smallFont.draw(surface, labelBoxX + 2, labelY + 2, RaceGame.levelNames[difficulty]);
        // The arrows above and below the label are nudged by the pulse values that keyPressed
        // sets. The pulses are cleared right after drawing, so each change bumps an arrow for one
        // frame.
        game.drawSprite(surface, 26, labelBoxX - game.spriteDrawWidths[26], labelY + leftArrowPulse - smallFont.getLineHeight() + 1, 2);
        game.drawSpriteAt(surface, 26, labelBoxX - game.spriteDrawWidths[26], labelY + game.spriteDrawHeights[26] + 2 + rightArrowPulse - smallFont.getLineHeight() + 1);
        leftArrowPulse = 0;
        rightArrowPulse = 0;
        // Medal counts are indexed by selectedItem as the track, three per difficulty.
        byte[] medals = game.placeCounts[selectedItem];
        // Medal counts are stored three per difficulty, so difficulty 2 reads entries 6 to 8.
        int levelOffset = difficulty * 3;
        paintMedals(surface, false, medals[levelOffset], medals[1 + levelOffset], medals[2 + levelOffset]);
    }

    /**
     * Paints the shop: money, the two category tabs, the item preview and price, the indicator
     * row, and whichever dialog is open.
     */
    private static void paintShop(DrawSurface surface) {
        paintMoney(surface);
        int tabY = 24;
        surface.setColor(16757272);
        byte tabHeight = game.spriteDrawHeights[52];
        resetClip();
        surface.fillRect(0, tabY, 45, tabHeight);
        game.drawSpriteAt(surface, 52, 45, tabY);
        // Sprite 51 marks the active tab, and the tab icons switch between 47/48 and 49/50 with
        // shopMode.
        if (shopMode == 0) {
            game.drawSpriteAt(surface, 51, 3, tabY + 1);
        }

        game.drawSpriteAt(surface, 48 - shopMode, 3 + game.spriteDrawWidths[51] + 2, tabY + 1);
        int secondTabY = 24 + tabHeight + 1;
        resetClip();
        surface.fillRect(0, secondTabY, 45, tabHeight);
        game.drawSpriteAt(surface, 52, 45, secondTabY);
        if (shopMode == 1) {
            game.drawSpriteAt(surface, 51, 3, secondTabY + 1);
        }

        game.drawSpriteAt(surface, 50 - shopMode, 3 + game.spriteDrawWidths[51] + 2, secondTabY + 1);
        boolean waterways = shopMode == 0;
        // selectedItem is −1 right after a switch between categories; enterScreen(1) then sets it
        // back to 0.
        if (selectedItem >= 0) {
            if (waterways) {
                int lineBase = 157;
                int lineEnd = listX;
                resetClip();
                surface.setColor(15111681);
                int lineY = lineBase + largeFont.getLineHeight();
                surface.drawLine(0, lineY, lineEnd, lineY);
                surface.drawLine(lineEnd, lineY, lineEnd + 12, lineY - 12);
                surface.drawLine(lineEnd + 12, lineY - 12, 175, lineY - 12);
                paintListBox(surface);
            } else {
                paintItemPanel(surface);
            }

            int priceY = 120 - game.spriteDrawHeights[53];
            if (itemOwned) {
                if (shopMode == 0) {
                    smallFont.drawAligned(surface, 172, priceY, "Unlocked", (byte)2);
                } else {
                    smallFont.drawAligned(surface, 172, priceY, "Sold", (byte)2);
                }
            } else {
                int priceX = 172 - game.spriteDrawWidths[53];
                game.drawSpriteAt(surface, 53, priceX, priceY);
                game.drawSpriteAt(surface, 105, priceX + game.spriteDrawWidths[53] - game.spriteDrawWidths[105] - 2, priceY - 5);
                // The price text is rebuilt only when the price changes, which avoids creating a
                // string every frame.
                if (lastPrice != itemPrice) {
                    lastPrice = itemPrice;
                    priceChars = Integer.toString(lastPrice).toCharArray();
                }

                largeFont.drawAligned(surface, priceX - 20 + game.spriteDrawWidths[53], priceY + 2, priceChars, (byte)2);
            }
        }

        // Track flags hold three rows of nine, so the shop shows a third of them (the first row);
        // boats show all six.
        int rowLength = shopMode == 0 ? game.unlocked[shopMode].length / 3 : game.unlocked[shopMode].length;
        paintArrows(surface);
        paintItemRow(surface, game.unlocked[shopMode], selectedItem, rowLength, 0);
        // Dialogs take priority in this order: the purchase confirmation, then the purchase
        // question (or a not-enough-money message), then the plain soft keys.
        if (purchaseDone) {
            int message = shopMode + 2;
            paintMessageBox(surface, menuLabels[message], 4, 132, 168, 66);
            MenuScreen.drawSoftKeys(surface, "Confirm", null);
        } else if (purchasePrompt) {
            // Message shopMode asks about buying a track or a boat, and message 4 is shown when
            // the player cannot afford the item.
            int message = canAfford ? shopMode : 4;
            paintMessageBox(surface, menuLabels[message], 4, 132, 168, 66);
            if (canAfford) {
                MenuScreen.drawSoftKeys(surface, "Yes", "No");
            } else {
                MenuScreen.drawSoftKeys(surface, null, "Back");
            }
        } else {
            MenuScreen.drawSoftKeys(surface, selectedItem >= 0 && !itemOwned ? "Purchase" : "", "Back");
        }
    }

    /**
     * Draws the left and right arrows, centred on the background band, with sprite 27 mirrored for
     * the left arrow.
     */
    private static void paintArrows(DrawSurface surface) {
        int arrowY = 21 + (game.imageHeights[2] - game.spriteDrawHeights[27] >> 1);
        // + binds tighter than &, so this is (1 + stateTicks) & 1: for the first four ticks of a
        // scroll the arrow on the scroll's side moves down by 1, 0, 1, 0 pixels.
        int leftBump = stateTicks < 4 && scrollDir < 0 ? 1 + stateTicks & 1 : 0;
        int rightBump = stateTicks < 4 && scrollDir > 0 ? 1 + stateTicks & 1 : 0;
        game.drawSprite(surface, 27, 4, arrowY + leftBump, 1);
        game.drawSpriteAt(surface, 27, 172 - game.spriteDrawWidths[27], arrowY + rightBump);
    }

    /**
     * Draws one row of 7-pixel indicator boxes, 8 pixels apart and ending at x 172. Nine boxes
     * start at 172 − 72 = 100. Unlocked items use the lighter colours, and the highlighted box
     * gets sprite 26 centred on it.
     */
    private static void paintItemRow(DrawSurface surface, boolean[] owned, int highlight, int limit, int row) {
        int rowY = 24 + row * 8;
        int count = Math.min(owned.length, limit);
        int boxX = 172 - 8 * count;
        int markerX = 0;
        for(int item = 0; item < count; ++item) {
            resetClip();
            if (owned[item]) {
                surface.setColor(3377407);
            } else {
                surface.setColor(3355443);
            }

            surface.drawRect(boxX, rowY, 6, 6);
            if (owned[item]) {
                surface.setColor(15658734);
            } else {
                surface.setColor(8947848);
            }

            surface.fillRect(boxX + 1, rowY + 1, 5, 5);
            if (highlight == item) {
                markerX = boxX;
            }

            boxX += 8;
        }

        // markerX stays 0 when no box is highlighted, as with highlight −1; box positions are
        // never 0 for the counts drawn here.
        if (markerX != 0) {
            game.drawSpriteAt(surface, 26, markerX + (7 - game.spriteDrawWidths[26] >> 1), rowY + (7 - game.spriteDrawHeights[26] >> 1));
        }
    }

    /**
     * Shows the selected boat and three star rows of its stats.
     */
    private static void paintItemPanel(DrawSurface surface) {
        int sprite = selectedItem;
        int spriteX = 176 - game.spriteDrawWidths[sprite] >> 1;
        int spriteY = 21 + (game.imageHeights[2] - game.spriteDrawHeights[sprite] >> 1);
        // While waiting to scroll, the sprite slides off by 30 pixels per tick in scrollDir. For
        // five ticks after the switch it slides in from the opposite side. After that it bobs 3
        // pixels up and down.
        if (scrolling) {
            game.drawSpriteAt(surface, sprite, spriteX + scrollDir * stateTicks * 30, spriteY);
        } else if (stateTicks < 5) {
            game.drawSpriteAt(surface, sprite, spriteX - (5 - stateTicks) * 30 * scrollDir, spriteY);
        } else {
            game.drawSpriteAt(surface, sprite, spriteX, spriteY + (game.sinLookup(stateTicks * 64) * 3 >> 10));
        }

        int rowY = 151;
        int starX = 4 + labelWidth + 5;
        // The underline runs past room for five stars, then steps up 10 pixels to the right edge.
        int lineEnd = starX + (game.spriteDrawWidths[51] + 2) * 5 - 3;
        surface.setColor(15111681);
        for(int stat = 0; stat < 3; ++stat) {
            int lineY = rowY + 10;
            resetClip();
            surface.drawLine(0, lineY, lineEnd, lineY);
            surface.drawLine(lineEnd, lineY, lineEnd + 10, lineY - 10);
            surface.drawLine(lineEnd + 10, lineY - 10, 175, lineY - 10);
            int stars = game.boatStats[selectedItem][stat];
            // Draws one star per point of this stat from the boat's stats.
            while(--stars >= 0) {
                game.drawSpriteAt(surface, 51, starX + (game.spriteDrawWidths[51] + 2) * stars, rowY);
            }

            largeFont.drawAligned(surface, 4 + labelWidth, rowY + 2, RaceGame.statNames[stat], (byte)2);
            rowY += 11;
        }
    }

    /**
     * Shows the selected track's theme art over image 12 and, in the box left of the best-time
     * column, the minimap image 123 + selectedItem that the race also uses.
     */
    private static void paintListBox(DrawSurface surface) {
        int trackSprite = 9 + selectedItem / 3;
        int trackX = 176 - game.imageWidths[trackSprite] >> 1;
        int trackY = 21 + (game.imageHeights[2] - game.imageHeights[trackSprite] >> 1);
        resetClip();
        // Image 12 is placed so that a quarter of its height lies under the bottom edge of the
        // theme art.
        surface.drawImage(12, 176 - game.imageWidths[12] >> 1, trackY + game.imageHeights[trackSprite] - (game.imageHeights[12] * 3 >> 2));
        surface.drawImage(trackSprite, trackX, trackY);
        int boxX = 8;
        int boxY = 138;
        int boxWidth = listX - 8 - 4;
        int boxHeight = 68 - game.spriteDrawHeights[29] - 2;
        // The box spans from x 8 to 4 pixels before listX, so a wider best-time column narrows the
        // preview box.
        surface.setClip(boxX, boxY - 1, boxWidth, boxHeight);
        surface.setColor(15111681);
        surface.fillRect(boxX + 1, boxY, boxWidth - 2, boxHeight - 2);
        int preview = 123 + selectedItem;
        surface.drawImage(preview, boxX + (boxWidth - game.imageWidths[preview] >> 1), 138 + (boxHeight - game.imageHeights[preview] >> 1));
        surface.setColor(16763472);
        surface.drawRect(boxX, boxY - 1, boxWidth - 1, boxHeight - 1);
    }

    /**
     * Draws a box with a two-colour border and a filled centre, then the wrapped lines one
     * smallFont line apart from 4 pixels inside the top-left corner.
     */
    private static void paintMessageBox(DrawSurface surface, String[] lines, int x, int y, int width, int height) {
        resetClip();
        surface.setColor(16763472);
        surface.drawRect(x, y, width - 1, height - 1);
        surface.setColor(12895426);
        surface.drawRect(x + 1, y + 1, width - 1 - 2, height - 1 - 2);
        surface.setColor(16777215);
        surface.fillRect(x + 2, y + 2, width - 4, height - 4);

        // Lines are drawn from last to first; the order does not change the result because the
        // lines do not overlap.
        for(int line = lines.length; --line >= 0; ) {
            smallFont.draw(surface, x + 4, y + line * smallFont.getLineHeight() + 4, lines[line]);
        }

    }

    /**
     * Shows the two stacked logo groups, with the one for the current choice bobbing, plus money,
     * total medals and the hint for that choice.
     */
    private static void paintMainMenu(DrawSurface surface) {
        int bounce = 0;
        if (stateTicks < 2) {
            bounce = stateTicks;
        }

        int logoY = 21 + (game.imageHeights[2] - (game.groupHeights[18] << 1) >> 1);
        int logoX = 176 - game.groupWidths[18] >> 1;
        // frameCounter << 7 advances the lookup quickly, and >> 10 scales the result down to a
        // swing of about one pixel.
        int wobble = game.sinLookup(frameCounter << 7) >> 10;
        // menuChoice 0 swaps logo group 18 for 19, and choice 1 swaps group 21 in for 20; the
        // swapped group is the one that bobs.
        if (menuChoice == 0) {
            game.drawGroup(surface, 19, logoX, logoY + bounce + wobble);
            game.drawGroup(surface, 20, logoX, logoY + game.groupHeights[18] - 10);
        } else {
            game.drawGroup(surface, 18, logoX, logoY);
            game.drawGroup(surface, 21, logoX, logoY + game.groupHeights[18] - 10 + bounce + wobble);
        }

        paintMoney(surface);
        paintMedals(surface, true, game.goldMedals, game.silverMedals, game.bronzeMedals);
        String[] hint = hintTexts[menuChoice];

        for(int line = 0; line < hint.length; ++line) {
            smallFont.drawAligned(surface, 88, 138 + smallFont.getLineHeight() * line, hint[line], (byte)1);
        }

        MenuScreen.drawSoftKeys(surface, "Confirm", "Back");
    }

    /**
     * Paints the shared menu backdrop: a scrolling band, the header with its corner sprite, the
     * subtitle bar between two easing caps, and the footer.
     */
    public static void paintBackground(DrawSurface screen) {
        short tileWidth = game.imageWidths[2];
        // As frameCounter grows, (MAX − frameCounter) % width shrinks, so the tiles move right one
        // pixel per frame; any positive start is pulled back by one tile width.
        int tileX = -(Integer.MAX_VALUE - frameCounter) % tileWidth;
        if (tileX > 0) {
            tileX -= tileWidth;
        }

        screen.setClip(0, 0, 176, 208);

        for(int x = tileX; x < 176; x += tileWidth) {
            screen.drawImage(2, x, 20);
        }

        // The header fill stops where sprite 25 begins at the right edge.
        int headerWidth = 176 - game.spriteDrawWidths[25];
        screen.setColor(16756759);
        screen.fillRect(0, 0, headerWidth, 21);
        screen.fillRect(headerWidth, 0, 20, 20);
        game.drawSprite(screen, 25, headerWidth, 0, 0);
        resetClip();
        screen.setColor(16557060);
        screen.drawLine(0, 21, headerWidth, 21);
        screen.setColor(16763472);
        screen.fillRect(0, 128, 176, 5);
        int capHeight = game.spriteDrawHeights[28];
        int capWidth = game.spriteDrawWidths[28];
        // The cap position eases halfway toward its target each frame, and lastCapX carries the
        // previous value between frames.
        int capX = (176 - subtitleWidth - capWidth * 2 >> 1) + lastCapX >> 1;
        lastCapX = capX;
        int halfCap = capHeight >> 1;
        // The bar spans the gap between the two mirrored caps, so a narrower cap gap gives a
        // narrower bar.
        int barWidth = 176 - (capX + capWidth) * 2;
        int barX = capX + capWidth;
        int barY = 128 - halfCap + 2;
        screen.setColor(16756759);
        screen.fillRect(0, 133, 176, 81);
        // An empty subtitle has width 0 and draws no caps or bar.
        if (subtitleWidth > 0) {
            game.drawSpriteAt(screen, 28, capX, barY);
            game.drawSprite(screen, 28, 176 - capX - capWidth, barY, 1);
            resetClip();
            screen.setColor(16763472);
            screen.drawLine(barX, barY, barX + barWidth, barY);
            screen.setColor(16756759);
            screen.drawLine(barX, barY + 1, barX + barWidth, barY + 1);
            screen.drawLine(barX, barY + 2, barX + barWidth, barY + 2);
            screen.setColor(12895426);
            screen.drawLine(barX, barY + 3, barX + barWidth, barY + 3);
            screen.setColor(16777215);
            screen.fillRect(barX, barY + 4, barWidth, 11);
            screen.setColor(16163584);
            screen.drawLine(barX, barY + 12 + 5, barX + barWidth, barY + 12 + 5);
        }

        paintFooter(screen);
    }

    /**
     * Outside transitions the offset halves its distance to 60 each frame: 0, 30, 45, 52, 56, 58,
     * 59, where it stays. During a transition it holds for two ticks, then drops 10 per frame
     * until it passes −30.
     */
    public static void slideFooter() {
        if (transitioning) {
            if (transitionTicks > 2 && footerOffset > -30) {
                footerOffset -= 10;
            }
        } else {
            footerOffset = 60 + footerOffset >> 1;
        }

    }

    /**
     * Paints the footer bar between two mirrored end sprites placed footerOffset from each edge,
     * with white margins outside them.
     */
    public static void paintFooter(DrawSurface surface) {
        slideFooter();
        resetClip();
        int offset = footerOffset;
        int barY = 208 - game.spriteDrawHeights[29];
        // The bar width is the screen minus twice (offset + end sprite width), so a larger offset
        // narrows it symmetrically.
        int barWidth = 176 - (offset + game.spriteDrawWidths[29] << 1);
        int barX = offset + game.spriteDrawWidths[29];
        surface.setColor(15111681);
        surface.drawLine(barX, barY, barX + barWidth, barY);
        surface.setColor(16227601);
        surface.fillRect(barX - 10, barY + 1, barWidth + 20, 208 - barY - 2);
        surface.setColor(16777215);
        surface.fillRect(0, barY, offset, 208 - barY - 3);
        surface.fillRect(176 - offset, barY, offset, 208 - barY - 3);
        surface.setColor(16227601);
        surface.drawLine(0, 207, 175, 207);
        surface.drawLine(0, 206, 175, 206);
        game.drawSpriteAt(surface, 29, offset, barY);
        game.drawSprite(surface, 29, 176 - offset - game.spriteDrawWidths[29], barY, 1);
        surface.clearClip();
        surface.setColor(15111681);
        surface.drawLine(0, barY, 176, barY);
        surface.setColor(16756759);
        surface.drawLine(0, barY + 1, 176, barY + 1);
        resetClip();
    }

    /**
     * Draws the lap counter, the race time and the place icon in the top corners.
     */
    private static void paintLapDisplay(DrawSurface surface) {
        game.drawSpriteAt(surface, 106, 4, 6);
        game.drawSpriteAt(surface, 106, 4, 20);
        game.drawSpriteAt(surface, 116, 8, 4);
        game.drawSpriteAt(surface, 119, 8, 18);
        int x = 36;
        int y = 4;
        int lap = playerBoat.lapCount;
        // The shown lap is the current one counted from 1, capped at maxLaps, so a boat that has
        // finished shows 4/4 rather than 5/4.
        if (lap < maxLaps) {
            ++lap;
        }

        int digit = 120 + lap % 10;
        game.drawSpriteAt(surface, digit, x, y);
        x += game.spriteDrawWidths[digit];
        int separator = 131;
        game.drawSpriteAt(surface, separator, x, y);
        x += game.spriteDrawWidths[separator];
        game.drawSpriteAt(surface, 120 + maxLaps, x, y);
        int timeX = 36;
        int timeY = y + 14;

        for(int pair = 0; pair < 3; ++pair) {
            int pairStart = pair << 1;
            // Only the minute tens digit is hidden when it is 0; every other digit is always
            // drawn.
            if (pair != 0 || lapDigits[pairStart] != 0) {
                digit = 120 + lapDigits[pairStart];
                game.drawSpriteAt(surface, digit, timeX, timeY);
                timeX += game.spriteDrawWidths[digit];
            }

            digit = 120 + lapDigits[pairStart + 1];
            game.drawSpriteAt(surface, digit, timeX, timeY);
            timeX += game.spriteDrawWidths[digit];
            if (pair < 2) {
                separator = 130;
                game.drawSpriteAt(surface, separator, timeX, timeY + 2);
                timeX += game.spriteDrawWidths[separator];
            }
        }

        game.drawGroup(surface, placeIcon, 172 - game.groupWidths[placeIcon], 2);
        resetClip();
    }

    /**
     * Draws one boat, in world coordinates with the camera offset when useCamera is set, or at a
     * fixed screen point otherwise, as in the tutorial.
     */
    public static void paintBoat(DrawSurface surface, AiCar boat, int x, int y, boolean useCamera) {
        int drawX = x - (useCamera ? cameraX : 0);
        int drawY = y + (useCamera ? -cameraY : 0);
        // Above topSpeed the boat jitters by randomInt(5) − 2 pixels on each axis.
        if (boat.speed > boat.topSpeed) {
            drawX += game.randomInt(5) - 2;
            drawY += game.randomInt(5) - 2;
        }

        int hullX = drawX;
        // boostCharge lifts the hull: boostCharge × 10 >> 10 pixels, so a charge of 512 raises it
        // 5.
        int hullY = drawY - (boat.boostCharge * 10 >> 10);
        int skin = boat.skin;
        int layer = skin % 3;
        // Off-screen boats are culled only in world mode, using the bounds of animation layer skin
        // % 3.
        if (useCamera && game.isOffScreen(hullX - game.animOriginX[layer], hullY - game.animOriginY[layer], game.animWidths[layer], game.animHeights[layer])) {
            return;
        }

        // The wake animation is only drawn in screen mode, above a quarter of topSpeed; its frame
        // alternates with frameCounter parity.
        if (boat.speed > boat.topSpeed >> 2) {
            int wakeFrame = (boat.frameIndex << 1) + (frameCounter & 1);
            if (!useCamera) {
                game.drawAnimationFrame(surface, 7, wakeFrame, drawX, drawY, 0);
            } else if (boat.speed > boat.topSpeed) {
            }
        }

        game.drawAnimationFrameSkinned(surface, skin % 3, boat.frameIndex, hullX, hullY, skin / 3 * 3);
    }

    /**
     * Draws the speed bar and the drift bar by clipping the full bar image to a width proportional
     * to the value.
     */
    public static void paintBoatBars(DrawSurface surface, int x, int y, AiCar boat) {
        game.drawSpriteAt(surface, 107, x, y + 3);
        game.drawSpriteAt(surface, 107, x, y + 14 + 3);
        short speedBarWidth = game.spriteDrawWidths[108];
        // Speed is shown relative to topSpeed, so a boat at half its top speed fills half the bar.
        int speedWidth = boat.speed * speedBarWidth / boat.topSpeed;
        int barX = x + 4;
        int barY = y + 4;
        surface.setClip(barX, barY, speedWidth, game.spriteDrawHeights[108]);
        surface.drawImage(game.spriteImages[108], barX + game.spriteSrcX[108], barY + game.spriteSrcY[108]);
        // driftMeter is out of 1000. Sprite 109 replaces 108 while drifting or once the meter is
        // full.
        int driftSprite = !boat.drifting && boat.driftMeter < 1000 ? 108 : 109;
        short driftBarWidth = game.spriteDrawWidths[driftSprite];
        int driftWidth = boat.driftMeter * driftBarWidth / 1000;
        surface.setClip(barX, barY + 14, driftWidth, game.spriteDrawHeights[driftSprite]);
        surface.drawImage(game.spriteImages[driftSprite], barX + game.spriteSrcX[driftSprite], barY + game.spriteSrcY[driftSprite] + 14);
        game.drawSpriteAt(surface, 117, x + 3, y - 4);
        game.drawSpriteAt(surface, 118, x + 3, y + 14 - 4);
    }

    /**
     * Paints the race world: scrolling water, the map tiles in view, wake trails, then the scenery
     * row by row with boats drawn between the rows, and finally the player marker.
     */
    public static void paintRace(DrawSurface surface) {
        // Animation layers 0 to 25 are advanced once per painted frame, before anything uses them.
        for(int layer = 0; layer < 26; ++layer) {
            game.advanceAnimation(layer);
        }

        game.viewTop = 0;
        game.viewHeight = 208;
        int tile = waterTile;
        // The water drifts on its own, half a pixel per frame in x and a quarter in y, on top of
        // the camera offset, within a 24-pixel cycle.
        int tileX = (cameraX + (frameCounter >> 1)) % 24;
        int tileY = (cameraY + (frameCounter >> 2)) % 24;
        // The offsets are made non-positive so the 2×2 block of water tiles always covers the
        // top-left corner.
        if (tileX > 0) {
            tileX *= -1;
        }

        if (tileY > 0) {
            tileY *= -1;
        }

        resetClip();
        surface.drawImage(tile, tileX, tileY);
        surface.drawImage(tile, tileX + game.imageWidths[tile], tileY);
        surface.drawImage(tile, tileX, tileY + game.imageHeights[tile]);
        surface.drawImage(tile, tileX + game.imageWidths[tile], tileY + game.imageHeights[tile]);
        // Only tile columns and rows that intersect the 176×208 view are visited; the + 24 − 1
        // rounds the far edge up to a whole tile.
        int firstCol = Math.max(0, cameraX / 24);
        int firstRow = Math.max(0, cameraY / 24);
        int lastCol = Math.min(game.mapColumns, (cameraX + 176 + 24 - 1) / 24);
        int lastRow = Math.min(game.mapRows, (cameraY + 208 + 24 - 1) / 24);
        byte[] remap = game.tileMap;
        surface.setClip(0, 0, 176, 208);
        int rowStartY = -(cameraY % 24);
        int cols = game.mapColumns;
        int drawY = rowStartY;
        int colStartX = -(cameraX % 24);

        for(int row = firstRow; row < lastRow; ++row) {
            int drawX = colStartX;
            int rowBase = row * cols;

            for(int col = firstCol; col < lastCol; ++col) {
                byte cell = remap[rowBase + col];
                // Cell value 106 is left undrawn so the water shows through.
                if (cell != 106) {
                    surface.drawImage(cell, drawX, drawY);
                }

                drawX += 24;
            }

            drawY += 24;
        }

        byte[] chunkKinds = game.objectTypes;
        byte[] chunkX = game.objectXs;
        byte[] chunkY = game.objectYs;
        // Scenery and wakes are considered three cells beyond the view, so objects anchored
        // off-screen can still overhang into it.
        int nearRow = Math.max(firstRow - 3, 0);
        int nearCol = Math.max(firstCol - 3, 0);
        int farRow = Math.min(lastRow + 3, game.mapRows);
        int farCol = Math.min(lastCol + 3, game.mapColumns);
        int spriteRowY = rowStartY + (nearRow - firstRow) * 24;
        int spriteColX = colStartX + (nearCol - firstCol) * 24;
        resetClip();

        // wake trails from each boat's recent positions
        for(int index = 0; index < 6; ++index) {
            AiCar boat = boats[index];
            // Each boat keeps a ring of three recent states, walked backwards from historyIndex.
            int head = boat.historyIndex;
            int slot = head;
            int headCol = (boat.posXHistory[head] >> 10) / 24;
            int headRow = (boat.posYHistory[head] >> 10) / 24;
            int next = head + 1;
            if (next >= 3) {
                next = 0;
            }

            int nextCol = (boat.posXHistory[next] >> 10) / 24;
            int nextRow = (boat.posYHistory[next] >> 10) / 24;
            if (headCol >= nearCol && headCol <= farCol && headRow >= nearRow && headRow <= farRow
                    || nextCol >= nearCol && nextCol <= farCol && nextRow >= nearRow && nextRow <= farRow) {
                int spread = 4;

                for(int step = 0; step < 3; ++step) {
                    ++spread;
                    if (boat.speedHistory[slot] > boat.topSpeed >> 1) {
                        // Adding 512 turns the heading half a circle (direction × 256 covers four
                        // directions in 1024), so the puffs move backwards from the boat at speed
                        // / 8 per frame.
                        int angle = boat.headingHistory[slot] + 512;
                        int distance = boat.speedHistory[slot] >> 3;
                        boolean spray = boat.speedHistory[slot] > boat.topSpeed && step < 3;
                        // The stored history positions themselves are moved, so each frame pushes
                        // older puffs further behind.
                        boat.posXHistory[slot] += game.sinLookup(angle) * distance >> 10;
                        boat.posYHistory[slot] += game.cosLookup(angle) * distance >> 10;
                        int screenX = (boat.posXHistory[slot] >> 10) - cameraX;
                        int screenY = (boat.posYHistory[slot] >> 10) - cameraY;
                        int sideAngle = -boat.headingHistory[slot];
                        int frame = boat.frameHistory[slot] + (stateTicks & 1);
                        int sprite = step < 1 ? 7 : 8;
                        // Two puffs sit on either side of the path, at a perpendicular offset of
                        // 5, 6 and 7 pixels for the three history entries.
                        int sx = game.sinLookup(sideAngle + 256) * spread >> 10;
                        int sy = game.cosLookup(sideAngle + 256) * spread >> 10;
                        int nsx = -sx;
                        int nsy = -sy;
                        int ax = sx + screenX;
                        int ay = sy + screenY;
                        int bx = nsx + screenX;
                        int by = nsy + screenY;
                        if (!game.isOffScreen(ax - game.animOriginX[7], ay - game.animOriginY[7], game.animWidths[7], game.animHeights[7])) {
                            game.drawAnimationFrame(surface, sprite, frame, ax, ay, 0);
                        }

                        if (!game.isOffScreen(bx - game.animOriginX[7], by - game.animOriginY[7], game.animWidths[7], game.animHeights[7])) {
                            game.drawAnimationFrame(surface, sprite, frame, bx, by, 0);
                        }

                        if (spray) {
                            game.drawAnimationFrame(surface, 8, frame, screenX + game.randomInt(15) - 7, screenY + game.randomInt(15) - 7, 0);
                        }
                    }

                    if (--slot < 0) {
                        slot = 2;
                    }
                }
            }
        }

        // Starts at the highest slot whose row is inside the drawing range; lower slots have equal
        // or higher rows and are drawn as their rows come up.
        int boatCursor = -1;

        for(int index = 6; --index >= 0; ) {
            if (boatRank[index] >= nearRow) {
                boatCursor = index;
                break;
            }
        }

        // Objects for cell c occupy entries objectCellStart[c] up to objectCellStart[c + 1], so
        // equal values mean the cell is empty.
        short[] rowIndex = game.objectCellStart;

        // scenery row by row, with boats drawn in between for depth ordering
        for(int row = nearRow; row < farRow; ++row) {
            int rowBase = row * cols;
            int drawX = spriteColX;
            // Cells inside the view are drawn without bounds checks, while the cells in the
            // three-cell margin go through paintSprite's visibility tests.
            boolean outsideRows = row < lastRow && row >= firstRow ? false : true;

            for(int col = nearCol; col < farCol; ++col) {
                int cell = rowBase + col;
                if (rowIndex[cell] != rowIndex[cell + 1]) {
                    short start = rowIndex[cell];
                    short end = rowIndex[cell + 1];
                    if (!outsideRows && col < lastCol && col >= firstCol) {
                        for(int part = end; --part >= start; ) {
                            byte kind = chunkKinds[part];
                            paintSprite(surface, game.objectKinds[kind], game.objectFlags[kind], chunkX[part] + drawX, chunkY[part] + spriteRowY, false);
                        }
                    } else {
                        for(int part = end; --part >= start; ) {
                            byte kind = chunkKinds[part];
                            paintSprite(surface, game.objectKinds[kind], game.objectFlags[kind], chunkX[part] + drawX, chunkY[part] + spriteRowY, true);
                        }
                    }
                }

                drawX += 24;
            }

            // After a row's scenery, boats whose row matches are drawn, so scenery in later rows
            // can cover them.
            if (boatCursor >= 0) {
                do {
                    if (boatRank[boatCursor] != row) {
                        break;
                    }

                    AiCar boat = boats[boatOrder[boatCursor]];
                    paintBoat(surface, boat, boat.posX >> 10, boat.posY >> 10, true);
                } while(--boatCursor >= 0);
            }

            spriteRowY += 24;
        }

        resetClip();
        // The marker above the player bobs 3 pixels and only shows while the player fleet is
        // active.
        if (boats[0] == playerBoat) {
            surface.drawImage(144, (playerBoat.posX >> 10) - cameraX - (game.imageWidths[144] >> 1), (playerBoat.posY >> 10) - cameraY - 20 + (game.sinLookup(frameCounter << 6) * 3 >> 10));
        }

        game.viewTop = 0;
        game.viewHeight = 208;
    }

    /**
     * Draws one scenery part by kind: 0 an image, 1 a sprite, 2 a group, 3 an animation at its
     * origin, 9 a composite. With clip set, parts that lie fully outside the 176×208 screen are
     * skipped.
     */
    private static void paintSprite(DrawSurface surface, int partType, int partIndex, int x, int y, boolean clip) {
        if (clip) {
            switch(partType) {
                case 0:
                    if (x < 176 && y < 208 && x + game.imageWidths[partIndex] >= 0 && y + game.imageHeights[partIndex] >= 0) {
                        resetClip();
                        surface.drawImage(partIndex, x, y);
                    }
                    return;
                case 1:
                    if (x < 176 && y < 208 && x + game.spriteDrawWidths[partIndex] >= 0 && y + game.spriteDrawHeights[partIndex] >= 0) {
                        game.drawSpriteAt(surface, partIndex, x, y);
                    }
                    return;
                case 2:
                    if (x < 176 && y < 208 && x + game.groupWidths[partIndex] >= 0 && y + game.groupHeights[partIndex] >= 0) {
                        game.drawGroup(surface, partIndex, x, y);
                    }
                    return;
                case 3:
                    if (x < 176 && y < 208 && x + game.animWidths[partIndex] >= 0 && y + game.animHeights[partIndex] >= 0) {
                        game.drawAnimation(surface, partIndex, x + game.animOriginX[partIndex], y + game.animOriginY[partIndex], 0);
                    }
                    return;
                case 9: {
                    // composite part: draw the referenced piece at its offset
                    short hit = game.tileDefStart[partIndex];
                    // A composite draws its first referenced part, shifted by that part's stored
                    // offsets plus one tile (24 pixels), using the same clip mode.
                    paintSprite(surface, game.tileDefImage[hit], game.tileDefX[hit], x + game.tileDefY[hit] + 24, y + game.tileDefTransform[hit] + 24, clip);
                    return;
                }
                default:
                    break;
            }
        } else {
            switch(partType) {
                case 0:
                    resetClip();
                    surface.drawImage(partIndex, x, y);
                    return;
                case 1:
                    game.drawSpriteAt(surface, partIndex, x, y);
                    return;
                case 2:
                    game.drawGroup(surface, partIndex, x, y);
                    return;
                case 3:
                    game.drawAnimation(surface, partIndex, x + game.animOriginX[partIndex], y + game.animOriginY[partIndex], 0);
                    return;
                case 9: {
                    short hit = game.tileDefStart[partIndex];
                    paintSprite(surface, game.tileDefImage[hit], game.tileDefX[hit], x + game.tileDefY[hit] + 24, y + game.tileDefTransform[hit] + 24, clip);
                    return;
                }
                default:
                    break;
            }
        }

    }

    /**
     * Sets the camera target, adds a look-ahead of 52 pixels vertically and 66 horizontally in the
     * direction of boats[0]'s frame, clamps the target to the map's scroll range, and then eases
     * the camera toward it.
     */
    public static void setCameraTarget(int targetX, int targetY, boolean followHeading) {
        AiCar leader = boats[0];
        cameraTargetX = targetX;
        cameraTargetY = targetY;
        // The 24 frame indices fall into eight groups of three, with 23 grouped alongside 0 and 1,
        // one group per compass direction.
        if (followHeading) {
            // look ahead in the direction the boat is facing
            switch(leader.frameIndex) {
                case 0:
                case 1:
                case 23:
                    cameraTargetY -= 52;
                    break;
                case 2:
                case 3:
                case 4:
                    cameraTargetY -= 52;
                    cameraTargetX += 66;
                    break;
                case 5:
                case 6:
                case 7:
                    cameraTargetX += 66;
                    break;
                case 8:
                case 9:
                case 10:
                    cameraTargetY += 52;
                    cameraTargetX += 66;
                    break;
                case 11:
                case 12:
                case 13:
                    cameraTargetY += 52;
                    break;
                case 14:
                case 15:
                case 16:
                    cameraTargetY += 52;
                    cameraTargetX -= 66;
                    break;
                case 17:
                case 18:
                case 19:
                    cameraTargetX -= 66;
                    break;
                case 20:
                case 21:
                case 22:
                    cameraTargetY -= 52;
                    cameraTargetX -= 66;
                    break;
                default:
                    break;
            }
        }

        // The clamp is applied after the look-ahead, so near map edges the look-ahead is cut
        // short.
        if (cameraTargetY < 0) {
            cameraTargetY = 0;
        } else if (cameraTargetY > game.maxScrollY) {
            cameraTargetY = game.maxScrollY;
        }

        if (cameraTargetX < 0) {
            cameraTargetX = 0;
        } else if (cameraTargetX > game.maxScrollX) {
            cameraTargetX = game.maxScrollX;
        }

        // The camera moves a quarter of the remaining gap each frame: from 0 toward 100 it goes to
        // 25, 43, 57 and so on.
        cameraX = cameraTargetX + cameraX * 3 >> 2;
        cameraY = cameraTargetY + cameraY * 3 >> 2;
    }

    /**
     * Maps each key to a direction, fire or soft key and updates the race or the current menu
     * screen; screen changes go through startTransition.
     */
    public void keyPressed(int keyCode) {
        boolean upKey = keyCode == -1 || keyCode == Canvas.KEY_NUM2;
        boolean downKey = keyCode == -2 || keyCode == Canvas.KEY_NUM8;
        boolean leftKey = keyCode == -3 || keyCode == Canvas.KEY_NUM4;
        boolean rightKey = keyCode == -4 || keyCode == Canvas.KEY_NUM6;
        boolean fireKey = keyCode == -5 || keyCode == Canvas.KEY_NUM5;
        boolean leftSoft = keyCode == -6;
        boolean rightSoft = keyCode == -7;
        if (menuActive == 0) {
            // fireHeld is set on every key press, not only on KEY_NUM7.
            fireHeld = keyCode == Canvas.KEY_NUM7;
            if (phase == 2) {
                // Fire toggles drifting, but only while boostLatched is clear. keyReleased clears
                // it, so holding fire toggles once; vibration marks drift starting for the player
                // fleet.
                if (fireKey && !boostLatched) {
                    playerBoat.setDrifting(!playerBoat.drifting);
                    if (playerBoat.drifting && phase == 2 && boats[0] == playerBoats[0]) {
                        SoundManager.vibrate();
                    }
                }

                if (upKey) {
                    upHeld = true;
                }

                if (leftKey) {
                    leftHeld = true;
                }

                if (rightKey) {
                    rightHeld = true;
                }

                if (downKey) {
                    downHeld = true;
                }

                if (fireKey) {
                    boostLatched = true;
                }
            }

            // After the finish, any key pressed after tick 50 asks update to move on to the result
            // screen.
            if (phase == 3) {
                if (stateTicks > 50) {
                    finishRequested = true;
                }
            } else {
                // The soft keys only set requests here; update carries them out after the race
                // step.
                if (leftSoft) {
                    quitRequested = true;
                }

                if (rightSoft) {
                    menuRequested = true;
                }
            }

        } else if (!transitioning && stateTicks >= 4) {
            // Menu keys are ignored during a transition and for the first four ticks after a
            // screen or state change; confirm is the left soft key or fire.
            boolean confirm = leftSoft | fireKey;
            switch(screenState) {
                case 0:
                    // Up and down pick between the two entries and reset stateTicks to restart the
                    // bob; confirm opens the shop or the waterways screen, and back leaves the
                    // mode.
                    if (upKey || downKey) {
                        if (upKey) {
                            menuChoice = 0;
                        } else {
                            menuChoice = 1;
                        }

                        stateTicks = 0;
                    }

                    if (confirm) {
                        if (menuChoice == 0) {
                            startTransition(1, 10);
                        } else {
                            startTransition(3, 10);
                        }
                    }

                    if (rightSoft) {
                        startTransition(-1, 10);
                    }
                    break;
                case 1:
                    // The purchase confirmation blocks all other shop keys until confirm dismisses
                    // it.
                    if (purchaseDone) {
                        if (confirm) {
                            purchaseDone = false;
                        }
                        break;
                    }
                    // While the question is open, back closes it, and confirm buys the item only
                    // if the player can afford it.
                    if (purchasePrompt) {
                        if (rightSoft) {
                            purchasePrompt = false;
                        }

                        if (canAfford && confirm) {
                            // A track purchase unlocks the same track on all three difficulty rows
                            // (offsets 9 and 18), and progress is saved at once.
                            game.unlocked[shopMode][selectedItem] = true;
                            if (shopMode == 0) {
                                game.unlocked[shopMode][selectedItem + 9] = true;
                                game.unlocked[shopMode][selectedItem + 18] = true;
                            }

                            // The charge repeats updateMenu's formula, the base price × (itemCount
                            // + 1). scrollDir 0 with scrolling set makes updateMenu refresh
                            // ownership and price without moving.
                            game.money -= game.priceTables[shopMode][selectedItem] * (itemCount + 1);
                            game.persistProgress(true);
                            scrollDir = 0;
                            scrolling = true;
                            purchasePrompt = false;
                            purchaseDone = true;
                        }
                        break;
                    }
                    if (upKey || downKey) {
                        // Up selects tracks and down selects boats. Only a real change reopens the
                        // shop screen and clears the selection.
                        int previousMode = shopMode;
                        if (upKey) {
                            shopMode = 0;
                        } else {
                            shopMode = 1;
                        }

                        if (previousMode != shopMode) {
                            selectedItem = -1;
                            stateTicks = 0;
                            lastCapX = 88;
                            enterScreen(1);
                            scrolling = true;
                        }
                    }

                    // Sideways scrolling waits until stateTicks reaches 6 and until any earlier
                    // scroll has finished. The subtitle blanks, and updateMenu moves after five
                    // frames.
                    if ((leftKey || rightKey) && !scrolling && stateTicks >= 6) {
                        scrollDir = leftKey ? -1 : 1;
                        scrolling = true;
                        scrollDelay = 5;
                        setTitles("SHOP", " ");
                        stateTicks = 0;
                    }

                    // The purchase question opens only for an item that is selected and not yet
                    // owned; whether it can be afforded is fixed at this moment.
                    if (confirm && selectedItem >= 0 && !itemOwned) {
                        canAfford = game.money >= itemPrice;
                        purchasePrompt = true;
                    }

                    if (rightSoft) {
                        startTransition(0, 10);
                    }
                    break;
                case 2:
                case 3:
                    // Up and down change difficulty within 0 to 2, but a difficulty where this
                    // track is locked is refused and the previous one kept. The best times reload
                    // either way.
                    if (screenState == 3 && (upKey || downKey)) {
                        int previousDifficulty = difficulty;
                        if (upKey) {
                            --difficulty;
                            if (difficulty < 0) {
                                difficulty = 0;
                            }
                        }

                        if (downKey) {
                            ++difficulty;
                            if (difficulty >= 3) {
                                difficulty = 2;
                            }
                        }

                        // Unlock flags are read at difficulty × 9 + selectedItem, the same layout
                        // as the three rows of nine.
                        if (previousDifficulty != difficulty && !game.unlocked[0][difficulty * 9 + selectedItem]) {
                            difficulty = previousDifficulty;
                        }

                        loadTrackStats(selectedItem);
                        if (upKey) {
                            leftArrowPulse = 1;
                        } else {
                            rightArrowPulse = 1;
                        }
                    }

                    // Scrolling needs at least two unlocked items of the kind shown. The shipyard
                    // also waits until stateTicks reaches 7.
                    if (leftKey || rightKey) {
                        if (scrolling) {
                            return;
                        }

                        if (stateTicks < 7 && screenState == 2) {
                            return;
                        }

                        scrollDir = leftKey ? -1 : 1;
                        boolean[] flags;
                        int count;
                        int delay;
                        // Waterways scroll with delay −1 so the move happens on the next frame;
                        // the shipyard uses 5 so its boat can slide out first.
                        if (screenState == 3) {
                            flags = game.unlocked[0];
                            count = 9;
                            delay = -1;
                        } else {
                            flags = game.unlocked[1];
                            count = 6;
                            delay = 5;
                        }

                        int ownedCount = 0;
                        for (int slot = 0; slot < count; ++slot) {
                            if (flags[slot]) {
                                ++ownedCount;
                            }
                        }

                        if (ownedCount >= 2) {
                            scrollDelay = delay;
                            scrolling = true;
                        }

                        if (scrolling) {
                            setTitles(screenState == 2 ? "SHIPYARD" : "WATERWAYS", " ");
                        }
                    }

                    // Back goes from the shipyard to the waterways and from the waterways to the
                    // main menu.
                    if (rightSoft) {
                        if (screenState == 2) {
                            startTransition(3, 10);
                        } else {
                            startTransition(0, 10);
                        }
                    }

                    // Confirm in the waterways stores the track and moves on to the shipyard;
                    // confirm in the shipyard stores the boat and starts the race through
                    // enterScreen(4).
                    if (confirm) {
                        if (screenState == 3) {
                            selectedTrack = selectedItem;
                            startTransition(2, 10);
                        } else {
                            selectedBoat = selectedItem;
                            startTransition(4, 10);
                        }
                    }
                    break;
                // Confirm returns to the main menu. The right soft key replays the same track and
                // boat at once through setPhase(0), without another map load.
                case 7:
                    if (confirm) {
                        startTransition(0, 10);
                    }

                    // The map loaded by enterScreen(4) is still in place, so only the phase 0
                    // set-up runs again.
                    if (rightSoft) {
                        menuActive = 0;
                        setPhase(0);
                    }
                    break;
                default:
                    break;
            }

            // The soft-key offsets in MenuScreen are set for whichever soft action was used.
            if (confirm) {
                MenuScreen.yesOffset = 1;
            }

            if (rightSoft) {
                MenuScreen.noOffset = 1;
            }

        }
    }

    /**
     * Draws sprite 105 and the shown money amount, which halves its distance to game.money on each
     * painted frame and snaps once the gap is 1. Starting at −1 with 100 it shows 49, 74, 87, 93,
     * 96, 98, 99, then 100.
     */
    private static void paintMoney(DrawSurface surface) {
        game.drawSpriteAt(surface, 105, 116, 2);
        int textX = 116 + game.spriteDrawWidths[105] + 2;
        // The text is rebuilt only while the shown amount changes, or on the first draw when no
        // text exists yet.
        if (displayedMoney != game.money || moneyChars == null) {
            // count the shown amount towards the real one
            if (Math.abs(displayedMoney - game.money) == 1) {
                displayedMoney = game.money;
            } else {
                displayedMoney = game.money + displayedMoney >> 1;
            }

            moneyChars = Integer.toString(displayedMoney).toCharArray();
        }

        largeFont.draw(surface, textX, 2 + game.spriteDrawHeights[105] - smallFont.getLineHeight() - 1, moneyChars);
    }

    /**
     * Draws the gold, silver and bronze icons with their counts; centred for the main menu,
     * left-aligned from x 6 otherwise.
     */
    private static void paintMedals(DrawSurface surface, boolean centered, int gold, int silver, int bronze) {
        BitmapFont font = smallFont;
        int x = 6;
        int iconY = 21 + game.imageHeights[2] - game.spriteDrawHeights[102] - 17;
        if (centered) {
            x = 176 - (cachedGoldWidth + cachedSilverWidth + cachedBronzeWidth + game.spriteDrawWidths[104] + game.spriteDrawWidths[103] + game.spriteDrawWidths[102] + 5) >> 1;
            iconY += 6;
        }

        int textY = game.spriteDrawHeights[102] + iconY - smallFont.getLineHeight() - 1;
        // Each count's text and width are rebuilt only when its value differs from the cached one;
        // the caches start at −1 so the first call always builds them.
        if (cachedGold != gold) {
            goldChars = Integer.toString(gold).toCharArray();
            cachedGoldWidth = font.textWidth(goldChars);
            cachedGold = gold;
        }

        if (cachedSilver != silver) {
            silverChars = Integer.toString(silver).toCharArray();
            cachedSilverWidth = font.textWidth(silverChars);
            cachedSilver = silver;
        }

        if (cachedBronze != bronze) {
            bronzeChars = Integer.toString(bronze).toCharArray();
            cachedBronzeWidth = font.textWidth(bronzeChars);
            cachedBronze = bronze;
        }

        game.drawSpriteAt(surface, 102, x, iconY);
        int firstTextX = x + (game.spriteDrawWidths[102] + 1);
        font.draw(surface, firstTextX, textY, goldChars);
        int secondIconX = firstTextX + (cachedGoldWidth + 1);
        game.drawSpriteAt(surface, 103, secondIconX, iconY);
        int secondTextX = secondIconX + (game.spriteDrawWidths[103] + 1);
        font.draw(surface, secondTextX, textY, silverChars);
        int thirdIconX = secondTextX + (cachedSilverWidth + 1);
        game.drawSpriteAt(surface, 104, thirdIconX, iconY);
        font.draw(surface, thirdIconX + (game.spriteDrawWidths[104] + 1), textY, bronzeChars);
    }

    /**
     * Queues a screen change that updateMenu applies once pendingDelay frames have passed. Until
     * then the footer slides out and keyPressed ignores menu keys.
     */
    private static void startTransition(int screen, int delay) {
        pendingScreen = screen;
        pendingDelay = delay;
        transitioning = true;
        transitionTicks = 0;
    }

    /**
     * Releasing a key clears the matching held flag; releasing fire clears boostLatched, so the
     * next press can toggle drifting again.
     */
    public void keyReleased(int keyCode) {
        if (keyCode != -1 && keyCode != Canvas.KEY_NUM2) {
            if (keyCode != -2 && keyCode != Canvas.KEY_NUM8) {
                if (keyCode != -3 && keyCode != Canvas.KEY_NUM4) {
                    if (keyCode != -4 && keyCode != Canvas.KEY_NUM6) {
                        if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                            boostLatched = false;
                        }
                    } else {
                        rightHeld = false;
                    }
                } else {
                    leftHeld = false;
                }
            } else {
                downHeld = false;
            }
        } else {
            upHeld = false;
        }
    }
}
