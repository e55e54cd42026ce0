/*
 * Extends the support ViewPager in two ways: horizontal scroll checks also consult
 * ViewUtils.canScrollChild, and DISPATCH_PAGE_TRANSFORMER lets views inside a page react to
 * paging. Once set on a pager, that transformer hands each page and its clamped position to every
 * view in the page's tree that implements PageTransformer.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.telvovia.commonlib.utils.ViewUtils;

@SuppressWarnings("unused")
public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View view, boolean isChild, int delta, int x, int y) {
        // ViewUtils.canScrollChild is consulted only when the default check says no and the view
        // is a group, with the delta negated and no vertical component.
        return super.canScroll(view, isChild, delta, x, y)
                || view instanceof ViewGroup
                && ViewUtils.canScrollChild((ViewGroup) view, -delta, 0, x, y, true);
    }

    private static void dispatchPageTransformation(View page, View rootView,
            float position) {
        // Clamped so nested transformers never see offsets past one page; for example, 1.7 becomes
        // 1.
        position = Math.min(Math.max(position, -1), 1);

        if (rootView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
                final View tempView = ((ViewGroup) rootView).getChildAt(i);
                // A group is only descended into, even if it implements PageTransformer itself,
                // and the page root is never called.
                if (tempView instanceof ViewGroup) {
                    dispatchPageTransformation(page, tempView, position);
                } else if (tempView instanceof PageTransformer) {
                    ((PageTransformer) tempView).transformPage(page, position);
                }
            }
        }
    }

    public static final PageTransformer DISPATCH_PAGE_TRANSFORMER = new PageTransformer() {
        @Override
        public void transformPage(View page, float position) {
            dispatchPageTransformation(page, page, position);
        }
    };

}
