/*
 * Immutable name/value pair for one HTTP header.
 */
package dk.melvania.dme.connection;

public class DmeHttpHeader
{
  public final String name;
  public final String value;

  public DmeHttpHeader(String n, String v)
  {
    name = n;
    value = v;
  }
}
