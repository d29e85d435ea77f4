/*
 * Lets the user edit their profile and returns the saved profile to the caller. onCreate reads the
 * user id, token, UserInfo and current logo from the intent, then initView builds the option
 * arrays and finds the views, and getUserInfo fills those views. Age, sex, area and phone are
 * picked in child activities whose choices come back through onActivityResult into sexValue,
 * ageValue, areaValue and the phone text. A picked photo is decoded at reduced size and uploaded
 * at once through UploadUtil, with onUploadDone reporting back. Back or goBack posts the profile
 * on a background UpdateTask, and only a "200" reply sends the result back with UPDATE_CODE and
 * finishes.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import x.jsw.cam.Bean.DevInfo;
import x.jsw.cam.Bean.UserInfo;
import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.DataBase.Account;
import x.jsw.cam.UI.xProgressDialog;
import x.jsw.cam.UI.xToast;
import x.jsw.cam.wxapi.WXEntryActivity;

import x1.Studio.Core.OnlineService;
import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.UploadUtil;

public class UpdateUserInfoActivity extends Activity implements
		UploadUtil.OnUploadProcessListener 
{

	/**
	 * Shares the value 3 with area_CODE; onActivityResult tells them apart by resultCode, which is
	 * RESULT_OK for a photo and area_CODE for an area pick.
	 */
	public static final int TO_SELECT_PHOTO = 3;

	/**
	 * Message.what value that makes handler start the upload of the path in msg.obj.
	 */
	protected static final int TO_UPLOAD_FILE = 1;
	
	protected static final int UPLOAD_FILE_DONE = 2;
	
	private static final int UPLOAD_INIT_PROCESS = 4;

	private static final int UPLOAD_IN_PROCESS = 5;
	
	/**
	 * Sent with every request as userid and access_token; both come from the launching intent.
	 */
	private String userid;
	private String AccessToken;
	public static final int sex_CODE = 1;
	public static final int age_CODE = 2;
	public static final int area_CODE = 3;
	public static final int UPDATE_CODE = 4;
	public static final int phone_CODE = 5;

	private UserInfo userInfo;

	private EditText nickNameEdit;

	private TextView ageText;

	private TextView sexText;
	/**
	 * Form values sent to the server: sexValue is an index into sex, while ageValue and areaValue
	 * hold the chosen entry's text.
	 */
	private String sexValue = "1";
	private String ageValue = "1";
	private String areaValue = "1";

	private String[] age;

	private TextView areaText;

	private ImageView logoImg;

	private EditText emailEdit;

	private EditText realNameEdit;

	private TextView phoneText;
	/**
	 * newLogoBit starts equal to oldLogoBit, so the result carries the old logo unless a new photo
	 * is chosen; a failed upload resets it to oldLogoBit.
	 */
	private Bitmap oldLogoBit;
	private Bitmap newLogoBit;
	private String callId;
	private OnlineService ons;
	/**
	 * Shows the Bitmap in msg.obj in logoImg; msg.what is ignored.
	 */
	Handler mHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			Bitmap bitmap = (Bitmap) msg.obj;
			logoImg.setImageBitmap(bitmap);

		}
	};

	private ProgressDialog progressDialog;

	public void updateLogo(View view) 
	{
		Intent indexIntent = new Intent(this,SelectPicActivity.class);
		startActivityForResult(indexIntent, TO_SELECT_PHOTO);
	}

	private class UpdateTask extends AsyncTask<Void, String, String> 
	{

		@Override
		protected String doInBackground(Void... params) 
		{
			return setUserInfo();
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// On a "200" reply, the edited values are copied into userInfo so the caller gets them
			// back. Otherwise a toast shows the server message, or app_failed when nothing could
			// be parsed, and the activity stays open.
			UserJson json = new Gson().fromJson(result, UserJson.class);
			if(json != null && json.getResult().equals("200"))
			{
				userInfo.setAge(ageValue);// 年龄
				userInfo.setSex(sexValue); // 性别
				userInfo.setNickname(nickNameEdit.getText().toString());
				userInfo.setFamily_area(areaValue);
				userInfo.setEmail(emailEdit.getText().toString());
				userInfo.setName(realNameEdit.getText().toString());
				userInfo.setMobile(phoneText.getText().toString());
			}
			else
			{
				xToast.makeText(UpdateUserInfoActivity.this,
						json == null ? getString(R.string.app_failed) : json.getMsg()).show();
				xProgressDialog.close();
				return;
			}

			BitmapFactory.Options opt = new BitmapFactory.Options(); 
			opt.inSampleSize=8;
		
			Intent retIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("userData", userInfo);
			retIntent.putExtras(bundle);
			// The logo is passed through JswUtil.comp beside the serialized userInfo under
			// "userData".
			retIntent.putExtra("logo", JswUtil.comp(newLogoBit));
			setResult(UPDATE_CODE, retIntent);
			xProgressDialog.close();
			finish();
		}
	}

	private Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case TO_UPLOAD_FILE:
				toUploadFile((String)msg.obj);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

		;
	};

	@Override
	public void onUploadProcess(int uploadSize) 
	{
	}

	@Override
	public void initUpload(int fileSize) 
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(data != null)
		{
			Bundle bundle = data.getExtras();
			// Each picker returns the chosen position under "result", and it is read before the
			// branch is known.
			int index = bundle.getInt("result");
			if (requestCode == sex_CODE && resultCode == sex_CODE)
			{
				sexText.setText(sex[index]);
				// Stores the index itself; e.g. index 0 is male, so "0" is sent.
				sexValue = index + "";
			}
			if (requestCode == age_CODE && resultCode == age_CODE) 
			{
				ageText.setText(age[index]);
				// Stores the entry's text; e.g. index 27 is "28".
				ageValue = age[index];
			}
			if (requestCode == area_CODE && resultCode == area_CODE)
			{
				areaText.setText(String.format(
						getResources().getString(R.string.UserInfo_Area),
						Integer.parseInt(area[index])));
				areaValue = area[index];
			}
			 if (resultCode==RESULT_OK&&requestCode==TO_SELECT_PHOTO)
			 {
				 String photo_path=data.getStringExtra("photo_path");
				 Log.i("", "最终选择的图片="+photo_path);
				 BitmapFactory.Options opt = new BitmapFactory.Options();
				 opt.inJustDecodeBounds = true;
				 BitmapFactory.decodeFile(photo_path, opt);
				 // Downsamples to about 240 px on the longest side: a 3000x2000 image gives
				 // 3000/240 = 12, while anything under 480 px gives 0 or 1 and is clamped to 1,
				 // meaning no reduction.
				 opt.inSampleSize = Math.max(1, Math.max(opt.outWidth, opt.outHeight) / 240);
				 opt.inJustDecodeBounds = false;
				 newLogoBit = BitmapFactory.decodeFile(photo_path, opt);
				 Message msg = Message.obtain();
				 msg.what = TO_UPLOAD_FILE;
				 msg.obj =  photo_path;
				 // The upload goes through handler rather than being started directly; the decoded
				 // bitmap is only shown once the server accepts it.
				 handler.sendMessage(msg);
			 }
			if(requestCode == phone_CODE && resultCode == phone_CODE)
			{
				phoneText.setText(bundle.getString("phone"));
			}
		}
	}

	private String[] area;
	private String[] sex;

	/**
	 * Builds the form body for the profile post. Only the nickname is URL-encoded; the phone
	 * number is changed through UpdateUserPhoneActivity instead.
	 */
	private String getUpdateParams() 
	{
		String state = JswUtil.getState();
		StringBuffer buffer = new StringBuffer();
		buffer.append("access_token=" + AccessToken + "&");
		buffer.append("userid=" + userid + "&");
		buffer.append("state=" + state + "&");
		buffer.append("nickname=" + HttpUtils.encode(nickNameEdit.getText().toString()) + "&");
		buffer.append("sex=" + sexValue + "&");
		buffer.append("age=" + ageValue + "&");
		buffer.append("lan=" + JswUtil.isZh(this) + "&");
		buffer.append("family_area=" + areaValue);
		return buffer.toString();
	}
	
	private String updateEmail() 
	{
		String state = JswUtil.getState();
		StringBuffer buffer = new StringBuffer();
		buffer.append("access_token=" + AccessToken + "&");
		buffer.append("userid=" + userid + "&");
		buffer.append("state=" + state + "&");
		buffer.append("nickname=" + HttpUtils.encode(nickNameEdit.getText().toString()) + "&");
		buffer.append("sex=" + sexValue + "&");
		buffer.append("age=" + ageValue + "&");
		buffer.append("lan=" + JswUtil.isZh(this) + "&");
		buffer.append("family_area=" + areaValue);
		return buffer.toString();
	}

	/**
	 * Runs on UpdateTask's background thread and returns the response body, which onPostExecute
	 * parses as UserJson.
	 */
	private String setUserInfo() 
	{
		return HttpUtils.submitPostData(
				"https://service.example/api/user/info",
				getUpdateParams(), "utf-8");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_update);
		MyApplication.getInstance().addActivity(this);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		userid = bundle.getString("userid");
		AccessToken = bundle.getString("AccessToken");
		// userInfo may be null, in which case getUserInfo leaves the views empty and the default
		// values stand.
		userInfo = (UserInfo) getIntent().getSerializableExtra("userData");
		oldLogoBit = intent.getParcelableExtra("logo");
		newLogoBit = oldLogoBit;
		devInfo = (DevInfo) getIntent().getSerializableExtra("devInfo");
		callId = bundle.getString("callid");
		ons = OnlineService.getInstance();
		// initView must run before getUserInfo, because getUserInfo writes into the views and
		// indexes the sex array that initView creates.
		initView();
		getUserInfo();

	}

	private DevInfo devInfo;

	private void getUserInfo()
	{
		Message msg;
		if (userInfo != null)
		{
			try
			{
				nickNameEdit.setText(userInfo.getNickname());
				ageText.setText(userInfo.getAge());
				// Only "0" or "1" can index the two-element sex array; other values leave the text
				// unset.
				if (userInfo.getSex() != null && userInfo.getSex().matches("[01]"))
					sexText.setText(sex[Integer.parseInt(userInfo.getSex())]);
				// Up to nine digits always fit in an int, so parseInt cannot overflow here.
				if (userInfo.getFamily_area() != null && userInfo.getFamily_area().matches("\\d{1,9}"))
					areaText.setText(String.format(
							getResources().getString(R.string.UserInfo_Area),
							Integer.parseInt(userInfo.getFamily_area())));
				emailEdit.setText(userInfo.getEmail());
				phoneText.setText(userInfo.getMobile());
				realNameEdit.setText(userInfo.getName());
				ageValue = userInfo.getAge();
				sexValue = userInfo.getSex();
				areaValue = userInfo.getFamily_area();
			}
			catch (RuntimeException e)
			{
				// Fallback values are used if filling the views throws; any views already set keep
				// their text.
				ageValue = "28";
				sexValue = "1";
				areaValue = "100";
			}

			if (oldLogoBit != null)
			{
				msg = new Message();
				msg.obj = oldLogoBit;
				msg.what = 1;
				mHandler.sendMessage(msg);
			}
		}
	}

	private void initView()
	{
		progressDialog = new ProgressDialog(this);
		// Age options are "1" to "100" and area options "1" to "200", so index i maps to the
		// string i+1.
		age = new String[100];
		for (int i = 0; i < age.length; i++)
		{
			age[i] = (i + 1) + "";
		}
		area = new String[200];
		for (int i = 0; i < area.length; i++)
		{
			area[i] = (i + 1) + "";
		}
		// Order matters: index 0 is male and 1 is women, which is what sexValue sends.
		sex = new String[] { getString(R.string.UserInfo_sex_male),
				getString(R.string.UserInfo_sex_women) };

		nickNameEdit = (EditText) findViewById(R.id.info_nickname_edit);
		ageText = (TextView) findViewById(R.id.info_age_text);
		sexText = (TextView) findViewById(R.id.info_sex_text);
		areaText = (TextView) findViewById(R.id.info_area_text);
		phoneText = (TextView) findViewById(R.id.info_phone_text);
		realNameEdit = (EditText) findViewById(R.id.info_name_edit);
		emailEdit = (EditText) findViewById(R.id.info_email_edit);
		logoImg = (ImageView) findViewById(R.id.logo_img);

	}

	/**
	 * Opens ViewOfSettingSelect with the options under "info" and the current text under "name";
	 * the pick comes back to onActivityResult under age_CODE. goSex and goArea do the same for
	 * their own lists.
	 */
	public void goAge(View view)
	{
		Intent intent = new Intent();
		intent.setClass(this, ViewOfSettingSelect.class);
		Bundle bundle = new Bundle();
		bundle.putString("function", "age");
		bundle.putStringArray("info", age);
		bundle.putString("name", ageText.getText().toString());
		intent.putExtras(bundle);
		startActivityForResult(intent, age_CODE);
	}

	public void goSex(View view) 
	{
		Intent intent = new Intent();
		intent.setClass(this, ViewOfSettingSelect.class);
		Bundle bundle = new Bundle();
		bundle.putString("function", "sex");
		bundle.putStringArray("info", sex);
		bundle.putString("name", sexText.getText().toString());
		intent.putExtras(bundle);
		startActivityForResult(intent, sex_CODE);
	}

	public void goArea(View view) 
	{
		Intent intent = new Intent();
		intent.setClass(this, ViewOfSettingSelect.class);
		Bundle bundle = new Bundle();
		bundle.putString("function", "area");
		bundle.putStringArray("info", area);
		bundle.putString("name", areaText.getText().toString());
		intent.putExtras(bundle);
		startActivityForResult(intent, area_CODE);
	}

	/**
	 * Consumes every key. Back starts a save instead of finishing, so leaving depends on the
	 * server accepting the update.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			goBack(null);
			break;
		default:
			break;
		}
		return true;
	}

	protected void onDestroy() 
	{
		super.onDestroy();
	}

	/**
	 * Shows the saving dialog, which UpdateTask closes in both outcomes.
	 */
	public void goBack(View view) 
	{
		xProgressDialog.showMsg(R.string.app_save, this, null);
		UpdateTask task = new UpdateTask();
		task.execute();
	}

	/**
	 * responseCode 1 means the upload finished; the reply is parsed on the UI thread, and on "200"
	 * the new logo URL is stored and the reduced bitmap is shown.
	 */
	@Override
	public void onUploadDone(int responseCode, final String message) 
	{
		if(responseCode == 1)
		{
			runOnUiThread(new Runnable() 
			{
				
				@Override
				public void run() 
				{
					
					UserJson json = new Gson().fromJson(message, UserJson.class);
					if(json.getResult().equals("200"))
					{
						userInfo.setLogo_url(json.getLogo_url());
						logoImg.setImageBitmap(newLogoBit);
					}
					else
					{
						xToast.makeText(UpdateUserInfoActivity.this,
								json.getMsg()).show();
					}
				}
			});
		}
		else
		{
			newLogoBit = oldLogoBit;
		}
		progressDialog.dismiss();
	}

	/**
	 * Uploads the file as the multipart field "logo_file" with the same credential fields as the
	 * profile post; UploadUtil reports back through this activity's listener methods.
	 */
	private void toUploadFile(String fileSrc)
	{
		progressDialog.setMessage("正在上传文件...");
		progressDialog.show();
		
		String fileKey = "logo_file";
		UploadUtil uploadUtil = UploadUtil.getInstance(this);
		uploadUtil.setOnUploadProcessListener(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("access_token", AccessToken);
		params.put("userid", userid);
		params.put("lan", JswUtil.isZh(this));
		params.put("state", JswUtil.getState());
		uploadUtil.uploadFile( fileSrc,fileKey, "https://service.example/api/user/logo", params);
	}
	/**
	 * 修改手机号
	 * @param view
	 */
	public void goUpdatePhone(View view) 
	{
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("userid", userid);
		bundle.putString("access_token", AccessToken);
		intent.putExtras(bundle);
		intent.setClass(this, UpdateUserPhoneActivity.class);
		startActivityForResult(intent,phone_CODE);
	}

	/**
	 * 退出登录
	 * @param view
	 */
	public void Logout(View view) 
	{
		System.out.println(userid + "....");
		// Login is only left when Account.Del reports success; otherwise nothing happens.
		Account account = new Account();
		if (account.Del(this))
		{
			goLogin();
		}
	}

	private void goLogin() 
	{
		Intent intent = new Intent();
		intent.setClass(this, WXEntryActivity.class);
		// CLEAR_TOP removes activities above WXEntryActivity if it is already in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	public void goVerify(View view) 
	{
		Intent intent = new Intent();
		intent.setClass(this, SendVerifyActivity.class);
		intent.putExtra("userid",userid);
		intent.putExtra("AccessToken",AccessToken);
		startActivity(intent);
	}
}
