package com.jalrarix.app.analyse.data;

/**
 * Stand-in for the analytics SDK's session record (see HouseAnalyse): it holds nothing.
 */
public class AnalyseMetaData {
}
