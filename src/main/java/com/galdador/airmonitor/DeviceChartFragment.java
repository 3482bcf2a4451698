/*
 * Shows one sensor reading as a time chart with a day, week or month range, plus a one-hour
 * average status line, for the device taken from the parent DeviceActivity. Readings flow from
 * BeltariaService.queryHistory into the local tblAQXHistory table through
 * R2DatabaseHelper.saveHistory. The chart itself is drawn only from grouped SQL queries on that
 * table. setParent must run before setActive so the device preferences, MAC and stored history
 * tick exist, and onResume and onPause bracket mIsRunning and the colour array that the query
 * callbacks rely on. setDataType fixes the column, units, colour bands and Y labels that every
 * later query and status message reuses.
 */
package com.galdador.airmonitor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltaria.data.R2DatabaseHelper;
import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.BeltaRiaChart;
import com.beltaria.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DeviceActivityFragment so the parent activity can hand over the device with setParent
 * and trigger loading with setActive. The layout must contain the chart, the range toggles, the
 * status view and the title views looked up in onCreateView.
 */
public class DeviceChartFragment extends Fragment implements DeviceActivityFragment {
    private static final String TAG = "DeviceChartFragment";
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DeviceChartFragment.class);
    /**
     * Two days in milliseconds: 86400 × 2 × 1000 = 172,800,000.
     */
    private static final Long PREFETCH_LOG = 86400L * 2 * 1000;
    /**
     * Datatype codes read from the "datatype" argument. Only codes 0 to 5 have a branch in
     * setDataType and refreshAvgStatus, so codes 6 to 10 keep the previous mTitle and mColumn
     * (initially "Unknown") and get no colour bands and no status text.
     */
    public static int TYPE_PM100 = 0;
    public static int TYPE_CO2 = 1;
    public static int TYPE_HUMIDITY = 2;
    public static int TYPE_TEMPARATURE = 3;
    public static int TYPE_PM25 = 4;
    public static int TYPE_VOC = 5;
    public static int TYPE_AQI = 6;
    public static int TYPE_O3 = 7;
    public static int TYPE_NO2 = 8;
    public static int TYPE_CO = 9;
    public static int TYPE_SO2 = 10;
    /**
     * Writes one message to both the Android log under TAG and the slf4j logger, with VERBOSE
     * mapped to trace. Any level outside the five handled, such as ASSERT, writes nothing.
     */
    public static void logHelper(int level, String log) {
        switch(level) {
            case android.util.Log.VERBOSE:
                android.util.Log.v(TAG, log);
                LOG.trace(log);
                break;
            case android.util.Log.DEBUG:
                android.util.Log.d(TAG, log);
                LOG.debug(log);
                break;
            case android.util.Log.INFO:
                android.util.Log.i(TAG, log);
                LOG.info(log);
                break;
            case android.util.Log.WARN:
                android.util.Log.w(TAG, log);
                LOG.warn(log);
                break;
            case android.util.Log.ERROR:
                android.util.Log.e(TAG, log);
                LOG.error(log);
                break;
        }
    }
    /**
     * Selects the branch taken in setDataType, refreshAvgStatus and the per-point temperature
     * conversion; stays PM100 when no argument is given.
     */
    private int mDatatype = TYPE_PM100;
    private View mView = null;
    private String mTitle = "Unknown";
    /**
     * SQL column averaged and filtered by both queries. It is spliced into the SQL text with
     * String.format, so it must only hold the fixed names assigned in setDataType.
     */
    private String mColumn = "Unknown";
    private Context mContext = null;
    private BeltaRiaChart mAirPlanChart = null;
    private ViewGroup mVgRange = null;
    private CheckedTextView mRangeDay = null;
    private CheckedTextView mRangeMonth = null;
    private CheckedTextView mRangeWeek = null;
    private TextView mStatus = null;
    private TextView mTitleUnit = null;

    /**
     * Current chart span; it picks the grouping expression, the row limit, the window size and the
     * axis formatters, and only mRangeClickListener changes it.
     */
    private DataRange mDataRange = DataRange.DAY;
    private ProgressDialog mProgress = null;
    /**
     * True until the first chart query succeeds. setParent sets it again, setActive loads only
     * while it is set, it forces the progress dialog in refreshHistory, and a finished server save
     * redraws the chart only while it is set.
     */
    private Boolean mFirstLoad = true;
    /**
     * Colour array obtained in onResume and recycled in onPause, so it is only usable while the
     * fragment is resumed; every series takes index 0 from it.
     */
    private TypedArray mColorSeries = null;
    /**
     * True for the Celsius setting and false for Fahrenheit, read from the default preference
     * TemperaturUnit with default true. onResume compares the preference against it to catch a
     * change made while paused.
     */
    private boolean mTemperaturUnit = false;
    /**
     * True between onResume and onPause. refreshHistory, refreshAvgStatus and the network toast do
     * nothing while it is false, so server callbacks that arrive after a pause leave the views
     * alone.
     */
    private boolean mIsRunning = false;

    /**
     * Empty body, so this call from the activity has no effect; the fragment refreshes only
     * through its history and average queries.
     */
    @Override
    public void refreshCurrentValue() {

    }

    /**
     * Stores the parent and, when it is not null, marks the next setActive as a first load, drops
     * any drawn series and opens the per-device preferences file "DEVICE_" plus the sensor MAC.
     * From that file it reads the WifiMac used by every query. A null parent only clears activity
     * and leaves sensor and wifiMac as they were.
     */
    @Override
    public void setParent(DeviceActivity parent) {
        activity = parent;
        if(activity != null) {
            mFirstLoad = true;
            if(mAirPlanChart != null)
                mAirPlanChart.clearSeries();
            sensor = activity.getSensor();
            devicePreference = activity.getSharedPreferences(
                    "DEVICE_" + sensor.getMac(), Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            wifiMac = devicePreference.getString("WifiMac", null);
        }
    }

    /**
     * Loads at most once per setParent. On a first load it restores historyFrom and historyTo from
     * the device preferences (default -1) and asks for a full redraw of the latest buckets. Later
     * calls do nothing, so the chart keeps what it already shows.
     */
    @Override
    public void setActive() {
        Log.d(TAG, "setActive:" + String.valueOf(mDatatype));
        if(mFirstLoad) {
            if (devicePreference !=null) {
                historyFrom = devicePreference.getLong("historyFrom", -1);
                historyTo = devicePreference.getLong("historyTo", -1);
            }
            refreshHistory(true, -1, false);
        }
    }

    /**
     * Chart span. Each range toggle also carries its value as a tag so the click listener can read
     * it back.
     */
    private enum DataRange {
        DAY, WEEK, MONTH
    }

    private boolean mLoadFromServer = false;

    /**
     * Set by setParent and null before that; while it is null queryHistory returns at once and the
     * page arrow does nothing.
     */
    DeviceActivity activity;
    IOTBeltaRiaDevice sensor;
    SharedPreferences devicePreference;
    /**
     * Device MAC from the WifiMac preference. It is the history key for the server call, the
     * database save and the macAddress filter of both queries.
     */
    String wifiMac;
    /**
     * Topic key chosen by refreshAvgStatus for the current datatype and sent to RecommendActivity
     * when the status tip is tapped.
     */
    private String recommendTopic = null;
    /**
     * From the "noMore" argument; when true the page arrow is hidden instead of being wired to
     * activity.nextPage.
     */
    private boolean noMore = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_device_chart, container, false);

        // One dialog serves every load of this view. It cannot be closed by touching outside, so
        // it stays up until a query callback dismisses it.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setTitle("Loading...");
        mProgress.setCanceledOnTouchOutside(false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mDatatype = getArguments().getInt("datatype", TYPE_PM100);
            noMore = getArguments().getBoolean("noMore", false);
        }

        android.util.Log.i(TAG, String.format("onCreateView:%s -- %d", wifiMac, mDatatype));

        mAirPlanChart = (BeltaRiaChart) view.findViewById(R.id.beltaria_chart);
        // The chart asks for more data beyond xValue. refreshHistory receives xValue as the paging
        // edge together with the negation of the chart's flag. The return value is always false,
        // and new points arrive later through the query callback.
        mAirPlanChart.setContentProvider(new BeltaRiaChart.DataProvider() {
            @Override
            public boolean getData(long xValue, boolean biggerDatetime) {
                refreshHistory(false, xValue, !biggerDatetime);
                return false;
            }
        });
        mRangeDay = (CheckedTextView) view.findViewById(R.id.beltaria_chart_range_day);
        mRangeMonth = (CheckedTextView) view.findViewById(R.id.beltaria_chart_range_month);
        mRangeWeek = (CheckedTextView) view.findViewById(R.id.beltaria_chart_range_week);
        mStatus = (TextView) view.findViewById(R.id.device_chart_recommend);
        mTitleUnit = (TextView) view.findViewById(R.id.device_chart_title_unit);
        mVgRange = (ViewGroup) view.findViewById(R.id.beltaria_chart_range);

        // The status line stays hidden until refreshAvgStatus has both an average and a status
        // text to show.
        mStatus.setVisibility(View.INVISIBLE);
        // The tags carry the DataRange that mRangeClickListener casts back, so every toggle wired
        // to that listener needs one.
        mRangeDay.setTag(DataRange.DAY);
        mRangeMonth.setTag(DataRange.MONTH);
        mRangeWeek.setTag(DataRange.WEEK);
        mRangeDay.setOnClickListener(mRangeClickListener);
        mRangeMonth.setOnClickListener(mRangeClickListener);
        mRangeWeek.setOnClickListener(mRangeClickListener);
        
        ivPageMore = (ImageView) view.findViewById(R.id.imageViewPageMore);
        // With noMore the arrow is hidden and gets no listener. Otherwise a tap moves the parent
        // to its next page, and the tap is skipped while no parent is set.
        if (noMore) {
            ivPageMore.setVisibility(View.INVISIBLE);
        } else {
            ivPageMore = (ImageView) view.findViewById(R.id.imageViewPageMore);
            if (ivPageMore != null) {
                ivPageMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            activity.nextPage();
                        }
                    }
                });
            }
        }

        mView = view;
        // mContext is the application context; onResume and refreshDataRangeText read resources
        // through it.
        mContext = getActivity().getApplicationContext();

        // setDataType returns early when getActivity is null, so the datatype from the arguments
        // only takes effect here while the fragment is attached.
        setDataType(mDatatype);
        refreshDataRangeText();
        return view;
    }
    
    private ImageView ivPageMore;

    /**
     * Fixes the title, unit text, database column, colour bands and Y-axis labels for the chosen
     * datatype, and returns at once when the fragment is not attached. A type without a branch
     * keeps mTitle and mColumn and shows an empty unit. Its bands are cleared without new ones
     * being added, and the Y labels stay unchanged, because standards and YLabels remain null.
     */
    public void setDataType(int type){
        if(getActivity() == null)
            return;

        mDatatype = type;
        String unit = "";
        Map<Integer, Integer> standards = null;
        double[] YLabels = null;

        if(mDatatype == TYPE_PM100) {
            mTitle = getResources().getString(R.string.aqx_condition_data_pm100);
            unit = getResources().getString(R.string.aqx_condition_unit_pm);
            standards = Utils.getPM100Standard(getActivity());
            mColumn = "pm100";

            YLabels = new double[]{0, 55, 100, 155};
        } else if(mDatatype == TYPE_CO2) {
            mTitle = getResources().getString(R.string.aqx_condition_data_co2);
            unit = getResources().getString(R.string.aqx_condition_unit_ppm);
            standards = Utils.getCO2eqStandard(getActivity());
            mColumn = "co2";
            YLabels = new double[]{0, 1000, 1920, 3200};

            // For this one display name the title and bands switch to the native CO2 set and the Y
            // labels become 0, 800, 1500 and 2000, while mColumn stays co2.
            if (sensor != null && "AM110".equalsIgnoreCase(sensor.getProperty("displayName"))) {
                mTitle = getResources().getString(R.string.aqx_condition_data_native_co2);
                standards = Utils.getCO2Standard(getActivity());

                YLabels = new double[]{0, 800, 1500, 2000};
            }
        } else if(mDatatype == TYPE_HUMIDITY) {
            mTitle = getResources().getString(R.string.aqx_condition_data_humidity);
            unit = getResources().getString(R.string.aqx_condition_unit_percentage);
            standards = Utils.getHumidityStandard(getActivity());
            mColumn = "humidity";
            YLabels = new double[]{0, 20, 40, 60, 80, 100};
        } else if(mDatatype == TYPE_TEMPARATURE) {
            mTitle = getResources().getString(R.string.aqx_condition_data_temperature);
            unit = getResources().getString(R.string.aqx_condition_unit_temperature);
            standards = Utils.getTemperatureStandard(getActivity());
            mColumn = "temperature";
            // The Celsius flag is read here as well as in onResume, so the labels and bands match
            // the preference in force when the type is set.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mTemperaturUnit = prefs.getBoolean("TemperaturUnit", true);
            YLabels = new double[]{-10, 0, 10, 20, 30, 40};

            // Fahrenheit setting: every band threshold goes through Utils.temperatureC2F and is
            // rounded to an int key in a TreeMap. Two thresholds that round to the same key keep
            // only the colour written later.
            if(!mTemperaturUnit) {
                unit = getResources().getString(R.string.aqx_condition_unit_temperature_f);
                YLabels = new double[]{0, 20, 40, 60, 80, 110};

                Map<Integer, Integer> c2f = new TreeMap<Integer, Integer>();
                Iterator<Map.Entry<Integer, Integer>> iterStandard = standards.entrySet().iterator();
                while (iterStandard.hasNext()) {
                    Map.Entry<Integer, Integer> item = iterStandard.next();
                    c2f.put((int)Math.round(Utils.temperatureC2F(item.getKey())), item.getValue());
                }
                standards = c2f;
            }
            // The temperature title uses its own dimension. It is applied in pixels only when it
            // is smaller than the label's current size, so the label never grows.
            float defautlSize = ((TextView)mView.findViewById(R.id.device_chart_title_label)).getTextSize();
            float temUnit = getResources().getDimension(R.dimen.chart_title_font_size_temperature);
            if(temUnit < defautlSize)
                ((TextView)mView.findViewById(R.id.device_chart_title_label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, temUnit);
        } else if(mDatatype == TYPE_PM25) {
            mTitle = getResources().getString(R.string.aqx_condition_data_pm25);
            unit = getResources().getString(R.string.aqx_condition_unit_pm);
            standards = Utils.getPM25Standard(getActivity());
            mColumn = "pm25";

            YLabels = new double[]{0, 15, 30, 40};
        } else if(mDatatype == TYPE_VOC) {
            mTitle = getResources().getString(R.string.aqx_condition_data_voc);
            unit = getResources().getString(R.string.aqx_condition_unit_ppb);
            standards = Utils.getVOCStandard(getActivity());
            mColumn = "voc";

            YLabels = new double[]{0, 200, 500, 1000, 1500};
        }

        ((TextView)mView.findViewById(R.id.device_chart_title_label)).setText(mTitle);
        ((TextView)mView.findViewById(R.id.device_chart_title_unit)).setText(unit);

        // Old bands are cleared first so a type switch never mixes thresholds; each standards
        // entry is passed to addValueColor as its key and value.
        mAirPlanChart.clearValueColor();
        if(standards != null) {
            Iterator<Map.Entry<Integer, Integer>> iterStandard = standards.entrySet().iterator();
            while (iterStandard.hasNext()) {
                Map.Entry<Integer, Integer> item = iterStandard.next();
                mAirPlanChart.addValueColor(item.getKey(), item.getValue());
            }
        }
        if(YLabels != null)
            mAirPlanChart.setLabelYValues(YLabels);

        // For the PM types the focus label shows whole numbers and anything under 1 as "<1": 0.4
        // gives "<1" and 12.6 gives "13". Other types keep whatever formatter the chart already
        // has.
        if(mDatatype == TYPE_PM25 || mDatatype == TYPE_PM100) {
            mAirPlanChart.setFocusValueFormatter(new BeltaRiaChart.LabelFormatter() {
                 @Override
                 public String formatter(double value) {
                     if(value < 1)
                         return "<1";

                     return String.format("%.0f", value);
                 }
             }
            );
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Clears mIsRunning so late callbacks skip their refreshes, and recycles the colour array
     * obtained in onResume; the two lifecycle calls must stay paired.
     */
    @Override
    public void onPause() {
        super.onPause();
        mIsRunning = false;
        mColorSeries.recycle();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsRunning = true;
        mColorSeries = mContext.getResources().obtainTypedArray(R.array.chart_series);

        // Runs only when the Celsius/Fahrenheit preference differs from the value last read. It
        // rebuilds the unit text, Y labels and bands the same way setDataType does. It clears the
        // plotted series, because their values were converted with the old unit, and reloads the
        // latest buckets.
        if(mDatatype == TYPE_TEMPARATURE) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean unit = prefs.getBoolean("TemperaturUnit", true);
            if(unit != mTemperaturUnit) {
                mTemperaturUnit = unit;
                double[] YLabels = new double[]{-10, 0, 10, 20, 30, 40};

                String uuatitle = getResources().getString(R.string.aqx_condition_unit_temperature);
                Map<Integer, Integer> standards = Utils.getTemperatureStandard(getActivity());

                if(!mTemperaturUnit) {
                    uuatitle = getResources().getString(R.string.aqx_condition_unit_temperature_f);
                    YLabels = new double[]{0, 20, 40, 60, 80, 110};

                    Map<Integer, Integer> c2f = new TreeMap<Integer, Integer>();
                    Iterator<Map.Entry<Integer, Integer>> iterStandard = standards.entrySet().iterator();
                    while (iterStandard.hasNext()) {
                        Map.Entry<Integer, Integer> item = iterStandard.next();
                        c2f.put((int)Math.round(Utils.temperatureC2F(item.getKey())), item.getValue());
                    }
                    standards = c2f;
                }

                ((TextView)mView.findViewById(R.id.device_chart_title_unit)).setText(uuatitle);

                mAirPlanChart.setLabelYValues(YLabels);
                mAirPlanChart.clearSeries();
                mAirPlanChart.clearValueColor();
                if(standards != null) {
                    Iterator<Map.Entry<Integer, Integer>> iterStandard = standards.entrySet().iterator();
                    while (iterStandard.hasNext()) {
                        Map.Entry<Integer, Integer> item = iterStandard.next();
                        mAirPlanChart.addValueColor(item.getKey(), item.getValue());
                    }
                }

                refreshHistory(true, -1, false);
            }
        }

        refreshAvgStatus();
        if(mVgRange != null)
            mVgRange.requestLayout();
    }

    /**
     * Epoch seconds. historyTo is the newest tick reported by a server save and is stored in the
     * device preferences under historyTo. -1 means nothing has been fetched yet, which makes
     * refreshHistory start a full fetch.
     */
    private long historyFrom = -1;
    private long historyTo = -1;
    /**
     * Fetches history for wifiMac from the server between the two ticks and saves it into the
     * local table; nothing is drawn here. fromTick -1 marks the initial full fetch, which is the
     * only case that owns the progress dialog. Only then does a failure dismiss the dialog, and
     * only then is the network toast shown, and only while the fragment is running. A successful
     * save redraws from the database.
     */
    public void queryHistory(long fromTick, long toTick) {
        logHelper(android.util.Log.DEBUG, "queryHistory");

        if (activity == null) {
            return;
        }
        // Both ticks are kept in finals so the callback can tell the initial fetch (from == -1)
        // apart from an incremental one.
        final long from = fromTick;
        final long to = toTick;
        BeltariaService.queryHistory(getContext(), activity.getUserId_2(), wifiMac, from, to, new BeltariaService.ServiceCallback() {
            @Override
            public void onCommandDone(int code, String response) {
                logHelper(android.util.Log.DEBUG, "queryHistory done."+String.valueOf(code));

                JSONObject jret;
                JSONArray jdatas = null;

                // Any code other than 200 ends the fetch. An incremental fetch fails with only a
                // log line.
                if(code != 200){
                    LOG.error("BeltariaService.queryHistory failed with " + String.valueOf(code));
                    if(from == -1 && mIsRunning) {
                        Toast.makeText(getContext(), com.galdador.airmonitor.R.string.server_notwork_unavailable, Toast.LENGTH_LONG).show();
                        if(mProgress != null)
                            mProgress.dismiss();
                    }
                    return;
                }

                try{
                    jret = new JSONObject(response);
                    // A reply with no history key, or with an empty array, counts as no new data.
                    // The dialog closes for the initial fetch and historyTo is left unchanged, so
                    // the next refresh asks again.
                    if (!jret.has("history")) {
                        if(from == -1) {
                            mProgress.dismiss();
                        }
                        return;
                    }

                    jdatas = jret.getJSONArray("history");
                    if (jdatas.length() == 0) {
                        if(from == -1) {
                            mProgress.dismiss();
                        }
                        return;
                    }
                    logHelper(android.util.Log.DEBUG, "R2DatabaseHelper.saveHistory." + String.valueOf(jdatas.length()));

                    // The rows are written into the local table under wifiMac, and the callback
                    // runs once that save finishes.
                    R2DatabaseHelper.saveHistory(DeviceChartFragment.this.getContext(), wifiMac, jdatas, new R2DatabaseHelper.AsyncSaveHistoryCallback() {
                        @Override
                        public void success(int maxTick) {
                            logHelper(android.util.Log.DEBUG, "R2DatabaseHelper.saveHistory-success");

                            // historyTo only moves forward: a stored 1000 and a maxTick of 1600
                            // give 1600, while a maxTick of 900 leaves 1000. The new value is
                            // saved with apply, and any error while editing is swallowed so the
                            // redraw below still runs.
                            if (maxTick > historyTo) {
                                historyTo = maxTick;
                                try{
                                    SharedPreferences.Editor editor = devicePreference.edit();
                                    editor.putLong("historyTo", historyTo);
                                    editor.apply();
                                }
                                catch (Exception ex){
                                }
                            }

                            // During a first load the chart was waiting for this fetch, so it is
                            // drawn now. Later incremental saves only refresh the average line,
                            // and the chart picks up the new rows on its next query.
                            if(mIsRunning && mFirstLoad)
                                refreshHistory(true, -1, false);
                            refreshAvgStatus();
                        }

                        @Override
                        public void failure() {
                            LOG.error("R2DatabaseHelper.saveHistory failed");
                            if(from == -1 && mProgress != null)
                                mProgress.dismiss();
                        }
                    });
                }catch(Exception ex){
                    // A reply that fails to parse is logged, and only the initial fetch closes the
                    // dialog.
                    LOG.error("BeltariaService.queryHistory failed with " + ex.toString());
                    if(from == -1) {
                        mProgress.dismiss();
                    }
                }

            }
        });

    }

    /**
     * Draws the chart from the local table. setrange and mFirstLoad decide whether the progress
     * dialog shows. An xvalue above 0 pages past that tick instead of reloading the latest rows,
     * and biggerDatetime then picks the newer side. Before the query it may start a server fetch:
     * with nothing stored it starts a full fetch and returns, and with a store older than ten
     * minutes it starts an incremental fetch while the stored rows are still drawn.
     */
    public void refreshHistory(boolean setrange, long xvalue, boolean biggerDatetime) {
        Log.d(TAG, "refreshHistory");
        if (!mIsRunning) {
            Log.d(TAG, "mIsRunning false");
            return;
        }
        if(mContext == null) {
            Log.d(TAG, "mContext null");
            return;
        }
        long range;
        long now = System.currentTimeMillis()/1000;
        // No history fetched yet: start the full server fetch and wait. Its save callback calls
        // back here while mFirstLoad is set.
        if (historyTo == -1) {
            queryHistory(-1, -1);
            mProgress.show();
            return;
        }
        else if (now - historyTo > 600) {
            Log.d(TAG, "historyTo:"+String.valueOf(historyTo));
            queryHistory(historyTo, -1);
        }


        // Select list: the device, a bucket start used as the X value, a bucket key for GROUP BY,
        // the bucket's newest tick and the column average.
        List<String> names = new ArrayList<String>();
        names.add("macAddress");
        switch(mDataRange) {
            case DAY:
            default:
                // DAY buckets by UTC hour, with no localtime modifier; the limit of 48 buckets is
                // two days of hours.
                names.add("strftime('%Y-%m-%d %H:00:00',tick, 'unixepoch') AS meatureDatetime");
                names.add("strftime('%Y-%m-%d %H',tick, 'unixepoch') AS meatureDatetimeForGroup");
                range = 24 * 2;
                break;
            case WEEK:
                // WEEK and MONTH bucket by local calendar day. The X value is local midnight
                // converted back to UTC, so it parses with the UTC format used below. The limits
                // of 14 and 60 buckets are twice the 7- and 30-day windows.
                names.add("strftime('%Y-%m-%d %H:%M:%S',tick, 'unixepoch', 'localtime', 'start of day', 'utc') AS meatureDatetime");
                names.add("strftime('%Y-%m-%d',tick, 'unixepoch', 'localtime') AS meatureDatetimeForGroup");
                range = 7 * 2;
                break;
            case MONTH:
                names.add("strftime('%Y-%m-%d %H:%M:%S',tick, 'unixepoch', 'localtime', 'start of day', 'utc') AS meatureDatetime");
                names.add("strftime('%Y-%m-%d',tick, 'unixepoch', 'localtime') AS meatureDatetimeForGroup");
                range = 30 * 2;
                break;
        }
        names.add("MAX(tick) AS lastestTick");
        names.add(String.format("AVG(%s) AS %s", mColumn,  mColumn));

        List<String> filtersArg = new ArrayList<String>();
        // The first placeholder binds "-1" against the column, so rows storing -1 do not match and
        // stay out of the averages.
        String selection = String.format("(%s <> ? OR %s <> null)", mColumn, mColumn);
        filtersArg.add("-1");

        // Only the MAC filter can be added, so the OR join below produces at most one term.
        // Without a wifiMac the query covers every device in the table.
        List<String> filters = new ArrayList<String>();
        if (wifiMac != null && wifiMac.length() > 0) {
            filters.add("macAddress=?");
            filtersArg.add(wifiMac);
        }
        if(filters.size() > 0) {
            int len = filters.size();
            selection += " AND (";
            for (int j = 0; j < len; j++) {
                if (j > 0)
                    selection += " OR ";
                selection += filters.get(j);
            }
            selection += " )";
        }

        String orderName = "tick DESC";

        // Paging: with biggerDatetime it reads ticks after xvalue in ascending order, and
        // otherwise ticks before xvalue newest first. The limit caps the bucket count either way,
        // and paging always shows the dialog.
        if(xvalue > 0) {
            setrange = true;
            if(biggerDatetime){
                selection += " AND tick > ?";
                orderName = "tick ASC";
            }
            else {
                selection += " AND tick < ?";
            }
            filtersArg.add(String.valueOf(xvalue));
        }
        final long finalXvalue = xvalue;
        if(setrange || mFirstLoad)
            mProgress.show();

        // SQL limit written as offset,count: offset 0 with range buckets, such as "0,48" for DAY.
        String range_limit = String.format("0,%d", range);
        boolean ret = R2DatabaseHelper.asyncQuery(getContext(),
                "tblAQXHistory", names.toArray(new String[names.size()]),
                selection, filtersArg.toArray(new  String[filtersArg.size()]), "macAddress, meatureDatetimeForGroup",
                null, orderName, range_limit, new R2DatabaseHelper.AsyncQueryCallback() {
                    @Override
                    public void success(JSONArray response) {
                        if(getActivity() != null) {
                            if(mProgress != null) {
                                mProgress.dismiss();
                                mProgress.hide();
                            }
                            mProgress.hide();

                            mFirstLoad = false;
                            JSONArray jdatas = response;
                            if (jdatas.length() == 0) {
                                mAirPlanChart.setNoMore(true);
                                mProgress.dismiss();
                                return;
                            }

                            JSONObject jdata;
                            long xmin = Long.MAX_VALUE;
                            long xmax = Long.MIN_VALUE;

                            int len = jdatas.length();
                            try {
                                Map<String, BeltaRiaChart.AirPlanChartSeries> serieses = new HashMap<String, BeltaRiaChart.AirPlanChartSeries>();
                                long lastestTick = Long.MIN_VALUE;
                                long count = 0;
                                for (int j = 0; j < len; j++) {
                                    jdata = jdatas.getJSONObject(j);
                                    // Rows missing the bucket time, the column or the MAC are
                                    // skipped, and so are rows whose time parses to epoch 0.
                                    if (!jdata.has("meatureDatetime") || !jdata.has(mColumn) || !jdata.has("macAddress"))
                                        continue;

                                    // The bucket string is parsed as UTC into epoch seconds; xmin
                                    // and xmax track the span the X labels will cover.
                                    long cur = (long)(Utils.datetimeFormat_UTC.parse(jdata.getString("meatureDatetime")).getTime() / 1000.0);
                                    if(cur == 0)
                                        continue;

                                    if (cur < xmin)
                                        xmin = cur;
                                    if (cur > xmax)
                                        xmax = cur;
                                    if (jdata.has("lastestMeatureDatetime") && lastestTick < jdata.getLong("lastestMeatureDatetime"))
                                        lastestTick = jdata.getLong("lastestMeatureDatetime");

                                    // Points are grouped into one series per MAC address. Each
                                    // series is named after the sensor and set to fill from
                                    // previous data, and it is coloured from the first
                                    // chart_series entry, or grey when that entry has no colour.
                                    String name = jdata.getString("macAddress");
                                    Double value = jdata.getDouble(mColumn);
                                    // Temperatures pass through Utils.temperatureC2F per point
                                    // when mTemperaturUnit is false, so the plotted series carry
                                    // the unit in force at query time.
                                    if(mDatatype == TYPE_TEMPARATURE && !mTemperaturUnit) {
                                        value = Utils.temperatureC2F(value);
                                    }
                                    BeltaRiaChart.AirPlanChartSeries series = null;
                                    if (serieses.containsKey(name) == false) {
                                        series = new BeltaRiaChart.AirPlanChartSeries();
                                        series.setName(sensor.getName());
                                        series.setFillPreviousData(true);
                                        series.setColor(mColorSeries.getColor(0, Color.parseColor("#FF535353")));
                                        serieses.put(name, series);
                                    } else {
                                        series = serieses.get(name);
                                    }
                                    series.add(cur, value);
                                    ++count;
                                }
                                // Updates are locked while series and labels change. The unlock
                                // comes after the catch, so an exception part-way through still
                                // leaves the chart unlocked.
                                mAirPlanChart.lockUpdate(true);

                                int dateTimeAdd;
                                final int dateTimeAdd2 = -1;
                                // Each range sets its axis formatters, its window size (30, 7 or
                                // 24) and the calendar field the X labels step by: one day for
                                // MONTH and WEEK, one hour otherwise.
                                switch(mDataRange) {
                                    case MONTH:
                                        mAirPlanChart.setLabelXFormatter(mDayFormatter);
                                        mAirPlanChart.setLabelXLabel2Formatter(mDayLabel2Formatter);
                                        mAirPlanChart.setLabelFocusFormatter(mHourLabel2Formatter);
                                        mAirPlanChart.setWindowSize(30);
                                        dateTimeAdd = Calendar.DATE;
                                        break;
                                    case WEEK:
                                        mAirPlanChart.setLabelXFormatter(mDayFormatter);
                                        mAirPlanChart.setLabelXLabel2Formatter(mDayLabel2Formatter);
                                        mAirPlanChart.setLabelFocusFormatter(mHourLabel2Formatter);
                                        mAirPlanChart.setWindowSize(7);
                                        dateTimeAdd = Calendar.DATE;
                                        break;
                                    default:
                                        mAirPlanChart.setLabelXFormatter(mHourFormatter);
                                        mAirPlanChart.setLabelXLabel2Formatter(mHourLabel2Formatter);
                                        mAirPlanChart.setLabelFocusFormatter(m24HourFormatter);
                                        dateTimeAdd = Calendar.HOUR;
                                        mAirPlanChart.setWindowSize(24);
                                        break;
                                }

                                if (finalXvalue > 0) {
                                    // Paging: merge the loaded points into the series already shown
                                    Iterator<Map.Entry<String, BeltaRiaChart.AirPlanChartSeries>> iterSeries = serieses.entrySet().iterator();
                                    while (iterSeries.hasNext()) {
                                        Map.Entry<String, BeltaRiaChart.AirPlanChartSeries> item = iterSeries.next();
                                        // A series already shown for the same MAC gains the new
                                        // points, and a series not yet shown is added whole.
                                        BeltaRiaChart.AirPlanChartSeries series = mAirPlanChart.gutSeries(item.getKey());
                                        if (series == null) {
                                            mAirPlanChart.putSeries(item.getKey(), item.getValue());
                                            continue;
                                        }
                                        LongSparseArray<Double> data = item.getValue().getData();
                                        int dataLen = data.size();
                                        for (int k = 0; k < dataLen; ++k)
                                            series.add(data.keyAt(k), data.valueAt(k));
                                    }
                                } else {
                                    // A non-paged load replaces every series on the chart.
                                    mAirPlanChart.clearSeries();
                                    Iterator<Map.Entry<String, BeltaRiaChart.AirPlanChartSeries>> iterSeries = serieses.entrySet().iterator();
                                    while (iterSeries.hasNext()) {
                                        Map.Entry<String, BeltaRiaChart.AirPlanChartSeries> item = iterSeries.next();
                                        mAirPlanChart.putSeries(item.getKey(), item.getValue());
                                    }
                                }
                                // X labels run from xmax back to xmin one step at a time: in DAY,
                                // xmax 12:00 and xmin 09:00 give 12:00, 11:00, 10:00 and 09:00.
                                // When every row was skipped, xmax stays below xmin and no labels
                                // are added.
                                List<Long> labelX = new ArrayList<Long>();
                                long tick = xmax;
                                while (tick >= xmin) {
                                    labelX.add(tick);
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTimeInMillis(tick * 1000);
                                    cal.add(dateTimeAdd, dateTimeAdd2);
                                    tick = cal.getTimeInMillis() / 1000;
                                }
                                int resultxlen = labelX.size();
                                long[] resultx = new long[resultxlen];
                                for (int jj = 0; jj < resultxlen; ++jj)
                                    resultx[jj] = labelX.get(jj).longValue();
                                // The labels are handed to appendLabelXValues newest first.
                                mAirPlanChart.appendLabelXValues(resultx);
                            } catch (Exception ex) {
                                if(ex != null)
                                {
                                    LOG.error("Parse condition failt." + ex.toString());
                                    Log.e(TAG, "Parse condition failt." + ex.toString());
                                    ex.printStackTrace();
                                }
                            }

                            mProgress.dismiss();
                            mAirPlanChart.lockUpdate(false);

                        }

                    }

                    @Override
                    public void failure() {
                        if(mProgress != null) {
                            mProgress.dismiss();
                            mProgress.hide();
                        }
                        LOG.error("query failed");
                    }
                });

        // When asyncQuery returns false, the dialog is closed here.
        if(!ret){
            mProgress.dismiss();
            LOG.error("query failed");
        }
    }

    /**
     * Shows a status sentence built from the column's average over the last hour for wifiMac,
     * followed by a tappable tip that opens RecommendActivity. The cut-off is now minus 3600
     * seconds, so at 10:30 only ticks from 9:30 onward count. Grouping by macAddress under the
     * single MAC filter yields at most one row, and the first row is the one read.
     */
    public void refreshAvgStatus() {
        if(!mIsRunning)
            return;
        if(mContext == null)
            return;

        List<String> names = new ArrayList<String>();
        names.add("macAddress");
        names.add("MAX(tick) AS lastestMeatureDatetime");
        names.add(String.format("AVG(%s) AS %s", mColumn,  mColumn));

        List<String> filtersArg = new ArrayList<String>();
        String selection = String.format("(%s <> ? OR %s <> null)", mColumn, mColumn);
        filtersArg.add("-1");
        selection += " AND macAddress=?";
        filtersArg.add(wifiMac);

        selection += " AND tick>=?";
        filtersArg.add(String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000 - 3600));
        Log.d(TAG, "refreshAvgStatus:"+mColumn);
        Log.d(TAG, "refreshAvgStatus:"+filtersArg.toString());

        R2DatabaseHelper.asyncQuery(getActivity(),
                "tblAQXHistory", names.toArray(new String[names.size()]),
                selection, filtersArg.toArray(new String[filtersArg.size()]),"macAddress", null, null, "0,20",
                new R2DatabaseHelper.AsyncQueryCallback() {
                    @Override
                    public void success(JSONArray response) {
                        if(getActivity() == null){
                            LOG.error("getActivity null");
                            return;
                        }

                        if (response.length() <= 0) {
                            LOG.error("refreshAvgStatus empty");
                            return;
                        }
                        JSONArray jdatas = response;

                        try {
                            JSONObject jdata = jdatas.getJSONObject(0);
                            // The average is read as a float and rounded for display. The per-type
                            // Utils call returns the status format, and the same branch sets the
                            // unit text and the topic key for RecommendActivity.
                            float average = (float)jdata.getDouble(mColumn);
                            String unit = "", status = null;
                            Log.d(TAG, "refreshAvgStatus:" + String.valueOf(average));
                            if (mDatatype == TYPE_PM100) {
                                status = Utils.getPM100AvgStatus(mContext, average);
                                unit = getResources().getString(R.string.aqx_condition_unit_pm);
                                recommendTopic = "PM100";
                            } else if (mDatatype == TYPE_CO2) {
                                status = Utils.getCO2AvgStatus(mContext, average);
                                unit = getResources().getString(R.string.aqx_condition_unit_ppm);
                                recommendTopic = "CO2EQ";
                                // The same display name checked in setDataType switches the topic
                                // from CO2EQ to CO2.
                                if (sensor != null && "AM110".equalsIgnoreCase(sensor.getProperty("displayName"))) {
                                    recommendTopic = "CO2";
                                }
                            } else if (mDatatype == TYPE_HUMIDITY) {
                                status = Utils.getHumidityAvgStatus(mContext, average);
                                unit = getResources().getString(R.string.aqx_condition_unit_percentage);
                                recommendTopic = "Humidity";
                            } else if (mDatatype == TYPE_TEMPARATURE) {
                                status = Utils.getTemperatureAvgStatus(mContext, average);
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                boolean unitFlag = prefs.getBoolean("TemperaturUnit", true);
                                unit = getResources().getString(R.string.aqx_condition_unit_temperature);
                                // The status is chosen from the unconverted average, and only the
                                // displayed number goes through Utils.temperatureC2F under the
                                // Fahrenheit setting.
                                if(!mTemperaturUnit) {
                                    unit = getResources().getString(R.string.aqx_condition_unit_temperature_f);
                                    average = (float) Utils.temperatureC2F(average);
                                }
                                recommendTopic = "Temperature";
                            } else if (mDatatype == TYPE_PM25) {
                                status = Utils.getPM25AvgStatus(mContext, average);
                                unit = getResources().getString(R.string.aqx_condition_unit_pm);
                                recommendTopic = "PM25";
                            } else if (mDatatype == TYPE_VOC) {
                                recommendTopic = "VOC";
                                status = Utils.getVOCAvgStatus(mContext, average);
                                unit = getResources().getString(R.string.aqx_condition_unit_ppb);
                            } else if (mDatatype == TYPE_O3) {
                            } else if (mDatatype == TYPE_SO2) {
                            }

                            if (mStatus != null && status != null) {
                                // The status text is used as a format string and receives the
                                // rounded average and the unit: an average of 37.6 is passed as
                                // 38. Only the appended tip is clickable, spanning from the end of
                                // the status text to the end of the whole string.
                                status = String.format(status, Math.round(average), unit);
                                String recommendMoreTip = getResources().getString(R.string.chart_status_more);
                                SpannableString spanStr = new SpannableString(status+recommendMoreTip);

                                // The rounded value is captured for the click handler, so the
                                // recommendation shows the number the user saw.
                                final int avgValue = Math.round(average);
                                ClickableSpan clickSpan = new ClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        if (recommendTopic != null) {
                                            Intent intent = new Intent(getActivity(), RecommendActivity.class);
                                            intent.putExtra("recommendTopic", recommendTopic);
                                            intent.putExtra("avgValue", avgValue);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            getActivity().startActivity(intent);
                                        }
                                    }
                                };

                                spanStr.setSpan(clickSpan,status.length(),status.length()+recommendMoreTip.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                mStatus.setVisibility(View.VISIBLE);
                                mStatus.setText(spanStr);
                                mStatus.setMovementMethod(LinkMovementMethod.getInstance());

                                // While the status is visible the unit under the title is hidden,
                                // and it is shown again otherwise. Datatypes without a status
                                // branch leave status null and take the else path.
                                if(mTitleUnit != null)
                                    mTitleUnit.setVisibility(View.GONE);
                            } else {
                                mStatus.setVisibility(View.INVISIBLE);
                                if(mTitleUnit != null)
                                    mTitleUnit.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failure() {
                        LOG.error("query failed");
                    }
                });
    }

    /**
     * Resets all three toggles to unchecked with the not-selected colour, then checks and colours
     * the one matching mDataRange.
     */
    private void refreshDataRangeText() {
        int textColorSelected = mContext.getResources().getColor(R.color.beltaria_chart_range_selected);
        int textColorNotSelected  = mContext.getResources().getColor(R.color.beltaria_chart_range_not_selected);
        mRangeDay.setTextColor(textColorNotSelected);
        mRangeDay.setChecked(false);
        mRangeWeek.setTextColor(textColorNotSelected);
        mRangeWeek.setChecked(false);
        mRangeMonth.setTextColor(textColorNotSelected);
        mRangeMonth.setChecked(false);

        CheckedTextView v = null;
        switch(mDataRange) {
            case WEEK: v = mRangeWeek;break;
            case MONTH: v = mRangeMonth;break;
            case DAY: v = mRangeDay;break;
        }
        if(v != null) {
            v.setTextColor(textColorSelected);
            v.setChecked(true);
        }

        mRangeDay.postInvalidate();
        mRangeWeek.postInvalidate();
        mRangeMonth.postInvalidate();
    }

    /**
     * Switching to a different range clears the chart and reloads the latest buckets, while
     * tapping the current range only reapplies the highlight.
     */
    private View.OnClickListener mRangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == null || v.getTag() == null)
                return;

            DataRange tag = (DataRange)v.getTag();
            if(tag != mDataRange) {
                mDataRange = tag;
                mAirPlanChart.clearSeries();
                refreshHistory(true, -1, false);
            }

            refreshDataRangeText();

        }
    };

    /**
     * The axis formatters take epoch seconds as a double and format them in the device time zone
     * with the US locale, creating a new SimpleDateFormat on each call. This one gives hour and
     * minutes with AM/PM, such as 2:05 PM.
     */
    private BeltaRiaChart.LabelFormatter mHourMinuteFormatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double value) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a", Locale.US);
            Date date = new Date();
            date.setTime((long)(value * 1000));

            return dateFormat.format(date);
        }
    };

    /**
     * Hour on the 24-hour clock with the minutes fixed at 00, such as 14:00; it is the focus label
     * for DAY.
     */
    private BeltaRiaChart.LabelFormatter m24HourFormatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double value) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:00", Locale.US);
            Date date = new Date();
            date.setTime((long)(value * 1000));

            return dateFormat.format(date);
        }
    };

    /**
     * Labels only hours divisible by six, such as 12AM, 6AM, 12PM and 6PM, and returns an empty
     * string for every other hour.
     */
    private BeltaRiaChart.LabelFormatter mHourFormatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double value) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("ha", Locale.US);
            Date date = new Date();
            date.setTime((long)(value * 1000));

            if(date.getHours() % 6 == 0)
                return dateFormat.format(date);

            return "";
        }
    };

    /**
     * Day of month, shown only when Date.getDay, the weekday with Sunday as 0, is divisible by
     * five, which holds on Sundays and Fridays.
     */
    private BeltaRiaChart.LabelFormatter mHourLabelFormatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double value) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd", Locale.US);
            Date date = new Date();
            date.setTime((long)(value * 1000));

            if(date.getDay() % 5 == 0)
                return dateFormat.format(date);

            return "";
        }
    };

    /**
     * MM/dd pattern; it is the second DAY-axis line and the focus label for WEEK and MONTH.
     */
    private BeltaRiaChart.LabelFormatter mHourLabel2Formatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double value) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd", Locale.US);
            Date date = new Date();
            date.setTime((long)(value * 1000));

            return dateFormat.format(date);
        }
    };

    /**
     * Day of month. In MONTH only day 1 and multiples of five (5, 10, 15, 20, 25, 30) are
     * labelled, while WEEK labels every day.
     */
    private BeltaRiaChart.LabelFormatter mDayFormatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double value) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd", Locale.US);
            Date date = new Date();
            date.setTime((long)(value * 1000));
            if(mDataRange == DataRange.MONTH) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                int day = cal.get(Calendar.DAY_OF_MONTH);
                if(day != 1 && day % 5 != 0)
                    return "";
            }

            return dateFormat.format(date);
        }
    };

    /**
     * yyyy/MM pattern, used as the second axis line for WEEK and MONTH.
     */
    private BeltaRiaChart.LabelFormatter mDayLabel2Formatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double value) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM", Locale.US);
            Date date = new Date();
            date.setTime((long)(value * 1000));

            return dateFormat.format(date);
        }
    };

    /**
     * Two-digit month number.
     */
    private BeltaRiaChart.LabelFormatter mMonthFormatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double value) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM", Locale.US);
            Date date = new Date();
            date.setTime((long)(value * 1000));

            return dateFormat.format(date);
        }
    };

    /**
     * Four-digit year.
     */
    private BeltaRiaChart.LabelFormatter mMonthLabel2Formatter = new BeltaRiaChart.LabelFormatter() {
        @Override
        public String formatter(double value) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy", Locale.US);
            Date date = new Date();
            date.setTime((long)(value * 1000));

            return dateFormat.format(date);
        }
    };
}
