/*
 * Runs the main camera screen: it logs in, keeps the bound and LAN-found device lists, streams one
 * device's video onto a SurfaceView, and offers PTZ, recording, capture, audio listening and
 * charging commands. onCreate fills the lists from the intent, or from the local database in AP
 * mode, then either plays a bound LAN device at once or logs into OnlineService. The service
 * answers through the OnCallbackFun* methods: login success leads to device-info and status
 * queries, and an online status reply calls playVideo. Decoded frames are copied into the shared
 * VideoBit bitmap and drawn on the surface, while mHandler carries view updates to the UI thread.
 * A watchdog thread re-queries the current device after 15 seconds without a frame. stopVideo must
 * close the current call before a new one starts, because callID and useDev hold only one call at
 * a time.
 */
package x.jsw.cam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bluemor.reddotface.view.DragLayout;
import com.google.gson.Gson;
import com.nineoldandroids.view.ViewHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.UserInfo;
import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.Account;
import x.jsw.cam.DataBase.Device;
import x.jsw.cam.DataBase.Event;
import x.jsw.cam.UI.ActionSheet;
import x.jsw.cam.UI.Global;
import x.jsw.cam.UI.xDevListForMainAdapter;
import x.jsw.cam.UI.xMainMenu;
import x.jsw.cam.UI.xMenuListAdapter;
import x.jsw.cam.UI.xProgressDialog;
import x.jsw.cam.UI.xToast;
import x.jsw.cam.UI.xToastHelpDialog;
import x.jsw.cam.wxapi.WXEntryActivity;

import x1.Studio.Core.IVideoDataCallCack;
import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.MD5Util;
import x1.Studio.Core.Util.SharedPreferencesMaganger;

/**
 * Implements the service data callback (registered in onResume), the surface callback (whose
 * methods are empty) and the action-sheet listener used for the charging menu.
 */
public class MainActivity extends FragmentActivity implements
		IVideoDataCallCack, Callback, ActionSheet.ActionSheetListener {

	// UI
	private DragLayout dl;
	/**
	 * Its alpha follows the drag percent of the side menu, so it fades out as the menu opens.
	 */
	private ImageView iv_icon;
	private ImageView iv_bottom;

	private TextView batteryTv, alarmCountText, connectTipTv, mainDevTitle,
			mainUserName;
	/**
	 * Indexed by the battery codes in the callbacks: 106 shows index 0, 107 index 1 and 108 index
	 * 2.
	 */
	private String[] battery = new String[] { "40%", "70%", "100%" };
	private ImageView batteryIcon;

	private RelativeLayout userInfoLayout;
	private RelativeLayout callStateLayout;
	private ListView listView, mainMenuList;
	private PopupWindow popupWindow;
	/**
	 * Created together with the popup in initPopWindow; onActivityResult swaps its DataSource when
	 * the bound list changes.
	 */
	private xDevListForMainAdapter adapter;

	private ImageView connectingIv;
	/**
	 * timer drives the connecting animation, and animIndex (0 to 15) picks the current frame from
	 * callAnim.
	 */
	private Timer timer;
	private TimerTask timerTask;
	private int animIndex;
	private int[] callAnim;

	private ImageButton playBtn, ptzUp, ptzDown, ptzLeft, ptzRigth;
	private RadioGroup radiogroup;
	private RadioButton radio1, radio2, radio3;

	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;

	// data
	private UserInfo userInfo;
	private Device device;
	private String userId;
	private String AccessToken;
	private String tag = this.getClass().getName();

	/**
	 * Frame size of the current stream, set by initPlayer on the first frame and passed to the AVI
	 * header in record.
	 */
	private int videoWi, videoHi;
	private int Height, Width;

	/**
	 * Device picked in the popup, or the first bound device after a JSON login; callDevice calls
	 * it.
	 */
	private String selDevid;
	/**
	 * Non-null only while a video call is open; listen and record refuse to work without it, and
	 * stopVideo clears it.
	 */
	private String callID;

	/**
	 * Device being played; a net type of 1 means the LAN calls keyed by hkid, any other value the
	 * WAN calls keyed by devId.
	 */
	private DevInfo useDev;
	/**
	 * devListForBind holds the devices bound to the account; devList is read only by
	 * getDevListStateEX.
	 */
	private List<DevInfo> devList, devListForBind;
	/**
	 * Devices found on the LAN, passed in by the launching screen; it is never null once initData
	 * has run.
	 */
	private ArrayList<DevInfo> lanDevList;
	/**
	 * VideoBit is the RGB_565 frame buffer sized to the stream; stopVideo sets it to null so
	 * frames that arrive later are dropped.
	 */
	private Bitmap logoBitmap, VideoBit;
	/**
	 * A null RectOfRegion makes drawBitmap use the whole frame as its source, and RectOfScale
	 * stretches that frame to the surface size.
	 */
	private RectF RectOfScale;
	private Rect RectOfRegion;

	private OnlineService ons;

	// handler message codes and request codes
	private static int SET_NICK_NAME = 0;
	/**
	 * The codes up to DEV_RENOTCONNECT are msg.what values for mHandler; the public codes are
	 * request codes for startActivityForResult, so equal numbers in the two groups do not clash.
	 */
	private static int SET_LOGO_URL = 1;
	private static int SET_LOGO_BIT = 2;
	private static int SET_ALARM_COUNT = 3;
	private static int SET_DEV_TITLE = 4;
	private static int CALL_VIDEO = 5;
	private static int CAll_VIDEO_SUCCESS = 6;
	private static int SHOW_NEED_BIND = 7;
	private static int SHOW_BAD_NET = 8;
	private static int DEV_NOTCONNECT = 9;
	private static int DEV_RENOTCONNECT = 10;
	public static int SOUND_CODE = 2;
	public static int UPDATE_COED = 4;
	public static int DEVICE_CODE = 5;
	/**
	 * Stream type sent with every call: 1 when radio1 is checked and 0 when radio2 is checked.
	 */
	private int steramType = 0;

	/**
	 * True for two seconds after the first back press, and a second press in that window exits.
	 */
	private Boolean isExit = false;

	// 视频参数
	private boolean isPlayVideoAutoPtz = false;
	private boolean isRecordVideo = false;
	private boolean isListen = false;
	private boolean VideoInited = false;
	/**
	 * Keeps DelayTimerThread looping; setting it to false stops the watchdog, as onDestroy,
	 * goDevice and the bind dialog do.
	 */
	private boolean isTimeout = true;
	private boolean isWan = false;
	private boolean isOnline = false;
	/**
	 * True from playVideo until its delayed call actually starts, so status replies that arrive
	 * meanwhile cannot start a second call.
	 */
	private boolean isPlayVideo = false;
	private Dialog CloseDialog = null;
	private Dialog NeedBindDialog = null;
	/**
	 * Seconds since the last frame; every frame resets it to 0 and the watchdog counts it up.
	 */
	private int timeoutCount = 0;
	private boolean ischarger = false;
	/**
	 * Set by the first playVideo; after that, choosing a device in the popup starts a call right
	 * away.
	 */
	private boolean isPlayer = false;
	private String audioCallID;
	private String audioSayID;
	Locale local;
	String country;
	
	/**
	 * Counts failed animation rounds; after the third, the help tip replaces the connecting text.
	 */
	private int animPlayCount = 1;

	/**
	 * Built on the main thread while the activity is set up, so handleMessage runs there;
	 * background threads such as the one in initData post view changes through it.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == SET_NICK_NAME) {
				String text = (String) msg.obj;
				mainUserName.setText(text);
			} else if (msg.what == SET_LOGO_URL) {
				String url = (String) msg.obj;
				Bitmap bmp;
				// A null URL, an empty one or the literal text "null" all fall back to the
				// launcher icon.
				if (url == null || url.equals("null") || url.equals("")) {
					bmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_launcher);
				} else {
					bmp = HttpUtils.getbitmap(url);
				}
				iv_bottom.setImageBitmap(bmp);
				logoBitmap = bmp;
			} else if (msg.what == SET_LOGO_BIT) {
				Bitmap bit = (Bitmap) msg.obj;
				if (bit == null) {
					bit = BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_launcher);
				}
				// The bitmap is kept in logoBitmap even when the view is missing, because
				// goUpdateInfo sends it on.
				if (iv_bottom != null)
					iv_bottom.setImageBitmap(bit);
				logoBitmap = bit;
			} else if (msg.what == SET_ALARM_COUNT) {
				// Hides the unread badge; clearEventCount sends this before it marks the events as
				// read.
				alarmCountText.setVisibility(View.GONE);
			} else if (msg.what == CALL_VIDEO) {
				findViewById(R.id.play_icon).setVisibility(View.INVISIBLE);
				callStateLayout.setVisibility(View.VISIBLE);
				connectingIv.setVisibility(View.VISIBLE);
				// Shows the connecting overlay and restarts the frame animation from its first
				// frame.
				startConnectingAnim();
				connectTipTv.setText(R.string.Video_Connecting);

			} else if (msg.what == CAll_VIDEO_SUCCESS) {
				stopConnectingAnim();
				callStateLayout.setVisibility(View.GONE);
			} else if (msg.what == SET_DEV_TITLE) {
				String title = (String) msg.obj;
				mainDevTitle.setText(title);
			} else if (msg.what == SHOW_NEED_BIND) {
				ShowNeedBindDialog();
			} else if (msg.what == SHOW_BAD_NET) {
				ShowNetBadDialog();
			} else if (msg.what == DEV_NOTCONNECT) {
				xToast.makeText(MainActivity.this, R.string.Device_NotCinnect)
						.show();
			} else if (msg.what == DEV_RENOTCONNECT) {
				xToast.makeText(MainActivity.this,
						R.string.DeviceList_state_Discontinue).show();
			} else if (msg.what == DEV_RENOTCONNECT) {
				xToast.makeText(MainActivity.this,
						R.string.DeviceList_state_Discontinue).show();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initSystem runs before initView and initData, and initView before initData, because
		// initData writes to alarmCountText, which initView looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		MyApplication.getInstance().addActivity(this);
		device = new Device(this);
		ons = OnlineService.getInstance();

		local = getResources().getConfiguration().locale;
		country = local.getCountry();
		// Any country other than "CN" gets the English advert image.
		if (!country.equals("CN")) {
			ons.downloadAd("http://www.vendor.example/en/ad/images/1.png");
		} else {
			ons.downloadAd("http://www.vendor.example/cn/ad/images/ad1.png");
		}

		// 初始化相关的参数
		initSystem();
		initDragLayout();
		initView();
		initConnectingAnim();
		initData();

		// 登陆服务

		if (JswUtil.isAp) {
			if ((lanDevList.size() > 0) && (lanDevList != null)) {
				search: for (DevInfo lan : lanDevList) {
					for (DevInfo dev : devListForBind) {
						if (lan.getDevId().equals(dev.getDevId())) {
							playVideo(lan);
							break search;
						}
					}
				}
			} else {
				mHandler.sendEmptyMessage(DEV_NOTCONNECT);
			}
		} else {
			// Login success arrives later as iDataType 0 in OnCallbackFunForComData, which then
			// requests device info.
			loginScc();
		}

		// Starts the frame watchdog, which runs even before any call exists.
		new DelayTimerThread().start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the watchdog loop before the call is closed.
		isTimeout = false;
		stopConnectingAnim();
		stopVideo();
	}

	// paints the surface black twice to clear both buffers
	private void ClearScreenForCall() {
		// lockCanvas returns null while the surface does not exist yet; in that case nothing is
		// drawn.
		Canvas c = mSurfaceHolder.lockCanvas(null);
		if (c != null) {
			c.drawColor(Color.BLACK);
			mSurfaceHolder.unlockCanvasAndPost(c);
			// A second black frame is posted so that both buffers of the double-buffered surface
			// are cleared, not only the one just shown.
			Canvas c1 = mSurfaceHolder.lockCanvas(null);
			c1.drawColor(Color.BLACK);
			mSurfaceHolder.unlockCanvasAndPost(c1);
		}
	}

	// ShowNeedBindDialog
	private void ShowNeedBindDialog() {

		// Stops the watchdog so it does not re-query devices while the user is asked to bind one.
		isTimeout = false;
		if (NeedBindDialog == null) {
			// The dialog is built once and reused; its only button opens device management in scan
			// mode.
			NeedBindDialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.Video_Unbind))
					.setPositiveButton(getString(R.string.Video_Bind),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									goDevice(true);

								}
							}).create();

		}
		// Showing only when hidden keeps repeated SHOW_NEED_BIND messages from stacking dialogs.
		if (!NeedBindDialog.isShowing()) {
			NeedBindDialog.show();
		}

	}

	private void ShowNetBadDialog() {

		if (CloseDialog == null) {
			// Both buttons end the app; the second one opens the system Wi-Fi settings first.
			CloseDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.Video_Network_Exception)
					.setPositiveButton(R.string.app_exit,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									exitApp();

								}
							})
					.setNegativeButton(R.string.Video_Network_config,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									startActivity(new Intent(
											Settings.ACTION_WIFI_SETTINGS));
									exitApp();
								}
							}).create();

		}
		if (!CloseDialog.isShowing()) {
			CloseDialog.show();
		}

	}

	/**
	 * Prefers the first bound device, in bound-list order, that is also on the LAN. Otherwise it
	 * asks the server for the state of every bound device; each reply arrives as iDataType 119,
	 * and the first online one is played. An empty bound list brings up the bind dialog.
	 */
	private void autoCallFirstDevice() {

		if (devListForBind.size() > 0) {
			for (DevInfo dev : devListForBind) {
				for (DevInfo lan : lanDevList) {
					if (dev.getDevId().equals(lan.getDevId())) {
						playVideo(lan);
						return;
					}
				}
			}

			for (DevInfo dev : devListForBind) {
				ons.getState(dev.getDevId());
			}
		} else {
			mHandler.sendEmptyMessage(SHOW_NEED_BIND);
		}
	}

	private void clearEventCount() {
		Message msg = new Message();
		msg.what = SET_ALARM_COUNT;
		mHandler.sendMessage(msg);

		// Marks the stored events as read after the badge has been hidden.
		new Event(this).update();
	}

	private void exitApp() {

		// Closes the call, quits the service and finishes every tracked activity before the
		// process ends.
		stopVideo();
		ons.quitSysm();
		MyApplication.getInstance().finishAllActivity();
		System.exit(0);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void exitBy2Click() {
		if (!isExit) {
			isExit = true;
			xToast.makeText(MainActivity.this, R.string.app_exit_again).show();
			// A fresh Timer clears the flag after 2000 ms: a press at 0 ms followed by one at 1500
			// ms exits, while a second press at 2500 ms only shows the toast again.
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			exitApp();
		}
	}

	private void getDevListStateEX() {
		// Builds a query of the form devid0=A;devid1=B; from devList, then replaces devList with a
		// new empty list before the query is sent.
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < devList.size(); i++) {
			buffer.append("devid" + i + "=" + devList.get(i).getDevId() + ";");
		}
		devList = new ArrayList<DevInfo>();
		ons.getDevStatusEx(buffer.toString(), devList.size());
	}

	private String getRequestParams() {
		Account user = new Account(this).GetDefault();
		String userName = user.getUserName();
		String password = user.getPassWord();
		String timestamp = JswUtil.getTimestamp();
		String state = JswUtil.getState();
		// The signature input is built from the timestamp, userId and state, and only its MD5 hash
		// is sent.
		String sign = JswUtil.getSign(timestamp, userId, "", "", state);
		StringBuffer sb = new StringBuffer();
		sb.append("username=" + userName + "&");
		sb.append("password=" + password + "&");
		sb.append("timestamp=" + timestamp + "&");
		sb.append("appid=" + JswUtil.appid + "&");
		sb.append("sign=" + MD5Util.string2MD5(sign) + "&");
		sb.append("state=" + state);
		sb.append("lan=" + JswUtil.isZh(this) + "&");
		try {
			// The joined string is encoded in one call, so its '=' and '&' characters are
			// percent-encoded too; an encoding failure gives an empty string.
			return URLEncoder.encode(sb.toString(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	private String getUserAccessToken() {
		String path = "https://cloud.vendor.example/api/user/access_token";
		// Sends a synchronous HTTP GET, so it must not run on the UI thread.
		String json = HttpUtils.submitGetData(path, getRequestParams(), "utf-8");
		Gson gson = new Gson();
		UserJson user = gson.fromJson(json, UserJson.class);
		return user.getAccess_token();
	}

	private void goDevice(boolean isScan) {
		// Stops the watchdog and closes any open call before device management opens; the
		// connecting overlay is shown in the meantime.
		isTimeout = false;

		if (callID != null) {
			stopVideo();
			mHandler.sendEmptyMessage(CALL_VIDEO);
		}

		Intent intent = new Intent();
		intent.setClass(MainActivity.this, MainDeviceActivity.class);
		intent.putExtra("AccessToken", AccessToken);
		intent.putExtra("userid", userId);
		if (devListForBind != null)
			intent.putExtra("devList", devListForBind.toArray());
		intent.putExtra("scan", isScan);
		// The result comes back under DEVICE_CODE and is handled by the last branch of
		// onActivityResult.
		startActivityForResult(intent, DEVICE_CODE);
	}

	private void goRank() {
		Intent intent = new Intent();
		intent.setClass(this, MainRankActivity.class);
		startActivity(intent);
	}

	private void goSmartLinkWifi() {
		
		
		// Needs at least one device stored locally for the current user; otherwise the bind dialog
		// is shown.
		if(device.GetDevList(SharedPreferencesMaganger.getUser(this)).size()==0)
		{
			ShowNeedBindDialog();
			return ;
		}
		
		Intent intent = new Intent();
		intent.setClass(this, ViewOfSettingWifiNew.class);
		intent.putExtra("smart", true);
		startActivity(intent);
	}

	private void goSoundWifi() {
		
		
		if(device.GetDevList(SharedPreferencesMaganger.getUser(this)).size()==0)
		{
			ShowNeedBindDialog();
			return ;
		}
		
		// 关闭视频
		stopVideo();

		Intent intent = new Intent();
		intent.setClass(this, ViewOfSettingWifiNew.class);
		Bundle bundle = new Bundle();
		intent.putExtras(bundle);
		startActivityForResult(intent, SOUND_CODE);
	}

	private void goWeb() {
		Intent intent = new Intent();

		if (!country.equals("CN")) {
			intent.putExtra("url", "http://www.vendor.example/en/open");
		} else {
			intent.putExtra("url", "http://www.vendor.example/cn/open");
		}

		intent.setClass(this, MainWebActivity.class);
		startActivity(intent);
	}

	private void initConnectingAnim() {
		// Sixteen frames; AnimTimerTask wraps after index 15 and treats that as one failed round.
		callAnim = new int[16];
		callAnim[0] = R.drawable.calling_1;
		callAnim[1] = R.drawable.calling_2;
		callAnim[2] = R.drawable.calling_3;
		callAnim[3] = R.drawable.calling_4;
		callAnim[4] = R.drawable.calling_5;
		callAnim[5] = R.drawable.calling_6;
		callAnim[6] = R.drawable.calling_7;
		callAnim[7] = R.drawable.calling_8;
		callAnim[8] = R.drawable.calling_9;
		callAnim[9] = R.drawable.calling_10;
		callAnim[10] = R.drawable.calling_11;
		callAnim[11] = R.drawable.calling_12;
		callAnim[12] = R.drawable.calling_13;
		callAnim[13] = R.drawable.calling_14;
		callAnim[14] = R.drawable.calling_15;
		callAnim[15] = R.drawable.calling_16;
	}

	private void initData() {
		// Serializable arrays come back from the extras as Object[], so each element is cast to
		// DevInfo below.
		Object[] objs = (Object[]) getIntent().getSerializableExtra("lanDevList");
		logoBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);
		if (JswUtil.isAp) {
			// In AP mode the bound list comes only from the local database, and userId stays null.
			devListForBind = device.GetDevList(SharedPreferencesMaganger.getUser(this));
		} else {
			String json = getIntent().getExtras().getString("jsonData");

			if (json != null && !json.equals("")) {
				Gson gson = new Gson();
				UserJson user = gson.fromJson(json, UserJson.class);
				if (user != null) {
					userInfo = user.getUser_data();
					userId = user.getUserid();
					AccessToken = user.getAccess_token();
					devListForBind = user.getDev_data();
					// All local devices of this user are deleted and the server's list is inserted
					// again, so the local database matches the last login.
					device.delAllDevice(SharedPreferencesMaganger.getUser(this));
					if ((devListForBind != null) && (devListForBind.size() > 0)) {
						for (DevInfo dev : devListForBind) {
							device.insert(dev.getDevId(), dev.getRemark(),SharedPreferencesMaganger.getUser(this));
						}
						selDevid = devListForBind.get(0).getDevId();
					}
				}
			}
		}

		lanDevList = new ArrayList<DevInfo>();
		if (objs!=null) {

			for (int i = 0; i < objs.length; i++) {
				DevInfo dev = (DevInfo) objs[i];
				lanDevList.add(dev);
			}
		}

		// userId is only set by the JSON path; the avatar is fetched on a thread because
		// showUserInfo may download it.
		if (userId != null) {
			new Thread() {
				public void run() {
					showUserInfo(null, userInfo.getLogo_url(),
							userInfo.getNickname(), userInfo.getUsername());
				};
			}.start();

		}

		// Shows the badge with the unread count only when there are unread events.
		int EventCount = new Event().GetisReadEventCount(MainActivity.this);
		if (EventCount > 0) {
			alarmCountText.setText(EventCount + "");
			alarmCountText.setVisibility(View.VISIBLE);
		}
	}

	private void initDragLayout() {
		dl = (DragLayout) findViewById(R.id.dl);
		// The menu starts closed whatever state the layout was left in.
		dl.close();
		dl.setDragListener(new DragLayout.DragListener() {
			/**
			 * when the main page close
			 */
			@Override
			public void onClose() {
			}

			/**
			 * when the menu page open
			 */
			@Override
			public void onOpen() {

			}

			/**
			 * monitor drag event
			 */
			@Override
			public void onDrag(float percent) {
				// percent runs from 0 (closed) to 1 (open); at 0.25 the icon has alpha 0.75.
				ViewHelper.setAlpha(iv_icon, 1 - percent);

			}
		});
	}

	/**
	 * Called from the frame callback on the first frame after each call starts, since playVideo
	 * resets VideoInited.
	 */
	private void initPlayer(int width, int height) {
		VideoInited = true;
		// setDafaultBattery posts through runOnUiThread, so it works from the callback's thread.
		setDafaultBattery(false);
		ClearScreenForCall();
		videoHi = height;
		videoWi = width;
		// RGB_565 uses 2 bytes per pixel, so a 640x480 stream needs 614400 bytes in each frame
		// buffer passed to copyPixelsFromBuffer.
		VideoBit = Bitmap.createBitmap(width, height, Config.RGB_565);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Width = dm.widthPixels;
		Height = dm.heightPixels;

		RectOfRegion = null;
		// The target is the whole surface, so the frame is stretched to fill it whatever its
		// aspect ratio.
		RectOfScale = new RectF(0, 0, mSurfaceView.getWidth(),
				mSurfaceView.getHeight());
		mHandler.sendEmptyMessage(CAll_VIDEO_SUCCESS);
	}

	private void initSystem() {
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.v(tag, "initSystem........");
		// Registers for decoded video and audio data from the service; the frames then arrive in
		// OnCallbackFunForDataServer.
		ons.regionVideoDataServer();
		ons.regionAudioDataServer();
	}

	private void initView() {
		Log.v(tag, "initView........");
		callStateLayout = (RelativeLayout) findViewById(R.id.call_state_layout);
		mainUserName = (TextView) findViewById(R.id.main_user_name);
		batteryTv = (TextView) findViewById(R.id.battery_tv);
		connectTipTv = (TextView) findViewById(R.id.video_connecting_tv);
		batteryIcon = (ImageView) findViewById(R.id.battery_icon);
		userInfoLayout = (RelativeLayout) findViewById(R.id.UserInfolayout);
		userInfoLayout.setOnClickListener(new UserInfoBtnOnlickListener());

		mainDevTitle = (TextView) findViewById(R.id.main_dev_title);

		ptzLeft = (ImageButton) findViewById(R.id.button_ptz_left);
		// Direction codes 1 to 4 mean left, right, up and down; 0 is sent on release to stop.
		ptzLeft.setOnTouchListener(new PtzBtnOnTouchListener(1));
		ptzRigth = (ImageButton) findViewById(R.id.button_ptz_right);
		ptzRigth.setOnTouchListener(new PtzBtnOnTouchListener(2));
		playBtn = (ImageButton) findViewById(R.id.button_ptz_center);
		playBtn.setOnClickListener(new PlayBtnOnlickListener());
		ptzUp = (ImageButton) findViewById(R.id.button_ptz_up);
		ptzUp.setOnTouchListener(new PtzBtnOnTouchListener(3));
		ptzDown = (ImageButton) findViewById(R.id.button_ptz_down);
		ptzDown.setOnTouchListener(new PtzBtnOnTouchListener(4));
		radiogroup = (RadioGroup) findViewById(R.id.radiogroup1);
		radio1 = (RadioButton) findViewById(R.id.radiobutton1);
		radio2 = (RadioButton) findViewById(R.id.radiobutton2);
		// 以下只包括两个
		radiogroup.setOnCheckedChangeListener(new StreamOnCheckedChangeListener());

		// 获得屏幕的分辨率计算比例
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Width = dm.widthPixels;
		Height = dm.heightPixels;

		alarmCountText = (TextView) findViewById(R.id.alarmcount_text);
		iv_bottom = (ImageView) findViewById(R.id.iv_bottom);
		mSurfaceView = (SurfaceView) findViewById(R.id.video_view);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);

		iv_icon = (ImageView) findViewById(R.id.iv_icon);
		iv_icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dl.open();
			}
		});
		mainMenuList = (ListView) findViewById(R.id.lv);
		mainMenuList.setAdapter(new xMenuListAdapter(this, xMainMenu
				.getMenuItem(this)));
		mainMenuList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions follow the order of the items returned by xMainMenu.getMenuItem;
				// position 0 only closes the menu.
				switch (position) {
				case 0:
					dl.close();
					break;
				case 1:
					goFile();
					break;
				case 2:
					goDevice(false);
					break;
				case 3:
					goSoundWifi();
					break;
				case 4:
					goSmartLinkWifi();
					break;
				case 5:
					goWeb();
					break;
				}
			}
		});

		connectingIv = (ImageView) findViewById(R.id.video_connecting);
		connectingIv.setBackgroundResource(R.anim.connecting);
	}

	private String login() {
		Log.v(tag, "用户登录......");
		String path = "https://cloud.vendor.example/api/user/login";
		// Sends the same signed parameters as a synchronous POST and returns the raw response
		// text.
		return HttpUtils.submitPostData(path, getRequestParams(), "utf-8");
	}

	private void loginScc() {
		// Without a login flag no connection is tried, and the bad-network dialog offers exit or
		// Wi-Fi settings.
		if (JswUtil.isLogin) {
			ons.login("SCC_ACCOUNT_PLACEHOLDER", "SCC_ACCOUNT_PLACEHOLDER",
					SharedPreferencesMaganger.getServer(this));
		} else {
			mHandler.sendEmptyMessage(SHOW_BAD_NET);
		}
	}

	private void playAutoMode() {
		System.out.println("playAutoMode.......");
		isPlayVideoAutoPtz = true;
		// Auto PTZ mode 3 starts automatic movement; stopAutoMode sends 0 to end it.
		if (useDev.getNetType() == 1) {
			ons.setLanPTZAutoControl(useDev.getHkid(), 3, 0);
		} else {
			ons.setWanPTZAutoControl(useDev.getDevId(), 3, 0);
		}

	}

	// PlayVideo
	private void playVideo(final DevInfo useDev) {
		// The previous call is closed first, because callID and useDev can describe only one call.
		stopVideo();
		setDafaultBattery(true);
		isPlayVideo = true;
		this.useDev = useDev;
		isPlayer = true;
		isWan = (useDev.getNetType() != 1);
		System.out.println("PlayVideo>>>" + useDev.getDevId() + " " + isWan);
		// The call starts 500 ms later on the handler; until then isPlayVideo stays true, and
		// VideoInited is cleared so the next first frame sizes the buffer again.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				VideoInited = false;
				isPlayVideo = false;
				if (isWan) {
					// Uses the captured argument, not the field; a null password is replaced by a
					// fixed default.
					callID = ons.callWanVideoForAccess(0, useDev.getDevId(),
							useDev.getPassword() != null ? useDev.getPassword() : "123456",
							useDev.getVideotype(), steramType);
				} else {

					// The call ID is stored so stopVideo, listen and record can find the call.
					callID = ons.callLanVideo(useDev.getHkid(),
							useDev.getVideotype(), 0, steramType);
				}
			}
		}, 500);

	}

	private void setDafaultBattery(final boolean isDefault) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// true restores the neutral battery look and hides the level while a call starts;
				// false shows the level once frames arrive.
				if (isDefault) {
					findViewById(R.id.battery_layout).setBackgroundResource(
							R.drawable.battery_default);
					findViewById(R.id.battery_info).setVisibility(View.GONE);
				} else {

					findViewById(R.id.battery_layout).setBackgroundResource(
							R.drawable.button_battery);
					findViewById(R.id.battery_info).setVisibility(View.VISIBLE);
				}

			}
		});

	}

	/**
	 * Runs on a background thread because it may download the avatar. It posts SET_LOGO_BIT first
	 * and then SET_NICK_NAME; a null nickname falls back to the user name, which is also saved
	 * into userInfo.
	 */
	private void showUserInfo(Bitmap bit, String url, String name,
			String userName) {
		Message msg = new Message();
		if (bit == null) {
			Bitmap bmp;
			if (url == null || url.equals("null") || url.equals("")) {
				bmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher);
			} else {
				bmp = HttpUtils.getbitmap(url);
			}
			msg.obj = bmp;
			msg.what = SET_LOGO_BIT;
		} else {
			msg.obj = bit;
			msg.what = SET_LOGO_BIT;
		}
		mHandler.sendMessage(msg);

		msg = new Message();
		if (name == null) {
			msg.obj = userName;
			userInfo.setNickname(userName);
		} else {
			msg.obj = name;
		}
		msg.what = SET_NICK_NAME;
		mHandler.sendMessage(msg);
	}

	private void startConnectingAnim() {
		try {
			findViewById(R.id.video_connecting_tip).setVisibility(View.GONE);
			findViewById(R.id.video_connecting_help).setVisibility(View.GONE);
			connectTipTv.setVisibility(View.VISIBLE);
			animIndex = 0;
			// Any running timer is cancelled first, so only one animation ticks at a time.
			stopConnectingAnim();
			timer = new Timer();
			timerTask = new AnimTimerTask();
			// One frame every 2000 ms from now: ticks at 0, 2, … 30 s, and the 16th tick at 30 s
			// wraps and reports failure.
			timer.scheduleAtFixedRate(timerTask, 0, 2000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopAutoMode() {
		isPlayVideoAutoPtz = false;
		if (useDev.getNetType() == 1) {
			ons.setLanPTZAutoControl(useDev.getHkid(), 0, 0);
		} else {
			ons.setWanPTZAutoControl(useDev.getDevId(), 0, 0);
		}
		playBtn.setBackgroundResource(R.drawable.yuntai_play_1);
	}

	private void stopConnectingAnim() {
		try {
			if (timer != null) {
				// A cancelled Timer cannot be scheduled again, so startConnectingAnim always
				// builds a new one.
				timer.cancel();
				timer.purge();
				timer = null;
			}
			if (timerTask != null) {
				timerTask.cancel();
			}

		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	private void stopVideo() {

		// LAN calls are closed by ID alone, WAN calls by device ID plus call ID; an active
		// recording is stopped in both cases.
		if (useDev != null) {
			if (useDev.getNetType() == 1) {
				// lan
				if (callID != null) {
					ons.closeLanVideo(callID);
				}
				if (audioCallID != null) {
					ons.closeLanAudio(audioCallID);
				}
				if (audioSayID != null) {
					ons.closeLanAudioSay(audioSayID);
				}

				if (isRecordVideo) {
					ons.stopRecordClose();
				}
			} else {
				// wan
				if (callID != null) {
					ons.closeWanVideo(useDev.getDevId(), callID);
				}
				if (audioCallID != null) {
					ons.closeWanAudio(useDev.getDevId(), audioCallID);
				}
				if (audioSayID != null) {
					ons.closeWanAudioSay(useDev.getDevId(), audioSayID);
				}
				if (isRecordVideo) {
					ons.stopRecordClose();
				}
			}
		}
		// Frames still on their way now find a null buffer and are dropped before the screen is
		// cleared.
		VideoBit = null;
		ClearScreenForCall();

		callID = null;

	}

	/**
	 * Only true changes the icons; false only clears the flag.
	 */
	private void updateChargerState(boolean charging) {
		ischarger = charging;
		if (charging) {
			batteryIcon.setBackgroundResource(R.drawable.icon_battery);
			findViewById(R.id.battery_layout).setBackgroundResource(
					R.drawable.button_battery_s);
		}
	}

	// CallBack
	public void OnCallbackFunForComData(int iDataType, final int Reserved1,
			final int Reserved2, String AttachValue) {

		// Type 0 with Reserved1 0 is treated as login success: the WAN service is registered, WAN
		// info is requested for each bound device, and LAN info too for bound devices also seen on
		// the LAN.
		if ((iDataType == 0) && (Reserved1 == 0)) {
			// 好登陆后开启server
			Log.v(tag, "login success");
			ons.doRegWanService();

			if (devListForBind != null) {
				for (DevInfo dev : devListForBind) {

					// 获取在线设备信息
					ons.getWanSysDevInfo(dev.getDevId(), 0);

					for (DevInfo lan : lanDevList) {
						if (lan.getDevId().equals(dev.getDevId())) {
							ons.getLanSysDevInfo(lan.getHkid(), lan.getDevId());
						}
					}
				}
			}
		}
		// The view changes are posted to the UI thread; Reserved2 105 marks a battery report whose
		// level code is Reserved1 (106, 107 or 108).
		if (iDataType == 107) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (Reserved2 == 105) {
						Log.i(tag, "获取电量");
						if (Reserved1 == 106) {
							batteryIcon.setBackgroundResource(R.drawable.icon_battery);
							batteryTv.setText(battery[0]);
							findViewById(R.id.battery_layout).setBackgroundResource(R.drawable.battery_empty);
						} else {
							batteryIcon.setBackgroundResource(R.drawable.icon_battery_e);
							findViewById(R.id.battery_layout).setBackgroundResource(R.drawable.battery_default);
							if (Reserved1 == 107) {
								batteryTv.setText(battery[1]);
							}
							else if (Reserved1 == 108) {
								batteryTv.setText(battery[2]);
							}
						}
					}
				}
			});
		}	

		if (iDataType == 119) {
			try {
				Log.i(tag, "......getState>>" + AttachValue);
				// A status reply is a list of key=value pairs separated by ';', for example
				// devid=A1;pwd=;status=1;devtype=H264;audiotype=G711.
				String[] devinfo = AttachValue.split(";");
				DevInfo dev = new DevInfo();
				for (int i = 0; i < devinfo.length; i++) {
					String key = devinfo[i].split("=")[0];
					// The -1 limit keeps a trailing empty value, so "pwd=" gives "" and the
					// password stays unset; without it, index 1 would be missing.
					String value = devinfo[i].split("=", -1)[1];
					if (key.equals("devid")) {
						dev.setDevId(value);
					}
					if (key.equals("pwd")) {
						if (value != null && !value.equals("")) {
							dev.setPassword(value);
						}
					}

					if (key.equals("status")) {
						dev.setStatus(Integer.parseInt(value));
					}
					if (key.equals("devtype")) {
						dev.setVideotype(value);
					}
					if (key.equals("audiotype")) {
						dev.setAudioType(value);
					}
					// Devices built from a status reply are always WAN devices (net type 2).
					dev.setNetType(2);
				}
				Log.i(tag, "......State>>" + dev.getStatus()+".."+isPlayVideo);
				// Status 1 plays the device unless a call is already pending; any other status
				// sets animIndex to 15, so the next animation tick ends the round as a failure.
				if (dev.getStatus() == 1) {
					// 开始播放
					if (!isPlayVideo) {
						playVideo(dev);
					}
				} else {
					animIndex=15;
					mHandler.sendEmptyMessage(DEV_NOTCONNECT);
				}
			} catch (Exception e) {
				// A malformed pair, such as one without '=' or a non-numeric status, drops the
				// whole reply silently.
				return;
			}
		}
	}

	/**
	 * 显示类 回调
	 */
	public void OnCallbackFunForDataServer(String CallID, ByteBuffer data,
			int Width, int Height, int Type, int ReigonID) {
		// Each frame resets the watchdog count.
		timeoutCount = 0;
		if (!VideoInited) {
			initPlayer(Width, Height);

		}
		// A local copy is taken so that stopVideo nulling the field cannot swap the buffer between
		// the check and its use.
		Bitmap bit = VideoBit;
		if (bit == null) {
			return;
		}
		bit.copyPixelsFromBuffer(data);
		Canvas c = mSurfaceHolder.lockCanvas(null);
		if (c == null) {
			return;
		}
		c.drawColor(Color.BLACK);
		// The frame is drawn over black, from RectOfRegion (null means the whole bitmap) into
		// RectOfScale.
		c.drawBitmap(bit, RectOfRegion, RectOfScale, null);
		mSurfaceHolder.unlockCanvasAndPost(c);
	}

	/**
	 * 取方位的 bitmap 回调
	 */
	public void OnCallbackFunForGetItem(byte[] data, int bufSize) {

	}

	/**
	 * done lan video call back
	 */
	public void OnCallbackFunForLanDate(String AttachValue, String VideoType,
			final int iHKID, final int iChannal, int Flag, String AudioType) {

		// When LAN info arrives for the device in use, the call is restarted as a LAN call (net
		// type 1) with the reported hkid.
		if (useDev != null) {

			if (AttachValue.equals(useDev.getDevId())) {
				playVideo(new DevInfo(AttachValue, iHKID, VideoType, AudioType,
						1));
			}
		}

		// For AttachValue "302", iChannal 105 marks a battery report with its level in iHKID,
		// applied only while a call is open.
		if (AttachValue.equals("302")) {
			runOnUiThread(new Runnable() {
				public void run() {
					Log.e("OnCallbackFunForLanDate", iChannal + " " + iHKID);
					if (callID != null) {
						if (iChannal == 105) {
							Log.i(tag, "获取电量");
							if (iHKID == 106) {
								batteryIcon
										.setBackgroundResource(R.drawable.icon_battery);
								findViewById(R.id.battery_layout)
										.setBackgroundResource(
												R.drawable.battery_empty);
								batteryTv.setText(battery[0]);
							} else {
								batteryIcon
										.setBackgroundResource(R.drawable.icon_battery_e);
								findViewById(R.id.battery_layout)
										.setBackgroundResource(
												R.drawable.button_battery);
								if (iHKID == 107) {
									batteryTv.setText(battery[1]);
								} else if (iHKID == 108) {
									batteryTv.setText(battery[2]);
								}

							}
						}
					}
				}
			});

		}

	}

	/**
	 * 没有 decode 显示类 回调
	 */
	public void OnCallbackFunForUnDecodeDataServer(String CallID, byte data[],
			int Type, int Width, int Height, int DateLen, int ReigonID) {

	}

	public void OnCallbackFunForRegionMonServer(int iReigon) {

	}

	// UserClick
	public void callDevice(View v) {
		// Shows the overlay first; a matching LAN device plays at once, otherwise the status
		// query's reply (iDataType 119) starts the call.
		if (selDevid != null) {
			mHandler.sendEmptyMessage(CALL_VIDEO);
			if (lanDevList.size() > 0) {
				for (DevInfo lan : lanDevList) {
					if (selDevid.equals(lan.getDevId())) {

						playVideo(lan);

						return;
					}
				}
			}
			ons.getState(selDevid);
		}

	}

	public void capture(View v) {

		try {

			if (useDev != null) {

				// Captures go into a folder for each day under Global.root, named by time; any
				// exception is swallowed.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String date = df.format(new Date());
				String folderPath = Global.root + date;
				JswUtil.CheckDir(folderPath);
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				String fileName = sdf.format(new Date()) + ".png";
				ons.capture(folderPath, fileName, this);

			} else {
				xToast.makeText(this, R.string.Toast_NoDevice).show();
			}
		} catch (Exception e) {
		}
	}

	public void chongdian(View v) {
		if (useDev != null) {
			// The style is set before the sheet is built, so ActionSheet picks it up.
			setTheme(R.style.ActionSheetStyleIOS7);
			showActionSheet();
		} else {
			xToast.makeText(this, R.string.Toast_NoDevice).show();
		}
	}

	public void closeHelp(View v) {
		findViewById(R.id.call_help_layout).setVisibility(View.GONE);
	}

	public void goAbout(View v) {
		Intent intent = new Intent();
		intent.setClass(this, AboutActivity.class);
		startActivity(intent);
	}

	public void goEvent(View v) {
		// The badge is cleared and the events are marked read before the event list opens.
		clearEventCount();
		Intent intent = new Intent();
		intent.setClass(this, MainEventActivity.class);
		startActivity(intent);
	}

	public void goFile() {
		Intent intent = new Intent();
		intent.setClass(this, MainFileActivity.class);
		startActivity(intent);
	}

	public void goLogin() {
		// Stops the watchdog and finishes this screen, so the login screen replaces it.
		isTimeout = false;
		Intent intent = new Intent();
		intent.setClass(this, WXEntryActivity.class);
		startActivity(intent);
		this.finish();
	}

	public void goSetting(View v) {
		
		if (useDev != null) {
			Intent intent = new Intent();
			intent.setClass(this, MainSettingActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("devInfo", useDev);
			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			xToast.makeText(this, R.string.Toast_NoDevice).show();
		}
	}

	public void goUpdateInfo() {

		Intent intent = new Intent();
		intent.setClass(this, UpdateUserInfoActivity.class);
		intent.putExtra("userid", userId);
		intent.putExtra("AccessToken", AccessToken);
		System.out.println("........");
		// The compressed logo and the current call ID travel along; the result returns under
		// UPDATE_COED.
		intent.putExtra("logo",JswUtil.comp(logoBitmap));
		intent.putExtra("callid", callID);
		Bundle bundle = new Bundle();
		bundle.putSerializable("userData", userInfo);
		intent.putExtras(bundle);
		startActivityForResult(intent, UPDATE_COED);
	}

	public void initPopWindow(View v) {
		System.out.println(v.getWidth());
		if (devListForBind != null) {
			if (popupWindow == null) {
				// Built once, half as wide as the anchor view; later calls only show it again.
				popupWindow = new PopupWindow(
						findViewById(R.id.rl_title), v.getWidth() / 2,
						LayoutParams.WRAP_CONTENT);
				View view = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.item_popup_devlist, null);
				popupWindow.setContentView(view);
				listView = (ListView) view.findViewById(R.id.popdevlist);
				listView.setOnItemClickListener(new DevListItemOnlickListener());
				adapter = new xDevListForMainAdapter(this, devListForBind);
				listView.setAdapter(adapter);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setOutsideTouchable(true);
				popupWindow.setFocusable(true);
			}
				
			int[] posArr = new int[2];
			v.getLocationOnScreen(posArr);
			// Offsetting by a quarter of the width centres the half-width popup: an anchor at
			// x=100 that is 400 wide gives a 200-wide popup at x=200, centred on 300.
			popupWindow.showAtLocation(v,Gravity.NO_GRAVITY,posArr[0]+v.getWidth()/4,posArr[1]+v.getHeight());
		}

	}

	public void listen(View v) {
		if (useDev != null) {
			if (callID != null) {
				AudioManager audioManager = (AudioManager) this
						.getSystemService(Context.AUDIO_SERVICE);
				// The toggle needs an open call; each press opens or closes the listen stream and
				// swaps the button image.
				if (!isListen) {
					audioCallID = ons.callLanAudioListen(useDev.getHkid(),
							audioManager, useDev.getAudioType());
					isListen = true;
					xToast.makeText(this, R.string.DeviceList_CallDevice_Audio)
							.show();
					v.setBackground(this.getResources().getDrawable(
							R.drawable.button_audio_1));
				} else {
					isListen = false;
					if (audioCallID != null) {
						v.setBackground(this.getResources().getDrawable(
								R.drawable.button_audio_0));
						ons.closeLanAudio(audioCallID);
						audioCallID = null;
					}

					xToast.makeText(this,
							R.string.DeviceList_CallDevice_Audio_Stop).show();
				}
			} else {
				xToast.makeText(this, R.string.DeviceList_CallDevice_Audio_Fail)
						.show();
			}
		} else {
			xToast.makeText(this, R.string.Toast_NoDevice).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without data is ignored entirely, whatever the request code.
		if (data != null) {
			Bundle bundle = data.getExtras();

			if (requestCode == UPDATE_COED) {
				userInfo = (UserInfo) bundle.getSerializable("userData");
				logoBitmap = (Bitmap) data.getParcelableExtra("logo");
				// Redisplay runs on a thread because showUserInfo posts to mHandler and may load a
				// bitmap.
				new Thread() {
					public void run() {
						showUserInfo(logoBitmap, null, userInfo.getNickname(),
								userInfo.getUsername());
					};
				}.start();
			} else if (requestCode == SOUND_CODE) {
				// No extras means binding succeeded, so the first reachable device is called;
				// otherwise the returned device is played.
				if (bundle == null) {
					// 没有参数 绑定成功
					autoCallFirstDevice();
					return;
				}
				DevInfo dev = (DevInfo) bundle.getSerializable("devInfo");
				playVideo(dev);
			} else {
				// DEVICE_CODE (and any other code) rebuilds the bound list from the returned
				// array, refreshes the popup, closes the bind dialog and calls the first reachable
				// device.
				devListForBind = new ArrayList<DevInfo>();
				Object[] objs = (Object[]) data.getSerializableExtra("devList");
				if (objs != null) {
					for (int i = 0; i < objs.length; i++) {
						DevInfo dev = (DevInfo) objs[i];
						devListForBind.add(dev);
					}

					if (adapter != null) {
						adapter.DataSource = devListForBind;
						adapter.notifyDataSetChanged();
					}

					// 已经设置完成
					if (NeedBindDialog != null) {
						NeedBindDialog.dismiss();
					}
					isTimeout = false;
					autoCallFirstDevice();
				}
			}

		}
	}

	public void record(View v) {

		if (useDev != null) {
			// The first press starts an AVI recording and the second stops it; starting needs an
			// open call so that the frame size is known.
			if (!isRecordVideo) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				String date = df.format(new Date());
				String folderPath = Global.root + date;
				JswUtil.CheckDir(folderPath);
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				String fileName = sdf.format(new Date()) + ".avi";
				int videoType = 0;
				int audioType = 3;
				if (callID != null) {

					// Video type 1 for MJPEG, otherwise 0; audio type 4 for G711, otherwise 3.
					if (useDev.getVideotype().equals("MJPEG")) {
						videoType = 1;
					}
					if (useDev.getAudioType().equals("G711")) {
						audioType = 4;
					}
					ons.initAviInfo(videoType, 15, videoWi, videoHi, audioType,
							folderPath, fileName);
					ons.aviRecordVideo();
					v.setBackground(this.getResources().getDrawable(
							R.drawable.button_record_1));
					xToast.makeText(
							this,
							this.getResources().getString(
									R.string.DeviceList_CallDevice_Record))
							.show();
					isRecordVideo = true;
				} else {
					xToast.makeText(this,
							this.getResources().getString(R.string.app_failed))
							.show();
				}
			} else {
				v.setBackground(this.getResources().getDrawable(
						R.drawable.button_record_0));
				xToast.makeText(this, R.string.Video_Record_Success).show();
				isRecordVideo = false;
				ons.stopRecordClose();
			}
		} else {
			xToast.makeText(this, R.string.Toast_NoDevice).show();
		}

	}

	public void showActionSheet() {
		ActionSheet
				.createBuilder(this, getSupportFragmentManager())
				.setCancelButtonTitle(R.string.app_cannel)
				.setOtherButtonTitles(getString(R.string.Video_Charger),
						getString(R.string.Video_Charger_OK))
				.setCancelableOnTouchOutside(true).setListener(this).show();
	}

	public void showHelp(View v) {

		xToastHelpDialog.createDialog(this, R.layout.video_help).show();
	}

	// View
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancle) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed and routed to the two-press exit.
			exitBy2Click();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		switch (index) {
		case 1:
			// Turning charging on also sends the charge command; turning it off only updates the
			// local state and icons.
			if (ischarger) {
				updateChargerState(false);
			} else {
				updateChargerState(true);
				if (useDev.getNetType() == 1) {
					ons.chongDian(useDev.getHkid(), 0, 0);
				} else {
					ons.chongDianWan(useDev.getDevId(), 0, 0);
				}
			}
			break;
		}
	}

	protected void onResume() {

		// Registers this activity as the service callback on every resume, not only at creation.
		ons.setCallBackData(this);
		super.onResume();
	}

	// -----------------------------------
	class AnimTimerTask extends TimerTask {
		/**
		 * Runs on the timer thread, so all view work is posted to the UI thread.
		 */
		public void run() {

			runOnUiThread(new Runnable() {
				public void run() {
					
					connectingIv.setBackgroundResource(callAnim[animIndex]);
					animIndex++;
					// After frame 15 the round has failed: the play icon returns, the LAN is
					// refreshed, and the timer stops.
					if (animIndex == 16) {
						animIndex = 0;
						
						animPlayCount++;
						findViewById(R.id.play_icon).setVisibility(
								View.VISIBLE);
						connectingIv.setVisibility(View.GONE);
						ons.refreshLan();
						connectTipTv.setText(R.string.Video_Connecting_fail);
						stopConnectingAnim();
						
						// animPlayCount starts at 1 and rises to 2, 3, 4 over three failed rounds;
						// at 4 it resets and the help tip is shown.
						if(animPlayCount>3)
						{
							animPlayCount=1;
							findViewById(R.id.video_connecting_tip).setVisibility(View.VISIBLE);
							findViewById(R.id.video_connecting_help).setVisibility(View.VISIBLE);
							connectTipTv.setVisibility(View.GONE);
						}
					}

				}
			});

		}

	}

	/**
	 * Watchdog: ticks once a second while isTimeout is true, and each frame resets the count. At
	 * 15 ticks with no frame it stops, re-queries the current device (LAN refresh or status
	 * query), and starts a fresh watchdog unless the activity is destroyed.
	 */
	class DelayTimerThread extends Thread {
		public void run() {
			try {
				timeoutCount = 0;
				isTimeout = true;
				long sleepTime = 1000;

				while (isTimeout) {

					sleep(sleepTime);
					if (timeoutCount == 15) {
						isTimeout = false;
						if (useDev != null) {
							if (useDev.getNetType() == 1) {
								ons.refreshLan();
							} else {
								ons.getState(useDev.getDevId());
							}
						}
						if (!isDestroyed())
							new DelayTimerThread().start();
						// isTimeout is already false, so continue ends this thread's loop.
						continue;
					}
					timeoutCount++;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class DevListItemOnlickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			// The title changes even when the chosen device is the one already playing.
			mainDevTitle.setText(devListForBind.get(position).getRemark());
			if (useDev != null) {
				if (!useDev.getDevId().equals(
						devListForBind.get(position).getDevId())) {
					selDevid = devListForBind.get(position).getDevId();
					// Before the first playVideo, picking a device only stores its ID.
					if (isPlayer) {
						callDevice(null);
					}
				} else {
					xToast.makeText(
							MainActivity.this,
							MainActivity.this.getResources().getString(
									R.string.DeviceList_Useing_Message)).show();
				}
			} else {
				selDevid = devListForBind.get(position).getDevId();
				if (isPlayer) {
					callDevice(null);
				}
			}

			// The popup closes after any pick.
			popupWindow.dismiss();
		}

	}

	class PlayBtnOnlickListener implements OnClickListener {
		public void onClick(View v) {
			if (useDev != null) {
				// Only starts auto movement; stopAutoMode is the only place that ends it.
				playAutoMode();
			} else {
				xToast.makeText(MainActivity.this, R.string.Toast_NoDevice)
						.show();
			}
		}
	}

	/**
	 * 监听ptz按钮
	 */
	class PtzBtnOnTouchListener implements OnTouchListener {

		int Direction = 0;

		PtzBtnOnTouchListener(int direction) {
			this.Direction = direction;
		}

		/**
		 * Press sends the direction and release sends 0. Returning false leaves the event
		 * unconsumed, so the button still handles it too.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			{

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (useDev != null) {
						if (useDev.getNetType() == 1) {
							ons.setLanPTZ(useDev.getHkid(), Direction, 0);
						} else {
							ons.setWanPTZ(useDev.getDevId(), Direction, 0);
						}
					} else {
						xToast.makeText(MainActivity.this,
								R.string.Toast_NoDevice).show();
					}
					break;
				case MotionEvent.ACTION_UP:
					// 停止
					if (useDev != null) {
						if (useDev.getNetType() == 1) {
							ons.setLanPTZ(useDev.getHkid(), 0, 0);
						} else {
							ons.setWanPTZ(useDev.getDevId(), 0, 0);
						}
					}
					break;
				}
				return false;
			}

		}

	}

	class StreamOnCheckedChangeListener implements OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			// 判断当前选择的
			if (useDev != null) {
				// Changing stream type restarts the call through playVideo with the new
				// steramType.
				if (checkedId == radio1.getId()) {
					steramType = 1;
					playVideo(useDev);
				}
				if (checkedId == radio2.getId()) {
					steramType = 0;
					playVideo(useDev);
				}
			} else {
				xToast.makeText(MainActivity.this, R.string.Toast_NoDevice)
						.show();
			}
		}

	}

	class UserInfoBtnOnlickListener implements OnClickListener {
		public void onClick(View v) {

			// Signed-in users edit their profile; otherwise the login screen opens only in AP
			// mode, and nothing happens in any other case.
			if (!JswUtil.isLogin) {
				if (JswUtil.isAp) {
					goLogin();
				}
			} else {
				goUpdateInfo();
			}
		}
	}

	class loginProgressOnKey implements OnKeyListener {
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			// Back while the login progress shows quits the service and kills the process; every
			// key is consumed.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				xProgressDialog.close();
				ons.quitSysm();
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			return true;
		}
	}

}
