/*
 * Draws a horizontally scrollable grouped bar chart as an Android View, with an optional legend, a
 * focus panel, y labels with a colored threshold strip, and two rows of x labels. Configuration
 * setters store values and mostly call refreshData, which derives the plot rectangle and merges
 * every series into one AirPlanChartData per x label. onDraw then reads that state plus the scroll
 * offset mPosX; columns run right to left from index 0. onCustomizeTouchEvent drags mPosX,
 * schedules delayed column selection, starts VelocityAnimation flings on a main-thread Handler and
 * asks the DataProvider for more data near the scroll limit.
 */
package com.beltaria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.VelocityTrackerCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.galdador.airmonitor.R;
import com.beltaria.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BeltaRiaChart extends View {
    private static String TAG = "AirPlanChart";

    /**
     * Delay in milliseconds, passed to Handler.postDelayed, between a press on a column and its
     * selection; moving the finger more than 10 px in that time cancels the selection.
     */
    private static int ITEM_SELECT_TIMEOUT = 100;
    /**
     * Distance in pixels from the far scroll limit mChartWindowSizeX[1] within which a drag sends
     * a request for more data to the DataProvider.
     */
    private static int LOAD_MORE_THREADSHOLD = 50;

    // =================================================================================================================
    // inner types

    /**
     * This class contains of all information of chart series.
     * 
     */
    public static class AirPlanChartSeries {
        /**
         * series data list.
         */
        protected LongSparseArray<Double> data = new LongSparseArray<Double>();

        /**
         * series name.
         */
        protected String name = "";

        /**
         * series color.
         */
        protected int color = Color.BLACK;

        /**
         * The properties of fill previous series value.
         */
        protected boolean fillPreviousData = false;

        /**
         * Points are held in a LongSparseArray, which keeps its keys sorted ascending, and putting
         * an existing x replaces its y. refreshData depends on that ascending order when it fills
         * gaps from earlier values.
         */
        public void add(Long x, Double y) {
            data.put(x, y);
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public boolean getFillPreviousData() {
            return fillPreviousData;
        }

        /**
         * When true, refreshData gives an x label that has no exact match the value of the latest
         * key below it. When false, such a column gets no entry for this series and its bar slot
         * stays empty.
         */
        public void setFillPreviousData(boolean value) {
            fillPreviousData = value;
        }

        public LongSparseArray<Double> getData() {
            return data;
        }
    }

    /**
     * This class contains of bar color information.
     * 
     */
    protected class AirPlanBarColor {
        /**
         * min value.
         */
        protected float value = 0;
        /**
         * color value.
         */
        protected int color = 0;

        /**
         * Constructor.
         * 
         * @param value
         * @param color
         */
        public AirPlanBarColor(float value, int color) {
            // One threshold of the value color scale: values above value take color. addValueColor
            // keeps the list sorted by value, so onDraw can walk it from the lowest threshold
            // upward.
            this.value = value;
            this.color = color;
        }
    }

    /**
     * This class contains of all information of data item.
     * 
     */
    public static class AirPlanChartData {

        /**
         * x axis value.
         */
        protected long valueX = 0;

        /**
         * y axis value.
         */
        protected Map<String, Double> valueY = new HashMap<String, Double>();

        /**
         * rectangle object of this item.
         */
        protected RectF rectObject = null;

        /**
         * Get x value.
         * 
         * @return long
         */
        public long getX() {
            // The x value is copied from the x label array by refreshData. It is also the key
            // onDraw uses to find the focused column again after each rebuild.
            return valueX;
        }

        /**
         * Get y value set.
         * 
         * @return Map<String,Double>
         */
        public Map<String, Double> getYValues() {
            // Keys are series names as given to putSeries; a series missing from the map has no
            // value for this column. The field itself is returned, so changes made through it
            // alter the drawn bars until the next refreshData rebuilds the columns.
            return valueY;
        }
    }

    /**
     * Turns a number into display text. Separate instances serve the y labels, both x label rows,
     * the focus panel's time text and its value texts. X values arrive as long values widened to
     * double.
     */
    public interface LabelFormatter {

        /**
         * This callback will be called while formmatter label value.
         * 
         * @param value
         * @return formmatted string
         */
        String formatter(double value);
    }

    /**
     * Called from ItemChangeRunnable on the Handler's thread once a press has settled on a column,
     * with this view as parent and the newly focused column.
     */
    public interface OnItemClickListener {

        /**
         * This callback will be called when user click item.
         * 
         * @param parent
         * @param data
         */
        void onItemClick(View parent, AirPlanChartData data);
    }

    /**
     * onCustomizeTouchEvent calls getData with more set to true and the x of the last merged
     * column once a drag nears the scroll limit. mLoadMoreData then blocks further calls until
     * lockUpdate(false) clears it, and setNoMore(true) stops them until clearSeries.
     */
    public interface DataProvider {

        /**
         * This callback will be called when need more data.
         * 
         * @param value Date time value
         * @param more true: get more data. false: get less data than value
         * @return true if implement callback and set chart data. false if do not implement callback. 
         */
        boolean getData(final long value, boolean more);
    }

    /**
     * When set and a column has focus, onDraw passes the panel rectangle to drawFocus between
     * canvas.save and canvas.restore, instead of drawing the built-in name, value and time texts.
     * The highlight fill is still drawn first.
     */
    public interface FocusCustomizeDraw {

        /**
         * This callback will be called while user customize draw.
         * 
         * @param canvas
         * @param rect 
         * @return true if draw done. false if do not have draw
         */
        boolean drawFocus(Canvas canvas, RectF rect);
    }

    // =================================================================================================================
    // member variable
    private String mTitle;
    /**
     * Paints keyed by role name. onDraw and refreshData test containsKey before using most of
     * them, so a feature whose paint key is absent, such as the grid, is skipped. setDisplayOption
     * also sets the text size of any paint whose key it receives.
     */
    private Map<String, Paint> mMapPaintting = new HashMap<String, Paint>();
    /**
     * Holds the plot rectangle under chart_area, replaced on every refreshData; onDraw skips all
     * plotting while it is absent or empty.
     */
    private Map<String, Rect> mMapRect = new HashMap<String, Rect>();
    /**
     * Pixel sizes keyed by name, given defaults in the constructor and overwritten by
     * setDisplayOption. chart_legend_height and chart_grid_spacing have no default, so the legend
     * strip is skipped and grid spacing falls back to the y labels unless supplied.
     * enable_focus_formation above 0 turns on the focus panel texts and the pointer triangle.
     */
    private Map<String, Float> mMapLayout = new HashMap<String, Float>();
    /**
     * Series by name. As a HashMap it iterates in hash order, not insertion order; the legend, the
     * bar slots inside each column and the focus panel all walk this same map, so they list series
     * in the same order.
     */
    private Map<String, AirPlanChartSeries> mSeries = new HashMap<String, AirPlanChartSeries>();
    /**
     * Value color thresholds, kept ascending by addValueColor; drawn as a strip along the y axis
     * and used to recolor the focused column's bars.
     */
    private List<AirPlanBarColor> mValueColor = new ArrayList<AirPlanBarColor>();
    /**
     * Horizontal scroll offset in pixels added to every column's position. At 0 index 0 sits at
     * the right edge; larger values slide columns right and reveal higher indexes on the left.
     * Clamped to mChartWindowSizeX by refreshData, drags and flings.
     */
    private int mPosX = 0;
    private VelocityTracker mVelocityTracker = null;
    /**
     * X values in column order, index 0 becoming the rightmost column. Each refreshData builds one
     * column per entry, duplicates included.
     */
    private long mLabelXValues[] = null;
    /**
     * Y axis labels; their minimum and maximum, stored in mYRange, set the vertical scale, so a
     * bar above the highest label is cut off at the plot top.
     */
    private double[] mLabelYValues = null;
    /**
     * Minimum and maximum of the y labels. Bars, y labels, the grid and the value strip are drawn
     * only while maximum minus minimum is above zero.
     */
    private double[] mYRange = new double[2];
    /**
     * Bound to the main looper, so fling frames and delayed selection run on the UI thread, the
     * same thread as onDraw, and change the fields it reads without any locking.
     */
    private Handler mHandler = null;
    private LabelFormatter mLabelFocusFormatter = null;
    private LabelFormatter mLabelFocusValueFormatter = null;
    private LabelFormatter mLabelXFormatter = null;
    private LabelFormatter mLabelXLabel2Formatter = null;
    private LabelFormatter mLabelYFormatter = null;
    private OnItemClickListener mOnItemClickListener = null;
    /**
     * The first onDraw only reruns refreshData, because the constructor's call saw a width and
     * height of zero; refreshData's postInvalidate then brings the frame that actually draws.
     */
    private boolean bFirstDraw = true;
    private Context mContext = null;
    /**
     * Number of columns spread across the plot width, 24 by default; with fewer items the window
     * shrinks to the item count so the columns stretch to fill the width.
     */
    private int mWindiwSizwX = 24;
    /**
     * Allowed range of mPosX. The lower bound stays 0; the upper bound is the pixel width of the
     * columns that do not fit in the window.
     */
    private int[] mChartWindowSizeX = { 0, 0 };
    /**
     * Merged columns, rebuilt from new objects on each refreshData. Older references to columns,
     * such as the focus, then point at discarded objects until onDraw rebinds the focus by x
     * value.
     */
    private List<AirPlanChartData> mAirPlanChartData = new ArrayList<AirPlanChartData>();
    /**
     * Column highlighted and described in the focus panel; set by taps, by setSelectedDatetime,
     * and by default to the first column when auto focus is on.
     */
    private AirPlanChartData mCurrectFocusData = null;
    /**
     * Column chosen by setSelectedDatetime. Taps change only the focus, so the two can differ.
     */
    private AirPlanChartData mCurrectSelectedData = null;
    /**
     * While true, onDraw draws no chart content after the first frame; lockUpdate(false) clears
     * it, rebuilds the data and redraws.
     */
    private boolean mLockUpdate = false;
    private VelocityAnimation mVelocityAnimation = new VelocityAnimation();
    /**
     * Set when a data request goes out and cleared only by lockUpdate(false), so at most one
     * request is outstanding between unlocks.
     */
    private boolean mLoadMoreData = false;
    /**
     * When true, no more data is requested on drags; set by setNoMore and cleared by clearSeries.
     */
    private boolean mNoMore = false;
    private DataProvider mContentProvider = null;

    // =================================================================================================================
    // constructor
    public BeltaRiaChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        this.mHandler = new Handler(context.getMainLooper());

        // default value
        // Set layout colors values of chart
        Paint pt = null;
        // Default paints: colors and text sizes come from resources or from dp values converted to
        // pixels. The series, legend marker and value bar paints get no color here because onDraw
        // sets one before each shape it draws with them.
        pt = new Paint();
        pt.setColor(context.getResources().getColor(R.color.beltaria_chart_panel));
        pt.setAntiAlias(true);
        mMapPaintting.put("chart_background", pt);

        pt = new Paint();
        pt.setColor(context.getResources().getColor(R.color.beltaria_chart_based_line));
        pt.setStrokeWidth(2);
        pt.setStyle(Paint.Style.STROKE);
        pt.setAntiAlias(true);
        mMapPaintting.put("beltaria_chart_based_line", pt);

        pt = new Paint();
        pt.setColor(context.getResources().getColor(R.color.beltaria_chart_label));
        pt.setTextSize(Utils.convertDpToPixel(10, mContext));
        pt.setAntiAlias(true);
        mMapPaintting.put("chart_label_y", pt);

        pt = new Paint();
        pt.setColor(context.getResources().getColor(R.color.beltaria_chart_label));
        pt.setTextSize(mContext.getResources().getDimension(R.dimen.chart_label_x));
        pt.setAntiAlias(true);
        mMapPaintting.put("chart_label_x", pt);

        pt = new Paint();
        pt.setColor(context.getResources().getColor(R.color.beltaria_chart_label));
        pt.setTextSize(mContext.getResources().getDimension(R.dimen.chart_label_x_level2));
        pt.setAntiAlias(true);
        mMapPaintting.put("chart_label_x_level2", pt);

        pt = new Paint();
        pt.setColor(context.getResources().getColor(R.color.beltaria_chart_label));
        pt.setTextSize(Utils.convertDpToPixel(16, mContext));
        pt.setAntiAlias(true);
        mMapPaintting.put("chart_legend_title", pt);

        pt = new Paint();
        pt.setColor(context.getResources().getColor(R.color.beltaria_chart_label));
        pt.setTextSize(mContext.getResources().getDimension(R.dimen.chart_legend_text));
        pt.setAntiAlias(true);
        mMapPaintting.put("chart_legend_text", pt);

        pt = new Paint();
        pt.setColor(context.getResources().getColor(R.color.beltaria_chart_focus));
        pt.setAntiAlias(true);
        mMapPaintting.put("chart_item_focus", pt);

        pt = new Paint();
        pt.setColor(context.getResources().getColor(R.color.beltaria_chart_focus_highlight));
        pt.setAntiAlias(true);
        mMapPaintting.put("beltaria_chart_focus_highlight", pt);

        pt = new Paint();
        pt.setAntiAlias(true);
        pt.setColor(context.getResources().getColor(R.color.beltaria_chart_label));
        pt.setTextSize(Utils.convertDpToPixel(12, mContext));
        mMapPaintting.put("chart_item_focus_text", pt);

        pt = new Paint();
        pt.setAntiAlias(true);
        mMapPaintting.put("beltaria_chart_series", pt);

        pt = new Paint();
        pt.setAntiAlias(true);
        mMapPaintting.put("chart_legend_marker", pt);

        pt = new Paint();
        pt.setAntiAlias(true);
        mMapPaintting.put("chart_value_bar", pt);

        // Set layout metrix values of chart
        mMapLayout.put("chart_title_width_margin", Utils.convertDpToPixel(16, mContext));
        // Default layout sizes converted from dp to pixels; setDisplayOption can replace any of
        // them under the same key. focus_margin_top is negative, so the focus panel starts
        // slightly above the top of the view.
        mMapLayout.put("chart_margin_left", Utils.convertDpToPixel(10, mContext));
        mMapLayout.put("chart_margin_right", Utils.convertDpToPixel(8, mContext));
        mMapLayout.put("chart_margin_top", Utils.convertDpToPixel(42, mContext));
        mMapLayout.put("chart_margin_bottom", Utils.convertDpToPixel(16, mContext));
        mMapLayout.put("focus_margin_left", Utils.convertDpToPixel(10, mContext));
        mMapLayout.put("focus_margin_right", Utils.convertDpToPixel(8, mContext));
        mMapLayout.put("focus_margin_top", Utils.convertDpToPixel(-4, mContext));
        mMapLayout.put("focus_height", Utils.convertDpToPixel(44, mContext));
        mMapLayout.put("focus_padding_left", Utils.convertDpToPixel(20, mContext));
        mMapLayout.put("focus_padding_name", Utils.convertDpToPixel(12, mContext));
        mMapLayout.put("focus_padding_series", Utils.convertDpToPixel(20, mContext));
        mMapLayout.put("focus_padding_right", Utils.convertDpToPixel(8, mContext));
        mMapLayout.put("chart_inner_margin", Utils.convertDpToPixel(6, mContext));
        mMapLayout.put("chart_font_margin", Utils.convertDpToPixel(6, mContext));
        mMapLayout.put("chart_data_spacing", Utils.convertDpToPixel(3, mContext));
        mMapLayout.put("chart_column_spacing", Utils.convertDpToPixel(8, mContext));
        mMapLayout.put("chart_legend_marker", Utils.convertDpToPixel(8, mContext));
        mMapLayout.put("chart_value_bar", Utils.convertDpToPixel(2, mContext));
        mMapLayout.put("chart_bar_max_width", (float) mContext.getResources().getDimension(R.dimen.chart_bar_max_width));
        mMapLayout.put("chart_event_icon_size", Utils.convertDpToPixel(12, mContext));
        mMapLayout.put("chart_event_icon_margin_bottom", Utils.convertDpToPixel(3, mContext));
        mMapLayout.put("chart_event_more_icon_size", Utils.convertDpToPixel(6, mContext));
        mMapLayout.put("chart_focus_event_bg_size", Utils.convertDpToPixel(0, mContext));
        mMapLayout.put("chart_focus_event_icon_size", Utils.convertDpToPixel(13, mContext));
        mMapLayout.put("chart_focus_event_more_icon_size", Utils.convertDpToPixel(6, mContext));
        // A numeric flag stored with the sizes: any value above 0 enables the focus panel texts
        // and the pointer triangle.
        mMapLayout.put("enable_focus_formation", (float) 1);
        mMapLayout.put("value_minimum_height", Utils.convertDpToPixel(1, mContext));

        // The view has no size yet, so the plot rectangle computed here is empty; the merge still
        // runs, and the first onDraw repeats the computation with real dimensions.
        refreshData();
    }

    // =================================================================================================================
    // Configuration functions

    /**
     * Set formatter of the value text shown in focus area.
     * 
     * @param formatter
     */
    public void setFocusValueFormatter(LabelFormatter formatter) {
        mLabelFocusValueFormatter = formatter;
    }

    /**
     * Set chart instance of callback while user want to draw focus on it.
     * 
     * @param focusCustomizeDraw
     */
    public void setFocusCustomizeDraw(FocusCustomizeDraw focusCustomizeDraw) {
        mFocusCustomizeDraw = focusCustomizeDraw;
    }

    /**
     * Set layout values; text sizes of matching paints are updated too.
     * 
     * @param mapDisplayOption layout description.
     */
    public void setDisplayOption(Map<String, Float> mapDisplayOption) {
        // Every key goes into the layout map; if a paint has the same key, its text size is set to
        // the value too. chart_legend_marker and chart_value_bar exist in both maps, so changing
        // them also sets those paints' text size, which the circles and strips they draw do not
        // use.
        for (Iterator<Map.Entry<String, Float>> iterator = mapDisplayOption.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Float> iter = iterator.next();
            mMapLayout.put(iter.getKey(), iter.getValue());

            if (mMapPaintting.containsKey(iter.getKey())) {
                Paint pt = mMapPaintting.get(iter.getKey());
                pt.setTextSize(iter.getValue());
            }
        }

        refreshData();
    }

    /**
     * To set value set by assign of value set.
     * 
     * @param labelXValues
     */
    public void setLabelXValues(long[] labelXValues) {
        // The array itself is kept, not a copy, and refreshData rebuilds one column per entry in
        // the given order.
        this.mLabelXValues = labelXValues;
        refreshData();
    }

    /**
     * To set value set by append of value set.
     * 
     * @param labelXValues
     */
    public void appendLabelXValues(long[] labelXValues) {
        // Builds the union in order: existing values first, then new values not already present,
        // so existing columns keep their positions. For example [30, 20] plus [20, 10] gives [30,
        // 20, 10]. Repeats inside the existing array are kept, while a new value is skipped if it
        // is already in the list being built.
        if (mLabelXValues == null) {
            this.mLabelXValues = labelXValues;
            refreshData();
        } else {
            ArrayList<Long> sets = new ArrayList<Long>();
            for (int index = 0; index < mLabelXValues.length; index++) {
                sets.add(mLabelXValues[index]);
            }

            for (int index = 0; index < labelXValues.length; index++) {
                if (!sets.contains(labelXValues[index])) {
                    sets.add(labelXValues[index]);
                }
            }

            // re-arrearng index
            int newLength = sets.size();
            long newSets[] = new long[newLength];
            for (int index = 0; index < newLength; index++) {
                newSets[index] = sets.get(index);
            }

            this.mLabelXValues = newSets;
            refreshData();
        }
    }

    /**
     * To set y data value list.
     * 
     * @param labelYValues
     */
    public void setLabelYValues(double[] labelYValues) {
        // Stores the labels and takes their smallest and largest value as the y scale. An empty
        // array leaves the starting values, whose difference is negative, so onDraw then skips
        // bars and y labels. A null array throws at the length read.
        this.mLabelYValues = labelYValues;

        mYRange[0] = Double.MAX_VALUE;
        mYRange[1] = Double.MIN_VALUE;

        for (int index = 0, length = mLabelYValues.length; index < length; index++) {
            if (labelYValues[index] < mYRange[0]) {
                mYRange[0] = labelYValues[index];
            }
            if (labelYValues[index] > mYRange[1]) {
                mYRange[1] = labelYValues[index];
            }
        }

        refreshData();
    }

    /**
     * To set x axis label format.
     * 
     * @param labelFormatter
     */
    public void setLabelXFormat(LabelFormatter labelFormatter) {
        // Same as setLabelXFormatter, but also reruns refreshData and redraws.
        setLabelXFormatter(labelFormatter);
        refreshData();
    }

    /**
     * To set y axis label format.
     * 
     * @param labelFormatter
     */
    public void setLabelYFormat(LabelFormatter labelFormatter) {
        // Also used by refreshData to measure the widest label, so the left gutter is recomputed
        // here.
        mLabelYFormatter = labelFormatter;
        refreshData();
    }

    /**
     * remove all series data.
     */
    public void clearSeries() {
        // Clears the series, the x labels and the focus, and re-enables data requests. Y labels,
        // value colors and the selected item stay; with no columns left the scroll range becomes 0
        // to 0, so refreshData resets mPosX to 0.
        mNoMore = false;
        mCurrectFocusData = null;
        mSeries.clear();
        mLabelXValues = null;
        refreshData();
    }

    /**
     * Add series by name and data.
     * 
     * @param name
     * @param series
     */
    public void putSeries(String name, AirPlanChartSeries series) {
        // Replaces any series of the same name. The series object is kept by reference, so points
        // added to it later are merged only at the next refreshData.
        mSeries.put(name, series);
        refreshData();
    }

    /**
     * Get series by name.
     * 
     * @param name
     * @return AirPlanChartSeries
     */
    public AirPlanChartSeries gutSeries(String name) {
        // Returns null for a name that was never put or was cleared.
        return mSeries.get(name);
    }

    /**
     * Recalculate chart area and merge series data for display.
     */
    public void refreshData() {
        // get chart size
        int cx = getWidth();
        // Starts from the view's current size, so results computed before layout are provisional.
        // Margins, legend height, y label width and both x label row heights are cut from the full
        // view in turn to leave the plot rectangle.
        int cy = getHeight();
        Rect rect = new Rect(0, 0, cx, cy);

        // deduct margin area setting
        if (mMapLayout.containsKey("chart_margin_left")) {
            rect.left += mMapLayout.get("chart_margin_left");
        }

        if (mMapLayout.containsKey("chart_margin_right")) {
            rect.right -= mMapLayout.get("chart_margin_right");
        }

        if (mMapLayout.containsKey("chart_margin_top")) {
            rect.top += mMapLayout.get("chart_margin_top");
        }

        if (mMapLayout.containsKey("chart_legend_height")) {
            rect.top += mMapLayout.get("chart_legend_height");
        }

        if (mMapLayout.containsKey("chart_margin_bottom")) {
            rect.bottom -= mMapLayout.get("chart_margin_bottom");
        }

        // deduct label y width
        if (mLabelYValues != null && mMapPaintting.containsKey("chart_label_y")) {
            int length = mLabelYValues.length;

            final Paint pt = mMapPaintting.get("chart_label_y");
            float width = 0;

            for (int index = 0; index < length; index++) {
                String formatterValue;
                if (mLabelYFormatter != null) {
                    formatterValue = mLabelYFormatter.formatter(mLabelYValues[index]);
                } else {
                    formatterValue = String.format("%.0f", mLabelYValues[index]);
                }

                float valueWidth = pt.measureText(formatterValue);
                if (valueWidth > width) {
                    width = valueWidth;
                }
            }

            rect.left += width;
        }

        // deduct x axis label height
        String testString = "1QAZWSX";
        Rect textRect = new Rect();
        if (mMapPaintting.containsKey("chart_label_x")) {
            Paint paintX = mMapPaintting.get("chart_label_x");
            paintX.getTextBounds(testString, 0, testString.length(), textRect);
            rect.bottom -= textRect.height();

            if (mMapLayout.containsKey("chart_font_margin")) {
                rect.bottom -= mMapLayout.get("chart_font_margin");
            }
        }

        if (mMapPaintting.containsKey("chart_label_x_level2")) {
            Paint paintX = mMapPaintting.get("chart_label_x_level2");
            paintX.getTextBounds(testString, 0, testString.length(), textRect);
            rect.bottom -= textRect.height();

            if (mMapLayout.containsKey("chart_font_margin")) {
                rect.bottom -= mMapLayout.get("chart_font_margin");
            }
        }

        // Inner rect margin
        if (mMapLayout.containsKey("chart_inner_margin")) {
            float innerMargin = mMapLayout.get("chart_inner_margin");
            // The inset shrinks all four sides, leaving room between the plot and its labels;
            // onDraw also offsets the y labels by this margin.
            rect.inset(Math.round(innerMargin), Math.round(innerMargin));
        }

        // Force reset chart right bottom corn to grid line
        if (mYRange[1] - mYRange[0] > 0) {
            float gridSpacing = 0;
            if (gridSpacing > 0) {
                float scaleY = (float) (rect.height() / (mYRange[1] - mYRange[0]));
                gridSpacing = (float) (gridSpacing * scaleY);
                double value = Math.floor(rect.width() / gridSpacing);
                rect.right = (int) Math.round(rect.left + gridSpacing * value);
            }
        }

        // Stored for onDraw; the width is also needed just below for the scroll range.
        mMapRect.put("chart_area", rect);

        // Clear chart data
        mAirPlanChartData.clear();

        // Merge x axio data field
        // Integrate data by union x label values and series values
        if (mLabelXValues != null) {
            // One new column is built per x label, and each series adds at most one value. Series
            // keys are walked in ascending order: an exact match is taken and ends the search.
            // With fill-previous on, each key below x overwrites the entry and the first key above
            // x ends the walk, leaving the latest earlier value. Keys 10, 20, 30 with values a, b,
            // c give x = 20 → b, x = 25 → b, x = 5 → nothing; without fill-previous, x = 25 gets
            // nothing.
            int length = mLabelXValues.length;

            for (int index = 0; index < length; index++) {
                AirPlanChartData data = new AirPlanChartData();
                data.valueX = mLabelXValues[index];

                for (Iterator<Map.Entry<String, AirPlanChartSeries>> iterator = mSeries.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<String, AirPlanChartSeries> iterSeries = (Map.Entry<String, AirPlanChartSeries>) iterator.next();
                    LongSparseArray<Double> valueYs = iterSeries.getValue().data;
                    int lengthValueYs = valueYs.size();
                    boolean enableFillPrevious = iterSeries.getValue().getFillPreviousData();

                    for (int iterFind = 0; iterFind < lengthValueYs; iterFind++) {
                        if (valueYs.keyAt(iterFind) == data.valueX) {
                            data.valueY.put(iterSeries.getKey(), valueYs.valueAt(iterFind));
                            break;
                        }

                        if (enableFillPrevious) {
                            if (valueYs.keyAt(iterFind) > data.valueX) {
                                break;
                            }
                            data.valueY.put(iterSeries.getKey(), valueYs.valueAt(iterFind));
                        }
                    }
                }

                mAirPlanChartData.add(data);
            }
        }

        // Calculate chart range
        mChartWindowSizeX[0] = 0;
        mChartWindowSizeX[1] = 0;

        // Columns are the plot width divided by the window size, which is capped at the item
        // count; the integer division drops the remainder. The upper scroll bound is the width of
        // the columns beyond the window: a 240 px plot, window 24 and 30 items give 10 px columns
        // and a range of 0 to 60.
        if (mAirPlanChartData.size() > 0) {
            int dataSetSize = mWindiwSizwX;
            if (dataSetSize > mAirPlanChartData.size()) {
                dataSetSize = mAirPlanChartData.size();
            }

            float columnWidth = rect.width() / dataSetSize;
            mChartWindowSizeX[1] = (int) ((mAirPlanChartData.size() - dataSetSize) * columnWidth);
        }

        // Clamping here keeps the offset inside a range that may just have shrunk, for example
        // back to 0 after clearSeries.
        if (mPosX < mChartWindowSizeX[0]) {
            mPosX = mChartWindowSizeX[0];
        }

        if (mPosX > mChartWindowSizeX[1]) {
            mPosX = mChartWindowSizeX[1];
        }

        // postInvalidate only requests a redraw, which happens later on the UI thread.
        postInvalidate();
    }

    // =================================================================================================================
    // Overrides

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws, in order, the legend strip, the base and grid lines, the value color strip, the y
        // labels, the focus panel, and then the clipped columns with bars and x labels. It uses
        // the rectangle and columns from refreshData and the current mPosX.
        super.onDraw(canvas);
        int cy = getHeight();
        int cx = getWidth();

        if (bFirstDraw) {
            refreshData();
            bFirstDraw = false;
        } else if (mLockUpdate) {
            // nothing for while lock
        } else {
            // Set default focus
            if (mAutoFocus && mCurrectFocusData == null && mAirPlanChartData.size() > 0) {
                // With no focus yet, the first column, the rightmost at zero offset, becomes the
                // focus; taps and setSelectedDatetime replace it later.
                mCurrectFocusData = mAirPlanChartData.get(0);
            }

            // Draw lengend and title
            if (mMapLayout.containsKey("chart_legend_height") && mMapPaintting.containsKey("chart_legend_text")) {
                // The legend is drawn only when chart_legend_height is supplied and above 0, and
                // refreshData lowers the plot by the same height. The title sits at the left
                // margin and pushes the space left for the legend on by twice its text size.
                float legnedHeight = mMapLayout.get("chart_legend_height");

                if (legnedHeight > 0) {
                    float left = 0;
                    if (mMapLayout.containsKey("chart_title_width_margin")) {
                        left += mMapLayout.get("chart_title_width_margin");
                    }

                    // draw title
                    if (mTitle != null) {
                        Paint pt = mMapPaintting.get("chart_legend_title");

                        Rect rectText = new Rect();
                        pt.getTextBounds(mTitle, 0, mTitle.length(), rectText);

                        float xPos = left;
                        float yPos = (mMapLayout.get("chart_legend_height") - rectText.height()) / 2 + rectText.height();
                        canvas.drawText(mTitle, xPos, yPos, pt);

                        left += pt.getTextSize() * 2;
                    }

                    // Draw legend
                    float markerSize = 0;
                    if (mMapLayout.containsKey("chart_legend_marker")) {
                        markerSize = mMapLayout.get("chart_legend_marker");
                    }

                    Paint pt = mMapPaintting.get("chart_legend_text");
                    Paint markPaint = mMapPaintting.get("chart_legend_marker");

                    // Each series label may use an equal share of the width after the title, less
                    // room for its marker, and a longer name is cut with an ellipsis. The first
                    // pass subtracts every label and marker from the right edge, so rightWidth
                    // ends where the legend must start to finish at the right margin.
                    float suggestLabelWidth = cx - left;
                    float rightWidth = cx;
                    if (mMapLayout.containsKey("chart_title_width_margin")) {
                        rightWidth -= mMapLayout.get("chart_title_width_margin");
                        suggestLabelWidth -= mMapLayout.get("chart_title_width_margin");
                    }

                    // fill rightWidth value
                    suggestLabelWidth = suggestLabelWidth / mSeries.size();
                    suggestLabelWidth -= markerSize * 2;

                    for (Iterator<Map.Entry<String, AirPlanChartSeries>> iterator = mSeries.entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry<String, AirPlanChartSeries> iter = (Map.Entry<String, AirPlanChartSeries>) iterator.next();
                        AirPlanChartSeries iterSeries = iter.getValue();

                        if (iterSeries.name != null) {
                            String name = iterSeries.name;
                            name = TextUtils.ellipsize(name, new TextPaint(pt), suggestLabelWidth, TextUtils.TruncateAt.END).toString();

                            Rect rectText = new Rect();
                            pt.getTextBounds(name, 0, name.length(), rectText);

                            rightWidth -= rectText.width();

                            if (markerSize > 0) {
                                rightWidth -= markerSize * 2;
                            }
                        }
                    }

                    // The second pass ellipsizes and measures the names the same way, so the
                    // widths match the first pass, and draws each marker circle then its name from
                    // that start toward the right.
                    for (Iterator<Map.Entry<String, AirPlanChartSeries>> iterator = mSeries.entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry<String, AirPlanChartSeries> iter = (Map.Entry<String, AirPlanChartSeries>) iterator.next();
                        AirPlanChartSeries iterSeries = iter.getValue();

                        if (iterSeries.name != null) {
                            if (markerSize > 0) {
                                float xPos = rightWidth + markerSize;
                                float yPos = legnedHeight / 2;
                                markPaint.setColor(iterSeries.color);
                                canvas.drawCircle(xPos, yPos, 0.5f * markerSize, markPaint);

                                rightWidth += markerSize * 2;
                            }

                            String name = iterSeries.name;
                            name = TextUtils.ellipsize(name, new TextPaint(pt), suggestLabelWidth, TextUtils.TruncateAt.END).toString();

                            Rect rectText = new Rect();
                            pt.getTextBounds(name, 0, name.length(), rectText);

                            float xPos = rightWidth;
                            float yPos = (legnedHeight - rectText.height()) / 2 + rectText.height();
                            canvas.drawText(name, xPos, yPos, pt);

                            rightWidth += rectText.width();
                        }
                    }
                }
            }

            // Draw chart
            Rect rectLayout = mMapRect.get("chart_area");

            if (rectLayout != null && !rectLayout.isEmpty()) {
                // Draw current based line
                if (mMapPaintting.containsKey("beltaria_chart_based_line")) {
                    Paint pt = mMapPaintting.get("beltaria_chart_based_line");
                    canvas.drawLine(rectLayout.left, rectLayout.bottom, rectLayout.right, rectLayout.bottom, pt);
                }

                // Draw current leyout grid line if enable
                if (mMapPaintting.containsKey("beltaria_chart_grid_line")) {
                    Paint pt = mMapPaintting.get("beltaria_chart_grid_line");
                    canvas.drawRect(rectLayout, pt);

                    // Grid spacing comes from chart_grid_spacing in y units, or else half the step
                    // between the first two y labels when there are more than two. It is scaled to
                    // pixels once and used for both horizontal and vertical lines, so the grid
                    // cells are square.
                    if (mYRange[1] - mYRange[0] > 0) {
                        float gridSpacing = 0;
                        if (mMapLayout.containsKey("chart_grid_spacing") && mMapLayout.get("chart_grid_spacing") > 0) {
                            gridSpacing = mMapLayout.get("chart_grid_spacing");
                        } else {
                            // Force calculate default by half of previous data
                            if (mLabelYValues != null && mLabelYValues.length > 2) {
                                gridSpacing = (float) ((mLabelYValues[1] - mLabelYValues[0]) / 2);
                            }
                        }

                        if (gridSpacing > 0) {
                            // Scale y point to draw value
                            float scaleY = (float) (rectLayout.height() / (mYRange[1] - mYRange[0]));
                            gridSpacing = (float) (gridSpacing * scaleY);

                            // Draw grid line
                            for (float circleY = rectLayout.bottom - gridSpacing; circleY > rectLayout.top; circleY -= gridSpacing) {
                                canvas.drawLine(rectLayout.left, circleY, rectLayout.right, circleY, pt);
                            }

                            for (float circleX = rectLayout.left + gridSpacing; circleX < rectLayout.right; circleX += gridSpacing) {
                                canvas.drawLine(circleX, rectLayout.top, circleX, rectLayout.bottom, pt);
                            }
                        }
                    }
                }

                // to check minimum range value
                if (mYRange[1] - mYRange[0] <= 0) {
                    // Nothing for y step
                } else {
                    // Scale y point to draw value
                    float scaleY = (float) (rectLayout.height() / (mYRange[1] - mYRange[0]));

                    // Draw Top value label bar color
                    if (mValueColor != null && mMapPaintting.containsKey("chart_value_bar")) {
                        // scaleY above is pixels per y unit, so a value v sits at bottom - (v -
                        // min) * scaleY; with a 200 px plot and labels from 0 to 100, a value of
                        // 50 is 100 px above the bottom.
                        Paint pt = mMapPaintting.get("chart_value_bar");
                        int length = mValueColor.size();

                        // Each adjacent pair of thresholds draws one strip segment centered on the
                        // plot's left edge, from the lower value up to the next, in the lower
                        // entry's color, with both ends clamped to the y range. The last threshold
                        // only bounds the segment below it, and fewer than two draw nothing.
                        // Thresholds 0 green, 50 yellow, 100 red give green from 0 to 50 and
                        // yellow from 50 to 100.
                        for (int index = 0; index < length - 1; index++) {
                            float width = 3; // set width by default
                            if (mMapLayout.containsKey("chart_value_bar")) {
                                width = mMapLayout.get("chart_value_bar");
                            }

                            AirPlanBarColor lDataItem = mValueColor.get(index);
                            float yValueBottom = lDataItem.value;

                            if (yValueBottom > mYRange[1]) {
                                yValueBottom = (float) mYRange[1];
                            }

                            if (yValueBottom < mYRange[0]) {
                                yValueBottom = (float) mYRange[0];
                            }

                            yValueBottom = (float) (rectLayout.bottom - ((yValueBottom - mYRange[0]) * scaleY));

                            AirPlanBarColor rDataItem = mValueColor.get(index + 1);
                            float yValueTop = rDataItem.value;

                            if (yValueTop > mYRange[1]) {
                                yValueTop = (float) mYRange[1];
                            }

                            if (yValueTop < mYRange[0]) {
                                yValueTop = (float) mYRange[0];
                            }

                            yValueTop = (float) (rectLayout.bottom - ((yValueTop - mYRange[0]) * scaleY));

                            pt.setColor(lDataItem.color);
                            float left = rectLayout.left - width / 2;
                            float right = rectLayout.left + width / 2;
                            RectF barRect = new RectF(left, yValueTop, right, yValueBottom);
                            canvas.drawRect(barRect, pt);
                        }
                    }

                    // Draw y label text
                    if (mLabelYValues != null && mMapPaintting.containsKey("chart_label_y") && mYRange[1] - mYRange[0] > 0) {
                        // pointX carries the vertical baseline and pointY the horizontal start, as
                        // the drawText argument order shows. Each label is vertically centered on
                        // its value and right-aligned to end an inner margin left of the plot.
                        int length = mLabelYValues.length;
                        Paint pt = mMapPaintting.get("chart_label_y");

                        for (int index = 0; index < length; index++) {
                            String formatterValue;
                            if (mLabelYFormatter != null) {
                                formatterValue = mLabelYFormatter.formatter(mLabelYValues[index]);
                            } else {
                                formatterValue = String.format("%.0f", mLabelYValues[index]);
                            }

                            float pointX = rectLayout.bottom;
                            float pointY = rectLayout.left;
                            Rect rectText = new Rect();
                            pt.getTextBounds(formatterValue, 0, formatterValue.length(), rectText);

                            pointX = (float) (pointX - (mLabelYValues[index] - mYRange[0]) * scaleY);
                            pointX += rectText.height() / 2;
                            pointY -= rectText.width();

                            if (mMapLayout.containsKey("chart_inner_margin")) {
                                float innerMargin = mMapLayout.get("chart_inner_margin");
                                pointY -= innerMargin;
                            }

                            canvas.drawText(formatterValue, pointY, pointX, pt);
                        }
                    }

                    // Draw story focus
                    float focusBottom = 0;
                    // Three times this icon size is reserved in the focus panel's text budget.
                    // labelX2Refuse starts at the plot's right edge and later tracks the left edge
                    // of the last date label placed.
                    float eventSizeWidth = mMapLayout.get("chart_focus_event_more_icon_size");
                    float labelX2Refuse = rectLayout.right;
                    Rect textRect = new Rect();

                    if (mAirPlanChartData != null && mAirPlanChartData.size() > 0 && mMapPaintting.containsKey("beltaria_chart_series")) {
                        float textX = 0;

                        // Both panel branches place the panel from the focus margins and height
                        // near the top of the view, lowered by the legend height, and fill it with
                        // the highlight paint. focusBottom records its bottom for the pointer
                        // triangle and stays 0 when no column is focused.
                        if (mCurrectFocusData != null && mFocusCustomizeDraw != null) {
                            float left = mMapLayout.get("focus_margin_left");
                            float top = mMapLayout.get("focus_margin_top");
                            float right = cx - mMapLayout.get("focus_margin_right");
                            float bottom = mMapLayout.get("focus_margin_top") + mMapLayout.get("focus_height");
                            RectF rectFocus = new RectF(left, top, right, bottom);

                            // Offset legend height
                            if (mMapLayout.containsKey("chart_legend_height")) {
                                rectFocus.offset(0, mMapLayout.get("chart_legend_height"));
                            }

                            if (mMapPaintting.containsKey("beltaria_chart_focus_highlight")) {
                                canvas.drawRect(rectFocus, mMapPaintting.get("beltaria_chart_focus_highlight"));
                            }

                            focusBottom = rectFocus.bottom;

                            canvas.save();
                            mFocusCustomizeDraw.drawFocus(canvas, rectFocus);
                            canvas.restore();
                        } else if (mCurrectFocusData != null && mMapPaintting.containsKey("chart_item_focus_text")) {
                            Paint pt = mMapPaintting.get("chart_item_focus_text");
                            float left = mMapLayout.get("focus_margin_left");
                            float top = mMapLayout.get("focus_margin_top");
                            float right = cx - mMapLayout.get("focus_margin_right");
                            float bottom = mMapLayout.get("focus_margin_top") + mMapLayout.get("focus_height");
                            RectF rectFocus = new RectF(left, top, right, bottom);

                            // Offset legend height
                            if (mMapLayout.containsKey("chart_legend_height")) {
                                rectFocus.offset(0, mMapLayout.get("chart_legend_height"));
                            }

                            if (mMapPaintting.containsKey("beltaria_chart_focus_highlight")) {
                                canvas.drawRect(rectFocus, mMapPaintting.get("beltaria_chart_focus_highlight"));
                            }

                            focusBottom = rectFocus.bottom;

                            textX = rectFocus.left;

                            if (mMapLayout.containsKey("focus_padding_left")) {
                                textX += mMapLayout.get("focus_padding_left");
                            }

                            // The per-series budget is the panel width minus both paddings, the
                            // measured date text and three icon sizes, split evenly across the
                            // focused column's values. Each series name is then ellipsized to that
                            // share less its value text and the name padding.
                            if (mMapLayout.containsKey("enable_focus_formation")) {
                                if (mMapLayout.get("enable_focus_formation") > 0) {
                                    Iterator<Map.Entry<String, Double>> iterator = mCurrectFocusData.getYValues().entrySet().iterator();

                                    textRect = new Rect();
                                    float availableWidth = rectFocus.width();

                                    if (mMapLayout.containsKey("focus_padding_left")) {
                                        availableWidth -= mMapLayout.get("focus_padding_left");
                                    }

                                    if (mMapLayout.containsKey("focus_padding_right")) {
                                        availableWidth -= mMapLayout.get("focus_padding_right");
                                    }

                                    // The date text is built here only to measure it; the same
                                    // text is built again and drawn right-aligned below. A
                                    // non-empty format resource wraps the formatted x as its
                                    // single argument.
                                    String dateTimeInfo = "";
                                    if (mLabelFocusFormatter != null) {
                                        dateTimeInfo = mLabelFocusFormatter.formatter(mCurrectFocusData.getX());
                                    }

                                    // For date time information label
                                    String multiInformationFormat = mContext.getString(R.string.beltaria_chart_information_meature_format);
                                    if (multiInformationFormat != null && multiInformationFormat.length() > 0) {
                                        dateTimeInfo = String.format(multiInformationFormat, dateTimeInfo);
                                    }

                                    pt.getTextBounds(dateTimeInfo, 0, dateTimeInfo.length(), textRect);
                                    availableWidth -= textRect.width();
                                    availableWidth -= eventSizeWidth * 3;

                                    availableWidth = availableWidth / mCurrectFocusData.getYValues().size();

                                    // Draw series information to focus area
                                    while (iterator.hasNext()) {
                                        Map.Entry<String, Double> iter = iterator.next();

                                        if (mSeries.containsKey(iter.getKey())) {
                                            AirPlanChartSeries series = mSeries.get(iter.getKey());
                                            String name = series.name;
                                            float labelAvailableWidth = availableWidth;

                                            // re-write value with postfix
                                            String infomation = String.format("%.0f", iter.getValue());

                                            pt.getTextBounds(infomation, 0, infomation.length(), textRect);
                                            labelAvailableWidth -= textRect.width();

                                            if (mMapLayout.containsKey("focus_padding_name")) {
                                                labelAvailableWidth -= mMapLayout.get("focus_padding_name");
                                            }

                                            name = TextUtils.ellipsize(name, new TextPaint(pt), labelAvailableWidth, TextUtils.TruncateAt.END).toString();

                                            pt.getTextBounds(name, 0, name.length(), textRect);

                                            // The baseline is placed so the text's measured height
                                            // is vertically centered in the panel.
                                            top = rectFocus.bottom - (rectFocus.height() - textRect.height()) / 2.0f;
                                            canvas.drawText(name, textX, top, pt);
                                            textX += textRect.width();
                                            if (mMapLayout.containsKey("focus_padding_name")) {
                                                textX += mMapLayout.get("focus_padding_name");
                                            }

                                            // For value
                                            infomation = String.format("%.0f", iter.getValue());

                                            if (mLabelFocusValueFormatter != null)
                                                infomation = mLabelFocusValueFormatter.formatter(iter.getValue());

                                            pt.getTextBounds(infomation, 0, infomation.length(), textRect);

                                            top = rectFocus.bottom - (rectFocus.height() - textRect.height()) / 2.0f;
                                            canvas.drawText(infomation, textX, top, pt);
                                            textX += textRect.width();

                                            if (mMapLayout.containsKey("focus_padding_series")) {
                                                textX += mMapLayout.get("focus_padding_series");
                                            }
                                        }
                                    }
                                }
                            }

                            // Draw date time information in focus area
                            // Offset for icon event size
                            textX = rectFocus.right;
                            // The date text ends at the panel's right edge less the right padding
                            // and a fixed 6 px gap, using the same vertical centering as the
                            // series texts.
                            if (mMapLayout.containsKey("focus_padding_right")) {
                                textX -= mMapLayout.get("focus_padding_right");
                            }

                            if (mMapLayout.containsKey("enable_focus_formation")) {
                                if (mMapLayout.get("enable_focus_formation") > 0) {
                                    textX -= 6; // 6px gap between icon to label x

                                    String dateTimeInfo = "";
                                    if (mLabelFocusFormatter != null) {
                                        dateTimeInfo = mLabelFocusFormatter.formatter(mCurrectFocusData.getX());
                                    }

                                    // For date time information label
                                    String multiInformationFormat = mContext.getString(R.string.beltaria_chart_information_meature_format);
                                    if (multiInformationFormat != null && multiInformationFormat.length() > 0) {
                                        dateTimeInfo = String.format(multiInformationFormat, dateTimeInfo);
                                    }

                                    pt.getTextBounds(dateTimeInfo, 0, dateTimeInfo.length(), textRect);

                                    top = rectFocus.bottom - (rectFocus.height() - textRect.height()) / 2.0f;
                                    canvas.drawText(dateTimeInfo, textX - textRect.width(), top, pt);
                                    textX -= textRect.width();

                                    if (mMapLayout.containsKey("focus_padding_name")) {
                                        textX -= mMapLayout.get("focus_padding_name");
                                    }
                                }
                            }
                        }

                        // Clip rect to prevent offset
                        canvas.save();
                        // Clipping to the plot's horizontal span over the full view height keeps
                        // scrolled columns and their x labels out of the y label gutter and the
                        // right margin while the label rows below the plot stay visible. The
                        // matching restore follows the column loop.
                        canvas.clipRect(new Rect(rectLayout.left, 0, rectLayout.right, cy));

                        // Draw chart data
                        Paint pt = mMapPaintting.get("beltaria_chart_series");
                        // The default x label patterns read valueX as seconds since the epoch: the
                        // first row shows the hour with an am/pm marker and the second shows
                        // month/day, both in the device's default locale and time zone.
                        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("ha");
                        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("MM/dd");

                        int dataSetSize = mWindiwSizwX;
                        if (dataSetSize > mAirPlanChartData.size()) {
                            dataSetSize = mAirPlanChartData.size();
                        }

                        // Same column width as refreshData uses, so the drawn columns match the
                        // scroll range.
                        float columnWidth = rectLayout.width() / dataSetSize;
                        String lastDate = "";
                        int lengthData = mAirPlanChartData.size();

                        float maxValueBarWidth = Float.MAX_VALUE;
                        if (mMapLayout.containsKey("chart_bar_max_width")) {
                            maxValueBarWidth = mMapLayout.get("chart_bar_max_width");
                        }

                        // Every column reserves one bar slot per series, whether or not it has a
                        // value for that series.
                        int lengthValueY = mSeries.size();

                        float gapWidth = 3;
                        if (mMapLayout.containsKey("chart_data_spacing")) {
                            gapWidth = mMapLayout.get("chart_data_spacing");
                        }

                        float columnGap = 8;
                        if (mMapLayout.containsKey("chart_column_spacing")) {
                            columnGap = mMapLayout.get("chart_column_spacing");
                        }

                        float minimumHeight = 0;
                        if (mMapLayout.containsKey("value_minimum_height")) {
                            minimumHeight = mMapLayout.get("value_minimum_height");
                        }

                        for (int dataIndex = 0; dataIndex < lengthData; dataIndex++) {
                            AirPlanChartData data = mAirPlanChartData.get(dataIndex);

                            // Each refreshData created new column objects, so the focus is pointed
                            // at the new column with the same x, which lets the identity checks
                            // below match. If no column has that x, the old object stays and no
                            // column is highlighted.
                            if (mCurrectFocusData != null && mCurrectFocusData.getX() == data.getX()) {
                                mCurrectFocusData = data;
                            }

                            // Column index i starts at right - (i + 1) * width + mPosX, and
                            // offsetX is its center, used for the x labels. With the right edge at
                            // 300, 10 px columns and mPosX 20, index 5 covers 260 to 270.
                            float offsetX = rectLayout.right - (dataIndex + 1) * columnWidth + columnWidth / 2;
                            offsetX += mPosX;

                            float left = rectLayout.right - (dataIndex + 1) * columnWidth;
                            left += mPosX;

                            boolean isOutBound = false;
                            // Only columns wholly outside the plot count as out of bounds; a
                            // partly visible column is drawn and trimmed by the clip.
                            if (left + columnWidth < rectLayout.left) {
                                isOutBound = true;
                            }

                            if (left > rectLayout.right) {
                                isOutBound = true;
                            }

                            if (isOutBound) {
                                data.rectObject = null;
                            }

                            if (!isOutBound) {
                                float top = rectLayout.top;
                                float bottom = rectLayout.bottom;
                                RectF itemRect = new RectF(left, top, left + columnWidth, bottom);
                                // Hit rects are assigned only to columns that are drawn.
                                // Off-screen items have their rects cleared, so touch tests skip
                                // them.
                                data.rectObject = itemRect;

                                // Display the item of current focus
                                float valueTopCache = Float.MAX_VALUE;

                                // The focused column gets a full-height fill and, when
                                // enable_focus_formation is on, a pointer whose tip is near the
                                // column top and whose base, 40 px wide, lies at focusBottom,
                                // joining the column to the focus panel.
                                if (data == mCurrectFocusData) {
                                    canvas.drawRect(data.rectObject, mMapPaintting.get("chart_item_focus"));

                                    if (mMapLayout.containsKey("enable_focus_formation")) {
                                        if (mMapLayout.get("enable_focus_formation") > 0) {
                                            Path triangle = new Path();
                                            triangle.moveTo(data.rectObject.centerX(), data.rectObject.top + 6);
                                            triangle.lineTo(data.rectObject.centerX() + 20, focusBottom);
                                            triangle.lineTo(data.rectObject.centerX() - 20, focusBottom);
                                            triangle.lineTo(data.rectObject.centerX(), data.rectObject.top - 2);
                                            canvas.drawPath(triangle, mMapPaintting.get("chart_item_focus"));
                                        }
                                    }
                                }

                                if (data.valueY.size() > 0) {
                                    // Bars share the column with a gap before each one and after
                                    // the last: (column - (series + 1) * gap) / series. A 30 px
                                    // column, 3 px gaps and two series give 10.5 px bars. Above
                                    // chart_bar_max_width the bar is capped and the rest spread
                                    // over the gaps; a cap of 8 gives gaps of (30 - 16) / 3, about
                                    // 4.67 px. The new gap carries over to later columns, which
                                    // have the same width.
                                    float barWidth = (columnWidth - (lengthValueY + 1) * gapWidth) / lengthValueY;

                                    if (barWidth > maxValueBarWidth) {
                                        barWidth = maxValueBarWidth;
                                        gapWidth = (columnWidth - lengthValueY * barWidth) / (lengthValueY + 1);
                                    }

                                    Iterator<Map.Entry<String, AirPlanChartSeries>> iteratorValueY = mSeries.entrySet().iterator();
                                    // left now walks the bar slots and advances even for a series
                                    // with no value, so each series keeps the same slot in every
                                    // column.
                                    left += gapWidth;

                                    while (iteratorValueY.hasNext()) {
                                        Map.Entry<String, AirPlanChartSeries> iterValueY = (Map.Entry<String, AirPlanChartSeries>) iteratorValueY.next();

                                        if (data.valueY.containsKey(iterValueY.getKey())) {
                                            double valueY = data.valueY.get(iterValueY.getKey());

                                            // re-calculate offset
                                            float yValue = (float) (rectLayout.bottom - ((valueY - mYRange[0]) * scaleY));

                                            // The bar top is held between the plot top and
                                            // minimumHeight above the bottom, so values above the
                                            // range are cut off at the top and values at or below
                                            // the minimum still show a bar value_minimum_height
                                            // tall.
                                            if (yValue < rectLayout.top) {
                                                yValue = rectLayout.top;
                                            }

                                            if (yValue > rectLayout.bottom - minimumHeight) {
                                                yValue = rectLayout.bottom - minimumHeight;
                                            }

                                            RectF valueRect = new RectF(left, yValue, left + barWidth, rectLayout.bottom);

                                            pt.setColor(iterValueY.getValue().color);

                                            // Process color value mapping
                                            if (data == mCurrectFocusData) {
                                                // Only in the focused column, a bar takes the color
                                                // of the highest threshold strictly below its value;
                                                // the ascending order lets the loop stop at the
                                                // first threshold not passed. With 50 green, 100
                                                // yellow and 150 red, a value of 120 turns yellow
                                                // and a value of 50 or less keeps the series color.
                                                int lengthColorBar = mValueColor.size();

                                                for (int barIndex = 0; barIndex < lengthColorBar; barIndex++) {
                                                    AirPlanBarColor item = mValueColor.get(barIndex);
                                                    if (valueY > item.value)
                                                        pt.setColor(item.color);
                                                    else {
                                                        break;
                                                    }
                                                }
                                            }

                                            canvas.drawRect(valueRect, pt);

                                            if (valueTopCache > yValue) {
                                                valueTopCache = yValue;
                                            }
                                        }

                                        // go to next position
                                        left += barWidth + gapWidth;
                                    }
                                }

                                // Draw X label
                                if (mMapPaintting.containsKey("chart_label_x")) {
                                    String formatterValue;
                                    if (mLabelXFormatter != null) {
                                        formatterValue = mLabelXFormatter.formatter(data.valueX);
                                    } else {
                                        Date date = new Date();
                                        date.setTime(data.valueX * 1000);
                                        formatterValue = simpleDateFormat1.format(date);
                                    }

                                    String labelX2Value;
                                    if (mLabelXLabel2Formatter != null) {
                                        labelX2Value = mLabelXLabel2Formatter.formatter(data.valueX);
                                    } else {
                                        Date date = new Date();
                                        date.setTime(data.valueX * 1000);
                                        labelX2Value = simpleDateFormat2.format(date);
                                    }

                                    Paint ptLabelXStep1 = mMapPaintting.get("chart_label_x");

                                    // pointX again holds the vertical baseline and pointY the
                                    // horizontal start: the hour label is centered on the column,
                                    // one text height plus the font margin below the plot.
                                    float pointX = rectLayout.bottom;
                                    float pointY = offsetX;
                                    Rect rectText = new Rect();
                                    ptLabelXStep1.getTextBounds(formatterValue, 0, formatterValue.length(), rectText);

                                    pointY -= rectText.width() / 2;
                                    pointX += rectText.height();

                                    if (mMapLayout.containsKey("chart_font_margin")) {
                                        float fontMargin = mMapLayout.get("chart_font_margin");
                                        pointX += fontMargin;
                                    }

                                    canvas.drawText(formatterValue, pointY, pointX, ptLabelXStep1);

                                    // for label 2
                                    if (mMapPaintting.containsKey("chart_label_x_level2") && !labelX2Value.equalsIgnoreCase(lastDate)) {
                                        pointY = offsetX;
                                        ptLabelXStep1 = mMapPaintting.get("chart_label_x_level2");
                                        rectText = new Rect();
                                        ptLabelXStep1.getTextBounds(labelX2Value, 0, labelX2Value.length(), rectText);
                                        pointY -= rectText.width() / 2;

                                        if (pointY + rectText.width() > labelX2Refuse - 8) {
                                            pointY = labelX2Refuse - rectText.width() - 8;
                                        }

                                        pointX += rectText.height();

                                        if (mMapLayout.containsKey("chart_font_margin")) {
                                            float fontMargin = mMapLayout.get("chart_font_margin");
                                            pointX += fontMargin;
                                        }

                                        if (pointY + rectText.width() < rectLayout.right) {
                                            canvas.drawText(labelX2Value, pointY, pointX, ptLabelXStep1);
                                            lastDate = labelX2Value;
                                        }

                                        labelX2Refuse = pointY;
                                    }
                                }
                            }
                        }

                        canvas.restore();
                    }
                }
            }
        }
    }

    /**
     * Not an override of onTouchEvent, so it acts only on events passed to it. It returns true
     * when the gesture is mainly horizontal, which a caller can use to keep the gesture. The raw
     * pointer position is tested against the view's bounds from getLocationInWindow, and events
     * outside them return false. Down starts tracking, stops a fling and may schedule a selection;
     * move scrolls; up starts a fling.
     */
    public boolean onCustomizeTouchEvent(MotionEvent event) {
        boolean result = false;

        // To prevent lock other event receiver, only process events inside this view.
        int[] viewCoords = new int[2];
        getLocationInWindow(viewCoords);
        Rect rect = new Rect(viewCoords[0], viewCoords[1], viewCoords[0] + getWidth(), viewCoords[1] + getHeight());

        if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
            // Bypass event to allow other view to receive it and drop it.
        } else {
            int index = event.getActionIndex();
            int action = event.getActionMasked();
            int pointerId = event.getPointerId(index);
            float velocityX = 0, velocityY = 0;

            // Switch coordinate system to view
            viewCoords[0] = (int) (event.getRawX() - viewCoords[0]);
            viewCoords[1] = (int) (event.getRawY() - viewCoords[1]);

            switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    mVelocityTracker.clear();
                }

                mVelocityTracker.addMovement(event);
                mPreviousMotionEventX = event.getX();

                // To stop velocity animation while stop event happened
                mHandler.removeCallbacks(mVelocityAnimation);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(event);
                    // Velocities are in pixels per second for the pointer of this event.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    velocityX = VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointerId);
                    velocityY = VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointerId);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    velocityX = VelocityTrackerCompat.getXVelocity(mVelocityTracker, pointerId);
                    velocityY = VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointerId);

                    try {
                        // Recycling on up and on cancel makes the next down obtain a fresh
                        // tracker.
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    catch (Exception ex) {

                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mVelocityTracker != null) {
                    try {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    catch (Exception ex) {

                    }
                }
                break;
            default:
                break;
            }

            // Switch follow coordination to owner by x or y axis
            // to check trigger etc.
            if (action != MotionEvent.ACTION_DOWN) {
                // A move or up is claimed when horizontal speed exceeds vertical. A down always
                // returns false, and so does a move without a tracker, since both velocities stay
                // 0.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    result = true;
                } else {
                    result = false;
                }
            }

            if (action == MotionEvent.ACTION_DOWN) {
                boolean isChecked = false;

                // right rect is focus

                if (mCurrectFocusData != null) {
                    // A press inside the column already in focus schedules nothing. Otherwise the
                    // first visible column under the finger gets an ItemChangeRunnable posted
                    // after ITEM_SELECT_TIMEOUT, which a larger move cancels below.
                    if (mCurrectFocusData.rectObject != null) {
                        if (mCurrectFocusData.rectObject.contains(viewCoords[0], viewCoords[1])) {
                            isChecked = true;
                        }
                    }
                }

                // re-check item by on touched
                if (!isChecked) {
                    int length = mAirPlanChartData.size();
                    for (int index2 = 0; index2 < length; index2++) {
                        AirPlanChartData item = mAirPlanChartData.get(index2);
                        if (item.rectObject != null) {
                            if (item.rectObject.contains(viewCoords[0], viewCoords[1])) {
                                ItemChangeRunnable runnable = new ItemChangeRunnable(BeltaRiaChart.this, item);
                                mHandler.postDelayed(runnable, ITEM_SELECT_TIMEOUT);
                                mItemChangeRunnable = runnable;
                                break;
                            }
                        }
                    }
                }

                // The press point is kept so later moves can measure the total distance from it.
                mPressMotionEventX = event.getX();
                mPressMotionEventY = event.getY();
            }

            if (result && action == MotionEvent.ACTION_MOVE) {
                // Subtracting the negated delta makes mPosX grow by the finger's movement:
                // dragging from x = 100 to 130 adds 30 and slides the columns right, toward higher
                // indexes. The sum is truncated to int and clamped to the scroll range.
                float offsetX = (event.getX() - mPreviousMotionEventX) * -1;

                // We check the value's range from chart set
                mPosX = (int) (mPosX - offsetX);

                if (mPosX < mChartWindowSizeX[0]) {
                    mPosX = mChartWindowSizeX[0];
                }

                if (mPosX > mChartWindowSizeX[1]) {
                    mPosX = mChartWindowSizeX[1];
                }

                // Trigger live more data
                if (mChartWindowSizeX[1] - mPosX < LOAD_MORE_THREADSHOLD && !mLoadMoreData && mContentProvider != null && !mNoMore) {
                    long datetime = Long.MIN_VALUE;
                    if (mAirPlanChartData.size() > 0) {
                        datetime = mAirPlanChartData.get(mAirPlanChartData.size() - 1).valueX;
                    }

                    mLoadMoreData = true;
                    mContentProvider.getData(datetime, true);
                }

                mPreviousMotionEventX = event.getX();

                // The distance is measured from the press point, so a slow drag still cancels the
                // pending selection once the total movement passes 10 px.
                if (mHandler != null && mItemChangeRunnable != null) {
                    float distX = Math.abs(mPressMotionEventX - event.getX());
                    float distY = Math.abs(mPressMotionEventY - event.getY());
                    double distance = Math.sqrt((distX * distX) + (distY * distY));

                    // greater than 10
                    if (distance > 10) {
                        mHandler.removeCallbacks(mItemChangeRunnable);
                        mItemChangeRunnable = null;
                        mEventHovered = false;
                    }
                }

                postInvalidate();
            }

            // Use velocity values run animation to inprove chart movement latency.
            if (result && action == MotionEvent.ACTION_UP) {
                // The fling starts from the release velocity; a positive velocity means the finger
                // moved right, and the animation then grows mPosX, the same direction as dragging.
                mVelocityAnimation.setVelocity(velocityX);
                mHandler.post(mVelocityAnimation);

                if (mEventHovered) {
                    mEventHovered = false;
                    postInvalidate();
                }
            }
        }

        return result;
    }

    // UI Thread animation implement by Handler and Runnable
    public class VelocityAnimation implements Runnable {
        private static final String TAG = "VelocityAnimation";
        /**
         * Fraction of the computed travel actually applied to the scroll offset.
         */
        private static final float OFFSET_SCALE = 0.5f;
        /**
         * Deceleration in pixels per second squared, applied against the direction of the
         * velocity.
         */
        private static final float ACC_FRICTION = 1500 * 10;
        /**
         * Delay in milliseconds between animation frames.
         */
        private static final long INTERVAL = 30;
        private float mVelocity;
        private Date mDatetime;

        public void setVelocity(float velocity) {
            // Clearing mDatetime makes the next run a start frame that only records the time and
            // reschedules, so the first movement happens one INTERVAL later.
            mVelocity = velocity;
            mDatetime = null; // As first
        }

        @Override
        public void run() {
            if (mDatetime == null) {
                mDatetime = new Date();

                mHandler.postDelayed(mVelocityAnimation, INTERVAL);
            } else {
                Date datetime = new Date();

                // Velocity is by 1000ms
                float tick = (float) (datetime.getTime() - mDatetime.getTime()) * 1f / 1000;
                float offset = mVelocity * tick;
                if (mVelocity > 0)
                    offset = offset - ACC_FRICTION * tick * tick / 2;
                else
                    offset = offset + ACC_FRICTION * tick * tick / 2;

                // re-write offset to chart user experimental value.
                Log.i(TAG, String.format("velocity:%.0f, tick:%.2f,  offset:%.0f", mVelocity, tick, offset));

                offset = offset * OFFSET_SCALE;

                Log.i(TAG, String.format("offset:%.0f", offset));

                final float originalPosX = mPosX;
                mPosX += offset;

                if (mPosX < mChartWindowSizeX[0]) {
                    mPosX = mChartWindowSizeX[0];
                }

                if (mPosX > mChartWindowSizeX[1]) {
                    mPosX = mChartWindowSizeX[1];
                }

                Log.i(TAG, String.format("originalPosX:%.0f,  mPosX:%d", originalPosX, mPosX));

                // The animation ends when clamping stops the movement at a scroll limit, or when
                // deceleration brings the velocity to or past zero; from 3000 px/s at 15000 px/s²
                // that takes about 0.2 s, roughly seven frames.
                if (originalPosX != mPosX) {
                    postInvalidate();

                    if (mVelocity > 0) {
                        // Check we minus value
                        mVelocity -= ACC_FRICTION * tick;
                        if (mVelocity <= 0) {
                            return;
                        }
                    } else {
                        // Check we plus value
                        mVelocity += ACC_FRICTION * tick;
                        if (mVelocity >= 0) {
                            return;
                        }
                    }

                    mDatetime = datetime;
                    mHandler.postDelayed(mVelocityAnimation, INTERVAL);
                }
            }
        }
    }

    // =================================================================================================================
    // Interal class
    // =================================================================================================================

    class ItemChangeRunnable implements Runnable {
        /**
         * Holds the column found under the press; running it after the delay makes that column the
         * focus.
         */
        AirPlanChartData mAirPlanChartData = null;
        View mParent = null;

        /**
         * Constructor
         * 
         * @param parent
         * @param AirPlanChartData
         */
        ItemChangeRunnable(View parent, AirPlanChartData AirPlanChartData) {
            mAirPlanChartData = AirPlanChartData;
            mParent = parent;
        }

        @Override
        public void run() {
            // allow
            mItemChangeRunnable = null;

            // The pending reference is cleared first, so later moves have nothing to cancel. With
            // focus disabled through setFocusable(false) the press changes nothing and the
            // listener is not called.
            if (mFocusable) {
                mCurrectFocusData = mAirPlanChartData;

                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(mParent, mCurrectFocusData);
                }

                postInvalidate();
            }
        }
    }

    // =================================================================================================================
    // Setter & Getters

    /**
     * To set x axis label format.
     * 
     * @param labelFormatter
     */
    public void setLabelXFormatter(LabelFormatter labelFormatter) {
        // Stores only; onDraw reads it on the next redraw, while setLabelXFormat also refreshes.
        mLabelXFormatter = labelFormatter;
    }

    /**
     * To get x axis label formmater
     * 
     * @return LabelFormatter
     */
    public LabelFormatter getLabelXFormatter() {
        return mLabelXFormatter;
    }

    /**
     * To get x axis label 2 formmater
     * 
     * @return LabelFormatter
     */
    public LabelFormatter getLabelXLabel2Formatter() {
        return mLabelXLabel2Formatter;
    }

    /**
     * To set x axis label2 format.
     * 
     * @param labelXLavel2Formatter
     */
    public void setLabelXLabel2Formatter(LabelFormatter labelXLavel2Formatter) {
        // Formats the second, date row of x labels; without it the date shows as month/day.
        mLabelXLabel2Formatter = labelXLavel2Formatter;
    }

    /**
     * To set focus formmater
     * 
     * @param focusFormatter
     */
    public void setLabelFocusFormatter(LabelFormatter focusFormatter) {
        // Formats the focused column's x for the focus panel; without it the time text starts
        // empty before the format resource is applied.
        mLabelFocusFormatter = focusFormatter;
    }

    /**
     * Cleared by setFocusable(false) to stop taps from changing the focus. The override does not
     * call super, so the View's own focusable state is left unchanged.
     */
    private boolean mFocusable = true;
    private FocusCustomizeDraw mFocusCustomizeDraw = null;
    private boolean mEventHovered = false;
    /**
     * When true, onDraw focuses the first column whenever no column is focused.
     */
    private boolean mAutoFocus = true;

    @Override
    public void setFocusable(boolean focusable) {
        mFocusable = focusable;
    }

    /**
     * To get current focus data object
     * 
     * @return AirPlanChartData
     */
    public AirPlanChartData getCurrentFocus() {
        return mCurrectFocusData;
    }

    private float mPreviousMotionEventX = 0;
    /**
     * Pending selection from the last press, kept so a move past 10 px can remove it from the
     * Handler.
     */
    private Runnable mItemChangeRunnable = null;

    /**
     * To register event while user click it.
     * 
     * @param mOnItemClickListener
     */
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    private float mPressMotionEventX = 0;
    private float mPressMotionEventY = 0;

    /**
     * To get chart title.
     * 
     * @return Title string.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * To set chart title.
     * 
     * @param title Title string.
     */
    public void setTitle(String title) {
        // Only the legend strip is invalidated, and only when chart_legend_height is set, since
        // the title is drawn only inside that strip.
        this.mTitle = title;

        if (mMapLayout.containsKey("chart_legend_height")) {
            postInvalidate(0, 0, getWidth(), mMapLayout.get("chart_legend_height").intValue());
        }
    }

    /**
     * To Clear color set of value bar.
     */
    public void clearValueColor() {
        // The strip and the focused column's recoloring disappear on the next draw.
        mValueColor.clear();
        postInvalidate();
    }

    /**
     * To add value color set of value bar.
     * 
     * @param value
     * @param color
     */
    public void addValueColor(float value, int color) {
        // The list is sorted ascending by value after each insert, the order the strip and the
        // color lookup in onDraw depend on; Collections.sort is stable, so entries that compare
        // equal keep their insertion order.
        mValueColor.add(new AirPlanBarColor(value, color));

        Collections.sort(mValueColor, new Comparator<AirPlanBarColor>() {
            @Override
            public int compare(AirPlanBarColor lhs, AirPlanBarColor rhs) {
                if (lhs != null && rhs != null) {
                    return (int) (lhs.value - rhs.value);
                } else {
                    return 0;
                }
            }
        });

        postInvalidate();
    }

    /**
     * lock update to display
     * 
     * @param lock
     */
    public void lockUpdate(boolean lock) {
        // Unlocking also clears the pending-request flag, so a drag near the limit can request
        // data again, and rebuilds the columns from the current series.
        mLockUpdate = lock;

        if (!mLockUpdate) {
            mLoadMoreData = false;
            refreshData();
            postInvalidate();
        }
    }

    /**
     * To set callback for data provider.
     * 
     * @param contentProvider callback.
     */
    public void setContentProvider(DataProvider contentProvider) {
        // Drags request data only while a provider is set.
        this.mContentProvider = contentProvider;
    }

    /**
     * To set true if data provider has not data.
     * 
     * @param value
     */
    public void setNoMore(boolean value) {
        mNoMore = value;
    }

    /**
     * Get selected item by user click
     * 
     * @return AirPlanChartData
     */
    public AirPlanChartData getSelectItem() {
        // Only setSelectedDatetime sets this; taps change the focus, not the selection.
        return mCurrectSelectedData;
    }

    /**
     * To set focus select item by date time
     * 
     * @param datetime
     */
    public AirPlanChartData setSelectedDatetime(long datetime) {
        int length = mAirPlanChartData.size();

        for (int index = 0; index < length; index++) {
            AirPlanChartData item = mAirPlanChartData.get(index);

            // Items are ordered newest first, index 0 being the newest. A time at or after the
            // newest item selects the newest. Otherwise the first item at or below the time is chosen,
            // and anything older than all items falls to the last one. An empty list leaves the
            // selection unchanged.
            if (index == 0 && datetime >= item.getX()) {
                mCurrectSelectedData = item;
                break;
            }

            if (index < length - 1) {
                AirPlanChartData nextItem = mAirPlanChartData.get(index + 1);

                // With columns 30, 20, 10: a time of 35 selects 30, 25 selects 20, and 5 falls
                // through to the last item, 10.
                if (datetime < item.getX() && datetime >= nextItem.getX()) {
                    mCurrectSelectedData = nextItem;
                    break;
                }
            } else {
                mCurrectSelectedData = item;
            }
        }

        // The focus follows the selection, so the focus panel shows the chosen column; with an
        // empty list this returns the previous selection.
        mCurrectFocusData = mCurrectSelectedData;
        postInvalidate();

        return mCurrectSelectedData;
    }

    /**
     * Set window size.
     * 
     * @param size
     */
    public void setWindowSize(int size) {
        // No refresh is triggered here; onDraw reads the new size for column width, and the next
        // refreshData recomputes the scroll range for it.
        mWindiwSizwX = size;
    }
}
