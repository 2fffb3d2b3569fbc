/*
 * Holds one entry's dg_tl_id and dg_tl_name, both kept as strings and exposed only through
 * getters.
 */
package in.teltevan.deliveryguy.Data.Model.TLData;

public class TLDetail {
    String dg_tl_id;
    String dg_tl_name;

    public String getDg_tl_id() {
        return dg_tl_id;
    }

    public String getDg_tl_name() {
        return dg_tl_name;
    }
}
