/*
 * JsonResponse subclass adding a DGAccountsPayload, whose data holds the balance figures.
 */
package in.teltevan.deliveryguy.CODFlow.DGAccountsModel;

import in.teltevan.deliveryguy.Data.Model.JsonResponse;

public class DGAccountsJsonResponse extends JsonResponse
{

    DGAccountsPayload payload;

    public DGAccountsPayload getPayload() {
        return payload;
    }
}
