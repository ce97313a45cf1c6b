/*
 * Background thread that keeps the app connected to the renderer chosen in DeviceHistory and
 * tracks what that renderer is playing. run loops with a wait of 7000 ms between passes. It
 * reconnects when the renderer changes or a refresh is forced, and sets state 1 while the DLNA
 * manager can find the renderer. DLNA events and network changes arrive through the listener
 * callbacks and update the current item, the label and the flags that the loop reads. Every state
 * or item change goes through publishSnapshot, which sends a PlaybackSnapshot to the UI handler
 * only when it differs from the last one sent.
 */
package com.zennolor.ap.hebd.ford.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.h.JsonParams;
import com.zennolor.ap.hebd.ford.dlna.ConnectionState;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.NetworkMonitor;
import com.zennolor.ap.hebd.ford.dlna.dmc.DidlItemParser;
import com.zennolor.ap.hebd.ford.dlna.dmc.DmcEvent;
import com.zennolor.ap.hebd.ford.dlna.dmc.DmcMediaInfoRes;
import com.zennolor.ap.hebd.ford.dlna.dmc.TransportStateResponse;
import com.zennolor.ap.hebd.ford.dlna.upnp.DeviceInfo2;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.cache.AudioContentParser;
import com.zennolor.ap.hebd.ford.media.DownloadEntry;
import com.zennolor.ap.hebd.ford.media.TvContentItem;
import com.zennolor.ap.hebd.ford.ui.utility.ContentXmlParser;

import java.util.ArrayList;
import java.util.List;

public class PlaybackMonitor extends Thread implements DlnaManager.DlnaEventListener, NetworkMonitor.NetworkListener {
    /**
     * equals compares uri and changeCount only and ignores target, so a snapshot with a new target
     * but the same id and count is not sent again.
     */
    public class PlaybackSnapshot {
        public Object target;
        public int changeCount;
        public String uri;

        @Override
        public boolean equals(Object object) {
            if (object instanceof PlaybackSnapshot) {
                PlaybackSnapshot mate = (PlaybackSnapshot) object;
                // Two null uris count as equal. For example, two snapshots with a null uri and a
                // count of 0 match.
                return (((mate.uri != null && mate.uri.equals(uri)) || mate.uri == null && uri == null) &&
                        mate.changeCount == changeCount);
            }

            return false;
        }
    }

    private static final String logTag = "i";
    private Context context = null;
    private DlnaManager dlna = null;
    /**
     * Set by requestStop and read by the loop in run; volatile makes the write visible to the
     * running thread.
     */
    private volatile boolean stopped = false;
    private NetworkMonitor dmrFinder  = null;
    /**
     * Set by onNetworkChanged to cut the current wait short. sleepInterruptible clears it when it
     * returns early.
     */
    private boolean wakeRequested = false;

    private Object current = null;
    private String label = null;
    /**
     * isPlaying treats 1 as playing. 2 is the starting state and is set again whenever the
     * renderer is lost, the network changes or the loop ends.
     */
    private int previousState = 2;
    private int state = 2;
    /**
     * Raised by setCurrent each time a different item becomes current. It is reported only while
     * state is 1.
     */
    private int changeCount = 0;
    private Handler uiHandler = null;
    private Handler eventHandler = null;
    /**
     * Makes the next loop pass disconnect and reconnect even when the renderer is unchanged. It is
     * set on a network change and on an SSDP notice from the current renderer's location.
     */
    private boolean forceRefresh = false;
    private String lastId;
    private PlaybackSnapshot lastSnapshot;
    private int retryCount = 0;

    public PlaybackMonitor(Context context, Handler mainHandler, Handler dmrHandler) {
        this.context  = context;
        this.dlna     = DlnaManager.getInstance();
        this.dmrFinder= NetworkMonitor.getInstance();
        this.uiHandler = mainHandler;
        this.eventHandler = dmrHandler;
    }

    /**
     * Every state change is published, because getChangeCount depends on state and a move between
     * 1 and 2 can change the snapshot.
     */
    private void setState(int val) {
        state = val;
        publishSnapshot();
    }

    /**
     * Sleeps in 100 ms steps so that a stop or wake request ends the wait within about 100 ms; a
     * wait of 7000 ms runs as 70 steps. Any exception, an interrupt included, simply ends the
     * sleep.
     */
    private void sleepInterruptible(long millisecond) {
        try {
            long sleepMillisec = millisecond;
            while (stopped == false) {
                if (wakeRequested) {
                    wakeRequested = false;
                    return;
                }

                if (sleepMillisec > 100L) {
                    Thread.sleep(100L);
                    sleepMillisec -= 100L;
                } else {
                    Thread.sleep(sleepMillisec);
                    return;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * String targets are JSON whose appId field is the id. Audio items give their resource id and
     * download entries the recording id of their content. Null and any other type give null.
     */
    private String extractId(Object object) {
        if (object != null) {
            if (object instanceof String) {
                String content = (String) object;
                JsonParams params = new JsonParams(content);
                return params.get("appId");
            } else if (object instanceof AudioContent) {
                return ((AudioContent) object).getResourceId();
            } else if (object instanceof DownloadEntry) {
                return ((DownloadEntry) object).getContent().getRecordingId();
            }
        }

        return null;
    }

    /**
     * Reports the finished playback to the tracker and resets the retry count.
     */
    private void reportPlayback(Object target) {
        if (target == null) return;

        // String targets are wrapped in JsonParams so the tracker receives parsed parameters
        // instead of raw text.
        if(target instanceof String) target = new JsonParams((String) target);

        AnalyticsTracker.getInstance().trackRendererPlayer(target, retryCount, true, "", "");

        resetRetry();
    }

    private boolean isStopped() {
        return stopped;
    }

    private void publishSnapshot() {
        // The snapshot is built from the getters, so its changeCount is 0 unless state is 1 and an
        // item is current.
        PlaybackSnapshot snapshot = new PlaybackSnapshot();
        snapshot.changeCount = getChangeCount();
        snapshot.target = getCurrent();
        snapshot.uri = getLastId();

        if (!snapshot.equals(lastSnapshot)) {
            Message msg = Message.obtain();
            msg.obj = snapshot;

            if (uiHandler != null)
                uiHandler.sendMessage(msg);

            // The snapshot is recorded as the last one even when there is no UI handler, so it is
            // not sent later.
            lastSnapshot = snapshot;
        }
    }

    public void requestStop() {
        stopped = true;
    }

    @Override
    public void onNetworkChanged(int currentNetType, int previousNetType) {
        // Any network type other than 1 forces a reconnect, wakes the loop early and drops the
        // state to 2.
        if (currentNetType != 1) {
            forceRefresh = true;
            wakeRequested = true;
            setState(2);
        }
    }

    @Override
    public void onDlnaEvent(int event, ConnectionState userdata) {
        if (userdata instanceof DmcEvent) {
            final DmcEvent dmcEvent = (DmcEvent) userdata;

            // Only state-1 events named dmr_transport_state are handled. The parsed transport
            // state is first forwarded as a String to eventHandler and then acted on.
            if (userdata.getState() == 1 && dmcEvent.getName().equals("dmr_transport_state")) {
                TransportStateResponse response = new TransportStateResponse();
                response.parse(dmcEvent.getValue());

                String newState = response.getTransportState();
                boolean cancelState = false;

                if (newState != null) {
                    if (eventHandler != null) {
                        Message msg = new Message();
                        msg.obj = newState;
                        eventHandler.sendMessage(msg);
                    }

                    // NO_MEDIA_PRESENT and STOPPED both clear the current item and label, and only
                    // STOPPED first reports the item to the tracker. Any other state refreshes the
                    // item from the renderer's media info.
                    if (newState.equals("NO_MEDIA_PRESENT")) cancelState = true;
                    else if (newState.equals("STOPPED")) {
                        // report the stopped item
                        if (current instanceof String || current instanceof AudioContent || current instanceof DownloadEntry)
                            reportPlayback(current);

                        cancelState = true;
                    }

                    // if nothing is playing any more, clear the
                    // current item and its label
                    if (cancelState == true) {
                        setCurrent(null);
                        setLabel(null);
                    } else {
                        // new Handler() binds to the Looper of the thread that delivers the event,
                        // so that thread must have a Looper or the constructor throws.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                DmcMediaInfoRes infoRes = dlna.getDmcMediaInfo();

                                if (infoRes != null) {
                                    DidlItemParser parser = new DidlItemParser();
                                    String xml = infoRes.getCurrentUriMetaData();
                                    parser.parse(xml);

                                    // The selected device supplies the id that is given to the
                                    // audio parser and to the DownloadEntry.
                                    String deviceId = DeviceHistory.getSelectedDevice().getDeviceIdentifier();

                                    xml = parser.getXml();

                                    // The checks are tried in order: content-source items first,
                                    // then audio, then image or video. From a parsed list, only
                                    // the first item becomes current.
                                    if (parser.hasContentSourceType()) {
                                        // "content source" type item
                                        setCurrent(parser.getServerInputObject());
                                        setLabel(parser.getChapterList());

                                    } else if (parser.isAudio()) {
                                        // play audio
                                        ArrayList<AudioContent> contentList = AudioContentParser.parseAudioContent(deviceId, xml);
                                        if (contentList != null && contentList.size() > 0)
                                            setCurrent(contentList.get(0));
                                    } else if (parser.isImage() || parser.isVideo()) {
                                        // play image or video
                                        List<TvContentItem> items = ContentXmlParser.parseContentList(xml);
                                        if (items != null && items.size() > 0) {
                                            // wrap the first content item and make it current
                                            DownloadEntry entry = new DownloadEntry(deviceId, items.get(0).getParentId(), 0);
                                            entry.setContent(items.get(0));
                                            setCurrent(entry);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        } else if (userdata instanceof DeviceInfo2) {
            DeviceInfo2 deviceInfo = (DeviceInfo2) userdata;
            // When a DeviceInfo2 of SSDP type 1 carries the renderer's location, the next loop
            // pass reconnects.
            if(deviceInfo.getSsdpType() == 1) {
                DeviceSettings dev = DeviceHistory.getRendererDevice();
                String location = deviceInfo.getLocation();
                if (dev != null && dev.dlnaDevice.getLocation() != null && dev.dlnaDevice.getLocation().equals(location)) {
                    forceRefresh = true;
                }
            }
        }
    }

    /**
     * A target is accepted only when its id equals the display device id from preferences. lastId
     * and the snapshot are updated either way.
     */
    public void setCurrent(Object target) {
        String id = extractId(target);

        if (target == null || AppPreferences.getDispDeviceId().equals(id)) {
            // changeCount rises only when the new item is of a different type or differs from the
            // current one. Strings compare with equals, while audio and download items compare by
            // id, ignoring case. Clearing with null never counts.
            if (target != null) {
                if (target instanceof String) {
                    if (!(this.current instanceof String) || !(target.equals(this.current))) changeCount++;
                } else if (target instanceof AudioContent) {
                    if (!(this.current instanceof AudioContent) || !(((AudioContent) target).getId().equalsIgnoreCase(((AudioContent) this.current).getId())))
                        changeCount++;
                } else if (target instanceof DownloadEntry) {
                    if (!(this.current instanceof DownloadEntry) || !(((DownloadEntry) target).getContent().getId().equalsIgnoreCase(((DownloadEntry) this.current).getContent().getId())))
                        changeCount++;
                }
            }

            // A null target is always accepted, so setCurrent(null) clears the item whatever the
            // preference holds.
            this.current = target;
        }

        // The extracted id is kept even when it is null.
        lastId = id;
        publishSnapshot();
    }

    public void setLabel(String text) {
        label = text;
    }

    public void incrementRetry() {
        retryCount++;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void resetRetry() {
        retryCount = 0;
    }

    public Object getCurrent() {
        return current;
    }

    public int getChangeCount() {
        // With no item, or outside state 1, the count reads 0, so snapshots taken while idle match
        // each other.
        if (state == 1 && current != null)
            return changeCount;
        return 0;
    }

    public String getLastId() {
        return (lastId != null ? lastId : null);
    }

    public String getLabel() {
        return label;
    }

    public boolean isPlaying() {
        return (1 == state);
    }

    @Override
    public void run() {
        // Listeners are registered here rather than in the constructor, so callbacks arrive only
        // once the thread runs. They are removed again when the loop ends.
        dmrFinder.addListener(this);
        dlna.addListener(this);

        int missedDmr = 0;
        DeviceSettings mate = null;
        DeviceSettings renderer = null;

        while (isStopped() == false) {
            renderer = DeviceHistory.getRendererDevice();

            // A reconnect pass runs on the first pass (mate is null), on every pass with no
            // renderer selected, when the renderer's UDN differs from the connected one, or when
            // forceRefresh is set.
            if (renderer == null || (mate == null) || !renderer.dlnaDevice.getUdn().equals(mate.dlnaDevice.getUdn()) || forceRefresh) {
                // rendering device has changed
                if (mate != null) {
                    // A device with the MC_DMRNOVOL flag gets false passed to disconnectDmr and
                    // connectDmr; any other device gets true.
                    boolean allowDA = !mate.dlnaDevice.getFlag("MC_DMRNOVOL");
                    dlna.disconnectDmr(allowDA);
                }

                if (renderer != null) {
                    boolean allowDA = !renderer.dlnaDevice.getFlag("MC_DMRNOVOL");
                    // A nonzero result from connectDmr counts as failure. renderer becomes null,
                    // so mate is null and the next pass tries again. forceRefresh is cleared even
                    // after a failed connect.
                    if (dlna.connectDmr(renderer.dlnaDevice.getLocation(), allowDA) != 0)
                        renderer = null;
                    forceRefresh = false;
                }

                mate = renderer;
                if (mate == null) setState(2);
            }

            if (mate != null) {
                // The device is looked up by its location. A hit sets state 1 and resets the miss
                // count.
                if (dlna.getDeviceById(mate.dlnaDevice.getLocation()) != null) {
                    setState(1);
                    missedDmr = 0;
                } else {
                    missedDmr++;
                }

                // after three missed checks, mark the
                // renderer as not playing
                if (missedDmr >= 3) {
                    setState(2);
                }
            }

            sleepInterruptible(7000);
        }

        // On stop, the listeners are removed, the renderer is disconnected and state is set to 2,
        // so the UI receives a final snapshot.
        dmrFinder.removeListener(this);
        dlna.removeListener(this);

        if (mate != null) {
            boolean allowDA = !mate.dlnaDevice.getFlag("MC_DMRNOVOL");
            dlna.disconnectDmr(allowDA);
        }

        setState(2);
    }
}
