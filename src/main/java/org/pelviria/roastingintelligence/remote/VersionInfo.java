package org.pelviria.roastingintelligence.remote;

/**
 * Versions the server asks for: below the minimum the application must not be used, below the
 * recommended one an update is advised; both are downloaded from the URL.
 */
public class VersionInfo {
	private final Version minimum;
	private final Version recommended;
	private final String url;

	public VersionInfo(Version minimum, Version recommended, String url) {
		this.minimum = minimum;
		this.recommended = recommended;
		this.url = url;
	}

	public Version getMinimum() {
		return minimum;
	}

	public Version getRecommended() {
		return recommended;
	}

	public String getUrl() {
		return url;
	}
}
