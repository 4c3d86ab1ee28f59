/*
 * Shows a dialog that fetches male and female avatar lists from the server, shows one list in a
 * grid chosen by a radio group, and passes the picked avatar to an OnResultListener before
 * closing. onCreate sets the layout, initWidget wires the grid and radio listeners, and
 * initLoadFaceIcon starts the request. The request's callback fills two pairs of parallel arrays
 * (URL and avatar id) and builds one ChangIconAdapter per list. FACE_TYPE is shared by the radio
 * handler, the click handler and the response handler, and keeps the shown list and the arrays
 * read on click in step. Each grid cell loads its image through one shared AsyncImageLoader and
 * shows a placeholder until the image arrives.
 */
package mobi.quadelia.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import mobi.quadelia.galhttprequest.AsyncImageLoader;
import mobi.quadelia.galhttprequest.GalHttpRequest;
import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectFaceIconDialog extends Dialog {
	
	private Context mContext;
	private RadioGroup radioGroup;
	private BaseAdapter maleAdapter;
	private BaseAdapter femaleAdapter;
	private GridView mGridView;
	/**
	 * 1 means the male list is shown and 2 the female list. The default of 1 makes the male list
	 * the first one shown.
	 */
	private int FACE_TYPE = 1;
	/**
	 * Index i of an id array and index i of the matching URL array describe the same avatar. All
	 * four arrays stay null until a successful response is parsed.
	 */
	private int[] maleFaceImageIndex;
	private String[] maleFaceImageUrl;
	private int[] femaleFaceImageIndex;
	private String[] femaleFaceImageUrl;
	private OnResultListener onResultListener;
	/**
	 * One loader serves both adapters.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	public SelectFaceIconDialog(Context context) {
		// The theme style is looked up by resource name at runtime, like every other resource id
		// in this dialog.
		super(context,EGameUtils.findId(context,"j7_UpdateDialog","style"));
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be set before initWidget, because its findViewById lookups search
		// this layout.
		setContentView(EGameUtils.findId(mContext,"j7_change_face_icon","layout"));
		initWidget();
		initLoadFaceIcon();
	}
	
	private void initWidget(){
		radioGroup = (RadioGroup) findViewById(EGameUtils.findId(mContext,"j7_radiogroup","id"));
		mGridView = (GridView) findViewById(EGameUtils.findId(mContext,"j7_gridview_face","id"));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the arrays of the list now shown. For example, a tap on the
				// fourth cell of the female list passes femaleFaceImageUrl[3], 2 and
				// femaleFaceImageIndex[3].
				if(FACE_TYPE == 1){
					onResultListener.onResultChanged(maleFaceImageUrl[position],1, maleFaceImageIndex[position]);
				}else if(FACE_TYPE == 2){
					onResultListener.onResultChanged(femaleFaceImageUrl[position],2, femaleFaceImageIndex[position]);
				}
				// The dialog closes after any pick.
				dismiss();
			}
		});

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Ids are resolved from their names on each change and compared with the checked
				// id.
				if(checkedId == EGameUtils.findId(mContext,"j7_radiomale","id")){
		    		// If no response has arrived yet, the adapter is still null and the grid stays
		    		// empty. FACE_TYPE still changes, so the list shown later matches the selected
		    		// tab.
		    		showMaleFace();
				}else if(checkedId == EGameUtils.findId(mContext,"j7_radiofemale","id")){
					showFemaleFace();
				}
			}
		});
	}
	
	private void initLoadFaceIcon(){
		String requestUrl = EGameConstants.SERVER_URL + "method=" + "getAvatarList";
		GalHttpRequest request = GalHttpRequest.requestWithURL(mContext, requestUrl);
		// With caching off, each opening of the dialog fetches the current list.
		request.setCacheEnable(false);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String text) {
				// A null text leaves the grid empty.
				if(text != null){
					try {
						JSONObject entries = new JSONObject(text);
						// Only a result of 1 counts as success. Any other value leaves the grid
						// empty.
						int requesetResult = EGameUtils.getJSONInt(entries, "result");
						if(requesetResult == 1){
							JSONObject jsonObject = entries.getJSONObject("data");
							// The expected shape is data.maleList and data.femaleList, each an
							// array of objects with "url" and "avatarId".
							JSONArray maleDataArray = jsonObject.getJSONArray("maleList");
							int totalMaleFaceNum = maleDataArray.length();
							maleFaceImageUrl = new String[totalMaleFaceNum];
							maleFaceImageIndex = new int[totalMaleFaceNum];
							JSONObject jsonSubObject;
							for(int i=0;i<totalMaleFaceNum;i++){
								jsonSubObject = maleDataArray.getJSONObject(i);
								maleFaceImageUrl[i] = jsonSubObject.getString("url");
								maleFaceImageIndex[i] = jsonSubObject.getInt("avatarId");
							}
							
							JSONArray femaleDataArray = jsonObject.getJSONArray("femaleList");
							int totalFealeFaceNum = femaleDataArray.length();
							femaleFaceImageUrl = new String[totalFealeFaceNum];
							femaleFaceImageIndex = new int[totalFealeFaceNum];
							for(int i=0;i<totalFealeFaceNum;i++){
								jsonSubObject = femaleDataArray.getJSONObject(i);
								femaleFaceImageUrl[i] = jsonSubObject.getString("url");
								femaleFaceImageIndex[i] = jsonSubObject.getInt("avatarId");
							}
							// The adapters are built only after both lists parse. The list shown is
							// the one FACE_TYPE names, which the user may have switched meanwhile.
							maleAdapter = new ChangIconAdapter(mContext, maleFaceImageUrl, null);
							femaleAdapter = new ChangIconAdapter(mContext, femaleFaceImageUrl, null);
							mGridView.setAdapter(FACE_TYPE == 2 ? femaleAdapter : maleAdapter);

						}
					} catch (Exception e) {
						// A missing key or a wrong type ends parsing here, and no adapter is
						// built. The male arrays may already have been replaced by then.
						EGameUtils.getLog("e", "SelectFaceDialog", "e = "+e.getMessage());
					}
				}
			}
		});

	}
	
	private void showMaleFace(){
		mGridView.setAdapter(maleAdapter);
		FACE_TYPE = 1;
	}
	
	private void showFemaleFace(){
		mGridView.setAdapter(femaleAdapter);
		FACE_TYPE = 2;
	}
	
	public void setOnResultListener(OnResultListener onResultListener){
		this.onResultListener = onResultListener;
	}
	
	/**
	 * Shows one grid cell for each URL in the array it is given.
	 */
	class ChangIconAdapter extends BaseAdapter {
		
		
		private String[] faceImageUrl;
		

		public ChangIconAdapter(Context context, String[] faceIndexUrl,int[] ids) {
			this.faceImageUrl = faceIndexUrl;
		}

		@Override
		public int getCount() {
			return faceImageUrl.length;
		}

		@Override
		public Object getItem(int position) {
			// Nothing reads the item. The click handler reads its arrays by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no row to reuse. Reused rows keep their
			// ViewHolder in the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(EGameUtils.findId(mContext,"j7_face_detail","layout"), null);
				holder = new ViewHolder();
				holder.img_face = (ImageView) convertView.findViewById(EGameUtils.findId(mContext,"j7_face","id"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Final copy so the image callback can reach this row's holder. The tag names the
			// image the row shows now, so a late image for a recycled row is dropped.
			final ViewHolder holder1 = holder;
			holder.img_face.setTag(faceImageUrl[position]);
			// A non-null return is shown at once. Otherwise the placeholder stays until the
			// callback delivers the image.
			Drawable cachedImage = asyncImageLoader.loadDrawable(
					faceImageUrl[position], mContext, true,
					new AsyncImageLoader.ImageCallback() {

						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							if (!imageUrl.equals(holder1.img_face.getTag())) {
								return;
							}
							if (imageDrawable != null) {
								holder1.img_face.setImageDrawable(imageDrawable);
							} else {
								// When the image cannot be loaded, the placeholder stays.
								holder1.img_face.setImageResource(EGameUtils.findId(mContext,"j7_holderimage_small","drawable"));
							}
						}
					});
			if (cachedImage == null) {
				holder.img_face.setImageResource(EGameUtils.findId(mContext,"j7_holderimage_small","drawable"));
			} else {
				holder.img_face.setImageDrawable(cachedImage);
			}

			return convertView;
		}

	}
	
	/**
	 * faceType is 1 for the male list and 2 for the female list. icon is the avatar's avatarId.
	 */
	public interface OnResultListener {
		void onResultChanged(String imageUrl,int faceType,int icon);
	}
	
	/**
	 * Holds the row's image view and is stored as the row view's tag.
	 */
	public final class ViewHolder {
		public ImageView img_face;
	}
}
