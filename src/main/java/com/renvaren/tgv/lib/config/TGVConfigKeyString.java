package com.renvaren.tgv.lib.config;

/**
 * Names of the configuration options of the native library.
 */
public final class TGVConfigKeyString {

    /** Size in bytes of the page buffer. */
    public static final TGVConfigString DispmanPageBufferSize = new TGVConfigString("DispmanPageBufferSize");

    /** Width in pixels of the high quality render cache. */
    public static final TGVConfigString Renvaren_HQCacheWidth = new TGVConfigString("Renvaren_HQCacheWidth");

    /** Height in pixels of the high quality render cache. */
    public static final TGVConfigString Renvaren_HQCacheHeight = new TGVConfigString("Renvaren_HQCacheHeight");

    /** Distance in pixels a pointer may move and still count as a tap. */
    public static final TGVConfigString RenvarenInt_wanderThreshold = new TGVConfigString("RenvarenInt_wanderThreshold");

    /** Location of the library resources. */
    public static final TGVConfigString Renvaren_resourcePath = new TGVConfigString("Renvaren_resourcePath");

    /** Directory for settings and temporary files. */
    public static final TGVConfigString Renvaren_settingsPath = new TGVConfigString("Renvaren_settingsPath");

    /** Directory for the user's documents. */
    public static final TGVConfigString Renvaren_userDocumentsFolder = new TGVConfigString("Renvaren_userDocumentsFolder");

    /** 1 to enter text inline, through the soft keyboard. */
    public static final TGVConfigString Renvaren_inlineTextEntry = new TGVConfigString("Renvaren_inlineTextEntry");

    /** 1 if documents can be sent by e-mail. */
    public static final TGVConfigString RenvarenConfig_emailSupported = new TGVConfigString("RenvarenConfig_emailSupported");

    /** 1 if documents can be printed. */
    public static final TGVConfigString RenvarenConfig_printingSupported = new TGVConfigString("RenvarenConfig_printingSupported");

    /** 1 if documents can be edited. */
    public static final TGVConfigString RenvarenConfig_docEditable = new TGVConfigString("RenvarenConfig_docEditable");

    /** 1 to enable the premium features. */
    public static final TGVConfigString RenvarenConfig_premiumFeatures = new TGVConfigString("RenvarenConfig_premiumFeatures");

    /** 1 if spreadsheet columns can be resized. */
    public static final TGVConfigString RenvarenConfig_columnResizable = new TGVConfigString("RenvarenConfig_columnResizable");

    /** 1 if documents can be saved under a new name. */
    public static final TGVConfigString RenvarenConfig_saveAs = new TGVConfigString("RenvarenConfig_saveAs");

    /** 1 if documents can be saved. */
    public static final TGVConfigString RenvarenConfig_allowSave = new TGVConfigString("RenvarenConfig_allowSave");

    /** 1 if documents can be uploaded. */
    public static final TGVConfigString RenvarenConfig_allowUpload = new TGVConfigString("RenvarenConfig_allowUpload");

    /** 1 if documents can be uploaded under a new name. */
    public static final TGVConfigString RenvarenConfig_allowUploadAs = new TGVConfigString("RenvarenConfig_allowUploadAs");

    /** 1 if documents can be exported as PDF. */
    public static final TGVConfigString RenvarenConfig_allowPdfExport = new TGVConfigString("RenvarenConfig_allowPdfExport");

    /** 1 if the clipboard can be used. */
    public static final TGVConfigString RenvarenConfig_allowClipboard = new TGVConfigString("RenvarenConfig_allowClipboard");

    /** 1 if the device has a menu button. */
    public static final TGVConfigString RenvarenConfig_hasMenuButton = new TGVConfigString("RenvarenConfig_hasMenuButton");

    /** 1 if pictures can be taken with a camera. */
    public static final TGVConfigString RenvarenConfig_cameraSupported = new TGVConfigString("RenvarenConfig_cameraSupported");

    /** 1 if the document is a temporary file. */
    public static final TGVConfigString RenvarenConfig_startedWithTempFile = new TGVConfigString("RenvarenConfig_startedWithTempFile");
}
