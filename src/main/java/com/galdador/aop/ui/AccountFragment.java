/*
 * Shows the signed-in user's name, country, e-mail and profile picture, and offers sign-out and
 * reset-password actions. onStart first fills the views from cached preferences. For the facebook
 * and google account types it then loads the picture on a worker thread, from the cache file if
 * present or else from the network. It also starts the CcdiClient SDK, whose callback fetches the
 * profile, writes it back to preferences and refreshes the views on the UI thread; onStop shuts
 * the SDK down. onCreateView wires the buttons and picks the account that the sign-out and reset
 * handlers act on.
 */
package com.galdador.aop.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The logout callback is normally supplied through getFragment and is invoked once sign-out
 * completes.
 */
public class AccountFragment extends Fragment {
	private CcdiClient mCcdiClient;
	private String mUserName, mUserEmail, mUserLocale;
	private String mAccountType;
	private Button mSignoutButton;
    /**
     * Scope passed to GoogleAuthUtil.getToken; the resulting token authorizes the people/me
     * request that returns the picture URL.
     */
    private static final String GOOGLE_SCOPE = "oauth2:profile email";
	private Account[] mAccountList;
	private Account  mAccount;
	private Bitmap mUserProfileImageBitmap;
	/**
	 * Static and assigned to the cache directory in onStart, so the image helpers below must not
	 * run before onStart.
	 */
	private static String PROFILE_IMAGE_PATH;
	private static final String PROFILE_IMAGE = "profile.png";
	private static final String PROVIDER_FACEBOOK = "facebook";
	private static final String PROVIDER_GOOGLE = "google";
	/**
	 * Used as the user id in the Facebook picture request and as the account name for the Google
	 * token request.
	 */
	private String mSocialIdData;
	/**
	 * Written by the SDK worker thread and read in the runnable it posts to the UI thread.
	 */
	private CcdiClient.UserProfile mProfile;
	private final String TAG = "AccountFragment";
	private OnLogoutClickCallback mOnLogoutClickListener;
	private static final String ACER_ACCOUNT_SITE = "http://account.galdador.com";
	
	public interface OnLogoutClickCallback {
		public void onLogoutClickListener();
	}
	
	/**
	 * Creates the fragment and attaches the logout callback that a confirmed sign-out invokes.
	 */
	public static Fragment getFragment(String titleId, OnLogoutClickCallback mOnLogoutClickListener){
		Fragment frag = new AccountFragment();
		((AccountFragment)frag).setOnLogoutClickListener(mOnLogoutClickListener);
		return frag;
	}
	
	public void setOnLogoutClickListener(
			OnLogoutClickCallback onLogoutClickListener) {
		mOnLogoutClickListener = onLogoutClickListener;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Must be set before the image threads below call isProfileImageexist, readProfileImage or
		// saveProfileImage.
		PROFILE_IMAGE_PATH = getActivity().getCacheDir().toString();
		// Falls back to the default type when none is stored; only the facebook and google types
		// load a picture or hide the password section.
		mAccountType = GlobalPreferencesManager.getString(getActivity(), "preference_login_account_type", "acer");
		L.i(TAG, "Account Type is " + mAccountType); 
		mSocialIdData = GlobalPreferencesManager.getString(getActivity(), "preference_social_id_data", "");
	
		mUserName = GlobalPreferencesManager.getString(getActivity(), "preference_login_account_name", "");
		// An empty cached value leaves the view untouched; views are looked up through the
		// activity and may be absent, hence the null checks.
		if (mUserName.length() > 0) {
	        TextView username = (TextView) getActivity().findViewById(R.id.account_username);
	        if (username != null) {
	        	username.setText(mUserName);
	        }
		}
		mUserLocale = GlobalPreferencesManager.getString(getActivity(), "preference_login_account_locale", "");
		if (mUserLocale.length() > 0) {
			// Only the country comes from the stored code, so the name is shown in the device
			// language: language "en" with stored "TW" displays "Taiwan".
			Locale local = new Locale(Locale.getDefault().getLanguage(), mUserLocale);
	        TextView usercountry = (TextView) getActivity().findViewById(R.id.account_usercountry);
			if (usercountry != null) {
				usercountry.setText(local.getDisplayCountry()); 
			}
		}
		
		mUserEmail = GlobalPreferencesManager.getString(getActivity(), "preference_login_account_email", "");
		if (mUserEmail.length() > 0) {
			TextView userEmail = (TextView) getActivity().findViewById(R.id.account_useremail);
			if (userEmail != null) {
				userEmail.setText(mUserEmail);
			}
		}
		    	    	
		// The picture is loaded off the UI thread; a cached file always wins over a network fetch.
		if (mAccountType.equals(PROVIDER_FACEBOOK)) {
	    	new Thread() {
				@Override
				public void run() {
					if (isProfileImageexist()) {
						mUserProfileImageBitmap = readProfileImage();
						updateUserProfileImage();
					} else {
						try {
							// Asks the Graph picture endpoint for a 400 by 400 image of the user
							// with this id.
							URL MyProfilePicURL = new URL("https://graph.facebook.com/"+mSocialIdData+"/picture?type=large&width=400&height=400");
							try {
								// Any failure in download, decode or save is caught below and
								// logged, and the image view is then left unchanged.
								mUserProfileImageBitmap = BitmapFactory.decodeStream(MyProfilePicURL.openConnection().getInputStream());
								saveProfileImage(mUserProfileImageBitmap);
								updateUserProfileImage();
							}catch(Exception e){
								e.printStackTrace();
								}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				}
	    	}.start();
		} else if (mAccountType.equals(PROVIDER_GOOGLE)) {
			new Thread() {
				@Override
				public void run() {
					if (isProfileImageexist()){
						mUserProfileImageBitmap = readProfileImage();
						updateUserProfileImage();
					} else {
						HttpURLConnection connection = null;
						try {
							// A blocking call, which is why it runs on this worker thread; any
							// failure in the whole chain falls to the outer catch.
							final String gplusToken = GoogleAuthUtil.getToken( getActivity(),mSocialIdData,GOOGLE_SCOPE);
							final String GOOGLE_ME_URL = "https://www.googleapis.com/plus/v1/people/me";
							URL url = new URL(GOOGLE_ME_URL + "?access_token=" + gplusToken);
							connection = (HttpURLConnection) url.openConnection();
							connection.setRequestMethod("GET");
							connection.setUseCaches(false);

							// Reads the whole response, line by line, into one string and then
							// parses it as a JSON object.
							BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
							StringBuilder builder = new StringBuilder();
							String line;
							while ((line = reader.readLine()) != null) {
								builder.append(line).append("\n");
							}
							JSONTokener tokener = new JSONTokener(builder.toString());
							JSONObject finalResult = new JSONObject(tokener);
							String imageurl = "";
							// Requests a larger picture by rewriting the size parameter:
							// "...photo.jpg?sz=50" becomes "...photo.jpg?sz=400". Without an
							// "image" key the URL stays empty, new URL throws, and the outer catch
							// logs it.
							if (finalResult.has("image")) {
									imageurl = finalResult.getJSONObject("image").getString("url")
											.replace("?sz=50", "?sz=400");
							}
							imageurl = imageurl.replace("?sz=50", "?sz=400");
							Log.i(TAG, "URL: "+imageurl);
							URL MyProfilePicURL = new URL(imageurl);

							// A failed picture download is caught here, so the UI update below
							// still runs with whatever bitmap is held.
							try
							{
								mUserProfileImageBitmap = BitmapFactory.decodeStream(MyProfilePicURL.openConnection().getInputStream());
								saveProfileImage(mUserProfileImageBitmap);
							}
							catch(IOException e)
							{
								e.printStackTrace();
							}

							// Views may only be touched on the UI thread, so the result is posted
							// there.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ImageView imgView = (ImageView) getActivity().findViewById(R.id.account_userimage);
									imgView.setImageBitmap(mUserProfileImageBitmap);
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Releases the people/me connection whether parsing succeeded or
							// failed.
							if (connection != null) {
								connection.disconnect();
							}
						}
					}
				}
	        }.start();
		}
		
		// A new client on each start, released again by deInitSDK in onStop.
		mCcdiClient = new CcdiClient(getActivity());
			
		try{
			mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
				@Override
				public void onResult(int errorCode) {
					// Only error code 0 goes on to fetch the profile; any other code leaves the
					// cached values on screen.
					if (errorCode == 0)
					{
						// The profile is fetched on a worker thread and applied on the UI thread.
						new Thread(){
							@Override
							public void run() {
								try {
									mProfile = mCcdiClient.getUserProfile();
								
									if ( mProfile != null) {
										try {
											
											getActivity().runOnUiThread(new Runnable() {
												@SuppressWarnings("deprecation")
												@Override
												public void run() {
													try {
														// Stores the name as "last first" so the next
														// onStart shows the fresh values even before the SDK
														// answers.
														GlobalPreferencesManager.putString(getActivity(), "preference_login_account_name",
		        												mProfile.lastName + " " + mProfile.firstName);
														GlobalPreferencesManager.putString(getActivity(), "preference_login_account_locale",
		        												mProfile.countryCode);
														// Treat a missing or literal "null" e-mail as empty
														if (mProfile.userEmail == null || mProfile.userEmail.equalsIgnoreCase("null")) {
															mProfile.userEmail = "";
														}
		        										GlobalPreferencesManager.putString(getActivity(), "preference_login_account_email",
		        												mProfile.userEmail);
		        										TextView username = (TextView) getActivity().findViewById(R.id.account_username);
		        										if (username != null) {
		        											username.setText(mProfile.lastName + " " + mProfile.firstName);
		        										}
		        										// Same country display as in the cached path above.
		        										Locale local = new Locale(Locale.getDefault().getLanguage(), mProfile.countryCode);
		        										TextView usercountry = (TextView) getActivity().findViewById(R.id.account_usercountry);
		        										if (usercountry != null) {
		        											usercountry.setText(local.getDisplayCountry()); 
		        										}

		        										TextView userEmail = (TextView) getActivity().findViewById(R.id.account_useremail);
		        										if (userEmail != null) {
		        											userEmail.setText(mProfile.userEmail);
		        										}
													}catch (Exception e) {
														e.printStackTrace();
													}
												}
											});
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								} catch (AcerCloudException e) {
									e.printStackTrace();
								}
							}
						}.start();
					}					
				}
				
			}, true);
		} catch (AcerCloudIllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (AcerCloudIllegalStateException e1) {
			e1.printStackTrace();
		}	    			    
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// The null check covers a stop with no client ever created.
		if(mCcdiClient != null){
			try {
				mCcdiClient.deInitSDK();
			} catch (AcerCloudIllegalStateException e) {
				e.printStackTrace();
			}		
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Social sign-ins have no password here, so the section is hidden; mAccountType is already
		// set because onResume follows onStart.
		if (mAccountType.equals(PROVIDER_FACEBOOK) || mAccountType.equals(PROVIDER_GOOGLE)) {
			hidePasswordSection();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.aop_account_fragment, container, false);
		mSignoutButton = (Button) v.findViewById(R.id.signout_btn);
		mSignoutButton.setOnClickListener(mButtonOnClickListener);
		View textForgetPassword = v.findViewById(R.id.account_userpassword);
		textForgetPassword.setOnClickListener(mForgetPasswordClickListener);
		// Only care about one account.
		mAccountList = AccountManager.get(getActivity()).
				getAccountsByType("com.galdador.accounts.ACERCLOUD");
		// If no account of this type exists, mAccount stays null, yet both removeAccount and
		// getResetPasswordUrl use it.
		if (mAccountList != null && mAccountList.length > 0) {
			mAccount = mAccountList[0];
		}
		return v;
	}
	
	private View.OnClickListener mForgetPasswordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The "acer" partner id keeps the fixed account site; any other partner asks the
			// client for a localized reset URL.
			String partnerId = PartnerAuthenticator.getPartnerId(getActivity().getApplicationContext());

			String mResetPasswordWebsite = ACER_ACCOUNT_SITE;
			if ( !("acer".equals(partnerId)) ) {
				String country = Locale.getDefault().getCountry();
				String language = Locale.getDefault().getLanguage();

				// Use region-specific language codes for Chinese.
				if(language.equalsIgnoreCase("zh")){
					// Any other "zh" country keeps plain "zh".
					if(country.equalsIgnoreCase("TW")){
						language = "zh-tw";
					} else if(country.equalsIgnoreCase("CN")){
						language = "zh-cn";
					}
				}

				// If the client throws, the fixed site URL is still opened.
				try {
					mResetPasswordWebsite = mCcdiClient.getResetPasswordUrl(language, mAccount.name);
				} catch (AcerCloudException e) {
					e.printStackTrace();
				}
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mResetPasswordWebsite));
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
		}
	};

	private View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			removeCurrentAccount();
		}
	};
	
	/**
	 * Asks for confirmation first; only the right-hand (yes) button has an action attached here.
	 */
	private void removeCurrentAccount() {
        QuestionDialog dialog = new QuestionDialog(getActivity());
        dialog.setRightBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the cached picture makes the next sign-in fetch a fresh one instead of
                // showing this user's image.
                deleteProfileImage();
                int appType = InnerUtil.getAcerCloudAppType(getActivity().getApplicationInfo());
                // An app type of -1 skips account removal and only notifies the callback.
                if(appType == -1) {
                	L.i(TAG, "logout from unknown app type");
                	if(mOnLogoutClickListener != null){
                		mOnLogoutClickListener.onLogoutClickListener();
                	}
                } else {
                	L.i(TAG, "logout from abApp " + appType);
                	AccountManager accountManager = AccountManager.get(getActivity());
                	// With a null handler the callback is delivered on the main thread.
                	accountManager.removeAccount(mAccount, new AccountManagerCallback<Boolean>() {
                		@Override
                		public void run(AccountManagerFuture<Boolean> future) {
                			// Stays true on a false result or on any of the caught exceptions, so
                			// the logout callback fires only on confirmed removal.
                			boolean failed = true;
                			try {
                				if (future.getResult()) {
                					failed = false;
                				}
                			} catch (OperationCanceledException e) {
                			} catch (IOException e) {
                			} catch (AuthenticatorException e) {
                			}
                			if (failed) {
                				Log.e(TAG, "removing account encounter some errors");
                			} else {
                				if(mOnLogoutClickListener != null){
                					mOnLogoutClickListener.onLogoutClickListener();
                				}
                			}
                		}
                	}, null);
                }
            }
        });
        dialog.setDialogTitle(R.string.sign_out_account_caption);
        dialog.setDialogMessage(getString(R.string.sign_out_account_message, getString(R.string.app_name)));
        dialog.setDialogRightBtnText(R.string.button_yes);
        dialog.setDialogLeftBtnText(R.string.button_no);
        dialog.show();
	}
	
	private void hidePasswordSection() {
		// Hides both the password row and its divider.
		getActivity().findViewById(R.id.account_password_section).setVisibility(View.GONE);
		getActivity().findViewById(R.id.account_password_section_divider).setVisibility(View.GONE);
	}
	
	private void updateUserProfileImage() {
		try {
			// Worker threads call this; the inner catch guards the view update and the outer one
			// guards the post itself.
			getActivity().runOnUiThread( new Runnable() {
					public void run() {
						try {
							ImageView imgView = (ImageView) getActivity().findViewById(R.id.account_userimage);
							imgView.setImageBitmap(mUserProfileImageBitmap);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean isProfileImageexist(){
		// The cached picture is always cacheDir/profile.png.
		File f = new File(new File(PROFILE_IMAGE_PATH), PROFILE_IMAGE);
		return f.exists();
	}
	
	private void deleteProfileImage(){
		File f = new File(new File(PROFILE_IMAGE_PATH), PROFILE_IMAGE);
		if(f.exists())
			f.delete();
	}
	
	private Bitmap readProfileImage(){
		Bitmap myBitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Returns null when the file cannot be decoded.
		myBitmap = BitmapFactory.decodeFile(PROFILE_IMAGE_PATH+"/"+PROFILE_IMAGE, options);
		return myBitmap;
	}
	
	private void saveProfileImage(Bitmap userProfileImage){
		File dir = new File(PROFILE_IMAGE_PATH);
        if(!dir.exists())
        {
        	dir.mkdirs();
        }
        
        // Any previous picture is deleted and replaced; for PNG the quality argument of 100 is
        // ignored, because PNG is lossless.
        File f = new File(dir, PROFILE_IMAGE);
        
        // Delete old image if it exists
        if(f.exists())
        	f.delete();
        
        try {
			FileOutputStream fOut = new FileOutputStream(f);
			userProfileImage.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	        fOut.flush();
	        fOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	


}
