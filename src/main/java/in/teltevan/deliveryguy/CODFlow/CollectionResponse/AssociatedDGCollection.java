/*
 * Read-only record for one entry of CollectionData's associated_dg_collections: an id, a name, a
 * transfer time as text, a transferred amount and the delivery ids it covers.
 */
package in.teltevan.deliveryguy.CODFlow.CollectionResponse;

import java.util.ArrayList;

public class AssociatedDGCollection
{
    String dg_id;
    String transferred_time;

    String dg_name;
    /**
     * Held as a long, so the amount is a whole number.
     */
    long cod_transferred;
    ArrayList<String> delivery_ids;

    public String getDg_id() {
        return dg_id;
    }

    public String getTransferred_time() {
        return transferred_time;
    }

    public String getDg_name() {
        return dg_name;
    }

    public long getCod_transferred() {
        return cod_transferred;
    }

    public ArrayList<String> getDelivery_ids() {
        return delivery_ids;
    }
}
