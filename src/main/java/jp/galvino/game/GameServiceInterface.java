/*
 * Wraps a GameHelper set up for the games client, so the host can drive sign-in, score submission,
 * achievements and leaderboard screens through the one instance made by init. Lifecycle and
 * activity-result calls go straight to the helper. Each action is posted to the handler and runs
 * later on that handler's thread, so callers get no return value or error.
 */
package jp.galvino.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

public class GameServiceInterface 
		implements GameHelper.GameHelperListener{
	
	public static GameServiceInterface currentInstance;
	
	public static void init(Activity activity, Handler handler){
		currentInstance = new GameServiceInterface(activity, handler);
	}

	/**
	 * Request codes for the leaderboard and achievement screens. onActivityResult hands every
	 * result to GameHelper without checking these codes.
	 */
	final int REQUEST_LEADERBOARD =  3001;
	final int REQUEST_ALL_LEADERBOARD =  3002;
	final int REQUEST_ACHIEVEMENT = 3003;
	
	private GameHelper _game_helper;
	private Activity _activity;
	private Handler _handler;
	
	public GameServiceInterface(Activity activity, Handler handler){
		_activity = activity;
		_handler = handler;
	 	_game_helper = new GameHelper(activity);
		// setup registers this object as the listener for sign-in results, which onSignInSucceeded
		// and onSignInFailed receive and ignore.
		_game_helper.setup(this, GameHelper.CLIENT_GAMES);
	}
	
	public void onStart(){ _game_helper.onStart(_activity); }
	public void onStop() { _game_helper.onStop(); }	
	public void onActivityResult (int request, int response, Intent data){
		_game_helper.onActivityResult (request, response, data);
	}
	
	@Override
	public void onSignInFailed() {
	}

	@Override
	public void onSignInSucceeded() {
	}

	
	// インタフェース
	
	// サインイン
	public void signIn(){
		_handler.post(new Runnable() {	
			@Override
			public void run() {			
				_game_helper.beginUserInitiatedSignIn();
			}	
		});
	}
	
	// サインアウト
	public void signOut(){
		_handler.post(new Runnable() {	
			@Override
			public void run() {			
				_game_helper.signOut();
			}	
		});
	}
	
	// ログイン中かを問い合わせる
	public boolean isSignedIn(){
		// Unlike the other calls, this is read directly instead of posted, so it gives the
		// helper's state at the moment of the call.
		return _game_helper.isSignedIn();
	}

	// スコアを送信
  	public void submitScore(final String id, final long value){
  		_handler.post(new Runnable() {	
			@Override
			public void run() {			
				// The games client is fetched when the runnable runs, not when submitScore is
				// called.
				_game_helper.getGamesClient().submitScore(id, value);
			}		
		});
  	}
  	
  	// リーダーボードのインテントを表示
  	public void getLeaderboardIntent(final String id){
  		_handler.post(new Runnable() {	
			@Override
			public void run() {			
				_activity.startActivityForResult(
            		_game_helper.getGamesClient().getLeaderboardIntent(id), 
            		REQUEST_LEADERBOARD);	
			}		
		});
  	}
  	
  	// リーダーボード一覧のインテントを表示
  	public void getAllLeaderboardsIntent(){
  		_handler.post(new Runnable() {	
			@Override
			public void run() {	
				_activity.startActivityForResult(
            		_game_helper.getGamesClient().getAllLeaderboardsIntent(), 
            		REQUEST_ALL_LEADERBOARD);	
			}		
		});
  	}
  	
	// 実績を解除する
  	public void unlockAchievement(final String id){
  		_handler.post(new Runnable() {	
			@Override
			public void run() {			
				_game_helper.getGamesClient().unlockAchievement(id);
			}		
		});
  	}
  	
  	// 実績一覧のインテントを表示
  	public void getAchievementsIntent(){
  		_handler.post(new Runnable() {	
			@Override
			public void run() {	
				_activity.startActivityForResult(
					_game_helper.getGamesClient().getAchievementsIntent(),
            		REQUEST_ACHIEVEMENT);	
			}		
		});
  	}
  	

}
