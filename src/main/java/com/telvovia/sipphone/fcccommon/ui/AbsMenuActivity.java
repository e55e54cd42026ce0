/*
 * Adds a drop-down menu to a VoIP service screen: onPostCreate finds the menu, the menu button and
 * an optional About item, and the button, the hardware menu key, back, outside taps and onPause
 * show or hide the menu by changing its visibility. Showing fades the menu in and calls the
 * refreshMenu hook; hiding just makes it invisible.
 */
package com.telvovia.sipphone.fcccommon.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.telvovia.commonlib.utils.KeyboardUtils;
import com.telvovia.commonlib.utils.MemoryLeaksManager;
import com.telvovia.commonlib.utils.ViewUtils;
import com.telvovia.sipphone.fcccommon.R;

public abstract class AbsMenuActivity extends AbsVoIPServiceActivity {
	private Animation mFadeinAnimation = null;
	private View mMenu = null;
	private View mBtnMenu = null;
	private View mMenuItemAbout = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MemoryLeaksManager.getInstance().monitorObject(this);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		// Views are looked up after onCreate, so they come from the layout set there; menu and
		// btn_menu are used without null checks, while menu_item_about may be absent.
		super.onPostCreate(savedInstanceState);

		mFadeinAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

		mMenu = findViewById(R.id.menu);
		mBtnMenu = findViewById(R.id.btn_menu);
		mMenuItemAbout = findViewById(R.id.menu_item_about);

		mBtnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				KeyboardUtils.hideSoftKeyboard(AbsMenuActivity.this);
				toggleMenu();
			}
		});

		if (mMenuItemAbout != null) {
			mMenuItemAbout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					KeyboardUtils.hideSoftKeyboard(AbsMenuActivity.this);
					hideMenu();
					startActivity(new Intent(AbsMenuActivity.this, AboutActivity.class));
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideMenu();
	}

	protected void showMenu() {
		if (mMenu.getVisibility() != View.VISIBLE) {
			mMenu.startAnimation(mFadeinAnimation);
			mMenu.setVisibility(View.VISIBLE);
			refreshMenu();
		}
	}

	protected void hideMenu() {
		if (mMenu.getVisibility() == View.VISIBLE) {
			// INVISIBLE keeps the menu's layout space, and there is no fade-out.
			mMenu.setVisibility(View.INVISIBLE);
		}
	}

	protected void toggleMenu() {
		if (mMenu.getVisibility() == View.VISIBLE) {
			hideMenu();
		} else {
			showMenu();
		}
	}

	/**
	 * Hook for subclasses, called each time the menu becomes visible; empty by default.
	 */
	protected void refreshMenu() {
	}

	protected boolean isMenuVisible() {
		return mMenu.getVisibility() == View.VISIBLE;
	}

	/**
	 * Disabling also hides the menu, and the menu key then does nothing.
	 */
	protected void setMenuEnabled(final boolean enabled) {
		mBtnMenu.setEnabled(enabled);
		if (!enabled) {
			hideMenu();
		}
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent event) {
		// A touch-down outside both the open menu and its button only closes the menu; the event
		// is consumed and never reaches the views below.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			final Window window = getWindow();
			final ViewGroup rootView = (window != null ? (ViewGroup) window.getDecorView() : null);
			if (mMenu.getVisibility() == View.VISIBLE &&
					!ViewUtils.isViewAtLocation(rootView, mMenu, x, y, false) &&
					!ViewUtils.isViewAtLocation(rootView, mBtnMenu, x, y, false)) {
				hideMenu();
				return true;
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		if (isMenuVisible()) {
			hideMenu();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		boolean result;
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU: {
				// The menu key is always reported as handled, even when the button is disabled and
				// nothing happens.
				if (mBtnMenu.isEnabled()) {
					toggleMenu();
				}
				result = true;
				break;
			}
			default: {
				result = super.onKeyUp(keyCode, event);
				break;
			}
		}
		return result;
	}
}
