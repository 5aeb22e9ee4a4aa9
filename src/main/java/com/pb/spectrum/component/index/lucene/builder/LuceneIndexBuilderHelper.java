package com.pb.spectrum.component.index.lucene.builder;

import com.g1.cdq.util.StringUtil;
import com.pb.spectrum.component.index.IndexBuilderConfiguration;
import com.pb.spectrum.component.index.IndexField;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * Builds the Lucene analyzer of an index from its configuration.
 */
public final class LuceneIndexBuilderHelper {

    private LuceneIndexBuilderHelper() {
    }

    /**
     * Each field is analyzed, under its index field name, with its own analyzer, or with the
     * configuration's analyzer when it names none. Other field names get the configuration's
     * analyzer.
     */
    public static Analyzer createAnalyzer(IndexBuilderConfiguration config) {
        Map<String, Analyzer> fieldAnalyzers = new HashMap<String, Analyzer>();
        if (config.getIndexFields() != null) {
            for (IndexField field : config.getIndexFields()) {
                String analyzerName = StringUtil.isBlank(field.getFieldanalyzer()) ? config.getAnalyzerName() : field.getFieldanalyzer();
                fieldAnalyzers.put(field.getIndexFieldName(), createAnalyzer(analyzerName));
            }
        }
        return new PerFieldAnalyzerWrapper(createAnalyzer(config.getAnalyzerName()), fieldAnalyzers);
    }

    /**
     * "Keyword" and "StopWord" (any case) give their analyzers; any other name, such as
     * "Standard", gives the StandardAnalyzer.
     */
    private static Analyzer createAnalyzer(String analyzerName) {
        if ("Keyword".equalsIgnoreCase(analyzerName)) {
            return new KeywordAnalyzer();
        }
        if ("StopWord".equalsIgnoreCase(analyzerName)) {
            return new StopAnalyzer(EnglishAnalyzer.ENGLISH_STOP_WORDS_SET);
        }
        return new StandardAnalyzer();
    }
}
