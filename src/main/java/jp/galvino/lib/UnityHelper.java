/*
 * Sends result messages from native code to a named Unity object, always to its
 * NativeBillingCallResult method, as text shaped like key:value1,value2. Sending is posted to the
 * handler. notUnity stops the send, but debug logging still runs.
 */
package jp.galvino.lib;

import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnityHelper {
	boolean isDebug = false;
	boolean _notUnity;
	private String _sender_unity_name;
    private static String TAG = "Unity";
	
	private Handler mHandler;
	
	public UnityHelper(Handler handler){
		mHandler = handler;
	}
	
	public void setName(String sender_unity_name, boolean is_debug, String debug_tag) {
		this._sender_unity_name = sender_unity_name;
		isDebug = is_debug;
		// TAG is static, so this changes the log tag for every UnityHelper instance.
		TAG = debug_tag;
	}
	
	public String getSenderName(){ return _sender_unity_name;}
	public void notUnity(){ _notUnity = true;}	
	
	public void CallUnity(final String key, final String... values){
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				// Example: CallUnity("onConnected", "true") sends "onConnected:true". With no
				// values, the text is just the key and a colon.
				StringBuffer buf = new StringBuffer();
				for(String value:values){
					if(buf.length() > 0) buf.append(",");
					buf.append(value);
				}
				
				if(_notUnity == false)
					UnityPlayer.UnitySendMessage(
						_sender_unity_name, "NativeBillingCallResult", 
						key + ":" + buf.toString());
				DebugLog("Unityへ送信 (" + _sender_unity_name + ") : " + 
					key + ":" + buf.toString());
			}
		});
	}
	
	public void DebugLog(String msg){		
		if(isDebug)
			Log.d(TAG, msg);
	}
}
