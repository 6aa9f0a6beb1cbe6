/*
 * Shows the connected device's firmware on screen and compares it with the firmware version stored
 * in the app's string resources. The reads run as a chain. A polling runnable asks the BLE manager
 * for the firmware revision. The broadcast carrying that reply triggers a request for the software
 * revision. The second reply builds the combined label and refreshes the views. The receiver is
 * registered in onActivityCreated and removed in onDestroy, and one Handler carries the poll for
 * the fragment's lifetime.
 */
package tw.com.wellaria.android.LW360.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.wellaria.android.LW360.DeviceApplication;
import tw.com.wellaria.android.LW360.PreferenceUtils;
import tw.com.wellaria.android.LW360.R;

public class TodayFragment extends Fragment{
	
	/**
	 * Stays null until the first firmware reply arrives, and the poll keeps running only while it
	 * is null.
	 */
	private String deviceMCUVer = null ;
	private String deviceBLEVer = null ;
	/**
	 * Short combined label built from both device versions; it stays null until the software reply
	 * has been handled.
	 */
	private String deviceFirmware ;
	private String newMCUVer ;
	private String newBLEVer ;
	private String newFirmware ;
	/**
	 * One handler on the main thread runs the version poll, and the lifecycle methods and the
	 * receiver all use it.
	 */
	private Handler mHandler;
	private TextView textNowFW ;
	private TextView textLastFW ;
	private TextView textInfo ;
	private View vFirmware ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
       
        return inflater.inflate(R.layout.fragment_today, container, false);
    }
	
	 @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        
	    		// It is registered before onResume starts any poll, so replies to those requests
	    		// reach the receiver.
	    		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter() );
	 
	    		textNowFW = (TextView) getView().findViewById(R.id.textFWNow);
	    		textLastFW = (TextView) getView().findViewById(R.id.textFWLast);
	    		textInfo = (TextView) getView().findViewById(R.id.textInfo);
	    		vFirmware = getView().findViewById(R.id.layoutFW);
	    		
	    		newMCUVer = getString(R.string.mcu_new);
	    		newBLEVer = getString(R.string.ble_new);
	    		// Both resource strings need at least 16 characters or substring throws.
	    		// Characters 9 to 15 of each (seven characters) form the expected label, so two
	    		// such strings give a label like "aaaaaaa-bbbbbbb".
	    		newFirmware = newMCUVer.substring(9, 16)+"-"+newBLEVer.substring(9, 16);
	    		mHandler= new Handler();
	    }
	
	 @Override
		public void onResume() {
		    super.onResume();

        DeviceApplication mApp = (DeviceApplication) getActivity().getApplication();
        // With no device name the device views are left as they are. The default name gets the
        // generic frame and the connect prompt.
        if( mApp.mDeviceName!=null ){
            if( !mApp.mDeviceName.equals(PreferenceUtils.DEVICE_NAME_DEFAULT) ){
                getView().findViewById(R.id.textDevice).setVisibility(View.VISIBLE);
                ((ImageView)getView().findViewById(R.id.imageDevice)).setImageResource(R.drawable.watch_frame);
            }
            else{
                getView().findViewById(R.id.textDevice).setVisibility(View.INVISIBLE);
                ((ImageView)getView().findViewById(R.id.imageDevice)).setImageResource(R.drawable.device_frame);
                textInfo.setText(getString(R.string.today_connect_device));
            }
        }

        UIupdate();
        // Removing before posting leaves only one polling chain alive when onResume runs again
        // while an earlier chain is still waiting out its 5 second delay.
        mHandler.removeCallbacks(runGetVersion);
		    mHandler.post(runGetVersion);
		 
		}
	 
	 @Override
	    public void onDestroy(){
		 	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGattUpdateReceiver);
		 	mHandler.removeCallbacks(runGetVersion);
		 	// Passing null clears every pending message and runnable on this handler, so no poll
		 	// runs after the fragment is destroyed.
		 	mHandler.removeCallbacksAndMessages(null);
	        
	 		super.onDestroy();
	    }
	
	private void getMCUVersion(){
		
		 DeviceApplication mApp = (DeviceApplication) this.getActivity().getApplication();
		 
		 mApp.mBLEManager.readFirmwareVersion(); 
		 
	}
	
	private void getBLEVersion(){
		
		DeviceApplication mApp = (DeviceApplication) this.getActivity().getApplication();
		 
		mApp.mBLEManager.readSoftwareVersion();
		
	}
	
 
	private void chkFWRevision(byte[] result){
	  	// Decodes with the platform default charset. Replies longer than 16 characters are cut to
	  	// their first 16, and shorter ones are kept whole.
	  	String VersionTxt =  new String(result);
	  	Log.d("chkFWRevision",VersionTxt);
	  	
	  	if(VersionTxt.length()>=16){
	  		deviceMCUVer = VersionTxt.substring(0, 16);
	  	}else{
	  		deviceMCUVer = VersionTxt;
	  	}
	  	  
	  	// The software revision is requested only after the firmware reply arrives, so the two
	  	// reads go out one at a time.
	  	getBLEVersion();
	 }
 
	private void chkBLERevision(byte[] result){
	  	String VersionTxt =  new String(result);
	    Log.d("chkBLERevision",VersionTxt);
	  	
	    if(VersionTxt.length()>=16){
	  		deviceBLEVer = VersionTxt.substring(0, 16);
	  	}else{
	  		deviceBLEVer = VersionTxt;
	  	}
	    
	    // The short form is used only when both strings reach 16 characters. Otherwise the whole
	    // strings are joined, so "abc" and "defg" give "abc-defg".
	    if(deviceMCUVer.length()>=16 && deviceBLEVer.length()>=16){
	    	deviceFirmware = deviceMCUVer.substring(9, 16)+"-"+deviceBLEVer.substring(9, 16);
	    }else{
	    	deviceFirmware = deviceMCUVer+"-"+deviceBLEVer;
	    }
	    UIupdate();
	  }

	
	private void UIupdate(){
		 DeviceApplication mApp = (DeviceApplication) this.getActivity().getApplication();
		 // When disconnected, only the firmware block is hidden and the stored versions are kept.
		 if(mApp.isConnect){
			 textNowFW.setText(deviceFirmware);
			 textLastFW.setText(newFirmware);
			 vFirmware.setVisibility(View.VISIBLE);
			 
			 // Until both replies have arrived, the info text keeps whatever it held, such as the
			 // connect prompt set in onResume.
			 if(deviceMCUVer!=null && deviceBLEVer!=null)
				 if(deviceMCUVer.equals(newMCUVer) && deviceBLEVer.equals(newBLEVer)){
					 textInfo.setText("");
				 }else{
					 // The match is tested on the full stored strings against the full resource
					 // strings, not on the seven-character labels.
					 textInfo.setText(R.string.today_fw_diffrent);
					 Log.e(deviceMCUVer,newMCUVer);
					 Log.e(deviceBLEVer,newBLEVer);
				 }
		 }else{
			 vFirmware.setVisibility(View.INVISIBLE);
		 }
	}
	
	// Polls the firmware version every 5 seconds until the device has reported it.
	private Runnable runGetVersion = new Runnable(){
	    	
			public void run() {
				
				DeviceApplication mApp = (DeviceApplication) getActivity().getApplication();
				
			  // When disconnected, or once the firmware version is known, the runnable does not
			  // repost itself and the chain ends. onResume or a services-discovered broadcast
			  // starts it again.
			  if( mApp.isConnect ){
				  if(deviceMCUVer==null){
					  	getMCUVersion();
					  	mHandler.postDelayed(this, 5000);
				  }
			  }
			  
			}
	};
	 
	 
	 
private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            // Service discovery restarts the poll at once instead of waiting for a pending delay
            // to run out.
            if ("com.wellaria.bluetooth.hr100.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {	
            	mHandler.removeCallbacks(runGetVersion);
            	mHandler.post(runGetVersion);
            }else if("com.wellaria.bluetooth.hr100.ACTION_FIRMWARE_REVISION".equals(action)){
            	
            	final byte[] result = intent.getByteArrayExtra("com.wellaria.bluetooth.gw3demo.BYTE_ARRAY");
            	// A missing or empty payload is ignored, so the poll asks again after 5 seconds.
            	if(result!=null && result.length>0)
            		chkFWRevision(result);
            	
            }else if("com.wellaria.bluetooth.hr100.ACTION_SOFTWARE_REVISION".equals(action)){
            	
            	final byte[] result = intent.getByteArrayExtra("com.wellaria.bluetooth.gw3demo.BYTE_ARRAY");
            	// An empty software reply is dropped, so the label and views are not refreshed.
            	// The firmware version is already set, so the poll will not ask again.
            	if(result!=null && result.length>0)
            		chkBLERevision(result);
            } 

        }
    };
	
	/**
	 * Lists the three actions the receiver handles; an action left out of this filter never
	 * reaches onReceive.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
	    final IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("com.wellaria.bluetooth.hr100.ACTION_GATT_SERVICES_DISCOVERED");
	    intentFilter.addAction("com.wellaria.bluetooth.hr100.ACTION_SOFTWARE_REVISION");
	    intentFilter.addAction("com.wellaria.bluetooth.hr100.ACTION_FIRMWARE_REVISION");
	    
	    return intentFilter;
	}
}
