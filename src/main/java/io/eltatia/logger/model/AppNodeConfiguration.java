/*
 * Holds an application's name, host id and HTTP header id type. The full constructor trims both
 * strings and raises a negative type to 0, while the setters store values exactly as given.
 */
package io.eltatia.logger.model;

public class AppNodeConfiguration {

	private int httpHeaderIdType = 0;
	private String applicationName;
	private String hostId;

	public AppNodeConfiguration() {
	}

	public AppNodeConfiguration(String applicationName, String hostId, int httpHeaderIdType,
			GitHubDeployment gitHubDeployment) {
		this.applicationName = applicationName == null ? null : applicationName.trim();
		this.hostId = hostId == null ? null : hostId.trim();
		// For example, -3 becomes 0. The default when the no-argument constructor is used is also
		// 0.
		this.httpHeaderIdType = httpHeaderIdType < 0 ? 0 : httpHeaderIdType;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	public int getHttpHeaderIdType() {
		return httpHeaderIdType;
	}

	public void setHttpHeaderIdType(int httpHeaderIdType) {
		this.httpHeaderIdType = httpHeaderIdType;
	}
}
