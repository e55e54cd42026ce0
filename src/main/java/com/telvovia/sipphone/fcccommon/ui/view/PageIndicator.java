/*
 * Gives AbsViewPagerIndicator its configuration through getIndicatorConfig, and passes the
 * constructors straight through for creation in code or from XML.
 */
package com.telvovia.sipphone.fcccommon.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.telvovia.commonlib.ui.views.AbsViewPagerIndicator;

/**
 * Page indicator of the profiles pager, drawn with AbsViewPagerIndicator's default sizes and
 * colors.
 */
public class PageIndicator extends AbsViewPagerIndicator {

    /**
     * Static and built once with the no-argument constructor, so all indicators share this one
     * object and any change to its fields would show in each of them.
     */
    private static final IndicatorConfig INDICATOR_CONFIG = new IndicatorConfig();

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public PageIndicator(Context context) {
        super(context);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Overridden methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected IndicatorConfig getIndicatorConfig() {
        // The same instance on every call, never a new one.
        return INDICATOR_CONFIG;
    }
}
