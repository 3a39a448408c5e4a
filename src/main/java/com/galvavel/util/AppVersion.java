/*
 * Holds one app version entry: a name, a version string, a market URL and description lines, built
 * either from a single '#'-separated line or from separate values.
 */
package com.galvavel.util;

public class AppVersion {

	private String name;
	private String version;
	private String marketUrl;
	private String[] description;

	public static class AppVersionParseException extends Exception {
		public AppVersionParseException(String detailMessage) {
			super(detailMessage);
		}
	}
	
	/**
	 * Example: "app#1.2#url#first;second" gives description {"first", "second"}; "app#1.2#url"
	 * gives three parts and is rejected, and so is "a#b#c#", because split drops trailing empty
	 * strings.
	 */
	public AppVersion(String versionLine) throws AppVersionParseException{
		// expected format: name#version#marketUrl#description lines separated by ;
		String[] versionParams = versionLine.split("#");
		if(versionParams.length != 4){
			throw new AppVersionParseException("Cannot parse version from line "+versionLine);
		}
		this.name = versionParams[0];
		this.version = versionParams[1];
		this.marketUrl = versionParams[2];
		this.description = versionParams[3].split(";");
	}
	
	public AppVersion(String name, String version, String marketUrl, String [] description){
		super();
		this.name = name;
		this.version = version;
		this.marketUrl = marketUrl;
		// A null description becomes an empty array, so getDescription is non-null unless
		// setDescription is later given null.
		if(description == null){
			this.description = new String[0];
		} else {
			this.description = description;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMarketUrl() {
		return marketUrl;
	}

	public void setMarketUrl(String marketUrl) {
		this.marketUrl = marketUrl;
	}

	public String[] getDescription() {
		return description;
	}

	public void setDescription(String[] description) {
		this.description = description;
	}
}
