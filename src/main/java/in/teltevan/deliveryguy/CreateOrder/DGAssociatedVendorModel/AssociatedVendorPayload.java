/*
 * Holds the list of vendors carried in a response payload, returned unchanged by getData.
 */
package in.teltevan.deliveryguy.CreateOrder.DGAssociatedVendorModel;

import in.teltevan.deliveryguy.Data.Model.Payload;

import java.util.ArrayList;

public class AssociatedVendorPayload extends Payload{
    ArrayList<Vendor> data;

    public ArrayList<Vendor> getData() {
        return data;
    }
}
