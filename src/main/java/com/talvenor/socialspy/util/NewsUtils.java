/*
 * Builds intents and HTML for feed items, and maps a numeric source type to its reader.
 * createOpenLinkIntent looks up the item's source through Program.postStore, and renderPage calls
 * the same lookup. createParser picks a FeedReader implementation. renderPage fills an asset
 * template with the item body, and createShareIntent shares the title from getDisplayTitle plus
 * the link as plain text.
 */
package com.talvenor.socialspy.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talvenor.util.AppUtils;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.model.SourceState;
import com.talvenor.socialspy.reader.InstagramReader;
import com.talvenor.socialspy.reader.FlickrReader;
import com.talvenor.socialspy.reader.FacebookReader;
import com.talvenor.socialspy.reader.FoursquareReader;
import com.talvenor.socialspy.reader.LinkedInReader;
import com.talvenor.socialspy.reader.TumblrReader;
import com.talvenor.socialspy.reader.TwitterReader;
import com.talvenor.socialspy.reader.VkReader;
import com.talvenor.socialspy.reader.YammerService;
import com.talvenor.socialspy.reader.service.FeedReader;
import com.talvenor.socialspy.ui.Program;

import java.io.IOException;
import java.io.InputStream;

public final class NewsUtils
{
    /**
     * Create an intent to open the link of a news item, if it has one
     */
    public static Intent createOpenLinkIntent(FeedItem item)
    {
        SourceState sourceState = Program.postStore.getSourceById(item.sourceId);
        // The switch has only a default branch, so every source type opens the item's link in a
        // viewer. Null comes back when the item has no link.
        switch (sourceState.type)
        {
        default:
            if (item.link != null)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(item.link));
                return intent;
            }
            break;
        }

        return null;
    }

    /**
     * Create FeedReader object for a source type id
     */
    public static FeedReader createParser(int sourceId)
    {
        FeedReader parser = null;

        // Type ids 0 to 9 except 2 map to readers, while 2 and any other value give null, which
        // callers must handle.
        switch (sourceId)
        {
        case 0:
            parser = new TwitterReader();
            break;
        case 1:
            parser = new FacebookReader();
            break;
        case 3:
            parser = new FoursquareReader();
            break;
        case 4:
            parser = new LinkedInReader();
            break;
        case 5:
            parser = new TumblrReader();
            break;
        case 6:
            parser = new InstagramReader();
            break;
        case 7:
            parser = new YammerService();
            break;
        case 8:
            parser = new FlickrReader();
            break;
        case 9:
            parser = new VkReader();
            break;
        }

        return parser;
    }

    /**
     * Render news to HTML page for display
     */
    public static String renderPage(Context context, FeedItem item)
    {
        if (item != null)
        {
            Program.postStore.getSourceById(item.sourceId);
            StringBuilder str = new StringBuilder();

            if (!AppUtils.isBlank(item.body))
            {
                // Newlines become <br/> so line breaks survive in HTML; a blank body leaves the
                // content empty.
                String converted = item.body.replace("\n", "<br/>");
                str.append(converted);
            }

            InputStream fis = null;
            String html = null;
            try
            {
                fis = context.getAssets().open("template.html");
                // Every <%CONTENT%> marker in template.html is replaced. On a read failure html
                // stays null, and null is returned.
                html = AppUtils.readToString(fis).replace("<%CONTENT%>", str.toString());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The stream is closed whether or not reading succeeded.
                AppUtils.closeQuietly(fis);
            }

            return html;
        }

        return null;
    }

    /**
     * Creates a share intent for item
     */
    public static Intent createShareIntent(FeedItem item)
    {
        Intent intent = null;

        String data = getDisplayTitle(item);
        if (data == null)
            data = "";
        // The link is appended only when the text does not already contain it, so title "News"
        // with link L gives "News - L".
        if (!AppUtils.isBlank(item.link) && !data.contains(item.link))
            data += " - " + item.link;

        // If both the title and the link are blank, no intent is built and null is returned.
        if (!AppUtils.isBlank(data))
        {
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, data);
            intent.setType("text/plain");

            // The send intent is wrapped in a chooser titled "Share".
            intent = Intent.createChooser(intent, "Share");
        }

        return intent;
    }

    public static String getDisplayTitle(FeedItem item)
    {
        String title = item.title;

        String body = item.body;

        // A blank title falls back to the body, with markup and http URLs stripped, which is still
        // null when the body is null.
        if (AppUtils.isBlank(title))
            title = HtmlUtils.stripHtml(body);

        return title;
    }
}
