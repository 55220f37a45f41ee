/*
 * Holds the game's shared static state and the canvas that switches between scenes. The static
 * initializer fills the text, font, price and stat tables and sizes every asset array. Player
 * progress (money, unlocks, place counts, best times) lives in static arrays: recordRace changes
 * it, recountMedals derives the medal totals from it, and persistProgress moves it to and from one
 * 1024-byte record. loadSpriteData and loadMap fill the sprite, animation and per-slot map tables
 * from resources, and setupMap binds one loaded map into the current-map fields and then releases
 * every per-slot array, so setting up a map again needs a fresh loadMap. The drawing helpers turn
 * groups, animations and sprites into drawTile calls on a DrawSurface.
 */
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class RaceGame extends GameCanvas {

   /**
    * Read by setScreen: mode 1 keeps the outgoing scene in its slot instead of dropping it, and
    * mode 2 reuses the scene already stored at the target slot instead of building a new one; any
    * other value does both the drop and the rebuild.
    */
   private static byte screenMode;

   /**
    * Each width list comes from decodeDigits and lines up index for index with its character list;
    * all three pairs have equal lengths (63, 79 and 17 entries).
    */
   public static final byte[] smallFontWidths;
   public static final byte[] fontWidths;
   public static final byte[] titleFontWidths;
   public static final byte[] levelCodes;
   public static final char[] smallFontChars;
   public static final char[] fontChars;
   public static final char[] titleFontChars;
   /**
    * Each line is kept as a char array rather than a String.
    */
   public static final char[][] helpLines;
   public static final String[] boatNames;
   public static final String[] trackNames;
   public static final String[] statNames;
   public static final String[] messages;
   /**
    * Index 0 holds the track names and index 1 the boat names, the same order as priceTables.
    */
   public static final String[][] nameLists;
   public static final String[] levelNames;
   private static int currentMusic;
   public static int money;
   public static int goldMedals;
   public static int silverMedals;
   public static int bronzeMedals;
   private static boolean soundOn;
   private static boolean pausedFlag;
   /**
    * Nine tracks by fifteen times: slots level*5 to level*5+4 hold one level's best five, in
    * ascending order, with 0 meaning an empty slot.
    */
   public static final int[][] bestTimes;
   public static final byte[] trackTimes;
   public static final byte[] trackBonuses;
   public static final short[] trackPrices;
   public static final short[] boatPrices;
   /**
    * Index 0 is the track prices and index 1 the boat prices, the same order as nameLists.
    */
   public static final short[][] priceTables;
   /**
    * Row 0 has 27 flags and row 1 one flag per boat; initProgress allocates both rows.
    */
   public static final boolean[][] unlocked;
   /**
    * Nine tracks by nine counters, indexed by place + level*3, with places 0 to 2 counted as gold,
    * silver and bronze by recountMedals.
    */
   public static final byte[][] placeCounts;
   /**
    * One row per boat, with three values in the order of statNames.
    */
   public static final byte[][] boatStats;
   /**
    * startShake sets this to 5.
    */
   public static int shakeTime;
   public static final short[] imageWidths;
   public static final short[] imageHeights;
   /**
    * Holds 91 quarter-wave entries, one per degree from 0 to 90, read from the sprite resource and
    * used by sinLookup.
    */
   public static final short[] sineTable;
   /**
    * Sprites are cut from images: these six parallel arrays give each sprite's source image, base
    * transform, source corner and drawn size.
    */
   public static final byte[] spriteImages;
   public static final byte[] spriteTransforms;
   public static final short[] spriteSrcX;
   public static final byte[] spriteSrcY;
   public static final short[] spriteDrawWidths;
   public static final byte[] spriteDrawHeights;
   public static final short[] groupWidths;
   public static final short[] groupHeights;
   /**
    * Has one entry more than there are groups, so the parts of group g run from groupStart[g] up
    * to groupStart[g + 1].
    */
   public static final short[] groupStart;
   public static final byte[] partTypes;
   public static final short[] partIndexes;
   public static final byte[] partX;
   public static final byte[] partY;
   public static final byte[] partTransforms;
   public static final short[] animIds;
   public static final short[] animWidths;
   public static final short[] animHeights;
   /**
    * The extra final entry and the extra final entry of frameElementStart close the last range. An
    * animation's frames run from animFrameStart[a] to animFrameStart[a + 1], and a frame's
    * elements from frameElementStart[f] to frameElementStart[f + 1].
    */
   public static final short[] animFrameStart;
   public static final short[] frameElementStart;
   public static final byte[] frameDurations;
   public static final byte[] animOriginX;
   public static final byte[] animOriginY;
   public static final byte[] elementTypes;
   public static final short[] elementIndexes;
   public static final byte[] elementX;
   public static final byte[] elementY;
   public static final byte[] elementTransforms;
   /**
    * Tile definitions filled by loadMap when it is asked to read them.
    */
   public static final short[] tileDefStart;
   public static final byte[] tileDefImage;
   public static final byte[] tileDefX;
   public static final byte[] tileDefY;
   public static final byte[] tileDefTransform;
   /**
    * For each map, the index of its first entry in the layer arrays and the number of layers it
    * has.
    */
   public static final short[] mapLayerStart;
   public static final byte[] mapLayerCount;
   public static final byte[] layerType;
   public static final boolean[] layerIsTiles;
   public static final short[] layerSlot;
   /**
    * The per-slot sets below are indexed by a layer's slot number. loadMap fills them and setupMap
    * sets every entry back to null.
    */
   public static final byte[][] waterMasks;
   public static final byte[][] waypointMaps;
   public static final byte[][] waypointOrders;
   public static final byte[][] tileImageSets;
   public static final byte[][] tileAttributeSets;
   public static final byte[][] tileMaps;
   public static final short[][] objectCellStarts;
   public static final byte[][] objectTypeSets;
   public static final byte[][] objectKindSets;
   public static final byte[][] objectFlagSets;
   public static final byte[][] objectXSets;
   public static final byte[][] objectYSets;
   public static final byte[] mapTypes;
   public static final short[] mapColumnCounts;
   public static final short[] mapRowCounts;
   public static final short[] mapStartX;
   public static final short[] mapStartY;
   public static final byte[] mapStartDirection;
   public static final short[] mapTargetTimes;
   /**
    * The current-map fields, which setupMap sets from the per-slot sets of the chosen map.
    */
   public static byte[] waterMask;
   public static byte[] tileImages;
   public static byte[] tileAttributes;
   public static byte[] tileMap;
   public static short[] objectCellStart;
   public static byte[] objectKinds;
   public static byte[] objectFlags;
   public static byte[] objectTypes;
   public static byte[] objectXs;
   public static byte[] objectYs;
   public static int mapColumns;
   public static int mapRows;
   public static int mapPixelWidth;
   public static int mapPixelHeight;
   /**
    * Largest scroll offsets, which are the map's pixel size less a 176 by 208 view.
    */
   public static int maxScrollX;
   public static int maxScrollY;
   /**
    * Indexed by waypoint order and holding cell column and row, or -1 where no waypoint has that
    * order.
    */
   public static final byte[] waypointX;
   public static final byte[] waypointY;
   public static final byte[][] cachedLayers;
   public static final byte[][] cachedMasks;
   public static final int[] mapScores;
   public static final boolean[] mapVisited;
   /**
    * Set by setupMap to an odd number at or above the highest waypoint order.
    */
   public static int waypointLimit;
   /**
    * Per-animation tick counter and current frame, advanced by advanceAnimation.
    */
   private static final int[] animTicks;
   private static final int[] animFrames;
   /**
    * Ticks added to an animation's counter on each advance.
    */
   private static int animSpeed;
   /**
    * The view bounds that isOffScreen tests against; the width and height match the 176 by 208
    * used for the scroll limits.
    */
   public static int viewWidth;
   public static int viewHeight;
   public static int viewLeft;
   public static int viewTop;

   public static final void initProgress() {
      // Fresh rows lock everything, and then a few entries are opened: entries 0, 9 and 18 of the
      // first row and the first boat.
      unlocked[0] = new boolean[27];
      unlocked[1] = new boolean[boatPrices.length];
      unlocked[0][0] = true;
      unlocked[0][9] = true;
      unlocked[0][18] = true;
      unlocked[1][0] = true;
      money = 0;
      PowerboatRace.selectedItem = -1;
      goldMedals = 0;
      silverMedals = 0;
      bronzeMedals = 0;
      PowerboatRace.difficulty = 0;
      PowerboatRace.selectedTrack = 0;
      PowerboatRace.selectedBoat = 0;
      // Clears the existing rows in place by copying in a zero row the length of row 0, which
      // assumes every row has that length.
      byte[] emptyCounts = new byte[placeCounts[0].length];

      for(int track = 0; track < placeCounts.length; ++track) {
         System.arraycopy(emptyCounts, 0, placeCounts[track], 0, emptyCounts.length);
      }

      int[] emptyTimes = new int[bestTimes[0].length];

      for(int track = 0; track < bestTimes.length; ++track) {
         System.arraycopy(emptyTimes, 0, bestTimes[track], 0, emptyTimes.length);
      }

   }

   // Turns each character into its offset from '0'.
   public static final byte[] decodeDigits(String text) {
      // Characters past '9' give values above nine, for example ':' gives 10 and 'A' gives 17,
      // which lets one character hold a two-digit value. "321" gives {3, 2, 1}. The loop fills the
      // array from the end.
      int length = text.length();
      byte[] values = new byte[length];
      int index = length;

      while(--index >= 0) {
         values[index] = (byte)(text.charAt(index) - 48);
      }

      return values;
   }

   static {
      // The order matters: initProgress at the call below reads boatPrices, unlocked, placeCounts
      // and bestTimes, so all of them must already be assigned above that call.
      smallFontWidths = decodeDigits("676766673576877777777787766656646634639666655466866664666666663");
      fontWidths = decodeDigits("6767666735768777777777877666566466346396666554668666646666666633336444366666773");
      titleFontWidths = decodeDigits("998958=:999999=93");
      levelCodes = decodeDigits("120210020");
      smallFontChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 ".toCharArray();
      fontChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789,.:!?/()'+-=*#&% ".toCharArray();
      titleFontChars = "ADEHILMNOPRSTUWY ".toCharArray();
      helpLines = new char[][]{"4/Left: Turn left\n".toCharArray(), "6/Right: Turn right\n".toCharArray(), "8/Down: Decrease Speed\n".toCharArray(), "5/Fire: Turbo On/ Off\n".toCharArray()};
      boatNames = new String[]{"Tiger of the Sea", "The Flying Cat", "Roar of the Wind", "The Destroyer", "Marine Leopard", "Furious Lion"};
      trackNames = new String[]{"Amazon 01", "Amazon 02", "Amazon 03", "Venice 01", "Venice 02", "Venice 03", "Yellow River 01", "Yellow River 02", "Yellow River 03"};
      statNames = new String[]{"Top Speed", "Turning", "Turbo"};
      messages = new String[]{"Do you want to unlock this waterway?", "Are you sure you want to buy it?", "You have unlocked a new waterway!", "You have bought a new boat!", "You do not have enough money!"};
      nameLists = new String[][]{trackNames, boatNames};
      levelNames = new String[]{"Level 1", "Level 2", "Level 3"};
      currentMusic = -1;
      soundOn = true;
      pausedFlag = false;
      bestTimes = new int[9][15];
      trackTimes = decodeDigits("DL]XLSLLL");
      trackBonuses = decodeDigits(":=B>D=:::");
      trackPrices = new short[]{1600, 1600, 3000, 2600, 1800, 3000, 2400, 2888, 2500};
      boatPrices = new short[]{150, 800, 1500, 3200, 4800, 6400};
      priceTables = new short[][]{trackPrices, boatPrices};
      unlocked = new boolean[2][];
      placeCounts = new byte[9][9];
      boatStats = new byte[][]{decodeDigits("321"), decodeDigits("234"), decodeDigits("431"), decodeDigits("315"), decodeDigits("452"), decodeDigits("534")};

      initProgress();
      shakeTime = 0;
      imageWidths = new short[146];
      imageHeights = new short[146];
      sineTable = new short[91];
      spriteImages = new byte[189];
      spriteTransforms = new byte[189];
      spriteSrcX = new short[189];
      spriteSrcY = new byte[189];
      spriteDrawWidths = new short[189];
      spriteDrawHeights = new byte[189];
      groupWidths = new short[35];
      groupHeights = new short[35];
      groupStart = new short[36];
      partTypes = new byte[102];
      partIndexes = new short[102];
      partX = new byte[102];
      partY = new byte[102];
      partTransforms = new byte[102];
      animIds = new short[26];
      animWidths = new short[26];
      animHeights = new short[26];
      animFrameStart = new short[27];
      frameElementStart = new short[252];
      frameDurations = new byte[251];
      animOriginX = new byte[26];
      animOriginY = new byte[26];
      elementTypes = new byte[278];
      elementIndexes = new short[278];
      elementX = new byte[278];
      elementY = new byte[278];
      elementTransforms = new byte[278];
      tileDefStart = new short[83];
      tileDefImage = new byte[83];
      tileDefX = new byte[83];
      tileDefY = new byte[83];
      tileDefTransform = new byte[83];
      mapLayerStart = new short[9];
      mapLayerCount = new byte[9];
      layerType = new byte[36];
      layerIsTiles = new boolean[36];
      layerSlot = new short[36];
      waterMasks = new byte[9][];
      waypointMaps = new byte[9][];
      waypointOrders = new byte[9][];
      tileImageSets = new byte[9][];
      tileAttributeSets = new byte[9][];
      tileMaps = new byte[9][];
      objectCellStarts = new short[9][];
      objectTypeSets = new byte[9][];
      objectKindSets = new byte[9][];
      objectFlagSets = new byte[9][];
      objectXSets = new byte[9][];
      objectYSets = new byte[9][];
      mapTypes = new byte[9];
      mapColumnCounts = new short[9];
      mapRowCounts = new short[9];
      mapStartX = new short[9];
      mapStartY = new short[9];
      mapStartDirection = new byte[9];
      mapTargetTimes = new short[9];
      waypointX = new byte[100];
      waypointY = new byte[100];
      cachedLayers = new byte[9][];
      cachedMasks = new byte[9][];
      mapScores = new int[9];
      mapVisited = new boolean[9];
      waypointLimit = 0;
      animTicks = new int[26];
      animFrames = new int[26];
      animSpeed = 1;
      viewWidth = 176;
      viewHeight = 208;
      viewLeft = 0;
      viewTop = 0;
   }

   /**
    * Sound is switched off and rendering is buffered before the first scene is built. The renderer
    * is published through the static PowerboatRace.graphics, which releaseImage also uses.
    * setScreen comes last because it needs the scenes array.
    */
   public RaceGame(MIDlet midlet, byte screen, short imageCount, short soundCount) {
      super(midlet, imageCount, soundCount);
      SoundManager.setSoundOn(false);
      this.setFrameDelay(83);
      PowerboatRace.graphics = this.getRenderer();
      PowerboatRace.graphics.setBuffered(true);
      // Twelve scene slots; setScreen builds a PowerboatRace for slot 11 and a MenuScreen for
      // every other slot.
      this.scenes = new Scene[12];
      this.setScreen(screen);
   }

   public static void startShake() {
      SoundManager.vibrate();
      // Starts the device vibration and arms a five-unit shake counter.
      shakeTime = 5;
   }

   public synchronized void setScreen(byte screen) {
      // The outgoing scene's init runs before it is dropped or kept. In mode 2 the target slot
      // must already hold a scene, because no new one is built and reset is called on it.
      if(this.scenes[this.sceneIndex] != null) {
         this.scenes[this.sceneIndex].init();
      }

      if(screenMode != 1) {
         this.scenes[this.sceneIndex] = null;
      }

      this.sceneIndex = screen;
      // Example in mode 0, moving from screen 3 to 11: scene 3 gets init and is nulled, a new
      // PowerboatRace fills slot 11, and reset is called on it.
      if(screenMode != 2) {
         if(screen == 11) {
            this.scenes[screen] = new PowerboatRace(this);
         } else {
            this.scenes[screen] = new MenuScreen(this);
         }
      }

      this.scenes[screen].reset();
   }

   public static void setScreenMode(byte mode) {
      screenMode = mode;
   }

   public static int getScreenMode() {
      return screenMode;
   }

   public static void setTrack(int track, boolean loop) {
      // A track that is already the current one is not restarted.
      if(currentMusic != track) {
         SoundManager.play(track, loop);
      }

      currentMusic = track;
   }

   public static void stopTrack() {
      SoundManager.stopAll();
      // Setting -1 means the next setTrack call always starts playback, whatever track it asks
      // for.
      currentMusic = -1;
   }

   public static void persistProgress(boolean save) {
      // When the record is missing it is created as 1024 zero bytes, so a first load sees a zero
      // marker and leaves the defaults in place.
      if(!ResourceStore.hasRecord("eB")) {
         ResourceStore.deleteRecord("eB");
         ResourceStore.createRecord("eB", new byte[1024]);
      }

      if(save) {
         // Layout: a marker byte of 1, four bytes of money, one byte per track flag (27) and per
         // boat flag (6), then for each of the nine tracks 9 place counters and 15 four-byte times
         // (69 bytes). That is 1 + 4 + 27 + 6 + 621 = 659 bytes, well inside the 1024.
         byte[] data = new byte[1024];
         int pos = 0;
         data[pos++] = 1;
         byte[] moneyBytes = ResourceStore.intToBytes(money);
         data[pos++] = moneyBytes[0];
         data[pos++] = moneyBytes[1];
         data[pos++] = moneyBytes[2];
         data[pos++] = moneyBytes[3];

         for(int index = 0; index < unlocked[0].length; ++index) {
            data[pos++] = (byte)(unlocked[0][index]?1:0);
         }

         for(int index = 0; index < unlocked[1].length; ++index) {
            data[pos++] = (byte)(unlocked[1][index]?1:0);
         }

         for(int track = 0; track < 9; ++track) {
            for(int index = 0; index < 9; ++index) {
               data[pos++] = placeCounts[track][index];
            }

            for(int index = 0; index < 15; ++index) {
               byte[] timeBytes = ResourceStore.intToBytes(bestTimes[track][index]);
               data[pos++] = timeBytes[0];
               data[pos++] = timeBytes[1];
               data[pos++] = timeBytes[2];
               data[pos++] = timeBytes[3];
            }
         }

         ResourceStore.writeRecord("eB", 1, data);
      } else {
         // Reads back in the same order as the save branch writes, and only when the marker byte
         // is set. recountMedals runs either way so the medal totals match the place counters.
         byte[] data = ResourceStore.readRecord("eB", 1);
         if(data[0] != 0) {
            int pos = 1;
            money = ResourceStore.bytesToInt(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]);
            pos += 4;

            for(int index = 0; index < unlocked[0].length; ++index) {
               unlocked[0][index] = data[pos++] != 0;
            }

            for(int index = 0; index < unlocked[1].length; ++index) {
               unlocked[1][index] = data[pos++] != 0;
            }

            for(int track = 0; track < 9; ++track) {
               for(int index = 0; index < 9; ++index) {
                  placeCounts[track][index] = data[pos++];
               }

               for(int index = 0; index < 15; ++index) {
                  int time = ResourceStore.bytesToInt(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]);
                  bestTimes[track][index] = time;
                  pos += 4;
               }
            }
         }

         recountMedals();
      }

   }

   public static void recountMedals() {
      // Totals every counter by place over every track and level. For example, a track whose
      // counters are {2,0,1, 0,0,0, 1,0,0} adds 3 gold, 0 silver and 1 bronze.
      goldMedals = 0;
      silverMedals = 0;
      bronzeMedals = 0;

      for(int track = 0; track < 9; ++track) {
         for(int level = 0; level < 3; ++level) {
            int base = level * 3;
            goldMedals += placeCounts[track][base + 0];
            silverMedals += placeCounts[track][base + 1];
            bronzeMedals += placeCounts[track][base + 2];
         }
      }

   }

   // Returns the slot the time was inserted into, or -1 if it did not make the list.
   public static int recordRace(int track, int time, int reward, int place, int level) {
      // The slot returned is an index into the track's 15-entry row, not 0 to 4. The reward is
      // added and capped at 9999 before the time is looked at.
      money += reward;
      if(money > 9999) {
         money = 9999;
      }

      // Only places 0 to 2 are counted, and each counter stops at 99.
      if(place < 3) {
         int countIndex = place + level * 3;
         ++placeCounts[track][countIndex];
         if(placeCounts[track][countIndex] > 99) {
            placeCounts[track][countIndex] = 99;
         }
      }

      int[] times = bestTimes[track];
      int first = level * 5;
      int end = first + 5;
      int slot = first;

      // Filled slots whose time is less than or equal to the new one are skipped, so on a tie the
      // older entry stays first, and the first empty slot (0) ends the search. Example for level
      // 1, slots 5 to 9 = {40, 50, 0, 0, 0}, time 45: slot 5 is skipped, the entries at 6 and 7
      // shift down one place, slot 6 becomes 45, and the call returns 6.
      while(slot < end) {
         if(times[slot] != 0 && times[slot] <= time) {
            ++slot;
            continue;
         }

         // Moves the later entries down one place, and the level's last entry falls off.
         int shift = end;

         while(--shift > slot) {
            times[shift] = times[shift - 1];
         }

         times[slot] = time;
         return slot;
      }

      return -1;
   }

   public static void resetProgress() {
      // Clears the progress, writes the cleared state to the record, and then brings the medal
      // totals back to zero.
      initProgress();
      persistProgress(true);
      recountMedals();
   }

   public static void loadSpriteData() {
      // The resource is read in a fixed order: 189 sprite records, 35 groups with their parts, 26
      // animations with frames and elements, 146 image widths, 146 image heights and then the sine
      // table. The totals in the file must fit the arrays: 102 parts, 251 frames and 278 elements.
      DataInputStream stream = ResourceStore.openResource("/x.dat");

      try {
         for(int sprite = 0; sprite < 189; ++sprite) {
            spriteImages[sprite] = stream.readByte();
            spriteTransforms[sprite] = stream.readByte();
            spriteSrcX[sprite] = stream.readShort();
            spriteSrcY[sprite] = stream.readByte();
            spriteDrawWidths[sprite] = stream.readShort();
            spriteDrawHeights[sprite] = stream.readByte();
         }

         // Parts are packed one group after another, and each group's start is the running total
         // before its own parts.
         short partOffset = 0;

         for(int group = 0; group < 35; ++group) {
            groupWidths[group] = stream.readShort();
            groupHeights[group] = stream.readShort();
            groupStart[group] = partOffset;
            short partCount = stream.readShort();

            for(int part = 0; part < partCount; ++part) {
               partTypes[partOffset + part] = stream.readByte();
               partIndexes[partOffset + part] = stream.readShort();
               partX[partOffset + part] = stream.readByte();
               partY[partOffset + part] = stream.readByte();
               partTransforms[partOffset + part] = stream.readByte();
            }

            partOffset += partCount;
         }

         // The closing entry lets drawGroup find the end of the last group.
         groupStart[35] = partOffset;
         short frameOffset = 0;
         short elementOffset = 0;

         for(int anim = 0; anim < 26; ++anim) {
            animIds[anim] = stream.readShort();
            animWidths[anim] = stream.readShort();
            animHeights[anim] = stream.readShort();
            animOriginX[anim] = stream.readByte();
            animOriginY[anim] = stream.readByte();
            short frameCount = stream.readShort();
            animFrameStart[anim] = frameOffset;

            for(int frame = 0; frame < frameCount; ++frame) {
               frameDurations[frameOffset + frame] = stream.readByte();
               short elementCount = stream.readShort();
               frameElementStart[frameOffset + frame] = elementOffset;

               for(int element = 0; element < elementCount; ++element) {
                  elementTypes[elementOffset + element] = stream.readByte();
                  elementIndexes[elementOffset + element] = stream.readShort();
                  elementX[elementOffset + element] = stream.readByte();
                  elementY[elementOffset + element] = stream.readByte();
                  elementTransforms[elementOffset + element] = stream.readByte();
               }

               elementOffset += elementCount;
            }

            frameOffset += frameCount;
         }

         // Both closing entries let the last animation's frame range and the last frame's element
         // range end correctly.
         animFrameStart[26] = frameOffset;
         frameElementStart[251] = elementOffset;

         for(int image = 0; image < 146; ++image) {
            imageWidths[image] = stream.readShort();
         }

         for(int image = 0; image < 146; ++image) {
            imageHeights[image] = stream.readShort();
         }

         for(int index = 0; index < sineTable.length; ++index) {
            sineTable[index] = stream.readShort();
         }

         stream.close();
      } catch (Exception e) {
      }

   }

   // Map index -1 loads every map; layer cells are run-length encoded.
   public static void loadMap(int map, boolean reload, boolean withTileDefs) {
      // The header is an unused int, the byte size of the tile definitions and the byte size of
      // each of the nine maps. These sizes let the reader skip the tile definitions, or any map
      // that was not asked for, with stream.skip.
      DataInputStream stream = ResourceStore.openResource("/v.map");

      try {
         stream.readInt();
         int tileDefSize = stream.readInt();
         int[] mapSizes = new int[9];

         for(int index = 0; index < 9; ++index) {
            mapSizes[index] = stream.readInt();
         }

         if(!withTileDefs) {
            stream.skip(tileDefSize);
         } else {
            short defOffset = 0;

            for(int tile = 0; tile < 83; ++tile) {
               tileDefStart[tile] = defOffset;
               short defCount = stream.readShort();

               for(int def = 0; def < defCount; ++def) {
                  tileDefImage[defOffset + def] = stream.readByte();
                  tileDefX[defOffset + def] = stream.readByte();
                  tileDefY[defOffset + def] = stream.readByte();
                  tileDefTransform[defOffset + def] = stream.readByte();
               }

               defOffset += defCount;
            }
         }

         // layerOffset only counts layers of maps that are actually read. Loading a single map
         // therefore stores its layers from entry 0 and sets its mapLayerStart to 0, while loading
         // all maps packs them one after another.
         short layerOffset = 0;

         for(int index = 0; index < 9; ++index) {
            if(map != -1 && map != index) {
               stream.skip(mapSizes[index]);
            } else {
               mapTypes[index] = stream.readByte();
               short columns = mapColumnCounts[index] = stream.readShort();
               short rows = mapRowCounts[index] = stream.readShort();
               mapStartX[index] = stream.readShort();
               mapStartY[index] = stream.readShort();
               mapStartDirection[index] = stream.readByte();
               mapTargetTimes[index] = stream.readShort();
               int cells = columns * rows;
               mapLayerStart[index] = layerOffset;
               short layerCount = stream.readShort();
               mapLayerCount[index] = (byte)layerCount;

               for(int layer = 0; layer < layerCount; ++layer) {
                  byte type = stream.readByte();
                  layerType[layerOffset + layer] = type;
                  boolean isTiles = stream.readByte() == 1;
                  layerIsTiles[layerOffset + layer] = isTiles;
                  short slot = stream.readShort();
                  layerSlot[layerOffset + layer] = slot;
                  // Water runs: a byte of n >= 0 writes n cells of 1, and a negative byte writes
                  // -n cells of 0. For example, the bytes 3 and -2 give 1,1,1,0,0. Reading goes on
                  // until every cell is filled.
                  if(type == 2) {
                     waterMasks[slot] = new byte[cells];
                     byte[] mask = waterMasks[slot];
                     int cell = 0;

                     do {
                        byte run = stream.readByte();
                        int value = run >= 0 ? 1 : 0;
                        int length = value == 1 ? run : -run;

                        for(int step = 0; step < length; ++step) {
                           mask[cell] = (byte)value;
                           ++cell;
                        }
                     } while(cell < cells);
                  }

                  if(type == 1) {
                     waypointMaps[slot] = new byte[cells];
                     waypointOrders[slot] = new byte[cells];
                     int cell = 0;

                     // A negative code marks -code cells as empty (-1). A positive code is one
                     // cell with value code-1 followed by its order byte. A code of 0 is followed
                     // by a length, value+1 and order, for a longer run. Example: -4 gives four
                     // empty cells, and 3 then 7 gives one cell with value 2 and order 7.
                     do {
                        byte code = stream.readByte();
                        if(code < 0) {
                           int length = code * -1;

                           for(int step = 0; step < length; ++step) {
                              waypointMaps[slot][cell] = -1;
                              ++cell;
                           }
                        } else if(code > 0) {
                           waypointMaps[slot][cell] = (byte)(code - 1);
                           waypointOrders[slot][cell] = stream.readByte();
                           ++cell;
                        } else {
                           byte length = stream.readByte();
                           byte value = (byte)(stream.readByte() - 1);
                           byte order = stream.readByte();

                           for(int step = 0; step < length; ++step) {
                              waypointMaps[slot][cell] = value;
                              waypointOrders[slot][cell] = order;
                              ++cell;
                           }
                        }
                     } while(cell < cells);
                  }

                  if(type == 0 && isTiles) {
                     // The palette holds attribute and image pairs. The cell codes follow the
                     // waypoint scheme without the order byte: negative codes are runs of -1,
                     // positive codes are a single palette index plus one, and 0 introduces a
                     // length and value+1 for a run.
                     short paletteSize = stream.readShort();
                     tileAttributeSets[slot] = new byte[paletteSize];
                     tileImageSets[slot] = new byte[paletteSize];

                     for(int entry = 0; entry < paletteSize; ++entry) {
                        tileAttributeSets[slot][entry] = stream.readByte();
                        tileImageSets[slot][entry] = stream.readByte();
                     }

                     int cell = 0;
                     tileMaps[slot] = new byte[cells];

                     do {
                        byte code = stream.readByte();
                        if(code < 0) {
                           int length = code * -1;

                           for(int step = 0; step < length; ++step) {
                              tileMaps[slot][cell] = -1;
                              ++cell;
                           }
                        } else if(code > 0) {
                           tileMaps[slot][cell] = (byte)(code - 1);
                           ++cell;
                        } else {
                           byte length = stream.readByte();
                           byte value = (byte)(stream.readByte() - 1);

                           for(int step = 0; step < length; ++step) {
                              tileMaps[slot][cell] = value;
                              ++cell;
                           }
                        }
                     } while(cell < cells);
                  }

                  if(type == 0 && !isTiles) {
                     // The total object count sizes the per-object arrays. Cell c's objects begin
                     // at entry objectCellStart[c].
                     int objectTotal = stream.readInt();
                     objectCellStarts[slot] = new short[cells + 1];
                     short objectOffset = 0;
                     short paletteSize = stream.readShort();
                     objectKindSets[slot] = new byte[paletteSize];
                     objectFlagSets[slot] = new byte[paletteSize];

                     for(int entry = 0; entry < paletteSize; ++entry) {
                        objectKindSets[slot][entry] = stream.readByte();
                        objectFlagSets[slot][entry] = stream.readByte();
                     }

                     int cell = 0;
                     objectTypeSets[slot] = new byte[objectTotal];
                     objectXSets[slot] = new byte[objectTotal];
                     objectYSets[slot] = new byte[objectTotal];

                     do {
                        byte code = stream.readByte();
                        // A negative code gives -code cells that hold no objects; each of them
                        // records the current offset so they point at no objects of their own.
                        if(code < 0) {
                           int length = code * -1;

                           for(int step = 0; step < length; ++step) {
                              objectCellStarts[slot][cell] = objectOffset;
                              ++cell;
                           }
                        } else {
                           // A positive code is the cell's object count, and 0 means the count
                           // follows in the next byte; each object is then read as type, x and y.
                           byte count = code;
                           if(code == 0) {
                              count = stream.readByte();
                           }

                           objectCellStarts[slot][cell] = objectOffset;

                           for(int object = 0; object < count; ++object) {
                              objectTypeSets[slot][objectOffset + object] = stream.readByte();
                              objectXSets[slot][objectOffset + object] = stream.readByte();
                              objectYSets[slot][objectOffset + object] = stream.readByte();
                           }

                           objectOffset += count;
                           ++cell;
                        }
                     } while(cell < cells);
                  }
               }

               layerOffset += layerCount;
               // Once the requested map has been read, the rest of the file is not read.
               if(index == map) {
                  break;
               }
            }
         }

         stream.close();
      } catch (Exception e) {
      }

   }

   public static void setupMap(int map) {
      byte layerCount = mapLayerCount[map];
      mapColumns = mapColumnCounts[map];
      mapRows = mapRowCounts[map];
      // Cells are 24 pixels square. Example: a 40 by 30 map is 960 by 720 pixels, which gives
      // scroll limits of 784 and 512.
      mapPixelWidth = mapColumns * 24;
      mapPixelHeight = mapRows * 24;
      maxScrollX = mapPixelWidth - 176;
      maxScrollY = mapPixelHeight - 208;
      short layerOffset = mapLayerStart[map];
      int cells = mapColumns * mapRows;
      int layer = layerCount;

      // Walks the map's layers from last to first and binds each one by its type.
      while(--layer >= 0) {
         byte type = layerType[layerOffset + layer];
         boolean isTiles = layerIsTiles[layerOffset + layer];
         short slot = layerSlot[layerOffset + layer];
         if(type == 2) {
            // Marks shore cells next to water with corner codes 2..5.
            waterMask = waterMasks[slot];

            // Inner cells first. A land cell (0) with water directly above becomes 2 when there is
            // water on its left, or 3 when there is water on its right. The check for water below
            // runs next and overrides this with 4 or 5. Only value 1 counts as water, so cells
            // already marked do not spread the marking.
            for(int row = 1; row < mapRows - 1; ++row) {
               int rowStart = row * mapColumns;

               for(int column = 1; column < mapColumns - 1; ++column) {
                  if(waterMask[rowStart + column] == 0) {
                     if(waterMask[rowStart - mapColumns + column] == 1) {
                        if(waterMask[rowStart + column - 1] == 1) {
                           waterMask[rowStart + column] = 2;
                        } else if(waterMask[rowStart + column + 1] == 1) {
                           waterMask[rowStart + column] = 3;
                        }
                     }

                     if(waterMask[rowStart + mapColumns + column] == 1) {
                        if(waterMask[rowStart + column - 1] == 1) {
                           waterMask[rowStart + column] = 4;
                        } else if(waterMask[rowStart + column + 1] == 1) {
                           waterMask[rowStart + column] = 5;
                        }
                     }
                  }
               }
            }

            // The four map corners become 2, 3, 4 or 5 whenever they are land, whatever is next to
            // them.
            if(waterMask[0] == 0) {
               waterMask[0] = 2;
            }

            if(waterMask[mapColumns - 1] == 0) {
               waterMask[mapColumns - 1] = 3;
            }

            if(waterMask[(mapRows - 1) * mapColumns] == 0) {
               waterMask[(mapRows - 1) * mapColumns] = 4;
            }

            if(waterMask[mapRows * mapColumns - 1] == 0) {
               waterMask[mapRows * mapColumns - 1] = 5;
            }

            // Edge cells have only one direction to look in: the left and right columns test the
            // cells above and below them, and the top and bottom rows test the cells to their left
            // and right.
            for(int row = 1; row < mapRows - 1; ++row) {
               int left = row * mapColumns;
               if(waterMask[left] == 0) {
                  if(waterMask[left - mapColumns] == 1) {
                     waterMask[left] = 2;
                  } else if(waterMask[left + mapColumns] == 1) {
                     waterMask[left] = 4;
                  }
               }

               int right = left + (mapColumns - 1);
               if(waterMask[right] == 0) {
                  if(waterMask[right - mapColumns] == 1) {
                     waterMask[right] = 3;
                  } else if(waterMask[right + mapColumns] == 1) {
                     waterMask[right] = 5;
                  }
               }
            }

            for(int column = 1; column < mapColumns - 1; ++column) {
               if(waterMask[column] == 0) {
                  if(waterMask[column - 1] == 1) {
                     waterMask[column] = 2;
                  } else if(waterMask[column + 1] == 1) {
                     waterMask[column] = 3;
                  }
               }

               int bottom = column + (mapRows - 1) * mapColumns;
               if(waterMask[bottom] == 0) {
                  if(waterMask[bottom - 1] == 1) {
                     waterMask[bottom] = 4;
                  } else if(waterMask[bottom + 1] == 1) {
                     waterMask[bottom] = 5;
                  }
               }
            }
            continue;
         }

         if(type == 1) {
            waypointLimit = 0;
            byte[] values = waypointMaps[slot];
            byte[] orders = waypointOrders[slot];
            int index = waypointX.length;

            // Every waypoint slot is cleared to -1 first, so orders missing from this map stay
            // unset.
            while(--index >= 0) {
               waypointX[index] = -1;
               waypointY[index] = -1;
            }

            // Each waypoint cell puts its column and row at its order index, and the highest order
            // seen is kept.
            for(int cell = 0; cell < cells; ++cell) {
               if(values[cell] >= 0) {
                  byte order = orders[cell];
                  waypointX[order] = (byte)(cell % mapColumns);
                  waypointY[order] = (byte)(cell / mapColumns);
                  if(order > waypointLimit) {
                     waypointLimit = order;
                  }
               }
            }

            // Rounds up to the next odd number.
            waypointLimit = (waypointLimit >> 1 << 1) + 1;
            // Example: a highest order of 6 gives a limit of 7, and a highest order of 7 stays 7.
            continue;
         }

         if(type == 0 && isTiles) {
            tileImages = tileImageSets[slot];
            tileAttributes = tileAttributeSets[slot];
            tileMap = tileMaps[slot];

            // Each cell's palette index is replaced, in place, with that palette entry's image
            // byte, so after setup tileMap holds image values and not palette indexes.
            for(int cell = 0; cell < cells; ++cell) {
               tileMap[cell] = tileImages[tileMap[cell]];
            }
            continue;
         }

         // Any layer that is not water, waypoints or tiles is bound here as the current object
         // layer.
         objectCellStart = objectCellStarts[slot];
         objectKinds = objectKindSets[slot];
         objectFlags = objectFlagSets[slot];
         objectTypes = objectTypeSets[slot];
         objectXs = objectXSets[slot];
         objectYs = objectYSets[slot];
      }

      // Every per-slot entry is released, so the current-map fields above hold the only remaining
      // references. A later setupMap will find null slots until loadMap runs again.
      int index = 9;

      while(--index >= 0) {
         waterMasks[index] = null;
      }

      index = 9;

      while(--index >= 0) {
         waypointMaps[index] = null;
         waypointOrders[index] = null;
      }

      index = 9;

      while(--index >= 0) {
         objectFlagSets[index] = null;
         objectKindSets[index] = null;
         objectXSets[index] = null;
         objectYSets[index] = null;
         objectTypeSets[index] = null;
         objectCellStarts[index] = null;
      }

      index = 9;

      while(--index >= 0) {
         tileMaps[index] = null;
         tileAttributeSets[index] = null;
         tileImageSets[index] = null;
      }

   }

   public static void drawAnimation(DrawSurface renderer, int anim, int x, int y, int flip) {
      // Draws whichever frame advanceAnimation last left current for this animation.
      drawAnimationFrame(renderer, anim, animFrames[anim], x, y, flip);
   }

   // Flip 1 mirrors horizontally, 2 vertically.
   public static void drawAnimationFrame(DrawSurface renderer, int anim, int frame, int x, int y, int flip) {
      // A flip mirrors the anchor point and each element's position inside the animation's
      // bounding box, and is also XORed into each element's transform. Example: width 40, element
      // x 5, image width 10 and flip 1 give a left edge of 40 - 5 - 10 = 25.
      short width = animWidths[anim];
      short height = animHeights[anim];
      int elementLeft = 0;
      int elementTop = 0;
      int originX = animOriginX[anim];
      int originY = animOriginY[anim];
      if(flip == 1) {
         originX = width - originX - 1;
      } else if(flip == 2) {
         originY = height - originY - 1;
      }

      short firstFrame = animFrameStart[anim];
      short end = frameElementStart[firstFrame + frame + 1];

      // Element type 0 draws a whole image at its stored size. Any other type is a sprite index,
      // which is resolved to its sheet image and source rectangle.
      for(int element = frameElementStart[firstFrame + frame]; element < end; ++element) {
         short image = elementIndexes[element];
         short imageWidth;
         short imageHeight;
         short srcX;
         byte srcY;
         if(elementTypes[element] == 0) {
            imageWidth = imageWidths[image];
            imageHeight = imageHeights[image];
            srcX = 0;
            srcY = 0;
         } else {
            imageWidth = spriteDrawWidths[image];
            imageHeight = spriteDrawHeights[image];
            srcX = spriteSrcX[image];
            srcY = spriteSrcY[image];
            image = spriteImages[image];
         }

         if(flip == 0) {
            elementLeft = elementX[element];
            elementTop = elementY[element];
         } else if(flip == 1) {
            elementLeft = width - elementX[element] - imageWidth;
            elementTop = elementY[element];
         } else if(flip == 2) {
            elementLeft = elementX[element];
            elementTop = height - elementY[element] - imageHeight;
         }

         renderer.drawTile(image, elementLeft - originX + x, elementTop - originY + y, imageWidth, imageHeight, srcX, srcY, elementTransforms[element] ^ flip);
      }

   }

   public static void drawAnimationFrameSkinned(DrawSurface renderer, int anim, int frame, int x, int y, int imageOffset) {
      // Works like drawAnimationFrame without flipping, but shifts every resolved image index by
      // imageOffset, so the same layout is drawn from a different run of images.
      byte animX = animOriginX[anim];
      byte animY = animOriginY[anim];
      short firstFrame = animFrameStart[anim];
      short end = frameElementStart[firstFrame + frame + 1];

      for(int element = frameElementStart[firstFrame + frame]; element < end; ++element) {
         short image = elementIndexes[element];
         short imageWidth;
         short imageHeight;
         short srcX;
         byte srcY;
         if(elementTypes[element] == 0) {
            imageWidth = imageWidths[image];
            imageHeight = imageHeights[image];
            srcX = 0;
            srcY = 0;
         } else {
            imageWidth = spriteDrawWidths[image];
            imageHeight = spriteDrawHeights[image];
            srcX = spriteSrcX[image];
            srcY = spriteSrcY[image];
            image = spriteImages[image];
         }

         renderer.drawTile(image + imageOffset, elementX[element] - animX + x, elementY[element] - animY + y, imageWidth, imageHeight, srcX, srcY, elementTransforms[element]);
      }

   }

   public static void advanceAnimation(int anim) {
      int frame = animFrames[anim];
      int ticks = animTicks[anim];
      short firstFrame = animFrameStart[anim];
      int frameCount = animFrameStart[anim + 1] - firstFrame;
      byte duration = frameDurations[firstFrame + frame];
      // Adds animSpeed ticks. Once the frame's duration is reached the animation moves on one
      // frame, wrapping at the end, and keeps the leftover ticks. Example: duration 3, ticks 2 and
      // speed 1 give a next frame with 0 ticks. Only one frame is passed per call, even when the
      // ticks exceed two durations.
      int elapsed = ticks + animSpeed;
      if(elapsed >= duration) {
         elapsed -= duration;
         frame = (frame + 1) % frameCount;
      }

      animFrames[anim] = frame;
      animTicks[anim] = elapsed;
   }

   public static void drawSprite(DrawSurface renderer, int sprite, int x, int y, int transform) {
      // The caller's transform is XORed with the sprite's own base transform.
      renderer.drawTile(spriteImages[sprite], x, y, spriteDrawWidths[sprite], spriteDrawHeights[sprite], spriteSrcX[sprite], spriteSrcY[sprite], spriteTransforms[sprite] ^ transform);
   }

   public static void drawSpriteAt(DrawSurface renderer, int sprite, int x, int y) {
      drawSprite(renderer, sprite, x, y, 0);
   }

   public static void releaseImage(int image) {
      // Clears the renderer's image slot, and does nothing if no renderer has been set yet.
      if(PowerboatRace.graphics != null) {
         PowerboatRace.graphics.images[image] = null;
      }

   }

   public static final boolean isOffScreen(int x, int y, int width, int height) {
      // True only when the rectangle lies wholly past the right or bottom edge, or wholly before
      // the left or top edge. A rectangle that just touches the view counts as on screen. Example:
      // x 180 against a width of 176 is off screen.
      return x > viewWidth || y > viewHeight || x + width < viewLeft || y + height < viewTop;
   }

   public static void drawGroup(DrawSurface renderer, int group, int x, int y) {
      short first = groupStart[group];
      short end = groupStart[group + 1];

      for(int part = first; part < end; ++part) {
         int left = partX[part] + x;
         int top = partY[part] + y;
         short index = partIndexes[part];
         // Part type 0 is a whole image and type 1 is a sprite; any other type is skipped. Each
         // part is culled with isOffScreen before drawing.
         switch(partTypes[part]) {
            case 0: {
               short width = imageWidths[index];
               short height = imageHeights[index];
               if(isOffScreen(left, top, width, height)) {
                  break;
               }

               if(partTransforms[part] != 0) {
                  renderer.drawTile(index, left, top, width, height, 0, 0, partTransforms[part]);
                  break;
               }

               // An untransformed image is drawn with drawImage, clipped to its own rectangle. A
               // transformed one goes through drawTile instead.
               renderer.setClip(left, top, width, height);
               renderer.drawImage(index, left, top);
               break;
            }
            case 1:
               if(isOffScreen(left, top, spriteDrawWidths[index], spriteDrawHeights[index])) {
                  break;
               }

               drawSprite(renderer, index, left, top, partTransforms[part]);
               break;
            default:
               break;
         }
      }

   }

   // Angles use 1024 units per full turn; the table holds a quarter wave.
   public static final int sinLookup(int degrees) {
      // The mask keeps the angle within one turn, and the scaling converts it to a whole degree.
      // The four branches then fold that degree onto the quarter-wave table. Examples: 256 gives
      // 90, which reads sineTable[90]; 640 gives 225, which returns -sineTable[45].
      degrees = degrees & 1023;
      degrees = degrees * 360 >> 10;
      if(degrees < 0) {
         degrees += 360;
      }

      return degrees < 90 ? sineTable[degrees] : (degrees < 180 ? sineTable[180 - degrees] : (degrees < 270 ? -sineTable[degrees - 180] : -sineTable[360 - degrees]));
   }

   public static final int cosLookup(int degrees) {
      // A quarter turn is 256 units, so the cosine is the sine of 256 minus the angle. For
      // example, an angle of 0 reads sineTable[90].
      return sinLookup(256 - degrees);
   }
}
