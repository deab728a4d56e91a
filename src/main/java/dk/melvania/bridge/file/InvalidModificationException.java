/*
 * Checked exception holding only a message, with no cause or extra state.
 */
package dk.melvania.bridge.file;

public class InvalidModificationException extends Exception {
    private static final long serialVersionUID = 8423759467843999926L;
    public InvalidModificationException(String string) {
     super(string);
  }
}
