/*
 * Plain holder with two public string fields and no logic.
 */
package voice;

/**
 * Filled by DataDecoder.decodePhone.
 */
public class PhoneInfo
{
  public String imei;
  public String phoneName;
}
