/*
 * Shows the latest readings of one air sensor, taken from the parent DeviceActivity, as a
 * dashboard page. onCreateView inflates the layout once, caches views, drawables and colors, and
 * wires taps that open RecommendActivity or KnowledgeCenterActivity or move to the next page.
 * onResume takes the current sensor, fills every value through refreshCurrentValue, sets the
 * temperature unit and CO2 title, and shortly after lays out the PM100 and CO2 cells.
 * refreshCurrentValue either shows the readings, dimmed when the sensor has neither a BLE nor an
 * internet link, or resets them to "--" while no data is ready. setParent has to provide the
 * activity before onResume runs.
 */
package com.galdador.airmonitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltaria.device.IOTBeltaRiaDevice;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceFragment extends Fragment implements DeviceActivityFragment {

    private static final String TAG = "DeviceFragment";
    private static final Logger LOG = LoggerFactory.getLogger(DeviceFragment.class);

    /**
     * Inflated on the first onCreateView and returned on later calls, so lookups and listeners are
     * set up once per fragment instance.
     */
    private View view;
    private Handler handler;
    private Context context;

    /**
     * Supplied by setParent; onResume and the layout pass use it without a null check, while
     * refreshCurrentValue and the click handlers test it first.
     */
    private DeviceActivity activity;

    private TextView tvPM25;
    private TextView tvPM100;
    private TextView tvCO2;
    private TextView tvCO2Title;
    private TextView tvTVOC;
    private TextView tvLux;

    private ImageView ivLux;
    private TextView tvHumidity;
    private TextView tvHumidityUnit;
    private TextView tvTemp;
    private TextView tvTempUnit;

    private TextView textViewRecommended;
    private ImageView ivRecommendedMore;

    /**
     * Background colors for the lux bars: lux1 marks a lit level, lux0 an unlit one.
     */
    int lux0;
    int lux1;

    private String formatterAirQuality = null;
    private SimpleDateFormat formatterDatetime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private TextView tvIAQ;
    private ImageView imageViewBattery = null;
    /**
     * Five bars that together show the lux level as a bar graph.
     */
    private View[] vLuxLevel = new View[5];
    private TextView tvAirQuality;
    private TextView tvUpdatedDateTime;

    private ImageView ivAOP;
    private ImageView ivBLE;
    private ImageView ivImage;

    private Drawable drawableBLEOn;
    private Drawable drawableBLEOff;
    private Drawable drawableAOPOn;
    private Drawable drawableAOPOff;
    private Drawable drawableAOPNone;

    /**
     * Text colors: disableColor dims stale or missing readings and enableColor is for live ones;
     * refreshCurrentValue also compares against enableColor to pick HTML or plain display text.
     */
    int disableColor;
    int enableColor;

    /**
     * Set in onResume and read by the tile click handlers; until the first onResume it is null, so
     * the sensor toast is skipped.
     */
    IOTBeltaRiaDevice sensor = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(view==null) {
            view = inflater.inflate(R.layout.fragment_device, null, false);

            tvIAQ = (TextView) view.findViewById(R.id.textViewIAQ);

            tvPM25 = (TextView) view.findViewById(R.id.textViewPM25);
            tvPM100 = (TextView) view.findViewById(R.id.textViewPM100);
            tvCO2 = (TextView) view.findViewById(R.id.textViewCO2);
            tvCO2Title = (TextView) view.findViewById(R.id.textViewCO2Title);
            tvTVOC = (TextView) view.findViewById(R.id.textViewTVOC);

            tvLux = (TextView) view.findViewById(R.id.textViewLux);
            tvTemp = (TextView) view.findViewById(R.id.textViewTemp);
            tvTempUnit = (TextView) view.findViewById(R.id.textViewTempUnit);
            tvHumidity = (TextView) view.findViewById(R.id.textViewHumidity);
            tvHumidityUnit = (TextView) view.findViewById(R.id.textViewHumidityUnit);

            textViewRecommended = (TextView) view.findViewById(R.id.textViewRecommended);
            ivRecommendedMore = (ImageView) view.findViewById(R.id.imageViewRecommended);

            if(ivRecommendedMore !=null) {
                ivRecommendedMore.setClickable(true);
                ivRecommendedMore.setOnClickListener( new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        if(activity!=null) {

                            // Reads the sensor from the activity at tap time, so the extras carry
                            // the current values JSON and MAC address.
                            IOTBeltaRiaDevice sensor = activity.getSensor();
                            Intent intent=new Intent(DeviceFragment.this.getActivity(), RecommendActivity.class);
                            intent.putExtra("values", sensor.getValueJSON());
                            intent.putExtra("macAddress", sensor.getMac());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            DeviceFragment.this.getActivity().startActivity(intent);

                        }

                    }
                });
            }

            formatterAirQuality = getResources().getString(R.string.home_list_air_quality_formatter);

            drawableBLEOn = getResources().getDrawable(R.drawable.ble_status_on);
            drawableBLEOff = getResources().getDrawable(R.drawable.ble_status_off);
            drawableAOPOn = getResources().getDrawable(R.drawable.aop_status_on);
            drawableAOPOff  = getResources().getDrawable(R.drawable.aop_status_off);
            drawableAOPNone = getResources().getDrawable(R.drawable.aop_status_no_setting);

            disableColor = getResources().getColor(R.color.default_activity_disable_text_color);
            enableColor = getResources().getColor(R.color.device_activity_text_color);

            tvAirQuality = (TextView) view.findViewById(R.id.textViewAirQuality);
            tvUpdatedDateTime = (TextView) view.findViewById(R.id.textViewUpdatedDateTime);
            tvIAQ = (TextView) view.findViewById(R.id.textViewIAQ);
            ivAOP = (ImageView) view.findViewById(R.id.imageViewAOP);
            imageViewBattery = (ImageView) view.findViewById(R.id.imageViewBattery);
            ivBLE = (ImageView) view.findViewById(R.id.imageViewBLE);
            ivImage = (ImageView) view.findViewById(R.id.imageViewMokeup);

            ivLux = (ImageView) view.findViewById(R.id.imageViewLux);

            context = this.getActivity().getApplicationContext();
            // Posts to the main looper so the delayed layout work in onResume runs on the UI
            // thread.
            handler = new Handler(context.getMainLooper());

            vLuxLevel[0] = (View) view.findViewById(R.id.viewLux0);
            vLuxLevel[1] = (View) view.findViewById(R.id.viewLux1);
            vLuxLevel[2] = (View) view.findViewById(R.id.viewLux2);
            vLuxLevel[3] = (View) view.findViewById(R.id.viewLux3);
            vLuxLevel[4] = (View) view.findViewById(R.id.viewLux4);

            lux0 = getResources().getColor(R.color.sensor_lux_0);
            lux1 = getResources().getColor(R.color.sensor_lux_1);

            View pm25 = (View) view.findViewById(R.id.layoutPM25);
            if(pm25!=null) {
                pm25.setOnClickListener( new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {

                        // The recommendation opens even when no sensor has been set yet.
                        if(sensor!=null) {
                            showSensorToast(sensor.getSensorPM25State());
                        }
                        showRecommend("PM25");

                    }
                });
            }

            View pm100 = (View) view.findViewById(R.id.layoutPM100);
            if(pm100!=null) {
                pm100.setOnClickListener( new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {

                        if(sensor!=null) {
                            showSensorToast(sensor.getSensorPM100State());
                        }
                        showRecommend("PM100");

                    }
                });
            }

            View co2 = (View) view.findViewById(R.id.layoutCO2);
            if(co2!=null) {
                co2.setOnClickListener( new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {

                        if(sensor!=null) {
                            showSensorToast(sensor.getSensorCO2State());
                        }
                        // An AM110 sensor gets the "CO2" topic; any other sensor, or no sensor
                        // yet, gets "CO2EQ".
                        if(sensor!=null && "AM110".equalsIgnoreCase(sensor.getProperty("displayName")) ) {
                            showRecommend("CO2");
                        }else {
                            showRecommend("CO2EQ");
                        }

                    }
                });
            }

            View voc = (View) view.findViewById(R.id.layoutTVOC);
            if(voc!=null) {
                voc.setOnClickListener( new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {

                        if(sensor!=null) {
                            showSensorToast(sensor.getSensorVOCState());
                        }
                        showRecommend("VOC");

                    }
                });
            }

            View knowledgeCenter = (View) view.findViewById(R.id.relativeLayoutImage);
            if(knowledgeCenter!=null) {
                knowledgeCenter.setOnClickListener( new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {

                        Intent intent=new Intent(context, KnowledgeCenterActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                    }
                });
            }

            View pageMore = (View) view.findViewById(R.id.imageViewPageMore);
            if(pageMore!=null) {
                pageMore.setOnClickListener( new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {

                        if(activity!=null) {
                            // Paging is handed to the parent activity; the tap does nothing before
                            // setParent.
                            activity.nextPage();
                        }

                    }
                });
            }

        }

        return view;
    }

    private void showSensorToast(byte state) {
    }

    /**
     * recommendTopic = {CO2, CO2EQ, PM25, PM100, VOC}
     * @param recommendTopic
     */
    public void showRecommend(String recommendTopic){

        Intent intent=new Intent(getActivity(), RecommendActivity.class);
        intent.putExtra("recommendTopic",recommendTopic);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Values are filled before the unit and title below are set, and both run on every resume,
        // so the screen follows sensor or unit changes made elsewhere.
        this.refreshCurrentValue();

        if(tvTempUnit!=null) {
            // Celsius is used unless an activity is set and it reports Fahrenheit.
            if (activity == null || !activity.isUnitF()) {
                tvTempUnit.setText(R.string.aqx_condition_unit_temperature);
            } else {
                tvTempUnit.setText(R.string.aqx_condition_unit_temperature_f);
            }
        }

        // The default title is set first on each resume so that a non-AM110 sensor does not keep
        // the native CO2 title left from an earlier one.
        tvCO2Title.setText(R.string.aqx_condition_data_co2);
        sensor = activity.getSensor();
        if(sensor!=null) {
            if ("AM110".equalsIgnoreCase(sensor.getProperty("displayName"))) {
                tvCO2Title.setText(R.string.aqx_condition_data_native_co2);
            }
        }


        // The 30 ms delay lets the layout pass finish, because widths read before layout are 0 and
        // would give margins of 0.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                ViewGroup layoutPMCO2 = (ViewGroup) view.findViewById(R.id.layoutPMCO2);
                if(layoutPMCO2!=null) {
                    ViewGroup vgPM100 = (ViewGroup) view.findViewById(R.id.layoutPM100);
                    if (vgPM100 != null) {
                        ViewGroup parentPM100 = (ViewGroup) vgPM100.getParent();
                        if(parentPM100!=null) {
                            int dataWidth = vgPM100.getWidth();
                            int parentWidth = parentPM100.getWidth();
                            // Spreads four cells of equal width across layoutPMCO2 with three
                            // equal gaps; for example a width of 1000 and cells of 200 give
                            // round(200 / 3.0) = 67.
                            int padding = Math.round( (layoutPMCO2.getWidth() - dataWidth * 4) / 3.0f);
                            if (vgPM100 != null) {
                                // Moves PM100 one cell plus one gap to the right, offset by its
                                // parent's width; with cell 200, gap 67 and parent 250 the left
                                // margin is 17.
                                int margin = dataWidth + padding - parentWidth;
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)vgPM100.getLayoutParams();
                                if (params != null) {
                                    params.setMargins(margin, 0, 0, 0);
                                    Log.d("DeviceFragment", "vgPM100 setLayoutParams."+String.valueOf(margin));
                                }
                                parentPM100.requestLayout();
                            }
                            ViewGroup vgCO2 = (ViewGroup) view.findViewById(R.id.layoutCO2);
                            ViewGroup parentCO2 = null;
                            if (vgCO2 != null) {
                                // Moves CO2 two cells plus two gaps, offset by twice the parent
                                // width measured for PM100; with the same numbers this is 400 +
                                // 134 - 500 = 34.
                                int margin = dataWidth * 2 + padding * 2 - parentWidth * 2;
                                parentCO2 =  (ViewGroup) vgCO2.getParent();
                                if (parentCO2 != null) {
                                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)vgCO2.getLayoutParams();
                                    if (params != null) {
                                        params.setMargins(margin, 0, 0, 0);
                                    }
                                    parentCO2.requestLayout();
                                }
                            }
                        }
                    }
                }



            }
        }, 30);

    }

    @Override
    public void refreshCurrentValue() {

        // With no activity, or one that is no longer alive, it only logs and leaves the views as
        // they are.
        if(activity==null || !activity.isAlive()) {

            if(activity==null) {
                Log.e(TAG, "refreshCurrentValue: activity null.");
            }else {
                Log.e(TAG, "refreshCurrentValue: activity null."+String.valueOf(activity.isAlive()));
            }

        } else {

            IOTBeltaRiaDevice sensor = activity.getSensor();
            if(sensor.isDataReady()==true) {

                int textColor = enableColor;
                boolean isTimeout = false;

                // Without a BLE or internet link the readings are treated as stale: text is dimmed
                // and every lux bar is drawn unlit.
                if(sensor.isBLEEnable()==false && sensor.isInternetEnable()==false) {
                    textColor = disableColor;
                    isTimeout = true;
                }

                if(imageViewBattery!=null) {
                    imageViewBattery.setImageResource(sensor.getBatterDrawable(context));
                }

                // IAQ/CO2/TVOC/TEMP/HUMD
                if(tvIAQ !=null) {
                    tvIAQ.setText(String.valueOf(Math.round(sensor.getIAQ())));
                    tvIAQ.setTextColor(textColor);
                }
                if(ivImage!=null) {
                    // The IAQ picture shows the sensor's level only while readings are live; stale
                    // data falls back to the level-0 picture.
                    if(textColor==enableColor) {
                        ivImage.setImageResource(sensor.getIAQDrawable(context));
                    }else {
                        ivImage.setImageResource(R.drawable.sensor_mokeup_level_0);
                    }
                }
                if(tvPM25!=null) {
                    tvPM25.setTextColor(textColor);
                    if(textColor==enableColor) {
                        // Live values ask the sensor for HTML (true) and parse it; dimmed values
                        // ask for plain text (false) and set it as is.
                        tvPM25.setText(Html.fromHtml(sensor.getPM25Display(context, true)));
                    }else {
                        tvPM25.setText(sensor.getPM25Display(context, false));
                    }
                }

                if(tvPM100!=null) {
                    tvPM100.setTextColor(textColor);
                    if(textColor==enableColor) {
                        tvPM100.setText(Html.fromHtml(sensor.getPM100Display(context, true)));
                    }else {
                        tvPM100.setText(sensor.getPM100Display(context, false));
                    }
                }

                if(tvCO2!=null) {
                    tvCO2.setTextColor(textColor);
                    if(textColor==enableColor) {
                        tvCO2.setText(Html.fromHtml(sensor.getCO2Display(context, true)));
                    }else {
                        tvCO2.setText(sensor.getCO2Display(context, false));
                    }
                }

                if(tvTVOC!=null) {
                    tvTVOC.setTextColor(textColor);
                    if(textColor==enableColor) {
                        tvTVOC.setText(Html.fromHtml(sensor.getTVOCDisplay(context, true)));
                    }else {
                        tvTVOC.setText(sensor.getTVOCDisplay(context, false));
                    }
                }

                if(tvLux !=null) {
                    tvLux.setText(sensor.getLuxDisplay());
                }

                int lux = sensor.getLuxLevel(context);
                int levelLen = vLuxLevel.length;
                // Bars below the lux level are lit; for level 3, bars 0 to 2 use lux1 and bars 3
                // and 4 use lux0.
                for(int i=0; i<levelLen; i++) {
                    if(i<lux) {
                        vLuxLevel[i].setBackgroundColor(lux1);
                    }else {
                        vLuxLevel[i].setBackgroundColor(lux0);
                    }
                    // This overrides the color chosen just above, so a stale sensor shows no lit
                    // bars whatever its level.
                    if(isTimeout) {
                        vLuxLevel[i].setBackgroundColor(lux0);
                    }

                }

                if(tvUpdatedDateTime!=null) {
                    tvUpdatedDateTime.setTextColor(textColor);
                    String datetime;
                    if(sensor.isDataReady()) {
                        datetime = formatterDatetime.format(sensor.getDataDate());
                    }else {
                        datetime = "";
                    }

                    tvUpdatedDateTime.setText(datetime);
                }

                if(tvAirQuality !=null) {
                    tvAirQuality.setTextColor(textColor);
                    if(textColor==enableColor) {
                        tvAirQuality.setText(Html.fromHtml(sensor.getIAQStatus(activity, true)));
                    }else {
                        tvAirQuality.setText(sensor.getIAQStatus(context, false));
                    }
                }

                if(tvHumidity !=null) {
                    tvHumidity.setTextColor(textColor);
                    tvHumidity.setText(Html.fromHtml(sensor.getHumidityDisplay()));
                }
                if(tvHumidityUnit !=null) {
                    tvHumidityUnit.setTextColor(textColor);
                }
                if(tvTemp !=null) {
                    tvTemp.setTextColor(textColor);
                    tvTemp.setText(Html.fromHtml(sensor.getTempDisplay(activity.isUnitF())));
                }
                if(tvTempUnit !=null) {
                    tvTempUnit.setTextColor(textColor);
                }

                // BLE/AOP
                if(ivBLE!=null) {
                    if(sensor.isBLEEnable()) {
                        ivBLE.setImageDrawable(drawableBLEOn);
                    }else {
                        ivBLE.setImageDrawable(drawableBLEOff);
                    }
                }

                if(ivAOP!=null) {
                    // The AOP icon is on or off by internet link only for a logged-in user (id
                    // above 0) whose sensor has AOP set up; otherwise it shows the not-set-up
                    // icon.
                    if(activity.getUserId_2()>0 && sensor.isAOPSetting() ) {

                        if(sensor.isInternetEnable()) {
                            ivAOP.setImageDrawable(drawableAOPOn);
                        }else {
                            ivAOP.setImageDrawable(drawableAOPOff);
                        }

                    }else {
                        ivAOP.setImageDrawable(drawableAOPNone);
                    }
                }

                String recommendString = sensor.getSuggestionString(context);
                Boolean showMore = sensor.getShowRecommend();

                if(textViewRecommended !=null ) {
                    String version = sensor.getProperty("newVersion");
                    // A "newVersion" property equal to "true", in any letter case, puts the
                    // new-version tips before the suggestion.
                    if (version.equalsIgnoreCase("true")) {
                        String tips = getString(R.string.new_version_tips);
                        recommendString = tips + recommendString;
                    }


                    if(sensor.isWarmingState()) {
                        // While the sensor is warming up, the warning text is appended after the
                        // suggestion.
                        recommendString += getString(R.string.indicator_sensor_warning);
                    }

                    textViewRecommended.setText(Html.fromHtml(recommendString));
                }

                if(ivRecommendedMore!=null){
                    // The "more" arrow shows only when the sensor has a recommendation to offer,
                    // and it is hidden with INVISIBLE so the layout keeps its space.
                    if(showMore==true) {
                        ivRecommendedMore.setVisibility(View.VISIBLE);
                    }else {
                        ivRecommendedMore.setVisibility(View.INVISIBLE);
                    }
                }

            } else {

             // if data not ready, set as default values

                tvIAQ.setText("--");
                // With no data every reading shows "--" in the dimmed color; the lux bars,
                // battery, BLE and AOP icons and the update time keep what they last showed.
                tvIAQ.setTextColor(disableColor);

                if(ivImage!=null) {
                    ivImage.setImageResource(R.drawable.sensor_mokeup_level_0);
                }

                if(tvPM25 !=null) {
                    tvPM25.setText("--");
                    tvPM25.setTextColor(disableColor);
                }

                if(tvPM100 !=null) {
                    tvPM100.setText("--");
                    tvPM100.setTextColor(disableColor);
                }

                if(tvCO2 !=null) {
                    tvCO2.setText("--");
                    tvCO2.setTextColor(disableColor);
                }

                if(tvTVOC !=null) {
                    tvTVOC.setText("--");
                    tvTVOC.setTextColor(disableColor);
                }

                if(tvLux !=null) {
                    tvLux.setText("--");
                    tvLux.setTextColor(disableColor);
                }

                if(tvHumidity !=null) {
                    tvHumidity.setText("--");
                    tvHumidity.setTextColor(disableColor);
                }

                if(tvHumidityUnit !=null) {
                    tvHumidityUnit.setTextColor(disableColor);
                }

                if(tvTemp !=null) {
                    tvTemp.setText("--");
                    tvTemp.setTextColor(disableColor);
                }

                if(tvTempUnit !=null) {
                    tvTempUnit.setTextColor(disableColor);
                }

                if(textViewRecommended!=null) {
                    textViewRecommended.setText("");
                }

                if(ivRecommendedMore!=null){
                    ivRecommendedMore.setVisibility(View.INVISIBLE);
                }

            }

        }
    }

    @Override
    public void setActive() {
    }

    @Override
    public void setParent(DeviceActivity activity) {
        // Must be called before onResume, and before any refresh is expected to fill values.
        this.activity = activity;
    }
}
