/*
 * Checked exception holding only a message, with no cause or extra state.
 */
package dk.melvania.bridge.file;

public class TypeMismatchException extends Exception {
    private static final long serialVersionUID = 5512233203543733927L;
    public TypeMismatchException(String string) {
     super(string);
  }
}
