/*
 * Shows the camera detector's mode, a count, the cntPerFr value, dose and dose rate with their
 * units and titles, plus log, measure and calibrate buttons. onCreateView binds the views from
 * camera_detector_view2 and sets the log button's visibility. It then sets the button states from
 * DetectorSettings.instance and TimerService.measuringState, and broadcasts REQUEST_CAM_DATA so
 * that current values come back through the setters. Each setter writes straight to a view field,
 * so none may run before onCreateView has assigned them.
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
import nu.obtalix.gammaGuard.R;

public class CameraViewTwoFragment extends Fragment {

	/**
	 * Taken from DetectorSettings.instance at construction. calibrationFlag and cameraShareData
	 * are read from it when the view and buttons are set up.
	 */
	public DetectorSettings detector = DetectorSettings.instance;

	private TextView modeText;
	private TextView countText;
	private TextView doseText;
	private TextView doseUnitText;
	private TextView doseRateText;
	private TextView doseRateUnitText;
	private TextView cntPerFrText;
	private TextView doseRateTitleText;
	private TextView doseTitleText;
	private Button logButton;
	private Button measureButton;
	private Button calibrateButton;

	public CameraViewTwoFragment() {

	}

	/**
	 * Creates the fragment without arguments; values arrive afterwards through the setters.
	 */
	public static CameraViewTwoFragment newInstance() {

		CameraViewTwoFragment f = new CameraViewTwoFragment();
		return f;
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
		// Measure stays disabled until calibrationFlag is set, so it may show Stop and still be
		// disabled.
		if (detector.calibrationFlag) {
			measureButton.setEnabled(true);
		} else {
			measureButton.setEnabled(false);
		}
		// Reads TimerService's static state, so all camera pages agree. 0 offers Measure and
		// allows calibration; every other value offers Stop and allows logging.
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

	/**
	 * Like every setter here, writes the given string without formatting and needs onCreateView to
	 * have bound the view.
	 */
	public void setCountText(String count) {
		this.countText.setText(count);

	}

	public void setDoseText(String doseText) {
		this.doseText.setText(doseText);

	}

	public void setDoseUnitText(String doseUnit) {
		this.doseUnitText.setText(doseUnit);

	}

	public void setDoseRateText(String doseRate) {
		this.doseRateText.setText(doseRate);
	}

	public void setDoseRateUnitText(String unith) {
		this.doseRateUnitText.setText(unith);

	}

	public void setCntPerFrText(String cnts) {
		this.cntPerFrText.setText(cnts);

	}

	public void setDoseRateTitleText(String rateTitle) {
		this.doseRateTitleText.setText(rateTitle);

	}

	public void setDoseTitleText(String doseTitle) {
		this.doseTitleText.setText(doseTitle);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.camera_detector_view2,
				container, false);
		// Each ID must exist in camera_detector_view2 with the cast type, or its field stays null
		// until a setter trips over it.
		modeText = (TextView) rootView.findViewById(R.id.textMode);
		countText = (TextView) rootView.findViewById(R.id.textCount);
		doseText = (TextView) rootView.findViewById(R.id.textDose);
		doseUnitText = (TextView) rootView.findViewById(R.id.textDoseUnit);
		doseRateText = (TextView) rootView.findViewById(R.id.textDoseRate);
		doseRateUnitText = (TextView) rootView
				.findViewById(R.id.textDoseRateUnit);
		cntPerFrText = (TextView) rootView.findViewById(R.id.textCntPerFr);
		doseRateTitleText = (TextView) rootView
				.findViewById(R.id.textDoseRateTitle);
		doseTitleText = (TextView) rootView.findViewById(R.id.textDoseTitle);
		logButton = (Button) rootView.findViewById(R.id.buttonLogCam);
		measureButton = (Button) rootView.findViewById(R.id.buttonMeasure);
		calibrateButton = (Button) rootView.findViewById(R.id.buttonCalibrate);

		// GONE takes the button out of the layout, so with sharing off the enabled state set later
		// is never seen.
		if (detector.cameraShareData) {
			// add visibility to log button
			logButton.setVisibility(View.VISIBLE);
		} else {
			logButton.setVisibility(View.GONE);
		}

		// Called only after the three buttons are bound, since it dereferences each of them.
		updateButtons();

		// request updated camera data
		Intent intent = new Intent();
		// Matches the action string of the other camera fragments exactly; keep them in step if it
		// changes.
		intent.setAction("REQUEST_CAM_DATA");
		this.getActivity().sendBroadcast(intent);

		return rootView;
	}
}
