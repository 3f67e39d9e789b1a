/*
 * Lets the CI type API run when either the inherited license check passes or the license allows
 * the Requests entity.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class SCPCITypeHandler extends CITypeEntityHandler
{

    public SCPCITypeHandler(Entity entity)
    {
        super(entity);
    }

	@Override
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest)
    {
        if(super.isApiAllowedForCurrentLicense(apiRequest))
        {
			return true;
		}

		return SDPAPIUtil.validateLicenseForEntity("Requests");
	}
}
