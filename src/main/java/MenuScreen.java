/*
 * Runs the game's menu-side scenes: the sound prompt, splash, press-any-key title, main menu,
 * settings, pause menu, tutorial demo, instructions and about. reset, update, draw and keyPressed
 * each branch on game.getSceneIndex(). All state is in static fields, so the items, title and
 * layout that reset builds for a scene are what later update, draw and key calls read. Most key
 * presses only set a flag or timer (confirming, scrolling, transitioning or an exit-pending flag).
 * update then counts these down each frame and calls game.setScreen, so screen changes land
 * several frames after the key. Coordinates assume a fixed 176 by 208 screen.
 */
import javax.microedition.lcdui.Canvas;

public class MenuScreen
  implements Scene
{
  /**
   * Static but assigned by the constructor, so the static helpers that use it work only after a
   * MenuScreen exists; the last instance built wins.
   */
  private static RaceGame game;
  /**
   * Created lazily on the first reset; drawSoftKeys is public static and needs it, so reset must
   * have run before other scenes call it.
   */
  public static BitmapFont font;
  /**
   * Menu entries, or wrapped text lines on the instructions and about screens; reset replaces it
   * per scene.
   */
  private static String[] items;
  private static String[] messageLines;
  private static String title;
  /**
   * Per-scene frame counter used for the splash fade, the title blink and the main-menu label
   * slide-in, which settles once it reaches 3.
   */
  private static int frameCount = 0;
  /**
   * Highlighted entry in menus, or the first visible line on scrolling text screens.
   */
  public static int selected;
  /**
   * Key currently held for auto-repeat; -9999 means none, set by keyReleased.
   */
  private static int pendingKey;
  /**
   * Frames left before pendingKey repeats on scenes 8 and 9; each keyPressed resets it to 5, so a
   * held key repeats every 5 updates.
   */
  private static int keyTimer;
  private static int width = 0;
  private static int height = 0;
  private static int left = 0;
  private static int top = 0;

  /**
   * Number of text rows that fit in the panel, derived in reset from height and the row pitch of
   * line height plus 2.
   */
  private static int visibleItems;
  /**
   * Set to 1 by a soft-key press; drawSoftKeys shifts that label down by this many pixels and
   * decrements it, giving a one-frame dip.
   */
  public static int yesOffset;
  public static int noOffset;
  private static int spareE = 0;

  /**
   * Frames left before a main-menu choice is acted on; starts at 10, so the action runs on the
   * tenth update.
   */
  private static int confirmDelay = 0;
  private static int spareT = 0;
  private static boolean confirming = false;
  /**
   * While set, keyPressed handles only the erase-game Yes/No and drawMainMenu overlays the warning
   * text.
   */
  private static boolean erasePrompt = false;

  public static int frameDelay = 0;
  /**
   * Main-menu selection captured on each reset, restored when leaving the settings or text
   * screens, since those scenes reuse selected.
   */
  private static int savedSelected;
  /**
   * Counts down once per update; sprite data loads exactly once, on the ninth update.
   */
  private static int splashTimer = 9;
  /**
   * Set to 2 when a direction is pressed and decremented per draw, nudging the matching arrow
   * sprite down briefly.
   */
  private static int leftArrowOffset = 0;
  private static int rightArrowOffset = 0;
  /**
   * Direction of the current main-menu slide: -1 for left, 1 for right.
   */
  private static int scrollDir = 0;
  private static int spareU = 2;
  private static int spareP = 2;
  private static int spareM = 2;
  private static int spareL = 2;
  /**
   * Set to -2 on scroll up (and downScrollAnim to 2 on scroll down); drawScrollList moves each
   * back toward 0 by one per frame, bouncing the arrow.
   */
  private static int upScrollAnim;
  private static int downScrollAnim;
  /**
   * Set by the tutorial's exit key and consumed on the next update, so the exit runs inside the
   * frame loop.
   */
  private static boolean demoExitPending = false;

  /**
   * Scene to switch to when the timed transition started by startTransition runs out.
   */
  private static byte transitionTarget;

  private static boolean transitioning;

  private static int transitionTimer;

  private static int transitionElapsed;

  private static int transitionLength;

  /**
   * True while the main-menu label slides out; selected changes only when the slide ends.
   */
  private static boolean scrolling;

  private static int scrollTicks;

  /**
   * Set when settings are confirmed; update returns to optionsTarget once
   * PowerboatRace.transitionTicks passes 10.
   */
  private static boolean optionsExitPending = false;
  private static byte optionsTarget;
  /**
   * Same delayed return as optionsExitPending, but it always goes back to the main menu from the
   * instructions or about screen.
   */
  private static boolean aboutExitPending = false;

  /**
   * Stores into the static field, so a new instance replaces the game reference for every static
   * member.
   */
  public MenuScreen(RaceGame race)
  {
    game = race;
  }

  /**
   * Lays out the shared panel, then sets up the new scene. With a 10-pixel line height, height is
   * 208 - 30 - 8 = 170, top is (208 - 170) / 2 + 10 = 29, and visibleItems is 162 / 12 = 13. width
   * is 176, so left is 0.
   */
  public void reset()
  {
    // Each menu reset points the race's boat list back at the AI boats, starting from index 0.
    PowerboatRace.firstBoatIndex = 0;
    PowerboatRace.boats = PowerboatRace.aiBoats;
    savedSelected = selected;
    scrollDir = 0;
    if (font == null)
      font = new BitmapFont((short)5, RaceGame.fontWidths, (byte)8, RaceGame.fontChars);
    width = 176;
    height = 208 - font.getLineHeight() * 3 - 8;
    left = (176 - width) / 2;
    top = (208 - height) / 2 + font.getLineHeight();
    visibleItems = ((height - 8) / (font.getLineHeight() + 2));
    // Scene 0 needs no setup; scenes 1 and 7 break out of the switch to the race-screen setup
    // below it, and every other case returns.
    switch (game.getSceneIndex())
    {
    case 0:
    default:
      return;
    case 1:
      frameCount = 0;
      break;
    case 2:
      game.getRenderer().images[1] = null;
      // Title screen starts track 0 after releasing renderer image slot 1.
      RaceGame.setTrack(0, true);
      return;
    case 3:
      // Screen mode 1 adds a leading Resume Game entry, which shifts every index by one. For this
      // reason update and keyPressed match entries by their text, not their position.
      if (RaceGame.getScreenMode() == 1)
        items = new String[] { "Resume Game", "New Game", "Continue", "Tutorial", "Settings", "Instructions", "About" };
      else
        items = new String[] { "New Game", "Continue", "Tutorial", "Settings", "Instructions", "About" };
      // Wraps text to width - 15 so lines clear the scroll arrows at the right edge; the same
      // margin is used for the other wrapped texts.
      messageLines = font.wrap("This will erase saved game. Are you sure?".toCharArray(), width - 15);
      return;
    case 4:
    case 5:
      // Labels start from the stored settings; handleOptionKey flips only these labels until the
      // right soft key commits them.
      selected = 0;
      items = new String[2];
      items[0] = "Sound";
      if (SoundManager.isSoundOn()) {
        items[0] += " On";
      } else {
        items[0] += " Off";
      }
      items[1] = "Vibration";
      if (SoundManager.isVibrationOn()) {
        items[1] += " On";
      } else {
        items[1] += " Off";
      }
      title = "Settings";
      return;
    case 6:
      items = new String[] { "Resume Game", "Restart", "Settings", "Back to Title" };
      title = "Paused";
      return;
    case 8:
      selected = 0;
      items = font.wrap("Your objective is to complete all the laps. Money will be rewarded after each lap. Accumulate as much money as you can to purchase new powerboats and explore the new waterways in the Amazon, Yellow River and Venice. Turn on the turbo to accelerate and the gangway will take you to a climax of furious speed!\n\nKeypads:\n\n4/Left: Turn left\n6/Right: Turn right\n8/Down: Decrease Speed\n5/Fire: Turbo On/ Off\nLeft Softkey: Back to Title\nRight Softkey: Pause Menu".toCharArray(), width - 15);
      title = "Instructions";
      return;
    case 7:
      break;
    case 9:
      selected = 0;
      game.getAppProperty("MIDlet-Version");
      items = font.wrap("Sample Studio\nExtreme Powerboat\nV.1.0.0\nProgram by Sample Studio.\n(c) Sample Studio 2006.\nAll Rights Reserved.\nwww.studio.example".toCharArray(), width - 15);
      title = "About";
      return;
    }
    // splash and tutorial scenes prepare the race screen while keeping its current state
    int state = PowerboatRace.screenState;
    // Keeps screenState across enterScreen(5), so entering the race screen for these scenes does
    // not change its recorded state.
    PowerboatRace.enterScreen(5);
    PowerboatRace.screenState = state;
  }

  public void init()
  {
    PowerboatRace.refreshDisplay();
  }

  public void pause()
  {
    RaceGame.stopTrack();
  }

  /**
   * Scenes 0, 1, 5 and 6 resume silently; all others restart track 0.
   */
  public void resume()
  {
    switch (game.getSceneIndex())
    {
    case 0:
    case 1:
    case 5:
    case 6:
      return;
    default:
      RaceGame.setTrack(0, true);
    }
  }

  /**
   * Runs once per frame: the scene-specific step first, then the pending transitions, splash
   * loading, slides, delayed exits and menu confirmation, each guarded by its own flag or timer.
   */
  public void update()
  {
    boolean fromPrompt;
    PowerboatRace.slideFooter();
    switch (game.getSceneIndex())
    {
    case 4:
    case 5:
    case 6:
    default:
      break;
    case 1:
      // frameCount rises before the test, so the fade draws on updates 1 to 9 (third argument
      // falling from 90 to 10) and the scene switches on update 21.
      if (++frameCount > 20) {
        game.setScreen((byte)2);
      } else {
        if (frameCount >= 10)
          break;
        game.getRenderer().fillRgbRect(0, 0, (10 - frameCount) * 100 / 10, 255, 255, 255);
      }

      break;

    case 7:
      if (!transitioning)
      {
        AiCar boat = PowerboatRace.tutorialBoat;
        // Clears the held inputs every frame so only the current page's input reaches applyInput.
        PowerboatRace.leftHeld = false;
        PowerboatRace.rightHeld = false;
        PowerboatRace.downHeld = false;
        switch (PowerboatRace.tutorialPage) {
        case 0:
          PowerboatRace.leftHeld = true;
          break;
        case 1:
          PowerboatRace.rightHeld = true;
          break;
        case 2:
          PowerboatRace.downHeld = true;
          break;
        case 3:
          // Page 3 turns drifting on only once driftMeter reaches 1000; the guard means the toggle
          // can only switch it on.
          if ((!boat.drifting) && (boat.driftMeter >= 1000)) {
            boat.drifting = (!boat.drifting);
          }
        }

        PowerboatRace.applyInput(boat);
        boat.update(false);
        PowerboatRace.stateTicks += 1;
        PowerboatRace.frameCounter += 1;
        // A page changes 41 updates after stateTicks is zeroed, cycling through pages 0 to 3.
        if (PowerboatRace.stateTicks > 40) {
          PowerboatRace.tutorialPage = ((PowerboatRace.tutorialPage + 1) % 4);
          PowerboatRace.stateTicks = 0; } 
      }break;
    case 8:
    case 9:
      // key repeat for the scrolling text screens
      if ((pendingKey != -9999) && (keyTimer > 0)) {
        keyTimer -= 1;
        if (keyTimer == 0)
          keyPressed(pendingKey);  }break;
    case 2:
    case 3:
      // Scenes 2 and 3 count frames for the title blink and the menu slide-in.
      frameCount += 1;
    }
    // Counts a startTransition down. On scene 0 it also draws progress as elapsed * 100 / length,
    // which gives 10, 20 … 100 for a 10-frame transition.
    if (transitioning) {
      transitionElapsed += 1;
      fromPrompt = game.getSceneIndex() == 0;
      if (fromPrompt)
        game.getRenderer().fillRgbRect(5, 5, transitionElapsed * 100 / transitionLength, 255, 255, 255);
      transitionTimer -= 1;
      if (transitionTimer <= 0) {
        PowerboatRace.transitioning = false;
        transitioning = false;
        game.setScreen(transitionTarget);
        if (fromPrompt) {
          game.getRenderer().setColor(5);
          game.getRenderer().fillRgbRect(0, 0, 95, 255, 255, 255);
        }
      }
    }
    if (splashTimer > 0) {
      splashTimer -= 1;
      if (splashTimer == 0)
        RaceGame.loadSpriteData();
    }
    // The post-increment makes the test true on the fifth update of a slide. Adding items.length
    // before the modulo wraps backwards: with 6 items, selected 0 and direction -1, the result is
    // (0 - 1 + 6) % 6 = 5.
    if ((scrolling) && (scrollTicks++ > 3)) {
      scrolling = false;
      frameCount = 0;
      selected = ((selected + scrollDir + items.length) % items.length);
    }
    // transitionTicks is zeroed when the exit is requested, so the return happens on the eleventh
    // update.
    if (aboutExitPending) {
      PowerboatRace.transitionTicks += 1;
      if (PowerboatRace.transitionTicks > 10) {
        PowerboatRace.transitioning = false;
        aboutExitPending = false;
        selected = savedSelected;
        game.setScreen((byte)3);
      }
    }
    if (optionsExitPending) {
      PowerboatRace.transitionTicks += 1;
      if (PowerboatRace.transitionTicks > 10) {
        PowerboatRace.transitioning = false;
        optionsExitPending = false;
        selected = savedSelected;
        game.setScreen(optionsTarget);
      }
    }
    // Clears every held input and the boost latch before leaving, so race state does not keep
    // steering; the menu then appears after a 10-frame transition.
    if (demoExitPending) {
      demoExitPending = false;
      PowerboatRace.upHeld = false;
      PowerboatRace.downHeld = false;
      PowerboatRace.leftHeld = false;
      PowerboatRace.rightHeld = false;
      PowerboatRace.boostLatched = false;
      startTransition((byte)3, 10);
    }
    // Keeps PowerboatRace.transitioning set while the confirmation counts down, then dispatches on
    // the selected entry's text.
    if (confirming) {
      confirmDelay -= 1;
      PowerboatRace.transitioning = true;
      PowerboatRace.transitionTicks += 1;
      if (confirmDelay <= 0) {
        confirming = false;
        PowerboatRace.transitioning = false;
        String item = items[selected];
        if (item.equals("Resume Game")) {
          RaceGame.setScreenMode((byte)2);
          SoundManager.stopAll();
          game.setScreen((byte)11);
          // Positions are shifted right by 10 bits to get pixels, then offset by half the screen
          // (88, 104) to centre the player. Copying the target into the camera makes it jump there
          // instead of panning.
          PowerboatRace.setCameraTarget((PowerboatRace.playerBoat.posX >> 10) - 88, (PowerboatRace.playerBoat.posY >> 10) - 104, true);
          PowerboatRace.cameraX = PowerboatRace.cameraTargetX;
          PowerboatRace.cameraY = PowerboatRace.cameraTargetY;
        } else if (item.equals("New Game")) {
          PowerboatRace.refreshDisplay();
          // New Game only opens the erase prompt; the progress reset happens in keyPressed when
          // the left soft key answers Yes.
          erasePrompt = true;
          selected = 0;
          PowerboatRace.enterScreen(0);
          PowerboatRace.menuActive = 1;
        } else if (item.equals("Continue")) {
          PowerboatRace.refreshDisplay();
          SoundManager.stopAll();
          RaceGame.persistProgress(false);
          game.setScreen((byte)11);
          PowerboatRace.enterScreen(0);
          PowerboatRace.menuActive = 1;
        } else if (item.equals("Settings")) {
          game.setScreen((byte)4);
        } else if (item.equals("Instructions")) {
          game.setScreen((byte)8);
        } else if (item.equals("About")) {
          game.setScreen((byte)9);
        } else if (item.equals("Tutorial"))
          game.setScreen((byte)7);
      }
    }
  }

  public void draw(DrawSurface renderer)
  {
    switch (game.getSceneIndex())
    {
    case 0:
      renderer.setColor(16777215);
      renderer.fillRect(0, 0, 176, 208);
      font.drawAligned(renderer, 88, 104, "Enable Sound?", (byte)1);
      drawSoftKeys(renderer, "Yes", "No");
      break;
    case 1:
      renderer.setColor(16777215);
      renderer.fillRect(0, 0, 176, 208);
      // Subtraction binds tighter than the shift, so this centres the image: (176 - width) / 2.
      renderer.drawImage(0, 176 - RaceGame.imageWidths[0] >> 1, 208 - RaceGame.imageHeights[0] >> 1);
      break;
    case 2:
      drawBackground(renderer);
      // Shows the text for 4 frames, then hides it for 4.
      if ((frameCount >> 2 & 0x1) == 0)
        font.drawAligned(renderer, 88, 156, "Press Any Key", (byte)1);
      break;
    case 3:
      drawMainMenu(renderer);
      break;
    case 4:
    case 5:
      drawOptionsMenu(renderer);
      break;
    case 6:
      drawPauseMenu(renderer);
      break;
    case 7:
      PowerboatRace.paintBackground(renderer);
      PowerboatRace.paintTitles(renderer);
      PowerboatRace.paintTutorial(renderer);
      break;
    case 8:
      drawTextScreen(renderer, true);
      break;
    case 9:
      drawTextScreen(renderer, false);
    }
  }

  private void drawBackground(DrawSurface renderer)
  {
    renderer.resetClip();
    renderer.drawImage(1, 0, 0);
  }

  private void drawMainMenu(DrawSurface renderer) {
    drawBackground(renderer);
    renderer.setColor(16777215);
    renderer.fillRect(0, 174, 176, font.getLineHeight() + 6);
    renderer.setColor(15111681);
    renderer.drawRect(-1, 174, 177, font.getLineHeight() + 6);
    // While sliding out, the label moves 29 pixels per tick against scrollDir. After the change it
    // enters from the opposite side, at 87, then 58, then 29 pixels off centre for frameCount 0 to
    // 2.
    if ((scrolling) || (frameCount < 3))
      if (scrolling) {
        int labelX = 88 - scrollTicks * 29 * scrollDir;
        font.drawAligned(renderer, labelX, 178, items[selected], (byte)1);
      }
      else {
        int labelX = 88 + (3 - frameCount) * 29 * scrollDir;
        font.drawAligned(renderer, labelX, 178, items[selected], (byte)1);
      }
    else
      font.drawAligned(renderer, 88, 178, items[selected], (byte)1);
    // Subtraction precedes the shift, so this is (line height - arrow height) / 2 - 1, vertically
    // centring the arrows on the label.
    int centreOffset = (font.getLineHeight() - RaceGame.spriteDrawHeights[27] >> 1) - 1;
    RaceGame.drawSprite(renderer, 27, 4, 178 + leftArrowOffset + centreOffset, 1);
    RaceGame.drawSprite(renderer, 27, 172 - RaceGame.spriteDrawWidths[27], 178 + rightArrowOffset + centreOffset, 0);
    if (leftArrowOffset > 0)
      leftArrowOffset -= 1;
    if (rightArrowOffset > 0)
      rightArrowOffset -= 1;
    drawFooter(renderer);
    if (erasePrompt) {
      // The warning fills the lower half of the shared panel area, drawn over the menu.
      drawPanel(renderer, left, top + (height >> 1), width, (height >> 1) - 8);
      drawScrollList(renderer, left, top + (height >> 1), width, (height >> 1) - 8, messageLines, false);
      drawSoftKeys(renderer, "Yes", "No");
    } else {
      drawSoftKeys(renderer, "Select", "Exit");
    }
  }

  /**
   * Public and static so other scenes can draw the same footer strip.
   */
  public static void drawFooter(DrawSurface renderer)
  {
    renderer.resetClip();
    renderer.setColor(16756759);
    renderer.fillRect(0, 198, 176, 10);
    PowerboatRace.paintFooter(renderer);
  }

  private void drawOptionsMenu(DrawSurface renderer)
  {
    drawPanel(renderer, left, 0, width, height + top);
    for (int i = 0; i < 2; i++) {
      font.draw(renderer, left + 16, top + 8 + i * (font.getLineHeight() + 2), items[i]);
    }

    // A star drawn 12 pixels left of the entries marks the selected row.
    font.draw(renderer, left + 16 - 12, top + 8 + selected * (font.getLineHeight() + 2), "*");

    drawFooter(renderer);
    drawSoftKeys(renderer, "Select", "Confirm");
    font.drawAligned(renderer, 88, 5, title, (byte)1);
  }

  private void drawPauseMenu(DrawSurface renderer) {
    drawPanel(renderer, left, 0, width, height + top);
    for (int i = 0; i < 4; i++) {
      font.draw(renderer, left + 16, top + 8 + i * (font.getLineHeight() + 2), items[i]);
    }

    font.draw(renderer, left + 4, top + 8 + selected * (font.getLineHeight() + 2), "*");

    drawFooter(renderer);
    drawSoftKeys(renderer, "Select", null);
    font.drawAligned(renderer, 88, 5, title, (byte)1);
  }

  private void drawTextScreen(DrawSurface renderer, boolean instructions) {
    drawPanel(renderer, left, 0, width, height + top);
    drawScrollList(renderer, left, top, width, height, items, instructions);
    font.drawAligned(renderer, 88, 5, title, (byte)1);
    drawFooter(renderer);
    drawSoftKeys(renderer, null, "Back");
  }

  /**
   * With 30 lines and 13 visible, 17 lines are hidden and selected runs from 0 to 17, since
   * keyPressed caps it. The thumb therefore sweeps the whole thumbRange. The arrows and thumb are
   * drawn only when the text overflows.
   */
  private void drawScrollList(DrawSurface renderer, int x, int y, int w, int h, String[] lines, boolean instructions)
  {
    int rowHeight = font.getLineHeight() + 2;
    // Draws at most visibleItems lines, starting at selected. The scroll thumb's offset is
    // selected*thumbRange/hiddenLines; it is drawn only when hiddenLines is at least 1.
    for (int line = selected; (line < selected + visibleItems) && (line < lines.length); line++) {
      font.draw(renderer, x + 4, y + 4 + (line - selected) * rowHeight, lines[line]);
    }
    if (lines.length > visibleItems) {
      RaceGame.drawSprite(renderer, 26, 176 - RaceGame.spriteDrawWidths[26] - 4, y + 2 + upScrollAnim, 2);
      RaceGame.drawSprite(renderer, 26, 176 - RaceGame.spriteDrawWidths[26] - 4, y + h + downScrollAnim - RaceGame.spriteDrawHeights[26] - 2 - 1, 0);

      renderer.resetClip();
      int hiddenLines = lines.length - visibleItems;
      int thumbRange = h - RaceGame.spriteDrawHeights[26] * 2 - 4 - 4 - 1;
      renderer.setColor(15111681);
      renderer.drawRect(x + w - 4 - RaceGame.spriteDrawWidths[26], y + 1 + RaceGame.spriteDrawHeights[26] + selected * thumbRange / hiddenLines, RaceGame.spriteDrawWidths[26] - 1, 5);
      if (upScrollAnim < 0)
        upScrollAnim += 1;
      if (downScrollAnim > 0)
        downScrollAnim -= 1;
    }
  }

  private void drawPanel(DrawSurface renderer, int x, int y, int w, int h) {
    renderer.resetClip();
    renderer.setColor(16777215);
    renderer.fillRect(x, y, w, h);
    renderer.setColor(15111681);
    renderer.drawRect(x, y, w - 1, h - 1);
    // Full-height panels starting at y 0 get a tinted title strip, which is where the scene title
    // is drawn at y 5.
    if (y == 0) {
      renderer.setColor(16707009);
      renderer.fillRect(3, 3, w - 6, 10);
    }
  }

  public static void drawSoftKeys(DrawSurface renderer, String leftLabel, String rightLabel) {
    if (leftLabel != null) {
      // footerOffset shifts the soft-key labels sideways, in mirror image for the left and right
      // keys. yesOffset and noOffset give a one-frame press dip.
      font.drawAligned(renderer, 30 + (PowerboatRace.footerOffset - 60), 208 - font.getLineHeight() + yesOffset - 3, leftLabel, (byte)1);

      if (yesOffset > 0)
        yesOffset -= 1;
    }
    if (rightLabel != null) {
      // With footerOffset at 60, the labels sit at x 30 and 146.
      font.drawAligned(renderer, 146 - (PowerboatRace.footerOffset - 60), 208 - font.getLineHeight() + noOffset - 3, rightLabel, (byte)1);

      if (noOffset > 0)
        noOffset -= 1;
    }
  }

  /**
   * Only stops the repeat; keyTimer is left to run out.
   */
  public void keyReleased(int keyCode)
  {
    pendingKey = -9999;
  }

  /**
   * Codes -6 and -7 act as the left (Yes/Select) and right (No/Exit/Back) soft keys, matching the
   * labels drawn for them. -1 to -4 and the number keys move the selection, and -5 or 5 select.
   */
  public void keyPressed(int keyCode)
  {
    // The erase prompt takes every key. No restores the highlight to New Game by name, because its
    // index depends on whether Resume Game is listed. Yes sets difficulty 0, resets progress and
    // starts scene 11.
    if (erasePrompt) {
      switch (keyCode) {
      case -7:
        erasePrompt = false;
        for (int k = 0; k < items.length; k++) {
          if (items[k].equals("New Game")) {
            selected = k;
            break;
          }
        }
        break;
      case -6:
        PowerboatRace.difficulty = 0;
        RaceGame.resetProgress();
        game.setScreen((byte)11);
        erasePrompt = false;
      }

      return;
    }if ((aboutExitPending) || (optionsExitPending) || (confirming)) return;
    pendingKey = keyCode;
    keyTimer = 5;
    switch (game.getSceneIndex())
    {
    case 0:
      if (transitioning) break;
      switch (keyCode) {
      case -7:
        noOffset = 1;
        SoundManager.setSoundOn(false);
        startTransition((byte)1, 10);
        break;
      case -6:
        yesOffset = 1;
        SoundManager.setSoundOn(true);
        startTransition((byte)1, 10);
      }
      break;
    case 2:
      game.setScreen((byte)3); break;
    case 3:
      // Main-menu keys are ignored until the current slide and the first 3 frames of the slide-in
      // finish.
      if ((confirming) || (scrolling) || (frameCount < 3)) break;
      switch (keyCode) {
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
        confirmDelay = 10;
        confirming = true;
        PowerboatRace.transitionTicks = 0;
        break;
      case -3:
      case Canvas.KEY_NUM4:
        leftArrowOffset = 2;
        scrollDir = -1;
        scrollTicks = 0;
        scrolling = true;
        break;
      case -4:
      case Canvas.KEY_NUM6:
        rightArrowOffset = 2;
        scrollDir = 1;
        scrollTicks = 0;
        scrolling = true;
        break;
      case -7:
        game.stop();
      }

      break;
    // Pause menu choices act at once, with no confirmation delay.
    case 6:
      switch (keyCode)
      {
      case -1:
      case Canvas.KEY_NUM2:
        if (selected > 0) selected -= 1;
        break;
      case -2:
      case Canvas.KEY_NUM8:
        if (selected < items.length - 1) selected += 1; break;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
        String item = items[selected];
        if (item.equals("Resume Game")) {
          RaceGame.setScreenMode((byte)2);
          SoundManager.stopAll();
          game.setScreen((byte)11);
        } else if (item.equals("Settings")) {
          game.setScreen((byte)5);
        } else if (item.equals("Back to Title")) {
          RaceGame.setScreenMode((byte)1);
          RaceGame.setTrack(0, true);
          game.setScreen((byte)3);
          selected = 0;
        } else if (item.equals("Restart")) {
          RaceGame.setScreenMode((byte)2);
          SoundManager.stopAll();
          PowerboatRace.setPhase(0);
          game.setScreen((byte)11);
        }
        break;
      }

      break;
    case 4:
    case 5:
      handleOptionKey(keyCode);
      break;
    case 7:
      if (keyCode == -7) {
        demoExitPending = true;
        PowerboatRace.transitioning = true;
      }
      break;
    case 8:
    case 9:
      switch (keyCode) {
      case -1:
      case Canvas.KEY_NUM2:
        if (selected > 0) {
          selected -= 1;
          upScrollAnim = -2;
        }
        break;
      case -2:
      case Canvas.KEY_NUM8:
        // Caps scrolling so the last window is full; when the text fits, the bound is zero or less
        // and no scrolling happens.
        if (selected < items.length - visibleItems) {
          selected += 1;
          downScrollAnim = 2;
        }
        break;
      case -7:
        // Both text screens leave through aboutExitPending, so either returns to the main menu.
        PowerboatRace.transitionTicks = 0;
        PowerboatRace.transitioning = true;
        aboutExitPending = true;
      }

      break;
    default:
      return;
    }
  }

  /**
   * Restarts the counters from length, so a new call replaces any transition in progress.
   */
  private void startTransition(byte target, int length)
  {
    transitionTarget = target;
    transitionLength = length;
    transitionTimer = length;
    transitioning = true;
    transitionElapsed = 0;
  }

  /**
   * Select flips only a label, playing track 0 or one vibration as a preview when switching on.
   * The right soft key commits by comparing each label with the stored setting, calling a setter
   * only on a change. It then returns to the main menu from scene 4 or the pause menu from scene
   * 5.
   */
  private void handleOptionKey(int keyCode) {
    switch (keyCode)
    {
    case -1:
    case Canvas.KEY_NUM2:
      if (selected > 0) selected -= 1;
      break;
    case -2:
    case Canvas.KEY_NUM8:
      if (selected < items.length - 1) selected += 1; break;
    case -6:
    case -5:
    case Canvas.KEY_NUM5:
      if (selected == 0) {
        if (items[0].endsWith(" Off")) {
          items[0] = "Sound On";
          RaceGame.setTrack(0, true);
        } else {
          items[0] = "Sound Off";
        }
      } else if (selected == 1) {
        if (items[1].endsWith(" Off")) {
          items[1] = "Vibration On";
          SoundManager.vibrate();
        } else {
          items[1] = "Vibration Off";
        }
      }
      break;
    case -7:
      // apply the toggled labels to the stored settings
      boolean soundWasOn = SoundManager.isSoundOn();
      if ((!soundWasOn) && (items[0].endsWith(" On")))
        SoundManager.setSoundOn(true);
      else if ((soundWasOn) && (items[0].endsWith(" Off"))) {
        SoundManager.setSoundOn(false);
      }
      boolean vibrationWasOn = SoundManager.isVibrationOn();
      if ((!vibrationWasOn) && (items[1].endsWith(" On")))
        SoundManager.setVibrationOn(true);
      else if ((vibrationWasOn) && (items[1].endsWith(" Off"))) {
        SoundManager.setVibrationOn(false);
      }
      switch (game.getSceneIndex()) {
      case 4:
        // Music restarts only when settings were opened from the main menu and sound was just
        // enabled.
        if ((!soundWasOn) && (items[0].endsWith(" On")))
          RaceGame.setTrack(0, true);
        optionsExitPending = true;
        optionsTarget = 3;
        PowerboatRace.transitionTicks = 0;
        PowerboatRace.transitioning = true;
        break;
      case 5:
        optionsExitPending = true;
        optionsTarget = 6;
        PowerboatRace.transitionTicks = 0;
        PowerboatRace.transitioning = true;
      }

      break;
    }
  }
}
