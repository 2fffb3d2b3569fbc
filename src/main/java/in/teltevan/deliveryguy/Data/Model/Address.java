/*
 * Pairs a Location with a full address string; being Serializable, like Location, lets an Order
 * that holds addresses be serialized whole.
 */
package in.teltevan.deliveryguy.Data.Model;

import java.io.Serializable;

public class Address implements Serializable{
    Location location;
    String full_address;



    public Location getLocation() {
        return location;
    }

    public String getFull_address() {
        return full_address;
    }
}
