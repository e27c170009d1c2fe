/*
 * A Unity player activity that, on creation, sets up the account, billing, cloud and game-service
 * singletons. It forwards start and stop to the game service. Activity results go to cloud, then
 * to game service, then to billing. Every forwarding call reads a currentInstance field, so
 * onCreate's init calls must run before any of them.
 */
package jp.galvino.HeartBreaker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.unity3d.player.UnityPlayerActivity;

import jp.galvino.billing.BillingUnityInterface;
import jp.galvino.cloud.CloudInterface;
import jp.galvino.game.GameServiceInterface;
import jp.galvino.lib.AccountInterface;

public class HeartBreaker_Activity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, so the Handler is bound to the main thread, and billing, cloud and
		// game service all post through it.
		Handler h = new Handler();
		AccountInterface.init(this);
		BillingUnityInterface.init(this, this, h);
		CloudInterface.init(this, h);
		GameServiceInterface.init(this, h);
	}

	@Override 
	protected void onStart() {
		super.onStart();
		GameServiceInterface.currentInstance.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GameServiceInterface.currentInstance.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CloudInterface.currentInstance.onActivityResult(requestCode, resultCode, data);
		GameServiceInterface.currentInstance.onActivityResult(requestCode, resultCode, data);
		
		// Billing is asked last. Only results its helper does not claim fall through to the
		// default handling.
		if (!BillingUnityInterface.currentInstance.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			BillingUnityInterface.currentInstance.DebugLog("onActivityResult handled by IABUtil.");
		}
	}
	/**
	 * Left empty so the back button does nothing instead of finishing the activity.
	 */
	@Override
	public void onBackPressed() {
	}
}
