/*
 * Holds a COD balance and a salary deduction, both as doubles, unlike TLCollection's long amounts.
 */
package in.teltevan.deliveryguy.CODFlow.DGAccountsModel;

public class DGAccountsData {

    double cod_balance;
    double salary_deduction;

    public double getCod_balance() {
        return cod_balance;
    }

    public double getSalary_deduction() {
        return salary_deduction;
    }
}
