package com.renvaren.tgv.lib.request;

import com.renvaren.tgv.lib.print.PrintInterface;

/**
 * Asks the application to search for printers. The answer carries the printers found.
 */
public class TGVRequestSearchForPrinters extends TGVRequestEvent
{
  private static final long serialVersionUID = 1L;

  private final String identifier;
  private PrintInterface.PrinterInfo[] printers;

  /**
   * @param fileExtension the address of the printer to look for, or null to search for all.
   */
  public TGVRequestSearchForPrinters(Object source, TGVUserRequest userRequest, String fileExtension)
  {
    super(source, userRequest);
    this.identifier = fileExtension;
  }

  /**
   * @return the printer address to look for, or null to search for all printers.
   */
  public String getIdentifier()
  {
    return identifier;
  }

  /**
   * @return the printers found, or null if none was found.
   */
  public PrintInterface.PrinterInfo[] getPrinters()
  {
    return printers;
  }

  public void setPrinters(PrintInterface.PrinterInfo[] printers)
  {
    this.printers = printers;
  }
}
