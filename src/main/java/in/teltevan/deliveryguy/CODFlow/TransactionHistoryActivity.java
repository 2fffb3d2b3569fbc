/*
 * Shows COD history: a ViewPager whose pages come from TransactionPageAdapter, linked to a
 * TabLayout. The toolbar gets an up arrow. parentLayout and txtInternetStatus are the inherited
 * fields used by BaseActivity's helpers.
 */
package in.teltevan.deliveryguy.CODFlow;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import in.teltevan.deliveryguy.Activity.BaseActivity;
import in.teltevan.deliveryguy.R;

/**
 * COD history: the Collections and Transactions tabs.
 */
public class TransactionHistoryActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_history);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The up arrow sends android.R.id.home, which onOptionsItemSelected handles.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("History");
        }
        txtInternetStatus = findViewById(R.id.time);
        parentLayout = findViewById(R.id.root_view);

        ViewPager viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new TransactionPageAdapter(getSupportFragmentManager(), this));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as Back, returning to the previous screen. Every item, home included, is still
        // passed to super afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
