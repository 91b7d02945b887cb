package com.solvotra.qudou.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.solvotra.zhishi.R;

/**
 * RecyclerView内容比较多的时候 快速滑到顶部 并不能一次性滑到头
 * 用flingBehavior重写onNestedFling() 给推荐列表RecyclerView的第一个View设置一个可见条目的阈值
 * 此阈值之前 fling被取消 滑到阈值之后 导致fling发生 加速滑到顶部  快速回到顶部的目的
 */

public final class FlingBehavior extends AppBarLayout.Behavior {
    /**
     * Adapter position the first visible recommend item must exceed for a fling toward the top to be
     * marked consumed. For example, position 5 gives true, position 2 gives false.
     */
    private static final int TOP_CHILD_FLING_THRESHOLD = 3;

    private boolean isPositive;

    public FlingBehavior() {
    }

    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        // Forces the fling's sign to match the last pre-scroll direction recorded in isPositive.
        if (velocityY > 0 && !isPositive || velocityY < 0 && isPositive) {//速度方向与最近一次滚动方向不一致时反转速度
            velocityY = velocityY * -1;
        }
        // Applies only to the recommend list when velocity is negative, toward its start.
        if (target.getId() == R.id.recyclerViewRecommend && velocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView) target;
            final View firstChild = recyclerView.getChildAt(0);
            int childAdapterPosition = recyclerView.getChildAdapterPosition(firstChild);
            consumed = childAdapterPosition > TOP_CHILD_FLING_THRESHOLD;
        }
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        // Updated on every pre-scroll, so the next fling uses the latest direction.
        isPositive = dy > 0;
    }
}
