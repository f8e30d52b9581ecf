/*
 * Renders lines of text into PNG bytes for a stamp, with the white background made transparent.
 * createStampBitmap first measures the text on a throwaway 1x1 graphics to size the canvas. It
 * then draws each line with the requested alignment onto a white ARGB image, filters out white
 * pixels by zeroing their alpha, redraws the filtered image into a fresh ARGB buffer and encodes
 * it as PNG. STAMP_MARGIN pixels surround the text and separate the lines.
 */
package ru.velsadex.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import ru.zalsavan.siebel.services.stamp.Align;

public final class ImageUtil {
    
    private static final int STAMP_MARGIN = 2;
    
    private static final boolean DRAW_BORDER = false;

    private ImageUtil() {
        // Helper class
    }
    
    
    /**
     * Drawing any AWT Image onto a TYPE_INT_ARGB buffer turns it into a BufferedImage while
     * keeping the alpha that the transparency filter set.
     */
    public static BufferedImage toBuffered(Image image) {
        // Create a buffered image with transparency
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null),
                BufferedImage.TYPE_INT_ARGB);

        // Draw the image on to the buffered image
        Graphics2D bGr = bufferedImage.createGraphics();
        bGr.drawImage(image, 0, 0, null);
        // Releases the graphics context once the copy is drawn.
        bGr.dispose();
        
        return bufferedImage;
    }
    
    
    public static BufferedImage makeTransparent(BufferedImage image, Color color) {
        return toBuffered(makeTransparentImage(image, color));
    }

    
    /**
     * Builds a lazily filtered image in which every pixel of the given colour becomes fully
     * transparent, so that the white stamp background disappears.
     */
    public static Image makeTransparentImage(BufferedImage im, final Color color) {
        ImageFilter filter = new RGBImageFilter() {

            // the color we are looking for... Alpha bits are set to opaque
            public int markerRGB = color.getRGB() | 0xFF000000;

            @Override
			public final int filterRGB(int x, int y, int rgb) {
                // Forcing the alpha bits to opaque on both sides compares RGB only, so a pixel
                // matches whatever its alpha. For example, white 0xFFFFFFFF becomes 0x00FFFFFF:
                // the same RGB with alpha zero.
                if ((rgb | 0xFF000000) == markerRGB) {
                    // Mark the alpha bits as zero - transparent
                    return 0x00FFFFFF & rgb;    
                } else {
                    // nothing to do
                    return rgb;
                }
            }
        };

        ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
        // The toolkit image is only a producer chain; toBuffered later draws it to get real
        // pixels.
        return Toolkit.getDefaultToolkit().createImage(ip);
    }
    

    /**
     * Sizes the canvas from the text metrics, then renders and encodes at that size.
     */
    public static byte[] createStampBitmap(List<String> lines, Font font, Color color, Align textAlign) throws IOException {
        double[] size = getBitmapSize(lines, font);
        return createStampBitmap(lines, font, size, color, textAlign);
	}

    
	private static byte[] createStampBitmap(final List<String> lines, final Font font, final double[] size,
			Color color, Align textAlign) throws IOException {

		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream(1000);

			// The casts truncate fractional sizes toward zero.
			int width = (int) size[0];
			int height = (int) size[1];

			BufferedImage stampImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D stampGraphics = stampImage.createGraphics();
			stampGraphics.setFont(font);
			stampGraphics.setBackground(Color.WHITE);
			stampGraphics.setColor(color);
			
			// clearRect fills with the background colour, white, which makeTransparent later
			// removes. Text drawn in pure white would vanish along with it.
			stampGraphics.clearRect(0, 0, width, height);
			// The first line starts one margin below the top edge.
			int verticalOffset = STAMP_MARGIN;
			int horizontalOffset = 0;
			FontMetrics fontMetrics = stampGraphics.getFontMetrics();
			for (String line : lines) {
				switch (textAlign) {
				case LEFT:
					horizontalOffset = STAMP_MARGIN;
					break;
				case MIDDLE:
					horizontalOffset = (width - fontMetrics.stringWidth(line)) / 2;
					break;
				case RIGHT:
					// Mirrors LEFT, leaving one margin between the line's end and the right edge.
					horizontalOffset = width - fontMetrics.stringWidth(line) - STAMP_MARGIN;
					break;
				default:
					horizontalOffset = STAMP_MARGIN;
				}
				LineMetrics lineMetrics = fontMetrics.getLineMetrics(line, stampGraphics);
				// drawString takes the baseline. Adding the line height and subtracting the
				// descent puts the baseline so that descenders stay inside this line's box.
				stampGraphics.drawString(line, horizontalOffset, verticalOffset + lineMetrics.getHeight()
						- lineMetrics.getDescent());
				// Advances by the line height plus a margin, matching the sum used by
				// getBitmapSize.
				verticalOffset += lineMetrics.getHeight() + STAMP_MARGIN;
			}

			// The white background becomes transparent before PNG encoding; anti-aliased edge
			// pixels that are not exactly white stay opaque.
			ImageIO.write(makeTransparent(stampImage, Color.WHITE), "png", baos);
			baos.flush();

			return baos.toByteArray();
		} catch (Throwable t) {
			// Any failure, including runtime errors, reaches the caller as an IOException.
			throw new IOException(t);
		} finally {
			IOUtil.closeSilently(baos);
		}
	}
	
	private static double[] getBitmapSize(List<String> lines, Font font) {
		BufferedImage fontCalc = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = fontCalc.createGraphics();
		graphics.setFont(font);
		double[] size = calculateBitmapSize(graphics.getFontMetrics(), lines, graphics);
		return new double[] { size[0]+2*STAMP_MARGIN, size[1] + (1+lines.size())*STAMP_MARGIN };
	}

	/**
	 * Returns the widest line's stringWidth and the summed LineMetrics heights, with no margins.
	 */
	private static double[] calculateBitmapSize(final FontMetrics fontMetrics, List<String> lines, Graphics2D graphics) {
		double width = 0;
		double height = 0;
		for (String line : lines) {
			LineMetrics lineMetrics = fontMetrics.getLineMetrics(line, graphics);
			width = Math.max(width, fontMetrics.stringWidth(line));
			height += lineMetrics.getHeight();
		}
		return new double[] { width, height };
	}

}
