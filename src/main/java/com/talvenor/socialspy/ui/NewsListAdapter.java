/*
 * Binds rows of the news cursor to list items and routes clicks on each row's photo and menu
 * buttons. newView inflates a row, fills a NewsItemHolder, stores it as the view's tag and makes
 * this adapter the click listener of the three clickable images. bindView reads the cursor columns
 * into those views and tags each clickable image with the row's _id. onClick reads that tag back
 * either to open the author's profile or to record the menu kind and id on the main activity
 * before opening its context menu.
 */
package com.talvenor.socialspy.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvenor.util.AppUtils;
import com.talvenor.socialspy.R;
import com.talvenor.socialspy.db.SocialSpyDao;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.util.HtmlUtils;
import com.squareup.picasso.Picasso;

import java.util.Date;

final class NewsListAdapter extends CursorAdapter implements View.OnClickListener {
	@Override
	public final void bindView(final View view, final Context context, final Cursor cursor) {
		final NewsItemHolder holder = (NewsItemHolder)view.getTag();

		final int id = SocialSpyDao.getIntColumn(cursor, "_id");
		final int type = SocialSpyDao.getIntColumn(cursor, "type");
		String title = SocialSpyDao.getStringColumn(cursor, "title");
		final String image = SocialSpyDao.getStringColumn(cursor, "image");
		final String srcTitle = SocialSpyDao.getStringColumn(cursor, "source_title");
		final String userName = SocialSpyDao.getStringColumn(cursor, "name");
		final Date newsDate = SocialSpyDao.readDate(cursor, "date");
		SocialSpyDao.getIntColumn(cursor, "color");
		final boolean saved = SocialSpyDao.getBooleanColumn(cursor, "saved");

		// With no title, the description stripped of HTML is shown instead.
		if (AppUtils.isBlank(title)) {
			title = HtmlUtils.stripHtml(SocialSpyDao.getStringColumn(cursor, "descr"));
		}
		// Text over 200 characters is cut to its first 200 and given an ellipsis; for example 250
		// characters become 200 followed by "...".
		if (title != null && title.length() > 200) {
			title = title.substring(0, 200)+"...";
		}

		// Rows without an image hide the photo with GONE, so it takes no space in the row.
		if (!AppUtils.isBlank(image)) {
			Picasso.with(activity).load(image).fit().centerCrop().noPlaceholder().into(holder.photo);
			holder.photo.setVisibility(View.VISIBLE);
		} else {
			holder.photo.setVisibility(View.GONE);
		}
		final int resId = NetworkIcons.iconForNetwork(type);
		holder.typeIcon.setImageResource(resId);
		// These tags carry the row _id that onClick reads back.
		holder.photo.setTag(id);
		holder.menuButton.setTag(id);
		holder.userMenuButton.setTag(id);

		holder.text.setText(title);

		// The user name is preferred over the source title whenever it is not blank.
		final String source = !AppUtils.isBlank(userName) ? userName : srcTitle; 
		holder.source.setText(source);

		final Context ctx = activity;
		final long now = System.currentTimeMillis();
		// Elapsed time is split into minutes, hours, days and 30-day months; for example 26 h 5
		// min gives 1565 minutes, so minutes 5, hours 2, days 1, months 0, which is shown as
		// "yesterday".
		long duration = now - newsDate.getTime();
		duration/=1000;
		duration/=60;
		final int minutes = (int)duration%60;
		duration/=60;
		final int hours = (int)duration%24;
		duration/=24;
		final int days = (int)duration%30;
		duration/=30;
		final int months = (int)(duration);
		String timeToShow;
		// Only the largest non-zero unit is shown; a count of 1 uses the singular string, and one
		// day reads as "yesterday".
		if (months > 0) {
			timeToShow = months > 1 ? 
					(months+" "+ctx.getString(R.string.months_ago)) : ("1 "+ctx.getString(R.string.month_ago));
		} else if (days > 0) {
			timeToShow = days > 1 ?
					(days+" "+ctx.getString(R.string.days_ago)) : ctx.getString(R.string.yesterday);
		} else if (hours > 0) {
			timeToShow = hours > 1 ?
					(hours+" "+ctx.getString(R.string.hours_ago)) : ("1 "+ctx.getString(R.string.hour_ago));
		} else {
			timeToShow = minutes+" "+ctx.getString(R.string.min_ago);
		}
		holder.time.setText(timeToShow);

		holder.savedIcon.setVisibility(saved ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.news_list_item, null, false);
		final NewsItemHolder holder = new NewsItemHolder(this);

		holder.photo = (ImageView)view.findViewById(R.id.imgUserPhoto);     
		holder.photo.setOnClickListener(this);
		holder.userMenuButton = (ImageView)view.findViewById(R.id.imgUserMenu);
		holder.userMenuButton.setOnClickListener(this);
		holder.typeIcon = (ImageView)view.findViewById(R.id.imgType);
		holder.text = (TextView)view.findViewById(R.id.tvText);
		holder.time = (TextView)view.findViewById(R.id.tvTime);
		holder.source = (TextView)view.findViewById(R.id.tvSource);
		holder.savedIcon = (ImageView)view.findViewById(R.id.imgSaved);
		holder.menuButton = (ImageView)view.findViewById(R.id.imgMenu);
		holder.menuButton.setOnClickListener(this);

		view.setTag(holder);

		return view;
	}

	public NewsListAdapter(final MainActivity activity, final Context context, final Cursor c) {
		super(context, c);
		this.activity = activity;
	}

	final MainActivity activity;

	@Override
	public final void onClick(final View v) {
		// The tag holds the row's _id as an Integer set in bindView, unboxed here.
		if (v.getId() == R.id.imgUserPhoto) {
			final int id = (Integer)v.getTag();
			final FeedItem item = Program.postStore.getNewsById(id);
			if (item != null) {
				activity.openProfile(item);
			}
		} else {
			// contextType is 1 for the user menu button and 2 for any other view routed here, and
			// selectedPosition receives the row _id stored in the tag.
			activity.contextType = v.getId() == R.id.imgUserMenu ? 1 : 2;
			activity.selectedPosition = (Integer)v.getTag();
			// Registering just before opening lets openContextMenu show a menu for the exact
			// button that was tapped.
			activity.registerForContextMenu(v);
			activity.openContextMenu(v); 
		}
	}
}
