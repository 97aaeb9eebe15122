/*
 * Holds one card's fields as read. Utility.PersonInfoUtoG, in this package, writes the text fields
 * directly, which is why they are package-private. The photo bytes, fingerprint bytes and UID go
 * through setters. Getters return the stored values as they are, and a field that the card's
 * layout lacks stays at its empty default.
 */
package com.milatro.otg.sdk;

/**
 * One card as Read_Card reads it; Utility.PersonInfoUtoG fills the text fields. Strings default to
 * "" so that a result keeps every key.
 */
public class HSIDCardInfo {
	String certType = "", PeopleName = "", Sex = "", People = "", BirthDay = "", Addr = "", IDCard = "";
	String Department = "", StrartDate = "", EndDate = "", UID = "", issuesNum = "", PassCheckID = "";
	String strNationCode = "", strChineseName = "", strCertVer = "", OldIDCardNumber = "";
	/**
	 * These fields have no default: getwltdata returns null until setwltdata is called, and the
	 * stored reference is the array that was passed in.
	 */
	private byte[] wltdata, fpData;

	public String getcertType() { return certType; }
	public String getPeopleName() { return PeopleName; }
	public String getSex() { return Sex; }
	public String getPeople() { return People; }
	public String getBirthDay() { return BirthDay; }
	public String getAddr() { return Addr; }
	public String getIDCard() { return IDCard; }
	public String getDepartment() { return Department; }
	public String getStrartDate() { return StrartDate; }
	public String getEndDate() { return EndDate; }
	public String getUID() { return UID; }
	public String getissuesNum() { return issuesNum; }
	public String getPassCheckID() { return PassCheckID; }
	public String getstrNationCode() { return strNationCode; }
	public String getstrChineseName() { return strChineseName; }
	public String getstrCertVer() { return strCertVer; }
	public String getOldIDCardNumber() { return OldIDCardNumber; }
	public byte[] getwltdata() { return wltdata; }

	public void setwltdata(byte[] wltdata) { this.wltdata = wltdata; }
	/**
	 * The fingerprint bytes are stored here but no getter reads them back.
	 */
	public void setFpDate(byte[] fpData) { this.fpData = fpData; }
	public void setUID(String UID) { this.UID = UID; }
}
