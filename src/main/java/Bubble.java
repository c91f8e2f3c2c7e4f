/*
 * Word-wraps a text to at most the screen width minus 24 pixels and draws it as a dark rounded
 * bubble with a pointer toward an anchor point. layout stores the anchor, fills lines and sets the
 * size and ready flag. paint reads that state, and draws only when the anchor is inside the
 * visible area given by the Graphics translation.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Bubble {

	private int left, width, top, height;
	public boolean ready;
	private Font font = ResourceLoader.labelFont;
	private Vector lines = new Vector();
	private int arrowLeft, arrowRight, bottom;
	private int maxLineWidth;
	private int anchorX, anchorY;


	public final void layout(String txt, int x, int y) {
		anchorX = x;
		anchorY = y;

		int lastSpacePos = -1;
		int widthSoFar = 0;
		int start = 0;
		int i = 0;

		// after center, 12 pixels gap on each side
		final int labelMaxWidth = AppState.screenWidth - 24;

		maxLineWidth = 0;
		lines.removeAllElements();

		while (i < txt.length()) {
			char ch = txt.charAt(i);
			if (ch == ' ') { lastSpacePos = i; }
			widthSoFar += font.charWidth(ch);
			if ((widthSoFar <= labelMaxWidth) && (ch != '\n')) {
				i++;
			}
			else {
				int end;

				// Breaks at the last space seen unless a newline forced the break or the line has
				// no space. Otherwise the break falls at i, so the overflowing character starts
				// the next line.
				if ((ch != '\n') && (lastSpacePos != -1)) {
					end = lastSpacePos;
				}
				else {
					end = i;
				}

				lines.addElement(txt.substring(start, end));
				maxLineWidth = Math.max(font.substringWidth(txt, start, end - start), maxLineWidth);
				i = end;
				// Drops the space or newline at the break so the next line does not begin with it.
				if ((txt.charAt(i) == ' ') || (ch == '\n')) { i++; }
				start = i;

				widthSoFar = 0;
				lastSpacePos = -1;
			}
		}

		if (i > start) {
			lines.addElement(txt.substring(start, i));
		}
		// widthSoFar holds the width accumulated since the last break, which stands in for the
		// final line's width.
		maxLineWidth = Math.max(widthSoFar, maxLineWidth);

		width = maxLineWidth + 16;
		height = (font.getHeight() * lines.size()) + 16;
		ready = true;
	}


	public final void paint(Graphics g) {
		if (!ready) { return; }

		int screenLeft = -g.getTranslateX();
		int screenTop = -g.getTranslateY();

		if ((anchorX >= screenLeft + 8) && (anchorY >= screenTop) && (anchorX <= screenLeft + AppState.screenWidth - 8) && (anchorY <= screenTop + AppState.screenHeight)) {

			left = anchorX - (width >> 1);
			top = anchorY - height - 10;
			bottom = top + height;

			if (left < screenLeft) { left = screenLeft; }
			if (left + width > screenLeft + AppState.screenWidth) { left = screenLeft + AppState.screenWidth - width; }

			// With no room above, the bubble flips below the anchor. Setting bottom to its top
			// edge makes the triangle point up from there to the anchor.
			if (top < screenTop) {
				top = anchorY + 10;
				bottom = anchorY + 10;
			}

			arrowLeft = anchorX - 5;
			arrowRight = anchorX + 5;

			g.setColor(0x3F3C3B);
			g.fillRoundRect(left, top, width, height, 8, 8);

			g.setColor(0x646363);
			// Lighter band over the upper half of the bubble.
			g.fillRect(left + 2, top + 2, width - 4, height >> 1);

			g.setColor(0xFFFFFF);
			g.setFont(font);

			for (int i = 0; i < lines.size(); i++) {
				g.drawString((String)lines.elementAt(i), left + 8, top + 8 + (i * font.getHeight()), 0);
			}

			g.setColor(0x3F3C3B);
			g.fillTriangle(arrowLeft, bottom, arrowRight, bottom, anchorX, anchorY);
		}
	}
}
