package com.adventnet.servicedesk.cmdb.form;

import com.adventnet.servicedesk.asset.form.ConfirmAssetImportForm;

/**
 * Struts form: Imports CIs from a CSV file (ImportCIAction): the asset import's form, with the CI type and operation,
 * and for each field of the CI the position of the CSV column that holds it ("-1" when no column is mapped).
 */
public class ImportCIForm extends ConfirmAssetImportForm {

    /** The CI type chosen on the import page (its id); the ciTypeId parameter where none is chosen. */
    private String ciType;

    /** What the import page asks: parseCSVHeader, importCIs, or a list of the failed rows. */
    private String operation;

    public String getCiType() {
        return ciType;
    }

    public void setCiType(String ciType) {
        this.ciType = ciType;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
