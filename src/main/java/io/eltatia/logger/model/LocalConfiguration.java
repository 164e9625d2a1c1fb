/*
 * Holds a log-sample URL and an app key. The full constructor trims both values and stores them
 * through the setters.
 */
package io.eltatia.logger.model;

public class LocalConfiguration {
	
	private String urlLogSample;
	private String appKey;
	
	public LocalConfiguration() {
	}

	public LocalConfiguration(String urlLogSample, String appKey) {
		this.setAppKey(appKey == null ? null : appKey.trim());
		this.setUrlLogSample(urlLogSample == null ? null : urlLogSample.trim());
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getUrlLogSample() {
		return urlLogSample;
	}

	public void setUrlLogSample(String urlLogSample) {
		this.urlLogSample = urlLogSample;
	}
}
