/*
 * Covers the screen with a system overlay showing a user's icon, asks ActivityManager to switch to
 * that user, and removes the overlay once the switch completes. The constructor builds the window
 * parameters and view and registers as a user switch observer; showTransitionDialog must then be
 * called to add the view. switchToUser runs on whichever comes first, the window-shown callback or
 * a delayed handler message. The switching flag, checked under the object's lock, makes the later
 * trigger a no-op.
 */
package com.lorvadex.android.ssm.service;

import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.IUserSwitchObserver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IRemoteCallback;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Shows a full-screen overlay with the target user's icon and switches once the window is shown or
 * after 3 seconds. The overlay is removed when the switch completes or is refused.
 */
public class TransitionController extends IUserSwitchObserver.Stub implements ViewTreeObserver.OnWindowShownListener {

	private static final String TAG = TransitionController.class.getSimpleName();

	private Context context;
	private boolean switching;
	private int userId;

	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private View dialogView;

	TransitionController(Context context, int userId, Bitmap userIcon) {
		this.context = context;
		switching = false;
		this.userId = userId;

		// Marks the immersive-mode confirmation setting as confirmed for the target user before
		// the immersive flags are applied in showTransitionDialog.
		disableImmersiveConfirmation();
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		// SHOW_FOR_ALL_USERS lets the overlay stay on screen while the foreground user changes.
		layoutParams.privateFlags = WindowManager.LayoutParams.SYSTEM_FLAG_SHOW_FOR_ALL_USERS
				| WindowManager.LayoutParams.PRIVATE_FLAG_SYSTEM_ERROR;
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.alpha = 1.0f;
		layoutParams.windowAnimations = android.R.style.Animation_Dialog;

		dialogView = View.inflate(context, R.layout.transition_dialog, null);
		ImageView imageView = dialogView.findViewById(R.id.imageView);
		imageView.setImageBitmap(userIcon);
		try {
			// Registered at construction and unregistered in onUserSwitchComplete or when the switch
			// is refused.
			ActivityManagerNative.getDefault().registerUserSwitchObserver(this, TAG);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	void showTransitionDialog() {
		dialogView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_LOW_PROFILE);

		windowManager.addView(dialogView, layoutParams);
		if (dialogView != null) {
			dialogView.getViewTreeObserver().addOnWindowShownListener(this);
		}
		// switch anyway if the window is not shown within 3 seconds
		handler.sendMessageDelayed(handler.obtainMessage(1), 3000);
	}

	@Override
	public void onWindowShown() {
		switchToUser();
	}

	private void switchToUser() {
		synchronized (this) {
			if (!switching) {
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				// If switchUser returns false, onUserSwitchComplete is called directly, so the
				// overlay and the observer registration are still cleaned up.
				if (!am.switchUser(userId)) {
					// No switch will complete, so the overlay is taken down here.
					try {
						onUserSwitchComplete(userId);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				// Set even when switchUser failed, so neither the timeout nor a later window-shown
				// event retries.
				switching = true;
				if (dialogView != null) {
					dialogView.getViewTreeObserver().removeOnWindowShownListener(this);
				}
				// Cancels the pending timeout so the handler does not call switchToUser a second
				// time.
				handler.removeMessages(1);
			}
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
	 * creates the controller; that thread must have one.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					switchToUser();
					break;
			}
		}
	};

	@Override
	public void onUserSwitching(int newUserId, IRemoteCallback reply) {
		if (reply != null) {
			try {
				// Replies at once, so this observer does not hold up the switch.
				reply.sendResult(null);
			} catch (RemoteException e) {
			}
		}
	}

	@Override
	public void onUserSwitchComplete(int newUserId) throws RemoteException {
		// Runs both after a real switch and when switchUser refused.
		windowManager.removeView(dialogView);
		ActivityManagerNative.getDefault().unregisterUserSwitchObserver(this);
	}

	@Override
	public void onBeforeUserSwitching(int newUserId) {
	}

	@Override
	public void onForegroundProfileSwitch(int newProfileId) {
	}

	@Override
	public void onLockedBootComplete(int newUserId) {
	}

	private void disableImmersiveConfirmation() {
		try {
			Settings.Secure.putStringForUser(context.getContentResolver(), "immersive_mode_confirmations", "confirmed", userId);
		} catch (Throwable t) {
			Log.w(TAG, "Error in disableImmersiveConfirmation()", t);
		}
	}
}
