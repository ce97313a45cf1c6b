/*
 * Sends a playback request to a DLNA renderer on a background thread, then reports an integer
 * result code, an optional list of chapter times and a bit-flag set to a listener on the UI
 * thread. Each constructor stores a source, a server device, an optional renderer and a mode, and
 * runPlayback branches on that mode. In mode 0 it builds tuner or recording DIDL-Lite metadata,
 * stops current playback, sends the URI through DlnaManager, plays, may seek to a resume point,
 * and then loads chapter times. Mode 1 only loads chapter times from a link, mode 2 runs the
 * send-and-play path for downloaded media or an audio channel item, and mode 3 only sets flags.
 * runPlayback fills resultIds and resultFlags, and notifyResult passes them to the listener
 * together with the returned code.
 */
package com.zennolor.ap.hebd.ford.playback;

import android.content.Context;
import android.os.AsyncTask;

import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.h.ContentInfo;
import com.zennolor.ap.hebd.ford.h.ContentUrls;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.DlnaEnums;
import com.zennolor.app.hebd.ford.DeviceSettings;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Used as a raw AsyncTask: doInBackground returns runPlayback's Integer as an Object, and
 * onPostExecute casts it back before notifying the listener.
 */
public class PlaybackTask extends AsyncTask
{
	private static final String TAG = "k"; //$NON-NLS-1$

	/**
	 * runPlayback checks this first; when it is true the task returns 1 without contacting any
	 * device.
	 */
	private boolean cancelled = false;

	private Context context = null; // コンテキスト
	/**
	 * Selects the branch in runPlayback (0 to 3). Any other value skips the switch, so only the
	 * capability flags at the end are set.
	 */
	private int mode = 0; // 再生モード
	private JsonParams sourceInfo = null; // コンテンツ情報
	private DownloadEntry mediaItem = null; // 再生対象
	private AudioContent channelItem = null; // 音声
	private ContentInfo requestInfo = null; // コンテンツ再生先情報
	private DeviceSettings serverDevice = null; // サーバーデバイス情報
	private DeviceSettings renderer = null; // レンダラーデバイス情報
	/**
	 * Read only by mode 1, which loads chapter times from this URL.
	 */
	private String sourceUrl = null;
	private Object userData = null; // 保持データ
	private ResultListener listener = null; // 結果通知

	/**
	 * Chapter times from DlnaManager.loadChapterTimes. Only modes 0 and 1 assign it, so it stays
	 * null in modes 2 and 3.
	 */
	private ArrayList<Integer> resultIds = null;
	/**
	 * Bits set by runPlayback: 1 and 2 for recorded or channel content or a seekable item, 4 when
	 * chapter times were loaded, 8 when the server lacks MC_DMRNOVOL, 0x10 for MC_DMRUPRESUME,
	 * 0x20 when the server option is enabled, and 0x100 when the server is DLNA-playable.
	 */
	private int resultFlags = 0;
	/**
	 * When true, mode 2 stops after a successful send and issues neither seek nor play.
	 */
	private boolean skipResume = false;

	/**
	 * Link-based constructor. It leaves requestInfo and renderer null, so it suits mode 1, which
	 * reads only sourceInfo, the link and the server.
	 */
	public PlaybackTask(Context context, int mode, JsonParams info, DeviceSettings server, String link, Object data, ResultListener listener)
	{
		this.context = context;
		this.mode = mode;
		this.sourceInfo = info;
		this.serverDevice = server;
		this.sourceUrl = link;
		this.userData = data;
		this.listener = listener;
		this.dlnaController = DlnaManager.getInstance();
	}

	/**
	 * Full content-request constructor used by mode 0, which reads requestInfo and renderer and
	 * passes sourceInfo into the DIDL.
	 */
	public PlaybackTask(Context context, int mode, JsonParams info, ContentInfo request, DeviceSettings server, DeviceSettings renderer, Object data, ResultListener listener)
	{
		this.context = context;
		this.mode = mode;
		this.sourceInfo = info;
		this.requestInfo = request;
		this.serverDevice = server;
		this.renderer = renderer;
		this.userData = data;
		this.listener = listener;
		this.dlnaController = DlnaManager.getInstance();
	}

	/**
	 * Audio-channel constructor with a caller-chosen mode and no renderer. Mode 3 works with it;
	 * mode 2 would return 3 because renderer is null.
	 */
	public PlaybackTask(Context context, AudioContent channel, DeviceSettings server, int mode, Object data, ResultListener listener)
	{
		this.context = context;
		this.mode = mode;
		this.sourceInfo = null;
		this.channelItem = channel;
		this.mediaItem = null;
		this.serverDevice = server;
		this.sourceUrl = null;
		this.userData = data;
		this.listener = listener;
		this.dlnaController = DlnaManager.getInstance();
	}

	/**
	 * Fixes mode 2 with skipResume false, so seek and play follow a successful send.
	 */
	public PlaybackTask(Context context, AudioContent channel, DeviceSettings server, DeviceSettings renderer, Object data, ResultListener listener)
	{
		this.context = context;
		this.mode = 2;
		this.sourceInfo = null;
		this.channelItem = channel;
		this.mediaItem = null;
		this.serverDevice = server;
		this.renderer = renderer;
		this.sourceUrl = null;
		this.userData = data;
		this.listener = listener;
		this.skipResume = false;
		this.dlnaController = DlnaManager.getInstance();
	}

	/**
	 * Same as the previous constructor, except that the caller chooses whether seek and play are
	 * skipped after the send.
	 */
	public PlaybackTask(Context context, AudioContent channel, DeviceSettings server, DeviceSettings renderer, boolean skip, Object data, ResultListener listener)
	{
		this.context = context;
		this.mode = 2;
		this.sourceInfo = null;
		this.channelItem = channel;
		this.mediaItem = null;
		this.serverDevice = server;
		this.renderer = renderer;
		this.sourceUrl = null;
		this.userData = data;
		this.listener = listener;
		this.skipResume = skip;
		this.dlnaController = DlnaManager.getInstance();
	}

	/**
	 * Download-entry constructor for mode 2. skipResume keeps its default false, so the item is
	 * played after the send.
	 */
	public PlaybackTask(Context context, DownloadEntry item, DeviceSettings server, DeviceSettings renderer, Object data, ResultListener listener)
	{
		this.context = context;
		this.mode = 2;
		this.sourceInfo = null;
		this.channelItem = null;
		this.mediaItem = item;
		this.serverDevice = server;
		this.renderer = renderer;
		this.sourceUrl = null;
		this.userData = data;
		this.listener = listener;
		this.dlnaController = DlnaManager.getInstance();
	}

	/**
	 * Returns a JSON object holding only the display device id, for example {"appId":"X"}. If
	 * JSONObject.put throws, it returns the empty string. The audio, image and video DIDL builders
	 * insert the result as is into serverInputObject.
	 */
	private String createAppInfo()
	{
		String appinfo = ""; //$NON-NLS-1$

		JSONObject object = new JSONObject();

		try
		{
			object.put("appId", AppPreferences.getDispDeviceId()); //$NON-NLS-1$
			appinfo = object.toString();
		}
		catch(Exception e)
		{}

		return appinfo;
	}

	/**
	 * Builds the DIDL-Lite for mode 0. Resume information depends on the serverDevice field, and
	 * the title, duration and URLs come from the requestInfo field, while the info, device and
	 * ipaddr arguments supply content details and the control URL. The only caller passes
	 * requestInfo as info and the renderer with its address.
	 */
	private String buildTunerDidl(Context context, String ipaddr, DeviceSettings device, ContentInfo info, JsonParams params)
	{
		String upResumeInfo = ""; //$NON-NLS-1$

		// The upResumeInfo block is built only when the server advertises MC_DMRUPRESUME.
		// Otherwise an empty string is appended to the item.
		if(serverDevice.dlnaDevice.hasCapability("MC_DMRUPRESUME")) //$NON-NLS-1$
		{
			String cmnType = "normal"; //$NON-NLS-1$
			String resumeInfo = ""; //$NON-NLS-1$
			String number = "0"; //$NON-NLS-1$

			// Content whose management type is "temp" is reported as watchAfterList with member,
			// device and request ids. The contentId attribute is added only when it is non-null.
			if("temp".equals(info.contMngType)) //$NON-NLS-1$
			{
				cmnType = "watchAfterList"; //$NON-NLS-1$
				String deviceId = AppPreferences.getDispDeviceId();
				String instanceInfo = ""; //$NON-NLS-1$
				if(info.contentId != null)
				{
					instanceInfo = "pxn:contentId=\"" + info.contentId + "\" "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				resumeInfo = "<pxn:upWALResumeInfo pxn:memId=\"" + info.memId + "\" pxn:aplDeviceId=\"" + deviceId + "\" " + instanceInfo + "pxn:requestId=\"" + info.requestId + "\"></pxn:upWALResumeInfo>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			}
			else
			{
				String controlPath = device.dlnaDevice.getControlPath();
				String controlPort = ipaddr + ":" + device.dlnaDevice.getControlPort(); //$NON-NLS-1$
				String controlUrl = "http://" + controlPort + controlPath; //$NON-NLS-1$
				resumeInfo = "<pxn:upNMLResumeInfo><pxn:dmsControlURL>" + controlUrl + "</pxn:dmsControlURL></pxn:upNMLResumeInfo>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

			String contentInfo = ""; //$NON-NLS-1$

			// Joins six fields with commas, writing a null field as empty. With only serviceId
			// "101" and duration "60" set, the result is "101,,,,,60".
			contentInfo += (info.serviceId != null ? info.serviceId : "") + ","; //$NON-NLS-1$ //$NON-NLS-2$
			contentInfo += (info.eventId != null ? info.eventId : "") + ","; //$NON-NLS-1$ //$NON-NLS-2$
			contentInfo += (info.date != null ? info.date : "") + ","; //$NON-NLS-1$ //$NON-NLS-2$
			contentInfo += (info.startTime != null ? info.startTime : "") + ","; //$NON-NLS-1$ //$NON-NLS-2$
			contentInfo += (info.chNumber != null ? info.chNumber : "") + ","; //$NON-NLS-1$ //$NON-NLS-2$
			contentInfo += (info.duration != null ? info.duration : ""); //$NON-NLS-1$

			try
			{
				// Converts the interval from seconds to milliseconds, so "30" becomes "30000". A
				// null or non-numeric value throws inside the try and leaves number at "0".
				number = String.valueOf(Integer.valueOf(info.updateResumeInterval) * 1000);
			}
			catch(Exception e)
			{}

			String instanceid = ""; //$NON-NLS-1$
			if(info.diskId != null)
			{
				instanceid = "pxn:diskId=\"" + info.diskId + "\" "; //$NON-NLS-1$ //$NON-NLS-2$
			}
			String deviceid = device.dlnaDevice.getDeviceId();
			upResumeInfo ="<pxn:upResumeInfo pxn:contentMngType=\"" + cmnType + "\" pxn:interval=\"" + number + "\" pxn:dmsDeviceid=\"" + deviceid + "\" "+ instanceid + "pxn:contentInfo=\"" + contentInfo + "\" >" + resumeInfo + "</pxn:upResumeInfo>";  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		}

		String didl = ""; //$NON-NLS-1$
		String contentSourceType = info.contentSourceType;
		// The title choice reads requestInfo's source type: "tuner" uses the service name, and any
		// other type uses the content title.
		String title = requestInfo.contentSourceType.equals("tuner")? info.serviceName : info.title; //$NON-NLS-1$
		String duration = null;
		String attribute = ""; //$NON-NLS-1$
		String chapterListAtt = ""; //$NON-NLS-1$
		String dlnaOption = ""; //$NON-NLS-1$
		String protocolHead = ""; //$NON-NLS-1$

		if(requestInfo.duration != null)
		{
			// The duration is treated as seconds and converted to milliseconds for
			// formatMillisHms.
			duration = AppUtils.formatMillisHms(Integer.valueOf(requestInfo.duration) * 1000);
		}

		// The thumbnail URL becomes the res element's body. The chapter-list URL is used only in
		// the recording branch below.
		String thumbUrl = ContentUrls.thumbnailUrl(ipaddr, renderer, requestInfo);
		String chapterList = ContentUrls.chapterListUrl(ipaddr, renderer, requestInfo);

		// Both "rec" and "channel" are written as "rec" with a duration attribute, an optional
		// escaped chapter list and DLNA.ORG_OP=10 (time seek supported, byte seek not). Every
		// other type is written as "tuner" with OP=00, meaning no seek.
		if("rec".equals(contentSourceType) || "channel".equals(contentSourceType)) //$NON-NLS-1$ //$NON-NLS-2$
		{
			contentSourceType = "rec"; //$NON-NLS-1$
			attribute = "duration=\"" + duration + "\""; //$NON-NLS-1$ //$NON-NLS-2$
			if(chapterList != null)
			{
				chapterListAtt = "pxn:ChapterList=\"" + AppUtils.escapeXml(chapterList) + "\""; //$NON-NLS-1$ //$NON-NLS-2$
			}
			dlnaOption = "DLNA.ORG_OP=10"; //$NON-NLS-1$
		}
		else
		{
			contentSourceType = "tuner"; //$NON-NLS-1$
			attribute = "";	//$NON-NLS-1$
			chapterListAtt = ""; //$NON-NLS-1$
			dlnaOption = "DLNA.ORG_OP=00"; //$NON-NLS-1$
		}

		// The DTCP port goes into protocolHead only for encrypted content.
		String tcp_port = device.dlnaDevice.getDtcpPort();
		if(info.encryption)
		{
			// &quot; is written already escaped because protocolHead lands inside an XML
			// attribute. The trailing ":" separates the MIME field from the DLNA option field.
			protocolHead = "application/x-dtcp1;DTCP1HOST=" + ipaddr + ";DTCP1PORT=" + tcp_port +";CONTENTFORMAT=&quot;video/vnd.dlna.mpeg-tts&quot;:"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		else
		{
			protocolHead = "video/vnd.dlna.mpeg-tts:";//$NON-NLS-1$
		}

		// The header declares the DIDL-Lite, dc, upnp, dlna, arib and pxn namespaces used by the
		// item below.
		didl =			"<?xml version=\"1.0\"?>"; //$NON-NLS-1$
		didl +=			"<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\""; //$NON-NLS-1$
		didl +=			" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""; //$NON-NLS-1$
		didl +=			" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""; //$NON-NLS-1$
		didl +=			" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\""; //$NON-NLS-1$
		didl +=			" xmlns:arib=\"urn:schemas-arib-or-jp:elements-1-0/\""; //$NON-NLS-1$
		didl +=			" xmlns:pxn=\"urn:schemas-panasonic-com:pxn\">"; //$NON-NLS-1$
		didl +=				"<item id=\"id\" pxn:ContentSourceType=\"" + contentSourceType + "\">"; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					"<dc:title>" + AppUtils.escapeXml(title) + "</dc:title>"; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					"<upnp:class>object.item.videoItem</upnp:class>"; //$NON-NLS-1$
		// For unencrypted recorded content the protocolInfo reads
		// http-get:*:video/vnd.dlna.mpeg-tts:DLNA.ORG_OP=10. Empty attribute strings leave only
		// extra spaces in the tag.
		didl +=					"<res protocolInfo=\"http-get:*:" + protocolHead + dlnaOption + "\" " + attribute + " " + chapterListAtt + " >" + AppUtils.escapeXml(thumbUrl) + "</res>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		didl +=					"<pxn:extraParam></pxn:extraParam>"; //$NON-NLS-1$
		// The JSON parameters are XML-escaped because they are placed as element text.
		didl +=					"<pxn:serverInputObject>" + AppUtils.escapeXml(params.toString()) + "</pxn:serverInputObject>"; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					upResumeInfo;
		didl +=				"</item>"; //$NON-NLS-1$
		didl +=			"</DIDL-Lite>"; //$NON-NLS-1$

		return didl;
	}

	/**
	 * Builds music-track DIDL-Lite from the item's first ResourceInfo, so an empty item list
	 * throws. The genre element receives getTrackNumber, album receives getSource,
	 * originalTrackNumber receives getComment, and size receives getBitrate.
	 */
	private String buildAudioDidl(AudioContent item)
	{
		ResourceInfo info = item.getItems().get(0);

		String url = info.getUrl();
		String protocolInfo = info.getProtocolInfo();
		String size = info.getBitrate();
		String duration = info.getDuration();
		String bitsPerSample = info.getBitsPerSample();
		String sampleFrequency = info.getSampleRate();
		String nrAudioChannels = info.getNrAudioChannels();

		String appInfo = createAppInfo();
		String didl = ""; //$NON-NLS-1$

		didl =			"<?xml version=\"1.0\"?>"; //$NON-NLS-1$
		didl +=			"<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\""; //$NON-NLS-1$
		didl +=			" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""; //$NON-NLS-1$
		didl +=			" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""; //$NON-NLS-1$
		didl +=			" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\""; //$NON-NLS-1$
		didl +=			" xmlns:pxn=\"urn:schemas-panasonic-com:pxn\">"; //$NON-NLS-1$
		didl +=				"<item id=\"" + item.getId() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					" parentID=\"" + item.getParentId() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					" restricted=\"1\">"; //$NON-NLS-1$
		didl +=					"<dc:title>" + AppUtils.escapeXml(item.getTitle()) + "</dc:title>"; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					"<upnp:artist>" + AppUtils.escapeXml(item.getArtistName()) + "</upnp:artist>"; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					"<upnp:genre>" + AppUtils.escapeXml(item.getTrackNumber()) + "</upnp:genre>"; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					"<upnp:album>" + AppUtils.escapeXml(item.getSource()) + "</upnp:album>"; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					"<upnp:originalTrackNumber>" + item.getComment() + "</upnp:originalTrackNumber>"; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					"<upnp:class>object.item.audioItem.musicTrack</upnp:class>"; //$NON-NLS-1$
		didl +=					"<pxn:serverInputObject>" + appInfo + "</pxn:serverInputObject>"; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					"<res protocolInfo=\"" + protocolInfo + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=						" size=\"" + size + "\" "; //$NON-NLS-1$ //$NON-NLS-2$
		// bitsPerSample, sampleFrequency and nrAudioChannels are written only when non-null. size
		// and duration are always written.
		if(bitsPerSample != null)
		{
			didl +=					"bitsPerSample=\"" + bitsPerSample + "\" "; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if(sampleFrequency != null)
		{
			didl +=					"sampleFrequency=\"" + sampleFrequency + "\" "; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if(nrAudioChannels != null)
		{
			didl +=					"nrAudioChannels=\"" + nrAudioChannels + "\" "; //$NON-NLS-1$ //$NON-NLS-2$
		}
		didl +=						"duration=\"" + duration + "\">"; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=						url + "</res>"; //$NON-NLS-1$
		didl +=				"</item>"; //$NON-NLS-1$
		didl +=			"</DIDL-Lite>"; //$NON-NLS-1$

		return didl;
	}

	/**
	 * Builds imageItem DIDL-Lite from resource 0. The rotationAngle attribute takes the resource's
	 * getProfile value.
	 */
	private String buildImageDidl(DownloadEntry item)
	{
		ResourceInfo info = item.getContent().getResource(0);

		String url = info.getUrl();
		String protocolInfo = info.getProtocolInfo();
		String size = info.getBitrate();
		String imageResolution = info.getResolution();
		String rotationAngle = info.getProfile();

		String appInfo = createAppInfo();
		String didl = ""; //$NON-NLS-1$

		didl =			"<?xml version=\"1.0\"?>"; //$NON-NLS-1$
		didl +=			"<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\""; //$NON-NLS-1$
		didl +=			" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""; //$NON-NLS-1$
		didl +=			" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""; //$NON-NLS-1$
		didl +=			" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\""; //$NON-NLS-1$
		didl +=			" xmlns:pxn=\"urn:schemas-panasonic-com:pxn\">"; //$NON-NLS-1$
		didl +=				"<item id=\"" + item.getContent().getId() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					" parentID=\"" + item.getContent().getParentId() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					" restricted=\"1\">"; //$NON-NLS-1$
		didl +=					"<dc:title>" + AppUtils.escapeXml(item.getContent().getTitle()) + "</dc:title>"; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					"<upnp:class name=\"imageItem\">object.item.imageItem</upnp:class>"; //$NON-NLS-1$
		didl +=					"<pxn:serverInputObject>" + appInfo + "</pxn:serverInputObject>"; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					"<res protocolInfo=\"" + protocolInfo + "\" "; //$NON-NLS-1$ //$NON-NLS-2$
		// Each optional attribute ends with a space, so the closing ">" written after them always
		// follows whitespace.
		if(size != null)
		{
			didl +=					"size=\"" + size + "\" "; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if(imageResolution != null)
		{
			didl +=					"resolution=\"" + imageResolution + "\" "; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if(rotationAngle != null)
		{
			didl +=					"rotationAngle=\"" + rotationAngle + "\" "; //$NON-NLS-1$ //$NON-NLS-2$
		}
		didl +=						">" + url + "</res>"; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=				"</item>"; //$NON-NLS-1$
		didl +=			"</DIDL-Lite>"; //$NON-NLS-1$

		return didl;
	}

	/**
	 * Builds videoItem DIDL-Lite. It prefers the playable resource and falls back to resource 0,
	 * the same choice runPlayback makes in mode 2, so the sent URL and the metadata describe one
	 * resource.
	 */
	private String buildVideoDidl(DownloadEntry item)
	{
		ResourceInfo info = null;

		if(item.getContent().hasPlayableResource())
		{
			info = item.getContent().getPlayableResource();
		}
		else
		{
			info = item.getContent().getResource(0);
		}

		String url = info.getUrl();
		String protocolInfo = info.getProtocolInfo();
		String size = info.getBitrate();
		String duration = info.getDuration();
		// The bitrate attribute takes getContentLength and is written only when that value is
		// positive.
		int bitrate = info.getContentLength();
		String videoResolution = info.getResolution();

		String appInfo = createAppInfo();
		String didl = ""; //$NON-NLS-1$

		didl =			"<?xml version=\"1.0\"?>"; //$NON-NLS-1$
		didl +=			"<DIDL-Lite xmlns:dc=\"http://purl.org/dc/elements/1.1/\""; //$NON-NLS-1$
		didl +=			" xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""; //$NON-NLS-1$
		didl +=			" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""; //$NON-NLS-1$
		didl +=			" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\""; //$NON-NLS-1$
		didl +=			" xmlns:pxn=\"urn:schemas-panasonic-com:pxn\">"; //$NON-NLS-1$
		didl +=				"<item id=\"" + item.getContent().getId() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					" parentID=\"" + item.getContent().getParentId() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					" restricted=\"1\">"; //$NON-NLS-1$
		didl +=					"<dc:title>" + AppUtils.escapeXml(item.getContent().getTitle()) + "</dc:title>"; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					"<upnp:class name=\"videoItem\">object.item.videoItem</upnp:class>"; //$NON-NLS-1$
		didl +=					"<pxn:serverInputObject>" + appInfo + "</pxn:serverInputObject>"; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=					"<res protocolInfo=\"" + protocolInfo + "\" "; //$NON-NLS-1$ //$NON-NLS-2$
		if(duration != null)
		{
			didl +=					"duration=\"" + duration + "\" "; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if(size != null)
		{
			didl +=					"size=\"" + size + "\" "; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if(bitrate > 0)
		{
			didl +=					"bitrate=\"" + bitrate + "\" "; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if(videoResolution != null)
		{
			didl +=					"resolution=\"" + videoResolution + "\" "; //$NON-NLS-1$ //$NON-NLS-2$
		}
		didl +=						">" + url + "</res>"; //$NON-NLS-1$ //$NON-NLS-2$
		didl +=				"</item>"; //$NON-NLS-1$
		didl +=			"</DIDL-Lite>"; //$NON-NLS-1$

		return didl;
	}

	/**
	 * Returns 0 on success. Other codes: 1 cancelled; 3 missing server, renderer or resource; 4
	 * tuner content on the same device without MC_DMRSBC; 6 no renderer address; 5 send still -2
	 * after three tries; 12 and 13 for send results -714 and -716; 11 when play returns -705; 7
	 * for other send or play failures.
	 */
	protected synchronized Integer runPlayback(Void... params)
	{
		String conType = null;
		String didl = ""; //$NON-NLS-1$
		String rendererAddress = null;
		String resource = null;
		String resumeTime = null;
		ResourceInfo info = null;
		int count;
		int result;
		int ack;
		int playResult;
		int muteState;

		if(cancelled)
		{
			return 1;
		}
		if(serverDevice == null)
		{
			return 3;
		}
		// Flags start empty each run; the mode branches and the capability checks after the switch
		// add bits.
		resultFlags = 0;

		switch(mode)
		{
		case 0:
			// Mode 0 dereferences requestInfo, so it needs the content-request constructor.
			conType = requestInfo.contentSourceType;
			if(renderer == null)
			{
				return 3;
			}
			// Refuses tuner content when the renderer has the same device id as the server and the
			// server lacks MC_DMRSBC.
			if(!serverDevice.dlnaDevice.hasCapability("MC_DMRSBC") && //$NON-NLS-1$
					renderer.dlnaDevice.getDeviceId().equals(serverDevice.dlnaDevice.getDeviceId()) &&
					requestInfo.contentSourceType.equals("tuner")) //$NON-NLS-1$
			{
				return 4;
			}
			// アドレス取得（最大3回）
			count = 0;
			// Up to three address lookups with 300 ms pauses between them, so at most 600 ms of
			// sleeping before giving up with 6.
			do
			{
				rendererAddress = dlnaController.getDeviceAddress(renderer.dlnaDevice.getUdn());
				count++;
				if(rendererAddress == null && count <= 2)
				{
					try
					{
						Thread.sleep(300);
					}
					catch(Exception e)
					{}
				}
			}while(rendererAddress == null && count <= 2);

			if(rendererAddress == null)
			{
				return 6;
			}

			// The thumbnail URL built from the renderer's address is the URI that will be sent.
			// Without it the task returns 3.
			resource = ContentUrls.thumbnailUrl(rendererAddress, renderer, requestInfo);
			if(resource == null) {
				return 3;
			}

			// If the renderer is not stopped, stop is tried up to three times, 500 ms apart. After
			// a successful stop, the state is polled every 100 ms up to 10 times, about 1 s. The
			// task continues even if the stop failed or the renderer never reports stopped.
			if(!RendererManager.getInstance().isStopped())
			{
				count = 0;
				do
				{
					result = dlnaController.stopDmcPlayback();
					count++;
					if(result != 0 && count <= 2)
					{
						try
						{
							Thread.sleep(500);
						}
						catch(Exception e)
						{}
					}
				}while(result != 0 && count <= 2);

				if(result == 0)
				{
					// 停止状態になるまで待機（最大10回）
					count = 0;
					while(!RendererManager.getInstance().isStopped())
					{
						try
						{
							Thread.sleep(100);
							if(++count >= 10)
							{
								break;
							}
						}
						catch(Exception e)
						{}
					}
				}
			}
			// Playback handling is disabled and the state is set to TRANSITIONING_TIMEOUT before
			// the new URI is sent.
			RendererManager.getInstance().disablePlayback();
			RendererManager.getInstance().onStateChanged("TRANSITIONING_TIMEOUT"); //$NON-NLS-1$
			didl = buildTunerDidl(context, rendererAddress, renderer, requestInfo, sourceInfo);
			count = 0;
			do
			{
				// -714 and -716 end the task at once. -2 is retried up to three sends in total,
				// 100 ms apart. Any non-negative result counts as sent.
				result = dlnaController.sendDmcWithRetry(serverDevice.dlnaDevice.getTargetId(), resource, didl);
				count++;
				if(result == -714)
				{
					return 12;
				}
				else if(result == -716)
				{
					return 13;
				}
				if(result == -2 && count <= 2)
				{
					try
					{
						Thread.sleep(100);
					}
					catch(Exception e)
					{}
				}
			}while(result == -2 && count <= 2);

			if(result == -2)
			{
				return 5;
			}
			else if(result < 0)
			{
				return 7;
			}

			// 再生開始位置：0=なし、-1=サーバーへ問い合わせ、正数=秒
			if("rec".equals(conType) || "channel".equals(conType)) //$NON-NLS-1$ //$NON-NLS-2$
			{
				// count is reused to hold the resume point in seconds. 90 becomes
				// formatMillisHms(90000), while -1 asks the renderer's control URL for its stored
				// point, but only with MC_RP and a known control path and port.
				count = Integer.valueOf(requestInfo.resumePoint);
				if(count != 0)
				{
					if(count == -1)
					{
						if(renderer.dlnaDevice.hasCapability("MC_RP")) //$NON-NLS-1$
						{
							String controlPath = renderer.dlnaDevice.getControlPath();
							String controlPort = renderer.dlnaDevice.getControlPort();
							if(controlPath != null && controlPort != null)
							{
								resumeTime = dlnaController.getDmpResumePoint("http://" + rendererAddress + ":" + controlPort + controlPath, resource); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}
					}
					else if(count > 0)
					{
						resumeTime = AppUtils.formatMillisHms(count * 1000);
					}
				}
			}
			// Without MC_DMRRESUME, a mute state read as 0 is switched to 1 here and put back to
			// 0 on every way out of this block, including the error returns.
			if(resumeTime != null)
			{
				if(!serverDevice.dlnaDevice.hasCapability("MC_DMRRESUME")) //$NON-NLS-1$
				{
					muteState = dlnaController.getDmcMute();
					if(muteState == 0)
					{
						dlnaController.setDmcMute(1);
					}
					// The first play must succeed before pausing and seeking. On failure, mute is
					// restored and the status is queried before returning 11 or 7.
					playResult = dlnaController.playDmc();
					if(playResult != 0)
					{
						if(muteState == 0)
						{
							dlnaController.setDmcMute(0);
						}
						dlnaController.getDmcStatusStub();
						if(playResult == -705)
						{
							return 11;
						}
						return 7;
					}
					dlnaController.pauseDmc();
					// 再生位置の設定（最大3回）
					ack = 0;
					// Each attempt sleeps 2000 ms first, so three failed attempts take at least 6
					// s. pauseDmc runs again only before a retry, never after the last
					// attempt.
					do
					{
						try
						{
							Thread.sleep(2000);
						}
						catch(Exception e)
						{}
						playResult = dlnaController.playDmc();
						if(playResult != 0)
						{
							if(muteState == 0)
							{
								dlnaController.setDmcMute(0);
							}
							dlnaController.getDmcStatusStub();
							if(playResult == -705)
							{
								return 11;
							}
							return 7;
						}
						// A successful seek ends the loop. If all three seeks fail, the task still
						// succeeds with play already issued, so playback runs from wherever play
						// left it.
						result = dlnaController.seekDmc(resumeTime);
						if(result == 0)
						{
							break;
						}
						ack++;
						if(ack < 3)
						{
							dlnaController.pauseDmc();
						}
					}while(ack < 3);

					if(muteState == 0)
					{
						dlnaController.setDmcMute(0);
					}
				}
				else
				{
					// With MC_DMRRESUME the request is sent once and its result is ignored; only
					// the play result decides success.
					dlnaController.seekDmc(resumeTime);
					playResult = dlnaController.playDmc();
					if(playResult != 0)
					{
						dlnaController.getDmcStatusStub();
						if(playResult == -705)
						{
							return 11;
						}
						return 7;
					}
				}
			}
			else
			{
				// Without a resume time, only play is issued, and its failure is mapped as above.
				playResult = dlnaController.playDmc();
				if(playResult != 0)
				{
					dlnaController.getDmcStatusStub();
					if(playResult == -705)
					{
						return 11;
					}
					return 7;
				}
			}

			// Chapter times are loaded from the chapter-list URL after playback has started. Flag
			// 4 is set later only if the result is non-null.
			resource = ContentUrls.chapterListUrl(rendererAddress, renderer, requestInfo);
			resultIds = dlnaController.loadChapterTimes(resource);
			break;
		case 1:
			// Mode 1 takes the source type from the JSON parameters. That type decides flags 1 and
			// 2 after the switch.
			conType = sourceInfo.get("contentSourceType"); //$NON-NLS-1$
			resultIds = dlnaController.loadChapterTimes(sourceUrl);
			break;
		case 2:
			if(renderer == null)
			{
				return 3;
			}
			// アドレス取得（最大3回）
			count = 0;
			// Same lookup as mode 0, but with 100 ms pauses, so at most 200 ms of sleeping.
			do
			{
				rendererAddress = dlnaController.getDeviceAddress(renderer.dlnaDevice.getUdn());
				count++;
				if(rendererAddress == null && count <= 2)
				{
					try
					{
						Thread.sleep(100);
					}
					catch(Exception e)
					{}
				}
			}while(rendererAddress == null && count <= 2);

			if(rendererAddress == null)
			{
				return 6;
			}

			// The download entry is checked before the channel item. A video sets resource, a
			// resume time from the resource's profile, and flag 1, plus flag 2 when the seek type
			// is known. An image sets only the resource. Any other entry leaves resource null,
			// which returns 3.
			if(mediaItem != null)
			{
				if(mediaItem.getContent().isVideo())
				{
					if(mediaItem.getContent().hasPlayableResource())
					{
						info = mediaItem.getContent().getPlayableResource();
					}
					else
					{
						info = mediaItem.getContent().getResource(0);
					}

					if(info == null)
					{
						return 3;
					}

					resource = info.getUrl();
					resumeTime = info.getProfile();
					if(info.getSeekType() != DlnaEnums.SeekMode.UNKNOWN)
					{
						resultFlags|= 2;
					}
					resultFlags|= 1;
					didl = buildVideoDidl(mediaItem);
				}
				else if(mediaItem.getContent().isImage())
				{
					info = mediaItem.getContent().getResource(0);
					resource = info.getUrl();
					didl = buildImageDidl(mediaItem);
				}
			}
			else if(channelItem != null)
			{
				// Channel items use their first resource and get the same seek-based flags as
				// video.
				info = channelItem.getItems().get(0);
				resource = info.getUrl();
				if(info.getSeekType() != DlnaEnums.SeekMode.UNKNOWN)
				{
					resultFlags|= 2;
				}
				resultFlags|= 1;
				didl = buildAudioDidl(channelItem);
			}

			if(resource == null)
			{
				return 3;
			}

			if(!RendererManager.getInstance().isStopped())
			{
				count = 0;
				do
				{
					result = dlnaController.stopDmcPlayback();
					count++;
					if(result != 0 && count <= 2) {
						try {
							Thread.sleep(500);
						}
						catch(Exception e)
						{}
					}
				}while(result != 0 && count <= 2);

				if(result == 0)
				{
					// 停止状態になるまで待機（最大10回）
					count = 0;
					while(!RendererManager.getInstance().isStopped())
					{
						try
						{
							Thread.sleep(100);
							if(++count >= 10)
							{
								break;
							}
						}
						catch(Exception e)
						{}
					}
				}
			}
			// Audio channel items keep the playback manager enabled, while video and image items
			// disable playback handling before the send.
			if(channelItem != null)
			{
				RendererManager.getInstance().getPlaybackManager().setEnabled(true);
			}
			else
			{
				RendererManager.getInstance().disablePlayback();
			}
			RendererManager.getInstance().onStateChanged("TRANSITIONING_TIMEOUT"); //$NON-NLS-1$
			if(didl == null)
			{
				didl = ""; //$NON-NLS-1$
			}
			count = 0;
			do
			{
				// Same send-and-retry rules and return codes as mode 0.
				result = dlnaController.sendDmcWithRetry(serverDevice.dlnaDevice.getTargetId(), resource, didl);
				count++;
				if(result == -714)
				{
					return 12;
				}
				else if(result == -716)
				{
					return 13;
				}
				if(result == -2 && count <= 2)
				{
					try
					{
						Thread.sleep(100);
					}
					catch(Exception e)
					{}
				}
			}while(result == -2 && count <= 2);

			if(result == -2)
			{
				return 5;
			}
			else if(result < 0)
			{
				return 7;
			}
			else if(!skipResume)
			{
				// The seek result is ignored; only the play result decides between success and
				// codes 11 or 7.
				if(resumeTime != null)
				{
					dlnaController.seekDmc(resumeTime);
				}
				playResult = dlnaController.playDmc();
				if(playResult != 0)
				{
					dlnaController.getDmcStatusStub();
					if(playResult == -705)
					{
						return 11;
					}
					return 7;
				}
			}
			break;
		case 3:
			// Mode 3 contacts no device; it only derives flags from the channel item's first
			// resource.
			if(channelItem != null)
			{
				info = channelItem.getItems().get(0);
				if(info.getSeekType() != DlnaEnums.SeekMode.UNKNOWN)
				{
					resultFlags|= 2;
				}
				resultFlags|= 1;
			}
			break;
		}

		// Flags for modes 0 and 1. Example: a mode 0 recording with chapters, on a server with
		// MC_DMRUPRESUME, without MC_DMRNOVOL and without option or playable bits, gives
		// 1|2|4|0x10|8 = 31.
		if(mode != 2 && mode != 3)
		{
			if("rec".equals(conType) || "channel".equals(conType)) //$NON-NLS-1$ //$NON-NLS-2$
			{
				resultFlags|= 1;
				resultFlags|= 2;
			}

			if(resultIds != null)
			{
				resultFlags|= 4;
			}

			if(serverDevice.dlnaDevice.hasCapability("MC_DMRUPRESUME")) //$NON-NLS-1$
			{
				resultFlags|= 0x10;
			}
		}

		// This and the following checks apply to every mode that reaches this point, including
		// modes outside 0 to 3.
		if(!serverDevice.dlnaDevice.hasCapability("MC_DMRNOVOL")) //$NON-NLS-1$
		{
			resultFlags|= 8;
		}

		if( (serverDevice.dlnaDevice.getOption() != null) && serverDevice.dlnaDevice.isOptionEnabled() )
		{
			resultFlags|= 0x20;
		}

		if(serverDevice.isDlnaPlayable()) {
			resultFlags|= 0x100;
		}

		return 0;
	}

	/**
	 * 結果通知
	 * @param result 処理結果
	 */
	protected void notifyResult(Integer result)
	{
		// The listener must be non-null. It receives the ids and flags that runPlayback stored on
		// this task, along with the caller's data.
		super.onPostExecute(result);
		listener.onResult(result.intValue(), resultIds, resultFlags, userData);
	}
	
	//DLNA 
	private DlnaManager dlnaController;

	//-----------------------------------------------------------------------
	/**
	 * 非同期処理：処理
	 * @param params パラメータ
	 * @return 結果
	 */
	@Override
	protected Object doInBackground(Object[] params)
	{
		// The execute arguments are ignored; all inputs come from the constructor fields.
		return runPlayback();
	}

	//-----------------------------------------------------------------------
	/**
	 * 非同期処理：処理完了
	 * @param result 処理結果
	 */
	@Override
	protected void onPostExecute(Object result)
	{
		// runPlayback always returns an Integer, so the cast cannot fail here.
		notifyResult((Integer)result);
	}

	//-----------------------------------------------------------------------
	/**
	 * 再生結果リスナー
	 */
	public static interface ResultListener
	{
		/**
		 * Called on the UI thread with the result code, the chapter times (possibly null), the
		 * flag bits and the caller's object.
		 */
		void onResult(int result, ArrayList<Integer> ids, int flags, Object data);
	}

}
