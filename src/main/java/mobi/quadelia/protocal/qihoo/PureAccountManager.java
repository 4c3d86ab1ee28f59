/*
 * Links an external account to this app's accounts and creates external payment orders through the
 * app server. send360Code trades an authorization code for token data. On a full login it copies
 * the profile into the shared AccountManager, and on an unlinked account it saves the offered user
 * names in preferences. In each case it then calls the bind callbacks and starts
 * SyncLocalAppService. get360Order sends the order details with the saved tokens, builds a
 * QihooOrder from the reply and hands it to the order-info callbacks. Until send360Code or an
 * order reply has stored tokens, get360Order sends empty ones.
 */
package mobi.quadelia.protocal.qihoo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import mobi.quadelia.galhttprequest.GalHttpRequest;
import mobi.quadelia.protocal.PureAccountManagerParent;
import mobi.quadelia.sdk.qihoo.QihooOrder;
import mobi.quadelia.service.SyncLocalAppService;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PureAccountManager extends PureAccountManagerParent{

	/**
	 * Created by the first getInstance call and reused afterwards, so it keeps the Context of that
	 * first caller.
	 */
	private static PureAccountManager pureAccountManager = null;
	
	/**
	 * Starts empty and is replaced by the token in each reply from send360Code or a successful
	 * get360Order.
	 */
	private String accessToken = "";

	
	private String refreshToken = "";
	
	
	public PureAccountManager(Context context) {
		super(context);
	}
	
	public static PureAccountManager getInstance(Context context){
		if(pureAccountManager == null){
			pureAccountManager = new PureAccountManager(context);
		}
		return pureAccountManager;
	}
	
	public String getAccessToken() {
		return accessToken;
	}
	
	/**
	 * 用360授权码换取令牌信息，并登录或准备绑定账号
	 */
	public void send360Code(String authorizationCode, String appKey) {
		
		String method = "get360TokenInfo";
		// SERVER_URL is joined straight to "method=", and parameterString follows mac with no
		// separator. Any "?" or "&" must therefore come from those values. The code and appKey are
		// not encoded.
		String requestUrl = EGameConstants.SERVER_URL + "method=" + method
				+ "&code=" + authorizationCode + "&appKey=" + appKey + "&mac="
				+ accountManager.mac + accountManager.parameterString;

		GalHttpRequest request = GalHttpRequest.requestWithURL(context, requestUrl);
		request.setCacheEnable(false);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String content) {
				boolean result = false;
				boolean isBinded = false;
				String message = "";

				// A null reply counts as a network failure: message comes from the
				// j7_network_error string resource, and result stays false.
				if (content != null) {

					try {
						JSONObject entries = new JSONObject(content);

						int returnFlag = EGameUtils
								.getJSONInt(entries, "result");

						// Only result 1 reads "data"; any other value passes the server's "msg"
						// on. A loginStatus other than 1 or 0 leaves result and isBinded false and
						// message empty.
						if (returnFlag == 1) {

							JSONObject jsonObj = entries.getJSONObject("data");

							int loginStatus = EGameUtils.getJSONInt(jsonObj,
									"loginStatus");

							if (loginStatus == 1) {

								accountManager.logined = true;

								// sex is parsed only when the text is not null, "null" or empty,
								// so "2" gives 2 and "null" gives 0.
								if (!"null".equals(EGameUtils.getJSONString(
										jsonObj, "sex"))
										&& EGameUtils.getJSONString(jsonObj,
												"sex") != null
										&& !"".equals(EGameUtils.getJSONString(
												jsonObj, "sex"))) {

									accountManager.sex = Integer
											.parseInt(EGameUtils
													.getJSONString(jsonObj,
															"sex"));
								} else {
									accountManager.sex = 0;
								}

								accountManager.photo = EGameUtils.getJSONInt(
										jsonObj, "photo");
								accountManager.photoUrlString = EGameUtils
										.getJSONString(jsonObj, "photoUrl");
								accountManager.nickName = EGameUtils
										.getJSONString(jsonObj, "nickName");
								accountManager.phoneNumber = EGameUtils
										.getJSONString(jsonObj, "phoneNumber");
								accountManager.isPayPwd = EGameUtils.getJSONInt(
										jsonObj, "isPayPwd");
								accountManager.isPWDProtection = EGameUtils
										.getJSONInt(jsonObj, "isPWDProtection");
								accountManager.sessionId = EGameUtils
										.getJSONString(jsonObj, "sessionId");
								accountManager.userName = EGameUtils
										.getJSONString(jsonObj, "userName");
								accountManager.userId = EGameUtils
										.getJSONInt(jsonObj, "userId");

								// The external account id and name go into middleId and
								// middleUserName, which getMiddleId and get360Order read later.
								accountManager.middleId = EGameUtils
										.getJSONString(jsonObj, "qhUserId");
								accountManager.middleUserName = EGameUtils
												.getJSONString(jsonObj,
														"qhUserName");
								accessToken = EGameUtils.getJSONString(jsonObj,
										"accessToken");
								refreshToken = EGameUtils.getJSONString(jsonObj,
										"refreshToken");

								result = true;

								
							} else if (loginStatus == 0) {

								// loginStatus 0 means the external account has no local login yet.
								// Only its ids and tokens are saved, and logined is left
								// unchanged.
								accountManager.middleId = EGameUtils
										.getJSONString(jsonObj, "qhUserId");
								accountManager.middleUserName = EGameUtils
												.getJSONString(jsonObj,
														"qhUserName");
								accessToken = EGameUtils.getJSONString(jsonObj,
										"accessToken");
								refreshToken = EGameUtils.getJSONString(jsonObj,
										"refreshToken");

								SharedPreferences preferences = context
										.getSharedPreferences(
												"egame_preference",
												Context.MODE_PRIVATE);
								String bindUserList = preferences.getString(
										"bindUserList", "");

								bindUserList = "";
								// The saved list is rebuilt from userNameList as names joined by
								// spaces, then trimmed. ["a","b"] is stored as "a b", and an empty
								// array is stored as "".
								JSONArray userList = jsonObj
										.getJSONArray("userNameList");
								for (int i = 0; i < userList.length(); i++) {
									bindUserList = bindUserList
											+ (userList.getString(i) + " ");
								}
								preferences
										.edit()
										.putString("bindUserList",
												bindUserList.trim()).commit();

								// result false with isBinded true sets this case apart from a
								// failure, where both stay false.
								result = false;
								isBinded = true;
								
								
							}
						} else {
							message = EGameUtils.getJSONString(entries, "msg");
						}
					} catch (JSONException e1) {
						// A parse error leaves message empty, so the callbacks get false with no
						// text.
						e1.printStackTrace();
					}
				} else {
					message = context.getResources().getString(
							EGameUtils.findId(context, "j7_network_error",
									"string"));
				}

				// Every registered bind callback is called, whatever the outcome.
				for (int i = 0; i < accountManager.accountBindCallback.size(); i++) {
					if (accountManager.accountBindCallback != null) {
						
						accountManager.accountBindCallback.get(i)
								.accountBind(result, message, isBinded);
						
					}
				}

				
				// The sync service is started after each exchange, failures included.
				Intent intent = new Intent(context, SyncLocalAppService.class);
				context.startService(intent);
			}
		});
	}
	
	
	/**
	 * Sends the order request asynchronously and returns at once; the outcome reaches only the
	 * order-info callbacks.
	 */
	public boolean get360Order(int appId, int amount, String serial,
			String productDesc, String appKey, String productCurrency){
		String merRemark = "";
		// String.valueOf turns a null name or token into the text "null" before it is encoded.
		String qhUserName = String.valueOf(accountManager.middleUserName);
		String token = String.valueOf(accessToken);
		String refresh = String.valueOf(refreshToken);
		try {
			// If UTF-8 encoding fails, merRemark stays empty and the 360 values go as they are.
			merRemark = URLEncoder.encode(productDesc, "UTF-8");
			qhUserName = URLEncoder.encode(qhUserName, "UTF-8");
			token = URLEncoder.encode(token, "UTF-8");
			refresh = URLEncoder.encode(refresh, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String method = "payToAppByQihoo";
		// Only merRemark, qhUserName and the two tokens are encoded. userId, amount, serial, appId
		// and middleId are added as they are, and customType is fixed to "qihoo".
		String requestUrl = EGameConstants.PAY_URL
				+ "method=" + method +
				"&appKey=" + appKey + "&customType=" + "qihoo" + "&userId="
				+ accountManager.userId + "&amount=" + amount + "&merOrderId="
				+ serial + "&appId=" + appId + "&merRemark="
				+ merRemark + "&qhUserId=" + accountManager.middleId
				+ "&qhUserName=" + qhUserName + "&accessToken=" + token 
				+ "&refreshToken=" + refresh
				+ "&mac=" + accountManager.mac + accountManager.parameterString;

		GalHttpRequest request = GalHttpRequest.requestWithURL(context, requestUrl);
		request.setCacheEnable(false);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String content1) {
				// An order object is passed to the callbacks even on failure, with its fields then
				// left unset.
				QihooOrder qihooOrder = new QihooOrder();
				boolean result = false;
				String err_msg = "";
				
				if (content1 != null) {
					try {
						JSONObject entries = new JSONObject(content1);
						// Unlike send360Code, getInt is used here, so a missing "result" throws.
						// The broad catch then gives false with an empty err_msg.
						int returnFlag = entries.getInt("result");

						if (returnFlag == 1) {
							JSONObject jsonObj = entries.getJSONObject("data");

							qihooOrder.setAccessToken(EGameUtils.getJSONString(jsonObj, "accessToken"));
							qihooOrder.setQihooUserId(EGameUtils.getJSONString(jsonObj, "qhUserId"));
							qihooOrder.setMoneyAmount(EGameUtils.getJSONString(jsonObj, "amount"));
							qihooOrder.setExchangeRate(EGameUtils.getJSONString(jsonObj, "rate"));
							// The product name is the trimmed app_name resource followed directly
							// by the server's productName, so "Game" and "100 coins" become
							// "Game100 coins".
							qihooOrder.setProductName(context.getResources().getString(EGameUtils.findId(context, "app_name", "string")).trim() + EGameUtils.getJSONString(jsonObj, "productName"));
							qihooOrder.setProductId(EGameUtils.getJSONString(jsonObj, "productId"));
							qihooOrder.setNotifyUri(EGameUtils.getJSONString(jsonObj, "notifyUri"));
							qihooOrder.setAppName(context.getResources().getString(EGameUtils.findId(context, "app_name", "string")).trim());
							qihooOrder.setAppUserName(EGameUtils.getJSONString(jsonObj, "qhUserName"));
							qihooOrder.setAppUserId(EGameUtils.getJSONString(jsonObj, "appUid"));
							qihooOrder.setAppExt1(EGameUtils.getJSONString(jsonObj, "ext1"));
							qihooOrder.setAppExt2(EGameUtils.getJSONString(jsonObj, "ext2"));
							qihooOrder.setAppOrderId(EGameUtils.getJSONString(jsonObj, "appOrderId"));

							
							// Tokens from the reply replace the stored ones, so the next order
							// sends them.
							accessToken = EGameUtils.getJSONString(jsonObj, "accessToken");
							refreshToken = EGameUtils.getJSONString(jsonObj, "refreshToken");

							result = true;
						} else  {
							err_msg = entries.getString("msg");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					err_msg = context.getResources().getString(EGameUtils.findId(context, "j7_network_error", "string"));
				}

				// Null entries are skipped, and every other callback gets the same result, order
				// and message.
				for (int j = 0; j < accountManager.orderInfoCallback.size(); j++) {
					if (accountManager.orderInfoCallback.get(j) != null) {
						accountManager.orderInfoCallback.get(j).PureOrderInfo(result, qihooOrder, err_msg);
					}
				}
			}
		});
		
		
		// Always false.
		return false;
	}
	
}
