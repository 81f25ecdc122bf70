// Stand-in for the Cocos2d-x engine's activity: it only records the running game activity.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
	private static Context sContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	/** The game activity once one is created, else null. */
	public static Context getContext() {
		return sContext;
	}
}
