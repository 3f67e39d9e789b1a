package com.adventnet.servicedesk.asset.action;

import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;

/**
 * The base of the software list views' link transformers (SoftwareQueryLinkTransformer,
 * SWInstallationQueryLinkTransformer): a software column renders as the service desk's default
 * column, which each of them then links.
 */
public class SoftwareColumnTransformer extends SDDefaultTransformer {
}
