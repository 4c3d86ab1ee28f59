/*
 * Shows the signed-in user's purchase history as a paged list with a back button. The user id is
 * read once in onCreate and passed to a PayHistoryDataLoaderHandler that queries
 * "queryUsertTrans". The adapter is registered as both the list adapter and its scroll listener.
 */
package mobi.quadelia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import mobi.quadelia.page.PayHistoryPageableAdapter;
import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.protocal.PayHistoryDataLoaderHandler;
import mobi.quadelia.sdk.J7Control;
import mobi.quadelia.util.EGameUtils;

/**
 * 消费记录
 */
public class PayHistoryActivity extends Activity implements View.OnClickListener{
	private Button btn_return;
	private TextView textView_title;
	private ListView listView;
	private PayHistoryDataLoaderHandler handler;
	private Context mContext;
	private AccountManager accountManager;
	private int userId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//方向
		J7Control.getIntence(this).isOrientation(this);
		setContentView(EGameUtils.findId(this, "j7_payhistory", "layout"));
		mContext=this;
		accountManager=AccountManager.getInstance(mContext);
		// The user id is read before initWidget because the data handler is constructed with it.
		userId=accountManager.getUserId();
		initWidget();
	}
	
	private void initWidget(){
		btn_return=(Button)findViewById(EGameUtils.findId(mContext, "j7_btn_back", "id"));
		btn_return.setOnClickListener(this);
		textView_title=(TextView)findViewById(EGameUtils.findId(mContext, "j7_catalog_name", "id"));
		textView_title.setText(mContext.getResources().getString(EGameUtils.findId(mContext, "j7_consume_records", "string")));
		listView=(ListView)findViewById(EGameUtils.findId(mContext, "j7_list", "id"));
		handler=new PayHistoryDataLoaderHandler(this,
				"queryUsertTrans",userId);
		
		// The two layout ids are passed to the adapter for its loading and reload views.
		PayHistoryPageableAdapter adapter=new PayHistoryPageableAdapter(listView, this, 
				EGameUtils.findId(mContext, "j7_windowload_layout", "layout"), 
				EGameUtils.findId(mContext, "j7_reloading", "layout"), handler);
		listView.setAdapter(adapter);
		// Registering the same adapter as the scroll listener lets the object that supplies the
		// rows also see the scroll position.
		listView.setOnScrollListener(adapter);
		

	}

	
	public void onClick(View v) {
		int id=v.getId();
		if(id==EGameUtils.findId(mContext, "j7_btn_back", "id")){
			finish();
		}
		
	}
}
