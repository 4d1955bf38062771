/*
 * Checks the native-call lines that raise prompts. Each line is a code followed by its arguments,
 * separated by '|', and the test compares the string the handler returns. Boxes that wait for a
 * button are driven by answer, while toasts, the keep-screen-on flag and the progress dialog are
 * checked straight after call returns.
 */
package com.valtavik.eve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Device;

public class PromptsTest extends AppCase {
	/**
	 * The line is sent from its own thread. Request.result runs the device until that thread ends,
	 * so the dialog has to be found and pressed before the result is read. The assertion fails if
	 * no open dialog has a button with the given label.
	 */
	private String answer(String p_line, String p_button) {
		Device.Request request = send(p_line);
		await(() -> Device.openDialog() != null);
		assertTrue(Device.press(p_button));
		return request.result();
	}

	@Test
	public void okBoxGivesOneWhenOkIsPressed() {
		assertEquals("1", answer("0|Hi", "OK"));
	}

	@Test
	public void yesNoBoxGivesTheButtonPressedAndBackCountsAsNo() {
		assertEquals("1", answer("1|Quit?", "Yes"));
		assertEquals("0", answer("1|Quit?", "No"));
		// Pressing back goes through the dialog's onBackPressed instead of a button, and it must
		// give the same 0 as No.
		assertEquals("0", answer("1|Quit?", "back"));
	}

	@Test
	public void customButtonBoxShowsTheGivenLabels() {
		assertEquals("1", answer("991|Save?|Keep|Drop", "Keep"));
		assertEquals("0", answer("991|Save?|Keep|Drop", "Drop"));
		// With an empty second label the box still opens, and the first label still answers 1.
		assertEquals("1", answer("991|Save?|Keep|", "Keep"));
	}

	@Test
	public void toastShowsTheText() {
		assertEquals("1", call("990|Hello"));
		assertEquals("Hello", toast());
	}

	@Test
	public void keepScreenOnModeSetsAndClearsTheFlag() {
		assertEquals("1", call("999|1"));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals("1", call("999|0"));
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void progressDialogShowsOnceAndIsDismissed() {
		// Showing the progress dialog twice must not stack a second one, so the latest dialog
		// shown must also be the first dialog shown.
		call("200|");
		call("200|");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertSame(progress, ShadowDialog.getShownDialogs().get(0));
		call("201|");
		assertFalse(progress.isShowing());
	}
}
