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

    /** The device's geocoder: Kabul for any location. */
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

    private static String storedId() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("GCM_ID", "");
    }

    private int pushesOf(String token) {
        String query = "device_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
        int count = 0;
        for (String request : server.requests) {
            count += request.startsWith("/push?" + query) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theRegistrationIdIsSentStoredOnSuccessAndReusedByTheNextStart() throws Exception {
        Launcher.launch();
        assertTrue(Launcher.waitFor(30, () -> !storedId().isEmpty()));
        String token = storedId();
        Map<String, String> registration = server.registrations.get(token);
        assertEquals("Android", registration.get("os"));
        assertEquals("en", registration.get("lang"));
        assertEquals(1, pushesOf(token));
        Set<String> tokens = new HashSet<>(server.registrations.keySet());

        Launcher.launch();
        assertTrue(Launcher.waitFor(30, () -> pushesOf(token) == 2));
        assertEquals(token, storedId());
        assertEquals(tokens, server.registrations.keySet());
    }

    @Test
    public void aLocationAndItsProvinceAreSentWithTheRegistration() throws Exception {
        MainActivity activity = Launcher.launch();
        Launcher.waitForFeed(activity);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location kabul = new Location(LocationManager.GPS_PROVIDER);
        kabul.setLatitude(34.5553);
        kabul.setLongitude(69.2075);
        kabul.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(kabul);

        assertTrue(Launcher.waitFor(30, () -> server.registrations.values().stream()
                .anyMatch(r -> "Kabul".equals(r.get("province")) && "34.5553".equals(r.get("lat")) && "69.2075".equals(r.get("long")))));
    }
}
