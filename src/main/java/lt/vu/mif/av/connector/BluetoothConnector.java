/*
 * Keeps one Bluetooth serial link to an LED device and moves requests and replies over it on three
 * background threads. connect picks a protocol by name and starts backgroundConnect. That method
 * opens the RFCOMM socket, reads the device's colour configuration if the protocol supports it,
 * then starts backgroundDistribute and backgroundListen. send(LedRequest) leaves only the newest
 * request in outQueue; the distributor translates it into frames and, for synchronous protocols,
 * waits after each frame for a reply line that the listener puts in inQueue. disconnect clears
 * connected, interrupts the distributor and closes the socket in the background, which ends the
 * listener's blocked read.
 */
package lt.vu.mif.av.connector;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.annotations.SystemService;
import com.googlecode.androidannotations.annotations.UiThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import lt.vu.mif.av.R;
import lt.vu.mif.av.activity.MainActivity;
import lt.vu.mif.av.activity.MainActivity_;
import lt.vu.mif.av.bl.model.LedPropertyHolder;
import lt.vu.mif.av.connector.protocol.ILedProtocol;
import lt.vu.mif.av.connector.protocol.LedProtocolFactory;
import lt.vu.mif.av.connector.protocol.model.LedRequest;
import lt.vu.mif.av.connector.protocol.model.LedRequest.LedRequestType;

@EBean
public class BluetoothConnector implements ILedConnector {

	public static final String MESSAGE_KEY = "msg";
	public static final int MESSAGE = 1;
	public static final int STATUS = 2;

	private InputStream inputStream;
	private OutputStream outputStream;
	private String address;
	private ILedProtocol protocol;
	/**
	 * Collects per-channel colour values from configuration replies; it is replaced with a fresh
	 * holder once a full set has been handed on.
	 */
	private LedPropertyHolder ledPropertyHolder = new LedPropertyHolder();

	@RootContext
	MainActivity context;

	@SystemService
	NotificationManager notificationManager;

	/**
	 * Volatile because the worker loops and isConnected read it without taking this object's lock.
	 */
	private volatile boolean connected;

	/**
	 * The thread that runs backgroundDistribute; disconnect interrupts its wait for requests.
	 */
	private volatile Thread distributor;

	/**
	 * Holds at most one pending request while connected, since send(LedRequest) clears it before
	 * adding.
	 */
	private BlockingQueue<LedRequest> outQueue = new LinkedBlockingQueue<LedRequest>();
	/**
	 * Reply lines from the listener; in synchronous mode the distributor takes one for each frame
	 * it sends.
	 */
	private BlockingQueue<String> inQueue = new LinkedBlockingQueue<String>();

	private BluetoothSocket socket;

	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805f9b34fb");

	@Override
	public synchronized void connect(String address, String ledProtocol) {
		protocol = LedProtocolFactory.getProtocolByName(ledProtocol);
		// Discovery is stopped first because an active scan slows down a socket connect.
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		backgroundConnect(address);
	}

	@Override
	public synchronized void send(LedRequest request) {
		if (connected) {
			// Dropping the unsent request keeps only the newest one: if three intensity changes
			// arrive before the distributor wakes, only the third is sent.
			outQueue.clear();
			outQueue.add(request);
		}
	}
	
	/**
	 * Send data to bluetooth device
	 * 
	 * @param out
	 *            byte array to send
	 */
	public synchronized void send(byte[] out) {
		Log.d(getClass().getName(), "Sending: " + out);
		try {
			outputStream.write(out);
		} catch (IOException e) {
			// A failed write takes the whole link down; the lock is reentrant, so the synchronized
			// disconnect can be called from here.
			Log.e(BluetoothConnector.class.getName(), e.getLocalizedMessage(), e);
			disconnect();
		}
	}

	@Override
	public synchronized void disconnect() {
		if (connected) {
			notificationManager.cancel(R.string.serviceStartedNotification);
			connected = false;
			// The interrupt makes the distributor's blocking take throw, which ends its loop; its
			// own call to disconnect then finds connected false and does nothing.
			if (distributor != null) {
				distributor.interrupt();
				distributor = null;
			}
			this.sendMessage(context.getText(R.string.serviceLabelDisconnected)
					.toString());
			this.sendStatus();
			// The streams are closed off the calling thread; closing the socket also makes the
			// listener's blocked read throw and stop.
			backgroundDisconnect();
		}
	}

	@Background
	protected void backgroundConnect(String address) {
		try {

			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter()
					.getRemoteDevice(address);

			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);

			socket.connect();
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();

			connected = true;
			// The address is stored before the configuration exchange because
			// handleConfigurationCommand passes it to refreshConfig.
			this.address = address;

			// Requests or replies left over from an earlier link are dropped, so they are not sent
			// or mistaken for answers.
			outQueue.clear();
			inQueue.clear();

			this.sendMessage(String.format(
					context.getString(R.string.serviceLabelConnecting),
					device.getName(), device.getAddress()));
			
			this.showNotification();

			// Ask the device for its LED configuration before normal messaging starts
			if (protocol.isRequestSupported(LedRequestType.GET_TRISTIMULUS_VALUES)) {
				LedRequest request = new LedRequest(LedRequestType.GET_TRISTIMULUS_VALUES);
				List<byte[]> outs = protocol.translate(request);
				for (byte[] out : outs) {
					Log.d(getClass().getName(), "Sending: " + out);
					try {
						outputStream.write(out);
					} catch (IOException e) {
						Log.e(BluetoothConnector.class.getName(), e.getLocalizedMessage(), e);
						throw e;
					}
					
					// One reply line is read for each frame, before backgroundListen starts, so no
					// other thread reads the stream yet; with LedProtocolV2 the frames :0106DA to
					// :0109DA give four replies, one per colour channel.
					String command = readCommand();
					if (protocol.isTristimulusValuesCommand(command)) {
						handleConfigurationCommand(command);
					}
				}
			}

			// The screen recalculates with the lamp's own values once they are read
			this.sendStatus();

			// Both workers start only after the configuration read, because the listener would
			// otherwise consume those replies.
			this.backgroundDistribute();
			this.backgroundListen();

		} catch (IOException e) {
			this.sendMessage(context.getText(R.string.serviceLabelCantConnect)
					.toString());
			// A link that failed after it was up is taken down; a socket that never connected is
			// closed here.
			disconnect();
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException closeError) {
				Log.e(BluetoothConnector.class.getName(), closeError.getLocalizedMessage(), closeError);
			}
		}
	}

	@Background
	protected void backgroundDistribute() {
		distributor = Thread.currentThread();
		try {
			while (connected) {
				// Blocks until send(LedRequest) adds something or disconnect interrupts this
				// thread.
				LedRequest request = this.outQueue.take();
				List<byte[]> list = protocol.translate(request);

				for (byte[] bs : list) {
					this.send(bs);
					// Wait for the device's answer before sending the next part
					if (protocol.isSyncMessagingRequired()) {
						this.inQueue.take();
					}
				}
			}
		} catch (Exception e) {
			// Reached by the InterruptedException from a disconnect and by runtime errors from
			// translate, such as LedProtocolV1's IllegalStateException for a type it lacks; either
			// one ends the link.
			Log.e(BluetoothConnector.class.getName(), e.getLocalizedMessage(), e);
			disconnect();
		}
	}

	@Background
	protected void backgroundListen() {
		try {
			// Runs until readCommand throws, at end of stream or when the socket is closed.
			for (;;) {
				// In sync mode every reply line goes to inQueue, where backgroundDistribute takes
				// them as answers; other protocols' replies are not kept.
				String command = readCommand();
				if (protocol.isSyncMessagingRequired()) {
					this.inQueue.add(command);
				}
			}
		} catch (Exception e) {
			Log.e(BluetoothConnector.class.getName(), e.getLocalizedMessage(), e);
			disconnect();
		}

	}

	/**
	 * Builds a line one byte at a time, taking each byte as one char, until it ends with a
	 * newline; the returned string keeps the trailing newline, and end of stream throws
	 * IOException, which ends whichever loop is reading.
	 */
	private String readCommand() throws IOException {
		String command = "";
		int nextByte;
		while (!command.endsWith("\n")) {
			nextByte = inputStream.read();
			if (nextByte == -1) {
				throw new IOException("End of stream reached");
			}
			command += (char) nextByte;
		}
		Log.i(BluetoothConnector.class.getName()
				+ "Gauta komanda: ", command);
		return command;
	}

	private void handleConfigurationCommand(String command) {
		Log.i(BluetoothConnector.class.getName()
				+ "Gauta komanda: ", command);
		protocol.handleConfigurationCommand(command, ledPropertyHolder);
		// The holder fills over several replies; only when it is complete is it pushed to the
		// calculation service for this address and replaced, so the next exchange starts empty.
		if (ledPropertyHolder.isFullyConfigured()) {
			context.getCalculationService().refreshConfig(this.address, ledPropertyHolder);
			this.sendMessage(context.getText(R.string.refreshedConfiguration)
					.toString());
			ledPropertyHolder = new LedPropertyHolder();
		}
	}

	private void showNotification() {
		// Same text for the ticker and the expanded notification
		CharSequence text = context.getText(R.string.serviceStartedNotification);

		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(
				context.getApplicationContext(), 0,
				new Intent(context.getApplicationContext(), MainActivity_.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK), 0);

		// Set the info for the views that show in the notification panel.
		Notification notification = new Notification(R.drawable.ic_launcher, // the
																				// status
																				// icon
				text, // the status text
				System.currentTimeMillis()); // the time stamp
		// The ongoing flag keeps the entry in the panel until disconnect cancels it under the same
		// id.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(context.getApplicationContext(),
				context.getText(R.string.serviceLabelNotification), // the
																			// label
																			// of
																			// the
																			// entry
				text, // the contents of the entry
				contentIntent); // The intent to send when the entry is clicked

		// Send the notification.
		notificationManager.notify(R.string.serviceStartedNotification,
				notification);
	}

	@Background
	public void backgroundDisconnect() {
		try {
			outputStream.close();
			socket.close();
		} catch (IOException e) {
			// Errors while closing are only logged.
			Log.e(BluetoothConnector.class.getName(), e.getLocalizedMessage(), e);
		}
	}

	@UiThread
	protected void sendMessage(String msg) {
		// Callable from worker threads because the subclass posts this to its UI handler.
		Toast.makeText(context.getApplicationContext(), msg,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean isConnected() {
		return this.connected;
	}

	@UiThread
	protected void sendStatus() {
		// Lets MainActivity refresh its view of the connection state on the UI thread.
		context.handleStatus();
	}

	@Override
	public String getAddress() {
		return this.address;
	}
}
