/*
 * Edits a device's Wi-Fi settings over the LAN through the OnlineService SDK. At startup it reads
 * the current settings as "name=value;" pairs, which fill the SSID field, the on/off switch, the
 * MAC and the security types. A search asks the device to scan. The result arrives asynchronously
 * in OnCallbackFunForLanDate, is parsed into wifiInfoList, and opens ViewOfSettingSelect. The
 * index the user picks there comes back in onActivityResult. Saving builds one settings string
 * from the fields and the chosen network, then shows the reboot dialog if the SDK call does not
 * return -1.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.WifiInfo;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;

public class ViewOfSettingWifi extends Activity implements IVideoDataCallCack{
	/**
	 * Serves as both the request code and the result code that onActivityResult requires before it
	 * accepts a selection.
	 */
	private static final int wifi_CODE = 8;
	/**
	 * Security and encryption types read at startup; processData sends these only when no scan
	 * list exists.
	 */
	private String wifiSatype;//保存当前连接的WIFI参数
	private String wifiEntype;
	private EditText pwdEdit;//WIFI密码输入框
	private EditText ssidEdit;//WIFI SSID输入框
	private ImageView wifiSwitchImg;//WIFI开关图片
	private ImageView showSwitchImg;//WIFI 密码可见图片
	private List<WifiInfo> wifiInfoList;//保存SSID的WifiInfo
	private String[] ssid;//SSID列表
	private boolean isShowPwd = false;//密码是否可见
	/**
	 * Sent as the second argument of setLanWifi; 1 shows the parameter layout and 0 hides it.
	 */
	private int open = 1;//WIFI开关的状态，默认为开
	private String info;//切换界面时传过来的名称
	/**
	 * Index into both ssid and wifiInfoList; it stays 0 until a selection comes back.
	 */
	private int wifiIndex;//用户选择的WIFI下标
	private ProgressDialog progressDialog = null;//等待提示框
	private DevInfo devInfo;//设备对象
	private OnlineService ons;//SDK对象
	private String wifiMac;//wifi mac

	/**
	 * 获取无线WIFI
	 */
	public void SearchWifi(View v) {
		// A non-null list means an earlier scan found at least one network, because getWifiSSID
		// resets an empty result to null.
		if(wifiInfoList != null){
			goWifiSSID();
		}else{
			showProgressDialog();
			// Returns before the scan finishes; the networks arrive later through
			// OnCallbackFunForLanDate with message id "301".
			ons.getLanGetWifiSid(devInfo.getHkid(), wifiMac, 0);
		}
	}
	
	/**
	 * 显示等待提示框
	 */
	private void showProgressDialog(){
		progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.WifiConfig_Searching));
		progressDialog.setCancelable(true);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				// Returning true consumes every key, so the back key closes the wait dialog only
				// through ShowCloseDialog.
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					ShowCloseDialog();
				}
				return true;
			}
		});
	}
	
	/**
	 * 关闭等待提示框
	 */
	private void ShowCloseDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}
	
	/**
	 * 显示重启提示框
	 */
	private void showRestoreDialog(){
		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(R.layout.dialog_reboot);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		Button btn = (Button) dialog.getWindow().findViewById(R.id.reboot_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
	}
	
	/**
	 * 打开WIFI SSID列表
	 */
	public void goWifiSSID() {
		// Closes the wait dialog left open by a search before the selection screen covers this
		// one.
		ShowCloseDialog();
		Intent intent = new Intent();
		intent.setClass(ViewOfSettingWifi.this, ViewOfSettingSelect.class);
		Bundle bundle = new Bundle();
		bundle.putString("function", "ssid");
		// Entries are in wifiInfoList order, so the position returned is valid for both arrays.
		bundle.putStringArray("info", ssid);
		bundle.putString("name", ssidEdit.getText().toString());
		intent.putExtras(bundle);
		startActivityForResult(intent, wifi_CODE);
	}
	
	/**
	 * 显示WIFI密码
	 */
	public void ShowPwd(View v) {
		if (isShowPwd) {
			isShowPwd = false;
			showSwitchImg.setBackgroundResource(R.drawable.swich_off);
			pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			isShowPwd = true;
			showSwitchImg.setBackgroundResource(R.drawable.swich_on);
			pwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	}

	/**
	 * 保存数据
	 */
	public void savedata(View v) {
		// The first argument is fixed at 1; a result of -1 counts as failure, and then no dialog
		// appears.
		if (ons.setLanWifi(1,open, processData()) != -1) {
			showRestoreDialog();
		}
	}

	/**
	 * WIFI 开关控制
	 */
	public void setWifiSwitch(View v) {
		if (open == 1) {
			findViewById(R.id.setting_wifi_param_layout).setVisibility(View.GONE);
			wifiSwitchImg.setBackgroundResource(R.drawable.swich_off);
			this.open = 0;
		} else {
			findViewById(R.id.setting_wifi_param_layout).setVisibility(View.VISIBLE);
			wifiSwitchImg.setBackgroundResource(R.drawable.swich_on);
			this.open = 1;
		}
	}
	
	/**
	 * 处理数据
	 */
	private String processData(){
		// For example, SSID "Home", password "p" and MAC "M" give
		// "sid=Home;pswd=p;mac=M;satype=S;entype=E;". Field values are inserted as typed.
		String result = "sid="+ssidEdit.getText().toString()+";pswd="+pwdEdit.getText().toString()+";mac="+wifiMac;
		// After a scan, the types come from the entry at wifiIndex rather than from the ones read
		// at startup.
		if(wifiInfoList!=null){
			result += ";satype="+wifiInfoList.get(wifiIndex).getSafeType()+";entype="+wifiInfoList.get(wifiIndex).getEncryType()+";";
		}else{
			result += ";satype="+wifiSatype+";entype="+wifiEntype+";";
		}
		return result;
	}

	/**
	 * 根据传过来的值，获取设置的WIFI数据
	 * @param info WIFI属性数据 
	 */
	private void getWifiMac(String info) {
		// Each piece must contain "="; it is split at the first one, so a value may hold further
		// "=" signs. For example, "mac=M;open=0;sid=Home" sets wifiMac to "M", hides the parameter
		// layout and fills the SSID field. Unknown names are ignored.
		String[] data = info.split(";");
		for (int i = 0; i < data.length; i++) {
			String name = data[i].substring(0, data[i].indexOf("="));
			String value = data[i].substring(data[i].indexOf("=") + 1, data[i].length());
			System.out.println(name+"="+value);
			if (name.equals("mac")) {
				wifiMac = value;
			}
			if (name.equals("open")) {
				// A value that is not a number throws NumberFormatException. The switch view is
				// updated at once.
				open = Integer.parseInt(value);
				getWifiSwitch();
			}
			if (name.equals("sid")) {
				ssidEdit.setText(value);
			}
			if (name.equals("satype")) {
				wifiSatype = value;
			}
			if (name.equals("entype")) {
				wifiEntype = value;
			}
		}
	}

	/**
	 * WIFI 开关状态显示
	 */
	private void getWifiSwitch() {
		// Only the off state changes the switch image; the on state keeps the image from the
		// layout.
		if (open == 1) {
			findViewById(R.id.setting_wifi_param_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.setting_wifi_param_layout).setVisibility(View.GONE);
			wifiSwitchImg.setBackgroundResource(R.drawable.swich_off);
		}
	}

	/**
	 * 获取SSID值，初始化WifiInfo对象
	 */
	private void getData(String[] result){
		// Once this list holds a network, SearchWifi opens the selection screen directly and does
		// not ask the device to scan again.
		wifiInfoList = new ArrayList<WifiInfo>();
		if (result.length > 0) {
			String[] data;
			WifiInfo wifiInfo;
			for (int i = 0; i < result.length; i++) {
				// Each entry must have three ";"-separated fields, in the order SSID, encryption
				// type, security type. For example, "Home;E;S" yields SSID "Home". Entries with an
				// empty SSID are skipped.
				data = result[i].split(";");
				wifiInfo = new WifiInfo();
				if(!data[0].equals("")){
					wifiInfo.setSSID(data[0]);
					wifiInfo.setEncryType(data[1]);
					wifiInfo.setSafeType(data[2]);
					wifiInfoList.add(wifiInfo);
				}
			}
			getWifiSSID();
		}
	}
	
	/**
	 * 获取SSID值，并打开SSID列表
	 */
	private void getWifiSSID(){
		if(wifiInfoList.size() > 0){
			// Rebuilt in list order so that a returned position matches wifiInfoList.
			ssid = new String[wifiInfoList.size()];
			for (int i = 0; i < wifiInfoList.size(); i++) {
				ssid[i] = wifiInfoList.get(i).getSSID();
			}
			goWifiSSID();
		} else {
			// Nothing to choose: the wait ends, the next search asks again, and a save keeps the
			// types read at startup.
			ShowCloseDialog();
			wifiInfoList = null;
		}
	}
	
	/**
	 * 初始化view对象
	 */
	private void initView(){
		ssidEdit = (EditText) findViewById(R.id.setting_wifi_SSID_text);
		pwdEdit = (EditText) findViewById(R.id.setting_wifi_pwd_edit);
		wifiSwitchImg = (ImageView) findViewById(R.id.setting_wifi_swich_img);
		showSwitchImg = (ImageView) findViewById(R.id.setting_wifi_showpwd_img);
	}
	
	/**
	 * 返回键
	 */
	public void goBack(View v){
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 未选择直接返回时没有回传数据
		if (data == null) {
			return;
		}
		Bundle bData = data.getExtras();
		int position = bData.getInt("result");
		// The position is applied only when this screen's request returns with the same code.
		if (requestCode == wifi_CODE && resultCode == wifi_CODE) {
			ssidEdit.setText(ssid[position]);
			wifiIndex = position;
			System.out.println(ssid[position]+";"+"satype="+wifiInfoList.get(wifiIndex).getSafeType()+";entype="+wifiInfoList.get(wifiIndex).getEncryType());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_wifi);
		MyApplication.getInstance().addActivity(this);
		initView();
		devInfo = (DevInfo) getIntent().getSerializableExtra("devInfo");
		ons = OnlineService.getInstance();
		// Makes this activity the SDK callback receiver, so the scan result reaches
		// OnCallbackFunForLanDate.
		ons.setCallBackData(ViewOfSettingWifi.this);
		info = getIntent().getStringExtra("info");
		
		// Reads synchronously and needs the "devInfo" extra; without it getDevId fails before any
		// field is filled.
		getWifiMac(ons.getLanSysInfo(204, devInfo.getDevId()));
	}

	/**
	 * Callbacks other than the LAN one are ignored here.
	 */
	@Override
	public void OnCallbackFunForComData(int plugId, int equipId, int serial, String jsStr) {}
	@Override
	public void OnCallbackFunForUnDecodeDataServer(String cmd, byte[] data, int len, int TransCode, int group, int item, int serial) {}
	@Override
	public void OnCallbackFunForGetItem(byte[]data, int len) {}
	@Override
	public void OnCallbackFunForRegionMonServer(int ret) {}
	@Override
	public void OnCallbackFunForDataServer(String cmd, ByteBuffer data, int len, int mask, int flag, int serial) {}
	
	@Override
	public void OnCallbackFunForLanDate(String msgID, String networks, int ret, int devId,int chl,String mac) {
		// Only message "301" carries scan results; networks are separated by ":".
		if(msgID.equals("301")){
			getData(networks.split(":"));
		}
	}
}
