/*
 * Holds parsed content URIs for the Android SMS and MMS providers: the root of each, plus inbox,
 * sent, draft, undelivered, failed and all. Each Uri is parsed once when the class initialises and
 * is shared as a constant.
 */
package dk.melvania.dme.android.data;

import android.net.Uri;

public final class UriAndroid {
  public static final Uri URI_SMS_ROOT = Uri.parse("content://sms"); // top level sms
  public static final Uri URI_SMS_INBOX = Uri.parse("content://sms/inbox");
  public static final Uri URI_SMS_SENT = Uri.parse("content://sms/sent");
  public static final Uri URI_SMS_DRAFT = Uri.parse("content://sms/draft");
  public static final Uri URI_SMS_UNDELIVERED = Uri.parse("content://sms/undelivered");
  public static final Uri URI_SMS_FAILED = Uri.parse("content://sms/failed");
  public static final Uri URI_SMS_ALL = Uri.parse("content://sms/all");

  /**
   * The MMS root is written with a trailing slash, while the SMS root has none.
   */
  public static final Uri URI_MMS_ROOT = Uri.parse("content://mms/"); // top level mms
  public static final Uri URI_MMS_INBOX = Uri.parse("content://mms/inbox");
  public static final Uri URI_MMS_SENT = Uri.parse("content://mms/sent");
  public static final Uri URI_MMS_DRAFT = Uri.parse("content://mms/draft");
  public static final Uri URI_MMS_UNDELIVERED = Uri.parse("content://mms/undelivered");
  public static final Uri URI_MMS_FAILED = Uri.parse("content://mms/failed");
  public static final Uri URI_MMS_ALL = Uri.parse("content://mms/all");
}
