/*
 * Wraps a JSON response whose payload is an AssociatedVendorPayload holding the vendor list.
 */
package in.teltevan.deliveryguy.CreateOrder.DGAssociatedVendorModel;

import in.teltevan.deliveryguy.Data.Model.JsonResponse;

public class AssociatedVendorRespone extends JsonResponse {

    AssociatedVendorPayload payload;

    public AssociatedVendorPayload getPayload() {
        return payload;
    }
}
