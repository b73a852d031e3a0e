package de.selvario.congress.chirurgie2014;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.selvario.congress.chirurgie2014.cache.AndroidQuerySanitizer;
import de.selvario.congress.chirurgie2014.cache.OfflineAssetManager;
import de.selvario.congress.chirurgie2014.cache.OfflineURLTranslator;
import de.selvario.congress.chirurgie2014.cache.SDCardOfflineCache;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled")
public class Congress extends TabActivity {
	/**
	 * Notification ids: the download id is cancelled in onDestroy, and the alarm id serves as the
	 * request code for every alarm PendingIntent.
	 */
	public static final int NOTIFICATION_ALARM_ID = 0;
	public static final int NOTIFICATION_PUSH_ID = 10;
	public static final int NOTIFICATION_DOWNLOAD_ID = 100;
	
	public static final int QRCODE_TAB = 3;
	
	/**
	 * Codes for MessageHandler.handleMessage. The 1000 series covers a single PDF download and the
	 * 1100 series covers the background resource check.
	 */
	public static final int MESSAGE_DOWNLOAD_STARTED = 1000;
	public static final int MESSAGE_DOWNLOAD_COMPLETE = 1001;
	public static final int MESSAGE_UPDATE_PROGRESS_BAR = 1002;
	public static final int MESSAGE_DOWNLOAD_CANCELED = 1003;
	public static final int MESSAGE_CONNECTING_STARTED = 1004;
	public static final int MESSAGE_ENCOUNTERED_ERROR = 1005;
	public static final int MESSAGE_RES_DOWNLOAD_STARTED = 1100;
	public static final int MESSAGE_RES_UPTODATE = 1101;	
	public static final int MESSAGE_RES_DOWNLOAD_COMPLETE = 1102;
	public static final int MESSAGE_RES_ENCOUNTERED_ERROR = 1103;
	

	
	/**
	 * Self reference used by the anonymous listeners and the inner WebView client.
	 */
	private Congress activity = null;
	/**
	 * Tab start pages, computed once in onCreate through the translator. They are loaded again
	 * when a tab is re-tapped, when the bare server URL is opened, after load errors and after a
	 * resource update.
	 */
	private String webview1StartPage;
	private String webview2StartPage;
	private String webview3StartPage;
	private String webview4StartPage;
	private TabHost tabhost = null;
	private ImageView splashview = null;
	private WebView webview1 = null;
	private WebView webview2 = null;
	private WebView webview3 = null;
	private WebView webview4 = null;
	/**
	 * Bit mask of WebViews that have finished a page: 0x01 webview1, 0x02 webview2, 0x04 webview3,
	 * 0x08 webview4. Only bit 0x01 affects the splash and loading dialog.
	 */
	private Integer connected = 0;
	/**
	 * Loading dialog shown when a touch dismisses the splash, and hidden once webview1 finishes a
	 * page.
	 */
	private ProgressDialog pdialog = null;
	private String server = "";
	/**
	 * Null when external storage is not mounted or creating the directory threw. Null makes server
	 * links load directly instead of through the translator, and stops resource checks.
	 */
	private String sdCardFilesPath = "";
	/**
	 * Kept so that cancel and onDestroy can interrupt the running thread.
	 */
	private Thread downloaderThread = null;
	private Thread checkResourcesThread = null;
	
	private SDCardOfflineCache cache;
	private OfflineURLTranslator translator;
	/**
	 * Time in milliseconds of the last connection-error alert, used to allow at most one alert
	 * every 10 seconds.
	 */
	private long lastNoConnectionAlert = 0;
	/**
	 * GCM registration id, refreshed in registerGCM. An empty value is treated as not registered.
	 */
	private String registrationId = "";
	/**
	 * False between onPause and onResume. It gates toasts and pushed-message dialogs.
	 */
	private boolean activityVisible = true;
	
	/**
	 * Builds the UI and its wiring in a fixed order: the tabs must exist before the listeners are
	 * attached to their indicators. The settings spec is built before the about tab is added but
	 * added after it, so about is index 4 and settings is index 5.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
	    
	    // GCM
	    GCMRegistrar.checkDevice(this);
	    // The GCM library checks run before any other setup in this method.
	    GCMRegistrar.checkManifest(this);
	    
	    activity = this;
	    downloaderThread = null;
	    tabhost = getTabHost();
	    
		splashview = (ImageView)findViewById(R.id.splashview); 
		webview1 = (WebView)findViewById(R.id.webview1);
		webview2 = (WebView)findViewById(R.id.webview2);
		webview3 = (WebView)findViewById(R.id.webview3);
		webview4 = (WebView)findViewById(R.id.webview4);
		server = getString(R.string.server_url);
		// Passing false makes the call return null when storage is unmounted, which turns off the
		// offline features.
		sdCardFilesPath = getResourceDirectory(false);
		
		preferences = getSharedPreferences("", MODE_PRIVATE);
		
		// The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
		// call getInstance.
		CookieSyncManager.createInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			CookieManager.setAcceptFileSchemeCookies(true);
		}
		
	    addTab("home", R.string.tab_home, R.drawable.tab_home, R.id.webview1);
	    addTab("myschedule", R.string.tab_myschedule, R.drawable.tab_myschedule, R.id.webview2);
	    addTab("maps", R.string.tab_maps, R.drawable.tab_maps, R.id.webview3);
	    // Added fourth so that its index matches QRCODE_TAB.
	    final TabHost.TabSpec qrCodeTab = getQRCodeTab();
	    tabhost.addTab(qrCodeTab);
	    // Built now but added after the about tab, so settings is the last tab.
	    TabHost.TabSpec settingsTab = getPreferencesTab();
	    addTab("about", R.string.tab_about, R.drawable.tab_about, R.id.webview4);
	    tabhost.addTab(settingsTab);
	    
		final IntentIntegrator integrator = new IntentIntegrator(this);
	    setupQRCodeView(integrator);
		tabhost.setCurrentTab(0);
		
		// Switching to the QR tab starts a scan at once, and the result comes back through
		// onActivityResult.
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				if(qrCodeTab.getTag().equals(tabId)) {
					integrator.initiateScan();
				}
				
			}
		});
		
		// remember that the app has been launched before
		boolean firstLaunch = preferences.getBoolean("firstLaunch", true);
		// Once stored as false, the flag stays false on every later launch.
		if (firstLaunch == true) {
			SharedPreferences.Editor editor = preferences.edit(); 
			editor.putBoolean("firstLaunch", false); 
			editor.commit();
		}
		
		// Any exception while creating the directory nulls the path, which disables the
		// storage-dependent branches.
		try {
			if (sdCardFilesPath != null) {
				File dir = new File(sdCardFilesPath);
				if (!dir.isDirectory()) {
					dir.mkdirs();
				}
			}
		} catch (Exception e) {
			sdCardFilesPath = null;
			Log.e("PreparingSDCard", "exception", e);
		}
		
		// getDataDirectory returns null when storage is unmounted, and that value is passed
		// through as is.
		cache = new SDCardOfflineCache(getDataDirectory(), "files", new OfflineAssetManager(getAssets()));

		translator = new OfflineURLTranslator(server, cache, new AndroidQuerySanitizer(new UrlQuerySanitizer()));

		// resolve the start pages through the offline cache
		webview1StartPage = translator.translate(server + getString(R.string.tab_home_url));
		webview2StartPage = translator.translate(server + getString(R.string.tab_myschedule_url));
		webview3StartPage = translator.translate(server + getString(R.string.tab_maps_url));
		webview4StartPage = translator.translate(server + getString(R.string.tab_about_url));
		
		int numberOfTabs = tabhost.getTabWidget().getChildCount();
		for(int t = 0; t < numberOfTabs; t++) {
			// Handles the finger lift on a tab indicator. Re-tapping the current tab reloads its
			// start page and consumes the event. Tapping away from the settings tab first rechecks
			// the push preference and then lets the switch happen.
			tabhost.getTabWidget().getChildAt(t).setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event){
					if (event.getAction()==MotionEvent.ACTION_UP) {
						String currentSelectedTag = activity.getTabHost().getCurrentTabTag();
						String currentTag = (String)v.getTag();
						// Indicator view tags are set equal to the TabSpec tags in addTab,
						// getQRCodeTab and getPreferencesTab, so this comparison identifies the
						// tapped tab.
						if(currentSelectedTag.equals(currentTag)) {
							activity.getTabHost().setCurrentTabByTag(currentTag);
							String newSelectedTabTag = activity.getTabHost().getCurrentTabTag();
							if(newSelectedTabTag.equals("home")) {
								webview1.loadUrl(webview1StartPage);
								return true; // true to not switch, false if i should switch to home tab now
							} else if(newSelectedTabTag.equals("myschedule")) {
								webview2.loadUrl(webview2StartPage);
								return true;
							} else if(newSelectedTabTag.equals("maps")) {
								webview3.loadUrl(webview3StartPage);
								return true;
							} else if(newSelectedTabTag.equals("about")) {
								webview4.loadUrl(webview4StartPage);
								return true;
							}
							// Re-tapping qrcode or settings is consumed without a reload.
							return true;
						} else if(currentSelectedTag.equals("settings")) {
							boolean newCheckboxPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("checkbox_push_preference", false);
							if (newCheckboxPreference != checkboxPreference) {
								checkboxPreference = newCheckboxPreference;
								registerGCM();
							}
						}
					}
					return false;
				}
			});
		}
		
		// All four tabs load at start so that switching tabs shows a ready page, but only webview1
		// ends the splash.
		webview1.loadUrl(webview1StartPage);
		webview2.loadUrl(webview2StartPage);
		webview3.loadUrl(webview3StartPage);
		webview4.loadUrl(webview4StartPage);
						
		pdialog = new ProgressDialog(tabhost.getContext());
		pdialog.setMessage(getString(R.string.loading));
		// Forwards keys so that Back pressed while the dialog is up also sends the task to the
		// background.
		pdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	return activity.onKeyDown(keyCode, event);
		    }
		});
		
		// Receives pushed messages broadcast with this action. It is unregistered in onDestroy.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("de.selvario.congress.chirurgie2014.DISPLAY_MESSAGE"));
		
		registrationId = GCMRegistrar.getRegistrationId(this);
		
		// Snapshot of the preference, used later to detect changes.
		checkboxPreference = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkbox_push_preference", false);
	}
	
	/**
	 * The tag is "qrcode" on both the spec and the indicator. The content is the static
	 * R.id.qrcode layout, which holds the rescan button.
	 */
	private TabHost.TabSpec getQRCodeTab() {
		TabHost.TabSpec spec = getTabHost().newTabSpec("qrcode");
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		tabIndicator.setTag("qrcode");
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText( getString(R.string.tab_qr) );
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.tab_qr);
		spec.setIndicator(tabIndicator);
		spec.setContent(R.id.qrcode);
				
		return spec;
	}
	
	/**
	 * The button restarts the scan when the user stays on the QR tab.
	 */
	private void setupQRCodeView(final IntentIntegrator integrator) {
		
		
		Button scanButton = (Button)findViewById(R.id.qrcode_scan);
		
		scanButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				integrator.initiateScan();
				
			}
		});
		
	}
	
	/**
	 * IntentIntegrator returns null for results that are not scans. The whole content must contain
	 * "paperchase-question-" followed by digits. For "abc/paperchase-question-42/x", group 3 is
	 * "42", which replaces the first "####" in qrcode_url. Any other content loads the not-found
	 * page. Tab 0 is selected in every case, including a cancelled scan.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			// handle scan result
			String result = scanResult.getContents();
			if(result != null) {
				Pattern p = Pattern.compile("(.*?)(paperchase-question-(\\d+))(.*?)");
				Matcher m = p.matcher(result);
				if(m.matches()) {
					String questionId = m.group(3);
					String questionUrl = getString(R.string.qrcode_url).replaceFirst("####", questionId);
					webview1.loadUrl(server + questionUrl);
				} else {
					webview1.loadUrl(server + getString(R.string.qrcode_not_found_url));
				}
			}
		}
		// switch back to tab one to show the scanned url
		tabhost.setCurrentTab(0);
	}

	/**
	 * Back moves the whole task to the background instead of finishing, so the WebViews keep their
	 * pages. Back never navigates WebView history. Other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			activity.moveTaskToBack(true);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	/**
	 * Shows the push question while ask_notification is still true. Otherwise it syncs the GCM
	 * registration with the preference on every start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		if(preferences.getBoolean("ask_notification", true)) {
			showFirstRun();
		} else {
			registerGCM();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityVisible = false;
		// Stops cookie syncing while the activity is not in front. onResume restarts it.
		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * Restarts cookie syncing and marks the activity visible. It also runs the resource check, the
	 * push-preference sync and any pending push message.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		activityVisible = true;
		
		ConnectivityManager connectManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
		CookieSyncManager.getInstance().startSync();
		
		// check if there are webdata Files to download...
		long now = System.currentTimeMillis();
		// Starts a resource check at most every 900000 ms (15 minutes), and only with storage and
		// an active network. Because lastUpdateCheck starts at 0, the first resume always
		// qualifies.
		if ((now - lastUpdateCheck) > 900000 && sdCardFilesPath != null && networkInfo != null) {
			boolean startCheck = true;
			try {
				// A check still running blocks a second thread. The timestamp is updated only when
				// a thread actually starts, and exceptions are ignored.
				if (checkResourcesThread != null && checkResourcesThread.isAlive()) {
					startCheck = false;
				}
				if (startCheck == true) {
					checkResourcesThread = new CheckResourcesThread(activity);
					checkResourcesThread.start();
					lastUpdateCheck = System.currentTimeMillis();
				}
			} catch (Exception e) {}
		}
		
		// change the registration state for push messages
		boolean newCheckboxPreference = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("checkbox_push_preference", false);
		if (newCheckboxPreference != checkboxPreference) {
			checkboxPreference = newCheckboxPreference;
			registerGCM();
		}
		
		// See if we have a push message to show
        String pushMsg = preferences.getString("last_push_message", "");
        // A message saved under last_push_message is shown once and then removed, so the next
        // resume does not repeat it.
        if (!pushMsg.equals("")) {
        	new AlertDialog.Builder(activity)
            .setCancelable(true)
            .setMessage(pushMsg)
            .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			.show(); 
            SharedPreferences.Editor editor = preferences.edit(); 
			editor.remove("last_push_message"); 
			editor.commit();
        }		
	}

	@Override
	protected void onDestroy() {
		// Stops background work, dismisses dialogs and cancels GCM work when the activity is
		// destroyed.
		super.onDestroy();

		if (downloaderThread != null) {
			downloaderThread.interrupt();
		}
				
		// The download notification is cancelled only when a resource-check thread was ever
		// created.
		if (checkResourcesThread != null) {
			checkResourcesThread.interrupt();
			NotificationManager notificationmanager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notificationmanager.cancel(NOTIFICATION_DOWNLOAD_ID);
		}
		
		messageHandler.dismissCurrentProgressDialog();
		
		if (pdialog != null) {
			pdialog.dismiss();
			pdialog = null;
		}
		
		// GCM
		if (registerTask != null) {
            // Cancels an unfinished server registration so that it does not outlive the activity.
            registerTask.cancel(true);
        }
        // Exceptions from unregistering the receiver or from GCM cleanup are ignored.
        try {
            unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {}
	}

	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Touches do nothing once the splash is gone. The first touch on the splash hides it,
    	// shows the loading dialog and calls showFirstRun, which itself shows nothing once
    	// ask_notification is false.
    	if(splashview.getVisibility() == View.GONE) {
    		return false;
    	} else {
    		splashview.setVisibility(View.GONE);
    		pdialog.show();
    		
			showFirstRun();
    		    		
    		return true;
    	}
    }
	
	/**
	 * CONNECTION HELPER FUNCTIONS
	 */
	private class CongressWebViewClient extends WebViewClient {
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			if (url.startsWith("file://" + getResourceDirectory(true))) {
				String file = url.substring(getResourceDirectory(true).length() + "file://".length());
				cache.load(file);
			}
			return null;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.startsWith("file://")) {
				File f = new File(url.substring("file://".length()));
				if(!f.exists()) {
					if (url.startsWith(getResourceDirectory(true), "file://".length())) {
						url = server + url.substring(getResourceDirectory(true).length() + "file://".length());
					}
				} else if(url.endsWith(".pdf")) {
					Uri path = Uri.fromFile(f);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(path, "application/pdf");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try {
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// The fallback viewer needs the server address, so a resource-directory
						// path is mapped back to it.
						if (url.startsWith(getResourceDirectory(true), "file://".length())) {
							url = server + url.substring(getResourceDirectory(true).length() + "file://".length());
						}
						Intent webIntent = new Intent(Intent.ACTION_VIEW);
						// The online viewer URL is google_docs_url with the document URL appended
						// unencoded.
						webIntent.setDataAndType(Uri.parse(activity.getString(R.string.google_docs_url) + url), "text/html");
						activity.startActivity(webIntent);
					}
					// Local PDFs are always consumed here, whether a viewer or the fallback opened
					// them.
					return true;
				}
			}
					
			if(url.startsWith(server)) {
				if(url.endsWith(".pdf")) {
					boolean pdfFound = false;
					// Local lookup and download happen only while storage is mounted. Otherwise
					// the PDF is shown through the online viewer.
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						// Gerät ist schreibbar
						int lastSlash = url.lastIndexOf('/');
						if(lastSlash >= 0) {
							String fileName = url.substring(lastSlash + 1);
							// Downloaded PDFs are stored by last path segment. For example, server
							// + "docs/abstract.pdf" maps to <resdir>pdf/abstract.pdf.
							File f = new File(activity.getResourceDirectory(true) + "pdf/" + fileName);
							if(f.exists()) {
								pdfFound = true;
								Uri path = Uri.fromFile(f);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(path, "application/pdf");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								try {
									activity.startActivity(intent);
								} catch (ActivityNotFoundException e) {
									Intent webIntent = new Intent(Intent.ACTION_VIEW);
									webIntent.setDataAndType(Uri.parse(activity.getString(R.string.google_docs_url) + url), "text/html");
					            	activity.startActivity(webIntent);
								}
							}
						}
						if(pdfFound == false) {
							// The reference is kept so that MESSAGE_DOWNLOAD_CANCELED and
							// onDestroy can interrupt it.
							downloaderThread = new DownloaderThread(activity, url);
							downloaderThread.start();
						}
					} else {
						// Gerät ist schreibgeschützt
						Intent webIntent = new Intent(Intent.ACTION_VIEW);
						webIntent.setDataAndType(Uri.parse(activity.getString(R.string.google_docs_url) + url), "text/html");
		            	activity.startActivity(webIntent);
					}
					return true;
				}
				if(sdCardFilesPath != null) {
					// A URL equal to the server address itself reloads the start page of the view
					// that asked.
					if(url.substring(server.length()).equals("")) {
						if(view.equals(webview1)) {
							view.loadUrl(webview1StartPage);
						}
						if(view.equals(webview2)) {
							view.loadUrl(webview2StartPage);
						}
						if(view.equals(webview3)) {
							view.loadUrl(webview3StartPage);
						}
						if(view.equals(webview4)) {
							view.loadUrl(webview4StartPage);
						}
						return true;
					}
					// The translated URL is loaded into the same view, and the original load is
					// consumed.
					view.loadUrl(translator.translate(url));
				} else {
					// Without storage, the WebView loads the server URL directly.
					return false;
				}
			} else {
				if(url.startsWith("http://") || url.startsWith("https://")) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				} else if(url.startsWith("app://")) {
					try {
						Uri appCommand = Uri.parse(url);
						if(appCommand.getHost().equals("alarm.remove")) {
							if(appCommand.getPathSegments().size() > 0) {
								activity.removeAlarm(appCommand.getPathSegments().get(0));
							}
						} else if(appCommand.getHost().equals("alarm.set")) {
							if(appCommand.getPathSegments().size() > 2) {
								activity.setAlarm(appCommand.getPathSegments().get(0), 
										appCommand.getPathSegments().get(1), 
										appCommand.getPathSegments().get(2));
							}
						} else if(appCommand.getHost().equals("data.read")) {
							if(appCommand.getPathSegments().size() > 0) {
								activity.readWebData(appCommand.getPathSegments().get(0));
							}
						} else if(appCommand.getHost().equals("data.store")) {
							if(appCommand.getPathSegments().size() > 2) {
								activity.storeWebData(appCommand.getPathSegments().get(0), 
										appCommand.getPathSegments().get(1), 
										appCommand.getPathSegments().get(2));
							}
						} else if(appCommand.getHost().equals("qr.scan")) {
							// Switching to the QR tab triggers the tab-change listener, which
							// starts a scan.
							tabhost.setCurrentTab(QRCODE_TAB);
						}
					} catch (Exception e) {
					
					}
					return true;
				} else {
					return false;
				}
			}
			// Reached only after a translated server URL was loaded above.
			return true;
		}
	
		@Override
		public void onPageFinished(WebView view, String url) {
			// Records which view finished. As soon as bit 0x01 is set, the splash and loading
			// dialog are hidden on every later page finish. For example, after webview2 and then
			// webview1 finish, connected is 0x03, and 0x03 & 0x01 equals 1.
			if(connected >= 0) {
				if(view.equals(webview1)) {
					connected |= 0x01;
				}
				if(view.equals(webview2)) {
					connected |= 0x02;
				}
				if(view.equals(webview3)) {
					connected |= 0x04;
				}
				if(view.equals(webview4)) {
					connected |= 0x08;
				}
				if((connected & 0x01) == 1) {
					splashview.setVisibility(View.GONE);
					if(pdialog != null) {
						pdialog.hide();
					}
				}
			}

			// Flushes cookies after every finished page.
			CookieSyncManager.getInstance().sync();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (view.canGoBack()) {
				view.goBack();
			} else {
				if(view.equals(webview1)) {
					webview1.loadUrl(webview1StartPage);
				}
				if(view.equals(webview2)) {
					webview2.loadUrl(webview2StartPage);
				}
				if(view.equals(webview3)) {
					webview3.loadUrl(webview3StartPage);
				}
				if(view.equals(webview4)) {
					webview4.loadUrl(webview4StartPage);
				}
			}
			try {
				if(lastNoConnectionAlert + 10000 < System.currentTimeMillis()) {
					new AlertDialog.Builder(activity)
					.setCancelable(true)
					.setMessage(getString(R.string.error_connecting))
					.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					})
					.show();
					lastNoConnectionAlert = System.currentTimeMillis();
				}
			} catch (Exception e) {
				
			}
		}
		
	}
	
	/**
	 * Tags the indicator with the same value as the spec, which the touch listener relies on. It
	 * binds the spec to an existing WebView and configures that view.
	 */
	private void addTab(String tag, int titleId, int iconId, int viewId) {
		TabHost tabHost = getTabHost();
		TabHost.TabSpec spec = tabHost.newTabSpec(tag);
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		tabIndicator.setTag(tag);
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText( getString(titleId) );
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(iconId);
		spec.setIndicator(tabIndicator);
		spec.setContent(viewId);
		tabHost.addTab(spec);
		WebView webview = (WebView)findViewById(viewId);
		// A fully transparent background lets the layout behind the WebView show through.
		webview.setBackgroundColor(0x00000000);
		webview.setWebViewClient(new CongressWebViewClient());
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		// Pages never come from the HTTP cache. Offline use relies on the translator and the SD
		// card cache instead.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setDomStorageEnabled(true);
		// DOM storage and databases are kept under the app's internal files directory.
		settings.setDatabasePath(webview.getContext().getFilesDir().getPath() + "/databases/");
	}
	
	/**
	 * GLOBAL HELPER FUNCTIONS
	 */
	public String getDataDirectory() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName();
		}
		return null;
	}
	
	/**
	 * With noCheck true, the path is returned even when storage is missing, which URL prefix
	 * comparisons need. The trailing slash makes the substring after it a relative path.
	 */
	public String getResourceDirectory(boolean noCheck) {
		if (noCheck == true) {
			return Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/files/";			
		} else {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				return Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/files/";
			}
			return null;
		}
	}
	
	/**
	 * Static so that it can be called with any Context. The id is both the request code and the
	 * notification id, so a new notification with the same id replaces the old one. Tapping it
	 * opens Congress and clears it.
	 */
	public static void showNotification(Context context, int id, String text) {
		PendingIntent openApp = PendingIntent.getActivity(context, id, new Intent(context, Congress.class), 0);
		Notification notification = new Notification.Builder(context)
			.setSmallIcon(R.drawable.icon)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(text)
			.setContentIntent(openApp)
			.setAutoCancel(true)
			.build();
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
	
	/**
	 * Sibling of the resource folder, named tmpfiles, or null when storage is not mounted.
	 */
	public String getResourceTempDirectory() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/tmpfiles/";
		}
		return null;
	}
	
	private SharedPreferences preferences; 
	/**
	 * time is in seconds since the epoch and is multiplied to milliseconds, so "1400000000"
	 * becomes 1400000000000. A non-numeric time throws before the try block. The Base64 title is
	 * decoded as UTF-8 and stored under the eventId key.
	 */
	public void setAlarm(String eventId, String time, String info) {
		long reminderTime = (Long.parseLong(time) * 1000);
		try {
			AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(this, CongressAlarmReceiver.class);				
			// Every alarm shares request code 0. The action set to eventId keeps the
			// PendingIntents of different events distinct.
			intent.setAction(eventId);
			String title = new String(Base64.decode(info, Base64.DEFAULT), "UTF-8");
			
			SharedPreferences.Editor editor = preferences.edit(); 
			editor.putString(eventId, title);
			editor.commit();
			
		    // A wakeup alarm fires once at reminderTime. Setting the same eventId again replaces
		    // the matching PendingIntent.
		    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, NOTIFICATION_ALARM_ID, intent, PendingIntent.FLAG_ONE_SHOT);	   
		    alarmMgr.set(AlarmManager.RTC_WAKEUP, reminderTime, pendingIntent);	
		} catch (Exception e) {}
	}
	
	/**
	 * Rebuilds an intent with the same class and action, and uses the same request code, so cancel
	 * matches the alarm set by setAlarm. It also drops the stored title.
	 */
	public void removeAlarm(String eventId) {
		try {
			AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(this, CongressAlarmReceiver.class);
			intent.setAction(eventId);
			
			SharedPreferences.Editor editor = preferences.edit(); 
			editor.remove(eventId);
			editor.commit();
			
		    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, NOTIFICATION_ALARM_ID, intent, PendingIntent.FLAG_ONE_SHOT);
		    alarmMgr.cancel(pendingIntent);	    
		} catch (Exception e) {}
	}
	
	/**
	 * Pushes stored data into the pages by calling initWebData(namespace, data, timestamp) in
	 * webview1 to webview3, never webview4. Each view must show a file page or a server page, and
	 * the soft keyboard must be hidden. Missing data defaults to the text "null" and a missing
	 * timestamp to "0".
	 */
	public synchronized void readWebData(String namespace) {
		String data = preferences.getString("webstorage_" + namespace, "null");
		String timestamp = preferences.getString("webstorage_" + namespace + "_timestamp", "0");
		
		// showing or hiding softkey ui will trigger a void complete layout resize...
		// javascript is not properly initialized when this happens. as long as the
		// softkey ui is shown, do not trigger the webstorage updates.
		View activityRootView = findViewById(R.id.linearLayout); 
		// The keyboard is treated as shown when the root view is more than 100 px taller than the
		// layout.
		boolean softkeysActive = activityRootView.getRootView().getHeight() - activityRootView.getHeight() > 100;
		
		// The timestamp is inserted into the script unquoted, so it must look numeric.
		// "1400000000" passes, while "12abc" becomes 0.
		if(timestamp == null || !timestamp.matches("-?\\d+(\\.\\d+)?")) {
			timestamp = "0";
		}
		String script = "javascript:initWebData(" + toJsStringLiteral(namespace) + ", " + toJsStringLiteral(data) + ", " + timestamp + ")";

		if(softkeysActive == false && (webview1.getUrl().startsWith("file://") || webview1.getUrl().startsWith(server))) {
			webview1.loadUrl(script);
		}
		
		if(softkeysActive == false && (webview2.getUrl().startsWith("file://") || webview2.getUrl().startsWith(server))) {
			webview2.loadUrl(script);
		}
		
		if(softkeysActive == false && (webview3.getUrl().startsWith("file://") || webview3.getUrl().startsWith(server))) {
			webview3.loadUrl(script);
		}
	}
	
	private static String toJsStringLiteral(String value) {
		if (value == null) {
			value = "";
		}
		StringBuilder sb = new StringBuilder(value.length() + 2);
		sb.append('\'');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		sb.append('\'');
		return sb.toString();
	}
	
	/**
	 * Commits the value first and then calls readWebData, so every eligible view receives the new
	 * value. The timestamp is stored as given and checked only when it is read back.
	 */
	public void storeWebData(String namespace, String data, String timestamp) {
		SharedPreferences.Editor editor = preferences.edit(); 
		editor.putString("webstorage_" + namespace, data);
		editor.putString("webstorage_" + namespace + "_timestamp", timestamp);
		editor.commit();
		
		readWebData(namespace);
	}
	
	/**
	 * The tab content is the Preferences activity, embedded by TabActivity.
	 */
	private TabHost.TabSpec getPreferencesTab() {
		TabHost.TabSpec spec = getTabHost().newTabSpec("settings");
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		tabIndicator.setTag("settings");
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText( getString(R.string.tab_settings) );
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.tab_settings);
		spec.setIndicator(tabIndicator);		
		spec.setContent(new Intent(this.getBaseContext(), Preferences.class));
		
		return spec;
	}
	
	/**
	 * Shown only while ask_notification is true, and the flag is cleared right after the dialog
	 * opens, so it appears once whatever the answer. Cancel and "Nein" store false. "Ja" stores
	 * true and registers at once.
	 */
	private void showFirstRun() {
		if (preferences.getBoolean("ask_notification", true) == true) {
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setMessage(getString(R.string.firstrun))
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					prefs.edit().putBoolean("checkbox_push_preference", false).commit();
					checkboxPreference = false;
				}
			})
			.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					prefs.edit().putBoolean("checkbox_push_preference", false).commit();
					checkboxPreference = false;
				}
			})
			.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					prefs.edit().putBoolean("checkbox_push_preference", true).commit();
					checkboxPreference = true;
					registerGCM();
				}
			})
			.show();
			preferences.edit().putBoolean("ask_notification", false).commit();
		}
	}
	
	
	
	/**
	 * When push is enabled, there are three cases. With no id, it asks GCM to register. With an id
	 * not yet known to the server, it sends the id in the background and unregisters if that
	 * fails. If already registered, it does nothing. When push is disabled, an existing id is
	 * unregistered.
	 */
	private void registerGCM() {
		registrationId = GCMRegistrar.getRegistrationId(this);
		if(checkboxPreference == true) {
			if (registrationId.equals("")) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			} else if (GCMRegistrar.isRegisteredOnServer(this)) {
				// already registered, nothing to do
			} else {
				final Context context = this;
				registerTask = new AsyncTask<Void, Void, Void>() {
		
					@Override
					protected Void doInBackground(Void... params) {
						boolean registered = ServerUtilities.register(context, registrationId);
						if (registered == false) {
							GCMRegistrar.unregister(context);
						}
						return null;
					}
		
					@Override
					protected void onPostExecute(Void result) {
						registerTask = null;
					}
		
				};
				// Kept in registerTask so onDestroy can cancel it, and cleared in onPostExecute
				// when it finishes.
				registerTask.execute(null, null, null);
			}
		} else if (!registrationId.equals("")) {
			GCMRegistrar.unregister(this);
		}
	}
	
	
	
	/**
	 * GLOBAL HANDLER
	 */		
    public final MessageHandler messageHandler = new MessageHandler(this);

    /**
     * Holds the activity only through a WeakReference. It is created while the activity is
     * constructed, so messages are handled on that thread's Looper.
     */
    public static final class MessageHandler extends Handler {    	
    	/**
    	 * downloadUrl is set on MESSAGE_CONNECTING_STARTED and downloadFile on
    	 * MESSAGE_DOWNLOAD_STARTED. Later completion and error messages read these values.
    	 */
    	String downloadUrl = "";
    	String downloadFile = "";
        private ProgressDialog progressDialog = null;
        private final WeakReference<Congress> reference;

        MessageHandler(Congress congressActivity) {
            reference = new WeakReference<Congress>(congressActivity);
        }
        
        /**
         * Does nothing when no dialog is open, so callers can invoke it unconditionally.
         */
        public void dismissCurrentProgressDialog() {
        	if(progressDialog != null) {
				progressDialog.hide();
				progressDialog.dismiss();
				progressDialog = null;
			}	
        }   
        
        /**
         * Shows a toast only while the activity is visible, so background results produce no
         * toast.
         */
        public void displayMessage(String message) {
        	Congress activity = reference.get();
        	if(message != null && activity.activityVisible) {
        		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        	}
        }

        @Override
        public void handleMessage(android.os.Message msg) {
        	Congress activity = reference.get();

        	String dialogTitle = "";
      		String dialogText = "";
        	Message cancelMessage;
			int maxProgress;

            switch (msg.what) {
                // arg1 is the maximum progress and obj is the file name. Any open dialog is
                // replaced. Cancelling sends MESSAGE_DOWNLOAD_CANCELED back to this handler.
                case MESSAGE_DOWNLOAD_STARTED:                	
                	if (msg.obj != null && msg.obj instanceof String) {
                		maxProgress = msg.arg1;
                		downloadFile = (String)msg.obj;
                		dialogTitle = activity.getString(R.string.progress_dialog_title_downloading);
                		dialogText = activity.getString(R.string.progress_dialog_message_prefix_downloading);
                		
                		dismissCurrentProgressDialog();
                		progressDialog = new ProgressDialog(activity);
                		progressDialog.setTitle(dialogTitle);
                		progressDialog.setMessage(dialogText);
                		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                		progressDialog.setProgress(0);
                		progressDialog.setMax(maxProgress);
                		cancelMessage = Message.obtain(this, MESSAGE_DOWNLOAD_CANCELED);
                		progressDialog.setCancelMessage(cancelMessage);   
                		progressDialog.setCancelable(true);
                		progressDialog.show();
                	}
                    break;

                case MESSAGE_DOWNLOAD_COMPLETE:
                	dismissCurrentProgressDialog();
                	
                	// Opens <resdir>pdf/ plus the last started file name. If no viewer exists, it
                	// shows the online viewer for the last connecting URL.
                	if(downloadFile.equals("") == false) {
						File file = new File(activity.getResourceDirectory(true) + "pdf/" + downloadFile);
						Uri path = Uri.fromFile(file);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(path, "application/pdf");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try {
							activity.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Intent webIntent = new Intent(Intent.ACTION_VIEW);
							webIntent.setDataAndType(Uri.parse(activity.getString(R.string.google_docs_url) + downloadUrl), "text/html");
			            	activity.startActivity(webIntent);
						}
					}                   
                    break;

                case MESSAGE_UPDATE_PROGRESS_BAR:
                	// Progress updates that arrive with no dialog open are dropped.
                	if(progressDialog != null) {
                		int currentProgress = msg.arg1;
                		progressDialog.setProgress(currentProgress);
                	}
                    break;
                    
                // Interrupts the downloader, closes the dialog and tells the user.
                case MESSAGE_DOWNLOAD_CANCELED:
                	if(activity.downloaderThread != null) {
						activity.downloaderThread.interrupt();
					}
                	dismissCurrentProgressDialog();
                	displayMessage(activity.getString(R.string.user_message_download_canceled));
                	break;
                	
                case MESSAGE_CONNECTING_STARTED:
                	// Stores the URL for the completion fallback and the error case, and shows an
                	// indeterminate spinner that can be cancelled the same way.
                	if (msg.obj != null && msg.obj instanceof String) {
                		downloadUrl = (String)msg.obj;
                		String tUrl = downloadUrl;
                		if (tUrl.length() > 16) {
                			tUrl = tUrl.substring(0, 15);
                			tUrl += "...";
                		}
                		
                		dialogTitle = activity.getString(R.string.progress_dialog_title_connecting);
                		dialogText = activity.getString(R.string.progress_dialog_message_prefix_connecting);
                		
                		dismissCurrentProgressDialog();
                		progressDialog = new ProgressDialog(activity);
                		progressDialog.setTitle(dialogTitle);
                		progressDialog.setMessage(dialogText);
                		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                		progressDialog.setIndeterminate(true);
                		cancelMessage = Message.obtain(this, MESSAGE_DOWNLOAD_CANCELED);
                		progressDialog.setCancelMessage(cancelMessage);   
                		progressDialog.show();
                	}
                	break;
                	
                case MESSAGE_ENCOUNTERED_ERROR:
                	// Falls back to the online viewer for the URL being downloaded.
                	if (msg.obj != null && msg.obj instanceof String) {
                		dismissCurrentProgressDialog();
                		Intent webIntent = new Intent(Intent.ACTION_VIEW);
						webIntent.setDataAndType(Uri.parse(activity.getString(R.string.google_docs_url) + downloadUrl), "text/html");
		            	activity.startActivity(webIntent);
                	}
                	break;
                	
                case MESSAGE_RES_DOWNLOAD_STARTED:
                	displayMessage(activity.getString(R.string.download_resources_started));
                	break;
                	
                case MESSAGE_RES_UPTODATE:
                	displayMessage(activity.getString(R.string.download_resources_uptodate));
                	break;
                	
                case MESSAGE_RES_DOWNLOAD_COMPLETE:
                	displayMessage(activity.getString(R.string.download_resources_complete));
                	// Each view either reloads its start page or returns to it, so all tabs show
                	// the newly downloaded resources.
                	if(activity.webview1.getUrl().equals(activity.webview1StartPage)) {
                		activity.webview1.reload();
                	} else {
                		activity.webview1.loadUrl(activity.webview1StartPage);
                	}
                	if(activity.webview2.getUrl().equals(activity.webview2StartPage)) {
                		activity.webview2.reload();
                	} else {
                		activity.webview2.loadUrl(activity.webview2StartPage);
                	}
                	if(activity.webview3.getUrl().equals(activity.webview3StartPage)) {
                		activity.webview3.reload();
                	} else {
                		activity.webview3.loadUrl(activity.webview3StartPage);
                	}
                	if(activity.webview4.getUrl().equals(activity.webview4StartPage)) {
                		activity.webview4.reload();
                	} else {
                		activity.webview4.loadUrl(activity.webview4StartPage);
                	}
                	break;
                	
                case MESSAGE_RES_ENCOUNTERED_ERROR:
                	displayMessage(activity.getString(R.string.download_resources_error));
                	break;
            }
        }
    }
    
	// GCM
	private boolean checkboxPreference;
	/**
	 * Running server registration task, or null when none is running.
	 */
	private AsyncTask<Void, Void, Void> registerTask;
	/**
	 * Time of the last resource check in milliseconds. Zero lets the first resume run a check.
	 */
	private long lastUpdateCheck = 0;
	
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
	    	
	        // The pushed text arrives in the "message" extra. It is shown in a dialog only while
	        // the activity is visible, and otherwise nothing is done here.
	        String newMessage = intent.getExtras().getString("message");
	
	        // show the pushed message while the activity is visible
	        if(activity.activityVisible) {
				new AlertDialog.Builder(activity)
	            .setCancelable(true)
	            .setMessage(newMessage)
	            .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
	
					}
				})
				.show();
			} 
	    	
		}
	};
    
}
