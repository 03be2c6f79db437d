/*
 * Resolves OData type names to Java classes through one combined table of type name to class name,
 * built once at startup. afterPropertiesSet fills the table from the injected type maps, or from
 * the application context's ODataTypeMap beans. It then adds the maps of any other mappers and
 * registers this mapper with Utils. mapType and getOriginTypeName only read the table, so before
 * that call they find nothing. mapType loads classes through the application context's class
 * loader when a context is set.
 */
package com.calvelio.osa.odata.commons.core;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.odata.commons.core.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class DefaultODataTypeMapper implements InitializingBean, ApplicationContextAware, ODataTypeMapper {

	@Autowired(required = false)
	private List<ODataTypeMap> typeMaps;

	private List<ODataTypeMapper> otherTypeMappers;

	private Map<String, String> combinedMap = new HashMap<String, String>();

	private ApplicationContext applicationContext;

	public void setOtherTypeMappers(List<ODataTypeMapper> otherTypeMappers) {
		this.otherTypeMappers = otherTypeMappers;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends ODataType> Class<T> mapType(String name) {
		String normalizedName = "";
		// A leading "#" is stripped, so "#Ns.Customer" and "Ns.Customer" look up the same key.
		if (name.startsWith("#")) {
			normalizedName = name.substring(1);
		} else {
			normalizedName = name;
		}
		if (combinedMap.containsKey(normalizedName)) {
			String classname = combinedMap.get(normalizedName);
			try {
				if (applicationContext != null) {
					return (Class<T>) applicationContext.getClassLoader().loadClass(classname);
				} else {
					return (Class<T>) Class.forName(classname);
				}
			} catch (ClassNotFoundException e) {
				throw new OsaRuntimeException(e);
			}
		}
		// Unmapped names throw instead of returning null; a mapped name whose class cannot be
		// loaded also throws, wrapping the ClassNotFoundException.
		throw new OsaRuntimeException("Class " + normalizedName + " is not mapped.");
	}

	@Override
	public String getOriginTypeName(final String osaTypeName) {
		String result = null;
		// Reverse lookup by linear scan; if several type names map to the same class name, the one
		// returned depends on HashMap iteration order, and null means no match.
		for (Map.Entry<String, String> entry : combinedMap.entrySet()) {
			if (osaTypeName.equals(entry.getValue())) {
				result = entry.getKey();
				break;
			}
		}
		return result;
	}

	@Override
	public List<ODataTypeMap> getTypeMaps() {
		return typeMaps;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void afterPropertiesSet() throws Exception {
		// The context fallback needs setApplicationContext to have run first; typeMaps stays null
		// when the context holds no ODataTypeMap beans.
		if (typeMaps == null) {
			Map<String, ODataTypeMap> beansOfTypeODataTypeMap = applicationContext.getBeansOfType(ODataTypeMap.class);
			if (!beansOfTypeODataTypeMap.values().isEmpty()) {
				typeMaps = new ArrayList(beansOfTypeODataTypeMap.values());
			}
		}
		if (typeMaps != null) {
			for (ODataTypeMap map : typeMaps) {
				combinedMap.putAll(map.getMap());
			}
		}
		// Other mappers' maps are merged after this mapper's own, so on a duplicate type name
		// their class name overwrites the earlier one.
		if (otherTypeMappers != null) {
			for (ODataTypeMapper mapper : otherTypeMappers) {
				if (mapper.getTypeMaps() == null) {
					continue;
				}
				for (ODataTypeMap map : mapper.getTypeMaps()) {
					combinedMap.putAll(map.getMap());
				}
			}
		}
		// Makes the names resolvable through Utils.findMappedClass.
		Utils.registerTypeMapper(this);
	}

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

}
