/*
 * Runs KeyboardDialog under Robolectric inside ExampleActivity, whose onCreate builds and shows
 * the dialog with a listener that copies the typed text into the activity's TextView and dismisses
 * it. Each test finds views by resource name under Constants.MOTHER_PKGNAME. It presses keys with
 * synthetic touch events dispatched to each view's centre, and idles the main looper after every
 * event. It then checks getInputText, key labels, visibilities, window attributes or the latest
 * preview popup.
 */
package com.misarel.safekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives KeyboardDialog as ExampleActivity shows it, pressing keys with real touch events.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardDialogTest {

	/**
	 * Page one fills all 18 sign keys and page two only the first 14, so after turning the page
	 * the tests compare labels 1 to 14 and expect keys 15 to 18 to be INVISIBLE.
	 */
	private static final String SIGNS_PAGE_ONE = "~!@#$%^&*()_+{}|:\"";
	private static final String SIGNS_PAGE_TWO = "<>?`-=[]\\;',./";

	private ExampleActivity mActivity;
	private KeyboardDialog mDialog;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so onCreate has already
		// shown the dialog; the tests reuse that dialog so that OK presses reach mResult.
		mActivity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		mDialog = mActivity.mDialog;
		// Runs whatever showing the dialog posted to the main looper before any test looks at
		// views.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * getIdentifier returns 0 for an unknown name, so a misspelled key name surfaces later as a
	 * null view.
	 */
	private int id(String name, String type) {
		return mActivity.getResources().getIdentifier(name, type, Constants.MOTHER_PKGNAME);
	}

	private View view(String name) {
		// Every dialog view shares the bangclepay_keyboard_ prefix, so view("button0") resolves
		// bangclepay_keyboard_button0.
		return mDialog.findViewById(id("bangclepay_keyboard_" + name, "id"));
	}

	/** The keypad that holds the key: key, row, keypad. */
	private View keypadOf(String key) {
		// Two getParent steps assume each key sits directly in a row that sits directly in its
		// keypad; other nesting would return the wrong view.
		return (View) view(key).getParent().getParent();
	}

	private String label(String key) {
		return ((TextView) view(key)).getText().toString();
	}

	/**
	 * Reads keys prefix+from through prefix+to inclusive, so labels("button", 0, 9) reads button0
	 * to button9 in id order, not screen order.
	 */
	private String labels(String prefix, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i <= to; i++)
			sb.append(label(prefix + i));
		return sb.toString();
	}

	private String letterLabels() {
		StringBuilder sb = new StringBuilder();
		// Reads keys by id from a to z, so comparing the result with the alphabet checks that each
		// key shows its own letter in the current case.
		for (char c = 'a'; c <= 'z'; c++)
			sb.append(label("button_" + c));
		return sb.toString();
	}

	/**
	 * The single-pointer event goes through dispatchTouchEvent, so the key's own touch and click
	 * handling runs as on a device; the event is recycled once dispatched.
	 */
	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(t, t, action, v.getWidth() / 2f,
				v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(event);
		event.recycle();
		// Idling after each event lets click handlers and popup dismissals finish before the next
		// assertion.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * A DOWN and then an UP at the same point count as a click, which is how keys type and tabs
	 * switch.
	 */
	private void press(String key) {
		touch(view(key), MotionEvent.ACTION_DOWN);
		touch(view(key), MotionEvent.ACTION_UP);
	}

	/**
	 * Each keypad is identified by one of its keys; the keypad holding shownKey must be VISIBLE
	 * and the other two GONE, not merely INVISIBLE.
	 */
	private void assertOnlyKeypadShown(String shownKey) {
		for (String key : new String[] { "button0", "button_a", "button_sign1" })
			assertEquals(key, key.equals(shownKey) ? View.VISIBLE : View.GONE,
					keypadOf(key).getVisibility());
	}

	private PopupWindow latestPopup() {
		// Returns null when no popup has been shown during the test, which
		// functionKeysShowNoPreview relies on.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void openShowsShuffledDigitKeypadDockedAtBottom() {
		assertTrue(mDialog.isShowing());
		assertOnlyKeypadShown("button0");
		// Digit labels are shuffled, so the test sorts them and only checks that 0 to 9 each
		// appear once.
		char[] digits = labels("button", 0, 9).toCharArray();
		Arrays.sort(digits);
		assertEquals("0123456789", new String(digits));

		WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
		assertEquals(Gravity.BOTTOM, params.gravity);
		assertEquals(LayoutParams.MATCH_PARENT, params.width);
	}

	@Test
	public void digitKeysAppendTheirLabels() {
		// Expected text is built from the pressed keys' labels, because the shuffle puts different
		// digits on button3 and button7 on each run.
		press("button3");
		press("button7");
		assertEquals(label("button3") + label("button7"), mDialog.getInputText());
	}

	@Test
	public void letterKeysTypeAndShiftTogglesCase() {
		press("button_letter");
		assertOnlyKeypadShown("button_a");
		assertEquals("abcdefghijklmnopqrstuvwxyz", letterLabels());
		press("button_a");
		press("button_z");

		// Shift is a CheckBox whose checked state follows the case; letters keep the case shown
		// when pressed, so a, z and then a shifted q give azQ.
		press("button_shift");
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", letterLabels());
		assertTrue(((CheckBox) view("button_shift")).isChecked());
		press("button_q");

		press("button_shift");
		assertEquals("abcdefghijklmnopqrstuvwxyz", letterLabels());
		assertFalse(((CheckBox) view("button_shift")).isChecked());
		assertEquals("azQ", mDialog.getInputText());
	}

	@Test
	public void signKeysTurnBetweenTwoPages() {
		press("button_sign");
		assertOnlyKeypadShown("button_sign1");
		assertEquals(SIGNS_PAGE_ONE, labels("button_sign", 1, 18));

		press("sign_button_more");
		assertEquals(SIGNS_PAGE_TWO, labels("button_sign", 1, 14));
		for (int i = 15; i <= 18; i++)
			assertEquals(View.INVISIBLE, view("button_sign" + i).getVisibility());
		// On page two the more key is GONE and the back key VISIBLE, and button_sign1 types the
		// page-two label.
		assertEquals(View.GONE, view("sign_button_more").getVisibility());
		assertEquals(View.VISIBLE, view("sign_button_back").getVisibility());
		press("button_sign1");
		assertEquals("<", mDialog.getInputText());

		press("sign_button_back");
		assertEquals(SIGNS_PAGE_ONE, labels("button_sign", 1, 18));
		assertEquals(View.VISIBLE, view("button_sign18").getVisibility());
		assertEquals(View.VISIBLE, view("sign_button_more").getVisibility());
		assertEquals(View.GONE, view("sign_button_back").getVisibility());

		// Pressing the sign tab while its keypad is already showing keeps that keypad.
		press("button_sign");
		assertOnlyKeypadShown("button_sign1");
	}

	@Test
	public void deleteKeysRemoveTheLastCharacter() {
		// The three keypads each have a delete key, and all act on the same text; delete on empty
		// text leaves it empty, and the cursor ends after the last remaining character.
		EditText input = (EditText) view("edittext");
		press("button1");
		press("button2");
		press("num_button_delete");
		assertEquals(label("button1"), mDialog.getInputText());
		assertEquals(1, input.getSelectionEnd());

		press("button_letter");
		press("letter_button_delete");
		assertEquals("", mDialog.getInputText());
		press("letter_button_delete");
		assertEquals("", mDialog.getInputText());

		press("button_sign");
		press("button_sign1");
		press("button_sign2");
		press("sign_button_delete");
		assertEquals("~", mDialog.getInputText());
		assertEquals(1, input.getSelectionEnd());
	}

	@Test
	public void okKeysHandTheTextToTheCaller() {
		// Showing the dialog again keeps earlier text, so typed grows with each keypad and both
		// the TextView and getInputText must match the accumulated string.
		press("button5");
		String typed = label("button5");
		press("num_button_ok");
		assertEquals(typed, mActivity.mResult.getText().toString());
		assertFalse(mDialog.isShowing());

		String[][] keypads = { { "button_letter", "button_b", "letter_button_ok" },
				{ "button_sign", "button_sign3", "sign_button_ok" } };
		for (String[] keypad : keypads) {
			mDialog.show();
			ShadowLooper.idleMainLooper();
			press(keypad[0]);
			press(keypad[1]);
			typed += label(keypad[1]);
			press(keypad[2]);
			assertEquals(typed, mActivity.mResult.getText().toString());
			assertEquals(typed, mDialog.getInputText());
		}
	}

	@Test
	public void characterKeysShowAPreviewWhilePressed() {
		// Each row is the tab, a character key, and the expected popup width and height in pixels
		// under the default configuration.
		String[][] keypads = { { "button_num", "button4", "105", "109" },
				{ "button_letter", "button_k", "74", "109" },
				{ "button_sign", "button_sign5", "85", "110" } };
		for (String[] keypad : keypads) {
			press(keypad[0]);
			touch(view(keypad[1]), MotionEvent.ACTION_DOWN);
			PopupWindow popup = latestPopup();
			assertTrue(popup.isShowing());
			TextView text = popup.getContentView().findViewById(
					id("popup_text", "id"));
			assertEquals(label(keypad[1]), text.getText().toString());
			assertEquals(Integer.parseInt(keypad[2]), popup.getWidth());
			assertEquals(Integer.parseInt(keypad[3]), popup.getHeight());
			touch(view(keypad[1]), MotionEvent.ACTION_UP);
			assertFalse(popup.isShowing());
		}
	}

	@Test
	public void functionKeysShowNoPreview() {
		// Each row's first entry is the tab itself, so tabs are checked too; ACTION_CANCEL
		// releases a key without a click, so nothing is typed and no keypad switches.
		String[][] keypads = { { "button_num", "num_button_delete", "num_button_ok" },
				{ "button_letter", "letter_button_delete", "letter_button_ok",
						"button_shift" },
				{ "button_sign", "sign_button_delete", "sign_button_ok",
						"sign_button_more" } };
		for (String[] keypad : keypads) {
			press(keypad[0]);
			for (String key : keypad) {
				touch(view(key), MotionEvent.ACTION_DOWN);
				assertNull(key, latestPopup());
				touch(view(key), MotionEvent.ACTION_CANCEL);
			}
		}
		// The back key is only visible on sign page two, so it is checked after turning the page.
		press("sign_button_more");
		touch(view("sign_button_back"), MotionEvent.ACTION_DOWN);
		assertNull(latestPopup());
	}

	@Test
	public void setInputTypeLeavesOnlyItsTabClickable() {
		// Each type string pairs with the tab at the same index; the calls run in sequence on one
		// dialog, so each call must also make clickable again a tab that the previous call
		// disabled.
		String[] types = { "\u6570\u5b57", "\u5b57\u6bcd", "\u7b26\u53f7" };
		String[] tabs = { "button_num", "button_letter", "button_sign" };
		for (int t = 0; t < types.length; t++) {
			mDialog.setInputType(types[t]);
			for (int i = 0; i < tabs.length; i++)
				assertEquals(tabs[i], i == t, view(tabs[i]).isClickable());
		}
	}

	@Test
	public void setInputTypeForDigitsGraysTheOtherTabs() {
		mDialog.setInputType("\u6570\u5b57");
		for (String tab : new String[] { "button_letter", "button_sign" }) {
			// The other tabs' backgrounds become bitmaps whose top-left pixel is 0xFF888888, and
			// the letter tab then no longer switches away from the digits.
			BitmapDrawable gray = (BitmapDrawable) view(tab).getBackground();
			assertEquals(0xFF888888, gray.getBitmap().getPixel(0, 0));
		}

		press("button_letter");
		assertOnlyKeypadShown("button0");
	}

	@Test
	public void setInputTypeIgnoresNullEmptyAndUnknownValues() {
		// A null, an empty and an unmatched string all leave every tab clickable and switching
		// working.
		for (String type : new String[] { null, "", "x" }) {
			mDialog.setInputType(type);
			for (String tab : new String[] { "button_num", "button_letter", "button_sign" })
				assertTrue(view(tab).isClickable());
		}
		press("button_letter");
		assertOnlyKeypadShown("button_a");
	}

	@Test
	public void setMaxLengthDropsKeysPastTheLimit() {
		// With a limit of 2 the third key is dropped; after setting 0 and then -1, button4 still
		// adds nothing and the text keeps two characters.
		mDialog.setMaxLength(2);
		press("button1");
		press("button2");
		press("button3");
		String limited = label("button1") + label("button2");
		assertEquals(limited, mDialog.getInputText());

		mDialog.setMaxLength(0);
		mDialog.setMaxLength(-1);
		press("button4");
		assertEquals(limited, mDialog.getInputText());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void textSizeFactorScalesDigitKeysInPixels() {
		float layoutSize = ((Button) view("num_button_delete")).getTextSize();
		assertEquals(layoutSize, ((Button) view("button0")).getTextSize(), 0.01f);

		mDialog.dismiss();
		// This dialog is built with a null listener, and the test never presses OK on it.
		mDialog = new KeyboardDialog(mActivity, null, 1.5f);
		mDialog.show();
		ShadowLooper.idleMainLooper();
		assertEquals(layoutSize * 1.5f, ((Button) view("button0")).getTextSize(), 0.01f);
	}
}
