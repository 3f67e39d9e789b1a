package com.adventnet.servicedesk.servlet;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class AJaxServlet extends HttpServlet {

  private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());

  @Override
  protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    // Any HTTP method on this path goes to the v3 handler. All other URIs keep the normal
    // doGet/doPost dispatch.
    if(request.getRequestURI().contains("/api/v3/app_resources")) {
      handleV3Call(request,response);
    }
    else {
      super.service(request,response);
    }
  }

  /**
   * Every failure is written as a JSON error, so nothing propagates to the container. Handlers may
   * throw freely.
   */
  public void handleV3Call(HttpServletRequest request, HttpServletResponse response) {
    try {
      String operation = AuthenticationUtil.getOperationName(request);
      if ("build_info".equals(operation)) {
        handleBuildInfoCall(request, response);
      }
      else if("post_login_props".equals(operation)) {
        // Only supported for requests coming from the mobile native app
        if("sdpmobilenative".equals(request.getHeader("requestFrom"))) {
          handlePostLoginPropsCall(request, response);
        }
        else {
          throw new SDPAPIException(4510, new JSONObject().put("message", "Operation : '" + operation + "' is not supported"));
        }
      }
      else {
        // Unknown operations get a different code from known ones that the caller may not use.
        throw new SDPAPIException(4001, new JSONObject().put("message", "Unknown Operation : '" + operation + "'"));
      }
    }
    catch (SDPAPIException ex) {
      AuthenticationUtil.writeResponse(response, ex);
    }
    catch (Exception e) {
      e.printStackTrace();
      // Unexpected exceptions, including JSON lookups on missing keys, all collapse to the generic
      // 4004 error.
      AuthenticationUtil.writeResponse(response, new SDPAPIException(4004));
    }
  }

  /**
   * This handler reads no user context and has no requestFrom check, unlike post_login_props.
   */
  public static void handleBuildInfoCall(HttpServletRequest request, HttpServletResponse response) {
    JSONObject resultJson = new JSONObject();
    String buildNumber = SDDataManager.getInstance().getBuildNumber();
    resultJson.put("build_number",buildNumber);
    resultJson.put("product_name",SDDataManager.getInstance().getProductName());
    AuthenticationUtil.writeResponse(response,resultJson);
  }

  public static void handlePostLoginPropsCall(HttpServletRequest request, HttpServletResponse response) throws Exception {
    Long userId = ServiceDeskUtil.getInstance().getUserId();
    JSONObject resultJson = new JSONObject();

    CurrencyUtil currencyUtil = new CurrencyUtil();
    JSONObject baseCurrency = currencyUtil.getBaseCurrencyJson();
    // When there is no base currency, the "base_currency" key is left out entirely.
    if (baseCurrency != null)
    {
      Double exchangeRate = currencyUtil.getAssociatedExchangeRate(baseCurrency.getString("baseCurrencyCode"));
      JSONObject currencyJson = new JSONObject();
        currencyJson.put("name", baseCurrency.get("baseCurrencyName"))
          .put("symbol", baseCurrency.get("baseCurrencySymbol"))
          .put("code", baseCurrency.getString("baseCurrencyCode"))
          .put("exchange_rate", exchangeRate);
      resultJson.put("base_currency", currencyJson);
    }

    String buildNumber = SDDataManager.getInstance().getBuildNumber();
    resultJson.put("build_number", buildNumber);
    resultJson.put("portal_id",MDHSettings.getInstance().getUserDefaultHelpdesk(userId,request));

    //Get the logged-in user's values
    APIRequest apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.GET, null, null, null, Boolean.FALSE, userId, Boolean.valueOf(false), null);
    JSONObject apiJson = apiRequest.er.getResultJSON(EntityOperation.GET);
    // optLong yields 0 when status_code is absent, so a missing code counts as failure. The user
    // fields are then simply omitted. A missing response_status object throws instead.
    if (Long.valueOf(apiJson.getJSONObject("response_status").optLong("status_code")) == 2000L)
    {
      JSONObject user = apiJson.getJSONObject("user");
      // get throws if a key is absent, which fails the whole call. opt on "id" does not.
      resultJson.put("name", user.get("name"));
      resultJson.put("email_id", user.get("email_id"));
      resultJson.put("is_technician", user.get("is_technician"));
      resultJson.put("department", user.get("department"));
      resultJson.put("id", user.opt("id"));
    }

    List<String> userRoles = ServiceDeskUtil.getInstance().getUserRolesForApi(userId);
    // "CloseComment" is added only for non-asset builds with close confirmation enabled.
    if((!ServiceDeskUtil.getInstance().isAssetBuild()) && com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().isCloseConfirmationEnabled()){
      userRoles.add("CloseComment");
    }
    JSONArray rolesJson = new JSONArray();
    for(String role : userRoles) {
      rolesJson.put(role);
    }
    resultJson.put("roles", rolesJson);

    AuthenticationUtil.writeResponse(response,resultJson);
  }

}
