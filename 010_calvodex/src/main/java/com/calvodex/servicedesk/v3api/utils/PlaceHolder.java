/*
 * Resolves symbolic placeholder names into concrete values for fields during API entity
 * operations. Each constant may be bound to one EntityOperation and implements returnValue, which
 * builds the value from the target Field. That value can be a timestamp, the current user, a date
 * range, or a temporary bean for a default status, category or module; most lookups are delegated
 * to PlaceHolderUtil. Callers resolve a constant from a string through getHolder, which checks
 * HOLDER_MAP first and then the enum name. They then call getReplaceVal, which yields null when
 * the constant is bound to a different operation, or test that binding first with
 * hasValueForOperation.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetStateDOUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.VMServerTypeDOUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.CustomModuleCategoryUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A null operation passed to the constructor means the constant applies to any operation. A
 * non-null operation restricts getReplaceVal and hasValueForOperation to that single operation.
 */
public enum PlaceHolder {
	/**
	 * Not listed in HOLDER_MAP, but getHolder still reaches it through valueOf, so "empty_string"
	 * resolves here. Because it is unbound, it yields an empty string for every operation.
	 */
	EMPTY_STRING(null) {
		@Override
		public Object returnValue(Field field) {
			return "";
		}
	},

	NONE(null) {

		// Overrides the unbound default, which would answer true for every operation. For NONE,
		// only a missing operation or ADD counts, so UPDATE and DELETE report no value.
		@Override
		public boolean hasValueForOperation(EntityOperation op) {
			if (op == null || EntityOperation.ADD == op) {
				return true;
			}
			return false;
		}

		// An explicit null, so a caller can clear or leave out the field rather than fill it.
		@Override
		public Object returnValue(Field field) {
			return null;
		}
	},

	CURRENT_TIME(null) {
		@Override
		public Object returnValue(Field field) {
			// Date-only fields get the first element of the "today" range, which is the start of
			// the current day. Every other field type, and a null field, gets the raw epoch
			// milliseconds of this instant.
			if (field != null && field.getFieldType().equals(FieldType.DATE)) {
				Long[] fromToDate = DateTime.getFromToTimes("today");
				// A missing range is logged and yields null instead of failing with an index error
				// on the array.
				if (fromToDate == null) {
					logger.log(Level.SEVERE, "==== Error occurred while getting the current date ====");
					return null;
				}
				return fromToDate[0];
			}
			return System.currentTimeMillis();
		}
	},

	CURRENT_USER(null) {
		@Override
		public Object returnValue(Field field) {
			// With no field, or a field that references no entity, the bare user id is returned.
			// For a referenced entity, the code first tries partial entity data, then a temporary
			// bean, and returns null only if both fail.
			Long userID = SDPAPIUtil.getCurrentUser();
			if (field != null) {
				Entity entity = field.getRefEntity();
				if (entity != null) {
					try {
						return (APIFrameworkUtil.getRefEntityPartialData(entity, userID));
					} catch (Exception ex) {
						logger.log(Level.SEVERE, "error while fetching current user's partial data", ex);
						try {
							EntityBeanObject beanObj = EntityBeanUtil.getTempObject(entity, userID);
							return beanObj;
						} catch (Exception exception) {
							logger.log(Level.SEVERE, "error while forming current user bean object", exception);
							return null;
						}
					}
				}
			}
			return userID;
		}
	},

	DEFAULT_FIELD_STATUS(EntityOperation.ADD) {
		@Override
		public Object returnValue(Field field) {
			// Any failure while looking up the field status is logged and gives null. That
			// includes the conversion of the "published" status id to Long and the entity lookup.
			try {
				return EntityBeanUtil.getTempObject(Entity.getByName("entity_status"),
						Long.valueOf(AdditionalFieldUtil.getFieldStatusId("published")));
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error occurred while getting field status.", e);
				return null;
			}
		}
	},

	TO_BE_SENT(EntityOperation.ADD) {
		@Override
		public Object returnValue(Field field) {
			try {
				// The approval status id is looked up by its display name and wrapped as a
				// temporary bean of the approval status entity. Errors are logged and give null.
				Long defStatusID = MultiLevelApprovalUtil.getApprStatusId("To Be Sent");

				EntityBeanObject beanObject = EntityBeanUtil.getTempObject("sdp_approval_status", defStatusID);
				return beanObject;
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "error while fetching open status ID for approval", ex);
				return null;
			}
		}

	},

	PURCHASE_OPEN_STATUS(EntityOperation.ADD) {
		@Override
		public Object returnValue(Field field) {
			try {
				// The purchase status id is fixed here rather than looked up, so the bean reflects
				// whatever row carries this id.
				Long openStatusID = 6L;
				EntityBeanObject beanObject = EntityBeanUtil.getTempObject("purchase_status", openStatusID);
				return beanObject;
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "error while fetching open status ID for purchase status", ex);
				return null;
			}
		}
	},

	O365_SCHEDULE_DEFAULT_STATUS(EntityOperation.ADD) {
		@Override
		public Object returnValue(Field field) {
			// Bound to ADD like the other defaults. On any other operation, getReplaceVal returns
			// null before this call is reached.
			return PlaceHolderUtil.getInstance().getDefaultO365ScheduleStatus(field);
		}
	},

	DEFAULT_VM_SERVER_TYPE(EntityOperation.ADD) {

		@Override
		public Object returnValue(Field field) {
			try {
				// After the id lookup for "Others", the bean also has its name set to the same
				// label. The value of the put call is what is returned.
				Long vmServerTypeId = VMServerTypeDOUtil.getInstance().getVMServerTypeID("Others");
				EntityBeanObject beanObject = EntityBeanUtil.getTempObject("virtual_server_type", vmServerTypeId);
				return beanObject.put("name", "Others");
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "error while fetching virtual server type id", ex);
				return null;
			}
		}

	},

	DEFAULT_ASSET_STATE(EntityOperation.ADD) {

		@Override
		public Object returnValue(Field field) {
			try {
				// Same pattern as the virtual server type: the "In Store" state id becomes a bean
				// whose name is set to match.
				Long assetStateId = AssetStateDOUtil.getInstance().getResourceStateID("In Store");
				EntityBeanObject beanObject = EntityBeanUtil.getTempObject("asset_state", assetStateId);
				return beanObject.put("name", "In Store");
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "error while fetching asset state id", ex);
				return null;
			}
		}
	},

	DEFAULT_ASSET_MODULE(EntityOperation.ADD) {
		@Override
		public Object returnValue(Field field) {
			try {
				Long moduleId;
				// The deployment edition chooses which asset entity's id is used as the default
				// module. The IT helpdesk edition gets the computer entity; others get the generic
				// asset entity.
				if (MDHSettings.getInstance().isITHelpdesk()) {
					moduleId = SDModuleUtil.getEntityID("asset_computer");
				} else {
					moduleId = SDModuleUtil.getEntityID("asset_asset");
				}
				EntityBeanObject beanObject = EntityBeanUtil.getTempObject("asset_module", moduleId);
				return beanObject;
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "error while fetching default asset module", ex);
				return null;
			}
		}
	},
	DEFAULT_ASSET_ENTITY_CATEGORY(EntityOperation.ADD) {
		@Override
		public Object returnValue(Field field) {
			try {
				// The category id comes from the custom module name. The two categories that
				// follow differ from this one only in that name and in the log message.
				Long categoryId = CustomModuleCategoryUtil.getEntityCategoryID("asset");
				EntityBeanObject beanObject = EntityBeanUtil.getTempObject("entity_category", categoryId);
				return beanObject;
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "error while fetching asset entity category", ex);
				return null;
			}
		}
	},
	DEFAULT_CONSUMABLE_MODULE(EntityOperation.ADD) {
		@Override
		public Object returnValue(Field field) {
			try {
				// Mirrors the asset module default, but with the consumable entity and no edition
				// switch.
				Long moduleId = SDModuleUtil.getEntityID("consumable_consumable");
				EntityBeanObject beanObject = EntityBeanUtil.getTempObject("consumable_module", moduleId);
				return beanObject;
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "error while fetching default consumable module", ex);
				return null;
			}
		}
	},
	DEFAULT_CONSUMABLE_ENTITY_CATEGORY(EntityOperation.ADD) {
		@Override
		public Object returnValue(Field field) {
			try {
				Long categoryId = CustomModuleCategoryUtil.getEntityCategoryID("consumable");
				EntityBeanObject beanObject = EntityBeanUtil.getTempObject("entity_category", categoryId);
				return beanObject;
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "error while fetching consumable entity category", ex);
				return null;
			}
		}
	},

	DEFAULT_SOFTWARE_ENTITY_CATEGORY(EntityOperation.ADD) {
		@Override
		public Object returnValue(Field field) {
			try {
				Long categoryId = CustomModuleCategoryUtil.getEntityCategoryID("software_product");
				EntityBeanObject beanObject = EntityBeanUtil.getTempObject("entity_category", categoryId);
				return beanObject;
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "error while fetching software entity category", ex);
				return null;
			}
		}
	},

	/**
	 * All time-stamp aliases delegate to CURRENT_TIME, so date fields get the start of the day and
	 * all other fields get milliseconds. Only the operation binding differs: ADD here, UPDATE for
	 * the two updated variants, and DELETE for deletion.
	 */
	CREATED_TIME(EntityOperation.ADD) {
		@Override
		public Object returnValue(Field field) {
			return CURRENT_TIME.returnValue(field);
		}
	},

	UPDATED_TIME(EntityOperation.UPDATE) {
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

	DELETED_TIME(EntityOperation.DELETE) {
		@Override
		public Object returnValue(Field field) {
			return CURRENT_TIME.returnValue(field);
		}
	},
	
	/**
	 * Unbound, so it yields the current time for any operation, including a call with no operation
	 * at all.
	 */
	OPERATION_TIME(null) {
		@Override
		public Object returnValue(Field field) {
			return CURRENT_TIME.returnValue(field);
		}
	},

	CREATED_BY(EntityOperation.ADD) {
		@Override
		public Object returnValue(Field field) {
			// All user-stamp aliases delegate to CURRENT_USER with the same field, so the
			// id-versus-bean choice is made there. Each alias differs from the others only in its
			// operation binding.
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

	DELETED_BY(EntityOperation.DELETE) {
		@Override
		public Object returnValue(Field field) {
			return CURRENT_USER.returnValue(field);
		}
	},

	TODAY(null) {
		@Override
		public Object returnValue(Field field) {
			// The lower-cased constant name is the range key, for example LAST_7_DAYS passes
			// "last_7_days". Unlike CURRENT_TIME, the whole from/to array is returned, and a null
			// result is passed through unchanged.
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	YESTERDAY(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	TOMORROW(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	LAST_24_HRS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	THIS_WEEK(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	LAST_WEEK(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	NEXT_WEEK(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	THIS_MONTH(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	CURRENT_MONTH(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	LAST_MONTH(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	NEXT_MONTH(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	LAST_7_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	LAST_30_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	LAST_90_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	NEXT_7_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	NEXT_15_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	NEXT_30_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	NEXT_90_DAYS(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	THIS_YEAR(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	LAST_YEAR(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes(this.name().toLowerCase());
		}
	},

	THIS_QUARTER(null) {
		@Override
		public Object returnValue(Field field) {
			// The two quarter constants pass a fixed key rather than their lower-cased name, so
			// renaming the constant does not change the range that is requested.
			return DateTime.getFromToTimes("current_quater");
		}
	},

	LAST_QUARTER(null) {
		@Override
		public Object returnValue(Field field) {
			return DateTime.getFromToTimes("last_quater");
		}
	},

	LOGGED_IN_USER(null) {

		@Override
		public Object returnValue(Field field) {
			// Unlike CURRENT_USER, this ignores the field and never builds an entity bean.
			return SDPAPIUtil.getLoggedInUser();
		}
	},

	SYSTEM_USER(null) {
		@Override
		public Object returnValue(Field field) {
			// From here on, most constants forward the Field unchanged to a PlaceHolderUtil
			// method, and that method decides what shape of value is returned.
			return PlaceHolderUtil.getInstance().getSystemUser(field);
		}
	},

	MY_SITE(null) {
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

	IS_PENDING(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getPendingStatuses(field);
		}
	},

	IS_PENDING_TIMER_ON(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getAllTimerRunningStatuses(field);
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
			// Shares its lookup with PENDING_APPROVAL_STATUS further down, so both names resolve
			// to the same value.
			return PlaceHolderUtil.getInstance().getPendingApprovalStatus(field);
		}
	},

	PENDING_CLARIFICATION_STATUS(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getPendingClarificationStatus(field);
		}
	},

	REJECTED(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getRejectedStatus(field);
		}
	},

	MY_CHANGES(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getMyChanges(field);
		}
	},

	WORKLOG_OPERATIONAL_INCLUDE(EntityOperation.ADD) {
		@Override
		public Object returnValue(Field field) {
			// Bound to ADD, so it sets this worklog value only when a record is created.
			return PlaceHolderUtil.getInstance().getWorklogIncludeNonOperationalHrs(field);
		}
	},

	DEFAULT_TEMPLATE(EntityOperation.ADD) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getDefaultTemplate(field);
		}
	},

	PARENT_SITE(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getParentSite(field);
		}
	},

	VIEW_ALL_PROJECTS_ROLES(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getRolesWithViewAllProjects(field);
		}
	},

	VIEW_PROJECT_USERS(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getViewProjectUsers(field);
		}
	},

	VIEW_PROJECT_TASK_USERS(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getViewProjectTaskUsers(field);
		}
	},

	PROJECT_MEMBERS(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getProjectMembers(field);
		}
	},

	VIEW_ALL_SOLUTIONS_USERS(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getViewAllSolutionsUsers(field);
		}
	},
	OPEN_STATUS(EntityOperation.ADD) {

		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getOpenStatus(field);
		}

		// Unlike the inherited version, a missing operation does not block the value.
		// getReplaceVal() with no arguments therefore still returns the open status, while an
		// explicit operation other than ADD gets null.
		@Override
		public Object getReplaceVal(EntityOperation op, Field field) {
			if (operation != null && op != null && !this.operation.equals(op)) {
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
	},
	ONHOLD_STATUS(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getOnholdStatus(field);
		}
	},
	OLA_TIMER(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getOLATimer(field);
		}
	},
	OLA_STATUS(null) {
		@Override
		public Object returnValue(Field field) {
			return PlaceHolderUtil.getInstance().getOLAStatusID(field);
		}
	},
    USER_DEPARTMENT(null) {
        @Override
        public Object returnValue(Field field) {
            return PlaceHolderUtil.getInstance().getRequesterDepartment(field);
        }
    },
    USER_SITE(null) {
        @Override
        public Object returnValue(Field field) {
            return PlaceHolderUtil.getInstance().getRequesterSite(field);
        }
    },
    PENDING_APPROVAL_STATUS(null) {

        @Override
        public Object returnValue(Field field) {
            return PlaceHolderUtil.getInstance().getPendingApprovalStatus(field);
        }
    },
    USER_ACCOUNT(null){
        @Override
        public Object returnValue(Field field){
            return PlaceHolderUtil.getInstance().getUserAccount(field);
        }
    },
    VENDORID(null){
        @Override
        public Object returnValue(Field field){
            // The only delegate here that ignores the field entirely.
            return PlaceHolderUtil.getInstance().getVendorId();
        }
    },
    DEFAULT_STAGE(EntityOperation.ADD){
        @Override
        public Object returnValue(Field field){
            return PlaceHolderUtil.getInstance().getDefaultStage(field);
        }
    },
    DEFAULT_STATUS(EntityOperation.ADD){
        @Override
        public Object returnValue(Field field){
            return PlaceHolderUtil.getInstance().getDefaultStatus(field);
        }
    },
    /**
     * Bound to ADD. The default site is filled in only when an entity is created.
     */
    BASE_SITE(EntityOperation.ADD){
        @Override
        public Object returnValue(Field field){
            return PlaceHolderUtil.getInstance().getDefaultSite(field);
        }
    };
	/**
	 * The constant bodies above use this logger only at call time, after class initialisation has
	 * finished.
	 */
	private static Logger logger = Logger.getLogger(PlaceHolder.class.getName());
	/**
	 * Aliases used by getHolder before falling back to the enum name. Constants missing from this
	 * map can still be found through that fallback.
	 */
	static final Map<String, PlaceHolder> HOLDER_MAP;
	static {
		Map<String, PlaceHolder> tempMap = new HashMap<>();
		tempMap.put("current_user", CURRENT_USER);
		tempMap.put("current_time", CURRENT_TIME);
		tempMap.put("open_status", OPEN_STATUS);
		tempMap.put("onhold_status", ONHOLD_STATUS);
		tempMap.put("user_department", USER_DEPARTMENT);
		tempMap.put("my_department", MY_DEPARTMENT);
		tempMap.put("user_site", USER_SITE);
		tempMap.put("my_site", MY_SITE);
		tempMap.put("pending_approval_status", PENDING_APPROVAL_STATUS);
		tempMap.put("closed_status", CLOSED_STATUS);
		tempMap.put("logged_in_user", LOGGED_IN_USER);
		tempMap.put("system_user", SYSTEM_USER);
		tempMap.put("is_pending", IS_PENDING);
		tempMap.put("is_pending_timer_on", IS_PENDING_TIMER_ON);
		tempMap.put("my_group", MY_GROUP);
		tempMap.put("is_completed", IS_COMPLETED);
		tempMap.put("my_changes", MY_CHANGES);
		tempMap.put("today", TODAY);
		tempMap.put("yesterday", YESTERDAY);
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
		// Evaluated once, when the class loads, so a later edition change does not alter the map.
		// Even when these keys are absent, getHolder still finds the same constants through
		// valueOf.
		if (ServiceDeskUtil.isMSPOrSCP()) {
			tempMap.put("next_7_days", PlaceHolder.NEXT_7_DAYS);
			tempMap.put("next_30_days", PlaceHolder.NEXT_30_DAYS);
			tempMap.put("next_90_days", PlaceHolder.NEXT_90_DAYS);
		}
		tempMap.put("this_year", THIS_YEAR);
		tempMap.put("last_year", LAST_YEAR);
		tempMap.put("created_time", CREATED_TIME);
		tempMap.put("updated_time", UPDATED_TIME);
		tempMap.put("last_updated_time", LAST_UPDATED_TIME);
		tempMap.put("deleted_time", DELETED_TIME);
		tempMap.put("created_by", CREATED_BY);
		tempMap.put("updated_by", UPDATED_BY);
		tempMap.put("last_updated_by", LAST_UPDATED_BY);
		tempMap.put("none", NONE);
		tempMap.put("worklog_operational_include", WORKLOG_OPERATIONAL_INCLUDE);
		tempMap.put("default_stage", DEFAULT_STAGE);
		tempMap.put("default_field_status", DEFAULT_FIELD_STATUS);
		tempMap.put("default_template", DEFAULT_TEMPLATE);
		// Wrapped as read-only so callers cannot add aliases at runtime.
		HOLDER_MAP = Collections.unmodifiableMap(tempMap);
	}

	/**
	 * The only operation this constant serves. Null means it applies to every operation.
	 */
	final EntityOperation operation;

	PlaceHolder(EntityOperation op) {
		this.operation = op;
	}

	/**
	 * Passes no operation and no field. Bound constants other than OPEN_STATUS therefore return
	 * null, and field-aware ones such as CURRENT_TIME and CURRENT_USER fall back to milliseconds
	 * or a bare id.
	 */
	public Object getReplaceVal() {
		return getReplaceVal(null, null);
	}

	public Object getReplaceVal(EntityOperation op, Field field) {

		// A bound constant answers only for its own operation. For example, UPDATED_TIME with ADD,
		// or with a null operation, returns null without computing anything.
		if (operation != null && !this.operation.equals(op)) {
			return null;
		}
		return returnValue(field);
	}

	/**
	 * Computes the value without checking the operation. Callers that must respect the binding
	 * should go through getReplaceVal.
	 */
	public abstract Object returnValue(Field field);

	/**
	 * Lookup is exact-case against the map, then upper-case against the enum names. "approved",
	 * which is not in the map, becomes valueOf("APPROVED"). An unknown name makes valueOf throw
	 * IllegalArgumentException, and a null name fails when it is upper-cased.
	 */
	public static PlaceHolder getHolder(String holder) {
		PlaceHolder hold = HOLDER_MAP.get(holder);
		if (hold == null) {
			hold = valueOf(holder.toUpperCase());
		}
		return hold;
	}

	/**
	 * Unbound constants accept any operation, including null. NONE overrides this method with a
	 * narrower rule.
	 */
	public boolean hasValueForOperation(EntityOperation oper) {

		if (operation == null) {
			return true;
		}
		// A null operation never matches a bound constant, so CREATED_BY with null gives false.
		if (oper != null && oper.equals(operation)) {
			return true;
		}
		return false;
	}
}
