// Stand-in for the game's native side (SDL and the game's C++ code, not in this project): it
// receives the app's calls into native code, SDLActivity.nativeCall, and prints each one.
package standin;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(SDLActivity.class)
public class NativeSide extends ShadowActivity {
	/** Each call received, as "<id>|<payload>", oldest first. */
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	@Implementation
	protected static void nativeCall(String p_id, String p_payload) {
		calls.add(p_id + "|" + p_payload);
		System.out.println("native: " + p_id + "|" + p_payload);
	}
}
