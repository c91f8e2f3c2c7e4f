import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageStrip {

	private int frameWidth;
	private int frameHeight;
	private int frameCount;
	private Image[] frames;


	/**
	 * Frames are stacked vertically; any leftover height under one frame is dropped.
	 */
	public ImageStrip(Image img, int width, int height) {
		frameWidth = width;
		frameHeight = height;
		frameCount = img.getHeight() / frameHeight;

		frames = new Image[frameCount];
		for (int i = 0; i < frameCount; i++) {
			frames[i] = Image.createImage(img, 0, i * frameHeight, frameWidth, frameHeight, 0);
		}
	}


	/**
	 * With anchor 0 the frame is drawn plainly; otherwise anchor is used as the drawRegion
	 * transform.
	 */
	public final void drawFrame(int n, final int x, final int y, int anchor, Graphics g) {
		if (anchor == 0) {
			g.drawImage(frames[n], x, y, anchor);
		}
		else {
			g.drawRegion(frames[n], 0, 0, frameWidth, frameHeight, anchor, x, y, 0);
		}
	}
}
