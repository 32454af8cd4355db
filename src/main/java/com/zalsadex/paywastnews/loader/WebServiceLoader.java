package com.zalsadex.paywastnews.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.zalsadex.paywastnews.exception.WebServiceException;

import java.util.HashSet;

/**
 * Base class for service requests loader.
 *
 * @param <T> Type of loaded data
 */
public abstract class WebServiceLoader<T> extends AsyncTaskLoader<TaskLoaderResult<T>>
{
	/** Stores final result of loader */
	private TaskLoaderResult<T> mData;
	/** Loading state */
	private boolean isLoading = false;
	/** Completion listeners */
	private final HashSet<Loader.OnLoadCompleteListener<TaskLoaderResult<T>>> listeners;
	/** Request parameters */
	private Bundle args;

	public WebServiceLoader(Context context, Bundle args) {
		super(context);
		this.listeners = new HashSet<Loader.OnLoadCompleteListener<TaskLoaderResult<T>>>(3);
		this.args = args;
	}

	@Override
	public TaskLoaderResult<T> loadInBackground() {
		try
		{
			// isLoading is true only while onRequest runs. The finally block clears it even when
			// the request throws.
			isLoading = true;

			// Only WebServiceException becomes an error result; any other exception propagates out
			// of loadInBackground.
			return new TaskLoaderResult<T>(onRequest(args));
		}
		catch (WebServiceException e)
		{
			return new TaskLoaderResult<T>(e);
		}
		finally
		{
			isLoading = false;
		}
	}

	/**
	 * Adds listener to loader
	 * @param listener Listener instance
	 */
	public void attachListener(Loader.OnLoadCompleteListener<TaskLoaderResult<T>> listener)
	{
		synchronized (listeners)
		{
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
		// A listener attached after a finished load gets the cached result at once. The call is
		// made outside the lock.
		if (mData != null && !isReset())
			listener.onLoadComplete(WebServiceLoader.this, mData);
	}

	/**
	 * Detaches listener from loader
	 * @param listener Listener instance
	 */
	public void detachListener(Loader.OnLoadCompleteListener<TaskLoaderResult<T>> listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public boolean isLoading()
	{
		return isLoading;
	}

	/**
	 * Replaces the request arguments and marks the content as changed
	 *
	 * @param args New request arguments
	 */
	public void onContentChanged(Bundle args)
	{
		// Args are replaced before the content-changed flag is set, so the reload uses them. If
		// the loader is stopped, onStartLoading picks the flag up later.
		this.args = args;
		onContentChanged();
	}

	/**
	 * Releases resources associated with the loader's data.
	 */
	protected void releaseResources(TaskLoaderResult<T> data) {
		// Nothing to release here
	}

	@Override
	public void deliverResult(TaskLoaderResult<T> data)
	{
		if (isReset()) {
			// An async query came in while the loader is reset
			releaseResources(data);
			return;
		}
		TaskLoaderResult<T> oldData = mData;
		// The result is kept even when the loader is not started, so onStartLoading can redeliver
		// it later.
		mData = data;

		if (isStarted())
		{
			// If the Loader is in a started state, have the superclass deliver the
			// results to the client.
			super.deliverResult(data);
			// Sending result to listeners
			synchronized (listeners)
			{
				// Extra listeners are notified only while started, after the loader's registered
				// listener.
				for (Loader.OnLoadCompleteListener<TaskLoaderResult<T>> listener : listeners)
				{
					listener.onLoadComplete(WebServiceLoader.this, mData);
				}
			}
		}

		// Invalidate the old data as we don't need it any more.
		if (oldData != null && oldData != data) {
			releaseResources(oldData);
		}
	}

	@Override
	protected void onStartLoading() {

		if (mData != null) {
			// Deliver any previously loaded data immediately.
			deliverResult(mData);
		}

		// takeContentChanged also clears the flag, so one change triggers one reload.
		if (takeContentChanged() || mData == null) {
			// Load in the background when content changed or nothing is loaded yet.
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	protected void onReset() {
		// Ensure the loader has stopped its load task.
		onStopLoading();
		// Release the resources associated with the loaded data.
		if (mData != null)
		{
			// mData is cleared so a later start loads again instead of redelivering.
			releaseResources(mData);
			mData = null;
		}
	}

	/**
	 * Releases the result of a canceled load
	 */
	@Override
	public void onCanceled(TaskLoaderResult<T> data)
	{
		super.onCanceled(data);
		// A canceled result is never delivered, so it is released here.
		releaseResources(data);
	}

	/**
	 * Request method. Must be realized in a subclass.
	 *
	 * @param args Request arguments
	 * @return Result object
	 * @throws com.zalsadex.paywastnews.exception.WebServiceException
	 */
	protected abstract T onRequest(Bundle args) throws WebServiceException;
}
