/*
 * Lets the user rate and comment on a game or article whose id, name and comment type arrive as
 * intent extras, then posts the comment to the server. A tap on send reads the rating bar and
 * URL-encodes the text into a shared CommentBean, builds a query URL from it, and starts an
 * asynchronous request while a progress dialog is shown. The JSON reply's "result" field decides
 * the outcome; success also sets a "refreshCommentList" flag in shared preferences. Every outcome,
 * including empty input, is posted as a code to a Handler that shows the matching toast and closes
 * the screen only on success.
 */
package mobi.quadelia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import mobi.quadelia.bean.CommentBean;
import mobi.quadelia.galhttprequest.GalHttpRequest;
import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.protocal.CommentListDataLoaderHandler;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏评论
 */
public class GameCommentActivity extends Activity implements View.OnClickListener {
	private Button btn_send, btn_cancel, imgBtn_return;
	private TextView textView_gameName;
	private EditText  editText_input;
	private RatingBar ratingBar_score;
	private int   gameId;
	private String gameName;
	private Context mContext;
	/**
	 * Comment kind passed by the caller in the "type" extra; getRequestString compares it with the
	 * CommentListDataLoaderHandler constants to pick the server method and id parameter.
	 */
	private int TYPE;
	
	private int  responseNum;
	/**
	 * The four message codes have distinct values so the handler can tell the outcomes apart;
	 * GUEST_ID is the user id sent when nobody is logged in.
	 */
	private int  INPUT_NULL =9, SEND_OK = 1, SEND_ERROR = 0,NET_ERROR=2,GUEST_ID=0;
	private Dialog mProgressDialog;
	private GalHttpRequest request;
	private AccountManager accountManager;
	private CommentBean mCommentBean;
	private int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		J7Control.getIntence(this).isOrientation(this);
		setContentView(EGameUtils.findId(this, "j7_game_comment",
				"layout"));
		mContext = this.getBaseContext();
		accountManager = AccountManager.getInstance(mContext);
		// Needs accountManager assigned on the line above.
		initUserID();
		mCommentBean = new CommentBean();
		initWidget();
		// getGameId runs after initWidget and before initGameTitle, because the title needs both
		// the TextView found by initWidget and the name read here.
		getGameId();
		initGameTitle();
	}
	
	private void initUserID() {
		if (accountManager.isLogined()) {
			userId = accountManager.getUserId();
		} else {
			userId = GUEST_ID;
		}
	}

	/**
	 * 加入进度对话框
	 */
	private void initProgressDialog() {
		mProgressDialog = new Dialog(GameCommentActivity.this, EGameUtils
				.findId(GameCommentActivity.this, "j7_Dialog_Loading2", "style"));
		mProgressDialog.setContentView(EGameUtils.findId(
				GameCommentActivity.this, "j7_windowload_layout", "layout"));
		// Cancelable, so the back key can hide the dialog while the request keeps running; the
		// callback still dismisses it and posts its result.
		mProgressDialog.setCancelable(true);
	}

	private void initWidget() {
		imgBtn_return = (Button) this.findViewById(EGameUtils.findId(this,
				"j7_btn_back", "id"));
		btn_send = (Button) this.findViewById(EGameUtils.findId(this,
				"j7_btn_send", "id"));
		btn_cancel = (Button) this.findViewById(EGameUtils.findId(this,
				"j7_btn_cancel", "id"));
		ratingBar_score = (RatingBar) this.findViewById(EGameUtils.findId(this,
				"j7_ratingBar1", "id"));
	

		textView_gameName = (TextView) this.findViewById(EGameUtils.findId(
				this, "j7_catalog_name", "id"));
		editText_input = (EditText) this.findViewById(EGameUtils.findId(this,
				"j7_edittext_comment", "id"));
		
		btn_cancel.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		imgBtn_return.setOnClickListener(this);
		// Built here so that sendComment can show it on the first tap.
		initProgressDialog();
		
		editText_input.addTextChangedListener(new TextWatcher() {  
            private CharSequence temp;
            private int selectionStart ;  
            private int selectionEnd ;  

			@Override  
            public void onTextChanged(CharSequence s, int start, int before, int count) {  
              
            }  
              
            @Override 
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
               
            }  
              
            @Override  
            public void afterTextChanged(Editable s) {  
            }  
        }); 

	}

	private void getGameId() {
		// 第一步：判断传到view的类型，得到参数
		gameId = getIntent().getExtras().getInt("id");
		gameName = getIntent().getExtras().getString("name");
		TYPE = getIntent().getExtras().getInt("type");

	}

	/** 初始化title上的游戏名字 */
	private void initGameTitle() {
		textView_gameName.setText(gameName);
	}

	/** 获取评论信息 */
	private void getComment() {
		// The float rating is truncated, so 3.5 stars is sent as grade 3.
		mCommentBean.grade = (int) ratingBar_score.getRating();
		try {
			// Encoded once here and later placed into the URL as is, so "a b&c" travels as
			// "a+b%26c" and cannot break the query string.
			mCommentBean.content = URLEncoder.encode(editText_input.getText().toString(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			EGameUtils.getLog("e", "",
					"URLEncoder Err");
			e1.printStackTrace();
		}

	}

	private void sendComment() {
		getComment();
		// The empty check runs on the encoded text, so a single space (encoded "+") counts as
		// input and is sent.
		if(isInputNull()){
			sendMsg(INPUT_NULL);
		}else{
			
	        mProgressDialog.show();

		
			request = GalHttpRequest.requestWithURL(
					mContext, getRequestString());
			
			// Caching is off so each tap reaches the server instead of reusing an earlier reply.
			request.setCacheEnable(false);
			
			request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
				
				@Override
				public void textLoaded(String text) {
					// Dismissed before parsing, so the dialog closes whatever the outcome. A JSON
					// parse error counts as a failed send.
					mProgressDialog.dismiss();
					// A null reply is reported as a network error, distinct from a server-side
					// refusal.
					if(text!=null){
						JSONObject jsonObj;
						try {
							jsonObj = new JSONObject(text);
							int result = jsonObj.getInt("result");
							
							// Only a result of exactly 1 counts as success; any other number shows
							// the send-error toast.
							if(result == 1){
								
								// The preference flag is written before the success message is
								// posted, so it is already stored when the screen finishes.
								refreshComment();
								
								sendMsg(SEND_OK);
							}else{
								sendMsg(SEND_ERROR);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							sendMsg(SEND_ERROR);
						}
						
					}else{
						sendMsg(NET_ERROR);
					}
				}

			});
		}
	}

	private boolean isInputNull() {
		return mCommentBean.content.equals("") ;
	}

	/**
	 * Builds SERVER_URL followed by name=value pairs. Example: app type, game 12, 3 stars, text
	 * "hi", guest gives "...method=addAppComment&appId=12&grade=3&content=hi&userId=0&", with a
	 * trailing ampersand.
	 */
	private String getRequestString() {
		String url_request = "";
		ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();

		if (TYPE == CommentListDataLoaderHandler.COMMENT_TYPE_APP) {
			paramList.add(new BasicNameValuePair("method", "addAppComment"));
			paramList.add(new BasicNameValuePair("appId", gameId+""));
		}else if(TYPE == CommentListDataLoaderHandler.COMMENT_TYPE_ARTICLE){
			paramList.add(new BasicNameValuePair("method", "addArticleComment"));
			paramList.add(new BasicNameValuePair("articleId", gameId+""));
		} else {
			// For any other type only the id is sent as appId, with no method parameter.
			paramList.add(new BasicNameValuePair("appId", gameId+""));
		} 
		paramList.add(new BasicNameValuePair("grade", mCommentBean.grade+""));
		paramList.add(new BasicNameValuePair("content", mCommentBean.content));
		paramList.add(new BasicNameValuePair("userId", userId+""));

		url_request = EGameConstants.SERVER_URL;
		// At least four pairs are always added above, so this test always passes.
		if (paramList.size() > 0) {
			for (NameValuePair nvp : paramList) {
				url_request += nvp.getName() + "=" + nvp.getValue() + "&";
			}
		}
		return url_request;
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Ids are resolved by resource name on each click and compared with the clicked view's id.
		if (id == EGameUtils.findId(this, "j7_btn_send",
				"id")) {
			sendComment();
		} else if (id == EGameUtils.findId(this,
				"j7_btn_cancel", "id")
				|| id == EGameUtils.findId(this, "j7_btn_back",
						"id")) {
			finish();
		}

	}
	



	
	private void refreshComment() {
		// Stores a flag in the private "egame_preference" file for any screen that reads
		// "refreshCommentList" from it.
		SharedPreferences appListInfo = getSharedPreferences("egame_preference", MODE_PRIVATE);
		SharedPreferences.Editor editor = appListInfo.edit();
		editor.putBoolean("refreshCommentList", true);
		editor.commit();
	}

	/**
	 * Created as a field, so it is bound to the thread that constructs the activity; results from
	 * the request callback reach the toasts and finish through it.
	 */
	private Handler  handler = new Handler(){
		

		@Override
		public void handleMessage(Message msg) {
			int CODE = msg.what;
		
			if(CODE == SEND_OK){
				Toast.makeText(mContext, EGameUtils.findId(GameCommentActivity.this, "j7_comment_ok", "string"), Toast.LENGTH_SHORT).show();
				// Only success closes the screen; on errors the text stays in place so the user
				// can send again.
				finish();
			}else if(CODE == SEND_ERROR){
				Toast.makeText(mContext, EGameUtils.findId(GameCommentActivity.this, "j7_comment_error", "string"), Toast.LENGTH_SHORT).show();
			}else if(CODE == NET_ERROR){
				Toast.makeText(mContext, EGameUtils.findId(GameCommentActivity.this, "j7_network_error", "string"), Toast.LENGTH_SHORT).show();
			}else if(CODE == INPUT_NULL){
				Toast.makeText(mContext, EGameUtils.findId(GameCommentActivity.this, "j7_comment_null", "string"), Toast.LENGTH_SHORT).show();
			}
		}
		
	};

	/**
	 * Used both for the local empty-input check and for the server outcomes, so every toast goes
	 * through the handler.
	 */
	private void sendMsg(int flag){
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	
}
