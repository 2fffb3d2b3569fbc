/*
 * One transaction-history row: the amount and salary deduction as doubles, plus the date, status
 * and type as strings that are not parsed here.
 */
package in.teltevan.deliveryguy.CODFlow.TransactionHistoryModel;

public class Transaction
{
    double cod_amount;
    String date;

    public String getTransaction_status() {
        return transaction_status;
    }

    String transaction_status;

    public double getCod_amount() {
        return cod_amount;
    }

    public String getDate() {
        return date;
    }

    public String getTransaction_type() {
        return transaction_type;
    }

    public double getSalary_deduction() {
        return salary_deduction;
    }

    String transaction_type;
    double salary_deduction;
}
