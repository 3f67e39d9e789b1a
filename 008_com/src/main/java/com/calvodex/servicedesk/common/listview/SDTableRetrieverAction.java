/*
 * Extends table retrieval for service desk list views. updateDCAIfNecessary returns early on an
 * empty result. Otherwise it HTML-encodes the text cells in place. When the view's dynamic content
 * area has no current item, it opens the first row by building primary key parameters from row 0.
 * fetchQueryForAPI takes the cached select query and applies sort, spot-search criteria and range,
 * in that order.
 */
package com.calvodex.servicedesk.common.listview;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.components.table.web.TableUtil;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.sql.Types;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SDTableRetrieverAction extends TableRetrieverAction {
    /**
     * Shared logger, used here to report how long encoding takes.
     */
    public static Logger out = Logger.getLogger(SDTableRetrieverAction.class.getName());
	
    @Override
    public void updateDCAIfNecessary(ViewContext vc) throws Exception {

        // An empty result stops here, before encoding and before getPKValuesAsParams reads row 0.
        if(((CVTableModelImpl) ((TableViewModel)vc.getViewModel()).getTableModel()).getRowCount() == 0) return;

        replaceXSSVulnerableCharacters(vc);
        DataObject viewModel = vc.getModel().getViewConfiguration();
        if ( viewModel.containsTable("UINavigationConfig") ) {
            Row uiNavConfig = viewModel.getRow("UINavigationConfig"); 
            // The UINavigationConfig row supplies the content area name at index 2, the current
            // item's table alias at index 7 and, at index 4, the value passed to
            // handleNavigationAction.
            String contentAreaName = (String) uiNavConfig.get(2);
			HttpServletRequest request = vc.getRequest();

            /*  If the Current Item has already been set, we must not replace it with the first item,
                otherwise we lose the last mark
            */  
            DynamicContentAreaModel model = DynamicContentAreaAPI.getDynamicContentAreaModel( request, contentAreaName );         
            ViewContext curCtx = model.getCurrentItem();
            if( curCtx == null ) {
                CVTableModelImpl cvModel, cModel;
                cvModel = (CVTableModelImpl)((TableViewModel)vc.getViewModel()).getTableModel();
                cModel = cvModel;
                String parameters;
                String 	curItemUid = (String) uiNavConfig.get(7);
                parameters = this.getPKValuesAsParams(cModel, curItemUid );
                // The parameters come from row 0, so the first listed record is the one navigated
                // to.
                DynamicContentAreaAPI.handleNavigationAction( vc, vc.getRequest(), (String) uiNavConfig.get(4), parameters );
            }
        }
    }
    
    /**
     * Builds "COLUMN=value&" pairs in primary key order for the table behind tableAlias. Only key
     * columns present among the model's columns are included, and their values are taken from row
     * 0. Example: key [WORKORDERID] with 42 in row 0 gives "WORKORDERID=42&", trailing ampersand
     * included.
     */
    private String getPKValuesAsParams(CVTableModelImpl model, String tableAlias) throws Exception {
        Vector vTables = new Vector();
        Column[] columns = model.getColumns();
        int count = columns.length;

        StringBuffer buffer = new StringBuffer();
        // The alias is mapped to the real table name because metadata lookups use table names.
        String tableName = model.getTableNameForAlias(tableAlias);
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        PrimaryKeyDefinition pkdef = tableDef.getPrimaryKey();
        List<String> pkList = pkdef.getColumnList();
        for ( int j = 0;  j < pkList.size(); j++ ) {
	        for (int i=0; i<count; i++) {
		        String currentTableAlias = columns[i].getTableAlias();
		        String colName = pkList.get(j);
		        if (tableAlias.equals(currentTableAlias) && columns[i].getColumnName().equals(colName)) {
			        buffer.append(colName);
			        buffer.append("=");
			        buffer.append(model.getValueAt(0, i));
			        buffer.append("&");
		        }
	        }
        }
        return buffer.toString();
    }
    
    
    /**
     * Encodes <, >, double and single quotes in string and BLOB typed cells. For example, "<b>"
     * becomes "&lt;b&gt;". Null cells stay null.
     */
    public void replaceXSSVulnerableCharacters(ViewContext vc) throws Exception{
		// Every row and column is visited. Text-typed cells are rewritten unless their
		// "Table.Column" name is in the escape list.
		CVTableModelImpl cvTableModel = (CVTableModelImpl)((TableViewModel)vc.getViewModel()).getTableModel() ;
		Column[] columns = cvTableModel.getColumns();
		int rowCount = cvTableModel.getRowCount();
		List escapeColumns = ResourcesUtil.getInstance().getEscapeColumns();  //Columns exempted from encoding (RTA)
		long start = System.currentTimeMillis();
		for(int i=0;i<rowCount;i++){
			List rowContents = cvTableModel.getCVTableModelRow(i).getRowContents();
			for(int j=0; j<columns.length;j++){
				Column column = columns[j];
				String tableName = column.getTableAlias();
				String columnName = column.getColumnName();
				boolean isRTAColumn = false;
				if(tableName != null && columnName!=null){
					// The escape list holds real table names, so the alias must be translated
					// before the lookup.
					tableName = cvTableModel.getTableNameForAlias(tableName);
					isRTAColumn = escapeColumns.contains(tableName+"."+columnName); //Skip encoding if column exsists in RTA
				}
				if(!isRTAColumn){
					int type = column.getType();
					// Only SQL character, CLOB and BLOB types are encoded. Numeric and date cells
					// are left untouched.
					if((Types.BLOB==type) || (Types.CHAR==type) || (Types.NCHAR==type) || (Types.CLOB==type) || (Types.NCLOB==type) || (Types.VARCHAR==type) || (Types.NVARCHAR==type) || (Types.LONGVARCHAR==type) || (Types.LONGNVARCHAR==type)){
						String val = (String)cvTableModel.getValueAt(i, j);
						if(val != null){
							// Example: a<b>"c' becomes a&lt;b&gt;&quot;c&#x27;. An ampersand is
							// not encoded, so entities already in the text pass through unchanged.
							val = val.replace("<","&lt;").replace(">","&gt;").replaceAll("\"","&quot;").replaceAll("'","&#x27;");  //Encode the values only if the column is not exsisting in RTA
							// The row's content list is written directly, so later reads of the
							// model see the encoded text.
							rowContents.set(j,val);
						}
					}   
				}
			}
		}
		// Elapsed milliseconds are logged together with the view's unique id.
		out.log(Level.INFO,"Time Taken to encode List View: "+vc.getUniqueId()+" is: (in ms)"+((System.currentTimeMillis()-start))); //NO I18N
	}
    
    /**
     * Copies each select column with its table alias, name, type and a non-null alias, then lets
     * TableUtil combine spot search with the query's existing criteria. Exceptions are printed and
     * not rethrown, so a failure before setCriteria leaves the query's prior criteria in place.
     */
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {

		Criteria criteria = query.getCriteria();	
		try {
			List<Column> selectColumns=query.getSelectColumns();
			int size = selectColumns.size();
			Column [] selColumn = new Column[size];
			for (int i=0; i<size; i++)
				{
					Column c=selectColumns.get(i);
					int type = c.getType();
					String columnAlias = c.getColumnAlias();
					String columnName = c.getColumnName();

					/* Sometimes columnAlias is NULL. Using this may result in spotSearch
					* failure. Set columnAlias to columnName if we dont have it. */
					if (columnAlias == null) columnAlias = columnName;

					// New Column objects are built, so the query's own select columns are not
					// altered.
					Column c2 = new Column(c.getTableAlias(),c.getColumnName(), columnAlias);
					c2.setType(type);
					selColumn[i] = c2;
				}

				criteria = TableUtil.spotSearchCriteria(viewCtx, selColumn, criteria);
				query.setCriteria(criteria);

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sorting, criteria and range are applied in this order to the cached query before it is
	 * returned.
	 */
	public SelectQuery fetchQueryForAPI(ViewContext viewCtx) throws Exception {

		SelectQuery query = this.fetchAndCacheSelectQuery(viewCtx);
		this.setSortColumn(query,viewCtx);
		this.setCriteria(query, viewCtx);
		this.setRange(query, viewCtx);
		return query;
	}
}
