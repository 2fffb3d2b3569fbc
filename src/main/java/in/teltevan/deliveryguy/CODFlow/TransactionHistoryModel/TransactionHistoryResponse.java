/*
 * Gson parses a history response into this type; the success flag and error come through
 * JsonResponse, and the rows come through payload.
 */
package in.teltevan.deliveryguy.CODFlow.TransactionHistoryModel;

import in.teltevan.deliveryguy.Data.Model.JsonResponse;

public class TransactionHistoryResponse extends JsonResponse
{
    TransactionHistoryPayload payload;

    public TransactionHistoryPayload getPayload() {
        return payload;
    }

}
