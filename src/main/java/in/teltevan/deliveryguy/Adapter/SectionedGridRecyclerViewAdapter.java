/*
 * Interleaves full-width title rows with the cells of a wrapped RecyclerView adapter in a grid.
 * Positions in this adapter count headers too. setSections computes where each header lands, and
 * sectionAt and sectionedPositionToPosition map a position to either a header or the wrapped
 * adapter's own position. The span lookup makes headers fill a whole row. Wrapped view types are
 * shifted by one so that type 0 belongs only to headers.
 */
package in.teltevan.deliveryguy.Adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import in.teltevan.deliveryguy.R;

/**
 * Wraps a grid adapter and puts a full-width header row before each section's cells. A section
 * starting at item p of the wrapped adapter and being the n-th section has its header at position
 * p + n, so the cells follow it.
 */
public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Wrapped types get +1 in getItemViewType and −1 in onCreateViewHolder, so a wrapped type of 0
     * never collides with this one.
     */
    private static final int SECTION_TYPE = 0;

    private final Context mContext;
    private final RecyclerView.Adapter mBaseAdapter;
    private Section[] mSections = new Section[0];

    public SectionedGridRecyclerViewAdapter(Context context, RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
        mContext = context;
        mBaseAdapter = baseAdapter;
        // A full change in the wrapped adapter becomes a full change here, so headers and cells
        // are rebound together.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });

        // The RecyclerView must already have a GridLayoutManager; otherwise this cast or the call
        // below fails.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A header takes the full span count, for example 3 of 3 columns; each cell takes
                // 1.
                return isSectionHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    public static class Section {
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title, int count) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    /**
     * Sections must come in the order of their first positions; a section's count is not needed,
     * the next section or the end of the wrapped adapter ends it.
     */
    public void setSections(Section[] sections) {
        mSections = sections;
        for (int i = 0; i < sections.length; i++) {
            // Example: first positions 0 and 3 give headers at 0 and 4, so wrapped items 0–2 sit
            // at 1–3 and items from 3 onward start at 5.
            sections[i].sectionedPosition = sections[i].firstPosition + i;
        }
        notifyDataSetChanged();
    }

    private Section sectionAt(int position) {
        // Returns null for every cell position, which is how isSectionHeader tells cells from
        // headers.
        for (Section section : mSections) {
            if (section.sectionedPosition == position) {
                return section;
            }
        }
        return null;
    }

    boolean isSectionHeader(int position) {
        return sectionAt(position) != null;
    }

    /**
     * offset counts the headers at or before the position. With headers at 0 and 4, position 6
     * passes both, so 6 − 2 gives wrapped item 4. The break relies on sections being in ascending
     * order.
     */
    int sectionedPositionToPosition(int sectionedPosition) {
        int offset = 0;
        for (Section section : mSections) {
            if (section.sectionedPosition > sectionedPosition) {
                break;
            }
            offset++;
        }
        return sectionedPosition - offset;
    }

    @Override
    public int getItemCount() {
        // For example, 10 wrapped items with 2 sections give 12 rows.
        return mBaseAdapter.getItemCount() + mSections.length;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            // The section_header layout's root must be a TextView. The anonymous subclass exists
            // because RecyclerView.ViewHolder is abstract.
            TextView title = (TextView) LayoutInflater.from(mContext).inflate(R.layout.section_header, parent, false);
            return new RecyclerView.ViewHolder(title) {
            };
        }
        return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Section section = sectionAt(position);
        if (section != null) {
            ((TextView) holder.itemView).setText(section.title);
        } else {
            // The wrapped adapter binds its own holder at the translated position, so it never
            // sees header positions.
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }
}
