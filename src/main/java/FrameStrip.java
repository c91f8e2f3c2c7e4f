/*
 * Cuts a vertical strip image into equal frames stacked top to bottom and draws one frame, with an
 * optional Sprite transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class FrameStrip {
  private int frameWidth;
  private int frameHeight;
  private int frameCount;
  public Image frames[];

  public FrameStrip( Image source, int widthIn, int heightIn ) {
    frameWidth = widthIn;
    frameHeight = heightIn;
    // Integer division drops a partial frame: a 100 px tall source with 32 px frames gives 3
    // frames, and the last 4 rows go unused.
    frameCount = source.getHeight() / heightIn;

    frames = new Image[frameCount];

    for (int i = 0; i < frameCount; i++) {
      frames[i] = Image.createImage(source,
        0,
        i * frameHeight,
        frameWidth,
        frameHeight,
        Sprite.TRANS_NONE);
    }
  }

  public final void drawFrame( int frame, int x, int y, int transform, Graphics g ) {
    // A transform of 0 takes the plain drawImage path; any other value goes through drawRegion so
    // the frame can be mirrored or rotated.
    if( transform!=0 ) {
      g.drawRegion( frames[frame], 0, 0, frameWidth, frameHeight,
        transform, x, y, 0 );
    } else {
      g.drawImage( frames[frame], x, y, 0 );
    }
  }
}
