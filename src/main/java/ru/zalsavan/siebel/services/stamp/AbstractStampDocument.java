/*
 * Base for document stampers. A subclass implements process, turns the stored stamp lines into an
 * IStamp through getStamp, and passes it with a converter to processContentObject. That method
 * derives an output file with a random name next to the input and asks the converter to write the
 * stamped copy there. FONT is loaded once in the static initializer and shared by every text
 * stamp. Temp-file cleanup depends on keepTempFiles, which subclasses may override.
 */
package ru.zalsavan.siebel.services.stamp;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import ru.velsadex.logger.Logger;
import ru.velsadex.utils.IOUtil;

public abstract class AbstractStampDocument
{
	/**
	 * Процент масштабирования для изображения печати
	 */
	public static final int SCALE_PERCENT = 20;

	/**
	 * Размер шрифта
	 */
	public static final int FONT_SIZE = 10;

	/**
	 * Bold 50pt face read from the bundled times.ttf resource, or a plain 50pt system font when
	 * reading or parsing that resource fails.
	 */
	public static final Font FONT;
	
	private final List<String> stampStrings;


	public AbstractStampDocument(List<String> stampStrings)
	{
		this.stampStrings = stampStrings;
	}

	static
	{
		// The fallback is assigned first, so FONT still gets a value when font creation throws one
		// of the caught exceptions and the error is only logged.
		Font defaultFont = new Font("Times New Roman", Font.PLAIN, 50);

		try (InputStream fontStream = AbstractStampDocument.class.getResourceAsStream("times.ttf"))
		{
			// Загрузка нового дефолтного Шрифта из ресурсов
			defaultFont = Font.createFont(Font.TRUETYPE_FONT, fontStream);
			// Уточнение стиля и размера (Bold and Big)
			defaultFont = defaultFont.deriveFont(Font.BOLD, 50f);
		}
		catch (FontFormatException | IOException ffe)
		{
			Logger.error("Error loading font", ffe);
		}

		FONT = defaultFont;
	}


	public abstract String process(String documentPath) throws IOException;
	
	protected IStamp getStamp() throws IOException
	{
		try
		{
			List<String> stampStrings = getStampStrings();

			// A null or empty list gives a null stamp, which processContentObject turns into an
			// IOException. Otherwise the stamp is black, placed bottom-left, centred as text,
			// applied to all pages, at SCALE_PERCENT.
			return (stampStrings == null || stampStrings.isEmpty()) ? null : new TextStamp(
				stampStrings,
				Color.BLACK,
				Align.LEFT,
				Align.BOTTOM,
				Align.MIDDLE,
				FONT,
				true,
				SCALE_PERCENT
			);
		}
		catch (NoClassDefFoundError ex)
		{
			// A NoClassDefFoundError raised while building the bitmap is rethrown as IOException,
			// so callers handle it like any other stamping failure.
			throw new IOException(ex);
		}
	}
	
	protected List<String> getStampStrings()
	{
		return stampStrings;
	}

	protected String processContentObject(IContentStamper converter, String docPath, IStamp stamp) throws IOException
	{
		if (docPath == null || StringUtils.isBlank(docPath))
			throw new IllegalArgumentException();

		File[] files = null;
		boolean keepTempFiles = false;

		try
		{
			keepTempFiles = keepTempFiles();

			File inputFile = new File(docPath);
			// The output sits in the input's directory as "<random UUID>_stamp.<ext>", so each
			// call gets its own name beside the original.
			File outputFile = new File(inputFile.getParent(), makeStampFileName(inputFile.getName()));

			// The converter reads files[0] and writes files[1]; the same array is handed to
			// cleanup at the end.
			files = new File[]{inputFile, outputFile};

			List<IStamp> stamps = new ArrayList<>();

			if (stamp != null)
				stamps.add(stamp);
			else
				throw new IOException("No stamp to put on the document");

			processContentObject(converter, inputFile.getName(), stamps, files, keepTempFiles);

			return outputFile.getAbsolutePath();
		}
		finally
		{
			// With the default keepTempFiles returning true, both input and output stay on disk;
			// they are only cleaned up when an override returns false.
			if (!keepTempFiles)
				IOUtil.cleanup(files);
		}
	}

	protected void processContentObject(IContentStamper converter, String objectId, List<IStamp> stamps, File[] files, boolean keepTempFiles) throws IOException
	{
		boolean firstStamp = true;

		for (IStamp stamp : stamps)
		{
			if (firstStamp)
				firstStamp = false;
			else
				ArrayUtils.reverse(files);

			// A false result from the converter becomes an IOException, which stops any remaining
			// stamps.
			if (!converter.stampDocument(objectId, files, stamp))
			{
				Logger.error("Unable to stamp object {0}", objectId);

				throw new IOException("Unable to stamp object");
			}
		}
	}
	
	protected String makeStampFileName(String originalFileName)
	{
		if (originalFileName != null && originalFileName.contains("."))
		{
			int index = originalFileName.lastIndexOf(".");

			if (index < originalFileName.length())
				return UUID.randomUUID() + "_stamp." + originalFileName.substring(index + 1);
		}

		// A name without a dot is returned unchanged, so the output file then has the same path as
		// the input.
		return originalFileName;
	}
	
	protected boolean keepTempFiles()
	{
		// Keeps both files by default; an override returning false makes processContentObject
		// delete them after processing.
		return true;
	}
}
