// Stand-in: part of the PlayPhone SDK stand-in (see PSGN); not the real SDK.
package com.playphone.psgn;

import java.util.HashMap;

/** Told how the SDK's initialisation ended. */
public abstract class PSGNHandler {
	public abstract void onComplete(HashMap<String, Object> p_values);

	public abstract void onFail(HashMap<String, Object> p_values);
}
