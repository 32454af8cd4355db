/*
 * Runs the app's main screen: a home news fragment, a left navigation drawer, a right drawer that
 * swaps a settings and an about fragment, and a banner ad. It also keeps the device registered for
 * push messages: a cached GCM ID is read from shared preferences, or a new one is requested in the
 * background, and then sent to the push backend. Location comes from up to three sources:
 * LocationManager updates, the fused location client once it connects, and a one-off IP lookup 30
 * seconds in if nothing has arrived yet. Each source resolves a province and calls
 * sendRegistrationIdToBackend, so GCMId, province, currentLocation and the two sent flags are
 * shared by the UI thread, timers, an AsyncTask and worker threads. Incoming intents carrying a
 * news ID open that article, and those carrying a URL hand it to a browser and close the activity.
 */
package com.zalsadex.paywastnews.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zalsadex.paywastnews.App;
import com.zalsadex.paywastnews.R;
import com.zalsadex.paywastnews.fragment.AboutFragment;
import com.zalsadex.paywastnews.fragment.BaseFragment;
import com.zalsadex.paywastnews.fragment.HomeFragment;
import com.zalsadex.paywastnews.fragment.SettingsFragment;
import com.zalsadex.paywastnews.push.GcmService;
import com.zalsadex.paywastnews.service.Constants;
import com.zalsadex.paywastnews.service.PropertiesService;
import com.zalsadex.paywastnews.service.WebService;
import com.zalsadex.paywastnews.view.ProgressView;
import com.zalsadex.paywastnews.view.TahomaTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements DrawerLayout.DrawerListener, View.OnTouchListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Left drawer holds navigation, right drawer holds settings or about; the same gravities are
	 * used for opening, closing and lock modes.
	 */
	private final static int LEFT_DRAWER_GRAVITY = Gravity.START;
	private final static int RIGHT_DRAWER_GRAVITY = Gravity.END;

	private ShareDialog shareDialog;

	private AdView adView;
	
	private HomeFragment homeFragment;
	private SettingsFragment settingsFragment;
	private AboutFragment aboutFragment;
	/**
	 * Holds whichever of settingsFragment or aboutFragment is attached in the right drawer; it is
	 * compared by reference in the click handlers, onDrawerOpened and refreshCaptions, so it must
	 * always point at one of those two instances.
	 */
	private BaseFragment lastDrawerFragment;

	private DrawerLayout drawerLayout;
	
	/**
	 * Static, so it is shared by every instance; onResume sets it on each resume from whether the
	 * internet is reachable.
	 */
	public static boolean errorShown = false;

	private GoogleApiClient mLocationClient;
	
	private static final String PREFERENCES = "pref";
	private static final String PROPERTY_APP_VERSION = "APP_VERSION";
	private static final String PROPERTY_GCM_ID = "GCM_ID";
	/**
	 * Saved with the GCM ID, so a province found in an earlier run is restored by
	 * getRegistrationId before any location arrives.
	 */
	private static final String PROPERTY_PROVINCE= "PROVINCE";
	/**
	 * Becomes true only after a successful send that included both a location and a province;
	 * together with idIsSent it stops further sends.
	 */
	private boolean provinceSent=false;

	/**
	 * Null until read from preferences or registered; the empty string from getRegistrationId
	 * means nothing usable is stored.
	 */
	private String GCMId = null;
	/**
	 * When false, storeRegistrationId writes nothing.
	 */
	private boolean saveId = true;
	private GoogleCloudMessaging GCM = null;
	private String province=null;
	/**
	 * Null means no location yet; the IP fallback runs only while it is null, and the first source
	 * to resolve a position fills it.
	 */
	private Location currentLocation=null;
	private LocationListener locationListener;
	


	
	/**
	 * Removes and destroys the ad view and stops LocationManager callbacks, which otherwise would
	 * keep reaching the listener of a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (adView != null) {
			((FrameLayout) findViewById(R.id.ad_container)).removeView(adView);
			adView.destroy();
		}
		if (locationListener != null)
			((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroy();
	}

	@Override
	public void main() {
		
		// The SDK has to be initialised before the ShareDialog on the next line is built.
		FacebookSdk.sdkInitialize(getApplicationContext());
		
		shareDialog = new ShareDialog(this);
		
		//delete the news notification
		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears notification 1 and any open push alert, because opening the screen replaces
			// them; a failure is only logged so startup continues.
			notificationManager.cancel(1);
			GcmService.closeAlertDialog();
		} catch (Throwable e) {
			Log.e("PayWastNews", e.getMessage(), e);
		}
		
		// Every findViewById below depends on this layout being set first.
		setContentView(R.layout.main);
		// Check device for Play Services APK.
		if (checkPlayServices()) {
			GCM = GoogleCloudMessaging.getInstance(MainActivity.this);
			// Returns an empty string when no ID is stored or the app version changed, which
			// forces a fresh registration; it also restores a saved province as a side effect.
			GCMId = getRegistrationId(getApplicationContext());

			if (GCMId.isEmpty()) {
				registerInBackground();
			}
			else {
				// With a cached ID the first send waits 20 seconds and is skipped if a location
				// callback has already sent the ID by then.
				new Timer().schedule(new TimerTask() {

					@Override
					public void run() {
						if (!idIsSent)
							sendRegistrationIdToBackend();
					}
				}, 20*1000);
			}

			// IP fallback after 30 seconds, only while no GPS, network or fused location has
			// arrived; currentLocation is checked again after each slow call because another
			// thread may fill it meanwhile.
			new Timer().schedule(new TimerTask() {

				@Override
				public void run() {
					if (currentLocation == null) {
						try {
							HttpEntity httpEntity = new DefaultHttpClient()
									.execute(new HttpGet(getString(R.string.ip_location_url)))
									.getEntity();
							String response = EntityUtils.toString(httpEntity);
							JSONObject jObject = new JSONObject(response);
							
							String region = null;
							double lat = 0.0;
							double lon = 0.0;
							if (currentLocation == null && jObject.has("loc")) {
								// The loc field is split as latitude then longitude, e.g.
								// "35.5,45.4" gives lat 35.5 and lon 45.4, which are then
								// reverse-geocoded.
								String[] loc = jObject.getString("loc").split(",");
								lat = Double.parseDouble(loc[0]);
								lon = Double.parseDouble(loc[1]);
								region = getStateFromLatLong(lat, lon);
							}

							// When geocoding gives nothing, or loc was missing, the response's own
							// region is used; with no loc the stored location stays at 0.0, 0.0.
							if (region == null && jObject.has("region"))
								region = jObject.getString("region");

							// A location set by another source during the HTTP calls wins over
							// this one.
							if (region != null && currentLocation == null) {
								province = region;
								currentLocation = new Location("network");
								currentLocation.setLatitude(lat);
								currentLocation.setLongitude(lon);
								sendRegistrationIdToBackend();
							}
							
						}
						catch (Exception e) {
							Log.w("PaywastNews", e.getMessage(), e);
						}
					}
				}
			}, 30*1000);
			
		}
		
		try {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			//use GPS if it is enabled, otherwise the network provider
			boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// The fused client reports through onConnected and onConnectionFailed; a failure here
			// is logged so the LocationManager request below still runs.
			try {
				mLocationClient = new GoogleApiClient.Builder(this)
								.addApi(LocationServices.API)
								.addConnectionCallbacks(this)
								.addOnConnectionFailedListener(this)
								.build();
				mLocationClient.connect();
			} catch (SecurityException e) {
				Log.w("PaywastNews", e.getMessage(), e);
			} catch (Throwable e) {
				Log.w("PaywastNews", e.getMessage(), e);
			}

			// The minimum time is 1000*60*60*24*10 = 864,000,000 ms, ten days, still within int
			// range, and the minimum distance is 100,000 m, 100 km. The listener is stored inline
			// so onDestroy can remove it, and the null looper delivers callbacks on the calling
			// thread.
			locationManager.requestLocationUpdates(enabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, 1000*60*60*24*10, 100*1000, locationListener = new LocationListener() {
				
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					Log.w("PaywastNews", "Provider status changed!");
					
				}
				
				@Override
				public void onProviderEnabled(String provider) {
					Log.w("PaywastNews", "Provider Enabled!");
				}
				
				@Override
				public void onProviderDisabled(String provider) {
					Log.w("PaywastNews", "Provider diabled!");
					
				}
				
				@Override
				public void onLocationChanged(Location location) {
					// updateProvince moves the geocoding network work onto its own thread.
					updateProvince(location);
				}
			}, null);
			
		}
		catch (SecurityException e) {
			// Both catch blocks log the same message and leave the rest of startup running.
			Log.w("PaywastNews", "User didn't grant location permission!");
		}
		catch (Throwable e) {
			Log.w("PaywastNews", "User didn't grant location permission!");
		}
		
		App.getSQLHelper().deleteUnusedNews();
		

		String adUnitId = PropertiesService.getAdUnitId();
		// A banner is shown only if an ad unit ID is known now; onAdUnitIdChanged can also be
		// called later with another ID.
		if (adUnitId != null)
			onAdUnitIdChanged(adUnitId);
		
		initProgressView();
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerListener(this);
	
		View rightDrawer = findViewById(R.id.right_drawer);
		ViewGroup.LayoutParams rightDrawerLP = rightDrawer.getLayoutParams();
		// The right drawer takes 85 percent of the display width, e.g. 1080 px gives round(918.0)
		// = 918 px.
		rightDrawerLP.width = Math.round(App.getDisplaySize().x * 0.85f);
		rightDrawer.setLayoutParams(rightDrawerLP);
		
		// Both right-drawer fragments are added, but about is detached at once, so settings is the
		// one shown first, matching lastDrawerFragment.
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

		aboutFragment = new AboutFragment();
		settingsFragment = new SettingsFragment();
		lastDrawerFragment = settingsFragment;
		
		fragmentTransaction
				.add(R.id.right_drawer, aboutFragment)
				.detach(aboutFragment)
				.add(R.id.right_drawer, settingsFragment)
				.commitAllowingStateLoss();

		findViewById(R.id.left_drawer_home_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops the article entries by name, inclusive, and then everything else, leaving
				// only the home fragment, then closes both drawers.
				getSupportFragmentManager().popBackStack(Constants.ARTICLE_BACK_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				drawerLayout.closeDrawer(LEFT_DRAWER_GRAVITY);
				drawerLayout.closeDrawer(RIGHT_DRAWER_GRAVITY);
			}
		});
		findViewById(R.id.left_drawer_about_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(LEFT_DRAWER_GRAVITY);
				// Swaps fragments only when about is not already attached, so repeated taps just
				// reopen the drawer.
				if (lastDrawerFragment != aboutFragment) {
					lastDrawerFragment = aboutFragment;
					getSupportFragmentManager()
							.beginTransaction()
							.detach(settingsFragment)
							.attach(aboutFragment)
							.commitAllowingStateLoss();
				}
				drawerLayout.openDrawer(RIGHT_DRAWER_GRAVITY);
			}
		});
		findViewById(R.id.left_drawer_settings_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(LEFT_DRAWER_GRAVITY);
				// Detaches whichever fragment is current rather than a fixed one, then attaches
				// settings.
				if (lastDrawerFragment != settingsFragment) {
					getSupportFragmentManager()
							.beginTransaction()
							.detach(lastDrawerFragment)
							.attach(settingsFragment)
							.commitAllowingStateLoss();
					lastDrawerFragment = settingsFragment;
				}
				drawerLayout.openDrawer(RIGHT_DRAWER_GRAVITY);
			}
		});
		
		findViewById(R.id.top_bar_menu_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(LEFT_DRAWER_GRAVITY);
			}
		});

		homeFragment = new HomeFragment();

		// The ID comes from the newsid extra, or else from the id query parameter of the intent
		// data; -1 means there is no article to open.
		int newsId = getIntent().getIntExtra("newsid", -1);
		if (newsId == -1)
			newsId = checkIfLink(getIntent());
		
		String url = getIntent().getStringExtra("url");
		// Links are skipped when the activity is relaunched from recents, and the extra is removed
		// so the same link is not opened twice.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0 && url != null) {
			getIntent().removeExtra("url");
			try {
				if (url != null && url.startsWith("HTTP"))
					url = url.replaceFirst("^HTTPS", "https").replaceFirst("^HTTP", "http");
				
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addCategory(Intent.CATEGORY_BROWSABLE);
				i.setData(Uri.parse(url));
				startActivity(i);
				// Only once the link is open; else the app goes on to its home screen.
				finish();
				
				return;
			} catch (Throwable e) {
				// If no activity can open the link, startup goes on to the home screen.
				Log.w("PaywastNews", e);
			}
		}
		
		Log.w("PaywastNews","Opening news onCreate " + newsId + " " + (homeFragment == null));
		
		// The ID, or -1, is set before the fragment is added to the container.
		homeFragment.setNewsId(newsId);
		
		try {
			// Any earlier back stack is cleared before the home fragment is added.
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		catch (Throwable e) {
			Log.e("PaywastNews", e.getMessage(), e);
		}
		
		try {
			getSupportFragmentManager().beginTransaction().add(R.id.main_container, homeFragment).commitAllowingStateLoss();
		}
		catch (Throwable e) {
			Log.e("PaywastNews", e.getMessage(), e);
		}
		
		// The splash screen is hidden after five seconds whatever else has loaded.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				hideSplashScreen();
			}
		}, 5 * 1000);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reconnects after onStop; the first start finds the client connecting already.
		if (mLocationClient != null)
			mLocationClient.connect();
	}
	
	/**
	 * Any throwable is swallowed, including the case where building the client failed and
	 * mLocationClient is null.
	 */
	@Override
	public void onStop() {
		super.onStop();
		try {
			mLocationClient.disconnect();
		} catch (Throwable e) {
		}
	}

	/**
	 * Handles a new launch intent while the activity exists: clears the notification, opens a news
	 * ID on the home fragment, and handles a URL as main() does.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		//delete the news notification
		try {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(1);
			GcmService.closeAlertDialog();
		} catch (Throwable e) {
			Log.e("PayWastNews", e.getMessage(), e);
		}
		
		int newsId = intent.getIntExtra("newsid", -1);
		if (newsId == -1)
			newsId = checkIfLink(intent);
		
		Log.w("PaywastNews","Opening news onNewIntent " + newsId + " " + (homeFragment == null));
		
		if (homeFragment == null)
			homeFragment = new HomeFragment();
		
		if (homeFragment != null && newsId != -1) {
			homeFragment.openNews(newsId);
		}
		
		// A relaunch from recents stops here, so an old link is not reopened.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0)
			return;
		
		final String url = intent.getStringExtra("url");
		if (url != null) {
			try {
				intent.removeExtra("url");
				
				String realUrl = url;
				if (realUrl != null && realUrl.startsWith("HTTP"))
					realUrl = realUrl.replaceFirst("^HTTPS", "https").replaceFirst("^HTTP", "http");
				
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addCategory(Intent.CATEGORY_BROWSABLE);
				i.setData(Uri.parse(realUrl));
				startActivity(i);
				finish();
			} catch (Throwable e) {
				Log.w("PaywastNews", e);
			}
			
			// Returns after a URL whether or not opening it worked.
			return;
		}
		

	}

	@Override
	public void onResume() {
		super.onResume();

		if (!App.isInternetAvailable()) {
			errorShown = true;
			showErrorPopup(getString(R.string.no_internet_message));
		}
		else
			errorShown = false;

		// Makes sure the service instance exists and points its static activity field at this
		// activity on each resume.
		WebService.getInstance();
		WebService.activity = this;
		
		IntentFilter in = new IntentFilter();
		in.addAction(RECEIVE_NOTIFICATION);
		// Registered here and unregistered in onPause, so push broadcasts are shown only while
		// this screen is in the foreground.
		registerReceiver(receiver, in);
	}

	@Override
	public void onPause() {
		unregisterReceiver(receiver);
		
		super.onPause();
	}

	@Override
	protected void initProgressView() {
		progressView = (ProgressView) findViewById(R.id.main_progress_view);
	}

	@Override
	public void onDrawerClosed(View drawerView)
	{
	}

	/**
	 * Opening the right drawer logs an analytics screen view for the fragment currently shown in
	 * it. It then makes touches inside a drawer lock it open while the finger is down and unlock
	 * it on release.
	 */
	@Override
	public void onDrawerOpened(View drawerView)
	{
		if (drawerView.getId() == R.id.right_drawer) {
			String screenName = (lastDrawerFragment == aboutFragment
					? "About View"
					: "Settings View");
			Tracker tracker = App.getTracker();
			tracker.setScreenName(screenName);
			tracker.send(new HitBuilders.AppViewBuilder().build());
			
			View v = findViewById(R.id.right_drawer);
			// Sets this activity as touch listener on every view in the drawer; the root's
			// listener is then replaced just below.
			setOnTouch(v);
			v.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					  case MotionEvent.ACTION_DOWN:
						  drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, RIGHT_DRAWER_GRAVITY);
						  break;
					  case MotionEvent.ACTION_UP:  	
						  drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, RIGHT_DRAWER_GRAVITY);
						  break;
					}
					// The root listener consumes the event; the child listeners return false so
					// the children still handle their own touches.
					return true;
				}
			});
		}
		else {
			// Only the left drawer's root view gets a listener, with no recursion into its
			// children.
			findViewById(R.id.left_drawer).setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					  case MotionEvent.ACTION_DOWN:
						  drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, LEFT_DRAWER_GRAVITY);
						  break;
					  case MotionEvent.ACTION_UP:  	
						  drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, LEFT_DRAWER_GRAVITY);
						  break;
					}
					return true;
				}
			});
		}
	}

	/**
	 * Depth-first: children get the listener before the group itself.
	 */
	private void setOnTouch(View v) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i=0; i<vg.getChildCount(); i++)
				setOnTouch(vg.getChildAt(i));
		}
		
		v.setOnTouchListener(this);
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset)
	{

	}

	@Override
	public void onDrawerStateChanged(int newState)
	{

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	    // Only ACTION_UP reaches the default handling; every other action is reported as not
	    // handled.
	    if (event.getAction() != MotionEvent.ACTION_UP) {
	      return false;
	    }
	    
	    return super.onTouchEvent(event);
	}
	
	/**
	 * Shared listener for the right drawer's child views; it locks the drawer open on ACTION_DOWN
	 * and unlocks it on ACTION_UP.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		  case MotionEvent.ACTION_DOWN:
			  drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, RIGHT_DRAWER_GRAVITY);
			  break;
		  case MotionEvent.ACTION_UP:  	
			  drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, RIGHT_DRAWER_GRAVITY);
			  break;
		}
		
		// Returning false lets the touched view handle the event as usual.
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back closes the first of these in order: the large image overlay, the right drawer, an
		// open article through the default handling, and otherwise whatever the home fragment
		// reports it cannot handle.
		if (findViewById(R.id.article_large_image_layout).getVisibility() == View.VISIBLE)
			findViewById(R.id.article_large_image_layout).setVisibility(View.GONE);
		else if (drawerLayout.isDrawerOpen(RIGHT_DRAWER_GRAVITY)) {
			// Unlocks both drawers, since a touch may have left one locked open.
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			hideRightDrawer();
		}
		else if (findViewById(R.id.article_layout) != null)
			super.onBackPressed();
		else if (!homeFragment.onBackPressed())
			super.onBackPressed();
	}

	public void hideRightDrawer() {
		drawerLayout.closeDrawer(RIGHT_DRAWER_GRAVITY);
	}
	
	public void hideSplashScreen() {
		findViewById(R.id.main_splash_screen).setVisibility(View.GONE);
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the new context in the app's chosen locale so resources load in that language.
		super.attachBaseContext(App.changeLang(App.getLocale(), newBase));
		
		try {
			// This runs before setContentView, so the view lookups can fail; such failures are
			// logged and ignored.
			refreshCaptions();
		}
		catch (Throwable e) {
			Log.w("PaywastNews", e);
		}
	}
	
	/**
	 * Re-applies localized text to the drawer buttons, then detaches and reattaches the current
	 * right fragment, which rebuilds its view with the current resources.
	 */
	public void refreshCaptions() {
		((TahomaTextView) findViewById(R.id.left_drawer_home_button)).init();
		((TahomaTextView) findViewById(R.id.left_drawer_settings_button)).init();
		((TahomaTextView) findViewById(R.id.left_drawer_about_button)).init();
		
		((TextView) findViewById(R.id.left_drawer_home_button)).setText(R.string.main_home_tab);
		((TextView) findViewById(R.id.left_drawer_settings_button)).setText(R.string.main_settings_tab);
		((TextView) findViewById(R.id.left_drawer_about_button)).setText(R.string.main_about_tab);
		
		//refresh current right fragment
		if (lastDrawerFragment == settingsFragment )
			getSupportFragmentManager()
				.beginTransaction()
				.detach(settingsFragment)
				.attach(settingsFragment)
				.commitAllowingStateLoss();
		else if (lastDrawerFragment == aboutFragment)
			getSupportFragmentManager()
				.beginTransaction()
				.detach(aboutFragment)
				.attach(aboutFragment)
				.commitAllowingStateLoss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    switch (keyCode)
	    {

	        // The menu key closes the right drawer and opens the left one, and consumes the key.
	        case KeyEvent.KEYCODE_MENU:

	        	drawerLayout.closeDrawer(RIGHT_DRAWER_GRAVITY);
	        	drawerLayout.openDrawer(LEFT_DRAWER_GRAVITY);
	            return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so no options menu content is inflated.
		return true;
	}

	/**
	 * Shows pushed messages as a dialog while the app runs. OK opens the news ID in place, or else
	 * opens the URL in a browser without closing this activity.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Broadcasts without a message, or arriving while the app is not running, are ignored.
			if (!BaseActivity.mIsAppRunning) return;
			
			final String message = intent.getStringExtra("message");
			
			if (message == null) return;
			
			final int id = intent.getIntExtra("newsid", -1);
			final String url = intent.getStringExtra("url");
			
			Log.w("PaywastNews","Opening news onReceive " + id + " " + (homeFragment == null));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	    	 builder.setTitle(getString(R.string.app_name))
	    	 .setMessage(message)
	    	 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					Log.w("PaywastNews", "Opening news " + id);
					
					if (id != -1 && homeFragment != null) 
						homeFragment.openNews(id);
					else if (url != null) {
						//open url
						try {
							String realUrl = url;
							// Same scheme lowering as for launch intents, HTTPS checked before
							// HTTP.
							if (realUrl != null && realUrl.startsWith("HTTP"))
								realUrl = realUrl.replaceFirst("^HTTPS", "https").replaceFirst("^HTTP", "http");
							
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.addCategory(Intent.CATEGORY_BROWSABLE);
							i.setData(Uri.parse(realUrl));
							startActivity(i);
						} catch (Throwable e) {}
					}
					
					
				}
			})
	    	 .setNegativeButton(android.R.string.cancel, null);
	    	 {
	    		 // Any dialog still showing is dismissed first, so only one push dialog is open at
	    		 // a time.
	    		 try {
	    			 if (dialog != null && dialog.isShowing())
	    				 dialog.dismiss();
	    		 }
	    		 catch (Throwable e) {}
	    	 }
	    	 dialog = builder.create();
	    	 dialog.setIcon(R.drawable.icon);
	    	 dialog.show();
	    	 
		}
	};
	
	/**
	 * The push dialog currently or last shown, kept so the next broadcast can dismiss it.
	 */
	private AlertDialog dialog = null;
	public ShareDialog getShareDialog() {
		return shareDialog;
	}
	
	/**
	 * For data like "...?id=42" this returns 42; no data, a missing id (parseInt of null) or a
	 * non-numeric id all give -1.
	 */
	private int checkIfLink(Intent intent) {
		try {
			Uri data = intent.getData();
			if (data == null)
				return -1;
			
			return Integer.parseInt(data.getQueryParameter("id"));
		}
		catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Replaces any current banner: the old view is removed and destroyed first, then a new banner
	 * loads with the given ID, or the container is hidden when the ID is null.
	 */
	public void onAdUnitIdChanged(final String newAdUnitId) {
		FrameLayout adContainer = (FrameLayout) findViewById(R.id.ad_container);
		if (adView != null) {
			adContainer.removeView(adView);
			adView.destroy();
		}

		if (newAdUnitId != null) {
			adContainer.setVisibility(View.VISIBLE);
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(newAdUnitId);
			adContainer.addView(adView);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
		else {
			adContainer.setVisibility(View.GONE);
		}
	}
	
	private boolean idIsSent=false;
	
	/**
	 * A user-recoverable error shows the Play Services dialog with request code 100, otherwise the
	 * activity finishes; both cases return false, so push registration and the IP fallback are
	 * skipped.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 100).show();
			} else {
				Log.i("PayWastNews", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PROPERTY_GCM_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("PayWastNews", "Registration not found.");
			return "";
		}
		// Integer.MIN_VALUE never equals a real version code or the -1 failure value, so a missing
		// saved version always counts as changed.
		int savedVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion();
		// The province is restored before the version check, so it is kept even when the ID is
		// rejected.
		String savedProvince = prefs.getString(PROPERTY_PROVINCE,null);
		if (savedProvince != null)
			province = savedProvince;
		if (savedVersion != currentVersion) {
			Log.i("PayWastNews", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private int getAppVersion() {
		try {
			PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(
					getApplicationContext().getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("PaywastNews", "Could not get package name: " + e);
			// -1 on failure; stored with the ID, it will match on the next run only if lookup
			// fails again.
			return -1;
		}
	}

	/**
	 * Stores the registration ID and app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	public void storeRegistrationId(Context context, String regId) {
		if (!saveId)
			return;
		
		// A blank ID falls back to GCMId, and with no GCMId nothing is written.
		if (regId == null || regId.trim().equals("")) {
			if (GCMId == null)
				return;
			regId = GCMId;
		}
		
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		int appVersion = getAppVersion();
		Log.i("PayWastNews", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_GCM_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);

		// The province key is written only when known, so an earlier saved province stays
		// otherwise.
		if (province!= null) {
			editor.putString(PROPERTY_PROVINCE, province);
		}
		editor.commit();
	}



	/**
	 * GCM.register blocks on the network, so it runs in an AsyncTask; on success a send is
	 * scheduled 20 seconds later, and on failure the error is only logged.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					if (GCM == null) {
						GCM = GoogleCloudMessaging.getInstance(getApplicationContext());
					}
					GCMId = GCM.register(getString(R.string.senderid));
					
					new Timer().schedule(new TimerTask() {
						
						@Override
						public void run() {
							if (!idIsSent)
								sendRegistrationIdToBackend();
						}
					}, 20*1000);
				} catch (Throwable e) {
					Log.e("PaywastNews", "Error registering with GCM: " + e);
				}
				return "";
			}
		}.execute();
	}

	/**
	 * Synchronized because timers, the AsyncTask timer and location threads call it, and it does
	 * network I/O, so it must stay off the main thread. It sends again after an ID-only success so
	 * a later location and province still reach the backend. The query is push_url plus UTF-8
	 * encoded pairs, e.g. "?device_token=...&os=Android&lang=...&long=...&lat=...&province=...".
	 */
	public synchronized void sendRegistrationIdToBackend() {
		if (GCMId == null)
			return;

		if (idIsSent && provinceSent)
			return;
		
		try {
			String url = getString(R.string.push_url) + "?";

			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("device_token",GCMId));
			params.add(new BasicNameValuePair("os","Android"));
			params.add(new BasicNameValuePair("lang",PropertiesService.getDefaultLanguageId()));
			if (currentLocation != null) {
				params.add(new BasicNameValuePair("long", currentLocation.getLongitude() + ""));
				params.add(new BasicNameValuePair("lat", currentLocation.getLatitude() + ""));
				params.add(new BasicNameValuePair("province", province));
			}
			String paramString = URLEncodedUtils.format(params, "utf-8");

			url += paramString;

			Log.d("PaywastNews","Sending request to: " + url);

			HttpGet httpGet = new HttpGet(url);
			HttpEntity httpEntity = new DefaultHttpClient().execute(httpGet).getEntity();
			String response = EntityUtils.toString(httpEntity);
			// Any response containing the word success counts as accepted; only then are the flags
			// set and the ID stored.
			if (response != null && response.contains("success"))
			{
				idIsSent = true;
				if (currentLocation != null && province!=null)
					provinceSent = true;
				storeRegistrationId(this, GCMId);
			}


		} catch (Exception e) {
			Log.e("PaywastNews", e.getMessage(), e);
		}
		if (province != null) {
			Log.w("PaywastNews","Province sent to server " + province);
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// A fixed entry is added so the bundle always holds at least one value; any throwable from
		// the default save is swallowed.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		try {super.onSaveInstanceState(outState);} catch (Throwable e) {}
	}


	/**
	 * Runs after the fused client connects: the last known location is used at once if present,
	 * then updates are requested.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {

		try {
			Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
			if (lastLocation != null)
				updateProvince(lastLocation);
			
			LocationRequest locationRequest = new LocationRequest();
			// Minimum displacement 100,000 m, 100 km, and interval 10*1000*60*60*24 = 864,000,000
			// ms, ten days.
			locationRequest.setSmallestDisplacement(100 * 1000)
			.setInterval(10 * 1000 * 60 * 60 * 24);
			
			LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, locationRequest, new com.google.android.gms.location.LocationListener() {
				
				@Override
				public void onLocationChanged(Location location) {
					updateProvince(location);
				}
			});
		}
		catch (SecurityException e) {
			Log.w("PaywastNews",e);
		}
		catch (Throwable e) {
			Log.w("PaywastNews",e);
		}
	}

	/**
	 * Geocoding blocks on the network, so each location gets its own thread. The web lookup is
	 * tried first, then the platform Geocoder's first result, whose admin area is kept only if it
	 * is non-blank and has no question mark.
	 */
	private void updateProvince(final Location location) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					province = getStateFromLatLong(location.getLatitude(), location.getLongitude());
					if (province == null) {
						Geocoder geocoder;
						List<Address> addresses;
						geocoder = new Geocoder(MainActivity.this, Locale.getDefault());
						addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

						if (addresses != null)
							for (Address address : addresses) {
								String adminArea = address.getAdminArea();
								Log.w("PaywastNews","Province =" + adminArea);
								if (adminArea != null && !adminArea.trim().equals("") && !adminArea.contains("?")) {
									province = adminArea;
									break;
								}
							}
					}

					// The location is kept even when no province was found, but the backend is
					// called only with a province.
					currentLocation = location;
					Log.w("PaywastNews","province =" + province);
					if (province != null) {
						Log.w("PaywastNews","calling server with Province =" + province);
						sendRegistrationIdToBackend();
					}
				}
				catch (Exception e)
				{
					Log.w("PaywastNews",e.getMessage(),e);
				}
			}
		};

		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Builds a query like "?latlng=35.5,45.4&sensor=false" and scans every result's address
	 * components. It returns the short name of the first component whose first type is
	 * administrative_area_level_1 and whose name is non-blank with no question mark; otherwise it
	 * returns null.
	 */
	private String getStateFromLatLong(double latitude,double longitude) {
		String url = getString(R.string.geocode_url) + "?latlng="+latitude+","+longitude+"&sensor=false";
		try {
			String response = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
			JSONArray array = new JSONObject(response).getJSONArray("results");
			for (int i=0; i < array.length(); i++) {
				try {
					JSONArray ac = array.getJSONObject(i).getJSONArray("address_components");
					for (int j=0; j < ac.length(); j++) {
						JSONObject obj = ac.getJSONObject(j);
						JSONArray types = obj.getJSONArray("types");
						if (types.getString(0).equals("administrative_area_level_1")) {
							String pr = obj.getString("short_name");
							Log.w("PaywastNews","Province =" + pr);
							if (pr != null && !pr.trim().equals("") && !pr.contains("?")) return pr;
						}


					}
				} catch (Exception e) {
					// A malformed result is skipped and the scan goes on to the next one.
					Log.w("PaywastNews",e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			Log.w("PaywastNews",e.getMessage(), e);
		}
		return null;
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Only logged; the LocationManager listener keeps supplying locations without the fused
		// client.
		Log.w("PaywastNews","Connection failed!");
	}

}
