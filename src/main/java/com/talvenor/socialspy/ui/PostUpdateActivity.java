/*
 * Compose screen for a status update. The user types a message and ticks networks, and save
 * returns both to the caller as an Intent result. Each network checkbox is enabled only if its
 * reader reported a logged-in session when the screen was created.
 */
package com.talvenor.socialspy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvenor.socialspy.R;
import com.talvenor.socialspy.reader.FacebookReader;
import com.talvenor.socialspy.reader.TwitterReader;
import com.talvenor.socialspy.reader.VkReader;
import com.talvenor.socialspy.reader.YammerService;

import java.util.ArrayList;

public class PostUpdateActivity extends BasePostActivity {
	TextView messageView;
	private EditText messageInput;
	private CheckBox twitterBox;
	private CheckBox facebookBox;
	private CheckBox vkBox;
	private CheckBox yammerBox;	
		
	@Override
	protected final void save() {
		// The text is trimmed first, so input made only of spaces counts as empty and triggers the
		// prompt toast.
		String message = messageInput.getText().toString().trim();
		if(message.length() == 0){
			Toast.makeText(this, R.string.type_message_to_post, Toast.LENGTH_LONG).show();
		}else{
			// Each ticked box adds its network code to the list in the fixed order 0, 1, 9, 7. If
			// no box is ticked, the user is prompted and the screen stays open.
			ArrayList<Integer> sources = new ArrayList<Integer>();
			if(twitterBox.isChecked())
				sources.add(0);
			if(facebookBox.isChecked())
				sources.add(1);
			
			if(vkBox.isChecked())
				sources.add(9);
			
			if(yammerBox.isChecked())
				sources.add(7);
			
			if(sources.size() == 0){
				Toast.makeText(this, R.string.please_select_network, Toast.LENGTH_LONG).show();
				return;
			}
				
			// The caller receives the trimmed text under message and the codes under sources. For
			// example, ticking only the first and last boxes yields sources [0, 7].
			Intent intent = new Intent();
			intent.putExtra("message", message);
			intent.putIntegerArrayListExtra("sources", sources);
			setResult(RESULT_OK, intent);
			finish();
		}		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_update);		

		messageView = (TextView) findViewById(R.id.tvMessage);
		messageInput = (EditText) findViewById(R.id.edMessage);
		messageInput.addTextChangedListener(new MessageWatcher(this));
		
		twitterBox = (CheckBox) findViewById(R.id.cbTwitter);
		twitterBox.setEnabled((new TwitterReader()).isLoggedIn());
		
		facebookBox = (CheckBox) findViewById(R.id.cbFacebook);
		facebookBox.setEnabled((new FacebookReader()).isLoggedIn());
		
		vkBox = (CheckBox) findViewById(R.id.cbVK);
		vkBox.setEnabled((new VkReader()).isLoggedIn());
		
		yammerBox = (CheckBox) findViewById(R.id.cbYammer);
		yammerBox.setEnabled((new YammerService()).isLoggedIn());		
    }
}
