package com.valtavik.eve;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.pelnera.eveX.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.Device;
import standin.NativeSide;

/**
 * Launches the app as Android does, with the stand-ins, and sends requests through a
 * NativeHandler as the native side does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	protected MainActivity activity;
	protected NativeHandler handler;

	@Before
	public void launch() throws Exception {
		NativeSide.calls.clear();
		activity = Device.launch();
		handler = new NativeHandler();
	}

	protected String call(String p_line) {
		return Device.call(handler, p_line);
	}

	protected Device.Request send(String p_line) {
		return Device.send(handler, p_line);
	}

	protected static void await(BooleanSupplier p_condition) {
		assertTrue(Device.until(p_condition, 20000));
	}

	/** Waits for the call into native code. */
	protected static void awaitNative(String p_call) {
		await(() -> NativeSide.calls.contains(p_call));
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected void networkOff() {
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** A new temporary Gaia account for the device, logged in; gives its account id. */
	protected String account(String p_device) {
		String id = call("22|" + p_device);
		call("24|" + p_device);
		return id;
	}
}
