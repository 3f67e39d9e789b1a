package com.calvodex.sdpod.v3api.xpath;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**Class for working with xPath queries on a document,
 * which may be an EntityBeanObject or a JSONArray of EntityBeanObjects.
 * 
 * @see com.calvodex.sdpod.v3api.bean.EntityBeanObject
 */

public class XPath{
    
     private static final Logger LOGGER = Logger.getLogger(XPath.class.getName());

     /**
      * One match is one token: a word, optionally followed by bracketed criteria, and ending at
      * '.' or the end of the string. The lazy bracket match splits "a[x.y].b" into "a[x.y]" and
      * "b".
      */
     private static final Pattern SPLITPATTERN = Pattern.compile("(?<token>(\\w+)|(\\w+\\[.*?\\]))(\\.|$)");

    /** xPath query, which may be used by multiple documents.
     * Each XPath consists of an ArrayList of XPathTokens.
     * @see com.calvodex.sdpod.v3api.xpath.XPathToken
     */
    protected ArrayList<XPathToken> path = null;

    /** This string holds the original xPath String,
     * from which the XPath was created.
     */
    protected String xPathString = "";

    /** Empty constructor for the XPath class.
     */
    public XPath(){
        xPathString = "";
    }

    /** Primary constructor for XPath class.
     * The constructor converts the raw 'pathString' to a series of tokens.
     * A token can either be a plain name or a name followed by criteria in brackets.
     * All tokens are separated by '.'
     * @param pathString is null or blank throws SDPAPIException
     */
    public XPath(final String pathString) throws SDPAPIException{
        // Null or blank strings are rejected with 4001. A non-blank string in which no token
        // matches gives an empty path, not an exception.
        if(pathString != null && ! pathString.trim().isEmpty()){
            //regex to match tokens
            Matcher splitMatcher = SPLITPATTERN.matcher(pathString);
            String[] pathTokens;

            int position = 0;
            String token;
            ArrayList<String> tokens = new ArrayList<>();

            //match tokens
            while(splitMatcher.find(position)){
                token = splitMatcher.group("token");
                tokens.add(token);
                // The next search starts at the '.' separator. The pattern skips it because a
                // token must begin with a word character.
                position = splitMatcher.end("token");
            }

            //convert to array
            pathTokens = new String[tokens.size()];
            pathTokens = tokens.toArray(pathTokens);

            //create path array
            this.path = new ArrayList<>(pathTokens.length);
            for(int i = 0; i < pathTokens.length; i++){
                if(pathTokens[i].trim().isEmpty()){
                    LOGGER.severe("XPath contains blank entity/field name: ".concat(pathString).concat("\n"));
                    throw new SDPAPIException(4001);
                }
                this.path.add(i, new XPathToken(pathTokens[i]));
            }

            //set path string
            this.xPathString = pathString;
        }
        else{
            LOGGER.severe("XPath cannot be null or empty.\n");
            throw new SDPAPIException(4001);
        }

    }

    /**Accessor method for an XPathToken at a given index.
     * @param index specifies the index of the XPath Token to be returned.
     * @return a specific XPathToken.
     * @throws ArrayIndexOutOfBoundsException when there is no token at the given index.
     */
    public XPathToken getXPathToken(Integer index) throws ArrayIndexOutOfBoundsException{
        if(index < this.path.size()){
            return this.path.get(index);
        }
        else{
            throw new ArrayIndexOutOfBoundsException("No token at index: ".concat(index.toString()));
        }

    }

    /**Accessor method for the XPath string.
     * @return the xPath string.
     */
    public String getXPathString(){
        return this.xPathString;
    }

    /** Getter method to return the number of tokens in the current xPath.
     * @return the number of tokens in the xPath path.
     */
    public Integer getNumOfTokens(){
        return this.path.size();
    }

    /** Getter method to return true when the XPath has no tokens.
     * @return true when the XPath has no tokens.
     */
    public Boolean isEmpty(){
        return this.path.isEmpty();
    }

    /********************
     * XPATH UPDATATION *
     ********************/

    /** Updates the xPath of a document.
     * The way this is achieved is by selecting a range of tokens using their indices in the
     * xPath and replacing this range of tokens with a given string.
     * @param startTokenIndex start index for the range to be updated.
     * @param endTokenIndex end index for the range to be updated.
     * @param replacementTokenStringWithCriteria new token to be inserted at a specific place,
     * or null to only remove the range. The token can have criteria.
     * @exception SDPAPIException when the indices are invalid,
     * when replacementTokenStringWithCriteria is empty.
     */
    public void updateTokens(int startTokenIndex, int endTokenIndex, String replacementTokenStringWithCriteria) throws SDPAPIException{
        // The range is inclusive at both ends. Both indices must lie in 0..size-1, and start must
        // not exceed end.
        if (startTokenIndex <= endTokenIndex && startTokenIndex <= this.path.size() && endTokenIndex < this.path.size() && startTokenIndex >= 0){
            if(replacementTokenStringWithCriteria != null && replacementTokenStringWithCriteria.isEmpty()){
                throw new SDPAPIException(4001, "Replacement string can be null but not empty...");
            }
            try{
            // Removing from the end keeps the lower indices valid. For a.b.c.d, updateTokens(1, 2,
            // "x") gives a.x.d.
            for(int i = endTokenIndex; i >= startTokenIndex; i--){
                this.path.remove(i);
            } if(replacementTokenStringWithCriteria!=null){
                this.path.add(startTokenIndex, new XPathToken(replacementTokenStringWithCriteria));
            }
            //update xPathString
            this.xPathString = this.toString();
            }catch(SDPAPIException ex){
                LOGGER.log(Level.SEVERE, "Could not process update as replacement string has problems forming XPathToken...");
                throw new SDPAPIException(4001);
            }
        }
        else{
            throw new SDPAPIException(4001, "Invalid indices provided...");
        }
    }

    /**Builds the xPath string from the tokens.
     * The string passed to the XPath constructor and
     * the string returned by this method need not be the same,
     * as this string is generated from the tokens
     * by calling the toString methods of the individual tokens.
     */
    @Override
    public String toString(){
        // Assumes at least one token; an empty path throws from get(0).
        StringBuilder builder = new StringBuilder(this.path.get(0).toString());
        for(int i = 1; i < this.path.size(); i++){
            builder.append(".").append(this.path.get(i).toString());
        }
        return builder.toString();
    }

    /** Searches for the xPath query in a document.
     * @param document class EntityBeanObject
     * @return the value, after satisfying the searching constraints or the JSONArray of such values.
     * @throws Exception any exception that occurs on searching.
     */
    public JSONArray read(final Object document) throws Exception{
        // The first token picks the root documents, and find walks the remaining tokens. The
        // result is always an array: empty when nothing is found, or a single value wrapped.
        Object result = null;
        if(this.path == null){
            LOGGER.severe("Cannot read an empty xPath...");
            throw new SDPAPIException(4012);
        }
        JSONObject validatedResult = validateObject(document);
        Entity entity = Entity.getByName(validatedResult.getString("entity"));
        Object dataObject = validatedResult.opt("document");
        // One-element array used as an out-parameter. readToken stores the field of the token just
        // read, and find uses it to choose the entity for the next token.
        Field[] field = { null };
        // A single-token path returns the root documents themselves.
        if (this.path.size() == 1){
            result = dataObject;
        }
        else{
            result = find(dataObject, 1, entity, field);
        }
        if (result == null) {
            return new JSONArray();
        }
        if (!(result instanceof JSONArray)) {
            return new JSONArray().put(result);
        }
        return (JSONArray) result;
    }

     /**
      * Resolves the root token. As an entity name, it filters the given document by the token's
      * criteria. Otherwise it is tried as entity path "/name"; then the given document is ignored
      * and records are loaded with the token's criteria as search_criteria. The result is
      * {"entity": name, "document": docs}.
      */
     private JSONObject validateObject( Object document ) throws SDPAPIException{
        JSONArray documents = new JSONArray();
        JSONObject returnObj = new JSONObject();
        Entity entity = Entity.getByName(this.path.get(0).getEntityOrFieldName());
        if(entity == null){
            entity = Entity.getByPath("/".concat(this.path.get(0).getEntityOrFieldName()));
            if(entity == null){
               LOGGER.severe("Entity not found, please check xPath: ".concat(this.xPathString).concat("\n"));
               throw new SDPAPIException(4001);
            }
            else{
                JSONObject listInfo = new JSONObject();
                if(this.path.get(0).getSearchCriteria()!=null){
                    listInfo.put("search_criteria", this.path.get(0).getSearchCriteria());
                }
                document = XPathUtil.getEntityBeanObjects(entity, listInfo);
            }
        }
        else{
            document = this.path.get(0).filter(document, entity);
        }
        returnObj.put("entity", entity.getName());
        // A null document becomes an empty array. Anything else must be an EntityBeanObject, or an
        // array of them, belonging to the root entity.
        if(document == null){
            document = new JSONArray();
        }
        else if(!(document instanceof JSONArray)){
            if(document instanceof EntityBeanObject){
                if(!entity.getName().equals(((EntityBeanObject)document).getEntityOrRelationName())){
                    LOGGER.severe("XPath document entity ".concat(((EntityBeanObject)document).getEntityOrRelationName())
                    .concat(" is different from root object ").concat(this.path.get(0).getEntityOrFieldName()).concat(" in xPath ").concat(this.xPathString).concat("\n"));
                    throw new SDPAPIException(4001);
                }
            }
            else{
                LOGGER.severe("XPath document must be EntityBeanObject or JSONArray of EntityBeanObjects.\n");
                throw new SDPAPIException(4001);
            }
        }
        else {
            documents = (JSONArray)document;
             for( Object obj: documents ){
                if(!(obj instanceof EntityBeanObject)){
                    LOGGER.severe("XPath document must be EntityBeanObject or JSONArray of EntityBeanObjects");
                    throw new SDPAPIException(4001);
                }
                if(!entity.getName().equals(((EntityBeanObject)obj).getEntityOrRelationName())){
                    LOGGER.severe("XPath document entity ".concat(((EntityBeanObject)obj).getEntityOrRelationName())
                    .concat(" is different from root object ").concat(this.path.get(0).getEntityOrFieldName())
                    .concat(" in xPath ").concat(this.xPathString).concat("\n"));
                    throw new SDPAPIException(4001);
                }
            }
        }
        returnObj.put("document", document);
        return returnObj;
    }

    /**
     * Recurses from tokenIndex to the last token, feeding each token's result into the next one.
     */
    private Object find(Object document, int tokenIndex, Entity entity, final Field[] field) {
        if(tokenIndex + 1 == this.path.size()){
            return path.get(tokenIndex).readToken(document, entity, field);
        }
        else{
            Object result = this.path.get(tokenIndex).readToken(document, entity, field);
            // A field inside a UDF holder keeps the current entity. Otherwise the next token is
            // read against the field's referenced entity, or null when no field was resolved.
            if( field[0] != null && field[0].isUDFFieldHolder() ){ // UDF can't have entities in path
                return find( result, tokenIndex + 1, entity, field );
            }
            else{
                return find( result, tokenIndex + 1, field[0] == null ? null : field[0].getRefEntity(), field );
            }
        }
    }

}
