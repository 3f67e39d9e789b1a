/*
 * Maps placeholder keywords to values computed at call time, such as the current time or user,
 * approval and purchase status beans, date ranges, and user-scoped sites, groups and departments,
 * and limits each keyword to the entity operation it applies to. Each constant stores an optional
 * operation through its constructor and implements returnValue, while getReplaceVal and
 * hasValueForOperation compare that stored operation with the caller's. Names are resolved by
 * getHolder, which tries the lowercase alias map first and then the enum name. Many constants
 * delegate to the PlaceHolderUtil singleton, and the time and user aliases reuse CURRENT_TIME and
 * CURRENT_USER.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.common.DateTime;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public enum PlaceHolder {

	//General
	EMPTY_STRING(null) {
		@Override
		public Object returnValue(Field field) {
			return "";
		}
	},
	NONE(null) {
		@Override
		public Object returnValue(Field field) {
			return null;
		}

		// NONE stores no operation, yet unlike the base check it reports a value only for ADD or a
		// missing operation, so an UPDATE call is told it has none; its value is null either way.
		@Override
		public boolean hasValueForOperation(EntityOperation op) {
			if(op == null || EntityOperation.ADD == op) {
				return true;
			}
			return false;
		}
	},
	//Basic Information
	CURRENT_TIME(null) {
		@Override
		public Object returnValue(Field field) {
			return System.currentTimeMillis();
		}
	},
	CURRENT_USER(null) {
		// Without a field the raw user ID is returned, and so it is when the field has no
		// reference entity; otherwise the result is a temporary bean of that entity built from the
		// ID. A lookup exception is logged and yields null rather than the ID.
		@Override
		public Object returnValue(Field field) {
			Long userID = SDPAPIUtil.getCurrentUser();
			if(field != null){
				Entity entity = field.getRefEntity();
				try {
					if(entity == null) {
						return userID;
					}
					EntityBeanObject beanObj = EntityBeanUtil.getTempObject(entity, userID);
					return beanObj;
				}
				catch (Exception ex) {
					logger.log(Level.SEVERE, "error while fetching current user",ex);
				}
				return null;
			}
			return userID;
		}
	},
	TO_BE_SENT(EntityOperation.ADD) {
		@Override
		public Object returnValue (Field field) {
			// Resolves the approval status ID from its display name and wraps it in a temporary
			// bean; any failure is logged and gives null.
			try {
				Long defStatusID = MultiLevelApprovalUtil.getApprStatusId("To Be Sent");
				EntityBeanObject beanObject = EntityBeanUtil.getTempObject("sdp_approval_status",defStatusID);
				return beanObject;
			}
			catch (Exception ex) {
				logger.log(Level.SEVERE, "error while fetching open status ID for approval", ex);
			}
			return null;
		}
	},
	PURCHASE_OPEN_STATUS(EntityOperation.ADD) {
		@Override
		public Object returnValue (Field field) {
			// Uses a fixed status ID instead of a lookup; a failure while building the bean is
			// logged and gives null.
			try {
				Long openStatusID = 6L;
				EntityBeanObject beanObject = EntityBeanUtil.getTempObject("purchase_status",openStatusID);
				return beanObject;
			}
			catch (Exception ex) {
				logger.log(Level.SEVERE, "error while fetching open status ID for purchase status", ex);
			}
			return null;
		}
	},
	CREATED_TIME(EntityOperation.ADD) {
		// Shares CURRENT_TIME's epoch-millisecond value but, being bound to ADD, makes
		// getReplaceVal return null for any other operation or a null one.
		@Override
		public Object returnValue(Field field) {
			return CURRENT_TIME.returnValue(field);
		}
	},
	UPDATED_TIME(EntityOperation.UPDATE) {
		// Same clock value as CREATED_TIME, bound to UPDATE instead.
		@Override
		public Object returnValue(Field field) {
			return CURRENT_TIME.returnValue(field);
		}
	},
	LAST_UPDATED_TIME(EntityOperation.UPDATE) {
		@Override
		public Object returnValue(Field field) {
			return CURRENT_TIME.returnValue(field);
		}
	},
	OPERATION_TIME(null) {
		@Override
		public Object returnValue(Field field) {
			return CURRENT_TIME.returnValue(field);
		}
	},
	CREATED_BY(EntityOperation.ADD) {
		// Passes the same field on, so the result is the user ID or a bean exactly as CURRENT_USER
		// decides, limited to ADD.
		@Override
		public Object returnValue(Field field) {
			return CURRENT_USER.returnValue(field);
		}
	},
	UPDATED_BY(EntityOperation.UPDATE) {
		@Override
		public Object returnValue(Field field) {
			return CURRENT_USER.returnValue(field);
		}
	},
	LAST_UPDATED_BY(EntityOperation.UPDATE) {
		@Override
		public Object returnValue(Field field) {
			return CURRENT_USER.returnValue(field);
		}
	},
	//Dynamic Time
	TODAY(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	YESTERDAY(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	TOMORROW(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	LAST_24_HRS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	THIS_WEEK(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	LAST_WEEK(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	NEXT_WEEK(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	THIS_MONTH(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	CURRENT_MONTH(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	LAST_MONTH(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	NEXT_MONTH(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	LAST_7_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	LAST_30_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	LAST_90_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	THIS_YEAR(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	LAST_YEAR(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(name().toLowerCase());
		}
	},
	THIS_QUARTER(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes("current_quater");
		}
	},
	LAST_QUARTER(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes("last_quater");
		}
	},
	//User info
	LOGGED_IN_USER(null) {
		@Override
		public Object returnValue(Field field) {
			return SDPAPIUtil.getLoggedInUser();
		}
	},
	MY_SITE(null) {
		// This and the following user and status constants pass the field to the PlaceHolderUtil
		// singleton, which may be a subclass; the base class returns null for the status, group
		// and change lookups.
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getSitesForUser(field);
		}
	},
	MY_GROUP(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getGroupsForUser(field);
		}
	},
	MY_DEPARTMENT(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getDepartmentForUser(field);
		}
	},
	//Status Info
	IS_PENDING(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getPendingStatuses(field);
		}
	},
	IS_COMPLETED(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getCompletedStatuses(field);
		}
	},
	IS_CANCELLED(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getCancelledStatus(field);
		}
	},
	APPROVED(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getApprovedStatus(field);
		}
	},
	UNAPPROVED(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getUnApprovedStatus(field);
		}
	},
	MY_CHANGES(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getMyChanges(field);
		}
	},

	//Global Config Based
	WORKLOG_OPERATIONAL_INCLUDE(EntityOperation.ADD) {
		// Reads a global configuration value on ADD only; PlaceHolderUtil returns false if that
		// read throws.
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getWorklogIncludeNonOperationalHrs(field);
		}
	},
	//Status
	OPEN_STATUS(EntityOperation.ADD) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getOpenStatus(field);
		}
		
		@Override
		public Object getReplaceVal(EntityOperation op, Field field) {
			if(operation != null && op != null && !operation.equals(op)) {
				return null;
			}
			return returnValue(field);
		}
	},
	CLOSED_STATUS(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getClosedStatus(field);
		}
	};
	
	/**
	 * Used inside the constant bodies; it is read only when a method runs, after class
	 * initialization has set it.
	 */
	private static Logger logger = Logger.getLogger(PlaceHolder.class.getName());
	
	/**
	 * The single operation a constant is limited to; null means the constant applies to any
	 * operation, including a call made without one.
	 */
	final EntityOperation operation;

	/**
	 * Computes the value without checking the operation; callers that must respect it use
	 * getReplaceVal.
	 */
	public abstract Object returnValue(Field field);

	PlaceHolder(EntityOperation op) {
		this.operation = op;
	}
	
	/**
	 * Passes no operation, so only constants whose operation is null, plus OPEN_STATUS through its
	 * override, produce a value here.
	 */
	public Object getReplaceVal() {
		return getReplaceVal(null, null);
	}
	
	public Object getReplaceVal(EntityOperation op, Field field) {
		// A bound constant yields null unless op equals its operation, and a null op counts as a
		// mismatch. Example: UPDATED_BY with ADD gives null, with UPDATE the current user.
		if(operation != null && !operation.equals(op)) {
			return null;
		}
		return returnValue(field);
	}
	
	/**
	 * Lowercase aliases for some of the constants, wrapped unmodifiable; names absent here, such
	 * as my_site, still resolve through the enum name in getHolder.
	 */
	static final Map<String, PlaceHolder> HOLDER_MAP;

	static {
		Map<String, PlaceHolder> tempMap = new HashMap<>();
		tempMap.put("current_user", CURRENT_USER);
		tempMap.put("current_time", CURRENT_TIME);
		tempMap.put("open_status", OPEN_STATUS);
		tempMap.put("closed_status", CLOSED_STATUS);
		tempMap.put("logged_in_user", LOGGED_IN_USER);
		tempMap.put("is_pending", IS_PENDING);
		tempMap.put("my_group", MY_GROUP);
		tempMap.put("is_completed", IS_COMPLETED);
		tempMap.put("my_changes", MY_CHANGES);
		//Time related
		tempMap.put("today", TODAY);
		tempMap.put("this_week", THIS_WEEK);
		tempMap.put("this_month", THIS_MONTH);
		tempMap.put("last_week", LAST_WEEK);
		tempMap.put("next_week", NEXT_WEEK);
		tempMap.put("last_month", LAST_MONTH);
		tempMap.put("next_month", NEXT_MONTH);
		tempMap.put("current_month", CURRENT_MONTH);
		tempMap.put("this_quarter", THIS_QUARTER);
		tempMap.put("last_quarter", LAST_QUARTER);
		tempMap.put("last_7_days", LAST_7_DAYS);
		tempMap.put("last_30_days", LAST_30_DAYS);
		tempMap.put("last_90_days", LAST_90_DAYS);
		tempMap.put("this_year", THIS_YEAR);
		tempMap.put("last_year", LAST_YEAR);

		tempMap.put("created_time", CREATED_TIME);
		tempMap.put("updated_time", UPDATED_TIME);
		tempMap.put("last_updated_time", LAST_UPDATED_TIME);

		tempMap.put("created_by", CREATED_BY);
		tempMap.put("updated_by", UPDATED_BY);
		tempMap.put("last_updated_by", LAST_UPDATED_BY);

		tempMap.put("none", NONE);

		tempMap.put("worklog_operational_include", WORKLOG_OPERATIONAL_INCLUDE);
		HOLDER_MAP = Collections.unmodifiableMap(tempMap);
	}

	public static PlaceHolder getHolder(String holder) {
		// Exact-case map lookup comes first; on a miss the name is uppercased, so both THIS_WEEK
		// and my_site resolve. A name matching no constant makes valueOf throw
		// IllegalArgumentException, and a null name throws at toUpperCase.
		PlaceHolder hold = HOLDER_MAP.get(holder);
		if(hold == null) {
			hold = PlaceHolder.valueOf(holder.toUpperCase());
		}
		return hold;
	}
	
	public boolean hasValueForOperation(EntityOperation oper) {
		// Unbound constants apply to every operation, null included; a bound one needs an equal
		// operation, so null is rejected.
		if(this.operation == null) {
			return true;
		}
		if(oper != null && oper.equals(this.operation)) {
			return true;
		}
		return false;
	}
}
