/*
 * Loads the nlg_attr XML resource once, when the class is first used, into a map from element name
 * to that element's attributes. It keeps only elements whose names start with ScreenRecorder or
 * Settings. getNlgRequestInfo turns a string resource id into that element name and builds a Bixby
 * request from the stored entry, or returns null if none matches.
 */
package com.sec.app.screenrecorder.intelligence;

import android.content.res.XmlResourceParser;

import com.samsung.android.sdk.bixby.data.NlgRequestInfo;
import com.sec.app.screenrecorder.R;
import com.sec.app.screenrecorder.ScreenApplication;
import com.sec.app.screenrecorder.util.Dog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NlgManager {
    private static final String TAG = NlgManager.class.getSimpleName();
    private static final HashMap<String, NlgData> mNlgMap = parseXml();

    private static HashMap<String, NlgData> parseXml() {
        HashMap<String, NlgData> map = new HashMap<>();
        try (XmlResourceParser parser = ScreenApplication.getAppContext().getResources()
                .getXml(R.xml.nlg_attr)) {
            if (parser != null) {
                int event;
                // A parse or read error stops the loop and is logged, and the elements read so far
                // stay in the map. A repeated element name replaces the earlier entry.
                while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            final String name = parser.getName();
                            if (name.startsWith("ScreenRecorder") || name.startsWith("Settings")) {
                                map.put(name, new NlgData(parser));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Dog.e(TAG, e.getMessage(), false);
        }
        return map;
    }

    public static NlgRequestInfo getNlgRequestInfo(final int tag) {
        Dog.i(TAG, "nlgId = " + ScreenApplication.getAppContext().getString(tag));
        NlgData data = mNlgMap.get(ScreenApplication.getAppContext().getString(tag));
        NlgRequestInfo nlgRequestInfo = null;
        if (data != null) {
            // Attribute order matters, not attribute names: for an element whose attributes are S,
            // P, Q and R in that order, the request gets state S and the screen param (P, Q, R).
            nlgRequestInfo = new NlgRequestInfo(data.stateId);
            // An element with extra attributes must have at least three of them; only the first
            // three are used and the rest are ignored.
            if (data.attributeList.size() > 0) {
                nlgRequestInfo.addScreenParam(data.attributeList.get(0),
                        data.attributeList.get(1), data.attributeList.get(2));
            }
        }
        return nlgRequestInfo;
    }

    private static class NlgData {
        final String stateId;
        final ArrayList<String> attributeList = new ArrayList<>();

        NlgData(XmlResourceParser parser) {
            // Index 0 must exist, so each matching element needs at least one attribute.
            stateId = parser.getAttributeValue(0);
            final int attributeCount = parser.getAttributeCount();
            if (attributeCount > 1) {
                for (int i = 1; i < attributeCount; i++) {
                    attributeList.add(parser.getAttributeValue(i));
                }
            }
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer();
            sb.append(stateId + ", ");
            for (int i = 0; i < attributeList.size(); i++) {
                sb.append(attributeList.get(i) + " ");
            }
            return sb.toString();
        }
    }
}
