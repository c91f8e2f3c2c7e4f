/*
 * Shows a text bubble pointing at a screen point: setMessage wraps the text and sizes the bubble,
 * and paint draws it while visible. setMessage must run before paint, which uses the lines, width
 * and height it computed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Tooltip {
    public final void setMessage(String message, int x, int y)
    {
        anchorX = x;
        anchorY = y;
        int i = 0, start = 0, lineWidth = 0, lastSpace = -1, limit = AppState.screenWidth - 24;
        maxLineWidth = 0;
        lines.removeAllElements();
        while (i < message.length())
        {
            char c = message.charAt(i);
            if (c == ' ') lastSpace = i;
            lineWidth += font.charWidth(c);
            // Past the screenWidth - 24 limit, the line breaks at its last space if any, else
            // before the current character; the space or newline at the break is skipped.
            if (lineWidth > limit || c == '\n')
            {
                if (c != '\n' && lastSpace != -1) i = lastSpace;
                lines.addElement(message.substring(start, i));
                maxLineWidth = Math.max(font.substringWidth(message, start, i - start), maxLineWidth);
                if (message.charAt(i) == ' ' || c == '\n') i++;
                start = i;
                lineWidth = 0;
                lastSpace = -1;
            }
            else i++;
        }
        if (i > start) lines.addElement(message.substring(start, i));
        // lineWidth still holds the width of the last line; the added 16 gives 8 pixels of padding
        // on each side.
        maxLineWidth = Math.max(lineWidth, maxLineWidth);
        width = maxLineWidth + 16;
        height = font.getHeight() * lines.size() + 16;
        visible = true;
    }

    private int anchorX, anchorY;
    private int triangleX, triangleX2, triangleY, maxLineWidth;
    private Font font = ResourceLoader.defaultFont;
    private int width, height;
    private Vector lines = new Vector();
    public boolean   visible;
    private int x, y;

    public final void paint(Graphics g)
    {
        if (!visible) return;
        int tx = -g.getTranslateX(), ty = -g.getTranslateY();
        // tx and ty are the screen's top-left in translated coordinates; an anchor off screen, or
        // within 8 pixels of either side, draws nothing.
        if (anchorX < tx + 8 || anchorY < ty ||
            anchorX > tx + AppState.screenWidth - 8 || anchorY > ty + AppState.screenHeight) return;
        // The bubble is centred 10 pixels above the anchor, shifted sideways to stay on screen,
        // and flipped below the anchor when it would pass the top.
        x = anchorX - (width >> 1);
        y = anchorY - height - 10;
        triangleY = y + height;
        if (x < tx) x = tx;
        if (x + width > tx + AppState.screenWidth) x = tx + AppState.screenWidth - width;
        if (y < ty)
        {
            y = anchorY + 10;
            triangleY = anchorY + 10;
        }
        triangleX = anchorX - 5;
        triangleX2 = anchorX + 5;
        g.setColor(0x3f3c3b);
        g.fillRoundRect(x, y, width, height, 8, 8);
        g.setColor(0x646363);
        g.fillRect(x + 2, y + 2, width - 4, height >> 1);
        g.setColor(0xffffff);
        g.setFont(font);
        for (int i = 0; i < lines.size(); i++)
        {
            g.drawString((String)lines.elementAt(i), x + 8, y + 8 + font.getHeight() * i, 0);
        }
        g.setColor(0x3f3c3b);
        g.fillTriangle(triangleX, triangleY, triangleX2, triangleY, anchorX, anchorY);
    }
}
