/*
 * Pages through stored feed items one per screen with a ViewPager and offers per-item actions from
 * the action bar. A single news cursor from Program.postStore backs the pager. Every action first
 * moves that cursor to the pager's current position to read the row's _id, so pager positions and
 * cursor rows must stay aligned. The current page and the draft comment survive recreation through
 * the saved instance state.
 */
package com.talvenor.socialspy.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.Toast;

import com.talvenor.dialog.ActivityNavigator;
import com.talvenor.dialog.CancelClickListener;
import com.talvenor.dialog.HtmlDialogs;
import com.talvenor.dialog.TextClickListener;
import com.talvenor.socialspy.R;
import com.talvenor.socialspy.db.SocialSpyDao;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.reader.service.Commentable;
import com.talvenor.socialspy.reader.service.Favoritable;
import com.talvenor.socialspy.reader.service.FeedReader;
import com.talvenor.socialspy.reader.service.Likeable;
import com.talvenor.socialspy.util.NewsUtils;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class NewsViewActivity extends SherlockFragmentActivity {
	
	private ViewPager pager;
	Cursor cursor;
	/**
	 * Holds the post's link, not HTML, when the internal browser preference is on; the pager
	 * adapter is then notified to redraw.
	 */
	String pageHtml;
	/**
	 * Prefill text for the comment dialog, kept across recreation under the bundle key
	 * lastSavedText.
	 */
	String draftComment;
	/**
	 * Toggled by the show-source menu item, whose checked state mirrors it. That item is visible
	 * only while Program.sourceViewEnabled is true.
	 */
	boolean showSource;
	
	/**
	 * Stops managing the old cursor and closes it before replacing it, so the activity no longer
	 * tracks it. The new cursor is then handed to the activity to manage with its lifecycle.
	 */
	void reloadCursor(){
		if(cursor != null){
			stopManagingCursor(cursor);
			cursor.close();
			cursor = null;
		}
		
		cursor = Program.postStore.queryNews(false, false, null, false, 0);							
		startManagingCursor(cursor);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	    
	    setContentView(R.layout.news_view);

	    getSupportActionBar().setHomeButtonEnabled(true);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    // The cursor is loaded before the pager is set up and before the newsId search below walks
	    // it.
	    reloadCursor();

	    pager = (ViewPager) findViewById(R.id.viewPager);
	    NewsPagerAdapter adapter = new NewsPagerAdapter(this, getSupportFragmentManager());	    
	    pager.setAdapter(adapter);	    
	    
	    int position  = 0;
	    // After recreation the saved page takes precedence over the intent's newsId, so rotating
	    // does not jump back to the item first opened.
	    if(savedInstanceState != null){
	    	position = savedInstanceState.getInt("position");
	    	draftComment = savedInstanceState.getString("lastSavedText");
	    }else{
    		// Without saved state, a nonzero newsId extra is found by a linear scan from the
    		// cursor's start. A missing extra defaults to 0, and an id that never matches also
    		// leaves page 0. For example, if the match is the third row, getPosition returns 2 and
    		// the pager opens on page 2.
    		long newsId = getIntent().getLongExtra("newsId", 0);
	    	if(newsId != 0)
	    		while(cursor.moveToNext()){
	    			int id = SocialSpyDao.getIntColumn(cursor, "_id");
	    			if(id == newsId){
	    				position = cursor.getPosition();
	    				break;
	    			}
	    		}
	    }
		pager.setCurrentItem(position);	    	    
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);	    
	    getSupportMenuInflater().inflate(R.menu.news_view_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;
	    
	    // Each action works on a fresh FeedItem loaded by the _id of the row under the current
	    // page, not on the cursor row itself.
	    cursor.moveToPosition(pager.getCurrentItem());	    
		int postId = SocialSpyDao.getIntColumn(cursor, "_id");		
		FeedItem post = Program.postStore.getNewsById(postId);
		
		switch(item.getItemId()) {
	    	case R.id.menRead:
	    		try{
		    		// With the internal browser on and a link present, the link goes into pageHtml
		    		// and the pager refreshes. This break leaves the switch directly, skipping the
		    		// external-intent path.
		    		if(Program.prefs.getBoolean("internalBrowser", false) && post.link != null){		    			
		    			pageHtml = post.link;
						pager.getAdapter().notifyDataSetChanged();
						break;
		    		}
		    		
		    		Intent intent = NewsUtils.createOpenLinkIntent(post);
		    		if(intent != null)
		    			startActivity(intent);
		    		
	    		}catch(Exception ex){
	    			Toast.makeText(this, getString(R.string.no_viewer_available), Toast.LENGTH_LONG).show();
	    		}
	    		break;
	    	
	    	case R.id.menLike:
	    		HtmlDialogs.show(this, getString(R.string.like_post), getString(R.string.confirm_like), getString(R.string.yes), getString(R.string.no), new LikeClickListener(this,post));
	    		break;
	    		
	    	case R.id.menRepost:
	    		HtmlDialogs.show(this, "Retweet", getString(R.string.confirm_repost), getString(R.string.yes), getString(R.string.no), new RepostClickListener(this,post));
	    		break;
	    		
	    	case R.id.menComment:
	    		// The reader is chosen by the post's source type. The comment dialog is offered
	    		// only when that reader implements Commentable; otherwise this item does nothing.
	    		FeedReader reader = NewsUtils.createParser(Program.postStore.getSourceById(post.sourceId).type);	    		    		
	    		if(reader instanceof Commentable){
	    			String title = getString(R.string.post_comment);
	    			String lastText = draftComment;
	    			CommentSubmitListener listener = new CommentSubmitListener(this, reader, post);
	    			EditText input = new EditText(this);
	    			// ask for the comment text, prefilled with the last draft
	    			if(!isFinishing()){
	    				AlertDialog dialog = new AlertDialog.Builder(this).create();
	    				if(lastText != null)
	    					input.setText(lastText);
	    				dialog.setTitle(title);
	    				dialog.setMessage(null);
	    				dialog.setView(input, 10, 0, 10, 10);
	    				dialog.setButton("OK", new TextClickListener(listener, input));
	    				dialog.setButton2("Cancel", new CancelClickListener());
	    				dialog.show();
	    			}
	    		}
	    		break;
	    		
	    	case R.id.menSave:
	    		// toggle whether the post is kept
	    		post.saved = !post.saved;
	    		
	    		// The cursor is requeried after the store update so the pager redraws and
	    		// onPrepareOptionsMenu reads the new saved flag for the keep/discard icon.
	    		Program.postStore.updateNews(post);
				reloadCursor();
	    		pager.getAdapter().notifyDataSetChanged();
	    		break;
	    	case R.id.menShare:
	    		Intent intent = NewsUtils.createShareIntent(post);
	    		if(intent != null)
	    			startActivity(intent);
	    		break;
	    		
	    	case R.id.menShowSource:
				showSource = !showSource;
				item.setChecked(showSource);
				break;
		    case android.R.id.home:
	            ActivityNavigator.switchActivity(this, MainActivity.class);
	            break;
	    		
	    	default:
	    		handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The saved flag of the current row picks the keep or discard icon and title. Like,
		// Comment and Repost are shown only when the row's reader implements Likeable, Commentable
		// or Favoritable respectively. Any exception leaves the menu as already configured, and
		// true is still returned so the menu is displayed.
		try{
			cursor.moveToPosition(pager.getCurrentItem());

			if(SocialSpyDao.getBooleanColumn(cursor, "saved")){
		    	menu.findItem(R.id.menSave).setIcon(R.drawable.ic_menu_unclip);
		    	menu.findItem(R.id.menSave).setTitle(R.string.discard);
			}else{
		    	menu.findItem(R.id.menSave).setIcon(R.drawable.ic_menu_clip);
		    	menu.findItem(R.id.menSave).setTitle(R.string.keep);						    		
			}
			
			FeedReader reader = NewsUtils.createParser(SocialSpyDao.getIntColumn(cursor,"type"));
			
			boolean likeable = reader instanceof Likeable;
			boolean commentable = reader instanceof Commentable;
			boolean favoritable = reader instanceof Favoritable;
	    	
	    	menu.findItem(R.id.menLike).setVisible(likeable);
	    	menu.findItem(R.id.menComment).setVisible(commentable);	    					    		
	    	menu.findItem(R.id.menRepost).setVisible(favoritable);
	    	menu.findItem(R.id.menShowSource).setVisible(Program.sourceViewEnabled);
	    	
		}catch(Exception e){}
		
		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// These keys, position and lastSavedText, are the ones onCreate reads back.
		savedInstanceState.putInt("position", pager.getCurrentItem());
		savedInstanceState.putString("lastSavedText", draftComment);
	}
}
