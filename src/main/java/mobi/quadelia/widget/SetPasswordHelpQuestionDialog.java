/*
 * Lets the user choose a security question from a spinner, type an answer, and submit both through
 * AccountManager.accountProtect, which replies on accountProtectCallback. The selected flag is
 * shared state. It stays false until the spinner is first touched. Until then the closed spinner
 * shows a prompt instead of a question, and confirm refuses to submit. init must run after
 * setContentView, because it looks up views, loads the question array before attaching the
 * adapter, and registers the result callback. Both cancel and each reply report to the
 * OnPWDProtectionListener: true only on success.
 */
package mobi.quadelia.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import mobi.quadelia.protocal.AccountManager;
import mobi.quadelia.util.EGameUtils;

public class SetPasswordHelpQuestionDialog extends Dialog{

	private Context mContext;
	private AccountManager mAccountManager;

	/**
	 * Loaded in init. The adapter and the selection listener both index into it.
	 */
	private String[] question_array;
	private String questionString;
	private EditText editText_answer;
	private Spinner spinner_question;
	private LayoutInflater mInflator;
	/**
	 * Becomes true on the spinner's first touch and never goes back to false.
	 */
	private boolean selected = false;
	private ProgressDialog progressDialog_PWModify;
	private Button btn_confirm, btn_cancel;
	private OnPWDProtectionListener mOnPWDProtectionListener;

	public interface OnPWDProtectionListener{
		public void getIsProtection(boolean isProtection);
	}

	/**
	 * Sets the flag and redraws, so the closed spinner shows a real question. Returning false lets
	 * the spinner still handle the touch and open its list.
	 */
	private View.OnTouchListener typeSpinnerTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			selected = true;
			((BaseAdapter) typeSpinnerAdapter).notifyDataSetChanged();
			return false;
		}
	};

	private SpinnerAdapter typeSpinnerAdapter = new BaseAdapter() {

		private TextView text;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = mInflator.inflate(EGameUtils.findId(mContext,"j7_row_spinner","layout"), null);
			}

			text = (TextView) convertView.findViewById(EGameUtils.findId(mContext,"j7_spinnerTarget","id"));
			// Before the first touch, the closed view shows the prompt whatever the position is.
			if (!selected)
				text.setText(EGameUtils.findId(mContext,"j7_select_password_help_question","string"));
			else
				text.setText(question_array[position]);

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return question_array[position];

		}

		@Override
		public int getCount() {
			return question_array.length;
		}

		// The open list always shows the real questions, so the user can pick one.
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {

			if (convertView == null) {
				convertView = mInflator.inflate(android.R.layout.simple_spinner_dropdown_item, null);
			}

			text = (TextView) convertView.findViewById(android.R.id.text1);
			text.setText(question_array[position]);
			return convertView;
		}
	};
	
	/**
	 * Before any touch, a selection fired during setup stores the first question. After a touch,
	 * the selected item's text is used, which getItem takes from question_array.
	 */
	AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (selected) {
				questionString = spinner_question.getSelectedItem().toString();
			} else {
				questionString = question_array[0];
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	
	public SetPasswordHelpQuestionDialog(Context context) {
		super(context,EGameUtils.findId(context,"j7_UpdateDialog","style"));
		mContext = context;
		// One shared AccountManager instance is fetched for this context.
		mAccountManager = AccountManager.getInstance(mContext);
		mInflator = LayoutInflater.from(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(EGameUtils.findId(mContext,"j7_set_password_help_question","layout"));
		init();
	}

	private void init() {
		btn_confirm = (Button) this.findViewById(EGameUtils.findId(mContext,"j7_btn_confirm_dialog","id"));
		btn_cancel = (Button) this.findViewById(EGameUtils.findId(mContext,"j7_btn_cancel_dialog","id"));
		editText_answer = (EditText) this.findViewById(EGameUtils.findId(mContext,"j7_edit_answer","id"));
		spinner_question = (Spinner) this.findViewById(EGameUtils.findId(mContext,"j7_spinner_question","id"));
		// The array must be loaded before setAdapter, because getCount reads its length.
		question_array = mContext.getResources().getStringArray(EGameUtils.findId(mContext,"j7_users_question","array"));
		spinner_question.setOnItemSelectedListener(spinnerListener);
		spinner_question.setAdapter(typeSpinnerAdapter);
		spinner_question.setOnTouchListener(typeSpinnerTouchListener);
		progressDialog_PWModify = new ProgressDialog(mContext);
		progressDialog_PWModify.setTitle(EGameUtils.findId(mContext,"j7_set_password_help_question","string"));
		progressDialog_PWModify.setMessage(mContext.getResources().getString(EGameUtils.findId(mContext,"j7_waiting","string")));
		// The user can back out of the wait. The callback dismisses this progress dialog later
		// anyway.
		progressDialog_PWModify.setCancelable(true);
		mAccountManager.setAccountProtectCallback(accountProtectCallback);
		
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// There are three cases. If a question was chosen and the answer is non-empty, the
				// pair is submitted. If a question was chosen but the answer is empty, an
				// empty-answer toast is shown. If the spinner was never touched, the
				// choose-a-question toast is shown even when an answer was typed.
				if(!getAnswer().equals("") && selected){
					mAccountManager.accountProtect(questionString, getAnswer());
					progressDialog_PWModify.show();
				}else if(selected && getAnswer().equals("")){
					Toast.makeText(mContext, EGameUtils.findId(mContext,"j7_answer_null","string"), Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(mContext, EGameUtils.findId(mContext,"j7_select_password_help_question","string"), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel always reports false before closing.
				mOnPWDProtectionListener.getIsProtection(false);
				dismiss();
			}
		});
	}

	AccountManager.AccountProtectCallback accountProtectCallback = new AccountManager.AccountProtectCallback() {
		
		@Override
		public void setAnswerResult(boolean isSuccess, String message) {
			// The progress dialog closes on both outcomes.
			progressDialog_PWModify.dismiss();
			// Success closes this dialog. Failure keeps it open so the user can try again.
			if(isSuccess){
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
				mOnPWDProtectionListener.getIsProtection(true);
				dismiss();
			}else {
				mOnPWDProtectionListener.getIsProtection(false);
				Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private String getAnswer() {
		// The text is not trimmed, so an answer of only spaces counts as non-empty.
		return editText_answer.getText().toString();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * This listener is called on cancel and on every reply.
	 */
	public void setOnPWDProtectionListener(OnPWDProtectionListener onPWDProtectionListener){
		mOnPWDProtectionListener = onPWDProtectionListener;
	}
}
