// Stand-in for HockeyApp's native crash upload, which the SDK jar lacks and whose server is gone:
// each Breakpad dump is logged with the app id and deleted, as after an upload.
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

import java.io.File;

public class NativeCrashManager {
	public static void handleDumpFiles(Activity activity, String identifier) {
		File[] dumps = new File(Constants.FILES_PATH).listFiles();
		if (dumps == null) {
			return;
		}
		for (File dump : dumps) {
			if (dump.getName().endsWith(".dmp")) {
				Log.i(Constants.TAG, "native crash " + dump.getName() + " for " + identifier);
				dump.delete();
			}
		}
	}
}
