/*
 * Asks a recorder's ContentDirectory service to create an object for a file upload, then reads the
 * new object id and the import URLs from the reply. The constructor stores the upload parameters,
 * drops the rotated file when the device lacks rotate import support, and builds mUrl from the
 * device's controlURL with its host swapped. exeCreateObject sends the request through DLNAConnect
 * with custom headers and private mode, message and album XML; getImportUri and getRotateImportUri
 * then parse that response's result. postCreateObject instead posts a hand-built SOAP envelope to
 * mUrl and stores the reply's ObjectID and Result text through parse.
 */
package com.zennolor.ap.hebd.ford.jni;

import android.util.Xml;

import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.ui.utility.AppUtils;
import com.zennolor.ap.hebd.ford.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *  DMP CreateObjectリクエスト
 *
 */
public class CreateObjectRequest {

    /**
     * The only MIME types makePOSTString maps to a UPnP class; any other type makes it return
     * null.
     */
    private final String MIME_TYPE_JPEG = "image/jpeg";
    private final String MIME_TYPE_MP4 = "video/mp4";
    private final String MIME_TYPE_MPEG = "audio/mpeg";

    /**
     * Stays null when the service info, service type or controlURL is missing, or when the rebuilt
     * URL is malformed.
     */
    private URL    mUrl = null;
    private String    mParentId = null;
    private String    mFilePath = null;
    private String    mMimeType = null;
    /**
     * Unescaped Result text stored by parse.
     */
    private String    mCreateObjectResultXml = null;
    /**
     * Written by both parse and getImportUri, so the value comes from whichever of them ran last.
     */
    private String    mObjectIdForBrowseMetaData = null;
    private String mMhcDeviceId = null;
    private String mMessage;
    private String mMessageColor;
    private String mMessageBgColor;
    private String mAlbumList;

    /**
     * Sorts the res elements of one reply into a main and a rotated import URL; either stays null
     * when no res element matches it.
     */
    public class MultiResImportUrl
    {
        private String mImportUrl = null;
        private String mRotateImportUrl = null;
        public String getImportUrl() {
            return mImportUrl;
        }
        public String getRotateImportUrl() {
            return mRotateImportUrl;
        }
        public void setImportUrl(String importUrl) {
            mImportUrl = importUrl;
        }
        public void setRotateImportUrl(String rotateImportUrl) {
            mRotateImportUrl = rotateImportUrl;
        }
    }

    private DLNAConnect mDlnaConnect = null;
    private String mUuid;
    private String mContainerId;
    private String mConvertFile;
    /**
     * Passed as the timeStamp argument of getRMXCreateObject.
     */
    private int mFileTimeStamp;
    private boolean mIsPrivateMode;

    /**
     * Element and attribute names are matched case-insensitively against the parser's names.
     */
    private static final String TAG_NAME_ITEM = "item";						// (エレメント)アイテム
    private static final String ATTRIBUTE_NAME_ID = "id";						// (属性)ID
    private static final String TAG_NAME_RES = "res";						// (エレメント)リソース
    private static final String ATTRIBUTE_NAME_PROTOCOL_INFO = "protocolInfo";	// (属性)protocolInfo
    private static final String ATTRIBUTE_NAME_IMPORT_URI = "importUri";		// (属性)importUri

    /**
     * The main marker is sent with the original file and the rotate marker with mConvertFile; the
     * same markers sort the res elements of the reply.
     */
    private static final String PROTOCOL_INFO_MAIN = "PANASONIC.COM_CI=0";	// (属性値)メイン
    private static final String PROTOCOL_INFO_ROTATE = "PANASONIC.COM_CI=1";	// (属性値)回転

    /**
     * コンストラクタ
     * @param parentId　ParentID
     * @param filePath ファイルパス
     * @param mimeType MIMEタイプ
     */
    public CreateObjectRequest(String mhcDeviceId, String host, String uuid, String containerId, String parentId, String filePath, String convertFile, int fileTimeStamp, boolean isPrivateMode, String mimeType, String message, String messageColor, String messageBgColor, String albumList )
    {
        mDlnaConnect = DLNAConnect.getInstance();
        mUuid = uuid;
        mContainerId = containerId;
        mParentId = parentId;
        mFilePath = filePath;
        mConvertFile = convertFile;
        mFileTimeStamp = fileTimeStamp;
        mIsPrivateMode = isPrivateMode;
        mMimeType = mimeType;
        mMhcDeviceId = mhcDeviceId;

        mMessage = message;
        mMessageColor = messageColor;
        mMessageBgColor = messageBgColor;
        mAlbumList = albumList;

        // mhcDeviceId must resolve to a known device, since dev is dereferenced without a check.
        DeviceSettings dev = DeviceHistory.findByDeviceId(mMhcDeviceId);
        // Without rotate import support the rotated copy is never sent, so executeCreateObject
        // builds a single res element.
        if(!dev.isRotateImportSupported()) {
            mConvertFile = null;
        }

        HashMap<String, String> invoke = dev.dlnaDevice.getServiceInfo( "urn:schemas-upnp-org:service:ContentDirectory:" );

        // These early returns leave mUrl null; the other fields are already set, and
        // executeCreateObject looks the service info up again by itself.
        if ( invoke == null ) { return; }

        // サービスタイプ
        String serviceType = invoke.get( "serviceType" );

        if ( serviceType == null ) { return; }

        String controlUrl = invoke.get( "controlURL" );

        if ( controlUrl == null ) { return; }

        // Swaps the host of controlURL for the given host and keeps the scheme, port and path.
        // controlURL must start with a seven-character scheme prefix. Without a port, the path
        // follows the given host directly.
        String scheme = "http://";
        String schemePart = controlUrl.substring(0, scheme.length());
        // controlURL must be at least eight characters, or substring throws out of the
        // constructor; the extra +1 skips the old host's first character, which is dropped anyway
        // since only the part from hostEnd's index onward is kept.
        String hostAndPath = controlUrl.substring( scheme.length()+1 );

        final int portSeparatorIndex = AppUtils.hostEnd( hostAndPath );

        controlUrl = schemePart + host + hostAndPath.substring( portSeparatorIndex );

        mUrl = null;
        try
        {
            // URLオブジェクト生成
            mUrl = new URL( controlUrl );
        } catch ( MalformedURLException e ) {
            e.printStackTrace();
            // A malformed URL is only printed, so the object is still built with mUrl null.
            return;
        }
    }
    /**
     * InputStream -> String変換
     * @param is 文字列に変換したいInputStream
     * @return 文字列
     * @throws IOException
     */
    private String InputStreamToString(InputStream is) throws IOException{
        // Lines are joined with no separator, so a body of "a", newline, "b" becomes "ab"; bytes
        // are decoded with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder out = new StringBuilder();

        String buffer;
        // 1行ずつ読み出し
        while((buffer=reader.readLine())!=null){
            out.append(buffer);
        }
        // Closing the reader also closes the stream passed in.
        reader.close();

        return out.toString();
    }

    /**
     * CreateObject実行
     * @param container コンテナID
     * @param recvData レスポンス格納先
     * @return 実行結果
     */
    private int executeCreateObject(String uuid, String container, int timeStamp, boolean isPrivateMode, String message, String messageColor, String messageBgColor, String albumList, CreateObjectResponse recvData )
    {
        // DLNAライブラリ初期化
        DLNAConnect dc = mDlnaConnect;
        // Only -1 aborts here; any other value from initDmp lets the request go ahead.
        if( ( dc.initDmp( 0 ) ) == -1 )
        {

            return -1;
        }

        // The device and service info are read again here, so mUrl and the constructor's host play
        // no part in this path.
        DeviceSettings dev = DeviceHistory.findByDeviceId(mMhcDeviceId);

        HashMap<String, String> invoke = dev.dlnaDevice.getServiceInfo( "urn:schemas-upnp-org:service:ContentDirectory:" );

        if ( invoke == null ) { return -1; }

        // サービスタイプ
        String serviceType = invoke.get( "serviceType" );

        if ( serviceType == null ) { return -1; }

        String controlUrl = invoke.get( "controlURL" );

        if ( controlUrl == null ) { return -1; }

        // The device's session host is used when a session exists for this device id, otherwise
        // the application-wide session id; either value goes where the host of controlURL was.
        String sessionId = null;
        if (null != DeviceSessionManager.getInstance().getSession(this.mMhcDeviceId)) {
            sessionId = DeviceSessionManager.getInstance().getSession(this.mMhcDeviceId).getHost();
        } else {
            sessionId = ForDigaApplication.getInstance().getSessionId();
        }

        String scheme = "http://";
        String schemePart = controlUrl.substring(0, scheme.length());
        // Same host splice as in the constructor, with the same eight-character minimum on
        // controlURL.
        String hostAndPath = controlUrl.substring( scheme.length()+1 );

        final int portSeparatorIndex = AppUtils.hostEnd( hostAndPath );

        String controlUrl2 = schemePart + sessionId + hostAndPath.substring( portSeparatorIndex );

        // 任意のヘッダリストを取得
        ArrayList<String> headerNames = new ArrayList<String>();
        ArrayList<String> headerData = new ArrayList<String>();

        // Names and values go in parallel lists, so index i of each list forms one header; the
        // copy loop below keeps that pairing in the arrays.
        headerNames.add("X4DAppID.pxn.zennolor.com");
        headerData.add(AppPreferences.getDispDeviceId());
        headerNames.add("X4DApp.pxn.zennolor.com");
        headerData.add("1");
        headerNames.add( "GetErrorDescription.pxn.zennolor.com");
        headerData.add("1");

        // カスタムヘッダー付加
        String[] header = new String[headerNames.size()];
        String[] headerValue = new String[headerData.size()];

        for ( int i = 0; i < headerNames.size(); i++ ) {
            header[i] = headerNames.get( i );
            headerValue[i] = headerData.get( i );
        }

        // プライベートモード
        String commonElemXml = "";
        // The privateMode element is always sent, as 1 or 0.
        if (isPrivateMode) {
            commonElemXml += "<pxn:privateMode>1</pxn:privateMode>";
        } else {
            commonElemXml += "<pxn:privateMode>0</pxn:privateMode>";
        }

        // A null message becomes an empty shortMessage element rather than leaving the element
        // out.
        String m = message == null?"":message;
        String c = messageColor;
        String bg = messageBgColor;

        // shortMessage is added only for copyable devices; albumList also needs an editable device
        // and a non-empty list.
        if (dev.isDlnaCopyable()) {
            // ひとことメッセージ color,bgColor: 両方あれば情報を追加。どちらかが存在しない場合は　color,bgColorの情報を除く
            String shortMessage = "<pxn:shortMessage";
            // Both colours are needed: with messageColor set but messageBgColor null, the element
            // is sent as plain shortMessage with neither attribute.
            if (c!=null && bg!=null) {
                shortMessage = shortMessage + " color=\"" + c + "\"";
                shortMessage = shortMessage + " bgColor=\"" + bg + "\"";
            }
            shortMessage = shortMessage + ">" + AppUtils.escapeXml(m) + "</pxn:shortMessage>";
            commonElemXml += shortMessage;
            if (dev.isDlnaEditable() && albumList != null && !albumList.isEmpty()) {
                commonElemXml+= "<pxn:albumList>" + AppUtils.escapeXml(albumList) + "</pxn:albumList>";
            }
        }

        // エレメント作成
        String createObject_elemntXml = null;
        FileElement fileElement = new FileElement();

        // With a rotated file, the main res element comes first and the rotated one second; the
        // same two markers later sort the import URLs apart.
        if ( mConvertFile != null )
        {
            createObject_elemntXml = "";

            // メイン
            //=============
            int tmpXmlLen = dc.getRMXCreateElement( mFilePath, PROTOCOL_INFO_MAIN, fileElement );
            // A negative length from the library is returned unchanged, so the caller sees its
            // error code instead of -1.
            if ( tmpXmlLen < 0 )
            {
                return tmpXmlLen;
            }
            createObject_elemntXml += fileElement.getElement();
            // 回転
            //=============
            FileElement fileElement_th = new FileElement();
            tmpXmlLen = dc.getRMXCreateElement( mConvertFile, PROTOCOL_INFO_ROTATE, fileElement_th );
            if( tmpXmlLen < 0 )
            {
                return tmpXmlLen;
            }
            createObject_elemntXml += fileElement_th.getElement();
        }
        else
        {
            // With no rotated file the res element gets an empty protocol info marker.
            int tmpXmlLen = dc.getRMXCreateElement( mFilePath, "", fileElement );
            if ( tmpXmlLen < 0 )
            {
                return tmpXmlLen;
            }
            createObject_elemntXml = fileElement.getElement();
        }

        // The library's return value becomes this method's result; recvData is passed through, and
        // getImportUri later reads its result.
        return dc.getRMXCreateObject( controlUrl2, serviceType, container, mFilePath, timeStamp, createObject_elemntXml, commonElemXml, header, headerValue, recvData );

    }

    /**
     * CreateObjectのレスポンスのuploadInformationから複数解像度Importメイン、Import回転を含んだMultiResImportUrlを返す
     * @param aXml :uploadInformationの内容
     * @return MultiResImportUrl すべての複数解像度Importを含んだUrl
     */
    private MultiResImportUrl getImportUriFromUploadInformationXml(String aXml)
    {
        // Each call builds a fresh parser, and the empty MultiResImportUrl is returned only when
        // parsing finishes without error.
        XmlPullParser parser = Xml.newPullParser();

        MultiResImportUrl mriUrl = this.new MultiResImportUrl();

        try {
            parser.setInput( new StringReader( aXml ) );
        } catch ( XmlPullParserException e )  {
            return null;
        }

        int event = 0;
        try {
            event = parser.getEventType();

            while ( event != XmlPullParser.END_DOCUMENT ) {
                switch ( event )
                {
                    case XmlPullParser.START_TAG:
                    {
                        if ( parser.getName().equalsIgnoreCase( TAG_NAME_RES ) )
                        {
                            String protocolInfo = parser.getAttributeValue( null , ATTRIBUTE_NAME_PROTOCOL_INFO  );
                            // A res counts as main when it has the main marker or lacks the rotate
                            // marker, so only one with the rotate marker and no main marker
                            // becomes rotated; a later match of either kind overwrites an earlier
                            // one.
                            if ((protocolInfo.indexOf(PROTOCOL_INFO_MAIN)>=0) || (protocolInfo.indexOf(PROTOCOL_INFO_ROTATE)<0)) {
                                mriUrl.setImportUrl( parser.getAttributeValue( null , ATTRIBUTE_NAME_IMPORT_URI ) );
                            } else {
                                mriUrl.setRotateImportUrl( parser.getAttributeValue( null , ATTRIBUTE_NAME_IMPORT_URI ) );
                            }
                        }
                    }
                }
                // Any parse error below returns null, discarding URLs already found.
                event = parser.next();
            }
        } catch ( XmlPullParserException e ) {
            return null;
        } catch ( IOException e ) {
            return null;
        }

        return mriUrl;
    }

    /**
     * CreateObjectのレスポンスのuploadInformationから複数解像度に共通のID（オリジナルのID)を返す
     * @param aXml :uploadInformationの内容
     * @return ObjectId
     */
    private String getObjectIdFromUploadInformationXml(String aXml)
    {
        // Yields the id of the last item element in the document, or null when there is none or
        // parsing fails.
        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput( new StringReader( aXml ) );
        } catch ( XmlPullParserException e )  {
            return null;
        }

        int event = 0;
        String objectId = null;
        try {
            event = parser.getEventType();

            while ( event != XmlPullParser.END_DOCUMENT ) {
                switch ( event )
                {
                    case XmlPullParser.START_TAG:
                    {
                        if ( parser.getName().equalsIgnoreCase( TAG_NAME_ITEM ) )
                        {
                            objectId = parser.getAttributeValue( null , ATTRIBUTE_NAME_ID );
                        }
                    }
                }
                event = parser.next();
            }
        } catch ( XmlPullParserException e ) {
            return null;
        } catch ( IOException e ) {
            return null;
        }

        return objectId;
    }

    /**
     * Replacing & must stay first, or the & inside later entities is escaped again: "<" would
     * become "&amp;lt;" instead of "&lt;". None of the patterns contain regex special characters.
     */
    public static String htmlEscape(String input) {
        ArrayList<String> escapeStr = new ArrayList<String>();
        ArrayList<String> unEscapeStr = new ArrayList<String>();
        escapeStr.add("&");
        escapeStr.add("<");
        escapeStr.add(">");
        escapeStr.add("\"");    // "
        escapeStr.add("'");     // '
        unEscapeStr.add("&amp;");
        unEscapeStr.add("&lt;");
        unEscapeStr.add("&gt;");
        unEscapeStr.add("&quot;");
        unEscapeStr.add("&apos;");
        for (int i=0; i < escapeStr.size(); i++) {
            // The replacements hold no dollar sign or backslash, so replaceAll inserts them
            // literally.
            input = Pattern.compile(escapeStr.get(i)).matcher(input).
                    replaceAll(unEscapeStr.get(i));
        }
        return input;
    }

    /**
     * Replaces each entity with its character in list order, so "a&lt;b" becomes "a<b".
     */
    public static String htmlUnEscape(String input) {
        ArrayList<String> escapeStr = new ArrayList<String>();
        ArrayList<String> unEscapeStr = new ArrayList<String>();
        escapeStr.add("&lt;");
        escapeStr.add("&gt;");
        escapeStr.add("&quot;");
        escapeStr.add("&apos;");
        // &amp; is decoded last so "&amp;lt;" ends as "&lt;" and not as "<".
        escapeStr.add("&amp;");
        unEscapeStr.add("<");
        unEscapeStr.add(">");
        unEscapeStr.add("\"");    // "
        unEscapeStr.add("'");     // '
        unEscapeStr.add("&");
        for (int i=0; i < escapeStr.size(); i++) {
            input = Pattern.compile(escapeStr.get(i)).matcher(input).
                    replaceAll(unEscapeStr.get(i));
        }
        return input;
    }

    /**
     * CreateObjectのSOAPリクエストのPOSTのXML要素を生成する。
     * @param aContainerId コンテナID
     * @param aParentId 親オブジェクトID
     * @param aFilePath ファイルパス
     * @param aMimeType MimeType
     * @return 文字列
     */
    private String makePOSTString ( String aContainerId , String aParentId , String aFilePath , String aMimeType )
    {
        // The MIME type picks the UPnP class; any other type, or a missing file, gives null.
        String upnpClass;
        if (aMimeType.equals(MIME_TYPE_JPEG)) {
            upnpClass = "object.item.imageItem";
        } else if (aMimeType.equals(MIME_TYPE_MP4)) {
            upnpClass = "object.item.videoItem";
        } else if (aMimeType.equals(MIME_TYPE_MPEG)) {
            upnpClass = "object.item.audioItem";
        } else {
            return null;
        }
        File file = new File(aFilePath);
        if (!file.exists()) {
            return null;
        }
        String title = file.getName();

        // ファイルの更新日時
        String date = null;
        // Filled from file.length cast to int, so sizes above Integer.MAX_VALUE wrap negative:
        // 3,000,000,000 bytes becomes -1,294,967,296.
        String size = null;
        long lastModified = file.lastModified();

        // Formats in the default time zone with no offset, e.g. 2020-01-02T03:04:05.
        SimpleDateFormat f = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH:mm:ss");

        date = f.format ( lastModified );

        // ******** エレメント文字列とチェック用ファイルサイズ取得
        Integer intResourceFileSize = new Integer ( (int) file.length() );
        size = intResourceFileSize.toString();

        // ******** リクエスト文字列の構築
        String target;
        try {
            // The DIDL-Lite inside Elements is written pre-escaped; the seven placeholders are
            // filled in order with container, parent, title, class, date, MIME type and size, so
            // image/jpeg yields protocolInfo "*:*:image/jpeg:*".
            target = String.format (
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                            "<s:Body> " +
                            "<u:CreateObject xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:2\">" +
                            "  <ContainerID>%s</ContainerID>" +
                            "  <Elements>" +
                            "&lt;?xml version=&quot;1.0&quot;?&gt;&lt;DIDL-Lite xmlns=&quot;urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/&quot; xmlns:dc=&quot;http://purl.org/dc/elements/1.1/&quot; xmlns:upnp=&quot;urn:schemas-upnp-org:metadata-1-0/upnp/&quot;&gt;" +
                            "&lt;item id=&quot;&quot; restricted=&quot;0&quot; parentID=&quot;%s&quot;&gt;" +
                            "&lt;dc:title&gt;%s&lt;/dc:title&gt;" +
                            "&lt;upnp:class&gt;%s&lt;/upnp:class&gt;" +
                            "&lt;dc:date&gt;%s&lt;/dc:date&gt;" +
                            "&lt;res protocolInfo=&quot;*:*:%s:*&quot; size=&quot;%s&quot; pxn:deviceInfo=&quot;VR-3.00&quot;&gt;&lt;/res&gt;" +
                            "&lt;/item&gt;&lt;/DIDL-Lite&gt;"
                            +"</Elements> " +
                            "</u:CreateObject></s:Body></s:Envelope>",
                    htmlEscape(aContainerId),
                    htmlEscape(aParentId),
                    htmlEscape(title),
                    htmlEscape(upnpClass),
                    htmlEscape(date),
                    htmlEscape(aMimeType),
                    htmlEscape(size));
        } catch (Exception e) {
            // Any formatting exception is logged and turned into null.
            Logger.log("debug", "Exception!="+e);
            return null;
        }

        return target;
    }

    /**
     * CreateObject実行
     * @return 0:success
     */
    private int postCreateObject()
    {
        // 処理実行
        HttpURLConnection conn = null;
        // Stays 0 unless the body cannot be built or an IOException is thrown.
        int ret = 0; //success

        try
        {
            conn = (HttpURLConnection) mUrl.openConnection();

            // Method and headers must be set before getOutputStream connects, or HttpURLConnection
            // refuses them.
            conn.setRequestMethod( "POST" );
            // Post 送信ままにする
            conn.setDoOutput( true );

            conn.setRequestProperty( "Content-Type" , "text/xml; charset=\"utf-8\"" );
            conn.setRequestProperty( "SOAPACTION" , "urn:schemas-upnp-org:service:ContentDirectory:2#CreateObject" );
            // リクエスト送信
            String xmlData = makePOSTString( mContainerId , mParentId, mFilePath , mMimeType );

            // With no body the connection is still opened but nothing is sent, and -1 is returned.
            if ( xmlData == null )
            {
                ret = -1; //error
            }
            else
            {

                // Closing the stream ends the request body before the reply is read.
                PrintStream ps = new PrintStream( conn.getOutputStream() );

                ps.print( xmlData );
                ps.close();
                // Reading the reply waits for the server, and an HTTP error status throws
                // IOException, which becomes -1; the result of parse is not checked, so an
                // unparseable reply still returns 0.
                String response_body = InputStreamToString(conn.getInputStream());
                // 解析 (objectId、result部)
                parse(response_body);
            }
        } catch (IOException e) {
            ret = -1; //error
        } finally {
            conn.disconnect();
        }
        // 結果
        return ret;
    }


    /**
     * CreateObject実行
     */
    public int exeCreateObject(CreateObjectResponse recvData )
    {
        // Sends the values stored by the constructor, so mConvertFile reflects the rotate-support
        // check.
        return executeCreateObject( mUuid ,mContainerId , mFileTimeStamp ,mIsPrivateMode , mMessage, mMessageColor, mMessageBgColor, mAlbumList, recvData );
    }

    /**
     * CreateObjectの結果解析
     * @param theXml 受信XMLデータ
     * @retval true
     * @retval false
     */
    public boolean parse(String theXml)
    {
        // Returns true even when neither ObjectID nor Result appears; false only when the XML
        // cannot be parsed.
        final XmlPullParser parser = Xml.newPullParser();
        int event = 0;

        try {
            parser.setInput( new StringReader( theXml ) );
        } catch ( XmlPullParserException e )  {
            return false;
        }
        try {
            event = parser.getEventType();

            while ( event != XmlPullParser.END_DOCUMENT ) {
                switch ( event )
                {
                    case XmlPullParser.START_TAG:
                    {
                        String xmlTagName = parser.getName();
                        // nextText reads the element's text and leaves the parser on its end tag;
                        // the text is unescaped once, and a later ObjectID or Result replaces an
                        // earlier one.
                        if ( xmlTagName.equalsIgnoreCase( "ObjectID" ) ) 	{
                            mObjectIdForBrowseMetaData = htmlUnEscape(parser.nextText());
                        }
                        else if ( xmlTagName.equalsIgnoreCase( "Result" ) ) {
                            mCreateObjectResultXml = htmlUnEscape(parser.nextText());
                        }
                    }
                }
                event = parser.next();
            }
        } catch ( XmlPullParserException e )  {
            return false;
        } catch ( IOException e ) {
            return false;
        }

        return true;
    }

    /**
     * As a side effect this also sets mObjectIdForBrowseMetaData, so call it before
     * getObjectIdForBrowseMetaData; a null result gives null for both.
     */
    public String getImportUri(CreateObjectResponse recvData)
    {
        String createObjectResultXml = recvData.getResult();
        if( createObjectResultXml == null ){
            return null;
        }
        // uploadInformationのXMLデーターを解析して、objectId、importUriを取得
        mObjectIdForBrowseMetaData = getObjectIdFromUploadInformationXml(createObjectResultXml);
        MultiResImportUrl mriImportUrl = getImportUriFromUploadInformationXml(createObjectResultXml);

        return mriImportUrl == null ? null : mriImportUrl.getImportUrl();
    }

    /**
     * Parses the same result XML again but leaves the stored object id unchanged.
     */
    public String getRotateImportUri(CreateObjectResponse recvData)
    {
        String createObjectResultXml = recvData.getResult();
        if( createObjectResultXml == null ){
            return null;
        }
        // uploadInformationのXMLデーターを解析して、回転importUriを取得
        MultiResImportUrl mriImportUrl = getImportUriFromUploadInformationXml(createObjectResultXml);

        return mriImportUrl == null ? null : mriImportUrl.getRotateImportUrl();
    }

    /**
     * Browseリクエストに設定するオブジェクトIDを取得
     * @return オブジェクトID
     */
    public String getObjectIdForBrowseMetaData()
    {
        return mObjectIdForBrowseMetaData;
    }

}
