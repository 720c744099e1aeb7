/*
 * Holds the fixed string keys of the mpdm_basicsrelation entity: its header fields, the fields of
 * its entryentity rows, the single-letter codes that its productiondomain field holds, and the key
 * values that name a business object within a domain.
 */
package kd.bd.mpdm.common.basicsrelation;

public class BasicsRelationConsts {

	public static final String ENTITY = "mpdm_basicsrelation";
	public static final String ID = "id";
	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String PRODUCTIONDOMAIN = "productiondomain";
	public static final String ISPRESET = "ispreset";

	public static final String ENTRYENTITY = "entryentity";
	public static final String ENTRYENTITY_SEQ = "seq";
	public static final String ENTRYENTITY_ENTITYKEY = "entitykey";
	public static final String ENTRYENTITY_ISPRESETENTITY = "ispresetentity";
	public static final String ENTRYENTITY_KEY = "key";

	/**
	 * These one-letter codes are the values that the productiondomain filter in
	 * BasicsRelationGainUtil compares for equality, so a caller passes one of them, for example
	 * "A", and not a longer name.
	 */
	public static final String PRODUCTIONDOMAIN_POM = "A";
	public static final String PRODUCTIONDOMAIN_HX = "B";
	public static final String PRODUCTIONDOMAIN_OM = "C";
	public static final String PRODUCTIONDOMAIN_IM = "D";
	public static final String PRODUCTIONDOMAIN_PROP = "E";

	/**
	 * These are plain strings; used as the key argument of getEntityKeyByDomain, they must match a
	 * stored entryentity.key exactly, since the lookup is an exact HashMap string match.
	 */
	public static final String KEY_MFTORDER = "mftorder";
	public static final String KEY_MFTSTOCK = "mftstock";
	public static final String KEY_MANFTECH = "manftech";

	public static final String KEY_MFTMANUINBILL = "mftmanuinbill";
	public static final String KEY_MFTRETURNBILL = "mftreturnbill";
	public static final String KEY_MFTPROORDER = "mftproorder";

	public static final String KEY_MFTRETURNORDER = "mftreturnorder";
	public static final String KEY_MFTFEEDORDER = "mftfeedorder";
	public static final String KEY_MFTREQAPPLYBILL = "mftreqapplybill";
	public static final String KEY_MFTREAPPBILL = "mftreappbill";

	public static final String KEY_MFTORDERREPORT = "mftorderreport";
	public static final String KEY_PROCESSREPORTBILL = "processreportbill";
	
}
