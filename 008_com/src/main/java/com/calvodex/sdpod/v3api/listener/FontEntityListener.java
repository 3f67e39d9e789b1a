/*
 * Keeps uploaded and OS font records in sync with files on disk, the generated font stylesheet and
 * the admin theme font. On add, an uploaded font's attachment is copied into a per-font folder
 * under the root directory's custom/font. On update or delete of an uploaded font, fontStyleUpdate
 * rebuilds custom_font.css from the listed fonts, and on delete the per-font folder is removed.
 * When the affected font's style is the one stored as the admin theme font,
 * updatetoGlobalpersonalizeTable writes a replacement style into global config, theme CSS settings
 * and the GlobalPersonalize row.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FontEntityListener implements EntityListener
{
    private static Logger logger = Logger.getLogger(FontEntityListener.class.getName());


    /**
     * The three operation checks are independent ifs, and each one reads the bean state that
     * exists for its operation: the new bean on add, both beans on update, only the old bean on
     * delete.
     */
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
        if(event.request.operation.equals(EntityOperation.ADD)){

            JSONObject inputJSON = event.request.inputData.getInputJSON();
            JSONObject fontfilepath = inputJSON.getJSONObject("fonts");
            // The type is read from the request's input JSON, not from the saved bean, and only
            // uploaded fonts have a file to copy.
            if("newfontfile".equals(fontfilepath.getString("type"))){

                String fontattachid = event.new_beanobj.getJSONObject("font_file").get("id").toString();
                String newfileid = SecurityUtil.getInstance().removeDirectoryTraversalChars(event.new_beanobj.getString("id"));
                // The font_file id is an attachment id; its stored relative path is looked up in
                // SDeskAttachment and then made absolute.
                String filePath = getFileAttachmentPath(Long.parseLong(fontattachid));
                String absfilePath = AttachmentUtil.getInstance().getAbsolutePath(filePath);

                String sdpHomePath = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
                String canonicalFilePath = new File(absfilePath).getCanonicalPath();
                // Both paths are canonicalized before the prefix test, so a stored path that
                // resolves outside the root directory is not copied.
                if (canonicalFilePath.startsWith(sdpHomePath)) {

                    String fontattachname = event.new_beanobj.getJSONObject("font_file").getString("name");
                    fontattachname = SecurityUtil.getInstance().removeDirectoryTraversalChars(fontattachname);
                    Long authID = AttachmentUtil.getInstance().getAuthenticationIDForHelpDesk();
                    Boolean isSecureFileExist= false;
                    // When the attachment is held in a password-protected zip it is extracted
                    // first; the returned flag records that an extracted copy now exists.
                    if (AttachmentUtil.getInstance().isPasswordProtectedZipFileExist(absfilePath))
                    {
                        isSecureFileExist = AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(absfilePath, authID);
                    }
                    File file = new File(canonicalFilePath);
                    String newFilePath = sdpHomePath+File.separator+"custom"+File.separator+"font"+File.separator+newfileid+File.separator+fontattachname;
                    File mfile = new File(newFilePath);
                    File dir = mfile.getParentFile();

                    dir.mkdirs();
                    FileUtils.copyFile(file,mfile);
                    // Removes the extracted copy only after it has been copied.
                    if(isSecureFileExist) {
                        AttachmentUtil.getInstance().deleteAttachmentFile(absfilePath);
                    }
                }
            }
        }
        if(event.request.operation.equals(EntityOperation.UPDATE)){
            // Only uploaded fonts affect the generated stylesheet, so OS fonts skip the rebuild.
            if("newfontfile".equals(event.new_beanobj.getString("type"))) {
                fontStyleUpdate(event);

            }
            if(("newfontfile".equals(event.new_beanobj.getString("type"))) || ("osfonts".equals(event.new_beanobj.getString("type")))) {
                String newfontname = event.new_beanobj.getString("name");
                String oldfontname = event.old_ro_beanobj.getString("name");
                if(!newfontname.equals(oldfontname)){
                    String newfontstyle = event.new_beanobj.getString("style");
                    String oldfontstyle = event.old_ro_beanobj.getString("style");
                    String stroedthemefont = CSSUtil.getInstance().getAdminSetFontFamily();

                    // The admin font is replaced only when it currently equals the old style and
                    // the style really changed; for example stored "Foo, Arial", old style "Foo,
                    // Arial", new style "Bar, Arial" pushes "Bar, Arial".
                    if(stroedthemefont.equals(oldfontstyle)){
                        if(!newfontstyle.equals(oldfontstyle)) {
                            updatetoGlobalpersonalizeTable(event.new_beanobj.getString("style"));
                        }
                    }
                }
            }
        }
        if(event.request.operation.equals(EntityOperation.DELETE)){
            if("newfontfile".equals(event.old_ro_beanobj.getString("type"))){

                String fontid = event.old_ro_beanobj.getString("id");
                String fontname = event.old_ro_beanobj.getString("filename");
                fontname = SecurityUtil.getInstance().removeDirectoryTraversalChars(fontname);

                // The folder path mirrors the copy target built on add, so the file is deleted
                // first and its folder second.
                String fontDirpath = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"font"+File.separator+fontid;
                String fontFilepath = fontDirpath+File.separator+fontname;
                CommonUtil.getInstance().deleteFile(fontFilepath);
                CommonUtil.getInstance().deleteFile(fontDirpath);
                fontStyleUpdate(event);
            }
            if(("newfontfile".equals(event.old_ro_beanobj.getString("type"))) || ("osfonts".equals(event.old_ro_beanobj.getString("type")))){
                String stroedthemefont = CSSUtil.getInstance().getAdminSetFontFamily();
                String oldfontstyle = event.old_ro_beanobj.getString("style");
                // Deleting the font the theme currently uses resets the theme to "Roboto, Arial".
                if(stroedthemefont.equals(oldfontstyle)){
                    updatetoGlobalpersonalizeTable("Roboto, Arial");
                }

            }
        }
    }
    /**
     * Writes the style to three places in order: the font-family global config, the theme settings
     * applied through CSSUtil, and the font_family key inside the JSON stored in the
     * GlobalPersonalize row keyed theme_settings.
     */
    public void updatetoGlobalpersonalizeTable(String fontstyle) throws Exception {

        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("font-family", "rta", fontstyle);
        JSONObject themeset = CSSUtil.getInstance().getThemeSettings();
        themeset.put("font_family" , fontstyle);
        CSSUtil.getInstance().applyCustomizedCssSettings(themeset);

        SelectQuery personalizeQuery = new SelectQueryImpl(new Table("GlobalPersonalize"));
        Criteria personalizeCrit = new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), "theme_settings", 0);
        DataObject personalizeDataDO = DBUtilities.getInstance().getRows("GlobalPersonalize", personalizeCrit);
        Row personalizeRow = null;
        if (personalizeDataDO.containsTable("GlobalPersonalize"))
        {
            personalizeRow = personalizeDataDO.getRow("GlobalPersonalize");
            JSONObject data = new JSONObject();
            // When no theme_settings row exists, the global config and CSS updates above still
            // stand and only this step is skipped.
            if (personalizeRow != null)
            {
                data = new JSONObject(personalizeRow.getString("DATA"));
                data.put("font_family", fontstyle);
                personalizeRow.set("DATA", data);
                personalizeDataDO.updateRow(personalizeRow);
                DataAccessUtil.getInstance().update(personalizeDataDO);
            }
        }
    }
    /**
     * Rebuilds the whole custom_font.css from scratch on each call, so fonts absent from the list
     * disappear from the stylesheet.
     */
    public void fontStyleUpdate (EntityEvent event) throws Exception {
        JSONObject list_info = new JSONObject();
        list_info.put("row_count",100);
        JSONObject search_criteria = new JSONObject();
        search_criteria.put("field","type").put("value","newfontfile").put("condition","contains");
        // Limits the list to enabled fonts whose type contains newfontfile, at most 100 rows per
        // the row_count set above.
        search_criteria.put("children",new JSONArray().put(new JSONObject().put("field","is_enabled").put("value",true).put("condition","eq").put("logical_operator","and")));
        list_info.put("search_criteria" , search_criteria);
        APIResult fontapiResult = SDPAPIUtil.invokeListAPICall("fonts", list_info, null, null, Boolean.valueOf(true), Boolean.valueOf(false)).result;

        if(fontapiResult.er.getFinalStatus() == MessageType.SUCCESS) {
            String cssStyle = new String();
            JSONArray fontdata = fontapiResult.getResultJSON(EntityOperation.GET).optJSONArray("fonts");
            for(int i=0;i<fontdata.length();i++){
                String fontid = fontdata.getJSONObject(i).getString("id");
                String fontname = fontdata.getJSONObject(i).getString("name");
                String attachname = fontdata.getJSONObject(i).getString("filename");
                String fonttype = "";
                // The extension runs from the last dot, so "a.b.woff2" gives ".woff2" and format
                // woff2; any extension other than .woff, .woff2 or .otf stays truetype, and a name
                // with no dot makes substring(-1) throw.
                int fontnameindex = attachname.lastIndexOf(".");
                fonttype = attachname.substring(fontnameindex);
                String formattype = "truetype";
                if(fonttype.equals(".woff")){
                    formattype = "woff";
                }
                if(fonttype.equals(".woff2")){
                    formattype = "woff2";
                }
                if(fonttype.equals(".otf")){
                    formattype = "opentype";
                }
                // The url path custom/font/<id>/<filename> matches the folder layout the add
                // branch writes files into.
                String styleString = "@font-face { font-family: \'" +fontname+ "'; src: url('/custom/font/" +fontid+ "/" +attachname+ "') format('"+formattype+"'); font-weight: normal; font-style: normal;}";
                cssStyle = cssStyle + styleString;
            }
            String stylePath = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"style"+ File.separator+"custom_font.css";
            CommonUtil.getInstance().writeFile(stylePath,cssStyle);
            // Records the current time under the UI timestamp key whenever the stylesheet is
            // rewritten.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("timestamp","UI",""+System.currentTimeMillis());

        }

    }
    /**
     * Returns null when the attachment row is missing or the lookup throws, since the exception is
     * only printed.
     */
    private String getFileAttachmentPath(Long attachId) throws Exception
    {
        String attachPath = null;
        try
        {
            Criteria c = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachId, 0);
            DataObject attDO = DBUtilities.getInstance().getRows("SDeskAttachment", c);
            if (attDO.containsTable("SDeskAttachment"))
            {
                Row row = attDO.getFirstRow("SDeskAttachment");
                attachPath = (String)row.get("ATTACHMENTPATH");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return attachPath;
    }


}
