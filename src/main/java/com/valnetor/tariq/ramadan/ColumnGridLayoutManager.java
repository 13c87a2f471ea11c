package com.valnetor.tariq.ramadan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Subclass of {@link GridLayoutManager} that adjusts the number of
 * columns based on the width of the {@link RecyclerView} as well as the
 * screen configuration. The number of columns is set when this manager
 * is added to a RecyclerView. If the number of columns changes some time
 * after the initial calculation, for example if the screen is rotated,
 * it can be changed using {@link #setSpanCount(int)}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference keeps a detached RecyclerView from being held in memory. It is cleared in
     * onDetachedFromWindow.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * Kept in step with the superclass by setSpanCount. It has no initializer: if the superclass
     * constructor calls setSpanCount, an initializer would run afterwards and overwrite that
     * value.
     */
    protected int spanCount;

    /**
     * The count given to the constructor. Each calculation starts from it, so attaching the
     * manager again does not adapt an already adapted count.
     */
    private final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @SuppressWarnings("deprecation")
    protected final int computeSpanCount(int initialSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return initialSpanCount;
        }
        // A width of 0 means the view has not been laid out yet. The listener repeats the
        // calculation after layout, and the current count is kept until then.
        if (recyclerView.getWidth() == 0){
            // Need to wait for layout
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutListener(recyclerView)
            );
            return initialSpanCount;
        }
        Context context = recyclerView.getContext();
        final int rvWidth = recyclerView.getWidth();
        if (ScreenUtils.isAdaptiveLayout(context)) {
            int minDiff = Integer.MAX_VALUE;
            int priorDiff = Integer.MAX_VALUE;
            final int screenWidth = ScreenUtils.getScreenWidth(context);
            // Example: a screen 1080 wide with 2 initial columns gives a target of 540. For a view
            // 1600 wide, 2 columns differ by 260 and 3 columns by 7. At 4 columns the difference
            // is 140, which is larger than the previous one, so the loop stops and returns 3.
            // initialSpanCount must be above 0.
            final int compareCardWidth = screenWidth / initialSpanCount;
            // At most 9 column counts are tried. The loop also stops once the difference starts
            // growing.
            final int maxSteps = 9;
            int rvNumColumns = initialSpanCount;
            // Pick the column count whose width is closest to the screen-based card width.
            for (int numColumns = initialSpanCount; numColumns < initialSpanCount + maxSteps; numColumns++) {
                int columnWidth = rvWidth / numColumns;
                int columnWidthDiff = Math.abs(compareCardWidth - columnWidth);
                if (columnWidthDiff < minDiff) {
                    rvNumColumns = numColumns;
                    minDiff = columnWidthDiff;
                }
                else if (columnWidthDiff > priorDiff) {
                    break;
                }
                priorDiff = columnWidthDiff;
            }
            return rvNumColumns;
        }
        return initialSpanCount;
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from API 16. The listener is removed first
            // so it runs only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // This assumes the view's layout manager is still a GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(initialSpanCount));
        }

    }

}
