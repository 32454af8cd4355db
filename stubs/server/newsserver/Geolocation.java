/*
 * Stand-in for the two outside location services that MainActivity calls, which cannot be had
 * here: Google's reverse-geocoding service (the province of a point) and the IP-location service
 * (the location and region of the caller's address). NewsServer serves both on its own port, at
 * the paths that the app's geocode_url and ip_location_url name, from the "places" table of
 * stubs/server/news.json.
 */
package newsserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Geolocation {

    /** How far from a province's point a place still counts as in it. */
    private static final double NEAR_KM = 100;
    private static final double EARTH_RADIUS_KM = 6371;

    private final JSONArray provinces;
    private final JSONObject addresses;

    Geolocation(JSONObject places) throws JSONException {
        provinces = places.getJSONArray("provinces");
        addresses = places.getJSONObject("addresses");
    }

    /** Reverse geocoding of "lat,lon": the nearest province of the table, no result when none is near. */
    JSONObject reverse(String latlng) throws JSONException {
        String[] point = String.valueOf(latlng).split(",");
        if (point.length != 2) {
            throw new IllegalArgumentException("latlng must be lat,lon: " + latlng);
        }
        double lat = Double.parseDouble(point[0]);
        double lon = Double.parseDouble(point[1]);
        JSONObject nearest = null;
        double nearestKm = NEAR_KM;
        for (int i = 0; i < provinces.length(); i++) {
            JSONObject province = provinces.getJSONObject(i);
            double km = distanceKm(lat, lon, province.getDouble("lat"), province.getDouble("lon"));
            if (km <= nearestKm) {
                nearest = province;
                nearestKm = km;
            }
        }
        JSONArray results = new JSONArray();
        if (nearest != null) {
            results.put(new JSONObject().put("address_components", new JSONArray().put(new JSONObject()
                    .put("long_name", nearest.getString("name"))
                    .put("short_name", nearest.getString("name"))
                    .put("types", new JSONArray().put("administrative_area_level_1").put("political")))));
        }
        return new JSONObject().put("results", results).put("status", nearest == null ? "ZERO_RESULTS" : "OK");
    }

    /** The IP location of the address: its loc and region when the table knows it, else neither. */
    JSONObject lookUp(String address) throws JSONException {
        JSONObject known = addresses.optJSONObject(address);
        JSONObject answer = new JSONObject().put("ip", address);
        if (known != null) {
            answer.put("loc", known.getString("loc")).put("region", known.getString("region"));
        }
        return answer;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }
}
