/*
 * Holds the state of one step in a chain of OData query operations. That state is the target
 * entity set, the requested type and key, the query options, the navigation property that led to
 * the step, the request flags, and the result once computed. Steps link through parent and child
 * references, and each setter touches only its own field, so callers must set both directions.
 * OperationResolver reads the parent, property base, flags, key and query holder to pick and call
 * a repository method.
 */
package com.calvelio.osa.odata4j.core.server.operations;

import com.calvelio.osa.odata.commons.core.annotations.RepositoryBehavior;
import com.calvelio.osa.odata.commons.core.server.ExpandNode;
import com.calvelio.osa.odata.commons.core.server.QueryHolder;

import java.lang.annotation.Annotation;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.odata4j.core.OEntityKey;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmPropertyBase;

public class QueryOperation {

	// linked list
	private QueryOperation parent;
	/**
	 * A later step reached from this one; setChild does not set the child's parent.
	 */
	private QueryOperation child;
	
	// entity set / type / id - determines object
	private EdmEntitySet edmEntitySet;
	/**
	 * Wrapped in Optional to express an absent type, though the no-argument constructor leaves the
	 * field itself null.
	 */
	private Optional<EdmEntityType> requestedType;
	/**
	 * OperationResolver passes this key to the repository only when it is a single-value key.
	 */
	private OEntityKey entityKey;
	
	// query parameters
	private QueryHolder queryHolder;
	
	
	// expand details
	private String navProp;
	/**
	 * When a parent is set, OperationResolver casts this to EdmNavigationProperty, so a step
	 * reached by navigation must hold one here.
	 */
	private EdmPropertyBase edmPropertyBase;
	private EdmPropertyBase simplePropertyBase;
	/**
	 * When this is false and the navigation's to-end multiplicity is MANY, OperationResolver uses
	 * the fixed method name getOne.
	 */
	private boolean selectMany;
	/**
	 * For GET, selects the Count form of the repository method name, such as
	 * getOrdersCountByCustomer.
	 */
	private boolean countRequest;
	
	// result of the operation
	private Object result;
	
	// expand nodes
	private List<ExpandNode> expandNodes;
	
	private RepositoryBehavior repositoryBehavior;
	
	/**
	 * Keyed by annotation class; the setter stores the given map itself without copying it.
	 */
	private Map<Class<?>, Annotation> methodAnnotations; 
	
	/**
	 * Leaves every reference null and both flags false until the setters run.
	 */
	public QueryOperation() {
	}

	/**
	 * Sets only the target and navigation fields; the links, query holder, flags and result still
	 * come from setters.
	 */
	public QueryOperation(EdmEntitySet edmEntitySet, Optional<EdmEntityType> requestedType, OEntityKey entityKey,
			String navProp, EdmPropertyBase edmPropertyBase) {
		this.edmEntitySet = edmEntitySet;
		this.requestedType = requestedType;
		this.entityKey = entityKey;
		this.navProp = navProp;
		this.edmPropertyBase = edmPropertyBase;
	}
	
	public boolean isCountRequest() {
		return countRequest;
	}

	public void setCountRequest(boolean countRequest) {
		this.countRequest = countRequest;
	}

	public Object getResult() {
		return result;
	}
	
	public void setResult(Object result) {
		this.result = result;
	}
	
	public EdmPropertyBase getEdmPropertyBase() {
		return edmPropertyBase;
	}
	
	public void setEdmPropertyBase(EdmPropertyBase edmPropertyBase) {
		this.edmPropertyBase = edmPropertyBase;
	}
	
	public boolean isSelectMany() {
		return selectMany;
	}
	
	public void setSelectMany(boolean selectMany) {
		this.selectMany = selectMany;
	}
	
	public QueryOperation getChild() {
		return child;
	}
	
	public void setChild(QueryOperation child) {
		this.child = child;
	}
	
	public QueryOperation getParent() {
		return parent;
	}
	
	public void setParent(QueryOperation parent) {
		this.parent = parent;
	}
	
	public QueryHolder getQueryHolder() {
		return queryHolder;
	}
	
	public void setQueryHolder(QueryHolder queryHolder) {
		this.queryHolder = queryHolder;
	}
	
	public EdmEntitySet getEdmEntitySet() {
		return edmEntitySet;
	}

	public void setEdmEntitySet(EdmEntitySet edmEntitySet) {
		this.edmEntitySet = edmEntitySet;
	}

	public Optional<EdmEntityType> getRequestedType() {
		return requestedType;
	}

	public void setRequestedType(Optional<EdmEntityType> requestedType) {
		this.requestedType = requestedType;
	}

	public OEntityKey getEntityKey() {
		return entityKey;
	}

	public void setEntityKey(OEntityKey entityKey) {
		this.entityKey = entityKey;
	}

	public String getNavProp() {
		return navProp;
	}

	public void setNavProp(String navProp) {
		this.navProp = navProp;
	}

	public List<ExpandNode> getExpandNodes() {
		return expandNodes;
	}

	public void setExpandNodes(List<ExpandNode> expandNodes) {
		this.expandNodes = expandNodes;
	}

	public EdmPropertyBase getSimplePropertyBase() {
		return simplePropertyBase;
	}

	public void setSimplePropertyBase(EdmPropertyBase simplePropertyBase) {
		this.simplePropertyBase = simplePropertyBase;
	}

	public RepositoryBehavior getRepositoryBehavior() {
		return repositoryBehavior;
	}

	public void setRepositoryBehavior(RepositoryBehavior repositoryBehavior) {
		this.repositoryBehavior = repositoryBehavior;
	}

	public Map<Class<?>, Annotation> getMethodAnnotations() {
		return methodAnnotations;
	}

	public void setMethodAnnotations(Map<Class<?>, Annotation> methodAnnotations) {
		this.methodAnnotations = methodAnnotations;
	}
	
}
