package com.adventnet.servicedesk.cmdb.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form: The import of CI relationships from a file.
 */
public class ImportCIRelationshipsForm extends ActionForm {
}
