/*
 * Maps an integer network code to the drawable resource for its icon; PostUpdateActivity puts the
 * same codes into its sources list.
 */
package com.talvenor.socialspy.ui;

import com.talvenor.socialspy.R;

public final class NetworkIcons {
	public static int iconForNetwork(int n){
		switch(n){
            case 0:
                    return R.drawable.ic_twitter;
            case 1:
                    return R.drawable.ic_fb;
            case 4:
                    return R.drawable.ic_linkedin;
            case 3:
                    return R.drawable.ic_foursquare;		                
            case 8:
                    return R.drawable.ic_flickr;
            case 6:
                    return R.drawable.ic_instagram;
            case 5:
                    return R.drawable.ic_tumblr;
            case 9:
                    return R.drawable.ic_vk;
            case 7:
            	return R.drawable.ic_yammer;
            	
            // Unknown codes, such as 2, negatives or anything above 9, return 0. That is not a
            // valid resource id, so callers must check for it.
            default:
                    return 0;	                
        }
	}
}
