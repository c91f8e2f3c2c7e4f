/*
 * Cuts an image into equal frames of the given size, stacked top to bottom, and draws one chosen
 * frame either plainly or with a transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageStrip {

	private int frameWidth;
	private int frameHeight;
	private int frameCount;
	private Image[] frames;


	public ImageStrip(Image img, int width, int height) {
		frameWidth = width;
		frameHeight = height;
		// Integer division drops any remainder: a 100-pixel-tall image with 30-pixel frames gives
		// 3 frames, and the last 10 rows are unused.
		frameCount = img.getHeight() / frameHeight;

		frames = new Image[frameCount];
		for (int i = 0; i < frameCount; i++) {
			frames[i] = Image.createImage(img, 0, i * frameHeight, frameWidth, frameHeight, Sprite.TRANS_NONE);
		}
	}


	/**
	 * With transform 0 the frame is drawn plainly; otherwise transform is used as the drawRegion
	 * transform.
	 */
	public final void drawFrame(int n, final int x, final int y, int transform, Graphics g) {
		if (transform == 0) {
			g.drawImage(frames[n], x, y, 0);
		}
		else {
			g.drawRegion(frames[n], 0, 0, frameWidth, frameHeight, transform, x, y, 0);
		}
	}
}
