/*
 * Runs a step-by-step firmware upload to the connected device, driven by intents that
 * AboutFragment passes in from its ACTION_OTA receiver. receiveData reads each intent's step and
 * error extras and, for each step, calls the BLE manager held by DeviceApplication: OTA
 * notifications, memory device, GPIO map, patch length, and then block sending. Each step 5 intent
 * sends one chunk through sendBlock, which moves the chunk and block counters forward and updates
 * the fragment's progress dialog. After the last block it sends the end signal, and a later
 * error-free step 5 shows a dialog whose OK button sends the reboot signal. setFile must run
 * before the steps start.
 */
package tw.com.wellaria.android.LW360.Bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import tw.com.wellaria.android.LW360.DeviceApplication;
import tw.com.wellaria.android.LW360.Fragment.AboutFragment;
import tw.com.wellaria.android.LW360.R;

public class OTAManager
{
	public final static int TYPE = 1;
	public static final int END_SIGNAL = -33554432;
	public static final int REBOOT_SIGNAL = -50331648;
	private static final String TAG = "BLE OTA Manager";
	
	public int type;
	private OTAFile file;
	protected int step;
	boolean lastBlock = false;
	boolean lastBlockSent = false;
	boolean preparedForLastBlock = false;
	Activity activity;
	boolean endSignalSent = false;
	boolean rebootsignalSent = false;
	boolean finished = false;
	boolean hasError = false;
	long uploadStart;
	PowerManager.WakeLock wakeLock;
	int blockCounter = 0;
	int chunkCounter = -1;
	int gpioMapPrereq = 0;
	AboutFragment fragment;
	boolean refreshPending;
	HashMap errors;

	/**
	 * The activity is read from the fragment here, so the fragment must already be attached.
	 */
	public OTAManager(AboutFragment fra)
	{
		this.activity = fra.getActivity();
		this.fragment = fra;
		initErrorMap();
	}

	public void receiveData(Intent intent)
	{
		DeviceApplication global = (DeviceApplication) activity.getApplication();
		// A missing "step" or "error" extra reads as -1: an intent without a step moves no step, and
		// one with an error reports it.
		int newStep = intent.getIntExtra("step", -1);
		int error = intent.getIntExtra("error", -1);
		// The error is logged before the step is handled, and the step below still runs.
		if (error != -1)
		{
			onError(error);
		}

		if (newStep >= 0)
		{
			step = newStep;

			Log.v(TAG, "step " + step);
			switch (step)
			{
				case 1:
					global.mBLEManager.enableOTANotification(true);
					break;
				case 2:
					String fwSizeMsg = "Upload size: " + file.getNumberOfBytes() + " bytes";
					Log.d(TAG, fwSizeMsg);
					PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
					wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SUOTA");
					uploadStart = new Date().getTime();
					global.mBLEManager.setSpotaMemDev();
					break;
				case 3:
					global.mBLEManager.setSpotaGPIOMap();
					break;
				// The returned flag is kept so that step 5 can tell whether setPatchLength must
				// run again once the last block is reached.
				case 4:
					preparedForLastBlock = global.mBLEManager.setPatchLength(file, lastBlock);
					break;
				// Step 5 goes through a fixed order. It sends the chunks of the normal blocks. On
				// the last block, it calls setPatchLength once per intent until that returns true,
				// then sends that block. After that it sends the end signal once and closes the
				// progress dialog, and finally it calls onSuccess. With 3 blocks, blocks 0 and 1
				// go out, lastBlock turns true, then setPatchLength runs, block 2 goes out, and
				// the end signal follows.
				case 5:
					if (lastBlock == false)
					{
						sendBlock();
					}
					else
					{
						if (preparedForLastBlock == false)
						{
							preparedForLastBlock = global.mBLEManager.setPatchLength(file, lastBlock);
						}
						else
						{
							if ( this.lastBlockSent == false )
							{
								this.sendBlock();
							}
							else
							{
								if (endSignalSent == false)
								{
									global.mBLEManager.sendEndSignal();
									endSignalSent = true;
									fragment.progressDialog.dismiss();
								}
								else
								{
									// 0xFFFFFFFF is -1, the same value read when the intent
									// has no "error" extra.
									if (error == 0xFFFFFFFF)
									{
										onSuccess();
									}
								}
							}
						}
					}
					break;
			}
		}
	}

	public void setFile(OTAFile file) throws IOException
	{
		this.file = file;
		this.file.setType(TYPE);
	}

	public OTAFile getFile()
	{
		return file;
	}

	/**
	 * Sends one chunk per call and returns a percent based on the block index before the send.
	 * With 4 blocks, every chunk of the first block reports (0+1)/4*100 = 25. Once the last block
	 * has been sent, a call sends nothing and only returns the percent.
	 */
	public float sendBlock()
	{
		float progress = (float) (blockCounter + 1) / (float) file.getNumberOfBlocks() * 100;
	
		// Make sure it has not been last block
		if (lastBlockSent == false)
		{

			// It is not last block, so - show progress
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					fragment.setUpdateProgress((int) progress);
				}
			});

			// Load block bytes
			byte[][] block = file.getBlock(blockCounter);
			// chunkCounter starts at -1 and goes back to -1 after a block's last chunk, so this
			// increment gives 0 for the first chunk of every block.
			chunkCounter += 1;
			// Index of the chunk sent now; chunkCounter may be reset below
			int currentChunk = chunkCounter;

			if (chunkCounter == 0)
			{
				Log.d(TAG, "Current block: " + (blockCounter + 1) + " of " + file.getNumberOfBlocks());
			}

			// This boolean will be false is ths chunk is not the last one in
			// block
			boolean lastChunk = false;

			// This chunk is the last one in the block, set chunk counter to
			// initial value and set boolean for later
			if (chunkCounter == block.length - 1)
			{
				chunkCounter = -1;
				lastChunk = true;
			}

			byte[] chunk = block[currentChunk];
			// A running count used only for logging. With 3 chunks per block, block index 1 and
			// chunk index 0 give 1*3+0+1 = 4.
			int chunksSent = (blockCounter * file.getChunksPerBlockCount()) + currentChunk + 1;
			if (chunksSent == 1)
			{
				Log.d(TAG, "Update procedure started.");
			}
			String systemLogMessage = "Sending block " + (blockCounter + 1) + ", chunk " + (currentChunk + 1) + " of "
					+ block.length + ", size " + chunk.length;
			Log.i(TAG, systemLogMessage);

			DeviceApplication global = (DeviceApplication) activity.getApplication();
				global.mBLEManager.sendBlock(chunk);

			if (lastChunk == true)
			{
				// We have just sent last chunk in block

				if (lastBlock == false)
				{
					blockCounter++;
				}
				else
				{
					// On the last block the counter is not advanced. Instead this flag ends chunk
					// sending, so blockCounter still points at that block.
					lastBlockSent = true;
				}

				// This becomes true once blockCounter points at the final block. With 3 blocks,
				// after block 1's last chunk blockCounter becomes 2, and 2+1 == 3.
				if (blockCounter + 1 == file.getNumberOfBlocks())
				{
					lastBlock = true;
				}
			}
		}
		return progress;
	}

	protected void onSuccess()
	{
		finished = true;
		
		DeviceApplication global = (DeviceApplication) activity.getApplication();
		AlertDialog.Builder dialog;
		
		rebootsignalSent = true;
		dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_Holo_Dialog_Alert));

		dialog.setMessage(R.string.about_uploaded);
		// Because the dialog cannot be cancelled, only the OK button closes it, and that tap is
		// what sends the reboot signal.
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialoginterface, int i)
			{
				global.mBLEManager.sendRebootSignal();
			}
		});
		fragment.dialog = dialog.create();
		fragment.dialog.show();
	}

	/**
	 * Only the first error is logged. hasError is never reset in this class, so later codes on
	 * this manager are ignored. A code missing from the map is logged as null.
	 */
	public void onError(int errorCode)
	{
		// If we already encountered error message, do not react to subsequent
		// broadast receiver messages
		if (hasError == false)
		{
			Log.e(TAG, "Error: " + errorCode + " " +  errors.get(errorCode));
			String error = (String) errors.get(errorCode);
			Log.e(TAG, "Error: " + error);
			hasError = true;
		}
	}
	
	/**
	 * Keys are autoboxed Integers, so the int lookups in onError find them.
	 */
	private void initErrorMap()
	{
		errors = new HashMap();
		
		errors.put(0x03, "Forced exit of SPOTA service. See Table 1");
		errors.put(0x04, "Patch Data CRC mismatch.");
		errors.put(0x05, "Received patch Length not equal to PATCH_LEN characteristic value.");
		errors.put(0x06, "External Memory Error. Writing to external device failed.");
		errors.put(0x07, "Internal Memory Error. Not enough internal memory space for patch.");
		errors.put(0x08, "Invalid memory device.");
		errors.put(0x09, "Application error.");
		errors.put(0x11, "Invalid image bank");
		errors.put(0x12, "Invalid image header");
		errors.put(0x13, "Invalid image size");
		errors.put(0x14, "Invalid product header");
		errors.put(0x15, "Same Image Error");
		errors.put(0x16, "Failed to read from external memory device");
		errors.put(0xFFFF, "Communication error.");
		errors.put(0xFFFE, "The remote device does not support SUOTA.");	
	}
	
}
