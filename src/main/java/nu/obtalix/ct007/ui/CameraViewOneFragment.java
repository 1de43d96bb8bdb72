/*
 * Shows the camera detector's gauge, mode and dose rate with its unit, title and maximum range,
 * plus log, measure and calibrate buttons. onCreateView binds the views and sets the log button's
 * visibility from DetectorSettings.instance. It then sets the button states from that object and
 * TimerService.measuringState, and broadcasts REQUEST_CAM_DATA to ask for current values, which
 * arrive through the public setters. Every setter and updateButtons dereferences a view field, so
 * calling one before onCreateView throws NullPointerException.
 */
package nu.obtalix.ct007.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nu.obtalix.gammaguard.DetectorSettings;
import nu.obtalix.gammaguard.TimerService;
import nu.obtalix.ct007.utilities.CustomGauge;
import nu.obtalix.gammaGuard.R;

public class CameraViewOneFragment extends Fragment {

	/**
	 * Read once when the fragment is constructed. A later reassignment of
	 * DetectorSettings.instance does not reach this field.
	 */
	public DetectorSettings detector = DetectorSettings.instance;
	private TextView modeText;
	private TextView doseRateText;
	private TextView doseRateUnitText;
	private TextView maxRangeText;
	private TextView doseRateTitleText;
	private Button logButton;
	private Button measureButton;
	private Button calibrateButton;
	private CustomGauge gauge;

	public CameraViewOneFragment() {

	}

	/**
	 * No arguments Bundle is attached, so a recreated fragment starts empty and waits for the
	 * setters.
	 */
	public static CameraViewOneFragment newInstance() {

		CameraViewOneFragment f = new CameraViewOneFragment();
		return f;
	}

	/**
	 * Hands the int to CustomGauge unchanged, with no clamping or scaling here.
	 */
	public void setGaugeValue(int value) {
		gauge.setValue(value);
	}

	public void setModeText(String modeText) {
		this.modeText.setText(modeText);
	}

	/**
	 * Measuring is enabled only after calibration. When measuringState is 0, the button offers to
	 * measure and calibration is allowed. Any other value offers to stop, disables calibration and
	 * enables logging.
	 */
	public void updateButtons() {
		// Measure stays disabled until calibrationFlag is set, so it can read Stop and still be
		// disabled.
		if (detector.calibrationFlag) {
			measureButton.setEnabled(true);
		} else {
			measureButton.setEnabled(false);
		}
		// measuringState is read from a static field, so every fragment sees the same state.
		if (TimerService.measuringState == 0) {
			measureButton.setText(getString(R.string.camera_measure));
			calibrateButton.setEnabled(true);
			logButton.setEnabled(false);
		} else {
			measureButton.setText(getString(R.string.camera_stop));
			calibrateButton.setEnabled(false);
			logButton.setEnabled(true);
		}
	}

	public void setGaugeStartColor(int color) {
		gauge.setPointStartColor(color);

	}

	public void setDoseRateText(String doseRate) {
		this.doseRateText.setText(doseRate);

	}

	public void setGaugeEndColor(int color) {
		gauge.setPointEndColor(color);

	}

	public void setDoseRateUnitText(String unith) {
		this.doseRateUnitText.setText(unith);

	}

	public void setMaxRangeText(String maxRange) {
		this.maxRangeText.setText(maxRange);

	}

	public void setDoseRateTitleText(String rateText) {
		this.doseRateTitleText.setText(rateText);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.camera_detector_view1,
				container, false);
		// Each ID must exist in camera_detector_view1 with the cast type. A missing ID leaves the
		// field null, and the first setter that uses it fails.
		modeText = (TextView) rootView.findViewById(R.id.textMode);
		doseRateText = (TextView) rootView.findViewById(R.id.textDoseRate);
		doseRateUnitText = (TextView) rootView
				.findViewById(R.id.textDoseRateUnit);
		maxRangeText = (TextView) rootView.findViewById(R.id.textMaxRange);
		doseRateTitleText = (TextView) rootView
				.findViewById(R.id.textDoseRateTitle);
		logButton = (Button) rootView.findViewById(R.id.buttonLogCam);
		measureButton = (Button) rootView.findViewById(R.id.buttonMeasure);
		calibrateButton = (Button) rootView.findViewById(R.id.buttonCalibrate);
		gauge = (CustomGauge) rootView.findViewById(R.id.gauge);

		// GONE removes the log button from the layout, so with sharing off it stays hidden even
		// when updateButtons enables it.
		if (detector.cameraShareData) {
			// add visibility to log button
			logButton.setVisibility(View.VISIBLE);

		} else {
			logButton.setVisibility(View.GONE);
		}

		// Runs after the lookups above, because it dereferences all three buttons.
		updateButtons();

		// Sent last, once every view is bound, so setters called in reply find their fields set.
		Intent intent = new Intent();
		intent.setAction("REQUEST_CAM_DATA");

		getActivity().sendBroadcast(intent);

		return rootView;
	}
}
