/*
 * Carries the settings of one search request, bound to XML by field access, so element names
 * follow field names such as isSort and isReturnMatchCount. Besides the index name and query, it
 * holds paging values, sort settings, output fields and flags. equals and hashCode cover all
 * twelve fields.
 */
package com.pb.spectrum.component.index.search.configuration;

import com.pb.spectrum.component.index.search.OutputField;
import com.pb.spectrum.component.index.search.configuration.searchtype.ComplexSearchQuery;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "SearchConfiguration")
@XmlAccessorType(XmlAccessType.FIELD)
public class SearchConfiguration {

	private String indexName;
	/**
	 * No initializer, so maxHits is 0 unless set or read from XML.
	 */
	private int maxHits;
	/**
	 * These defaults stay when XML omits the element: batches of 10000, a start position of 1,
	 * extra terms ignored and no match count.
	 */
	private int fetchBatchSize=10000;
	private int startIndex=1;
	private boolean ignoreExtraTerms=true;
	private boolean isReturnMatchCount = false;
	/**
	 * Output fields are written inside a wrapper element named after the field, each item as an
	 * OutputField element. The list starts empty rather than null, though setOutputFields can
	 * still store null.
	 */
	@XmlElementWrapper
	@XmlElementRefs (@XmlElementRef(type=OutputField.class))
	private List<OutputField> outputFields=new ArrayList<>();
	private ComplexSearchQuery searchQuery;
	private boolean enableRelevanceFactor;
	private String sortBy;
	private boolean isSort;
	private String orderBy;

	public boolean isSort() {
		return isSort;
	}

	public void setSort(boolean sort) {
		isSort = sort;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getSortBy() {
		return sortBy;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}


	public boolean isEnableRelevanceFactor() {
		return enableRelevanceFactor;
	}

	public void setEnableRelevanceFactor(boolean enableRelevanceFactor) {
		this.enableRelevanceFactor = enableRelevanceFactor;
	}

	public ComplexSearchQuery getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(ComplexSearchQuery searchQuery) {
		this.searchQuery = searchQuery;
	}

	public String getIndexName() {
		return indexName;
	}
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}
	
	/**
	 * Returns the held list itself, so a caller that adds to it changes this configuration.
	 */
	public List<OutputField> getOutputFields() {
		return outputFields;
	}
	public void setOutputFields(List<OutputField> outputFields) {
		this.outputFields = outputFields;
	}
	
	public int getMaxHits() {
		return maxHits;
	}
	public void setMaxHits(int maxHits) {
		this.maxHits = maxHits;
	}
	public int getFetchBatchSize() {
		return fetchBatchSize;
	}
	public void setFetchBatchSize(int fetchBatchSize) {
		this.fetchBatchSize = fetchBatchSize;
	}
	public boolean isIgnoreExtraTerms() {
		return this.ignoreExtraTerms;
	}	
	public void setIgnoreExtraTerms(boolean ignoreExtraTerms) {
		this.ignoreExtraTerms=ignoreExtraTerms;
	}
	public boolean isReturnMatchCount() {
		return this.isReturnMatchCount;
	}	
	public void setReturnMatchCount(boolean isReturnMatchCount) {
		this.isReturnMatchCount=isReturnMatchCount;
	}	
	public void setStartIndex(int startIndex){
		this.startIndex=startIndex;
	}

	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * indexName and searchQuery are dereferenced without null checks, so both must be set before
	 * equals or hashCode is called; outputFields, sortBy and orderBy compare null-safely.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SearchConfiguration)) return false;

		SearchConfiguration that = (SearchConfiguration) o;

		if (getMaxHits() != that.getMaxHits()) return false;
		if (getFetchBatchSize() != that.getFetchBatchSize()) return false;
		if (getStartIndex() != that.getStartIndex()) return false;
		if (isIgnoreExtraTerms() != that.isIgnoreExtraTerms()) return false;
		if (isReturnMatchCount() != that.isReturnMatchCount()) return false;
		if (isEnableRelevanceFactor() != that.isEnableRelevanceFactor()) return false;
		if (isSort() != that.isSort()) return false;
		if (!getIndexName().equals(that.getIndexName())) return false;
		if (getOutputFields() != null ? !getOutputFields().equals(that.getOutputFields()) : that.getOutputFields() != null)
			return false;
		if (!getSearchQuery().equals(that.getSearchQuery())) return false;
		if (getSortBy() != null ? !getSortBy().equals(that.getSortBy()) : that.getSortBy() != null) return false;
		return getOrderBy() != null ? getOrderBy().equals(that.getOrderBy()) : that.getOrderBy() == null;

	}

	/**
	 * Uses the same twelve fields as equals, so equal configurations give equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = getIndexName().hashCode();
		result = 31 * result + getMaxHits();
		result = 31 * result + getFetchBatchSize();
		result = 31 * result + getStartIndex();
		result = 31 * result + (isIgnoreExtraTerms() ? 1 : 0);
		result = 31 * result + (isReturnMatchCount() ? 1 : 0);
		result = 31 * result + (getOutputFields() != null ? getOutputFields().hashCode() : 0);
		result = 31 * result + getSearchQuery().hashCode();
		result = 31 * result + (isEnableRelevanceFactor() ? 1 : 0);
		result = 31 * result + (getSortBy() != null ? getSortBy().hashCode() : 0);
		result = 31 * result + (isSort() ? 1 : 0);
		result = 31 * result + (getOrderBy() != null ? getOrderBy().hashCode() : 0);
		return result;
	}
}
