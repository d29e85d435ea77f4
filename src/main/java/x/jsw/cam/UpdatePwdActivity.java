/*
 * Registers a new account. getRequestParams reads the user, password and email fields into a
 * signed form, register posts it, and SendTask runs that post in the background and handles the
 * reply on the UI thread. A reply with result "200" forwards the entered user name and password to
 * WXEntryActivity and finishes this screen. Other replies show the server message, and an empty
 * reply shows a failure toast. getRequestParams and goLogin read userEdit, pwdEdit and emailEdit,
 * so these must be bound to views before either runs.
 */
package x.jsw.cam;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;

import x.jsw.cam.Bean.UserJson;
import x.jsw.cam.UI.xProgressDialog;
import x.jsw.cam.UI.xToast;
import x.jsw.cam.wxapi.WXEntryActivity;

import x1.Studio.Core.Util.HttpUtils;
import x1.Studio.Core.Util.JswUtil;
import x1.Studio.Core.Util.MD5Util;

public class UpdatePwdActivity extends Activity {

	private EditText userEdit;
	private EditText emailEdit;
	private String userName;
	private EditText pwdEdit;
	private String password;
	private String host;
	private Button regBtn;
	private String tag=this.getClass().getName();
	private void initView(){		
		
	}

	
	/**
	 * Hands the entered credentials to the login screen in a Bundle under "username" and "pwd",
	 * then finishes so that Back skips the registration form.
	 */
	private void goLogin() {
		Intent intent = new Intent();
		Bundle bundle=new Bundle();
		bundle.putString("username", userEdit.getText().toString());
		bundle.putString("pwd", pwdEdit.getText().toString());
		intent.putExtras(bundle);
		intent.setClass(UpdatePwdActivity.this, WXEntryActivity.class);
		startActivity(intent);
		this.finish();
	}
	
	/**
	 * The user name is sent both as username and as mobile, and it fills both of those slots in
	 * the sign; timestamp and state are fetched once so the signed and sent values match.
	 */
	private String getRequestParams() {
		String userName=userEdit.getText().toString();
		String pwd=pwdEdit.getText().toString();
		String Email=emailEdit.getText().toString();
		String timestamp=JswUtil.getTimestamp();
		String state=JswUtil.getState();	
		String sign=JswUtil.getSign(timestamp, userName, pwd, userName, state);
		StringBuffer buffer = new StringBuffer();
		buffer.append("username="+userName+"&");
		buffer.append("password="+pwd+"&");
		buffer.append("mobile="+userName+"&");
		buffer.append("timestamp="+timestamp+"&");
		buffer.append("email="+Email+"&");
		buffer.append("sign="+MD5Util.string2MD5(sign)+"&");
		buffer.append("appid="+JswUtil.appid+"&");
		buffer.append("state="+state);
		return buffer.toString();
	}
	
	private String register(){
		return HttpUtils.submitPostData("https://cloud.example/api/user/",this.getRequestParams(), "utf-8");
	}
	private class SendTask extends AsyncTask<Void, String, String>		
	{			
		@Override					
		protected String doInBackground(Void... params) 			
		{
			 return register();
		}					
		@Override					
		protected void onPostExecute(String result) 
		{
			// An empty reply from the post counts as failure and skips parsing.
			if(!result.equals("")){
				
				UserJson jsonObj = new Gson().fromJson(result, UserJson.class);
				if(jsonObj.getResult().equals("200")){
					xToast.makeText(UpdatePwdActivity.this, "注册成功").show();
									System.out.println(jsonObj.getUserid());
					goLogin();
				}else{
					xToast.makeText(UpdatePwdActivity.this, jsonObj.getMsg()).show();
				}
				Log.v(tag, "用户注册......");
			}else{
				xToast.makeText(UpdatePwdActivity.this, "注册失败").show();
			}
			// Closes the progress dialog on every path, whether the reply was empty, an error or a
			// success.
			xProgressDialog.close();
		}	
	}		
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!Thread.currentThread().isInterrupted()){
				switch (msg.what) {
					
				default:
					break;
				}
				super.handleMessage(msg);
			}				
		}
	};
	
	private void sendMsg(int flag){
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	/**
	 * 返回
	 * @param view
	 */
	public void goBack(View view) {
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_update);
	}

}
