// Stand-in for the SDK's forward-geocoding result: only named by the search listener.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
