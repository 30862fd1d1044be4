/*
 * Splash screen that waits 2000 ms on the main thread, records first use when hfbbs.isFirst() is
 * true (also calling setNetHideImg(false)), then opens MainActivity and finishes with a slide-up
 * transition.
 */
package com.jalrarix.szbbs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class Splash2Activity extends ResourceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash2);
		
		// 2s after the app is launched, the activity will finish itself
		new Handler().postDelayed(new Runnable() {		
			public void run() {
				if (hfbbs.isFirst()) {
					hfbbs.saveFirstUse();
					hfbbs.setNetHideImg(false);
				}
				
				Intent intent = new Intent(Splash2Activity.this, MainActivity.class);
				startActivity(intent);
				Splash2Activity.this.finish();
				// Called right after finish so the animation applies to this exit.
				overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
				
			}}, 
		2000);
	}
	
	@Override
	public String getPageName() {

		return "闪屏页2";
	}

}
