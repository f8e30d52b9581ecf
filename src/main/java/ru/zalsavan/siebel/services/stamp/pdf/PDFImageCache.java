/*
 * Caches positioned stamp images by page geometry for one stamp and one rescale setting. getImage
 * wraps the rectangle in a MediaBox key. On a miss, PermanentCache asks the inner factory, which
 * builds the image with PdfUtil.createImage. A new instance is made per stamping call, so nothing
 * is shared between documents.
 */
package ru.zalsavan.siebel.services.stamp.pdf;

import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;

import java.io.IOException;

import ru.zalsavan.siebel.services.stamp.IStamp;
import ru.zalsavan.siebel.services.stamp.MediaBox;
import ru.velsadex.utils.PdfUtil;
import ru.velsadex.utils.cache.ICache;
import ru.velsadex.utils.cache.ICacheFactory;
import ru.velsadex.utils.cache.PermanentCache;

public class PDFImageCache {
	private final IStamp _stamp;
	private final boolean _rescale;
	private final ICache<MediaBox, Image, Void, IOException> _cache = 
			new PermanentCache<MediaBox, Image, Void, IOException>(new PDFImageCacheFactory());
	
	
	private PDFImageCache(IStamp stamp, boolean rescale) {
		_stamp = stamp;
		_rescale = rescale;
	}
	
	public static PDFImageCache getInstance(IStamp stamp, boolean rescale) {
		return new PDFImageCache(stamp, rescale);
	}
	
	public Image getImage(Rectangle mediabox) throws IOException {
	    return _cache.getObject(new MediaBox(mediabox));
	}
	

	/**
	 * Non-static inner class, so it reads the enclosing instance's stamp and rescale flag.
	 */
	class PDFImageCacheFactory implements ICacheFactory<MediaBox, Image, Void, IOException> {

		@Override
		public Image getObject(Void session, MediaBox key) throws IOException {
			return PdfUtil.createImage(_stamp, key, _rescale);
		}
	}
}
