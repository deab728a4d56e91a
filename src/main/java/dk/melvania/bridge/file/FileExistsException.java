/*
 * Checked exception holding only a message, with no cause or extra state.
 */
package dk.melvania.bridge.file;

public class FileExistsException extends Exception {
    private static final long serialVersionUID = -2696354734000667282L;
    public FileExistsException(String string) {
     super(string);
  }
}
