package com.renvaren.tgv.lib.request;

/**
 * Asks the application to print pages of the document.
 * <p>
 * The printer is named by the identifier string ("ip@makeModel", as found by a printer search).
 * The print options are packed into one int: bits 0-7 the number of copies, bit 8 colour, bits
 * 9-22 the emulation flag (a PrintInterface TGV_PRINT_EMULATION value, 1 to 8192) and bits 23-30
 * the resolution in steps of 50 dpi.
 * </p>
 */
public class TGVRequestPrintDocument extends TGVRequestEvent
{
  private static final long serialVersionUID = 1L;

  private static final int COPIES_MASK = 0xFF;
  private static final int COLOUR_FLAG = 0x100;
  private static final int EMULATION_SHIFT = 9;
  private static final int EMULATION_MASK = 0x3FFF;
  private static final int RESOLUTION_SHIFT = 23;
  private static final int RESOLUTION_MASK = 0xFF;
  private static final int RESOLUTION_STEP = 50;

  private final int[] pages;
  private final int printOptions;
  private final String identifier;
  private String resultMessage;

  /**
   * @param pages the page numbers to print, counted from 1; null for all pages.
   * @param fileExtension the identifier of the printer.
   */
  public TGVRequestPrintDocument(Object source, TGVUserRequest userRequest, int[] pages,
      int printOptions, String fileExtension, boolean clientSidePrinter, int orientation,
      int paperSize)
  {
    super(source, userRequest);
    this.pages = pages;
    this.printOptions = printOptions;
    this.identifier = fileExtension;
  }

  public int[] getPages()
  {
    return pages;
  }

  /**
   * @return the number of copies; at least 1.
   */
  public int getNumCopies()
  {
    return Math.max(printOptions & COPIES_MASK, 1);
  }

  /**
   * @return the printer identifier, "ip@makeModel".
   */
  public String getIdentifier()
  {
    return identifier;
  }

  public boolean getColour()
  {
    return (printOptions & COLOUR_FLAG) != 0;
  }

  /**
   * @return the emulation flag of the printer.
   */
  public int getEmulation()
  {
    return (printOptions >>> EMULATION_SHIFT) & EMULATION_MASK;
  }

  /**
   * @return the print resolution in dpi.
   */
  public int getQuality()
  {
    return ((printOptions >>> RESOLUTION_SHIFT) & RESOLUTION_MASK) * RESOLUTION_STEP;
  }

  public String getResultMessage()
  {
    return resultMessage;
  }

  public void setResultMessage(String resultMessage)
  {
    this.resultMessage = resultMessage;
  }
}
