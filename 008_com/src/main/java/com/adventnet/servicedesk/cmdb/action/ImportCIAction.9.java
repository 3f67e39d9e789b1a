package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.servicedesk.asset.form.AddWorkstationForm;
import com.adventnet.servicedesk.cmdb.form.ImportCIForm;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import org.apache.struts.action.Action;

/**
 * Copies user-defined field values from a parsed CSV row onto a workstation
 * form, converting date fields to the yyyy-MM-dd format along the way.
 */
public class ImportCIAction extends Action {

	/**
	 * Copies each mapped CSV column from one parsed row onto the matching user-defined field of
	 * wsForm, and returns that same instance changed in place. Workstation fields 1 to 44 are
	 * handled first, then asset fields 1 to 44, all by one rule. The mapping from cif is a column
	 * index held as a string. A null mapping or "-1" leaves the field as it was, an empty cell
	 * clears it to null, and any other cell is stored. Positions 9, 10, 19, 20, 33 to 36, 43 and
	 * 44 in both groups are rewritten as yyyy-MM-dd dates. Every other position is stored exactly
	 * as the cell text, with no trimming or type check.
	 */
	private AddWorkstationForm updateWSUDFForm(ImportCIForm cif,AddWorkstationForm wsForm,HttpServletRequest req,Vector data) throws Exception {
		// Any failure stops the copy at the field that raised it. Fields handled earlier stay set
		// on wsForm, so a caller that catches the exception holds a partly updated form.
		try {
			/** ** ** ** ** Workstation Details **  ** ** ** **/
			String wsUDF_Long1 = cif.getUdfName1();
			// The skip test compares text, so only the exact string "-1" means unmapped. A value
			// such as "-01" or "-1 " passes this test and then fails below: parseInt rejects the
			// trailing space, and Vector.get rejects index -1.
			if(wsUDF_Long1!=null && !"-1".equals(wsUDF_Long1)){
				// The index is zero-based into the row, so a mapping of "3" reads data.get(3), the
				// fourth cell. An index at or past data.size() throws
				// ArrayIndexOutOfBoundsException, so a short row fails on the first mapping beyond
				// its length. A cell that is not a String fails the cast. Two mappings may name
				// the same column, and both fields then get the same value.
				String csvwsUDF_Long1 = (String)data.get(Integer.parseInt(wsUDF_Long1));
				// A null cell also passes this test and is stored as null, which gives the same
				// result as the empty-cell branch for plain fields.
				if(!"".equals(csvwsUDF_Long1)){
					// Leading and trailing spaces in the cell reach the form unchanged, and a cell
					// holding only spaces is stored rather than cleared.
					wsForm.setUdfName1(csvwsUDF_Long1);
				}else{
					// Setting null rather than skipping means an empty cell clears whatever the
					// form held before. An unmapped column, by contrast, keeps the earlier value.
					wsForm.setUdfName1(null);
				}
			}
			String wsUDF_Long2 = cif.getUdfName2();
			if(wsUDF_Long2!=null && !"-1".equals(wsUDF_Long2)){
				String csvwsUDF_Long2 = (String)data.get(Integer.parseInt(wsUDF_Long2));
				if(!"".equals(csvwsUDF_Long2)){
					wsForm.setUdfName2(csvwsUDF_Long2);
				}else{
					wsForm.setUdfName2(null);
				}
			}
			String wsUDF_Char1 = cif.getUdfName3();
			if(wsUDF_Char1!=null && !"-1".equals(wsUDF_Char1)){
				String csvwsUDF_Char1 = (String)data.get(Integer.parseInt(wsUDF_Char1));
				if(!"".equals(csvwsUDF_Char1)){
					wsForm.setUdfName3(csvwsUDF_Char1);
				}else{
					wsForm.setUdfName3(null);
				}
			}
			String wsUDF_Char2 = cif.getUdfName4();
			if(wsUDF_Char2!=null && !"-1".equals(wsUDF_Char2)){
				String csvwsUDF_Char2 = (String)data.get(Integer.parseInt(wsUDF_Char2));
				if(!"".equals(csvwsUDF_Char2)){
					wsForm.setUdfName4(csvwsUDF_Char2);
				}else{
					wsForm.setUdfName4(null);
				}
			}
			String wsUDF_Char3 = cif.getUdfName5();
			if(wsUDF_Char3!=null && !"-1".equals(wsUDF_Char3)){
				String csvwsUDF_Char3 = (String)data.get(Integer.parseInt(wsUDF_Char3));
				if(!"".equals(csvwsUDF_Char3)){
					wsForm.setUdfName5(csvwsUDF_Char3);
				}else{
					wsForm.setUdfName5(null);
				}
			}
			String wsUDF_Char4 = cif.getUdfName6();
			if(wsUDF_Char4!=null && !"-1".equals(wsUDF_Char4)){
				String csvwsUDF_Char4 = (String)data.get(Integer.parseInt(wsUDF_Char4));
				if(!"".equals(csvwsUDF_Char4)){
					wsForm.setUdfName6(csvwsUDF_Char4);
				}else{
					wsForm.setUdfName6(null);
				}
			}
			String wsUDF_Char5 = cif.getUdfName7();
			if(wsUDF_Char5!=null && !"-1".equals(wsUDF_Char5)){
				String csvwsUDF_Char5 = (String)data.get(Integer.parseInt(wsUDF_Char5));
				if(!"".equals(csvwsUDF_Char5)){
					wsForm.setUdfName7(csvwsUDF_Char5);
				}else{
					wsForm.setUdfName7(null);
				}
			}
			String wsUDF_Char6 = cif.getUdfName8();
			if(wsUDF_Char6!=null && !"-1".equals(wsUDF_Char6)){
				String csvwsUDF_Char6 = (String)data.get(Integer.parseInt(wsUDF_Char6));
				if(!"".equals(csvwsUDF_Char6)){
					wsForm.setUdfName8(csvwsUDF_Char6);
				}else{
					wsForm.setUdfName8(null);
				}
			}
			// One pattern, read once, serves every date column of both groups, so all date cells
			// in a row must use the same layout. A null or malformed pattern does not fail here.
			// It fails in the SimpleDateFormat constructor, and only once a non-empty date cell is
			// reached, so rows whose date cells are all empty or unmapped never hit it.
			String dateFormat = cif.getDateFormat(); //format of the date which the user selected 
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE1 = cif.getUdfName9();
			// This is the first date field. It follows the same mapping rules as the plain fields,
			// but a non-empty cell is parsed with the selected pattern and stored as yyyy-MM-dd.
			if(wsUDF_DATE1!=null && !"-1".equals(wsUDF_DATE1)){
				String csvwsUDF_DATE1 = (String)data.get(Integer.parseInt(wsUDF_DATE1));
				// Unlike in the plain fields, a null cell is not harmless here. It passes this
				// test, and parse then throws.
				if(!"".equals(csvwsUDF_DATE1)){
					// A fresh formatter per cell keeps each parse independent. SimpleDateFormat
					// holds mutable state and is not safe to share across threads.
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					// parse is lenient by default and stops at the end of the pattern. With
					// "dd/MM/yyyy", a month of 13 rolls into month 1 of the next year, and any
					// text after the year is ignored. ParseException is raised only when the text
					// cannot be matched from its start.
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE1); 
					// Both formatters use the default time zone and locale, so the parsed day is
					// written back as the same day. Giving only one of them another time zone
					// could move the stored day by one.
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					// The result always has a four-digit year and two-digit month and day,
					// whatever the input layout. With a "yy" input pattern, SimpleDateFormat
					// places the year within 80 years before and 20 years after the moment the
					// formatter was created.
					csvwsUDF_DATE1 = sdfDestination.format(date);
					wsForm.setUdfName9(csvwsUDF_DATE1);
				}else{
					wsForm.setUdfName9(null);
				}
			}
			String wsUDF_DATE2 = cif.getUdfName10();
			// This field uses the same conversion and the same selected pattern as position 9.
			if(wsUDF_DATE2!=null && !"-1".equals(wsUDF_DATE2)){
				String csvwsUDF_DATE2 = (String)data.get(Integer.parseInt(wsUDF_DATE2));
				if(!"".equals(csvwsUDF_DATE2)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE2); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE2 = sdfDestination.format(date);
					wsForm.setUdfName10(csvwsUDF_DATE2);
				}else{
					wsForm.setUdfName10(null);
				}
			}
			String wsUDF_Long3 = cif.getUdfName11();
			if(wsUDF_Long3!=null && !"-1".equals(wsUDF_Long3)){
				String csvwsUDF_Long3 = (String)data.get(Integer.parseInt(wsUDF_Long3));
				if(!"".equals(csvwsUDF_Long3)){
					wsForm.setUdfName11(csvwsUDF_Long3);
				}else{
					wsForm.setUdfName11(null);
				}
			}
			String wsUDF_Long4 = cif.getUdfName12();
			if(wsUDF_Long4!=null && !"-1".equals(wsUDF_Long4)){
				String csvwsUDF_Long4 = (String)data.get(Integer.parseInt(wsUDF_Long4));
				if(!"".equals(csvwsUDF_Long4)){
					wsForm.setUdfName12(csvwsUDF_Long4);
				}else{
					wsForm.setUdfName12(null);
				}
			}
			String wsUDF_Char7 = cif.getUdfName13();
			if(wsUDF_Char7!=null && !"-1".equals(wsUDF_Char7)){
				String csvwsUDF_Char7 = (String)data.get(Integer.parseInt(wsUDF_Char7));
				if(!"".equals(csvwsUDF_Char7)){
					wsForm.setUdfName13(csvwsUDF_Char7);
				}else{
					wsForm.setUdfName13(null);
				}
			}
			String wsUDF_Char8 = cif.getUdfName14();
			if(wsUDF_Char8!=null && !"-1".equals(wsUDF_Char8)){
				String csvwsUDF_Char8 = (String)data.get(Integer.parseInt(wsUDF_Char8));
				if(!"".equals(csvwsUDF_Char8)){
					wsForm.setUdfName14(csvwsUDF_Char8);
				}else{
					wsForm.setUdfName14(null);
				}
			}
			String wsUDF_Char9 = cif.getUdfName15();
			if(wsUDF_Char9!=null && !"-1".equals(wsUDF_Char9)){
				String csvwsUDF_Char9 = (String)data.get(Integer.parseInt(wsUDF_Char9));
				if(!"".equals(csvwsUDF_Char9)){
					wsForm.setUdfName15(csvwsUDF_Char9);
				}else{
					wsForm.setUdfName15(null);
				}
			}
			String wsUDF_Char10 = cif.getUdfName16();
			if(wsUDF_Char10!=null && !"-1".equals(wsUDF_Char10)){
				String csvwsUDF_Char10 = (String)data.get(Integer.parseInt(wsUDF_Char10));
				if(!"".equals(csvwsUDF_Char10)){
					wsForm.setUdfName16(csvwsUDF_Char10);
				}else{
					wsForm.setUdfName16(null);
				}
			}
			String wsUDF_Char11 = cif.getUdfName17();
			if(wsUDF_Char11!=null && !"-1".equals(wsUDF_Char11)){
				String csvwsUDF_Char11 = (String)data.get(Integer.parseInt(wsUDF_Char11));
				if(!"".equals(csvwsUDF_Char11)){
					wsForm.setUdfName17(csvwsUDF_Char11);
				}else{
					wsForm.setUdfName17(null);
				}
			}
			String wsUDF_Char12 = cif.getUdfName18();
			if(wsUDF_Char12!=null && !"-1".equals(wsUDF_Char12)){
				String csvwsUDF_Char12 = (String)data.get(Integer.parseInt(wsUDF_Char12));
				if(!"".equals(csvwsUDF_Char12)){
					wsForm.setUdfName18(csvwsUDF_Char12);
				}else{
					wsForm.setUdfName18(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE3 = cif.getUdfName19();
			// Positions 19 and 20 use the same date conversion. A parse failure here leaves
			// positions 1 to 18 already written on the form.
			if(wsUDF_DATE3!=null && !"-1".equals(wsUDF_DATE3)){
				String csvwsUDF_DATE3 = (String)data.get(Integer.parseInt(wsUDF_DATE3));
				if(!"".equals(csvwsUDF_DATE3)){					
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE3); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE3 = sdfDestination.format(date);
					wsForm.setUdfName19(csvwsUDF_DATE3);
				}else{
					wsForm.setUdfName19(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE4 = cif.getUdfName20();
			if(wsUDF_DATE4!=null && !"-1".equals(wsUDF_DATE4)){
				String csvwsUDF_DATE4 = (String)data.get(Integer.parseInt(wsUDF_DATE4));
				if(!"".equals(csvwsUDF_DATE4)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE4); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE4 = sdfDestination.format(date);
					wsForm.setUdfName20(csvwsUDF_DATE4);
				}else{
					wsForm.setUdfName20(null);
				}
			}
			String wsUDF_Char13 = cif.getUdfName21();
			if(wsUDF_Char13!=null && !"-1".equals(wsUDF_Char13)){
				String csvwsUDF_Char13 = (String)data.get(Integer.parseInt(wsUDF_Char13));
				if(!"".equals(csvwsUDF_Char13)){
					wsForm.setUdfName21(csvwsUDF_Char13);
				}else{
					wsForm.setUdfName21(null);
				}
			}
			String wsUDF_Char14 = cif.getUdfName22();
			if(wsUDF_Char14!=null && !"-1".equals(wsUDF_Char14)){
				String csvwsUDF_Char14 = (String)data.get(Integer.parseInt(wsUDF_Char14));
				if(!"".equals(csvwsUDF_Char14)){
					wsForm.setUdfName22(csvwsUDF_Char14);
				}else{
					wsForm.setUdfName22(null);
				}
			}
			String wsUDF_Char15 = cif.getUdfName23();
			if(wsUDF_Char15!=null && !"-1".equals(wsUDF_Char15)){
				String csvwsUDF_Char15 = (String)data.get(Integer.parseInt(wsUDF_Char15));
				if(!"".equals(csvwsUDF_Char15)){
					wsForm.setUdfName23(csvwsUDF_Char15);
				}else{
					wsForm.setUdfName23(null);
				}
			}
			String wsUDF_Char16 = cif.getUdfName24();
			if(wsUDF_Char16!=null && !"-1".equals(wsUDF_Char16)){
				String csvwsUDF_Char16 = (String)data.get(Integer.parseInt(wsUDF_Char16));
				if(!"".equals(csvwsUDF_Char16)){
					wsForm.setUdfName24(csvwsUDF_Char16);
				}else{
					wsForm.setUdfName24(null);
				}
			}
			String wsUDF_Char17 = cif.getUdfName25();
			if(wsUDF_Char17!=null && !"-1".equals(wsUDF_Char17)){
				String csvwsUDF_Char17 = (String)data.get(Integer.parseInt(wsUDF_Char17));
				if(!"".equals(csvwsUDF_Char17)){
					wsForm.setUdfName25(csvwsUDF_Char17);
				}else{
					wsForm.setUdfName25(null);
				}
			}
			String wsUDF_Char18 = cif.getUdfName26();
			if(wsUDF_Char18!=null && !"-1".equals(wsUDF_Char18)){
				String csvwsUDF_Char18 = (String)data.get(Integer.parseInt(wsUDF_Char18));
				if(!"".equals(csvwsUDF_Char18)){
					wsForm.setUdfName26(csvwsUDF_Char18);
				}else{
					wsForm.setUdfName26(null);
				}
			}
			String wsUDF_Char19 = cif.getUdfName27();
			if(wsUDF_Char19!=null && !"-1".equals(wsUDF_Char19)){
				String csvwsUDF_Char19 = (String)data.get(Integer.parseInt(wsUDF_Char19));
				if(!"".equals(csvwsUDF_Char19)){
					wsForm.setUdfName27(csvwsUDF_Char19);
				}else{
					wsForm.setUdfName27(null);
				}
			}
			String wsUDF_Char20 = cif.getUdfName28();
			if(wsUDF_Char20!=null && !"-1".equals(wsUDF_Char20)){
				String csvwsUDF_Char20 = (String)data.get(Integer.parseInt(wsUDF_Char20));
				if(!"".equals(csvwsUDF_Char20)){
					wsForm.setUdfName28(csvwsUDF_Char20);
				}else{
					wsForm.setUdfName28(null);
				}
			}
			String wsUDF_Char21 = cif.getUdfName29();
			if(wsUDF_Char21!=null && !"-1".equals(wsUDF_Char21)){
				String csvwsUDF_Char21 = (String)data.get(Integer.parseInt(wsUDF_Char21));
				if(!"".equals(csvwsUDF_Char21)){
					wsForm.setUdfName29(csvwsUDF_Char21);
				}else{
					wsForm.setUdfName29(null);
				}
			}
			String wsUDF_Char22 = cif.getUdfName30();
			if(wsUDF_Char22!=null && !"-1".equals(wsUDF_Char22)){
				String csvwsUDF_Char22 = (String)data.get(Integer.parseInt(wsUDF_Char22));
				if(!"".equals(csvwsUDF_Char22)){
					wsForm.setUdfName30(csvwsUDF_Char22);
				}else{
					wsForm.setUdfName30(null);
				}
			}
			String wsUDF_Char23 = cif.getUdfName31();
			if(wsUDF_Char23!=null && !"-1".equals(wsUDF_Char23)){
				String csvwsUDF_Char23 = (String)data.get(Integer.parseInt(wsUDF_Char23));
				if(!"".equals(csvwsUDF_Char23)){
					wsForm.setUdfName31(csvwsUDF_Char23);
				}else{
					wsForm.setUdfName31(null);
				}
			}
			String wsUDF_Char24 = cif.getUdfName32();
			if(wsUDF_Char24!=null && !"-1".equals(wsUDF_Char24)){
				String csvwsUDF_Char24 = (String)data.get(Integer.parseInt(wsUDF_Char24));
				if(!"".equals(csvwsUDF_Char24)){
					wsForm.setUdfName32(csvwsUDF_Char24);
				}else{
					wsForm.setUdfName32(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE5 = cif.getUdfName33();
			// Positions 33 to 36 form the longest run of date fields. Each is parsed on its own,
			// so the first bad cell stops the run, and the ones before it stay converted.
			if(wsUDF_DATE5!=null && !"-1".equals(wsUDF_DATE5)){
				String csvwsUDF_DATE5 = (String)data.get(Integer.parseInt(wsUDF_DATE5));
				if(!"".equals(csvwsUDF_DATE5)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE5); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE5 = sdfDestination.format(date);
					wsForm.setUdfName33(csvwsUDF_DATE5);
				}else{
					wsForm.setUdfName33(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE6 = cif.getUdfName34();
			if(wsUDF_DATE6!=null && !"-1".equals(wsUDF_DATE6)){
				String csvwsUDF_DATE6 = (String)data.get(Integer.parseInt(wsUDF_DATE6));
				if(!"".equals(csvwsUDF_DATE6)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE6); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE6 = sdfDestination.format(date);
					wsForm.setUdfName34(csvwsUDF_DATE6);
				}else{
					wsForm.setUdfName34(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE7 = cif.getUdfName35();
			if(wsUDF_DATE7!=null && !"-1".equals(wsUDF_DATE7)){
				String csvwsUDF_DATE7 = (String)data.get(Integer.parseInt(wsUDF_DATE7));
				if(!"".equals(csvwsUDF_DATE7)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE7); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE7 = sdfDestination.format(date);
					wsForm.setUdfName35(csvwsUDF_DATE7);
				}else{
					wsForm.setUdfName35(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE8 = cif.getUdfName36();
			if(wsUDF_DATE8!=null && !"-1".equals(wsUDF_DATE8)){
				String csvwsUDF_DATE8 = (String)data.get(Integer.parseInt(wsUDF_DATE8));
				if(!"".equals(csvwsUDF_DATE8)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE8); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE8 = sdfDestination.format(date);
					wsForm.setUdfName36(csvwsUDF_DATE8);
				}else{
					wsForm.setUdfName36(null);
				}
			}
			// From here to position 42, cells are again copied as plain text with no conversion.
			String wsUDF_Long5 = cif.getUdfName37();
			if(wsUDF_Long5!=null && !"-1".equals(wsUDF_Long5)){
				String csvwsUDF_Long5 = (String)data.get(Integer.parseInt(wsUDF_Long5));
				if(!"".equals(csvwsUDF_Long5)){
					wsForm.setUdfName37(csvwsUDF_Long5);
				}else{
					wsForm.setUdfName37(null);
				}
			}
			String wsUDF_Long6 = cif.getUdfName38();
			if(wsUDF_Long6!=null && !"-1".equals(wsUDF_Long6)){
				String csvwsUDF_Long6 = (String)data.get(Integer.parseInt(wsUDF_Long6));
				if(!"".equals(csvwsUDF_Long6)){
					wsForm.setUdfName38(csvwsUDF_Long6);
				}else{
					wsForm.setUdfName38(null);
				}
			}
			String wsUDF_Long7 = cif.getUdfName39();
			if(wsUDF_Long7!=null && !"-1".equals(wsUDF_Long7)){
				String csvwsUDF_Long7 = (String)data.get(Integer.parseInt(wsUDF_Long7));
				if(!"".equals(csvwsUDF_Long7)){
					wsForm.setUdfName39(csvwsUDF_Long7);
				}else{
					wsForm.setUdfName39(null);
				}
			}
			String wsUDF_Long8 = cif.getUdfName40();
			if(wsUDF_Long8!=null && !"-1".equals(wsUDF_Long8)){
				String csvwsUDF_Long8 = (String)data.get(Integer.parseInt(wsUDF_Long8));
				if(!"".equals(csvwsUDF_Long8)){
					wsForm.setUdfName40(csvwsUDF_Long8);
				}else{
					wsForm.setUdfName40(null);
				}
			}
			String wsUDF_Long9 = cif.getUdfName41();
			if(wsUDF_Long9!=null && !"-1".equals(wsUDF_Long9)){
				String csvwsUDF_Long9 = (String)data.get(Integer.parseInt(wsUDF_Long9));
				if(!"".equals(csvwsUDF_Long9)){
					wsForm.setUdfName41(csvwsUDF_Long9);
				}else{
					wsForm.setUdfName41(null);
				}
			}
			String wsUDF_Long10 = cif.getUdfName42();
			if(wsUDF_Long10!=null && !"-1".equals(wsUDF_Long10)){
				String csvwsUDF_Long10 = (String)data.get(Integer.parseInt(wsUDF_Long10));
				if(!"".equals(csvwsUDF_Long10)){
					wsForm.setUdfName42(csvwsUDF_Long10);
				}else{
					wsForm.setUdfName42(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE9 = cif.getUdfName43();
			// Positions 43 and 44 are the last workstation date fields. A failure here skips the
			// whole asset group below.
			if(wsUDF_DATE9!=null && !"-1".equals(wsUDF_DATE9)){
				String csvwsUDF_DATE9 = (String)data.get(Integer.parseInt(wsUDF_DATE9));
				if(!"".equals(csvwsUDF_DATE9)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE9); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE9 = sdfDestination.format(date);
					wsForm.setUdfName43(csvwsUDF_DATE9);
				}else{
					wsForm.setUdfName43(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String wsUDF_DATE10 = cif.getUdfName44();
			if(wsUDF_DATE10!=null && !"-1".equals(wsUDF_DATE10)){
				String csvwsUDF_DATE10 = (String)data.get(Integer.parseInt(wsUDF_DATE10));
				if(!"".equals(csvwsUDF_DATE10)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvwsUDF_DATE10); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvwsUDF_DATE10 = sdfDestination.format(date);
					wsForm.setUdfName44(csvwsUDF_DATE10);
				}else{
					wsForm.setUdfName44(null);
				}
			}
			
			//For getting values of Asset details 
			
			String assetUDF_Long1 = cif.getAssetudfName1();
			// The asset fields read the same row with the same dateFormat and the same rules, and
			// write to the asset setters of the same wsForm. Any failure among the workstation
			// fields means none of these run.
			if(assetUDF_Long1!=null && !"-1".equals(assetUDF_Long1)){
				String csvassetUDF_Long1 = (String)data.get(Integer.parseInt(assetUDF_Long1));
				if(!"".equals(csvassetUDF_Long1)){
					wsForm.setAssetudfName1(csvassetUDF_Long1);
				}else{
					wsForm.setAssetudfName1(null);
				}
			}
			String assetUDF_Long2 = cif.getAssetudfName2();
			if(assetUDF_Long2!=null && !"-1".equals(assetUDF_Long2)){
				String csvassetUDF_Long2 = (String)data.get(Integer.parseInt(assetUDF_Long2));
				if(!"".equals(csvassetUDF_Long2)){
					wsForm.setAssetudfName2(csvassetUDF_Long2);
				}else{
					wsForm.setAssetudfName2(null);
				}
			}
			String assetUDF_Char1 = cif.getAssetudfName3();
			if(assetUDF_Char1!=null && !"-1".equals(assetUDF_Char1)){
				String csvassetUDF_Char1 = (String)data.get(Integer.parseInt(assetUDF_Char1));
				if(!"".equals(csvassetUDF_Char1)){
					wsForm.setAssetudfName3(csvassetUDF_Char1);
				}else{
					wsForm.setAssetudfName3(null);
				}
			}
			String assetUDF_Char2 = cif.getAssetudfName4();
			if(assetUDF_Char2!=null && !"-1".equals(assetUDF_Char2)){
				String csvassetUDF_Char2 = (String)data.get(Integer.parseInt(assetUDF_Char2));
				if(!"".equals(csvassetUDF_Char2)){
					wsForm.setAssetudfName4(csvassetUDF_Char2);
				}else{
					wsForm.setAssetudfName4(null);
				}
			}
			String assetUDF_Char3 = cif.getAssetudfName5();
			if(assetUDF_Char3!=null && !"-1".equals(assetUDF_Char3)){
				String csvassetUDF_Char3 = (String)data.get(Integer.parseInt(assetUDF_Char3));
				if(!"".equals(csvassetUDF_Char3)){
					wsForm.setAssetudfName5(csvassetUDF_Char3);
				}else{
					wsForm.setAssetudfName5(null);
				}
			}
			String assetUDF_Char4 = cif.getAssetudfName6();
			if(assetUDF_Char4!=null && !"-1".equals(assetUDF_Char4)){
				String csvassetUDF_Char4 = (String)data.get(Integer.parseInt(assetUDF_Char4));
				if(!"".equals(csvassetUDF_Char4)){
					wsForm.setAssetudfName6(csvassetUDF_Char4);
				}else{
					wsForm.setAssetudfName6(null);
				}
			}
			String assetUDF_Char5 = cif.getAssetudfName7();
			if(assetUDF_Char5!=null && !"-1".equals(assetUDF_Char5)){
				String csvassetUDF_Char5 = (String)data.get(Integer.parseInt(assetUDF_Char5));
				if(!"".equals(csvassetUDF_Char5)){
					wsForm.setAssetudfName7(csvassetUDF_Char5);
				}else{
					wsForm.setAssetudfName7(null);
				}
			}
			String assetUDF_Char6 = cif.getAssetudfName8();
			if(assetUDF_Char6!=null && !"-1".equals(assetUDF_Char6)){
				String csvassetUDF_Char6 = (String)data.get(Integer.parseInt(assetUDF_Char6));
				if(!"".equals(csvassetUDF_Char6)){
					wsForm.setAssetudfName8(csvassetUDF_Char6);
				}else{
					wsForm.setAssetudfName8(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE1 = cif.getAssetudfName9();
			// The asset date positions mirror the workstation ones (9, 10, 19, 20, 33 to 36, 43,
			// 44), so a mapping change on one side usually needs the matching change on the other.
			if(assetUDF_DATE1!=null && !"-1".equals(assetUDF_DATE1)){
				String csvassetUDF_DATE1 = (String)data.get(Integer.parseInt(assetUDF_DATE1));
				if(!"".equals(csvassetUDF_DATE1)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE1); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE1 = sdfDestination.format(date);
					wsForm.setAssetudfName9(csvassetUDF_DATE1);
				}else{
					wsForm.setAssetudfName9(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE2 = cif.getAssetudfName10();
			if(assetUDF_DATE2!=null && !"-1".equals(assetUDF_DATE2)){
				String csvassetUDF_DATE2 = (String)data.get(Integer.parseInt(assetUDF_DATE2));
				if(!"".equals(csvassetUDF_DATE2)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE2); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE2 = sdfDestination.format(date);
					wsForm.setAssetudfName10(csvassetUDF_DATE2);
				}else{
					wsForm.setAssetudfName10(null);
				}
			}
			// As on the workstation side, positions 11 and 12 go back to plain text copies after
			// the date pair at 9 and 10.
			String assetUDF_Long3 = cif.getAssetudfName11();
			if(assetUDF_Long3!=null && !"-1".equals(assetUDF_Long3)){
				String csvassetUDF_Long3 = (String)data.get(Integer.parseInt(assetUDF_Long3));
				if(!"".equals(csvassetUDF_Long3)){
					wsForm.setAssetudfName11(csvassetUDF_Long3);
				}else{
					wsForm.setAssetudfName11(null);
				}
			}
			String assetUDF_Long4 = cif.getAssetudfName12();
			if(assetUDF_Long4!=null && !"-1".equals(assetUDF_Long4)){
				String csvassetUDF_Long4 = (String)data.get(Integer.parseInt(assetUDF_Long4));
				if(!"".equals(csvassetUDF_Long4)){
					wsForm.setAssetudfName12(csvassetUDF_Long4);
				}else{
					wsForm.setAssetudfName12(null);
				}
			}
			String assetUDF_Char7 = cif.getAssetudfName13();
			if(assetUDF_Char7!=null && !"-1".equals(assetUDF_Char7)){
				String csvassetUDF_Char7 = (String)data.get(Integer.parseInt(assetUDF_Char7));
				if(!"".equals(csvassetUDF_Char7)){
					wsForm.setAssetudfName13(csvassetUDF_Char7);
				}else{
					wsForm.setAssetudfName13(null);
				}
			}
			String assetUDF_Char8 = cif.getAssetudfName14();
			if(assetUDF_Char8!=null && !"-1".equals(assetUDF_Char8)){
				String csvassetUDF_Char8 = (String)data.get(Integer.parseInt(assetUDF_Char8));
				if(!"".equals(csvassetUDF_Char8)){
					wsForm.setAssetudfName14(csvassetUDF_Char8);
				}else{
					wsForm.setAssetudfName14(null);
				}
			}
			String assetUDF_Char9 = cif.getAssetudfName15();
			if(assetUDF_Char9!=null && !"-1".equals(assetUDF_Char9)){
				String csvassetUDF_Char9 = (String)data.get(Integer.parseInt(assetUDF_Char9));
				if(!"".equals(csvassetUDF_Char9)){
					wsForm.setAssetudfName15(csvassetUDF_Char9);
				}else{
					wsForm.setAssetudfName15(null);
				}
			}
			String assetUDF_Char10 = cif.getAssetudfName16();
			if(assetUDF_Char10!=null && !"-1".equals(assetUDF_Char10)){
				String csvassetUDF_Char10 = (String)data.get(Integer.parseInt(assetUDF_Char10));
				if(!"".equals(csvassetUDF_Char10)){
					wsForm.setAssetudfName16(csvassetUDF_Char10);
				}else{
					wsForm.setAssetudfName16(null);
				}
			}
			String assetUDF_Char11 = cif.getAssetudfName17();
			if(assetUDF_Char11!=null && !"-1".equals(assetUDF_Char11)){
				String csvassetUDF_Char11 = (String)data.get(Integer.parseInt(assetUDF_Char11));
				if(!"".equals(csvassetUDF_Char11)){
					wsForm.setAssetudfName17(csvassetUDF_Char11);
				}else{
					wsForm.setAssetudfName17(null);
				}
			}
			String assetUDF_Char12 = cif.getAssetudfName18();
			if(assetUDF_Char12!=null && !"-1".equals(assetUDF_Char12)){
				String csvassetUDF_Char12 = (String)data.get(Integer.parseInt(assetUDF_Char12));
				if(!"".equals(csvassetUDF_Char12)){
					wsForm.setAssetudfName18(csvassetUDF_Char12);
				}else{
					wsForm.setAssetudfName18(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE3 = cif.getAssetudfName19();
			if(assetUDF_DATE3!=null && !"-1".equals(assetUDF_DATE3)){
				String csvassetUDF_DATE3 = (String)data.get(Integer.parseInt(assetUDF_DATE3));
				if(!"".equals(csvassetUDF_DATE3)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE3); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE3 = sdfDestination.format(date);
					wsForm.setAssetudfName19(csvassetUDF_DATE3);
				}else{
					wsForm.setAssetudfName19(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE4 = cif.getAssetudfName20();
			if(assetUDF_DATE4!=null && !"-1".equals(assetUDF_DATE4)){
				String csvassetUDF_DATE4 = (String)data.get(Integer.parseInt(assetUDF_DATE4));
				if(!"".equals(csvassetUDF_DATE4)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE4); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE4 = sdfDestination.format(date);
					wsForm.setAssetudfName20(csvassetUDF_DATE4);
				}else{
					wsForm.setAssetudfName20(null);
				}
			}
			String assetUDF_Char13 = cif.getAssetudfName21();
			if(assetUDF_Char13!=null && !"-1".equals(assetUDF_Char13)){
				String csvassetUDF_Char13 = (String)data.get(Integer.parseInt(assetUDF_Char13));
				if(!"".equals(csvassetUDF_Char13)){
					wsForm.setAssetudfName21(csvassetUDF_Char13);
				}else{
					wsForm.setAssetudfName21(null);
				}
			}
			String assetUDF_Char14 = cif.getAssetudfName22();
			if(assetUDF_Char14!=null && !"-1".equals(assetUDF_Char14)){
				String csvassetUDF_Char14 = (String)data.get(Integer.parseInt(assetUDF_Char14));
				if(!"".equals(csvassetUDF_Char14)){
					wsForm.setAssetudfName22(csvassetUDF_Char14);
				}else{
					wsForm.setAssetudfName22(null);
				}
			}
			String assetUDF_Char15 = cif.getAssetudfName23();
			if(assetUDF_Char15!=null && !"-1".equals(assetUDF_Char15)){
				String csvassetUDF_Char15 = (String)data.get(Integer.parseInt(assetUDF_Char15));
				if(!"".equals(csvassetUDF_Char15)){
					wsForm.setAssetudfName23(csvassetUDF_Char15);
				}else{
					wsForm.setAssetudfName23(null);
				}
			}
			String assetUDF_Char16 = cif.getAssetudfName24();
			if(assetUDF_Char16!=null && !"-1".equals(assetUDF_Char16)){
				String csvassetUDF_Char16 = (String)data.get(Integer.parseInt(assetUDF_Char16));
				if(!"".equals(csvassetUDF_Char16)){
					wsForm.setAssetudfName24(csvassetUDF_Char16);
				}else{
					wsForm.setAssetudfName24(null);
				}
			}
			String assetUDF_Char17 = cif.getAssetudfName25();
			if(assetUDF_Char17!=null && !"-1".equals(assetUDF_Char17)){
				String csvassetUDF_Char17 = (String)data.get(Integer.parseInt(assetUDF_Char17));
				if(!"".equals(csvassetUDF_Char17)){
					wsForm.setAssetudfName25(csvassetUDF_Char17);
				}else{
					wsForm.setAssetudfName25(null);
				}
			}
			String assetUDF_Char18 = cif.getAssetudfName26();
			if(assetUDF_Char18!=null && !"-1".equals(assetUDF_Char18)){
				String csvassetUDF_Char18 = (String)data.get(Integer.parseInt(assetUDF_Char18));
				if(!"".equals(csvassetUDF_Char18)){
					wsForm.setAssetudfName26(csvassetUDF_Char18);
				}else{
					wsForm.setAssetudfName26(null);
				}
			}
			String assetUDF_Char19 = cif.getAssetudfName27();
			if(assetUDF_Char19!=null && !"-1".equals(assetUDF_Char19)){
				String csvassetUDF_Char19 = (String)data.get(Integer.parseInt(assetUDF_Char19));
				if(!"".equals(csvassetUDF_Char19)){
					wsForm.setAssetudfName27(csvassetUDF_Char19);
				}else{
					wsForm.setAssetudfName27(null);
				}
			}
			String assetUDF_Char20 = cif.getAssetudfName28();
			if(assetUDF_Char20!=null && !"-1".equals(assetUDF_Char20)){
				String csvassetUDF_Char20 = (String)data.get(Integer.parseInt(assetUDF_Char20));
				if(!"".equals(csvassetUDF_Char20)){
					wsForm.setAssetudfName28(csvassetUDF_Char20);
				}else{
					wsForm.setAssetudfName28(null);
				}
			}
			String assetUDF_Char21 = cif.getAssetudfName29();
			if(assetUDF_Char21!=null && !"-1".equals(assetUDF_Char21)){
				String csvassetUDF_Char21 = (String)data.get(Integer.parseInt(assetUDF_Char21));
				if(!"".equals(csvassetUDF_Char21)){
					wsForm.setAssetudfName29(csvassetUDF_Char21);
				}else{
					wsForm.setAssetudfName29(null);
				}
			}
			String assetUDF_Char22 = cif.getAssetudfName30();
			if(assetUDF_Char22!=null && !"-1".equals(assetUDF_Char22)){
				String csvassetUDF_Char22 = (String)data.get(Integer.parseInt(assetUDF_Char22));
				if(!"".equals(csvassetUDF_Char22)){
					wsForm.setAssetudfName30(csvassetUDF_Char22);
				}else{
					wsForm.setAssetudfName30(null);
				}
			}
			String assetUDF_Char23 = cif.getAssetudfName31();
			if(assetUDF_Char23!=null && !"-1".equals(assetUDF_Char23)){
				String csvassetUDF_Char23 = (String)data.get(Integer.parseInt(assetUDF_Char23));
				if(!"".equals(csvassetUDF_Char23)){
					wsForm.setAssetudfName31(csvassetUDF_Char23);
				}else{
					wsForm.setAssetudfName31(null);
				}
			}
			String assetUDF_Char24 = cif.getAssetudfName32();
			if(assetUDF_Char24!=null && !"-1".equals(assetUDF_Char24)){
				String csvassetUDF_Char24 = (String)data.get(Integer.parseInt(assetUDF_Char24));
				if(!"".equals(csvassetUDF_Char24)){
					wsForm.setAssetudfName32(csvassetUDF_Char24);
				}else{
					wsForm.setAssetudfName32(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE5 = cif.getAssetudfName33();
			if(assetUDF_DATE5!=null && !"-1".equals(assetUDF_DATE5)){
				String csvassetUDF_DATE5 = (String)data.get(Integer.parseInt(assetUDF_DATE5));
				if(!"".equals(csvassetUDF_DATE5)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE5); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE5 = sdfDestination.format(date);
					wsForm.setAssetudfName33(csvassetUDF_DATE5);
				}else{
					wsForm.setAssetudfName33(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE6 = cif.getAssetudfName34();
			if(assetUDF_DATE6!=null && !"-1".equals(assetUDF_DATE6)){
				String csvassetUDF_DATE6 = (String)data.get(Integer.parseInt(assetUDF_DATE6));
				if(!"".equals(csvassetUDF_DATE6)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE6); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE6 = sdfDestination.format(date);
					wsForm.setAssetudfName34(csvassetUDF_DATE6);
				}else{
					wsForm.setAssetudfName34(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE7 = cif.getAssetudfName35();
			if(assetUDF_DATE7!=null && !"-1".equals(assetUDF_DATE7)){
				String csvassetUDF_DATE7 = (String)data.get(Integer.parseInt(assetUDF_DATE7));
				if(!"".equals(csvassetUDF_DATE7)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE7); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE7 = sdfDestination.format(date);
					wsForm.setAssetudfName35(csvassetUDF_DATE7);
				}else{
					wsForm.setAssetudfName35(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE8 = cif.getAssetudfName36();
			if(assetUDF_DATE8!=null && !"-1".equals(assetUDF_DATE8)){
				String csvassetUDF_DATE8 = (String)data.get(Integer.parseInt(assetUDF_DATE8));
				if(!"".equals(csvassetUDF_DATE8)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE8); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE8 = sdfDestination.format(date);
					wsForm.setAssetudfName36(csvassetUDF_DATE8);
				}else{
					wsForm.setAssetudfName36(null);
				}
			}
			String assetUDF_Long5 = cif.getAssetudfName37();
			if(assetUDF_Long5!=null && !"-1".equals(assetUDF_Long5)){
				String csvassetUDF_Long5 = (String)data.get(Integer.parseInt(assetUDF_Long5));
				if(!"".equals(csvassetUDF_Long5)){
					wsForm.setAssetudfName37(csvassetUDF_Long5);
				}else{
					wsForm.setAssetudfName37(null);
				}
			}
			String assetUDF_Long6 = cif.getAssetudfName38();
			if(assetUDF_Long6!=null && !"-1".equals(assetUDF_Long6)){
				String csvassetUDF_Long6 = (String)data.get(Integer.parseInt(assetUDF_Long6));
				if(!"".equals(csvassetUDF_Long6)){
					wsForm.setAssetudfName38(csvassetUDF_Long6);
				}else{
					wsForm.setAssetudfName38(null);
				}
			}
			String assetUDF_Long7 = cif.getAssetudfName39();
			if(assetUDF_Long7!=null && !"-1".equals(assetUDF_Long7)){
				String csvassetUDF_Long7 = (String)data.get(Integer.parseInt(assetUDF_Long7));
				if(!"".equals(csvassetUDF_Long7)){
					wsForm.setAssetudfName39(csvassetUDF_Long7);
				}else{
					wsForm.setAssetudfName39(null);
				}
			}
			String assetUDF_Long8 = cif.getAssetudfName40();
			if(assetUDF_Long8!=null && !"-1".equals(assetUDF_Long8)){
				String csvassetUDF_Long8 = (String)data.get(Integer.parseInt(assetUDF_Long8));
				if(!"".equals(csvassetUDF_Long8)){
					wsForm.setAssetudfName40(csvassetUDF_Long8);
				}else{
					wsForm.setAssetudfName40(null);
				}
			}
			String assetUDF_Long9 = cif.getAssetudfName41();
			if(assetUDF_Long9!=null && !"-1".equals(assetUDF_Long9)){
				String csvassetUDF_Long9 = (String)data.get(Integer.parseInt(assetUDF_Long9));
				if(!"".equals(csvassetUDF_Long9)){
					wsForm.setAssetudfName41(csvassetUDF_Long9);
				}else{
					wsForm.setAssetudfName41(null);
				}
			}
			String assetUDF_Long10 = cif.getAssetudfName42();
			if(assetUDF_Long10!=null && !"-1".equals(assetUDF_Long10)){
				String csvassetUDF_Long10 = (String)data.get(Integer.parseInt(assetUDF_Long10));
				if(!"".equals(csvassetUDF_Long10)){
					wsForm.setAssetudfName42(csvassetUDF_Long10);
				}else{
					wsForm.setAssetudfName42(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE9 = cif.getAssetudfName43();
			if(assetUDF_DATE9!=null && !"-1".equals(assetUDF_DATE9)){
				String csvassetUDF_DATE9 = (String)data.get(Integer.parseInt(assetUDF_DATE9));
				if(!"".equals(csvassetUDF_DATE9)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE9); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE9 = sdfDestination.format(date);
					wsForm.setAssetudfName43(csvassetUDF_DATE9);
				}else{
					wsForm.setAssetudfName43(null);
				}
			}
			//db date format is yyyy-MM-dd if this format is different then the format is changed to yyyy-MM-dd
			String assetUDF_DATE10 = cif.getAssetudfName44();
			if(assetUDF_DATE10!=null && !"-1".equals(assetUDF_DATE10)){
				String csvassetUDF_DATE10 = (String)data.get(Integer.parseInt(assetUDF_DATE10));
				if(!"".equals(csvassetUDF_DATE10)){
					java.text.SimpleDateFormat sdfSource = new java.text.SimpleDateFormat(dateFormat);
					java.util.Date date = sdfSource.parse(csvassetUDF_DATE10); 
					java.text.SimpleDateFormat sdfDestination = new java.text.SimpleDateFormat("yyyy-MM-dd");
					csvassetUDF_DATE10 = sdfDestination.format(date);
					wsForm.setAssetudfName44(csvassetUDF_DATE10);
				}else{
					wsForm.setAssetudfName44(null);
				}
			}
			// The returned object is the wsForm that was passed in, not a copy, so the caller's
			// reference already holds every value set above.
			return wsForm;
		} catch (Exception e) {
			// The stack trace is printed here, and the same exception is rethrown unchanged.
			// Callers still see the original type, such as ParseException, NumberFormatException
			// or ArrayIndexOutOfBoundsException, and may log it a second time.
			e.printStackTrace();
			throw e;
		}
	}

}
