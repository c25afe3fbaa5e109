/*
 * Reads and writes the username and password strings in the private "preferences"
 * SharedPreferences file. A missing value comes back as an empty string. Saves use commit, which
 * writes synchronously before returning. getPassword opens the same file directly instead of
 * through getPrefs, with the same result.
 */
package app.resources;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesStore
{
	private static SharedPreferences getPrefs(Context context)
	{
		return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}
	
	public static String getPassword(Context context)
	{
		return context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("password", "");
	}

	public static String getUsername(Context context)
	{
		return PreferencesStore.getPrefs(context).getString("username", "");
	}

	public static void savePassword(Context context, String password)
	{
		SharedPreferences.Editor editor = PreferencesStore.getPrefs(context).edit();
		editor.putString("password", password);
		editor.commit();
	}

	public static void saveUsername(Context context, String username)
	{
		SharedPreferences.Editor editor = PreferencesStore.getPrefs(context).edit();
		editor.putString("username", username);
		editor.commit();
	}
}
