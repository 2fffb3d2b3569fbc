/*
 * JsonResponse subtype whose payload is a TLPayload, the list of TLDetail entries.
 */
package in.teltevan.deliveryguy.Data.Model.TLData;

import in.teltevan.deliveryguy.Data.Model.JsonResponse;

public class TLJsonResponse extends JsonResponse {
    TLPayload payload;

    public TLPayload getPayload() {
        return payload;
    }
}
