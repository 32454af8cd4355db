/*
 * Builds the settings screen, where an auto-update toggle and two seek bars edit values held by
 * PropertiesService. init and initBars load the stored values into the widgets and labels, and the
 * seek bar listeners keep each label in step as its bar moves. Four conversion methods at the
 * bottom map bar positions to update intervals and font sizes and back. Save writes the converted
 * bar values back and applies the font size to an article web view if the activity holds one;
 * reset clears the stored properties and reloads the widgets.
 */
package com.zalsadex.paywastnews.fragment;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.service.PropertiesService;

import java.util.Locale;

public class SettingsFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.settings, null);

		final Resources resources = getResources();
		final TextView updatePeriodTextView = (TextView) root
				.findViewById(R.id.settings_update_period_duration_text);
		final TextView fontSizeTextView = (TextView) root
				.findViewById(R.id.settings_font_size_text);

		// Runs before the listeners below are attached, so setProgress inside initBars fires none
		// of them and the labels here come only from initBars' own formatting.
		init(root);

		final SeekBar updatePeriodBar = (SeekBar) root.findViewById(R.id.settings_update_period_duration_bar);
		updatePeriodBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {

						// Pashto falls back to Persian formatting of the numbers
						Locale lc = Locale.getDefault();
						if (lc.getLanguage().equals("ps"))
						{
							Locale.setDefault(new Locale("fa"));
						}
						
						// String.format with no Locale argument uses the default locale, so the
						// swap above must happen before this call and be undone only after it.
						String text = String
								.format(resources
										.getString(R.string.settings_update_period_template),
										progressToUpdateInterval(progress));
						updatePeriodTextView.setText(text);
						
						// Only a Pashto default was swapped, so only then is the saved locale put
						// back; lc still holds the original.
						if (lc.getLanguage().equals("ps"))
						{
							Locale.setDefault(lc);
						}
					}
				});

		final SeekBar fontSizeBar = (SeekBar) root.findViewById(R.id.settings_font_size_bar);
		fontSizeBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {

						Locale lc = Locale.getDefault();
						// Same temporary Pashto-to-Persian swap of the process-wide default as for
						// the update period label, undone once the font size text is formatted.
						if (lc.getLanguage().equals("ps"))
						{
							Locale.setDefault(new Locale("fa"));
						}
						
						String text = String.format(resources
								.getString(R.string.settings_font_size_template),
								progressToFontSize(progress));
						fontSizeTextView.setText(text);
						
						if (lc.getLanguage().equals("ps"))
						{
							Locale.setDefault(lc);
						}
					}
				});

		root.findViewById(R.id.settings_save_button).setOnClickListener(
				new View.OnClickListener() {

					@SuppressLint("NewApi")
					@Override
					public void onClick(View view) {

						boolean isUpdateEnabled;
						// The cast follows the platform level, CheckBox below Ice Cream Sandwich
						// and Switch from it on; init sidesteps the choice by casting to
						// Checkable.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						{
							CheckBox cb = (CheckBox)root.findViewById(R.id.settings_auto_update_switch);
							isUpdateEnabled = cb.isChecked();
						}
						else
						{
							Switch sw = (Switch)root.findViewById(R.id.settings_auto_update_switch);
							isUpdateEnabled = sw.isChecked();
						}
						
						// Stored values come from the bar positions, through the same conversions
						// the labels use, not from the label text.
						int updatePeriodInterval = progressToUpdateInterval(updatePeriodBar.getProgress());
						int fontSize = progressToFontSize(fontSizeBar.getProgress());

						PropertiesService.setUpdateEnabled(isUpdateEnabled);
						PropertiesService.setUpdatePeriod(updatePeriodInterval);
						PropertiesService.setFontSize(fontSize);

						FragmentActivity activity = getActivity();
						// Looks up the web view in the hosting activity, not in this fragment's
						// root; when the activity shows no article the lookup is null and only the
						// stored size changes.
						WebView webView = (WebView) activity
								.findViewById(R.id.article_web_view);
						if (webView != null)
						{
							webView.getSettings().setDefaultFontSize(fontSize);
						}

						// Leaves the settings screen only after the new values are stored.
						activity.onBackPressed();
					}
				});

		root.findViewById(R.id.settings_reset_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// After clearing, getFontSize below and init read whatever
						// PropertiesService returns once its values are gone.
						PropertiesService.clearProps();
						
						WebView webView = (WebView) getActivity()
								.findViewById(R.id.article_web_view);
						if (webView != null) {
							webView.getSettings().setDefaultFontSize(
									PropertiesService.getFontSize());
						}
						
						// The seek bar listeners are attached by now, so when setProgress moves a
						// bar its listener also rewrites the label from the new position.
						init(getView());
					}
				});

		return root;
	}

	private void init(View view) {

		// Both branches cast to Checkable, which CheckBox and Switch both implement, so they
		// behave the same.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			Checkable cb = (Checkable)view.findViewById(R.id.settings_auto_update_switch);
			cb.setChecked(PropertiesService.getUpdateEnabled());
		}
		else
		{
			Checkable sw = (Checkable)view.findViewById(R.id.settings_auto_update_switch);
			sw.setChecked(PropertiesService.getUpdateEnabled());
		}
		
		initBars(view);
	}

	private void initBars(View view) {
		
		TextView updatePeriodTextView = (TextView)view.findViewById(R.id.settings_update_period_duration_text);
		TextView fontSizeTextView = (TextView)view.findViewById(R.id.settings_font_size_text);

		int updatePeriod = PropertiesService.getUpdatePeriod();
		int fontSize = PropertiesService.getFontSize();

		Resources resources = getResources();
		
		Locale lc = Locale.getDefault();
		if (lc.getLanguage().equals("ps"))
		{
			Locale.setDefault(new Locale("fa"));
		}
		
		// Labels are formatted straight from the stored values, not from the bar positions.
		String text = String.format(resources.getString(R.string.settings_update_period_template), updatePeriod);
		updatePeriodTextView.setText(text);
		text = String.format(resources.getString(R.string.settings_font_size_template), fontSize);
		fontSizeTextView.setText(text);
		
		if (lc.getLanguage().equals("ps"))
		{
			Locale.setDefault(lc);
		}

		SeekBar updatePeriodBar = (SeekBar) view.findViewById(R.id.settings_update_period_duration_bar);
		updatePeriodBar.setProgress(updatePeriodToProgress(updatePeriod));

		SeekBar fontSizeBar = (SeekBar) view.findViewById(R.id.settings_font_size_bar);
		fontSizeBar.setProgress(fontSizeToProgress(fontSize));
	}

	private int progressToUpdateInterval(int progress) {

		// One plus 0.14 per step, rounded: progress 0 gives 1, 50 gives 8, 100 gives 15.
		return Math.round(progress * (14.0f / 100.0f)) + 1;
	}

	private int progressToFontSize(int progress) {
		
		// Twelve plus 0.18 per step, rounded: progress 0 gives 12, 50 gives 21, 100 gives 30.
		return Math.round(progress * (18.0f / 100.0f)) + 12;
	}

	private int updatePeriodToProgress(int updatePeriod) {

		// Rounded inverse of progressToUpdateInterval, so positions snap: progress 3 gives
		// interval round(0.42)+1 = 1, which maps back to progress 0; interval 8 gives
		// round(700/14) = 50.
		return Math.round((updatePeriod - 1) * 100.0f / 14.0f);
	}

	private int fontSizeToProgress(int fontSize) {

		// Rounded inverse of progressToFontSize: size 21 gives round(900/18) = 50, size 12 gives
		// 0.
		return Math.round((fontSize - 12) * 100.0f / 18.0f);
	}
}
