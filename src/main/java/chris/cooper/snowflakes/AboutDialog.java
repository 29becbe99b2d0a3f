/*
 * Preference entry that opens an about dialog offering to send an email. The constructor titles
 * the dialog from two string resources, moves the positive button's current label onto the
 * negative button, relabels the positive one, and caches the message text. onCreateDialogView
 * builds the dialog content in code. onClick reacts to a button press after the superclass has
 * handled it.
 */
package chris.cooper.snowflakes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AboutDialog extends DialogPreference
{
	private Context mContext;
	private TextView mSplashText;
	private String mDialogMessage;
	
	public AboutDialog(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mContext = context;

		setDialogTitle(mContext.getString(R.string.wallpapers) + " v" + mContext.getString(R.string.version));
		// This must run before the next line because it copies the positive label as it stands
		// now; swapping the two calls would give both buttons the email label.
		setNegativeButtonText(getPositiveButtonText());
		setPositiveButtonText(R.string.email);

		mDialogMessage = mContext.getString(R.string.about_dialog);
	}

	@Override
	protected View onCreateDialogView()
	{
		// ScrollView accepts a single direct child, so the image and text are nested in one
		// vertical LinearLayout, and long message text can still scroll into view.
		ScrollView parentContainer = new ScrollView(mContext);
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		// setPadding takes raw pixels, so this spacing is not scaled by screen density.
		layout.setPadding(18, 18, 18, 18);
		LinearLayout imageLayout = new LinearLayout(mContext);
		ImageView image = new ImageView(mContext);
		imageLayout.setHorizontalGravity(Gravity.CENTER);
		imageLayout.setPadding(26, 4, 26, 24);
		image.setImageResource(R.drawable.flake01);
		imageLayout.addView(image);
		layout.addView(imageLayout);
		mSplashText = new TextView(mContext);
		mSplashText.setTextColor(Color.parseColor("#6BCBFF"));
		mSplashText.setTextSize(18f);
		mSplashText.setText(mDialogMessage);
		mSplashText.setGravity(Gravity.CENTER);
		layout.addView(mSplashText);
		parentContainer.addView(layout);
		return parentContainer;
	}

	@Override
	protected void onBindDialogView(View view) 
	{
		super.onBindDialogView(view);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Calling through first lets DialogPreference record the pressed button. Only the positive
		// button starts the send intent below, which has a fixed recipient, the app title as
		// subject and an empty body.
		super.onClick(dialog, which);

		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/html");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ "developer@mail.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mContext.getString(R.string.wallpapers));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			mContext.startActivity(emailIntent);
		}
	}
}
