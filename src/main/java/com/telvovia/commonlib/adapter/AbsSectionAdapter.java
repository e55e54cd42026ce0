package com.telvovia.commonlib.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter based on list of {@link AbsSection extended sections}.
 * Each secton is represented with adapter of it's own with series of {@link Adapter data changes support}
 */
public abstract class AbsSectionAdapter<Section extends AbsSectionAdapter.AbsSection> extends BaseAdapter {
    /**
     * View type 0 is reserved for captions. Section item types are shifted to start at 1.
     */
    private static final int TYPE_SECTION = 0;

    /**
     * Abstract section definition
     */
    protected static abstract class AbsSection {
        /**
         * Section is visible
         */
        public static final int VISIBLE = 3;

        /**
         * Section is invisible
         */
        public static final int INVISIBLE = 0;

        /**
         * Visible flag for caption
         */
        public static final int FLAG_VISIBLE_CAPTION = 1;

        /**
         * Visible flag for items
         */
        public static final int FLAG_VISIBLE_ITEMS = 2;

        /**
         * Shorthand for only caption visible
         */
        public static final int VISIBLE_CAPTION_ONLY = FLAG_VISIBLE_CAPTION;

        /**
         * Shorthand for only items visible
         */
        public static final int VISIBLE_ITEMS_ONLY = FLAG_VISIBLE_ITEMS;

        private final Adapter mAdapter;
        private final int mVisibility;

        /**
         * Constructor
         *
         * @param adapter   Section items adapter. The list based adapter
         * @param visibility Visible flags
         * @see #VISIBLE
         * @see #INVISIBLE
         * @see #FLAG_VISIBLE_CAPTION
         * @see #FLAG_VISIBLE_ITEMS
         */
        public AbsSection(final Adapter adapter, final int visibility) {
            mAdapter = adapter;
            mVisibility = visibility;
        }

        /**
         * Returns reference to values adapter
         */
        public Adapter getAdapter() {
            return mAdapter;
        }

        /**
         * Returns bit flags defining the visibility of caption and items
         */
        public int getVisibility() {
            return mVisibility;
        }

        /**
         * Returns @true if caption is visible
         */
        public boolean isCaptionVisible() {
            return ((mVisibility & FLAG_VISIBLE_CAPTION) != 0);
        }

        /**
         * Returns @true if items are visible
         */
        public boolean isItemsVisible() {
            return ((mVisibility & FLAG_VISIBLE_ITEMS) != 0);
        }

    }

    /**
     * The default section implementation that represents simple text caption
     */
    public static class DefaultSection extends AbsSection {
        private final String mText;

        /**
         * Constructor
         *
         * @param text      Caption text
         * @param adapter   Section items adapter. The list based adapter
         * @param visibility Visible flags
         * @see #VISIBLE
         * @see #INVISIBLE
         * @see #FLAG_VISIBLE_CAPTION
         * @see #FLAG_VISIBLE_ITEMS
         */
        public DefaultSection(final String text, final Adapter adapter, final int visibility) {
            super(adapter, visibility);
            mText = text;
        }

        /**
         * Returns the caption text
         */
        public String getText() {
            return mText;
        }
    }

    private final List<AbsSection> mSections;

    /**
     * Constructor
     *
     * @param sections Initial list of {@link AbsSection extended sections}
     */
    public AbsSectionAdapter(final List<AbsSection> sections) {
        super();
        // The list is kept by reference. Changing it through getSections() moves positions, and
        // nothing here notifies observers of that.
        mSections = (sections != null ? sections : new ArrayList<AbsSection>());
    }

    /**
     * The default constructor
     */
    public AbsSectionAdapter() {
        this(null);
    }

    /**
     * Returns reference to the list of attached {@link AbsSection extended sections}.
     * The method becomes handy in order to dynamically change sections state or to
     * construct the entities on-the-fly
     */
    public List<AbsSection> getSections() {
        return mSections;
    }

    @Override
    public Object getItem(final int i) {
        Object object = null;
        int relativePosition = i;

        // Flat layout: each section takes one row for a visible caption plus its adapter's count
        // if items are visible. Example: A (caption and 3 items) then B (items only, 2) gives 0 =
        // A caption, 1..3 = A items 0..2, 4..5 = B items 0..1.
        for (AbsSection section : mSections) {
            if (relativePosition == 0 && section.isCaptionVisible()) {
                object = section;
                break;
            }

            int sectionItemsCount = 0;

            if (section.isCaptionVisible()) {
                sectionItemsCount++;
            }

            if (section.isItemsVisible()) {
                sectionItemsCount += section.getAdapter().getCount();
                if (relativePosition < sectionItemsCount) {
                    // The caption takes local slot 0, so item indexes are one less than the local
                    // position.
                    object = section.getAdapter().getItem(section.isCaptionVisible() ? relativePosition - 1 : relativePosition);
                    break;
                }
            }

            // Converts the position to the next section's local coordinates.
            relativePosition -= sectionItemsCount;
        }

        // Null when the position is past the last row or negative.
        return object;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (AbsSection section : mSections) {
            if (section.isCaptionVisible()) {
                count++;
            }
            if (section.isItemsVisible()) {
                count += section.getAdapter().getCount();
            }
        }
        return count;
    }

    /**
     * Counts view types of every section, including invisible ones, so the total stays the same
     * when visibility changes.
     */
    @Override
    public int getViewTypeCount() {
        int count = 1;
        for (AbsSection section : mSections) {
            // Section k's types occupy 1 + the sum of the counts of earlier sections. Example: A
            // with 2 types and B with 1 gives A = 1..2, B = 3, total 4.
            count += section.getAdapter().getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(final int i) {
        // Stays -1 for positions outside the list.
        int type = -1;
        int typeIndex = 1;
        int relativePosition = i;

        for (AbsSection section : mSections) {
            int sectionItemsCount = 0;

            if (section.isCaptionVisible()) {
                if (relativePosition == 0) {
                    type = TYPE_SECTION;
                    break;
                }
                sectionItemsCount++;
            }

            if (section.isItemsVisible()) {
                sectionItemsCount += section.getAdapter().getCount();
                if (relativePosition < sectionItemsCount) {
                    type = typeIndex + section.getAdapter().getItemViewType(section.isCaptionVisible() ? relativePosition - 1 : relativePosition);
                    break;
                }
            }

            // Advances even for sections whose rows are hidden, matching the offsets counted in
            // getViewTypeCount.
            typeIndex += section.getAdapter().getViewTypeCount();
            relativePosition -= sectionItemsCount;
        }

        return type;
    }

    @Override
    public long getItemId(final int i) {
        // Caption rows and out-of-range positions get id -1.
        long id = -1;
        int relativePosition = i;

        for (AbsSection section : mSections) {
            if (relativePosition == 0 && section.isCaptionVisible()) {
                break;
            }

            int sectionItemsCount = 0;

            if (section.isCaptionVisible()) {
                sectionItemsCount++;
            }

            if (section.isItemsVisible()) {
                sectionItemsCount += section.getAdapter().getCount();
                if (relativePosition < sectionItemsCount) {
                    id = section.getAdapter().getItemId(section.isCaptionVisible() ? relativePosition - 1 : relativePosition);
                    break;
                }
            }

            relativePosition -= sectionItemsCount;
        }

        return id;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Caption rows are disabled, so not every row is enabled.
        return false;
    }

    @Override
    public boolean isEnabled(final int i) {
        boolean isSectionVisible = false;
        for (AbsSection section : mSections) {
            if (section.isCaptionVisible()) {
                isSectionVisible = true;
                break;
            }
        }
        // When no section shows a caption, every row is enabled and the type walk is skipped.
        return !(isSectionVisible && getItemViewType(i) == TYPE_SECTION);
    }

    @Override
    public View getView(final int i, final View view, final ViewGroup viewGroup) {
        View result = null;
        int relativePosition = i;

        for (AbsSection section : mSections) {
            if (relativePosition == 0 && section.isCaptionVisible()) {
                // Receives the absolute list position, not the section-relative one.
                result = getSectionView(i, view, viewGroup);
                break;
            }

            int sectionItemsCount = 0;

            if (section.isCaptionVisible()) {
                sectionItemsCount++;
            }

            if (section.isItemsVisible()) {
                sectionItemsCount += section.getAdapter().getCount();
                if (relativePosition < sectionItemsCount) {
                    // The recycled view is passed straight through. Each section has its own view
                    // type range, so a recycled view always comes from the same section's adapter.
                    result = section.getAdapter().getView(section.isCaptionVisible() ? relativePosition - 1 : relativePosition, view, viewGroup);
                    break;
                }
            }

            relativePosition -= sectionItemsCount;
        }

        return result;
    }

    protected abstract View getSectionView(final int position, final View view, final ViewGroup root);
}
