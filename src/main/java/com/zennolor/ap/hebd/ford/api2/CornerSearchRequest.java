/*
 * Parses a JSON reply listing corners, each with optional topic records, into a CornerSearchResult
 * holding Category objects whose items carry the topic fields. buildResult reads "status" first.
 * "OK" walks the corner and topic arrays and sets code 1, "NG" copies error_code and error_msg and
 * sets code 1, and any other status sets code 2. The JSON key names are instance fields that only
 * buildResult reads. Any exception, such as one for a missing required key, is rethrown unchanged
 * through sneakyThrow instead of being turned into a result.
 */
package com.zennolor.ap.hebd.ford.api2;

import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.model.Category;
import com.zennolor.ap.hebd.ford.model.KeyValue;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CornerSearchRequest extends AsyncRequestTask {
    private static final String zeroJson = "0";
    private static final String oneValue = "1";
    /**
     * Shared instance whose getValue returns zeroJson, "0".
     */
    public static final Constants constants = new Constants();
    /**
     * An inner class, so each result belongs to a request instance, and its constructor reads the
     * enclosing request's failVal.
     */
    public final class CornerSearchResult extends TaskResult {
        private int cornerCount;
        private String status;
        private String errorCode;
        private String errorMessage;
        private ArrayList<Category> corners;

        public final String getStatus() {
            return this.status;
        }

        public final void setCornerCount(int cornerCount) {
            this.cornerCount = cornerCount;
        }

        public final void setStatus(String status) {
            this.status = status;
        }

        public final int getCornerCount() {
            return this.cornerCount;
        }

        public final void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public final ArrayList<Category> getCorners() {
            return this.corners;
        }

        public final void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        /**
         * A result starts as a failure, with status failVal ("NG") and an empty corner list, so a
         * result that is never updated reads as failed.
         */
        public CornerSearchResult() {
            this.status = CornerSearchRequest.this.getFailValue();
            this.corners = new ArrayList<>();
        }
    }

    /**
     * Key names that buildResult reads; each required key missing from the reply makes the
     * matching getString or getInt throw.
     */
    private String statusKey = "status";
    private String cornersKey = "cornerrecrod";
    private String topicsKey = "topicrecord";
    private String sceneIdKey = "sceneid";
    private String topicNameKey = "topicname";
    private String topicOptionalKey = "context";
    private String startTimeKey = "scenestarttime";
    private String endTimeKey = "sceneendtime";
    private String priorityKey = "duration";
    private String qualityKey = "scenetype";
    private String titleKey = "title";
    private String serviceNameKey = "servicename";
    private String deviceIdKey = "deviceid16";
    private String flagKey = "pairlimitflg";
    private String requestIdKey = "requestid";
    private String inputObjectKey = "inputObject";
    private String cornerIdKey = "cornereid";
    private String cornerNameKey = "cornername";
    private String okVal = "OK";
    /**
     * failVal is assigned when the request is constructed, so it is already "NG" when buildResult
     * creates a CornerSearchResult that calls this.
     */
    public final String getFailValue() {
        return failVal;
    }

    private String failVal = "NG";
    private String errorCodeKey = "error_code";
    private String errorMessageKey = "error_msg";

    @Override
    protected TaskResult buildResult(ArrayList<KeyValue> headers, String body){
        TaskResult taskResult;
        try {
            CornerSearchResult result = new CornerSearchResult();
            JSONObject jsonObject = (new JSONObject(body));
            // getString throws when "status" is missing, and the catch rethrows that exception
            // instead of returning the default "NG".
            String status = jsonObject.getString(this.statusKey);
            result.setStatus(status);
            if (this.okVal.equals(result.getStatus())) {
                // A reply with status OK but no cornerrecrod array gives an empty corner list,
                // count 0 and code 1.
                if (jsonObject.has(this.cornersKey)) {
                    int cornerSize;
                    JSONArray cornerRecord = jsonObject.getJSONArray(this.cornersKey);
                    // cornerCount is the array length, which equals corners.size() after a full
                    // parse because each corner is added exactly once.
                    result.setCornerCount(cornerRecord.length());
                    cornerSize = result.getCornerCount();
                    // This size check guards the loop below, which reads index 0 before it tests
                    // for the end; with an empty array getJSONObject(0) would throw.
                    if (cornerSize > 0) {
                        int i = 0;
                        // Visits indexes 0 to cornerSize - 1 and leaves through the break at the
                        // last index; with 3 corners it parses 0, 1 and 2 and breaks after adding
                        // the third.
                        while (true) {

                            JSONObject cornerJson = cornerRecord.getJSONObject(i);
                            String cornerId = cornerJson.getString(this.cornerIdKey);
                            String cornerName = cornerJson.getString(this.cornerNameKey);
                            Category categories = new Category(cornerId, cornerName);
                            if (cornerJson.has(this.topicsKey)) {
                                int topicSize;
                                JSONArray topicRecord = cornerJson.getJSONArray(this.topicsKey);
                                topicSize = topicRecord.length();
                                // Topics use the same guarded loop: topic 0 is read first, and the
                                // break after the last index ends the walk.
                                if (topicSize > 0) {
                                    int j = 0;
                                    while (true) {
                                        JSONObject topicJson = topicRecord.getJSONObject(j);
                                        // Topic fields go to Item setters by position: sceneid to
                                        // title, topicname to subtitle, context (when present) to
                                        // url, and so on below.
                                        Category.Item item = new Category.Item();
                                        String sceneId = topicJson.getString(this.sceneIdKey);
                                        item.setTitle(sceneId);
                                        String sceneName = topicJson.getString(this.topicNameKey);
                                        item.setSubtitle(sceneName);
                                        if (topicJson.has(this.topicOptionalKey)) {
                                            item.setUrl(topicJson.getString(this.topicOptionalKey));
                                        }

                                        // Each time string passes through formatIcalTimestamp and
                                        // then parseTimestampMillis to become a millisecond value
                                        // on the item.
                                        String sortedStartTime = AppUtils.formatIcalTimestamp(topicJson.getString(this.startTimeKey));
                                        String sortedEndTime = AppUtils.formatIcalTimestamp(topicJson.getString(this.endTimeKey));
                                        item.setStartTime(AppUtils.parseTimestampMillis(sortedStartTime));
                                        item.setEndTime(AppUtils.parseTimestampMillis(sortedEndTime));
                                        // duration, scenetype and pairlimitflg are read as
                                        // integers; getInt throws on a value it cannot convert.
                                        int priority = topicJson.getInt(this.priorityKey);
                                        item.setPosition(priority);
                                        int pairflag = topicJson.getInt(this.qualityKey);
                                        item.setQuality(pairflag);
                                        String title = topicJson.getString(this.titleKey);
                                        item.setArtist(title);
                                        String service = topicJson.getString(this.serviceNameKey);
                                        item.setGenre(service);
                                        String deviceId = topicJson.getString(this.deviceIdKey);
                                        item.setDescription(deviceId);
                                        int flag = topicJson.getInt(this.flagKey);
                                        item.setPriority(flag);
                                        String requestId = topicJson.getString(this.requestIdKey);
                                        item.setThumbnailUrl(requestId);
                                        // inputObject is a required string of JSON, which
                                        // ContentInfo.fromJson parses into the item's device.
                                        String inputObject = topicJson.getString(this.inputObjectKey);
                                        ContentInfo contentInfo;
                                        (contentInfo = new ContentInfo()).fromJson(inputObject);
                                        item.setDevice(contentInfo);
                                        categories.getItems().add(item);
                                        if (j == topicSize - 1) {
                                            break;
                                        }

                                        ++j;
                                    }
                                }
                            }

                            // Each corner is added after all its topics, so a corner with no
                            // topicrecord key or an empty array is still listed, with no items.
                            result.getCorners().add(categories);
                            if (i == cornerSize - 1) {
                                break;
                            }

                            ++i;
                        }
                    }
                }

                // code 1 marks an OK reply, whatever the number of corners.
                result.code = 1;
            } else {
                // An NG reply must carry error_code and error_msg; if either is missing, getString
                // throws and the exception propagates.
                if (this.failVal.equals(result.getStatus())) {
                    result.setErrorCode(jsonObject.getString(this.errorCodeKey));
                    result.setErrorMessage(jsonObject.getString(errorMessageKey));
                    result.code = 1;
                    // Returning here keeps code at 1 and skips the taskResult assignment.
                    return result;
                }
                // Any status other than OK or NG, an empty string for example, sets code 2 and no
                // error fields.
                result.code = 2;
            }

            taskResult = result;
        } catch (Throwable e) {
            // sneakyThrow always throws, so the original exception, checked or not, leaves
            // buildResult unchanged; the throw keyword only satisfies the compiler.
            throw sneakyThrow(e);
        }
        return taskResult;
    }

    /**
     * Passes null context, callback and cookie to AsyncRequestTask and sets no URL or form fields
     * here.
     */
    protected CornerSearchRequest() {
        super(null, null, null);
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable is thrown as is without a
        // checked-exception declaration.
        throw (T) thrown;
    }


    /**
     * The constructor is private, so the shared constants field is the only instance of this
     * class.
     */
    public static final class Constants {

        public final String getValue() {
            return zeroJson;
        }

        private Constants() {
        }
    }


}
