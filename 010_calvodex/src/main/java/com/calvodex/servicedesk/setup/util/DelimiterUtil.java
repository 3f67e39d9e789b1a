package com.calvodex.servicedesk.setup.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The delimiters that mark a module's records in mail subjects (ModuleDelimiter): each module's own,
 * and the base delimiter (module "BaseDelimiter") around them, e.g. "##CR-42##".
 */
public class DelimiterUtil {

    private static final DelimiterUtil INSTANCE = new DelimiterUtil();

    public static DelimiterUtil getInstance() {
        return INSTANCE;
    }

    /** The module's delimiter; null when it has none. */
    public String getModuleBasedDelimiter(String module) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("ModuleDelimiter", new Criteria(Column.getColumn("ModuleDelimiter", "MODULE"), module, 0), "DELIMITER");
    }

    /**
     * A delimiter for a new module that no module has and that is not reserved: the initials of its
     * display name (else of its name), upper case, with a number after them when they are taken.
     */
    public String generateUniqueDelimiter(String name, String displayName, List<String> reserved) throws Exception {
        String source = displayName != null && !displayName.trim().isEmpty() ? displayName : name;
        StringBuilder initials = new StringBuilder();
        for (String word : source.trim().split("[\\s_]+")) {
            if (!word.isEmpty() && Character.isLetterOrDigit(word.charAt(0))) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        if (initials.length() == 0) {
            return null;
        }
        Set<String> taken = new HashSet<>();
        Iterator<?> rows = DBUtilities.getInstance().getRows("ModuleDelimiter", null).getRows("ModuleDelimiter");
        while (rows.hasNext()) {
            taken.add(String.valueOf(((Row) rows.next()).get("DELIMITER")).toUpperCase());
        }
        if (reserved != null) {
            reserved.forEach(r -> taken.add(r.toUpperCase()));
        }
        String delimiter = initials.toString();
        for (int i = 1; taken.contains(delimiter); i++) {
            delimiter = initials.toString() + i;
        }
        return delimiter;
    }

    /** The modules that have a delimiter, with it, by module name (the base delimiter left out). */
    public LinkedHashMap<String, String> getEnabledModules() throws Exception {
        LinkedHashMap<String, String> modules = new LinkedHashMap<>();
        Iterator<?> rows = DBUtilities.getInstance().getRows("ModuleDelimiter", new Criteria(Column.getColumn("ModuleDelimiter", "MODULE"), "BaseDelimiter", 1)).getRows("ModuleDelimiter");
        List<Row> sorted = new ArrayList<>();
        rows.forEachRemaining(row -> sorted.add((Row) row));
        sorted.sort(Comparator.comparing(row -> (String) row.get("MODULE")));
        for (Row row : sorted) {
            modules.put((String) row.get("MODULE"), (String) row.get("DELIMITER"));
        }
        return modules;
    }

    /** Makes each module's delimiter the one given for it (by module name, e.g. BaseDelimiter). */
    public void callForDelimiterUpdate(HashMap delimiters) throws Exception {
        for (Object module : delimiters.keySet()) {
            Criteria criteria = new Criteria(Column.getColumn("ModuleDelimiter", "MODULE"), module, 0);
            if (DBUtilities.getInstance().getTheFirstRow("ModuleDelimiter", criteria) == null) {
                Row row = new Row("ModuleDelimiter");
                row.set("MODULE", module);
                row.set("DELIMITER", delimiters.get(module));
                DataObject dataObject = PersistenceImpl.getInstance().constructDataObject();
                dataObject.addRow(row);
                DataAccess.add(dataObject);
            } else {
                DBUtilities.getInstance().updateColumnStatus("ModuleDelimiter", "DELIMITER", delimiters.get(module), criteria);
            }
        }
    }

    /**
     * The marks of a module's record in mail subjects, as the mail parser reads them: first the older one (the record's
     * id between base delimiters follows it), then the module's (the base delimiter, the module's delimiter and "-",
     * e.g. "##CH-"); a module without a delimiter of its own keeps the older one.
     */
    public ArrayList getModifiedEntity(String module) throws Exception {
        String base = getModuleBasedDelimiter("BaseDelimiter");
        String own = getModuleBasedDelimiter(module);
        ArrayList marks = new ArrayList();
        marks.add(base);
        marks.add(own == null ? base : base + own + "-");
        return marks;
    }
}
