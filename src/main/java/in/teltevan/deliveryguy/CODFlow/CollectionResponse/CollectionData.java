/*
 * Groups the three lists of a collection response; tls_collections and dg_collections share the
 * TLCollection row type, so both carry the same per-delivery fields.
 */
package in.teltevan.deliveryguy.CODFlow.CollectionResponse;

import java.util.ArrayList;

public class CollectionData
{
    /**
     * No list is initialised here, so each stays null until filled.
     */
    ArrayList<AssociatedDGCollection> associated_dg_collections;
    ArrayList<TLCollection> tls_collections;
    ArrayList<TLCollection> dg_collections;

    public ArrayList<TLCollection> getTls_collections() {
        return tls_collections;
    }
    public ArrayList<AssociatedDGCollection> getAssociated_dg_collections() {
        return associated_dg_collections;
    }
    public ArrayList<TLCollection> getDg_collections() {
        return dg_collections;
    }
}
