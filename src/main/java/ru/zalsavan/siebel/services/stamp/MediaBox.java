/*
 * Holds a copy of a PDF page rectangle's corner coordinates and rotation, and derives width and
 * height from the corners. Equality and hashing use all five stored fields.
 */
package ru.zalsavan.siebel.services.stamp;

import com.itextpdf.text.Rectangle;

import java.util.Objects;

/**
 * Граница страницы документа PDF
 */
public class MediaBox
{
	private final float llx, lly;
	private final float urx, ury;
	private final int rotation;

	public MediaBox(Rectangle rect)
	{
		llx = rect.getLeft();
		lly = rect.getBottom();
		urx = rect.getRight();
		ury = rect.getTop();

		rotation = rect.getRotation();
	}

	public float getTop()
	{
		return ury;
	}

	public float getBottom()
	{
		return lly;
	}

	public float getHeight()
	{
		return ury - lly;
	}

	public float getLeft()
	{
		return llx;
	}

	public float getRight()
	{
		return urx;
	}

	public float getWidth()
	{
		return urx - llx;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;

		if (!(o instanceof MediaBox))
			return false;

		MediaBox mediaBox = (MediaBox) o;

		// Float.compare counts NaN as equal to itself and 0.0 as different from -0.0, which keeps
		// equals consistent with the boxed Float hashing in hashCode.
		return Float.compare(mediaBox.llx, llx) == 0
			&& Float.compare(mediaBox.lly, lly) == 0
			&& Float.compare(mediaBox.urx, urx) == 0
			&& Float.compare(mediaBox.ury, ury) == 0
			&& rotation == mediaBox.rotation;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(llx, lly, urx, ury, rotation);
	}
}
