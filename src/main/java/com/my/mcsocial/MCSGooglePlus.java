/*
 * Records whether Google Play Games is switched on. readSettings runs on a GooglePlus settings
 * element and sets a static flag, which isEnabled reports. The class also declares the callback
 * interfaces for session and login-state queries.
 */
package com.my.mcsocial;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Settings and callbacks of Google Play Games (see MCSGoogleGames). The network is enabled by a
 * GooglePlus element in MCSocial.xml; the element carries no settings.
 */
public class MCSGooglePlus {

    /**
     * Stays false until a GooglePlus element has been read; nothing in this class sets it back.
     */
    private static boolean mEnabled;

    final static class ExternalSDK implements MCSConfig.ExternalSDK {

        @Override
        public String getSdkName() {
            return "GooglePlus";
        }

        @Override
        public void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Throws unless the parser is on the GooglePlus start tag. A child element or text
            // inside it makes nextTag or the end-tag check throw.
            parser.require(XmlPullParser.START_TAG, null, getSdkName());
            mEnabled = true;
            // Leaves the parser on the element's end tag, as MCSConfig expects.
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, null, getSdkName());
        }
    }

    public interface GetAuthInfoCallback {
        void onResult(MCSAuthInfo authInfo);
    }

    public interface IsLoggedInCallback {
        void onResult(boolean loggedIn);
    }

    static boolean isEnabled() {
        return mEnabled;
    }
}
