/*
 * Builds an odata4j entity data model from a DSL model file, parsed as Edmx, and from every file
 * it references, in two depth-first passes over the reference graph. The first pass parses each
 * file into edmxMap and registers enum and complex-type builders. generateEdm then fills
 * complex-type properties and links complex base types. The second pass, build, creates entity
 * types, entity sets, associations, association sets, navigation properties, function imports and
 * one schema builder per schema. Name-keyed maps accumulate across all schemas, while the
 * per-schema lists are cleared by each load method; buildMetadata must finish before
 * fillEntityBaseType, which reads the built metadata.
 */
package com.calvelio.osa.odata4j.core.config;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.commons.utils.ResourceLoader;
import com.calvelio.osa.odata.commons.core.Constants;
import com.calvelio.osa.odata.commons.core.ODataTypeMapper;
import com.calvelio.osa.odata.commons.core.utils.Utils;
import com.calvelio.osa.odata4j.core.metamodel.Association;
import com.calvelio.osa.odata4j.core.metamodel.AssociationSet;
import com.calvelio.osa.odata4j.core.metamodel.ComplexType;
import com.calvelio.osa.odata4j.core.metamodel.Documentation;
import com.calvelio.osa.odata4j.core.metamodel.Edmx;
import com.calvelio.osa.odata4j.core.metamodel.End;
import com.calvelio.osa.odata4j.core.metamodel.EntitySet;
import com.calvelio.osa.odata4j.core.metamodel.EntityType;
import com.calvelio.osa.odata4j.core.metamodel.EnumType;
import com.calvelio.osa.odata4j.core.metamodel.FunctionImport;
import com.calvelio.osa.odata4j.core.metamodel.Key;
import com.calvelio.osa.odata4j.core.metamodel.Member;
import com.calvelio.osa.odata4j.core.metamodel.NavigationProperty;
import com.calvelio.osa.odata4j.core.metamodel.Parameter;
import com.calvelio.osa.odata4j.core.metamodel.Property;
import com.calvelio.osa.odata4j.core.metamodel.PropertyRef;
import com.calvelio.osa.odata4j.core.metamodel.Reference;
import com.calvelio.osa.odata4j.core.metamodel.Schema;
import com.calvelio.osa.odata4j.core.utils.EdmxUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.PostConstruct;

import org.odata4j.edm.EdmAnnotation;
import org.odata4j.edm.EdmAnnotationElement;
import org.odata4j.edm.EdmAssociation;
import org.odata4j.edm.EdmAssociationEnd;
import org.odata4j.edm.EdmAssociationSet;
import org.odata4j.edm.EdmAssociationSetEnd;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmDecorator;
import org.odata4j.edm.EdmDocumentation;
import org.odata4j.edm.EdmEntityContainer;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmEnumType;
import org.odata4j.edm.EdmFunctionImport;
import org.odata4j.edm.EdmFunctionParameter;
import org.odata4j.edm.EdmGenerator;
import org.odata4j.edm.EdmMember;
import org.odata4j.edm.EdmMultiplicity;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSchema;
import org.odata4j.edm.EdmType;
import org.odata4j.producer.inmemory.BeanBasedPropertyModel;
import org.odata4j.producer.inmemory.EnumsAsStringsPropertyModelDelegate;
import org.odata4j.producer.inmemory.PropertyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements odata4j's EdmGenerator; the decorator passed to generateEdm is only logged and has no
 * effect on the model.
 */
public class OSAEdmGenerator implements EdmGenerator {
	private static final Logger LOG = LoggerFactory.getLogger(OSAEdmGenerator.class);

	/**
	 * May be null when the two-argument constructor is used; it is only read in loadEntitySets,
	 * and only when isLoadPropertyModel is true.
	 */
	private final ODataTypeMapper typeMapper;

	/**
	 * The type, association and association-set maps are keyed by "namespace.Name", and
	 * entitySetsByName by the plain set name. None of them is ever cleared, so a schema can look
	 * up anything registered by an earlier schema or a referenced file, and a later entry with the
	 * same key replaces the earlier one.
	 */
	private Map<String, EdmEntityType.Builder> entityTypesByName = new HashMap<String, EdmEntityType.Builder>();
	private Map<String, EdmEnumType.Builder> enumTypesByName = new HashMap<String, EdmEnumType.Builder>();
	private Map<String, EdmEntitySet.Builder> entitySetsByName = new HashMap<String, EdmEntitySet.Builder>();
	private Map<String, EdmAssociation.Builder> associationsByName = new HashMap<String, EdmAssociation.Builder>();
	private Map<String, EdmComplexType.Builder> complexTypesByName = new HashMap<String, EdmComplexType.Builder>();
	private Map<String, EdmAssociationSet.Builder> associationSetByName = new HashMap<String, EdmAssociationSet.Builder>();

	/**
	 * These lists hold only the current schema's items, because each load method clears its list
	 * before filling it; the entity container of each schema is built from them.
	 */
	private List<EdmEntityType.Builder> entityTypes = new ArrayList<EdmEntityType.Builder>();
	private List<EdmComplexType.Builder> complexTypes = new ArrayList<EdmComplexType.Builder>();
	private List<EdmEnumType.Builder> enumTypes = new ArrayList<EdmEnumType.Builder>();
	private List<EdmAssociation.Builder> associations = new ArrayList<EdmAssociation.Builder>();
	private List<EdmEntitySet.Builder> entitySets = new ArrayList<EdmEntitySet.Builder>();
	private List<EdmAssociationSet.Builder> associationSets = new ArrayList<EdmAssociationSet.Builder>();
	private List<EdmFunctionImport.Builder> functionImports = new ArrayList<EdmFunctionImport.Builder>();

	/**
	 * One schema builder per processed schema, in build order, so the schemas of referenced files
	 * come before those of the file that references them.
	 */
	private List<EdmSchema.Builder> schemaBuilders = new ArrayList<EdmSchema.Builder>();

	/**
	 * Keyed by the simple entity name without namespace, in insertion order, so two entity types
	 * with the same simple name in different namespaces share one slot and the later one wins.
	 */
	private final Map<String, PropertyModel> propertyModelByTypeName = new LinkedHashMap<String, PropertyModel>();

	/**
	 * Parsed model per schema path, filled only by the first pass; build reads from it and does
	 * not parse again.
	 */
	private final Map<String, Edmx> edmxMap = new HashMap<String, Edmx>();

	private String schemaFile;
	/**
	 * Stops a file from being walked twice and ends reference cycles; it is shared by both passes
	 * and cleared between them.
	 */
	private Set<String> processedSchemaFiles = new HashSet<String>();
	private boolean isLoadPropertyModel = true;

	/* Complex type(and base type) properties processed once */
	private List<String> processedComplexTypes = new ArrayList<>();
	/**
	 * Built model, null until buildMetadata or getMetadata runs.
	 */
	private EdmDataServices metadata;
	/**
	 * Turns a schema path into its parsed Edmx; both reference walks reach every file through this
	 * function.
	 */
	private Function<String, Edmx> loader;
	/*** Tabulation for output information **/
	private static final String TAB = "    ::{}";

	/**
	 * Constructor
	 * 
	 * @param schemaFile
	 * @param isLoadPropertyModel
	 */
	public OSAEdmGenerator(String schemaFile, boolean isLoadPropertyModel) {
		// Delegates with a null type mapper, so property models can only be built if
		// isLoadPropertyModel is false.
		this(schemaFile, isLoadPropertyModel, null);
	}

	/**
	 * Primary Constructor
	 * 
	 * @param schemaFile
	 *            - path of the DSL model file
	 * @param isLoadPropertyModel
	 * @param typeMapper
	 */
	public OSAEdmGenerator(String schemaFile, boolean isLoadPropertyModel, ODataTypeMapper typeMapper) {
		this.schemaFile = schemaFile;
		// Default loader parses straight from the path; the ResourceLoader constructor replaces it
		// afterwards.
		this.loader = EdmxUtils::getEdmx;
		this.isLoadPropertyModel = isLoadPropertyModel;
		this.typeMapper = typeMapper;
		LOG.debug("New OSAEdmGenerator constructed");
	}

	/**
	 * Constructor
	 *  @param schemaFile
	 * @param loader
	 * 
	 * @param isLoadPropertyModel
	 * @param typeMapper
	 */
	public OSAEdmGenerator(String schemaFile, ResourceLoader loader, boolean isLoadPropertyModel, ODataTypeMapper typeMapper) {
		this(schemaFile, isLoadPropertyModel, typeMapper);

		// Opens the path through the ResourceLoader, and wraps IOException in the unchecked
		// OsaRuntimeException because a java.util.function.Function cannot throw a checked
		// exception.
		this.loader = (resourcepath) -> {
			try {
				return EdmxUtils.getEdmx(loader.getResource(resourcepath).openStream());
			} catch (IOException e) {
				throw new OsaRuntimeException(e);
			}
		};
	}


	/**
	 * Returns the schemaFile.
	 * @return the schemaFile
	 */
	public String getSchemaFile() {
		return schemaFile;
	}

	/**
	 * Generate an entity data model
	 * 
	 * @return a new {@link org.odata4j.edm.EdmDataServices.Builder}
	 */
	@Override
	public EdmDataServices.Builder generateEdm(EdmDecorator decorator) {
		// Steps run in a fixed order: load every file and create bare enum and complex builders,
		// fill complex properties, link complex base types, then build entity types and the rest.
		LOG.debug("Generating EDM using decorator {}", decorator);
		// Every complex builder must exist before any property is resolved, so a property in one
		// file can name a complex type from any other loaded file.
		loadComplexTypes(schemaFile, loader);
		if (edmxMap.entrySet() != null) {
			for (Map.Entry<String, Edmx> entry : edmxMap.entrySet()) {
				if (entry.getValue() != null && entry.getValue().getDataService() != null && entry.getValue().getDataService().getScheme() != null) {
					for (Schema schema : entry.getValue().getDataService().getScheme()) {

						String modelNamespace = schema.getNamespace();
						if (schema.getComplexTypes() != null) {
							for (ComplexType complexType : schema.getComplexTypes()) {
								// Fills a missing namespace with the schema's namespace before the
								// full name is taken, so the name lines up with the
								// "namespace.Name" map key.
								if (complexType.getNamespace() == null)
									complexType.setNamespace(modelNamespace);
								// resolveType may already have filled this type through
								// processComplexType while resolving another type's property, so
								// such a type is skipped here.
								if (!processedComplexTypes.contains(complexType.getFullName())) {
									List<EdmProperty.Builder> propertiesToStore = new ArrayList<>();
									List<EdmProperty.Builder> properties = getComplexTypeProperties(modelNamespace, complexType);
									for (EdmProperty.Builder property : properties) {
										// A property whose name is already on the builder is
										// dropped, so a type is never given the same property
										// twice.
										if (complexTypesByName.get(complexType.getFullName()).findProperty(property.getName()) == null) {
											propertiesToStore.add(property);
										}
									}
									complexTypesByName.get(complexType.getFullName()).addProperties(propertiesToStore);
									// Marks the type so later resolveType and processComplexType
									// calls leave it alone.
									processedComplexTypes.add(complexType.getFullName());
								}

							}
						}
					}
				}
			}
			
			//add base type for complex type
			for (Map.Entry<String, Edmx> entry : edmxMap.entrySet()) {
				if (entry.getValue() != null && entry.getValue().getDataService() != null && entry.getValue().getDataService().getScheme() != null) {
					// The inner loop relinks every complex builder in the map, not only those of
					// the current schema, and reaches each builder once per schema in each file.
					for (int i = 0; i < entry.getValue().getDataService().getScheme().size(); i++) {
						for (EdmComplexType.Builder builder : complexTypesByName.values()) {
							// The base name is the raw string from the DSL and is looked up as
							// written, so it must already be the full "namespace.Name" key; an
							// unqualified name finds no builder.
							String baseTypeName = builder.getFQBaseTypeName();
							if (baseTypeName != null && !baseTypeName.isEmpty()) {
								EdmComplexType.Builder baseType = complexTypesByName.get(baseTypeName);
								builder.setBaseType(baseType);
							}

						}
					}
				}
			}
		}

		// Cleared so that build's own walk of references starts fresh and visits every file again.
		processedSchemaFiles.clear();
		build(schemaFile);
		// Wraps every schema builder collected by build into one data-services builder.
		return EdmDataServices.newBuilder().addSchemas(schemaBuilders);

	}

	/**
	 * Depth-first walk: the file is marked before its references are followed, so cycles end.
	 * Example: A references B and B references A; A is marked, B is loaded and marked, and B's
	 * reference back to A is skipped. Referenced files register their enums and complex types
	 * before this file's own schemas do.
	 */
	private void loadComplexTypes(String schemaFile, Function<String, Edmx> loader) {
		Edmx edmx = loader.apply(schemaFile);
		edmxMap.put(schemaFile, edmx);
		processedSchemaFiles.add(schemaFile);
		if (!edmx.getReferences().isEmpty()) {
			for (Reference reference : edmx.getReferences()) {
				// Reference URLs are relative to the current file and are turned into classpath
				// paths, so the same file reached from two places yields one key only if the
				// converted paths match.
				String path = Utils.convertRelativePathToClasspath(schemaFile, reference.getUrl());
				if (!processedSchemaFiles.contains(path)) {
					loadComplexTypes(path, loader);
				}
			}
		}
		if (edmx.getDataService() != null && edmx.getDataService().getScheme() != null) {
			for (Schema schema : edmx.getDataService().getScheme()) {
				String modelNamespace = schema.getNamespace();
				// Enums are registered before complex types for each schema; neither step resolves
				// complex properties yet.
				loadEnumTypes(schema, modelNamespace);
				loadComplexTypes(schema, modelNamespace);
			}
		}
	}

	/**
	 * Follows the same depth-first order as the first pass, so the entity types, sets and
	 * associations of referenced files are already in the maps when this file's schemas look them
	 * up.
	 */
	private void build(String schemaFile) {
		// The Edmx comes from the first pass; both walks convert reference paths the same way, so
		// they reach the same set of files.
		Edmx edmx = edmxMap.get(schemaFile);
		processedSchemaFiles.add(schemaFile);
		if (!edmx.getReferences().isEmpty()) {
			for (Reference reference : edmx.getReferences()) {
				String path = Utils.convertRelativePathToClasspath(schemaFile, reference.getUrl());
				if (!processedSchemaFiles.contains(path)) {
					build(path);
				}
			}
		}

		if (edmx.getDataService() != null && edmx.getDataService().getScheme() != null) {

			for (Schema schema : edmx.getDataService().getScheme()) {
				String modelNamespace = schema.getNamespace();
				EdmSchema.Builder edmSchema = EdmSchema.newBuilder().setNamespace(modelNamespace);
				// The order matters: entity sets look up entity types, association sets and
				// navigation properties look up associations, and function imports look up entity
				// sets, all by name.
				loadEntityTypes(schema, modelNamespace);
				loadEntitySets(schema, modelNamespace);
				loadAssosiations(schema, modelNamespace);
				loadAssosiationSets(schema, modelNamespace);
				addNavigationProperties(schema, modelNamespace);
				loadFunctionImports(schema, modelNamespace);
				EdmEntityContainer.Builder container = null;
				if (schema.getEntityContainer() != null) {
					// Built only when the schema declares a container; it takes this schema's
					// lists, and every container is marked as the default.
					container = EdmEntityContainer.newBuilder().setName(schema.getEntityContainer().getName()).setIsDefault(true).addEntitySets(entitySets)
							.addAssociationSets(associationSets).addFunctionImports(functionImports);
				}
				// The type maps hold every type registered so far, so each schema builder receives
				// all entity, complex and enum types from earlier schemas as well, while
				// associations come from this schema's list only.
				EdmSchema.Builder modelSchema = edmSchema.addEntityTypes(entityTypesByName.values()).addComplexTypes(complexTypesByName.values())
						.addEnumTypes(enumTypesByName.values()).addAssociations(associations);
				if (container != null)
					modelSchema.addEntityContainers(container);
				schemaBuilders.add(modelSchema);
			}
		}
	}

	/**
	 * This method creates entity types from DSL model.
	 * 
	 * @param schema
	 * @param modelNamespace
	 */
	private void loadEntityTypes(Schema schema, String modelNamespace) {

		// Keys are collected from every Key and PropertyRef in declaration order; property types
		// are resolved through resolveType, which throws when a type is unknown.
		LOG.debug("Entity types:");
		entityTypes.clear();
		if (schema.getEntityTypes() != null) {
			for (EntityType entityType : schema.getEntityTypes()) {
				List<String> keys = new ArrayList<String>();
				if (entityType.getKeys() != null) {
					for (Key key : entityType.getKeys()) {
						for (PropertyRef propertyRef : key.getPropertyRefs()) {
							keys.add(propertyRef.getName());
						}
					}
				}
				List<EdmProperty.Builder> properties = getEntityProperties(modelNamespace, entityType);
				EdmEntityType.Builder eet = EdmEntityType.newBuilder().setNamespace(modelNamespace).setName(entityType.getName()).addKeys(keys).addProperties(properties)
						.setDocumentation(toEdmDocumentation(entityType.getDocumentation())).setAnnotationElements(getEdmAnnotations(entityType.getOsaDeprecated()));

				// hasStream and isAbstract are set only when the DSL gives them, otherwise the
				// builder keeps its own default.
				Boolean hasStream = entityType.getHasStream();
				if (hasStream != null) {
					eet.setHasStream(hasStream);
				}
				Boolean isAbstract = entityType.getIsAbstract();
				if (isAbstract != null) {
					eet.setIsAbstract(isAbstract);
				}

				entityTypes.add(eet);
				// Registering under "namespace.Name" is what entity sets, association ends,
				// navigation properties and resolveType all use to find the type.
				entityTypesByName.put(modelNamespace + "." + entityType.getName(), eet);
				LOG.debug(TAB, eet.getName());
			}
		}
	}

	/**
	 * This method creates enum types from DSL model.
	 * 
	 * @param schema
	 * @param modelNamespace
	 */
	private void loadEnumTypes(Schema schema, String modelNamespace) {

		LOG.debug("Enum types:");
		enumTypes.clear();
		if (schema.getEnumTypes() != null) {
			for (EnumType enumType : schema.getEnumTypes()) {
				// The underlying type goes through resolveType, so an unknown name throws; only
				// its fully qualified name is kept as the enum's base type.
				EdmEnumType.Builder ect = EdmEnumType.newBuilder().setNamespace(modelNamespace).setName(enumType.getName())
						.setBaseType(resolveType(enumType.getUnderlyingType(), modelNamespace).getFullyQualifiedTypeName()).setIsFlags(enumType.isFlags())
						.setDocumentation(toEdmDocumentation(enumType.getDocumentation()));
				// Members become name and value pairs in declaration order.
				ect.addMembers(getEnumMembers(modelNamespace, enumType));
				ect.setAnnotationElements(getEdmAnnotations(enumType.getOsaDeprecated()));

				enumTypes.add(ect);
				enumTypesByName.put(modelNamespace + "." + enumType.getName(), ect);
				LOG.debug(TAB, ect.getFullyQualifiedTypeName());
			}
		}
	}

	/**
	 * This method creates complex types from DSL model.
	 * 
	 * @param schema
	 * @param modelNamespace
	 */
	private void loadComplexTypes(Schema schema, String modelNamespace) {

		// Creates builders with no properties; properties are added later by generateEdm or lazily
		// by processComplexType, so every complex type can be named before any is filled.
		LOG.debug("Complex types:");
		complexTypes.clear();
		if (schema.getComplexTypes() != null) {
			for (ComplexType complexType : schema.getComplexTypes()) {
				if (complexType.getNamespace() == null)
					complexType.setNamespace(modelNamespace);

				EdmComplexType.Builder ect = EdmComplexType.newBuilder().setNamespace(modelNamespace).setName(complexType.getName())
						.setDocumentation(toEdmDocumentation(complexType.getDocumentation())).setAnnotationElements(getEdmAnnotations(complexType.getOsaDeprecated()));

				Boolean isAbstract = complexType.getIsAbstract();
				if (isAbstract != null) {
					ect.setIsAbstract(isAbstract);
				}

				if (complexType.getBaseType() != null && !complexType.getBaseType().isEmpty()) {
					// Only the base type's name is stored here; the builder link is made later in
					// generateEdm.
					ect.setBaseType(complexType.getBaseType());
				}

				complexTypes.add(ect);
				complexTypesByName.put(modelNamespace + "." + complexType.getName(), ect);
				LOG.debug(TAB, ect.getFullyQualifiedTypeName());
			}
		}
	}

	/**
	 * This method creates function imports from DSL model.
	 * 
	 * @param schema
	 * @param modelNamespace
	 */
	private void loadFunctionImports(Schema schema, String modelNamespace) {

		// Each function import takes its parameters, return type, entity set and HTTP method from
		// the DSL, and its name is qualified with the schema namespace.
		LOG.debug("FunctionImports:");
		functionImports.clear();
		if (schema.getEntityContainer() != null && schema.getEntityContainer().getFunctionImports() != null) {
			for (FunctionImport functionImport : schema.getEntityContainer().getFunctionImports()) {
				List<EdmFunctionParameter.Builder> parameters = getFunctionImportParameters(modelNamespace, functionImport);
				boolean isCollection = false;
				EdmType type = null;
				// Starts with the entity set named in the DSL, looked up by plain set name; a null
				// name or unknown set leaves it null.
				EdmEntitySet.Builder edmEntitySetBuilder = entitySetsByName.get(functionImport.getEntitySet());
				if (functionImport.getReturnType() != null) {
					type = resolveType(functionImport.getReturnType(), modelNamespace);
					// For a collection of an entity type, the entity set is replaced by the last
					// set in this schema whose entity type name equals the item type's full name.
					// Example: return type "Collection(NS.Order)" and a set Orders of type
					// NS.Order make Orders the function's entity set.
					if ((type instanceof EdmCollectionType)) {
						isCollection = true;
						if (((EdmCollectionType) type).getItemType() instanceof EdmEntityType) {
							// find the entity set matching the entity item type of the returnType
							for (EdmEntitySet.Builder entitySetBuilder : entitySets) {
								EdmEntityType entityType = (EdmEntityType) ((EdmCollectionType) type).getItemType();
								if (entitySetBuilder.getEntityTypeName().equals(entityType.getFullyQualifiedTypeName())) {
									edmEntitySetBuilder = entitySetBuilder;
								}
							}
						}
					}
				}

				String httpMethod = functionImport.getHttpMethod();
				// No HTTP method in the DSL means POST.
				if (httpMethod == null)
					httpMethod = "POST";

				EdmFunctionImport.Builder efi = EdmFunctionImport.newBuilder().setName(functionImport.getName()).addParameters(parameters).setHttpMethod(httpMethod)
						.setIsCollection(isCollection).setComposable(functionImport.getIsComposable())
						.setDocumentation(toEdmDocumentation(functionImport.getDocumentation())).setAnnotationElements(getEdmAnnotations(functionImport.getOsaDeprecated()));
				if (edmEntitySetBuilder != null) {
					efi.setEntitySet(edmEntitySetBuilder);
					efi.setEntitySetName(edmEntitySetBuilder.getName());
				}
				Boolean isBindable = functionImport.getIsBindable();
				if (isBindable != null) {
					efi.setBindable(isBindable);
				}

				if (type != null) {
					efi.setReturnType(type);
					efi.setReturnTypeName(type.getFullyQualifiedTypeName());
				}
				// Example: function Ping in namespace NS gets the name NS.Ping.
				efi.setFunctionFQN(modelNamespace + "." + functionImport.getName());
				functionImports.add(efi);
				LOG.debug(TAB, efi.getName());
			}
		}
	}

	/**
	 * This method creates entity sets from DSL model.
	 * 
	 * @param schema
	 * @param modelNamespace
	 */
	private void loadEntitySets(Schema schema, String modelNamespace) {

		// Each entity set's type must be given as the full "namespace.Name" key; if no entity type
		// has that key, the lookup returns null and getFullyQualifiedTypeName throws a
		// NullPointerException.
		LOG.debug("Entity sets:");
		entitySets.clear();
		if (schema.getEntityContainer() != null && schema.getEntityContainer().getEntitySets() != null) {
			for (EntitySet entitySet : schema.getEntityContainer().getEntitySets()) {
				EdmEntitySet.Builder ees = EdmEntitySet.newBuilder().setName(entitySet.getName()).setEntityType(entityTypesByName.get(entitySet.getType()))
						.setEntityTypeName(entityTypesByName.get(entitySet.getType()).getFullyQualifiedTypeName());
				entitySets.add(ees);
				entitySetsByName.put(entitySet.getName(), ees);
				LOG.debug(TAB, ees.getName());
			}
		}
		// For each entity type, the mapper turns "namespace.Name" into a Java class; a bean-based
		// property model of that class, wrapped by EnumsAsStringsPropertyModelDelegate, is stored
		// under the simple entity name.
		if (isLoadPropertyModel) {
			for (EntityType entityType : schema.getEntityTypes()) {
				String entityClassName = entityType.getName();
				Class<?> entityClass = typeMapper.mapType(schema.getNamespace() + "." + entityClassName);
				PropertyModel model = new BeanBasedPropertyModel(entityClass, true);
				EnumsAsStringsPropertyModelDelegate delegate = new EnumsAsStringsPropertyModelDelegate(model);
				propertyModelByTypeName.put(entityClassName, delegate);
			}
		}
	}

	/**
	 * This method creates associations from DSL model.
	 * 
	 * @param schema
	 * @param modelNamespace
	 */
	private void loadAssosiations(Schema schema, String modelNamespace) {

		// Only the first two ends are read, as from and to; an association with fewer than two
		// ends throws IndexOutOfBoundsException. Multiplicities are parsed from the OData symbols
		// such as "1", "0..1" and "*".
		LOG.debug("Associations:");
		associations.clear();
		if (schema.getAssociations() != null) {
			for (Association association : schema.getAssociations()) {
				End fromEnd = association.getEnds().get(0);
				End toEnd = association.getEnds().get(1);
				EdmMultiplicity fromMult = EdmMultiplicity.fromSymbolString(fromEnd.getMultiplicity());
				EdmMultiplicity toMult = EdmMultiplicity.fromSymbolString(toEnd.getMultiplicity());

				LOG.trace("    ::fromEnd.getType()={}", fromEnd.getType());
				LOG.trace("    ::toEnd.getType()={}", toEnd.getType());

				// End types are found by full name; a type that is not registered yet leaves the
				// end's type null, which getNavigationProperties later reports for the target end.
				EdmAssociationEnd.Builder fromAssociationEnd = EdmAssociationEnd.newBuilder().setRole(fromEnd.getRole()).setType(entityTypesByName.get(fromEnd.getType()))
						.setMultiplicity(fromMult);
				LOG.trace("    ::entityTypesByName.get(fromEnd.getType())={}", entityTypesByName.get(fromEnd.getType()));

				EdmAssociationEnd.Builder toAssociationEnd = EdmAssociationEnd.newBuilder().setRole(toEnd.getRole()).setType(entityTypesByName.get(toEnd.getType()))
						.setMultiplicity(toMult);
				LOG.trace("    ::entityTypesByName.get(toEnd.getType())={}", entityTypesByName.get(toEnd.getType()));

				EdmAssociation.Builder edmAssociation = EdmAssociation.newBuilder().setNamespace(modelNamespace).setName(association.getName())
						.setEnds(fromAssociationEnd, toAssociationEnd).setDocumentation(toEdmDocumentation(association.getDocumentation()));
				associations.add(edmAssociation);
				associationsByName.put(modelNamespace + "." + association.getName(), edmAssociation);
				LOG.debug(TAB, edmAssociation.getName());
			}
		}
	}

	/**
	 * This method creates association sets from DSL model.
	 * 
	 * @param schema
	 * @param modelNamespace
	 */
	private void loadAssosiationSets(Schema schema, String modelNamespace) {

		// Each association set is checked step by step, and any missing end, entity set or
		// association aborts generation with an OsaRuntimeException that names the set.
		LOG.debug("Association sets:");
		associationSets.clear();
		if (schema.getEntityContainer() != null && schema.getEntityContainer().getAssociationSets() != null) {

			for (AssociationSet associationSet : schema.getEntityContainer().getAssociationSets()) {
				End fromEnd = associationSet.getEnds().get(0);
				// These checks catch a null element only; a list with fewer than two ends throws
				// IndexOutOfBoundsException from get first.
				if (fromEnd == null) {
					throw new OsaRuntimeException("Cannot find FROM end in AssociationSet " + associationSet.getName());
				}

				End toEnd = associationSet.getEnds().get(1);
				if (toEnd == null) {
					throw new OsaRuntimeException("Cannot find TO end in AssociationSet " + associationSet.getName());
				}

				EdmEntitySet.Builder fromEntitySet = entitySetsByName.get(fromEnd.getEntitySet());
				if (fromEntitySet == null) {
					throw new OsaRuntimeException("Cannot find EntitySet " + fromEnd.getEntitySet() + " in AssociationSet " + associationSet.getName());
				}

				EdmEntitySet.Builder toEntitySet = entitySetsByName.get(toEnd.getEntitySet());
				if (toEntitySet == null) {
					throw new OsaRuntimeException("Cannot find EntitySet " + toEnd.getEntitySet() + " in AssociationSet " + associationSet.getName());
				}

				// The association is looked up by the name given in the DSL, which must be the
				// full "namespace.Name" key.
				EdmAssociation.Builder association = associationsByName.get(associationSet.getAssociation());
				if (association == null) {
					throw new OsaRuntimeException("Cannot find Association " + associationSet.getAssociation() + " in AssociationSet " + associationSet.getName());
				}

				// The first set end is paired with the association's first end and the second with
				// its second, regardless of any role names written on the set ends.
				EdmAssociationSet.Builder edmAssociationSet = EdmAssociationSet.newBuilder().setName(associationSet.getName()).setAssociationName(association.getFQNamespaceName())
						.setAssociation(association)
						.setEnds(EdmAssociationSetEnd.newBuilder().setRole(association.getEnd1()).setEntitySet(fromEntitySet).setEntitySetName(fromEntitySet.getName()),
								EdmAssociationSetEnd.newBuilder().setRole(association.getEnd2()).setEntitySet(toEntitySet).setEntitySetName(toEntitySet.getName()));
				associationSets.add(edmAssociationSet);
				// Keyed by schema namespace plus set name, so sets are exposed through
				// getAssociationSetByName under their qualified names.
				associationSetByName.put(modelNamespace + "." + associationSet.getName(), edmAssociationSet);
				LOG.debug(TAB, associationSet.getName());
			}
		}
	}

	/**
	 * This method creates navigation properties from DSL model and add them to
	 * matched entity types.
	 * 
	 * @param schema
	 * @param modelNamespace
	 */
	private void addNavigationProperties(Schema schema, String modelNamespace) {
		// Runs after associations are loaded, because each navigation property looks up its
		// association by name; each entity type is found under the current schema's namespace.
		for (EntityType entityType : schema.getEntityTypes()) {
			entityTypesByName.get(modelNamespace + "." + entityType.getName()).addNavigationProperties(getNavigationProperties(modelNamespace, entityType));
		}

	}

	/**
	 * Builds one property: a collection type also sets the collection kind, and each facet is
	 * copied only when the DSL gives it.
	 */
	private EdmProperty.Builder toEdmProperty(String name, String modelNamespace, Property property, EdmType type) {
		EdmProperty.Builder builder = EdmProperty.newBuilder(name).setType(type);
		if (type instanceof EdmCollectionType) {
			builder.setCollectionKind(EdmProperty.CollectionKind.Collection);
		}

		Integer maxLength = property.getMaxLength();
		if (maxLength != null) {
			builder.setMaxLength(maxLength);
		}

		Boolean nillable = property.getNillable();
		// Nullable is set only when it is true; false or absent leaves the builder's default
		// unchanged.
		if (nillable != null && nillable) {
			builder.setNullable(nillable);
		}

		Boolean fixedLength = property.getFixedLength();
		if (fixedLength != null) {
			builder.setFixedLength(fixedLength);
		}

		Integer precision = property.getPrecision();
		if (precision != null) {
			builder.setPrecision(precision);
		}

		Integer scale = property.getScale();
		if (scale != null) {
			builder.setScale(scale);
		}

		String collation = property.getCollation();
		if (collation != null) {
			builder.setCollation(collation);
		}

		Boolean unicode = property.getUnicode();
		if (unicode != null) {
			builder.setUnicode(unicode);
		}

		String defaultValue = property.getDefaultValue();
		if (defaultValue != null) {
			builder.setDefaultValue(defaultValue);
		}

		String concurrencyMode = property.getConcurrencyMode();
		if (concurrencyMode != null) {
			builder.setConcurrencyMode(concurrencyMode);
		}

		Documentation documentation = property.getDocumentation();
		if (documentation != null) {
			builder.setDocumentation(toEdmDocumentation(documentation));
		}

		// Annotations stay null unless the property is marked deprecated.
		builder.setAnnotationElements(getEdmAnnotations(property.getOsaDeprecated()));

		return builder;
	}

	/**
	 * Fills a complex type's properties on first use by searching every loaded schema for the
	 * matching full name. The type is marked processed before its properties are resolved, so a
	 * type that refers to itself or to a type that refers back to it does not recurse forever.
	 * Example: Address with a property of type Address finds itself already marked and is built as
	 * it stands.
	 */
	private void processComplexType(EdmComplexType.Builder type) {
		if (!processedComplexTypes.contains(type.getFullyQualifiedTypeName())) {
			if (edmxMap.entrySet() != null) {
				for (Map.Entry<String, Edmx> entry : edmxMap.entrySet()) {
					if (entry.getValue() != null && entry.getValue().getDataService() != null && entry.getValue().getDataService().getScheme() != null) {
						for (Schema schema : entry.getValue().getDataService().getScheme()) {
							if (schema.getComplexTypes() != null) {
								for (ComplexType complexType : schema.getComplexTypes()) {
									if (complexType.getFullName().equals(type.getFullyQualifiedTypeName())) {
										processedComplexTypes.add(complexType.getFullName());
										// Unqualified property types resolve against the type's
										// own namespace, which the first pass already filled in.
										List<EdmProperty.Builder> properties = getComplexTypeProperties(complexType.getNamespace(), complexType);
										List<EdmProperty.Builder> propertiesToStore = new ArrayList<>();
										for (EdmProperty.Builder property : properties) {
											if (complexTypesByName.get(complexType.getFullName()).findProperty(property.getName()) == null) {
												propertiesToStore.add(property);
											}
										}
										complexTypesByName.get(complexType.getFullName()).addProperties(propertiesToStore);
										break;
									}
								}
							}
						}
					}
				}
			}

		}
	}

	/**
	 * This method makes try to resolve type and returns it. If type can not be
	 * resolved, it throws OsaRuntimeException.
	 * 
	 * @param typeName
	 * @param modelNamespace
	 * @return
	 */
	private EdmType resolveType(String typeName, String modelNamespace) {
		// Resolution works on the name with any "Collection(...)" wrapper removed, looks it up as
		// primitive, complex, entity or enum, and wraps it again as a collection. Example:
		// "Collection(NS.Address)" loses its 11-character prefix and final parenthesis, giving
		// "NS.Address"; namespace NS and name Address give the full name NS.Address.
		EdmType type = null;
		String resolvedTypeName = typeName;
		final String COLLECTION = "Collection(";
		final int COLLECTION_LENGTH = 11;
		boolean isCollection = false;
		if (resolvedTypeName.startsWith(COLLECTION)) {
			// A "Collection(" prefix without a closing parenthesis is not unwrapped and is looked
			// up as an ordinary name.
			if (resolvedTypeName.endsWith(")")) {
				isCollection = true;
				resolvedTypeName = resolvedTypeName.substring(COLLECTION_LENGTH, resolvedTypeName.length() - 1);
			}
		}
		// if Fully Qualified model namespace was not set, namespace resolved
		// from model
		String name;
		String namespace;
		// The split is at the last dot, so "A.B.C" has namespace "A.B"; a name without a dot takes
		// the schema's namespace.
		int namePosition = resolvedTypeName.lastIndexOf('.');
		if (namePosition != -1) {
			name = resolvedTypeName.substring(namePosition + 1);
			namespace = resolvedTypeName.substring(0, namePosition);
		} else {
			name = resolvedTypeName;
			namespace = modelNamespace;
		}
		final String fullTypeName = namespace + "." + name;

		// Only the part after the last dot is checked against the primitive map, while getSimple
		// receives the whole unwrapped name.
		if (Constants.primitiveTypeMap.containsKey(name)) {
			type = EdmType.getSimple(resolvedTypeName);
		} else {
			// The maps are tried in the order complex, entity, enum, so if several share a full
			// name the first match wins.
			if (complexTypesByName.get(fullTypeName) != null) {
				if (!processedComplexTypes.contains(fullTypeName)) {
					processComplexType(complexTypesByName.get(fullTypeName));
				}
				// Complex types are filled before build, so the built type carries its properties.
				type = complexTypesByName.get(fullTypeName).build();
			} else if (entityTypesByName.get(fullTypeName) != null) {
				type = entityTypesByName.get(fullTypeName).build();
			} else if (enumTypesByName.get(fullTypeName) != null) {
				type = enumTypesByName.get(fullTypeName).build();
			}
		}
		if (isCollection && type != null) {
			type = new EdmCollectionType(EdmProperty.CollectionKind.Collection, type);
		}

		// Any name that no map contains aborts generation, and the message shows the qualified
		// name that was tried.
		if (type == null) {
			throw new OsaRuntimeException("Failed resolve type: " + fullTypeName + ". Please check DSL model.");
		}
		return type;
	}

	/**
	 * Builds one function parameter from its resolved type and the facets that the DSL gives.
	 */
	private EdmFunctionParameter.Builder toEdmFunctionParameter(String modelNamespace, Parameter parameter) {
		EdmType type = resolveType(parameter.getType(), modelNamespace);
		EdmFunctionParameter.Builder builder = EdmFunctionParameter.newBuilder().setType(type).setName(parameter.getName());

		Integer maxLength = parameter.getMaxLength();
		if (maxLength != null) {
			builder.setMaxLength(maxLength);
		}

		Boolean nullable = parameter.getNullable();
		// Nullable is set only when it is true, as for entity properties.
		if (nullable != null && nullable) {
			builder.setNullable(nullable);
		}

		Documentation documentation = parameter.getDocumentation();
		if (documentation != null) {
			builder.setDocumentation(toEdmDocumentation(documentation));
		}

		Integer scale = parameter.getScale();
		if (scale != null) {
			builder.setScale(scale);
		}

		Integer precision = parameter.getPrecision();
		if (precision != null) {
			builder.setPrecision(precision);
		}

		// Every parameter is marked bound.
		builder.setBound(true);
		builder.setAnnotationElements(getEdmAnnotations(parameter.getOsaDeprecated()));

		return builder;
	}

	/**
	 * Missing property types are rejected before any lookup, and the properties keep the DSL's
	 * order.
	 */
	private List<EdmProperty.Builder> getEntityProperties(String modelNamespace, EntityType entityType) {
		List<EdmProperty.Builder> properties = new ArrayList<EdmProperty.Builder>();
		for (Property property : entityType.getProperties()) {
			if (property.getType() == null || property.getType().isEmpty()) {
				throw new OsaRuntimeException("Type of property '" + property.getName() + "' of EntityType '" + entityType.getName() + "' is not set! "
						+ "Generation of EDM is aborted.");
			}
			LOG.debug("    ::Get entity property:{}", property.getName());
			EdmType type = resolveType(property.getType(), modelNamespace);
			properties.add(toEdmProperty(property.getName(), modelNamespace, property, type));
		}
		return properties;
	}

	/**
	 * Resolution uses the complex type's namespace for unqualified property types.
	 */
	private List<EdmProperty.Builder> getComplexTypeProperties(String modelNamespace, ComplexType complexType) {
		List<EdmProperty.Builder> properties = new ArrayList<EdmProperty.Builder>();
		for (Property property : complexType.getProperties()) {
			if (property.getType() == null || property.getType().isEmpty()) {
				throw new OsaRuntimeException("Type of property '" + property.getName() + "' of ComplexType '" + complexType.getName() + "' is not set! "
						+ "Generation of EDM is aborted.");
			}
			EdmType type = resolveType(property.getType(), modelNamespace);
			properties.add(toEdmProperty(property.getName(), modelNamespace, property, type));
		}
		return properties;
	}

	/**
	 * Turns each enum member into a name and value pair in DSL order.
	 */
	private List<EdmMember> getEnumMembers(String modelNamespace, EnumType enumType) {
		List<EdmMember> members = new ArrayList<EdmMember>();
		for (Member member : enumType.getMembers()) {
			LOG.debug("    ::Get enum member:{}", member.getName());
			EdmMember edmMember = new EdmMember(member.getName(), member.getValue());
			members.add(edmMember);
		}
		return members;
	}

	private List<EdmFunctionParameter.Builder> getFunctionImportParameters(String modelNamespace, FunctionImport functionImport) {
		List<EdmFunctionParameter.Builder> parameters = new ArrayList<EdmFunctionParameter.Builder>();
		for (Parameter parameter : functionImport.getParameters()) {
			parameters.add(toEdmFunctionParameter(modelNamespace, parameter));
		}
		return parameters;
	}

	/**
	 * The association is looked up by the relationship's full name; an unknown name leaves it null
	 * and getEnd1 throws a NullPointerException.
	 */
	private List<EdmNavigationProperty.Builder> getNavigationProperties(String modelNamespace, EntityType entityType) {
		LOG.debug("Navigation properties for [{}]:", entityType.getName());
		List<EdmNavigationProperty.Builder> properties = new ArrayList<EdmNavigationProperty.Builder>();
		for (NavigationProperty property : entityType.getNavigationProperties()) {

			EdmAssociation.Builder association = associationsByName.get(property.getRelationship());

			EdmAssociationEnd.Builder associationEnd1;
			EdmAssociationEnd.Builder associationEnd2;

			// If FromRole matches the first end's role, ends keep their order; any other FromRole
			// value swaps them. Example: ends Customer and Order with FromRole Order give from
			// Order, to Customer.
			if (association.getEnd1().getRole().equals(property.getFromRole())) {
				associationEnd1 = association.getEnd1();
				associationEnd2 = association.getEnd2();
			} else {
				associationEnd1 = association.getEnd2();
				associationEnd2 = association.getEnd1();

			}

			EdmNavigationProperty.Builder edmNavigationProperty = EdmNavigationProperty.newBuilder(property.getName()).setRelationship(association)
					.setFromTo(associationEnd1, associationEnd2);
			properties.add(edmNavigationProperty);
			// A null target type means the association end's entity type was never registered,
			// usually because the file defining it was not referenced.
			if (associationEnd2.getType() == null) {
				throw new OsaRuntimeException(association.getName() + ".associationEnd2 association is referenced to non existent type. "
						+ "Verify external schema file is included.");
			}
			LOG.debug("    ::[Name]:{}, [RelationshipName]:{}, [FromRoleName]:{}, [ToRoleName]:{}", property.getName(), association.getName(),
					associationEnd1.getType().getName(), associationEnd2.getType().getName());

		}
		return properties;
	}

	/**
	 * Returns the navigation property with relationshipName
	 * 
	 * @param modelNamespace
	 * @param relationshipName
	 * @return
	 */
	public EdmNavigationProperty.Builder getEntityTypeByRelationship(String modelNamespace, String relationshipName) {
		// Scans every entity type and returns the first navigation property whose relationship
		// name equals relationshipName, or null when none matches.
		for (EdmEntityType.Builder type : entityTypesByName.values()) {
			for (EdmNavigationProperty.Builder navProp : type.getNavigationProperties()) {
				if (relationshipName.equals(navProp.getRelationshipName())) {
					return navProp;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the live map, so changes made by callers alter the generator's own state.
	 */
	public Map<String, EdmEntityType.Builder> getEetsByName() {
		return entityTypesByName;
	}

	public Map<String, EdmAssociationSet.Builder> getAssociationSetByName() {
		return associationSetByName;
	}

	public PropertyModel getPropertyModelByTypeName(String typeName) {
		return propertyModelByTypeName.get(typeName);
	}

	public Map<String, EdmAssociation.Builder> getAssociationsByName() {
		return associationsByName;
	}

	/**
	 * Replaces the map used by later association-set and navigation-property lookups.
	 */
	public void setAssociationsByName(Map<String, EdmAssociation.Builder> associationsByName) {
		this.associationsByName = associationsByName;
	}

	public List<EdmAssociationSet.Builder> getAssociationSets() {
		return associationSets;
	}

	public void setAssociationSets(List<EdmAssociationSet.Builder> associationSets) {
		this.associationSets = associationSets;
	}

	public List<EdmAssociation.Builder> getAssociations() {
		return associations;
	}

	public EdmDataServices getMetadata() {
		// Builds on first call if buildMetadata has not run yet, for example when no container
		// processed the PostConstruct hook.
		if (metadata == null) {
			buildMetadata();
		}
		return metadata;
	}

	/**
	 * 
	 * This function find all base type for entity and fill builder properties
	 * for child entities metadata should be build before using this method.
	 */

	public void fillEntityBaseType() {
		// Needs metadata to be built first, because it is dereferenced for every entity type with
		// a base type. Each such type is linked to its base in both its builder and the
		// already-built EdmEntityType.
		if (edmxMap.entrySet() != null) {
			for (Map.Entry<String, Edmx> entry : edmxMap.entrySet()) {
				if (entry.getValue() != null && entry.getValue().getDataService() != null && entry.getValue().getDataService().getScheme() != null) {
					for (Schema schema : entry.getValue().getDataService().getScheme()) {
						String modelNamespace = schema.getNamespace();
						if (schema.getEntityTypes() != null) {
							for (EntityType entityType : schema.getEntityTypes()) {
								String baseTypeName = entityType.getBaseType();
								if (baseTypeName != null && !baseTypeName.isEmpty()) {
									// The base type name is used as written for both lookups, so
									// it must be the full "namespace.Name".
									EdmEntityType.Builder baseType = entityTypesByName.get(baseTypeName);
									EdmEntityType edmEntityBaseType = (EdmEntityType) metadata.findEdmEntityType(baseTypeName);
									EdmEntityType edmEntityType = (EdmEntityType) metadata.findEdmEntityType(modelNamespace + "." + entityType.getName());
									EdmEntityType.Builder type = entityTypesByName.get(modelNamespace + "." + entityType.getName());
									type.setBaseType(baseType);
									type.setBaseType(baseTypeName);
									// The built model was created before any entity base type was
									// known, so the built type is patched directly as well.
									edmEntityType.setBaseType(edmEntityBaseType);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Null documentation stays null, so callers can pass the result straight to the builders.
	 */
	private EdmDocumentation toEdmDocumentation(Documentation documentation) {
		EdmDocumentation edmDocumentation = null;
		if (documentation != null) {
			edmDocumentation = new EdmDocumentation(documentation.getSummary(), documentation.getLongdescription());
		}
		return edmDocumentation;
	}

	/**
	 * Returns null unless deprecated is true; then one Boolean "Deprecated" element with prefix
	 * "osa" is returned.
	 */
	private List<EdmAnnotation<?>> getEdmAnnotations(Boolean deprecated) {
		List<EdmAnnotation<?>> annotations = null;

		if (deprecated != null && deprecated) {
			annotations = new ArrayList<>();
			EdmAnnotationElement<Boolean> element = EdmAnnotation.element( "http://metadata.example/odata/metadata","osa", "Deprecated", Boolean.class, deprecated);
			annotations.add(element);
		}

		return annotations;
	}

	/**
	 * Runs once the container has constructed the bean: builds the model without a decorator, then
	 * links entity base types, which must come after because fillEntityBaseType reads metadata.
	 */
	@PostConstruct
	protected void buildMetadata() {
		LOG.debug("Start Building Metadata");
		metadata = generateEdm(null).build();
		LOG.debug("Done Building Metadata");
		fillEntityBaseType();
	}
}
