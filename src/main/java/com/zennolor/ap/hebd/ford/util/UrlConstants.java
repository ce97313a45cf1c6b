/*
 * Fixed external addresses, one static getter per page or endpoint, each returning a string
 * literal with no state, so they can be called from anywhere in any order. Most values are https
 * base URLs ending in a slash, ready for a path to be appended. A few are instead complete pages,
 * bare hosts or plain labels, as noted below.
 */
package com.zennolor.ap.hebd.ford.util;

/**
 * External Web pages
 */
public class UrlConstants extends BaseConstants {
	
	/**
	 * Returns a plain label rather than a URL.
	 */
	public static String getProduct()                          { return "PRODUCT"; }
	public static String getDdAppUrl()                         { return "https://app.tvportal.example/"; }
	public static String getDdServerUrl()                      { return "https://api.broadband.example/"; }
	public static String getHomeCloudUrl()                     { return "https://www.mediastore.example/"; }
	public static String getRvLogUpUrl()                       { return "https://logs.broadband.example/"; }
	public static String getRvLogUpOsUrl()                     { return "https://logs-os.broadband.example/"; }
	public static String getDigaSupportUrl()                   { return "https://vendor.example/support/av/recorder/"; }
	public static String getDiga6SupportUrl()                  { return "https://vendor.example/support/av/recorder6/"; }
	public static String getDiga5SupportUrl()                  { return "https://vendor.example/support/av/recorder5/"; }
	public static String getDiga7SupportUrl()                  { return "https://vendor.example/support/av/recorder7/"; }
	public static String getDiga8SupportUrl()                  { return "https://vendor.example/support/av/recorder8/"; }
	public static String getDiga3Faq1Url()                     { return "https://vendor.example/support/av/recorder3/faq1/"; }
	public static String getDiga3Faq2Url()                     { return "https://vendor.example/support/av/recorder3/faq2/"; }
	public static String getDiga3Faq3Url()                     { return "https://vendor.example/support/av/recorder3/faq3/"; }
	public static String getDiga3Faq4Url()                     { return "https://vendor.example/support/av/recorder3/faq4/"; }
	public static String getDiga3Faq5Url()                     { return "https://vendor.example/support/av/recorder3/faq5/"; }
	public static String getNadUrl()                           { return "https://nad.g-guide.jp/"; }
	/**
	 * A complete page address ending in a file name, not a base ending in a slash.
	 */
	public static String getP2pErrorLinkUrl()                  { return "https://app.tvportal.example/svc/rvs/DESC/html/p2pErrorLink.html"; }
	/**
	 * Plain http with no trailing slash, unlike the base URLs, so a path appended here needs its
	 * own leading slash.
	 */
	public static String getNatCheck1HttpUrl()                 { return "http://probe1.tvportal.example"; }
	public static String getNatCheck2HttpUrl()                 { return "http://probe2.tvportal.example"; }
	/**
	 * The https form of the first probe host; the second probe has only an http form here.
	 */
	public static String getNatCheck1HttpsUrl()                { return "https://probe1.tvportal.example"; }
	public static String getDimoraProductUrl()				   { return "https://tvportal.example/p/svc/"; }
	public static String getDimoraExplainUrl()				   { return "https://tvportal.example/app/a/p-explain/"; }
	public static String getServiceUrl()                       { return "https://app.tvportal.example/svc/"; }
	/**
	 * Returns a full https URL with a path, not a bare host name.
	 */
	public static String getCname()                            { return "https://www.mediastore.example/music/"; }
	/**
	 * A full endpoint with no trailing slash, unlike the other service addresses on the same host.
	 */
	public static String getOneTimeKeyUrl()                    { return "https://app.tvportal.example/svc/onetimekey"; }
	public static String getPremiumDescriptionUrl()            { return "https://tvportal.example/p/svc/premium/"; }
	public static String getPremiumInfoUrl()                   { return "https://tvportal.example/p/svc/premium/info/"; }
	public static String getTutorialUrl()                      { return "https://vendor.example/support/av/recorder/tutorial/"; }
}
