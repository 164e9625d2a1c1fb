/*
 * Describes where deployed code lives: host, repository, branch, commit and source paths. The full
 * constructor trims every string, and each element of sourcePaths must be non-null because it is
 * trimmed. The getter and setter for the repository name are named getRepository and
 * setRepository.
 */
package io.eltatia.logger.model;

public class GitHubDeployment {

	private String host;
	private String repositoryName;
	private String branch;
	private String commit;
	private String[] sourcePaths;

	public GitHubDeployment() {
	}

	public GitHubDeployment(String host, String repositoryName, String branch, String commit, String[] sourcePaths) {
		this.host = host == null ? null : host.trim();
		this.repositoryName = repositoryName == null ? null : repositoryName.trim();
		this.branch = branch == null ? null : branch.trim();
		this.commit = commit == null ? null : commit.trim();
		if (sourcePaths != null) {
			for (int i = 0; i < sourcePaths.length; i++) {
				// Trimming writes back into the caller's array, which is then kept as this
				// object's own field, so the caller sees the trimmed values.
				sourcePaths[i] = sourcePaths[i].trim();
			}
			this.sourcePaths = sourcePaths;
		}
	}

	public String getRepository() {
		return repositoryName;
	}

	public void setRepository(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public String getCommit() {
		return commit;
	}

	public void setCommit(String commit) {
		this.commit = commit;
	}

	public String[] getSourcePaths() {
		return sourcePaths;
	}

	public void setSourcePaths(String[] sourcePaths) {
		this.sourcePaths = sourcePaths;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
}
