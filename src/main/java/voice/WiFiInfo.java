/*
 * Plain holder with two public fields and no logic; callers read them directly.
 */
package voice;

/**
 * Filled by DataDecoder.decodeWiFi: mac holds the raw bytes of the first segment.
 */
public class WiFiInfo
{
  public byte[] mac;
  public String pwd;
}
