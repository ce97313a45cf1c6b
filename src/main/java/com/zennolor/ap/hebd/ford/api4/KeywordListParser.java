/*
 * Turns a keyword-list JSON reply into a Result: the status and errors, the last-update stamp,
 * four counters and a list of Profile objects, one per kwlist entry. Each entry maps onto Profile
 * fields: kwid to name, kws to tags, cond to author, the chtype parts to items, genre to title and
 * description, and resauto to version. A bad entry stops the loop and marks the whole result "NG"
 * but keeps the entries read before it. Callers must check status before treating the list as
 * complete.
 */
package com.zennolor.ap.hebd.ford.api4;

import com.zennolor.ap.hebd.ford.model.Profile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeywordListParser {

    public class Result {
        /**
         * When keys are missing these defaults hold: "NG", empty strings, zero counters and an
         * empty list, never null.
         */
        public String status = "NG";
        public String errorCode = "";
        public String errorMsg = "";
        public String lastUpdate = "";
        public int listMax = 0;
        public int listFree = 0;
        public int nwordFree = 0;
        public int nwordPre = 0;
        public ArrayList<Profile> keywords = new ArrayList<Profile>();
    }

    final String errorCodeKey = "error_code";
    final String errorMsgKey = "error_msg";
    final String lastUpdateKey = "lastupdate";
    final String deviceIdKey = "deviceid16";
    final String listMaxKey = "listmax";
    final String listFreeKey = "listfree";
    final String nwordFreeKey = "nword_free";
    final String nwordPreKey = "nword_pre";
    final String kwListKey = "kwlist";
    final String kwIdKey = "kwid";
    final String kwsKey = "kws";
    final String condKey = "cond";
    final String chTypeKey = "chtype";
    final String genreKey = "genre";
    final String resAutoKey = "resauto";

    public KeywordListParser() {
    }

    public Result parse(JSONObject json) {
        Result result = new Result();
        try {
            // Without a status key every default stays, so the reply reads as "NG" with no error
            // text.
            if ((json.has("status"))) {
                result.status = json.getString("status");
                if (result.status.equals("NG")) {

                    result.errorCode = json.getString(errorCodeKey);
                    result.errorMsg = json.getString(errorMsgKey);
                } else if (result.status.equals("OK")) {

                    //
                    // get lastupdate
                    //
                    result.lastUpdate = json.getString(lastUpdateKey);

                    // Unlike these counters, lastupdate above is required on "OK": if it is
                    // missing, the outer catch sets "NG" before any keyword is read. The counters
                    // are optional and stay 0 when absent. A value that can't be read as an int
                    // throws to the outer catch.
                    if (json.has(listMaxKey)) {
                        result.listMax = json.getInt(listMaxKey);
                    }
                    if (json.has(listFreeKey)) {
                        result.listFree = json.getInt(listFreeKey);
                    }
                    if (json.has(nwordFreeKey)) {
                        result.nwordFree = json.getInt(nwordFreeKey);
                    }
                    if (json.has(nwordPreKey)) {
                        result.nwordPre = json.getInt(nwordPreKey);
                    }

                    // kwlist is optional. Without it, status stays "OK" with an empty list.
                    if (json.has(kwListKey)) {

                        //
                        // get kwlist
                        //
                        JSONArray keywordArray = json.getJSONArray(kwListKey);

                        for (int iCount = 0; iCount < (keywordArray.length()); iCount++) {
                            try { // GetKeyword
                                JSONObject keywordObject = keywordArray.getJSONObject(iCount);

                                //
                                // get kwid
                                //
                                Profile keyword = new Profile();
                                // kwid becomes the Profile's name and is required for the entry to
                                // be kept.
                                keyword.name = keywordObject.getString(kwIdKey);

                                //
                                // get kws
                                //
                                JSONArray kwsArray = keywordObject.getJSONArray(kwsKey);

                                ArrayList<String> kws = new ArrayList<>();
                                // If an element can't be read as a string, the loop stops and
                                // keeps the tags gathered so far, and the entry is still accepted.
                                for (int jCount = 0;jCount < kwsArray.length();jCount++) {
                                    try {
                                        kws.add(kwsArray.getString(jCount));
                                    }catch (Exception e) {
                                        break;
                                    }
                                }
                                keyword.tags = kws;

                                //
                                // cond
                                //
                                String conds = keywordObject.getString(condKey);
                                keyword.author = conds;

                                //
                                // get items (chtype split ',')
                                //
                                String[] chtypes =  keywordObject.getString(chTypeKey).split(",");

                                ArrayList<String> items = new ArrayList<String>();
                                // Items come from a comma split: "OTD,BS" gives ["OTD","BS"]. An
                                // empty chtype gives one empty item, and split drops trailing
                                // empty parts, so "BS," gives just ["BS"].
                                for (int jCount = 0; jCount < (chtypes.length); jCount++) {
                                    items.add(chtypes[jCount]);
                                }
                                keyword.items = items;

                                //
                                // genre
                                //
                                String genre =  keywordObject.getString(genreKey);
                                // "A" and KeywordListRequest.EMPTY_VALUE go whole into title; "A3"
                                // gives title "A" and description "3". Longer genres leave both
                                // unset.
                                if (genre.equals(KeywordListRequest.EMPTY_VALUE) || genre.length() == 1)
                                {
                                    keyword.title = genre;
                                }
                                else if (genre.length() == 2)
                                {
                                    keyword.title = genre.substring(0, 1);
                                    keyword.description = genre.substring(1, 2);
                                }

                                //
                                // get resauto
                                //
                                keyword.version = keywordObject.getString(resAutoKey);

                                // An entry is added only after all six of its keys have been read.
                                // A failure on any of them skips this add.
                                result.keywords.add(keyword);
                            } catch (Exception e) {
                                // JSON key error
                                result.status = "NG";
                                // Stops at the first bad entry: earlier entries remain in
                                // keywords, later ones are never read, and status becomes "NG"
                                // even though the reply itself said "OK".
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches failures outside the entry loop, such as a missing lastupdate or error key.
            // Fields set before the failure keep their values.
            result.status = "NG";
        }
        return result;
    }

}
