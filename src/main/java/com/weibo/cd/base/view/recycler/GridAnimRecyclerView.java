/*
 * Fills in the row and column data that a GridLayoutAnimationController uses to stagger its
 * animation, working from each child's index and the GridLayoutManager's span count. With any
 * other layout manager or controller, RecyclerView's own parameters are used instead.
 */
package com.weibo.cd.base.view.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.GridLayoutAnimationController;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A RecyclerViewEx that can run a grid layout animation (&lt;gridLayoutAnimation&gt;) over the cells
 * of a GridLayoutManager, row by row and column by column.
 */
public class GridAnimRecyclerView extends RecyclerViewEx {

    public GridAnimRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void attachLayoutAnimationParameters(View child, ViewGroup.LayoutParams params, int index, int count) {
        if (!(getLayoutManager() instanceof GridLayoutManager)
                || !(getLayoutAnimation() instanceof GridLayoutAnimationController)) {
            super.attachLayoutAnimationParameters(child, params, index, count);
            return;
        }
        // Parameters already attached to the child are reused and filled again on each layout
        // pass.
        GridLayoutAnimationController.AnimationParameters parameters =
                (GridLayoutAnimationController.AnimationParameters) params.layoutAnimationParameters;
        if (parameters == null) {
            parameters = new GridLayoutAnimationController.AnimationParameters();
            params.layoutAnimationParameters = parameters;
        }
        int columns = ((GridLayoutManager) getLayoutManager()).getSpanCount();
        parameters.count = count;
        parameters.index = index;
        parameters.columnsCount = columns;
        // Rows round up, so 10 cells in 3 columns give (10 + 2) / 3 = 4 rows, and the last row
        // holds one cell.
        parameters.rowsCount = (count + columns - 1) / columns;
        // Cells fill row by row, so index 7 with 3 columns lands in row 2, column 1.
        parameters.column = index % columns;
        parameters.row = index / columns;
    }
}
