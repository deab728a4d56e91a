/*
 * Holds the page sizes the native layer reports, copied into separate width and height arrays,
 * with accessors that take one-based page numbers and return 0 for any number outside 1 to
 * pageCount.
 */
package com.renvaren.tgv.lib.print;

import java.util.EventObject;

public class TGVPrintPageSizeEvent extends EventObject
{
	//-------------------------------------------------------------------------
	//  Fields
	//-------------------------------------------------------------------------

	/**
	 * The page widths, in inches.
	 */
	private final int[] widthInches;

	/**
	 * The page heights, in inches.
	 */
	private final int[] heightInches;

	/**
	 * The number of pages reported.
	 */
	private final int pageCount;

	//-------------------------------------------------------------------------
	//  Constructor
	//-------------------------------------------------------------------------

	/**
	 * Package-private constructor; instances are created by TGVPrint.
	 */
	TGVPrintPageSizeEvent(Object source, int[][] pageSizes, int pageCount)
	{
		super(source);

		this.widthInches=new int[pageCount];
		this.heightInches=new int[pageCount];

		// Each pageSizes row must hold at least two entries (width, then height), and there must
		// be at least pageCount rows, or this loop throws ArrayIndexOutOfBoundsException.
		for (int i=0;i<pageCount;i++)
		{
			this.widthInches[i]=pageSizes[i][0];
			this.heightInches[i]=pageSizes[i][1];
		}
		this.pageCount=pageCount;
	}

	//-------------------------------------------------------------------------
	//  Public Interface
	//-------------------------------------------------------------------------

	public int getWidthInches(int pageIndex)
	{
		// Page numbers are one-based: with pageCount 3, page 3 reads index 2, while page 0 or 4
		// returns 0.
		if (pageIndex > pageCount || pageIndex < 1)
		{
			return 0;
		}
        
		return widthInches[pageIndex - 1];
	}

	public int getHeightInches(int pageIndex)
	{
		if (pageIndex > pageCount || pageIndex < 1)
		{
			return 0;
		}
        
		return heightInches[pageIndex - 1];
	}

	public int getPageCount()
	{
		return pageCount;
	}
}
