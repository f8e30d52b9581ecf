/*
 * Stamps the PDF at a given path with a stamp built from a list of strings. process rejects a null
 * or blank path, gets the stamp from the inherited getStamp and hands PDFContentStamper to the
 * inherited processContentObject, which does the file work.
 */
package ru.zalsavan.siebel.services.stamp.pdf;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.zalsavan.siebel.services.stamp.AbstractStampDocument;
import ru.zalsavan.siebel.services.stamp.IContentStamper;
import ru.zalsavan.siebel.services.stamp.IStamp;
import ru.velsadex.logger.Logger;

public class StampDocumentPDF extends AbstractStampDocument {

	public StampDocumentPDF(List<String> stampStrings) {
		super(stampStrings);
	}
    
    @Override
    public String process(String path) throws IOException {
		try {
			// A blank path is logged and yields an empty string rather than an exception.
			if (path == null || StringUtils.isBlank(path)) {
				Logger.error("No content for processing");
				return "";
			}
			IStamp stamp = getStamp();
			IContentStamper converter = new PDFContentStamper();
			return processContentObject(converter, path, stamp);
		} catch(IOException ex) {
			// The error is logged here and then rethrown unchanged.
			Logger.error(ex.getMessage(), ex);
			throw ex;
		}
	}
	
	
	/**
	 * Returns the string returned by process: the stamped copy's path.
	 */
	public static String stamp(String path, List<String> stampStrings) throws IOException {
	   // Creates a one-off instance per call.
	   StampDocumentPDF stampDocument = new StampDocumentPDF(stampStrings);
	   return stampDocument.process(path);
	}
	
}
