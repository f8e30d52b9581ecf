/*
 * Stamps image files. process builds the text stamp from the stored lines and hands it with an
 * ImageContentStamper to the base class, returning the stamped file's absolute path. The static
 * stamp helper does the same in a single call.
 */
package ru.zalsavan.siebel.services.stamp.image;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.zalsavan.siebel.services.stamp.AbstractStampDocument;
import ru.zalsavan.siebel.services.stamp.IContentStamper;
import ru.zalsavan.siebel.services.stamp.IStamp;
import ru.velsadex.logger.Logger;

public class StampDocumentImage extends AbstractStampDocument
{
	public StampDocumentImage(List<String> stampStrings)
	{
		super(stampStrings);
	}

	@Override
	public String process(String documentPath) throws IOException
	{
		try
		{
			if (documentPath == null || StringUtils.isBlank(documentPath))
			{
				Logger.error("No content for processing");
				// A null or blank path is logged and gives an empty string instead of an
				// exception, so callers need to check for it.
				return "";
			}

			IStamp stamp = getStamp();

			IContentStamper converter = new ImageContentStamper();

			// штамп можно поставить и на изображение
			return processContentObject(converter, documentPath, stamp);
		}
		catch (IOException ex)
		{
			Logger.error(ex.getMessage(), ex);
			throw ex;
		}
	}

	public static String stamp(String documentPath, List<String> stampStrings) throws IOException
	{
		StampDocumentImage stampDocumentImage = new StampDocumentImage(stampStrings);

		return stampDocumentImage.process(documentPath);
	}
}
