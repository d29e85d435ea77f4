/*
 * Holds a wireless network's SSID, safety type and encryption type as three strings, with plain
 * getters and setters and no checks on them.
 */
package x.jsw.cam.Bean;

public class WifiInfo {
    private String SSID;
    private String safeType;
    private String encryType;

    public String getEncryType() {
        return encryType;
    }

    public String getSSID() {
        return SSID;
    }

    public String getSafeType() {
        return safeType;
    }

    public void setEncryType(String encryType) {
        this.encryType = encryType;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public void setSafeType(String safeType) {
        this.safeType = safeType;
    }
}
