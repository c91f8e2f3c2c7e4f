/*
 * Runs a full-screen map canvas. A background thread started by startLoop repeats a frame of about
 * 60 ms that applies queued and held keys to the MapView (cursor steps, panning, zooming),
 * recentres on GPS fixes, refreshes and repaints. The key and pointer callbacks only record state
 * (pendingKey, keyHeld, lastKeyReleased, drag points, pointerX/pointerY), which the loop and paint
 * then consume, so these fields are shared across threads. The pointer position is converted to
 * map coordinates and shown as degree text. Settings live in an 80-byte record that the
 * constructor reads and that saveConfig writes when stopLoop ends the loop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main canvas handles input and runs the main loop
 */
public final class MainCanvas extends GameCanvas implements Runnable {

   public static int screenWidth;
   /**
    * Can differ from getHeight(): the constructor replaces some reported heights, and all later
    * layout uses this value.
    */
   public static int screenHeight;
   public static MapView mapView;
   public static MapMenu menu;
   public static GpsTracker locator;
   public static Bubble hud = new Bubble();
   /**
    * When true and a key is held, the loop skips mapView.refresh() unless a zoom target is
    * pending.
    */
   public static boolean autoPlay;

   /**
    * Drawn in red at the top-left corner by paint; key code -8 clears it.
    */
   public static String overlayText;
   /**
    * pointerX/pointerY hold the selected point in screen pixels, which is where the cursor image
    * eases towards, and it is saved in the config.
    */
   public static int pointerX;
   public static int pointerY;

   /**
    * Pixels to move with each key step
    */
   private static int moveStep = 16;

   /**
    * Pixels to pan the map for fast moves
    */
   private static int fastStep = 32;

   /**
    * Key being held down
    */
   private static int keyHeld;
   /**
    * Code of the last released key; the loop reads it once and resets it to 0 each frame, so a
    * release triggers a single step.
    */
   private static int lastKeyReleased;
   /**
    * Set by keyPressed and consumed by the loop, which clears it before acting; -6 opens the main
    * menu instead of reaching mapView.
    */
   public int pendingKey = 0;

   /**
    * Frame time in milliseconds
    */
   private int frameDelay = 60; // 60ms == 17 frames/sec
   private boolean running = true;
   private boolean dragging;
   /**
    * Text such as "E12.34567° N-0.01234°", rebuilt on each pointer change, or null when showCoords
    * is off.
    */
   public String coordText;
   /**
    * cursorMoved and mapRedrawn decide whether the loop calls mapView.redraw(): a redraw happens
    * once, in the first frame after cursor movement stops.
    */
   private static boolean cursorMoved;
   private int infoY;

   /**
    * Drag coordinates and drawn cursor position
    */
   private int dragX, dragY, cursorX, cursorY;
   /**
    * Counts down one per frame while GPS tracking has a fix; above zero it blocks recentring on
    * the GPS position.
    */
   private int gpsHoldFrames;
   private Image pointerImage;
   private Display display;
   public OverlayPanel overlay;
   public String[] helpTitles;
   public String[] helpTexts;
   /**
    * Number of '~'-separated sections found in the help text; it stays 0 if the text could not be
    * read.
    */
   public int helpCount;

   public boolean showCoords = true;

   /**
    * A saved map uid was loaded from the config
    */
   public boolean hasUid;

   /**
    * Key codes go through mapKeyCode (set when FIRE reports -20)
    */
   private boolean remapKeys;
   private static boolean mapRedrawn;
   private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

   /**
    * Create main canvas to run app
    * 
    * @param midlet
    *            Main application
    */
   public MainCanvas(MMap midlet) {
      super(false);
      display = MMap.display;
      // Evaluated once, so only devices whose FIRE key code is -20 get every later key code passed
      // through mapKeyCode.
      remapKeys = getKeyCode(Canvas.FIRE) == -20;
      setFullScreenMode(true);
      screenWidth = getWidth();
      screenHeight = getHeight();

      // A reported height of exactly 182 becomes 204 and any smaller height becomes 208, so a
      // 160-pixel report also lays out as 208.
      if (screenHeight == 182) {
         screenHeight = 204;
      }
      if (screenHeight < 182) {
         screenHeight = 208;
      }
      // Leaves room for two lines of the small bold font plus 8 pixels, e.g. 208 - 2*12 - 8 = 176
      // for a 12-pixel font.
      infoY = screenHeight - 2
         * smallFont.getHeight() - 8;

      new StringBuffer().append("h=").append(screenHeight).toString();
      // mapView is created first because overlay, menu and locator receive it, and loadConfig
      // writes into both mapView and menu, so it must come after them.
      mapView = new MapView(this);
      overlay = new OverlayPanel(this);
      menu = new MapMenu(midlet, this);
      locator = new GpsTracker(mapView);

      loadConfig();
      // Strings.load runs before buildScreens and loadHelp; loadHelp reads Strings.variant to
      // choose a decoding.
      Strings.load();

      menu.buildScreens();
      loadHelp();
      addCommand(menu.zoomInCommand);
      addCommand(menu.zoomOutCommand);
      setCommandListener(menu);

      pointerImage = Utils.loadImage("/pointer.png");
      Utils.loadImage("/logo.png");
   }

   /**
    * Splits the help text at '~' into sections, and each section at its first newline (char 10)
    * into a title and a body. For example "Keys\nPress 2~Zoom\nUse 7" gives titles "Keys" and
    * "Zoom". A section with no newline leaves both of its entries null.
    */
   public final void loadHelp() {
      String s = Utils.readText("/help.txt");

      if (Strings.variant == 1) {
         s = Utils.decodeVariant1(s);
      }
      if (Strings.variant == 2) {
         s = Utils.decodeVariant2(s);
      }
      if (s != null) {
         String[] tokens = Utils.split(s, '~');

         helpCount = tokens.length;
         helpTitles = new String[helpCount];
         helpTexts = new String[helpCount];

         for (int i = 0; i < helpCount; i++) {
            int n;

            if ((n = tokens[i].indexOf(10)) > -1) {
               helpTitles[i] = tokens[i].substring(0, n);
               helpTexts[i] = tokens[i].substring(n + 1);
            }
         }
      }
   }

   /**
    * Sets running before starting the thread, so a loop stopped by stopLoop can be restarted with
    * a fresh thread.
    */
   public final void startLoop() {
      // start maploop thread
      Thread t = new Thread(this);

      running = true;
      t.start();
   }

   /**
    * Clearing running lets the loop finish its current frame and exit; the settings are then saved
    * through saveConfig.
    */
   public final void stopLoop() {
      running = false;

      mapView.stop();
      saveConfig();
   }

   public final void run() {
      long time;

      System.gc(); // garbage collection

      new StringBuffer().append("free:").append(Runtime.getRuntime().freeMemory()).
         toString();

      // A uid restored by loadConfig reloads that map directly; otherwise the list of saved maps
      // is shown first.
      if (hasUid) {
         menu.reloadMap();
      } else {
         menu.showSavedMaps();
      }

      while (running) // MapView loop
      {
         try {
            time = System.currentTimeMillis(); // record frame start time

            // All input handling and drawing are skipped while another screen is current, but the
            // loop still waits out each frame.
            if (display.getCurrent() == this) {
               if (pendingKey == -6) {
                  pendingKey = 0;
                  display.setCurrent(menu.mainMenu);
               }
               // Key and cursor handling below only run once mapState is nonzero.
               if (mapView.mapState != 0) // map started?
               {
                  if (pendingKey != 0) {
                     // cleared before acting, so a key pressed meanwhile is kept
                     int key = pendingKey;
                     pendingKey = 0;
                     mapView.handleKey(key);
                  }
                  cursorMoved = false; // set again when the cursor moves

                  // Arrow keys either step the cursor or, in pan mode, pan vertically and zoom
                  // horizontally, e.g. key -3 zooms by -5 there instead of moving left.
                  if (!mapView.panMode) // cursor navigation mode
                  {
                     // up,down,left,right on arrow keys
                     if ((keyHeld == -1)
                        || (lastKeyReleased == 1)) {
                        moveCursor(0, -moveStep);
                     }
                     if ((keyHeld == -2)
                        || (lastKeyReleased == 6)) {
                        moveCursor(0, moveStep);
                     }
                     if ((keyHeld == -3)
                        || (lastKeyReleased == 2)) {
                        moveCursor(-moveStep, 0);
                     }
                     if ((keyHeld == -4)
                        || (lastKeyReleased == 5)) {
                        moveCursor(moveStep, 0);
                     }
                  } else {
                     // move map, zoom instead of cursor
                     if ((keyHeld == -1)
                        || (lastKeyReleased == 1)) {
                        mapView.pan(0, -moveStep);
                     }
                     if ((keyHeld == -2)
                        || (lastKeyReleased == 6)) {
                        mapView.pan(0, moveStep);
                     }
                     if ((keyHeld == -3)
                        || (lastKeyReleased == 2)) {
                        mapView.zoom(-5);
                     }
                     if ((keyHeld == -4)
                        || (lastKeyReleased == 5)) {
                        mapView.zoom(5);
                     }
                  }
                  // Digit and letter keys pan by fastStep (32 pixels) or zoom regardless of mode,
                  // and repeat every frame while held.
                  if ((keyHeld == '2') || (keyHeld == 'e')) {
                     mapView.pan(0, -fastStep);
                  }
                  if ((keyHeld == '8') || (keyHeld == 'x')) {
                     mapView.pan(0, fastStep);
                  }
                  if ((keyHeld == '4') || (keyHeld == 's')) {
                     mapView.pan(-fastStep, 0);
                  }
                  if ((keyHeld == '6') || (keyHeld == 'f')) {
                     mapView.pan(fastStep, 0);
                  }
                  if ((keyHeld == '7') || (keyHeld == 'z')) {
                     mapView.zoom(5);
                  }
                  if ((keyHeld == '9') || (keyHeld == 'c')) {
                     mapView.zoom(-5);
                  }
                  lastKeyReleased = 0;
                  mapView.update();

                  // update map centre from GPS if set
                  if (GpsTracker.tracking && GpsTracker.hasFix) {
                     // After a key or touch, gpsHoldFrames (300 frames, about 18 s at 60 ms) holds off
                     // GPS recentring so manual moves are not overridden.
                     if (gpsHoldFrames == 0) {
                        // Turns the compass bearing into a map rotation, e.g. bearing 30 gives 90
                        // - 30 = 60 before normalisation.
                        if (MapView.rotateEnabled) {
                           mapView.rotation = Utils.normalizeAngle(
                              90 - GpsTracker.bearing);
                        }
                        mapView.centerOn(
                           MapView.lonToX(GpsTracker.longitude),
                           MapView.latToY(GpsTracker.latitude));
                     } else {
                        gpsHoldFrames--;
                     }
                  }
                  // Refresh is skipped only when autoPlay is on, a key is held and zoomTarget is
                  // -1 or less.
                  if (!autoPlay || keyHeld == 0 || mapView.zoomTarget > -1) {
                     mapView.refresh();
                  }
                  if (!(cursorMoved || mapRedrawn)) {
                     mapView.redraw();
                     mapRedrawn = true;
                  }
               }
               // trigger paint()
               repaint();
               serviceRepaints();
            }
         } catch (Exception e) {
            // continue skips the frame wait, so the next frame starts at once after an exception.
            e.printStackTrace();

            continue;
         }

         // Remaining budget of the frame: if the work took 20 ms the thread sleeps 40 ms; at 60 ms
         // or more it only yields.
         time = frameDelay
            - (System.currentTimeMillis() - time);

         if (time > 0) {
            try {
               Thread.sleep(time); // loop at max frame rate
            } catch (InterruptedException ex) {
               ex.printStackTrace();
            }
         } else {
            Thread.yield(); // ran over slice so just give up
            // time to other threads
         }
      }
   }

   /**
    * Maps the key codes of devices whose FIRE key reports -20 onto the
    * standard key codes.
    * 
    * @param keyCode
    *            Raw key code
    * 
    * @return Key code
    */
   private static int mapKeyCode(int keyCode) {
      // Raw codes -21, -22, -23 become -6, -7, -8, so a raw -23 clears overlayText and a raw -21
      // opens the main menu; unlisted codes pass through unchanged.
      switch (keyCode) {
         case -21:
            return -6;

         case -22:
            return -7;

         case -23:
            return -8;

         case -6:
            return -2;

         case -5:
            return -4;

         case -2:
            return -3;

         case -20:
            return -5;

         default:
            return keyCode;
      }
   }

   /**
    * Records the key for the loop both as a one-shot command (pendingKey) and as the held key, and
    * holds off GPS recentring for 300 frames.
    */
   public final void keyPressed(int keyCode) {
      if (remapKeys) {
         keyCode = mapKeyCode(keyCode);
      }
      pendingKey = keyCode;
      keyHeld = pendingKey;

      switch (pendingKey) {
         case -8:
            overlayText = null;

            break;
      }
      gpsHoldFrames = 300;
   }

   /**
    * Clears the held key so repeated movement stops at the next frame.
    */
   public final void keyReleased(int keyCode) {
      if (remapKeys) {
         keyCode = mapKeyCode(keyCode);
      }
      lastKeyReleased = keyCode;
      keyHeld = 0;
   }

   /**
    * The overlay gets first claim on a tap; map taps are ignored until mapState is positive. The
    * press point becomes the selected position immediately, and dragging starts from it.
    */
   public final void pointerPressed(int iX, int iY) {
      if (overlay.handlePointer(iX, iY)) {
         return;
      }
      if (mapView.mapState <= 0) {
         return;
      }
      updateCoords(iX, iY);

      dragging = true;
      dragX = iX;
      dragY = iY;
      gpsHoldFrames = 300;
   }

   /**
    * A release after a drag pans by the offset from the press point, e.g. pressed at (100,100) and
    * released at (130,90) gives pan(-30, 10), so the map follows the finger.
    */
   public final void pointerReleased(int iX, int iY) {
      if (mapView.mapState == 0) {
         return;
      }
      // Without a drag, any queued key is discarded.
      if (!dragging) {
         pendingKey = 0;
      } else if ((iX != pointerX) || (iY != pointerY)) {
         mapView.pan(-(iX - pointerX), -(iY - pointerY));
         updateCoords(iX, iY);
      }
      dragging = false;
   }

   /**
    * Only records the latest finger position; paint uses it to draw the dragged map, and the pan
    * itself happens on release.
    */
   public final void pointerDragged(int iX, int iY) {
      if (mapView.mapState == 0) {
         return;
      }
      if (dragging) {
         dragX = iX;
         dragY = iY;
      }
   }

   /**
    * While dragging, only the dragged map and the overlay are drawn; otherwise the map, the HUD,
    * the cursor, the coordinates and the overlay are drawn in that order.
    */
   public final void paint(Graphics graphics) {
      if (dragging) {
         mapView.paintDragged(dragX, dragY, graphics);
         overlay.paint(graphics);
      } else {
         graphics.setClip(0, 0, mapView.width, mapView.height);
         mapView.paint(graphics);
         hud.paint(graphics);
         // Resets any translation left by the map or HUD painting so that the cursor and text
         // below use screen coordinates.
         graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

         if (mapView.mapState > 0) {
            // Moves the drawn cursor half the remaining distance per paint, e.g. from 0 towards
            // 100: 50, 75, 87. With the arithmetic shift a gap of +1 never closes, while -1 does.
            cursorX = cursorX + ((pointerX - cursorX) >> 1);
            cursorY = cursorY + ((pointerY - cursorY) >> 1);

            // The image is drawn 12 pixels up and left of the cursor point.
            graphics.drawImage(pointerImage, cursorX - 12, cursorY - 12, 0);
            graphics.setFont(smallFont);

            if (mapView.mapState > 0 && coordText != null) {
               Utils.drawText(coordText, 4, screenHeight - 28, 36, 0xBB0000,
                  0xFFFFFF, graphics);
            }
         }
         graphics.setClip(0, 0, screenWidth, screenHeight);
         overlay.paint(graphics);

         if (overlayText != null) {
            graphics.setColor(0xBB0000);
            graphics.drawString(overlayText, 0, 0, 0);
         }
      }
      // The percentage is drawn over either branch until loading reaches 100.
      if (mapView.loadProgress < 100) {
         graphics.setColor(0xBB0000);
         graphics.setFont(Utils.font);
         graphics.drawString(Strings.loadingText + mapView.loadProgress + "%",
            4, 4, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Sets the selected position from outside the canvas, with the same coordinate text and redraw
    * as a tap.
    */
   public final void setPointer(int posX, int posY) {
      updateCoords(posX, posY);
   }

   /**
    * Read config from storage.
    */
   private void loadConfig() {
      // Record layout: uid at 0-15, originX/Y shorts at 16 and 18, pointer shorts at 20 and 22,
      // bytes 24-31 for zoom, inversion, language, rotation/5, GPS follow, scale, detail and
      // labels, kind bits at 32-47, user name at 48-63 and password at 64-79.
      byte[] bytes = Utils.readBytes("mmap.cfg");
      boolean configLoaded = false;

      // A missing record or one of any length other than 80 is ignored entirely, so the defaults
      // and empty credentials apply.
      if ((bytes == null) || (bytes.length != 80)) {
         configLoaded = false;
      } else {
         mapView.uid = Utils.readString(0, 16, bytes);
         mapView.originX = Utils.readShort(16, bytes);
         mapView.originY = Utils.readShort(18, bytes);
         pointerX = Utils.readShort(20, bytes);
         pointerY = Utils.readShort(22, bytes);
         mapView.zoomIndex = bytes[24];
         mapView.inverted = (bytes[25] != 0);

         // An out-of-range language index keeps the current selection.
         if ((bytes[26] >= 0) && (bytes[26] < Strings.languages.length)) {
            Strings.selected = bytes[26];
         }
         // Rotation is stored in steps of 5 degrees, e.g. 47 is saved as 9 and restored as 45.
         mapView.rotation = bytes[27] * 5;
         MapView.followGps = (bytes[28] != 0);
         mapView.showScale = (bytes[29] != 0);
         MapOptions.detail = bytes[30];
         MapOptions.labels = (bytes[31] != 0);

         // Reads the kind flags most significant bit first: each step tests bit 7 and shifts that
         // byte of the local copy left, e.g. 0xA0 enables kinds 0 and 2 of the first eight.
         for (int i = 0; i < PlaceManager.KIND_COUNT; i++) {
            PlaceManager.kindEnabled[i] = ((bytes[32 + (i >> 3)] & 128) == 128);
            bytes[32 + (i >> 3)] <<= 1;
         }
         menu.username = Utils.readString(48, 16, bytes);
         menu.password = Utils.readString(64, 16, bytes);

         // An empty uid leaves hasUid false, so run shows the saved maps instead.
         if (mapView.uid.length() != 0) {
            hasUid = true;
         }
         new StringBuffer().append(mapView.uid).append(" uid=").
            append(menu.username).toString();
         configLoaded = true;
      }
      // no user name set
      if (!configLoaded) {
         menu.username = "";
         menu.password = "";
         new StringBuffer().append("uid=").append(menu.username).toString();
      }
      // only set once for first use
      if ((pointerX == 0) && (pointerY == 0)) {
         // centre pointer
         updateCoords(MainCanvas.screenWidth
            / 2, MainCanvas.screenHeight
            / 2);
      }
      // Zoom indices outside 0..5, from the record or from defaults, fall back to 0.
      if ((mapView.zoomIndex < 0) || (mapView.zoomIndex > 5)) {
         mapView.zoomIndex = 0;
      }
   }

   /**
    * Save map settings
    */
   public static void saveConfig() {
      // Writes the same 80-byte layout that loadConfig reads; it relies on the static mapView and
      // menu being set by the constructor.
      byte[] bytes = new byte[80];

      if (mapView.uid == null) {
         mapView.uid = "";
      }
      Utils.writeString(mapView.uid, 16, 0, bytes);
      // The casts keep only the low 16 bits of origin and pointer values.
      Utils.writeShort((short)mapView.originX, 16, bytes);
      Utils.writeShort((short)mapView.originY, 18, bytes);
      Utils.writeShort((short)MainCanvas.pointerX, 20, bytes);
      Utils.writeShort((short)MainCanvas.pointerY, 22, bytes);
      bytes[24] = (byte)mapView.zoomIndex;
      bytes[25] = (byte)(mapView.inverted ? 1 : 0);
      bytes[26] = (byte)Strings.selected;
      bytes[27] = (byte)(mapView.rotation / 5);
      bytes[28] = (byte)(MapView.followGps ? 1 : 0);
      bytes[29] = (byte)(mapView.showScale ? 1 : 0);
      bytes[30] = (byte)MapOptions.detail;
      bytes[31] = (byte)(MapOptions.labels ? 1 : 0);

      for (int i = 0; i < PlaceManager.KIND_COUNT; i++) {
         if ((i & 7) == 0) {
            bytes[32 + (i >> 3)] = 0;
         }
         // Kind i goes to bit 7 - (i % 8) of byte 32 + i / 8, e.g. kinds 0 and 2 set give 0xA0,
         // which matches the read order in loadConfig.
         bytes[32 + (i >> 3)] |= (PlaceManager.kindEnabled[i] ? 1 : 0) << (7 - (i & 7));
      }
      Utils.writeString(menu.username, 16, 48, bytes);
      Utils.writeString(menu.password, 16, 64, bytes);
      Utils.saveBytes(bytes, "mmap.cfg");
      new StringBuffer().
         append("Save config ").
         append(mapView.originX).append(" ").append(mapView.originY).
         toString();
   }

   /**
    * Update currently selected position with new coordinates
    * 
    * @param iX
    *            Pointer X coordinate
    * @param iY
    *            Pointer Y coordinate
    */
   private void updateCoords(int iX, int iY) {
      // update current selected position
      pointerX = iX;
      pointerY = iY;

      // The position is stored even before the map starts; only the text and the redraw wait for
      // it.
      if (mapView.mapState == 0) {
         return;
      }
      if (showCoords) {
         // Converts the screen point to world pixels by adding the view origin, then to map units
         // with the configured offsets.
         int x = mapView.mapX(mapView.originX
            + pointerX, mapView.originY
            + pointerY) + MapView.coordOffsetX;
         int y = mapView.mapY(mapView.originX
            + pointerX, mapView.originY
            + pointerY) + MapView.coordOffsetY;
         // scale to fixed point where last 5 digits are fraction
         x = x * (100000
            / MapView.coordScale);
         // The factor 100000 / coordScale is an integer division, so any remainder of that ratio
         // is dropped.
         y
            = y * (100000
               / MapView.coordScale);

         // padded to one whole and five fraction digits, e.g. 1234 -> 0.01234
         String coordX = degreeDigits(x);
         String coordY = degreeDigits(y);

         // The last five digits become the fraction, e.g. x = 1234567 gives "E12.34567°". The E
         // and N prefixes are fixed, so a negative value reads like "E-0.01234°".
         coordText
            = (new StringBuffer(String.valueOf('E')).
               append(coordX.substring(0, coordX.length() - 5)).append('.').append(
                  coordX.substring(coordX.length() - 5)).append("\u00b0 N").append(
                     coordY.substring(0, coordY.length() - 5)).append('.').append(
                        coordY.substring(coordY.length() - 5)).append('\u00b0')).
                           toString();
      } else {
         coordText = null;
      }
      // Redraws at once, unlike moveCursor, which leaves the redraw to the main loop.
      mapView.redraw();
   }

   // degrees times 100000 as text with at least six digits after any sign, e.g. 1234 -> "001234"
   private static String degreeDigits(int value) {
      // Pads the magnitude so at least one digit stays before the point, e.g. -1234 gives
      // "-001234" and formats as "-0.01234".
      String text = String.valueOf(Math.abs(value));
      while (text.length() < 6) {
         text = '0' + text;
      }
      return value < 0 ? '-' + text : text;
   }

   /**
    * Move cursor
    * 
    * @param iX
    *            Horizontal step
    * @param iY
    *            Vertical step
    */
   private void moveCursor(int iX, int iY) {
      if (mapView.mapState == 0) {
         return; // map not started
      }
      // move cursor on key press
      pointerX
         += iX;
      pointerY += iY;

      // when cursor hits edge, move map instead
      if (pointerX < 10) {
         // The pointer is clamped to a 10-pixel margin inside mapView, and each clamped axis pans
         // the map by fastStep instead, e.g. pointerX 235 on a 240-wide view becomes 230 with
         // pan(32, 0).
         pointerX = 10;
         mapView.pan(-fastStep, 0);
      } else if (pointerX > (mapView.width - 10)) {
         pointerX = mapView.width - 10;
         mapView.pan(fastStep, 0);
      }
      if (pointerY < 10) {
         pointerY = 10;
         mapView.pan(0, -fastStep);
      } else if (pointerY > (mapView.height - 10)) {
         pointerY = mapView.height - 10;
         mapView.pan(0, fastStep);
      }

      // Builds coordText the same way as updateCoords, from the clamped pointer.
      if (showCoords) {
         int x = mapView.mapX(mapView.originX
            + pointerX, mapView.originY
            + pointerY) + MapView.coordOffsetX;
         int y = mapView.mapY(mapView.originX
            + pointerX, mapView.originY
            + pointerY) + MapView.coordOffsetY;
         // scale to fixed point where last 5 digits are fraction
         x = x * (100000
            / MapView.coordScale);
         y
            = y * (100000
               / MapView.coordScale);

         // padded to one whole and five fraction digits, e.g. 1234 -> 0.01234
         String coordX = degreeDigits(x);
         String coordY = degreeDigits(y);

         coordText
            = (new StringBuffer(String.valueOf('E')).
               append(coordX.substring(0, coordX.length() - 5)).append('.').append(
                  coordX.substring(coordX.length() - 5)).append("\u00b0 N").append(
                     coordY.substring(0, coordY.length() - 5)).append('.').append(
                        coordY.substring(coordY.length() - 5)).append('\u00b0')).
                           toString();
      } else {
         coordText = null;
      }
      // flag the cursor move for the main loop
      cursorMoved = true;
      // Clearing mapRedrawn lets the loop redraw once in the first frame after the cursor stops.
      mapRedrawn = false;
   }
}
