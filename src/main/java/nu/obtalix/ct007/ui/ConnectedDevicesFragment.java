/*
 * Shows the name, address and connection status of a front and a back detector. onCreateView binds
 * six text views and two disconnect buttons, then broadcasts REQUEST_DIRET_DATA to ask for current
 * values. DirectionalFragment sends the same action. The setters dereference their view, so they
 * throw NullPointerException if called before onCreateView has run.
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

import nu.obtalix.ct007.utilities.AppState;
import nu.obtalix.gammaGuard.R;

public class ConnectedDevicesFragment extends Fragment {

	private TextView frontName;
	private TextView frontAddress;
	private TextView frontConnected;
	private TextView backName;
	private TextView backAddress;
	private TextView backConnected;
	private Button disconnectButton1 = null;
	private Button disconnectButton2 = null;
	private View rootView = null;

	private AppState connectionManager = AppState.instance;

	public ConnectedDevicesFragment() {

	}

	public static ConnectedDevicesFragment newInstance() {

		ConnectedDevicesFragment f = new ConnectedDevicesFragment();
		return f;
	}

	/**
	 * Each setter replaces the whole text of one view. Front and back views are independent, so
	 * updating one detector leaves the other's text unchanged.
	 */
	public void setFrontNameText(String frontNameText) {
		this.frontName.setText(frontNameText);
	}

	public void setFrontAddressText(String frontAddressText) {
		this.frontAddress.setText(frontAddressText);
	}

	public void setFrontConnectedText(String frontConnectedText) {
		this.frontConnected.setText(frontConnectedText);
	}

	public void setBackNameText(String backNameText) {
		this.backName.setText(backNameText);
	}

	public void setBackAddressText(String backAddressText) {
		this.backAddress.setText(backAddressText);
	}

	public void setBackConnectedText(String backConnectedText) {
		this.backConnected.setText(backConnectedText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.connected_devices_fragment,
				container, false);
		// IDs must exist in connected_devices_fragment with these types. A failed lookup surfaces
		// only later, when the matching setter runs.
		frontName = (TextView) rootView.findViewById(R.id.FrontDetectorName);
		frontAddress = (TextView) rootView
				.findViewById(R.id.FrontDetectorAddress);
		frontConnected = (TextView) rootView
				.findViewById(R.id.FrontDetectorConnected);
		backName = (TextView) rootView.findViewById(R.id.BackDetectorName);
		backAddress = (TextView) rootView.findViewById(R.id.BackDetectorAddress);
		backConnected = (TextView) rootView
				.findViewById(R.id.BackDetectorConnected);
		disconnectButton1 = (Button) rootView
				.findViewById(R.id.buttonDisconnectCon1);
		disconnectButton2 = (Button) rootView
				.findViewById(R.id.buttonDisconnectCon2);

		// Sent only after the views exist, so that values sent back through the setters have
		// somewhere to go.
		Intent intent = new Intent();
		intent.setAction("REQUEST_DIRET_DATA");
		this.getActivity().sendBroadcast(intent);

		return rootView;
	}
}
