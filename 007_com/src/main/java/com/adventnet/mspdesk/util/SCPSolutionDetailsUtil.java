/*
 * Restricts popular solutions for a logged-in requester without an account to the solutions that
 * getSolutionsForAccount(null) returns. All other users get the inherited behaviour. Any failure
 * is logged and yields null.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.SCPSolutionUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCPSolutionDetailsUtil extends SolutionDetailsUtil {
	private static Logger logger = Logger.getLogger(SCPSolutionDetailsUtil.class.getName());


	/**
	 * Lazy holder: the instance is created when getInstance first runs.
	 */
	private static class ObjectHolder{
		public static SCPSolutionDetailsUtil instance = new SCPSolutionDetailsUtil();
	}
	
	public static SCPSolutionDetailsUtil getInstance() {
		return ObjectHolder.instance;
	}

	@Override
	public DataObject getPopularSolutions(int count, boolean asc) {
		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			if(userId != null) 
			{
				Long accId = (Long) SCPAccountUtil.getInstance().getRequesterAccount(userId);
				// Only a known user with no requester account takes the filtered path.
				if(accId == null) 
				{
					DataObject solDo = ResourcesUtil.getInstance().constructDataObject();
					Set solIds = SCPSolutionUtil.getInstance().getSolutionsForAccount(null);
					// An empty solution set returns the freshly built empty DataObject instead of
					// the unfiltered list.
					if(!(solIds.isEmpty()))
					{
						SelectQuery solutionQuery = new SelectQueryImpl(Table.getTable("Solution"));
						Column solIdColumn = Column.getColumn("Solution", "SOLUTIONID");
						solutionQuery.addSelectColumn(solIdColumn);
						Criteria solCrit = new Criteria(solIdColumn,solIds.toArray(),QueryConstants.IN);
						solutionQuery.setCriteria(solCrit);
						// The allowed ids become a subquery that is ANDed onto the base
						// popular-solutions criteria, so callers see only those solutions.
						DerivedColumn dc = new DerivedColumn("SOLUTIONID",solutionQuery);	
						SelectQuery sq = getPopularSolutionsSelectQuery(count, asc);
						Criteria crit = sq.getCriteria();
						crit = crit.and(new Criteria(solIdColumn, dc,QueryConstants.IN));
						sq.setCriteria(crit);
						solDo = DataAccessUtil.getInstance().get(sq);
					}
					return solDo;
				}
			}
			return super.getPopularSolutions(count, asc);
		} catch (Exception e) {
			// Callers must handle a null result, because any exception is logged here and not
			// rethrown.
			logger.log(Level.INFO, "Exception occured while fetching popular solutions in SCPSolutionDetailsUtil : {0}", e);
			return null;
		}
	}
}
