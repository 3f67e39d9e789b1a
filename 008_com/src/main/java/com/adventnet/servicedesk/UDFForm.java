/*
 * Holds the values of a screen's additional fields in two stores that are not linked to each
 * other. One is an array indexed 1 to 44, reached through the udfNameN accessors. The other is a
 * map keyed by column name, reached through the UDF_ accessors. Every value is kept as the text
 * that was set, and a value never set reads as null. Setting udfName1 leaves getUDF_CHAR1
 * unchanged, so code that moves values between page names and column names must copy them itself.
 */
package com.adventnet.servicedesk;

import java.util.HashMap;
import java.util.Map;

import org.apache.struts.action.ActionForm;

/**
 * The form of a screen whose record may carry additional (user-defined) fields; the forms of
 * purchase requests, contracts, assets and CIs extend it.
 */
public class UDFForm extends ActionForm {

    /** The values of the additional fields udfName1 to udfName44, as the page and an import give them. */
    private final String[] udfName = new String[45];

    /**
     * Each pair reads or writes one slot of udfName, and the digit in the accessor's name is the
     * slot number. Slot 0 is never used, so the array has 45 places for 44 fields. Example:
     * setUdfName7("abc") stores into udfName[7], and getUdfName7 returns "abc" until the next set.
     */
    public String getUdfName1() { return udfName[1]; }
    /**
     * The value is stored exactly as given, including null and empty text; nothing is trimmed or
     * checked.
     */
    public void setUdfName1(String value) { udfName[1] = value; }
    public String getUdfName2() { return udfName[2]; }
    public void setUdfName2(String value) { udfName[2] = value; }
    public String getUdfName3() { return udfName[3]; }
    public void setUdfName3(String value) { udfName[3] = value; }
    public String getUdfName4() { return udfName[4]; }
    public void setUdfName4(String value) { udfName[4] = value; }
    public String getUdfName5() { return udfName[5]; }
    public void setUdfName5(String value) { udfName[5] = value; }
    public String getUdfName6() { return udfName[6]; }
    public void setUdfName6(String value) { udfName[6] = value; }
    public String getUdfName7() { return udfName[7]; }
    public void setUdfName7(String value) { udfName[7] = value; }
    public String getUdfName8() { return udfName[8]; }
    public void setUdfName8(String value) { udfName[8] = value; }
    public String getUdfName9() { return udfName[9]; }
    public void setUdfName9(String value) { udfName[9] = value; }
    /**
     * The slots are independent, so a value in one never affects another. A slot read before any
     * set returns null, because a new String array starts filled with null.
     */
    public String getUdfName10() { return udfName[10]; }
    public void setUdfName10(String value) { udfName[10] = value; }
    public String getUdfName11() { return udfName[11]; }
    public void setUdfName11(String value) { udfName[11] = value; }
    public String getUdfName12() { return udfName[12]; }
    public void setUdfName12(String value) { udfName[12] = value; }
    public String getUdfName13() { return udfName[13]; }
    public void setUdfName13(String value) { udfName[13] = value; }
    public String getUdfName14() { return udfName[14]; }
    public void setUdfName14(String value) { udfName[14] = value; }
    public String getUdfName15() { return udfName[15]; }
    public void setUdfName15(String value) { udfName[15] = value; }
    public String getUdfName16() { return udfName[16]; }
    public void setUdfName16(String value) { udfName[16] = value; }
    public String getUdfName17() { return udfName[17]; }
    public void setUdfName17(String value) { udfName[17] = value; }
    public String getUdfName18() { return udfName[18]; }
    public void setUdfName18(String value) { udfName[18] = value; }
    public String getUdfName19() { return udfName[19]; }
    public void setUdfName19(String value) { udfName[19] = value; }
    public String getUdfName20() { return udfName[20]; }
    public void setUdfName20(String value) { udfName[20] = value; }
    /**
     * A getter returns the stored reference itself; String is immutable, so a caller cannot change
     * the slot through it.
     */
    public String getUdfName21() { return udfName[21]; }
    public void setUdfName21(String value) { udfName[21] = value; }
    public String getUdfName22() { return udfName[22]; }
    public void setUdfName22(String value) { udfName[22] = value; }
    public String getUdfName23() { return udfName[23]; }
    public void setUdfName23(String value) { udfName[23] = value; }
    public String getUdfName24() { return udfName[24]; }
    public void setUdfName24(String value) { udfName[24] = value; }
    public String getUdfName25() { return udfName[25]; }
    public void setUdfName25(String value) { udfName[25] = value; }
    public String getUdfName26() { return udfName[26]; }
    public void setUdfName26(String value) { udfName[26] = value; }
    public String getUdfName27() { return udfName[27]; }
    public void setUdfName27(String value) { udfName[27] = value; }
    public String getUdfName28() { return udfName[28]; }
    public void setUdfName28(String value) { udfName[28] = value; }
    public String getUdfName29() { return udfName[29]; }
    public void setUdfName29(String value) { udfName[29] = value; }
    public String getUdfName30() { return udfName[30]; }
    public void setUdfName30(String value) { udfName[30] = value; }
    public String getUdfName31() { return udfName[31]; }
    public void setUdfName31(String value) { udfName[31] = value; }
    /**
     * Struts calls these setters only for request parameters whose names match. A field left off
     * the page keeps whatever it held before, which is null on a new form, since this class
     * declares no reset.
     */
    public String getUdfName32() { return udfName[32]; }
    public void setUdfName32(String value) { udfName[32] = value; }
    public String getUdfName33() { return udfName[33]; }
    public void setUdfName33(String value) { udfName[33] = value; }
    public String getUdfName34() { return udfName[34]; }
    public void setUdfName34(String value) { udfName[34] = value; }
    public String getUdfName35() { return udfName[35]; }
    public void setUdfName35(String value) { udfName[35] = value; }
    public String getUdfName36() { return udfName[36]; }
    public void setUdfName36(String value) { udfName[36] = value; }
    public String getUdfName37() { return udfName[37]; }
    public void setUdfName37(String value) { udfName[37] = value; }
    public String getUdfName38() { return udfName[38]; }
    public void setUdfName38(String value) { udfName[38] = value; }
    public String getUdfName39() { return udfName[39]; }
    public void setUdfName39(String value) { udfName[39] = value; }
    public String getUdfName40() { return udfName[40]; }
    public void setUdfName40(String value) { udfName[40] = value; }
    public String getUdfName41() { return udfName[41]; }
    public void setUdfName41(String value) { udfName[41] = value; }
    public String getUdfName42() { return udfName[42]; }
    public void setUdfName42(String value) { udfName[42] = value; }
    public String getUdfName43() { return udfName[43]; }
    public void setUdfName43(String value) { udfName[43] = value; }
    /**
     * A 45th field would need the array enlarged to 46 places; with 45 places, udfName[45] throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getUdfName44() { return udfName[44]; }
    public void setUdfName44(String value) { udfName[44] = value; }

    /**
     * The additional fields as their columns name them: UDF_CHAR1 to 12, UDF_LONG, UDF_DATE and UDF_COST 1 to 4.
     * CommonAssetUtil reads and fills them by name, through the methods that this class declares.
     */
    private final Map<String, String> udfColumn = new HashMap<String, String>();

    /**
     * Each pair works on the map entry whose key is the column name in the accessor, and each
     * method spells that key in its own literal. The getter's and setter's strings must match
     * exactly, or the two would use different entries.
     */
    public String getUDF_CHAR1() { return udfColumn.get("UDF_CHAR1"); }
    /**
     * put replaces any earlier value for the key. Setting null keeps the key with a null value,
     * which the getter cannot tell from a key never set, because HashMap.get returns null for
     * both.
     */
    public void setUDF_CHAR1(String value) { udfColumn.put("UDF_CHAR1", value); }
    public String getUDF_CHAR2() { return udfColumn.get("UDF_CHAR2"); }
    public void setUDF_CHAR2(String value) { udfColumn.put("UDF_CHAR2", value); }
    public String getUDF_CHAR3() { return udfColumn.get("UDF_CHAR3"); }
    public void setUDF_CHAR3(String value) { udfColumn.put("UDF_CHAR3", value); }
    public String getUDF_CHAR4() { return udfColumn.get("UDF_CHAR4"); }
    public void setUDF_CHAR4(String value) { udfColumn.put("UDF_CHAR4", value); }
    public String getUDF_CHAR5() { return udfColumn.get("UDF_CHAR5"); }
    public void setUDF_CHAR5(String value) { udfColumn.put("UDF_CHAR5", value); }
    public String getUDF_CHAR6() { return udfColumn.get("UDF_CHAR6"); }
    public void setUDF_CHAR6(String value) { udfColumn.put("UDF_CHAR6", value); }
    public String getUDF_CHAR7() { return udfColumn.get("UDF_CHAR7"); }
    public void setUDF_CHAR7(String value) { udfColumn.put("UDF_CHAR7", value); }
    public String getUDF_CHAR8() { return udfColumn.get("UDF_CHAR8"); }
    public void setUDF_CHAR8(String value) { udfColumn.put("UDF_CHAR8", value); }
    public String getUDF_CHAR9() { return udfColumn.get("UDF_CHAR9"); }
    public void setUDF_CHAR9(String value) { udfColumn.put("UDF_CHAR9", value); }
    public String getUDF_CHAR10() { return udfColumn.get("UDF_CHAR10"); }
    public void setUDF_CHAR10(String value) { udfColumn.put("UDF_CHAR10", value); }
    public String getUDF_CHAR11() { return udfColumn.get("UDF_CHAR11"); }
    public void setUDF_CHAR11(String value) { udfColumn.put("UDF_CHAR11", value); }
    public String getUDF_CHAR12() { return udfColumn.get("UDF_CHAR12"); }
    public void setUDF_CHAR12(String value) { udfColumn.put("UDF_CHAR12", value); }
    /**
     * LONG, DATE and COST columns are held as text, like the CHAR ones. No number or date is
     * parsed here, so "12.50" set for UDF_COST1 reads back as that same string, and a malformed
     * value is not caught by this class.
     */
    public String getUDF_LONG1() { return udfColumn.get("UDF_LONG1"); }
    public void setUDF_LONG1(String value) { udfColumn.put("UDF_LONG1", value); }
    public String getUDF_LONG2() { return udfColumn.get("UDF_LONG2"); }
    public void setUDF_LONG2(String value) { udfColumn.put("UDF_LONG2", value); }
    public String getUDF_LONG3() { return udfColumn.get("UDF_LONG3"); }
    public void setUDF_LONG3(String value) { udfColumn.put("UDF_LONG3", value); }
    public String getUDF_LONG4() { return udfColumn.get("UDF_LONG4"); }
    public void setUDF_LONG4(String value) { udfColumn.put("UDF_LONG4", value); }
    /**
     * Date values stay in whatever format the sender used; nothing here converts them to a time
     * value or checks them against a pattern.
     */
    public String getUDF_DATE1() { return udfColumn.get("UDF_DATE1"); }
    public void setUDF_DATE1(String value) { udfColumn.put("UDF_DATE1", value); }
    public String getUDF_DATE2() { return udfColumn.get("UDF_DATE2"); }
    public void setUDF_DATE2(String value) { udfColumn.put("UDF_DATE2", value); }
    public String getUDF_DATE3() { return udfColumn.get("UDF_DATE3"); }
    public void setUDF_DATE3(String value) { udfColumn.put("UDF_DATE3", value); }
    public String getUDF_DATE4() { return udfColumn.get("UDF_DATE4"); }
    public void setUDF_DATE4(String value) { udfColumn.put("UDF_DATE4", value); }
    /**
     * The map can hold at most the 24 keys these methods name (12 CHAR and 4 each of LONG, DATE
     * and COST), because only these methods write to the private map.
     */
    public String getUDF_COST1() { return udfColumn.get("UDF_COST1"); }
    public void setUDF_COST1(String value) { udfColumn.put("UDF_COST1", value); }
    public String getUDF_COST2() { return udfColumn.get("UDF_COST2"); }
    public void setUDF_COST2(String value) { udfColumn.put("UDF_COST2", value); }
    public String getUDF_COST3() { return udfColumn.get("UDF_COST3"); }
    public void setUDF_COST3(String value) { udfColumn.put("UDF_COST3", value); }
    public String getUDF_COST4() { return udfColumn.get("UDF_COST4"); }
    public void setUDF_COST4(String value) { udfColumn.put("UDF_COST4", value); }
}
