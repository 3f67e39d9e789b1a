/*
 * Holds three public string constants whose names refer to sentiment analysis.
 */
package com.calvodex.common.ai;

public class AIFeatureConstants {
    public static final String SENTIMENTANALYSIS= "sentimentanalysis";
    public static final String SENTIMENT= "sentiment";
    public static final String SENTIMENTID= "SENTIMENTID";
}
