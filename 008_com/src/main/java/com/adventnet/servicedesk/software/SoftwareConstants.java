/*
 * Holds the numeric status codes that the software module's operations return, and maps some of
 * them to resource-bundle message keys. getInstance creates the single instance on its first call
 * and fills the shared static map at that point. getStatusMessage then reads that map. Callers
 * turn the key it returns into text themselves, for example through SDResourceBundle.
 */
package com.adventnet.servicedesk.software;

import java.util.Hashtable;
import java.util.Map;

      public class SoftwareConstants {


      /**
       * Status codes are boxed Integer constants, so they can be used directly as keys in
       * constantDetails. ALLOCATION_SUCCESS holds 10024, while the neighbouring codes run from
       * 1000 to 1027.
       */
      public static final Integer SUCCESS = 200;
      public static final Integer NO_CHANGES = 100;
      public static final Integer LICENSES_USEDBY_WORKSTATIONS = 1000;
      public static final Integer LICENSES_ASSOCIATEDTO_AGREEMENTS = 1001;
      public static final Integer LICENSES_ASSOCIATEDTO_PURCHASEORDER = 1002;
      public static final Integer DATABASE_EXCEPTION = 1003;
      public static final Integer UNKNOWN_EXCEPTION = 1004;
      public static final Integer ALLOCATION_ERROR = 1005;
      public static final Integer NO_LICENSE_AVAILABLE = 1006;
      public static final Integer INSUFFICIENT_LICENSE = 1007;
      public static final Integer UNABLE_TO_ASSOCIATE_SOFTWARE = 1008;
      public static final Integer UNABLE_TO_ASSOCIATE_CATEGORY = 1009;
      public static final Integer UNABLE_TO_ASSOCIATE_MANUFACTURER = 1010;
      public static final Integer EMPTY_SOFTWARE_CATEGORY = 1011;
      public static final Integer EMPTY_SOFTWARE_MANUFACTURER = 1012;
      public static final Integer EMPTY_SOFTWARE_LIST = 1013;
      public static final Integer UNABLE_TO_ASSOCIATE_TYPE = 1014;
      public static final Integer UNABLE_TO_SAVE_HOTFIX = 1015;
      public static final Integer UNABLE_TO_LOAD_AGREEMENT_FORM = 1016;
      public static final Integer UNABLE_TO_ADD_LICENSES_TO_AGREEMENT = 1017;
      public static final Integer UNABLE_TO_DELETE_AGREEMENTS = 1018;
      public static final Integer UNABLE_TO_ADD_LICENSE = 1019;
      public static final Integer UNABLE_TO_UPDATE_AGREEMENT = 1020;
      public static final Integer AGREEMENT_ALREADY_EXISTS = 1021;
      public static final Integer UNABLE_TO_ADD_AGREEMENT = 1022;
      public static final Integer UNABLE_TO_ADD_SUITE = 1023;
      public static final Integer ALLOCATION_SUCCESS = 10024;
      public static final Integer UNABLE_TO_RENEW_LICENSE = 1025;
      public static final Integer LICENSE_NOT_EXIST = 1026;
      public static final Integer ATTACHMENT_NOT_EXIST = 1027;
      
      public static final String SUCCESS_MESSAGE = "success";

	  /**
	   * Maps a status code to a message key. It is static and shared by every caller, and it is
	   * written only by updateSoftwareConstants.
	   */
	  private static Map constantDetails = new Hashtable();
	  private static SoftwareConstants swconst  = null;

      private SoftwareConstants(){}

      /**
       * Creates the instance lazily and loads the message keys only on that first creation, so
       * later calls return the same object without reloading the map.
       */
      public static SoftwareConstants getInstance(){

			   if(swconst == null){
					swconst = new SoftwareConstants();
					updateSoftwareConstants();//Loads the messages
			   }
			   return swconst;
	  }

	  /**
	   * Registers keys for eight of the codes only: the three license-delete errors, the three
	   * allocation failures, ALLOCATION_SUCCESS and LICENSE_NOT_EXIST.
	   */
	  private static void updateSoftwareConstants(){

		    constantDetails.put(LICENSES_ASSOCIATEDTO_PURCHASEORDER,"ae.software.license.delete.errormsg3");//No I18N
	        constantDetails.put(LICENSES_ASSOCIATEDTO_AGREEMENTS,"ae.software.license.delete.errormsg2");//No I18N
	        constantDetails.put(LICENSES_USEDBY_WORKSTATIONS,"ae.software.license.delete.errormsg1");//No I18N
	        constantDetails.put(INSUFFICIENT_LICENSE,"sdp.swdetailspage.workstation.notallocated");//No I18N
	        constantDetails.put(NO_LICENSE_AVAILABLE,"sdp.swdetailspage.workstation.nolicenseavailable");//No I18N
	        constantDetails.put(ALLOCATION_ERROR,"sdp.swdetailspage.workstation.swallocation.problem");//No I18N
	        constantDetails.put(ALLOCATION_SUCCESS,"sdp.inventory.swDetail.success.licenseallocate");//No I18N
	        constantDetails.put(LICENSE_NOT_EXIST,"ae.software.license.not.exist");//No I18N
        }

	  /**
	   * Returns the bundle key, not display text, and returns null for any code without an entry,
	   * such as SUCCESS (200) or DATABASE_EXCEPTION (1003).
	   */
	  public String getStatusMessage(Integer statusCode){

			  return (String)constantDetails.get(statusCode);
	  }
}
