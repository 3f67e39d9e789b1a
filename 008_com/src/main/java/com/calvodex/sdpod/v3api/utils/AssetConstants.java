/*
 * Holds fixed lookup data for the inventory API: string constants for asset types, states and
 * action names, lists of entity and product-type names, a map from inventory table names to entity
 * names, and JSON structures that describe list-view actions, detail-view actions and
 * left-navigation entries. None of it has behaviour; each collection is filled once by a static
 * block when the class is first loaded, and the blocks run in the order they appear. Each action
 * entry is a JSONObject with a name, a key, a role and, in most arrays, a lower-case verb such as
 * put, post or get. The List fields are read-only wrappers, while the map, JSON and ArrayList
 * fields are mutable objects shared by every caller.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static members are declared, so callers read the fields directly and never need an
 * instance.
 */
public class AssetConstants {

    /**
     * These values are case-sensitive display strings; a comparison with equals fails for "router"
     * or "ROUTER", so callers must match the case used here.
     */
    public static final String ROUTER = "Router";
    public static final String PRINTER = "Printer";
    public static final String WORKSTATION = "Workstation";
    public static final String SERVER = "Server";
    public static final String ASSET = "Asset";
    public static final String CONSUMABLE = "Consumable";
    public static final String COMPONENT = "Component";
    public static final String IT = "IT";
    public static final String NON_IT = "NON-IT";
    public static final String SOFTWARE = "Software";
    public static final String PRODUCT = "Product";
    public static final String SWITCH = "Switch";
    /**
     * From here the values are lower-case, underscore-joined keys rather than display names, so
     * they are not interchangeable with the type names above.
     */
    public static final String SCAN = "scan";
    public static final String COPY_ASSET = "asset_copy";
    public static final String CONFIG_DEPRECIATION = "configure_depreciation";
    public static final String SMARTPHONE = "Smart Phone";
    public static final String TABLET = "Tablet";
    public static final String IN_STORE = "In Store";
    public static final String IN_USE = "In Use";
    public static final String IN_REPAIR = "In Repair";
    public static final String EXPIRED = "Expired";
    public static final String DISPOSED = "Disposed";
    public static final String MANAGED = "Managed";
    /**
     * Keys such as this one and the two unassociated-lookup keys follow the same snake_case form
     * as the link "key" values further down.
     */
    public static final String GET_DEPENDENCIES_COUNT = "get_dependencies_count";
    public static final String TYPE = "type";
    public static final String CATEGORY = "category";
    public static final String GET_UNASSOCIATED_PRODUCTS = "get_unassociated_products";
    public static final String GET_UNASSOCIATED_VENDORS = "get_unassociated_vendors";

    /**
     * Built by double-brace initialization: an anonymous ArrayList subclass whose instance block
     * calls add, then wrapped by Collections.unmodifiableList so that any add, remove or set on
     * the field throws UnsupportedOperationException.
     */
    public static final List<String> ASSET_ENTITES_LIST = Collections.unmodifiableList( new ArrayList<String>() {
        // The anonymous subclass inherits Serializable from ArrayList, so it declares its own
        // serialVersionUID like any serializable class.
        private static final long serialVersionUID = 1L;
        {
            add("asset");
            add("printer");
            add("switch");
            add("workstation");
            add("router");
            add("assetci");
            add("workstationci");
        }
    } );

    /**
     * Each entry matches the text of one of the type constants above (WORKSTATION, SERVER,
     * SOFTWARE, SMARTPHONE, TABLET), so a contains check with one of those constants succeeds, for
     * example DEFAULT_PRODUCTTYPES.contains(SMARTPHONE) is true.
     */
    public static final List<String> DEFAULT_PRODUCTTYPES = Collections.unmodifiableList( new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            add("Workstation");
            add("Server");
            add("Software");
            add("Smart Phone");
            add("Tablet");
        }
    } );

    /**
     * Holds the same text as the SWITCH, PRINTER and ROUTER constants, in capitalised form,
     * whereas ASSET_ENTITES_LIST holds lower-case names, so the two lists cannot be checked with
     * the same string.
     */
    public static final List<String> EXTENDED_ENTITIES = Collections.unmodifiableList( new ArrayList<String>() {
        private static final long serialVersionUID = 1L;
        {
            add("Switch");
            add("Printer");
            add("Router");
        }
    } );


	/**
	 * Lookup is by exact table name; an unlisted name gives null from get, so callers should
	 * handle that case. Several tables map to "workstation", so the mapping cannot be inverted
	 * into a one-to-one entity-to-table map.
	 */
	public static final HashMap<String, String> TABLENAMEVSENTITYNAME	= new HashMap<>();
		static {
			// Each put replaces any earlier value for the same key, so when a key is written twice
			// the last value written is the one kept.
			TABLENAMEVSENTITYNAME.put("DriveInfo", "workstation_logical_drive");
			TABLENAMEVSENTITYNAME.put("HardDiskInfo", "workstation_hard_disk");
			TABLENAMEVSENTITYNAME.put("PhysicalDriveInfo", "workstation_physical_drive");
			TABLENAMEVSENTITYNAME.put("NetworkInfo", "network_adapter");
			TABLENAMEVSENTITYNAME.put("ProcessorInfo", "workstation_processor");
			TABLENAMEVSENTITYNAME.put("MultiMediaInfo", "workstation_video_card");
			TABLENAMEVSENTITYNAME.put("MemoryModuleInfo", "workstation_memory_module");
			TABLENAMEVSENTITYNAME.put("MemoryModuleInfo", "workstation_memory_module");
			TABLENAMEVSENTITYNAME.put("UsbInfo", "workstation_usb_controller");
			TABLENAMEVSENTITYNAME.put("PortInfo", "workstation_port");
			TABLENAMEVSENTITYNAME.put("MouseInfo", "workstation_mouse");
			TABLENAMEVSENTITYNAME.put("PrinterInfo", "workstation_printer");
			// From here several tables share the single entity "workstation", so a lookup of
			// SoundCardInfo, MemoryInfo, OsInfo, SystemInfo, MonitorInfo or KeyboardInfo all give
			// the same result.
			TABLENAMEVSENTITYNAME.put("SoundCardInfo", "workstation");
			TABLENAMEVSENTITYNAME.put("MemoryInfo", "workstation");
			TABLENAMEVSENTITYNAME.put("OsInfo", "workstation");
			TABLENAMEVSENTITYNAME.put("SystemInfo", "workstation");
			TABLENAMEVSENTITYNAME.put("MonitorInfo", "workstation");
			TABLENAMEVSENTITYNAME.put("KeyboardInfo", "workstation");
			// The virtual-machine tables map to entities that do not carry the workstation prefix
			// used by the hardware tables above.
			TABLENAMEVSENTITYNAME.put("VMInfo", "virtual_machine");
			TABLENAMEVSENTITYNAME.put("VMHosts", "virtual_host");
		}

	/**
	 * Actions offered on list views for every asset type. JSONObject.put returns the same object,
	 * which lets each entry be built in one chained expression before being appended.
	 */
	public static final JSONArray LIST_COMMONLINKS = new JSONArray();
		static {
			// The role value is passed as-is for callers to check against the user's permissions;
			// name holds a text key, and key is the action identifier.
			LIST_COMMONLINKS.put(new JSONObject().put("name", "sdp.inventory.listview.modifystate").put("key", "modify_state").put("role", "ModifyInventoryWS").put("method", "put")); //NO I18N
			LIST_COMMONLINKS.put(new JSONObject().put("name", "sdp.inventory.addtogroup.addtogroup").put("key", "add_to_group").put("role", "ModifyInventoryWS").put("method", "put")); //NO I18N
			LIST_COMMONLINKS.put(new JSONObject().put("name", "sdp.asset.ws.adddepreciation").put("key", "add_depreciation").put("role", "ModifyInventoryWS").put("method", "post")); //NO I18N
			LIST_COMMONLINKS.put(new JSONObject().put("name", "ae.barcode.addAsset.barcode").put("key", "generate_barcodes").put("role", "CreateInventoryWS").put("method", "get")); //NO I18N
			LIST_COMMONLINKS.put(new JSONObject().put("name", "sdp.asset.ws.modifytype").put("key", "modify_type").put("role", "ModifyInventoryWS").put("method", "put")); //NO I18N
		}

	/**
	 * Actions added to the common list-view ones for assets; all three use the ModifyInventoryWS
	 * role.
	 */
	public static final JSONArray LIST_ASSET_LINKS = new JSONArray();
		static {
			LIST_ASSET_LINKS.put(new JSONObject().put("name", "sdp.inventory.listviewWS.assigntodept").put("key", "assign_to_department").put("role", "ModifyInventoryWS").put("method", "put")); //NO I18N
			LIST_ASSET_LINKS.put(new JSONObject().put("name", "sdp.purchase.reconcile.label").put("key", "reconcile").put("role", "ModifyInventoryWS").put("method", "post")); //NO I18N
			LIST_ASSET_LINKS.put(new JSONObject().put("name", "sdp.asset.listview.assign.site").put("key", "assign_to_site").put("role", "ModifyInventoryWS").put("method", "put")); //NO I18N
		}

	/**
	 * Scan-related actions; the role strings here differ from the ModifyInventoryWS and
	 * CreateInventoryWS roles used elsewhere, including the plain phrase "Scan Now".
	 */
	public static final JSONArray LIST_IT_ASSET_LINKS = new JSONArray();
		static {
			LIST_IT_ASSET_LINKS.put(new JSONObject().put("name", "sdp.inventory.scanNowAction").put("key", "scan_now").put("role", "Scan Now").put("method", "post")); //NO I18N
			// This entry is the only one in the file whose role is SDAdmin.
			LIST_IT_ASSET_LINKS.put(new JSONObject().put("name", "sdp.inventory.workstation.scan.result.scanexcluded").put("key", "excluded_from_scan").put("role", "SDAdmin").put("method", "post")); //NO I18N
			LIST_IT_ASSET_LINKS.put(new JSONObject().put("name", "sdp.inventory.wsRtPanel.changecredential").put("key", "change_scan_credential").put("role", "Scan Now").put("method", "post")); //NO I18N
		}

	/**
	 * A single-entry array; it is still a JSONArray so callers can merge it with the other link
	 * arrays in the same way.
	 */
	public static final JSONArray LIST_WORKSTATION_LINKS = new JSONArray();
	 	static {
	 		LIST_WORKSTATION_LINKS.put(new JSONObject().put("name", "sdp.wslistview.actiontab.changeasserver").put("key", "change_as_server").put("role", "ModifyInventoryWS").put("method", "put")); //NO I18N

	 	}

	/**
	 * Unlike most link arrays, these entries carry no "method" key, so a caller must use opt or
	 * has on that key; JSONObject.getString("method") would throw JSONException for them.
	 */
	public static final JSONArray LIST_AGENT_LINKS = new JSONArray();
		static {
			// The name strings here repeat ones used in WORKSTATION_LINKS and LIST_IT_ASSET_LINKS,
			// but the role may differ: change_scan_credential uses ModifyInventoryWS here and
			// "Scan Now" in the scan arrays.
			LIST_AGENT_LINKS.put(new JSONObject().put("name", "sdp.asset.scan.agentaction.uninstall").put("key", "uninstall_agent").put("role", "ModifyInventoryWS")); //NO I18N
			LIST_AGENT_LINKS.put(new JSONObject().put("name", "sdp.asset.scan.agentaction.upgrade").put("key", "upgrade_agent").put("role", "ModifyInventoryWS")); //NO I18N
			LIST_AGENT_LINKS.put(new JSONObject().put("name", "sdp.inventory.scanNowAction").put("key", "scan_now").put("role", "Scan Now")); //NO I18N
			LIST_AGENT_LINKS.put(new JSONObject().put("name", "sdp.inventory.wsRtPanel.changecredential").put("key", "change_scan_credential").put("role", "ModifyInventoryWS")); //NO I18N
		}

	/**
	 * Actions for configuration-item list views; one entry, changing the CI type by put.
	 */
	public static final JSONArray LIST_CI_LINKS = new JSONArray();
		static {
			LIST_CI_LINKS.put(new JSONObject().put("name", "ae.cmdb.inventory.cmdblistView.modifyCIType").put("key", "modify_ci_type").put("role", "ModifyInventoryWS").put("method", "put")); //NO I18N
		}

	/**
	 * Actions for a single asset's detail view. Some keys, such as add_depreciation, modify_type
	 * and modify_state, also appear in LIST_COMMONLINKS, so callers that merge both arrays may see
	 * the same key twice.
	 */
	public static final JSONArray COMMONLINKS = new JSONArray();
		static {
			COMMONLINKS.put(new JSONObject().put("name", "sdp.inventory.wsRtPanel.copyresource").put("key", "copy_asset").put("role", "CreateInventoryWS").put("method", "post")); //NO I18N
			COMMONLINKS.put(new JSONObject().put("name", "sdp.contract.addNew.PPView").put("key", "print_preview").put("role", "ViewInventoryWS").put("method", "get")); //NO I18N
			COMMONLINKS.put(new JSONObject().put("name", "sdp.asset.ws.adddepreciation").put("key", "add_depreciation").put("role", "ModifyInventoryWS").put("method", "post")); //NO I18N
			COMMONLINKS.put(new JSONObject().put("name", "sdp.asset.ws.modifytype").put("key", "modify_type").put("role", "ModifyInventoryWS").put("method", "put")); //NO I18N
			COMMONLINKS.put(new JSONObject().put("name", "sdp.inventory.swDetail.rtPanel.attachdocument").put("key", "attach_document").put("role", "ModifyInventoryWS").put("method", "put")); //NO I18N
			COMMONLINKS.put(new JSONObject().put("name", "sdp.inventory.listview.modifystate").put("key", "modify_state").put("role", "ModifyInventoryWS").put("method", "put")); //NO I18N
		}

	/**
	 * Detail-view actions for assets, both for attaching another record to the current one.
	 */
	public static final JSONArray ASSET_LINKS = new JSONArray();
		static {
			ASSET_LINKS.put(new JSONObject().put("name", "sdp.inventory.wsRtPanel.attachAsset.title").put("key", "attach_asset").put("role", "ModifyInventoryWS").put("method", "put")); //NO I18N
			ASSET_LINKS.put(new JSONObject().put("name", "sdp.inventory.wsRtPanel.attachcomp.title").put("key", "attach_component").put("role", "ModifyInventoryWS").put("method", "put")); //NO I18N
		}

	/**
	 * Detail-view counterpart of the scan actions; it keeps only change_scan_credential, with the
	 * same role and method as in LIST_IT_ASSET_LINKS.
	 */
	public static final JSONArray IT_ASSET_LINKS = new JSONArray();
		static {
			IT_ASSET_LINKS.put(new JSONObject().put("name", "sdp.inventory.wsRtPanel.changecredential").put("key", "change_scan_credential").put("role", "Scan Now").put("method", "post")); //NO I18N
		}

	/**
	 * Detail-view actions for workstations; the agent actions here carry a post method, unlike the
	 * same names in LIST_AGENT_LINKS.
	 */
	public static final JSONArray WORKSTATION_LINKS = new JSONArray();
		static {
			WORKSTATION_LINKS.put(new JSONObject().put("name", "sdp.inventory.breadcrumb.addSW").put("key", "add_software").put("role", "ModifyInventoryWS").put("method", "post")); //NO I18N
			WORKSTATION_LINKS.put(new JSONObject().put("name", "sdp.asset.scan.agentaction.uninstall").put("key", "uninstall_agent").put("role", "ModifyInventoryWS").put("method", "post")); //NO I18N
			WORKSTATION_LINKS.put(new JSONObject().put("name", "sdp.asset.scan.agentaction.upgrade").put("key", "upgrade_agent").put("role", "ModifyInventoryWS").put("method", "post")); //NO I18N
			// Uses the AERemoteControl role, the same one used in REMOTE_CONTROL_SETTINGS below.
			WORKSTATION_LINKS.put(new JSONObject().put("name", "sdp.inventory.remote.changecredential").put("key", "change_credential").put("role", "AERemoteControl").put("method", "post")); //NO I18N
		}

	// Component types with their display order; Workstation carries its sub-groups as children.
	public static final LinkedHashMap<String, JSONObject> INTERNAL_COMPONENTTYPE = new LinkedHashMap<String, JSONObject>();
		static {
			// Order values are stored as strings, so sorting by them as text puts "10" before "2";
			// an integer parse is needed for numeric order. Iterating the LinkedHashMap gives
			// insertion order regardless of the order value.
			INTERNAL_COMPONENTTYPE.put("Access Point", new JSONObject().put("order", "1"));
			INTERNAL_COMPONENTTYPE.put("Printer", new JSONObject().put("order", "2"));
			INTERNAL_COMPONENTTYPE.put("Router", new JSONObject().put("order", "3"));
			INTERNAL_COMPONENTTYPE.put("Switch", new JSONObject().put("order", "4"));
			// The Workstation value is the only one with a "children" array; each child has a
			// display_name, its own order counting from 1, and an href whose computer_group goes
			// from 1 to 4 in step with that order.
			INTERNAL_COMPONENTTYPE.put("Workstation",
					new JSONObject()
							.put("order", "5")
							.put("children",
									new JSONArray()
										.put(new JSONObject().put("display_name", "Laptop").put("order", "1").put("href", "/Assets.do?&module=workstations&computer_group=1&is_server=false")) //NO I18N
										.put(new JSONObject().put("display_name", "Desktop").put("order", "2").put("href", "/Assets.do?module=workstations&computer_group=2&is_server=false")) //NO I18N
										.put(new JSONObject().put("display_name", "Tablet").put("order", "3").put("href", "/Assets.do?module=workstations&computer_group=3&is_server=false")) //NO I18N
										.put(new JSONObject().put("display_name", "Others").put("order", "4").put("href", "/Assets.do?module=workstations&computer_group=4&is_server=false"))) //NO I18N
			);
			// Numbering carries on at 6 after the nested Workstation entry, so Workstation's
			// children do not take up numbers in the top-level sequence.
			INTERNAL_COMPONENTTYPE.put("Server", new JSONObject().put("order", "6"));
			INTERNAL_COMPONENTTYPE.put("Firewall", new JSONObject().put("order", "7"));
			INTERNAL_COMPONENTTYPE.put("IP Phone", new JSONObject().put("order", "8"));
			INTERNAL_COMPONENTTYPE.put("IPS", new JSONObject().put("order", "9"));
			INTERNAL_COMPONENTTYPE.put("NTP", new JSONObject().put("order", "10"));
			INTERNAL_COMPONENTTYPE.put("Rack", new JSONObject().put("order", "11"));
			INTERNAL_COMPONENTTYPE.put("Room Sensor", new JSONObject().put("order", "12"));
			INTERNAL_COMPONENTTYPE.put("Smart Phone", new JSONObject().put("order", "13"));
			INTERNAL_COMPONENTTYPE.put("Storage Device", new JSONObject().put("order", "14"));
			INTERNAL_COMPONENTTYPE.put("Tablet", new JSONObject().put("order", "15"));
			INTERNAL_COMPONENTTYPE.put("UPS", new JSONObject().put("order", "16"));
			INTERNAL_COMPONENTTYPE.put("Video Encoder", new JSONObject().put("order", "17"));
			// From this entry the order values start again at 1, so the order value alone does not
			// give one unique rank across the whole map.
			INTERNAL_COMPONENTTYPE.put("Projector", new JSONObject().put("order", "1"));
			INTERNAL_COMPONENTTYPE.put("Scanner", new JSONObject().put("order", "2"));
			INTERNAL_COMPONENTTYPE.put("Switch Ports", new JSONObject().put("order", "3"));
			INTERNAL_COMPONENTTYPE.put("Keyboard", new JSONObject().put("order", "1"));
		}

	/**
	 * Keyed by section name, each value is a JSONArray of entries with a text key in display_name,
	 * an order and a relative href. JSONObject does not keep key order, so callers wanting a fixed
	 * section order must impose it themselves.
	 */
	public static final JSONObject LEFT_NAV_OTHER_CATEEGORIES = new JSONObject();
		static {
			// Entries inside each array appear in the same order as their order values, so reading
			// the array by index matches sorting by order.
			LEFT_NAV_OTHER_CATEEGORIES.put("virtual_hosts_VMs",
					new JSONArray()
						.put(new JSONObject().put("display_name", "sdp.inventory.asset.vmhostslistview.vmhosts").put("order", "1").put("href", "/Assets.do?module=virtual_hosts&mode=get")) //NO I18N
						.put(new JSONObject().put("display_name", "sdp.inventory.asset.vmlistview.vms").put("order", "2").put("href", "/Assets.do?module=virtual_machines&mode=get")) //NO I18N
			);
			LEFT_NAV_OTHER_CATEEGORIES.put("software",
					new JSONArray()
						.put(new JSONObject().put("display_name", "sdp.inventory.lhsViews.sw").put("order", "1").put("href", "/SoftwareListView.do")) //NO I18N
						.put(new JSONObject().put("display_name", "sdp.inventory.breadcrumb.software").put("order", "2").put("href", "/SoftwareHome.do?operation=showhomepage")) //NO I18N
						.put(new JSONObject().put("display_name", "sdp.software.license.agreement.linkname").put("order", "3").put("href", "/LicenseAgreement.do?operation=showlist")) //NO I18N
						.put(new JSONObject().put("display_name", "sdp.inventory.lhsViews.sl").put("order", "4").put("href", "/SoftwareLicenseListView.do?action=view")) //NO I18N
						.put(new JSONObject().put("display_name", "sdp.common.leftnav.ServicePacks").put("order", "5").put("href", "/HotfixListView.do?action=view")) //NO I18N
			);
			LEFT_NAV_OTHER_CATEEGORIES.put("asset_loan",
					new JSONArray()
						.put(new JSONObject().put("display_name", "sdp.asset.loan.registry").put("order", "1").put("href", "/AssetLoanListView.do?assetType=LoanRegistry")) //NO I18N
						.put(new JSONObject().put("display_name", "sdp.inventory.assetListViewAction.leasedAssetsFilter").put("order", "2").put("href", "/AssetLoanListView.do?assetType=LoanedAssets")) //NO I18N
						.put(new JSONObject().put("display_name", "sdp.asset.loan.loanableAssets").put("order", "3").put("href", "/AssetLoanListView.do?assetType=LoanableAssets")) //NO I18N
						.put(new JSONObject().put("display_name", "sdp.inventory.home.leaseExpiredAssets").put("order", "4").put("href", "/AssetLoanListView.do?assetType=LoanExpiredAssets")) //NO I18N
			);
			LEFT_NAV_OTHER_CATEEGORIES.put("barcode",
					new JSONArray()
						.put(new JSONObject().put("display_name", "ae.barcode.generation").put("order", "1").put("href", "/BarcodeScanAction.do?method=showHome")) //NO I18N
						.put(new JSONObject().put("display_name", "ae.barcode.printBarcodes").put("order", "2").put("href", "/BarcodeScanAction.do?method=print")) //NO I18N
						.put(new JSONObject().put("display_name", "ae.barcode.history").put("order", "3").put("href", "/BarcodeScanAction.do?method=history")) //NO I18N
			);
			LEFT_NAV_OTHER_CATEEGORIES.put("groups",
					new JSONArray()
						.put(new JSONObject().put("display_name", "sdp.inventory.breadcrumb.managegroups").put("order", "1").put("href", "/ManageGroups.do?mode=get")) //NO I18N
						.put(new JSONObject().put("display_name", "sdp.inventory.breadcrumb.newgroups").put("order", "2").put("href", "/GroupResourcesDef.do?mode=get")) //NO I18N
			);
			// The summary section maps to an empty JSONObject rather than a JSONArray, so a caller
			// that calls getJSONArray on every key will get a JSONException here; optJSONArray
			// returns null instead.
			LEFT_NAV_OTHER_CATEEGORIES.put("summary", new JSONObject());
		}

	// Workstation and asset subentities, and excluded fields
	public static final ArrayList<String> WS_SUBENTITY_LIST = new ArrayList<String>();
		static {
			// Plain mutable ArrayList, filled once at class load; any caller can add or remove
			// entries and the change is seen by every other user of the field.
			WS_SUBENTITY_LIST.add("processors");
			WS_SUBENTITY_LIST.add("user_accounts");
			WS_SUBENTITY_LIST.add("memory_modules");
			WS_SUBENTITY_LIST.add("hard_disks");
			WS_SUBENTITY_LIST.add("logical_drives");
			WS_SUBENTITY_LIST.add("physical_drives");
			WS_SUBENTITY_LIST.add("printer_details");
			WS_SUBENTITY_LIST.add("mouse");
			WS_SUBENTITY_LIST.add("video_card");
			WS_SUBENTITY_LIST.add("monitors");
			WS_SUBENTITY_LIST.add("ports");
			WS_SUBENTITY_LIST.add("usb_controllers");
		}

	/**
	 * Subentity names for general assets, kept apart from the workstation-only list above.
	 */
	public static final ArrayList<String> ASSET_SUBENTITY_LIST = new ArrayList<String>();
		static {
			ASSET_SUBENTITY_LIST.add("network_adapters");
			ASSET_SUBENTITY_LIST.add("device_type");
			ASSET_SUBENTITY_LIST.add("ci");
		}

	/**
	 * Field names in the same snake_case form as the subentity names; any code that reads this
	 * list sees whatever it holds at that moment, since it is mutable like the two lists above.
	 */
	public static final ArrayList<String> EXCLUDE_FIELD_LIST = new ArrayList<String>();
		static {
			EXCLUDE_FIELD_LIST.add("purchase_order_no");
			EXCLUDE_FIELD_LIST.add("description");
			EXCLUDE_FIELD_LIST.add("free_slots");
			EXCLUDE_FIELD_LIST.add("disk_space");
			EXCLUDE_FIELD_LIST.add("mac_address");
		}


	// UDF STATIC FIELDS

	public static final String UDF_LONG = "udf_long_";
	/**
	 * Like UDF_LONG, these values end in an underscore and act as prefixes that a caller joins
	 * with a suffix to form a full field name.
	 */
	public static final String UDF_SLINE = "udf_sline_";
	public static final String EXACT_LENGTH = "number_only";
	public static final String MAX_LENGTH = "max_length";
	public static final String NUMBER_ONLY = "number_only";
	public static final String UDF_MLINE = "udf_mline_";
	/**
	 * UDF_PICK and UDF_DATE continue the same prefix pattern; UDF_FIELD has no trailing underscore
	 * and so is a complete key rather than a prefix.
	 */
	public static final String UDF_PICK = "udf_pick_";
	public static final String UDF_DATE = "udf_date_";
	public static final String UDF_FIELD = "udf_field";

	/**
	 * Settings actions for remote control; like LIST_AGENT_LINKS, these entries have no "method"
	 * key, and both require the AERemoteControl role.
	 */
	public static final JSONArray REMOTE_CONTROL_SETTINGS = new JSONArray();
		static {
			REMOTE_CONTROL_SETTINGS.put(new JSONObject().put("name", "sdp.inventory.remote.changecredential").put("key", "change_credential").put("role", "AERemoteControl")); //NO I18N
			REMOTE_CONTROL_SETTINGS.put(new JSONObject().put("name", "common.help").put("key", "help").put("role", "AERemoteControl")); //NO I18N
		}

}
