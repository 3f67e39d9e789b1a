/*
 * Computes SHA1 checksums, as hex strings, over the values of an entity record or of a JSON
 * object. Both object overloads append the non-null values in key-sorted order with no separator
 * and pass the result to the String overload, which hashes its UTF-8 bytes. For entity records,
 * each field value is first mapped by getFieldValueForDigest, so referenced records count only by
 * their ids.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

public class CheckSumGenerator {

	private static final String ALGORITHM = "SHA1";

	public static String getCheckSum(EntityBeanObject entityData) throws Exception {

		String entityName = entityData.getEntityOrRelationName();

		Entity entity = Entity.getByName(entityName);

		// Copying into a TreeMap orders fields by name, so the concatenation does not depend on
		// the order of the source map.
		TreeMap<String, Field> fieldMap = new TreeMap<>(EntityFields.getFieldMap(entity));

		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, Field> fieldEntry : fieldMap.entrySet()) {

			Field field = fieldEntry.getValue();

			// Null fields add nothing, so a field that is null and a field that is absent give the
			// same checksum.
			if (entityData.isNull(field)) {
				continue;
			}

			Object valueInEntityData = entityData.opt(field);

			Object valueForDigest = getFieldValueForDigest(field, valueInEntityData);

			if (valueForDigest != null) {
				builder.append(String.valueOf(valueForDigest));
			}
		}
		return getCheckSum(builder.toString());
	}

	public static String getCheckSum(JSONObject jsonData) throws Exception {
		TreeSet<String> sortedKeySet = new TreeSet<String>();
		sortedKeySet.addAll(jsonData.keySet());

		StringBuffer strBuffer = new StringBuffer();
		for (String key : sortedKeySet) {
			if (!jsonData.isNull(key)) {
				strBuffer.append(jsonData.opt(key));
			}
		}
		return getCheckSum(strBuffer.toString());
	}

	public static String getCheckSum(String input) throws Exception {

		MessageDigest md = MessageDigest.getInstance(ALGORITHM);
		md.update(input.getBytes("UTF-8"));
		byte[] checksumBytes = md.digest();
		// Hex.encodeHex produces lowercase hex, 40 characters for the 20-byte SHA-1 digest.
		String checksumString = new String(Hex.encodeHex(checksumBytes));
		return checksumString;
	}

	private static Object getFieldValueForDigest(Field field, Object value) throws Exception {

		Object valueForDigest = null;
		FieldType type = field.getFieldType();

		// Standalone-CRUD fields without an add-ref entity are left out of the digest entirely.
		if (field.isStandaloneCRUD() && field.getAddRefEntity() == null) {
			return null;
		} else if (type.equals(FieldType.REFERED_FIELD)) {
			if (!field.isCollection()) {
				// A single reference counts by its id. A collection held as a JSONArray is joined
				// as ids each followed by "_", so ids 3 and 7 give "3_7_".
				valueForDigest = ((EntityBeanObject) value).getId();
			} else if (value instanceof JSONArray) {
				JSONArray temp = ((JSONArray) value);

				int len = temp.length();
				StringBuilder builder = new StringBuilder();

				for (int i = 0; i < len; i++) {
					EntityBeanObject e = (EntityBeanObject) temp.get(i);
					builder.append(e.getId()).append("_");
				}
				valueForDigest = builder.toString();
			}
		} else {
			// All other field types are converted by their FieldType before being appended.
			valueForDigest = type.valueOf(field, value);
		}
		return valueForDigest;
	}
}
