/*
 * Shows a static information layout, creating analytics in onCreate and releasing it in onDestroy,
 * and offers a static helper for other screens to open a URL.
 */
package com.minotix.dimone.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.minotix.dimonex.R;
import com.minotix.dimonex.util.Analytics;

public class InfoMainActivity extends Activity {

    
	private Analytics analytics = null;

	 /**
	  * Opens the URL in whatever app handles ACTION_VIEW; any failure, such as no app to handle
	  * it, is ignored.
	  */
	 public static void launchUrl(Activity act, String url) {
		 try {
			 Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			 act.startActivity(myIntent); 
		 } catch(Exception e) {}
	  } 
 
	 @Override
	 protected void onDestroy() { 
		 super.onDestroy();

		 if(analytics != null)
			 analytics.destroy();
	 }

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_info_main);
		 analytics = new Analytics(this);
	 }
	
}
