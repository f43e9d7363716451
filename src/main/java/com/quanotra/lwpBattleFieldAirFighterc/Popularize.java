/*
 * Holds three strings, a title, an id and a "more" value, which start empty and are read and
 * replaced through plain getters and setters with no checks.
 */
package com.quanotra.lwpBattleFieldAirFighterc;

public class Popularize {
	
	private String _apptitle;
	private String _appid;
	private String _appmore;
	
	public Popularize() {
	  _apptitle="";
	  _appid="";
	  _appmore="";
	}
	
	public String getAppTitle() {
	  return _apptitle;
	}
	
	public String getAppID() {
	  return _appid;
	}
	
	public String getAppMore() {
	  return _appmore;
	}
		
	public void setAppTitle(String apptitle) {
	  this._apptitle = apptitle;
	}
	
	public void setAppID(String appid) {
	  this._appid = appid;
	}
	
	public void setAppMore(String appmore) {
	  this._appmore = appmore;
	}	
}
