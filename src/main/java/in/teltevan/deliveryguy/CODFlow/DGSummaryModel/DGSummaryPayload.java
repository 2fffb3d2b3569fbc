/*
 * Payload subclass whose data is a list of DGSummaryData entries, null until filled.
 */
package in.teltevan.deliveryguy.CODFlow.DGSummaryModel;

import in.teltevan.deliveryguy.Data.Model.Payload;

import java.util.ArrayList;

public class DGSummaryPayload extends Payload
{
    ArrayList<DGSummaryData> data;

    public ArrayList<DGSummaryData> getData() {
        return data;
    }
}
