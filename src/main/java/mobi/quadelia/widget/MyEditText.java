/*
 * Combines an EditText and a clear button into one view, and can split typed digits into
 * space-separated groups. setFormat turns a digit string such as "444" into separator positions
 * and adds a watcher that rebuilds the grouped text. The rebuilt text is posted through the
 * handler and written back later, and getText returns it with separators removed. setMaxSize sets
 * the bounds that isInputMatch checks, plus a hint.
 */
package mobi.quadelia.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import mobi.quadelia.util.EGameUtils;

/**
 * MyEditText 自定义EditText
 * 
 */
public class MyEditText extends RelativeLayout implements View.OnFocusChangeListener{
	private Context mContext;
	private EditText mEditText;
	private ImageButton mImageButton;
	private int length;// length
	private int[] indexInt;
	private int maxSize;
	/**
	 * The separator is a space, so getText also removes any spaces the user typed.
	 */
	private char hyphen = ' '; // hyphen
	/**
	 * Flips on each text change. A change seen while it is true is reformatted; the handler's
	 * setText then causes the next change, which only sets it back.
	 */
	private boolean isChange = false;
	private String lastString;
	private int FLUSH_EDITTEXT = 0;
	private int minSize = 0;
	private int EDIT_NO = 0;
	private int EDIT_PWD = 1;
	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after this inflation, so setFormat, setMaxSize and setIme must not
		// be called before onFinishInflate.
		LayoutInflater.from(getContext()).inflate(EGameUtils.findId(mContext, "j7_myedittext", "layout"), this);
		initWidget();
	}

	private void initWidget() {
		mEditText = (EditText) findViewById(EGameUtils.findId(mContext, "j7_et", "id"));
		mImageButton = (ImageButton) findViewById(EGameUtils.findId(mContext, "j7_imgbtn", "id"));

		mImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEditText.setText("");
			}

		});
		mEditText.setOnFocusChangeListener(this);
	}

	public void setFormat(String format) {
		initFormat(format);
		// Each call adds another watcher.
		mEditText.addTextChangedListener(new FormatTextWatcher());
	}
	
	public void setMaxSize(int size , int editType) {
		maxSize = size;
		if(editType == EDIT_NO){
			mEditText.setHint(String.format(getResources().getString(EGameUtils.findId(mContext, "j7_input_paycard_num", "string")), size));
		}else if (editType == EDIT_PWD){
			mEditText.setHint(String.format(getResources().getString(EGameUtils.findId(mContext, "j7_input_paycard_pwd", "string")), size));
		}
	}

	/**
	 * A non-zero min switches isInputMatch to a range check; only EDIT_NO gets a hint here.
	 */
	public void setMaxSize(int min , int editType , int max) {
		minSize = min;
		maxSize = max;
		if(editType == EDIT_NO){
			mEditText.setHint(String.format(getResources().getString(EGameUtils.findId(mContext, "j7_input_paycard_num_1", "string")), min,max));
		}
	}
	/**
	 * Each format char must be a digit giving a group size, or parseInt throws. indexInt holds
	 * each separator's position in the formatted text, counting earlier separators: "444" gives
	 * sums 4, 8, 12 and positions 4, 9, 14.
	 */
	private void initFormat(String format) {
		char[] formatChar = format.toCharArray();
		length = formatChar.length;

		int[] formatInt = new int[length];
		indexInt = new int[length];

		int sum = 0;
		for (int i = 0; i < length; i++) {
			formatInt[i] = Integer.parseInt(String.valueOf(formatChar[i]));
			sum += formatInt[i];
			indexInt[i] = sum + i;
		}
	}

	public String getText() {
		return mEditText.getText().toString().replace(String.valueOf(hyphen), "");
	}
	
	public boolean isInputMatch(){
		boolean isMatch = true;
		if(minSize == 0){
			if(getText().length() != maxSize){
				isMatch = false;
			}
		}else{
			if(getText().length() < minSize || getText().length() > maxSize){
				isMatch = false;
			}
		}
		return isMatch;
	}

	/**
	 * With format "444" and input "123456789", the first position beyond 9 is 14 at j=2. Spaces
	 * then go in at 4 and 9, giving "1234 5678 9". "1234" gets no trailing space, since its length
	 * does not exceed 4.
	 */
	private String stringFormat(String s) {
		s = s.replace(String.valueOf(hyphen), "");
		StringBuffer sb = new StringBuffer(s);

		int index = 0;
		for (int j = 0; j < length; j++) {
			if (sb.length() < indexInt[j]) {
				index = j;
				break;
			}
		}

		for (int j = 0; j <= index; j++) {
			if (sb.length() <= indexInt[j]) {
				continue;
			} else {
				sb.insert(indexInt[j], hyphen);
			}
		}
		return sb.toString();
	}

	private class FormatTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() == 0) {
				mImageButton.setVisibility(View.INVISIBLE);
			} else {
				mImageButton.setVisibility(View.VISIBLE);
			}
			if (isChange) {
				String text = null;
				// Text longer than the last separator position is replaced by the last formatted
				// text, which caps the length.
				if (s.length() > indexInt[length - 1]) {
					text = lastString;
				} else {
					text = stringFormat(s.toString());
					lastString = text;
				}
				sendMsg(FLUSH_EDITTEXT, text);
				isChange = false;
			} else {
				isChange = true;
			}

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};
	/**
	 * Writes the text after the watcher call has returned rather than from inside it, then moves
	 * the cursor to the end.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == FLUSH_EDITTEXT) {
				mEditText.setText(msg.getData().getString("text"));
				mEditText.setSelection(mEditText.length());
			}
		}
	};

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int vid = v.getId();
		if(vid == EGameUtils.findId(mContext, "j7_et", "id") && hasFocus){
			if(!mEditText.getText().toString().equals("")){
				mImageButton.setVisibility(View.VISIBLE);
			}
		}else{
			mImageButton.setVisibility(View.INVISIBLE);
		}
	}
	
	private void sendMsg(int code, String s) {
		Message msg = handler.obtainMessage();
		msg.what = code;
		Bundle bundle = new Bundle();
		bundle.putString("text", s);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	public void setIme(int type){
		mEditText.setImeOptions(type);
	}
}
