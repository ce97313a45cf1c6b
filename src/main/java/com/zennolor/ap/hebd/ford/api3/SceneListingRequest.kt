/*
 * Sets up a form-encoded scene listing request and parses its JSON reply into categories of scene
 * items. The init block reads the property values declared above it to set the URL, timeout,
 * headers, query parameters and form fields, using the constructor arguments and app-wide values.
 * buildResult overrides an AsyncRequestTask hook that receives the raw response text. It fills a
 * SceneListResponse, an inner class that takes its default status from the outer statusNg. The
 * JSON key fields are shared by the parser and the status checks.
 */
package com.zennolor.ap.hebd.ford.api3

import android.content.Context
import android.util.Base64
import com.zennolor.ap.hebd.ford.api2.AsyncRequestTask
import com.zennolor.ap.hebd.ford.auth.AppPreferences
import com.zennolor.ap.hebd.ford.model.Category
import com.zennolor.ap.hebd.ford.model.KeyValue
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils
import com.zennolor.app.hebd.ford.ForDigaApplication
import com.zennolor.ap.hebd.ford.h.ContentInfo
import org.json.JSONObject

/**
 * The constructor arguments type, requestid, title and deviceId16 are sent as form fields. The
 * context, callback and tag go to AsyncRequestTask unchanged.
 */
class SceneListingRequest(
    context: Context?,
    type: String,
    requestid: String,
    title: String,
    deviceId16: String,
    callback: AsyncRequestTask.Callback?,
    tag: Any?
) :
    AsyncRequestTask(context, callback, tag) {
    /**
     * Any required key that is missing makes org.json throw JSONException, which ends the parse.
     * Only the keys checked with has() are optional.
     */
    override fun buildResult(
        params: ArrayList<KeyValue<Any?>>,
        response: String
    ): AsyncRequestTask.TaskResult {
        val result = SceneListResponse()
        val jsonObject = JSONObject(response)
        // A status that is neither OK nor NG skips both branches, so the result keeps that status,
        // no corners and no error fields.
        result.status = jsonObject.getString(keyStatus)
        if (statusOk == result.status) {
            if (jsonObject.has(keyCornerRecord)) {
                val cornerRecord = jsonObject.getJSONArray(keyCornerRecord)
                // cornerCount always equals the array length, so it matches the size of corners
                // after the loop.
                result.cornerCount = cornerRecord.length()
                for (i in 0 until result.cornerCount) {
                    val corner = cornerRecord.getJSONObject(i)
                    val id = corner.getString(keyCornerId)
                    val name = corner.getString(keyCornerName)
                    val category = Category(id, name)
                    // A corner without a topic record is still added, with an empty item list.
                    if (corner.has(keyTopicRecord)) {
                        val topics = corner.getJSONArray(keyTopicRecord)
                        for (j in 0 until topics.length()) {
                            val topic = topics.getJSONObject(j)
                            val v = Category.Item()
                            // Each JSON key is stored in a fixed Category.Item field as written
                            // here. For example, sceneid goes into title and deviceid16 goes into
                            // description.
                            v.title = topic.getString(keySceneId)
                            v.subtitle = topic.getString(keyTopicName)
                            if (topic.has(keyContext))
                                v.url = topic.getString(keyContext)
                            val sceneStart = topic.getString(keySceneStartTime)
                            val sceneEnd = topic.getString(keySceneEndTime)
                            // Each scene time string goes through two steps: formatIcalTimestamp
                            // reformats it, then parseTimestampMillis turns the result into
                            // milliseconds.
                            v.startTime = AppUtils.parseTimestampMillis(
                                AppUtils.formatIcalTimestamp(sceneStart))
                            v.endTime = AppUtils.parseTimestampMillis(
                                AppUtils.formatIcalTimestamp(sceneEnd))
                            v.position = topic.getInt(keyDuration)
                            v.quality = topic.getInt(keySceneType)
                            if (topic.has(keyTitle))
                                v.artist = topic.getString(keyTitle)
                            if (topic.has(keyServiceName))
                                v.genre = topic.getString(keyServiceName)
                            v.description = topic.getString(keyDeviceId16)
                            v.pairLimitFlag = topic.getInt(keyPairLimitFlg)
                            if (topic.has(keyRequestId))
                                v.thumbnailUrl = topic.getString(keyRequestId)
                            // inputObject is read as a string and parsed by ContentInfo.fromJson
                            // into the item's device.
                            val inputObj = topic.getString(keyInputObject)
                            val device = ContentInfo()
                            device.fromJson(inputObj)
                            v.device = device

                            category.items.add(v)
                        }
                    }
                    // Corners are added in array order, so corners[i] matches cornerRecord[i].
                    result.corners.add(category)
                }
            }
        } else if (statusNg == result.status) {
            // On NG, both error_code and error_msg are required.
            result.errorCode = jsonObject.getString(keyErrorCode)
            result.errorMsg = jsonObject.getString(keyErrorMsg)
        }
        return result
    }

    companion object {
        private const val PROTOCOL_VERSION = 2
        private const val SKIP_SCENE_TYPE : Int = 1
        /**
         * Exposes the private constant through a getter, so callers read 2 without reaching the
         * private field.
         */
        val protocolVersion: Int
            get() = PROTOCOL_VERSION
        /** Scene type of the rows that the scene lists leave out. */
        val skipFlag: Int
            get() = SKIP_SCENE_TYPE
    }

    private var url: String
    private val action: String = "GetSceneListing2"
    /**
     * 30000 ms is a 30-second timeout, passed to setTimeout in init.
     */
    private val timeoutMillis : Int = 30000
    private val endpointPath : String = "dd/api/2019-10-10/getscenelisting2.do"
    private val flagOff : String = "0"
    private val flagOn : String = "1"
    


    private val encDeviceId: String = AppPreferences.getEncDeviceId()
    /**
     * This decrypts the stored encrypted device id. The init block uses it with !!, so a null here
     * makes construction throw NullPointerException.
     */
    private val authKey: String? = AppPreferences.decryptBase64Aes(encDeviceId)


    private val keyStatus : String = "status"
    private val statusOk : String = "OK"
    /**
     * Public, unlike the other keys, and also the default status of a new SceneListResponse.
     */
    val statusNg : String = "NG"
    private val keyErrorCode : String = "error_code"
    private val keyErrorMsg : String = "error_msg"

    private val keyCornerRecord : String = "cornerrecrod"
    private val keyCornerId : String = "cornereid"
    private val keyCornerName : String = "cornername"
    private val keyTopicRecord : String = "topicrecord"
    private val keySceneId : String = "sceneid"
    private val keyTopicName : String = "topicname"
    private val keyContext : String = "context"
    private val keySceneStartTime : String = "scenestarttime"
    private val keySceneEndTime : String = "sceneendtime"
    private val keyDuration : String = "duration"
    private val keySceneType : String = "scenetype"
    private val keyTitle : String = "title"
    private val keyServiceName : String = "servicename"
    private val keyDeviceId16 : String = "deviceid16"
    private val keyPairLimitFlg : String = "pairlimitflg"
    private val keyRequestId : String = "requestid"
    private val keyInputObject : String = "inputObject"

    inner class SceneListResponse : AsyncRequestTask.TaskResult() {
        /**
         * Starting as NG means a result is treated as failed until buildResult copies in the
         * server's status.
         */
        var status : String = statusNg
        var errorCode : String? = null
        var errorMsg : String? = null

        var cornerCount : Int = 0
        val corners = ArrayList<Category>()
    }


    /**
     * This block must stay below the property declarations: Kotlin runs initializers in text
     * order, so moved above them the endpoint path and authKey would still be null here.
     */
    init {

        val app = ForDigaApplication.getInstance()
        var appId = app.getBuildId()
        val deviceModel = ForDigaApplication.getInstance().getDeviceModel()

        // The endpoint path is joined to the build id string as is, with no separator added.
        url = appId + endpointPath

        setUrl(url)
        setTimeout(timeoutMillis)
        // NO_WRAP on the Authorization line keeps line breaks out of the Base64 header value.
        // toByteArray encodes the key as UTF-8.
        addHeader("Content-type", "application/x-www-form-urlencoded")
        // Basic credentials built from the decrypted device id
        addHeader("Authorization", "Basic " + Base64.encodeToString(authKey!!.toByteArray(), Base64.NO_WRAP))
        // These two values go in the URL query, while the fields below go in the form-encoded
        // body.
        addQueryParam("devicetype", AppUtils.getAppSecret())
        addQueryParam("devicepass", AppUtils.getSigningKey())

        // The onetimekey field carries the device model from the application instance, not a value
        // passed to this constructor.
        addFormField("onetimekey", deviceModel)
        addFormField("deviceid16", deviceId16)
        addFormField("title", title)
        addFormField("type", type)
        addFormField("requestid", requestid)
     
    }
  

}
