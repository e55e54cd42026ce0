/*
 * Maps points from a view into root coordinates through layout offsets, parent scroll and
 * transform matrices, hit-tests views against points, searches a hierarchy for a child that can
 * scroll, sizes views to an aspect ratio, and walks parent chains. Positions travel as one long
 * built with DoubleInt.encode and read back with decodeFirstInt and decodeSecondInt. The static
 * point, rect and matrix buffers are reused by every call, so each method reads a buffer before
 * calling anything that overwrites it. The recursive searches subtract each child's offset to move
 * the point into that child's coordinates before descending.
 */
package com.telvovia.commonlib.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class ViewUtils {

    /**
     * Three-way result for the recursive search: NOT_FOUND means the target is not in this
     * subtree, while FALSE means it was found but the point misses it, which stops the search.
     */
    private final static int RESULT_FALSE = 0;
    private final static int RESULT_TRUE = 1;
    private final static int RESULT_NOT_FOUND = 2;

    /**
     * Scratch buffers shared by all methods, so that no objects are allocated per call.
     */
    private final static float[] LOCATION_POINT = new float[2];
    private final static float[] OFFSET_POINT = new float[2];
    private final static RectF BOUNDS_RECT = new RectF();
    private final static Matrix INVERT_MATRIX = new Matrix();

    /**
     * Converts (x, y) from the view's local coordinates to its root's coordinates. A null view
     * gives (0, 0).
     */
    public static long getLocationAtViewInRootCoordinates(final View view, final int x, final int y, final boolean ignoreViewTransform) {
        if (view != null) {
            final View rootView = view.getRootView();
            long offset;

            LOCATION_POINT[0] = x;
            LOCATION_POINT[1] = y;

            if (view != rootView) {
                // The view's own matrix is applied first, unless the caller asks to ignore it.
                if (!ignoreViewTransform) {
                    final Matrix matrix = view.getMatrix();
                    if (!matrix.isIdentity()) {
                        matrix.mapPoints(LOCATION_POINT);
                    }
                }

                View childView = view;
                while (true) {
                    final ViewParent parent = childView.getParent();
                    if (!(parent instanceof View)) {
                        break;
                    }
                    // Each step adds the child's left/top minus the parent's scroll. For example,
                    // left 50 with parent scrollX 20 adds 30 to x.
                    offset = getViewCoordinatesOffset(childView, false);
                    final View parentView = (View) parent;
                    final Matrix parentMatrix = parentView.getMatrix();
                    LOCATION_POINT[0] += DoubleInt.decodeFirstInt(offset);
                    LOCATION_POINT[1] += DoubleInt.decodeSecondInt(offset);
                    // The loop breaks before the root's matrix is applied, so the result stays in
                    // the root's untransformed space.
                    if (parentView == rootView) {
                        break;
                    }
                    if (!parentMatrix.isIdentity()) {
                        parentMatrix.mapPoints(LOCATION_POINT);
                    }
                    childView = parentView;
                }

            } else {
                // The view is the root, so there are no parent offsets. Ignoring its transform
                // means undoing it with the inverse matrix. A matrix that can't be inverted leaves
                // the point unchanged.
                if (ignoreViewTransform) {
                    final Matrix matrix = view.getMatrix();
                    if (!matrix.isIdentity()) {
                        if (matrix.invert(INVERT_MATRIX)) {
                            INVERT_MATRIX.mapPoints(LOCATION_POINT);
                        }
                    }
                }
            }
            return DoubleInt.encode(Math.round(LOCATION_POINT[0]), Math.round(LOCATION_POINT[1]));
        }
        return DoubleInt.encode(0, 0);
    }

    public static long getLocationsOffsetInRootCoordinates(final View view1, final int x1, final int y1, final boolean ignoreView1Transform,
                                                           final View view2, final int x2, final int y2, final boolean ignoreView2Transform) {

        // Both points are converted to root space and subtracted. Root points (10, 20) and (40,
        // 25) give an offset of (30, 5). If either view is null, the result is (0, 0).
        if (view1 != null && view2 != null) {
            final long location1 = getLocationAtViewInRootCoordinates(view1, x1, y1, ignoreView1Transform);
            final long location2 = getLocationAtViewInRootCoordinates(view2, x2, y2, ignoreView2Transform);

            final int deltaX = DoubleInt.decodeFirstInt(location2) - DoubleInt.decodeFirstInt(location1);
            final int deltaY = DoubleInt.decodeSecondInt(location2) - DoubleInt.decodeSecondInt(location1);
            return DoubleInt.encode(deltaX, deltaY);
        }
        return DoubleInt.encode(0, 0);
    }

    /**
     * The view's position in its parent's scrolled content: left/top minus the parent's
     * scrollX/scrollY, or plain left/top when the parent is not a View. With includeViewTransform,
     * the view's matrix maps this offset point.
     */
    public static long getViewCoordinatesOffset(final View view, final boolean includeViewTransform) {
        if (view != null) {
            final ViewParent parent = view.getParent();
            OFFSET_POINT[0] = view.getLeft() - ((parent instanceof View) ? ((View) parent).getScrollX() : 0);
            OFFSET_POINT[1] = view.getTop() - ((parent instanceof View) ? ((View) parent).getScrollY() : 0);

            if (includeViewTransform) {
                final Matrix matrix = view.getMatrix();
                if (!matrix.isIdentity()) {
                    matrix.mapPoints(OFFSET_POINT);
                }
            }
            return DoubleInt.encode(Math.round(OFFSET_POINT[0]), Math.round(OFFSET_POINT[1]));
        }
        return DoubleInt.encode(0, 0);
    }

    /**
     * Rejects a point only when the group clips. Non-ViewGroups and non-clipping groups give true.
     * The bounds are inclusive and in the group's own coordinates.
     */
    private static boolean isLocationInViewBounds(final View view, final float x, final float y, final boolean ignoreTransform) {
        boolean result = true;
        if (view instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) view;
            boolean checkBounds = false;

            if (android.os.Build.VERSION.SDK_INT >= 21) {
                // On API 21+ a padding-clipping group checks the inner rect. A width of 100 with
                // 10 padding on each side gives left 10, right 90.
                if (vg.getClipToPadding()) {
                    checkBounds = true;
                    BOUNDS_RECT.set(view.getPaddingLeft(), view.getPaddingTop(),
                            view.getWidth() - view.getPaddingRight(), view.getHeight() - view.getPaddingBottom());
                }
            }

            // Before API 18 clipping of children can't be queried, so it is assumed
            if (android.os.Build.VERSION.SDK_INT < 18 || vg.getClipChildren()) {
                // Clipping children overwrites the padding rect, so when both flags are set the
                // full bounds win.
                checkBounds = true;
                BOUNDS_RECT.set(0, 0, view.getWidth(), view.getHeight());
            }

            if (checkBounds) {
                if (!ignoreTransform) {
                    final Matrix matrix = view.getMatrix();
                    if (!matrix.isIdentity()) {
                        matrix.mapRect(BOUNDS_RECT);
                    }
                }

                result = x >= BOUNDS_RECT.left && y >= BOUNDS_RECT.top
                    && x <= BOUNDS_RECT.right && y <= BOUNDS_RECT.bottom;
            }
        }
        return result;
    }
    
    /**
     * The point (x, y) is in the parent's coordinates. A null or hidden view gives false, as does
     * a point the parent would clip away.
     */
    public static boolean isViewAtLocation(final View view, final float x, final float y, final boolean ignoreTransform) {
        if (view != null && view.isShown()) {
            final ViewParent parent = view.getParent();
            if (!(parent instanceof View) || isLocationInViewBounds((View) parent, x, y, ignoreTransform)) {
                //
                //  Get view offset
                //
                final long offset = getViewCoordinatesOffset(view, false);
                // BOUNDS_RECT is set only after the parent check, because isLocationInViewBounds
                // also writes it.
                BOUNDS_RECT.set(0, 0, view.getWidth(), view.getHeight());

                //
                //  Get view matrix
                //
                Matrix matrix = view.getMatrix();
                // The view's matrix is applied to its own-size rect before the offset moves the
                // rect to the view's place in the parent.
                if (!matrix.isIdentity()) {
                    matrix.mapRect(BOUNDS_RECT);
                }

                //
                //  Add view offset
                //
                BOUNDS_RECT.offset(DoubleInt.decodeFirstInt(offset), DoubleInt.decodeSecondInt(offset));

                //
                //  Process parent view matrix
                //
                if (parent instanceof View && !ignoreTransform) {
                    // The parent's matrix is skipped when ignoreTransform is set.
                    final View parentView = (View) parent;
                    matrix = parentView.getMatrix();
                    if (!matrix.isIdentity()) {
                        matrix.mapRect(BOUNDS_RECT);
                    }
                }

                return x >= BOUNDS_RECT.left && y >= BOUNDS_RECT.top
                       && x <= BOUNDS_RECT.right && y <= BOUNDS_RECT.bottom;
            }
        }
        return false;
    }

    public static boolean isViewAtLocation(final ViewGroup root, final View targetView, final float x, final float y, final boolean ignoreTransform) {
        // True only when the target is found under root and the point hits it. A missing target
        // gives false.
        return isChildViewAtLocation(root, targetView, x, y, ignoreTransform) == RESULT_TRUE;
    }

    /**
     * Depth-first search in child index order, with the point in root's coordinates. The first
     * subtree that finds the target decides the result. Recursive calls always pass false for
     * ignoreTransform.
     */
    private static int isChildViewAtLocation(final ViewGroup root, final View targetView, final float x, final float y, final boolean ignoreTransform) {
        int result = RESULT_NOT_FOUND;
        if (root != null && targetView != null && targetView.isShown()) {
            //
            //  Check root view's bounds
            //
            if (isLocationInViewBounds(root, x, y, ignoreTransform)) {
                //
                //  Enumerate child views
                //
                final int count = root.getChildCount();
                for (int i = 0; i < count; ++i) {
                    final View childView = root.getChildAt(i);
                    if (childView == targetView) {
                        // The direct hit test runs with the point still in root's coordinates,
                        // which are the target's parent's coordinates here.
                        result = isViewAtLocation(targetView, x, y, ignoreTransform) ? RESULT_TRUE : RESULT_FALSE;
                        break;
                    }

                    if (childView instanceof ViewGroup) {
                        final long offset = getViewCoordinatesOffset(childView, false);
                        result = isChildViewAtLocation((ViewGroup) childView, targetView,
                                x - DoubleInt.decodeFirstInt(offset), y - DoubleInt.decodeSecondInt(offset), false);
                        if (result != RESULT_NOT_FOUND) {
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public static boolean canScrollChild(final ViewGroup root, final int dx, final int dy, final float x, final float y, final boolean ignoreTransform) {
        // A zero dx and dy gives false without any search.
        if (root != null && root.isShown() && root.isEnabled() && (dx != 0 || dy != 0)) {
            //
            //  Enumerate child views
            //
            final int count = root.getChildCount();
            // Children are scanned from last to first, so later-drawn, top-most children are
            // tested first.
            for (int i = count - 1; i >= 0; --i) {
                final View childView = root.getChildAt(i);

                //
                //  Check if view is at destination location and can scroll
                //
                if (isViewAtLocation(childView, x, y, ignoreTransform) && canScroll(childView, dx, dy)) {
                    return true;
                }

                //
                //  Recursively check child view groups
                //
                if (childView instanceof ViewGroup) {
                    final long offset = getViewCoordinatesOffset(childView, false);
                    if (canScrollChild((ViewGroup) childView, dx, dy, x - DoubleInt.decodeFirstInt(offset), y - DoubleInt.decodeSecondInt(offset), false)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * With both deltas non-zero, both axes must be able to scroll. A negative dx or dy checks
     * scrolling left or up, and a positive one right or down.
     */
    public static boolean canScroll(final View view, final int dx, final int dy) {
        boolean result = false;
        if (view != null && view.isShown() && view.isEnabled()) {
            if (dx != 0 && dy != 0) {
                if (ViewCompat.canScrollHorizontally(view, dx) && ViewCompat.canScrollVertically(view, dy)) {
                    result = true;
                }
            } else if (dx != 0) {
                result = ViewCompat.canScrollHorizontally(view, dx);
            } else if (dy != 0) {
                result = ViewCompat.canScrollVertically(view, dy);
            }
        }
        return result;
    }

    /**
     * Adjusts one measured dimension so that the content area (size minus padding) matches
     * aspectRatio = width / height. It reads the current measured size, so the view must already
     * be measured. A NaN or zero ratio, or both specs EXACTLY, leaves the size as it is.
     */
    public static void measureViewByAspectRatio(final MeasurableView measurableView, final int widthMeasureSpec, final int heightMeasureSpec, float aspectRatio, final int maxWidth, final int maxHeight) {
        if (measurableView == null) {
            return;
        }

        //
        //  Parse measurements
        //
        final int widthMode = android.view.View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = android.view.View.MeasureSpec.getMode(heightMeasureSpec);
        boolean isWidthDynamic = (widthMode != android.view.View.MeasureSpec.EXACTLY);
        boolean isHeightDynamic = (heightMode != android.view.View.MeasureSpec.EXACTLY);

        if (!Float.isNaN(aspectRatio) && aspectRatio != 0.0f && (isWidthDynamic || isHeightDynamic)) {
            //
            //  Get paddings
            //
            final int paddingLeft = measurableView.getPaddingLeft();
            final int paddingTop = measurableView.getPaddingTop();
            final int paddingRight = measurableView.getPaddingRight();
            final int paddingBottom = measurableView.getPaddingBottom();

            // When neither side is exact, an UNSPECIFIED side is the one to resize. If both are
            // AT_MOST, both proposals are tried, and a side stays adjustable only if its result
            // fits within the current measurement.
            if (isWidthDynamic && isHeightDynamic) {
                isWidthDynamic = (widthMode != android.view.View.MeasureSpec.AT_MOST);
                isHeightDynamic = (heightMode != android.view.View.MeasureSpec.AT_MOST);
                if (!isWidthDynamic && !isHeightDynamic) {
                    // With a measured height of 110, top and bottom padding of 5 and a ratio of 2,
                    // the content height is 100, so the proposed width is 200 plus the horizontal
                    // padding.
                    final int proposedWidth = Math.round((measurableView.getMeasuredHeight() - paddingTop - paddingBottom) * aspectRatio) + paddingLeft + paddingRight;
                    final int adjustedWidth = resolveAdjustedSize(proposedWidth, maxWidth, widthMeasureSpec);
                    final int proposedHeight = Math.round((measurableView.getMeasuredWidth() - paddingLeft - paddingRight) / aspectRatio) + paddingTop + paddingBottom;
                    final int adjustedHeight = resolveAdjustedSize(proposedHeight, maxHeight, heightMeasureSpec);
                    isWidthDynamic = (adjustedWidth <= measurableView.getMeasuredWidth());
                    isHeightDynamic = (adjustedHeight <= measurableView.getMeasuredHeight());
                }

                // Both sides still adjustable, as when both specs are UNSPECIFIED or both
                // proposals fit, is ambiguous, so nothing is applied.
                if (isWidthDynamic && isHeightDynamic) {
                    return;
                }
            }

            //
            //  Process width
            //
            if (isWidthDynamic) {
                final int proposedWidth = Math.round((measurableView.getMeasuredHeight() - paddingTop - paddingBottom) * aspectRatio) + paddingLeft + paddingRight;
                final int adjustedWidth = resolveAdjustedSize(proposedWidth, maxWidth, widthMeasureSpec);
                measurableView.applyMeasuredDimension(adjustedWidth, measurableView.getMeasuredHeight());
            }

            //
            //  Process height
            //
            else if (isHeightDynamic) {
                // The proposed height is the content width divided by the ratio, plus the vertical
                // padding.
                final int proposedHeight = Math.round((measurableView.getMeasuredWidth() - paddingLeft - paddingRight) / aspectRatio) + paddingTop + paddingBottom;
                final int adjustedHeight = resolveAdjustedSize(proposedHeight, maxHeight, heightMeasureSpec);
                measurableView.applyMeasuredDimension(measurableView.getMeasuredWidth(), adjustedHeight);
            }
        }
    }

    /**
     * EXACTLY forces the spec size. AT_MOST caps the desired size by both the spec and maxSize, so
     * desired 300 with AT_MOST 250 and max 400 gives 250. UNSPECIFIED caps only by maxSize.
     */
    private static int resolveAdjustedSize(final int desiredSize, final int maxSize, final int measureSpec) {
        int result = desiredSize;
        final int specMode = android.view.View.MeasureSpec.getMode(measureSpec);
        final int specSize = android.view.View.MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case android.view.View.MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case android.view.View.MeasureSpec.AT_MOST:
                // Parental size is the maximum bound.
                result = Math.min(Math.min(result, specSize), maxSize);
                break;
            case android.view.View.MeasureSpec.UNSPECIFIED:
                result = Math.min(result, maxSize);
                break;
            default:
                result = desiredSize;
                break;
        }
        return result;
    }

    public static void bringViewToFront(final View view) {
        if (view != null) {
            view.bringToFront();

            // Below KitKat, layout and redraw are requested explicitly after the reorder.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                view.requestLayout();
                view.invalidate();
            }
        }
    }

    public static void sendViewToBack(final View view) {
        if (view != null) {
            // Removing the view and re-adding it at index 0 puts it first in the child order,
            // which makes it draw beneath its siblings. A view without a ViewGroup parent is left
            // alone.
            final ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                final ViewGroup vg = (ViewGroup) parent;
                vg.removeView(view);
                vg.addView(view, 0);
            }
        }
    }

    /**
     * Returns the last ancestor that is a View, or null if the direct parent is not a View.
     */
    public static ViewParent getTopmostParent(final View view) {
        ViewParent topmostParent = null;
        if (view != null) {
            ViewParent parent = view.getParent();
            while (parent instanceof View) {
                topmostParent = parent;
                parent = parent.getParent();
            }
        }
        return topmostParent;
    }

    public static View getTopmostParentView(final View view) {
        View topmostView = null;
        if (view != null) {
            ViewParent parent = view.getParent();
            while (parent instanceof View) {
                topmostView = (View) parent;
                parent = parent.getParent();
            }
        }
        return topmostView;
    }

    /**
     * Stops at the first ancestor that is not a ViewGroup.
     */
    public static ViewGroup getTopmostParentViewGroup(final View view) {
        ViewGroup topmostView = null;
        if (view != null) {
            ViewParent parent = view.getParent();
            while (parent instanceof ViewGroup) {
                topmostView = (ViewGroup) parent;
                parent = parent.getParent();
            }
        }
        return topmostView;
    }

    /**
     * Compares by identity up the whole ViewParent chain, including parents that are not Views.
     */
    public static boolean hasParent(final View view, final ViewParent potentialParent) {
        if (view != null && potentialParent != null) {
            ViewParent parent = view.getParent();
            if (parent != null) {
                do {
                    if (parent == potentialParent) {
                        return true;
                    }
                    parent = parent.getParent();
                } while (parent != null);
            }
        }
        return false;
    }

    /**
     * Returns the nearest ancestor that is an instance of the class, or null. The cast is
     * unchecked but is guarded by isInstance.
     */
    public static <T> T findParent(final View view, final Class<T> potentialParentClass) {
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent != null) {
                do {
                    if (potentialParentClass.isInstance(parent)) {
                        return (T) parent;
                    }
                    parent = parent.getParent();
                } while (parent != null);
            }
        }
        return null;
    }

    /**
     * What measureViewByAspectRatio needs from a view: its measured size and padding, plus
     * applyMeasuredDimension, which receives the adjusted width and height.
     */
    public interface MeasurableView {
        int getMeasuredWidth();
        int getMeasuredHeight();
        void applyMeasuredDimension(int width, int height);
        int getPaddingLeft();
        int getPaddingTop();
        int getPaddingRight();
        int getPaddingBottom();
    }
}
