/*
 * Refreshes every enabled social source in one pass. refreshAll reads the enable flags from
 * preferences, loads each source's state from the post store, builds the keyword filters and hands
 * each source to refreshAccount. refreshAccount picks the filters that apply to that source and
 * dispatches on its type to a reader that is created on first use and reused for the rest of the
 * pass. It then stores and collects the fetched items, or records the account name on failure. The
 * static stopped flag is shared by all instances and lets stop(), called from another thread, end
 * the loop between accounts; after the loop the readers are dropped and the store trims its news.
 */
package com.talvenor.socialspy;

import android.util.Log;

import com.talvenor.socialspy.model.FeedItem;
import com.talvenor.socialspy.model.KeywordFilter;
import com.talvenor.socialspy.model.SourceState;
import com.talvenor.socialspy.reader.FacebookReader;
import com.talvenor.socialspy.reader.FlickrReader;
import com.talvenor.socialspy.reader.FoursquareReader;
import com.talvenor.socialspy.reader.InstagramReader;
import com.talvenor.socialspy.reader.TumblrReader;
import com.talvenor.socialspy.reader.TwitterReader;
import com.talvenor.socialspy.reader.VkReader;
import com.talvenor.socialspy.reader.YammerService;
import com.talvenor.socialspy.reader.service.FeedReader;
import com.talvenor.socialspy.ui.Program;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class FeedRefresher {

  // While a refresh runs this is false; setting it to true stops the loop over the accounts.
  private static volatile boolean stopped = true;
  
  /**
   * Set at the start of each refreshAll and read by refreshAccount; null means no source is
   * filtered.
   */
  private List filters;
  private FeedReader twitterFetcher;
  private FeedReader facebookFetcher;
  private FeedReader linkedInFetcher;
  private FeedReader foursquareFetcher;
  private FeedReader tumblrFetcher;
  private FeedReader instagramFetcher;
  private FeedReader flickrFetcher;
  private FeedReader vkFetcher;
  private FeedReader yammerFetcher;

  /**
   * Builds at most one filter, from the "filterKeywords" and "filterType" preferences, covering
   * every source in the pass; type 0 or no keywords gives null. For example, filterType "2" with
   * sources of ids 5 and 1 yields a single negated filter whose matchPositions are {5, 1}.
   */
  private static List createFilters(List ids) {
    String filterValue = Program.prefs.getString("filterKeywords", null);
    // The type is stored as a string, so a non-numeric value throws NumberFormatException, which
    // propagates out of refreshAll before any source is refreshed.
    int filterType = Integer.parseInt(Program.prefs.getString("filterType", "1"));

    if (filterType == 0 || filterValue == null) {
      return null;
    }

    int[] sources = new int[ids.size()];
    for(int i = 0; i < ids.size(); i++) {
      SourceState acc = (SourceState) ids.get(i);
      sources[i] = acc.id;
    }

    List filters = new ArrayList();
    KeywordFilter filter = new KeywordFilter();
    filter.name = "Names";
    filter.mode = 0;
    filter.negated = (filterType == 2);
    filter.keywords = filterValue;
    filter.matchPositions = sources;
    filter.compile();
    filters.add(filter);

    return filters;
  }

  /**
   * Fetches one source and adds its items to result; any exception is caught so one failing source
   * does not stop the others, and the source's lastFetch is set and saved whether or not the fetch
   * succeeded.
   */
  private void refreshAccount(SourceState account, RefreshResult result) {
    try {
      // Stays null unless some filter lists this source's id, so readers get null rather than an
      // empty list when no filter applies.
      List filters = null;
      if (this.filters != null) {
        for (Iterator iterator = this.filters.iterator(); iterator.hasNext();) {
          KeywordFilter flt = (KeywordFilter) iterator.next();
          int positions[] = flt.matchPositions;

          for (int j = 0; j < positions.length; j++) {
            if (positions[j] != account.id) {
              continue;
            }
            if (filters == null) {
              filters = new ArrayList();
            }
            
            filters.add(flt);
            // The break stops at the first match, so a filter whose positions repeat an id is
            // still added only once.
            break;
          }
        }

      }

      // A type with no case here leaves fetchedItems null, so nothing is stored or collected, but
      // the timestamp below is still written.
      List fetchedItems = null;
      switch (account.type) {
      case 0:
        // Readers are kept in fields, so several sources of the same type in one pass share one
        // reader until refreshAll clears them.
        if (twitterFetcher == null) {
          twitterFetcher = new TwitterReader();
        }
        fetchedItems = twitterFetcher.fetchItems(account, filters);
        break;
      case 1:
        if (facebookFetcher == null) {
          facebookFetcher = new FacebookReader();
        }
        fetchedItems = facebookFetcher.fetchItems(account, filters);
        break;
      case 3:
        if (foursquareFetcher == null) {
          foursquareFetcher = new FoursquareReader();
        }
        fetchedItems = foursquareFetcher.fetchItems(account, filters);
        break;
      case 7:
        if (yammerFetcher == null) {
          yammerFetcher = new YammerService();
        }
        fetchedItems = yammerFetcher.fetchItems(account, filters);
        break;
      case 5:
        if (tumblrFetcher == null) {
          tumblrFetcher = new TumblrReader();
        }
        fetchedItems = tumblrFetcher.fetchItems(account, filters);
        break;
      case 6:
        if (instagramFetcher == null) {
          instagramFetcher = new InstagramReader();
        }
        fetchedItems = instagramFetcher.fetchItems(account, filters);
        break;
        
      case 9:
        if (vkFetcher == null) {
          vkFetcher = new VkReader();
        }
        fetchedItems = vkFetcher.fetchItems(account, filters);
        break;
        
      case 8:
        if (flickrFetcher == null) {
          flickrFetcher = new FlickrReader();
        }
        fetchedItems = flickrFetcher.fetchItems(account, filters);
        break;
      }
      
      if (fetchedItems != null && !fetchedItems.isEmpty()) {
        // Items are persisted before being added to the result; if storing throws midway, the
        // earlier items stay stored but none reach result and the account is listed as failed.
        storeAll(fetchedItems);
        result.items.addAll(fetchedItems);
      }
    } catch (Exception e) {
      result.failedAccounts.add(account.name);
      Log.e("SocialSpy", "Error updating " + account.name, e);
    }

    // This runs outside the try, so an exception from updateSource is not caught here and ends the
    // whole refreshAll call.
    account.lastFetch = new Date();
    Program.postStore.updateSource(account);
  }

  /**
   * A call made before refreshAll starts has no effect, since refreshAll resets the flag to false.
   */
  public static void stop() {
    stopped = true;
  }

  private static void storeAll(List posts) {
    for (Iterator iterator = posts.iterator(); iterator.hasNext();)
      Program.postStore.insertNews((FeedItem) iterator.next());
  }
  
  /**
   * Runs synchronously on the calling thread and returns the collected items and failed account
   * names; the finally block sets stopped back to true however the method ends.
   */
  public final RefreshResult refreshAll() {
    stopped = false;
    try {

      RefreshResult result = new RefreshResult();
      List accounts = new ArrayList();

      // Sources are refreshed in the order they are added here, and each is looked up by its fixed
      // id in the post store.
      if (Program.prefs.getBoolean("enableTumblr", false)) {
        accounts.add(Program.postStore.getSource(5));
      } 
      if (Program.prefs.getBoolean("enableFacebook", false)) {
        accounts.add(Program.postStore.getSource(1));
      } 
      if (Program.prefs.getBoolean("enableTwitter", false)) {
        accounts.add(Program.postStore.getSource(0));
      } 
      if (Program.prefs.getBoolean("enableLinkedIn", false)) {
        accounts.add(Program.postStore.getSource(4));
      } 
      if (Program.prefs.getBoolean("enableFoursquare", false)) {
        accounts.add(Program.postStore.getSource(3));
      } 
      if (Program.prefs.getBoolean("enableInstagram", false)) {
        accounts.add(Program.postStore.getSource(6));
      } 
      if (Program.prefs.getBoolean("enableYammer", false)) {
        accounts.add(Program.postStore.getSource(7));
      } 
      if (Program.prefs.getBoolean("enableVK", false)) {
        accounts.add(Program.postStore.getSource(9));
      }
      if (Program.prefs.getBoolean("enableFlickr", false)) {
        accounts.add(Program.postStore.getSource(8));
      }

      // Filters are built from the full account list before the loop, since refreshAccount matches
      // them against each account's id.
      filters = createFilters(accounts);
      // The stopped check runs before each account, so a stop takes effect between accounts; the
      // account being fetched finishes first.
      for(Iterator accountIterator = accounts.iterator(); accountIterator.hasNext() && !stopped;)
        refreshAccount((SourceState) accountIterator.next(), result);
      // Dropping the readers makes the next pass build fresh ones; these assignments are skipped
      // if an exception escapes the loop.
      twitterFetcher = null;
      facebookFetcher = null;
      linkedInFetcher = null;
      foursquareFetcher = null;
      tumblrFetcher = null;
      instagramFetcher = null;
      flickrFetcher = null;
      yammerFetcher = null;
      
      // trimNews runs only after every insert of the pass, including when the pass was stopped
      // early.
      Program.postStore.trimNews();
      
      return result;
    } finally {
      stopped = true;
    }
  }
}
