/*
 * Builds one multipart/form-data POST to the server URL with method=uploadExceptionLog and returns
 * the response body as text. The body holds device and app metadata fields plus the bytes of one
 * file. getIntence or the constructor store a Context in a static field, and uploadFile reads it
 * for the app version, shared preferences and screen resolution, so an instance must exist before
 * uploadFile is called with a non-null file. With a null file, or when a MalformedURLException or
 * IOException is caught, the method returns null.
 */
package mobi.quadelia.logcat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import mobi.quadelia.util.EGameConstants;
import mobi.quadelia.util.EGameUtils;

/**
 * 
 * <p>Description:本地异常上传</p>
 *
 */
public class UploadUtil {

	/**
	 * Created on the first getIntence call; later calls return it and ignore their context
	 * argument.
	 */
	private static UploadUtil uploadUtil=null;
	/**
	 * Written by every constructor call and read by uploadFile, so it stays null until an instance
	 * has been created.
	 */
	private static Context context;
    private static final String TAG = "uploadFile";
    /**
     * 10 000 ms, used for both the connect and the read timeout.
     */
    private static final int TIME_OUT = 10*1000;	//超时时间
    private static final String CHARSET = "utf-8";  //设置编码
    
	public static UploadUtil getIntence(Context context){
        if(uploadUtil==null){
            uploadUtil=new UploadUtil(context);
        }
        return uploadUtil;
    }
   
	/**
	 * Public, so a direct new UploadUtil(ctx) also replaces the context that uploadFile uses, even
	 * after getIntence has run.
	 */
	public UploadUtil(Context context){
		UploadUtil.context=context;
	}
	

    public static String uploadFile(File file){
        String method = "uploadExceptionLog";
        String requeseUrl=EGameConstants.SERVER_URL+"method="+method; 
        Log.e("file", String.valueOf(file));
        Log.e(TAG, "requeseUrl:"+requeseUrl);
        String result = null;
        // The same boundary string goes into the Content-Type header and into every part delimiter
        // below, so the two must stay in step.
        String BOUNDARY = UUID.randomUUID().toString();  //边界标识 随机生成  
        String PREFIX = "--"; 
        String LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";   //内容类型
        URL url;
		try {
			url = new URL(requeseUrl);
	    	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    	conn.setReadTimeout(TIME_OUT);
	        conn.setConnectTimeout(TIME_OUT);
	        conn.setDoInput(true);  //允许输入流
	        conn.setDoOutput(true); //允许输出流
	        conn.setUseCaches(false);  //不允许使用缓存
	        conn.setRequestMethod("POST");  //请求方式
	        conn.setRequestProperty("Charset", CHARSET);  //设置编码
	        conn.setRequestProperty("connection", "keep-alive");
	        conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
	     
	        // When file is null the connection is still opened, but no body is written, no
	        // response is read and the method returns null.
	        if(file!=null) {
	            /** 
	             * 当文件不为空，把文件包装并且上传 
	             */
	            DataOutputStream dos = new DataOutputStream( conn.getOutputStream());
	            StringBuffer sb = new StringBuffer();
	            String appVersion=EGameUtils.getAppVersion(context,	context.getPackageName());
	            String sdkAppId=EGameUtils.getAppInfo("appId");
	            // A missing "mac" entry is sent as an empty string.
	            SharedPreferences preferences = context.getSharedPreferences("egame_preference", Context.MODE_PRIVATE);
	            String mac=preferences.getString("mac", "");
	            String osVersion=EGameUtils.getOSVersion();
	            String phoneModel=EGameUtils.getModel();
	            // A fixed value sent in the "ver" field, separate from the appVersion read from
	            // the package.
	            String ver="2.3.5";
	            String resolution=EGameUtils.getResolution(context);
	            
	            Log.e("requestStr", "appVersion:" + appVersion + "  " + "mac:" + mac + "  " + "osVersion:" + osVersion + "  " + "phoneModel:" + phoneModel + "  " + "resolution:" + resolution);
	         
	            // Each text part is a delimiter line, a Content-Disposition header, a blank line,
	            // then the value and CRLF; a null value is written as the text "null" by string
	            // concatenation.
	            sb.append(PREFIX+BOUNDARY+LINE_END);
	            sb.append("Content-Disposition: form-data; name=\"appVersion\""+LINE_END);
	            sb.append(LINE_END);
	            sb.append(appVersion+ LINE_END);
	            
	            sb.append(PREFIX+BOUNDARY+LINE_END);
	            sb.append("Content-Disposition: form-data; name=\"sdkAppId\""+LINE_END);
	            sb.append(LINE_END);
	            sb.append(sdkAppId+ LINE_END);
	            
	            sb.append(PREFIX+BOUNDARY+LINE_END);
	            sb.append("Content-Disposition: form-data; name=\"mac\""+LINE_END);
	            sb.append(LINE_END);
	            sb.append(mac+ LINE_END);
	            
	            sb.append(PREFIX+BOUNDARY+LINE_END);
	            sb.append("Content-Disposition: form-data; name=\"osVersion\""+LINE_END);
	            sb.append(LINE_END);
	            sb.append(osVersion+ LINE_END);
	            
	            sb.append(PREFIX+BOUNDARY+LINE_END);
	            sb.append("Content-Disposition: form-data; name=\"phoneModel\""+LINE_END);
	            sb.append(LINE_END);
	            sb.append(phoneModel+ LINE_END);
	            
	            sb.append(PREFIX+BOUNDARY+LINE_END);
	            sb.append("Content-Disposition: form-data; name=\"ver\""+LINE_END);
	            sb.append(LINE_END);
	            sb.append(ver+ LINE_END);
	            
	            sb.append(PREFIX+BOUNDARY+LINE_END);
	            sb.append("Content-Disposition: form-data; name=\"resolution\""+LINE_END);
	            sb.append(LINE_END);
	            sb.append(resolution+ LINE_END);
	        	/** 
	             * name里面的值为elog参数名称 
	             * filename是文件的名字，包含后缀名 
	             */ 
	            sb.append(PREFIX+BOUNDARY+LINE_END);
	            // file.getName() supplies only the last path segment as the part's filename.
	            sb.append("Content-Disposition: form-data; name=\"elog\"; filename=\""+ file.getName()+"\""+LINE_END);
	            sb.append("Content-Type: application/octet-stream; charset="+CHARSET+LINE_END);
	            sb.append(LINE_END);
	            // getBytes() with no argument encodes the headers with the platform default
	            // charset, not CHARSET.
	            dos.write(sb.toString().getBytes());
	            InputStream is = new FileInputStream(file);
	            // Copies the file in chunks of up to 1024 bytes; the finally closes the file
	            // stream even if a read or write throws.
	            byte[] bytes = new byte[1024];  
	            int len = 0;  
	            try {
	                while((len=is.read(bytes))!=-1)  {  
	                    dos.write(bytes, 0, len);  
	                }  
	            } finally {
	                is.close();  
	            }
	            // CRLF ends the file data; the closing delimiter is the boundary with "--" on both
	            // sides, which tells the server the body is complete.
	            dos.write(LINE_END.getBytes());  
	            byte[] end_data = (PREFIX+BOUNDARY+PREFIX+LINE_END).getBytes();
	            dos.write(end_data);
	            dos.flush();
	            /** 
	             * 获取响应码，再读取响应的流  
	             */
	            int res = conn.getResponseCode();
	            Log.e(TAG, "res:" + res);  
	            InputStream input =  conn.getInputStream();  
	            // Decoded as CHARSET text, so a non-ASCII reply keeps its characters.
	            InputStreamReader reader = new InputStreamReader(input, CHARSET);
	            StringBuffer sb1= new StringBuffer();  
	            int ss ;  
	            // Reads one decoded char at a time until end of stream.
	            while((ss=reader.read())!=-1) {
	                sb1.append((char)ss);  
	            }
	            reader.close();
	            conn.disconnect();
	            result = sb1.toString();
	            System.out.println(result);
	        }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return result;    
   }
}
