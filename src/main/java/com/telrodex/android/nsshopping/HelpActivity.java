/*
 * Displays a scrollable help text loaded from a raw resource: readHelpText reads the resource line
 * by line as UTF-8, and onCreate puts the result in a TextView with a scrolling movement method.
 */
package com.telrodex.android.nsshopping;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Shows the help text read from the raw help resource.
 */

public class HelpActivity extends android.support.v7.app.AppCompatActivity {
	
	private String readHelpText() 
	{
		// Each line gets a newline appended, so the text ends with one. If reading fails, the text
		// read so far is returned, and the stream is closed in finally either way.
		BufferedReader in = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.help),Charset.forName("UTF8")));
		
		String line;
		StringBuilder text = new StringBuilder();
		try {
			while ((line = in.readLine()) != null) {
				text.append(line+"\n");  	
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return text.toString();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.mipmap.ic_launcher);
        toolbar.setSubtitle(R.string.action_main_help);

        TextView textView = (TextView) findViewById(R.id.tHelp);
        textView.setText(readHelpText());
        // The TextView scrolls itself rather than sitting inside a ScrollView.
        textView.setMovementMethod(new ScrollingMovementMethod());      

    }
}
