/*
 * Pairs a vendor id with a vendor name, and treats two vendors as equal only when both fields
 * match.
 */
package in.teltevan.deliveryguy.CreateOrder.DGAssociatedVendorModel;

public class Vendor {

    String vendor_id;
    String vendor_name;

    public Vendor(String vendor_name, String vendor_id) {
        this.vendor_name = vendor_name;
        this.vendor_id = vendor_id;
    }

    public String getVendor_id() {
        return vendor_id;
    }

    public String getVendor_name() {
        return vendor_name;
    }

    /**
     * ArrayList.contains in DataManager.getVendorDetails uses this equality to drop repeated
     * vendors.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null)
            return false;

        if (obj instanceof Vendor) {
            return ((Vendor) obj).getVendor_id().equals(this.vendor_id)
                    && ((Vendor) obj).getVendor_name().equals(this.vendor_name);
        }


        return false;
    }
}
