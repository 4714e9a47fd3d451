/*
 * A phone contact stored as a document of type "pc", with a contact id, name, phone number, a last
 * time and a source type.
 */
package com.rennozo.data;

public class PhoneContact extends BaseData
{
    public static final String DOC_TYPE = "pc";

    public String contactid;

    public String name;

    public String phonenumber;

    public Long lasttime;

    public int fromtype;

    public PhoneContact()
    {
	    super();
	    this.doc_type = DOC_TYPE;
    }

    public PhoneContact(String contactid, String name, String phonenumber)
    {
	    super();
	    // The id is built from both values, so contact "7" with number "555" gives
	    // "uuid_channel_sms_7_555". The same pair always yields the same id, and a null part
	    // appears as the text "null".
	    this._id = "uuid_channel_sms_" + contactid + "_" + phonenumber;
	    this.doc_type = DOC_TYPE;
	    this.phonenumber = phonenumber;
	    this.contactid = contactid;
	    this.name = name;
    }

    public PhoneContact(String contactid, String name, String phonenumber, Long lasttime, int fromtype)
    {
	    super();
	    this._id = "uuid_channel_sms_" + contactid + "_" + phonenumber;
	    this.doc_type = DOC_TYPE;
	    this.phonenumber = phonenumber;
	    this.contactid = contactid;
	    this.name = name;
	    this.lasttime = lasttime;
	    this.fromtype = fromtype;
    }

    @Override
    public String toString()
    {
	    return name;
    }

}
