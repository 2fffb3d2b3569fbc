/*
 * Payload subclass whose data holds the TransactionHistoryData for one page.
 */
package in.teltevan.deliveryguy.CODFlow.TransactionHistoryModel;

import in.teltevan.deliveryguy.Data.Model.Payload;

public class TransactionHistoryPayload extends Payload
{
    TransactionHistoryData data;

    public TransactionHistoryData getData() {
        return data;
    }
}
