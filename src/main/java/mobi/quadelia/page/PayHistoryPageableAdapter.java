/*
 * Binds PayHistoryBean rows for a paged list. A new row is inflated from j7_pay_history_detail,
 * and its child views are cached in a ViewHolder tag so recycled rows skip the lookups. Each bind
 * fills in the order serial, the formatted amount, the date, the pay type and the result. The
 * amount format is read from resources once, in the constructor. The failure-reason row is visible
 * only when the result text equals "失败".
 */
package mobi.quadelia.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import mobi.quadelia.bean.PayHistoryBean;
import mobi.quadelia.util.EGameUtils;

/**
 * 
 * <p>Description:支付记录Adapter</p>
 *
 */
public class PayHistoryPageableAdapter extends AbstractPageableAdapter<PayHistoryBean>{
	
	private Context context;
	private ListView listView;
	/**
	 * Read once in the constructor; each amount goes through String.format with it, so its
	 * placeholder must match the type returned by getAmount.
	 */
	private String stringFormat;
	
	public PayHistoryPageableAdapter(ListView listView, Context context, int loadingViewResourceId, int reloadViewResourceId, AbstractDataLoaderHandler<PayHistoryBean> loaderHandler)
	{
		super(listView, context, loadingViewResourceId, reloadViewResourceId, loaderHandler);
		this.context = context;
		this.listView = listView;
		stringFormat=context.getResources().getString(EGameUtils.findId(context, "j7_amount_lejuan_string", "string"));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		// A new row runs the findViewById lookups once; a recycled row takes the holder from its
		// tag.
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = (View) inflater.inflate(EGameUtils.findId(context, "j7_pay_history_detail", "layout"), parent, false);
			holder = new ViewHolder();
			
			holder.layout_fail = (LinearLayout) convertView.findViewById(EGameUtils.findId(context, "j7_layout_fail", "id"));
			holder.txt_orderSerial = (TextView) convertView.findViewById(EGameUtils.findId(context, "j7_txt_orderSerial_detail", "id"));
			holder.txt_amount = (TextView) convertView.findViewById(EGameUtils.findId(context, "j7_txt_amount_detail", "id"));
			holder.txt_date = (TextView) convertView.findViewById(EGameUtils.findId(context, "j7_txt_date_detail", "id"));
			holder.txt_payType = (TextView) convertView.findViewById(EGameUtils.findId(context, "j7_txt_paytype_detail", "id"));
			holder.txt_result = (TextView) convertView.findViewById(EGameUtils.findId(context, "j7_txt_result_detail", "id"));
			holder.txt_isSuccess = (TextView) convertView.findViewById(EGameUtils.findId(context, "j7_txt_order_fail_detail", "id"));
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		PayHistoryBean payHistoryBean = this.getItem(position);
		holder.txt_orderSerial.setText(payHistoryBean.getOrderSerial());
		//显示支付金额
		holder.txt_amount.setText(String.format(stringFormat,payHistoryBean.getAmount()));
		holder.txt_date.setText(payHistoryBean.getDate());
		holder.txt_payType.setText(payHistoryBean.getPayType());
		holder.txt_result.setText(payHistoryBean.getResult());
		//当充值失败时，显示充值失败原因
		if(payHistoryBean.getResult().equals("失败")){
			holder.layout_fail.setVisibility(View.VISIBLE);
			holder.txt_isSuccess.setText(payHistoryBean.getMerRemark());
		}else{
			holder.layout_fail.setVisibility(View.INVISIBLE);
			holder.txt_isSuccess.setText(payHistoryBean.getMerRemark());
		}
		return convertView;
	}
	
	/**
	 * Static, so a holder keeps no reference to the adapter; one is stored as the tag of each
	 * inflated row.
	 */
	static class ViewHolder{
		LinearLayout layout_fail;
		TextView txt_orderSerial;
		TextView txt_amount;
		TextView txt_date;
		TextView txt_payType;
		TextView txt_result;
		TextView txt_isSuccess;
	}
}
