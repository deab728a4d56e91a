package com.renvaren.tgv.lib.print;

import java.util.EventObject;

/**
 * Reports that a band of the page has been rendered into the page buffer.
 */
public class TGVPrintBandEvent extends EventObject
{
	private final int bandNumber;
	private final boolean moreToGo;
	private final int bandStride;
	private final int bandOffset;
	private final int bandHeight;

	/**
	 * Package-private constructor; instances are created by TGVPrint.
	 */
	TGVPrintBandEvent(Object source, int bandNumber, int bandStride, int bandOffset,
					  int bandHeight, boolean moreToGo)
	{
		super(source);
		this.bandNumber=bandNumber;
		this.moreToGo=moreToGo;
		this.bandStride=bandStride;
		this.bandOffset=bandOffset;
		this.bandHeight=bandHeight;
	}

	/** @return The stride of the band in the page buffer. */
	public int getBandStride()
	{
		return bandStride;
	}

	/** @return The offset of the band in the page buffer. */
	public int getBandOffset()
	{
		return bandOffset;
	}

	/** @return The height of the band. */
	public int getBandHeight()
	{
		return bandHeight;
	}

	/** @return The number of the band, counted from 0. */
	public int getBandNumber()
	{
		return bandNumber;
	}

	/** @return True if more bands of the page follow. */
	public boolean getMoreToGo()
	{
		return moreToGo;
	}
}
