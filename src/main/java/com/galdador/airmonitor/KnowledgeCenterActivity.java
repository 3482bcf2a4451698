/*
 * Shows a browsable tree of knowledge categories, and the documents and events filed under a
 * category, all read from local database tables through async queries. onCreate builds the list
 * and its adapter and asks BeltariaService to sync knowledge from the server. onResume reloads the
 * current level and registers a receiver: a knowledge-sync broadcast reloads the level, and a
 * no-network broadcast may raise a warning toast. The adapter holds the current category id (-1 at
 * the root), a stack of earlier ids, the mixed item list and the selected item. Tapping a category
 * toggles its expanded view, its go-to link descends one level, and Back climbs up before it
 * finally leaves the screen.
 */
package com.galdador.airmonitor;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltaria.data.KnowledgeCategory;
import com.beltaria.data.KnowledgeDocument;
import com.beltaria.data.KnowledgeEvent;
import com.beltaria.data.R2DatabaseHelper;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.R2Activity;
import com.beltaria.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class KnowledgeCenterActivity extends R2Activity {
	/**
	 * Single adapter driven by row clicks, by KnowledgeGotoChild links and by onBackPressed.
	 */
	private KnowledgeCenterAdaptor mAdpater;
	private ListView mView;
	private ImageLoader mImageLoader;
	/**
	 * Root folder under the app's files directory; getView caches thumbnails in its kd and ae
	 * subfolders.
	 */
	private File mBinaryPath;
	private Handler mHandler;
	/**
	 * Set when the root category query returns no rows; checkWarningMessage warns only when this
	 * and noNetwork are both true.
	 */
	boolean noData = false;
	/**
	 * Set by the no-network broadcast; the other half of the condition in checkWarningMessage.
	 */
	boolean noNetwork = false;
	/**
	 * Created once in onCreate. loadData's callbacks show it while the root level is empty and
	 * dismiss it otherwise.
	 */
	private ProgressDialog mProgress = null;
	/**
	 * The activity itself, assigned in onCreate; the adapter uses it for queries and inflation, so
	 * loadData must not run before that assignment.
	 */
	private Context mContext = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageLoader = new ImageLoader();
		setContentView(R.layout.activity_knowledge_center);
		if (mProgress == null) {
			mProgress = new ProgressDialog(this);
			mProgress.setTitle(R.string.dialog_loading);
		}
		mView = (ListView)findViewById(R.id.knowledge_list_view);
		mAdpater = new KnowledgeCenterAdaptor();
		// A click toggles the selection, and invalidating the data set makes the list rebuild its
		// rows so the selected category switches to the expanded layout (view type 1).
		mView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mAdpater.setSelected(position);
				mAdpater.notifyDataSetInvalidated();
			}
		});
		mView.setAdapter(mAdpater);
		mContext = this;
		mBinaryPath = new File(getFilesDir().getAbsolutePath() + "/binary");
		// mkdirs creates the binary folder on first run and does nothing if it already exists.
		mBinaryPath.mkdirs();
		// The sync result comes back as a broadcast handled by mBroadCaseReceiver; if it arrives
		// while the screen is paused, the loadData in onResume picks up the new rows instead.
		BeltariaService.syncKnowledgeCenterFromServer(getApplicationContext());
		mHandler = new Handler();
	}
	private BroadcastReceiver mBroadCaseReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared without regard to case against the two actions registered in
			// onResume.
			if (intent.getAction().equalsIgnoreCase(Messages.SYNC_KNOWLEDGE_FROM_SERVER)) {
				// Re-queries the current level so that rows written by the sync appear.
				mAdpater.loadData();
			} else if (intent.getAction().equalsIgnoreCase(Messages.SYNC_NO_NETWORK_AVAILABLE)) {
				noNetwork = true;
				// Warns only if the root level has already come back empty.
				checkWarningMessage();
			}
			
		}
	};
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume so that the list reflects any sync that finished while the
		// screen was away.
		mAdpater.loadData();
		// Both filters attach to the same receiver object, so the single unregisterReceiver in
		// onPause removes both.
		registerReceiver(mBroadCaseReceiver, new IntentFilter(Messages.SYNC_KNOWLEDGE_FROM_SERVER));		
		registerReceiver(mBroadCaseReceiver, new IntentFilter(Messages.SYNC_NO_NETWORK_AVAILABLE));		
	}

	@Override
	public void onPause() {
		unregisterReceiver(mBroadCaseReceiver);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImageLoader.clear();
	}
	
	@Override
	public void onBackPressed() {
		// gotoBack returns false only when the history stack is empty; only then does Back leave
		// the activity.
		if (!mAdpater.gotoBack()) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Click listener bound to one category and set on the go-to link of an expanded row; clicking
	 * it descends into that category.
	 */
	class KnowledgeGotoChild implements View.OnClickListener {
		KnowledgeCategory knowledgeCategory;
		KnowledgeGotoChild(KnowledgeCategory kc) {
			knowledgeCategory = kc;
		}
		@Override
		public void onClick(View v) {
			if (mAdpater != null) {
				mAdpater.gotoKowledgeCenter(knowledgeCategory);
			}
		}
		
	}
	
	
	class KnowledgeCenterAdaptor extends BaseAdapter {
		/**
		 * Id of the level being shown; -1 is the root. Categories are listed when their parent_id
		 * equals it.
		 */
		public int currentCategoryId = -1; 
		/**
		 * Stack of earlier category ids: gotoKowledgeCenter pushes and gotoBack pops.
		 */
		List<Integer> history = new ArrayList<Integer>();		
		/**
		 * Mixed list of KnowledgeCategory, KnowledgeDocument and KnowledgeEvent objects, appended
		 * in whatever order the query callbacks run.
		 */
		List<Object> items = new ArrayList<Object>();
		/**
		 * Compared by identity in getItemViewType, so it must be the very instance held in items.
		 */
		Object selectedItem = null;
		/**
		 * Row holder kept in the view's tag; viewType records which layout was inflated, so
		 * getView can tell whether a recycled row fits the new position.
		 */
		class PlaceHolder {
			int viewType = 0;
			
			TextView tvTitle;
			TextView tvDescription;
			TextView tvGotoChild;

			TextView tvPostInformation;		
			ImageView ivThumbnail;
			ImageView ivPlackBack;

			View vView;
		}
		
		public KnowledgeCenterAdaptor() {
		}
		
		/**
		 * Clears the list and starts one async category query. For a positive category id it also
		 * starts document and event queries. Each callback appends its matching rows, picks a
		 * default selection and notifies the list.
		 */
		public void loadData() {
			// Clearing and notifying first stops stale rows from the previous level from showing
			// while the queries run.
			items.clear();
			notifyDataSetChanged();
			
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(currentCategoryId));
			R2DatabaseHelper.AsyncQueryCallback callback = new R2DatabaseHelper.AsyncQueryCallback() {
				
				@Override
				public void success(JSONArray results) {
					if (results != null) {
						int length = results.length();
						KnowledgeCategory kcSelected = null;
						// A reload builds new objects, so the identity check in getItemViewType
						// would fail. The loop therefore re-points selectedItem to the fresh
						// category with the same id. For example, if category 7 was selected
						// before the reload, the new id-7 object becomes selected and stays
						// expanded.
						if (selectedItem instanceof KnowledgeCategory) {
							kcSelected = (KnowledgeCategory)selectedItem;
						}
						for (int index = 0; index < length; index ++) {
							try {
								KnowledgeCategory kc = KnowledgeCategory.loadFromDatabase(results.getJSONObject(index));
								if (kc != null) {
									// Rows are filtered on parent_id again in memory, on top of
									// the SQL selection.
									if (kc.getParent_id() == currentCategoryId) {
										items.add(kc);
										if (kcSelected != null) {
											if (kcSelected.getId() == kc.getId()) {
												selectedItem = kc;
											}
										}
									}
								}
							} catch (JSONException e) {
							}
						}
						// At the root, an empty result keeps the loading dialog up while the
						// server sync fills the table and records noData. Below the root, the
						// dialog is always dismissed.
						if (currentCategoryId == -1) {
							if (length == 0) {
								mProgress.show();
							} else {
								mProgress.dismiss();
							}
							if (length == 0) {
								noData = true;
								checkWarningMessage();
							}
						} else {
							mProgress.dismiss();
						}
						// With nothing selected, the first item becomes selected, so at the root
						// the first category opens expanded.
						if (selectedItem == null && items.size()>0) {
							selectedItem = items.get(0);
						}
						notifyDataSetChanged();
					}
				}
				
				@Override
				public void failure() {
					mProgress.dismiss();
				}
			};
			// Selects active rows (status 'y') whose parent_id equals the current id, ordered by
			// orderIndex; the id is bound through the ? placeholder.
			R2DatabaseHelper.asyncQuery(mContext, 
					"tblKnowledgeCategory",
					null,
					"parent_id=? AND status='y'", args.toArray(new String[args.size()]), 
					null,
					null,
					"orderIndex ASC",
					null,
					callback);	
			// Documents and events are queried only for positive ids, so the root level lists
			// categories alone.
			if (currentCategoryId > 0) {
				List<String> args2 = new ArrayList<String>();
				args2.add(String.valueOf(currentCategoryId));
				// Appends documents of the current category, and then applies the same dialog and
				// default-selection handling as the category callback.
				R2DatabaseHelper.AsyncQueryCallback callback2 = new R2DatabaseHelper.AsyncQueryCallback() {
					
					@Override
					public void success(JSONArray results) {
						if (results != null) {
							int length = results.length();
							for (int index = 0; index < length; index ++) {
								try {
									KnowledgeDocument kd = KnowledgeDocument.loadFromDatabase(results.getJSONObject(index));
									if (kd != null) {
										if (kd.getCategory_id() == currentCategoryId) {
											items.add(kd);
										}
									}
								} catch (JSONException e) {
								}
							}
							if (currentCategoryId == -1) {
								if (length == 0) {
									mProgress.show();
								} else {
									mProgress.dismiss();
								}
							} else {
								mProgress.dismiss();
							}
							if (selectedItem == null && items.size()>0) {
								selectedItem = items.get(0);
							}
							notifyDataSetChanged();
						}
					}
					
					@Override
					public void failure() {
						mProgress.dismiss();
					}
				};
				// args2 is shared by the document and event queries, since both bind only the
				// current category id.
				R2DatabaseHelper.asyncQuery(mContext, 
						"tblKnowledgeDocument",
						null,
						"category_id=? AND status='y'", args2.toArray(new String[args2.size()]), 
						null,
						null,
						"orderIndex ASC",
						null,
						callback2);
				// Appends events of the current category in the same way as documents.
				R2DatabaseHelper.AsyncQueryCallback callback3 = new R2DatabaseHelper.AsyncQueryCallback() {
					
					@Override
					public void success(JSONArray results) {
						if (results != null) {
							int length = results.length();
							for (int index = 0; index < length; index ++) {
								try {
									KnowledgeEvent ae = KnowledgeEvent.loadFromDatabase(results.getJSONObject(index));
									if (ae != null) {
										if (ae.getCategory_id() == currentCategoryId) {
											items.add(ae);
										}
									}
								} catch (JSONException e) {
								}
							}
							if (currentCategoryId == -1) {
								if (length == 0) {
									mProgress.show();
								} else {
									mProgress.dismiss();
								}
							} else {
								mProgress.dismiss();
							}
							if (selectedItem == null && items.size()>0) {
								selectedItem = items.get(0);
							}
							notifyDataSetChanged();
						}

					}
					
					@Override
					public void failure() {
						mProgress.dismiss();
					}
				};
				R2DatabaseHelper.asyncQuery(mContext, 
						"tblKnowledgeEvent",
						null,
						"category_id=? AND status='y'", args2.toArray(new String[args2.size()]), 
						null,
						null,
						"orderIndex ASC",
						null,
						callback3);
			}	
	}
		
		@Override	
		public int getViewTypeCount() {
			// 0 is a collapsed category, 1 is the selected (expanded) category, and 2 is a
			// document or event row.
			return 3;
		}

		@Override
		public boolean isEnabled(int position) {
			Object object = getItem(position);
			if (object != null && object instanceof KnowledgeCategory) {
				return true;
			}
			return false;
		}
		
		@Override
		public boolean isEmpty() {
			return items.size()==0;
		}
		
		@Override
		public int getItemViewType(int position) {
			// A category is type 1 only when it is the identical object held in selectedItem.
			Object obj = items.get(position);
			if (obj instanceof KnowledgeCategory) {
				KnowledgeCategory kc = (KnowledgeCategory)obj;
				if (kc == selectedItem) {
					return 1;
				}
				return 0;
			}
			return 2;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions yield null, so setSelected(int) can receive null.
			if (position >= items.size()) {
				return null;
			}
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id; items carry no stable id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= items.size()) {
				return null;
			}
			// When a recycled row has a different view type and still has a parent, it is removed
			// from that parent and discarded so that the block below inflates the right layout.
			if (convertView != null) {
				PlaceHolder ph = (PlaceHolder) convertView.getTag();
				if (ph.viewType != getItemViewType(position)) {
					if (convertView.getParent() != null) {
						ViewGroup vg = (ViewGroup)convertView.getParent();
						vg.removeView(convertView);
						convertView = null;
					}
				}
			}
			if (convertView == null) {
				PlaceHolder ph = new PlaceHolder();
				ph.viewType = getItemViewType(position);
				// Each type inflates its own layout. Type 0 holds only a title; type 1 adds a
				// description and go-to link; type 2 adds a thumbnail, post info and playback
				// icon.
				if (ph.viewType == 0) {
					convertView = LayoutInflater.from(KnowledgeCenterActivity.this.mContext).inflate(R.layout.item_knowledge_center_category, parent, false);
					ph.tvTitle = (TextView) convertView.findViewById(R.id.catetory_title);
				} else if (ph.viewType == 1) {
					convertView = LayoutInflater.from(KnowledgeCenterActivity.this.mContext).inflate(R.layout.item_selected_knowledge_center_category, parent, false);
					ph.tvTitle = (TextView) convertView.findViewById(R.id.catetory_title);
					ph.tvDescription = (TextView) convertView.findViewById(R.id.catetory_description);
					ph.tvGotoChild = (TextView) convertView.findViewById(R.id.catetory_goto_detail);
				} else if (ph.viewType == 2) {
					convertView = LayoutInflater.from(KnowledgeCenterActivity.this.mContext).inflate(R.layout.item_knowledge_document, parent, false);
					ph.tvTitle = (TextView) convertView.findViewById(R.id.catetory_title);
					ph.tvDescription = (TextView) convertView.findViewById(R.id.catetory_description);
					ph.ivThumbnail = (ImageView) convertView.findViewById(R.id.catetory_binary_thumbnail);
					ph.tvPostInformation = (TextView)convertView.findViewById(R.id.catetory_post_information);
					ph.ivPlackBack = (ImageView)convertView.findViewById(R.id.home_landscape_app_icon);
				}		
				// vView keeps the row root so that document and event rows can be striped by
				// position.
				ph.vView = convertView;
				convertView.setTag(ph);
			}
			PlaceHolder ph = (PlaceHolder) convertView.getTag();
			Object obj = items.get(position);
			if (obj instanceof KnowledgeCategory) {
				KnowledgeCategory kc = (KnowledgeCategory)obj;
				if (ph != null) {
					if (ph.tvTitle != null) {
						// Title and description text is rendered as HTML.
						ph.tvTitle.setText(Html.fromHtml( kc.getTitle()));
					}
					if (ph.tvDescription != null) {
						ph.tvDescription.setText(Html.fromHtml( kc.getDescription()));
					}
					if (ph.tvGotoChild != null) {
						// A fresh listener is set on each bind so that a recycled row always
						// descends into the category now shown.
						ph.tvGotoChild.setOnClickListener(new KnowledgeGotoChild(kc));
					}
				}
			} else if (obj instanceof KnowledgeDocument) {
				KnowledgeDocument kd = (KnowledgeDocument)obj;
				if (ph != null) {
					if (ph.tvTitle != null) {
						// The number counts from the whole list, including categories above it.
						// For example, with two subcategories first, the first document at
						// position 2 shows "3. title".
						ph.tvTitle.setText(Html.fromHtml(String.valueOf(position+1) + ". " + kd.getTitle()));
					}
					if (ph.tvDescription != null) {
						ph.tvDescription.setText(Html.fromHtml( kd.getDescription()));
					}
					if (ph.ivThumbnail != null) {
						// The playback icon is first hidden and detached, because a recycled row
						// may still carry a previous video item's icon and listener.
						if (ph.ivPlackBack != null) {
							ph.ivPlackBack.setClickable(false);
							ph.ivPlackBack.setOnClickListener(null);
							ph.ivPlackBack.setVisibility(View.INVISIBLE);
						}
						// Cache path is binary/kd/<id>.png; for example, document 12 maps to
						// .../binary/kd/12.png. It is handed to mImageLoader together with the
						// document's thumbnail value.
						File kdPath = new File(mBinaryPath.getAbsolutePath() + "/kd");
						kdPath.mkdirs();
						mImageLoader.loadImage(ph.ivThumbnail, kdPath + "/" + String.valueOf(kd.getId()) + ".png", kd.getBinaryThumbnail());
						// Only video items get a visible playback icon; tapping it fires
						// ACTION_VIEW on the item's binary path with type video/mp4.
						if (kd.getBinaryType().equalsIgnoreCase("video")) {
							if (ph.ivPlackBack != null) {
								final String videoPath = kd.getBinaryPath();
								ph.ivPlackBack.setClickable(false);
								ph.ivPlackBack.setVisibility(View.VISIBLE);
								ph.ivPlackBack.setOnClickListener(
										new View.OnClickListener(){
											
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(Intent.ACTION_VIEW);
												intent.setDataAndType(Uri.parse(videoPath), "video/mp4");
												startActivity(intent);  
												
											}
										});
							} 
						}
					}
					if (ph.vView != null) {
						// Rows alternate backgrounds: even positions use
						// item_document_background_ood and odd positions use
						// item_document_background_even.
						if (position % 2 == 0) {
							ph.vView.setBackgroundResource(R.color.item_document_background_ood);
						} else {
							ph.vView.setBackgroundResource(R.color.item_document_background_even);
						}
					}
				}
			} else if (obj instanceof KnowledgeEvent) {
				// Same binding as documents, except that thumbnails are cached under binary/ae.
				KnowledgeEvent ae = (KnowledgeEvent)obj;
				if (ph != null) {
					if (ph.tvTitle != null) {
						ph.tvTitle.setText(Html.fromHtml(String.valueOf(position+1) + ". " + ae.getTitle()));
					}
					if (ph.tvDescription != null) {
						ph.tvDescription.setText(Html.fromHtml( ae.getDescription()));
					}
					if (ph.ivThumbnail != null) {
						if (ph.ivPlackBack != null) {
							ph.ivPlackBack.setClickable(false);
							ph.ivPlackBack.setOnClickListener(null);
							ph.ivPlackBack.setVisibility(View.INVISIBLE);
						}
						File aePath = new File(mBinaryPath.getAbsolutePath() + "/ae");
						aePath.mkdirs();
						mImageLoader.loadImage(ph.ivThumbnail, aePath + "/" + String.valueOf(ae.getId()) + ".png", ae.getBinaryThumbnail());
						if (ae.getBinaryType().equalsIgnoreCase("video")) {
							if (ph.ivPlackBack != null) {
								final String videoPath = ae.getBinaryPath();
								ph.ivPlackBack.setClickable(false);
								ph.ivPlackBack.setVisibility(View.VISIBLE);
								ph.ivPlackBack.setOnClickListener(
										new View.OnClickListener(){
											
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(Intent.ACTION_VIEW);
												intent.setDataAndType(Uri.parse(videoPath), "video/mp4");
												startActivity(intent);  
												
											}
										});
							} 
						}
					}
					if (ph.vView != null) {
						if (position % 2 == 0) {
							ph.vView.setBackgroundResource(R.color.item_document_background_ood);
						} else {
							ph.vView.setBackgroundResource(R.color.item_document_background_even);
						}
					}
				}
			}
			return convertView;
		}


		/**
		 * Selecting the already-selected item clears the selection, which collapses the category
		 * again.
		 */
		public void setSelected(int position) {
			Object newSelectedItem = getItem(position);
			if (selectedItem == newSelectedItem) {
				selectedItem = null;
			} else {
				selectedItem = newSelectedItem;
			}
		}
		
		/**
		 * Pushes the current level onto history before switching, so gotoBack can return to it.
		 */
		public void gotoKowledgeCenter(KnowledgeCategory kc) {
			history.add(currentCategoryId);
			currentCategoryId = kc.getId();			
			loadData();
		}
		
		/**
		 * Same as the category overload, but takes the target id directly.
		 */
		public void gotoKowledgeCenter(int id) {
			history.add(currentCategoryId);
			currentCategoryId = id;			
			loadData();
		}

		public Object getSelected() {
			return selectedItem;
		}
		
		public void setSelected(Object selected) {
			selectedItem = selected;
		}
		
		/**
		 * Pops the most recent id and reloads it. Returns false without changes when the stack is
		 * empty, e.g. at the root.
		 */
		public boolean gotoBack() {
			if (history.size() == 0) {
				return false;
			}
			currentCategoryId = history.get(history.size()-1);
			history.remove(history.size()-1);
			loadData();
            return true;			
		}
	}
	
	/**
	 * Warns only when the root level was empty and no network was reported. It dismisses the
	 * loading dialog first so that the dialog does not sit over the empty screen.
	 */
	protected void checkWarningMessage() {
		if (noData && noNetwork) {
			if (mProgress != null && mProgress.isShowing()) {
				mProgress.dismiss();
			}
			Toast.makeText(this, getResources().getString(R.string.server_notwork_unavailable), Toast.LENGTH_LONG).show();			
		}
		
	}
}
