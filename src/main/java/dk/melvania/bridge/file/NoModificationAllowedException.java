/*
 * Checked exception holding only a message, with no cause or extra state.
 */
package dk.melvania.bridge.file;

public class NoModificationAllowedException extends Exception {
    private static final long serialVersionUID = 6515987561572768691L;
    public NoModificationAllowedException(String string) {
     super(string);
  }
}
