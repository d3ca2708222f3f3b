/*
 * A diagnostics screen that sends single requests to a car's Bluetooth reader and shows the
 * replies. Each request button lazily creates one shared FotaRequestQueue, queues one request on
 * it, then connectToCar finds the car whose stored param matches the configured label and hands
 * the queue to ObdConnection as its callback before starting the connection. Replies arrive
 * through ConnectionCallbacks, which may run off the UI thread, so each one posts a UiUpdateTask
 * that sets the message text, colours the button that started the request green or red, and hides
 * the progress bar. Two extra buttons parse a fixed hex packet into the debug log or run an empty
 * test hook, and disconnect tears down the link and resets the screen.
 */
package com.milerel.logbook.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.milerel.logbook.AppConfig;
import com.milerel.logbook.ErrorMessages;
import com.milerel.logbook.R;
import com.milerel.logbook.UiSettings;
import com.milerel.logbook.activity.controller.ServiceBinder;
import com.milerel.logbook.service.bluetooth.ObdConnection;
import com.milerel.logbook.service.bluetooth.ble.BleConnection;
import com.milerel.logbook.service.car.CarData;
import com.milerel.logbook.service.car.CarSyncManager;
import com.milerel.logbook.service.ecu.reader.FotaRequestQueue;
import com.milerel.logbook.util.AppUtils;
import com.milerel.logbook.util.Logger;
import com.milerel.logbook.util.TimeFormatter;
import com.milerel.protocol.DataBlock;
import com.milerel.protocol.DeviceProtocol;
import com.milerel.protocol.DtcReport;
import com.milerel.protocol.ByteUtil;
import com.milerel.protocol.Message2;
import com.milerel.protocol.MessageBundle;
import com.milerel.protocol.ParsedResponse;

import java.util.List;

@SuppressWarnings("ALL")
public class TestActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Created on the first request button press and then reused, so later requests queue on the
	 * same object; it stays null if only the parse or disconnect buttons are used.
	 */
	private FotaRequestQueue session;

	private AppCompatButton connectButton;
	private AppCompatButton readDtcButton;
	private AppCompatButton getSwVersionButton;
	private AppCompatButton eventUploadButton;
	private TextView messagesTextView;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// When AppConfig says storage permission is not needed, the screen closes right away and
		// none of the setup below runs.
		if (!AppConfig.needsStoragePermission()) {
			onBackPressed();
			return;
		}
		// Runs before any button can be pressed, since connectToCar relies on ObdConnection being
		// available.
		ServiceBinder.ensureStarted(getApplicationContext());

		setContentView(R.layout.activity_test);

		Toolbar toolbar = (Toolbar) findViewById(R.id.actionToolbar);
		setSupportActionBar(toolbar);
		progressBar = (ProgressBar)findViewById(R.id.actionProgress);
		setProgressVisible(false);

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setTitle(getText(R.string.main_menuTest));
		}

		connectButton = findViewById(R.id.connectBleButton);
		connectButton.setOnClickListener(this);

		readDtcButton = findViewById(R.id.readDtcButton);
		readDtcButton.setOnClickListener(this);

		getSwVersionButton = findViewById(R.id.getSwVersionButton);
		getSwVersionButton.setOnClickListener(this);

		eventUploadButton = findViewById(R.id.eventUploadButton);
		eventUploadButton.setOnClickListener(this);

		AppCompatButton disconnectButton = findViewById(R.id.disconnectBleButton);
		disconnectButton.setOnClickListener(this);

		AppCompatButton mxpButton = findViewById(R.id.testMxpButton);
		mxpButton.setOnClickListener(this);

		AppCompatButton anyButton = findViewById(R.id.testAnyButton);
		anyButton.setOnClickListener(this);

		messagesTextView = findViewById(R.id.messagesTextView);

		try {
			// Only a probe of the service; the result is unused and any exception is logged rather
			// than closing the screen.
			ServiceBinder.getService().isServiceEnabled();
		} catch (Exception ex) {
			Logger.logWarning("Exception: " + ex.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The Bluetooth link is killed only when a session was ever created, that is, when some
		// request button was pressed.
		if (session != null) {
			BleConnection.kill();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		// Every menu item is reported as handled, not only Home.
		return true;
	}

	/**
	 * Each request case keeps the same order: initSession first so session is non-null, then queue
	 * the request, then connectToCar, which passes session as the callback; the button turns
	 * yellow while the reply is pending.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.connectBleButton:
				initSession();
				session.queueFirmwareInfo();
				connectToCar();
				setButtonColor(connectButton, R.color.looper_yellow);
				break;

			case R.id.disconnectBleButton:
				disconnect();
				break;

			case R.id.readDtcButton:
				initSession();
				session.queueFotaCheck();
				connectToCar();
				setButtonColor(readDtcButton, R.color.looper_yellow);
				break;

			case R.id.getSwVersionButton:
				initSession();
				session.queueVersionQuery();
				connectToCar();
				setButtonColor(getSwVersionButton, R.color.looper_yellow);
				break;

			case R.id.eventUploadButton:
				initSession();
				session.queueBankQuery();
				connectToCar();
				setButtonColor(eventUploadButton, R.color.looper_yellow);
				break;

			case R.id.testMxpButton:
				parseTestPacket();
				break;

			case R.id.testAnyButton:
				runAnyTest();
				break;

		}
	}

	/**
	 * Feeds a fixed capture through DeviceProtocol and writes what it finds to the debug log;
	 * nothing is shown on screen.
	 */
	private void parseTestPacket() {
		Logger.logDebug();

		String data = "1055010155031B06146145256273323F390000FEFE0255634C735AFC2266000000A200735AFC22341BD9032C33820101003C00362F020101AE00000000005F55634C775AFC2266000000A200775AFC22381BD9032033820100003C00362F020101AE00000000005E55634C7B5AFC2266000000A2007B5AFC223B1BD9031C33820100003C00362F020101AE00000000006155634C7F5AFC2266000000A2007F5AFC223F1BD903FF32820100003C00362F020101AE000000000087556350805AFC22420000000000A200805AFC22431BD903F132820100003C00362F020101AE0000000000CD55634C805AFC2266000000A200805AFC22431BD903F132820100003C00362F020101AE0000000000F5556316F85AFC228E0006000100D5556316FA5AFC228E0006000000D65563163A3DFD228E0006000100715563163C3DFD228E0006000000765563507943FD22420001000000A2007943FD22341BD9036032820101000000092F010001AE00000000002A55634C7943FD2266000000A2007943FD22341BD9036032820101000000092F010001AE00000000001355634C7C43FD2266000000A2007C43FD22361BD9035F32820101000000082F020001AE00000000002C5563165E43FD228E0005000000695563501244FD22420001000000A2001244FD220000000000000000971900000020171717AE00000000009055634C1244FD2266000000A2001244FD220000000000000000971900000020171717AE0000000000A95563504D44FD22420000000000A2004D44FD2200000000000000000E0200000020171717AE00000000001355634C4D44FD2266000000A2004D44FD2200000000000000000F0200000020171717AE00000000002A556316CE44FD228E0006000100FC556316CF44FD228E0006000000FC5563507245FD22420001000000A2007245FD220000000000000000971900000020171717AE00000000009055634C7345FD2266000000A2007345FD220000000000000000971900000020171717AE0000000000A9556350AF45FD22420000000000A200AF45FD220000000000000000060044000020171717AE00000000005D791003F11FA4C5";

		DeviceProtocol msgProtocol = new DeviceProtocol();
		msgProtocol.initLogger(getApplicationContext());
		// The hex text is turned into bytes and parsed; a positive offset means a packet was
		// recognised, anything else goes to the failure log line.
		int offset = msgProtocol.parseResponse(ByteUtil.toByteArray(ByteUtil.fromHexString(data)));
		if (offset > 0) {
			ParsedResponse msgPacket = msgProtocol.fetchResponse();
			if (msgPacket != null) {
				Logger.logDebug("ID: " + msgPacket.getType() + ", Object: " + msgPacket.toString());

				Object packet = msgPacket.getPayload();
				// Only a DataBlock payload is broken down further, into its bundles and then each
				// bundle's messages; other payload types are logged just once by the line above.
				if (packet instanceof DataBlock) {
					DataBlock dataPacket = (DataBlock)packet;
					Logger.logDebug("Packet number: " + dataPacket.getPacketNumber() + ", remaining: " + dataPacket.getRemaining() + " Kbytes");
					List<MessageBundle> messages = dataPacket.getBundles();
					for (MessageBundle group : messages) {
						String formatted = TimeFormatter.formatDateTime(group.getTimestamp());
						Logger.logDebug("GROUP(" + group.getMessages().size() + ", ts: " + group.getTimestamp() + ") - " + formatted);
						for (Message2 packet2 : group.getMessages()) {
							Logger.logDebug("ID(" + packet2.getType() + "), size: " + packet2.getSequence() + ", packet: " + packet2);

						}
					}
				}
			}
		} else {
			Logger.logDebug("Parsing failed!");
		}

	}

	private void runAnyTest() {
		Logger.logDebug();


	}

	/**
	 * Lazy and idempotent: a second call keeps the existing queue and its listener.
	 */
	private void initSession() {
		if (session == null) {
			ConnectionCallbacks callback = new ConnectionCallbacks();
			session = new FotaRequestQueue(callback);
		}
	}

	/**
	 * Each callback chooses the button whose request it answers, so the right button turns green
	 * or red: connection results go to connectButton, status info and timeout to readDtcButton,
	 * bank text and send failure to getSwVersionButton, extended error and receive failure to
	 * eventUploadButton.
	 */
	@SuppressLint("SetTextI18n")
	private class ConnectionCallbacks implements FotaRequestQueue.FotaListener {
		@Override
		public void onTextResult(String text) {
			runOnUiThread(new UiUpdateTask("Connected ", text, 0, connectButton));
		}

		@Override
		public void onErrorWithCode(int errorCode, int status) {
			runOnUiThread(new UiUpdateTask("Connection failed: ", ",\n GAT status: " + status, errorCode,
					connectButton));
		}

		/**
		 * Appends to what is already shown, so this text follows the earlier connection message
		 * rather than replacing it.
		 */
		@Override
		public void onAccepted() {
			String existing = messagesTextView.getText().toString();
			runOnUiThread(new UiUpdateTask(existing, ",\nAccess challenge OK", 0, connectButton));
		}

		@Override
		public void onStatusError(int errorCode) {
			String existing = messagesTextView.getText().toString();
			runOnUiThread(new UiUpdateTask(existing, ",\nAccess challenge failed: ", errorCode, connectButton));
		}

		/**
		 * Codes are joined with a trailing ", " after each one, so two codes give "A, B, "; an
		 * empty report shows a fixed message.
		 */
		@Override
		public void onStatusInfo(DtcReport list) {
			StringBuilder sb = new StringBuilder();
			if (list.getCount() > 0) {
				for (String code : list.getCodes()) {
					sb.append(code).append(", ");
				}
			} else {
				sb.append("No trouble codes detected");
			}
			runOnUiThread(new UiUpdateTask(sb.toString(), "", 0, readDtcButton));
		}

		@Override
		public void onTimeout(int errorCode) {
			runOnUiThread(new UiUpdateTask("DTC read failed: ", "", errorCode, readDtcButton));
		}

		@Override
		public void onBankText(String version, String product) {
			runOnUiThread(new UiUpdateTask("Firmware version " + version, ", product: " + product, 0, getSwVersionButton));
		}

		@Override
		public void onSendFailed(int errorCode) {
			runOnUiThread(new UiUpdateTask("Firmware version failed: ", "", errorCode, getSwVersionButton));
		}

		/**
		 * A zero error code is passed, so this result is always shown in green.
		 */
		@Override
		public void onExtendedError(int count, int number, int remaining) {
			runOnUiThread(new UiUpdateTask("Upload start, packet: " + count, ", received: " + number + ", remaining: " + remaining, 0,
							eventUploadButton));
		}

		@Override
		public void onReceiveFailed(int errorCode) {
			runOnUiThread(new UiUpdateTask("Upload start failed: ", "", errorCode, eventUploadButton));
		}
	}

	/**
	 * Runs on the UI thread through runOnUiThread; every field is fixed when the task is built, so
	 * the callback thread only supplies values.
	 */
	private class UiUpdateTask implements Runnable {
		private final String text;
		private final int color;
		private final AppCompatButton button;

		UiUpdateTask(String existing, String text, int errorCode, AppCompatButton button) {
			String newText;
			int newColor;
			// Error code 0 means success: green, and the text is existing + text. Any other code
			// inserts ErrorMessages.describeCode between them and uses red; for example
			// onErrorWithCode(5, 133) gives "Connection failed: " + describeCode(5) + ",\n GAT
			// status: 133".
			if (errorCode == 0) {
				newText = existing;
				newColor = R.color.looper_green;
			} else {
				newText = existing + ErrorMessages.describeCode(errorCode);
				newColor = R.color.looper_red;
			}
			this.text = newText + text;
			this.color = newColor;
			this.button = button;
		}

		@Override
		public void run() {
			messagesTextView.setText(text);
			setButtonColor(button, color);
			setProgressVisible(false);
		}
	}

	/**
	 * Any failure before the send, or a send that returns false, leaves the last reason on screen
	 * and marks connectButton red, whichever button started it.
	 */
	@SuppressLint("SetTextI18n")
	private void connectToCar() {
		// The configured label is compared with each car's param1; the first equal match wins.
		String serial = UiSettings.getLabel(getApplicationContext());
		CarSyncManager manager = new CarSyncManager();
		List<CarData> userCars = manager.getCars();
		CarData selected = null;
		for (CarData car : userCars) {
			String sid = car.getParam1(); //serial
			if (sid != null && sid.equals(serial)) {
				selected = car;
				break;
			}
		}
		// reason is updated as each step passes, so what is shown names the first step that
		// failed.
		boolean sent = false;
		String reason = "No car with valid reader found!";
		if (selected != null) {
			String mac = selected.getParam3(); //mac
			if (!AppUtils.isNullOrEmpty(mac)) {
				// Called before a new connection is started.
				BleConnection.finishRequest();
				reason = "No bluetooth engine!";
				ObdConnection bleEngine = ObdConnection.getInstance();
				// session must be set here; onClick guarantees this by calling initSession first.
				if (bleEngine != null && session != null) {
					bleEngine.setCallback(session);
					// The progress bar appears only if this call returns true; on false the method
					// falls through to the failure branch below.
					sent = bleEngine.sendAtCommand(mac);
					if (sent) {
						messagesTextView.setText("Connecting to " + selected.getParam1() + " ..");
						setProgressVisible(true);
					}
				}
			} else {
				reason = "No MAC, mac: " + mac;
			}
		}
		if (!sent) {
			messagesTextView.setText(reason);
			setButtonColor(connectButton, R.color.looper_red);
		}
	}

	/**
	 * Takes a color resource id and resolves it, unlike disconnect, which sets a color int
	 * directly.
	 */
	private void setButtonColor(AppCompatButton button, int color) {
		Context context = getApplicationContext();
		int fgColor = ContextCompat.getColor(context, color);
		button.setTextColor(fgColor);
	}

	private void disconnect() {
		BleConnection.kill();
		// As a color int, -1 is 0xFFFFFFFF, opaque white, and it is used for all four request
		// buttons.
		int fgColor = -1;
		connectButton.setTextColor(fgColor);
		readDtcButton.setTextColor(fgColor);
		getSwVersionButton.setTextColor(fgColor);
		eventUploadButton.setTextColor(fgColor);
		messagesTextView.setText("");
		setProgressVisible(false);
	}



}
