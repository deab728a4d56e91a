package com.renvaren.tgv.lib;

/**
 * The TGVFileSys class implements functions used by the SDK to
 * read files, but they are also useful to the calling application to
 * determine the locations of External storage cards.
 *
 */
public final class TGVFileSys
{
  /**
   * Calling this constructor will instantiate the TGVFileSys class,
   * and can then be used by the calling application.
   */
  public TGVFileSys()
  {
    // Native initialisation runs as soon as the object is created.
    nativeInitFileSys();
  }
  
  /**
   * Get a list of all the external path's available. 
   * @return A one entry string array containing the secure path.
   * The array will be null if there is an error.
   */
  public String[] getExternalDrivePaths()
  {
    TGVFileSecure mSecure;
    
    try
    {
      mSecure = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
    }
    catch (Exception e)
    {
      return null;
    }
    // The array always has exactly one entry, the secure path, whatever cards are mounted.
    String pathArray[] = new String[1];
    pathArray[0] = mSecure.getSecurePath();
    return pathArray;
  }
  
  /**
   * Notify the SDK that a card has been mounted
   */
  public void notifyCardMount()
  {
    // true signals a mount; notifyCardUnmount passes false.
    nativeNotifyCardEvent(true);
  }
  
  /**
   * Notify the SDK that a card has been unmounted
   */
  public void notifyCardUnmount()
  {
    nativeNotifyCardEvent(false);
  }
  
  private native void nativeFreeResources();

  private native void nativeInitFileSys();

  private native void nativeNotifyCardEvent(boolean cardMounted);

  private void closeResources()
  {
    nativeFreeResources();
  }

}
