package com.adventnet.servicedesk.cmdb.form;

import com.adventnet.servicedesk.asset.form.ConfirmAssetImportForm;

/**
 * Struts form: Imports CIs from a CSV file (ImportCIAction): the asset import's form, with the CI type and operation,
 * and for each field of the CI the position of the CSV column that holds it ("-1" when no column is mapped).
 */
public class ImportCIForm extends ConfirmAssetImportForm {
}
