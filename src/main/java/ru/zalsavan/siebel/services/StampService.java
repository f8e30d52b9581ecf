/*
 * Stamps a document file for a business service call. The single supported method reads the stamp
 * text and the signer's position and name from the input property set, and builds two stamp lines
 * from them. It then picks a document handler by file extension and returns the path of the
 * stamped copy. Success is reported through the output property set, and so is an IOException,
 * which is also logged rather than rethrown.
 */
package ru.zalsavan.siebel.services;

import com.siebel.data.SiebelPropertySet;
import com.siebel.eai.SiebelBusinessService;
import com.siebel.eai.SiebelBusinessServiceException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.zalsavan.siebel.services.stamp.AbstractStampDocument;
import ru.zalsavan.siebel.services.stamp.image.StampDocumentImage;
import ru.zalsavan.siebel.services.stamp.pdf.StampDocumentPDF;
import ru.velsadex.logger.Logger;

public class StampService extends SiebelBusinessService
{
	public void doInvokeMethod(String methodName, SiebelPropertySet input, SiebelPropertySet output) throws SiebelBusinessServiceException
	{
		// Only the exact name "StampSimpleSignatue" is accepted; any other name raises
		// NO_SUCH_METHOD before any input is read.
		if (!"StampSimpleSignatue".equals(methodName))
			throw new SiebelBusinessServiceException("NO_SUCH_METHOD", "No such method");

		try
		{
			//собственно текст штампа
			List<String> stampStrings = makeStampStrings(
				input.getProperty("StampText"),
				input.getProperty("PositionName"),
				input.getProperty("FirstName"),
				input.getProperty("MiddleName"),
				input.getProperty("LastName")
			);

			String documentPath = input.getProperty("DocumentPath");

			String extension = extractExtension(documentPath);

			AbstractStampDocument stampDocument;

			// Only "pdf" selects the PDF handler; every other extension, and a missing one for
			// which extractExtension returns null, ends in the image handler.
			if ("pdf".equals(extension))
				stampDocument = new StampDocumentPDF(stampStrings);
			else if ("jpg".equals(extension) || "jpeg".equals(extension) || "png".equals(extension) || "bmp".equals(extension))
				stampDocument = new StampDocumentImage(stampStrings);
			else
				stampDocument = new StampDocumentImage(stampStrings);

			String stampedDocPath = stampDocument.process(documentPath);

			output.setProperty("Result", "SUCCESS");
			output.setProperty("StampedDocumentPath", stampedDocPath);
		}
		catch (IOException e)
		{
			// Only IOException is caught, so runtime exceptions from the handlers reach the caller
			// with no Result property set.
			Logger.error("Error stamping document", e);

			output.setProperty("Result", "FAILURE");
			output.setProperty("ErrorMessage", e.getMessage());
		}
	}
	
	private String extractExtension(String path)
	{
		if (path != null && path.contains("."))
		{
			int index = path.lastIndexOf(".");

			return index < path.length() ? path.substring(index + 1).toLowerCase() : null;
		}
		
		return null;
	}
	
	private List<String> makeStampStrings(String stampText, String positionName, String firstName, String middleName, String lastName)
	{
		final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		
		// %.1s keeps just the first character, so "Smith", "John", "Paul" becomes "Smith J. P."; a
		// null part prints as "null" and a null initial as "n".
		String shortName = String.format("%s %.1s. %.1s.", lastName, firstName, middleName);

		// The second line cuts the position to 75 characters and appends the short name and
		// today's date as dd.MM.yyyy, e.g. "Manager, Smith J. P., <date>".
		return Arrays.asList(
			stampText,
			String.format(
				"%.75s, %s, %s",
				positionName,
				shortName,
				dateFormat.format(new Date())
			)
		);
	}
}
