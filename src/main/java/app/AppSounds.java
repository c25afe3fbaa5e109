package app;

import app.resources.QuadResIdsJ;

/**
 * Sound resource ids: the bundled notification sound.
 */
public final class AppSounds
{
	public static final int notificationSound = QuadResIdsJ.notification_sound;
}
