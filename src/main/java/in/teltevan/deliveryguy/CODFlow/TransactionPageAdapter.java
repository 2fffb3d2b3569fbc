/*
 * Supplies a two-tab pager: position 0 gets a new CollectionFragment titled Collections, and any
 * other position gets a new TransactionHistoryFragment titled Transactions.
 */
package in.teltevan.deliveryguy.CODFlow;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TransactionPageAdapter extends FragmentPagerAdapter {

    /**
     * Must match the length of tabTitles, because getPageTitle indexes that array directly.
     */
    final int PAGE_COUNT = 2;
    private Context context;
    private String tabTitles[] = new String[] { "Collections", "Transactions" };
    public TransactionPageAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each call; FragmentPagerAdapter calls this only when it holds
        // no fragment for that position.
        return position == 0 ? new CollectionFragment() : new TransactionHistoryFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        return tabTitles[position];
    }
}
