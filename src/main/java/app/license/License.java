/*
 * Holds one product license and decides, under the instance lock, whether it is usable now.
 */
package app.license;

import java.util.Calendar;

public class License {
	public static String PRODUCT_ID = "16";
	private String productName;
	private Calendar purchasedOn;
	private int purchasedDays;
	private String status;

	public License(String productName, Calendar purchasedOn,
			int purchasedDays, String status) {
		this.productName = productName;
		this.purchasedOn = purchasedOn;
		this.purchasedDays = purchasedDays;
		this.status = status;
	}

	/**
	 * Status must be "2"; purchasedDays 0 never expires, otherwise the clone leaves purchasedOn
	 * intact, e.g. 30 days bought 10 days ago expires 20 days ahead, giving true.
	 */
	public synchronized boolean isActive() {
		if (!status.equals("2")) {
			return false;
		}
		if (purchasedDays == 0) {
			return true;
		}
		Calendar now = Calendar.getInstance();
		Calendar expires = (Calendar) purchasedOn.clone();
		expires.add(Calendar.DAY_OF_MONTH, purchasedDays);
		return expires.after(now);
	}

	public synchronized void setStatus(String status) {
		this.status = status;
	}
}
