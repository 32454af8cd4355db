/*
 * Stacks an ImageView under a centred ProgressBar and loads a URL into the image through the
 * shared Universal Image Loader instance. loadImage first clears the image, which shows the
 * spinner; the listener then swaps the spinner back for the image when loading ends, whether it
 * succeeded or failed. A null or blank URL skips loading and ends at once with an empty image.
 */
package com.zalsadex.paywastnews.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class LoaderImageView extends FrameLayout {
	private final ImageView imageView;
	private final ProgressBar progressBar;
	/**
	 * Passed to every later loadImage call; a listener set through setLoadingListener must call
	 * onLoadingComplete itself, or nothing here hides the spinner.
	 */
	private SimpleImageLoadingListener loadingListener = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			LoaderImageView.this.onLoadingComplete();
			super.onLoadingComplete(imageUri, view, loadedImage);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// A failed load hides the spinner too, leaving the empty image.
			LoaderImageView.this.onLoadingComplete();
		}
	};

	public LoaderImageView(Context context) {
		super(context);
		imageView = new ImageView(context);
		progressBar = new ProgressBar(context);
		init(null);
	}

	public LoaderImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageView = new ImageView(context, attrs);
		progressBar = new ProgressBar(context);
		init(attrs);
	}

	public LoaderImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		imageView = new ImageView(context, attrs);
		progressBar = new ProgressBar(context);
		init(attrs);
	}

	protected void init(AttributeSet attrs) {
		LayoutParams fillParentParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Added first so the progress bar, added second, draws on top of the image.
		addView(imageView, fillParentParams);

		LayoutParams wrapContentParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		wrapContentParams.gravity = Gravity.CENTER;
		addView(progressBar, wrapContentParams);

		String namespace = "http://schemas.android.com/apk/res/android";
		// The android:scaleType value is used as an index into ImageView.ScaleType.values(); with
		// no attributes, or without that attribute, CENTER_INSIDE is used.
		int scaleTypeIndex = attrs == null ? ImageView.ScaleType.CENTER_INSIDE.ordinal()
				: attrs.getAttributeIntValue(namespace, "scaleType", ImageView.ScaleType.CENTER_INSIDE.ordinal());
		imageView.setScaleType(ImageView.ScaleType.values()[scaleTypeIndex]);
	}

	public void loadImage(String imageUrl) {
		// Clearing first removes any previous image and shows the spinner for the new load.
		setImageBitmap(null);
		if (imageUrl == null || imageUrl.trim().equals("")) {
			onLoadingComplete();
		} else {
			ImageLoader.getInstance().displayImage(imageUrl, imageView, loadingListener);
		}
	}

	public void setImageBitmap(Bitmap bitmap) {
		// A null bitmap means loading: the image is hidden and the spinner shown, and any real
		// bitmap reverses this.
		if (bitmap == null) {
			imageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
		imageView.setImageBitmap(bitmap);
	}

	public void onLoadingComplete() {
		progressBar.setVisibility(View.GONE);
		imageView.setVisibility(View.VISIBLE);
	}

	public void setLoadingListener(
			SimpleImageLoadingListener loadingListener) {
		this.loadingListener = loadingListener;
	}

}
