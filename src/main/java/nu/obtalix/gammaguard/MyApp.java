/*
 * Application subclass that exposes itself and its context through static getters, loads the
 * AppState singleton at startup, and appends a line to debug.txt on creation and termination.
 */
package nu.obtalix.gammaguard;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import nu.obtalix.ct007.utilities.AppState;

public class MyApp extends Application {

	private static MyApp instance;
	private static Context appContext; 

	public static MyApp getInstance(){
		return instance;
	}

	public static Context getAppContext() {
		return MyApp.appContext;
	}   

	/* Touches the shared state singleton so it is initialised early. */
	private void initState() {	  
		AppState s = AppState.instance;
	}
	@Override
	public void onCreate() {
		Log.d("MyApp","Application started for first time.");
		super.onCreate();
		// instance must be assigned before initState is called through it, otherwise that call
		// would fail on null.
		MyApp.instance = this;
		instance.initState();
		MyApp.appContext = this;
		FileLogger.writeLogLine("GammaGuard", "debug.txt","Application created!" ,true,true);
	}
	
	@Override
	public void onTerminate() {
		Log.d("MyApp","Application has been terminated!");
		super.onTerminate();
		FileLogger.writeLogLine("GammaGuard", "debug.txt","TERMINATED! State is: " +
				String.valueOf(AppState.instance.appMode),true,true);

	}

}
