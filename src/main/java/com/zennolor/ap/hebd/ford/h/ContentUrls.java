/*
 * Builds HTTP URLs for a device from a ContentInfo and the device's DLNA settings: thumbnails,
 * enlarged images, a path on the thumbnail port, and chapter lists. Most paths are a type word,
 * "-UD" when the content is encrypted, an optional key, then an id part. For "rec" the id part is
 * diskId-contentId. For channel and tuner it is the input in hex, networkId, tsId, serviceId and
 * physicalCh, plus a time for channels. Device version, API flags and region choose the form, and
 * the older forms parse the last eight hex digits of contentId.
 */
package com.zennolor.ap.hebd.ford.h;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.model.ServiceConfig;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;

public class ContentUrls {

    /**
     * Builds the path that dataUrl serves. For channels the time is content.date minus
     * ContentInfo.timeOffsetMillis, reformatted with "+" written as "P". contentSourceType must be
     * non-null, and for channel and tuner items input must parse as a decimal integer.
     */
    public static String thumbnailKey(ContentInfo content) {
        String key = null;
        String ids = null;
        if (content.contentSourceType.equals("rec")) {
            key = "VIDEOTHM";
            ids = content.diskId + "-" + content.contentId;
        } else if (content.contentSourceType.equals("channel")) {
            key = "CHANNELTHM";
            String timeStr = AppUtils.formatIsoTimestamp(AppUtils.parseTimestampMillis(content.date) - ContentInfo.timeOffsetMillis);
            timeStr = timeStr.replace("+", "P");
            ids = String.format("%1$04x", Integer.valueOf(content.input)) + "-" + content.networkId + "-" + content.tsId + "-" + content.serviceId + "-" + content.physicalCh + "-" + timeStr;
        } else if (content.contentSourceType.equals("tuner")) {
            key = "TUNERTHM";
            ids = String.format("%1$04x", Integer.valueOf(content.input)) + "-" + content.networkId + "-" + content.tsId + "-" + content.serviceId + "-" + content.physicalCh;
        }
        if (content.encryption)
            key += "-UD";
        return key + "-" + ids;
    }

    /*
     * =============================================================================== *
     *
     * ContentInfoから、サムネイルのURLを文字列として生成
     *
     * =============================================================================== *
     */
    public static String thumbnailUrl(String ip,
                                      DeviceSettings device,
                                      ContentInfo content) {

        // Devices at version 3.0 or above, or with the new API, get the key-less form of
        // thumbnailUrlWithKey for every source type.
        String sourceType = content.contentSourceType;

        float version = device.dlnaDevice.getVersion();
        if ((version >= 3.0f) || (device.dlnaDevice.isNewApiSupported() == true)) {
            return thumbnailUrlWithKey(ip, device, content, null);
        }

        String tcpport = device.dlnaDevice.getTcpPort();
        String url = null;
        // Only JP-region devices branch on source type here; others get
        // networkId-tsId-serviceId-physicalCh_BDY on the TCP port whatever the type.
        if (device.dlnaDevice.isRegion("JP") == true) {

            if ("rec".equals(sourceType)) {
                int contentIdLen = content.contentId.length();
                // contentId needs at least eight characters, and hex values above 7FFFFFFF make
                // parseInt throw. For example, a tail of "00100005" gives 1048581, and masking
                // with 0xfff00000 leaves 1048576 as the upload id.
                int contentIdByte = Integer.parseInt(content.contentId.substring(contentIdLen - 8, contentIdLen), 16);
                String contentIdStr = String.valueOf(contentIdByte);
                String uploadIdStr = String.valueOf(0xfff00000 & contentIdByte);
                // The new AV format has one "0-" segment fewer after "AV-0-".
                if (device.dlnaDevice.isNewAvFormat() == true) {
                    url = "http://" + ip + ":" + tcpport + "/AV-0-" + uploadIdStr + "-0-0-" + contentIdStr + "_BDY";
                }
                else {
                    url = "http://" + ip + ":" + tcpport + "/AV-0-0-" + uploadIdStr + "-0-0-" + contentIdStr + "_BDY";
                }
            } else if ("channel".equals(sourceType)) {
                // Channel and tuner items use the device's own thumbnail key; any other type
                // returns null.
                return thumbnailUrlWithKey(ip, device, content, device.dlnaDevice.getThumbnailKey());
            } else if ("tuner".equals(sourceType)) {
                return thumbnailUrlWithKey(ip, device, content, device.dlnaDevice.getThumbnailKey());
            }
            else {
                return null;
            }
        }
        else {
            url = "http://" + ip + ":" + tcpport + "/" + content.networkId + "-" + content.tsId + "-" + content.serviceId + "-" + content.physicalCh + "_BDY";
        }

        return url;
    }

    /*
     * =============================================================================== *
     *
     * ContentInfoから、サムネイルのURLを文字列として生成
     * ・key指定
     *
     * =============================================================================== *
     */


    public static String thumbnailUrlWithKey(String ip,
                                             DeviceSettings device,
                                             ContentInfo content,
                                             String key) {

        String sourceType = content.contentSourceType;
        String callingType = null;
        String integrityCode = null;
        String type = null;

        if ("rec".equals(sourceType)) {
            callingType = "VIDEO";
            integrityCode = content.diskId + "-" + content.contentId;
        } else if ("channel".equals(sourceType)) {
            callingType = "CHANNEL";
            String timeStr = AppUtils.formatIsoTimestamp(AppUtils.parseTimestampMillis(content.date) - ContentInfo.timeOffsetMillis);
            timeStr = timeStr.replace("+", "P");
            integrityCode = String.format("%1$04x", Integer.valueOf(content.input)) + "-" + content.networkId + "-" + content.tsId + "-" + content.serviceId + "-" + content.physicalCh + "-" + timeStr;
        } else if ("tuner".equals(sourceType)) {
            callingType = "TUNER";
            integrityCode = String.format("%1$04x", Integer.valueOf(content.input)) + "-" + content.networkId + "-" + content.tsId + "-" + content.serviceId + "-" + content.physicalCh;
        } else {
            callingType = null;
            integrityCode = null;
        }

        String port = device.dlnaDevice.getTcpPort();
        String url = null;

        if (key != null) {
            type = callingType;
            if (content.encryption) {
                type += "-UD";
            }
            url = "http://" + ip + ":" + port + "/" + type + "-" + key;
        }
        else {
            type = callingType;
            if (content.encryption) {
                type += "-UD";
            }
            url = "http://" + ip + ":" + port + "/" + type;
        }
        url += ("-" + integrityCode);

        return url;
    }

    /*
     * =============================================================================== *
     *
     * 録画またはチャンネルのサムネイルURLを、時刻を指定して生成
     * （対応していない機器ではnull）
     *
     * =============================================================================== *
     */
    public static String thumbnailUrlAt(String ip,
                                        DeviceSettings device,
                                        ContentInfo content,
                                        String key,
                                        boolean isChannel,
                                        String time) {

        // Returns null when the device cannot supply the kind asked for. Video needs
        // supportsVideoThumbnail; channel needs a non-null, enabled ServiceConfig for the device
        // key and supportsChannelThumbnail. Otherwise the result has the TYPE[-UD][-key]-ids shape
        // of thumbnailUrlWithKey.
        String callingType;
        String integrityCode;

        if (!isChannel) {
            if (!device.dlnaDevice.supportsVideoThumbnail()) {
                return null;
            }
            // Without a time, a recording is addressed by diskId-contentId. With a time, it is
            // addressed as RECVIDEO by the channel-style ids plus that time.
            if (time == null) {
                callingType = "VIDEO";
                integrityCode = content.diskId + "-" + content.contentId;
            } else {
                callingType = "RECVIDEO";
                String timeStr = time.replace("+", "P");
                integrityCode = String.format("%1$04x", Integer.valueOf(content.input)) + "-" + content.networkId + "-" + content.tsId + "-" + content.serviceId + "-" + content.physicalCh + "-" + timeStr;
            }
        } else {
            ServiceConfig config = ForDigaApplication.getInstance().getDeviceDetails(device.getDeviceKey());
            if (config == null) {
                return null;
            }
            if (!config.enabled) {
                return null;
            }
            if (!device.dlnaDevice.supportsChannelThumbnail()) {
                return null;
            }
            callingType = "CHANNEL";
            String timeStr;
            // A given time is used as-is except that "+" becomes "P". Only a missing time falls
            // back to the shifted content date.
            if (time == null) {
                timeStr = AppUtils.formatIsoTimestamp(AppUtils.parseTimestampMillis(content.date) - ContentInfo.timeOffsetMillis);
                timeStr = timeStr.replace("+", "P");
            } else {
                timeStr = time.replace("+", "P");
            }
            integrityCode = String.format("%1$04x", Integer.valueOf(content.input)) + "-" + content.networkId + "-" + content.tsId + "-" + content.serviceId + "-" + content.physicalCh + "-" + timeStr;
        }

        String port = device.dlnaDevice.getTcpPort();
        String url = null;
        String type = callingType;
        if (content.encryption) {
            type += "-UD";
        }

        if (key != null) {
            url = "http://" + ip + ":" + port + "/" + type + "-" + key;
        }
        else {
            url = "http://" + ip + ":" + port + "/" + type;
        }
        url += ("-" + integrityCode);

        return url;
    }


    /*
     * =============================================================================== *
     * サムネイルのデータ取得URLを生成
     *
     * =============================================================================== *
     */
    public static String dataUrl(String ip,
                                 DeviceSettings device, ContentInfo content) {
        // Same path as thumbnailKey, but on the device's thumbnail port instead of the TCP port.
        String key = thumbnailKey(content);

        String port = device.dlnaDevice.getThumbnailPort();

        String url = "http://" + ip + ":" + port + "/" + key;

        return url;
    }
    /* =============================================================================== *
     *
     * 拡大表示用のURLを生成
     *
     * =============================================================================== *
     */

    public static String expandedUrl(String ip,
                                     DeviceSettings device, ContentInfo content, String type) {

        // The type argument goes between the key and the ids. Unlike the thumbnail builders, the
        // channel ids end with content.date unshifted and unformatted. Only "rec" and "channel"
        // get a key word.
        String key = null;
        String ids = null;
        if (content.contentSourceType.equals("rec")) {
            key = "VIDEOEXP";
            ids = content.diskId + "-" + content.contentId;
        } else if (content.contentSourceType.equals("channel")) {
            key = "CHANNELEXP";
            ids = String.format("%1$04x", Integer.valueOf(content.input)) + "-" + content.networkId + "-" + content.tsId + "-" + content.serviceId + "-" + content.physicalCh + "-" + content.date;
        } else {
            key = null;
        }
        if (content.encryption)
            key += "-UD";
        String port = device.dlnaDevice.getTcpPort();

        String url = "http://" + ip + ":" + port
                + "/" + key + "-" + type + "-" + ids;
        return url;
    }

    /**
     * Version 3.0 or above uses the protocol port and serves "rec" and "channel". The new API uses
     * the TCP port for "rec" only. Other devices get a CHP_LIST request on fixed port 60002, built
     * from contentId as in thumbnailUrl. Any type a form does not serve gives null.
     */
    public static String chapterListUrl(String ip, DeviceSettings device,
                                        ContentInfo content) {
        String tcpport = device.dlnaDevice.getTcpPort();
        String protocolport = device.dlnaDevice.getProtocolPort();
        String url = null;

        float version = device.dlnaDevice.getVersion();
        // This check comes first, so a version 3.0 device never reaches the new-API branch even
        // when it supports that API.
        if (version >= 3.0f) {
            if ("rec".equals(content.contentSourceType)) {
                url = "http://" + ip + ":" + protocolport + "/CHAPLIST" + "-" + content.diskId + "-" + content.contentId;
            }
            else if ("channel".equals(content.contentSourceType)) {
                String timeStr = AppUtils.formatIsoTimestamp(AppUtils.parseTimestampMillis(content.date) - ContentInfo.timeOffsetMillis);
                timeStr = timeStr.replace("+", "P");
                url = "http://" + ip + ":" + protocolport + "/CHANNELCHAPLIST" + "-" + String.format("%1$04x", Integer.valueOf(content.input)) + "-" + content.networkId + "-" + content.tsId + "-" + content.serviceId + "-" + content.physicalCh + "-" + timeStr;
            }
            return url;
        }

        if (device.dlnaDevice.isNewApiSupported() == true) {
            if ("rec".equals(content.contentSourceType)) {
                url = "http://" + ip + ":" + tcpport + "/CHAPLIST" + "-" + content.diskId + "-" + content.contentId;
            }
            return url;
        }

        if ("rec".equals(content.contentSourceType)) {
            int contentIdLen = content.contentId.length();

            int contentIdByte = Integer.parseInt(content.contentId.substring(contentIdLen - 8, contentIdLen), 16);
            String contentIdStr = String.valueOf(contentIdByte);
            String uploadIdStr = String.valueOf(0xfff00000 & contentIdByte);

            if (device.dlnaDevice.isNewAvFormat() == true) {
                // %3f is the percent-encoded "?" kept in the URL text; the new AV format again
                // drops one "0-" segment.
                url = "http://" + ip + ":60002/AV/CHP_LIST%3fCID=AV-0-" + uploadIdStr + "-0-0-" + contentIdStr;
            } else {
                url = "http://" + ip + ":60002/AV/CHP_LIST%3fCID=AV-0-0-" + uploadIdStr + "-0-0-" + contentIdStr;
            }
        }
        return url;
    }

    /** thumbnailUrlAt under the names that the player and the metadata thread use. */
    public static String build(String ip, DeviceSettings device, ContentInfo content, String key,
                               boolean isChannel, String time) {
        return thumbnailUrlAt(ip, device, content, key, isChannel, time);
    }

    /**
     * Same as build; both pass their arguments unchanged to thumbnailUrlAt.
     */
    public static String thumbnailUrlByFlags(String ip, DeviceSettings device, ContentInfo content, String key,
                                             boolean isChannel, String time) {
        return thumbnailUrlAt(ip, device, content, key, isChannel, time);
    }
}
