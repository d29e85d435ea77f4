/*
 * Lets a user request a verification code for a phone number or email, then reset the password
 * with that code. Each button checks its input in initView, shows a progress dialog and starts an
 * AsyncTask. The task's background step posts a form built by getParams: type 0 for the code
 * request and 1 for the reset. Each onPostExecute parses the reply as UserJson, treats result
 * "200" as success and otherwise shows the server's msg, then closes the progress dialog. languang
 * must be set in onCreate before initView runs, because initView and both click handlers read it.
 */
package x.jsw.cam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

public class SendVerifyActivity extends Activity {
	
	private EditText phoneEdit;
	private EditText verifyEdit;
	private EditText passwordEdit;
	private Button sendBtn;
	private Button updateBtn;
	private String userid;
	private String tag=this.getClass().getName();
	/**
	 * Created by ShowSuccessDialog on first use and reused afterwards, so a repeated success never
	 * stacks a second dialog.
	 */
	private Dialog updateDialog = null;
	private String languang;
	/**
	 * Sent as the type field of the code request; it stays "2" unless the language check in
	 * initView switches it to "1".
	 */
	private String isZh="2";

	
	/**
	 * Shown only after a reset returns "200". Pressing OK dismisses it and finishes the activity.
	 * The isShowing check stops show from being called again on a dialog that is already visible.
	 */
	private void ShowSuccessDialog(){
		if(updateDialog==null){
			updateDialog=new AlertDialog.Builder(this)
			.setMessage(R.string.PassWord_Update_Success)
			.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
                       updateDialog.dismiss();
                       finish();
				}
			}).create();
		}
		if(!updateDialog.isShowing()){
			updateDialog.show();
		}
	}
	/**
	 * Builds the form body for both requests. The sign covers timestamp, the contact text and
	 * state, is MD5-hashed, and is sent with that same timestamp and state, so all three must come
	 * from this one call. type 0 adds type and expire_time for a code request; any other value
	 * adds captcha and password for the reset. Every appended field except the last ends with '&'.
	 */
	private String getParams(int type) {
		String state=JswUtil.getState();
		String timestamp=JswUtil.getTimestamp();
		// The contact field feeds both the sign and the toer value, so the code request and the
		// later reset must use the same text.
		String email = phoneEdit.getText().toString();
		String sign=JswUtil.getSign(timestamp, email, "", "", state);
		String verify = verifyEdit.getText().toString();
		String pwd=passwordEdit.getText().toString();
	
		StringBuffer buffer = new StringBuffer();
		buffer.append("timestamp="+timestamp+"&");
		buffer.append("appid="+JswUtil.appid+"&");
		buffer.append("sign="+MD5Util.string2MD5(sign)+"&");
		buffer.append("state="+state+"&");
		buffer.append("toer="+HttpUtils.encode(email)+"&");
		
		buffer.append("lan="+languang+"&");
		if(type==0){
			buffer.append("type="+isZh+"&");
			buffer.append("expire_time=600");
		}else{
			buffer.append("captcha="+HttpUtils.encode(verify)+"&");
			buffer.append("password="+HttpUtils.encode(pwd));
		}
		return buffer.toString();
	}
	
	private void initView(){
		phoneEdit = (EditText) findViewById(R.id.phone_edit);
		verifyEdit = (EditText) findViewById(R.id.verify_edit);
		passwordEdit = (EditText) findViewById(R.id.password_edit);
		sendBtn = (Button) findViewById(R.id.send_verify_btn);
		updateBtn = (Button) findViewById(R.id.password_update_btn);
		// When this check passes, the code request asks for type "1" and the contact hint switches
		// to the phone-number string; otherwise the defaults stay.
		if (languang=="zh-cn"){
			isZh="1";
			phoneEdit.setHint(R.string.Regrister_Phone);
		}
		updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Contact text shorter than 11 characters is rejected: a 10-digit number shows the
				// need-phone toast and sends nothing. The send button below only checks for empty
				// input.
				if(phoneEdit.getText().toString().equals("") || phoneEdit.getText().toString().length()<11){
					xToast.makeText(SendVerifyActivity.this, R.string.PassWord_Update_NeedPhone).show();
					return;
				}
				if(verifyEdit.getText().toString().equals("")){
					xToast.makeText(SendVerifyActivity.this, R.string.PassWord_Update_NeedCode).show();
					return;
				}
				if(passwordEdit.getText().toString().equals("")){
					xToast.makeText(SendVerifyActivity.this, R.string.PassWord_Update_NeedPassword).show();
					return;
				}
				// The dialog opens before the task starts, and every outcome path in
				// UpdateTask.onPostExecute closes it.
				xProgressDialog.showMsg(R.string.Password_Str_Sending, SendVerifyActivity.this, new loginProgressOnKey());
				new UpdateTask().execute();
			}
		});
		sendBtn.setOnClickListener(new View.OnClickListener() {						
			@Override					
			public void onClick(View v) {
				
				// Which empty-input message appears depends on the same language check as in
				// initView: the phone prompt or the invalid-mail prompt.
				if(phoneEdit.getText().toString().equals("")){
					if (languang=="zh-cn"){
						xToast.makeText(SendVerifyActivity.this, R.string.PassWord_Update_NeedPhone).show();
					}else {
						xToast.makeText(SendVerifyActivity.this, R.string.Register_mail_notvalid).show();
					};
					return;
				}
				xProgressDialog.showMsg(R.string.Password_Str_Sending, SendVerifyActivity.this, new loginProgressOnKey());
				new SendTask().execute();
	
									}																	
						});						
	}					

	/**
	 * Consumes every key while the progress dialog is up by returning true. Back closes the dialog
	 * but does not cancel the running task, whose onPostExecute still runs and closes it again.
	 */
	class loginProgressOnKey implements DialogInterface.OnKeyListener{					 
		@Override					
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if(keyCode==KeyEvent.KEYCODE_BACK) {
                 xProgressDialog.close();
				}					
			return true;				
			}						
	}							
					
	private class SendTask extends AsyncTask<Void, String, String>		
	{			
		@Override					
		protected String doInBackground(Void... params) 
		{
			return sendVerify();
		}					
						
		@Override					
		protected void onPostExecute(String result) 
		{					
		  // An empty string from the post is treated as a send failure; anything else is parsed as
		  // UserJson.
		  if(!result.equals(""))
		  {	
				UserJson jsonObj = new Gson().fromJson(result, UserJson.class);
				System.out.println(result);
				// Result code "200" means the code was sent; any other code shows the server's msg
				// text.
				if(jsonObj.getResult().equals("200"))
				{
					xToast.makeText(SendVerifyActivity.this, R.string.Password_Str_Sending_Success).show();
				}else{
					xToast.makeText(SendVerifyActivity.this, jsonObj.getMsg()).show();
				}													
			}else
			{
				xToast.makeText(SendVerifyActivity.this, R.string.Password_Str_Sending_fail).show();
			}
				xProgressDialog.close();		
		}	
	}		
	
	
	/**
	 * Runs on SendTask's background thread, so getParams(0) reads the EditText contents from
	 * there.
	 */
	private String sendVerify()
	{
		return HttpUtils.submitPostData("https://cloud.example/api/user/captcha",this.getParams(0), "utf-8");
	}
	
	
	private class UpdateTask extends AsyncTask<Void, String, String>		
	{			
		@Override					
		protected String doInBackground(Void... params) 
		{
			return updatePassword();
		}					
						
		@Override					
		protected void onPostExecute(String result) 
		{			
			// Success opens the dialog that ends the activity; a non-200 reply keeps the user here
			// to correct the code or password.
			if(!result.equals("")){
				UserJson jsonObj = new Gson().fromJson(result, UserJson.class);
				System.out.println(result);
				if(jsonObj.getResult().equals("200")){
					ShowSuccessDialog();
				}else{
					xToast.makeText(SendVerifyActivity.this, jsonObj.getMsg()).show();
				}				
			}else{
				xToast.makeText(SendVerifyActivity.this, R.string.app_failed).show();
			}
			Log.v(tag, "用户登录......");
			xProgressDialog.close();
		}	
	}	
	/**
	 * Posts the same signed base fields as the code request, plus captcha and password, built by
	 * getParams(1).
	 */
	private String updatePassword(){
		return HttpUtils.submitPostData("https://cloud.example/api/user/password",this.getParams(1), "utf-8");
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
		setContentView(R.layout.activity_password_verify);
		MyApplication.getInstance().addActivity(this);
		// Assigned before initView because the hint choice and both click handlers read languang.
		languang=JswUtil.isZh(this);
	
		initView();
	}

}
