/*
 * A Stamp whose content bytes are the result of ImageUtil.createStampBitmap for the given lines,
 * font, colour and text alignment. Placement alignments, the all-pages flag and the scale percent
 * pass through unchanged.
 */
package ru.zalsavan.siebel.services.stamp;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.util.List;

import ru.velsadex.utils.ImageUtil;

public class TextStamp extends Stamp
{
	public TextStamp(List<String> lines, Color color, Align horizontalAlign, Align verticalAlign, Align textAlign, Font font, boolean allPages, int scalePercent) throws IOException
	{
		super(
			ImageUtil.createStampBitmap(lines, font, color, textAlign),
			horizontalAlign,
			verticalAlign,
			allPages,
			scalePercent
		);
	}
}
