/*
 * Shows the directional readout: normalised difference, averaging time and maximum value as text,
 * a CustomCompass that takes heading and arc updates, and an ImageView turned towards the source.
 * onCreateView binds these views, then broadcasts REQUEST_DIRET_DATA, the same action
 * ConnectedDevicesFragment sends. No setter may run before that binding.
 */
package nu.obtalix.ct007.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import nu.obtalix.ct007.utilities.CustomCompass;
import nu.obtalix.gammaGuard.R;

public class DirectionalFragment extends Fragment {

	private TextView normalizedDifferenceText;
	private TextView averagingTimeText;
	private TextView maxValueText;
	private CustomCompass compass;
	private ImageView sourceCompass;
	private Button resetButton = null;

	private View rootView = null;

	public DirectionalFragment() {

	}

	public static DirectionalFragment newInstance() {

		DirectionalFragment f = new DirectionalFragment();
		return f;
	}

	public void setNormalizedDifferenceText(String text) {
		this.normalizedDifferenceText.setText(text);
	}

	public void onOrientation(float azimuth) {

	}

	/**
	 * Passes the arc rotation and the normalised difference to the compass view unchanged. No
	 * conversion happens here.
	 */
	public void updateCompass(float rotation, float value) {

		compass.update(rotation, value);
	}

	public void setAveragingTimeText(String text) {
		this.averagingTimeText.setText(text);

	}

	/**
	 * Forwards the heading to the compass only; the source image is turned separately through
	 * setSourceRotation.
	 */
	public void setHeading(float heading) {
		this.compass.setHeading(heading);
	}

	public void setMaxValueText(String text) {
		this.maxValueText.setText(text);

	}

	/**
	 * View.setRotation takes degrees, clockwise about the pivot, which defaults to the view's
	 * centre. For example, 90 turns the image's top to the right.
	 */
	public void setSourceRotation(float rotation) {
		sourceCompass.setRotation(rotation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.directional_fragment, container,
				false);
		normalizedDifferenceText = (TextView) rootView
				.findViewById(R.id.NormalizedDifference);
		averagingTimeText = (TextView) rootView
				.findViewById(R.id.AveragingTime);
		maxValueText = (TextView) rootView.findViewById(R.id.MaxValue);
		compass = (CustomCompass) rootView.findViewById(R.id.MainCompass);
		sourceCompass = (ImageView) rootView
				.findViewById(R.id.SourceCompass);
		resetButton = (Button) rootView.findViewById(R.id.Reset);

		// Sent after the lookups, so setters called in reply find the views bound.
		Intent intent = new Intent();
		intent.setAction("REQUEST_DIRET_DATA");
		this.getActivity().sendBroadcast(intent);

		return rootView;
	}
}
