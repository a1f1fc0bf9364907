/*
 * Renders a square PNG of the given pixel size, fills a circle or a rounded square inset from the
 * edges in the given colour, and can draw a centred word over it. The word's colour follows the
 * fill's brightness, and its font shrinks until the word fits. The image is then written to the
 * file named by the first argument.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * Writes the plain placeholder art of src/main/res: one solid shape in one colour, with a word.
 * Usage: java build/Icon.java FILE.png SIZE RRGGBB|transparent circle|square|none [WORD]
 */
public class Icon {
  public static void main(String[] a) throws Exception {
    int size = Integer.parseInt(a[1]);
    BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Color c = a[2].equals("transparent") ? new Color(0, 0, 0, 0) : new Color(Integer.parseInt(a[2], 16));
    g.setColor(c);
    // The margin is a sixteenth of the size; for example, size 64 gives m = 4 and a 56-pixel shape
    // at (4, 4).
    int m = size / 16;
    if (a[3].equals("circle")) g.fillOval(m, m, size - 2 * m, size - 2 * m);
    else if (a[3].equals("square")) g.fillRoundRect(m, m, size - 2 * m, size - 2 * m, size / 6, size / 6);
    if (a.length > 4) {
      double lum = (0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue()) / 255;
      // The text is black on bright fills (weighted luminance above 0.55) and whenever the shape
      // is "none"; it is white otherwise, including on "transparent", whose channels are all 0.
      g.setColor(a[3].equals("none") || lum > 0.55 ? Color.BLACK : Color.WHITE);
      int fs = size / 3;
      Font f;
      // The font starts at a third of the size and drops one point per pass while the word is
      // wider than size minus four margins. Because fs-- is tested after the decrement, the
      // smallest font built is 7.
      do { f = new Font("DejaVu Sans", Font.BOLD, fs--); }
      while (g.getFontMetrics(f).stringWidth(a[4]) > size - 4 * m && fs > 6);
      g.setFont(f);
      FontMetrics fm = g.getFontMetrics();
      // The baseline is set by centring the line height in the image and then adding the ascent.
      g.drawString(a[4], (size - fm.stringWidth(a[4])) / 2, (size - fm.getHeight()) / 2 + fm.getAscent());
    }
    ImageIO.write(img, "png", new File(a[0]));
  }
}
