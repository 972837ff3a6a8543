/*
 * Shows an on-screen keyboard dialog with digit, letter and symbol pages, appending the text of
 * each tapped character key to the dialog's own EditText. onCreate inflates the main layout and
 * the three keypad layouts, registers this class as click and touch listener on the keys, and
 * shows the digit page first; the caller's listener is attached to the OK keys, and the caller
 * reads the result with getInputText. Tab clicks swap which keypad view is visible, while shift
 * and more/back flip shared flags and rebuild the letter or symbol keys from them. Pressing a
 * character key shows an enlarged popup above it until the finger lifts. setInputType and
 * setMaxLength use widgets found in onCreate, so they need the dialog to have been created first.
 */
package com.misarel.safekeyboard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KeyboardDialog extends Dialog implements View.OnClickListener,
		View.OnTouchListener {

	enum Type {
		ENone, ENumber, ELetter, ESign
	}

	/**
	 * Created on the first press of a character key and reset to null on release, so each press
	 * builds a new popup whose background and size match the tab active at that moment.
	 */
	private PopupWindow mPopupWindow = null;
	private View mPopupContentView = null;
	private LinearLayout mLayout = null;
	/**
	 * mActiveTabButton holds the tab button whose keypad is currently visible; the other three are
	 * the inflated keypad views, all kept in mLayout and switched with GONE/VISIBLE.
	 */
	private View mKeyboardLetter, mKeyboardNum, mKeyboardSign, mActiveTabButton;
	private EditText mInputText;
	private Button mButtonLetter, mButtonNum, mButtonSign;
	/**
	 * Digits 0 to 9 in shuffled order; element i becomes the label of digit button i, so the id of
	 * a digit key says nothing about the digit it types.
	 */
	private List<Integer> mNumArray;
	/**
	 * Each character labels one symbol key, in key order; it is reassigned by initSignArray from
	 * mIsFirstSignPage.
	 */
	private String mSignArray;
	/**
	 * Selects which of the two symbol sets initSignArray loads and whether the more or the back
	 * key is shown; flipped by either of those keys.
	 */
	private boolean mIsFirstSignPage = true;
	/**
	 * Flipped by the shift key; initKeypadLetter reads it to choose lower or upper case labels.
	 */
	private boolean mIsUpperCase = false;
	Context mContext;
	/**
	 * Multiplier applied to the digit keys' existing pixel text size.
	 */
	private float mNumTextSizeFactor = 0;
	/**
	 * Set only on the three OK keys, replacing this class as their click listener, so the caller
	 * decides what confirming does.
	 */
	View.OnClickListener mClickListener;

	/**
	 * The theme and every resource below are looked up by name in Constants.MOTHER_PKGNAME, so
	 * they must exist there. A numTextSizeFactor of 0 keeps the digit key text size from the
	 * layout.
	 */
	public KeyboardDialog(Context context, View.OnClickListener listener,
			float numTextSizeFactor) {
		super(context, context.getResources().getIdentifier(
				"bangclepay_keyboard_dialog", "style",
				Constants.MOTHER_PKGNAME));
		mContext = context;
		mClickListener = listener;
		mNumTextSizeFactor = numTextSizeFactor;
	}

	/**
	 * Dialog's default version can cancel the dialog when a touch outside its window arrives
	 * unconsumed; returning false without calling it keeps such touches from closing the keyboard.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	/**
	 * A null, empty or unmatched value leaves the buttons as they are. A match leaves only the
	 * matching tab button clickable; only the first case also swaps the letter and sign tab
	 * backgrounds to their gray drawables. It does not change which keypad is visible.
	 */
	public void setInputType(final String inputType) {
		LogS.d("MyTag", "setInputType type = " + inputType);
		if (null != inputType && !"".equals(inputType)) {
			if (inputType.equals("\u6570\u5b57")) {
				mButtonNum.setClickable(true);
				mButtonLetter.setClickable(false);
				mButtonSign.setClickable(false);
				int id_letter = mContext.getResources().getIdentifier(
						"bangclepay_keyboard_letter_gray", "drawable",
						Constants.MOTHER_PKGNAME);
				mButtonLetter.setBackgroundResource(id_letter);
				int id_sign = mContext
						.getResources()
						.getIdentifier("bangclepay_keyboard_sign_gray",
								"drawable", Constants.MOTHER_PKGNAME);
				mButtonSign.setBackgroundResource(id_sign);
			} else if (inputType.equals("\u5b57\u6bcd")) {
				mButtonNum.setClickable(false);
				mButtonLetter.setClickable(true);
				mButtonSign.setClickable(false);
			} else if (inputType.equals("\u7b26\u53f7")) {
				mButtonNum.setClickable(false);
				mButtonLetter.setClickable(false);
				mButtonSign.setClickable(true);
			}
		}
	}

	/**
	 * Replaces any filters already on the field with a single length filter, so typing or
	 * appending stops at maxLen characters; with maxLen 6, a seventh key press adds nothing. Zero
	 * or a negative value leaves the current filters in place.
	 */
	public void setMaxLength(int maxLen) {
		LogS.d("MyTag", "setMaxLength, length = " + maxLen);
		if (maxLen > 0)
			mInputText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
	}

	public String getInputText() {
		return mInputText.getText().toString();
	}

	/**
	 * initWidgets has to follow setContentView, because every findViewById it makes searches the
	 * layout set here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mContext.getResources().getIdentifier(
				"bangclepay_keyboard", "layout", Constants.MOTHER_PKGNAME));

		initWidgets();
	}

	private void initWidgets() {
		// get views
		mLayout = findViewById(mContext
				.getResources()
				.getIdentifier("bangclepay_keyboard_main_layout", "id",
						Constants.MOTHER_PKGNAME));
		mKeyboardLetter = getLayoutInflater()
				.inflate(
						mContext.getResources().getIdentifier(
								"bangclepay_keyboard_letter", "layout",
								Constants.MOTHER_PKGNAME), null);
		mKeyboardNum = getLayoutInflater().inflate(
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_num", "layout",
						Constants.MOTHER_PKGNAME), null);
		mKeyboardSign = getLayoutInflater().inflate(
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_sign", "layout",
						Constants.MOTHER_PKGNAME), null);

		// get widgets
		mInputText = findViewById(mContext
				.getResources()
				.getIdentifier("bangclepay_keyboard_edittext", "id",
						Constants.MOTHER_PKGNAME));
		mButtonLetter = findViewById(mContext
				.getResources()
				.getIdentifier("bangclepay_keyboard_button_letter", "id",
						Constants.MOTHER_PKGNAME));
		mButtonNum = findViewById(mContext
				.getResources()
				.getIdentifier("bangclepay_keyboard_button_num", "id",
						Constants.MOTHER_PKGNAME));
		mButtonSign = findViewById(mContext
				.getResources()
				.getIdentifier("bangclepay_keyboard_button_sign", "id",
						Constants.MOTHER_PKGNAME));

		// Runs before this class is registered as the tab listener, so onClick is not called here;
		// the starting page and mActiveTabButton are set explicitly further down.
		mButtonNum.performClick();

		mButtonLetter.setOnClickListener(this);
		mButtonLetter.setOnTouchListener(this);
		mButtonNum.setOnClickListener(this);
		mButtonNum.setOnTouchListener(this);
		mButtonSign.setOnClickListener(this);
		mButtonSign.setOnTouchListener(this);

		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// All three keypads share one parent and the same full-width params; only their visibility
		// changes when tabs are switched.
		mLayout.addView(mKeyboardLetter, layoutParam);
		mLayout.addView(mKeyboardNum, layoutParam);
		mLayout.addView(mKeyboardSign, layoutParam);

		// The keypad initialisers run only after the keypads are added, since the dialog's
		// findViewById searches the content view and would not see keys in a detached inflated
		// layout.
		initKeypadNum();
		initKeypadLetter();
		initKeypadSign();

		mKeyboardLetter.setVisibility(View.GONE);
		mKeyboardNum.setVisibility(View.VISIBLE);
		mKeyboardSign.setVisibility(View.GONE);
		// onClick compares the clicked tab against it, and showPopupWindow picks the popup
		// background from its id.
		mActiveTabButton = mButtonNum;

		// Docks the dialog window at the bottom of the screen at full width, sized to fit the
		// keyboard's height.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.gravity = Gravity.BOTTOM;
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		this.getWindow().setAttributes(layoutParams);
	}

	/**
	 * Also called on every shift press to relabel the keys; setOnClickListener and
	 * setOnTouchListener replace the previous listener rather than adding one, so repeated calls
	 * do not stack handlers.
	 */
	private void initKeypadLetter() {
		int[] id_letter_btn = new int[] {
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_a", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_b", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_c", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_d", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_e", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_f", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_g", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_h", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_i", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_j", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_k", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_l", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_m", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_n", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_o", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_p", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_q", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_r", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_s", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_t", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_u", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_v", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_w", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_x", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_y", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_z", "id",
						Constants.MOTHER_PKGNAME) };

		// 97 is the code of 'a' and 65 of 'A'; key i gets index + i, so with upper case the third
		// key (i = 2) reads 67, 'C'. This relies on the id array listing the 26 keys in
		// alphabetical order.
		int index = 97;
		if (mIsUpperCase)
			index = 65;

		for (int i = 0; i < id_letter_btn.length; i++) {
			Button letterBtn = findViewById(id_letter_btn[i]);
			letterBtn.setOnClickListener(this);
			letterBtn.setOnTouchListener(this);
			letterBtn.setText(String.valueOf((char) (index + i)));
		}

		CheckBox shiftBtn = findViewById(mContext
				.getResources()
				.getIdentifier("bangclepay_keyboard_button_shift", "id",
						Constants.MOTHER_PKGNAME));
		shiftBtn.setOnClickListener(this);
		shiftBtn.setOnTouchListener(this);
		// Keeps the shift key's checked look in step with mIsUpperCase after each rebuild.
		shiftBtn.setChecked(mIsUpperCase);

		Button delBtn = findViewById(mContext.getResources()
				.getIdentifier("bangclepay_keyboard_letter_button_delete", "id",
						Constants.MOTHER_PKGNAME));
		delBtn.setOnClickListener(this);
		delBtn.setOnTouchListener(this);

		Button okBtn = findViewById(mContext.getResources()
				.getIdentifier("bangclepay_keyboard_letter_button_ok", "id",
						Constants.MOTHER_PKGNAME));
		// The OK key keeps this class as touch listener, but its clicks go only to the caller's
		// listener.
		okBtn.setOnClickListener(mClickListener);
		okBtn.setOnTouchListener(this);
	}

	private void initKeypadNum() {
		// Reshuffles the digit order each time the digit keypad is built; initKeypadNum is called
		// only from initWidgets, so the order is fixed for the life of the dialog.
		initNumArray();
		int[] id_num_btn = new int[] {
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button0", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button1", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button2", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button3", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button4", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button5", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button6", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button7", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button8", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button9", "id",
						Constants.MOTHER_PKGNAME), };

		LogS.d("MyTag", "initKeypadNum(), mNumTextSizeFactor = " + mNumTextSizeFactor);

		for (int i = 0; i < id_num_btn.length; i++) {
			Button btn_num = findViewById(id_num_btn[i]);
			btn_num.setOnClickListener(this);
			btn_num.setOnTouchListener(this);
			btn_num.setText(mNumArray.get(i).toString());

			// Scales the size the key already has, in pixels; a 40 px label with factor 1.5
			// becomes 60 px. Because initKeypadNum runs once, the scaling is applied once.
			if (mNumTextSizeFactor != 0) {
				float oldSize = btn_num.getTextSize();
				LogS.d("MyTag", "Number oldSize = " + oldSize);
				btn_num.setTextSize(TypedValue.COMPLEX_UNIT_PX, oldSize * mNumTextSizeFactor);
			}
		}

		Button delBtn = findViewById(mContext.getResources()
				.getIdentifier("bangclepay_keyboard_num_button_delete", "id",
						Constants.MOTHER_PKGNAME));
		delBtn.setOnClickListener(this);
		delBtn.setOnTouchListener(this);

		Button okBtn = findViewById(mContext.getResources()
				.getIdentifier("bangclepay_keyboard_num_button_ok", "id",
						Constants.MOTHER_PKGNAME));
		okBtn.setOnClickListener(mClickListener);
		okBtn.setOnTouchListener(this);
	}

	/**
	 * Called at creation and again on each more/back press to relabel the 18 symbol keys for the
	 * current page.
	 */
	private void initKeypadSign() {
		initSignArray();
		int[] id_sign_btn = new int[] {
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign1", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign2", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign3", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign4", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign5", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign6", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign7", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign8", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign9", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign10", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign11", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign12", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign13", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign14", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign15", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign16", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign17", "id",
						Constants.MOTHER_PKGNAME),
				mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign18", "id",
						Constants.MOTHER_PKGNAME), };

		// The first set has 18 characters and fills every key; the second has 14, so keys 15 to 18
		// are made INVISIBLE, which hides them while keeping their space in the layout.
		int arrayLength = mSignArray.length();
		for (int i = 0; i < id_sign_btn.length; i++) {
			Button btn_sign = findViewById(id_sign_btn[i]);
			if (i < arrayLength) {
				btn_sign.setOnClickListener(this);
				btn_sign.setOnTouchListener(this);
				// One character per key; escaped characters in the set strings, such as \" or \\,
				// are a single character here.
				btn_sign.setText(mSignArray.substring(i, i + 1));
				btn_sign.setVisibility(View.VISIBLE);
			} else
				btn_sign.setVisibility(View.INVISIBLE);
		}

		Button delBtn = findViewById(mContext.getResources()
				.getIdentifier("bangclepay_keyboard_sign_button_delete", "id",
						Constants.MOTHER_PKGNAME));
		delBtn.setOnClickListener(this);
		delBtn.setOnTouchListener(this);

		Button okBtn = findViewById(mContext.getResources()
				.getIdentifier("bangclepay_keyboard_sign_button_ok", "id",
						Constants.MOTHER_PKGNAME));
		okBtn.setOnClickListener(mClickListener);
		okBtn.setOnTouchListener(this);

		Button moreBtn = findViewById(mContext
				.getResources()
				.getIdentifier("bangclepay_keyboard_sign_button_more", "id",
						Constants.MOTHER_PKGNAME));
		Button backBtn = findViewById(mContext
				.getResources()
				.getIdentifier("bangclepay_keyboard_sign_button_back", "id",
						Constants.MOTHER_PKGNAME));
		// More and back get no touch listener, so pressing them never shows a popup.
		moreBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);

		// Exactly one of more and back is visible: more on the first page, back on the second.
		if (mIsFirstSignPage) {
			moreBtn.setVisibility(View.VISIBLE);
			backBtn.setVisibility(View.GONE);
		} else {
			moreBtn.setVisibility(View.GONE);
			backBtn.setVisibility(View.VISIBLE);
		}
	}

	private void initNumArray() {
		mNumArray = new ArrayList<Integer>();
		for (int i = 0; i <= 9; i++) {
			mNumArray.add(i);
		}
		Collections.shuffle(mNumArray);
	}

	/**
	 * The choice between the two sets follows mIsFirstSignPage, which initKeypadSign's caller
	 * flips before calling.
	 */
	private void initSignArray() {
		if (mIsFirstSignPage)
			mSignArray = "~!@#$%^&*()_+{}|:\"";
		else
			mSignArray = "<>?`-=[]\\;',./";
	}

	/**
	 * Appends the key's label, so the typed text comes from the shuffled or case-dependent label
	 * rather than from the key's id. Any view reaching this must be a Button.
	 */
	private void handleInput(View v) {
		mInputText.append(((Button) v).getText().toString());
	}

	/**
	 * Always removes the last character, whatever the cursor position, and moves the cursor to the
	 * new end: "abc" becomes "ab" with the cursor at 2. An empty field is left unchanged.
	 */
	private void handleDeleteButton() {
		String text = mInputText.getText().toString();
		if (text.length() > 0) {
			mInputText.setText(text.substring(0, text.length() - 1));
			mInputText.setSelection(text.length() - 1);
		}
	}

	// touch
	private boolean isPopupKey(View v) {
		int viewId = v.getId();
		if (viewId == mContext.getResources().getIdentifier(
				"bangclepay_keyboard_button_letter", "id",
				Constants.MOTHER_PKGNAME)
				|| viewId == mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_num", "id",
						Constants.MOTHER_PKGNAME)
				|| viewId == mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_sign", "id",
						Constants.MOTHER_PKGNAME)
				|| viewId == mContext.getResources().getIdentifier(
						"bangclepay_keyboard_num_button_ok", "id",
						Constants.MOTHER_PKGNAME)
				|| viewId == mContext.getResources().getIdentifier(
						"bangclepay_keyboard_letter_button_ok", "id",
						Constants.MOTHER_PKGNAME)
				|| viewId == mContext.getResources().getIdentifier(
						"bangclepay_keyboard_sign_button_ok", "id",
						Constants.MOTHER_PKGNAME)
				|| viewId == mContext.getResources().getIdentifier(
						"bangclepay_keyboard_button_shift", "id",
						Constants.MOTHER_PKGNAME)
				|| viewId == mContext.getResources().getIdentifier(
						"bangclepay_keyboard_letter_button_delete", "id",
						Constants.MOTHER_PKGNAME)
				|| viewId == mContext.getResources().getIdentifier(
						"bangclepay_keyboard_num_button_delete", "id",
						Constants.MOTHER_PKGNAME)
				|| viewId == mContext.getResources().getIdentifier(
						"bangclepay_keyboard_sign_button_delete", "id",
						Constants.MOTHER_PKGNAME)
				|| viewId == mContext.getResources().getIdentifier(
						"bangclepay_keyboard_sign_button_more", "id",
						Constants.MOTHER_PKGNAME)
				|| viewId == mContext.getResources().getIdentifier(
						"bangclepay_keyboard_sign_button_back", "id",
						Constants.MOTHER_PKGNAME))
			return false;
		else
			return true;
	}

	/**
	 * The first call after a release inflates the popup layout and chooses its background drawable
	 * and fixed size from the active tab; later calls before release reuse that window and only
	 * update its text and position.
	 */
	private void showPopupWindow(View v) {
		Button btn = (Button) v;
		int width = 0, height = 0;

		if (null == mPopupWindow) {
			int id_popup = mContext.getResources().getIdentifier(
					"bangclepay_keyboard_popup", "layout",
					Constants.MOTHER_PKGNAME);
			mPopupContentView = getLayoutInflater().inflate(id_popup, null);
			width = mPopupContentView.getWidth();
			height = mPopupContentView.getHeight();

			int id_act = mActiveTabButton.getId();
			if (id_act == mContext.getResources().getIdentifier(
					"bangclepay_keyboard_button_num", "id",
					Constants.MOTHER_PKGNAME)) {
				int id_num = mContext.getResources().getIdentifier(
						"bangclepay_keyboard_num_popup", "drawable",
						Constants.MOTHER_PKGNAME);
				mPopupContentView.setBackgroundResource(id_num);
				width = 105;
				height = 109;
			} else if (id_act == mContext
					.getResources()
					.getIdentifier("bangclepay_keyboard_button_letter", "id",
							Constants.MOTHER_PKGNAME)) {
				int id_letter = mContext.getResources().getIdentifier(
						"bangclepay_keyboard_letter_popup", "drawable",
						Constants.MOTHER_PKGNAME);
				mPopupContentView.setBackgroundResource(id_letter);
				width = 74;
				height = 109;
			} else if (id_act == mContext
					.getResources()
					.getIdentifier("bangclepay_keyboard_button_sign", "id",
							Constants.MOTHER_PKGNAME)) {
				int id_sign = mContext.getResources().getIdentifier(
						"bangclepay_keyboard_sign_popup", "drawable",
						Constants.MOTHER_PKGNAME);
				mPopupContentView.setBackgroundResource(id_sign);
				width = 85;
				height = 110;
			}
			mPopupWindow = new PopupWindow(mPopupContentView, width, height);
		}

		// showAtLocation does nothing while the popup is already showing, so it is dismissed first
		// so that it can be shown again at the new key.
		if (mPopupWindow.isShowing())
			mPopupWindow.dismiss();

		int id_text = mContext.getResources().getIdentifier("popup_text", "id",
				Constants.MOTHER_PKGNAME);
		TextView popupText = mPopupContentView.findViewById(id_text);
		popupText.setText(btn.getText().toString());

		int[] location = new int[2];
		v.getLocationInWindow(location);
		// Centres the popup horizontally over the key: a 145-pixel-wide digit key with a 105-pixel
		// popup gives offset 20. The y value places it a key height plus 50 pixels above the key's
		// top; mButtonLetter only supplies the window token.
		int offset = (v.getWidth() - width) / 2;
		mPopupWindow.showAtLocation(mButtonLetter, Gravity.NO_GRAVITY,
				location[0] + offset, location[1] - v.getHeight() - 50);

		mPopupWindow.setFocusable(false);
	}

	// OnClickListener

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == mContext.getResources().getIdentifier(
				"bangclepay_keyboard_button_letter", "id",
				Constants.MOTHER_PKGNAME)) {
			if (v != mActiveTabButton) {
				mKeyboardLetter.setVisibility(View.VISIBLE);
				mKeyboardNum.setVisibility(View.GONE);
				mKeyboardSign.setVisibility(View.GONE);
				mActiveTabButton = v;
			}
		} else if (id == mContext.getResources().getIdentifier(
				"bangclepay_keyboard_button_num", "id",
				Constants.MOTHER_PKGNAME)) {
			if (v != mActiveTabButton) {
				mKeyboardLetter.setVisibility(View.GONE);
				mKeyboardNum.setVisibility(View.VISIBLE);
				mKeyboardSign.setVisibility(View.GONE);
				mActiveTabButton = v;
			}
		} else if (id == mContext.getResources().getIdentifier(
				"bangclepay_keyboard_button_sign", "id",
				Constants.MOTHER_PKGNAME)) {
			if (v != mActiveTabButton) {
				mKeyboardLetter.setVisibility(View.GONE);
				mKeyboardNum.setVisibility(View.GONE);
				mKeyboardSign.setVisibility(View.VISIBLE);
				mActiveTabButton = v;
			}
		} else if (id == mContext.getResources().getIdentifier(
				"bangclepay_keyboard_num_button_ok", "id",
				Constants.MOTHER_PKGNAME)
				|| id == mContext.getResources().getIdentifier(
						"bangclepay_keyboard_letter_button_ok", "id",
						Constants.MOTHER_PKGNAME)
				|| id == mContext.getResources().getIdentifier(
						"bangclepay_keyboard_sign_button_ok", "id",
						Constants.MOTHER_PKGNAME)) {
			// OK keys are handled by mClickListener
		} else if (id == mContext.getResources().getIdentifier(
				"bangclepay_keyboard_button_shift", "id",
				Constants.MOTHER_PKGNAME)) {
			// The flag is flipped before rebuilding, so initKeypadLetter relabels all 26 keys in
			// the new case.
			mIsUpperCase = !mIsUpperCase;
			initKeypadLetter();
		} else if (id == mContext.getResources().getIdentifier(
				"bangclepay_keyboard_letter_button_delete", "id",
				Constants.MOTHER_PKGNAME)
				|| id == mContext.getResources().getIdentifier(
						"bangclepay_keyboard_num_button_delete", "id",
						Constants.MOTHER_PKGNAME)
				|| id == mContext.getResources().getIdentifier(
						"bangclepay_keyboard_sign_button_delete", "id",
						Constants.MOTHER_PKGNAME)) {
			handleDeleteButton();
		} else if (id == mContext.getResources().getIdentifier(
				"bangclepay_keyboard_sign_button_more", "id",
				Constants.MOTHER_PKGNAME)
				|| id == mContext.getResources().getIdentifier(
						"bangclepay_keyboard_sign_button_back", "id",
						Constants.MOTHER_PKGNAME)) {
			// Flipping the page before initKeypadSign makes initSignArray load the other set and
			// swaps the more/back keys.
			mIsFirstSignPage = !mIsFirstSignPage;
			initKeypadSign();
		} else {
			handleInput(v);
		}
	}

	// OnTouchListener

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isPopupKey(v)) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (null != mPopupWindow) {
					mPopupWindow.dismiss();
					// Dropping the window forces the next press to rebuild it, so its background
					// and size follow any tab change made in between.
					mPopupWindow = null;
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				showPopupWindow(v);
			}
		}
		return false;
	}
}
