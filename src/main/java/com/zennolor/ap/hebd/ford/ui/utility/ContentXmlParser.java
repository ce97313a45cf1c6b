/*
 * Parses an XML content listing with an Android pull parser into TvContentItem objects, one per
 * container or item element, in document order. Child elements met after an opening container or
 * item tag fill in the current item until its closing tag adds it to the list. Resources from res
 * and ContentURI children are attached at once, while a LocalRes child is held aside and attached
 * only if the item got none of those. A parse error partway returns the items completed so far,
 * while I/O or JSON errors, or a failure to set the input, return null.
 */
package com.zennolor.ap.hebd.ford.ui.utility;

import android.util.Xml;

import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContentXmlParser {
	public static List<TvContentItem> parseContentList(String xml) {
		List<TvContentItem> list = new ArrayList<TvContentItem>();
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xml));
		} catch (XmlPullParserException e) {
			// If the reader cannot be set as input, null is returned rather than an empty list, so
			// callers must handle both results.
			return null;
		}
		try {
			int eventType = parser.getEventType();
			// contentsItem is the item being filled, resourceInfo holds its pending LocalRes, and
			// isFirstResName records whether a res or ContentURI resource was already added to it.
			TvContentItem contentsItem = null;
			ResourceInfo resourceInfo = null;
			boolean isFirstResName = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equalsIgnoreCase("container")) {
						// A new container or item flushes the held LocalRes to the previous one;
						// that item already joined the list at its end tag, and because the list
						// holds the same object, the late attach still reaches it.
						if (contentsItem != null) {
							attachLocalRes(contentsItem, isFirstResName,
									resourceInfo);
							resourceInfo = null;
							isFirstResName = false;
						}
						contentsItem = new TvContentItem(
								DlnaConstants.ContainerKind.CONTENTS_TYPE_CONTAINER);
						contentsItem.setId(parser.getAttributeValue(null,
								"id"));
						contentsItem.setParentId(parser.getAttributeValue(null,
								"parentID"));

						String strCapabilityFlags = parser.getAttributeValue(
								null, "editable");
						try {
							if (strCapabilityFlags != null) {
								// editable is read as hexadecimal, so "1F" gives 31; a missing or
								// unparsable value gives 0.
								contentsItem.setCapabilityFlags(Integer
										.parseInt(strCapabilityFlags, 16));
							} else {
								contentsItem.setCapabilityFlags(0);
							}
						} catch (Exception e) {
							contentsItem.setCapabilityFlags(0);
						}

						String strStorageId = parser.getAttributeValue(null,
								"childCount");
						if (strStorageId != null) {
							contentsItem.setStorageId(strStorageId);
						} else {
							contentsItem.setStorageId(null);
						}
					} else if (name.equalsIgnoreCase("item")) {
						if (contentsItem != null) {
							attachLocalRes(contentsItem, isFirstResName,
									resourceInfo);
							resourceInfo = null;
							isFirstResName = false;
						}
						contentsItem = new TvContentItem(
								DlnaConstants.ContainerKind.CONTENTS_TYPE_ITEM);
						contentsItem.setId(parser.getAttributeValue(null,
								"id"));
						contentsItem.setParentId(parser.getAttributeValue(null,
								"parentID"));
						String strLiveViewId = parser.getAttributeValue(
								"urn:schemas-panasonic-com:pxn", "LiveViewUpdateID");
						contentsItem.setLiveViewId(strLiveViewId);

						String strRefId = parser.getAttributeValue(null,
								"refID");
						String strRecSrc = parser.getAttributeValue(
								"urn:schemas-panasonic-com:pxn", "ParentRefID");
						if (strRefId != null) {
							// An item counts as referenced whenever a refID attribute is present,
							// whatever its value.
							contentsItem.setReferenced(true);
						} else {
							contentsItem.setReferenced(false);
						}
						contentsItem.setFormatName(strRefId);
						contentsItem.setRecordingSource(strRecSrc);
						String strContentSourceType = parser.getAttributeValue(
								"urn:schemas-panasonic-com:pxn", "ContentSourceType");
						// ContentSourceType maps case-insensitively to tuner 1, rec 2 and media 3,
						// and anything else or an absent attribute maps to 0.
						if (strContentSourceType == null) {
							contentsItem
									.setContentsSource(0);
						} else {
							if (strContentSourceType
									.equalsIgnoreCase("tuner")) {
								contentsItem
										.setContentsSource(1);
							} else if (strContentSourceType
									.equalsIgnoreCase("rec")) {
								contentsItem
										.setContentsSource(2);
							} else if (strContentSourceType
									.equalsIgnoreCase("media")) {
								contentsItem
										.setContentsSource(3);
							} else {
								contentsItem
										.setContentsSource(0);
							}
						}
					} else if (name.equalsIgnoreCase("title")) {
						// Child elements assume a container or item is already open; nextText
						// reads the element's text and leaves the parser on its end tag, which the
						// following next() steps past.
						contentsItem.setTitle(parser.nextText());
					} else if (name.equalsIgnoreCase("date")) {
						String strDate = parser.nextText();
						contentsItem.setStartDate(strDate);
					} else if (name
							.equalsIgnoreCase("recordedStartDateTime")) {
						String strDate = parser.nextText();
						contentsItem.setEndDate(strDate);
					} else if (name.equalsIgnoreCase("digestStart")) {
						String strDate = parser.nextText();
						contentsItem.setCreatedDate(strDate);
					} else if (name.equalsIgnoreCase("digestEnd")) {
						String strDate = parser.nextText();
						contentsItem.setModifiedDate(strDate);
					} else if (name.equalsIgnoreCase("NotView")) {
						String strCnt = parser.nextText();
						contentsItem.setNotViewCount(Integer.valueOf(strCnt)
								.intValue());
					} else if (name
							.equalsIgnoreCase("ContainerSourceType")) {
						// Unlike the attribute form, this element's text maps only tuner to 1 and
						// rec to 2, so media and other values give 0.
						String strContainerSourceType = parser.nextText();
						if (strContainerSourceType == null) {
							contentsItem
									.setContentsSource(0);
						} else {
							if (strContainerSourceType
									.equalsIgnoreCase("tuner")) {
								contentsItem
										.setContentsSource(1);
							} else if (strContainerSourceType
									.equalsIgnoreCase("rec")) {
								contentsItem
										.setContentsSource(2);
							} else {
								contentsItem
										.setContentsSource(0);
							}
						}
					} else if (name.equalsIgnoreCase("LocalRes")) {
						// Only the last LocalRes in an item is kept, since each one replaces
						// resourceInfo; its text becomes the URL.
						resourceInfo = new ResourceInfo();
						resourceInfo.setDuration(parser.getAttributeValue(null,
								"duration"));
						resourceInfo.setBitrate(parser.getAttributeValue(null,
								"size"));
						resourceInfo.setContentLength(parser
								.getAttributeValue(null, "bitrate"));
						resourceInfo.setResolution(parser.getAttributeValue(
								null, "resolution"));

						resourceInfo
								.setProtocolInfo(parser.getAttributeValue(null,
										"protocolInfo"));
						resourceInfo.setProfile(parser.getAttributeValue(
								"urn:schemas-panasonic-com:pxn", "ResumePoint"));
						resourceInfo.setVgaContentUri(parser.getAttributeValue(
								"urn:schemas-panasonic-com:pxn", "VgaContentUri"));
						resourceInfo
								.setVgaContentProtocolInfo(parser.getAttributeValue(
										"urn:schemas-panasonic-com:pxn",
										"VgaContentProtocolInfo"));
						resourceInfo.setUrl(parser.nextText());
					} else if (name.equalsIgnoreCase("res")
							|| name.equalsIgnoreCase("ContentURI")) {
						ResourceInfo resInfo = new ResourceInfo();
						resInfo.setDuration(parser.getAttributeValue(null,
								"duration"));
						resInfo.setBitrate(parser.getAttributeValue(null,
								"size"));
						resInfo.setContentLength(parser
								.getAttributeValue(null, "bitrate"));
						resInfo.setResolution(parser.getAttributeValue(
								null, "resolution"));
						resInfo.setRotationAngle(parser.getAttributeValue(
								null, "rotationAngle"));
						resInfo
								.setProtocolInfo(parser.getAttributeValue(null,
										"protocolInfo"));
						resInfo.setProfile(parser.getAttributeValue(
								"urn:schemas-panasonic-com:pxn", "ResumePoint"));
						resInfo.setVgaContentUri(parser.getAttributeValue(
								"urn:schemas-panasonic-com:pxn", "VgaContentUri"));
						resInfo
								.setVgaContentProtocolInfo(parser.getAttributeValue(
										"urn:schemas-panasonic-com:pxn",
										"VgaContentProtocolInfo"));
						resInfo.setUrl(parser.nextText());
						// Both element names build the same resource, but only ContentURI marks it
						// playable.
						if (name.equalsIgnoreCase("ContentURI")) {
							resInfo.setPlayable(true);
						}
						contentsItem.addResource(resInfo);
						// Once this flag is set, no LocalRes of this item will be attached,
						// whether it appeared before or after this element.
						isFirstResName = true;
					} else if (name.equalsIgnoreCase("DTCPContents")) {
						contentsItem.setDtcpInfo(parser.nextText());
					} else if (name.equalsIgnoreCase("channelNr")) {
						String strChannelNumber = parser.nextText();
						try {
							int nChannelNumber = Integer.valueOf(strChannelNumber)
									.intValue();
							// Only the last four digits are kept and then the final digit is
							// dropped, so 123456 becomes 3456 and then 345.
							nChannelNumber = nChannelNumber % 10000;
							nChannelNumber = nChannelNumber / 10;
							contentsItem.setChannelNumber(nChannelNumber);
						} catch (NumberFormatException e) {
							// A missing or non-numeric channel number leaves it unset.
						}
					} else if (name.equalsIgnoreCase("channelName")) {
						contentsItem.setChannelName(parser.nextText());
					} else if (name.equalsIgnoreCase("objectType")) {
						String strNetworkName = parser.nextText();
						contentsItem.setNetworkName(strNetworkName);
					} else if (name.equalsIgnoreCase("shortMessage")) {
						String strColor = parser.getAttributeValue(null,
								"color");
						contentsItem.setThumbnailUrl(strColor);
						String strBGColor = parser.getAttributeValue(null,
								"bgColor");
						contentsItem.setMediaFormat(strBGColor);
						String strLoginId = parser.nextText();
						contentsItem.setContentUri(strLoginId);
					} else if (name.equals("class")) {
						// do nothing
					} else if (name.equals("privateMode")) {
						// privateMode, like class and serverInputObject, is matched
						// case-sensitively, unlike the other element names.
						contentsItem.setIsNew(parser.nextText());
					} else if (name.equals("serverInputObject")) {
						String strAppId = parser.nextText();
						// The element text must be a JSON object with a string appId; otherwise
						// the JSONException makes the whole call return null.
						contentsItem.setRecordingId(new JSONObject(strAppId)
								.getString("appId"));
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String name = parser.getName();
					// Closing container and item tags are the only point where items join the
					// list, so an item whose end tag never arrives is left out.
					if (name.equalsIgnoreCase("container")
							|| name.equalsIgnoreCase("item")) {
						list.add(contentsItem);
					}
				}
				eventType = parser.next();
			}
			// Flushes the held LocalRes of the last item, since no following start tag will do it.
			attachLocalRes(contentsItem, isFirstResName, resourceInfo);
			return list;
		} catch (XmlPullParserException e) {
			// A malformed document stops parsing but still returns the items whose end tags were
			// already read.
			return list;
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	private static void attachLocalRes(TvContentItem contentsItem,
			boolean isFirstResName, ResourceInfo localresInfo) {
		// The held LocalRes is added only when the item got no res or ContentURI resource and a
		// LocalRes was actually seen.
		if (!isFirstResName) {
			if (localresInfo != null) {
				contentsItem.addResource(localresInfo);
			}
		}
	}
}
