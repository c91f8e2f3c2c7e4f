/*
 * Draws the on-screen controls over the map and turns taps on them into key codes. The constructor
 * loads all images once and places the controls from the screen size. A zoom bar sits on the right
 * edge, centred vertically, and is drawn only on touch screens. A scale strip sits at the bottom
 * centre, a compass at the top right, a menu icon at the bottom left, and an info icon at the
 * bottom right when infoVisible is set. handlePointer writes codes to screen.pendingKey that match
 * cases handled by MapView.onKey.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OverlayPanel {
    private int zoomLevel;
    private int screenWidth;
    private AppState screen;
    private boolean infoVisible;
    private Image zoomBar;
    private Image zoomKnob;
    private ImageStrip compassDial;
    private ImageStrip ruleDial;
    private Image menuIcon;
    private Image infoIcon;
    private int compassX;
    private int compassY;
    private int zoomBarX;
    private int zoomBarY;
    private int zoomBarWidth;
    private int zoomBarHeight;
    private boolean touch;

    public OverlayPanel(AppState screen) {
        this.screen = screen;
        // Decides whether the zoom bar is drawn; handlePointer tests the bar area either way.
        this.touch = screen.hasPointerEvents();
        this.screenWidth = AppState.screenWidth;
        this.zoomLevel = 0;
        this.zoomBar = ResourceLoader.loadImage("/zoombar.png");
        this.zoomKnob = ResourceLoader.loadImage("/zoom.png");
        this.compassDial = new ImageStrip(ResourceLoader.loadImage("/compass.png"), 32, 32);
        this.ruleDial = new ImageStrip(ResourceLoader.loadImage("/rule.png"), 60, 12);
        this.menuIcon = ResourceLoader.loadImage("/menu.png");
        this.infoIcon = ResourceLoader.loadImage("/info.png");
        this.zoomBarWidth = this.zoomBar.getWidth();
        this.zoomBarHeight = this.zoomBar.getHeight();
        this.zoomBarX = AppState.screenWidth - this.zoomBarWidth - 4;
        // Minus binds tighter than shift, so this is half of (screenHeight - zoomBarHeight), which
        // centres the bar vertically.
        this.zoomBarY = AppState.screenHeight - this.zoomBarHeight >> 1;
        this.compassX = AppState.screenWidth - 36;
        this.compassY = 4;
    }


    public final void paintControls(Graphics g) {
        if (this.touch) {
            g.drawImage(this.zoomBar, this.zoomBarX, this.zoomBarY, 0);
            // The knob rises as zoom grows. For a bar 163 high, zoom 0 puts it 135 pixels below
            // the bar top and zoom 6 puts it 15 pixels below.
            g.drawImage(
                this.zoomKnob, this.zoomBarX + 2, this.zoomBarY + this.zoomBarHeight - 28 - AppState.mapView.zoom * (this.zoomBarHeight - 43) / 6, 0);
        }

        // The scale strip shows one 60x12 frame per zoom level, centred horizontally 14 pixels
        // above the bottom.
        this.ruleDial.drawFrame(AppState.mapView.zoom, AppState.screenWidth - 60 >> 1, AppState.screenHeight - 14, 0, g);
        // the strip holds one quadrant of compass frames; other quadrants are drawn rotated
        int frame = (360 - AppState.mapView.angle + 7) % 360 / 15;
        switch (frame) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                this.compassDial.drawFrame(frame, this.compassX, this.compassY, 0, g);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                this.compassDial.drawFrame(frame % 6, this.compassX, this.compassY, 5, g);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                this.compassDial.drawFrame(frame % 6, this.compassX, this.compassY, 3, g);
                break;
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                this.compassDial.drawFrame(frame % 6, this.compassX, this.compassY, 6, g);
                break;
            default:
                break;
        }

        g.drawImage(this.menuIcon, 2, AppState.screenHeight - 22, 0);
        if (this.infoVisible) {
            g.drawImage(this.infoIcon, AppState.screenWidth - 42, AppState.screenHeight - 22, 0);
        }
    }

    public final void setInfoVisible(boolean visible) {
        this.infoVisible = visible;
    }

    /**
     * Handles a pointer tap on the overlay controls.
     * Returns true if the tap hit a control and was consumed.
     */
    public final boolean handlePointer(int px, int py) {
        // The bottom-left 42x22 corner maps to -6 and the bottom-right corner to -7, whether or
        // not the info icon is showing.
        if (px < 42 && py > AppState.screenHeight - 22) {
            screen.pendingKey = -6;
            return true;
        }
        if (px > AppState.screenWidth - 42 && py > AppState.screenHeight - 22) {
            screen.pendingKey = -7;
            return true;
        }
        // Only the top and bottom 20 pixels of the bar zoom in (49) or out (51); a tap in between
        // is still consumed without setting a key.
        if (px > zoomBarX && px < zoomBarX + zoomBarWidth
                && py > zoomBarY && py < zoomBarY + zoomBarHeight) {
            if (py < zoomBarY + 20) {
                screen.pendingKey = Canvas.KEY_NUM1;
            }
            if (py > zoomBarY + zoomBarHeight - 20) {
                screen.pendingKey = Canvas.KEY_NUM3;
            }
            return true;
        }
        return false;
    }
}
