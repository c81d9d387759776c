package com.newland.dsales.plugin.util;

class Version implements Comparable<Version> {
	public int v1 ;
	public int v2 ;
	public int v3 ;

	public String toString() {
		return v1+"."+v2+"."+v3;
	}
	public void setVersion(String verStr) {
		String[] vers=verStr.split("\\.");
		if(vers.length==0){}
		else if(vers.length==1){
			v1=Integer.parseInt(vers[0]);
		}else if(vers.length==2){
			v1=Integer.parseInt(vers[0]);
			v2=Integer.parseInt(vers[1]);
		}else if(vers.length==3){
			v1=Integer.parseInt(vers[0]);
			v2=Integer.parseInt(vers[1]);
			v3=Integer.parseInt(vers[2]);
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
		if(this.v1==vo.v1&&this.v2==vo.v2&&this.v3==vo.v3){
			return true;
		}
		return false;
	}
	public int compareTo(Version another) {
		if(this.v1<another.v1
				||(this.v1==another.v1&&this.v2<another.v2)
				||(this.v1==another.v1&&this.v2==another.v2&&this.v3<another.v3)){
			return -1;
		}else if(this.v1==another.v1&&this.v2==another.v2&&this.v3==another.v3){
			return 0;
		}
		return 1;
	}

	
}
