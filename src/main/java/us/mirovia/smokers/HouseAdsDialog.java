/*
 * Shows a title-less dialog holding the given bitmap; tapping the image tries to open the store
 * page for the package name pack, and tapping either the image or the close view dismisses the
 * dialog.
 */
package us.mirovia.smokers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

/**
 * Cross-promotion dialog. It shows the fetched image of another app; touching the image opens
 * that app's store page.
 */
public class HouseAdsDialog {
	/**
	 * Reassigned on each showDialog call, so these refer to the views of the most recently built
	 * dialog.
	 */
	private ImageView image, close;

	public void showDialog(final Activity activity, final String pack, Bitmap bitmap) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_house_ads);

		image = dialog.findViewById(R.id.imageView1);
		image.setImageBitmap(bitmap);
		image.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// If no app handles the market: URI, startActivity throws
				// ActivityNotFoundException; ignoring it lets the dismiss below still run.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + pack));
					activity.startActivity(intent);
				} catch (Exception e) {
				}
				dialog.dismiss();
			}
		});
		close = dialog.findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
