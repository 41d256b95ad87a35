/*
 * Builds a tab row for a ViewPager and draws a bar that tracks the pager. setViewPager makes one
 * view per adapter page, from a custom layout or a plain TextView, and hooks the pager's scroll
 * callback to TabStrip, which stores the page and scroll fraction and redraws the bar between the
 * current tab and the next. Even distribution and the custom tab layout are read only while tabs
 * are built, so they must be set before setViewPager.
 */
package it.mivador.android.sam.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab strip of a ViewPager: one tab a page, titled with the page's title; a tap on a tab shows
 * its page, and a bar under the tab of the shown page follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip _strip;
    private boolean _distribute_evenly = false;
    private int _tab_view_layout_id = 0, _tab_view_text_id = 0;
    private ViewPager _view_pager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        _strip = new TabStrip(context);
        addView(_strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distribute_evenly) {
        _distribute_evenly = distribute_evenly;
    }

    /** Each tab is made from this layout, its title shown in the TextView text_view_id. */
    public void setCustomTabView(int layout_id, int text_view_id) {
        _tab_view_layout_id = layout_id;
        _tab_view_text_id = text_view_id;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        // The strip reads the colorizer at each draw, so invalidating shows the new colours at
        // once.
        _strip._colorizer = colorizer;
        _strip.invalidate();
    }

    public void setSelectedIndicatorColors(final int... colors) {
        _strip._colorizer = new TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Colours cycle over the pages: with two colours, page 3 takes colors[1].
                return colors[position % colors.length];
            }
        };
        _strip.invalidate();
    }

    public void setViewPager(ViewPager view_pager) {
        // Tabs from an earlier pager are removed first; a null pager leaves the strip empty.
        _strip.removeAllViews();
        _view_pager = view_pager;
        if (view_pager == null)
            return;
        // setOnPageChangeListener keeps a single listener, so this replaces any listener set on
        // the pager before.
        view_pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offset_pixels) {
                _strip.onPageScrolled(position, offset);
            }
        });
        PagerAdapter adapter = view_pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            TextView title;
            if (_tab_view_layout_id != 0) {
                tab = LayoutInflater.from(getContext()).inflate(_tab_view_layout_id, _strip, false);
                title = (TextView) tab.findViewById(_tab_view_text_id);
            } else {
                title = new TextView(getContext());
                tab = title;
            }
            title.setText(adapter.getPageTitle(i));
            if (_distribute_evenly) {
                // Zero width with weight 1 splits the strip's width equally among tabs; the cast
                // holds because the strip's generateLayoutParams returns LinearLayout params.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _strip.generateLayoutParams(tab.getLayoutParams());
                params.width = 0;
                params.weight = 1;
                tab.setLayoutParams(params);
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _view_pager.setCurrentItem(position);
                }
            });
            _strip.addView(tab);
        }
        // Places the bar under the current page's tab before any scroll happens.
        _strip.onPageScrolled(view_pager.getCurrentItem(), 0);
    }

    /** The row of tabs, with the bar of the shown page under it. */
    private static class TabStrip extends LinearLayout {
        private final Paint _paint = new Paint();
        private final int _bar_height;
        private TabColorizer _colorizer;
        private int _position = 0;
        private float _offset = 0;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            // 3 dp in pixels, truncated: density 2 gives 6 pixels.
            _bar_height = (int) (3 * context.getResources().getDisplayMetrics().density);
        }

        @Override
        protected LinearLayout.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams params) {
            // A tab made in code has no params yet and gets wrap content both ways; other params
            // are copied into LinearLayout params.
            return params == null ? new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(params);
        }

        void onPageScrolled(int position, float offset) {
            _position = position;
            _offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing to draw without tabs or colours, or when the stored position is past the
            // last tab.
            if (getChildCount() == 0 || _colorizer == null || _position >= getChildCount())
                return;
            View tab = getChildAt(_position);
            float left = tab.getLeft(), right = tab.getRight();
            // Slides the bar linearly toward the next tab: with tab 0 at 0..100, tab 1 at 100..250
            // and offset 0.5, the bar runs from 50 to 175.
            if (_offset > 0 && _position + 1 < getChildCount()) {
                View next = getChildAt(_position + 1);
                left += _offset * (next.getLeft() - left);
                right += _offset * (next.getRight() - right);
            }
            // During a scroll the colour is the left page's, changing only when the position does.
            _paint.setColor(_colorizer.getIndicatorColor(_position));
            canvas.drawRect(left, getHeight() - _bar_height, right, getHeight(), _paint);
        }
    }
}
