/*
 * Payload whose data is a list of TLDetail entries; getData returns that list itself, not a copy.
 */
package in.teltevan.deliveryguy.Data.Model.TLData;

import in.teltevan.deliveryguy.Data.Model.Payload;

import java.util.ArrayList;

public class TLPayload extends Payload {
    private ArrayList<TLDetail> data;

    public ArrayList<TLDetail> getData() {
        return data;
    }
}
