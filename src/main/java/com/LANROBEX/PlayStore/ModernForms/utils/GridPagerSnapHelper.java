/*
 * Aligns a grid RecyclerView to page boundaries, a page being pageSize consecutive adapter
 * positions. findSnapView picks the laid-out child whose position is a multiple of pageSize and
 * that lies nearest the start edge. calculateDistanceToFinalSnap gives the scroll that puts such a
 * child flush with the padding. findTargetSnapPosition turns a fling into the first position of
 * the current or the next page. Each method asks the layout manager which way it scrolls, so one
 * axis is measured and the other is left at zero.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * Scrolls a grid RecyclerView page by page: a page holds columns x rows items, and a fling or a
 * drag ends with the first item of a page at the start edge.
 */
public class GridPagerSnapHelper extends SnapHelper {
    private final int pageSize;

    public GridPagerSnapHelper(int columns, int rows) {
        // Clamped to at least 1, so the modulo and division below never see zero; 4 columns by 2
        // rows give pages of 8.
        this.pageSize = Math.max(1, columns * rows);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            // This is the distance of the child's decorated edge from the padding; a positive
            // value scrolls forward to reach it.
            out[0] = layoutManager.getDecoratedLeft(targetView) - layoutManager.getPaddingLeft();
        } else {
            out[1] = layoutManager.getDecoratedTop(targetView) - layoutManager.getPaddingTop();
        }
        return out;
    }

    /**
     * The laid-out page start closest to the start edge.
     */
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        View closest = null;
        int closestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            // Children that do not start a page are skipped; if no page start is laid out, null is
            // returned and no snap happens.
            if (child == null || layoutManager.getPosition(child) % pageSize != 0) {
                continue;
            }
            // The absolute value lets a page start just before the edge compete with one just
            // after it.
            int distance = Math.abs(startOffset(layoutManager, child));
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = child;
            }
        }
        return closest;
    }

    /**
     * A fling forward goes to the page after the one at the start edge, a fling back to that page.
     */
    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        int itemCount = layoutManager.getItemCount();
        if (itemCount == 0) {
            return RecyclerView.NO_POSITION;
        }
        int firstVisible = Integer.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            // A child counts as visible while any part of it lies past the start padding edge: an
            // offset of -30 with a size of 100 still counts.
            if (child != null && startOffset(layoutManager, child) + size(layoutManager, child) > 0) {
                // The smallest adapter position is taken rather than the first child index, since
                // the child order need not follow the positions.
                firstVisible = Math.min(firstVisible, layoutManager.getPosition(child));
            }
        }
        if (firstVisible == Integer.MAX_VALUE) {
            return RecyclerView.NO_POSITION;
        }
        // With a pageSize of 8, a first visible position of 10 is on page 1, and a forward fling
        // targets page 2, position 16.
        int page = firstVisible / pageSize;
        int velocity = layoutManager.canScrollHorizontally() ? velocityX : velocityY;
        // A zero or backward velocity keeps the page at the start edge, so a backward fling
        // settles on it.
        if (velocity > 0) {
            page++;
        }
        // With 20 items and a pageSize of 8, lastPage is 2, so the target never goes past position
        // 16.
        int lastPage = (itemCount - 1) / pageSize;
        return Math.min(page, lastPage) * pageSize;
    }

    /**
     * Negative once the child has scrolled past the start padding.
     */
    private int startOffset(RecyclerView.LayoutManager layoutManager, View child) {
        return layoutManager.canScrollHorizontally()
                ? layoutManager.getDecoratedLeft(child) - layoutManager.getPaddingLeft()
                : layoutManager.getDecoratedTop(child) - layoutManager.getPaddingTop();
    }

    private int size(RecyclerView.LayoutManager layoutManager, View child) {
        return layoutManager.canScrollHorizontally()
                ? layoutManager.getDecoratedMeasuredWidth(child)
                : layoutManager.getDecoratedMeasuredHeight(child);
    }
}
