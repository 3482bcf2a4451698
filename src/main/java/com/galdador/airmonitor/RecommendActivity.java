/*
 * Shows recommendations for one air-quality topic: one randomly chosen knowledge document for the
 * topic, and below it up to three knowledge events for each of three event types. onCreate picks
 * the topic, either from device readings passed as JSON (the pollutant with the highest normalized
 * value wins) or from an explicit topic extra. refreshDocument then runs an asynchronous query,
 * and its success callback calls loadRecommended for each event type. A broadcast receiver is
 * registered in onResume and removed in onPause; it reruns refreshDocument after a knowledge sync
 * and records a network failure. The noData and noNetwork flags together decide whether a warning
 * toast appears.
 */
package com.galdador.airmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltaria.data.KnowledgeDocument;
import com.beltaria.data.KnowledgeEvent;
import com.beltaria.data.R2DatabaseHelper;
import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.R2Activity;
import com.beltaria.util.ImageLoader;
import com.beltaria.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class RecommendActivity extends R2Activity {
	IOTBeltaRiaDevice device;
	private File mBinaryPath;
	ImageLoader mImageLoader;
	/**
	 * Set once in onCreate. refreshDocument uses it as the document attribute filter, and
	 * loadRecommended uses it to choose the score column to filter and sort events by.
	 */
	String mRecommendTopic = "";
	RelativeLayout mDocumentTopic = null;
	LinearLayout mRecommends = null;
	ScrollView mViewRoot = null;
	private Handler mHandler;
	/**
	 * Read only for the Temperature and Humidity topics, and set only when the topic arrives as an
	 * extra. It stays 0 otherwise.
	 */
	int avgValue = 0;
	/**
	 * Both flags only ever become true here; checkWarningMessage needs both set before it warns.
	 */
	boolean noData = false;
	boolean noNetwork = false;
	
    /**
     * Actions are compared case-insensitively. A finished knowledge sync reruns the whole query so
     * newly stored documents and events replace the ones already shown.
     */
    private BroadcastReceiver mBroadCaseReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	if(intent.getAction().equalsIgnoreCase("com.beltaria.server.syncknowledge"))
        	{
     			refreshDocument();
        	}
        	else if(intent.getAction().equalsIgnoreCase("com.beltaria.server.networkunavailable"))
        	{
        		noNetwork = true;
                checkWarningMessage();
        	}
        }
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);
		
		Intent intent= getIntent();
		// With neither extra there is nothing to show. finish() does not leave onCreate, but the
		// else branch skips all setup, so the views and mImageLoader stay null.
		if(!intent.hasExtra("values") && !intent.hasExtra("recommendTopic"))
		{
			finish();
		}
		else
		{
			if(intent.hasExtra("values"))
			{
				this.device = new IOTBeltaRiaDevice();
				String values = intent.getStringExtra("values");
				String macAddress = intent.getStringExtra("macAddress");
				this.device.fromValueJSON(values);
				this.device.setMac(macAddress);
				
				// The CO2-equivalent standard is the default; it is replaced by the plain CO2
				// standard when the stored display name is AM110.
				Map<Integer, Integer> co2Stanard = Utils.getCO2eqStandard(RecommendActivity.this);
				
		        // Each device has its own preference file keyed by its MAC. The display name falls
		        // back to AM100, which keeps the CO2-equivalent path.
		        SharedPreferences deviceRef = getSharedPreferences("DEVICE_" + macAddress, MODE_MULTI_PROCESS);
		        
		        String deviceName = "AM100";
		        if(deviceRef!=null)
		        	deviceName = deviceRef.getString("displayName", "AM100");

		        if("AM110".equalsIgnoreCase(deviceName)){
		        	co2Stanard = Utils.getCO2Standard(RecommendActivity.this);
				}
				Map<Integer, Integer> pm25Stanard = Utils.getPM25Standard(RecommendActivity.this);
				Map<Integer, Integer> pm100Stanard = Utils.getPM100Standard(RecommendActivity.this);
				Map<Integer, Integer> vocStanard = Utils.getVOCStandard(RecommendActivity.this);
	
				// Each raw reading is mapped through its own standard so the four results can be
				// compared directly below.
				float co2Normalize = Utils.getNormalizeValue(co2Stanard,  this.device.getCO2());
				float pm25Normalize = Utils.getNormalizeValue(pm25Stanard, this.device.getPM25());
				float pm100Normalize = Utils.getNormalizeValue(pm100Stanard, this.device.getPM100());
				float vocNormalize = Utils.getNormalizeValue(vocStanard, this.device.getTVOC());

				mRecommendTopic = "CO2EQ";
				if("AM110".equalsIgnoreCase(deviceName))
					mRecommendTopic = "CO2";
				// Picks the largest normalized value using strict comparisons, so a tie keeps the
				// earlier topic. Example: CO2 0.5, PM2.5 0.8, PM10 0.8, VOC 0.3 gives PM25,
				// because PM10 is not strictly greater. maxValue is not updated in the VOC branch
				// because no comparison follows it.
				float maxValue = co2Normalize;
				if(pm25Normalize > maxValue)
				{
					maxValue = pm25Normalize;
					mRecommendTopic = "PM25";
				}
				if(pm100Normalize > maxValue)
				{
					maxValue = pm100Normalize;
					mRecommendTopic = "PM100";
				}
				if(vocNormalize > maxValue)
				{
					mRecommendTopic = "VOC";
				}
			}
			else
			{
				// Reached only when "values" is absent, so the first check guarantees
				// "recommendTopic" is present here.
				mRecommendTopic = intent.getStringExtra("recommendTopic");
				this.avgValue = intent.getIntExtra("avgValue", 0);
			}
			
			mDocumentTopic = (RelativeLayout) findViewById(R.id.recommended_topic);
			mRecommends = (LinearLayout) findViewById(R.id.recommended_events);
			mViewRoot = (ScrollView) findViewById(R.id.recommended_topic_root);
			
			// Thumbnails are cached under this folder in app-private storage; mkdirs does nothing
			// if the folder already exists.
			mBinaryPath = new File(getFilesDir().getAbsolutePath() + "/binary");
			mBinaryPath.mkdirs();
			
			// Shows whatever is already stored locally right away, then asks the server to sync.
			// The receiver registered in onResume reruns the query when the sync broadcast
			// arrives.
			refreshDocument();
			
			mImageLoader = new ImageLoader();
			BeltariaService.syncKnowledgeCenterFromServer(this.getApplicationContext());
			mHandler = new Handler();
		}	
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// One receiver is registered with two filters. The single unregisterReceiver in onPause
		// removes both, so broadcasts sent while the screen is paused are missed.
		registerReceiver(mBroadCaseReceiver, new IntentFilter("com.beltaria.server.syncknowledge"));
		registerReceiver(mBroadCaseReceiver, new IntentFilter("com.beltaria.server.networkunavailable"));
	}
	
	@Override
	public void onPause()
	{
		unregisterReceiver(mBroadCaseReceiver);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Null when onCreate finished early without setting up.
		if (mImageLoader != null)
			mImageLoader.clear();
	}

	public void refreshDocument()
	{
		// Clears the previous document so a rerun after sync replaces it instead of stacking a
		// second one.
		mDocumentTopic.removeAllViews();
		
		showProgressDialog(R.string.message_waiting_response);
		// Query the knowledge document
		List<String> selectionArgs = new ArrayList<>();
		selectionArgs.add(mRecommendTopic);

		// Only active rows ('y') whose attribute equals the topic are fetched; one of them is then
		// chosen at random.
		R2DatabaseHelper.asyncQuery(this.getApplicationContext(), "tblKnowledgeDocument", null, "attribute=? AND status='y'",
				selectionArgs.toArray(new String[selectionArgs.size()]), null, null, "orderIndex ASC", null,
				new R2DatabaseHelper.AsyncQueryCallback() {

					@Override
					public void success(JSONArray results) {
						if (results != null) {
							int length = results.length();
							
							if (length > 0) {
								// Math.random() is in [0,1), so the index runs from 0 to length-1.
								// Example: length 4 and a draw of 0.73 give floor(2.92) = 2.
								int randIndex = (int) Math.floor(Math.random() * length);
								try
								{
									KnowledgeDocument kd = KnowledgeDocument.loadFromDatabase(results.getJSONObject(randIndex));
									View convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_knowledge_document, null, false);
									if (convertView != null) {
										convertView
											.setBackgroundResource(R.color.item_document_background_even);

										TextView tvTitle = (TextView) convertView.findViewById(R.id.catetory_title);
										TextView tvDescription = (TextView) convertView.findViewById(R.id.catetory_description);
										ImageView ivThumbnail = (ImageView) convertView.findViewById(R.id.catetory_binary_thumbnail);
										ImageView ivPlackBack = (ImageView) convertView.findViewById(R.id.home_landscape_app_icon);

										if (tvTitle != null)
											tvTitle.setText(Html.fromHtml(kd.getTitle()));

										if (tvDescription != null)
											tvDescription.setText(Html.fromHtml(kd.getDescription()));

										// The play overlay is reset to hidden first, then shown
										// again only for video documents.
										if (ivThumbnail != null) {
											if (ivPlackBack != null) {
												ivPlackBack.setClickable(false);
												ivPlackBack.setOnClickListener(null);
												ivPlackBack.setVisibility(View.INVISIBLE);
											}
											
											// Each document's thumbnail is cached as kd/<id>.png.
											// The loader receives both that cache path and the
											// document's thumbnail source.
											File kdPath = new File(mBinaryPath.getAbsolutePath() + "/kd");
											kdPath.mkdirs();

											mImageLoader.loadImage(ivThumbnail, kdPath 
													+ "/" + String.valueOf(kd.getId())
													+ ".png", kd.getBinaryThumbnail());

											// For video documents, tapping the overlay sends an
											// ACTION_VIEW intent that opens the binary path as
											// video/mp4.
											if (kd.getBinaryType().equalsIgnoreCase("video") && (ivPlackBack != null)) {
												final String videoPath = kd.getBinaryPath();
												ivPlackBack.setClickable(false);
												ivPlackBack.setVisibility(View.VISIBLE);
												ivPlackBack.setOnClickListener(new View.OnClickListener() {
													
													@Override
													public void onClick(View v) {
														Intent intent = new Intent(Intent.ACTION_VIEW);
														intent.setDataAndType(Uri.parse(videoPath), "video/mp4");
														startActivity(intent);
													}
												});
											}
										}

										mDocumentTopic.addView(convertView);
									}
								}
								catch(JSONException ex)
								{
				
								}
							}
							else
							{
						        // An empty result alone shows no toast; the warning also needs a
						        // network failure to have been reported.
						        noData = true;
								checkWarningMessage();
							}
							
							// The event lists are rebuilt after each document query, even when no
							// document was found. They are cleared first so repeated refreshes do
							// not duplicate categories.
							if(mRecommends != null)
							{
								mRecommends.removeAllViews();
						
								// Each call runs its own asynchronous query and adds its category
								// whenever that query returns.
								loadRecommended("AIR_CONDITION");
								loadRecommended("NUATURE_CONDITION");
								loadRecommended("PLANT");
								
								dismissProgressDialog();
							}
						}
					}

					@Override
					public void failure()
					{
						// Without this, a failed query would leave the waiting dialog on screen.
						dismissProgressDialog();
					}
				});
	}
	
	/**
	 * Fetches up to five active events of one type that match the topic's score filter, shuffles
	 * them, and shows at most three under a category header.
	 */
	private void loadRecommended(String type)
	{
		final String finalType = type;
		String strCondition = "type=? AND status='y'";
		// Query the knowledge events of this type
		List<String> selectionArgs = new ArrayList<>();
		selectionArgs.add(type);
		
		String orderBy;
		
		// The topic picks both the sort column and a filter. Only events whose score for that
		// pollutant is positive are listed, highest score first.
		if(mRecommendTopic.equalsIgnoreCase("PM") || mRecommendTopic.equalsIgnoreCase("PM25") || mRecommendTopic.equalsIgnoreCase("PM100") || mRecommendTopic.equalsIgnoreCase("Dust"))
		{
			orderBy = "pmScore DESC";
			strCondition += " AND pmScore > 0";
		}
		else if(mRecommendTopic.equalsIgnoreCase("CO2") || mRecommendTopic.equalsIgnoreCase("CO2EQ"))
		{
			orderBy = "co2Score DESC";
			strCondition += " AND co2Score > 0";
		}
		else if(mRecommendTopic.equalsIgnoreCase("VOC") || mRecommendTopic.equalsIgnoreCase("Gas"))
		{
			orderBy = "vocScore DESC";
			strCondition += " AND vocScore > 0";
		}
		else if(mRecommendTopic.equalsIgnoreCase("Temperature"))
		{
			// The filter depends on whether the average is above the standard value. Example: with
			// a standard of 25, an average of 28 lists positive temperature scores, highest first;
			// an average of 25 or less lists negative scores, most negative first.
			int standard = getResources().getInteger(R.integer.standard_temperature);
			if(this.avgValue > standard)
			{
				orderBy = "temperatureScore DESC";
				strCondition += " AND temperatureScore > 0";
			}
			else
			{
				orderBy = "temperatureScore ASC";
				strCondition += " AND temperatureScore < 0";
			}
		}
		else if(mRecommendTopic.equalsIgnoreCase("Humidity"))
		{
			// Same rule as temperature, applied to the humidity score and the humidity standard.
			int standard = getResources().getInteger(R.integer.standard_humidity);
			if(this.avgValue > standard)
			{
				orderBy = "humidityScore DESC";
				strCondition += " AND humidityScore > 0";
			}
			else
			{
				orderBy = "humidityScore ASC";
				strCondition += " AND humidityScore < 0";
			}
		}
		else
			orderBy = "score DESC";
			
		// The limit "0,5" takes at most five rows from the start of the sorted result, so only the
		// best-scored events can be shuffled in.
		R2DatabaseHelper.asyncQuery(this.getApplicationContext(), "tblKnowledgeEvent", null, strCondition,
				selectionArgs.toArray(new String[selectionArgs.size()]), null, null, orderBy, "0,5",
				new R2DatabaseHelper.AsyncQueryCallback() {

					@Override
					public void success(JSONArray results) {
						if (results != null) {
							int length = results.length();
							
							// A type with no matching events adds no header at all.
							if (length > 0) {
								RelativeLayout convertView = (RelativeLayout) LayoutInflater.from(getApplicationContext()).inflate(
										R.layout.item_recommend_event_category, null, false);
								if (convertView != null) {
									TextView tvTitle = (TextView) convertView.findViewById(R.id.event_type_title);
									if (tvTitle != null)
									{
										// Unknown types keep the plant title as a fallback.
										String title = getApplicationContext().getString(R.string.event_type_plant);
										if (finalType.equalsIgnoreCase("AIR_CONDITION"))
											title = getApplicationContext().getString(R.string.event_type_air_condition);
										else if (finalType.equalsIgnoreCase("NUATURE_CONDITION"))
											title = getApplicationContext().getString(R.string.event_type_nuature);
										else if (finalType.equalsIgnoreCase("PLANT"))
											title = getApplicationContext().getString(R.string.event_type_plant);
										tvTitle.setText(title);
									}
									
									android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(
											android.view.ViewGroup.LayoutParams.MATCH_PARENT,
											android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
									
									// The header is attached before its container is filled with
									// items.
									mRecommends.addView(convertView, lp);
									
									LinearLayout tvRecommendContainer = (LinearLayout) convertView.findViewById(R.id.event_type_container);
									
									if(tvRecommendContainer != null)
									{
										ArrayList<KnowledgeEvent> aeList = new ArrayList<>();
										// Rows that fail to parse are skipped, so aeList can be
										// shorter than the query result.
										for(int index = 0; index < length; index++)
											try {
												KnowledgeEvent ae = KnowledgeEvent.loadFromDatabase(results.getJSONObject(index));
												aeList.add(ae);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										// Shuffling the top rows, seeded from the clock, varies
										// which three appear on each load. Example: five rows show
										// three; two rows show both.
										long seed = System.nanoTime();
										Collections.shuffle(aeList, new Random(seed));
										
										length = aeList.size();
										
										for(int index = 0; index < 3 && index < length; index++)
										{
											KnowledgeEvent ae = aeList.get(index);
											View aeView = LayoutInflater.from(getApplicationContext()).inflate(
															R.layout.item_knowledge_document, null, false);
											if(aeView != null)
											{
												aeView.setBackgroundResource(R.color.item_document_background_even);
												
												TextView tvEventTitle = (TextView) aeView.findViewById(R.id.catetory_title);
												TextView tvDescription = (TextView) aeView.findViewById(R.id.catetory_description);
												ImageView ivThumbnail = (ImageView) aeView.findViewById(R.id.catetory_binary_thumbnail);
												ImageView ivPlackBack = (ImageView) aeView.findViewById(R.id.home_landscape_app_icon);
	
												if (tvEventTitle != null)
													tvEventTitle.setText(Html.fromHtml(ae.getTitle()));
	
												if (tvDescription != null)
													tvDescription.setText(Html.fromHtml(ae.getDescription()));
	
												if (ivThumbnail != null) {
													if (ivPlackBack != null) {
														ivPlackBack.setClickable(false);
														ivPlackBack.setOnClickListener(null);
														ivPlackBack.setVisibility(View.INVISIBLE);
													}
													
													File kdPath = new File(mBinaryPath.getAbsolutePath() + "/ae");
													kdPath.mkdirs();
		
													mImageLoader.loadImage(ivThumbnail, kdPath 
															+ "/" + String.valueOf(ae.getId())
															+ ".png", ae.getBinaryThumbnail());
		
													if (ae.getBinaryType().equalsIgnoreCase("video") && (ivPlackBack != null)) {
														final String videoPath = ae.getBinaryPath();
														ivPlackBack.setClickable(false);
														ivPlackBack.setVisibility(View.VISIBLE);
														ivPlackBack.setOnClickListener(new View.OnClickListener() {
															
															@Override
															public void onClick(View v) {
																Intent intent = new Intent(Intent.ACTION_VIEW);
																intent.setDataAndType(Uri.parse(videoPath), "video/mp4");
																startActivity(intent);
															}
														});
													}
												}
												
												android.widget.RelativeLayout.LayoutParams lp1 = new android.widget.RelativeLayout.LayoutParams(
														android.view.ViewGroup.LayoutParams.MATCH_PARENT,
														android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
												
												tvRecommendContainer.addView(aeView, lp1);
												// The child count after adding sets the stripe
												// color. Example: the first item (count 1) uses the
												// even color and the second (count 2) uses the ood
												// color, overriding the color set earlier.
												int count = tvRecommendContainer.getChildCount();
												
												
												if (count % 2 == 0) {
													aeView.setBackgroundResource(R.color.item_document_background_ood);

												} else {
													aeView.setBackgroundResource(R.color.item_document_background_even);
												}
											}
										}
									}
								}
							}
						}
					}

					@Override
					public void failure() {
						// Each event query that fails dismisses the dialog independently.
						dismissProgressDialog();
					}
				});
	}
	
	/**
	 * Called both from the receiver and from an empty document result. The warning appears on
	 * whichever of the two happens second, once both flags are set.
	 */
	protected void checkWarningMessage() {
		if(noData && noNetwork)
		{
			dismissProgressDialog();
			Toast.makeText(this, getResources().getString(R.string.server_notwork_unavailable), Toast.LENGTH_LONG).show();
		}
	}
}
