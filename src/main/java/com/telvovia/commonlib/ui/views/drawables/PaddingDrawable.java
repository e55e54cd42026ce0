package com.telvovia.commonlib.ui.views.drawables;

/**
 * A drawable that draws inside its bounds less a padding.
 */
public interface PaddingDrawable {
    void setPadding(int left, int top, int right, int bottom);
}
