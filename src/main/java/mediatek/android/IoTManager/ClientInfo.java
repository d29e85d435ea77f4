/*
 * Mutable record of one client: a numeric ID plus IP address, product name, product type and
 * vendor strings, all public, each with a setter that only assigns its argument.
 */
package mediatek.android.IoTManager;

public class ClientInfo {
	public int ClientID;
	public String IPAddress;
	public String ProductName;
	public String ProductType;
	public String VendorName;

	public void SetID(int id) {
		this.ClientID = id;
	}

	public void SetIPAddr(String ipAddress) {
		this.IPAddress = ipAddress;
	}

	public void SetProductName(String productName) {
		this.ProductName = productName;
	}

	public void SetProductType(String productType) {
		this.ProductType = productType;
	}

	public void SetVendorName(String vendorName) {
		this.VendorName = vendorName;
	}
}
