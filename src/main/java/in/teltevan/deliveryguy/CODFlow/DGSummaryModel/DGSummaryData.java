/*
 * One summary entry per dg_id with its name; cod_amount is text, so any arithmetic needs a parse
 * first.
 */
package in.teltevan.deliveryguy.CODFlow.DGSummaryModel;

public class DGSummaryData
{
    String dg_id;
    String cod_amount;
    String dg_name;

    public String getDg_id() {
        return dg_id;
    }

    public String getCod_amount() {
        return cod_amount;
    }

    public String getDg_name() {
        return dg_name;
    }

}
