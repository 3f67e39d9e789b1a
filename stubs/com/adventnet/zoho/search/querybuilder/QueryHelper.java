/*
 * Stand-in for the maker's search service's query builder, which no registry serves: Lucene 3.6 queries (served).
 */
package com.adventnet.zoho.search.querybuilder;

import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Stand-in for the maker's search service's query builder, which no registry serves: Lucene
 * queries (Lucene 3.6, served) made from field values and combined.
 */
public class QueryHelper {

    /** The documents whose field holds the value. */
    public static Query formTermQuery(String field, String value) {
        return new TermQuery(new Term(field, value));
    }

    /** The documents whose field holds any of the values. */
    public static Query formORCriteriaQuery(String field, List<String> values) {
        BooleanQuery query = new BooleanQuery();
        for (String value : values) {
            query.add(formTermQuery(field, value), BooleanClause.Occur.SHOULD);
        }
        return query;
    }

    /** The documents that all (AND) or any (OR) of the queries match. */
    public static Query combineQueries(QueryParser.Operator operator, Query[] queries) {
        BooleanQuery query = new BooleanQuery();
        for (Query part : queries) {
            query.add(part, operator == QueryParser.Operator.AND ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD);
        }
        return query;
    }

    /** As above, for queries written as text (a Query's toString), each kept as it is written. */
    public static Query combineQueries(QueryParser.Operator operator, String[] queries) {
        Query[] parts = new Query[queries.length];
        for (int i = 0; i < queries.length; i++) {
            parts[i] = new WrittenQuery(queries[i]);
        }
        return combineQueries(operator, parts);
    }

    /** A query as its text, in parentheses, to be read by the search service's parser. */
    private static final class WrittenQuery extends Query {
        private final String text;

        WrittenQuery(String text) {
            this.text = text;
        }

        @Override
        public String toString(String field) {
            return "(" + text + ")";
        }
    }

    /** The documents that the first query matches and the second does not. */
    public static Query formNOTQuery(Query query, Query excluded) {
        BooleanQuery not = new BooleanQuery();
        not.add(query, BooleanClause.Occur.MUST);
        not.add(excluded, BooleanClause.Occur.MUST_NOT);
        return not;
    }
}
