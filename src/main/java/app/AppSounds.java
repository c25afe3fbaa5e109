package app;

import app.resources.RawIds;

/**
 * Sound resource ids: the bundled notification sound.
 */
public final class AppSounds
{
	public static final int notificationSound = RawIds.notification_sound;
}
