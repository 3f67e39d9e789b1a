/*
 * Stand-in for the maker's search service's query builder, which no registry serves: Lucene 3.6 queries (served).
 */
package com.adventnet.zoho.search.util;

import java.io.StringReader;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.Version;

/**
 * Stand-in for the maker's search service's text query (see QueryHelper): the documents in which
 * each word of the text is contained in one of the fields.
 */
public class QueryUtil {

    /** The words of the text (as the standard analyzer splits them), each contained in any of the fields; the search service's options are not used here. */
    public static Query processQuery(String text, String[] fields, boolean... options) throws Exception {
        BooleanQuery query = new BooleanQuery();
        TokenStream tokens = new StandardAnalyzer(Version.LUCENE_36).tokenStream("", new StringReader(text));
        CharTermAttribute term = tokens.addAttribute(CharTermAttribute.class);
        tokens.reset();
        while (tokens.incrementToken()) {
            BooleanQuery word = new BooleanQuery();
            for (String field : fields) {
                word.add(new WildcardQuery(new Term(field, "*" + term.toString() + "*")), BooleanClause.Occur.SHOULD);
            }
            query.add(word, BooleanClause.Occur.MUST);
        }
        tokens.end();
        tokens.close();
        return query;
    }
}
