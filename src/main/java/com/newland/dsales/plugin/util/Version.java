/*
 * Represents a three-part version number parsed from dotted text, with equality and ordering by
 * major, then minor, then patch.
 */
package com.newland.dsales.plugin.util;

class Version implements Comparable<Version> {
	/**
	 * All three numbers default to 0 until setVersion fills them.
	 */
	public int major ;
	public int minor ;
	public int patch ;

	public String toString() {
		return major+"."+minor+"."+patch;
	}
	public void setVersion(String verStr) {
		// Splits on a literal dot. A string with more than three parts changes nothing, and parts
		// not given keep their earlier values, so "2" on a fresh object gives 2.0.0. A non-numeric
		// part throws NumberFormatException.
		String[] vers=verStr.split("\\.");
		if(vers.length==1){
			major=Integer.parseInt(vers[0]);
		}else if(vers.length==2){
			major=Integer.parseInt(vers[0]);
			minor=Integer.parseInt(vers[1]);
		}else if(vers.length==3){
			major=Integer.parseInt(vers[0]);
			minor=Integer.parseInt(vers[1]);
			patch=Integer.parseInt(vers[2]);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if(o==null||!(o instanceof Version)){
			return false;
		}
		Version vo=(Version)o;
		// Two versions are equal when all three numbers match.
		if(this.major==vo.major&&this.minor==vo.minor&&this.patch==vo.patch){
			return true;
		}
		return false;
	}
	public int compareTo(Version another) {
		// Returns -1 when this is lower at the first differing part, 0 when all parts match,
		// otherwise 1; for example, 1.2.9 against 1.3.0 gives -1.
		if(this.major<another.major
				||(this.major==another.major&&this.minor<another.minor)
				||(this.major==another.major&&this.minor==another.minor&&this.patch<another.patch)){
			return -1;
		}else if(this.major==another.major&&this.minor==another.minor&&this.patch==another.patch){
			return 0;
		}
		return 1;
	}

	
}
