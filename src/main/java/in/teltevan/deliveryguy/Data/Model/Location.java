/*
 * Latitude and longitude as boxed Doubles, so either can be null instead of defaulting to zero;
 * Serializable so Address can be serialized.
 */
package in.teltevan.deliveryguy.Data.Model;

import java.io.Serializable;

public class Location implements Serializable {
    Double latitude;
    Double longitude;

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
