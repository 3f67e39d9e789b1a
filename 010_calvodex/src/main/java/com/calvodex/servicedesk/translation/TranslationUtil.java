/*
 * Manages translation of entity field values into extra languages. The enabled languages live in
 * global config. Each language gets a status column in TranslationDetails and per-field translated
 * columns, all linked through ColumnAliases and EntityFieldMapping rows. On reads it picks the
 * column for the current locale and adds it to select queries, or reads it from rows and beans. On
 * writes it seeds translated columns from base values and marks published translations outdated
 * through the localization entity. It also exports translations to CSV and imports them back from
 * CSV or xls/xlsx. Most methods read the thread-bound APIRequest, locale and helpdesk, so they
 * expect to run inside a request.
 */
package com.calvodex.servicedesk.translation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestPolicy;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.imports.ExcelReader;
import com.calvodex.servicedesk.imports.ImportCSVReader;
import com.calvodex.servicedesk.imports.ImportFileReader;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;

public class TranslationUtil {

	/**
	 * Shared instance, created on the first getInstance call and returned unchanged on every later
	 * call.
	 */
	private static TranslationUtil translationUtil = null;
	private static final Logger LOGGER = Logger.getLogger(TranslationUtil.class.getName());
	/**
	 * Joins the parts of translated field names: an optional module, then entity, field and
	 * locale. For example, entity site, field name and locale fr_FR give site_name_fr_FR.
	 */
	private static final String SEPARATOR = "_";

	public static TranslationUtil getInstance() {
		if (translationUtil == null) {
			translationUtil = new TranslationUtil();
		}
		return translationUtil;
	}

	/**
	 * Get the thread's locale for previews, else the current user's locale
	 */
	public Locale getLocale() throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// getData sets for_preview during export so that the list calls use the locale
		// exportTranslationFile put on the thread. A missing request or a missing flag counts as
		// false.
		boolean forPreview = apiRequest != null && apiRequest.getTransientValue("for_preview") != null ? (Boolean) apiRequest.getTransientValue("for_preview") : false;

		if(forPreview) {
			return MDHThreadLocal.getLocale();
		}

		// Outside previews the locale comes from the current user's settings, with the thread
		// locale passed as the second argument.
		return ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId(), MDHThreadLocal.getLocale());
	}

	/**
	 * Get List of enabled languages
	 */
	public List<String> getEnabledLanguages() throws Exception {
		List<String> languagesList = new ArrayList<>();

		// Under MDH, the ESM directory and any request carrying a "for" parameter get every
		// language known to the localization entity, not just this portal's list. In the non-ESM
		// branch the request must not be null, because its inputData is read without a check.
		if (MDHSettings.getInstance().isMDHSetup()) {
			if(MDHThreadLocal.isESMDirectory()) {
				languagesList = getGloballyEnabledLanguages();
				return languagesList;
			} else {
				APIRequest apiRequest = APIContext.getAPIRequest();

				if (apiRequest.inputData != null && apiRequest.inputData.getParams() != null && apiRequest.inputData.getParams().containsKey("for")) {
					languagesList = getGloballyEnabledLanguages();
					return languagesList;
				}
			}
		}

		try {
			Long helpdeskId = MDHThreadLocal.getHelpdesk();

			// Zero, negative or missing helpdesk ids become null, so the criteria selects the
			// GlobalConfig row stored without a helpdesk id.
			if (helpdeskId == null || helpdeskId < 1) {
				helpdeskId = null;
			}

			Criteria portalCriteria = new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpdeskId, 0);
			// When the cached GLOBALCONFIG DataObject is present and not empty, it is filtered in
			// memory. Otherwise the same criteria is sent to the database.
			DataObject dataObject = (DataObject) CacheUtil.getFromCache("GLOBALCONFIG");
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "languages", 0);
			crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "localization", 0));
			crit = APIFrameworkUtil.mergeCriteria(portalCriteria, crit);
			if (dataObject != null && !dataObject.isEmpty()) {
				dataObject = dataObject.getDataObject("GlobalConfig", crit);
			} else {
				dataObject = DataAccessUtil.getInstance().get("GlobalConfig", crit);
			}
			// If no matching row exists, the failure lands in the catch below and surfaces as
			// error 4004, like any database error.
			String languages = dataObject.getFirstRow("GlobalConfig").getString("PARAMVALUE");

			if (languages != null && !languages.isEmpty()) {
				// The stored value is a comma-joined list, so "fr_FR,de_DE" becomes [fr_FR,
				// de_DE]. An empty or null value leaves the list empty.
				languagesList.addAll(Arrays.asList(languages.split(",")));
			}
			
			return languagesList;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while fetching languages list from globel config", e);
			// Every failure, including a missing config row, is logged and rethrown as 4004, so
			// callers cannot tell the causes apart.
			throw new SDPAPIException(4004);
		}

	}

	/**
	 * Returns the names of the dynamic fields under the localization entity's first UDF holder
	 * field. addLanguage creates one such field per language, so this is the full set of languages
	 * that have a status column.
	 */
	public List<String> getGloballyEnabledLanguages() throws Exception {
		List<String> languageList = new ArrayList<>();

		Entity entity = Entity.getByName("localization");
		DefaultEntityHandler handlerInstance = (DefaultEntityHandler) entity.getHandlerInstance();
		Set<String> languageNames = handlerInstance.getDynamicFields((Field) EntityFields.getUDFHolderFields(entity).get(0)).keySet();
		languageList.addAll(languageNames);

		return languageList;
	}

	/**
	 * Get list of languages for particular entity based on criteria
	 */
	private List<String> getEnabledLanguagesForEntity(String entityName, boolean withStatus) throws Exception {
		// Delegates with a null module, so the module filter in the three-argument overload is
		// never applied.
		return getEnabledLanguagesForEntity(entityName, null, withStatus);
	}

	/**
	 * Reads the entity's TranslationDetails row from the localization cache and returns the
	 * languages whose status column matches. With withStatus, a language counts only when its
	 * status is "published", or "admin" for users holding the SDAdmin role. Without it, any
	 * non-null status counts.
	 */
	private List<String> getEnabledLanguagesForEntity(String entityName, String module, boolean withStatus) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();

		// A with_translation transient value overrides the caller's flag; true means every
		// language with any status. getData sets it during export, so drafts and outdated
		// translations are exported too.
		if (apiRequest != null && apiRequest.getTransientValue("with_translation") != null) {
			withStatus = !(Boolean) apiRequest.getTransientValue("with_translation");
		}

		Long helpdeskId = MDHThreadLocal.getHelpdesk();

		if (helpdeskId == null || helpdeskId < 1) {
			helpdeskId = null;
		}

		Criteria crit = new Criteria(new Column("TranslationDetails", "ENTITY"), entityName, 0);
		Criteria portalCriteria = new Criteria(Column.getColumn("TranslationDetails", "HELPDESKID"), helpdeskId, 0);

		// Inside an MDH portal, rows stored with a null helpdesk id are visible alongside the
		// portal's own rows.
		if (helpdeskId != null && MDHSettings.getInstance().isMDHSetup()) {
			portalCriteria = portalCriteria.or(new Criteria(Column.getColumn("TranslationDetails", "HELPDESKID"), null, 0));
		}

		crit = crit.and(portalCriteria);

		// Translations of udf_field, option and option descendants are kept per module. The MODULE
		// filter is added only for those entities and only when a non-empty module is given.
		if ((entityName.equals("udf_field") || entityName.equals("option") || Entity.getByName(entityName).isDescendantOf(Entity.getByName("option"))) && module != null && !module.isEmpty()) {
			crit = crit.and(new Criteria(Column.getColumn("TranslationDetails", "MODULE"), module, 0));
		}

		// The TranslationDetails data is filtered in memory from the localization handler's cache
		// rather than queried.
		DataObject dobj = ((CachedEntityHandler) Entity.getByName("localization").getHandlerInstance()).getFromCache().getDataObject("TranslationDetails", crit);
		List<String> languages = new ArrayList<>();

		if (!dobj.isEmpty()) {
			// When both a portal row and a global row match, only the first row returned is
			// examined.
			Row row = dobj.getFirstRow("TranslationDetails");
			Field field = (Field) EntityFields.getUDFHolderFields(Entity.getByName("localization")).get(0);
			Map<String, Field> fields = UDFValueHandler.getDynamicFields(field);

			for (Map.Entry<String, Field> entry : fields.entrySet()) {
				Field languageField = entry.getValue();
				// The column of each language field holds that language's status string, such as
				// draft, published, admin or outdated.
				String translationStatus = row.getString(languageField.getColumnName());

				if (withStatus) {
					if (translationStatus != null && translationStatus.equals("published")) {
						languages.add(languageField.getName());
					} else if (translationStatus != null && translationStatus.equals("admin") && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
						languages.add(languageField.getName());
					}
				} else if (translationStatus != null) {
					languages.add(languageField.getName());
				}
			}
		}

		return languages;
	}

	/**
	 * Builds a map from each language to the portal ids whose TranslationDetails rows have a
	 * non-null status for it. removeLanguages uses it to block deleting a language that portals
	 * still use. Rows without a helpdesk id are skipped. Only the first row seen for each portal
	 * is examined, because allPortals records the portal before its languages are checked.
	 */
	private Map<String, List<Long>> getLanguageToPortal() throws Exception {
		DataObject dobj = getTranslationESMCache();
		Map<String, List<Long>> languageToPortal = new HashMap<>();
		Iterator tableRows = dobj.getRows("TranslationDetails");
		List<Long> allPortals = new ArrayList<>();
		Set<String> languages = ((CachedEntityHandler) Entity.getByName("localization").getHandlerInstance()).getDynamicFields((Field) EntityFields.getUDFHolderFields(Entity.getByName("localization")).get(0)).keySet();

		while (tableRows.hasNext()) {
			Row row = (Row) tableRows.next();
			Long helpdeskId = row.getLong("HELPDESKID");

			if (!allPortals.contains(helpdeskId) && helpdeskId != null) {
				allPortals.add(helpdeskId);
				for (String lang : languages) {
					// Status columns are named by the upper-cased locale, matching the column name
					// addLanguage passes to createColumnAndMapping. For example, fr_FR is read
					// from column FR_FR.
					if (row.getString(lang.toUpperCase()) != null) {
						List<Long> portalIds;
						// Adds to the existing list for the language or starts a new one. Putting
						// the list back is harmless when it was already mapped.
						if (!languageToPortal.isEmpty() && languageToPortal.get(lang) != null) {
							portalIds = languageToPortal.get(lang);
						} else {
							portalIds = new ArrayList<>();
						}
						portalIds.add(helpdeskId);
						languageToPortal.put(lang, portalIds);
					}
				}
			}
		}

		return languageToPortal;

	}

	/**
	 * Accepts one to five languages; an empty array or more than five throws 4001. Validation
	 * failures are not thrown: their message is added to the response as a FAILED message and
	 * returned early.
	 */
	public APIResult enableTranslation(APIRequest apiRequest, InputData inputData) throws Exception {
		JSONArray languages = (JSONArray) inputData.getInputJSON().get("languages");

		if(!languages.isEmpty() && languages.length() <= 5){
			EntityMessages em = new EntityMessages();

			try {
				validateLanguageInput(languages.toList());
			} catch(Exception e) {
				em.addMessageObj(new Message(MessageType.FAILED, e.getMessage()));
				apiRequest.er.addMessages(em);
				return new APIResult(apiRequest.er);
			}

			// The language list is stored in global config only after validateLanguageInput has
			// finished adding and removing columns.
			addLanguagesToGlobalConfig(languages.toList());
			apiRequest.er.addMessages(em);

			return new APIResult(apiRequest.er);
		} else {
			throw new SDPAPIException(4001);
		}
	}

	/**
	 * Validate input languages and add or remove language columns accordingly.
	 */
	private void validateLanguageInput(List<Object> inputLocales) throws Exception {
		ArrayList<String> localeList = ResourcesUtil.getInstance().getLocaleListFromCache();

		for (Object locale : inputLocales) {
			if (!localeList.contains(locale)) {
				throw new SDPAPIException(4001);
			}
		}

		// The current list is read before any change, so removals and additions are both computed
		// against the same snapshot.
		List<String> enabledLocales = getEnabledLanguages();

		for (String locale : enabledLocales) {
			if (!inputLocales.contains(locale)) {
				removeLanguages(locale);
			}
		}

		for (Object locale : inputLocales) {
			if (!enabledLocales.contains(locale)) {
				addLanguage(locale.toString());
			}
		}
	}

	private void addLanguage(String locale) throws Exception {
		// Creates the language's status column in TranslationDetails, named by the upper-cased
		// locale and mapped to the localization entity with length 19. The alias is the language's
		// display name from getSelectedLanguages, which must contain the locale or the toString
		// call fails.
		createColumnAndMapping(locale.toUpperCase(), "TranslationDetails", locale, ServiceDeskUtil.getInstance().getSelectedLanguages().get(locale).toString(), false, 19, null, Entity.getByName("localization"),false);
	}

	/**
	 * Stores the languages as one comma-joined string, e.g. [fr_FR, de_DE] becomes "fr_FR,de_DE".
	 * Nothing is stored when there is no positive helpdesk id.
	 */
	private void addLanguagesToGlobalConfig(List languages) throws Exception {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();

		if (helpdeskId != null && helpdeskId > 0) {
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("languages", "localization", String.join(",", languages), null, helpdeskId);
		}
	}

	/**
	 * Returns TranslationDetails data for the current context. In the ESM directory that means
	 * every row of every portal, cached under the localization cache key plus "_ESM" and
	 * registered against the TranslationDetails table. Elsewhere it is the localization handler's
	 * own cache.
	 */
	private DataObject getTranslationESMCache() throws Exception {
		DataObject dobj;

		if (MDHThreadLocal.isESMDirectory()) {
			String cacheKey = Entity.getByName("localization").getCacheKey() + "_ESM";
			Object cacheData = CacheUtil.getFromCache(cacheKey);

			if (cacheData != null) {
				return (DataObject) cacheData;
			}

			// The query selects ID and all columns of TranslationDetails, with no portal filter.
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TranslationDetails"));
			sql.addSelectColumn(Column.getColumn("TranslationDetails", "ID"));
			sql.addSelectColumn(Column.getColumn("TranslationDetails", "*"));
			dobj = DataAccess.get(sql);

			CacheUtil.addToCache(cacheKey, dobj, new ArrayList(Arrays.asList("TranslationDetails")));
		} else {
			dobj = ((CachedEntityHandler) Entity.getByName("localization").getHandlerInstance()).getFromCache();
		}

		return dobj;
	}

	/**
	 * Returns one JSON object per TranslationDetails row visible to the current portal, or an
	 * empty array when none is. Each object holds the entity name as id, its display value, the
	 * row id as localized_id, and the name of its first translated field as name_field, or "name"
	 * when it has none.
	 */
	public JSONObject[] getTranslationEnabledEntities() throws Exception {
		DataObject dobj = getTranslationESMCache();
		// The widening to global rows applies only under MDH and outside the ESM directory.
		boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory();
		Long portalId = MDHThreadLocal.getHelpdesk();

		if (portalId == null || portalId < 1) {
			portalId = null;
		}

		Criteria portalCriteria = new Criteria(Column.getColumn("TranslationDetails", "HELPDESKID"), portalId, 0);

		if (portalId != null && isMDHSetup) {
			portalCriteria = portalCriteria.or(new Criteria(Column.getColumn("TranslationDetails", "HELPDESKID"), null, 0));
		}

		dobj = dobj.getDataObject("TranslationDetails", portalCriteria);
		JSONObject[] data = new JSONObject[0];

		if (!dobj.isEmpty()) {
			data = new JSONObject[dobj.size("TranslationDetails")];
			Iterator<Row> itr = dobj.getRows("TranslationDetails");
			int i = 0;

			while (itr.hasNext()) {
				Row translationRow = itr.next();
				JSONObject entityObj = new JSONObject();

				Entity translatedEntity = Entity.getByName(translationRow.getString("ENTITY"));
				entityObj.put("id", translatedEntity.getName());
				entityObj.put("name", translatedEntity.getDisplayValue());
				entityObj.put("localized_id", translationRow.getLong("ID"));
				entityObj.put("name_field", EntityFields.getTranslatedFields(translatedEntity).isEmpty() ? "name" : ((Field) EntityFields.getTranslatedFields(translatedEntity).get(0)).getName());
				// isESMConf is true for custom modules with a negative helpdesk id. The casts
				// require every translated entity to be an SDModule.
				entityObj.put("isESMConf", ((SDModule) translatedEntity).isCustomModule() && ((SDModule) translatedEntity).getHelpdeskId() < 0);
				data[i++] = entityObj;
			}
		}

		return data;
	}

	/**
	 * Enable translation of the entity for enabled languages that have no translation fields yet.
	 * With hardLoad, all enabled languages are enabled again.
	 */
	public void enableEntityTranslation(String entityName, boolean hardLoad) throws Exception {
		List<String> languages = getEnabledLanguages();
		// Collects the entity's existing translated fields from its first translation holder;
		// their names end with the locale they serve.
		Map<String, Field> translationFields = getTranslationFields((Field) EntityFields.getTranslationHolderFields(Entity.getByName(entityName)).get(0));
		Set<String> languageFields = translationFields.keySet();
		List<String> languagesToBeAdded = new ArrayList<>(languages);

		for (String lang : languageFields) {
			// Keeps the last five characters of a translation field name, e.g. site_name_fr_FR
			// gives fr_FR. This relies on five-character locale codes.
			lang = lang.substring(lang.length() - 5);

			if (languages.contains(lang)) {
				languagesToBeAdded.remove(lang);
			}
		}

		Entity entity = Entity.getByName(entityName);

		// hardLoad ignores the difference and passes every enabled language once with a null
		// module, without the per-module loop used for udf_field below.
		if (hardLoad) {
			languagesToBeAdded = new ArrayList<>(languages);
			enableTranslation(entity, null, languagesToBeAdded);
		} else if (!languagesToBeAdded.isEmpty()) {
			// udf_field translations exist per parent module, so fields are created for request,
			// base_task and base_worklog in turn, with the module prefixed to their names.
			if (entityName.equals("udf_field")) {
				String[] udfEntities = new String[]{ "request", "base_task", "base_worklog"};

				for (String udfEntity : udfEntities) {
					enableTranslation(entity, udfEntity, languagesToBeAdded);
				}
			} else {
				enableTranslation(entity, null, languagesToBeAdded);
			}
		}
	}

	/**
	 * Enables translation for the entity and its translated sub-entities. Referenced entities are
	 * handled recursively first, with a null module. Then the localization record gets draft
	 * status for the languages, one translated field is created per translated field and language,
	 * and each new column is seeded with base values. Throws 4001 for a null entity and 23457 when
	 * the entity has no translated fields.
	 */
	private void enableTranslation(Entity entity, String module, List<String> languages) throws Exception {
		if (entity == null) {
			throw new SDPAPIException(4001);
		}

		List<Field> subEntityFields = EntityFields.getTranslatedSubEntityFields(entity);

		for (Field field : subEntityFields) {
			Entity refEntity = field.getRefEntity();

			// References to the generic option entity are resolved to a concrete option entity.
			// For a known module, the category's option_entity config is used, falling back to the
			// field's own reference. Otherwise the name is module plus "_option", e.g. task gives
			// task_option.
			if (refEntity.getName().equals("option")) {
				SDModule sdModule = SDModuleUtil.getModuleDetails(module);

				if (sdModule != null) {
					String category = sdModule.getCategoryName();
					String optionEntityName = (String) AdditionalFieldUtil.getConfig(category, "option_entity");
					refEntity = optionEntityName != null ? Entity.getByName(optionEntityName) : field.getRefEntity();
				} else {
					refEntity = Entity.getByName(module + SEPARATOR + "option");
				}
			}

			enableTranslation(refEntity, null, languages);
		}

		JSONArray bulkInputData = new JSONArray();
		List<Field> fields = EntityFields.getTranslatedFields(entity);

		if (fields.isEmpty()) {
			throw new SDPAPIException(23457);
		}

		// The localization record with draft statuses is written before any translated column is
		// created.
		createLoclizationEntries(entity.getName(), module, languages);

		for (Field field : fields) {
			for (String language : languages) {
				JSONObject inputData = new JSONObject();
				// Builds the field's API name and alias. Entity site, field name and language
				// fr_FR give site_name_fr_FR and translated_field_site. With module request they
				// become request_site_name_fr_FR and request_translated_field_site.
				String name = entity.getName() + SEPARATOR + field.getName() + SEPARATOR + language;
				// The translated_field_ alias text is what getTranslationFields and
				// getDeletedLanguageColumIds later match on to find these fields again.
				String displayName = "translated_field_" + entity.getName();

				if (module != null){
					name = module + SEPARATOR + name;
					displayName = module + SEPARATOR + displayName;
				}

				inputData.put("display_name", displayName);
				inputData.put("name", name);
				inputData.put("module", new JSONObject().put("name",entity.getName()));

				// The unique flag is stored twice; createTranslatedFieldsForEntity reads only the
				// top-level "unique" key.
				if (field.isUnique()) {
					inputData.put("additional_attributes", new JSONObject().put("unique", true));
					inputData.put("unique", true);
				}

				// isEncrypt makes createColumnAndMapping create an SCHAR column instead of CHAR.
				inputData.put("isEncrypt", field.isEncrypted());
				bulkInputData.put(inputData);
			}

			List<String> translatedFields = createTranslatedFieldsForEntity(bulkInputData);

			// Every newly created translated field has its column filled from the base column
			// through copyDefaultValues.
			if (!translatedFields.isEmpty()) {
				for (String fieldName : translatedFields) {
					copyDefaultValues(entity.getName(), fieldName, module);
				}
			}
		}
	}

	/**
	 * Finds the localization record for the entity, and for the module when one is given, through
	 * the list API. It builds a payload that sets each given language to draft, then updates the
	 * first match or adds a new record when none exists.
	 */
	private void createLoclizationEntries(String entityName, String module, List<String> languages) throws Exception {
		JSONArray search = new JSONArray();
		JSONObject fieldSearch = new JSONObject().put("field", "name").put("condition", "is").put("value", entityName);
		// The search criteria list always has the name condition at index 0; the module condition
		// goes to index 1, joined with "and".
		search.put(0, fieldSearch);

		if (module != null && !module.isEmpty()) {
			JSONObject moduleSearch = new JSONObject().put("field", "module").put("condition", "is").put("value", module).put("logical_operator", "and");
			search.put(1, moduleSearch);
		}

		APIRequest req = SDPAPIUtil.invokeListAPICall("localization", new JSONObject().put("search_criteria", search), "/localizations", null, true, false);
		JSONArray respObj = req.result.getResultJSON(EntityOperation.GET).getJSONArray("localizations");
		JSONObject inputData = new JSONObject();
		inputData.put("name", entityName);
		inputData.put("module", module);
		inputData.put("form_field", false);

		for(String language: languages){
			// The first language creates the udf_fields object and later ones add to it, so
			// [fr_FR, de_DE] gives {"fr_FR":"draft","de_DE":"draft"}.
			if (inputData.optJSONObject("udf_fields") != null) {
				inputData.getJSONObject("udf_fields").put(language, "draft");
			} else {
				inputData.put("udf_fields", new JSONObject().put(language, "draft"));

			}
		}

		// Only the first matching record is updated.
		if (!respObj.isEmpty()) {
			Long id = respObj.getJSONObject(0).getLong("id");
			SDPAPIUtil.invokeUpdateAPI("localization", id, "/localizations", inputData, null, true, true, false, false, null, false);
		} else {
			SDPAPIUtil.invokeAddAPI("localization", "/localizations", inputData, null, true, true, false, false, null, false);
		}
	}

	/**
	 * Create translated fields and their entity mapping, returning the created field names
	 */
	private List<String> createTranslatedFieldsForEntity(JSONArray jsonArray) throws Exception {
		boolean isUnique = false;
		String configJson = null;

		List<String> fieldNames = new ArrayList<>();

		for (Object object : jsonArray) {
			JSONObject json = (JSONObject) object;
			String columnName = json.getString("name").toUpperCase();
			String aliasName = json.getString("display_name");
			String apiName = json.getString("name");

			String entityName = json.getJSONObject("module").getString("name");
			boolean isEncrypt = json.getBoolean("isEncrypt");

			int startIndex = entityName.length();

			// For udf_field the module prefix comes before the entity name, so the cut starts
			// after it. In request_udf_field_label_fr_FR, indexOf gives 8, plus 9 is 17, and
			// substring from 18 yields label.
			if (entityName.equals("udf_field")) {
				startIndex = apiName.indexOf(entityName) + startIndex;
			}

			String toTranslateFieldName = apiName.substring(startIndex + 1, apiName.length()-6);
			Entity entity = Entity.getByName(entityName);
			Field toEnableField = EntityFields.getFieldByName(entity, toTranslateFieldName);
			String tableName = toEnableField.getTableName();

			// The translated column gets the base field's maximum length, or 250 when none is set.
			int maxLen = (toEnableField.getMaxLen() != null) ? Integer.parseInt(toEnableField.getMaxLen()) : 250;

			if (json.has("unique")) {
				configJson = new JSONObject().put("unique", true).toString();
				isUnique = true;
			}

			// The column name is the upper-cased API name, and the column lives in the base
			// field's own table.
			fieldNames.add(createColumnAndMapping(columnName, tableName, apiName, aliasName, isUnique, maxLen, configJson, entity,isEncrypt));
		}

		return fieldNames;
	}

	/**
	 * Create column (if not exist) and mapping
	 */
	private String createColumnAndMapping(String columnName, String tableName, String apiName, String aliasName, boolean isUnique, int maxLen, String configJson, Entity entity,boolean isEncrypt) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0);
		crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0));
		DataObject dataObject = DataAccessUtil.getInstance().get("ColumnAliases", crit);
		Row fieldRow = null;
		String fieldName = null;
		boolean editable = false;
		boolean isColCreated = false;
		APIRequest apiRequest = APIContext.getAPIRequest();

		try {
			apiRequest.beginTxn();

			// Calling again for an existing column creates no new column; it only adds another
			// mapping row.
			if (dataObject.isEmpty()) {
				String columnType = isEncrypt ? "SCHAR" : "CHAR";
				DynamicMetaDataUtil.addDynamicColumn(tableName, columnName, columnType, maxLen, null, true);
				isColCreated = true;
				Long categoryId = ((SDModule)entity).getCategoryId();

				boolean isUDF = false;

				boolean isFormField = false;

				// Only the localization entity's language status columns are marked editable, form
				// fields and UDFs; translated value columns are not.
				if (entity.getName().equals("localization")) {
					editable = true;
					isFormField = true;
					isUDF = true;
				}

				fieldRow = new Row("ColumnAliases");
				fieldRow.set("API_NAME", apiName);
				fieldRow.set("ALIASNAME", aliasName);
				fieldRow.set("TABLENAME", tableName);
				fieldRow.set("COLUMNNAME", columnName);
				fieldRow.set("CONFIG_JSON", configJson);
				fieldRow.set("IS_UDF", isUDF);
				fieldRow.set("EDITABLE", editable);
				fieldRow.set("IS_REMOVABLE", false);
				fieldRow.set("LISTVIEW_DEFAULT", false);
				fieldRow.set("CATEGORY_ID", categoryId);
				fieldRow.set("FORM_FIELD", isFormField);
				fieldRow.set("TABLENAME", tableName);
				fieldRow.set("UNIQUE", isUnique);
				fieldRow.set("FIELD_TYPE", "Single Line");
				fieldRow.set("API_FIELD_TYPE", FieldType.STRING);
				fieldRow.set("STATUS", 2L);
				fieldRow.set("HELPDESKID", null);
				fieldRow.set("IS_ENCRYPTED", isEncrypt);
				DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
				dobj.addRow(fieldRow);

				try {
					DataAccess.add(dobj);
					// Clears cached ColumnAliases data once the new alias row is stored. A failed
					// insert is only logged, and the mapping step below still runs.
					CacheManager.getCacheRepository().removeCachedData(new ArrayList(Arrays.asList("ColumnAliases")));
				} catch (DataAccessException e) {
					LOGGER.log(Level.SEVERE, "Error while creating entries in columnaliases table", e);
				}
			} else {
				fieldRow = dataObject.getFirstRow("ColumnAliases");
			}

			Row mappingRow = new Row("EntityFieldMapping");
			mappingRow.set("ENTITY_ID", ((SDModule) entity).getId());
			mappingRow.set("FIELD_ID", fieldRow.get("COLUMNALIASESID"));
			// The mapping row joins the DataObject from the lookup, so the single update below
			// saves it.
			dataObject.addRow(mappingRow);
			fieldName = apiName;

			DataAccessUtil.getInstance().update(dataObject);
			apiRequest.commitTxn();
		} catch (Exception e) {
			// Undoes the schema change when a column was created in this call. If the drop also
			// fails, the original exception is logged and 4004 is thrown.
			if (isColCreated) {
				try {
					DynamicMetaDataUtil.removeColumn(tableName, columnName);
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Error while deleting column for incomplete transaction", e);
					throw new SDPAPIException(4004);
				}
			}

			LOGGER.log(Level.SEVERE, "Error while adding language column", e);
			throw new SDPAPIException(4004);
		} finally {
			// The transaction is ended on every path, after a commit or after a failure.
			apiRequest.endTxn();
		}

		return fieldName;
	}

	/**
	 * Copy default values (base column value) to translated columns
	 */
	public void copyDefaultValues(String entityName, String fieldName, String moduleName) throws Exception {
		Entity entity = Entity.getByName(entityName);
		// The base value always comes from the entity's first translated field.
		Field field = (Field) EntityFields.getTranslatedFields(entity).get(0);
		Field translatedField = getTranslatedField(entity, fieldName);
		if (translatedField == null) {
			return;
		}
		Table table = translatedField.getTable();

		UpdateQuery uq = new UpdateQueryImpl(table.getTableName());
		uq.setUpdateColumn(translatedField.getColumnName(), new Column(field.getTableName(), field.getColumnName())); //NO I18N

		if (entityName.equals("udf_field")) {
			// base_task and base_worklog are mapped to task and worklog before the category
			// lookup.
			if (moduleName != null) {
				if (moduleName.equals("base_task")) {
					moduleName = "task";
				}

				if (moduleName.equals("base_worklog")) {
					moduleName = "worklog";
				}
			}

			// For udf_field only the UDF alias rows of the module's category are updated.
			uq.setCriteria(new Criteria(new Column("ColumnAliases", "CATEGORY_ID"), CustomModuleUtil.getCategoryId(moduleName), 0));
			uq.setCriteria(uq.getCriteria().and(new Criteria(new Column("ColumnAliases", "IS_UDF"), true, 0)));
		}

		if (entityName.equals("task_option") || entityName.equals("worklog_option")) {
			Entity module = Entity.getByName(entity.getName().split("_")[0]);
			DefaultEntityHandler hdlr = (DefaultEntityHandler) module.getHandlerInstance();
			Collection<Field> fields = hdlr.getDynamicFields((Field) EntityFields.getUDFHolderFields(module).get(0)).values();
			// For task and worklog options, only picklist rows of the parent module's selectable
			// dynamic fields are updated. The module name is the text before the first underscore,
			// e.g. task_option gives task.
			uq.setCriteria(new Criteria(new Column("UDF_PickListValues", "FIELD_ID"), fields.stream().filter(x -> x.isSelectable()).map(x -> x.getId()).toArray(), 8));
		}

		DataAccessUtil.getInstance().update(uq);

		if (entityName.equals("udf_field") || entityName.equals("option") || entityName.equals("request_option") || entityName.equals("task_option") || entityName.equals("worklog_option")) {
			return;
		}

		// The last six characters of the field name select the properties file, e.g.
		// site_name_fr_FR gives defaultValues_fr_FR.properties under lib/resources/defaultValues
		// in the server home.
		String fileName = fieldName.substring(fieldName.length()-6);
		Properties entityProperties = new Properties();

		try(FileReader reader = new FileReader(ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "lib" + File.separator + "resources" + File.separator + "defaultValues" + File.separator + "defaultValues"+fileName+".properties")) {
            entityProperties.load(reader);
        } catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while reading default values from properties file", e);
        }

		SelectQuery sq = new SelectQueryImpl(entity.getIdentifierField().getTable());
		sq.addSelectColumn(Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName()));
		sq.addSelectColumn(Column.getColumn(table.getTableName(), field.getColumnName()));

		// A join is added when the translated column's table differs from the identifier table;
		// rows are then read from the translated table.
		if (!table.getTableName().equals(entity.getIdentifierField().getTableName())) {
			sq.addJoin((Join) QueryConstructor.getJoins(Arrays.asList(entity.getIdentifierField().getTableName(), table.getTableName())).get(0));
		}

		DataObject obj = DataAccessUtil.getInstance().get(sq);

		Iterator itr = obj.getRows(table.getTableName());

		while (itr.hasNext()) {
			Row row = (Row) itr.next();
			String defaultValue = row.getString(field.getColumnName());
			String key = entityName;

			// Property keys start with the entity name, except request_template, which uses
			// template, and service_category, which uses service.
			if (entityName.equals("request_template")) {
				key = "template";
			} else if (entityName.equals("service_category")) {
				key = "service";
			}

			// The key is prefix, dot, then getPropertyKey of the base value, e.g.
			// template.printer.issue for a request_template named "Printer Issue".
			String value = (String) entityProperties.get(key+"."+getPropertyKey(defaultValue));

			if (value != null) {
				// File values pass through getCleanHTML before being stored; rows without a
				// matching property keep the copied base value.
				value = StringUtil.getInstance().getCleanHTML(value);
				row.set(translatedField.getColumnName(), value);
				obj.updateRow(row);
			}
		}

		DataAccessUtil.getInstance().update(obj);
	}


	/**
	 * Turns a display value into a dotted property key. It drops characters other than letters,
	 * digits and spaces, collapses runs of spaces, trims and lower-cases. With more than two
	 * words, words longer than four letters shrink to their first two and last two letters.
	 * "Software Installation Request!" gives sore.inon.rest, while "Printer Issue" stays
	 * printer.issue. RegExUtils returns null for null text, so a null value fails at trim.
	 */
	private String getPropertyKey(String value) {
		String cleanedWords = RegExUtils.replaceAll(value, "[^a-zA-Z0-9 ]", "");
		cleanedWords = RegExUtils.replaceAll(cleanedWords, "\\s{2,}", " ").trim().toLowerCase();
		String words[] = cleanedWords.split(" ");
		String keyWords[] = new String[words.length];

		if (words.length > 2) {
			for (int i = 0; i < words.length; i++) {
				String word = words[i];

				if (word.length() > 4) {
					word = word.substring(0, 2) + word.substring(word.length() - 2);
				}

				keyWords[i] = word;
			}
		} else {
			keyWords = words;
		}

		return String.join(".", keyWords);
	}

	/**
	 * Returns the id of the localization field named after the locale as a one-element array, or
	 * an empty array when the locale has no such field.
	 */
	private Long[] getDeletedTranslationDetailsColumnIds(String locale) {
		BidiMap<Long, String> fieldIdMap = CustomModuleUtil.getFieldIdNameMap(SDModuleUtil.getEntityID("localization"));

		if(fieldIdMap.getKey(locale) == null) {
			return new Long[]{};
		}

		return new Long[]{ fieldIdMap.getKey(locale) };
	}

	/**
	 * Get columnaliases Ids from columnaliases table for particular language
	 */
	private Long[] getDeletedLanguageColumIds(String locale) throws Exception {
		Criteria crit = new Criteria(new Column("ColumnAliases", "ALIASNAME"), "translated_field_", 22);
		crit = crit.and(new Criteria(new Column("ColumnAliases", "API_NAME"), locale, 22));
		DataObject dobj = DataAccessUtil.getInstance().get("ColumnAliases", crit);
		Iterator<Row> itr = dobj.getRows("ColumnAliases");
		Long[] ids = new Long[]{};

		if (!dobj.isEmpty()) {
			ids = new Long[dobj.size("ColumnAliases")];
			int i = 0;

			while (itr.hasNext()) {
				Row row = itr.next();
				Long id = row.getLong("COLUMNALIASESID");
				ids[i++] = id;
			}
		}

		return ids;
	}

	/**
	 * Removes the translation language columns of the locale and its
	 * translation status column from TranslationDetails table.
	 */
	public void removeLanguages(String locale) throws Exception {
		// Under MDH, the ESM directory refuses to remove a language that any portal still has a
		// status for; it throws 4002 with the i18n text language.delete.prevent.info.
		if (MDHSettings.getInstance().isMDHSetup() && MDHThreadLocal.isESMDirectory() && getLanguageToPortal().containsKey(locale)) {
			throw new SDPAPIException(SDPAPIUtil.getI18NString("language.delete.prevent.info"), 4002);
		}

		// The language's status column is handled first, then every translated value column for
		// that locale.
		Long[] languageIds = getDeletedTranslationDetailsColumnIds(locale);

		if (languageIds.length > 0) {
			removeTranslationFields(languageIds);
		}

		Long[] languageCols = getDeletedLanguageColumIds(locale);

		if (languageCols.length > 0) {
			removeTranslationFields(languageCols);
		}
	}

	/**
	 * Deletes the current portal's mappings for the alias ids, then reads each alias's table and
	 * column. Without MDH, or in the ESM directory, it deletes the alias rows and drops the
	 * columns. In a portal it only nulls TranslationDetails status columns for that portal's rows,
	 * leaving other columns in place. Errors are logged, not thrown.
	 */
	private void removeTranslationFields(Long[] ids) {
		Criteria fieldsCriteria = new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), ids, 8);
		Long helpdeskId = MDHThreadLocal.getHelpdesk();

		if (helpdeskId == null || helpdeskId < 1) {
			helpdeskId = null;
		}

		fieldsCriteria = fieldsCriteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "HELPDESKID"), helpdeskId, 0));
		HashMap<String, String> tableColumnNames = new HashMap<>();
		// Columns are shared across portals, so they may be dropped only without MDH or from the
		// ESM directory.
		boolean canDeleteColumns = !MDHSettings.getInstance().isMDHSetup() || MDHThreadLocal.isESMDirectory();

		try {
			DataAccessUtil.getInstance().delete(fieldsCriteria);
			SelectQueryImpl columDeleteQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			columDeleteQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
			columDeleteQuery.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
			columDeleteQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
			Criteria colsCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), ids, 8);
			columDeleteQuery.setCriteria(colsCriteria);
			DataObject dataObject = DataAccessUtil.getInstance().get(columDeleteQuery);
			Iterator<Row> itr = dataObject.getRows("ColumnAliases");

			while (itr.hasNext()) {
				Row row = itr.next();
				String columnName = row.getString("COLUMNNAME");
				String tableName = row.getString("TABLENAME");
				tableColumnNames.put(columnName, tableName);
			}

			// Alias rows are deleted only when their columns are about to be dropped.
			if(canDeleteColumns) {
				DataAccessUtil.getInstance().delete(colsCriteria);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while removing mapping columns", e);
		}

		for (Map.Entry<String, String> tableCols : tableColumnNames.entrySet()) {
			if(canDeleteColumns) {
				try {
					DynamicMetaDataUtil.removeColumn(tableCols.getValue(), tableCols.getKey());
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Error while removing dynamic column", e);
				}
			} else {
				// Inside a portal only status columns of TranslationDetails are cleared; value
				// columns in other tables are left untouched.
				if (tableCols.getValue().equals("TranslationDetails")) {
					UpdateQueryImpl updateQuery = new UpdateQueryImpl(tableCols.getValue());
					updateQuery.setUpdateColumn(tableCols.getKey(), null);
					updateQuery.setCriteria(new Criteria(Column.getColumn("TranslationDetails", "HELPDESKID"), helpdeskId, 0));

					try {
						DataAccessUtil.getInstance().update(updateQuery);
					} catch (DataAccessException e) {
						LOGGER.log(Level.SEVERE, "Error while deleting column data in a specific portal", e);
					}
				}
			}
		}
	}


	/**
	 * Deletes the mappings and alias rows for the given ids, then drops the column of every
	 * translation field the entity had. The columns are collected before deletion, so the drop
	 * covers the entity's whole translation field map, not only the given ids. Errors are logged,
	 * not thrown.
	 */
	private void removeCustomConfigTranslationFields(Long[] ids, Entity entity){
		try {
			Map<String, Field> translationFields = getTranslationFields((Field) EntityFields.getTranslationHolderFields(entity).get(0));

			Collection<Field> fields = translationFields.values();
			HashMap<String, String> columnToTable = new HashMap<>();

			for(Field field: fields){
				columnToTable.put(field.getColumnName(), field.getTableName());
			}

			Criteria deleteCriteria = new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), ids, 8);
			DataAccessUtil.getInstance().delete(deleteCriteria);

			deleteCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), ids, 8);
			DataAccess.delete(deleteCriteria);


			for (Map.Entry<String, String> entry : columnToTable.entrySet()) {
				DynamicMetaDataUtil.removeColumn(entry.getValue(), entry.getKey());
			}

		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Error while removing mapping columns", e);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while removing dynamic column", e);
		}
	}

	/**
	 * Looks up a translated field by its full name, such as site_name_fr_FR, in the first
	 * translation holder's field map. Returns null when absent.
	 */
	private Field getTranslatedField(Entity entity, String fieldName) throws Exception {
		List<Field> translationHolderFields = EntityFields.getTranslationHolderFields(entity);
		return (Field) getTranslationFields(translationHolderFields.get(0)).get(fieldName);
	}

	/**
	 * Get the translation fields of the holder's entity, cached per entity
	 */
	public Map<String, Field> getTranslationFields(Field translationHolder) throws Exception {
		if (!translationHolder.isTranslationHolder() || !(translationHolder.getEntity() instanceof SDModule)) {
			return new HashMap<>();
		}

		SDModule module = (SDModule) translationHolder.getEntity();
		// The cache key is the entity name plus "_translation_holders", e.g.
		// site_translation_holders. It is registered against the ColumnAliases and
		// EntityFieldMapping tables.
		String cacheKey = module.getName()+"_translation_holders";
		Object fields = CacheUtil.getFromCache(cacheKey);
		if(fields != null){
			return (Map<String, Field>) fields;
		}
		SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
		subQuery.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), module.getId(), 0));
		subQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
		// The subquery selects field ids mapped to this module and is narrowed to the current
		// helpdesk by MDHSettings. The outer criteria also matches ALIASNAME against
		// translated_field_ plus the entity name.
		MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
		DerivedColumn dc = new DerivedColumn("COLUMNALIASESID", subQuery);
		Criteria fieldCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), dc, 8);
		fieldCriteria = fieldCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), "translated_field_" + module.getName(), 22));
		DataObject dataObject = DataAccessUtil.getInstance().get("ColumnAliases", fieldCriteria);
		Map<String, Field> translationFields = new HashMap<>();

		if (!dataObject.isEmpty()) {
			Iterator<Row> itr = dataObject.getRows("ColumnAliases");

			while (itr.hasNext()) {
				Row row = itr.next();
				Field dynamicField = AdditionalFieldUtil.getDynamicField(module, translationHolder, row, null);
				// Map keys are the dynamic field names, i.e. the API names such as
				// site_name_fr_FR.
				translationFields.put(dynamicField.getName(), dynamicField);
			}
		}
		List<String> tableList = new ArrayList<>(Arrays.asList("ColumnAliases", "EntityFieldMapping"));
		CacheUtil.addToCache(cacheKey,translationFields,tableList);
		return translationFields;
	}

	/**
	 * Populates default values (enable locale if field -> kind :translated) during add
	 * entity with translation.
	 */
	public void preProcessInputData(EntityBeanObject currentBean, String entityName) throws Exception {
		if (entityName.equals("option")) {
			Long categoryId = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("udf_field"), Long.valueOf(currentBean.getJSONObject("field").getLong("id"))).getJSONObject("category").getLong("id");
			entityName = AdditionalFieldUtil.getOptionEntityByCategory(new JSONObject().put("id", categoryId)).getName();
		}

		Entity entity = Entity.getByName(entityName);
		List<Field> fields = EntityFields.getTranslatedFields(entity);
		APIRequest apiRequest = APIContext.getAPIRequest();

		if (!fields.isEmpty() && apiRequest.operation == EntityOperation.ADD && isTranslationEnabled(null, entityName, false)) {
			String parentModule = null;
			// udf_field names carry the parent module, taken from the bean's module or, failing
			// that, from the owning entity of its field id.
			boolean hasModule = entityName.equals("udf_field");

			if (hasModule) {
				if (currentBean.optJSONObject("module") != null) {
					parentModule = currentBean.getEntityBeanObject("module").getString("name");
				} else if (currentBean.optJSONObject("field") != null) {
					String fieldId = currentBean.getEntityBeanObject("field").getString("id");
					Long entityId = CustomModuleUtil.getEntityIDForField(Long.valueOf(fieldId));
					parentModule = SDModuleUtil.getModuleDetails(entityId).getName();
				}
			}

			List<String> languages = getEnabledLanguages();

			for (Field field : fields) {
				for (String language : languages) {
					String defaultValue = currentBean.optString(field);
					// Entity site, field name and language fr_FR give site_name_fr_FR. For
					// udf_field with module Request the name becomes request_udf_field_name_fr_FR.
					String fieldName = entityName + SEPARATOR + field.getName() + SEPARATOR + language;

					if (hasModule && parentModule != null) {
						fieldName = parentModule.toLowerCase() + SEPARATOR +fieldName;
					}

					// Only existing translated fields are filled, each with the base field's value
					// from the bean.
					if (getTranslatedField(entity, fieldName) != null) {
						currentBean.put(getTranslatedField(entity, fieldName), defaultValue);
					}
				}
			}
		}
	}

	/**
	 * Populate default value for locale column during add, update template.
	 */
	public void preprocessTemplateData(DataObject dob, String entityName) throws Exception {
		Entity updateEntity = Entity.getByName(entityName);
		Field field = (Field) EntityFields.getTranslatedFields(updateEntity).get(0);
		Row row = dob.getFirstRow(field.getTableName());
		List<String> columns = row.getColumns();
		List<String> translatedColumns = new ArrayList<>();

		for (String column : columns) {
			if (column.contains(entityName.toUpperCase()+SEPARATOR)) {
				translatedColumns.add(column);
			}
		}

		String defaultValue = row.getString(field.getColumnName());
		boolean isUpdate = false;

		for (String columnName : translatedColumns) {
			row.set(columnName, defaultValue);
			dob.updateRow(row);
			isUpdate = true;
		}

		// The save and the outdated marking happen only when at least one column was set.
		if (isUpdate) {
			com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().update(dob);
			handleOutDatedTranslations(entityName);
		}
	}

	/**
	 * Change translated status to Out Dated if extra content added
	 */
	public void handleOutDatedTranslations(String entity) throws Exception {
		// Uses a null module and no forcing, so only published or admin statuses change.
		handleOutDatedTranslations(entity, null, false);
	}

	/**
	 * Change translated status to Out Dated if extra content added
	 */
	public void handleOutDatedTranslations(String entity, String module, boolean needForcedOutDated) {
		try {
			Criteria crit;

			// category, subcategory and item share one status set, so a change in any of them
			// marks all three.
			if (entity.equals("category") || entity.equals("subcategory") || entity.equals("item")) {
				String[] subEntityNames = new String[]{ "category", "subcategory", "item" };
				crit = new Criteria(new Column("TranslationDetails", "ENTITY"), subEntityNames, 8);
				
			} else if (entity.equals("udf_field") || entity.equals("option") || Entity.getByName(entity).isDescendantOf(Entity.getByName("option"))) {
				// udf_field and option types match by MODULE. Option descendants also match rows
				// for their own entity name.
				crit = new Criteria(new Column("TranslationDetails", "MODULE"), module, 0);
				
				if (Entity.getByName(entity).isDescendantOf(Entity.getByName("option"))) {
					crit = crit.or(new Criteria(new Column("TranslationDetails", "ENTITY"), entity, 0));
				}
			} else {
				crit = new Criteria(new Column("TranslationDetails", "ENTITY"), entity, 0);
			}

			DataObject dobj = ((CachedEntityHandler) Entity.getByName("localization").getHandlerInstance()).getFromCache().getDataObject("TranslationDetails", crit);

			if (!dobj.isEmpty()) {
				Iterator itr = dobj.getRows("TranslationDetails");

				while (itr.hasNext()) {
					Field field = (Field) EntityFields.getUDFHolderFields(Entity.getByName("localization")).get(0);
					Map<String, Field> fields = UDFValueHandler.getDynamicFields(field);
					Row row = (Row) itr.next();
					JSONObject obj = new JSONObject();

					for (Map.Entry<String, Field> entry : fields.entrySet()) {
						Field languageField = entry.getValue();
						String translationStatus = row.getString(languageField.getColumnName());

						if ("published".equals(translationStatus) || "admin".equals(translationStatus)) {
							obj.put(languageField.getName(), "outdated");
						} else if (needForcedOutDated){
							obj.put(languageField.getName(), "outdated");
						}
					}

					JSONObject input = new JSONObject();
					input.put("udf_fields", obj);
					// Each row is updated through the localization API by its ID, even when no
					// status changed and udf_fields is empty.
					SDPAPIUtil.invokeUpdateAPI("localization", row.getLong("ID"), "/localizations", input, null, true, true, false, false, null, false);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while updating outdated translations", e);
		}
	}

	/**
	 * Handles custom config deletion and primary field change.
	 */
	public void handleCustomConfigTranslation(EntityEvent event, SDModule module) throws Exception {
		
		// On delete, the cached localization record for the module's entity name is removed
		// through the API; failures become 4004.
		if(event.request.operation.equals(EntityOperation.DELETE)){
			try {
				DataObject dobj = ((CachedEntityHandler) Entity.getByName("localization").getHandlerInstance()).getFromCache();
				Criteria c = new Criteria(new Column("TranslationDetails", "ENTITY"), module.getName(), 0);
				Row row = dobj.getRow("TranslationDetails", c);

				if (row != null) {
					SDPAPIUtil.invokeDeleteAPI("localization", row.getLong("ID"), "/localizations", null, true, true, false, null);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error while handling custom config primary field change in translation", e);
				throw new SDPAPIException(4004);
			}
		} else  if (event.request.operation.equals(EntityOperation.UPDATE)) {
			// A missing old bean gives a null old primary field, so any new primary field counts
			// as a change.
			String oldPrimaryField = event.old_ro_beanobj != null ? event.old_ro_beanobj.optString("primary_field") : null;
			String primaryField = event.new_beanobj.optString("primary_field");

			if (!primaryField.equals(oldPrimaryField)) {
				JSONArray fields = event.new_beanobj.getJSONArray("fields");

				for (Object bean : fields) {
					EntityBeanObject beanObject = (EntityBeanObject) bean;

					// The old primary field loses its TRANSLATED_FIELD flag and the new one gains
					// it.
					if(beanObject.getString("name").equals(oldPrimaryField)){
						changeTranslatedField(beanObject.getLong("id"), false);
					}

					if(beanObject.getString("name").equals(primaryField)){
						changeTranslatedField(beanObject.getLong("id"), true);
					}
				}

				// When an old primary field existed, its translated fields for every enabled
				// language are removed. The entity is then enabled again and all statuses are
				// forced to outdated.
				if(oldPrimaryField != null && !oldPrimaryField.trim().isEmpty()) {
					try {
						List<String> languages = getInstance().getEnabledLanguages();
						List<Long> ids = new ArrayList<>();

						for (String language : languages) {
							// The names follow module_field_locale, built from the module name,
							// the old primary field and each enabled language.
							Field translatedField = getTranslatedField(module, module.getName() + SEPARATOR + oldPrimaryField + SEPARATOR + language);

							if(translatedField != null){
								ids.add(translatedField.getId());
							}
						}

						if(!ids.isEmpty()) {
							removeCustomConfigTranslationFields(ids.toArray(new Long[0]), module);
							JSONObject inputJson = new JSONObject().put("entity", module.getName());

							//Re-enable localization of the entity to recreate its translation fields
							HashMap<String, Boolean> transObject = new HashMap<>();
							transObject.put("for_conf", true);
							// The module definition is reset after the TRANSLATED_FIELD flags
							// changed above and before the enable call rebuilds translated fields;
							// for_conf is passed as a transient value.
							SDModuleUtil.resetSDModule(module.getName());
							SDPAPIUtil.invokeConvenienceOperation("localization", null, "/localizations/_enable_localization", EntityOperation.ADD, inputJson, null, "enable_localization", null, true, true, false, true, transObject);
							handleOutDatedTranslations(module.getName(), null, true);
						}
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Error while handling custom config primary field change in translation", e);
						throw new SDPAPIException(4004);
					}
				}
			}
		}
	}

	/**
	 * Sets the TRANSLATED_FIELD flag of one ColumnAliases row directly, bypassing the entity API.
	 */
	private void changeTranslatedField(long fieldId, boolean val) throws DataAccessException {
		UpdateQueryImpl updateQuery = new UpdateQueryImpl("ColumnAliases");
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"), fieldId, 0);
		updateQuery.setCriteria(criteria);
		updateQuery.setUpdateColumn("TRANSLATED_FIELD", val);
		DataAccessUtil.getInstance().update(updateQuery);
	}

	/**
	 * Clears the helpdesk id of site and department translation data, their
	 * field mappings and audit history when exactly two helpdesk ids are indexed.
	 */
	public void updatePortalColumns() throws DataAccessException {
		// Everything below runs only when exactly two helpdesk ids are indexed; otherwise nothing
		// changes.
		if (MDHSettings.getInstance().getHelpdeskIDsByIndex().size() == 2) {
			// changes for TranslationDetails table
			UpdateQueryImpl translationSql = new UpdateQueryImpl("TranslationDetails");
			// site and department translation status rows lose their helpdesk id and become global
			// rows.
			translationSql.setCriteria(new Criteria(Column.getColumn("TranslationDetails", "ENTITY"), new String[]{ "site", "department" }, 8));
			translationSql.setUpdateColumn("HELPDESKID", null);
			DataAccess.update(translationSql);

			// changes from ColumnAliases table
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
			// Selects aliases of translated site and department fields plus every status column in
			// TranslationDetails; their mapping rows lose their helpdesk id.
			Criteria columCrit = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), new String[]{ "translated_field_department", "translated_field_site" }, 8);
			columCrit = columCrit.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "TranslationDetails", 0));
			sql.setCriteria(columCrit);
			DerivedColumn dc = new DerivedColumn("FIELD_ID", sql);
			Criteria crit = new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), dc, 8);
			UpdateQueryImpl entityFieldMapping = new UpdateQueryImpl("EntityFieldMapping");
			entityFieldMapping.setUpdateColumn("HELPDESKID", null);
			entityFieldMapping.setCriteria(crit);
			DataAccess.update(entityFieldMapping);

			// changes for AdminAuditHistory table
			SelectQueryImpl historyQuery = new SelectQueryImpl(Table.getTable("AdminAuditHistory"));
			historyQuery.addSelectColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"));
			// Finds audit history ids of localization records for site and department; the history
			// rows and their diff rows below lose their helpdesk id.
			historyQuery.addJoin(new Join("AdminAuditHistory", "TranslationDetails", new String[]{ "ENTITYID" }, new String[]{ "ID" }, 1));
			historyQuery.setCriteria(new Criteria(Column.getColumn("TranslationDetails", "ENTITY"), new String[]{ "site", "department" }, 8));
			DerivedColumn historyDiffDC = new DerivedColumn("HISTORYID", historyQuery);
			Criteria entityCriteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), "localization", 0);
			UpdateQueryImpl historyUpdateQuery = new UpdateQueryImpl("AdminAuditHistory");
			historyUpdateQuery.setUpdateColumn("HELPDESKID", null);
			historyUpdateQuery.setCriteria(entityCriteria.and(new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), historyDiffDC, 8)));
			DataAccess.update(historyUpdateQuery);

			// changes for AdminAuditHistoryDiff table
			UpdateQueryImpl historyDiffUpdateQuery = new UpdateQueryImpl("AdminAuditHistoryDiff");
			historyDiffUpdateQuery.setUpdateColumn("HELPDESKID", null);
			historyDiffUpdateQuery.addJoin(new Join("AdminAuditHistoryDiff", "AdminAuditHistory", new String[]{ "HISTORYID" }, new String[]{ "HISTORYID" }, 1));
			historyDiffUpdateQuery.setCriteria(entityCriteria.and(new Criteria(Column.getColumn("AdminAuditHistoryDiff", "HISTORYID"), historyDiffDC, 8)));
			DataAccess.update(historyDiffUpdateQuery);

			ArrayList<String> tableList = new ArrayList<>(Arrays.asList("TranslationDetails", "ColumnAliases", "AdminAuditHistory", "AdminAuditHistoryDiff","EntityFieldMapping"));
			// Cached data for all five updated tables is cleared so later reads see the new
			// helpdesk ids.
			CacheManager.getCacheRepository().removeCachedData(tableList);
		}
	}

	/**
	 * Check whether particular entity data translation present or not.
	 */
	public boolean isTranslationEnabled(String featureCheckEntityName, String translatedEntityName, boolean isFeatureCheck) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();

		// For task_template, the feature is checked on the request's navigation parent entity
		// instead; without navigation info the name becomes null and the check fails.
		featureCheckEntityName = (featureCheckEntityName != null && featureCheckEntityName.equals("task_template")) ? ((apiRequest != null && apiRequest.navigationInfo != null) ? apiRequest.navigationInfo.getParentEntity().getName() : null) : featureCheckEntityName;
		boolean hasThreadLocal = APIContext.getThreadLocal().get("isFromRequestForm") != null;
		// Counts as internal when there is no request, when it comes from the web client, or when
		// its policy marks an internal call.
		boolean isInternal = (apiRequest == null || apiRequest.isFromWebClient() || apiRequest.requestPolicy != null && apiRequest.requestPolicy.requestSource.equals(APIRequestPolicy.RequestSourceEnum.INTERNAL_CALL));
		// Counts as a read for the ignore_operation thread-local flag, a GET_FROM_UPDATE transient
		// value, or a GET operation.
		boolean isForGet = APIContext.getThreadLocal().get("ignore_operation") != null || ((APIContext.getAPIRequest() != null) && (APIContext.getAPIRequest().getTransientValue("GET_FROM_UPDATE") != null || APIContext.getAPIRequest().operation == EntityOperation.GET));

		if (!isFeatureCheck || (featureCheckEntityName != null && isFeatureEnabled(featureCheckEntityName) && (hasThreadLocal || (isInternal && isForGet)))) {
			JSONObject[] translationEnabledEntities = getTranslationEnabledEntities();

			for (JSONObject json : translationEnabledEntities) {
				// Entities are matched by name against the id key that
				// getTranslationEnabledEntities fills.
				if (translatedEntityName.equals(json.getString("id"))) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean canPerformTranslation(String featureCheckEntityName, String translatedEntityName) throws Exception {
		// A user with locale fr_FR passes the first test because the language is fr, not en. fr_FR
		// must also be a published language for the entity, or an admin-status one for admins.
		return !getLocale().getLanguage().equals("en") && isTranslationEnabled(featureCheckEntityName, translatedEntityName, true) && getEnabledLanguagesForEntity(translatedEntityName, true).contains(getLocale().toString());
	}

	public boolean isFeatureEnabled(String entityName) {
		// Unknown modules count as not enabled.
		SDModule module = SDModuleUtil.getModuleDetails(entityName);
		return module != null && module.isFeatureEnabled("translation");
	}

	/**
	 * Get translated column by locale for particular entity
	 */
	private String getTranslatedColumnName(Entity entity, Field field) throws Exception {
		// Delegates with a null module, so no module prefix is ever added.
		return getTranslatedColumnName(null, entity, field);
	}

	/**
	 * Returns the physical column for the current locale's translation of the field. The field
	 * must be a translated field, the locale must be published for the entity, and a field of that
	 * name must exist. Otherwise returns null. For locale fr_FR, entity site and field name, it
	 * looks up site_name_fr_FR and returns its column.
	 */
	private String getTranslatedColumnName(String module, Entity entity, Field field) throws Exception {
		String columnName = null;
		Locale locale = getLocale();

		if (locale != null) {
			String language = locale.toString();

			if (field.isTranslatedField() && getEnabledLanguagesForEntity(entity.getName(), module, true).contains(language)) {
				String fieldName = entity.getName() + SEPARATOR + field.getName() + SEPARATOR + language;

				// Only udf_field, option and option descendants get the module prefix, and only
				// when a module is given.
				if ((entity.getName().equals("udf_field") || entity.getName().equals("option") || entity.isDescendantOf(Entity.getByName("option"))) && module != null && !module.isEmpty()) {
					fieldName = module + SEPARATOR + fieldName;
				}

				Field translatedField = getTranslatedField(entity, fieldName);

				if (translatedField != null) {
					columnName = translatedField.getColumnName();
				}
			}
		}

		return columnName;
	}

	/**
	 * Returns the translated value of a field for the current locale, or null for English, when
	 * translation is off, or when the locale is not enabled. The bean's translated_ value is
	 * preferred and the base value is used when it is absent.
	 */
	public String getTranslatedValue(String baseEntityName, String entityName, Long fieldId, String fieldName) throws Exception {
		String translatedValue = null;
		
		if (!getLocale().getLanguage().equals("en") && getInstance().isTranslationEnabled(baseEntityName, entityName, true)) {
			Entity module = SDModuleUtil.getModuleDetails(CustomModuleUtil.getEntityIDForField(fieldId));

			if (module != null) {
				// The owning module is stored as the udf_module transient value, which
				// addTranslatedColumns reads for udf_field queries. The current request must not
				// be null here.
				APIContext.getAPIRequest().setTransientValue("udf_module", module.getName());
			}

			List<String> enabledLanguages = getEnabledLanguagesForEntity(entityName, module != null ? module.getName() : null, true);

			if (enabledLanguages.isEmpty() || !enabledLanguages.contains(getLocale().toString())) {
				return null;
			}

			Entity entity = Entity.getByName(entityName);
			DefaultEntityHandler hdlr = (DefaultEntityHandler) entity.getHandlerInstance();
			EntityBeanObject obj = hdlr.getPartialData(fieldId);
			// translated_<field> is the alias addTranslatedColumns gives the translated column.
			translatedValue = obj.has("translated_" + fieldName) ? obj.getString("translated_" + fieldName) : obj.getString(fieldName);
		}

		return translatedValue;
	}

	/**
	 * Get translated text (field name) from field value
	 */
	public String getTranslatedTextFromValue(String baseEntityName, String entityName, String fieldValue) throws Exception {
		Entity transEntity = Entity.getByName(entityName);

		if (isTranslationEnabled(baseEntityName, entityName, true)) {
			Field transField = (Field) EntityFields.getTranslatedFields(transEntity).get(0);
			JSONObject status = RuleParser.getCriteriaObject(transField.getName(), fieldValue, 0);
			Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(status)).build();

			APIHandler handlerInstance = transEntity.getHandlerInstance();
			EntityBeanObject entityBeanObject;
			
			// Handlers that are not CachedEntityHandler must be PreDefaultEntityHandler for the
			// cast to work.
			if (handlerInstance instanceof CachedEntityHandler) {
				entityBeanObject = ((CachedEntityHandler) handlerInstance).searchAndGet(rule);
			}else{
				entityBeanObject = ((PreDefaultEntityHandler) handlerInstance).searchAndGet(rule);
			}

			if (entityBeanObject != null) {
				return getTranslatedValueFormBean(null, entityBeanObject, transField);
			}
		}

		return fieldValue;
	}

	/**
	 * Adds one select column per translated field and language, aliased by the full translated
	 * name such as site_name_fr_FR. withStatus chooses published-only or any-status languages.
	 */
	public void addTranslationColumns(SelectQuery query, Entity entity, boolean withStatus) throws Exception {
		List<Field> fields = EntityFields.getTranslatedFields(entity);

		for (Field field : fields) {
			for (String language : getEnabledLanguagesForEntity(entity.getName(), withStatus)) {
				Field translatedField = getTranslatedField(entity, entity.getName() + SEPARATOR + field.getName() + SEPARATOR + language);

				if (translatedField != null) {
					query.addSelectColumn(Column.getColumn(translatedField.getTableName(), translatedField.getColumnName(), entity.getName() + SEPARATOR + field.getName() + SEPARATOR + language));
				}
			}
		}
	}

	/**
	 * Add translated columns to base table based on Locale of current user.
	 */
	private void addTranslatedColumns(SelectQuery query, Entity entity) throws Exception {
		List<Field> fields = EntityFields.getTranslatedFields(entity);

		for (Field field : fields) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			String module = null;

			// For udf_field the module comes from the udf_module transient value, so translated
			// names get their module prefix.
			if (apiRequest != null && entity.getName().equals("udf_field")) {
				module = apiRequest.getTransientValue("udf_module") != null ? (String) apiRequest.getTransientValue("udf_module") : null;
			}

			String columnName = getTranslatedColumnName(module, entity, field);

			if (columnName != null) {
				query.addSelectColumn(Column.getColumn(field.getTableName(), columnName, "translated_" + field.getName()));
			}
		}
	}

	public void addTranslatedColumn(APIRequest apiRequest, SelectQuery query, Entity entity) throws Exception {
		if (apiRequest != null && !getLocale().getLanguage().equals("en")) {
			// Request share contexts never get translated columns.
			if (apiRequest.inputData != null && "request_share".equals(apiRequest.inputData.getContextParam())) {
				return;
			}

			// with_translation true turns off the feature check below, so the column is added
			// whenever the entity has a TranslationDetails row.
			boolean withTranslation = apiRequest.getTransientValue("with_translation") != null ? (Boolean) apiRequest.getTransientValue("with_translation") : false;
			String baseEntityName = apiRequest.entity.getName();

			// For allowed_values calls under a non-relation parent, the feature is checked on the
			// parent entity.
			if ("allowed_values".equals(apiRequest.convenienceOperationName) && apiRequest.navigationInfo.getParentEntity() != null && !apiRequest.navigationInfo.getParentEntity().isRelationEntity()) {
				baseEntityName = apiRequest.navigationInfo.getParentEntity().getName();
			}

			if (isTranslationEnabled(baseEntityName, entity.getName(), !withTranslation)) {
				addTranslatedColumns(query, entity);
			}
		}
	}

	public void addTranslatedColumn(SelectQuery query, String baseEntityName, Entity entity) throws Exception {
		// Always feature-checked, and skipped for English.
		if (!getLocale().getLanguage().equals("en") && isTranslationEnabled(baseEntityName, entity.getName(), true)) {
			addTranslatedColumns(query, entity);
		}
	}

	/**
	 * Get translated value from data object
	 */
	public Object getTranslatedValueFromDataObject(Entity entity, Field field, DataObject dobj) throws Exception {
		Object obj = null;
		// Returns null when the current locale has no translated column; otherwise the first value
		// of that column in the field's table.
		String columnName = getTranslatedColumnName(entity, field);

		if(columnName != null) {
			obj = dobj.getFirstValue(field.getTableName(), columnName);
		}

		return obj;
	}

	public Object getTranslatedValueFromRow(Entity entity, Field field, Row row) throws Exception {
		Object obj = null;
		// Reads the translated column from an already loaded row, or returns null when there is
		// none for the locale.
		String columnName = getTranslatedColumnName(entity, field);

		if(columnName != null) {
			obj = row.get(columnName);
		}

		return obj;
	}

	/**
	 * Either way the column is aliased with the field's own name, so callers read results the same
	 * way whether or not it is translated. Falls back to the base column.
	 */
	public Column getTranslatedColumn(String baseEntityName, Entity entity, Field field) throws Exception {
		String columnName = null;

		if (!getLocale().getLanguage().equals("en") && isTranslationEnabled(baseEntityName, entity.getName(), true)) {
			columnName = getTranslatedColumnName(entity, field);
		}

		if (columnName != null) {
			return Column.getColumn(field.getTableName(), columnName, field.getName());
		}

		return Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
	}

	/**
	 * Uses languages with any status, unless a with_translation transient value overrides that,
	 * and aliases each column by its full translated name.
	 */
	public List<Column> getTranslationColumns(Entity entity) throws Exception {
		List<Column> columns = new ArrayList<>();
		List<Field> fields = EntityFields.getTranslatedFields(entity);

		for (Field field : fields) {
			for (String language : getEnabledLanguagesForEntity(entity.getName(), false)) {
				Field translatedField = getTranslatedField(entity, entity.getName() + SEPARATOR + field.getName() + SEPARATOR + language);

				if (translatedField != null) {
					columns.add(Column.getColumn(translatedField.getTableName(), translatedField.getColumnName(), entity.getName() + SEPARATOR +field.getName() + SEPARATOR + language));
				}
			}
		}

		return columns;
	}

	/**
	 * Only external GET list calls, without an entity id, get a base entity name. For every other
	 * call the feature check in getTranslatedColumn fails on the null name, so the base column is
	 * returned.
	 */
	public Column getTranslatedColumnForCriteria(APIRequest apiRequest, Entity entity, Field field) throws Exception {
		String baseEntityName = null;

		if (apiRequest != null && !apiRequest.isInternalCall() && apiRequest.entityId == null && apiRequest.operation == EntityOperation.GET) {
			// The request's inputData must not be null here. The ignore_translation context turns
			// translation off.
			boolean isNeedTranslatedText = !"ignore_translation".equals(apiRequest.inputData.getContextParam()) && field.isTranslatedField();

			// Placeholder fields are replaced by the entity's first translated field.
			if (!isNeedTranslatedText && field.isTranslatedPlaceHolder()) {
				isNeedTranslatedText = true;
				field = (Field) EntityFields.getTranslatedFields(entity).get(0);
			}

			if (isNeedTranslatedText) {
				baseEntityName = apiRequest.entity.getName();

				// Follows the same allowed_values parent rule as addTranslatedColumn.
				if ("allowed_values".equals(apiRequest.convenienceOperationName) && apiRequest.navigationInfo.getParentEntity() != null && !apiRequest.navigationInfo.getParentEntity().isRelationEntity()) {
					baseEntityName = apiRequest.navigationInfo.getParentEntity().getName();
				}
			}
		}

		return getTranslatedColumn(baseEntityName, entity, field);
	}

	/**
	 * Returns the bean value of the translated field for the current locale when the locale is
	 * published for the field's own entity and the field exists; otherwise the base field's value.
	 */
	public String getTranslatedValueFormBean(String module, EntityBeanObject eobj, Field field) throws Exception {
		String entityName = field.getEntity().getName();
		Locale locale = getLocale();

		if (locale != null && !locale.getLanguage().equals("en")) {
			String language = locale.toString();

			if (field.isTranslatedField() && getEnabledLanguagesForEntity(entityName, true).contains(language)) {
				String fieldName = entityName + SEPARATOR + field.getName() + SEPARATOR + language;
				Field translatedField = getTranslatedField(Entity.getByName(entityName), fieldName);

				if (translatedField != null) {
					return (String) eobj.get(translatedField);
				}
			}
		}

		return (String) eobj.get(field);
	}

	public String getTranslatedLookUpName(String entityName, String refEntityName, String fieldName) throws Exception {

		// Returns translated_ plus the field name when the locale is not English, the entity has
		// the translation feature and the locale is published. Otherwise the plain field name.
		if (!getLocale().getLanguage().equals("en") && isFeatureEnabled(entityName)) {
			List<String> enabledLanguages;

			// For udf_fields the language list is read for entityName with udf_fields passed as
			// the module argument; other references use the referenced entity's list.
			if (refEntityName.equals("udf_fields")) {
				enabledLanguages = getEnabledLanguagesForEntity(entityName, refEntityName, true);
			} else {
				enabledLanguages = getEnabledLanguagesForEntity(refEntityName, true);
			}

			if (enabledLanguages.contains(getLocale().toString())) {
				return "translated_" + fieldName;
			}
		}

		return fieldName;
	}

	/**
	 * Get locale-based cacheKey
	 */
	public String getCacheKeyForTranslatedObject(String parentEntityName, String entityName) throws Exception {
		Locale locale = getLocale();

		if (parentEntityName != null && locale != null && !locale.getLanguage().equals("en") && isTranslationEnabled(parentEntityName, entityName, true)) {
			if (entityName != null && entityName.equals("custom_module")) {
				return locale.toString().toUpperCase();
			}

			String language = locale.toString();
			return getEnabledLanguagesForEntity(entityName, true).contains(language) ? "_" + language.toUpperCase() : "";
		}

		return "";
	}

	public APIResult exportTranslationFile(APIRequest apiRequest) throws Exception {
		String path = AttachmentAPIUtil.getInstance().getUniqueAttachmentTempDirectory();
		File tmpFile = new File(AttachmentAPIUtil.getInstance().getUniqueAttachmentTempDirectory());
		// Makes sure the temporary directory exists before the writer opens the file.
		tmpFile.mkdirs();
		JSONObject inputData = apiRequest.inputData.getInputJSON();
		FileResponse fr = new FileResponse("translation");
		JSONArray entities = inputData.getJSONArray("entities");
		String language = inputData.getString("languages");
		BufferedWriter fileWriter = null;
		CSVPrinter writer = null;
		Entity entity = null;
		Locale origLocale = MDHThreadLocal.getLocale();
		try {
			fileWriter = Files.newBufferedWriter(Paths.get(path + "translation"));

			writer = new CSVPrinter(fileWriter);
			// Comma delimiter, double-quote encapsulator and '#' as the comment character.
			CSVStrategy strategy = new CSVStrategy(',', '"', '#');
			writer.setStrategy(strategy);
			// The column order here is the order importTranslationFile reads: Id at index 0,
			// Entity at 2, Field at 3 and Translated Value at 5.
			writer.print("Id");
			writer.print("Parent reference");
			writer.print("Entity");
			writer.print("Field");
			writer.print("English Value");
			writer.print("Translated Value");

			writer.println();

			for(int i=0; i<entities.length(); i++){

				DataObject obj = ((CachedEntityHandler) Entity.getByName("localization").getHandlerInstance()).getEntityDO(entities.getLong(i));
				Row translationRow = obj.getFirstRow("TranslationDetails");
				entity = Entity.getByName(translationRow.getString("ENTITY"));

				// Custom modules the user may not add to are skipped without error.
				if (entity instanceof SDModule && ((SDModule)entity).isCustomModule() && !userHasScope(apiRequest,entity)) {
					continue;
				}

				String module = translationRow.getString("MODULE");
				// The requested language must look like fr_FR; it becomes Locale("fr", "FR") so
				// the list calls return that language. The original locale is restored in finally.
				MDHThreadLocal.setLocale(new Locale(language.substring(0, 2), language.substring(3)));
				getData(entity,module,writer,null,null);

				// Stamps last_exported_time on each exported localization record.
				handleImportExportTimeUpdation("last_exported_time", entities.getLong(i));
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "exception while writing to a file", e);
			throw new SDPAPIException(4004);
		} finally {
			MDHThreadLocal.setLocale(origLocale);
			if (fileWriter != null){
				fileWriter.flush();
				fileWriter.close();
			}
		}

		// A single-entity export is named after that entity, e.g. site_fr_FR.csv; several entities
		// give all_fr_FR.csv.
		String fileName = ((entities.length() == 1)? entity.getName() : "all")+ "_"+ language +".csv";
		fr.setFilePath(path + "translation");
		fr.setFileName(fileName);
		// The temporary file is marked for deletion once the response is served.
		fr.setToDelete(true);
		fr.setContentType("application/x-download");
		return new APIResult(fr);
	}

	/**
	 * Pages through the entity's list API 100 records at a time, then writes one CSV line per
	 * record and translated field. It then recurses into translated sub-entities with navigation
	 * info and a dotted parent path, e.g. Hardware.Printer. The transient values make every
	 * translation visible and return translated_ values for the thread locale.
	 */
	private void getData(Entity entity, String module, CSVPrinter writer, NavigationInfo navInfo, String parentString) throws Exception {
		List<Field> fields = EntityFields.getTranslatedFields(entity);
		JSONObject inputData = getInputDataForTranslation(entity.getName(), module);
		HashMap<String, Object> transObj = new HashMap<>();
		transObj.put("with_translation", true);
		transObj.put("for_preview", true);

		if (entity.getName().equals("udf_field")) {
			transObj.put("udf_module", module);
		}

		boolean hasMoreRows = true;
		JSONArray valueArr = new JSONArray();
		int j = 0;

		// getInputDataForTranslation returns null except for udf_field, so other entities start
		// from an empty payload.
		if(inputData == null){
			inputData = new JSONObject();
		}

		while(hasMoreRows){
			JSONArray requiredFields = new JSONArray();
			requiredFields.put(((Field) EntityFields.getTranslatedFields(entity).get(0)).getName());
			// Page j asks for 100 rows starting at j * 100 (0, 100, 200 and so on) and only the
			// first translated field.
			inputData.put("list_info", new JSONObject().put("row_count", 100).put("start_index", j>0? j*100 : 0).put("fields_required", requiredFields));

			APIRequest req = SDPAPIUtil.invokeListAPICall(entity.getName(), inputData, navInfo, APIFrameworkUtil.getPath(navInfo, entity, null), null, SDPAPIUtil.getLoggedInUser(), true, false, null, null, transObj, false);
			// Paging stops once list_info reports has_more_rows as false.
			hasMoreRows = req.result.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows");
			j++;
			PreDefaultEntityHandler hdlr = (PreDefaultEntityHandler) entity.getHandlerInstance();

			// The first page's array is used directly and later pages are appended to it.
			if (valueArr.isEmpty()) {
				valueArr = req.result.getResultJSON(EntityOperation.GET).getJSONArray(hdlr.getPluralName(navInfo));
			} else {
				req.result.getResultJSON(EntityOperation.GET).getJSONArray(hdlr.getPluralName(navInfo)).forEach(valueArr::put);
			}
		}

		for(int i=0; i< valueArr.length(); i++){
			JSONObject responseData = valueArr.getJSONObject(i);
			Long id = responseData.getLong(entity.getIdentifierField().getName());
			// The primary field's value labels this record in the parent path of its sub-entities.
			String nameString = responseData.getString(((DefaultEntityHandler) entity.getHandlerInstance()).getPrimaryField(entity).getName());

			for(Field field : fields){
				writer.print(id.toString());
				writer.print(parentString == null? "" : parentString);
				writer.print(entity.getName());
				writer.print(field.getName());
				writer.print(responseData.optString(field.getName()));
				writer.print(responseData.optString("translated_" + field.getName()));
				writer.println();
			}

			for(Field field : EntityFields.getTranslatedSubEntityFields(entity)){
			    NavigationInfo newNavInfo = new NavigationInfo(field.getEntity(),id,field,navInfo);
			    Entity refEntity = field.getRefEntity();

			    if (module != null) {
					SDModule sdModule = SDModuleUtil.getModuleDetails(module);

					// Option sub-entities are resolved to the option entity of the module's
					// category.
					if (sdModule != null && (refEntity.getName().equals("option"))) {
						JSONObject categoryObject = new JSONObject();
						categoryObject.put("name", sdModule.getCategoryName());
						refEntity = AdditionalFieldUtil.getOptionEntityByCategory(categoryObject);
					}
				}

			    getData(refEntity, module, writer,newNavInfo, parentString == null? nameString : parentString+"."+nameString);
			}
		}
	}

	/**
	 * Imports a file named entity_locale or all_locale, e.g. site_fr_FR.csv, holding the CSV or
	 * xls/xlsx layout that export writes. Rows are checked against entities and fields, then
	 * grouped. Regular entities go through bulk updates or updateTemplateData; option descendants
	 * are written straight into picklist rows. Work runs synchronized on the shared instance and
	 * inside LoadbalancerSynchronized. The temporary file is always deleted.
	 */
	public APIResult importTranslationFile(APIRequest apiRequest) throws Exception {
        Map<String, JSONArray> entityDataMap = new HashMap<>();
        File file = null;
        ImportFileReader reader = null;
        InputStreamReader inputStreamReader = null;

        try {
            long attachmentId = apiRequest.inputData.getInputJSON().getLong("attachment");
            file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachmentId,ServiceDeskUtil.getInstance().getUserId());
            ArrayList<Long> attachmentIds = new ArrayList<>();
            attachmentIds.add(attachmentId);
            ArrayList<Long> returnIds = AttachmentAPIUtil.getInstance().checkAttachmentCriteria(attachmentIds, apiRequest.userId, "localization_import", false);

            // The attachment must pass the localization_import check for this user, otherwise
            // 4002.
            if(returnIds.size() != attachmentIds.size()){
                throw new SDPAPIException(4002);
            }

            String extension = FilenameUtils.getExtension(file.getAbsolutePath()).toLowerCase();

            synchronized (this) {
                try (LoadbalancerSynchronized fileUploadSync = new LoadbalancerSynchronized()) {

                    switch (extension) {
                        case "csv": {
                            // CSV is read as UTF-8, with comma delimiter and double-quote
                            // encapsulator; the meaning of the two boolean flags is not shown.
                            inputStreamReader = new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8"));
                            reader = new ImportCSVReader(inputStreamReader, ',', '"', true, true);
                            break;
                        }
                        case "xls":
                        case "xlsx":
                            reader = new ExcelReader(new FileInputStream(file), 0);
                            break;
                        default:
                            throw new SDPAPIException(4001, new JSONObject().put("INVALID_INPUT", "translation.import.fileformat"));
                    }

                    String fileName = FilenameUtils.removeExtension(file.getName());
                    // Drops the last six characters of the name, e.g. site_fr_FR gives site.
                    String importEntity = fileName.substring(0, fileName.length() - 6);
                    List<String> entities = Arrays.stream(getTranslationEnabledEntities()).map(jsonObject -> jsonObject.getString("id").toLowerCase()).collect(Collectors.toList());
                    // Custom modules the user may not add to are removed from the importable
                    // entities.
                    entities.removeIf(entityName -> Entity.getByName(entityName) instanceof SDModule && ((SDModule) Entity.getByName(entityName)).isCustomModule() && !userHasScope(apiRequest, Entity.getByName(entityName)));

                    if (!"all".equals(importEntity) && !entities.contains(importEntity)) {
                        throw new SDPAPIException(4001, new JSONObject().put("INVALID_INPUT", "translation.entity.mismatched.info"));
                    }

                    // Keeps the last five characters, e.g. fr_FR, which must be an enabled
                    // language.
                    fileName=fileName.substring(fileName.length()-5,fileName.length());
                    boolean isValidFile = false;

                    for(String language : getEnabledLanguages()){
                        if (fileName.equals(language)) {
                            isValidFile = true;
                            break;
                        }
                    }

                    if(!isValidFile){
						throw new SDPAPIException(4001, new JSONObject().put("INVALID_INPUT", "translation.language.mismatched.info"));
                    }

                    HashMap<String, HashMap<Long,String>> optionsData = new HashMap<>();

                    try {
                        // The loop only ends by an exception; the EOFException at the end of data
                        // triggers the writes below.
                        while (true) {
                            Vector rowData = reader.getAllFieldsInLine();
                            String value = StringUtil.getInstance().getCleanHTML((String) rowData.get(5));
                            String entityName = (String) rowData.get(2);
                            Entity entity = Entity.getByName(entityName);
                            // The header row, whose Entity column holds the word Entity, is
                            // skipped.
                            if(entityName.equals("Entity")){
                                continue;
                            }
							// An unknown entity, or one not importable here, aborts the whole
							// import, so nothing is written.
							if (entity == null || !entities.contains(entityName)) {
								LOGGER.log(Level.SEVERE, "Invalid input provided, check this entity " + entityName);
                                throw new SDPAPIException(4001, new JSONObject().put("INVALID_INPUT", "Invalid input provided, check this entity " + entityName));
                            }
                            Field field = EntityFields.getFieldByName(entity, (String) rowData.get(3));
                            List<Field> translatedFields = EntityFields.getTranslatedFields(entity);

                            if (field == null || !translatedFields.contains(field)) {
                                throw new SDPAPIException(4001);
                            }

                            // The Id column must parse as a long, or the import fails with 4004.
                            Long id = Long.parseLong((String) rowData.get(0));
                            String module = null;
                            JSONObject inputData = new JSONObject();
                            // Entity site, field name and file locale fr_FR give site_name_fr_FR.
                            // For udf_field the owning module's lower-cased name is prefixed.
                            String fieldName = entityName + SEPARATOR + field.getName() + SEPARATOR + fileName;

                            if(entityName.equals("udf_field")){
                                module = SDModuleUtil.getModuleDetails(CustomModuleUtil.getEntityIDForField(id)).getName();
                                inputData.put(module.toLowerCase() + SEPARATOR + fieldName, value);
                            } else {
                                inputData.put(fieldName, value);
                            }

                            // Option children are collected per translated field name as id to
                            // text maps, because they are written directly to picklist rows.
                            if(entity.getParentEntity() != null && entity.getParentEntity().getName().equals("option")){
                                if(optionsData.containsKey(fieldName)){
                                    optionsData.get(fieldName).put(id, value);
                                } else {
                                    HashMap<Long, String> idValueMap = new HashMap<>();
                                    idValueMap.put(id, value);
                                    optionsData.put(fieldName, idValueMap);
                                }
                            } else {
                                JSONObject local = new JSONObject();
                                local.put("translated_values", inputData);
                                local.put("id", id);
                                // udf_field rows are keyed as module:entity, e.g.
                                // request:udf_field, and split back apart on the colon below.
                                String key = module != null ? module+":"+entity.getName() : entity.getName();

                                if (entityDataMap.containsKey(key)) {
                                    entityDataMap.get(key).put(local);
                                } else {
                                    entityDataMap.put(key, new JSONArray().put(local));
                                }
                            }
                        }
                    } catch (EOFException eof) {
                        for (String key : entityDataMap.keySet()) {
                            String module = null;
                            String entityName = key;

                            if (key.contains(":")) {
                                String[] split = key.split(":");
                                entityName = split[1];
                                module = split[0];
                            }

                            // request_template and transition are written directly to their
                            // DataObjects; every other key goes through the bulk update API with
                            // translated_values.
                            if (key.equals("request_template") || key.equals("transition")) {
                                updateTemplateData(entityDataMap.get(key), key);
                            } else {
                                SDPAPIUtil.invokeBulkUpdateAPI(entityName, Entity.getByName(entityName).getPath(), entityDataMap.get(key), SDPAPIUtil.getLoggedInUser(), true, true, false, false, null, false);
                            }

                            // Each written entity gets last_imported_time stamped on its
                            // localization record.
                            updateImportData(entityName, module);
                        }

                        for (String key : optionsData.keySet()) {
                            HashMap<Long, String> idTransValues = optionsData.get(key);
                            // The option entity comes from the text before the first separator,
                            // e.g. task_option_name_fr_FR gives task_option.
                            Entity optionEntity = Entity.getByName(key.split(SEPARATOR)[0] + SEPARATOR + "option");
                            addOptionsToTable(idTransValues, getTranslatedField(optionEntity, key));
                            updateImportData(optionEntity.getName(),null);
                        }

                    } catch (SDPAPIException sdpEx) {
                        // API errors keep their details as 4001 and anything else becomes 4004;
                        // the outer catch applies the same mapping again.
                        throw new SDPAPIException(4001,(JSONObject) sdpEx.getDetails());
                    } catch (Exception ex) {
                        throw new SDPAPIException(4004);
                    }
                }
            }
        } catch (SDPAPIException sdpEX) {
            throw new SDPAPIException(4001,(JSONObject) sdpEX.getDetails());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception while reading file",e);
            throw new SDPAPIException(4004);
        } finally {
            // Readers are closed only when the file was obtained.
            if(file != null){
                AttachmentAPIUtil.deleteTmpFile(file);
                if(inputStreamReader != null){
                    inputStreamReader.close();
                }
                if (reader != null){
                    reader.close();
                }
            }
		}

        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("import");
        er.addMessages(new EntityMessages());
        return new APIResult(er);
    }

	/**
	 * Stamps last_imported_time on the cached localization record for the entity, narrowed by
	 * module when given. A matching record must exist.
	 */
	private void updateImportData(String entityName, String module) throws Exception {
		DataObject dobj = ((CachedEntityHandler)Entity.getByName("localization").getHandlerInstance()).getFromCache();
		Criteria criteria = new Criteria(new Column("TranslationDetails","ENTITY"),entityName,0);
		if (module != null) {
			criteria = criteria.and(new Criteria(new Column("TranslationDetails","MODULE"),module,0));
		}
		Row row = dobj.getRow("TranslationDetails", criteria);
		handleImportExportTimeUpdation("last_imported_time", row.getLong("ID"));

	}

	/**
	 * Loads the TranslationDetails row by id and sets the column behind the named localization
	 * field to the current time in milliseconds.
	 */
	private void handleImportExportTimeUpdation(String fieldName, Long entityId) throws Exception {
		DataObject obj = DataAccessUtil.getInstance().get("TranslationDetails", new Criteria(new Column("TranslationDetails","ID"),entityId,0));
		Row row = obj.getFirstRow("TranslationDetails");
		row.set(Entity.getByName("localization").getFieldByName(fieldName).getColumnName(), System.currentTimeMillis());
		obj.updateRow(row);
		DataAccessUtil.getInstance().update(obj);
	}

	/**
	 * Writes imported values straight into each record's DataObject. Request templates are loaded
	 * through a bridge class instantiated by name; other entities through their handler. For each
	 * translated_values key, the language is its last five characters. The cleaned value goes into
	 * that language's column of every translated field on the first row of the field's table. Each
	 * record is saved once.
	 */
	public void updateTemplateData (JSONArray entityData, String entityName) throws Exception {
		Entity entity = Entity.getByName(entityName);
		List<Field> fields = EntityFields.getTranslatedFields(entity);

		for(Object obj : entityData){
			JSONObject templateObject = (JSONObject) obj;
			long id = templateObject.getLong("id");
			DataObject reqTempDO;
			if (entityName.equals("request_template")) {
				reqTempDO = ((AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance()).getRequestTemplateDO(id);
			} else {
				reqTempDO = ((DefaultEntityHandler)entity.getHandlerInstance()).getEntityDO(id);
			}
			Map<String, Object>  map = templateObject.getJSONObject("translated_values").toMap();

			for (Map.Entry<String, Object> entry : map.entrySet()) {
				String language = entry.getKey().substring(entry.getKey().length() - 5);
				String defaultValue = entry.getValue().toString();

				for (Field field : fields) {
					Row firstRow = reqTempDO.getFirstRow(field.getTableName());
					String fieldName = entityName + SEPARATOR + field.getName() + SEPARATOR + language;
					Field translatedField = getTranslatedField(entity, fieldName);

					// Languages without a translated field for this entity are skipped.
					if (translatedField == null) {
						continue;
					}

					defaultValue = StringUtil.getInstance().getCleanHTML(defaultValue);
					firstRow.set(translatedField.getColumnName(), defaultValue);
					reqTempDO.updateRow(firstRow);
				}
			}

			DataAccessUtil.getInstance().update(reqTempDO);
		}
	}

	/**
	 * Writes translated option texts into picklist rows in batches of up to 100 ids, in ascending
	 * PickListID order. 250 ids give batches of 100, 100 and 50. Does nothing for a null field.
	 */
	public void addOptionsToTable(HashMap<Long,String> idTranslatedValues,Field translatedField) throws DataAccessException {

		if(translatedField == null){
			return;
		}
		boolean update = true;
		int range = 1;
		int totalCount = 0;
		final int ROW_COUNT = 100;
		Table table = translatedField.getTable();
		SelectQueryImpl optionSelectQuery = new SelectQueryImpl(table);
		optionSelectQuery.addSelectColumn(Column.getColumn(table.getTableName(),"PickListID")); //No I18N
		optionSelectQuery.addSelectColumn(Column.getColumn(table.getTableName(),"COLUMNNAME")); //No I18N
		optionSelectQuery.addSelectColumn(Column.getColumn(table.getTableName(),"TABLENAME")); //No I18N
		optionSelectQuery.addSelectColumn(Column.getColumn(table.getTableName(),"VALUE")); //No I18N
		optionSelectQuery.addSelectColumn(Column.getColumn(table.getTableName(),"VALUE_INDEX")); //No I18N
		optionSelectQuery.addSelectColumn(Column.getColumn(table.getTableName(),"IS_DELETED")); //No I18N
		optionSelectQuery.addSortColumn(new SortColumn(Column.getColumn(table.getTableName(),"PickListID"),true)); //No I18N
		// Each query returns at most 500 rows, starting at row 1.
		optionSelectQuery.setRange(new Range(range, 500));
		TreeMap<Long,String> sortedMap = new TreeMap<>(idTranslatedValues);
		Set<Long> ids = sortedMap.keySet();
		//Update option rows in batches

		while (update){
			int arrSize = Math.min(ids.size(), ROW_COUNT);
			Long[] updateIds = new Long[arrSize];
			for(int j=0;j<arrSize;j++){
				// A fresh iterator each step takes and removes the smallest remaining id, so the
				// sorted set shrinks as batches are built.
				Iterator<Long> iterator =ids.iterator();
				updateIds[j] = iterator.next();
				iterator.remove();
			}

			optionSelectQuery.setCriteria(new Criteria(Column.getColumn(table.getTableName(),"PickListID"), updateIds, 8)); //No I18N
			DataObject dataObject = DataAccessUtil.getInstance().get(optionSelectQuery);
			Iterator<Row> rows = dataObject.getRows(table.getTableName());
			while(rows.hasNext()) {

				Row row = rows.next();
				row.set(translatedField.getColumnName(), idTranslatedValues.get(row.getLong("PickListID")));
				dataObject.updateRow(row);
				totalCount += 1;

			}
			DataAccessUtil.getInstance().update(dataObject);
			// Stops when the updated rows equal the number of input ids or no ids remain, so ids
			// without a row do not stop the loop early.
			if(idTranslatedValues.size() == totalCount || ids.isEmpty()){
				update = false;
			}
		}

	}

	/**
	 * SDAdmin users, the ESM directory and built-in SDModules always pass. Custom modules, and
	 * entities that are not SDModules, need ADD permission from CustomPermissionUtil.
	 */
	public boolean userHasScope(APIRequest apiRequest, Entity entity) {
		if (!apiRequest.isUserInRole("SDAdmin") && !MDHThreadLocal.isESMDirectory() && (!(entity instanceof SDModule) || ((SDModule)entity).isCustomModule()) ) {
			return CustomPermissionUtil.isUserAllowed(entity.getName(), EntityOperation.ADD, null, apiRequest.userId);
		}
		return true;
	}

	/**
	 * For udf_field the list filter is the category when module is custom_module, otherwise the
	 * module, e.g. {"module":{"name":"request"}}. module must not be null here. Other entities get
	 * null.
	 */
	public JSONObject getInputDataForTranslation(String entityName, String module){

		if(entityName.equals("udf_field")){
			return new JSONObject().put(module.equals("custom_module")? "category" : "module", new JSONObject().put("name", module));
		}

		return null;
	}

	/**
	 * Maps base values of the referenced entity's first translated field to their translated
	 * values, one per matching row. Returns the input values unchanged when no row matches.
	 */
	public List<String> getTranslatedValuesForCollectionField(Field diffField, Object value, String baseEntityName) throws Exception {
		Entity refEntity = diffField.getRefEntity();
		Field idField = refEntity.getIdentifierField();
		Field translatedField = (Field) EntityFields.getTranslatedFields(refEntity).get(0);
		SelectQueryImpl sq = new SelectQueryImpl(refEntity.getIdentifierField().getTable());
		// getTranslatedColumn falls back to the base column, so without translation the returned
		// values equal the stored base values.
		Column translatedColumn = TranslationUtil.getInstance().getTranslatedColumn(baseEntityName, refEntity, (Field) EntityFields.getTranslatedFields(refEntity).get(0));
		sq.addSelectColumn(translatedColumn);
		sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
		sq.addSelectColumn(Column.getColumn(idField.getTableName(), translatedField.getColumnName()));

		Criteria valueCriteria;
		List<String> values;

		if (value instanceof String) {
			values = new ArrayList<>();
			values.add(value.toString());
			valueCriteria = new Criteria(new Column(idField.getTableName(), translatedField.getColumnName()), value.toString(), 0);
		} else {
			// A value that is not a String must be an ArrayList of strings. A single entry uses
			// operator 0 and several use the array form with operator 8.
			values = (ArrayList) value;
			boolean isSingleValue = values.size() == 1;
			valueCriteria = new Criteria(new Column(idField.getTableName(), translatedField.getColumnName()), isSingleValue ? values.get(0) : values.toArray(), isSingleValue ? 0 : 8);
		}

		sq.setCriteria(valueCriteria);

		// Option descendants are further limited to the picklist rows of the field being compared.
		if (refEntity.isDescendantOf(Entity.getByName("option"))) {
			sq.setCriteria(sq.getCriteria().and(new Criteria(new Column(idField.getTableName(), "FIELD_ID"), diffField.getId(), 0)));
		}

		DataObject obj = DataAccessUtil.getInstance().get(sq);

		if (obj != null && !obj.isEmpty()) {
			List<String> translatedValues = new ArrayList<>();
			Iterator<Row> it = obj.getRows(idField.getTableName());

			while (it.hasNext()) {
				Row row = it.next();
				translatedValues.add(row.getString(translatedColumn.getColumnName()));
			}

			return translatedValues;
		}

		return values;
	}
}
