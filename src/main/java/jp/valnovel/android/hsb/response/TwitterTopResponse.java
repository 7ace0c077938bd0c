/*
 * Extends Response with the profile and keyword objects of a Twitter top screen, stored and
 * returned exactly as given.
 */
package jp.valnovel.android.hsb.response;

import jp.valnovel.android.hsb.dto.TwitterKeywords;
import jp.valnovel.android.hsb.dto.TwitterProfile;

public class TwitterTopResponse extends Response {
    /**
     * These fields are package-private, so classes in this package can read them without the
     * accessors.
     */
    TwitterProfile twitter_profile;
    TwitterKeywords twitter_keywords;
    
    public TwitterProfile getTwitter_profile() {
        return twitter_profile;
    }
    public void setTwitter_profile(TwitterProfile twitter_profile) {
        this.twitter_profile = twitter_profile;
    }
    public TwitterKeywords getTwitter_keywords() {
        return twitter_keywords;
    }
    public void setTwitter_keywords(TwitterKeywords twitter_keywords) {
        this.twitter_keywords = twitter_keywords;
    }
    
}
