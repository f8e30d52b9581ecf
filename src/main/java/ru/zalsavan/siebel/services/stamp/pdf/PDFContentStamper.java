/*
 * Reads a PDF from files[0] and writes the result to files[1]. It either adds the stamp image on a
 * named optional-content layer to the first or every page, or strips that layer out. Both
 * operations log and return false for encrypted input, wrap any failure in an IOException and
 * close both streams. Stamping shares one PDFImageCache per call, so pages with the same crop box
 * and rotation reuse one positioned image. Whether to lay out on an A4-rescaled page depends on
 * the document's Producer metadata.
 */
package ru.zalsavan.siebel.services.stamp.pdf;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfLayer;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.ocg.OCGRemover;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ru.zalsavan.siebel.services.stamp.IContentStamper;
import ru.zalsavan.siebel.services.stamp.IStamp;
import ru.velsadex.logger.Logger;
import ru.velsadex.utils.IOUtil;
import ru.velsadex.utils.PdfUtil;

public class PDFContentStamper implements IContentStamper {
    
    /**
     * Producer values are trimmed and lower-cased before a prefix match, so entries here must be
     * lower case.
     */
    private static final Set<String> RESCALE_PRODUCERS = new HashSet<String>();

    static {
        RESCALE_PRODUCERS.add("www.asprise.com");
    }
	 
	@Override
	public boolean removeStamps(String contentId, File files[]) throws IOException {
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = new FileInputStream(files[0]);
			outputStream = new FileOutputStream(files[1]);
			
			final PdfReader reader = new PdfReader(inputStream);
			if (reader.isEncrypted()) {
			    Logger.error("The PDF file {0} is protected by password. It can not to be edited.", contentId);
			    return false;
			}
			PdfStamper stamper = new PdfStamper(reader, outputStream);
			final OCGRemover remover = new OCGRemover();
            // The layer name matches the one stampDocument writes into, so every image it placed
            // is removed.
            remover.removeLayers(reader, new String[] {getStampLayerName()});
			// Closing the stamper writes the modified document to files[1]; without it the output
			// is left incomplete.
			stamper.close();
			return true;
		} catch (Throwable t) {
			Logger.error("Exception occurred while processing object {0}, file is: {1}", t, contentId, files[0].getAbsolutePath());
			throw new IOException(t);
		} finally {
			IOUtil.closeSilently(inputStream);
			IOUtil.closeSilently(outputStream);
		}
	}

	@Override
	public boolean stampDocument(String contentId, File files[], IStamp stamp) throws IOException {
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = new FileInputStream(files[0]);
			outputStream = new FileOutputStream(files[1]);
			
			final PdfReader reader = new PdfReader(inputStream);
			if (reader.isEncrypted()) {
			    Logger.error("The PDF file {0} is protected by password. It can not to be edited", contentId);
			    return false;
			}

            PdfStamper stamper = new PdfStamper(reader, outputStream);
            
            reader.getTrailer().remove(PdfName.ID);
            
            // An existing layer with this name is reused, so repeated stamping lands in the single
            // layer that removeStamps deletes.
            final PdfLayer stampLayer = PdfUtil.getStampLayer(stamper, getStampLayerName());
            
            // iText page numbers start at 1; when not stamping all pages, only the first page is
            // stamped.
            final int lastPage;
            if (stamp.isAllPages()) {
                lastPage = reader.getNumberOfPages();
            } else {
                lastPage = 1;
            }

            final PDFImageCache cache = PDFImageCache.getInstance(stamp, isRescaleProducer(reader));
            for (int i = 1; i <= lastPage; i++) {
                final PdfContentByte overContent = stamper.getOverContent(i);

                // The crop box with the page rotation acts as the cache key, so the image is
                // placed within the visible area.
                final Rectangle mediabox = getCropBoxWithRotation(reader, i);
                
                final Image image = cache.getImage(mediabox);
                // Wrapping addImage between beginLayer and endLayer puts the image into the stamp
                // layer, so it can be toggled or removed later.
                overContent.beginLayer(stampLayer);
                overContent.addImage(image);
                overContent.endLayer();
            }

            stamper.close();
            return true;
		} catch (Throwable t) {
			Logger.error("Exception occurred while processing object, file is: {0}", t, contentId);
			throw new IOException(t);
		} finally {
			IOUtil.closeSilently(inputStream);
			IOUtil.closeSilently(outputStream);
		}
	}
    
    
    private static Rectangle getCropBoxWithRotation(PdfReader reader, int page) {
        Rectangle result = reader.getCropBox(page);
        int rotation = reader.getPageRotation(page);
        return new Rectangle(result.getLeft(), result.getBottom(), result.getRight(), result.getTop(), rotation);
    }
	
    /**
     * Both stamping and removal use this name; a subclass can override it to use a separate layer.
     */
    protected String getStampLayerName() throws IOException {
        return "stamp_siebel";
    }
    
    /**
     * True only when an info key equal to "producer", ignoring case, has a non-blank value that
     * starts with an entry in RESCALE_PRODUCERS.
     */
    private static boolean isRescaleProducer(PdfReader reader) {
        final Map<String, String> info = reader.getInfo();
        if ((info != null) && !info.isEmpty()) {
            for (Map.Entry<String, String> e : info.entrySet()) {
                final String key = e.getKey();
                String value = e.getValue();
                if (StringUtils.isBlank(value)) { continue; }
                if (inListIgnoreCase(key, "producer")) {
                    value = value.trim().toLowerCase();
                    for (String producer : RESCALE_PRODUCERS) {
                        if (value.startsWith(producer)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Case-insensitive membership test; a blank str or a null array gives false.
     */
    private static boolean inListIgnoreCase(String str, String... values) {
        if (StringUtils.isBlank(str)) return false;
        if (values == null) return false;
        
        for (String val : values) {
            if (str.equalsIgnoreCase(val)) return true;
        }
        return false;
    }
}
