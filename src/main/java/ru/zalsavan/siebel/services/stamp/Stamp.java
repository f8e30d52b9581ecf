/*
 * Implements IStamp by storing the stamp bytes, both placement alignments, the all-pages flag and
 * the scale percent in final fields and returning each as given. The byte array is kept and
 * returned without copying, so later changes to it show through.
 */
package ru.zalsavan.siebel.services.stamp;

public class Stamp implements IStamp
{
	private final byte[] _bytes;

	private final Align _horizontalAlign;
	private final Align _verticalAlign;
	private final boolean _allPages;
	private final int _scalePercent;

	public Stamp(byte[] bytes, Align horizontalAlign, Align verticalAlign, boolean allPages, int scalePercent)
	{
		_bytes = bytes;

		_horizontalAlign = horizontalAlign;
		_verticalAlign = verticalAlign;
		_allPages = allPages;
		_scalePercent = scalePercent;
	}

	public Align getHorizontalAlign()
	{
		return _horizontalAlign;
	}

	public Align getVerticalAlign()
	{
		return _verticalAlign;
	}

	public boolean isAllPages()
	{
		return _allPages;
	}

	public int getScalePercent()
	{
		return _scalePercent;
	}

	public byte[] getBytes()
	{
		return _bytes;
	}
}
