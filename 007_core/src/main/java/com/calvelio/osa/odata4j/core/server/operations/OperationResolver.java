/*
 * Finds a repository method by reflection for the navigation step described by a QueryOperation,
 * builds its argument list, and invokes it on the repository. Each public invoke method resolves
 * the method into the method field first and then builds args, because resolveArgs reads that
 * field. Both fields are replaced on every call and can be read back through the getters. The key
 * constructor serves invoke, and the entity constructor serves invokeExpand, which appends the
 * entity as the last argument. Exceptions thrown inside the repository method are unwrapped from
 * InvocationTargetException and rethrown unchanged.
 */
package com.calvelio.osa.odata4j.core.server.operations;

import com.calvelio.osa.odata.commons.core.AbstractEntity;
import com.calvelio.osa.odata.commons.core.server.repository.Repository;
import com.calvelio.osa.odata.commons.core.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.odata4j.core.OEntityKey;
import org.odata4j.edm.EdmMultiplicity;
import org.odata4j.edm.EdmNavigationProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationResolver {
	
	private static final Logger LOG = LoggerFactory.getLogger(OperationResolver.class);

	private Repository<Object , Object> repository;
	private Method method;
	private QueryOperation operation;
	private OEntityKey entityKey;
	private AbstractEntity entity;

	/**
	 * Replaced by each invoke call with the arguments last passed to the repository method.
	 */
	private List<Object> args = new ArrayList<Object>();

	
	public OperationResolver(Repository<Object , Object> repository, QueryOperation operation, OEntityKey entityKey) {
		this.repository = repository;
		this.operation = operation;
		this.entityKey = entityKey;
	}
	
	public OperationResolver(Repository<Object , Object> repository, QueryOperation operation, AbstractEntity entity) {
		this.repository = repository;
		this.operation = operation;
		this.entity = entity;
	}
	
	/**
	 * Resolves a GET method and builds its arguments from the operation's own key plus entityKey,
	 * the key given at construction.
	 */
	public Object invoke() throws Throwable {
		method = resolveMethod("GET", false);
		args = resolveArgs(entityKey);
		try {
			return method.invoke(repository, args.toArray());
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}

	}
	
	/**
	 * Passes the expand flag to Utils.findMethod and gives the constructor's entity to resolveArgs
	 * in place of a previous key.
	 */
	public Object invokeExpand() throws Throwable {
		method = resolveMethod("GET", true);
		args = resolveArgs(entity);
		try {
			return method.invoke(repository, args.toArray());
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}

	}

	public Object invoke(String httpMethod) throws Throwable {
		method = resolveMethod(httpMethod, false);
		args = resolveArgs(entityKey);

		try {
			return method.invoke(repository, args.toArray());
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		
	}

	/**
	 * A name is built only when the operation has a parent, and its property base is then cast to
	 * a navigation property. With no parent, or with an HTTP method other than GET or DELETE, the
	 * name is still null when it is handed to Utils.findMethod.
	 */
	private Method resolveMethod(String httpMethod, boolean isEntityExpand) throws SecurityException, NoSuchMethodException {
		String methodName = null;
		
		if (operation.getParent() != null) {
			
			EdmNavigationProperty propInfo = (EdmNavigationProperty) operation.getEdmPropertyBase();
			String roleForEnd1 = propInfo.getRelationship().getEnd1().getRole();
			String roleForEnd2 = propInfo.getRelationship().getEnd2().getRole();
			String fromRole = propInfo.getFromRole().getRole();
			
			// replace the from-role with the type name of the matching association end
			if (fromRole.equals(roleForEnd1)) {
				fromRole = propInfo.getRelationship().getEnd1().getType().getName();
			} else if (fromRole.equals(roleForEnd2)) {
				fromRole = propInfo.getRelationship().getEnd2().getType().getName();
			}
			
			if ("GET".equals(httpMethod)) {
				// A single-element request on a to-many end resolves to the fixed name getOne.
				if(!operation.isSelectMany() && propInfo.getToRole().getMultiplicity() == EdmMultiplicity.MANY) {
					
					
					methodName = String.format("getOne", fromRole);
				} else {
					String toRole = propInfo.getToRole().getRole();
					// For example, to-role Orders and from-type Customer give
					// getOrdersCountByCustomer for a count request and getOrdersByCustomer
					// otherwise.
					if (operation.isCountRequest()) {
						methodName = String.format("get%sCountBy%s", toRole, fromRole);
					} else {
						methodName = String.format("get%sBy%s", toRole, fromRole);	
					}
					
				}
			} else if ("DELETE".equals(httpMethod)) {
				if(!operation.isSelectMany() && propInfo.getToRole().getMultiplicity() == EdmMultiplicity.MANY) {
					methodName = String.format("getOne", fromRole);
				} else {
					String toRole = propInfo.getToRole().getRole();
					methodName = String.format("get%sBy%s", toRole, fromRole);	
				}
			}
		}
		LOG.debug("methodName: {}", methodName);

		return Utils.findMethod(repository.getClass(), methodName, isEntityExpand);
	}

	/**
	 * Reads the method field, so resolveMethod must run before this.
	 */
	private List<Object> resolveArgs(OEntityKey prevEntityKey) {

		List<Object> args = new ArrayList<Object>();
		args.add(operation.getQueryHolder());
		
		// Counts the query holder plus the operation key when one is added. For example, a
		// three-parameter method with a single-value operation key receives the previous key as
		// its third argument.
		int addedArgsCount = 1;

		OEntityKey entityKey = operation.getEntityKey();
		// Only single-value keys become arguments; composite keys are left out without notice.
		if (entityKey != null && OEntityKey.KeyType.SINGLE == entityKey.getKeyType()) {
			args.add(entityKey.asSingleValue());
			addedArgsCount++;
		}

		// pass the previous entity key when the method takes a further parameter
		if (method.getParameterCount() > addedArgsCount && prevEntityKey != null) {
			if (OEntityKey.KeyType.SINGLE == prevEntityKey.getKeyType()) {
				args.add(prevEntityKey.asSingleValue());
			}
		}

		return args;
	}

	/**
	 * Unlike the key variant, this does no parameter-count check. The entity always comes last,
	 * after the query holder and any single-value key.
	 */
	private List<Object> resolveArgs(AbstractEntity entity) {

		List<Object> args = new ArrayList<Object>();
		args.add(operation.getQueryHolder());
		
		OEntityKey entityKey = operation.getEntityKey();
		if (entityKey != null && OEntityKey.KeyType.SINGLE == entityKey.getKeyType()) {
			args.add(entityKey.asSingleValue());
		}

		args.add(entity);
		return args;
	}

	public Repository<Object , Object> getRepository() {
		return repository;
	}

	public Method getMethod() {
		return method;
	}

	public List<Object> getArgs() {
		return args;
	}

	
}
