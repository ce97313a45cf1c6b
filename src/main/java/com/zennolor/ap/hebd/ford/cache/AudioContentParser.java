/*
 * Turns an XML content listing into AudioContent objects in a single pull-parser pass. Each
 * container or item start tag begins a new entry, and child elements fill that entry or add
 * ResourceInfo resources to it. The matching end tag applies default texts, links any recorded
 * download, sorts the resources and appends the entry. Parse, read and JSON errors empty the whole
 * list, so callers get every entry or none, and input that cannot be set returns an empty list at
 * once. Default texts come from the application's string resources and download paths from
 * DownloadManager.
 */
package com.zennolor.ap.hebd.ford.cache;

import android.util.Xml;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.dokodemodiga.R;
import com.zennolor.ap.hebd.ford.dlna.common.DlnaConstants;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AudioContentParser {
    /**
     * objectId is stamped on every entry as its object id, while each element's own id attribute
     * goes to setId; the pair objectId and referenceId is then the key for each download lookup.
     */
    public static ArrayList<AudioContent> parseAudioContent(String objectId, String parsingData) {
        ArrayList<AudioContent> audioContentList = new ArrayList<>();

        XmlPullParser xmlPullParser = Xml.newPullParser();
        try {
            xmlPullParser.setInput(new StringReader(parsingData));
        } catch (XmlPullParserException e) {
            Logger.logWarning("AudioContentParser", "Parse Error:" + parsingData);
            return audioContentList;
        }

        try {
            // Holds the entry whose start tag came last; child elements are written to it, so they
            // are expected inside a container or item.
            AudioContent audioContent = null;
            ResourceInfo resourceInfo;
            String attrRefId;
            String tagName;

            int eventType = xmlPullParser.getEventType();
            // Walks events until END_DOCUMENT; the nextText calls below consume an element's text
            // and end tag, so the next() at the bottom moves past them.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xmlPullParser.getName();
                    // Container and item read the same three attributes; absent ones come back
                    // null, and a null refID is replaced with the id at the end tag.
                    if (tagName.equalsIgnoreCase("container")) {
                        audioContent = new AudioContent(DlnaConstants.ContainerKind.CONTENTS_TYPE_CONTAINER);

                        String attrContainerId = xmlPullParser.getAttributeValue(null, "id");
                        audioContent.setId(attrContainerId);

                        String attrParentId = xmlPullParser.getAttributeValue(null, "parentID");
                        audioContent.setParentId(attrParentId);

                        attrRefId = xmlPullParser.getAttributeValue(null, "refID");
                        audioContent.setReferenceId(attrRefId);
                    } else if (tagName.equalsIgnoreCase("item")) {
                        audioContent = new AudioContent(DlnaConstants.ContainerKind.CONTENTS_TYPE_ITEM);

                        String attrItemId = xmlPullParser.getAttributeValue(null, "id");
                        audioContent.setId(attrItemId);

                        String attrParentId = xmlPullParser.getAttributeValue(null, "parentID");
                        audioContent.setParentId(attrParentId);

                        attrRefId = xmlPullParser.getAttributeValue(null, "refID");
                        audioContent.setReferenceId(attrRefId);
                    } else if (tagName.equalsIgnoreCase("title")) {
                        audioContent.setTitle(xmlPullParser.nextText());
                    } else if (tagName.equalsIgnoreCase("class")) {
                        audioContent.setUpnpClass(xmlPullParser.nextText());
                    } else if (tagName.equalsIgnoreCase("album")) {
                        // Attributes are read before nextText because nextText moves the parser
                        // past the start tag. The album code attribute goes to album and the
                        // element text to genre, which getSource returns. Slashes become %2F, so
                        // "AC/DC" is stored as "AC%2FDC".
                        audioContent.setAlbum(xmlPullParser.getAttributeValue(null, "x4dAlbumCode"));
                        audioContent.setGenre(xmlPullParser.nextText().replace("/", "%2F"));
                    } else if (tagName.equalsIgnoreCase("artist")) {
                        audioContent.setArtist(xmlPullParser.nextText().replace("/", "%2F"));
                    } else if (tagName.equalsIgnoreCase("genre")) {
                        // Fields are mapped as written: genre text to the track number field and,
                        // below, author text to date and originalTrackNumber text to comment.
                        audioContent.setTrackNumber(xmlPullParser.nextText().replace("/", "%2F"));
                    } else if (tagName.equalsIgnoreCase("author")) {
                        audioContent.setDate(xmlPullParser.nextText().replace("/", "%2F"));
                    } else if (tagName.equalsIgnoreCase("originalTrackNumber")) {
                        audioContent.setComment(xmlPullParser.nextText());
                    } else if (tagName.equalsIgnoreCase("x4dAlbumCode")) {
                        // A separate x4dAlbumCode element and the album element's attribute both
                        // write album, so whichever is read last wins.
                        audioContent.setAlbum(xmlPullParser.nextText());
                    } else if (tagName.equalsIgnoreCase("albumArtURI")) {
                        // profileID must be read before nextText; it lands in creator, and the
                        // text becomes the artwork url that later triggers the stored image
                        // lookup.
                        audioContent.setCreator(xmlPullParser.getAttributeValue(null, "profileID"));
                        audioContent.setArtworkUrl(xmlPullParser.nextText());
                    } else if (tagName.equalsIgnoreCase("res") || tagName.equalsIgnoreCase("ContentURI")) {
                        // One ResourceInfo per res or ContentURI element. Absent attributes are
                        // stored as null, and the element text becomes the url read by
                        // getPlaybackUrl.
                        resourceInfo = new ResourceInfo();

                        String attrProtocolInfo = xmlPullParser.getAttributeValue(null, "protocolInfo");
                        resourceInfo.setProtocolInfo(attrProtocolInfo);

                        String attrDuration = xmlPullParser.getAttributeValue(null, "duration");
                        resourceInfo.setDuration(attrDuration);

                        String attrSize = xmlPullParser.getAttributeValue(null, "size");
                        // The size attribute is stored through setBitrate;
                        // AudioContent.getSizeBytes parses it back as a long.
                        resourceInfo.setBitrate(attrSize);

                        String attrBitsPerSample = xmlPullParser.getAttributeValue(null, "bitsPerSample");
                        resourceInfo.setBitsPerSample(attrBitsPerSample);

                        String attrSampleFreq = xmlPullParser.getAttributeValue(null, "sampleFrequency");
                        resourceInfo.setSampleRate(attrSampleFreq);

                        String attrNrAudioChannels = xmlPullParser.getAttributeValue(null, "nrAudioChannels");
                        resourceInfo.setNrAudioChannels(attrNrAudioChannels);

                        resourceInfo.setUrl(xmlPullParser.nextText());
                        audioContent.addItem(resourceInfo);
                    } else if (tagName.equalsIgnoreCase("serverInputObject")) {
                        // The element text must be a JSON object with an appId string; a missing
                        // key or malformed text throws JSONException.
                        String text = xmlPullParser.nextText();
                        JSONObject jsonObject = new JSONObject(text);
                        audioContent.setResourceId(jsonObject.getString("appId"));
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    tagName = xmlPullParser.getName();
                    // Any case of container or item closes the entry, but the defaults and
                    // download lookups below run only for the exact lower-case names; an entry
                    // closed as Item is still sorted and listed without them.
                    if (tagName.equalsIgnoreCase("container") || tagName.equalsIgnoreCase("item")) {
                        audioContent.setObjectId(objectId);

                        if (tagName.equals("container") || tagName.equals("item")) {
                            if (audioContent.getReferenceId() == null) {
                                audioContent.setReferenceId(audioContent.getId());
                            }

                            // Defaults run in order, and some copy an earlier field: album falls
                            // back to the album text in genre, author to artist, composer to date,
                            // publisher to track number. So an item with no author element ends
                            // with date and composer both set to the unknown author text.
                            if (audioContent.getTitle() == null) {
                                audioContent.setTitle(ForDigaApplication.getInstance().getString(R.string.music_unknown_music));
                            }

                            if (audioContent.getSource() == null) {
                                audioContent.setGenre(ForDigaApplication.getInstance().getString(R.string.music_unknown_album));
                            }

                            if (audioContent.getAlbum() == null) {
                                audioContent.setAlbum(audioContent.getSource());
                            }

                            if (audioContent.getArtistName() == null) {
                                audioContent.setArtist(ForDigaApplication.getInstance().getString(R.string.music_unknown_artist));
                            }

                            if (audioContent.getAuthor() == null) {
                                audioContent.setAuthor(audioContent.getArtistName());
                            }

                            if (audioContent.getDate() == null) {
                                audioContent.setDate(ForDigaApplication.getInstance().getString(R.string.music_unknown_author));
                            }

                            if (audioContent.getComposer() == null) {
                                audioContent.setComposer(audioContent.getDate());
                            }

                            if (audioContent.getTrackNumber() == null) {
                                audioContent.setTrackNumber(ForDigaApplication.getInstance().getString(R.string.music_unknown_genre));
                            }

                            if (audioContent.getPublisher() == null) {
                                audioContent.setPublisher(audioContent.getTrackNumber());
                            }

                            // A non-null path from the download manager becomes selectedUrl, which
                            // makes isLocal true and triggers the download info lookup further
                            // down.
                            String selectedUrl = DownloadManager.getInstance().getDownloadPath(audioContent.getObjectId(), audioContent.getReferenceId());
                            if (selectedUrl != null) {
                                audioContent.setSelectedUrl(selectedUrl);
                            }

                            // The stored image is only looked up when the listing gave an artwork
                            // url.
                            if (audioContent.hasArtworkUrl()) {
                                String imagePath = DownloadManager.getInstance().getArtWorkPath(audioContent.getObjectId(), audioContent.getReferenceId());
                                if (imagePath != null) {
                                    audioContent.setAlbumArtUri(imagePath);
                                }
                            }

                            if (audioContent.isLocal()) {
                                // Local entries play the downloaded file that getDownloadInfo
                                // describes.
                                audioContent.setSelectedItem(DownloadManager.getInstance().getDownloadInfo(audioContent.getObjectId(), audioContent.getReferenceId()));
                            }
                        }

                        // Sorting here fixes the resource order that AudioContent's first and last
                        // picks depend on.
                        audioContent.sortItems();
                        audioContentList.add(audioContent);
                    }
                }
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            // Exceptionの場合はリストを空にする
            Logger.logWarning("AudioContentParser", "XmlPullParserException text is empty?" + e);
            audioContentList.clear();
        } catch (IOException e) {
            // Exceptionの場合はリストを空にする
            Logger.logWarning("AudioContentParser", "IOException");
            audioContentList.clear();
        } catch (JSONException e) {
            // A bad serverInputObject payload also discards every entry parsed so far.
            Logger.logWarning("AudioContentParser", "JSONException");
            audioContentList.clear();
        }

        return audioContentList;
    }
}
