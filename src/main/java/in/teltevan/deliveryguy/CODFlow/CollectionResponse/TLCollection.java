/*
 * One cash-on-delivery row: delivery id, customer, vendor, a delivery time string and the
 * collected amount as a long.
 */
package in.teltevan.deliveryguy.CODFlow.CollectionResponse;

public class TLCollection
{
    long cod_collected; //amount
    String delivery_id;
    String customer;
    /**
     * Kept as raw text; no date parsing happens here.
     */
    String delivery_date_time;

    public long getCod_collected() {
        return cod_collected;
    }

    public String getDelivery_id() {
        return delivery_id;
    }

    public String getCustomer() {
        return customer;
    }

    public String getDelivery_date_time() {
        return delivery_date_time;
    }

    public String getVendor() {
        return vendor;
    }

    String vendor;

}
