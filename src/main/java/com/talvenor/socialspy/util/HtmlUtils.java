/*
 * Helpers that convert feed content between HTML and plain text. They fetch avatars as square
 * bitmaps, strip markup to plain text, build link and image tags with String.format, and run HTML
 * through Android spans to add clickable web links. Every method is static and keeps no state.
 */
package com.talvenor.socialspy.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;

import com.squareup.picasso.Picasso;

import java.io.IOException;

public final class HtmlUtils
{
    /**
     * Loads avatar image from server
     */
    public static Bitmap loadAvatar(Context context, String url)
    {
        Bitmap image = null;

        try
        {
            // Picasso's get() loads synchronously, so callers must be off the main thread. The
            // image is scaled and cropped to fill 200x200, and an IOException leaves null as the
            // result.
            image = Picasso.with(context).load(url).resize(200, 200).centerCrop().get();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Remove HTML tags from the input text
     */
    public static String stripHtml(String input)
    {
        if (input == null) return input;

        // Removes every run of non-whitespace beginning with "http:" before anything else.
        // "https:" does not match this pattern because its colon follows an s.
        String str = input.replaceAll("http:\\S*", "");

        // HTML parsing is skipped entirely when the text contains no '<'.
        if (str.indexOf("<") >= 0)
        {
            // Image tags are dropped before parsing; the lazy .+? stops at the first '>'.
            str = str.replaceAll("<img.+?>", "");

            str = Html.fromHtml(str).toString();
            str = str.replace(String.valueOf((char) 0xfffc), "");
        }

        str = str.trim();
        return str;
    }

    /**
     * Makes a html link string
     */
    public static String makeLink(String text, String link)
    {
        // The link fills href and the text fills the anchor body; both are inserted unescaped.
        return String.format("<a href='%s'>%s</a>", link, text);
    }

    /**
     * Converts html text to find links in it
     */
    public static String linkifyHtml(String str)
    {
        String processed = str;

        if (processed == null)
            return null;

        SpannableString spannable = new SpannableString(Html.fromHtml(processed));
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        String html = Html.toHtml(spannable);

        // Html.toHtml wraps paragraphs in <p dir="ltr"> tags, and removing them lets the result be
        // embedded inline.
        html = html.replaceAll("<p dir=\"ltr\">|</p>", "");
        return html;
    }

    /**
     * Constructs img tag
     */
    public static String makeImageTag(String imgUrl, String imgLink)
    {
        String result = null;

        // Without a link the image stands alone; with one it is wrapped in an anchor pointing
        // there.
        if (imgLink == null)
            result = String.format("<img src='%s' />", imgUrl);
        else
            result = String.format("<a href='%s'><img src='%s' /></a>", imgLink, imgUrl);

        return result;
    }
}
