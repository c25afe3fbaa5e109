package app.resources;

import com.sytenor.csmobile.base.R;

/**
 * Raw resource ids: the trusted certificates of the desktop server connection and the default notification sound.
 */
public final class RawIds
{
	public static final int caCertificate = R.raw.ca_certificate;
	public static final int ngrokCertificate = R.raw.ngrok_certificate;
	public static final int notification_sound = R.raw.notification_sound;
}
