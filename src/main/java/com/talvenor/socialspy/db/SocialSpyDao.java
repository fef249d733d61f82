/*
 * Stores and reads the app's social sources, collected news items and key/value settings in a
 * local SQLite database opened through SpyDatabaseHelper. Source rows move in and out of
 * SourceState through fillSource and updateSource, and news rows through newsToValues and the
 * column reads in getNewsById, so each pair must keep the same column-to-field pairing. Dates are
 * kept as text in the shared dateFormat2 pattern, and readDate also accepts shorter stored forms.
 * queryNews and listSources hand back open cursors that the caller must close, while the
 * single-row lookups close theirs before returning.
 */
package com.talvenor.socialspy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talvenor.db.BaseDbAdapter;
import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.model.SourceState;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SocialSpyDao extends BaseDbAdapter {
    
    static Object lock = new Object();
    
    /**
     * The pattern is both the write format and the parse format for every date column, so changing
     * it leaves dates stored earlier unreadable by readDate and getNewsById.
     */
    protected static DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public SocialSpyDao(Context context) {
        super(context, new SpyDatabaseHelper(context, "socialspy.db"));
    }

    public final Cursor listSources() {
        
        // The ruleCount subquery is correlated: rule_source has no _id column, so _id there
        // resolves to the outer Sources row, giving that source's number of linked rules.
        String sSql = "SELECT _id, source_title, type, url, user, pwd, enableTTS, lastDate, lastCheck, lastId, updateInterval, checkDaily, enabled, " +
        "(SELECT COUNT(1) FROM rule_source WHERE source_id = _id) AS ruleCount " +
        "FROM Sources";
        sSql += " ORDER BY source_title";
        return db.rawQuery(sSql, null);
    }
    
    public final SourceState getSourceById(int id) {
        Cursor cursor = db.query("Sources", new String[] { "_id", "source_title", "type", "url", "user",
                "pwd", "enableTTS", "checkDaily", "lastDate", "lastCheck", "updateInterval", "lastId", "enabled" }, "_id = \"" + id + "\"",
                null, null, null, null);
        SourceState source = null;
        if (cursor.moveToFirst()) {
            source = new SourceState();
            fillSource(source, cursor);
        }
        cursor.close();
        return source;
    }
    
    /**
     * Returns the first row with this type number, or null if none; onCreate seeds one row per
     * type.
     */
    public final SourceState getSource(int type) {
        Cursor cursor = db.query("Sources", new String[] { "_id", "source_title", "type", "url", "user",
                "pwd", "enableTTS", "checkDaily", "lastDate", "lastCheck", "updateInterval", "lastId", "enabled" }, "type = " + type,
                null, null, null, null);
        SourceState source = null;
        if (cursor.moveToFirst()) {
            source = new SourceState();
            fillSource(source, cursor);
        }
        cursor.close();
        return source;
    }

    /**
     * Column names do not match the fields they hold (url keeps accessToken, pwd keeps
     * accessSecret, enableTTS keeps muted, updateInterval keeps offset), and fillSource reads them
     * back with the same pairing. A null since or lastFetch is written as SQL NULL.
     */
    public final void updateSource(SourceState item) {
        ContentValues values = new ContentValues();
        values.put("source_title", item.name);
        values.put("type", item.type);
        values.put("url", item.accessToken);
        values.put("user", item.userId);
        values.put("pwd", item.accessSecret);
        values.put("enableTTS", (item.muted ? 1 : 0));
        values.put("lastDate", (item.since == null ? null : dateFormat2.format(item.since)));
        values.put("lastCheck", (item.lastFetch == null ? null : dateFormat2.format(item.lastFetch)));
        values.put("lastId", item.token);
        values.put("updateInterval", item.offset);
        values.put("checkDaily", (item.needsRefresh ? 1 : 0));
        values.put("enabled", (item.enabled ? 1 : 0));
        db.update("Sources", values, "_id = " + item.id, null);
    }
    
    /**
     * Dates go through readDate, so an unparsable or NULL stored value becomes a null field
     * instead of an exception.
     */
    private static void fillSource(SourceState source, Cursor cur) {
        source.id = getIntColumn(cur, "_id");
        source.name = getStringColumn(cur, "source_title");
        source.type = getIntColumn(cur, "type");
        source.accessToken = getStringColumn(cur, "url");
        source.userId = getStringColumn(cur, "user");
        source.accessSecret = getStringColumn(cur, "pwd");
        source.muted = getBooleanColumn(cur, "enableTTS");
        source.enabled = getBooleanColumn(cur, "enabled");
        source.needsRefresh = getBooleanColumn(cur, "checkDaily");
        source.since = readDate(cur, "lastDate");
        source.lastFetch = readDate(cur, "lastCheck");
        source.token = getStringColumn(cur, "lastId");
        source.offset = getIntColumn(cur, "updateInterval");
    }

    /**
     * The condition text is built first and the SELECT prefix is inserted at position 0 last, so
     * indexOf("WHERE") only sees conditions added so far. It picks " WHERE " for the first one and
     * " AND " for every later one.
     */
    public final Cursor queryNews(boolean favorites, boolean unreadOnly, String filter, boolean links, int idToRemove) {
        StringBuilder sbSql = new StringBuilder();
        if (favorites) {
            sbSql.append((sbSql.indexOf("WHERE") == -1 ? " WHERE " : " AND ")).append("saved = 1");
        }
        if (unreadOnly) {
            sbSql.append((sbSql.indexOf("WHERE") == -1 ? " WHERE " : " AND ")).append("read <> 1");
        }
        if (filter != null) {
            sbSql.append((sbSql.indexOf("WHERE") == -1 ? " WHERE " : " AND "));
            // Doubling single quotes keeps the text inside the quoted LIKE literal, so a filter of
            // it's becomes it''s.
            filter = filter.replace("'", "''");
            sbSql.append("(title LIKE '%").append(filter).append("%' OR ");
            sbSql.append("descr LIKE '%").append(filter).append("%' OR ");
            sbSql.append("name LIKE '%").append(filter).append("%')");
        }
        // Leaves out the row being removed. Zero leaves this condition out.
        if (idToRemove != 0) {
            sbSql.append((sbSql.indexOf("WHERE") == -1 ? " WHERE " : " AND "));
            sbSql.append("n._id <> ").append(idToRemove);
        }
        sbSql.append(" ORDER BY date DESC");
        // With links set, DISTINCT is applied and title and descr are cut with SUBSTR. The LEFT
        // JOIN keeps news whose rule_id is NULL, giving a null color.
        sbSql.insert(0, links ? "SELECT DISTINCT n._id, n.external_id, s.source_title, s.type, n.source_id, n.rule_id, n.name, n.profile, " +
                "SUBSTR(n.title, 0, 200) AS title, SUBSTR(n.descr, 0, 200) AS descr, n.image, n.link, r.color, n.date, n.saved, n.read " +
                "FROM (News n INNER JOIN Sources s ON n.source_id = s._id) " +
                "LEFT JOIN Rules r ON n.rule_id = r._id" :
                "SELECT n._id, n.external_id, s.source_title, s.type, n.source_id, n.rule_id, n.name, n.profile, n.title, n.descr, n.image, n.link, r.color, n.date, n.saved, n.read " +
                "FROM (News n INNER JOIN Sources s ON n.source_id = s._id) " +
                "LEFT JOIN Rules r ON n.rule_id = r._id");
        return db.rawQuery(sbSql.toString(), null);
    }
    
    /**
     * Returns null when no row matches. If the stored date is NULL or cannot be parsed, item.date
     * stays null.
     */
    public final FeedItem getNewsById(long id) {
        StringBuilder sSql = new StringBuilder();
        sSql.append("SELECT n._id, n.external_id, s.source_title, s.type, n.source_id, n.rule_id, n.name, n.profile, n.title, n.descr, n.image, n.link, r.color, n.date, n.saved, n.read ");
        sSql.append("FROM (News n INNER JOIN Sources s ON n.source_id = s._id) ");
        sSql.append("LEFT JOIN Rules r ON n.rule_id = r._id");
        sSql.append(" WHERE n._id = ").append(id);
        Cursor cur = db.rawQuery(sSql.toString(), null);
        FeedItem item = null;
        if (cur.moveToFirst()) {
            item = new FeedItem();
            // Column names are read by name, so the select list must keep the same aliases as
            // queryNews for these reads to work.
            item.rowId = getLongColumn(cur, "_id");
            item.postId = getStringColumn(cur, "external_id");
            item.sourceId = getIntColumn(cur, "source_id");
            item.filterId = getIntColumn(cur, "rule_id");
            item.authorName = getStringColumn(cur, "name");
            item.authorUrl = getStringColumn(cur, "profile");
            item.title = getStringColumn(cur, "title");
            item.body = getStringColumn(cur, "descr");
            item.pictureUrl = getStringColumn(cur, "image");
            try {
                String date = getStringColumn(cur, "date");
                item.date = date == null ? null : dateFormat2.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            item.link = getStringColumn(cur, "link");
            item.saved = getBooleanColumn(cur, "saved");
            item.hidden = getBooleanColumn(cur, "read");
        }
        cur.close();
        return item;
    }
    
    public final void insertNews(FeedItem item) {
        ContentValues values = newsToValues(item);
        // The id from db.insert is copied back into the item, so a later updateNews or deleteNews
        // targets this row; SQLiteDatabase.insert returns -1 when the insert fails.
        item.rowId = db.insert("News", null, values);
    }
    
    public final void updateNews(FeedItem item) {
        ContentValues values = newsToValues(item);
        db.update("News", values, "_id = " + item.rowId, null);
    }
    
    public final void deleteNews(FeedItem item) {
        db.delete("News", "_id = " + item.rowId, null);
    }
    
    /**
     * Returns null both when no row has this param and when the stored value is NULL.
     */
    public final String getSetting(String param) {
        Cursor cursor = db.query("Settings", new String[] { "value" }, "param = ?", new String[] { param }, null, null, null, null);
        String value = null;
        if (cursor.moveToFirst()) {
            String str = getStringColumn(cursor, "value");
            if (str != null) {
                value = str;
            }
        }
        cursor.close();
        return value;
    }

    /**
     * Settings has no unique key, so an update followed by an insert when no row changed acts as
     * an upsert. Calling insert directly would add a duplicate row for the same param.
     */
    public final void setSetting(String param, String value) {
        ContentValues values = new ContentValues();
        values.put("param", param);
        values.put("value", value);
        int count = db.update("Settings", values, "param = ?", new String[] { param });
        if (count == 0) {
            db.insert("Settings", null, values);
        }
    }
    
    /**
     * A value without a colon gets a midnight time appended, making it 19 characters long. A
     * 16-character value with hours and minutes gets ":00" appended. Any parse failure is
     * swallowed and gives null.
     */
    public static Date readDate(Cursor cur, String column) {
        Date result = null;
        try {
            String val = getStringColumn(cur, column);
            if (val != null) {
                if (val.indexOf(":") == -1) {
                    val += " 00:00:00";
                }
                if (val.length() == 16) {
                    val += ":00";
                }
                result = dateFormat2.parse(val);
            }
        } catch (ParseException e) {
        }
        return result;
    }
    
    /**
     * A sourceId or filterId of 0 is stored as NULL, so 0 means no source or rule. The booleans
     * become 1 or 0, matching the saved = 1 and read <> 1 tests in queryNews.
     */
    private static ContentValues newsToValues(FeedItem item) {
        ContentValues values = new ContentValues();
        values.put("external_id", item.postId);
        values.put("source_id", item.sourceId == 0 ? null : item.sourceId);
        values.put("rule_id", item.filterId == 0 ? null : item.filterId);
        values.put("name", item.authorName);
        values.put("profile", item.authorUrl);
        values.put("title", item.title);
        values.put("descr", item.body);
        values.put("image", item.pictureUrl);
        values.put("date", (item.date != null ? dateFormat2.format(item.date) : null));
        values.put("link", item.link);
        values.put("saved", item.saved ? 1 : 0);
        values.put("read", item.hidden ? 1 : 0);
        return values;
    }

    public final void trimNews() {
        // Keeps only the 300 newest unsaved news items
        String sql = "DELETE FROM News WHERE _id IN (SELECT _id FROM News WHERE saved = 0 ORDER BY date DESC LIMIT -1 OFFSET {0})";
        sql = sql.replace("{0}", "300");
        db.execSQL(sql);
    }

    /**
     * Only unsaved news is removed. Clearing lastDate and lastId makes fillSource read since and
     * token back as null for every source.
     */
    public final void resetSync() {
        db.execSQL("DELETE FROM News WHERE saved <> 1");
        db.execSQL("UPDATE Sources set lastDate = null, lastId = null");
    }
}
