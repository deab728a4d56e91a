/*
 * Reads the received and transmitted byte counters that the Linux kernel exposes per network
 * interface under /sys/class/net, and can also read any one-number file. The first line of the
 * file is parsed as a long, and 0 is returned when the file is missing or cannot be opened.
 */
package dk.melvania.dme.android.data;

import dk.melvania.dme.util.FileUtil;
import dk.melvania.dme.util.StringUtil;

import java.io.File;
import java.io.RandomAccessFile;

public final class SysClassNetAndroid {
  private static final String SYS_CLASS_NET = "/sys/class/net/";
  private static final String RX_BYTES = "/statistics/rx_bytes";
  private static final String TX_BYTES = "/statistics/tx_bytes";

  public static long getRxBytes(String ifaceName) {
    return readLong(ifaceName, RX_BYTES);
  }

  public static long getTxBytes(String ifaceName) {
    return readLong(ifaceName, TX_BYTES);
  }

  public static long readLong(String fileName) {
    File f = new File(fileName);
    return readLong(f);

  }
  /**
   * A missing file gives 0, and so does any exception while opening or reading. The finally block
   * closes the file on every path.
   */
  public static long readLong(File f) {
    if (!f.exists())
      return 0;
    RandomAccessFile raf = null;
    try {
      try {
        raf = new RandomAccessFile(f, "r");
      }
      catch (Exception e) {
        e.printStackTrace();
        return 0;
      }
      String s = raf.readLine();
      long value = StringUtil.getLong(s);
      return value;
    }
    catch (Exception e) {
      e.printStackTrace();
    } finally {
      FileUtil.closeStream(raf);
    }
    return 0;
  }

  /**
   * Joins the parts directly: "wlan0" with RX_BYTES gives
   * /sys/class/net/wlan0/statistics/rx_bytes.
   */
  private static long readLong(String ifaceName, String statistics) {
    return readLong(new File(SYS_CLASS_NET + ifaceName + statistics));
  }

  public static File getFile_RX_Bytes(String ifaceName) {
    return new File(SYS_CLASS_NET + ifaceName + RX_BYTES);
  }

  public static File getFile_TX_Bytes(String ifaceName) {
    return new File(SYS_CLASS_NET + ifaceName + TX_BYTES);
  }
}
