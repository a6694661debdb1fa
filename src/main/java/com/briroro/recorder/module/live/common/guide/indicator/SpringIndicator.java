/*
 * A page indicator made of a row of item views with an IndicatorView behind them. The
 * IndicatorView has a head point and a foot point whose x positions and radii follow scroll
 * progress. setItemCountAndPosition builds everything: first the indicator, then a horizontal
 * container holding itemCount ImageViews, so the items draw above the indicator. On a changed
 * layout, positionIndicator centers both points on the current item. updateScroll takes a page
 * index and fraction, stretches the two points toward the next item and, when a colors array is
 * configured, scrubs an ARGB color animator by time.
 */
package com.briroro.recorder.module.live.common.guide.indicator;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briroro.recorder.AppResources;
import com.briroro.recorder.IndicatorView;

import java.util.ArrayList;
import java.util.List;

public class SpringIndicator extends FrameLayout {
    private LinearLayout itemContainer;

    private int itemSpacing;
    private int itemSize;
    private int[] colors;
    /**
     * These defaults apply when the attribute is absent, and readAttributes derives radiusDelta
     * from them.
     */
    private float maxRadius = 20F;
    private float minRadius = 10F;
    /**
     * Equals maxRadius minus minRadius, which is 10 with the defaults.
     */
    private float radiusDelta;

    private int colorsArrayRes;
    private int itemBackgroundRes;
    private int indicatorColorRes;

    private List<ImageView> itemViews;
    private ObjectAnimator colorAnimator;
    private int itemCount;
    private int currentPosition;
    private IndicatorView indicatorView;

    public SpringIndicator(Context context) {
        this(context, null);
    }

    public SpringIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attributeSet) {
        // Values are read by styleable index: 0 item background, 1 indicator color, 2 colors
        // array, 3 spacing, 4 size, 5 max radius, 6 min radius.
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, AppResources.CanvasRatioStyleable.SpringIndicator);
        // The default is the field's current value of 0, and later code treats 0 as meaning no
        // background or no color.
        itemBackgroundRes = typedArray.getResourceId(0, itemBackgroundRes);
        indicatorColorRes = typedArray.getResourceId(1, indicatorColorRes);
        colorsArrayRes = typedArray.getResourceId(2, 0);
        itemSize = typedArray.getDimensionPixelSize(4, 0);
        itemSpacing = typedArray.getDimensionPixelSize(3, 0);
        maxRadius = typedArray.getDimension(5, maxRadius);
        minRadius = typedArray.getDimension(6, minRadius);
        typedArray.recycle();
        if (colorsArrayRes != 0) {
            colors = getResources().getIntArray(colorsArrayRes);
        }
        radiusDelta = maxRadius - minRadius;
    }

    /**
     * Builds the child views. updateScroll and positionIndicator read itemViews and indicatorView,
     * so they need this call first.
     */
    public void setItemCountAndPosition(int count, int initPosition) {
        itemCount = count;
        currentPosition = initPosition;
        setupViews();
    }

    /**
     * The head radius grows from min to max over the second half of rate, and the foot shrinks
     * from max to min over the first half. With the defaults, rate 0.25 gives a head of 10 and a
     * foot of 15, and rate 0.75 gives a head of 15 and a foot of 10.
     */
    public void updateScroll(int position, float rate) {
        // The last item has no next neighbour for getGap, so the else branch pins both points on
        // it at max radius.
        if (position < itemViews.size() - 1) {
            if (rate < 0.5F) {
                indicatorView.getHeadPoint().setRadius(minRadius);
            } else {
                indicatorView.getHeadPoint().setRadius((rate - 0.5F) / 0.5F * radiusDelta + minRadius);
            }

            if (rate < 0.5F) {
                indicatorView.getFootPoint().setRadius((1.0F - rate / 0.5F) * radiusDelta + minRadius);
            } else {
                indicatorView.getFootPoint().setRadius(minRadius);
            }

            // p1 eases from 0 to 1 as rate goes from 0 to 0.6 along a normalized arctan curve,
            // then stays at 1. For example, rate 0 gives 0, rate 0.3 gives 0.5 and rate 0.6 gives
            // 1.
            float p1 = 1.0F;
            if (rate < 0.6F) {
                p1 = (float) ((Math.atan((rate / 0.6F) * 0.5F * 2.0F - 0.5F) + Math.atan(0.5F)) / (Math.atan(0.5F)
                        * 2));
            }

            // getGap is this item's x minus the next item's x, which is negative when the next
            // item lies to the right. Subtracting p1 times the gap therefore moves the head right,
            // reaching the next item's center at p1 = 1.
            indicatorView.getHeadPoint()
                    .setX(getItemCenterX(position) - p1 * getGap(position));

            // This is the same curve shifted to rate 0.4 through 1.0, so the foot starts later and
            // trails the head. For example, rate 0.7 gives p2 = 0.5.
            float p2 = 0.0F;
            if (rate > 1.0F - 0.6F) {
                p2 = (float) ((Math.atan(((rate - (1.0F - 0.6F)) / 0.6F) * 0.5F * 2.0F - 0.5F) + Math.atan(
                        0.5F)) / (Math.atan(0.5F) * 2));
            }

            indicatorView.getFootPoint()
                    .setX(getItemCenterX(position) - p2 * getGap(position));

            // At rest the foot formula already gives max, but the head would be min, so both are
            // forced to max radius.
            if (rate == 0.0F) {
                indicatorView.getHeadPoint().setRadius(maxRadius);
                indicatorView.getFootPoint().setRadius(maxRadius);
            }
        } else { //end time
            indicatorView.getHeadPoint().setX(getItemCenterX(position));
            indicatorView.getFootPoint().setX(getItemCenterX(position));
            indicatorView.getHeadPoint().setRadius(maxRadius);
            indicatorView.getFootPoint().setRadius(maxRadius);
        }

        // Maps position plus rate onto animator time, so four pages span the 3000 ms animation.
        // For example, position 2 with rate 0.5 gives 2.5 / 4 * 3000 = 1875 ms.
        if (colorsArrayRes != 0) {
            setAnimationTime((long) ((int) ((position + rate) / 4.0F
                    * 3000.0F)));
        }

        // postInvalidate can be called from any thread and triggers a redraw of the moved points.
        indicatorView.postInvalidate();
    }

    private void setupViews() {
        addIndicatorView();
        addItemContainer();
        addItemViews();
    }

    private void addIndicatorView() {
        indicatorView = new IndicatorView(getContext());
        if (indicatorColorRes != 0) {
            indicatorView.setIndicatorColor(getResources().getColor(indicatorColorRes));
        }
        addView(indicatorView);
    }

    private void addItemContainer() {
        itemContainer = new LinearLayout(getContext());
        itemContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        itemContainer.setOrientation(LinearLayout.HORIZONTAL);
        itemContainer.setGravity(Gravity.CENTER);
        addView(itemContainer);
    }

    private void addItemViews() {
        // One LayoutParams instance is shared by every item, giving each a square of itemSize with
        // itemSpacing on both sides.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemSize, itemSize);
        layoutParams.setMargins(itemSpacing, 0, itemSpacing, 0);
        layoutParams.gravity = Gravity.CENTER;
        itemViews = new ArrayList<>();

        for (int i = 0; i < itemCount; ++i) {
            ImageView imageView = new ImageView(getContext());
            if (itemBackgroundRes != 0) {
                imageView.setBackgroundResource(itemBackgroundRes);
            }
            imageView.setLayoutParams(layoutParams);
            itemViews.add(imageView);
            itemContainer.addView(imageView);
        }
    }

    /**
     * Item x, y, width and height are valid only after layout, which is why onLayout calls this.
     */
    private void positionIndicator() {
        View itemView = itemViews.get(currentPosition);
        // getWidth() / 2 is integer division, so odd widths round the center down by half a pixel.
        indicatorView.getHeadPoint().setX(itemView.getX() + itemView.getWidth() / 2);
        indicatorView.getHeadPoint().setY(itemView.getY() + itemView.getHeight() / 2);
        indicatorView.getFootPoint().setX(itemView.getX() + itemView.getWidth() / 2);
        indicatorView.getFootPoint().setY(itemView.getY() + itemView.getHeight() / 2);
        indicatorView.refresh();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only changed layouts re-center the points, so an unchanged relayout keeps positions set
        // by updateScroll.
        if (changed) {
            positionIndicator();
        }
    }

    private float getGap(int counter) {
        return itemViews.get(counter).getX() - itemViews.get(counter + 1).getX();
    }

    private float getItemCenterX(int counter) {
        return itemViews.get(counter).getX() + itemViews.get(counter).getWidth() / 2;
    }

    private void createColorAnimator() {
        // The configured colors become keyframes, and ObjectAnimator drives them through the
        // indicator view's setIndicatorColor.
        colorAnimator = ObjectAnimator.ofInt(indicatorView, "indicatorColor", colors);
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.setDuration(3000);
    }

    /**
     * The animator is created lazily on first use and never started. setCurrentPlayTime just
     * applies the color for the given moment.
     */
    private void setAnimationTime(long time) {
        if (colorAnimator == null) {
            createColorAnimator();
        }
        colorAnimator.setCurrentPlayTime(time);
    }
}
