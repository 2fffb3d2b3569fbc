package in.teltevan.deliveryguy.CODFlow;

import java.util.ArrayList;

/**
 * One COD row: either a delivery guy's transfer to the team lead, covering several delivery ids
 * (no vendor), or one collected order with its vendor and delivery id.
 */
public class CODModelSelectOrder {
    private String from;
    private String vendor;
    private long amount;
    private String time;
    private String id;
    private ArrayList<String> ids;

    public CODModelSelectOrder(String from, long amount, String time, ArrayList<String> ids) {
        this.from = from;
        this.amount = amount;
        this.time = time;
        this.ids = ids;
    }

    public CODModelSelectOrder(String from, String vendor, long amount, String time, String id) {
        this.from = from;
        this.vendor = vendor;
        this.amount = amount;
        this.time = time;
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public String getVendor() {
        return vendor;
    }

    public long getAmount() {
        return amount;
    }

    public String getTime() {
        return time;
    }

    public String getId() {
        return id;
    }

    public ArrayList<String> getIds() {
        return ids;
    }
}
