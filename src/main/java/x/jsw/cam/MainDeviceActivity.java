package x.jsw.cam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

import x.jsw.cam.Bean.BindUserJson;
import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.UserInfo;
import x.jsw.cam.DataBase.Device;
import x.jsw.cam.UI.xDevListAdapter;
import x.jsw.cam.UI.xToast;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.CueTone;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.SharedPreferencesMaganger;
import x1.zxing.ui.CaptureActivity;

public class MainDeviceActivity extends Activity implements
		IVideoDataCallCack {
	private MediaPlayer player;
	/**
	 * Result code that goBack hands back to the calling activity.
	 */
	public static int DEVICE_CODE =5;
	private xDevListAdapter adapter;
	/**
	 * Created once and then reused, so repeated lookups update one dialog instead of stacking new
	 * ones.
	 */
	private Dialog BindUserInfoDialog = null;
	private Device device;
	private String accessToken;
	private String userid;
	private boolean isScan;
	private DevInfo devInfo;
	/**
	 * The single list behind the adapter and the one goBack returns. getBindDevice, a successful
	 * bind and GET_DEVINFO add to it; updateDevListForDel removes from it.
	 */
	private ArrayList<DevInfo> devList = new ArrayList<DevInfo>();
	private ListView devListView;
	
	/**
	 * Extra key under which the scan activity returns its decoded text; onActivityResult reads it.
	 */
	public static final String DataTransportKEY = "user@mail.example";
	/**
	 * Set by bindDevice and later copied into every device that OnCallbackFunForComData builds, so
	 * that callback labels a device with the most recent bind name.
	 */
	private String remark; 
	private OnlineService ons;
	/**
	 * Values for Message.what; each background request posts exactly one of these to mHandler.
	 */
	private static int BIND_SUCCESS = 0;
	private static int BIND_FAIL = 1;
	private static int UNBIND_SUCCESS = 2;
	private static int UNBIND_FAIL = 3;
	private static int GET_BINDINFO = 4;
	private static int GET_DEVINFO = 5;
	private static int BINDLIMT=6;
	private CueTone cueTone;
	/**
	 * Passed to startActivityForResult; onActivityResult ignores results that carry any other
	 * code.
	 */
	private int REQUEST_CODE = 20140510;
	Locale locale;
	String country;
	/**
	 * Built while the activity is being constructed, so handleMessage runs on the main thread;
	 * background task code reaches the views only through these messages.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == BIND_SUCCESS) {
				// The payload is "devId:::remark", so "A1:::Kitchen" adds device "A1" labelled
				// "Kitchen"; a remark that itself contains ":::" reaches the list only up to that
				// point.
				String tmp = (String) msg.obj;
				xToast.makeText(MainDeviceActivity.this,
						R.string.DeviceList_Bind_Success).show();
				updateDevListForBind(tmp.split(":::")[0], tmp.split(":::")[1]);
				// A successful bind closes the screen and returns the updated list to the caller.
				goBack(null);
			} else if (msg.what == BIND_FAIL) {
				xToast.makeText(MainDeviceActivity.this,
						R.string.DeviceList_Bind_Fail).show();
			} else if (msg.what == UNBIND_SUCCESS) {
				updateDevListForDel((String) msg.obj);
				xToast.makeText(MainDeviceActivity.this,
						R.string.DeviceList_UnBind_Success).show();
			} else if (msg.what == UNBIND_FAIL) {
				xToast.makeText(MainDeviceActivity.this,
						R.string.DeviceList_UnBind_Fail).show();
			} else if (msg.what == GET_BINDINFO) {
				// GET_BINDINFO and BINDLIMT both carry the server's user list and share one
				// dialog, differing only in its title; a null list shows nothing.
				@SuppressWarnings("unchecked")
				ArrayList<UserInfo> userList = (ArrayList<UserInfo>) msg.obj;
				if (userList != null) {
					ShowBindUsetInfoDialog(userList,getResources().getString(R.string.DeviceList_Binded));
				}
			}else if(msg.what == GET_DEVINFO){
				devList.add((DevInfo) msg.obj);
				adapter.notifyDataSetChanged();
			}else if(msg.what == BINDLIMT){
				@SuppressWarnings("unchecked")
				ArrayList<UserInfo> userList = (ArrayList<UserInfo>) msg.obj;
				if (userList != null) {
					ShowBindUsetInfoDialog(userList,getResources().getString(R.string.DeviceList_Bind_Max));
				}
			}
		}
	};

	/**
	 * 显示已绑定该设备的用户列表
	 * 
	 * @param list
	 * @param title
	 */
	private void ShowBindUsetInfoDialog(ArrayList<UserInfo> list,String title) {
		// Builds one line per user from labelled nickname, level and bind time; an empty list
		// gives an empty message.
		String strMsg = "";
		for (UserInfo u : list) {
			strMsg += getResources().getString(R.string.DeviceList_NickName)
					+ u.getNickname();
			strMsg += getResources().getString(R.string.DeviceList_Level)
					+ u.getLevel();
			strMsg += getResources().getString(R.string.DeviceList_Date)
					+ u.getBind_time();
			strMsg += "\n";
		}

		if (BindUserInfoDialog == null) {
			BindUserInfoDialog = new AlertDialog.Builder(MainDeviceActivity.this)
					.setTitle(title)
					.setMessage(strMsg)
					.setPositiveButton(R.string.app_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {

								}
							}).create();
		}
		// Title and message are set again on every call because the builder's values apply only
		// when the dialog is first created.
		BindUserInfoDialog.setTitle(title);
		((AlertDialog) BindUserInfoDialog).setMessage(strMsg);
		if (!BindUserInfoDialog.isShowing()) {
			BindUserInfoDialog.show();
		}

	}

	/**
	 * 绑定设备 METHOD GET
	 * PARAMS 格式 ?devid={devid}&remark={remark}&userid={userid}&access_token=
	 * {access_token}&lan={lan}&state={state}
	 * 
	 * @param bindedDevice
	 * @return
	 */
	public String bindDevice(String bindedDevice, String name) {
		
		// An empty name becomes a default label followed by the next list position; with two
		// devices already listed the suffix is 3. The name must not be null.
		if (name.equals(""))
			remark = this.getString(R.string.WillAddDevice_Add_defaultname) + (devList.size()+1);
		else
			remark = name;
		
		// Blocking network call; it runs from BindDeviceTask.doInBackground, off the main thread.
		String singleRes = HttpUtils.submitGetData("https://cloud.example/api/dev/", getParams(bindedDevice, remark),"utf-8");
		
		
		BindUserJson buj = new Gson().fromJson(singleRes, BindUserJson.class);
		// "200" means bound, "203" means the device's user limit is reached (the reply's user list
		// is shown), and any other result is a failure.
		if (buj.getResult().equals("200")) {
			Message msg = new Message();
			msg.what = BIND_SUCCESS;
			// Uses the ":::" separator that handleMessage splits on.
			msg.obj = bindedDevice+":::"+remark;
			mHandler.sendMessage(msg);
			// On success the device is also stored locally under the current user and kept in
			// JswUtil.bindedDevice.
			device.insert(bindedDevice, remark,SharedPreferencesMaganger.getUser(this));
			JswUtil.bindedDevice = bindedDevice;
			// Swaps the add_device sound prepared in onCreate for the success sound.
			player.release();
			player = MediaPlayer.create(this, R.raw.add_success);
			player.setLooping(false);
			player.start();
		} else if (buj.getResult().equals("203")) {
			Message msg = new Message();
			msg.what = BINDLIMT;
			msg.obj = buj.getUser_data();
			mHandler.sendMessage(msg);
		} else{
			Message msg = new Message();
			msg.what = BIND_FAIL;
			mHandler.sendMessage(msg);
		}
		return singleRes;
	}

	/**
	 * 获取绑定信息，这里使用异步任务去完成
	 * 
	 * @param devid
	 * @return
	 */
	private String getBindInfo(String devid){
		// Same parameters without a remark; the reply's user data is posted even when null, and
		// handleMessage then skips it.
		String singleRes = HttpUtils.submitGetData("https://cloud.example/api/dev/user", getParams(devid, ""),"utf-8");
		BindUserJson buj = new Gson().fromJson(singleRes, BindUserJson.class);
		Message msg = new Message();
		msg.what = GET_BINDINFO;
		msg.obj = buj.getUser_data();
		mHandler.sendMessage(msg);
		return singleRes;
	}
	
	private String unbindDevice(String devid) {
		
		String singleRes = HttpUtils.submitDelData("https://cloud.example/api/dev/",getParams(devid, ""));
		
		// Success is detected by the text "success" anywhere in the reply, with no JSON parsing;
		// only on success is the id carried so the row can be removed.
		if (singleRes.indexOf("success") != -1) {
			Message msg = new Message();
			msg.obj = devid;
			msg.what = UNBIND_SUCCESS;
			mHandler.sendMessage(msg);
		} else{
			Message msg = new Message();
			msg.what = UNBIND_FAIL;
			mHandler.sendMessage(msg);
		}
		return singleRes;
	}

	/**
	 * Builds the query string, starting with "?". devid and remark are left out when empty, while
	 * userid, access_token, lan and state are always added, state last with no trailing "&". For
	 * devid "A1" and no remark it gives "?devid=A1&userid=…&access_token=…&lan=…&state=…". Only
	 * the remark is URL-encoded; if encoding throws, the remark is dropped and the rest is still
	 * built.
	 */
	private String getParams(String devid, String remark) {
		String state = JswUtil.getState();
		
		StringBuffer params = new StringBuffer();
		params.append("?");
		if (!devid.equals(""))
			params.append("devid=" + devid + "&");
		if (!remark.equals("")) {
			try {
				params.append("remark=" + URLEncoder.encode(remark, "utf-8")+ "&");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		params.append("userid=" + userid + "&");
		params.append("access_token=" + accessToken + "&");
		params.append("lan=" + JswUtil.isZh(this) + "&");
		params.append("state=" + state);
		
		return params.toString();
	}

	private void getBindDevice() {

		// The extra is an Object[] because goBack stores devList.toArray(); each element is cast
		// back to DevInfo. With no extra the list stays empty, but the adapter is still attached.
		Object[] tmp = (Object[]) MainDeviceActivity.this.getIntent().getSerializableExtra("devList");
		if (tmp != null) {
			for (int i = 0; i < tmp.length; i++) {
				DevInfo _dev = (DevInfo) (tmp[i]);
				devList.add(_dev);
				System.out.println(_dev.getRemark()+".......");
			}
		}
		// The adapter gets this same list instance, so later additions show after
		// notifyDataSetChanged.
		adapter = new xDevListAdapter(MainDeviceActivity.this, devList, new DelDeviceOnlickListener());
		devListView.setAdapter(adapter);
	}

	/**
	 * The execute argument picks the operation: 1 binds, 2 fetches bound users, and any other
	 * value (0 is used) unbinds. With no argument nothing runs and "" is returned.
	 */
	private class BindDeviceTask extends AsyncTask<Integer, String, String> {

		String devid;
		String name;

		public BindDeviceTask(String devid, String name) {
			this.devid = devid;
			this.name = name;
		}

		@Override
		protected String doInBackground(Integer... param) {
			String res = "";
			int state = 0;
			if (param.length > 0) {
				state = param[0];
				switch (state) {
				case 1:
					res = bindDevice(devid,name);
					break;
				case 2:
					res = getBindInfo(devid);
					break;
				default:
					res = unbindDevice(devid);
					break;
				}
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			result.equals("");
		}
	}

	public class DelDeviceOnlickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Each row's delete control carries its position as a text tag, which is parsed back
			// into an index into devList before starting an unbind.
			int position = Integer.parseInt(v.getTag().toString());
			new BindDeviceTask(devList.get(position).getDevId(), "")
					.execute(0);
		}
	}

	private void updateDevListForBind(String devId, String devRemark) {
		devList.add(new DevInfo(devId, devRemark));
		adapter.DataSource = devList;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Removes the first matching device and its local record. The break leaves the loop right
	 * after the removal, before the iterator could see the changed list. The adapter is then
	 * rebuilt rather than notified, and any exception is logged and swallowed.
	 */
	private void updateDevListForDel(String devId) {
		try {
			for (DevInfo _dev : devList) {
				if (_dev.getDevId().equals(devId)) {
					devList.remove(_dev);
					device.del(SharedPreferencesMaganger.getUser(this), devId);
					break;
				}
			}
			 System.out.println(devList.size());
		     adapter = new xDevListAdapter(MainDeviceActivity.this, devList, new DelDeviceOnlickListener());
		     devListView.setAdapter(adapter);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void ShowSysScanView(View view) {
		
		// The scanner opens only after login; its result comes back through onActivityResult with
		// REQUEST_CODE.
		if (JswUtil.isLogin) {
			Intent intent = new Intent();
			intent.setClass(MainDeviceActivity.this, CaptureActivity.class);
			startActivityForResult(intent, REQUEST_CODE);
		} else {
			xToast.makeText(this, "需要登录后才能绑定设备").show();
		}

	}

	private void initView() {
		
		cueTone = new CueTone(this);
		devListView = (ListView) this.findViewById(R.id.dev_list);
		devListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println(devList.get(position).getDevId());
				// Tapping a row fetches that device's bound users (argument 2) and shows them in
				// the shared dialog.
				new BindDeviceTask(devList.get(position).getDevId(), "").execute(2);
			}

		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			try {
				if (requestCode == REQUEST_CODE) {
					String resultString = data.getExtras().getString(MainDeviceActivity.DataTransportKEY);
					if (isPrivateURI(resultString)){
						String devId = Uri.parse(resultString).getQueryParameter("u");
						// Plays the add_device sound that onCreate prepared.
						player.start();
						showUpdateDevNameDialog(devId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Both buttons bind the device: Add uses the typed name, and cancel binds with an empty name
	 * so that bindDevice picks the default label.
	 */
	private void showUpdateDevNameDialog(final String devid) {
		final Dialog d = new Dialog(MainDeviceActivity.this, R.style.dialog);
		d.setCanceledOnTouchOutside(false);
		View captureView = ((LayoutInflater) MainDeviceActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.dialog_update_name, null);
		d.setContentView(captureView);

		// This later call wins, so a touch outside closes the dialog without binding anything.
		d.setCanceledOnTouchOutside(true);
		d.show();

		final EditText nameText = (EditText) d.getWindow().findViewById(
				R.id.devname_edit);

		TextView titleText = (TextView) d.getWindow().findViewById(
				R.id.devname_title);
		titleText.setText(formatString(devid));

		Button btnAdd = (Button) d.getWindow().findViewById(
				R.id.updatename_btn);
		Button btnExit = (Button) d.getWindow().findViewById(
				R.id.updatename_cancal_btn);

		btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new BindDeviceTask(devid,nameText.getText().toString()).execute(1);
				d.dismiss();
			}
		});

		btnExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new BindDeviceTask(devid,"").execute(1);
				d.dismiss();
			}
		});
	}
	
	
	private boolean isPrivateURI(String input){
		boolean temp = false;
		if (input != null){
			if (input.startsWith("p2p://dev/"))
				temp = true;
		}
		return temp;
	}
	
	private String formatString(String value) {
		return String.format(
				getString(R.string.DeviceList_Add_User),
				value);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_device);
		MyApplication.getInstance().addActivity(this);
		device = new Device(MainDeviceActivity.this);
		// The AccessToken, userid and scan extras must be present; getParams sends the first two
		// with every request.
		accessToken = MainDeviceActivity.this.getIntent().getExtras().getString("AccessToken");
		userid = MainDeviceActivity.this.getIntent().getExtras().getString("userid");
		isScan = MainDeviceActivity.this.getIntent().getExtras().getBoolean("scan");
		/**
		 * 国际化
		 */
		locale = MainDeviceActivity.this.getResources().getConfiguration().locale;
		country = locale.getCountry();
		ons = OnlineService.getInstance();
		// Registers this activity for OnlineService callbacks so that OnCallbackFunForComData
		// receives device data.
		ons.setCallBackData(this);
		// initView must run before getBindDevice, which sets the adapter on the view that initView
		// looks up.
		initView();
		getBindDevice();
		
		if (isScan == true) {
			this.ShowSysScanView(null);
		}
		// Created last; it is first played only after a scan returns.
		player = MediaPlayer.create(this, R.raw.add_device);
		player.setLooping(false);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode){
		case KeyEvent.KEYCODE_BACK:
			// Back goes through goBack so the caller receives the list rather than a plain finish.
			goBack(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	public void goBack(View view) {
		Intent intent = new Intent();
		// Stored as an Object[] under "devList", the same form that getBindDevice reads.
		intent.putExtra("devList", devList.toArray());
		this.setResult(DEVICE_CODE, intent);
		this.finish();
	}
	
	public void goRegister(View view) {
		Intent intent = new Intent();
		intent.setClass(MainDeviceActivity.this, MainRegisterActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void OnCallbackFunForComData(int arg0, int arg1, int arg2,	String Strv) {
		
		// Only 0x77 is handled. Strv holds ";"-separated key=value pairs, so
		// "devid=A1;status=1;devtype=x" gives id "A1", status 1 and video type "x". split("=", -1)
		// keeps an empty value, a field without "=" throws, and unknown keys are ignored. status
		// must parse as an int.
		if (arg0 == 0x77) {
			System.out.println(Strv+">>>>>>>>>>>>>>>>>");
			String[] fields = Strv.split(";");
			DevInfo _dev = new DevInfo();
			for(int i = 0;i<fields.length;i++){
				String field= fields[i];
				String key = field.split("=")[0];
				String value = field.split("=", -1)[1];
				System.out.println(key+">>>>>>>>>>>>>>>>>"+value);
				if(key.equals("devid")){
					_dev.setDevId(value);
				}
				if(key.equals("pwd") && (value != null || !value.equals(""))){
					_dev.setPassword(value);
				}
				if(key.equals("status")){
					_dev.setStatus(Integer.parseInt(value));
				}
				if(key.equals("devtype")){
					_dev.setVideotype(value);
				}
				if(key.equals("audiotype")){
					_dev.setAudioType(value);
				}
			}
			_dev.setRemark(remark);
			
			// Posted through mHandler so that the list and adapter change on the main thread.
			Message msg = new Message();
			msg.what = GET_DEVINFO;
			msg.obj = _dev;
			mHandler.sendMessage(msg);
		}

	}

	/**
	 * These remaining callbacks are required by IVideoDataCallCack and do nothing here.
	 */
	@Override
	public void OnCallbackFunForLanDate(String arg0, String arg1, int arg2,int arg3, int arg4, String arg5) {

	}

	@Override
	public void OnCallbackFunForDataServer(String Strv, ByteBuffer buf,
			int flag, int width, int height, int Length) {

	}

	@Override
	public void OnCallbackFunForGetItem(byte[] Data, int Flag) {

	}

	@Override
	public void OnCallbackFunForRegionMonServer(int flag) {

	}

	@Override
	public void OnCallbackFunForUnDecodeDataServer(String Streamid,
			byte[] byData, int uType, int uLength, int curIndex, int totalLen,
			int timestamp) {

	}
}
