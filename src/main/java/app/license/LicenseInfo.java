/*
 * Carries what one license lookup returned, namely version thresholds, the device's used days and
 * the product license, all read and written under the instance lock.
 */
package app.license;

import java.util.Calendar;

public class LicenseInfo {
	private int minVersion = 0;
	private int recommendedVersion = 0;
	/**
	 * Default used when the reply names no matching license: status "3" and 0 days, so isActive is
	 * false until its status is set to "2".
	 */
	private License license = new License(License.PRODUCT_ID,
			Calendar.getInstance(), 0, "3");
	private int hardwareDaysUsed = 0;

	public LicenseInfo() {
	}

	public synchronized License getLicense() {
		return license;
	}

	public synchronized int getMinVersion() {
		return minVersion;
	}

	public synchronized int getRecommendedVersion() {
		return recommendedVersion;
	}

	public synchronized void setHardwareDaysUsed(int hardwareDaysUsed) {
		this.hardwareDaysUsed = hardwareDaysUsed;
	}

	public synchronized void setLicense(License license) {
		this.license = license;
	}

	public synchronized void setMinVersion(int minVersion) {
		this.minVersion = minVersion;
	}

	public synchronized void setRecommendedVersion(int recommendedVersion) {
		this.recommendedVersion = recommendedVersion;
	}
}
