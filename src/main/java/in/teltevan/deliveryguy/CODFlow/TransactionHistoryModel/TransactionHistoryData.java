/*
 * One page of history: its rows in all_transactions, plus total_pages and total_count for the
 * whole history; TransactionHistoryFragment pages until total_pages.
 */
package in.teltevan.deliveryguy.CODFlow.TransactionHistoryModel;

import java.util.ArrayList;

public class TransactionHistoryData {
    int total_pages;

    public int getTotal_pages() {
        return total_pages;
    }

    public int getTotal_count() {
        return total_count;
    }

    public ArrayList<Transaction> getAll_transactions() {
        return all_transactions;
    }

    int total_count;
    ArrayList<Transaction> all_transactions;
}
