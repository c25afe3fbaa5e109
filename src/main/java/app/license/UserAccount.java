/*
 * Holds the signed-in or trial account with its credentials and license info; every accessor is
 * synchronized so that the client and other threads see consistent values.
 */
package app.license;

public class UserAccount {
	private String id;
	private String name;
	private String password;
	private String email;
	private LicenseInfo licenseInfo;

	public UserAccount() {
	}

	public synchronized String getEmail() {
		return email;
	}

	public synchronized String getId() {
		return id;
	}

	public synchronized String getName() {
		return name;
	}

	public synchronized String getPassword() {
		return password;
	}

	public synchronized LicenseInfo getLicenseInfo() {
		return licenseInfo;
	}

	/**
	 * A null id marks the trial account built by startTrialWithDays; login always sets an id, even
	 * an empty one.
	 */
	public synchronized boolean isTrial() {
		return id == null;
	}

	public synchronized void setEmail(String email) {
		this.email = email;
	}

	public synchronized void setId(String id) {
		this.id = id;
	}

	public synchronized void setName(String name) {
		this.name = name;
	}

	public synchronized void setPassword(String password) {
		this.password = password;
	}

	public synchronized void setLicenseInfo(LicenseInfo licenseInfo) {
		this.licenseInfo = licenseInfo;
	}
}
