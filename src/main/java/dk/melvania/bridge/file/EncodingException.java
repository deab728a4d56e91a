/*
 * Checked exception that carries nothing but a message string.
 */
package dk.melvania.bridge.file;

public class EncodingException extends Exception {
    private static final long serialVersionUID = -1825779719040093017L;
    public EncodingException(String string) {
     super(string);
  }
}
