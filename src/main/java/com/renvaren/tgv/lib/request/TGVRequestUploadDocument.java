package com.renvaren.tgv.lib.request;

import android.webkit.MimeTypeMap;

/**
 * Asks the application to upload (save elsewhere) the document.
 * <p>
 * The library saves the document to an internal temporary file and names the document by its
 * original file name, given as the title.
 * </p>
 */
public class TGVRequestUploadDocument extends TGVRequestEvent
{
  private static final long serialVersionUID = 1L;

  private final String internalDoc;
  private final String title;
  private final TGVRequestUploadDocumentType type;
  private String fileNameNew;

  public TGVRequestUploadDocument(Object source, TGVUserRequest userRequest, String internalDoc,
      String title, String message, TGVRequestUploadDocumentType type)
  {
    super(source, userRequest);
    this.internalDoc = internalDoc;
    this.title = title;
    this.type = type;
  }

  /**
   * @return the original file name of the document.
   */
  public String getFileNameOriginal()
  {
    return title;
  }

  /**
   * @return the path of the temporary file holding the document to upload.
   */
  public String getFileNameTemp()
  {
    return internalDoc;
  }

  /**
   * @return the MIME type for the extension of the original file name, or null if unknown.
   */
  public String getMime()
  {
    String name = (title != null) ? title : internalDoc;
    if (name == null || name.lastIndexOf('.') < 0)
    {
      return null;
    }
    String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
  }

  public TGVRequestUploadDocumentType getType()
  {
    return type;
  }

  /**
   * @return the new file name for a SAVE_AS upload, or null to keep the original name.
   */
  public String getFileNameNew()
  {
    return fileNameNew;
  }

  public void setFileNameNew(String fileNameNew)
  {
    this.fileNameNew = fileNameNew;
  }
}
