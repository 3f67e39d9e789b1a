/*
 * Adds derived fields to a workstation or workstation CI record after the base asset
 * transformation runs. The derived fields are a loan flag, an OS icon, a software-tab flag, total
 * disk space and free RAM slots. It also reformats the BIOS date and strips some system fields.
 * The operation and entity id of the current APIContext request decide which blocks run, and the
 * software, disk and slot blocks need a request entity id.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WorkstationTransformer extends AssetTransformer {

    public WorkstationTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);

        APIRequest req = APIContext.getAPIRequest();
        // The id for the software lookup is the request's entity id for a single-record call,
        // otherwise the record's own id, which is 0 when absent because of optLong.
        Long wsId = req.entityId;
        if (wsId == null) {
            wsId = entityJSON.optLong("id");
        }

        // For the workstationci entity, the id becomes asset_id when that key is present and
        // non-null, otherwise the value CMDBUtil's getResourceID returns for it.
        if (entity.getName().equals("workstationci")) {
            if (entityJSON.has("asset_id") && entityJSON.get("asset_id") != JSONObject.NULL) {
                wsId = entityJSON.optLong("asset_id");
            } else {
                wsId = CMDBUtil.getInstance().getResourceID(wsId);
            }
        }

        if (listInfo != null) {
            List<String> fieldsList = listInfo.getRequiredFields();
            // Computed only when requested; org.json's isNull is true for missing keys too, so the
            // flag is false only when neither loan date has a value.
            if (fieldsList != null && fieldsList.contains("is_loaned")) {
                boolean isLeased = false;

                if (entityJSON.isNull("loan_start") && entityJSON.isNull("loan_end")) {
                    isLeased = false;
                } else {
                    isLeased = true;
                }

                entityJSON.put("is_loaned", isLeased);
            }

        }

        if (entityJSON.has("operating_system")) {
            entityJSON.getJSONObject("operating_system");
            String osName = entityJSON.getJSONObject("operating_system").get("os").toString();
            String displayValue = getOSIcon(osName);
            entityJSON.put("icon", displayValue);

            if (req.entityId != null) {
                boolean softwarePresent = AssetApiUtil.getInstance().isSoftwarePresent(wsId);
                // Software is hidden only when none is recorded for wsId, Linux software scanning
                // is off, and the OS name is non-empty, not "-" and contains neither "windows" nor
                // "mac" in any case; e.g. "Ubuntu 20.04" with no software gives false, "macOS"
                // gives true.
                if (!softwarePresent && !NodeDiscovery.scan_sw_linux && osName != null && !"".equals(osName) && !"-".equals(osName) && osName.toLowerCase().indexOf("windows") == -1 && osName.toLowerCase().indexOf("mac") == -1) {
                    entityJSON.put("show_software", false);
                } else {
                    entityJSON.put("show_software", true);
                }
            }
        }

        if (req.operation == EntityOperation.GET && entityJSON.has("computer_system") && entityJSON.getJSONObject("computer_system").has("bios_date") && entityJSON.getJSONObject("computer_system").get("bios_date") != null) {
            String biosDate = entityJSON.getJSONObject("computer_system").get("bios_date").toString();
            if (biosDate != null && !biosDate.equals("") && !biosDate.equals("-")) {

                Long biosDateLong = null;
                // Values longer than 10 characters are read as yyyyMMdd from their first eight,
                // e.g. "20190315000000" becomes "2019-03-15"; values of 2 to 10 characters are
                // read as month-day-year with slashes turned to dashes, e.g. "03/15/2019" becomes
                // "03-15-2019".
                if (biosDate.length() > 10) {
                    String biosDateFormat = biosDate.substring(0, 4) + "-" + biosDate.substring(4, 6) + "-" + biosDate.substring(6, 8);
                    biosDateLong = new Long(DateTime.dateInLong(biosDateFormat, "yyyy-MM-dd"));
                } else if (biosDate.length() > 1 && biosDate.length() <= 10) {
                    String biosDateFormat = biosDate.replaceAll("/", "-");
                    biosDateLong = new Long(DateTime.dateInLong(biosDateFormat, "MM-dd-yyyy"));
                }
                // Both paths render as "MMM dd, yyyy", e.g. "Mar 15, 2019" under an English
                // default locale.
                SimpleDateFormat dateformat = new SimpleDateFormat("MMM dd, yyyy");
                Date date = new Date((biosDateLong));
                entityJSON.getJSONObject("computer_system").put("bios_date", dateformat.format(date).toString());
            }
        }

        if (req.operation == EntityOperation.GET && (req.entityId != null)) {
            if (entityJSON.has("hard_disks") && (entityJSON.getJSONArray("hard_disks").length() > 0)) {
                // Truncated to two decimals with a " GB" suffix, or JSON null when the helper
                // returns null.
                Double diskSpace = AssetApiUtil.getInstance().getTotalDiskSpace(entityJSON.getJSONArray("hard_disks"));
                if(diskSpace !=null) {
                    entityJSON.put("disk_space", ServiceDeskUtil.truncate(diskSpace+"",2)+" GB");
                } else {
                    entityJSON.put("disk_space", JSONObject.NULL);
                }
            }
            if (entityJSON.has("memory_modules") && (entityJSON.getJSONArray("memory_modules").length() > 0)) {
                String total_slot = entityJSON.optJSONObject("computer_system").optString("ram_slots_count");
                if (!(total_slot == null || total_slot.equals("") || total_slot.equals("-"))) {
                    // Slot count minus installed modules, e.g. 4 slots and 3 modules give 1; a
                    // negative result becomes JSON null.
                    Long freeSlot = Long.valueOf(total_slot) - entityJSON.getJSONArray("memory_modules").length();
                    if (freeSlot >= 0) {
                        entityJSON.put("free_slots", freeSlot);
                    } else {
                        entityJSON.put("free_slots", JSONObject.NULL);
                    }
                }
            }
            // Every single-record GET leaves with free_slots set, "-" when no count could be
            // derived.
            if(!entityJSON.has("free_slots")){
                entityJSON.put("free_slots","-");
            }
        }

        if (req.operation == EntityOperation.GET && listInfo != null) {
            List<String> requiredFields = listInfo.getRequiredFields();
            if (requiredFields != null) {
                // For a GET whose list info carries required fields, the JSON and that field list
                // go to removeExtraFields.
                new AssetApiUtil().removeExtraFields(entityJSON, requiredFields);
            }
        }
        // Removed from every response, whatever the operation or requested fields.
        entityJSON.remove("sys_uptime");
        entityJSON.remove("sys_description");
        entityJSON.remove("discovered_serial_number");
        entityJSON.remove("sys_location");
        entityJSON.remove("sys_name");
    }

    /**
     * Tests run in order and the first match wins; only the windows/microsoft and linux tests
     * ignore case. Since linux is tested before CentOS and openSUSE, "CentOS Linux 7" gets
     * linux.gif, while Red Hat, Ubuntu and Debian are tested earlier and keep their own icons;
     * null or unmatched names get allsystems.gif.
     */
    private String getOSIcon(String osName) {
        String dispValue = "/images/allsystems.gif";
        if (osName != null) {
            if (osName.toLowerCase().contains("windows") || osName.toLowerCase().contains("microsoft")) {
                dispValue = "/images/windows.gif";
            } else if (osName.contains("Red Hat")) {
                dispValue = "/images/redhat.gif";
            } else if (osName.contains("Ubuntu")) {
                dispValue = "/images/ubuntu_icon.gif";
            } else if (osName.contains("Debian")) {
                dispValue = "/images/debian_icon.gif";
            } else if (osName.contains("Mac")) {
                dispValue = "/images/apple.gif";
            } else if (osName.toLowerCase().contains("linux")) {
                dispValue = "/images/linux.gif";
            } else if (osName.contains("SunOS")) {
                dispValue = "/images/solaris.gif";
            } else if (osName.contains("CentOS")) {
                dispValue = "/images/centosicnsmall.gif";
            } else if (osName.contains("openSUSE")) {
                dispValue = "/images/openSuse.gif";
            } else if (osName.contains("HP-UX")) {
                dispValue = "/images/hpux_icon.gif";
            }
        }
        return dispValue;
    }
}
