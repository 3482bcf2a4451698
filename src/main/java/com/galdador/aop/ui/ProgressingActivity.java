/*
 * Runs one account operation (sign-up, sign-in or resending an activation mail) behind a
 * full-screen progress view that swallows touches and the back key. It then finishes with the
 * operation's code as the activity result. onCreate starts the client SDK, and its init callback
 * launches a worker thread. getBundleExtra copies the operation type and credentials from the
 * launching intent into fields that the thread reads. The thread calls the client and posts the
 * integer result to mResultHandler, which sets the result and finishes on the main thread. Sign-up
 * may chain into a background sign-in, and both paths may register the device.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.ProductUtils;

import org.json.JSONObject;

public class ProgressingActivity extends Activity {
	private static final String TAG = "ProgressingActivity";
	
	/**
	 * The what codes of result messages; each tells the handler which operation produced arg1.
	 */
	private static final int MSG_PROCESS_SIGNIN_RESULT = 1;
	private static final int MSG_PROCESS_SIGNUP_RESULT = 2;
	private static final int MSG_PROCESS_RESEND_RESULT = 3;
	
	/**
	 * Operation code from the intent extra bundle_process_type; 0 or absent finishes at once, and
	 * the worker branches on the values labelled in getBundleExtra.
	 */
	private int mProgressType;
	private ProgressingThread mThread = null;
	
	private TextView mTextMessage;
	private ImageView mLoading;
	
	protected CcdiClient mBoundService;
	
	/**
	 * Filled from the intent by getBundleExtra and read by the worker thread; sign-up fills all
	 * six strings, sign-in only email and password, resend only email.
	 */
	private String mFirstname;
	private String mLastname;
	private String mEmail;
	private String mPassword;
	private String mRegion;
	private String mLanguage;
	/**
	 * Set only on the sign-in path; login uses the worker's own relogin flag passed at
	 * construction, not this field.
	 */
	private boolean mRelogin = false;
	/**
	 * Passed to login unless sign-up forces EULA agreement.
	 */
	private boolean mEulaAgree = false;
	/**
	 * Both read from the intent for sign-up and sign-in; together they decide whether and how
	 * ProductUtils.registerDevice is called.
	 */
	private boolean mRegisterDevice = false;
	private boolean mContactAgreement = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Default result if the activity finishes before an operation reports back; it is the same
		// code the handler treats as an interrupted sign-in.
		setResult(-10002);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aop_progressing_activity);
		findViews();
		setEvents();
		
		//Connect to the service; processing starts once the SDK is initialized
		mBoundService = new CcdiClient(this);
		try {
			mBoundService.initSDK(
					new CcdiClient.OnSDKInitListener()
					{
						@Override
						public void onResult (int result) 
						{ 
							L.i(TAG, "CcdiClient initSDK result is " + result);

							// Keeps a second worker from starting if the init callback fires
							// again.
							if (mThread == null)
							{
								//Start a thread for processing.
								mThread = new ProgressingThread(getIntent().getBooleanExtra(
										"com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_RELOGIN", false));
								mThread.start();
							}
							else
							{
								L.w(TAG, "ProgressingThread is still running.");
							}
						}	
					}, false);
		} catch (AcerCloudIllegalArgumentException e) {
			e.printStackTrace();
			finish();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
			finish();
		}

		getBundleExtra();
					
	}
	
	private void getBundleExtra() 
	{
		mProgressType = getIntent().getIntExtra("bundle_process_type", 0);
		
		// A missing or zero type closes the activity with the default result; a value matching
		// none of the branches below leaves the fields unset and the label unchanged.
		if (mProgressType == 0)
		{
			finish();
			return;
		}
		else
		{
			mRelogin = false;
			if (mProgressType == 160) //sign-up
			{
				mTextMessage.setText(R.string.processing_label_processing_signup);
				
				mFirstname = getIntent().getStringExtra("account_bundle_firstname");
				mLastname = getIntent().getStringExtra("account_bundle_lastname");
				mEmail = getIntent().getStringExtra("account_bundle_email");
				mPassword = getIntent().getStringExtra("account_bundle_password");
				mRegion = getIntent().getStringExtra("account_bundle_region");
				mLanguage = getIntent().getStringExtra("account_bundle_language");
				
				mRegisterDevice = getIntent().getBooleanExtra(
						"com.galdador.ccd.extra.REGISTER_PRODUCT", false);
				
				mContactAgreement = getIntent().getBooleanExtra(
						"com.galdador.ccd.extra.CONTACT_AGREEMENT", false);
			}
			else if (mProgressType == 153) //sign-in
			{
				mTextMessage.setText(R.string.processing_label_processing_signin);
				
				mEmail = getIntent().getStringExtra("account_bundle_email");
				mPassword = getIntent().getStringExtra("account_bundle_password");
				
				mRelogin = getIntent().getBooleanExtra(
						"com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_RELOGIN", false);
				mEulaAgree = getIntent().getBooleanExtra(
						"com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", false);
				
				mRegisterDevice = getIntent().getBooleanExtra(
						"com.galdador.ccd.extra.REGISTER_PRODUCT", false);
				
				mContactAgreement = getIntent().getBooleanExtra(
						"com.galdador.ccd.extra.CONTACT_AGREEMENT", false);
			}
			else if (mProgressType == 152) //resend activation mail
			{
				mTextMessage.setText(R.string.processing_label_processing_resend);
				mEmail = getIntent().getStringExtra("account_bundle_email");
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		//Show progress bar
		InnerUtil.showProgressbar(mLoading, true);
		
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		try {
			// Releases the SDK started in onCreate; a state error is only logged because the
			// activity is already going away.
			mBoundService.deInitSDK();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Returning without calling super ignores the back key, so the user cannot leave while the
		// worker runs.
		return;
	}
	
	/**
	 * Returning true without calling super consumes every touch before any view receives it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		//Prevent user clicks other items during executing a task
		return true;
	}
	
	private void setEvents() {
	}

	private void findViews() {
		
		this.mTextMessage = (TextView) findViewById(R.id.progressing_label_message);
		this.mLoading = (ImageView) findViewById(R.id.progressBar1);
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and setResult and finish are never called from the worker; arg1 carries the operation
	 * result.
	 */
	Handler mResultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			int errorCode = 0;
			
			switch (msg.what)
			{
			case MSG_PROCESS_SIGNIN_RESULT:
				errorCode = msg.arg1;
				
				switch (errorCode)
				{
				case 0:
					setResult(errorCode);
					break;
					
				// An interrupted sign-in finishes without calling setResult, leaving the default
				// set in onCreate.
				case -10002: //interrupted
					finish();
					return;
					
				default:
					setResult(errorCode);
					break;
				}
				break;
				
			case MSG_PROCESS_SIGNUP_RESULT:
				errorCode = msg.arg1;
				
				setResult(errorCode);
				
				break;
				
			case MSG_PROCESS_RESEND_RESULT:
				errorCode = msg.arg1;
				
				setResult(errorCode);
				
				break;
				
			default:
				break;
			}
			
			// Every handled message, and any unknown what, ends the activity.
			finish();
		}
	};
	
	private class ProgressingThread extends Thread
	{
		/**
		 * Shadows the activity's mRelogin; login uses this copy taken from the constructor.
		 */
		private boolean mRelogin = false;
		public ProgressingThread(boolean relogin)
		{
			this.mRelogin = relogin;
		}
		
		@Override
		public void run()
		{
			Log.i(TAG, "mProgressType = " + mProgressType);
			
			int result;
			Message msg = null;
			
			// A type matching none of these branches leaves msg null, so nothing is posted and the
			// activity stays open.
			if (mProgressType == 160)
			{
				result = doSignUp();
				msg = mResultHandler.obtainMessage(
						MSG_PROCESS_SIGNUP_RESULT, result, 0);
			}
			else if (mProgressType == 153)
			{
				// Sign-in honours the user's own EULA choice and may register the device on
				// success.
				result = doSignIn(false, true);
				msg = mResultHandler.obtainMessage(
						MSG_PROCESS_SIGNIN_RESULT, result, 0);
			}
			else if (mProgressType == 152)
			{
				result = doResend();
				msg = mResultHandler.obtainMessage(
						MSG_PROCESS_RESEND_RESULT, result, 0);
			}
			
			if (msg != null)
			{
				mResultHandler.sendMessage(msg);
			}
		}
		
		private int doResend()
		{
			int result;
			
			// A pending interrupt skips the client call and reports the interrupted code.
			if (this.isInterrupted())
				result = -10002;
			else
			{
				try {
					result = mBoundService.resendActivationMail(mEmail);
				} catch (AcerCloudException e) {
					e.printStackTrace();
					// Any client exception is reported as -2, as in doSignIn.
					result = -2;
				}
				
				Log.i(TAG, "doResend result = " + result);
			}
			
			return result;
		}
		
		private int doSignUp()
		{
			int result;
			if (this.isInterrupted())
			{
				result = -10002;
			}
			else
			{
				CcdiClient.HttpBaseResponse resp = null;
				try {
					resp = mBoundService.createAccount(
							mFirstname, mLastname, mEmail, mPassword, mRegion, mLanguage);
				} catch (AcerCloudException e) {
					e.printStackTrace();
				}
				
				// A client exception also lands here with resp still null, giving -1.
				if (resp == null)
				{
					Log.e(TAG, "doSignUp() null HttpBaseResponse returned from createAccountAutoActivation()! " +
							"Set result to -1");
					
					result = -1;
				}
				else
				{
					Log.i(TAG, "doSignUp() after createAccountAutoActivation: " + 
							"errCode = " + resp.errCode + 
							", httpResponseCode = " + resp.httpResponseCode);
					
					//Parse the http response here to get the sign-up status
					if ((resp.errCode < 0)
							|| (resp.httpResponse == null) 
							|| (resp.httpResponse.trim().length() <= 0))
					{
						result = resp.errCode;
					}
					else
					{
						result = resp.errCode;
						try
						{
							Log.i(TAG, "doSignUp() httpResponse = " + resp.httpResponse);
							
							//Keep only the JSON part of the response
							resp.httpResponse = resp.httpResponse.substring(
									resp.httpResponse.indexOf("{")); //from the FIRST left brace
							resp.httpResponse = resp.httpResponse.substring(
									0, resp.httpResponse.lastIndexOf("}") + 1); //to the LAST right brace
							
							JSONObject obj = new JSONObject(resp.httpResponse);
							// Without a statusCode field the result stays resp.errCode.
							if (obj != null && obj.has("statusCode"))
							{
								result = obj.optInt("statusCode");
								// Registration runs for any status-0 reply carrying emailStatus,
								// whether or not the email was auto-validated.
								if (result == 0 && obj.has("emailStatus"))
								{
									int emailStatus = obj.optInt("emailStatus");
									if (emailStatus == 1)
									{
										//1: supplied email could not be auto-validated
										
										Log.i(TAG, "doSignUp() email could not be successfully auto-validated");
										
										result = -10001;
									}
									
									L.i(TAG, "mContactAgreement: " + mContactAgreement
											+ ", mRegisterDevice: " + mRegisterDevice);
									ProductUtils.registerDevice(getApplicationContext(), 
											mEmail, mPassword, 
											mFirstname, mLastname, 
											mRegion, mLanguage,
											mRegisterDevice, mContactAgreement, true);
								}
							}
						}
						catch (Exception e)
						{
							Log.e(TAG, "doSignUp() Error when parsing http JSON response, " +
									"assign back http error code back to application. msg = " 
									+ e.getMessage());
							
							// Any parse failure maps the HTTP status into the application's range:
							// a 500 response gives -10000 - 500 = -10500.
							result = (-10000 - resp.httpResponseCode);
						}
						
						// Only a status of 0 that was not turned into -10001 reaches sign-in,
						// which is called with product registration off, so sign-up registers the
						// device only through the call above.
						if (result == 0)
						{
							Log.i(TAG, "doSignUp() auto-validation pass, continue to signin " +
									"in background with forcing eula-agreement!");
							
							//Force EULA agreement and sign in right away
							result = doSignIn(true, false);
						}
					}
					
					Log.i(TAG, "doSignUp() finish! " +
							"errCode = " + resp.errCode + 
							", result = " + result);
				}
			}
			
			return result;
		}
		
		private int doSignIn(boolean forceEulaAgree, boolean productRegister)
		{
			int result;
			
			try {
				// forceEulaAgree overrides the intent's EULA flag; otherwise mEulaAgree is passed
				// through.
				result = mBoundService.login(
						mEmail,
						mPassword,
						forceEulaAgree ? true : mEulaAgree,
						this.mRelogin);
			} catch (AcerCloudException e) {
				e.printStackTrace();
				// Any client exception is reported as -2.
				result = -2;
			}
			
			// Registration happens only after a successful login that the caller allowed to
			// register, with names, region and language null and both trailing flags false.
			if (productRegister)
			{
				if (result == 0 && mRegisterDevice)
				{
					//Register device. Not Send email!
					ProductUtils.registerDevice(getApplicationContext(), 
							mEmail, mPassword, 
							null, null, 
							null, null,
							mRegisterDevice, false, false);
				}
			}
			
			return result;
		}
		
		/**
		 * Joins the two build fields with a space, e.g. manufacturer M and model X1 give 'M X1'.
		 */
		private String getDeviceName() {
		    String manufacturer = Build.MANUFACTURER;
		    String model = Build.MODEL;
		    
		    return String.format("%s %s", manufacturer, model);
		}
	}
}
