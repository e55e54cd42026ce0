/*
 * Feeds a ViewPager from a list of page objects, using each page object itself as the pager's key
 * and storing it as the tag of the view that shows it. instantiateItem reuses a cached view for
 * the page's class or asks the subclass to create one, adds it to the container, tracks it weakly
 * and fills it. destroyItem lets the subclass release the view, detaches it and returns it to the
 * cache. notifyDataSetChanged refills every still-live attached view before the pager re-queries
 * positions through getItemPosition.
 */
package com.telvovia.commonlib.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.telvovia.commonlib.utils.Assert;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class AbsViewPagerAdapter<Page> extends PagerAdapter {
    public interface PageImpl<Page> {
        int getPageViewResourceId(final AbsViewPagerAdapter<Page> adapter);

        void updatePageView(final AbsViewPagerAdapter<Page> adapter, final View pageView);

        void handlePageViewDestroy(final AbsViewPagerAdapter<Page> adapter, final View pageView);
    }

    /**
     * Holds at most one detached view per page class name: a second addViewToCache for the same
     * class replaces the first, and getViewFromCache removes the entry so one view is never handed
     * out twice. Example: two pages of the same class destroyed in turn leave only the second view
     * cached.
     */
    private static class ViewsCache<Page> {
        private HashMap<String, View> mCache = new HashMap<>();

        public void addViewToCache(final Page page, final View view) {
            mCache.put(page.getClass().getName(), view);
        }

        public View getViewFromCache(final Page page) {
            return mCache.remove(page.getClass().getName());
        }

        public void clear() {
            mCache.clear();
        }
    }

    private final ViewsCache<Page> mViewsCache = new ViewsCache<>();
    private final Context mContext;
    private List<Page> mPages = null;
    /**
     * Weak references let views dropped without destroyItem be garbage collected; dead entries are
     * pruned in destroyItem and notifyDataSetChanged.
     */
    private LinkedList<WeakReference<View>> mAttachedViews = new LinkedList<>();

    public AbsViewPagerAdapter(final Context context,
                               final List<Page> pages) {
        super();
        mContext = context;
        mPages = pages;
    }

    public void invalidateCache() {
        mViewsCache.clear();
    }

    public Context getContext() {
        return mContext;
    }

    public void setPages(final List<Page> pages) {
        mPages = pages;
        notifyDataSetChanged();
    }

    /**
     * The tag is set after filling, so it names the page the view now shows; isViewFromObject and
     * destroyItem both rely on it.
     */
    private void updateView(final View view, final Page page) {
        updateViewForPage(view, page);
        view.setTag(page);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        if (mPages == null) {
            Assert.ASSERT();
            return null;
        }

        final Page page = mPages.get(position);
        View view = mViewsCache.getViewFromCache(page);
        if (view == null) {
            view = createViewForPage(page);
        }
        if (view == null) {
            Assert.ASSERT();
            return null;
        }

        container.addView(view, 0);
        mAttachedViews.add(new WeakReference<View>(view));

        updateView(view, page);
        // The page, not the view, is the key object handed to the pager; isViewFromObject matches
        // it to a view by reference equality with the tag.
        return page;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // Walks children from the end so removeViewAt(i) does not shift the indices still to be
        // visited.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            final View view = container.getChildAt(i);
            if (isViewFromObject(view, object)) {
                final Page page = (Page) view.getTag();
                if (page != null) {
                    handleViewDestroyForPage(view, page);
                }
                container.removeViewAt(i);

                final Iterator<WeakReference<View>> iter = mAttachedViews.iterator();
                while (iter.hasNext()) {
                    final View v = iter.next().get();
                    if (v == null || v == view) {
                        iter.remove();
                    }
                }

                // Cached only after removal from the container, so a reused view has no parent
                // when instantiateItem adds it again.
                if (page != null) {
                    mViewsCache.addViewToCache(page, view);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return (mPages != null ? mPages.size() : 0);
    }

    @Override
    public int getItemPosition(final Object object) {
        // indexOf compares with equals; a page no longer in the list yields POSITION_NONE, which
        // makes the pager destroy its view. Example: after setPages drops page P,
        // getItemPosition(P) returns POSITION_NONE.
        final int index = (mPages != null ? mPages.indexOf(object) : -1);
        return (index >= 0 ? index : POSITION_NONE);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return (view.getTag() == object);
    }

    @Override
    public void notifyDataSetChanged() {
        final Iterator<WeakReference<View>> iter = mAttachedViews.iterator();
        while (iter.hasNext()) {
            final View view = iter.next().get();
            if (view != null) {
                // Each live view is refilled with the page in its own tag, which may already be
                // missing from mPages.
                updateView(view, (Page) view.getTag());
            } else {
                iter.remove();
            }
        }

        super.notifyDataSetChanged();
    }

    public Object getItemAt(final int position) {
        return (mPages != null ? mPages.get(position) : null);
    }

    protected abstract View createViewForPage(final Page page);

    protected abstract void updateViewForPage(final View view, final Page page);

    protected abstract void handleViewDestroyForPage(final View view, final Page page);
}
