/*
 * Home screen widget that shows a dose rate line, an external detector line and a last-updated
 * time. The texts live in static fields, so each redraw uses the latest stored values. A "FULL"
 * broadcast stores a new dose rate, a unit-labelled external reading and a timestamp; a "STATE"
 * broadcast redraws the stored text; and the system's onUpdate renews the time and the external
 * line. Every view built here opens MainActivity when tapped.
 */
package nu.obtalix.gammaguard;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import nu.obtalix.ct007.data.DoseCollector;
import nu.obtalix.ct007.data.Unit;
import nu.obtalix.ct007.data.Units;
import nu.obtalix.ct007.utilities.AppState;
import nu.obtalix.gammaGuard.R;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Stays null until updateWidgetWithDose or onUpdate sets it, so a STATE redraw before either
     * of those passes null as the time label.
     */
    private static String lastUpdatedText;

    private static DoseCollector doseCollector;

    /**
     * Shared settings singleton, read on every update, so a unit change shows on the next refresh.
     * It is fetched at the update, not when the class loads: the receiver can be created before the
     * application, and DetectorSettings needs the application.
     */
    private static DetectorSettings detectorSettings;

    /**
     * Twelve-hour clock with an AM/PM marker; a time of 15:07:09, for example, formats as
     * "03:07:09 PM".
     */
    private static final DateFormat timeFormat = new SimpleDateFormat("hh:mm:ss aa");

    /**
     * Default texts shown until an update replaces them. Because they are static, they persist
     * across broadcasts for as long as the process lives.
     */
    private static String doseRateText = "Dose Rate N/A";

    private static String externalDetectorText = "External Detector N/A";

    private static String stateText = "State N/A";

    /**
     * Redraws one widget from the stored texts without new data. It maps appMode to a label stored
     * in stateText but does not refresh the time.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId){

        String state;
        // Modes 4 and 5 both map to "Alarm Mode", and any mode not listed maps to "N/A".
        switch (AppState.instance.appMode) {
            case 2:
                state = "Initial Connection";
                break;
            case 0:
                state = "App Closed";
                break;
            case 4:
                state = "Alarm Mode";
                break;
            case 5:
                state = "Alarm Mode";
                break;
            case 3:
                state = "Survey Mode";
                break;
            case 6:
                state = "Low Power Mode";
                break;
            default:
                state = "N/A";
                break;
        }

        stateText = state;


        Intent updateIntent = new Intent(context,MainActivity.class);

        // Request code 0 with no flags gives every widget an equal intent, so the system hands
        // back one shared PendingIntent for all of them.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, updateIntent, 0);
        RemoteViews widgetView = new RemoteViews(context.getPackageName(),R.layout.widget);
        widgetView.setOnClickPendingIntent(R.id.widget,pendingIntent);
        widgetView.setTextViewText(R.id.doseLabel,doseRateText);
        widgetView.setTextViewText(R.id.doseLabel2,externalDetectorText);
        widgetView.setTextViewText(R.id.timeLabel,lastUpdatedText);

        appWidgetManager.updateAppWidget(widgetId,widgetView);

    }


    /**
     * Stores a fresh dose text, external-detector line and timestamp in the static fields, then
     * draws them on one widget. When this is called in a loop, each widget recomputes and
     * overwrites the same fields.
     */
    public static void updateWidgetWithDose(Context context, AppWidgetManager appWidgetManager, int widgetId,String m_doseRate){

        AppState appstate = AppState.instance;
        String time = timeFormat.format(new Date());
        String state;
        switch (appstate.appMode) {
            case 2:
                state = "Initial Connection";
                break;
            case 0:
                state = "App Closed";
                break;
            case 4:
                state = "Alarm Mode";
                break;
            case 5:
                state = "Alarm Mode";
                break;
            case 3:
                state = "Survey Mode";
                break;
            case 6:
                state = "Low Power Mode";
                break;
            default:
                state = "N/A";
                break;
        }

        detectorSettings = DetectorSettings.instance;
        int unit = detectorSettings.unitChoice;

        // External mode 1 replaces the user's chosen unit with the counts unit, so the external
        // line is labelled in counts.
        if (detectorSettings.externalMode == 1) {
            unit = Unit.counts.getCode();
        }

        doseRateText = m_doseRate;
        // TimerService.doseText is read as it stands at this moment and followed by the unit name
        // in square brackets.
        externalDetectorText = "Ext : "+TimerService.doseText+" [ "+Units.doseRateUnitName(unit)+" ]";

        stateText = state;

        System.getProperty("line.separator");
        lastUpdatedText = "Last Updated: "+time;


        Intent updateIntent = new Intent(context,MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, updateIntent, 0);
        RemoteViews widgetView = new RemoteViews(context.getPackageName(),R.layout.widget);
        widgetView.setOnClickPendingIntent(R.id.widget,pendingIntent);
        widgetView.setTextViewText(R.id.doseLabel,doseRateText);
        widgetView.setTextViewText(R.id.doseLabel2,externalDetectorText);
        widgetView.setTextViewText(R.id.timeLabel,lastUpdatedText);
        appWidgetManager.updateAppWidget(widgetId,widgetView);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The base class runs first, so standard widget broadcasts such as the system update still
        // reach onUpdate.
        super.onReceive(context, intent);

        Log.d("WidgetProvider","Widget Provider received intent");

        String action = intent.getAction();

        // Only the app's own widget action is handled below; any other action ends after the base
        // class handling.
        if (action.equals("nu.obtalix.gammaGuard.widgetProvider")) {

            Log.d("WidgetProvider","Widget update");

            ComponentName widget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // All widget instances of this provider are redrawn, not only one id named in the
            // intent.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);

            String update_type = intent.getStringExtra("UPDATE_TYPE");
            // With no UPDATE_TYPE extra, or a value other than "FULL" or "STATE", nothing is
            // redrawn.
            if (update_type != null){
                if (update_type.equals("FULL")) {
                    // A missing DOSE_RATE extra is stored as null and shown as the dose text.
                    String m_doseRate = intent.getStringExtra("DOSE_RATE");
                    String m_doseRate2 = intent.getStringExtra("DOSE_RATE_2");

                    for (int g = 0; g < appWidgetIds.length; g++) {
                        int widgetId = appWidgetIds[g];
                        updateWidgetWithDose(context, appWidgetManager, widgetId, m_doseRate);
                    }

                } else if (update_type.equals("STATE")) {
                    for (int g = 0; g < appWidgetIds.length; g++) {
                        int widgetId = appWidgetIds[g];
                        updateWidget(context, appWidgetManager, widgetId);
                    }
                }
            }
        }


    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Log.d("WidgetProvider","Updating Widget");

        // Unlike the FULL path, onUpdate keeps the last doseRateText and only renews the time and
        // the external-detector line before drawing each widget.
        detectorSettings = DetectorSettings.instance;
        int unit = detectorSettings.unitChoice;

        if (detectorSettings.externalMode == 1) {
            unit = Unit.counts.getCode();
        }

        String time = timeFormat.format(new Date());
        System.getProperty("line.separator");
        lastUpdatedText = "Last Updated: "+time;
        externalDetectorText = "Ext : "+TimerService.doseText+" [ "+Units.doseRateUnitName(unit)+" ]";


        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++){
            int appWidgetId = appWidgetIds[i];

            //Create an intent to launch main Activity
            Intent updateIntent = new Intent(context,MainActivity.class);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, updateIntent, 0);

            RemoteViews widgetView = new RemoteViews(context.getPackageName(),R.layout.widget);

            widgetView.setOnClickPendingIntent(R.id.widget,pendingIntent);


            widgetView.setTextViewText(R.id.doseLabel,doseRateText);
            widgetView.setTextViewText(R.id.doseLabel2,externalDetectorText);
            widgetView.setTextViewText(R.id.timeLabel,lastUpdatedText);

            appWidgetManager.updateAppWidget(appWidgetId,widgetView);



        }

    }

}
