/*
 * Turns a stamp's bitmap into an iText Image that is scaled and placed inside a page box, and
 * finds or creates the named optional-content layer the stamp is drawn into. createImage does its
 * placement in a page space that may be rescaled, then divides positions and scale back into real
 * page units.
 */
package ru.velsadex.utils;

import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfLayer;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import ru.zalsavan.siebel.services.stamp.IStamp;
import ru.zalsavan.siebel.services.stamp.MediaBox;

public final class PdfUtil {
	private static final int STAMP_MARGIN = 25;
	
	private PdfUtil() {
		// Helper class
	}

	/**
	 * scaleFactor converts the bitmap's plain size to its drawn size: at 50 percent it is 2, so a
	 * 200-wide bitmap occupies 100 units. When rescale is set, layout happens as if the page's
	 * longer side equalled the A4 height.
	 */
	public static Image createImage(IStamp stamp, MediaBox mediabox, boolean rescale) 
	        throws IOException {
		try {
			float scaleFactor = 100 / stamp.getScalePercent();
			
			final float pageScaleFactor;
			if (rescale) {
			    // For example, a page 1684 units tall against A4's 842 gives 0.5. The 25-unit
			    // margin and the stamp size then grow to 50 and double on the real page, so they
			    // stay proportional to the page.
			    pageScaleFactor = PageSize.A4.getHeight() / Math.max(mediabox.getWidth(), mediabox.getHeight());
			} else {
			    pageScaleFactor = 1;
			}
			
			final byte[] bitmap = stamp.getBytes();

			Image result = Image.getInstance(bitmap);
			
			float imageWidth = result.getPlainWidth();
			float imageHeight = result.getHeight();
			
			float paletteWidth = mediabox.getWidth() * pageScaleFactor;
			float paletteHeight = mediabox.getHeight() * pageScaleFactor;
			
			float x = STAMP_MARGIN;
			float y = STAMP_MARGIN;
			
			// Alignments without a case keep the margin set above.
			switch (stamp.getHorizontalAlign()) {
				case LEFT: {
					x = STAMP_MARGIN;
					break;
				}
				case MIDDLE: {
					x = (paletteWidth-imageWidth/scaleFactor)/2;
					break;
				}
				case RIGHT: {
					x = paletteWidth - imageWidth/scaleFactor - STAMP_MARGIN;
					break;
				}
			}
			
			// The crop box may not start at the origin, so its left edge is added in scaled units.
			x += mediabox.getLeft() * pageScaleFactor;
			
			switch (stamp.getVerticalAlign()) {
				case BOTTOM: {
					y = STAMP_MARGIN;
					break;
				}
				case MIDDLE: {
					y = (paletteHeight-imageHeight/scaleFactor)/2;
					break;
				}
				case TOP: {
					y = paletteHeight - imageHeight/scaleFactor - STAMP_MARGIN;
					break;
				}
			}

			// Same shift for the bottom edge.
			y += mediabox.getBottom() * pageScaleFactor;

			result.scalePercent(stamp.getScalePercent() / pageScaleFactor);
			// Dividing by pageScaleFactor maps the scaled-space position and scale back to real
			// page units.
			result.setAbsolutePosition(x / pageScaleFactor, y / pageScaleFactor);
			return result;
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

    /**
     * Returns the stamper's layer with this name if one exists, otherwise a new layer on the
     * writer.
     */
    public static PdfLayer getStampLayer(final PdfStamper stamper, final String layerName) throws IOException {
        PdfLayer layer = null;
        try {
            final Map<String, PdfLayer> layers = stamper.getPdfLayers();
            for (Map.Entry<String, PdfLayer> e : layers.entrySet()) {
                if (Objects.equals(e.getKey(), layerName)) {
                    layer = e.getValue();
                    break;
                }
            }
        } catch (NullPointerException ex) {
            // listing layers can fail on some documents; a new layer is created below
        }

        if (layer == null) {
            layer = new PdfLayer(layerName, stamper.getWriter());
        }

        // These flags are set on found and new layers alike, so the stamp is listed in the layer
        // panel, switched on, viewable and printable.
        layer.setOnPanel(true);
        layer.setPrint("print", true);
        layer.setOn(true);
        layer.setView(true);
        
        return layer;
    }

}
