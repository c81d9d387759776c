/*
 * Holds either a server version-check answer or the local install's version. It has key names for
 * the server JSON and stored settings, the parsed current, minimum and blacklisted versions, and
 * release text. The put and add methods parse dotted strings into Version fields, which
 * UpdateSoftUtil fills and compares.
 */
package com.newland.dsales.plugin.util;

import java.util.ArrayList;
import java.util.List;

public class SoftVersionInfo {
	
	public static final String SOFT_VERSION   = "version";
	public static final String BLACK          = "black";
	public static final String MIN_VERSION    = "minVersion";
	public static final String CONTENT        = "content";
	public static final String PUBLISH_TIME   = "publish";
	public static final String URL            = "url";
	public static final String IGNORE_VERSION = "ignore_version";
	public static final String LOCAL_VERSION   = "local_version";

	public String publishTime;
	public String content;
	public String url;
	public String ignoreVersion;
	/**
	 * Versions whose installed copy must be replaced; filled by addBlackVersion.
	 */
	public List<Version> blackList = new ArrayList<Version>();
	public Version version    = new Version();
	/**
	 * Stays 0.0.0 until putMinVersion is called.
	 */
	public Version minVersion = new Version();
	
	public String getVersion(){
		return version.toString();
	}
	public void putMinVersion(String minVersionStr) {
		minVersion.setVersion(minVersionStr);
	}
	
	public void addBlackVersion(String blackVersionStr) {
		Version blackVersion=new Version();
		blackVersion.setVersion(blackVersionStr);
		blackList.add(blackVersion);
	}
	
	public void putVersion(String verStr){
		version.setVersion(verStr);
	}
	
	/**
	 * A null argument or a null argument version gives -1. Past that check, the second test can
	 * only succeed when this object's own version is null, which gives 1. Otherwise the result
	 * comes from Version.compareTo.
	 */
	public int compareTo(SoftVersionInfo another){
		if(another==null||another.version==null){
			return -1 ;
		}
		if(this.version==null||another==null||another.version == null){
			return 1 ;
		}
		return this.version.compareTo(another.version);		
	}
}
