package com.zennolor.ap.hebd.ford.dlna;

import android.net.Uri;
import android.util.Xml;

import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants;
import com.zennolor.ap.hebd.ford.model.KeyValue;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A recorder's UPnP device description document (DDD). parseDescription keeps the text-only
 * elements of the document by local name (the first one wins, so the root device's values stand
 * over those of embedded devices) and each service of the service lists as a map. The recorder's
 * own extension elements carry its ports, paths, keys and versions under the names of the getters
 * below; "capabilities" lists its feature flags, separated by commas or spaces; "encQualityHome"
 * and "encQualityInet" list its qualities as code:label pairs separated by commas.
 */
public class DeviceDescription {
    private String xmlDocument = null;
    private HashMap<String, String> fields = new HashMap<String, String>();
    private ArrayList<HashMap<String, String>> services = new ArrayList<HashMap<String, String>>();
    private List<String> capabilities = new ArrayList<String>();
    private String deviceId = null;
    private String friendlyName = null;

    /**
     * Replaces everything known with the given document. A null or unreadable document gives
     * false and leaves the description empty.
     */
    public boolean parseDescription(String xml) {
        xmlDocument = null;
        fields = new HashMap<String, String>();
        services = new ArrayList<HashMap<String, String>>();
        capabilities = new ArrayList<String>();
        deviceId = null;
        friendlyName = null;
        if (xml == null) {
            return false;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            HashMap<String, String> service = null;
            String name = null;
            String text = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    name = localName(parser.getName());
                    text = null;
                    if (name.equals("service")) {
                        service = new HashMap<String, String>();
                    }
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    String end = localName(parser.getName());
                    if (end.equals("service") && service != null) {
                        services.add(service);
                        service = null;
                    } else if (end.equals(name) && text != null && text.length() > 0) {
                        if (service != null) {
                            service.put(end, text);
                        } else if (!fields.containsKey(end)) {
                            fields.put(end, text);
                        }
                    }
                    name = null;
                    text = null;
                }
            }
        } catch (Exception e) {
            fields.clear();
            services.clear();
            return false;
        }
        String caps = fields.get("capabilities");
        if (caps != null) {
            capabilities = Arrays.asList(caps.trim().split("[,\\s]+"));
        }
        xmlDocument = xml;
        return fields.containsKey("UDN");
    }

    private static String localName(String name) {
        int colon = name.indexOf(':');
        return (colon < 0) ? name : name.substring(colon + 1);
    }

    public String getXmlDocument() {
        return xmlDocument;
    }

    private String value(String name) {
        return fields.get(name);
    }

    /** The device's UDN without its "uuid:" prefix. */
    public String getUdn() {
        String udn = value("UDN");
        if (udn != null && udn.startsWith("uuid:")) {
            return udn.substring(5);
        }
        return udn;
    }

    public String getUuid() {
        return getUdn();
    }

    /** The media server's UDN in its full form, as the upload request names it. */
    public String getDmsUdn() {
        String udn = getUdn();
        return (udn == null) ? null : "uuid:" + udn;
    }

    /**
     * The device's id: the one a remote pairing has set, else the one the recorder announces
     * (deviceId), else its uuid.
     */
    public String getDeviceId() {
        if (deviceId != null) {
            return deviceId;
        }
        return (value("deviceId") != null) ? value("deviceId") : getUdn();
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /** The id that the renderer commands address the server by: its uuid. */
    public String getTargetId() {
        return getUuid();
    }

    /** The id the device is found by on the network (its uuid), as findDeviceWithRetry searches. */
    public String getId() {
        return getUdn();
    }

    public String getFriendlyName() {
        return (friendlyName != null) ? friendlyName : value("friendlyName");
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getName() {
        return getFriendlyName();
    }

    public String getDeviceName() {
        return getFriendlyName();
    }

    public String getSerialNumber() {
        return value("serialNumber");
    }

    /** Where the renderer is found: the uuid that connectDmr and getDeviceById search for. */
    public String getLocation() {
        return getUdn();
    }

    /** The host of the address the description was served from (URLBase). */
    public String getIpAddress() {
        String base = value("URLBase");
        return (base == null) ? null : Uri.parse(base).getHost();
    }

    public String getAddress() {
        return getIpAddress();
    }

    /** Where the thumbnails are fetched on the home network: the port of its thumbnail service, as DtcpManager.getThumbnail reads it. */
    public String getThumbnailFetchPort() {
        return getThumbnailPort();
    }

    public String getAppDeviceCap() {
        return value("appDeviceCap");
    }

    public boolean hasAppDeviceCap() {
        return getAppDeviceCap() != null;
    }

    /** True when idpw is the device capability id that the recorder announces. */
    public boolean matchesAppDeviceCap(String idpw) {
        return idpw.equals(getAppDeviceCap());
    }

    public String getAppVersion() {
        return value("appVersion");
    }

    public String getMojVersion() {
        return value("mojVersion");
    }

    /** The recorder's interface version; 0 when it gives none. */
    public float getVersion() {
        try {
            return Float.parseFloat(value("version"));
        } catch (Exception e) {
            return 0f;
        }
    }

    public boolean isRegion(String region) {
        return region.equals(value("region"));
    }

    public boolean isMediaServer() {
        String type = value("deviceType");
        return (type != null && type.contains(":MediaServer:"))
                || findServiceByType("urn:schemas-upnp-org:service:ContentDirectory:") != null;
    }

    /** Only recorders that announce the app's interface version are supported. */
    public boolean isSupported() {
        return getAppVersion() != null;
    }

    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    public boolean hasService(String capability) {
        return hasCapability(capability);
    }

    public boolean getFlag(String capability) {
        return hasCapability(capability);
    }

    public boolean supportsPrivate() { return hasCapability("PRIVATE"); }
    public boolean supportsDmr2bInRecording() { return hasCapability("DMR2B_REC"); }
    public boolean supportsPowerOff() { return hasCapability("POWER_OFF"); }
    public boolean supportsCopy() { return hasCapability("COPY"); }
    public boolean supportsEditObject() { return hasCapability("EDIT_OBJECT"); }
    public boolean supportsAudio() { return hasCapability("AUDIO"); }
    public boolean supportsImage() { return hasCapability("IMAGE"); }
    public boolean supportsMultiVideoUpload() { return hasCapability("MULTI_VIDEO_UPLOAD"); }
    public boolean supportsDmrImage() { return hasCapability("DMR_IMAGE"); }
    public boolean supportsDmrAudio() { return hasCapability("DMR_AUDIO"); }
    public boolean supportsUpload() { return hasCapability("UPLOAD"); }
    public boolean canAcceptUpload() { return supportsUpload(); }
    public boolean isSelectable() { return supportsUpload(); }
    public boolean supportsVideoThumbnail() { return hasCapability("VIDEO_THUMBNAIL"); }
    public boolean supportsChannelThumbnail() { return hasCapability("CHANNEL_THUMBNAIL"); }
    public boolean isCastSupported() { return hasCapability("CAST"); }
    public boolean isTunerSupported() { return hasCapability("TUNER"); }
    public boolean isRecordSupported() { return hasCapability("RECORD"); }
    public boolean isRecordingCapable() { return hasCapability("RECORDING"); }
    public boolean isNewApiSupported() { return hasCapability("NEW_API"); }
    public boolean isNewAvFormat() { return hasCapability("NEW_AV_FORMAT"); }

    public String getPort() { return value("port"); }
    public String getPath() { return value("path"); }
    public String getPathSuffix() { return value("pathSuffix"); }
    public String getTcpPort() { return value("tcpPort"); }
    public String getProtocolPort() { return value("protocolPort"); }
    public String getThumbnailPort() { return value("thumbnailPort"); }
    public String getDmpPort() { return value("dmpPort"); }
    public String getDmpPath() { return value("dmpPath"); }
    public String getDmcPort() { return value("dmcPort"); }
    public String getDmcPath() { return value("dmcPath"); }
    public String getResumePointPort() { return value("resumePointPort"); }
    public String getResumePointPath() { return value("resumePointPath"); }
    public String getGeneralInfoPort() { return value("generalInfoPort"); }
    public String getGeneralInfoPath() { return value("generalInfoPath"); }
    public String getLocalePort() { return value("localePort"); }
    public String getLocalePath() { return value("localePath"); }
    public String getControlPath() { return value("controlPath"); }
    public String getControlPort() { return value("controlPort"); }
    public String getDtcpPort() { return value("dtcpPort"); }
    public String getOption() { return value("option"); }

    /** An announced option is in force unless it is "0". */
    public boolean isOptionEnabled() {
        return getOption() != null && !getOption().equals("0");
    }
    public String getPlaybackPath() { return value("playbackPath"); }
    public String getRecordPath() { return value("recordPath"); }
    public String getToken() { return value("token"); }
    /** The keyword dialog sends it as the recorder's deviceid16, as the favourites list sends getDeviceId(). */
    public String getMemberToken() { return getDeviceId(); }
    public String getThumbnailKey() { return value("thumbnailKey"); }
    public String getDeviceKey() { return value("deviceKey"); }
    public String getRemoteDeviceId() { return value("remoteDeviceId"); }

    /** Numbered ids, e.g. getObjectId(1) reads the element objectId1. */
    public String getObjectId(int index) { return value("objectId" + index); }
    public String getRootObjectId(int index) { return value("rootObjectId" + index); }
    public String getField(int index) { return value("field" + index); }

    /** The first service whose serviceType starts with the given type, or null. */
    public HashMap<String, String> findServiceByType(String type) {
        for (HashMap<String, String> service : services) {
            String serviceType = service.get("serviceType");
            if (serviceType != null && serviceType.startsWith(type)) {
                return service;
            }
        }
        return null;
    }

    public HashMap<String, String> getServiceInfo(String type) {
        return findServiceByType(type);
    }

    /** code:label pairs separated by commas. */
    private List<KeyValue> parseQualities(String list) {
        List<KeyValue> qualities = new ArrayList<KeyValue>();
        if (list == null) {
            return qualities;
        }
        for (String pair : list.split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                qualities.add(new KeyValue<String>(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim()));
            }
        }
        return qualities;
    }

    public List<KeyValue> parseEncQualityHomeList() {
        return parseQualities(value("encQualityHome"));
    }

    public List<KeyValue> parseEncQualityInetList() {
        return parseQualities(value("encQualityInet"));
    }

    public List<KeyValue> getHomeQualities() {
        return parseEncQualityHomeList();
    }

    public List<KeyValue> getInetQualities() {
        return parseEncQualityInetList();
    }

    /** The recorder's default quality, else the first it lists, else null. */
    private String defaultQuality(String name, List<KeyValue> list) {
        String code = value(name);
        if (code != null) {
            return code;
        }
        return list.isEmpty() ? null : list.get(0).getKey();
    }

    public String getDefaultEncQualityHome() {
        return defaultQuality("defaultEncQualityHome", parseEncQualityHomeList());
    }

    public String getDefaultEncQualityInet() {
        return defaultQuality("defaultEncQualityInet", parseEncQualityInetList());
    }

    public String getDeviceIdentifier() {
        return getDeviceId();
    }

    public String getModelName() {
        return value("modelName");
    }

    public String getModelNumber() {
        return value("modelNumber");
    }

    /** The network address that tells recorders apart; the uuid when the recorder gives none. */
    public String getMacAddress() {
        String mac = value("macAddress");
        return (mac != null) ? mac : getUdn();
    }

    /** The port that a local pairing opens the recorder's DTCP session on (openDtcp's port). */
    public String getPairingDtcpPort() {
        return getDtcpPort();
    }

    /** The port that the pairing request reaches the recorder's cgi on (its HTTP port). */
    public String getPairingPort() {
        return getPort();
    }

    public boolean isTv() {
        String type = value("deviceType");
        return type != null && type.contains(":MediaRenderer:");
    }

    /**
     * The music menu of the recorder's server: one container per entry of the element, given as
     * objectId:title pairs separated by commas.
     */
    public ArrayList<AudioContent> getServerMusicMenu() {
        return musicMenu(value("serverMusicMenu"));
    }

    public ArrayList<AudioContent> getLocalMusicMenu() {
        return musicMenu(value("localMusicMenu"));
    }

    private ArrayList<AudioContent> musicMenu(String list) {
        ArrayList<AudioContent> menu = new ArrayList<AudioContent>();
        for (KeyValue entry : parseQualities(list)) {
            AudioContent container = new AudioContent(DlnaConstants.ContainerKind.CONTENTS_TYPE_CONTAINER);
            container.setObjectId(entry.getKey());
            container.setId(entry.getKey());
            container.setTitle((String) entry.getValue());
            menu.add(container);
        }
        return menu;
    }
}
