/*
 * Payload subclass whose data holds a single DGAccountsData object, not a list.
 */
package in.teltevan.deliveryguy.CODFlow.DGAccountsModel;

import in.teltevan.deliveryguy.Data.Model.Payload;

public class DGAccountsPayload extends Payload
{
    DGAccountsData data;

    public DGAccountsData getData() {
        return data;
    }

}
