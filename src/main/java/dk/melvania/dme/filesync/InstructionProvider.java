package dk.melvania.dme.filesync;

/**
 * Pending file sync instructions received from the server. G creates and hands out the one
 * instance.
 */
public class InstructionProvider {
}
