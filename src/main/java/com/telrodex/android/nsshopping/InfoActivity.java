/*
 * Shows the app's version and whether it is limited or unlocked, and offers buttons that open
 * store pages, the web site and an email draft. MyApp.isKeyInstalled decides both the status label
 * and whether the download section is shown. Each store link button picks an app link when the
 * package named by MyApp.storePackageName is installed, and a browser link otherwise. It then
 * starts an ACTION_VIEW intent with that link.
 */
package com.telrodex.android.nsshopping;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Button to get full version, if key is not installed. 
 */

public class InfoActivity extends Activity {
	
	ImageButton googlePlayButton, emailButton, webSiteButton;
	TextView versionView, limitedView, downloadButton;
	ImageView app01Button, app02Button, app03Button;
	LinearLayout downloadLayout;

	@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_info);
	        String string;

	        limitedView = (TextView) findViewById(R.id.AppLimited);
	//       Show the App version status (limited or unlocked)
	        
	        if (!MyApp.isKeyInstalled(this)) {
	        	 // The localized status title is shown inside parentheses.
	        	 string = "(" + getResources().getString(R.string.txtLimitedVersionTitle) + ")";
	        } else {
	        	 string = "(" + getResources().getString(R.string.txtUnlockedVersionTitle) + ")";
	        }
	        
	        limitedView.setText(string);
	        
	        versionView = (TextView)findViewById(R.id.AppVersion);

	        // The version name comes from MyApp and follows the infoVersion label after a space.
	        string = getResources().getString(R.string.infoVersion) + " " + MyApp.appVersionName;
	        versionView.setText(string);

	        // Get Full Version (download)
	        downloadButton = (TextView) findViewById(R.id.bDownload);
	        downloadLayout = (LinearLayout) findViewById(R.id.downloadLayout);

	        // The download section is shown only while no key is installed; the key is checked
	        // again here, separately from the status label.
	        if(!MyApp.isKeyInstalled(this)) {
	        	downloadLayout.setVisibility(View.VISIBLE);
	        } else {
	        	downloadLayout.setVisibility(View.GONE);
	        }

	        downloadButton.setOnClickListener(new View.OnClickListener() {
	              @Override
	              public void onClick(View view) {
	            	 
	            	  // isAppInstalled picks between two string resources: the app link when the
	            	  // store package is installed, otherwise the browser link.
	            	  String linkFullVerGoogle = MyApp.isAppInstalled(getBaseContext(), MyApp.storePackageName) ? getResources().getString(R.string.fullVerLinkAppGoogle) : getResources().getString(R.string.fullVerLinkGoogleBrowser);
	                  Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(linkFullVerGoogle));
	                  startActivity(browserIntent);
	              }
	        });

	        // Open the Google Play page
	        googlePlayButton = (ImageButton) findViewById(R.id.bGooglePlay);
	        googlePlayButton.setOnClickListener(new View.OnClickListener() {
	              @Override
	              public void onClick(View view) {
	            	  
	            	  String linkGoogle = MyApp.isAppInstalled(getBaseContext(), MyApp.storePackageName) ? getResources().getString(R.string.LinkGoogle) : getResources().getString(R.string.LinkGoogleBrowser);
	                  Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(linkGoogle));
	                  startActivity(browserIntent);
	              }
	        });

	        // Send email
	        emailButton = (ImageButton) findViewById(R.id.bEmail);
	        emailButton.setOnClickListener(new View.OnClickListener() {
	              @Override
	              public void onClick(View view) {

	            	  // Device data	            	  
	  
	            	  String deviceData = "v" + MyApp.appVersionName;
	            	  String versRelease = Build.VERSION.RELEASE;
	            	  // The subject gets a compact device tag: "v" plus the version name, then the
	            	  // manufacturer and model, "a" plus the Android release, and a trailing "k"
	            	  // when the key is installed, for example "v<version> <maker> <model>
	            	  // a<release>k".
	            	  deviceData +=  " " + Build.MANUFACTURER + " " + Build.MODEL + " a" + versRelease + 
	            			  (MyApp.isKeyInstalled(InfoActivity.this) ?  "k" : "");
	            		
	            	  Intent sendIntent = new Intent(Intent.ACTION_SEND);
	            	  // The message/rfc822 type narrows the targets to apps that handle email.
	            	  sendIntent.setType("message/rfc822");
	            	  sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {getResources().getString(R.string.infoEmail)});
	            	  sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " " + deviceData);
	            	  // A chooser with no title asks the user to pick the email app each time
	            	  // instead of going to a default.
	            	  Intent chooser = Intent.createChooser(sendIntent, null);
	            	  startActivity(chooser);
	              }
	        });
	       
	        // Open web site
	        webSiteButton = (ImageButton) findViewById(R.id.bWebSite);
	        webSiteButton.setOnClickListener(new View.OnClickListener() {
	              @Override
	              public void onClick(View view) {
	            	  
	                  // Unlike the store buttons, the web site link is a single resource with no
	                  // installed-app check.
	                  String link = getResources().getString(R.string.infoWeb);
	                  Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(link));
	                  startActivity(browserIntent);
	              }
	        });
	       
	        // Other apps
	        app01Button = (ImageView) findViewById(R.id.bApp01);
	        app01Button.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {

	            	// Same pattern as the store links: the app link or the browser link is chosen
	            	// by whether the store package is installed. The next two app buttons repeat
	            	// it with their own resources.
	            	String App01LinkAppGoogle = MyApp.isAppInstalled(getBaseContext(), MyApp.storePackageName) ? getResources().getString(R.string.App01LinkAppGoogle) : getResources().getString(R.string.App01LinkAppGoogleBrowser);
	                Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(App01LinkAppGoogle));
	                startActivity(browserIntent);
	            }
	        });
	        
	        app02Button = (ImageView) findViewById(R.id.bApp02);
	        app02Button.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	String App02LinkAppGoogle = MyApp.isAppInstalled(getBaseContext(), MyApp.storePackageName) ? getResources().getString(R.string.App02LinkAppGoogle) : getResources().getString(R.string.App02LinkAppGoogleBrowser);
	                Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(App02LinkAppGoogle));
	                startActivity(browserIntent);
	            }
	        });
	        
	        app03Button = (ImageView) findViewById(R.id.bApp03);
	        app03Button.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	              
	            	String App03LinkAppGoogle = MyApp.isAppInstalled(getBaseContext(), MyApp.storePackageName) ? getResources().getString(R.string.App03LinkAppGoogle) : getResources().getString(R.string.App03LinkAppGoogleBrowser);
	                Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(App03LinkAppGoogle));
	                startActivity(browserIntent);
	            }
	        });
	        
	    }
	}
