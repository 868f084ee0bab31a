/*
 * Loads settings for a lazily created singleton from the MCSocial.xml asset with a pull parser.
 * The root MCSocial element must hold an Options element, whose Debug child sets the debug flag,
 * followed by an ExternalSDK element. Only children of ExternalSDK whose names match a registered
 * SDK are passed to that SDK, so registration must come before loadFromFile. Errors are logged
 * rather than thrown, and whatever was read before a failure stays in effect.
 */
package com.my.mcsocial;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MCSConfig {
    
    interface ExternalSDK {
        void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException;
        String getSdkName();
    }
    
    static final String CONFIG_FILE_NAME = "MCSocial.xml";
    private static final String NS = "";
    private static MCSConfig mInstance;
    
    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized  MCSConfig instance() {
        if (mInstance == null) {
            mInstance = new MCSConfig();
        }
        return mInstance;
    }
            
    /**
     * Keyed by the SDK's name, which is also the child element name matched in readSDKs.
     */
    private Map<String, ExternalSDK> mExternalSDKs = new Hashtable<String, ExternalSDK>();
    /**
     * Debug is on until the file or setDebug says otherwise.
     */
    private boolean mDebug = true;
    
    // private for singleton
    private MCSConfig() {}
    
    /**
     * Returns the element's text and advances to its end tag. For <Debug/> or <Debug></Debug>, the
     * next event is the end tag, so the result is "" and the parser already sits there.
     */
    private String readText(XmlPullParser p) throws IOException, XmlPullParserException {
        String result = "";
        if (p.next() == XmlPullParser.TEXT) {
            result = p.getText();
            p.nextTag();
        }
        return result;
    }
    
    private boolean readBoolean(XmlPullParser p, String key) throws XmlPullParserException, IOException {
        p.require(XmlPullParser.START_TAG, NS, key);
        String value = readText(p);
        p.require(XmlPullParser.END_TAG, NS, key);    
        // Only the exact lowercase "true" gives true; "True" or "1" give false.
        return value.equals("true");
    }
    
    private void readOptions(XmlPullParser p) throws IOException, XmlPullParserException {
        p.require(XmlPullParser.START_TAG, NS, "Options");
        while (p.next() != XmlPullParser.END_TAG) {
            // Stops at the document end, so truncated input does not keep the loop reading.
            if ("Options".equals(p.getName()) || p.getEventType() == XmlPullParser.END_DOCUMENT) break;
            if (p.getEventType() != XmlPullParser.START_TAG) continue;
            
            if (p.getName().equals("Debug")) {
                mDebug = readBoolean(p, "Debug");
            }
        }
        p.require(XmlPullParser.END_TAG, NS, "Options");
        // Moves to the ExternalSDK start tag that readSDKs requires.
        p.nextTag();
    }
    
    private void readSDKs(XmlPullParser p) throws XmlPullParserException, IOException {
        p.require(XmlPullParser.START_TAG, NS, "ExternalSDK");
        while (p.next() != XmlPullParser.END_TAG) {
            if ("ExternalSDK".equals(p.getName()) || p.getEventType() == XmlPullParser.END_DOCUMENT) break;
            if (p.getEventType() != XmlPullParser.START_TAG) continue;
            
            if (mExternalSDKs.containsKey(p.getName())) {
                ExternalSDK sdk = mExternalSDKs.get(p.getName());
                // The SDK receives the parser positioned on its own start tag.
                sdk.readSettings(p);
            }
        }
        p.require(XmlPullParser.END_TAG, NS, "ExternalSDK");
    }
    
    private void loadFromInputStream(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on and NS empty, every required element must be in no
            // namespace.
            factory.setNamespaceAware(true);
            XmlPullParser p = factory.newPullParser(); 
            p.setInput(in, "UTF-8");
            p.nextTag();
            p.require(XmlPullParser.START_TAG, NS, "MCSocial");
            p.nextTag();
            
            readOptions(p);
            readSDKs(p);
            
            // readSDKs leaves the parser on the ExternalSDK end tag, so one nextTag reaches the
            // root's end tag.
            p.nextTag();
            p.require(XmlPullParser.END_TAG, NS, "MCSocial");
            
        } finally {
            // Closed even when parsing fails.
            in.close();
        }
    }
    
    /**
     * Catches every exception, so a missing asset or malformed file is logged with the file name
     * and never reaches the caller.
     */
    void loadFromFile(Context context) {
        try {
            InputStream in = context.getAssets().open(CONFIG_FILE_NAME);
            loadFromInputStream(in);
            
        } catch (XmlPullParserException e) {
            MCSLog.error(CONFIG_FILE_NAME + " parsing error - " + e.getMessage(), e);
        } catch (IOException ie) {
            MCSLog.error(CONFIG_FILE_NAME + " read file error - " + ie.getMessage(), ie);
        } catch (Exception ex) {
        		MCSLog.error(CONFIG_FILE_NAME + " other error - " + ex.getMessage(), ex);
        }
    }
    
    void registerExternalSDK(ExternalSDK sdk) {
        // Registering a second SDK under the same name replaces the first.
        mExternalSDKs.put(sdk.getSdkName(), sdk);
    }
    
    public boolean debug() {
        return mDebug;
    }
    
    public void setDebug(boolean debug) {
        // A later loadFromFile that finds a Debug element overwrites this value.
        mDebug = debug;
    }
}
