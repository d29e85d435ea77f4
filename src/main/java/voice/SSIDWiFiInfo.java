/*
 * Holds an SSID and its password, as decodeSSIDWiFi fills them.
 */
package voice;

public class SSIDWiFiInfo
{
  public String pwd;
  public String ssid;
}
