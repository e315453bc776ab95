/*
 * Shows the rating prompt in a dialog with no title and stores the answer in the package-named
 * preferences file that Acti reads. The close button saves the "don't show" checkbox as
 * "nevershowrate"; releasing the rate image sets "rated" and opens this app's store page. Either
 * flag being true keeps Acti from showing the prompt again.
 */
package us.mirovia.smokers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;

public class RateDialog {
	private CheckBox dontShow;
	private ImageView close, rate;

	private SharedPreferences prefs;
	
	private Activity activity;
	
	public void showDialog(final Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_rate);

		this.activity = activity;
		
		prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		
		dontShow = dialog.findViewById(R.id.dontshow);
		// Shows the stored choice, so reopening the dialog keeps the earlier state.
		dontShow.setChecked(prefs.getBoolean("nevershowrate", false));
		close = dialog.findViewById(R.id.close);
		
		close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checkbox is saved only through this button; closing the dialog any other way
				// leaves "nevershowrate" unchanged.
				prefs.edit().putBoolean("nevershowrate", dontShow.isChecked()).commit();
				dialog.dismiss();
			}
		});
		rate = dialog.findViewById(R.id.imageView1);
		rate.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					rate.setImageResource(R.drawable.rateon);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					rate.setImageResource(R.drawable.rateoff);
					try{
			    		// Written before the store launch, so the prompt stays off even if
			    		// startActivity throws into the catch.
			    		prefs.edit().putBoolean("rated", true).commit();
			    		Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id="+ activity.getPackageName()));
						activity.startActivity(intent);
						dialog.dismiss();
			    	}catch(Exception e){
			    		dialog.dismiss();
			    	}
				}

				// Returning true on DOWN keeps the UP of the same gesture coming to this listener.
				return true;
			}
		});
		
		dialog.show();
	}
}
