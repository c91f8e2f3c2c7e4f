/*
 * The app's one utility class: record stores, HTTP, resources, byte and text helpers, integer
 * geometry (map units have y pointing north; angles are degrees counter-clockwise from east), the
 * road map's drawing helpers, fonts, the debug log and device facts.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ResourceLoader {

    public static final String encoding = "UTF-8";

    /**
     * Made by init, which must run before any screen is built.
     */
    public static Font defaultFont, labelFont;

    /**
     * The notice screen's text; fetch shows the bytes received so far in it.
     */
    public static StringItem statusItem;

    /**
     * The point of the segment nearest to the point given to the last pointSegmentDistance call.
     */
    public static int nearestX, nearestY;

    /**
     * Capacity of the point buffers Settings fills for one label run.
     */
    public static final int pointBufferSize = 64;

    public static final void init() {
        defaultFont = Font.getDefaultFont();
        labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static final void log(String message) {
        System.out.println(message);
        DebugForm.log(message);
    }

    // ---- record stores: one record per store

    public static final byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static final void saveRecord(byte[] data, String name) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    public static final void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }

    // ---- network and resources

    /**
     * HTTP GET; returns the body. Failures are thrown, as every caller catches them.
     */
    public static final byte[] fetch(String url) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) != -1; ) {
                body.write(chunk, 0, n);
                statusItem.setText((body.size() >> 10) + " KB");
            }
            in.close();
            return body.toByteArray();
        } finally {
            connection.close();
        }
    }

    /**
     * Null when the image is missing.
     */
    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A resource as UTF-8 text, or null when it is missing.
     */
    public static final String readText(String path) {
        InputStream stream = ResourceLoader.class.getResourceAsStream(path);
        if (stream == null) {
            return null;
        }
        try {
            Reader in = new InputStreamReader(stream, encoding);
            StringBuffer text = new StringBuffer();
            for (int c; (c = in.read()) != -1; ) {
                text.append((char) c);
            }
            in.close();
            return text.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The map file's string decoding: the shipped map files store plain UTF-8, so the bytes are
     * left as they are.
     */
    public static final void decode(byte[] data) {
    }

    // ---- bytes and text

    /**
     * Big-endian, as DataOutputStream.writeInt writes the SMS position.
     */
    public static final int readInt(int offset, byte[] data) {
        return (data[offset] << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public static final void putInt(int value, int offset, byte[] data) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /**
     * 0 to n - 1.
     */
    public static final int random(int n) {
        return new Random().nextInt(n);
    }

    /**
     * Every part between separators, empty ones included: n separators give n + 1 parts.
     */
    public static final String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int end; (end = text.indexOf(separator, start)) != -1; start = end + 1) {
            parts.addElement(text.substring(start, end));
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // Vietnamese vowels and d with stroke, and the same letters with no mark.
    private static final String letters = "aăâeêioôơuưyAĂÂEÊIOÔƠUƯYđĐ";
    private static final String plainLetters = "aaaeeiooouuyAAAEEIOOOUUYdD";
    // The tone marks as combining characters: grave, acute, hook above, tilde, dot below.
    private static final String toneMarks = "\u0300\u0301\u0309\u0303\u0323";
    // Character k is letters[k / 5] carrying toneMarks[k % 5].
    private static final String tonedLetters = "àáảãạ" + "ằắẳẵặ" + "ầấẩẫậ" + "èéẻẽẹ" + "ềếểễệ" + "ìíỉĩị"
            + "òóỏõọ" + "ồốổỗộ" + "ờớởỡợ" + "ùúủũụ" + "ừứửữự" + "ỳýỷỹỵ"
            + "ÀÁẢÃẠ" + "ẰẮẲẴẶ" + "ẦẤẨẪẬ" + "ÈÉẺẼẸ" + "ỀẾỂỄỆ" + "ÌÍỈĨỊ"
            + "ÒÓỎÕỌ" + "ỒỐỔỖỘ" + "ỜỚỞỠỢ" + "ÙÚỦŨỤ" + "ỪỨỬỮỰ" + "ỲÝỶỸỴ";

    /**
     * Vietnamese without diacritics (text mode 1 and search keys); combining marks are dropped.
     */
    public static final String normalize(String text) {
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int k = tonedLetters.indexOf(c);
            if (k >= 0) {
                c = letters.charAt(k / 5);
            }
            if ((k = letters.indexOf(c)) >= 0) {
                c = plainLetters.charAt(k);
            }
            if (c < '\u0300' || c > '\u036f') {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static final String toTextModeOne(String text) {
        return normalize(text);
    }

    /**
     * Text mode 2: each toned vowel becomes its letter followed by the tone as a combining mark,
     * as in LanguageForm's BlackBerry entry.
     */
    public static final String toTextModeTwo(String text) {
        StringBuffer out = new StringBuffer(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int k = tonedLetters.indexOf(c);
            if (k < 0) {
                out.append(c);
            } else {
                out.append(letters.charAt(k / 5)).append(toneMarks.charAt(k % 5));
            }
        }
        return out.toString();
    }

    // ---- integer geometry

    public static final int sqrt(int n) {
        return (int) Math.sqrt(n);
    }

    public static final int length(int x1, int y1, int x2, int y2) {
        return sqrt(segmentSize(x1, y1, x2, y2));
    }

    /**
     * Squared length.
     */
    public static final int segmentSize(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    /**
     * Squared distance from (px, py) to the segment; the nearest point goes to nearestX, nearestY.
     */
    public static final int pointSegmentDistance(int x1, int y1, int x2, int y2, int px, int py) {
        long dx = x2 - x1, dy = y2 - y1, size = dx * dx + dy * dy;
        long t = (px - x1) * dx + (py - y1) * dy;
        if (t <= 0) {
            nearestX = x1;
            nearestY = y1;
        } else if (t >= size) {
            nearestX = x2;
            nearestY = y2;
        } else {
            nearestX = (int) (x1 + dx * t / size);
            nearestY = (int) (y1 + dy * t / size);
        }
        return segmentSize(px, py, nearestX, nearestY);
    }

    /**
     * Scaled by 1024.
     */
    public static final int sin(int angle) {
        return (int) Math.floor(Math.sin(Math.toRadians(angle)) * 1024 + 0.5);
    }

    public static final int cos(int angle) {
        return sin(angle + 90);
    }

    public static final int normalizeAngle(int angle) {
        return (angle % 360 + 360) % 360;
    }

    /**
     * Direction of (dx, dy) with y pointing north, 0 to 359 degrees counter-clockwise from east:
     * MapView and AppState turn the map by 90 - angleOf to put the heading up.
     */
    public static final int angleOf(int dx, int dy) {
        int best = 0;
        long bestError = Long.MAX_VALUE;
        for (int a = 0; a < 360; a++) {
            long error = Math.abs((long) dy * cos(a) - (long) dx * sin(a));
            if (error < bestError && (long) dx * cos(a) + (long) dy * sin(a) >= 0) {
                bestError = error;
                best = a;
            }
        }
        return best;
    }

    /**
     * Sector 0 to 7 of the direction from the first point to the second, sector k centred on
     * k * 45 degrees.
     */
    public static final int direction(int x1, int y1, int x2, int y2) {
        return (angleOf(x2 - x1, y2 - y1) + 22) / 45 % 8;
    }

    // ---- drawing

    /**
     * Text in fg with a one-pixel outline in bg.
     */
    public static final void drawText(String text, int x, int y, int anchor, int fg, int bg, Graphics g) {
        g.setColor(bg);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(fg);
        g.drawString(text, x, y, anchor);
    }

    /**
     * A line width pixels wide in the current colour: the flat form of Settings.drawSegment.
     */
    public static final void drawThickLine(int x1, int y1, int x2, int y2, int width, Graphics g) {
        int len;
        if (width < 2 || (len = length(x1, y1, x2, y2)) == 0) {
            g.drawLine(x1, y1, x2, y2);
            return;
        }
        int hw = (y2 - y1) * width / len;
        int hh = (x2 - x1) * width / len;
        int ax = x1 - hw / 2, ay = y1 + hh / 2;
        int bx = x2 - hw / 2, by = y2 + hh / 2;
        g.fillTriangle(ax, ay, ax + hw, ay - hh, bx, by);
        g.fillTriangle(ax + hw, ay - hh, bx, by, bx + hw, by - hh);
    }

    /**
     * One-way arrow head at the middle of the segment, pointing to (x2, y2); none on a segment
     * under 16 pixels.
     */
    public static final void drawArrow(int x1, int y1, int x2, int y2, Graphics g) {
        int len = length(x1, y1, x2, y2);
        if (len < 16) {
            return;
        }
        int ux = (x2 - x1) * 5 / len, uy = (y2 - y1) * 5 / len;
        int mx = (x1 + x2) >> 1, my = (y1 + y2) >> 1;
        g.setColor(0x808080);
        g.fillTriangle(mx + ux, my + uy, mx - ux - uy, my - uy + ux, mx - ux + uy, my - uy - ux);
    }

    /**
     * Settings' label text: the name without the space left before its cut parentheses.
     */
    public static final String formatLabel(String text) {
        return text.trim();
    }

    /**
     * Reverses the first count entries.
     */
    public static final void reverse(short[] values, int count) {
        for (int i = 0, j = count - 1; i < j; i++, j--) {
            short t = values[i];
            values[i] = values[j];
            values[j] = t;
        }
    }

    /**
     * Stores value at list[count] and returns true unless it is among the first count entries.
     */
    public static final boolean addUnique(short value, short[] list, int count) {
        for (int i = 0; i < count; i++) {
            if (list[i] == value) {
                return false;
            }
        }
        list[count] = value;
        return true;
    }

    // Boxes of the street labels drawn since prepareLabels: left, top, right, bottom per label.
    private static int[] labelBoxes = new int[4 * 32];
    private static int boxEnd;

    /**
     * Starts a frame of street labels: no label box is taken yet.
     */
    public static final void prepareLabels() {
        boxEnd = 0;
    }

    // Takes the box for a label unless it overlaps a label already drawn this frame.
    private static boolean takeBox(int left, int top, int right, int bottom) {
        if (boxEnd == labelBoxes.length) {
            return false;
        }
        for (int i = 0; i < boxEnd; i += 4) {
            if (left < labelBoxes[i + 2] && labelBoxes[i] < right && top < labelBoxes[i + 3] && labelBoxes[i + 1] < bottom) {
                return false;
            }
        }
        labelBoxes[boxEnd++] = left;
        labelBoxes[boxEnd++] = top;
        labelBoxes[boxEnd++] = right;
        labelBoxes[boxEnd++] = bottom;
        return true;
    }

    /**
     * A short name, written once across the middle of the longest segment of the run (points 0 to
     * count - 1) that is at least as long as the name.
     */
    public static final void drawShortLabel(String text, short[] xs, short[] ys, int count, Graphics g) {
        int width = labelFont.stringWidth(text), height = labelFont.getHeight(), best = 0;
        for (int i = 1, longest = width - 1, size; i < count; i++) {
            if ((size = length(xs[i - 1], ys[i - 1], xs[i], ys[i])) > longest) {
                longest = size;
                best = i;
            }
        }
        if (best == 0) {
            return;
        }
        int left = ((xs[best - 1] + xs[best]) >> 1) - width / 2;
        int top = ((ys[best - 1] + ys[best]) >> 1) - height / 2;
        if (takeBox(left, top, left + width, top + height)) {
            g.setFont(labelFont);
            g.setColor(0x555555);
            g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Top-left corner of each character of the label laid along a street.
    private static int[] charLefts = new int[0], charTops = new int[0];

    // End of the character at i together with the combining marks after it.
    private static int glyphEnd(String text, int i) {
        for (i++; i < text.length() && text.charAt(i) >= '\u0300' && text.charAt(i) <= '\u036f'; i++) {
        }
        return i;
    }

    /**
     * A long name laid along the run (points 0 to count - 1, already turned to read left to right),
     * centred on it, one upright character at a time; none when the run is shorter than the name.
     */
    public static final void drawLongLabel(String text, short[] xs, short[] ys, int count, Graphics g) {
        int chars = text.length(), height = labelFont.getHeight(), total = 0, i, j;
        for (i = 1; i < count; i++) {
            total += length(xs[i - 1], ys[i - 1], xs[i], ys[i]);
        }
        int position = (total - labelFont.stringWidth(text)) / 2;
        if (position < 0) {
            return;
        }
        if (charLefts.length < chars) {
            charLefts = new int[chars];
            charTops = new int[chars];
        }
        int left = Integer.MAX_VALUE, top = left, right = Integer.MIN_VALUE, bottom = right;
        int segment = 1, segmentStart = 0, segmentLength = length(xs[0], ys[0], xs[1], ys[1]);
        for (i = 0; i < chars; i = j) {
            j = glyphEnd(text, i);
            int width = labelFont.substringWidth(text, i, j - i), centre = position + width / 2;
            while (centre >= segmentStart + segmentLength && segment < count - 1) {
                segmentStart += segmentLength;
                segment++;
                segmentLength = length(xs[segment - 1], ys[segment - 1], xs[segment], ys[segment]);
            }
            int along = centre - segmentStart;
            charLefts[i] = xs[segment - 1] + (xs[segment] - xs[segment - 1]) * along / segmentLength - width / 2;
            charTops[i] = ys[segment - 1] + (ys[segment] - ys[segment - 1]) * along / segmentLength - height / 2;
            left = Math.min(left, charLefts[i]);
            top = Math.min(top, charTops[i]);
            right = Math.max(right, charLefts[i] + width);
            bottom = Math.max(bottom, charTops[i] + height);
            position += width;
        }
        if (!takeBox(left, top, right, bottom)) {
            return;
        }
        g.setFont(labelFont);
        g.setColor(0x555555);
        for (i = 0; i < chars; i = j) {
            j = glyphEnd(text, i);
            g.drawSubstring(text, i, j - i, charLefts[i], charTops[i], Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- device facts, one line each for the debug log

    public static final String getPlatform() {
        return "Platform: " + System.getProperty("microedition.platform") + "\n";
    }

    public static final String getVersion() {
        return "Profile: " + System.getProperty("microedition.profiles") + "\n";
    }

    public static final String getConfiguration() {
        return "Configuration: " + System.getProperty("microedition.configuration") + "\n";
    }

    public static final String getModel() {
        return "Model: " + System.getProperty("device.model") + "\n";
    }

    public static final String getLocale() {
        return "Locale: " + System.getProperty("microedition.locale") + "\n";
    }

    public static final String getFreeMemoryInfo() {
        return "Memory: " + Runtime.getRuntime().freeMemory() + " free of " + Runtime.getRuntime().totalMemory() + "\n";
    }
}
