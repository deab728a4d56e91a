package com.renvaren.tgv.lib.fileviewer;

import com.renvaren.tgv.lib.TGVCommandResult;

/**
 * Process-wide singleton. Every command hands its argument to native code and only reports whether
 * the command was queued.
 */
public final class TGVFileviewer {
    
    /** 
     * Get a singleton instance of this object. 
     * If no TGV instance has yet been created this must be called by the application on the main thread. 
     */
    public static synchronized TGVFileviewer getInstance() {
        // The class lock makes sure only one instance is ever created, even if callers race.
        if (instance == null) {
            instance = new TGVFileviewer();
        }
        return instance;
    }
    
    /**
     * Turn the current displayed file viewer page forwards or backwards.
     * @param pageTurn - the direction of the page turn.
     * @return The result of the execution of this command. 
     */
    public TGVCommandResult turnPage(TGVFileviewerPageTurn pageTurn) {
        // A native return of 1 means the page turn was queued. Any other value is reported as
        // failure.
        return ((nativeTurnPage(pageTurn.toInt())==1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED);
    }
    
    /**
     * Go to a specific page of the file viewer document.
     * @param pageNumber - the page number
     * @return The result of the execution of this command. 
     */
    public TGVCommandResult gotoPage(int pageNumber) {
        // The page number goes to native code unchanged. No range check happens on the Java side.
        return ((nativeGotoPage(pageNumber)==1) ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED);
    }

    
    //***********************************************************************
    // Private Interface
    //***********************************************************************
    //Only one per application
    private static TGVFileviewer instance = null;
    //Private methods
    private TGVFileviewer() {}
    //Native methods   
    protected final native int nativeTurnPage(int pageTurnInt);
    protected final native int nativeGotoPage(int pageNumber);
}
