package nu.obtalix.gammaguard;

import android.bluetooth.BluetoothDevice;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import nu.obtalix.gammaGuard.R;

//View Adapter for list to keep data.
class DeviceListAdapter extends BaseAdapter {
    //Inflater and Device array.
    private ArrayList<BluetoothDevice> devices;
    private LayoutInflater inflater;

    //Reference to parent class.
    final MainActivity activity;

    //Constructor, creates array and inflater.
    public DeviceListAdapter(MainActivity activity) {
        super();
        // A list of BluetoothDevice entries. contains uses
        // BluetoothDevice.equals, which compares addresses, so a device reported twice is listed
        // once.
        devices = new ArrayList<>();
        inflater = activity.getLayoutInflater();

        // reference to parent class.
        this.activity = activity;
    }

    //Add device to array, ensure that no duplicates share list space.
    public void addDevice(BluetoothDevice device) {
        //Add only if not already in list.
        if(!devices.contains(device)) {
            //Add device.
            devices.add(device);
        }
    }

    //Get item count.
    @Override
    public int getCount() {
        //Return device count.
        return devices.size();
    }

    //Return given item.
    @Override
    public Object getItem(int i) {
        //Return device.
        return devices.get(i);
    }

    //Return device position id.
    @Override
    public long getItemId(int i) {
        //Return item ID.
        return i;
    }

    //Return modified view.
    @Override
    public View getView(int i, View view, ViewGroup parent) {
        //Create populator and view.
        TextViewHolder viewPopulator;
        // The populator is stored as the row's tag so that recycled rows skip findViewById.
        View rowView = view;

        //If no recycled view: create new record.
        if (rowView == null) {
            //Set record view and create new populator.
            rowView = inflater.inflate(R.layout.listitem_device, null);

            //Instantiate new populator.
            viewPopulator = new TextViewHolder();

            //Attach text to populator.
            viewPopulator.addressView = (TextView) rowView.findViewById(R.id.deviceAddress);
            viewPopulator.nameView = (TextView) rowView.findViewById(R.id.deviceName);

            //Set tag and save row view.
            rowView.setTag(viewPopulator);
        } else {
            //If view exists, get tag.
            viewPopulator = (TextViewHolder) rowView.getTag();
        }

        //Get given device and its data.
        BluetoothDevice device = devices.get(i);
        // getName may return null for a device without a name; both null and empty names show the
        // unknown string.
        final String deviceName = device.getName();

        //Add unknown string to device if it contains no name.
        String displayName = deviceName;
        if (displayName == null || displayName.length() == 0) {
            //Add unknown string.
            displayName = activity.getString(R.string.external_unknown);
        }

        //Set bold text if device is saved and normal text if not saved.
        if(activity.detectorStored(device.getAddress())) {
            //If device in saved list: bold text.
            viewPopulator.nameView.setTypeface(null, Typeface.BOLD);
            // Typeface and text are set on every call because a recycled row may still carry the
            // other style.
            viewPopulator.nameView.setText(displayName);
        } else {
            //If device not in saved list: normal text.
            viewPopulator.nameView.setTypeface(null, Typeface.NORMAL);
            viewPopulator.nameView.setText(displayName);
        }

        //Print device address.
        viewPopulator.addressView.setText(device.getAddress());

        //Return result.
        return rowView;
    }
}
