package com.renvaren.tgv.lib.request;

/**
 * Asks the user to edit the contents of a spreadsheet cell.
 */
public class TGVRequestExcelCellEdit extends TGVRequestEvent
{
  private static final long serialVersionUID = 1L;

  private final String initialValue;
  private final String title;
  private final Object[] cellTypeData;
  private final TGVRequestExcelCellCategory category;
  private String response;

  /**
   * @param cellTypeData data for the kind of edit; for FORMULA the formula categories, as
   *        ExcelFormulaCategory objects.
   */
  public TGVRequestExcelCellEdit(Object source, TGVUserRequest userRequest, String initialValue,
      String title, int messageCode, boolean conditional, Object[] cellTypeData,
      TGVRequestExcelCellCategory category)
  {
    super(source, userRequest);
    this.initialValue = initialValue;
    this.title = title;
    this.cellTypeData = cellTypeData;
    this.category = category;
  }

  public String getInitialValue()
  {
    return initialValue;
  }

  public String getTitle()
  {
    return title;
  }

  public Object[] getCellTypeData()
  {
    return cellTypeData;
  }

  public TGVRequestExcelCellCategory getCategory()
  {
    return category;
  }

  public String getResponse()
  {
    return response;
  }

  public void setResponse(String response)
  {
    this.response = response;
  }
}
