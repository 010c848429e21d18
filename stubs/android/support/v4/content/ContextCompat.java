// Stand-in for the support library's ContextCompat, which no registry here serves: only the member
// that the app calls.
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class ContextCompat
{
	private ContextCompat()
	{
	}

	/**
	 * Unlike the library, this never falls back to startService below API 26.
	 */
	public static ComponentName startForegroundService(Context context, Intent intent)
	{
		return context.startForegroundService(intent);
	}
}
