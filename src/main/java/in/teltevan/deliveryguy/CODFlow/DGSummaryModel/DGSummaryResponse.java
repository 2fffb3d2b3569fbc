/*
 * JsonResponse subclass exposing the DGSummaryPayload that carries the summary list.
 */
package in.teltevan.deliveryguy.CODFlow.DGSummaryModel;

import in.teltevan.deliveryguy.Data.Model.JsonResponse;

public class DGSummaryResponse extends JsonResponse
{
    DGSummaryPayload payload;

    public DGSummaryPayload getPayload() {
        return payload;
    }

}
