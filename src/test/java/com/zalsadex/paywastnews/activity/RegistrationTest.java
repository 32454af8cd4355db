/*
 * Checks how the app registers the device with the news server. The token is sent with os and
 * language, stored locally and reused on the next start. A simulated location is sent with its
 * province, and the location listeners are removed when the screen closes. With location denied,
 * an IP-based location is sent instead. The shadow Geocoder answers Kabul for every point, so any
 * other province must come from the reverse-geocoding request seen by the server.
 */
package com.zalsadex.paywastnews.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.zalsadex.paywastnews.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import newsserver.NewsServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RegistrationTest.DeviceGeocoder.class)
public class RegistrationTest {

    /** The device's geocoder: Kabul for any location, so a province from elsewhere is told apart. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAdminArea("Kabul");
            return Collections.singletonList(address);
        }
    }

    private NewsServer server;

    @Before
    public void serverUp() throws Exception {
        server = Launcher.server();
    }

    /**
     * Reads the token from the private "pref" preferences under GCM_ID; the empty default means
     * nothing is stored yet, which the waits below poll for.
     */
    private static String storedId() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("GCM_ID", "");
    }

    /** The pushes of the token without a location (the IP location follows 30 s after each start). */
    private int pushesOf(String token) {
        // The token is URL-encoded as it appears in the query, so a token with reserved characters
        // still matches.
        String query = "device_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
        int count = 0;
        for (String request : server.requests) {
            // A request counts only if it begins with the push path and this token's query and has
            // no long parameter, which leaves out the later push that adds the location.
            count += request.startsWith("/push?" + query) && !request.contains("&long=") ? 1 : 0;
        }
        return count;
    }

    /**
     * True if any registration holds exactly these province, lat and long strings; the numbers are
     * compared as text, so they must match the sent formatting.
     */
    private boolean sent(String province, String lat, String lon) {
        return server.registrations.values().stream()
                .anyMatch(r -> province.equals(r.get("province")) && lat.equals(r.get("lat")) && lon.equals(r.get("long")));
    }

    private void launchAndSimulateLocation(double lat, double lon) throws Exception {
        MainActivity activity = Launcher.launch();
        Launcher.waitForFeed(activity);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(location);
    }

    @Test
    public void theRegistrationIdIsSentStoredOnSuccessAndReusedByTheNextStart() throws Exception {
        Launcher.launch();
        assertTrue(Launcher.waitFor(30, () -> !storedId().isEmpty()));
        String token = storedId();
        Map<String, String> registration = server.registrations.get(token);
        assertEquals("Android", registration.get("os"));
        assertEquals("en", registration.get("lang"));
        // One push without a location so far, so the token was sent once on this start.
        assertEquals(1, pushesOf(token));
        Set<String> tokens = new HashSet<>(server.registrations.keySet());

        // The second start pushes the same token again but registers no new one: the stored id is
        // unchanged and the server knows the same set of tokens.
        Launcher.launch();
        assertTrue(Launcher.waitFor(30, () -> pushesOf(token) == 2));
        assertEquals(token, storedId());
        assertEquals(tokens, server.registrations.keySet());
    }

    @Test
    public void aLocationIsSentWithTheReverseGeocodedProvinceElseTheGeocodersOne() throws Exception {
        launchAndSimulateLocation(34.3511, 62.1803); // in Herat, which the reverse-geocoding service knows
        assertTrue(Launcher.waitFor(30, () -> sent("Herat", "34.3511", "62.1803")));

        launchAndSimulateLocation(34.8215, 67.8214); // Bamyan, far from every province it knows
        // Kabul can only be the shadow Geocoder's answer, taken here because the lookup knows no
        // province near Bamyan.
        assertTrue(Launcher.waitFor(30, () -> sent("Kabul", "34.8215", "67.8214")));
    }

    @Test
    public void aClosedScreenTakesNoMoreLocations() {
        ActivityController<MainActivity> controller = Launcher.launch(Launcher.launcherIntent(), true);
        LocationManager locations = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(2, shadowOf(locations).getLocationUpdateListeners().size()); // its own and the fused one

        // Pausing, stopping and destroying must remove both listeners, so no fix reaches a
        // finished activity.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
    }

    @Test
    public void withLocationDeniedTheIpLocationAndItsReverseGeocodedProvinceAreSent() throws Exception {
        // With the location question denied, only the IP lookup can supply the coordinates checked
        // below.
        Launcher.launch(Launcher.launcherIntent(), false);
        assertTrue(Launcher.waitFor(30, () -> !storedId().isEmpty()));
        String token = storedId();
        // Waiting for the province moves past the first push, which carries only the token.
        assertTrue(Launcher.waitFor(30, () -> server.registrations.get(token).containsKey("province")));

        Map<String, String> registration = server.registrations.get(token);
        assertEquals("31.6133", registration.get("lat"));
        assertEquals("65.7101", registration.get("long"));
        assertEquals("Kandahar", registration.get("province"));
        List<String> requests = server.requests;
        // The last IP lookup must come before the last reverse lookup of its coordinates, showing
        // that the province was derived from the looked-up point; lookUp >= 0 rules out both being
        // -1.
        int lookUp = requests.lastIndexOf("/json");
        int reverse = requests.lastIndexOf("/maps/api/geocode/json?latlng=31.6133,65.7101&sensor=false");
        assertTrue(lookUp >= 0 && lookUp < reverse);
    }
}
