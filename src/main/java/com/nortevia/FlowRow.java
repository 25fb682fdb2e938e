/*
 * Lays children out in wrapping rows. onMeasure runs a greedy wrap to find the widest row and the
 * summed row heights, and onLayout repeats the same wrap against the final width before placing
 * each row. Every child is sized by its margin box, and children whose params carry no margins are
 * read through margins() as having zero margins. GONE children take no space and never start a
 * row.
 */
package com.nortevia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, wrapping to a new row when the width
 * runs out. Each child is centred vertically within its row.
 */
public class FlowRow extends ViewGroup {
    public FlowRow(Context c) { super(c); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // With an UNSPECIFIED width the limit is Integer.MAX_VALUE, so in practice everything
        // measures onto one row.
        int availableW = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, row = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = margins(child);
            child.measure(
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(Math.max(0, availableW), MeasureSpec.AT_MOST),
                            lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.height));
            int childW = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childH = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // The x > 0 test keeps a child wider than the limit on a row of its own instead of
            // leaving an empty row before it; with a limit of 100 and children 60 and 60 wide, the
            // second child starts a new row at the first row's height.
            if (x > 0 && x + childW > availableW) { y += row; x = 0; row = 0; }
            x += childW;
            row = Math.max(row, childH);
            width = Math.max(width, x);
        }
        // An EXACTLY width is taken as given; otherwise the widest row, capped at the available
        // width, plus the horizontal padding.
        int contentW = MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthSpec) : Math.min(width, availableW) + getPaddingLeft() + getPaddingRight();
        int contentH = y + row + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(contentW, resolveSize(contentH, heightSpec));
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int right = r - l - getPaddingRight(), x = getPaddingLeft(), y = getPaddingTop(), i = 0;
        while (i < getChildCount()) {
            int start = i, row = 0, rowW = 0;
            while (i < getChildCount()) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    MarginLayoutParams lp = margins(child);
                    int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                    // Same wrap rule as onMeasure, but against the laid-out width, so rows can
                    // break differently if that differs from what was measured.
                    if (rowW > 0 && rowW + w > right - getPaddingLeft()) break;
                    rowW += w;
                    row = Math.max(row, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                }
                i++;
            }
            x = getPaddingLeft();
            for (int c = start; c < i; c++) {
                View child = getChildAt(c);
                if (child.getVisibility() == GONE) continue;
                MarginLayoutParams lp = margins(child);
                // Centres the margin box in the row: a row 40 high and a child 20 high with no
                // margins gives top = y + 10.
                int top = y + lp.topMargin + (row - lp.topMargin - lp.bottomMargin - child.getMeasuredHeight()) / 2;
                child.layout(x + lp.leftMargin, top, x + lp.leftMargin + child.getMeasuredWidth(),
                        top + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            }
            y += row;
        }
    }

    /**
     * Any params without margins are wrapped in new MarginLayoutParams that keep the width and
     * height with zero margins; null params count as WRAP_CONTENT.
     */
    private static MarginLayoutParams margins(View child) {
        LayoutParams lp = child.getLayoutParams();
        return lp instanceof MarginLayoutParams ? (MarginLayoutParams) lp
                : new MarginLayoutParams(lp != null ? lp : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Rejecting other params makes ViewGroup convert them through
     * generateLayoutParams(LayoutParams) when a child is added.
     */
    @Override protected boolean checkLayoutParams(LayoutParams p) { return p instanceof MarginLayoutParams; }
    @Override public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
    @Override protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    @Override protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }
}
