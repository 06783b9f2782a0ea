// Stand-in for SwipeStack (link.fls.swipestack) in this project (not the real library).
package link.fls.swipestack;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A stack of cards from an adapter. Only the current (top) card is shown, filling the stack.
 * Dragging it sideways past a third of the stack's width swipes it away to that side and shows
 * the next card; a shorter drag puts it back.
 */
public class SwipeStack extends ViewGroup {

    public interface SwipeStackListener {
        /** The card at position was swiped to the left. */
        void onViewSwipedToLeft(int position);

        /** The card at position was swiped to the right. */
        void onViewSwipedToRight(int position);

        /** No card is left. */
        void onStackEmpty();
    }

    private final int touchSlop;
    private volatile Adapter adapter;
    private volatile boolean dirty = true;
    private volatile int position;
    private SwipeStackListener listener;
    private float downX;
    private float downY;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshLater();
        }

        @Override
        public void onInvalidated() {
            refreshLater();
        }
    };

    public SwipeStack(Context context) {
        this(context, null);
    }

    public SwipeStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Keeps the adapter only (safe from any thread); the cards are made on the next layout. */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        position = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        refreshLater();
    }

    public void setListener(SwipeStackListener listener) {
        this.listener = listener;
    }

    /** Back to the first card; the stack is rebuilt on the next layout. */
    public void resetStack() {
        position = 0;
        refreshLater();
    }

    private void refreshLater() {
        dirty = true;
        // post() is safe from any thread; the layout itself runs on the main thread.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    /** Replaces the shown card with the one at the current position (main thread only). */
    private void rebuild() {
        dirty = false;
        removeAllViewsInLayout();
        Adapter current = adapter;
        if (current != null && position < current.getCount()) {
            View card = current.getView(position, null, this);
            LayoutParams params = card.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
            } else if (!checkLayoutParams(params)) {
                params = generateLayoutParams(params);
            }
            // This stub only ever adds the top card, while the SwipeStack library layers several
            // cards beneath it, as many as its stack_size attribute sets.
            addViewInLayout(card, 0, params, true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        measureCards(getMeasuredWidth(), getMeasuredHeight());
    }

    /** Makes the cards if the stack is dirty, then sizes them to fill the stack. */
    private void measureCards(int stackWidth, int stackHeight) {
        if (dirty) {
            rebuild();
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int width = stackWidth - getPaddingLeft() - getPaddingRight()
                    - lp.leftMargin - lp.rightMargin;
            int height = stackHeight - getPaddingTop() - getPaddingBottom()
                    - lp.topMargin - lp.bottomMargin;
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (dirty) {
            measureCards(right - left, bottom - top);
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int x = getPaddingLeft() + lp.leftMargin;
            int y = getPaddingTop() + lp.topMargin;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return startDragIfSideways(ev);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View card = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
        if (card == null) {
            return false;
        }
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDragIfSideways(ev)) {
                    // In this stub the card only shifts sideways, while the library also rotates
                    // and fades the dragged card, as its swipe_rotation and swipe_opacity
                    // attributes set.
                    card.setTranslationX(dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean away = ev.getActionMasked() == MotionEvent.ACTION_UP && dragging
                        && Math.abs(dx) > getWidth() / 3f;
                dragging = false;
                if (away) {
                    // In this stub the next card replaces the swiped one at once, while the
                    // library first animates the swiped card off that side.
                    swipe(dx < 0);
                } else {
                    card.setTranslationX(0);
                }
                return true;
            default:
                return true;
        }
    }

    private boolean startDragIfSideways(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        // This stub allows both directions, while the library can limit them with its
        // allowed_swipe_directions attribute.
        if (!dragging && getChildCount() > 0 && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            dragging = true;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    private void swipe(boolean toLeft) {
        int swiped = position;
        position = swiped + 1;
        rebuild();
        requestLayout();
        invalidate();
        if (listener != null) {
            if (toLeft) {
                listener.onViewSwipedToLeft(swiped);
            } else {
                listener.onViewSwipedToRight(swiped);
            }
            Adapter current = adapter;
            if (current == null || position >= current.getCount()) {
                listener.onStackEmpty();
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
