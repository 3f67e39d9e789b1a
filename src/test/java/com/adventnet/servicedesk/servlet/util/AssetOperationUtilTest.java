package com.adventnet.servicedesk.servlet.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** AssetOperationUtil's lookups of an asset by name, through DBUtilities, against the embedded database. */
class AssetOperationUtilTest {

    @BeforeAll
    static void database() {
        System.setProperty("servicedesk.db.url",
                "jdbc:h2:mem:assetoperation;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
    }

    @Test
    void assetIsFoundByNameUntilItIsDeleted() throws Exception {
        // an asset, its product and product type added together: each new row's generated key fills the next one's reference
        DataObject dobj = new WritableDataObject();
        Row type = new Row("ComponentType");
        type.set("COMPONENTTYPENAME", "Notebook");
        dobj.addRow(type);
        Row product = new Row("ComponentDefinition");
        product.set("COMPONENTNAME", "Laptop");
        product.set("COMPONENTTYPEID", type.get("COMPONENTTYPEID"));
        dobj.addRow(product);
        Row asset = new Row("Resources");
        asset.set("RESOURCENAME", "lap-01");
        asset.set("COMPONENTID", product.get("COMPONENTID"));
        dobj.addRow(asset);
        DataAccess.add(dobj);

        AssetOperationUtil util = AssetOperationUtil.getInstance();
        assertEquals(asset.get("RESOURCEID"), util.getAssetId("lap-01"));
        assertTrue(util.isAssetExist("lap-01"));
        assertFalse(util.isAssetExist("lap-02"));

        DataAccess.delete(asset);
        assertFalse(util.isAssetExist("lap-01"));
        assertNull(util.getAssetId("lap-01"));
    }
}
