/*
 * Uploads a block of log bytes in the background as a single multipart/form-data file part, and
 * reports whether the server answered HTTP 200. The caller supplies the bytes, a DeviceInfo and a
 * type number at construction. Calling execute runs doInBackground, which goes through
 * uploadInBackground to upload. The file name carries the device details and log type and is built
 * fresh for each upload, and the boundary is derived from the clock.
 */
package com.zennolor.ap.hebd.ford.api2;

import android.os.AsyncTask;

import com.zennolor.ap.hebd.ford.p2pchk.msg.DeviceInfo;
import com.zennolor.ap.hebd.ford.util.UrlConstants;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class LogUploadTask extends AsyncTask<String, Void, Boolean> {
	private static final String TAG = "cc";
	private final String uploadPath = "/p2pchk/servlet/log/upload";
	private DeviceInfo deviceInfo = null;
	private byte[] logData;
	private int logType;

	public LogUploadTask(byte[] log, DeviceInfo info, int type) {
		logData = log;
		this.deviceInfo = info;
		logType = type;
	}

	/**
	 * Example for the second salt: a clock reading ending in 123 milliseconds gives 123 * 1000 =
	 * 123000, written as seven decimal digits, "0123000".
	 */
	private String createBoundary() {
		long current = System.currentTimeMillis();
		int salt1 = (int) current / 1000;
		int salt2 = (int) (current % 1000) * 1000;
		return String.format("----P2PCHK%016X%07d", salt1, salt2);
	}

	/**
	 * Joins a timestamp, the fixed "3", the DeviceInfo values and logType with underscores, always
	 * in this order.
	 */
	private String buildFileName(DeviceInfo info) {
		StringBuilder stringBuilder = new StringBuilder();
		appendPart(stringBuilder, String.valueOf(System.currentTimeMillis()));
		appendPart(stringBuilder, "3");
		appendPart(stringBuilder, String.valueOf(info.getIp()));
		appendPart(stringBuilder, String.valueOf(info.getCountry()));
		appendPart(stringBuilder, String.valueOf(info.getFqdn()));
		appendPart(stringBuilder, String.valueOf(info.getCarrier()));
		appendPart(stringBuilder, String.valueOf(info.getDeviceId()));
		appendPart(stringBuilder, String.valueOf(info.getModel()));
		appendPart(stringBuilder, String.valueOf(info.getSend()));
		appendPart(stringBuilder, String.valueOf(info.getDelta()));
		appendPart(stringBuilder, String.valueOf(info.getRecv()));
		appendPart(stringBuilder, String.valueOf(info.getIrca()));
		appendPart(stringBuilder, String.valueOf(info.getNetwork()));
		appendPart(stringBuilder, String.valueOf(logType));
		return stringBuilder.toString();
	}

	private void appendPart(StringBuilder builder, String part) {
		if (builder.length() > 0)
			builder.append("_");
		// Empty parts become "XX" so that no field collapses to nothing. For parts "12", "" and
		// "3" the name reads "12_XX_3".
		builder.append((part.length() > 0) ? part : "XX");
	}

	/**
	 * Every failure, from building the URL to reading the response code, is caught and printed,
	 * and the method then returns false. Only a 200 response returns true.
	 */
	private boolean upload(String... homeUrlPaths) {
		boolean result = false;
		try {
			URL uri = new URL(UrlConstants.getNatCheck1HttpsUrl() + uploadPath);
			String boundary = createBoundary();
			HttpsURLConnection connection = (HttpsURLConnection) uri.openConnection();
			try {
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-type", "multipart/form-data; boundary=" + boundary);
			connection.setRequestProperty("Connection", "close");
			connection.setConnectTimeout(30000); // 30 seconds
			connection.setReadTimeout(30000); // 30 seconds

			DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
			try {
			// Body layout: an opening boundary line, the part headers, a blank line, the raw
			// bytes, a line break, then the boundary followed by "--" to close the body.
			outputStream.writeBytes("--" + boundary + "\r\n");
			outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + buildFileName(deviceInfo) + "\"" + "\r\n");
			outputStream.writeBytes("Content-Type: application/octet-stream" + "\r\n" + "\r\n");
			outputStream.write(logData, 0, logData.length);
			outputStream.writeBytes("\r\n");
			outputStream.writeBytes("--" + boundary + "--\r\n");
			} finally {
				outputStream.close();
			}

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, null);
			connection.setSSLSocketFactory(sslContext.getSocketFactory());
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = true;
			}
			} finally {
				// Disconnect sits in the finally block so that the connection is released both on
				// success and on error.
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Protected step between doInBackground and upload, so a subclass can override how the upload
	 * runs.
	 */
	protected Boolean uploadInBackground(String... params) {
		return upload(params);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return uploadInBackground(params);
	}
}
