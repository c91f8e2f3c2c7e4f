import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapHud {

	private int mode;
	private int screenWidth;
	private AppState canvas;
	public boolean showInfo;

	// UI image resources
	private Image zoomBarImage;
	private Image zoomImage;
	private FrameStrip compassStrip; // Compass strip, six frames drawn with rotations
	private FrameStrip ruleStrip; // Scale bar strip, one frame per zoom level
	private Image menuImage;
	private Image infoImage;

	// Compass overlay position
	private int compassX;
	private int compassY;

	// Zoom bar position and dimensions
	private int zoomBarX;
	private int zoomBarY;
	private int zoomBarWidth;
	private int zoomBarHeight;

	// Pointer (touch) input support
	private boolean pointerSupported;

	public MapHud(AppState appState) {
		this.canvas = appState;
		this.pointerSupported = canvas.hasPointerEvents();
		this.screenWidth = AppState.screenWidth;
		this.mode = 0;

		// Load all UI image resources
		this.zoomBarImage = ResourceLoader.loadImage("/zoombar.png");
		this.zoomImage = ResourceLoader.loadImage("/zoom.png");
		this.compassStrip = new FrameStrip(ResourceLoader.loadImage("/compass.png"), 32, 32);
		this.ruleStrip = new FrameStrip(ResourceLoader.loadImage("/rule.png"), 60, 12);
		this.menuImage = ResourceLoader.loadImage("/menu.png");
		this.infoImage = ResourceLoader.loadImage("/info.png");

		
		// Layout of the HUD elements
		this.zoomBarWidth = zoomBarImage.getWidth();
		this.zoomBarHeight = zoomBarImage.getHeight();
		this.zoomBarX = AppState.screenWidth - zoomBarWidth - 4;
		// Shift binds looser than subtraction, so this is (height - zoomBarHeight) / 2, which
		// centres the bar vertically.
		this.zoomBarY = AppState.screenHeight - zoomBarHeight >> 1;
		// Compass frames are 32 px wide, so this leaves a 4 px right margin.
		this.compassX = AppState.screenWidth - 36;
		this.compassY = 4;
	}

	public final void paint(Graphics g) {
		if (this.pointerSupported) {
			g.drawImage(this.zoomBarImage, this.zoomBarX, this.zoomBarY, 0);
			// The knob rises from 28 px above the bar bottom by zoom * (height - 43) / 6. With a
			// 100 px bar at y 10, zoom 0 puts it at 82 and zoom 6 at 25.
			g.drawImage(this.zoomImage, this.zoomBarX + 2, (this.zoomBarY + this.zoomBarHeight - 28)
					- ((AppState.mapView.zoom * (this.zoomBarHeight - 43)) / 6), 0);
		}
		// Draw the scale bar for the current zoom level
		this.ruleStrip.drawFrame(AppState.mapView.zoom, AppState.screenWidth - 60 >> 1, AppState.screenHeight - 14, 0, g);

		// Draw the compass: six frames per quadrant, turned by a transform
		int compassFrame = (360 - AppState.mapView.angle + 7) % 360 / 15;
		// Each block of six steps is one 90° quadrant reusing frames 0..5 with transform 0, 5, 3
		// or 6. A frame outside 0..23 draws no compass.
		switch (compassFrame) {
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
			this.compassStrip.drawFrame(compassFrame % 6, this.compassX, this.compassY, 3, g);
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			this.compassStrip.drawFrame(compassFrame % 6, this.compassX, this.compassY, 5, g);
			break;
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			this.compassStrip.drawFrame(compassFrame % 6, this.compassX, this.compassY, 6, g);
			break;
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			this.compassStrip.drawFrame(compassFrame, this.compassX, this.compassY, 0, g);
			break;
		}

		// These corners match the 42 x 22 hit boxes tested in pointerPressed.
		if (!AppState.altLayout) {
			g.drawImage(this.menuImage, 2, AppState.screenHeight - 22, 0);
			if (this.showInfo) {
				g.drawImage(this.infoImage, AppState.screenWidth - 42, AppState.screenHeight - 22, 0);
			}
		}
	}

	/**
	 * Returns true when the press is consumed by a HUD element.
	 */
	public final boolean pointerPressed(int x, int y) {
		if (x < 42 && y > AppState.screenHeight - 22) {
			// Press the canvas "menu" key
			this.canvas.pendingKey = -6;
			return true;
		}
		if (x > AppState.screenWidth - 42 && y > AppState.screenHeight - 22) {
			// Press the canvas "info" key
			this.canvas.pendingKey = -7;
			return true;
		}

		// Strict comparisons leave the bar's edge pixels outside the hit area. A press in the
		// middle is consumed without setting a key.
		if (x > this.zoomBarX && x < this.zoomBarX + this.zoomBarWidth
				&& y > this.zoomBarY && y < this.zoomBarY + this.zoomBarHeight) {
			// Pointer event is over the zoom bar
			if (y < this.zoomBarY + 20) {
				// Top end of the zoom bar acts as key 1
				this.canvas.pendingKey = '1';
			}
			// Both ends are tested separately. On a bar shorter than 40 px one press can match
			// both, and '3' wins.
			if (y > (this.zoomBarY + this.zoomBarHeight) - 20) {
				// Bottom end of the zoom bar acts as key 3
				this.canvas.pendingKey = '3';
			}
			return true;
		}
		return false;
	}
}
