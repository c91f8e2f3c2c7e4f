/*
 * Full-screen canvas that owns the map's input, frame loop and saved settings. The constructor
 * detects the key layout, fixes the screen size, creates the MapView and loads the config. If the
 * config is read, it calls startGame; otherwise it shows a language form. startGame builds the GPS
 * tracker, controller, help text and HUD, then starts a thread running run(). Key and pointer
 * callbacks only store codes and coordinates in fields. About every 60 ms the loop uses them to
 * move the cursor or map, follow GPS, smooth the drawn cursor and repaint when dirty. saveConfig
 * writes fields in exactly the order loadConfig reads them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// The main application state
public final class AppState extends GameCanvas implements Runnable {

    /**
     * True when the FIRE key code is -20; key callbacks then pass codes through translateKey.
     */
    private static boolean remapKeys;
    /**
     * True when FIRE reports -8 or 32. It replaces keyMap and makes startGame add the controller's
     * commands to this canvas.
     */
    public static boolean altLayout;
    /**
     * On a key release in the alternate layout, the steps jump to 16 and 32. maxStep is also the
     * cap that both held-key steps grow to.
     */
    private static int releaseStep = 16;
    private static int maxStep = 32;
    public static boolean slowRender;
    /**
     * Step sizes per frame, in pixels. While a key is held they grow by 2 each frame up to 32;
     * they return to 0 on a frame with no key held.
     */
    private int arrowStep;
    private int panStep;
    /**
     * Extra key codes accepted next to the keypad digits: entries 2, 8, 4 and 6 pan the map, and 7
     * and 9 rotate it.
     */
    public static int[] keyMap = new int[] { 
        109, 114, 116, 121, 102, 103, 104, 118, 98, 110, 117, 106
    };
    /**
     * Cleared by stopGame, so the frame thread ends after its current pass.
     */
    private boolean running = true;
    /**
     * Frame budget in milliseconds; run sleeps for whatever time remains, giving at most about 16
     * frames a second.
     */
    private int frameMillis = 60;
    /**
     * Set by a pointer press on the map and cleared on release. While set, paint draws only the
     * drag preview.
     */
    private boolean dragging;
    public static int screenWidth;
    public static int screenHeight;
    private Display display;
    public static MapView mapView;

    /**
     * One-shot key from keyPressed. The frame loop sets it back to 0 and then acts on it once.
     */
    public int pendingKey = 0;
    /**
     * Parallel arrays filled by startGame from the language's help file; helpCount is their
     * length.
     */
    public String[] helpTitles;
    public String[] helpTexts;
    public int helpCount;

    public MapHud hud;
    public boolean showCoords = true;
    /**
     * Scrolling message. paint moves it 2 px left on each paint and drops it once it is fully past
     * the left edge.
     */
    private String toast;
    private int toastX;
    private int toastY;
    private int toastWidth;
    private int fontHeight;
    public String coordText;
    private Font font = ResourceLoader.defaultFont;
    public static AppController controller;
    public static GpsTracker gps;
    /**
     * Number of frames GPS following waits after user input: 100 after a key and 300 after a
     * pointer press. It counts down only while GPS is on with a fix.
     */
    private int followDelay;
    public static String statusText;
    /**
     * Code of the key now held, or 0. It drives continuous movement every frame.
     */
    private static int heldKey;
    /**
     * Code of the last released key; cleared at the end of the next frame that has a loaded map.
     */
    private static int releasedKey;
    /**
     * Cursor target in screen pixels, also saved in the config. smoothX and smoothY move toward it
     * each frame for drawing.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * moved marks a cursor step in this frame. tapHandled stops handleTap from repeating until the
     * cursor moves again.
     */
    private static boolean moved;
    private static boolean tapHandled;
    private int smoothX;
    private int smoothY;
    public static Tooltip tooltip = new Tooltip();
    private int pointerX;
    private int pointerY;
    private Image pointerImage = ResourceLoader.loadImage("/pointer.png");
    /**
     * Set by anything that changes the picture; the frame loop repaints only when it is set and
     * then clears it.
     */
    public boolean dirty;

    public AppState() {
        // Passing false keeps normal key events, so keyPressed and keyReleased are called.
        super(false);
        ResourceLoader.loadImage("/logo.png");
        display = MMap.display;
        DebugForm.log("key: " + getKeyCode(FIRE));
        DebugForm.log("" + ResourceLoader.getPlatform()
                + ResourceLoader.getVersion()
                + ResourceLoader.getConfiguration()
                + ResourceLoader.getModel()
                + ResourceLoader.getLocale()
                + ResourceLoader.getFreeMemoryInfo());
        // Canvas.FIRE is 8, so the code this device reports for FIRE decides the key handling.
        remapKeys = getKeyCode(FIRE) == -20;
        altLayout = getKeyCode(FIRE) == -8 || getKeyCode(FIRE) == 32;
        if (altLayout) {
            keyMap = new int[] {
                40, 119, 101, 114, 115, 100,
                102, 122, 120, 99, 97, 113
            };
        }
        setFullScreenMode(true);
        // Read after switching to full screen, so the sizes cover the whole display.
        screenWidth = getWidth();
        screenHeight = getHeight();
        // A reported height of exactly 182 is raised to 204, and any smaller height is raised to
        // 208; for example, 176 becomes 208.
        if (screenHeight == 182) {
            screenHeight = 204;
        }
        if (screenHeight < 182) {
            screenHeight = 208;
        }
        fontHeight = font.getHeight();
        // Toasts sit on the bottom text line.
        toastY = screenHeight - fontHeight;
        // The MapView must exist before loadConfig, which writes its fields.
        mapView = new MapView(this);
        // Last step, because loadConfig may call startGame, which needs the display, the map view
        // and the screen sizes.
        loadConfig();
    }

    public final void startGame() {
        // Strings must be set up first, because the help file name and all labels come from it.
        Strings.init();
        gps = new GpsTracker(mapView);
        controller = new AppController(this);
        AppState app = this;
        String text;
        // The help file name is the current language's name followed by help. If the file is
        // missing, the help arrays stay null.
        if ((text = ResourceLoader.readText(Strings.languageNames[Strings.languageIndex] + "help")) != null) {
            // Entries are separated by '~'. helpCount counts every entry, including any that lack
            // a title line.
            String[] helpEntries = ResourceLoader.split(Strings.localize(text), '~');
            app.helpCount = helpEntries.length;
            app.helpTitles = new String[app.helpCount];
            app.helpTexts = new String[app.helpCount];
            ResourceLoader.log("Load Help: " + app.helpCount);
            for (int i = 0;i < app.helpCount; i++) {
                int newline;
                // The title is the text before the first newline and the body is the rest; for
                // example, "Zoom\nPress 1" gives "Zoom" and "Press 1". An entry without a newline
                // leaves both slots null.
                if ((newline = helpEntries[i].indexOf('\n')) > -1) {
                    app.helpTitles[i] = helpEntries[i].substring(0, newline);
                    app.helpTexts[i] = helpEntries[i].substring(newline + 1);
                }
            }
        }
        hud = new MapHud(this);
        // In the alternate layout this canvas gets commands, and the controller handles them.
        if (altLayout) {
            if (controller.helpForm.remaining < 5) {
                ((Displayable) app).addCommand(controller.helpCommand);
            }
            ((Displayable) app).addCommand(controller.mapsCommand);
            ((Displayable) app).addCommand(controller.shareCommand);
            ((Displayable) app).addCommand(controller.settingsCommand);
            ((Displayable) app).addCommand(controller.routeCommand);
            ((Displayable) app).addCommand(controller.confirmCommand);
            ((Displayable) app).addCommand(controller.menuCommand);
            ((Displayable) app).addCommand(controller.listCommand);
            ((Displayable) app).addCommand(controller.submitCommand);
            ((Canvas) app).setCommandListener(controller);
        }
        // With no languages counted, the help form is shown instead of the map.
        if (controller.helpForm.remaining <= 0) {
            display.setCurrent(controller.helpForm);
        } else {
            display.setCurrent(this);
        }
        // A saved map file name is loaded; an empty or missing one opens the local map list.
        // With the trial used up, the help form stays instead.
        if (mapView.fileName != null && !"".equals(mapView.fileName)) {
            controller.startMapLoad();
        } else if (controller.helpForm.remaining > 0) {
            controller.showLocalMaps();
        }
        // Auto-login starts once the first screen is set, so an update offer is not covered by it.
        new Thread(new ProviderTask(controller)).start();
        Thread thread = new Thread(app);
        // Set before the thread starts, because an earlier stopGame may have cleared it.
        app.running = true;
        thread.start();
    }

    /**
     * The order matters: the loop flag is cleared first, and the config is saved last because it
     * reads the map view's state.
     */
    public final void stopGame() {
        running = false;
        mapView.unload();
        saveConfig();
    }

    public final void run() {
        System.gc();
        ResourceLoader.log("free:" + Runtime.getRuntime().freeMemory());
        while (running) {
            try {
                long frameStart = System.currentTimeMillis();
                // All frame work is skipped while another screen is current; the loop then only
                // waits out its frame time.
                if (display.getCurrent() == this) {
                    AppState app = this;
                    // Codes -6 and -7 are handled even before a map is loaded. -7 opens the tools
                    // menu only when the HUD's info display is on.
                    if (pendingKey == -6) {
                        app.pendingKey = 0;
                        app.display.setCurrent(controller.appMenu);
                    }
                    if (app.pendingKey == -7) {
                        app.pendingKey = 0;
                        if (app.hud.showInfo) {
                            controller.showToolsMenu();
                        }
                    }
                    // Until the map is loaded, pendingKey is not cleared, so the key is delivered
                    // once loading is done.
                    if (mapView.loadState != 0) {
                        if (app.pendingKey != 0) {
                            // Cleared before handleKey, so a key pressed meanwhile is kept.
                            int key = app.pendingKey;
                            app.pendingKey = 0;
                            mapView.handleKey(key);
                        }
                        moved = false;
                        // Example: holding a key for 16 frames makes a step of 2, then 4, and so
                        // on up to 32, which is about one second at 60 ms a frame.
                        if (heldKey != 0) {
                            if (app.arrowStep < maxStep) {
                                app.arrowStep += 2;
                            }
                            if (app.panStep < maxStep) {
                                app.panStep += 2;
                            }
                        } else {
                            app.arrowStep = 0;
                            app.panStep = 0;
                        }
                        // heldKey is already 0 on a release frame and the steps were just reset,
                        // so this gives a released key a fixed step of 16 for the cursor and 32
                        // for the map.
                        if (altLayout && releasedKey != 0) {
                            app.arrowStep = releaseStep;
                            app.panStep = maxStep;
                        }
                        // In cursor mode the codes from -1 to -4 move the cursor by arrowStep through
                        // moveCursorBy. In panning mode the up and down game actions pan the map and left
                        // and right rotate it by 5.
                        if (!mapView.panning) {
                            if (heldKey == -1 || releasedKey == 1) {
                                app.moveCursorBy(0, -app.arrowStep);
                            }
                            if (heldKey == -2 || releasedKey == 6) {
                                app.moveCursorBy(0, app.arrowStep);
                            }
                            if (heldKey == -3 || releasedKey == 2) {
                                app.moveCursorBy(-app.arrowStep, 0);
                            }
                            if (heldKey == -4 || releasedKey == 5) {
                                app.moveCursorBy(app.arrowStep, 0);
                            }
                        } else {
                            if (heldKey == app.getKeyCode(UP) || releasedKey == 1) {
                                mapView.pan(0, -app.arrowStep);
                            }
                            if (heldKey == app.getKeyCode(DOWN) || releasedKey == 6) {
                                mapView.pan(0, app.arrowStep);
                            }
                            if (heldKey == app.getKeyCode(LEFT) || releasedKey == 2) {
                                mapView.rotate(-5);
                            }
                            if (heldKey == app.getKeyCode(RIGHT) || releasedKey == 5) {
                                mapView.rotate(5);
                            }
                        }
                        // Keypad digits 2, 8, 4 and 6 (codes 50, 56, 52, 54) and their keyMap
                        // entries always pan the map by panStep. Digits 7 and 9 rotate it, whatever
                        // the mode.
                        if (heldKey == KEY_NUM2 || heldKey == keyMap[2]) {
                            mapView.pan(0, -app.panStep);
                        }
                        if (heldKey == KEY_NUM8 || heldKey == keyMap[8]) {
                            mapView.pan(0, app.panStep);
                        }
                        if (heldKey == KEY_NUM4 || heldKey == keyMap[4]) {
                            mapView.pan(-app.panStep, 0);
                        }
                        if (heldKey == KEY_NUM6 || heldKey == keyMap[6]) {
                            mapView.pan(app.panStep, 0);
                        }
                        if (heldKey == KEY_NUM7 || heldKey == keyMap[7]) {
                            mapView.rotate(5);
                        }
                        if (heldKey == KEY_NUM9 || heldKey == keyMap[9]) {
                            mapView.rotate(-5);
                        }
                        releasedKey = 0;
                    }
                    mapView.update();
                    // While GPS is on with a fix, the map recenters on the GPS position only once
                    // followDelay has counted down to 0. Until then, user input keeps control.
                    if (GpsTracker.gpsOn && GpsTracker.hasFix) {
                        if (app.followDelay == 0) {
                            if (MapView.autoRotate) {
                                mapView.targetAngle = ResourceLoader.normalizeAngle(90 - GpsTracker.bearing);
                            }
                            mapView.centerOn(MapView.toWorldX(GpsTracker.longitude), MapView.toWorldY(GpsTracker.latitude));
                            app.dirty = true;
                        } else {
                            app.followDelay--;
                        }
                    }
                    // Rendering the buffer is skipped only when slowRender is on, a key is held
                    // and no animation is running (animIndex of -1 or less).
                    if (!slowRender || heldKey == 0 || mapView.animIndex > -1) {
                        mapView.renderBuffer();
                    }
                    // handleTap runs once, on the first frame in which the cursor did not move.
                    if (!moved && !tapHandled) {
                        mapView.handleTap();
                        tapHandled = true;
                    }
                    // The drawn cursor covers half the remaining distance each frame; the shift
                    // applies to the difference. Example: target 100 from 20 goes 60, 80, 90, 95,
                    // 97, 98, 99, then snaps to 100 when half rounds to 0.
                    if (cursorX != app.smoothX || cursorY != app.smoothY) {
                        int dx = cursorX - app.smoothX >> 1;
                        int dy = cursorY - app.smoothY >> 1;
                        if (dx != 0) {
                            app.smoothX += dx;
                        } else {
                            app.smoothX = cursorX;
                        }
                        if (dy != 0) {
                            app.smoothY += dy;
                        } else {
                            app.smoothY = cursorY;
                        }
                        app.dirty = true;
                    }
                    // A visible toast forces a repaint every frame so it keeps scrolling.
                    if (app.toast != null) {
                        app.dirty = true;
                    }
                    if (dirty) {
                        repaint();
                        serviceRepaints();
                        app.dirty = false;
                    }
                }
                long wait;
                // Example: a frame that took 20 ms sleeps 40 ms; one that took 60 ms or more only
                // yields.
                if ((wait = frameMillis - (System.currentTimeMillis() - frameStart)) > 0L) {
                    Thread.sleep(wait);
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Maps device-specific key codes to the standard ones
    private static int translateKey(final int key) {
        // Each code is mapped once; for example, -21 becomes -6, which the frame loop treats as
        // its about-form key, and -6 becomes -2.
        switch (key) {
            case -23:
                return -8;
            case -22:
                return -7;
            case -21:
                return -6;
            case -20:
                return -5;
            case -6:
                return -2;
            case -5:
                return -4;
            case -2:
                return -3;
            default:
                return key;
        }
    }

    /**
     * Records the key three ways: as a one-shot pendingKey, as the held key for continuous
     * movement, and as a 100-frame pause of GPS following.
     */
    public final void keyPressed(int keyCode) {
        if (remapKeys) {
            keyCode = translateKey(keyCode);
        }
        this.pendingKey = keyCode;
        heldKey = keyCode;
        followDelay = 100;
    }

    /**
     * Clears the held key and leaves the released code for the next loaded frame.
     */
    public final void keyReleased(int keyCode) {
        if (remapKeys) {
            keyCode = translateKey(keyCode);
        }
        heldKey = 0;
        releasedKey = keyCode;
    }

    /**
     * The HUD gets the press first. Only an unused press on a loaded map moves the cursor, starts
     * a drag and pauses GPS following for 300 frames.
     */
    public final void pointerPressed(final int x, final int y) {
        if (!hud.pointerPressed(x, y) && mapView.loadState > 0) {
            updateCursor(x, y);
            dragging = true;
            pointerX = x;
            pointerY = y;
            followDelay = 300;
        }
    }

    /**
     * A drag pans the map by the opposite of its offset from the press point. For example, press
     * at (100,100) and release at (130,90) calls pan(-30,10) and then moves the cursor to
     * (130,90). A release with no drag only clears pendingKey.
     */
    public final void pointerReleased(final int x, final int y) {
        if (mapView.loadState == 0) {
            return;
        }
        if (!dragging) {
            pendingKey = 0;
        } else if (x != cursorX || y != cursorY) {
            mapView.pan(-(x - cursorX), -(y - cursorY));
            updateCursor(x, y);
        }
        dragging = false;
    }

    /**
     * Only records the pointer; paint draws the preview at this position while dragging.
     */
    public final void pointerDragged(final int x, final int y) {
        if (mapView.loadState == 0) {
            return;
        }
        if (dragging) {
            pointerX = x;
            pointerY = y;
        }
    }

    /**
     * While dragging, only the map region at the pointer is drawn. Otherwise the map and tooltip
     * are drawn clipped to the view.
     */
    public final void paint(Graphics graphics) {
        if (dragging) {
            mapView.drawRegion(pointerX, pointerY, graphics);
        } else {
            graphics.setClip(0, 0, mapView.viewWidth, mapView.viewHeight);
            mapView.paint(graphics);
            tooltip.paint(graphics);
            // getTranslateX and getTranslateY return the current total offset, so translating by
            // their negation puts the origin back at 0,0 whatever the map or tooltip left.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            if (mapView.loadState > 0) {
                // The pointer image is drawn 12 px up and left of the smoothed cursor position.
                graphics.drawImage(pointerImage, smoothX - 12, smoothY - 12, 0);
                graphics.setFont(font);
                if (mapView.loadState > 0 && coordText != null) {
                    ResourceLoader.drawText(coordText, 4, screenHeight - 24, Graphics.BOTTOM | Graphics.LEFT, 12255232, 16777215, graphics);
                }
            }
        }
        // The status text, toast, loading progress and HUD use the whole screen rather than the
        // map view.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (statusText != null) {
            graphics.setColor(12255232);
            graphics.drawString(statusText, 0, 0, 0);
        }
        if (toast != null) {
            if (toastX + toastWidth < 0) {
                toast = null;
            } else {
                graphics.setColor(12439700);
                graphics.fillRect(0, toastY - 4, screenWidth, fontHeight + 8);
                graphics.setColor(0xFFFFFF);
                graphics.setFont(font);
                graphics.drawString(toast, toastX, toastY, 0);
                toastX -= 2;
            }
        }
        // Loading progress shows until loadStep reaches 100.
        if (mapView.loadStep < 100) {
            graphics.setColor(12255232);
            graphics.setFont(ResourceLoader.defaultFont);
            graphics.drawString(Strings.loadingLabel + mapView.loadStep + "%", 4, 4, Graphics.TOP | Graphics.LEFT);
        }
        hud.paint(graphics);
    }

    public final void pointerMoved(final int x, final int y) {
        updateCursor(x, y);
    }

    /**
     * Example: on a 240 px screen, a 100 px wide message starts at x=240 and is drawn on 171
     * paints, until x drops below -100.
     */
    public final void showToast(final String message) {
        toast = message;
        toastX = screenWidth;
        toastWidth = font.stringWidth(message);
        dirty = true;
    }

    /**
     * Reads fields in the exact order saveConfig writes them. Zoom is clamped to 0 to 5, and the
     * language and route mode to 0 to 2. The stored angle is multiplied by 5.
     */
    private void loadConfig() {
        byte[] data = ResourceLoader.loadRecord("mmap.cfg");
        int loaded = 0;
        System.out.println("Load config");
        // Fields read before an IOException keep their new values, but loaded stays 0.
        if (data != null) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            try {
                mapView.fileName = stream.readUTF();
                mapView.sourceType = stream.readByte();
                mapView.offsetX = stream.readShort();
                mapView.offsetY = stream.readShort();
                cursorX = stream.readShort();
                cursorY = stream.readShort();
                mapView.zoom = Math.min(Math.max(stream.readByte(), 0), 5);
                mapView.targetAngle = stream.readByte() * 5;
                Strings.languageIndex = Math.min(Math.max(stream.readByte(), 0), 2);
                Strings.textMode = stream.readByte();
                MapView.showTiles = stream.readBoolean();
                MapView.autoRotate = stream.readBoolean();
                showCoords = stream.readBoolean();
                Settings.renderMode = Math.min(Math.max(stream.readByte(), 0), 2);
                Settings.showArrows = stream.readBoolean();
                // The number of flags read depends on PlaceManager.typeCount now, so it must match
                // the count used when the file was saved.
                for (int i = 0;i < PlaceManager.typeCount; i++) {
                    PlaceManager.typeVisible[i] = stream.readBoolean();
                }
                MMap.userName = stream.readUTF();
                MMap.userPassword = stream.readUTF();
                stream.close();
                loaded = 1;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If the file is missing or unreadable, the server settings are reset and the language
        // form is shown. startGame is not called from here.
        if (loaded == 0) {
            MMap.userName = "";
            MMap.userPassword = "";
            display.setCurrent(new LanguageForm());
            return;
        }
        startGame();
    }

    public final void saveConfig() {
        // writeUTF cannot write null, so a missing file name is saved as an empty string.
        if (mapView.fileName == null) {
            mapView.fileName = "";
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            output.writeUTF(mapView.fileName);
            output.writeByte(mapView.sourceType);
            // Offsets and the cursor are saved as shorts, keeping only their low 16 bits, so
            // values outside -32768 to 32767 do not survive.
            output.writeShort(mapView.offsetX);
            output.writeShort(mapView.offsetY);
            output.writeShort(cursorX);
            output.writeShort(cursorY);
            output.writeByte(mapView.zoom);
            // The angle is saved in steps of 5, so 135 is stored as 27. A fraction of a step is
            // dropped, and only angles from -640 to 635 fit a byte.
            output.writeByte(mapView.targetAngle / 5);
            output.writeByte(Strings.languageIndex);
            output.writeByte(Strings.textMode);
            output.writeBoolean(MapView.showTiles);
            output.writeBoolean(MapView.autoRotate);
            output.writeBoolean(showCoords);
            output.writeByte(Settings.renderMode);
            output.writeBoolean(Settings.showArrows);
            for (int i = 0;i < PlaceManager.typeCount; i++) {
                output.writeBoolean(PlaceManager.typeVisible[i]);
            }
            output.writeUTF(MMap.userName);
            output.writeUTF(MMap.userPassword);
            // DataOutputStream writes straight through to the byte array, so the snapshot is
            // complete before close.
            ResourceLoader.saveRecord(stream.toByteArray(), "mmap.cfg");
            output.close();
        } catch (Exception ignored) {
        }
        ResourceLoader.log("Save config " + mapView.offsetX + " " + mapView.offsetY);
    }

    /**
     * Moves the cursor straight to a screen point, rebuilds the coordinate text and runs handleTap
     * right away.
     */
    final void updateCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
        if (mapView.loadState == 0) {
            return;
        }
        if (showCoords) {
            // inverseX and inverseY turn the cursor's map pixel into map units. These are shifted
            // by the origin and scaled by the integer 100000 / scale, giving degrees times 100000.
            int lon = (mapView.inverseX(mapView.offsetX + cursorX, mapView.offsetY + cursorY) + MapView.originX) * (100000 / MapView.scale);
            int lat = (mapView.inverseY(mapView.offsetX + cursorX, mapView.offsetY + cursorY) + MapView.originY) * (100000 / MapView.scale);
            String lonText = degreeDigits(lon);
            String latText = degreeDigits(lat);
            // The last five digits become decimals; for example, 2134567 gives "21.34567", and
            // 1234 gives "0.01234".
            coordText = "E" + lonText.substring(0, lonText.length() - 5) + '.' + lonText.substring(lonText.length() - 5) + "° N" + latText.substring(0, latText.length() - 5) + '.' + latText.substring(latText.length() - 5) + '°';
        } else {
            coordText = null;
        }
        mapView.handleTap();
    }

    /**
     * Degrees times 100000 as text with at least six digits after any sign, so that the last five
     * can become decimals: 1234 gives "001234".
     */
    private static String degreeDigits(int value) {
        String text = String.valueOf(Math.abs(value));
        while (text.length() < 6) {
            text = '0' + text;
        }
        return value < 0 ? '-' + text : text;
    }

    /**
     * Moves the cursor by a delta but keeps it 10 px inside the view. At an edge the map pans by
     * panStep instead. Example: with a view 240 wide, cursorX 228 plus 16 is clamped to 230 and the
     * map pans panStep to the right.
     */
    private void moveCursorBy(int dx, int dy) {
        if (mapView.loadState == 0) {
            return;
        }
        cursorX += dx;
        cursorY += dy;
        if (cursorX < 10) {
            cursorX = 10;
            mapView.pan(-panStep, 0);
        } else if (cursorX > mapView.viewWidth - 10) {
            cursorX = mapView.viewWidth - 10;
            mapView.pan(panStep, 0);
        }
        if (cursorY < 10) {
            cursorY = 10;
            mapView.pan(0, -panStep);
        } else if (cursorY > mapView.viewHeight - 10) {
            cursorY = mapView.viewHeight - 10;
            mapView.pan(0, panStep);
        }
        if (showCoords) {
            int lon = (mapView.inverseX(mapView.offsetX + cursorX, mapView.offsetY + cursorY) + MapView.originX) * (100000 / MapView.scale);
            int lat = (mapView.inverseY(mapView.offsetX + cursorX, mapView.offsetY + cursorY) + MapView.originY) * (100000 / MapView.scale);
            String lonText = degreeDigits(lon);
            String latText = degreeDigits(lat);
            coordText = "E" + lonText.substring(0, lonText.length() - 5) + '.' + lonText.substring(lonText.length() - 5) + "° N" + latText.substring(0, latText.length() - 5) + '.' + latText.substring(latText.length() - 5) + '°';
        } else {
            coordText = null;
        }
        // Marks movement so the frame loop runs handleTap once after the cursor stops.
        moved = true;
        tapHandled = false;
    }

    /**
     * Cursor longitude in degrees times 100000, worked out the same way as the coordinate text;
     * the place search uses it.
     */
    public static int getLongitude() {
        int x = mapView.offsetX + cursorX;
        int y = mapView.offsetY + cursorY;
        return (mapView.inverseX(x, y) + MapView.originX) * (100000 / MapView.scale);
    }

    /**
     * Cursor latitude, in the same units as getLongitude.
     */
    public static int getLatitude() {
        int x = mapView.offsetX + cursorX;
        int y = mapView.offsetY + cursorY;
        return (mapView.inverseY(x, y) + MapView.originY) * (100000 / MapView.scale);
    }
}
