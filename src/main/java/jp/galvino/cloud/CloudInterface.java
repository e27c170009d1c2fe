/*
 * Connects an AppStateClient to cloud save storage, loads and saves state by integer key, and
 * reports each outcome to Unity through UnityHelper messages. After init, one shared instance
 * lives in currentInstance. Client calls are posted to the handler. The connection callbacks set
 * the _isConnecting and _isConnected flags, and onStart and onStop check those flags first. Loaded
 * bytes wait in _tmpData until getData takes them.
 */
package jp.galvino.cloud;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.appstate.OnStateLoadedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import jp.galvino.lib.UnityHelper;

public class CloudInterface 
	implements OnStateLoadedListener, GooglePlayServicesClient.ConnectionCallbacks,	GooglePlayServicesClient.OnConnectionFailedListener {

	public static CloudInterface currentInstance;
	
	public static void init(Activity activity, Handler handler){
		currentInstance = new CloudInterface(activity, handler);
	}
	
	/**
	 * setNameUnity must run before any callback fires, so that messages have a receiver name.
	 */
	private UnityHelper _unityHelper;
	
	private static String TAG = "Unity";
	
	public void setNameUnity(String sender_unity_name, boolean is_debug, String debug_tag) {
		_unityHelper.setName(sender_unity_name, is_debug, debug_tag);
	}
	
	
	/**
	 * Set by onStart or by a started resolution, and cleared by onConnected or a failure. Together
	 * with _isConnected it keeps onStart from connecting twice.
	 */
	private boolean _isConnecting;	
	private boolean _isConnected;
	
	private Activity  _activity;
	
	private AppStateClient _AppStateClient;
	
    Handler _handler;
	
	public CloudInterface(Activity activity, Handler handler){
		this._activity = activity;
        _handler = handler;
        _unityHelper = new UnityHelper(handler);
        
        _AppStateClient = new AppStateClient.Builder(this._activity, this, this)
			.setScopes("https://www.googleapis.com/auth/appstate")
			.create();

	}
	
	// ユーザ操作時の結果が飛んでくる。
	public static final int RESULT_OK = Activity.RESULT_OK;
	/**
	 * Passed to startResolutionForResult so that onActivityResult can pick out the resolution's
	 * answer. Other request codes are ignored.
	 */
	public final int FAILED_REQUEST_CODE = 46514478;
	
	public void onActivityResult(int request, int response, Intent data){
		if(request == FAILED_REQUEST_CODE){
			if(response == RESULT_OK){			
				// 再接続
				_AppStateClient.connect();
			}else{
				// If the resolution is cancelled or fails, both flags are cleared so a later
				// onStart may retry, and Unity gets "loginCansel:" with no values.
				_isConnecting = false;
				_isConnected = false;
				_unityHelper.CallUnity("loginCansel");
			}
		}
	}
	
	// 起動時

	public boolean onStart(){
		boolean res = false;
		// Example: two onStart calls come before onConnected. The first sets _isConnecting and
		// returns true. The second returns false and posts nothing.
		if(!_isConnected && !_isConnecting){
			_isConnecting = true;
			Log.d(TAG,"cloud.connecting....");
			
			_handler.post(new Runnable() { 
				@Override
				public void run() {
					_AppStateClient.connect();
				}		
			});
			res = true;
		}
		return res;
	}
	
	// 停止時
	public boolean onStop(){
		boolean res = false;
		// Only a finished connection is torn down. While still connecting, this returns false and
		// posts nothing.
		if(_isConnected){
			_isConnected = false;
			
			_handler.post(new Runnable() { 
				@Override
				public void run() {
					_AppStateClient.disconnect();
				}		
			});
			res = true;
		}
		return res;
	}
	
	
	// 接続完了 ( cloud.isConnected() で、取得可能)
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG,"cloud.onConnected");

		_isConnecting = false;
		_isConnected = true;
		_unityHelper.CallUnity("onConnected", "true");
	}

	// 接続切れ
	@Override
	public void onDisconnected() {		
		Log.d(TAG,"cloud.onDisconnected");
		_isConnected = false;
		_unityHelper.CallUnity("onDisconnected", "true");
	}

	
	// 接続失敗
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
		_isConnecting = false;
		Log.d(TAG,"cloud.onConnectionFailed");
		if (result.hasResolution()) {
			try {
		        Log.d(TAG,"cloud.onConnectionFailed startResolutionForResult");
		        // A resolvable failure launches the system UI. _isConnecting is set again so that
		        // onStart stays blocked while the user decides.
		        _isConnecting = true;
				result.startResolutionForResult(_activity,FAILED_REQUEST_CODE);
			
			} catch (IntentSender.SendIntentException e) {
				// If the resolution intent cannot be sent, it simply connects again, which may
				// lead back here.
				Log.d(TAG,"cloud.onConnectionFailed connect");
				_AppStateClient.connect();
			}
		} else {
			// An unresolvable failure leaves both flags false and sends "onConnected:false".
			Log.d(TAG,"cloud.onConnectionFailed failed");
			_unityHelper.CallUnity("onConnected", "false");
		}
	}

	// バージョン競合時はサーバ側のデータを採用する
	@Override
	public void onStateConflict(int stateKey, String resolveState, byte[] conflictVer, byte[] serverVerData) {
		Log.d(TAG,"cloud.onStateConflict " + stateKey);

        // The resolveState token goes back as received, so the service knows which conflict is
        // settled. The result returns to this listener's onStateLoaded.
        _AppStateClient.resolveState(this, stateKey, resolveState, serverVerData);
	}

	/**
	 * Holds the last successful load. A failed load leaves any earlier value here.
	 */
	private byte[] _tmpData;
	@Override
	public void onStateLoaded(int statusCode, int stateKey, byte[] infoData) {
		
		boolean successed = true;
		switch(statusCode){
			case AppStateClient.STATUS_OK:	 				 
				Log.d(TAG,"onStateLoaded.STATUS_OK");
				break;
			// Write-size-exceeded shares the default branch, so it and any unlisted code count as
			// failure.
			case AppStateClient.STATUS_WRITE_SIZE_EXCEEDED:	
			default:
				successed = false;
				Log.d(TAG,"onStateLoaded. default: unkown!");
			break;
			case AppStateClient.STATUS_CLIENT_RECONNECT_REQUIRED:	  
				successed = false;
				Log.d(TAG,"onStateLoaded.STATUS_CLIENT_RECONNECT_REQUIRED");
				break;
			case AppStateClient.STATUS_INTERNAL_ERROR:
				successed = false;
				Log.d(TAG,"onStateLoaded.STATUS_INTERNAL_ERROR");
				break;
			case AppStateClient.STATUS_NETWORK_ERROR_STALE_DATA:
				successed = false;
				Log.d(TAG,"onStateLoaded.STATUS_NETWORK_ERROR_STALE_DATA");
				break;
			case AppStateClient.STATUS_STATE_KEY_LIMIT_EXCEEDED:
				successed = false;
				Log.d(TAG,"onStateLoaded.STATUS_STATE_KEY_LIMIT_EXCEEDED");
				break;
			case AppStateClient.STATUS_STATE_KEY_NOT_FOUND:		
				successed = false; 
				Log.d(TAG,"onStateLoaded.STATUS_STATE_KEY_NOT_FOUND");
				break;
			case AppStateClient.STATUS_NETWORK_ERROR_NO_DATA:		
				successed = false; 				
				Log.d(TAG,"STATUS_NETWORK_ERROR_NO_DATA");
				break;
		}
		
		if( successed)
			_tmpData = infoData;
		
		// unityへ
		_unityHelper.CallUnity("onStateLoaded", String.valueOf(statusCode), _tmpData == null ? "false":"true");
		
	}
	
	// 読み込み開始
	public void load(final int stateKey) {
		_handler.post(new Runnable() { 
			@Override
			public void run() {
				_AppStateClient.loadState(CloudInterface.this, stateKey);
			}
		});
	}
	
	public byte[] getData(){
		// Read-once handoff: a second call returns null until the next successful load.
		byte[] tmp = _tmpData;
		_tmpData =null;
		return tmp;
		
	}
	
	// 書き込み
	public void save(final int stateKey, final byte[] data) {
		_handler.post(new Runnable() { 
			@Override
			public void run() {
				// Uses this object as listener, so the save outcome also reaches Unity as an
				// onStateLoaded message.
				_AppStateClient.updateStateImmediate(CloudInterface.this, stateKey, data);
			}		
		});
	}

	public boolean isConnecting(){ return _isConnecting;}
	public boolean isConnected(){ return _isConnected;}


}
