/*
 * Shows a per-screen help dialog with an image and a text until the user asks not to see it again.
 * Each screen has its own key in a private SharedPreferences file. isHelpEnabled gates whether the
 * dialog is built, and only the accept button can turn the key off.
 */
package org.quanotro.flatplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

public class HelpDialog {
	/**
	 * Name of the preferences file; HELP_MAIN and HELP_ADD are the keys, and a missing key counts
	 * as enabled.
	 */
	private final String HELP_PREFERENCES = "HELP_PREFERENCES";
	private final String HELP_MAIN = "HELP_MAIN";
	private final String HELP_ADD = "HELP_ADD";
	private final Activity mActivity;

	public HelpDialog(Activity activity) {
		mActivity = activity;
	}

	public void requestMainScreenHelp() {
		Dialog d = prepareDialog( R.drawable.help_main, R.string.help_main, HELP_MAIN );
		if( d != null ) {
			d.show();
		}
	}

	public void requestAddScreenHelp() {
		Dialog d = prepareDialog( R.drawable.help_add, R.string.help_add, HELP_ADD );
		if( d != null ) {
			d.show();
		}
	}

	/**
	 * Returns null when help for helpId is disabled. Otherwise it builds the dialog with its
	 * content wrapped in a ScrollView so long text can scroll, shows it and returns it.
	 */
	private Dialog prepareDialog(int imageId, int textId, final String helpId) {
		Dialog dialog = null;
		if (isHelpEnabled(helpId)) {
			dialog = new Dialog(mActivity);

			View helpView = mActivity.getLayoutInflater().inflate(R.layout.help_dialog, null);
			Button acceptBtn = (Button) helpView.findViewById(R.id.acceptBtn);
			Button cancelBtn = (Button) helpView.findViewById(R.id.cancelBtn);
			ImageView helpImage = (ImageView) helpView.findViewById(R.id.helpImage);
			helpImage.setImageResource(imageId);
			TextView helpText = (TextView) helpView.findViewById(R.id.helpText);
			helpText.setText(textId);
			final CheckBox doNotShowAgainCb = (CheckBox) helpView.findViewById(R.id.doNotShowAgainCb);
			
			final Dialog shownDialog = dialog;
			
			acceptBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					acceptHelp(doNotShowAgainCb.isChecked(), helpId);
					shownDialog.dismiss();
				}
			});
			
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shownDialog.dismiss();
				}
			});
			
			ScrollView scrollView = new ScrollView(mActivity);
			scrollView.addView(helpView);
			
			// The no-title feature must be requested before setContentView, or Android throws.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(scrollView);
			dialog.show();
		}

		return dialog;
	}

	/**
	 * Only a checked box writes, storing false so isHelpEnabled returns false later. Accept with
	 * the box unchecked, or cancel, leaves the key alone, so the help appears again next time.
	 */
	private void acceptHelp(boolean doNotShowAgain, String helpId) {
		SharedPreferences settings = mActivity.getSharedPreferences( HELP_PREFERENCES, Context.MODE_PRIVATE);

		if (doNotShowAgain) {
			settings.edit().putBoolean(helpId, !doNotShowAgain).commit();
		}
	}

	private boolean isHelpEnabled(String helpId) {
		SharedPreferences settings = mActivity.getSharedPreferences( HELP_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean(helpId, true);
	}
}
