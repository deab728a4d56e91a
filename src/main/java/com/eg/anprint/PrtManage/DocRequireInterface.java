package com.eg.anprint.PrtManage;

/**
 * Supplies a print job's document to PrtManage: the page count first, then the path of each page's
 * print data (an image file, or a TXT/PDF file) by its 1-based position in the job.
 */
public interface DocRequireInterface {
	int RequireDocTotalPageNumberCallback(int[] info, int infoLength);

	String RequirePrintDataCallback(int[] info, int infoLength, int page, int[] printFinished, int printFinishedPos);
}
