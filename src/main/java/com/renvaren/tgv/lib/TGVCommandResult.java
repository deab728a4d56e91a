package com.renvaren.tgv.lib;

/**
 * Result of a call that queues a command for the native library.
 */
public enum TGVCommandResult {
    /** The command was queued; its results arrive later through the listeners. */
    COMMAND_QUEUED,
    /** The command could not be queued. */
    COMMAND_FAILED
}
