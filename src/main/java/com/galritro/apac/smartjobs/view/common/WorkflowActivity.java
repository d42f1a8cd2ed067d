/*
 * Runs a Lua workflow engine and feeds it lifecycle events, activity results and broadcasts, each
 * queued on a background executor. onCreate and onNewIntent request camera and internet
 * permissions. Once they are granted and the service is enabled, init registers a non-exported
 * receiver, sets up location monitoring and prepares a timeout. onResume, while the static idle
 * flag allows it, arms a 30-second timeout and then either shows the login dialog or resumes the
 * engine. Any engine failure records the exception, tears the engine down, logs the stored
 * workflow state, can report to Crashlytics, and shows a coded error whose dismissal exits.
 */
package com.galritro.apac.smartjobs.view.common;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galritro.apac.common.authentication.TNUserManager;
import static com.galritro.apac.common.authentication.AuthConstantsKt.LOGIN_SCREEN_REQUEST_CODE;
import com.galritro.apac.common.location.GPSListener;
import com.galritro.apac.common.permissions.TNPermissionRequest;
import com.galritro.apac.common.ui.TNDialogKt;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.SJApplication;
import com.galritro.apac.smartjobs.model.WorkflowState;
import com.galritro.apac.smartjobs.utils.AppExecutors;
import com.galritro.apac.smartjobs.utils.SJSettingsProvider;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.Utils;
import com.galritro.apac.smartjobs.utils.WorkflowAPI;
import com.galritro.apac.smartjobs.workflow.LocationMonitor;
import com.galritro.apac.smartjobs.workflow.WorkflowEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.keplerproject.luajava.LuaException;

import timber.log.Timber;

/**
 * Activity that runs the workflow engine.
 * The workflow is resumed in its onResume method.
 */
public class WorkflowActivity extends BaseActivity  {

	/**
	 * Static, so every instance shares it. It is false from workflowActivityResumed until
	 * workflowActivityPaused, and onResume does nothing while it is false.
	 */
	private static boolean workflowEngineIdle = true;
	/**
	 * Set by onActivityResult for any result code other than 2000, so the next onResume skips
	 * engine.onResume once and clears the flag.
	 */
	private boolean haveResult = false;
	private Dialog loginDialog;
	BroadcastReceiver luaFunctionCallReceiver;
	private SJApplication sjApplication;
	private SJSettingsProvider sjSettingsProvider;
	/**
	 * Taken from the AppExecutors disk I/O executor in init. cleanupEngine shuts it down, after
	 * which the isShutdown guards drop later engine work.
	 */
	ExecutorService engineThread;
	private GPSListener gpsListener;
	/**
	 * Set only in the grant callback when the service is enabled; on API 23 and up, onResume
	 * returns early until then.
	 */
	private boolean permissionsGranted = false;
	private Handler handler;
	private Runnable engineTimeoutRunnable;
	private ProgressBar engineLoadingProgressBar;

	/**
	 * Last failure from an engine call; sendFabricReport records it, or a bare RuntimeException
	 * when none was stored.
	 */
	private Exception engineException;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.AppTheme);
		setContentView(R.layout.workflow_bg);
		sjApplication = (SJApplication) getApplicationContext();
		sjSettingsProvider = sjApplication.sjSettingsProvider;
		engineLoadingProgressBar = findViewById(R.id.workflow_progress_bar);

		// The receiver, location monitor and timeout runnable come from init, which runs only in
		// the permission-grant callback.
		requestSJPermissions(false);
	}

	/**
	 * Can run again after each new intent, so it first unregisters the previous receiver and
	 * destroys the previous GPS listener.
	 */
	private void init() {
		finishOnHomePressed = false;
		if (luaFunctionCallReceiver != null) {
			Utils.safeUnregisterReceiver(this, luaFunctionCallReceiver);
		}
		if (gpsListener != null) {
			gpsListener.destroy();
			gpsListener = null;
		}
		engineThread = AppExecutors.Companion.getInstance().getDiskIO();
		luaFunctionCallReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Broadcasts are handed to the engine on the executor; once the executor is shut
				// down they are dropped.
				if (engineThread != null && !engineThread.isShutdown()) {
					engineThread.execute(() -> {
						try {
							getEngine().onReceive(intent);
						} catch (Exception e) {
							engineException = e;
							Timber.e(e);
							showWorkflowError(6, true);
						}
					});
				}
			}
		};
		ContextCompat.registerReceiver(this, luaFunctionCallReceiver, new IntentFilter(
				"com.galritro.apac.smartjobs.workflow.action.RECEIVE"),
				ContextCompat.RECEIVER_NOT_EXPORTED);
		initLocationMonitor();

		// Posted by onResume with a 30000 ms delay; if nothing removes it first, it hides the
		// spinner and shows error 4.
		engineTimeoutRunnable = () -> {
			if (engineLoadingProgressBar != null) {
				engineLoadingProgressBar.setVisibility(View.GONE);
			}

			showWorkflowError(4, true);
		};
	}

	/**
	 * The setting is parsed as a JSON array whose first element may be a string or an integer, so
	 * ["150"] and [150] both give 150; any other type leaves 0. A JSON error skips the location
	 * callback, leaving gpsListener null.
	 */
	private void initLocationMonitor() {
		JSONArray radiusArray = null;
		int radius = 0;
		try {
			radiusArray = new JSONArray(sjSettingsProvider.getString("geofence.radius", "SMARTJOBS"));
			Object threshold = radiusArray.get(0);
			if (threshold instanceof String) {
				radius = Integer.valueOf(radiusArray.getString(0));
			} else if (threshold instanceof Integer) {
				radius = radiusArray.getInt(0);
			}
			LocationMonitor.setDistanceThreshold(radius);
			gpsListener = LocationMonitor.initLocationCallback(this);
		} catch (JSONException e) {
			Timber.e(e);
		}
	}

	private void sendFabricReport(String workflowState) {
		Timber.d("Sending crashlytics workflow error report");

		FirebaseCrashlytics.getInstance().setCustomKey("CompanyWorkflowVer", sjApplication.getCompanyWorkflowVersion());
		FirebaseCrashlytics.getInstance().setCustomKey("WorkflowState", workflowState);

		// Crashlytics needs a throwable, so paths with no stored exception, such as the timeout,
		// report a bare RuntimeException.
		Exception exception = engineException == null ? new RuntimeException() : engineException;
		FirebaseCrashlytics.getInstance().recordException(exception);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the intent getIntent returns, then requests permissions again with
		// fromNewIntent true, which re-runs init if they are granted.
		setIntent(intent);
		requestSJPermissions(true);
	}

	private void requestSJPermissions(boolean fromNewIntent) {
        ArrayList<TNPermissionRequest> smartJobPermissions = new ArrayList<>();
        smartJobPermissions.add(new TNPermissionRequest(Manifest.permission.CAMERA));
        smartJobPermissions.add(new TNPermissionRequest(Manifest.permission.INTERNET));

		Runnable granted =
				() -> {
					if (sjSettingsProvider.isServiceEnabled("SMARTJOBS")) {
						permissionsGranted = true;
						init();
					}

					// Registered even when the service is disabled at grant time; its callback
					// shows the disabled dialog with a PendingIntent that reopens this activity,
					// then finishes.
					sjSettingsProvider.observeIsServiceEnabled(this, "SMARTJOBS", () -> {
						TNDialogKt.showServiceDisabledDialog(this, "SMARTJOBS", null, PendingIntent.getActivity(this, 0, (new Intent(this, WorkflowActivity.class)), PendingIntent.FLAG_UPDATE_CURRENT));
						finish();
						return Unit.INSTANCE;
					});
				};

		TNPermissionRequest.Companion.requestAppPermissions(
				this,
				smartJobPermissions.toArray(new TNPermissionRequest[smartJobPermissions.size()]),
				true,
				false,
				fromNewIntent,
				granted);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!workflowEngineIdle) return;

		boolean isServiceEnabled = sjSettingsProvider.isServiceEnabled("SMARTJOBS");
		// Below API 23 the grant flag is not checked here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionsGranted) return;
		if (!isServiceEnabled) return;
		if (handler == null){
			handler = new Handler();
		}

		// timeout run workflow in 30 seconds
		handler.postDelayed(engineTimeoutRunnable, 30000);
		if (engineLoadingProgressBar != null) {
			engineLoadingProgressBar.setVisibility(View.VISIBLE);
		}

		// Marks the engine busy before choosing a path, so even the login path keeps onResume
		// blocked until onPause.
		workflowActivityResumed();
		// After a result from another activity, the engine already got it through
		// onActivityResult, so onResume is not forwarded this time.
		if (haveResult) {
			haveResult = false;
		} else if (WorkflowAPI.Companion.getLoginRequired() && TNUserManager.Companion.getLoggedInUser(this) == null) {
			// If Login is required and the user is not logged in.
			handler.removeCallbacksAndMessages(null);
			loginRequired();
		}else{
			if(engineThread != null && !engineThread.isShutdown()) {
				engineThread.execute(() -> {
					try {
						WorkflowEngine engine = getEngine();
						if (engine != null) {
							engine.onResume();
						}
					} catch (Exception e) {
						engineException = e;
						Timber.e(e, "Workflow onResume() failed -> ");
						showWorkflowError(5, true);
					}
				});
			}
		}
	}

	/**
	 * Shows the login required dialog
	 */
	private void loginRequired(){
		if(loginDialog == null || !loginDialog.isShowing()) {
			Timber.d("Showing login required dialog");
			loginDialog = TNDialogKt.showLoginRequiredDialog(this);
		}
	}

	@Override
	protected void onPause() {
		// Resets the shared flag so the next onResume can drive the engine again, and cancels any
		// pending timeout.
		workflowActivityPaused();
		if (handler != null){
			handler.removeCallbacksAndMessages(null);
		}
		hideProgressDialog();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if(gpsListener != null) {
			gpsListener.destroy();
		}
		Utils.safeUnregisterReceiver(this, luaFunctionCallReceiver);
		cleanupEngine();
		super.onDestroy();
	}

	@Override
	public void onUserLeaveHint() {

	}

	/**
	 * Super is not called, so the back key never finishes the workflow screen.
	 */
	@Override
	public void onBackPressed() {
		Timber.i("onBackPressed() intercepted.");
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Timber.d("RequestCode= " + requestCode + " , Intent= " + data);
		// For LOGIN_SCREEN_REQUEST_CODE, a result other than RESULT_OK shows the login dialog
		// again. Nothing is passed to the engine.
		if(requestCode == LOGIN_SCREEN_REQUEST_CODE) {
			if (resultCode != Activity.RESULT_OK) {
				loginRequired();
			}
		} else {
			try {
				// Code 2091 finishes the activity, but the result is still passed to the engine
				// below.
				if (resultCode == 2091) { // Workflow said to stop the activity
					finish();
				}
				if (resultCode != 2000) {
					haveResult = true;
				}
				if (engineThread != null && !engineThread.isShutdown()) {
					engineThread.execute(() -> {
						try {
							WorkflowEngine engine = getEngine();
							if (engine != null) {
								engine.onActivityResult(requestCode, resultCode, data);
							}
						} catch (LuaException e1) {
							engineException = e1;
							Timber.e(e1);
							showWorkflowError(6, true);
						}
					});
				}
			} catch (Exception e) {
				engineException = e;
				Timber.e(e);
				showWorkflowError(6, true);
			}
		}
	}

	/**
	 * Looks the engine up by the company slug. A missing or unloadable module gives code 1 without
	 * a Crashlytics report, other Lua errors give 2 and anything else gives 3. Returns null on
	 * failure, which callers check.
	 */
	public WorkflowEngine getEngine() {
		String appSlug = sjSettingsProvider.getString("company.slug", "COMMON");
		try {
			return sjApplication.getEngine(this, appSlug);
		} catch (LuaException e) {
			engineException = e;
			Timber.e(e);
			if(e.getMessage().contains("module '" + appSlug + "' not found") || e.getMessage().contains("Cannot load module")) {
				showWorkflowError(1, false);
			} else {
				showWorkflowError(2, true);
			}
		} catch (Exception e) {
			engineException = e;
			Timber.e(e);
			showWorkflowError(3, true);
		}
		return null;
	}

	public static void workflowActivityResumed() {
		workflowEngineIdle = false;
	}

	public static void workflowActivityPaused() {
		workflowEngineIdle = true;
	}

	public static boolean isWorkflowEngineIdle() {
		return workflowEngineIdle;
	}

	/**
	 * shutdownNow interrupts running engine tasks; removing the handler callbacks also cancels the
	 * timeout.
	 */
	public void cleanupEngine() {
		if (engineThread != null) {
			engineThread.shutdownNow();
		}
		if (handler != null){
			handler.removeCallbacksAndMessages(null);
		}
		sjApplication.closeEngine();
	}

	/**
	 * Can run on the executor or the main thread, and tears down the engine first. Each stored
	 * state becomes key: "value", or key: null for a null value, so key step with value 3 becomes
	 * step: "3". Codes 1–2 give the configuration message and 3–6 the generic one. The code is
	 * appended, and dismissing the dialog calls exit.
	 */
	private void showWorkflowError(int errorType, boolean sendCrashlyticsReport) {
		cleanupEngine();
		// Queries the database on whichever thread called this method.
		List<WorkflowState> workflowStates = SmartJobsDao.find(WorkflowState.class).get();
		List<String> workflowStateEntries = new ArrayList<>();
		if(workflowStates.size() > 0) {
			for (WorkflowState workflowState : workflowStates) {
				String workflowStateValue = "\"" + workflowState.getValue() + "\"";
				if(workflowState.getValue() == null) {
					workflowStateValue = "null";
				}
				workflowStateEntries.add(workflowState.getKey() + ": " + workflowStateValue);
			}
		}
		// Log it for debugging as well
		Timber.e("WorkflowState: " + workflowStateEntries.toString());

		if(sendCrashlyticsReport){
			sendFabricReport(workflowStateEntries.toString());
		}

		Timber.e("Workflow error: %s", errorType);

		String errorMsg = "";
		switch (errorType) {
			case 1:
			case 2:
				errorMsg = getString(R.string.smartjobs_not_correctly_config);
				break;
			case 3:
			case 4:
			case 5:
			case 6:
				errorMsg = getString(R.string.generic_error);
				break;
		}
		String fullErrorMsg = errorMsg + getString(R.string.contact_support) + getString(R.string.error_code, errorType);

		Runnable lambda = () -> exit();

		runOnUiThread(() -> showErrorMsg(getString(R.string.smartjobs_error), fullErrorMsg, lambda));
	}
}
