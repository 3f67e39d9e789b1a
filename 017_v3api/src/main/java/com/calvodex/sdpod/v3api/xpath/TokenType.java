package com.calvodex.sdpod.v3api.xpath;

/**This enum specifies the various types of XPathToken.
 * @see com.calvodex.sdpod.v3api.xpath.XPathToken
 * 
 */
enum TokenType{
    /** Token holding a plain entity or field name.
     * For example, name in the xPath, "incident.name".
     */
    BASIC,
    /** Token carrying criteria in brackets.
     * For example, incident in the xPath, "incident[free_text='x']"
     */
    CRITERIA
}
