package com.renvaren.tgv.lib.request;

/**
 * Holder for formula category data.
 */
public class ExcelFormulaCategory
{
  private String title;
  private String[] formulae;
  private String[] descriptions;

  /**
   * The arrays are kept by reference, not copied, so later changes by the caller show through the
   * getters. Nothing checks that both arrays have the same length.
   */
  public ExcelFormulaCategory(String title, String[] formulae, String[] descriptions)
  {
    this.title = title;
    this.formulae = formulae;
    this.descriptions = descriptions;
  }

  /**
   * Getter for the title.
   * 
   * @return the title.
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * {@see #getSize()}
   * 
   * @return the formula at the given index. If the index is past the end a null value is returned.
   */
  public String getFormula(int index)
  {
    // Only the upper bound is checked. A negative index throws ArrayIndexOutOfBoundsException
    // instead of returning null.
    return (index < formulae.length ? formulae[index] : null);
  }

  /**
   * {@see #getSize()}
   * 
   * @return the description at the given index. If the index is past the end a null value is
   *         returned.
   */
  public String getDescription(int index)
  {
    return (index < descriptions.length ? descriptions[index] : null);
  }

  /**
   * The descriptions and formulae arrays will have the same size.
   * 
   * @return the size of the array of formulae, which equals the array of descriptions.
   */
  public int getSize()
  {
    return formulae.length;
  }
}
