/*
 * Edits the alarm e-mail settings of a camera. onCreate reads the device, registers for callbacks
 * and requests the current settings over LAN or WAN. The reply arrives through
 * OnCallbackFunForComData (command 120) or OnCallbackFunForLanDate (command "305"), and getData
 * fills the fields from its "key=value;" text on the UI thread. The security and picture-count
 * choices go through ViewOfSettingSelect and come back as indexes. saveData writes the form back
 * with flag 0 when the activity is destroyed, and with flag 1 from the test button, whose return
 * value decides which toast appears.
 */
package x.jsw.cam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;

import x.jsw.cam.Bean.DevInfo;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;

public class ViewOfSettingEmail extends Activity implements IVideoDataCallCack {
	private OnlineService ons;

	private EditText receiverEdit, sendEdit, serverEdit, portEdit, userEdit,
			passwrodEdit;

	/**
	 * The index in this array is the entype value sent and received: 0 is NO, 1 is SSL, 2 is TSL.
	 */
	private String[] security = { "NO", "SSL", "TSL" };
	private int securityValue;
	/**
	 * Must equal ViewOfSettingSelect.security_CODE (6).
	 */
	private static final int security_CODE = 6;

	private TextView securityText;

	private TextView picText;
	/**
	 * The count value is the index, so index 2 holds "2".
	 */
	private String[] picCount = {"0", "1", "2", "3"};
	private int picValue;
	private static final int pic_CODE = 7;
	
	private Button testBtn;
	private DevInfo devInfo;

	/**
	 * Parses the fetched record; each pair must contain '=', or substring throws. entype and count
	 * are parsed as integers and used as array indexes, so entype must be 0 to 2 and count 0 to 3;
	 * "entype=1" shows SSL. Keys not listed here are ignored.
	 */
	private void getData(String data) {
		String[] pairs = data.split(";");
		if (pairs.length > 0) {
			for (int i = 0; i < pairs.length; i++) {
				String key = pairs[i].substring(0, pairs[i].indexOf("="));
				String value = pairs[i].substring(pairs[i].indexOf("=") + 1,
						pairs[i].length());
				if (key.equals("sedemail")) {
					sendEdit.setText(value);
				}
				if (key.equals("reemail")) {
					receiverEdit.setText(value);
				}
				if (key.equals("smtpser")) {
					serverEdit.setText(value);
				}
				if (key.equals("port")) {
					portEdit.setText(value);
				}
				if (key.equals("user")) {
					userEdit.setText(value);
				}
				if (key.equals("pwd")) {
					passwrodEdit.setText(value);

				}
				if (key.equals("entype")) {

					securityValue = Integer.parseInt(value);
					securityText.setText(security[securityValue]);

				}
				
				if (key.equals("count")) {
					picValue = Integer.parseInt(value);
					picText.setText(picCount[picValue]);

				}
			}
		}
	}

	private void initView() {

		receiverEdit = (EditText) findViewById(R.id.setting_email_receiver_edit);
		sendEdit = (EditText) findViewById(R.id.setting_email_send_edit);
		serverEdit = (EditText) findViewById(R.id.setting_email_server_edit);
		portEdit = (EditText) findViewById(R.id.setting_email_port_edit);
		userEdit = (EditText) findViewById(R.id.setting_email_user_edit);
		passwrodEdit = (EditText) findViewById(R.id.setting_email_password_edit);

		securityText = (TextView) findViewById(R.id.setting_email_security_edit);
		
		picText = (TextView) findViewById(R.id.setting_email_pic_text);
		testBtn = (Button) findViewById(R.id.setting_email_test_btn);

	}

	private String processData(int flag) {
		// Builds the record, for example
		// "sedemail=a;reemail=b;smtpser=s;user=u;pwd=p;count=2;flag=1;entype=1". It has no
		// trailing ';'. flag is the argument: 0 on a plain save and 1 for a test mail.
		return "sedemail=" + sendEdit.getText().toString()+ ";"+
				"reemail=" + receiverEdit.getText().toString()+ ";"+
				"smtpser=" + serverEdit.getText().toString()+ ";"+
				"user=" + userEdit.getText().toString()+ ";"+
				"pwd=" + passwrodEdit.getText().toString()+ ";"+
				"count=" + picValue + ";"+
				"flag=" + flag + ";"+
				"entype=" + securityValue;
	}

	/**
	 * netType 1 means LAN, addressed by hkid; any other value goes over WAN by device id. The
	 * service's return value is passed back unchanged.
	 */
	private int saveData(int flag) {
		if (devInfo.getNetType() == 1){
			return ons.setLanAlarmEmail(devInfo.getHkid(), processData(flag));
		}else{
			return ons.setWanAlarmEmail(devInfo.getDevId(), processData(flag));
		}
		
	}

	@Override
	public void OnCallbackFunForComData(int CmdId, int arg1, int arg2,
			final String AttachValueBuf) {
		if (CmdId == 120) {
			// getData sets widget text, so it is posted to the UI thread whatever thread delivers
			// the callback.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getData(AttachValueBuf);

				}
			});

		}

	}

	@Override
	public void OnCallbackFunForDataServer(String arg0, ByteBuffer arg1,
			int arg2, int arg3, int arg4, int arg5) {

	}

	@Override
	public void OnCallbackFunForGetItem(byte[] arg0, int arg1) {

	}

	@Override
	public void OnCallbackFunForLanDate(String cmd, String arg1, int arg2,
			int arg3, int arg4, final String audioType) {
		
		if (cmd.equals("305")) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getData(audioType);

				}
			});
		}
	}

	@Override
	public void OnCallbackFunForRegionMonServer(int arg0) {

	}

	@Override
	public void OnCallbackFunForUnDecodeDataServer(String arg0, byte[] arg1,
			int arg2, int arg3, int arg4, int arg5, int arg6) {

	}

	/**
	 * Only finishes; the save happens in onDestroy.
	 */
	public void goBack(View v) {
		finish();
	}
	
	public void goPic(View v) {

		Intent intent = new Intent();
		intent.setClass(this, ViewOfSettingSelect.class);
		Bundle data = new Bundle();
		data.putString("function", "pic");
		data.putStringArray("info", picCount);
		data.putString("name", picText.getText().toString());
		intent.putExtras(data);
		startActivityForResult(intent, pic_CODE);

	}

	public void goSecurity(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ViewOfSettingSelect.class);
		Bundle data = new Bundle();
		data.putString("function", "security");
		data.putStringArray("info", security);
		data.putString("name", securityText.getText().toString());
		intent.putExtras(data);
		startActivityForResult(intent, security_CODE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Bundle bData = data.getExtras();
		// position is the index tapped in ViewOfSettingSelect. A cancel returns RESULT_CANCELED
		// (0) with result -1, which matches neither branch.
		int position = bData.getInt("result");
			
		if (requestCode == security_CODE && resultCode == security_CODE) {
			securityText.setText(security[position]);
			securityValue = position;
		}
		
		// Only the result code is checked here. ViewOfSettingSelect returns 7 only for "pic".
		if (resultCode == pic_CODE) {
			
			System.out.println(":"+position);
			picText.setText(picCount[position]);
			picValue = position;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_email);
		MyApplication.getInstance().addActivity(this);
		// initView runs first so the views exist when the reply is parsed.
		initView();
		devInfo = (DevInfo) this.getIntent().getSerializableExtra("devInfo");
		ons = OnlineService.getInstance();
		ons.setCallBackData(this);

		// Asked the same way saveData writes: LAN by hkid, else WAN by device id (answered by 120).
		if (devInfo.getNetType() == 1){
			ons.getLanAlarmEmail(devInfo.getHkid());
		}else{
			ons.getWanAlarmEmail(devInfo.getDevId());
		}

	}

	@Override
	protected void onDestroy() {
		// Saves with flag 0 before the callback is cleared and before super.onDestroy, so every
		// close of the screen writes the form.
		saveData(0);
		ons.setCallBackData(null);
		super.onDestroy();
	}

	public void sendTestMail(View v) {
		
		// Sends the current form with flag 1, the test-mail marker.
		int result = saveData(1);
		// The service returns -1 for failure, and any other value counts as sent.
		if (result != -1) {
			Toast.makeText(
					this,
					getResources().getString(
							R.string.EmailConfig_checkEmailSuccess) + " "
							+ receiverEdit.getText().toString(), Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(
					this,
					getResources().getString(
							R.string.EmailConfig_checkEmailFailed),
					Toast.LENGTH_LONG).show();
		}

	}

}
