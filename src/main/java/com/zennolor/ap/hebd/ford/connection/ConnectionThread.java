/*
 * Runs a background state machine that keeps one device reachable, either found on the local
 * network by a device search (HOME) or reached through a P2P link (INET), and falls back to a
 * disconnected state that keeps retrying. The network monitor callback only sets flags, and run()
 * reads them, so all state changes happen on this thread. Each change goes through setStatus,
 * which updates the fields and posts a StatusEvent to the Handler. connect() must be called once
 * to set the starting state and start the thread; stopThread() ends the loop, after which run()
 * releases the P2P entry and unregisters from the monitor.
 */
package com.zennolor.ap.hebd.ford.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.dlna.DeviceDescription;
import com.zennolor.ap.hebd.ford.dlna.DlnaManager;
import com.zennolor.ap.hebd.ford.dlna.NetworkMonitor;
import com.zennolor.ap.hebd.ford.dlna.p2p.P2pConnection;
import com.zennolor.ap.hebd.ford.dlna.upnp.SearchDeviceResult;
import com.zennolor.ap.hebd.ford.jni.HttpdProxyManager;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ConnectionThread extends Thread implements NetworkMonitor.NetworkListener {
	//====================================================
	// STATIC CONSTANT
	//====================================================
	private static final String TAG = "c";

	/**
	 * The four values run() switches on; every transition goes through setStatus, which stores the
	 * new value before the inner loop breaks and the outer loop dispatches again.
	 */
	private static final int STATUS_CONNECTED_HOME = 1;
	private static final int STATUS_CONNECTING_INET = 2;
	private static final int STATUS_CONNECTED_INET = 3;
	private static final int STATUS_DISCONNECT = 4;




/*******************************************************************************************************
 * 以下、通信状態変化を上位レイヤーに送るためのインタフェースです。通信スレッドオブジェクトは、statusが変化するたびに上位レイヤーに送信します。
 *******************************************************************************************************/
    public class StatusEvent {
        /**
         * Set from the status passed to setStatus, which can differ from the thread's status by
         * the time the Handler reads the event.
         */
        private int status;
        private String message;
        /**
         * Holds a snapshot of networkDetail taken when setStatus built the event.
         */
        public int count = 0;

        public StatusEvent(int status, String message, int num) {
            this.status = status;
            this.message = message;
            this.count   = num;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Reads the enclosing thread's current deviceKey when called, not a value stored at event
         * creation.
         */
        public String getDeviceKey() {
            return deviceKey;
        }

        public int getCount() {
            return count;
        }
    }





	//====================================================
	// PRIVATE MEMBER -- Network
	//====================================================

    private Context context = null;

    private DlnaManager searcher = null;  // DlnaManagerから情報を取得します。

    private DeviceSessionManager sessionManager = null; //接続オブジェクトへのアクセスです。


	/**
	 * Written by onNetworkChanged on the monitor's thread and read by run(); run treats 0 as no
	 * network, and searchHomeDevice only searches when it is 1.
	 */
	private NetworkMonitor networkMonitor = null;
	private int networkState = 0;
	/**
	 * A one-shot flag: each state loop that reacts to it clears it, so one change is handled once.
	 */
	private boolean networkChanged = false;
	private int networkDetail = 0;





	//====================================================
	// PRIVATE MEMBER -- ハンドラのオブジェクトです。
	//====================================================
    private Handler handler = null;


    //===================================================
    // PRIVATE MEMBER -- ステータス
    //===================================================
    private int status = STATUS_DISCONNECT; //最初の状態は、未接続です。
    /**
     * Sent as the event message; the P2P paths replace it with codes from the searcher when a
     * connection fails.
     */
    private String message = "0000000000";

    private String searchTarget = null;  // 検索デバイスです。
    private String deviceKey       = null;  // 接続するデバイスです。

    /**
     * Filled by searchHomeDevice or from the P2P peer; queryContentDirectory puts it in place of
     * the control URL's host and returns -1 while it is null.
     */
    private String ipAddress = null;
    /**
     * Set by connect() and again just before each connectP2p call; the 30-second and 3-minute
     * limits are measured from it.
     */
    private long statusTime = 0;
    /**
     * When true, the next DISCONNECT pass consumes it and moves to CONNECTING_INET.
     */
    private boolean retryRequested = false;

    /**
     * While true, every DISCONNECT pass moves straight to CONNECTING_INET, because that check does
     * not clear it.
     */
    private boolean suspended = false;
    /**
     * Set when a connected state moves to CONNECTING_INET while P2P may still be up. It skips the
     * P2P teardown before connectP2p, makes the connecting loop ignore network changes, and stops
     * setStatus from running one content-directory query.
     */
    private boolean reconnecting = false;

    /**
     * The only field read across threads through a volatile; every loop tests it, so stopThread
     * takes effect within about one 100 ms sleep slice.
     */
    private volatile boolean stopped = false;


    //===================================================
    // CONSTRUCTOR
    //===================================================
    public ConnectionThread(Context context, Handler handler, String searchTarget, String deviceKey) {
        super();

        this.context = context;

        searcher = DlnaManager.getInstance();

        this.handler = handler;

        this.searchTarget = searchTarget;
        this.deviceKey    = deviceKey;

        sessionManager = DeviceSessionManager.getInstance();

        // ネットワークモニタ
        networkMonitor = NetworkMonitor.getInstance();
        // Registering here means network changes are recorded even before connect(); connect()
        // then rereads the network type and clears the changed flag.
        networkMonitor.addListener(this);
    }



    //===================================================
    //===================================================
    //===================================================
    public long getStatusTime() {
		return statusTime;
	}


    /*********************
     * ネットワーク状態を変更できます。
     *
     * @param state
     */
	@Override
	public void onNetworkChanged(final int state, int number) {
    	// Only records the change; the state loop in run() decides what it means for the
    	// connection.
    	Logger.log(TAG, "OnNetworkStateChanged " + state + " " + number);
    	networkState = state; // ネットワーク状態を更新。
		networkDetail = number;
		networkChanged = true; // ネットワーク変化ありにする。
	}



    /*************************************************
    * 外部からの制御に使えるメソッドです。
    *
    *************************************************/
    public void connect(int status, String m, long time) {
    	this.status = status;
    	this.message = m;
    	this.statusTime = time;
    	// With this set, a thread that starts in DISCONNECT tries a P2P connection on its first
    	// pass unless the home search succeeds first.
    	this.retryRequested = true;
    	this.networkState = networkMonitor.getNetworkType();
    	this.networkChanged = false;
    	this.suspended = false;
    	this.reconnecting = false;
    	// Thread.start throws IllegalThreadStateException if called a second time, so connect()
    	// works once per instance.
    	this.start();
	}

    public void stopThread() {
    	stopped = true;
        // Clearing the handler makes later setStatus calls, including the one at the end of run(),
        // post nothing.
        handler = null;
	}

    public void pause() {
    	suspended = true;

    	// Every state except DISCONNECT only keeps the suspended flag; in DISCONNECT a retry is
    	// also requested.
    	switch (status) {
    		case STATUS_CONNECTED_INET:
    		case STATUS_CONNECTED_HOME:
    		case STATUS_CONNECTING_INET:
			default:
				return;

			case STATUS_DISCONNECT:
				retryRequested = true;
				return;
    	}
    }

    public void resumeConnection() {
    	// Clears the flag only; a retry requested by pause() stays pending.
    	suspended = false;
    }


    public void retry() {
        // Resends the current status and message, and also repeats setStatus side effects such as
        // the notification and the content-directory query.
        setStatus(status, message);
    }


    public int getNetworkDetail() {
		return networkDetail;
	}

    // ステータスを更新し、ハンドラに通知します。
    private void setStatus(int stat, String m) {
        // Built before the fields change, with networkDetail as it stands at this moment.
        StatusEvent event = new StatusEvent(stat, m, networkDetail);

        this.status = stat;
        this.message = m;

        switch (stat) {
        	case STATUS_CONNECTED_HOME:
	        	// Cleared here so that the fall-through below runs the content-directory query.
	        	if (reconnecting) {
	        		reconnecting = false;
	        	}

				if (isHomeDevice(deviceKey)) {
					// Posted only when the connected device is the selected one.
					FordNotifier.getInstance().postNotification(4096);
				}
				// フォールスルー

			case STATUS_CONNECTED_INET:
				// Reached from HOME with reconnecting already false, or directly for INET; a
				// pending reconnecting flag is consumed in place of one query.
				if (!reconnecting) {
					if (isHomeDevice(deviceKey)) {
						queryContentDirectory();
					}
				} else {
					reconnecting = false;
				}
				break;

			case STATUS_DISCONNECT:
	        	if (reconnecting) {
	        		reconnecting = false;
				}
	        	break;
        }

        // A local copy keeps a concurrent stopThread from clearing the field between the null
        // check and the send.
        Handler h = handler;
        if (h != null) {
            // Message.obtain reuses pooled messages; the Handler delivers the event on its own
            // looper thread.
            Message msg = Message.obtain();
            msg.obj = event;
            h.sendMessage(msg);
        }
    }


    /**************************************************************************
     * intervalだけ一時停止します。
     * 停止要求、ネットワーク変化、またはサーバ切断時には途中で戻ります。
     *
     * @param interval - 停止時間
     **************************************************************************/
    private void sleepUnlessStopped(long interval, boolean checkServer) {
        try {
            long remaining = 0;

            // Sleeps in 100 ms slices and checks stop, network change and, when asked, the P2P
            // link before each slice. Example: interval 250 sleeps 100, then 100 with 150 left,
            // then 50 when 50 is left, for 250 ms in all. An exception ends the wait at once.
            while (!stopped) {
            	if (checkServer) {
		            if (!searcher.isP2pConnected(deviceKey)) {
		            	return;
		            }
            	}

            	if (networkChanged) {
            		return;
            	}

                remaining = interval;

                if (interval <= 100) {
                    Thread.sleep(interval);
                    break;
                }
                else {
                    Thread.sleep(100);
                }
                interval = remaining - 100;
            }
        }
        catch (Exception e) {
        }
    }


    private DeviceDescription searchDescription(String region, String sessionId) {
    	DeviceDescription dddDevice = null;

        // Searches up to three times back to back; a null list on the first two tries retries at
        // once, and the first non-null list or the third try ends the loop.
        for (int i = 0; i < 3; i++) {
            ArrayList<SearchDeviceResult> devices = searcher.searchDevices(region, sessionId);

            if (devices != null || i >= 2) {
            	String strDDD = null;

            	// A description is fetched only when exactly one device answers; zero or several
            	// results give null.
            	if (devices != null && devices.size() == 1) {
            		SearchDeviceResult result = devices.get(0);
            		String dddUrl = result.getDDDUrl();

                    String rootUrl = HttpdProxyManager.getInstance().getRootUrl();
                    String url = rootUrl + dddUrl.substring(dddUrl.indexOf("http://") + "http://".length());

                    HttpURLConnection connection = null;
                    try {
                    	connection = (HttpURLConnection) new URL(url).openConnection();
                    	connection.setRequestMethod("GET");

                    	if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    		String line = null;

                    		StringBuilder sb = new StringBuilder();
                    		// readLine strips line breaks, so the description is joined into one
                    		// line before parsing.
                    		while ((line = reader.readLine()) != null) {
                    			sb.append(line);
                    		}
                    		reader.close();

                    		strDDD = sb.toString();
                    	}

                    } catch (Exception e) {

                    } finally {
                    	if (connection != null) {
                    		connection.disconnect();
                    	}
                    }
            	}

            	if (strDDD != null) {
            		dddDevice = new DeviceDescription();
            		dddDevice.parseDescription(strDDD);
            	}
            	break;
            }
        }

        return dddDevice;
    }

    private boolean isHomeDevice(String s) {
		// False when no device is selected; otherwise compares the selected identifier with the
		// given key.
		return DeviceHistory.getSelectedDevice() != null && DeviceHistory.getSelectedDevice().getDeviceIdentifier().equals(s);
	}

    private boolean searchHomeDevice() {
        // Searches only when networkState is 1; any other value, 0 included, returns false without
        // a search.
        if (networkState == 1) {
            SearchDeviceResult result = searcher.getDeviceById(searchTarget);

            if (result != null) {
                // On success the found address goes to ipAddress, the app's session id (for the
                // selected device only) and the session's host.
                ipAddress = result.getIpAddress();

                if (isHomeDevice(deviceKey)) {
                    ForDigaApplication.getInstance().setSessionId(ipAddress);
                }

                if (sessionManager.getSession(deviceKey) != null) {
                    sessionManager.getSession(deviceKey).setHost(ipAddress);
                }

                return true;
            }
        }

        return false;
    }

    private void waitUntilStatus(String key) {
    	// Tears the P2P entry down first, then polls about every 100 ms until isP2pEnabled reports
    	// true or the thread stops.
    	searcher.disconnectP2p(key);

        while (!isStopped()) {
            sleepUnlessStopped(100, false);
            if (searcher.isP2pEnabled(key)) {
                return;
            }
        }
    }

    /**
     * Polls like waitUntilStatus but keeps the entry. The result of requestP2pDisconnect is
     * discarded.
     */
    private void waitForDisconnect() {
    	// Used when an internet connection is lost; run() then passes through DISCONNECT again
    	// before any new connect.
    	searcher.requestP2pDisconnect(deviceKey);

        while (!isStopped()) {
            sleepUnlessStopped(100, false);
            if (searcher.isP2pEnabled(deviceKey)) {
            	return;
            }
        }
    }

    private boolean isStopped() {
    	return stopped;
    }



    /*****************************************************
    * メインスレッドです。
    *
    ******************************************************/
	@Override
    public void run() {
        // Counts home searches that failed in a row; it lives outside the outer loop, so its value
        // survives moves between states.
        int count = 0;

        // Each inner loop breaks after setStatus, or with the status unchanged, and this loop
        // dispatches again on the stored status.
        while (!isStopped()) {
            switch(status) {
                case STATUS_CONNECTED_HOME:
                	Logger.log(TAG, "STATUS_CONNECTED_HOME");

                	nextLoop:
	            	while (!isStopped()) {
	                    if (networkChanged) {
	                    	networkChanged = false;

	                    	// With the P2P link up, the state is kept and the HOME loop starts
	                    	// again with the flag cleared.
	                    	if (searcher.isP2pConnected(deviceKey)) {
	                    		break nextLoop;
	                    	}

	                    	if (networkState == 0) {
	                    		Logger.log(TAG, "STATUS_CONNECTING_INET => STATUS_DISCONNECT (NW state changed)");
	                    		setStatus(STATUS_DISCONNECT, "0000000000");
	                    		break nextLoop;
	                    	}

	                    	Logger.log(TAG, "STATUS_CONNECTING_INET => STATUS_CONNECTING_INET (NW state changed)");
	                    	setStatus(STATUS_CONNECTING_INET, "0000000000");
	                    	break nextLoop;
                    	}

	                    // Only the selected device is searched for, so for any other device count
	                    // never grows here.
	                    if (isHomeDevice(deviceKey)) {
	                        if (searchHomeDevice()) {
	                        	Logger.log(TAG, "STATUS_CONNECTED_HOME SearchDevice success");
	                            count = 0;
	                        } else  {
	                        	Logger.log(TAG, "STATUS_CONNECTED_HOME SearchDevice failed");
	                            count++;
	                        }
	                    }

	                    // After three failures in a row: no P2P link moves to CONNECTING_INET with
	                    // a full reconnect; a live link with network present and another failed
	                    // search moves there with reconnecting set. Otherwise the state is kept
	                    // and the check repeats every 2 seconds.
	                    if (count >= 3) {
	                    	Logger.log(TAG, "STATUS_CONNECTED_HOME SearchDevice failed 3 times.");
	                    	if (!searcher.isP2pConnected(deviceKey)) {
	                    		setStatus(STATUS_CONNECTING_INET, "0000000000");
	                    		break nextLoop;
	                    	}

	                        if (networkState != 0 && !searchHomeDevice()) {
	                        	Logger.log(TAG, "STATUS_HOME => STATUS_CONNECTING_INET (change Connected P2P)");
	                            reconnecting = true;
	                            setStatus(STATUS_CONNECTING_INET, "0000000000");
	                            break nextLoop;
	                        }
	                    }

	                    sleepUnlessStopped(2000, false);
	            	}

                	continue;

                case STATUS_CONNECTING_INET:
            	{
                	Logger.log(TAG, "STATUS_CONNECTING_INET");

	            	// A full reconnect tears down any old P2P entry and waits until P2P is enabled
	            	// before asking for a new connection.
	            	if (!reconnecting) {
	            		waitUntilStatus(deviceKey);
	            	}


                	load:
                    while (!isStopped()) {

                        // While the P2P layer reports it is initializing, the home search is
                        // retried every 2 seconds and can reach HOME without P2P.
                        if (searcher.isP2pInitializing()) {

                        	if (isHomeDevice(deviceKey)) {
                        		if (searchHomeDevice()) {
                        			Logger.log(TAG, "STATUS_CONNECTING_INET => STATUS_HOME (MSearch succeed)");
                                    setStatus(STATUS_CONNECTED_HOME, "0000000000");
                                    break load;
                        		}
                        	}

	                        sleepUnlessStopped(2000, false);

	                        continue;
                        }

                        // Stamps the start of this attempt so the 30-second no-network limit below
                        // counts from here.
                        statusTime = System.currentTimeMillis();
                        searcher.connectP2p(deviceKey);
                        break load;
                    }


                	nextStatus:
	            	while (!isStopped()) {
	                    if (networkChanged) {
	                    	networkChanged = false;

                    		// During a reconnect a network change is only cleared and the attempt
                    		// goes on.
                    		if (!reconnecting) {
	                        	Logger.log(TAG, "STATUS_CONNECTING_INET => STATUS_DISCONNECT (NW state changed)");
                        		setStatus(STATUS_DISCONNECT, "0000000000");
                        		waitUntilStatus(deviceKey);
                        		break nextStatus;
                    		}
	                    }

	            		// Once isP2pConnectable is true, isP2pReconnecting decides the outcome:
	            		// false gives DISCONNECT with the last P2P code, true goes on to
	            		// CONNECTED_INET.
	            		if (searcher.isP2pConnectable(deviceKey)) {
	            			if (!searcher.isP2pReconnecting(deviceKey)) {
	            				// With no P2P item the server is unregistered and
	            				// getP2pLastCode becomes the DISCONNECT message.
	            				searcher.removeP2pPeer(deviceKey);

	                        	Logger.log(TAG, "STATUS_CONNECTING_INET => STATUS_DISCONNECT (request Connect P2P failed)");
	                        	setStatus(STATUS_DISCONNECT, searcher.getP2pLastCode(deviceKey));
	                        	break nextStatus;
	            			}

	            			DeviceSettings dev = DeviceHistory.getSelectedDevice();


	        				if (isHomeDevice(deviceKey)) {
	                            // For a remotely paired device the description is fetched through
	                            // P2P; if it still has no device afterwards, run() ends here.
	                            if (dev.isRemotePairing()) {
	                                fetchAndApplyDescription(dev);

	                                //  Descriptionの取得ができなかった場合
	                                if (!dev.hasDevice()) {
	                                	Logger.log(TAG, "STATUS_CONNECTING_INET => STATUS_CONNECTED_INET (Get DDD failed.)");
	                                	setStatus(STATUS_DISCONNECT, "0000000000");
	                                	waitUntilStatus(deviceKey);
	                                	// This return leaves run() directly, so the final
	                                	// DISCONNECT at its end is not sent on this path; the
	                                	// entry and the listener are released here instead.
	                                	searcher.disconnectP2p(deviceKey);
	                                	networkMonitor.removeListener(this);
	                                	return;
	                                }

	                            } else if (dev.isHomePairing() && dev.isDlnaReady()) {
	                                // HOMEのDDDを見て、接続先のデバイスと一致するか確認する
	                                DeviceDescription home = searchDescription(ForDigaApplication.getInstance().getRegion(), ForDigaApplication.getInstance().getSessionId());

	                                if (home != null && home.hasAppDeviceCap()) {
	                                    String currDeviceId = dev.getDeviceName();
	                                    String homeDeviceId = home.getAppDeviceCap();

	                                    if (!currDeviceId.equals(homeDeviceId)) {
	                                        boolean known = dev.isDeviceKnown(homeDeviceId);

	                                        if (known) {
	                                            DeviceHistory.recordDevice(dev);
	                                        }
	                                    }
	                                }
	                            }
                    		}

                        	Logger.log(TAG, "STATUS_CONNECTING_INET => STATUS_CONNECTED_INET (request Connect P2P succeed)");
                        	// The peer's address is copied into the session so later requests
                        	// reach the device through the P2P link.
                        	P2pConnection p2p = searcher.findP2pPeer(deviceKey);

                            if (p2p != null) {
                            	ipAddress = p2p.getHostAddress();

                            	if (sessionManager.getSession(deviceKey) != null) {
                                    sessionManager.getSession(deviceKey).setInetAddress(p2p.getAddress());
                                    sessionManager.getSession(deviceKey).setHost(ipAddress);
                                }
                            }

                            // setStatus may query the content directory here unless reconnecting
                            // is set, which it then consumes.
                            setStatus(STATUS_CONNECTED_INET, "0000000000");
                            break nextStatus;
	            		}

                        /*
                         * まずはHOMEを見つけるためにMSearchをする。
                         */
	            		if (isHomeDevice(deviceKey) && searchHomeDevice()) {
                        	Logger.log(TAG, "STATUS_CONNECTED_INET => STATUS_HOME (MSearch succeed)");
	                        setStatus(STATUS_CONNECTED_HOME, "0000000000");
	                        break nextStatus;
	            		}

	            		/*
                         * ネットがつながらなくなったタイミング
                         *  30秒経過してもネットがつながってない場合は接続できないとする
                         */
                        if ((networkMonitor.getNetworkType() == 0)
                        		&& (System.currentTimeMillis() - statusTime) > 30000) {
                        	Logger.log(TAG, "STATUS_CONNECTING_INET => STATUS_DISCONNECT (NW state Impossible)");
                    		setStatus(STATUS_DISCONNECT, "0000000000");
                			waitUntilStatus(deviceKey);
                			break nextStatus;
                        }

                        // Polls every 100 ms, so a P2P result or home search is noticed quickly.
                        sleepUnlessStopped(100, false);
		            	continue;
	            	}

                    continue;
                }

                case STATUS_CONNECTED_INET:
                	Logger.log(TAG, "STATUS_CONNECTED_INET");

	            	nextLoop:
	            	while (!isStopped()) {
	                    if (networkChanged) {
	                    	networkChanged = false;

	                    	// With the link still up, a network change only forces a reconnect
	                    	// when network is present and, for the selected device, its home
	                    	// search fails; otherwise the loop restarts and the check below can
	                    	// move to HOME.
	                    	if (searcher.isP2pConnected(deviceKey)) {
		                        //  HOME以外への変化を考慮する。さらにHOME復帰をする

		                        if (isHomeDevice(deviceKey)) {
		                            if (networkState != 0 && !searchHomeDevice()) {
		                            	Logger.log(TAG, "STATUS_CONNECTED_INET => STATUS_CONNECTING_INET (NW state changed)");
		                                reconnecting = true;
		                                setStatus(STATUS_CONNECTING_INET, "0000000000");
		                                break nextLoop;
		                            }

		                        } else {
		                            if (networkState != 0) {
		                            	Logger.log(TAG, "STATUS_CONNECTED_INET => STATUS_CONNECTING_INET (NW state changed)");
		                                reconnecting = true;
		                                setStatus(STATUS_CONNECTING_INET, "0000000000");
		                                break nextLoop;
		                            }
		                        }
	                    	} else {
	                        	Logger.log(TAG, "STATUS_CONNECTED_INET => STATUS_DISCONNECT (NW state changed)");
	                    		setStatus(STATUS_DISCONNECT, "0000000000");
	                    		waitForDisconnect();
	                    		break nextLoop;
	                    	}

	                    	break nextLoop;
	                    }

	                    // A dropped link releases the peer entry before reporting, so the next
	                    // connect starts without it.
	                    if (!searcher.isP2pConnected(deviceKey)) {
            				searcher.removeP2pPeer(deviceKey);

	                    	Logger.log(TAG, "STATUS_CONNECTED_INET => STATUS_DISCONNECT (isConnectedP2P == false)");
                        	// getP2pPendingResponse becomes the DISCONNECT message.
                        	setStatus(STATUS_DISCONNECT, searcher.getP2pPendingResponse());
                        	break nextLoop;
	                    }

	                    if (isHomeDevice(deviceKey) && searchHomeDevice()) {
	                    	Logger.log(TAG, "STATUS_CONNECTED_INET => STATUS_HOME (MSearch succeed)");
	                        setStatus(STATUS_CONNECTED_HOME, "0000000000");
	                        break nextLoop;
	                    }

	                    // Passing true makes the wait return as soon as the link drops, so the
	                    // check above runs within about 100 ms.
	                    sleepUnlessStopped(2000, true);
	            	}
	            	continue;


                case STATUS_DISCONNECT:  // 次の状態に進むための分岐の役目。
                	Logger.log(TAG, "STATUS_DISCONNECT");

	            	nextLoop:
                    while (!isStopped()) {
	                    // Without network the loop waits up to 10 seconds, cut short by a network
	                    // change or stop.
	                    if (networkState == 0) {
                            Logger.log(TAG, "STATUS_DISCONNECT wait 10 second");
                            sleepUnlessStopped(10000, false);
	                    }

	                    //  まずはHOMEを見つけるためにMSearchをする
	                    if (searchHomeDevice()) {
	                    	Logger.log(TAG, "STATUS_DISCONNECT => STATUS_HOME (MSearch succeed)");
	                        setStatus(STATUS_CONNECTED_HOME, "0000000000");
	                        break nextLoop;
	                    }

	                    //  3分以上経過、かつネットワークに変化があった場合
	                    if ((System.currentTimeMillis() - statusTime) > 180000 && networkChanged) {
	                    	retryRequested = true;
	                        networkChanged = false;
	                    }

	                    // retryRequested is consumed here, but suspended is not cleared, so while
	                    // paused each DISCONNECT pass tries again.
	                    if (retryRequested || suspended) {
	                    	retryRequested = false;
	                    	Logger.log(TAG, "STATUS_DISCONNECT => STATUS_CONNECTING_INET");
	                        setStatus(STATUS_CONNECTING_INET, "0000000000");
	                        break nextLoop;
	                    }

                        sleepUnlessStopped(2000, false);
                    }

                    continue;
            }
        }

    	Logger.log(TAG, "STATUS_DISCONNECT (exit)");
    	// Reached only after stopThread; the P2P entry and listener are released once this event
    	// is handled.
    	setStatus(STATUS_DISCONNECT, "0000000000");




    	searcher.disconnectP2p(deviceKey);
    	networkMonitor.removeListener(this);

    	Logger.log(TAG, "exit");
    }



/**
	* ContentDirectoryサービスへのリクエストを行い、その結果を返します。
	*
	* @return リクエスト結果。失敗時は-1
	*/
	public int queryContentDirectory() {
		// Returns -1 when the device, its description, a ContentDirectory service with serviceType
		// and controlURL, or ipAddress is missing. It also returns -1 when the device supports
		// DLNA but is not searchable. Otherwise it returns the result of setDmpSoapContext.
		String ctlService = null;
		String controlURL = null;

		String target = deviceKey;
		int  result;

		// Looks the device up again by key instead of using the selected device, so a device
		// missing from the history returns -1.
		DeviceSettings device = DeviceHistory.findByDeviceId(target);

		if (device == null) {
			return -1;
		}

		if (device.hasDevice() == false) {
			return -1;
		}

		// Blocks only a device that supports DLNA but is not searchable; a device without DLNA
		// support goes on to the service lookup.
		if (device.isDlnaSearchable() == false && device.isDlnaSupported() == true) {
			return -1;
		}



		// The type is given without a version suffix, so how it matches versioned service types
		// depends on findServiceByType.
		HashMap<String, String> hashMap = device.dlnaDevice.findServiceByType("urn:schemas-upnp-org:service:ContentDirectory:");
		if (hashMap == null) {
			return -1;
		}

		ctlService = hashMap.get("serviceType");

		if (ctlService == null) {
			return -1;
		}

		controlURL = hashMap.get("controlURL");

		if (controlURL == null) {
			return -1;
		}

		if (ipAddress == null) {
			return -1;
		}

		// http://を除いて、最初にでくわす「：」を探す。
		String startStr = controlURL.substring(0, "http://".length());
		String endStr = controlURL.substring("http://".length() + 1);
		int sep = AppUtils.hostEnd(endStr);
		String adddd = (sep < 0) ? "" : endStr.substring(sep);

		controlURL =startStr + ipAddress+adddd;


		// The rebuilt URL and service type are handed to the searcher, and its return value is
		// returned unchanged.
		result = searcher.setDmpSoapContext(controlURL, ctlService);

		return result;
	}


/**
 *	デバイスのdescriptionを取得して反映します。
 *
 * @param dlnaDevice - 反映先のデバイス
 */
	private void fetchAndApplyDescription(DeviceSettings dlnaDevice) {

        SearchDeviceResult result;
        String desc = null;
        HttpURLConnection http = null;

        String region = ForDigaApplication.getInstance().getRegion();
        String sessionId = ForDigaApplication.getInstance().getSessionId();

        // Same three-try search as searchDescription, using the app's region and session id; a
        // description is fetched only for a single result.
        for (int i = 0; i < 3; i++) {
            ArrayList<SearchDeviceResult> devices = searcher.searchDevices(region, sessionId);

            if (devices != null || i >= 2) {
            	if (devices != null) {
                    if (devices.size() == 1) {
                        result = devices.get(0);

                        String ddd = result.getDDDUrl();

                        String rootUrl = HttpdProxyManager.getInstance().getRootUrl();

                        // http://を抜き取ってHTTPDを付け加える
                        String url = rootUrl + ddd.substring(ddd.indexOf("http://") + "http://".length());

                        try {
                            http = (HttpURLConnection) new URL(url).openConnection();
                            http.setRequestMethod("GET");

                            if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                BufferedReader br = new BufferedReader(new InputStreamReader(http.getInputStream()));
                                String line = null;

                                StringBuilder sb = new StringBuilder();
                                while ((line = br.readLine()) != null) {
                                    sb.append(line);
                                }
                                br.close();

                                desc = sb.toString();
                            }
                        }
                        catch (Exception e) {

                        }
                        finally {
                            if (http != null) {
                                http.disconnect();
                            }
                        }

                        if (desc != null) {
                            // Parses into the device's own description object and records the
                            // device, which is how the caller's hasDevice check can change.
                            dlnaDevice.dlnaDevice.parseDescription(desc);
                            DeviceHistory.recordDevice(dlnaDevice);
                        }
                    }
            	}

            	break;
            }
        }
    }

	public class DeviceInfo2 {
		private String label;
		private String address;
		private String path;

		public String getAddress() {
			return address;
		}
		public String getPath() {
			return path;
		}
		public String getLabel() {
			return label;
		}

	}
}
