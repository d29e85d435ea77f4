/*
 * Changes the account's mobile number. The send button posts a captcha request built by
 * getRequestParams on SendTask. The OK button posts the captcha and number built by
 * getUpdateParams on UpdateTask. On a "200" reply the new number goes back to the caller under
 * phone_CODE and the activity finishes. languang, read once in onCreate, picks the hint and error
 * texts and is sent as lan, and isZh is sent as type.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;

import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.UI.xProgressDialog;
import x.jsw.cam.UI.xToast;

import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.MD5Util;

public class UpdateUserPhoneActivity extends Activity 
{

	private String tag = getClass().getName();
	private String userid;
	private String AccessToken;
	/**
	 * Must match UpdateUserInfoActivity.phone_CODE (5), because the caller checks both requestCode
	 * and resultCode against it.
	 */
	public static final int phone_CODE = 5;
	private EditText phoneEdit;
	private EditText verifyEdit;
	private Button sendBtn;
	private Button okBtn;
	private String languang;
	/**
	 * Sent as type: "1" when languang is "zh-cn", otherwise it stays "2".
	 */
	private String isZh="2";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_verify);
		MyApplication.getInstance().addActivity(this);
		Bundle bundle = getIntent().getExtras();
		userid = bundle.getString("userid");
		AccessToken = bundle.getString("access_token");
		languang = JswUtil.isZh(this);
		
		initView();
	}

	private void initView() 
	{
		phoneEdit = (EditText) findViewById(R.id.update_phone_edit);
		verifyEdit = (EditText) findViewById(R.id.verify_edit);
		sendBtn = (Button) findViewById(R.id.send_verify_btn);
		okBtn = (Button) findViewById(R.id.phone_update_btn);
		if("zh-cn".equals(languang))
		{
			isZh = "1";
			phoneEdit.setHint(R.string.Regrister_Phone);
		}
		
		okBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				
				UpdateTask task = new UpdateTask();
				task.execute();
			}
		});
		sendBtn.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// With an empty field no request is sent; the toast is the phone message for
				// "zh-cn" and a mail validity message otherwise.
				if (phoneEdit.getText().toString().equals(""))
				{
					if ("zh-cn".equals(languang))
					{
						xToast.makeText(
								UpdateUserPhoneActivity.this,
								R.string.PassWord_Update_NeedPhone).show();
					}
					else
					{
						xToast.makeText(
								UpdateUserPhoneActivity.this,
								R.string.Register_mail_notvalid).show();
					}

				}
				else
				{
					xProgressDialog.showMsg(
							R.string.Password_Str_Sending,
							UpdateUserPhoneActivity.this,
							new loginProgressOnKey());
					SendTask sTask = new SendTask();
					sTask.execute();
				}

			}
		});
	}
	
	private String getRequestParams()
	{
		String state = JswUtil.getState();
		String timestamp = JswUtil.getTimestamp();
		String sign;
		String phone =  phoneEdit.getText().toString();
		String timeout = "600";
		// The sign is built from timestamp, phone, two empty strings and state, then MD5-hashed
		// below; the same timestamp and state must also be sent, since they are the inputs to the
		// sign.
		sign = JswUtil.getSign(timestamp, phone, "", "", state);
		StringBuffer buffer = new StringBuffer();
		buffer.append("timestamp=" + timestamp+"&");
		buffer.append("appid=" + JswUtil.appid+"&");
		buffer.append("sign=" + MD5Util.string2MD5(sign)+"&");
		buffer.append("state=" + state +"&");
		buffer.append("type="+isZh+"&");
		buffer.append("toer="+HttpUtils.encode(phone)+"&");
		// Requested lifetime of the captcha, sent as the string "600".
		buffer.append("expire_time="+timeout+"&");
		buffer.append("lan=" + languang);
		return buffer.toString();
	}
	
	private String getUpdateParams() 
	{
		StringBuffer buffer = new StringBuffer();
		String vefiry = verifyEdit.getText().toString();
		String phone = phoneEdit.getText().toString();
		String state = JswUtil.getState();
		buffer.append("userid=" + userid + "&");
		buffer.append("access_token=" + AccessToken + "&");
		buffer.append("state=" + state + "&");
		// The captcha and mobile are URL-encoded, while userid and the token are sent as they are.
		buffer.append("captcha=" + HttpUtils.encode(vefiry) + "&");
		buffer.append("mobile=" + HttpUtils.encode(phone) + "&");
		buffer.append("lan=" + languang);
		return buffer.toString();
	}

	private class SendTask extends AsyncTask<Void, String, String>
	{

		@Override
		protected String doInBackground(Void... arg0) {
			return sendVerify();
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty body is treated as a failed send; in every case the progress dialog is
			// closed afterwards.
			if (!result.equals("")) {
				UserJson json = new Gson().fromJson(result, UserJson.class);
				System.out.println(result);
				if (json.getResult().equals("200")) {
					xToast.makeText(UpdateUserPhoneActivity.this,
							R.string.Password_Str_Sending_Success).show();
				} else {
					xToast.makeText(UpdateUserPhoneActivity.this,
							json.getMsg()).show();
				}
			} else {
				xToast.makeText(UpdateUserPhoneActivity.this,
						R.string.Password_Str_Sending_fail).show();
			}
			xProgressDialog.close();
		}
	}
	
	private class UpdateTask extends AsyncTask<Void, String, String> 
	{

		@Override
		protected String doInBackground(Void... params) 
		{
			return updatePhone();
		}

		@Override
		protected void onPostExecute(String result) 
		{
			if(!result.equals(""))
			{
				UserJson json = new Gson().fromJson(result, UserJson.class);
				System.out.println(result);
				// Only a "200" reply returns the number. The text is read from phoneEdit again, so
				// it is whatever the field holds when the reply arrives.
				if(json.getResult().equals("200"))
				{
					xToast.makeText(UpdateUserPhoneActivity.this,json.getMsg()).show();
					Intent retIntent = new Intent();
					retIntent.putExtra("phone", phoneEdit.getText().toString());
					setResult(phone_CODE, retIntent);
					finish();
				}
				else
				{
					xToast.makeText(UpdateUserPhoneActivity.this,json.getMsg()).show();
				}
			}
			else
			{
				xToast.makeText(UpdateUserPhoneActivity.this,R.string.app_failed).show();
			}
			
			xProgressDialog.close();
		}
	}
	


	private String sendVerify() 
	{
		return HttpUtils.submitPostData(
				"https://service.example/api/user/captcha",
				getRequestParams(), "utf-8");
	}
	private String updatePhone() 
	{
		return HttpUtils.submitPostData(
				"https://service.example/api/user/mobile",
				getUpdateParams(), "utf-8");
	}

	private Dialog updateDialog = null;

	/**
	 * Builds the dialog once and reuses it; its OK button dismisses it and finishes the activity.
	 */
	private void ShowSuccessDialog() {
		if (updateDialog == null) {
			updateDialog = new AlertDialog.Builder(
					UpdateUserPhoneActivity.this)
					.setMessage(R.string.PassWord_Update_Success)
					.setPositiveButton(R.string.app_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									updateDialog.dismiss();
									finish();
								}
							}).create();
		}
		if (!updateDialog.isShowing())
		{
			updateDialog.show();
		}
	}

	class loginProgressOnKey implements DialogInterface.OnKeyListener
	{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			// Closes the progress dialog on back and returns true for every key, so the dialog
			// never handles keys itself.
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				xProgressDialog.close();
			}
			return true;
		}
	}
	/**
	 * Finishes with no result set, so the caller keeps its old phone text.
	 */
	public void goBack(View view) 
	{
		finish();
	}

}
