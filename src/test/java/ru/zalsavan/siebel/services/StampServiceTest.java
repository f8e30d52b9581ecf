/*
 * Exercises StampService end to end through doInvokeMethod: each test builds a PDF, PNG or TIFF in
 * a JUnit temporary directory, runs a stamp method with a fixed set of signer properties, then
 * reopens the output named by StampedDocumentPath to check the result. PDF checks read the
 * optional-content layer names from the catalog and the placement matrix of every image drawn on a
 * page. Image checks look for dark pixels in the lower-left part of a white page. It also covers
 * stamp removal, the error contract, the two static stamp helpers and a cache miss.
 */
package ru.zalsavan.siebel.services;

import static org.junit.jupiter.api.Assertions.*;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfRectangle;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.Matrix;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.siebel.data.SiebelPropertySet;
import com.siebel.eai.SiebelBusinessServiceException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.velsadex.utils.cache.PermanentCache;
import ru.zalsavan.siebel.services.stamp.image.StampDocumentImage;
import ru.zalsavan.siebel.services.stamp.pdf.PDFContentStamper;
import ru.zalsavan.siebel.services.stamp.pdf.StampDocumentPDF;

public class StampServiceTest
{
	/**
	 * JUnit creates a fresh directory for each test and injects it here, so the fixed file names
	 * used by different tests never collide.
	 */
	@TempDir
	File dir;

	@Test
	public void stampsEveryPageOfPdfInLayer() throws Exception
	{
		PdfReader reader = stamped(makePdf("two.pdf", 2));

		assertTrue(layerNames(reader).contains("stamp_siebel"));

		for (int page = 1; page <= 2; page++)
		{
			List<Matrix> images = images(reader, page);

			assertEquals(1, images.size());
			// The stamp is expected 25 points from the left and bottom edges of an unscaled page,
			// with exactly one image per page.
			assertEquals(25f, images.get(0).get(Matrix.I31), 0.01f);
			assertEquals(25f, images.get(0).get(Matrix.I32), 0.01f);
		}
	}

	@Test
	public void rescalesPagesOfRescaleProducer() throws Exception
	{
		File a4 = makePdf("a4.pdf", 1);
		PdfReader reader = new PdfReader(a4.getPath());
		// 1191 x 1684 is about twice the default A4 size of 595 x 842 that makePdf produces, so a
		// stamp scaled to the page should be twice as large.
		reader.getPageN(1).put(PdfName.MEDIABOX, new PdfRectangle(1191, 1684));
		// The test relies on this producer string to make the page count as one to rescale; the
		// edits to the reader only reach disk through rewrite.
		reader.getTrailer().getAsDict(PdfName.INFO).put(PdfName.PRODUCER, new PdfString("www.asprise.com"));

		Matrix onA4 = images(stamped(a4), 1).get(0);
		Matrix onLarge = images(stamped(rewrite(reader, "large.pdf")), 1).get(0);

		assertEquals(2 * onA4.get(Matrix.I11), onLarge.get(Matrix.I11), 0.01f);
		assertEquals(2 * onA4.get(Matrix.I22), onLarge.get(Matrix.I22), 0.01f);
		// The 25-point offset doubles with the page scale: 2 * 25 = 50.
		assertEquals(50f, onLarge.get(Matrix.I31), 0.01f);
	}

	@Test
	public void stampsInsideCropBox() throws Exception
	{
		PdfReader reader = new PdfReader(makePdf("page.pdf", 1).getPath());
		reader.getPageN(1).put(PdfName.MEDIABOX, new PdfRectangle(1000, 1000));
		reader.getPageN(1).put(PdfName.CROPBOX, new PdfRectangle(300, 300, 900, 900));

		Matrix image = images(stamped(rewrite(reader, "cropped.pdf")), 1).get(0);

		// The offset is measured from the crop box corner rather than the media box: 300 + 25 =
		// 325 on both axes.
		assertEquals(325f, image.get(Matrix.I31), 0.01f);
		assertEquals(325f, image.get(Matrix.I32), 0.01f);
	}

	@Test
	public void removeStampsTakesLayerOff() throws Exception
	{
		File stamped = new File(stamp(makePdf("two.pdf", 2), "StampSimpleSignatue").getProperty("StampedDocumentPath"));
		File clean = new File(dir, "clean.pdf");

		// removeStamps takes a two-element array of {source, target} and writes the cleaned copy
		// to the second file.
		assertTrue(new PDFContentStamper().removeStamps("id", new File[]{stamped, clean}));

		PdfReader reader = new PdfReader(clean.getPath());

		assertFalse(layerNames(reader).contains("stamp_siebel"));
		assertTrue(images(reader, 1).isEmpty());
		assertTrue(images(reader, 2).isEmpty());
	}

	@Test
	public void removeStampsRefusesEncryptedPdf() throws Exception
	{
		File encrypted = new File(dir, "encrypted.pdf");
		PdfStamper stamper = new PdfStamper(new PdfReader(makePdf("plain.pdf", 1).getPath()), new FileOutputStream(encrypted));
		// A null user password lets the file open without a password, but it stays encrypted with
		// AES-128 and no permissions, which removeStamps must reject with false rather than an
		// exception.
		stamper.setEncryption(null, "owner".getBytes(), 0, PdfWriter.ENCRYPTION_AES_128);
		stamper.close();

		assertFalse(new PDFContentStamper().removeStamps("id", new File[]{encrypted, new File(dir, "out.pdf")}));
	}

	@Test
	public void errorContract() throws Exception
	{
		File pdf = makePdf("one.pdf", 1);

		// An unknown method name is an exception, whereas a bad document path below is reported
		// through Result and ErrorMessage in the output set.
		assertThrows(SiebelBusinessServiceException.class, () -> stamp(pdf, "StampSomething"));

		SiebelPropertySet output = stamp(new File(dir, "missing.pdf"), "StampSimpleSignatue");

		assertEquals("FAILURE", output.getProperty("Result"));
		assertNotNull(output.getProperty("ErrorMessage"));
	}

	@Test
	public void stampsSinglePagePng() throws Exception
	{
		File png = new File(dir, "page.png");
		ImageIO.write(whitePage(), "png", png);

		SiebelPropertySet output = stamp(png, "StampSimpleSignatue");

		assertEquals("SUCCESS", output.getProperty("Result"));
		assertTrue(hasStamp(ImageIO.read(new File(output.getProperty("StampedDocumentPath")))));
	}

	@Test
	public void stampsEveryPageOfTiff() throws Exception
	{
		File tiff = new File(dir, "pages.tiff");
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();

		try (ImageOutputStream ios = ImageIO.createImageOutputStream(tiff))
		{
			writer.setOutput(ios);
			writer.prepareWriteSequence(null);
			writer.writeToSequence(new IIOImage(whitePage(), null, null), null);
			writer.writeToSequence(new IIOImage(whitePage(), null, null), null);
			writer.endWriteSequence();
		}

		SiebelPropertySet output = stamp(tiff, "StampSimpleSignatue");

		assertEquals("SUCCESS", output.getProperty("Result"));

		try (ImageInputStream is = ImageIO.createImageInputStream(new File(output.getProperty("StampedDocumentPath"))))
		{
			ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
			reader.setInput(is);

			// Passing true forces the reader to scan the whole stream, so both pages are counted
			// even if the header does not state how many there are.
			assertEquals(2, reader.getNumImages(true));
			assertTrue(hasStamp(reader.read(0)));
			assertTrue(hasStamp(reader.read(1)));
		}
	}

	@Test
	public void unreadableImageFails() throws Exception
	{
		File text = new File(dir, "notes.txt");
		Files.write(text.toPath(), "not an image".getBytes());

		assertEquals("FAILURE", stamp(text, "StampSimpleSignatue").getProperty("Result"));
	}

	@Test
	public void stampHelpersReturnStampedCopy() throws Exception
	{
		File png = new File(dir, "page.png");
		ImageIO.write(whitePage(), "png", png);
		// The Cyrillic line checks that non-ASCII text passes through both helpers.
		List<String> lines = Arrays.asList("Подписано", "Director");

		assertTrue(hasStamp(ImageIO.read(new File(StampDocumentImage.stamp(png.getPath(), lines)))));
		assertEquals(1, images(new PdfReader(StampDocumentPDF.stamp(makePdf("one.pdf", 1).getPath(), lines)), 1).size());
	}

	@Test
	public void cacheMissReturnsNull()
	{
		// The loader returns null for every key, so a miss must come back as null instead of
		// throwing.
		PermanentCache<String, String, Void, RuntimeException> cache = new PermanentCache<>((session, key) -> null);

		assertNull(cache.getObject("key"));
	}

	private SiebelPropertySet stamp(File document, String methodName) throws SiebelBusinessServiceException
	{
		// Every call sends the same signer properties and changes only the document path and
		// method name.
		SiebelPropertySet input = new SiebelPropertySet();
		input.setProperty("StampText", "Подписано");
		input.setProperty("PositionName", "Director");
		input.setProperty("FirstName", "Ivan");
		input.setProperty("MiddleName", "Petrovich");
		input.setProperty("LastName", "Ivanov");
		input.setProperty("DocumentPath", document.getPath());

		SiebelPropertySet output = new SiebelPropertySet();
		new StampService().doInvokeMethod(methodName, input, output);

		return output;
	}

	private PdfReader stamped(File pdf) throws Exception
	{
		SiebelPropertySet output = stamp(pdf, "StampSimpleSignatue");

		// The third argument puts the service's ErrorMessage in the failure report, so a broken
		// stamp explains itself.
		assertEquals("SUCCESS", output.getProperty("Result"), output.getProperty("ErrorMessage"));

		return new PdfReader(output.getProperty("StampedDocumentPath"));
	}

	private File rewrite(PdfReader reader, String name) throws Exception
	{
		File file = new File(dir, name);
		// Opening and closing a stamper writes the reader with any in-memory dictionary edits,
		// such as a changed media box, crop box or producer.
		new PdfStamper(reader, new FileOutputStream(file)).close();

		return file;
	}

	private File makePdf(String name, int pages) throws Exception
	{
		File file = new File(dir, name);
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(file));
		// Each loop pass starts a page and adds one paragraph, so the file gets exactly the
		// requested page count at A4.
		document.open();

		for (int page = 1; page <= pages; page++)
		{
			document.newPage();
			document.add(new Paragraph("Page " + page));
		}

		document.close();

		return file;
	}

	private static BufferedImage whitePage()
	{
		BufferedImage image = new BufferedImage(620, 877, BufferedImage.TYPE_INT_RGB);
		// A BufferedImage's graphics context draws in white by default, so this fills the whole
		// page with white.
		image.getGraphics().fillRect(0, 0, 620, 877);

		return image;
	}

	/**
	 * True when the lower-left quarter of a page made by whitePage() has dark pixels.
	 */
	private static boolean hasStamp(BufferedImage image)
	{
		// For a 620 x 877 page this scans columns 0 to 309 and rows 657 to 876; image rows grow
		// downward, so these rows are the bottom of the page.
		for (int x = 0; x < image.getWidth() / 2; x++)
			for (int y = image.getHeight() * 3 / 4; y < image.getHeight(); y++)
				if (new Color(image.getRGB(x, y)).getRed() < 128)
					return true;

		return false;
	}

	private static List<String> layerNames(PdfReader reader)
	{
		List<String> names = new ArrayList<>();
		PdfDictionary properties = reader.getCatalog().getAsDict(PdfName.OCPROPERTIES);
		// A document without an OCProperties dictionary, or without an OCGs array in it, yields an
		// empty list rather than an error.
		PdfArray groups = properties == null ? null : properties.getAsArray(PdfName.OCGS);

		for (int i = 0; groups != null && i < groups.size(); i++)
			names.add(groups.getAsDict(i).getAsString(PdfName.NAME).toUnicodeString());

		return names;
	}

	/**
	 * Placement matrices of the images drawn on a page: I31, I32 give its position, I11, I22 its size.
	 */
	private static List<Matrix> images(PdfReader reader, int page) throws IOException
	{
		List<Matrix> images = new ArrayList<>();

		// The parser replays the page's content stream; text callbacks are left empty, so only
		// images are collected.
		new PdfReaderContentParser(reader).processContent(page, new RenderListener()
		{
			public void beginTextBlock() {}
			public void renderText(TextRenderInfo info) {}
			public void endTextBlock() {}

			public void renderImage(ImageRenderInfo info)
			{
				// The image CTM maps the unit square to the drawn rectangle, so its scale and
				// translation entries give size and position in page points.
				images.add(info.getImageCTM());
			}
		});

		return images;
	}
}
