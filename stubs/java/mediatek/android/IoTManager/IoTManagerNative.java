// Stand-in for MediaTek's smart-link sender mediatek.android.IoTManager.IoTManagerNative (a native library on a phone): keeps what it is asked to send.
package mediatek.android.IoTManager;

public class IoTManagerNative {

	/** The instance made last, for a test to read what is being sent. */
	public static IoTManagerNative last;

	public String ssid;
	public String password;
	public String bssid;
	public byte authMode;
	public boolean sending;

	public IoTManagerNative() {
		last = this;
	}

	public void InitSmartConnection() {
	}

	public void StartSmartConnection(String ssid, String password, String bssid, byte authMode) {
		this.ssid = ssid;
		this.password = password;
		this.bssid = bssid;
		this.authMode = authMode;
		sending = true;
	}

	public void StopSmartConnection() {
		sending = false;
	}
}
