package com.calvodex.servicedesk.usermerge;

import java.util.ArrayList;

/**
 * The MSP edition's user merge, which no file of the tree held: the user merge, as the SCP edition's
 * SCPUserMergeUtil extends it. Its own step, the edition's change to the merge list's columns, comes with the
 * MSP licence, which this program does not have.
 */
public class MSPUserMergeUtil extends UserMergeUtil {

	protected void modifyHeadersAndKeysList(ArrayList headerList, ArrayList keyList, ArrayList columnLenList) throws Exception {
		throw new IllegalStateException("The MSP edition is not licensed");
	}
}
