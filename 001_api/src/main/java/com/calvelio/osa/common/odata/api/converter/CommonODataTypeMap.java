/*
 * Registers the OData type names of the "common" namespace against the Java classes that implement
 * them, as one Spring component. The class extends ODataTypeMap and, in its overridden init(),
 * writes each pair into the inherited oDataTypeMap field. Each pair is a key string such as
 * "common.Amount" and a fully qualified class name. It declares no fields or constructor of its
 * own, so its entries exist only after init() has run. The keys fall into four groups: the
 * unchecked faults, the top-level common types, and the message and capabilities subgroups.
 */
package com.calvelio.osa.common.odata.api.converter;

import com.calvelio.osa.odata.commons.core.ODataTypeMap;
import com.calvelio.osa.odata.commons.core.annotations.TypeMap;

import org.springframework.stereotype.Component;

/**
 * The bean name is the full class name rather than the default derived from the simple name. A
 * class with the same simple name in another package therefore gets a distinct bean name in the
 * same context.
 */
@Component("com.calvelio.osa.common.odata.api.converter.CommonODataTypeMap")
@TypeMap
public class CommonODataTypeMap
        extends ODataTypeMap
{
        
        /**
         * Each value is a class name written as a plain string, so the compiler does not check
         * that the class exists or is spelled right. Renaming or moving a class means editing its
         * string here by hand. The method only adds entries: it never reads, removes or clears
         * anything in oDataTypeMap. No key in it appears twice.
         */
        @Override
        public void init() {
                // The key's namespace does not always match the Java package.
                // "common.unchecked.RequestTooLargeFault" maps to
                // "com.calvelio.osa.common.odata.api.faults.RequestTooLargeFault", not to an
                // "unchecked" package. Because of this, a class name cannot be built from a key by
                // string rules, and every entry is written out in full.
                oDataTypeMap.put("common.unchecked.RequestTooLargeFault", "com.calvelio.osa.common.odata.api.faults.RequestTooLargeFault");
                // This entry follows the same pattern as the one above. The simple name is kept,
                // UnexpectedServerFault in both key and class, and only the namespace part becomes
                // the faults package.
                oDataTypeMap.put("common.unchecked.UnexpectedServerFault", "com.calvelio.osa.common.odata.api.faults.UnexpectedServerFault");
                // From here on, a key "common.X" maps to
                // "com.calvelio.osa.common.odata.api.X". For example, "common.AbstractFault"
                // maps to "com.calvelio.osa.common.odata.api.AbstractFault". A new type in
                // that package follows the same form.
                oDataTypeMap.put("common.AbstractClientFault", "com.calvelio.osa.common.odata.api.AbstractClientFault");
                // The two abstract fault types are registered like any concrete type, so a key
                // naming an abstract class still resolves to a class name.
                oDataTypeMap.put("common.AbstractFault", "com.calvelio.osa.common.odata.api.AbstractFault");
                oDataTypeMap.put("common.AbstractId", "com.calvelio.osa.common.odata.api.AbstractId");
                oDataTypeMap.put("common.AccessDeniedFault", "com.calvelio.osa.common.odata.api.AccessDeniedFault");
                oDataTypeMap.put("common.Address", "com.calvelio.osa.common.odata.api.Address");
                oDataTypeMap.put("common.Amount", "com.calvelio.osa.common.odata.api.Amount");
                oDataTypeMap.put("common.ChannelId", "com.calvelio.osa.common.odata.api.ChannelId");
                // CommonClientFault and UncategorizedCommonClientFault further down are separate
                // keys with separate classes, even though one name contains the other.
                oDataTypeMap.put("common.CommonClientFault", "com.calvelio.osa.common.odata.api.CommonClientFault");
                oDataTypeMap.put("common.CommonId", "com.calvelio.osa.common.odata.api.CommonId");
                oDataTypeMap.put("common.ConcurrentUsageExceededFault", "com.calvelio.osa.common.odata.api.ConcurrentUsageExceededFault");
                oDataTypeMap.put("common.Credentials", "com.calvelio.osa.common.odata.api.Credentials");
                oDataTypeMap.put("common.CustomKey", "com.calvelio.osa.common.odata.api.CustomKey");
                oDataTypeMap.put("common.DateTimeRestriction", "com.calvelio.osa.common.odata.api.DateTimeRestriction");
                oDataTypeMap.put("common.Delay", "com.calvelio.osa.common.odata.api.Delay");
                oDataTypeMap.put("common.DelegatedUser", "com.calvelio.osa.common.odata.api.DelegatedUser");
                oDataTypeMap.put("common.Domain", "com.calvelio.osa.common.odata.api.Domain");
                // Each fault type gets its own key. A fault resolves by its exact key, not by a
                // shared fault entry.
                oDataTypeMap.put("common.DuplicateIdFault", "com.calvelio.osa.common.odata.api.DuplicateIdFault");
                oDataTypeMap.put("common.ExtendedMetadata", "com.calvelio.osa.common.odata.api.ExtendedMetadata");
                oDataTypeMap.put("common.ExtendedMetadataGroup", "com.calvelio.osa.common.odata.api.ExtendedMetadataGroup");
                oDataTypeMap.put("common.ExtendedMetadataObject", "com.calvelio.osa.common.odata.api.ExtendedMetadataObject");
                oDataTypeMap.put("common.ExtensionItem", "com.calvelio.osa.common.odata.api.ExtensionItem");
                oDataTypeMap.put("common.HistoryOptions", "com.calvelio.osa.common.odata.api.HistoryOptions");
                oDataTypeMap.put("common.IdNotFoundFault", "com.calvelio.osa.common.odata.api.IdNotFoundFault");
                oDataTypeMap.put("common.ImplementationValidationFault", "com.calvelio.osa.common.odata.api.ImplementationValidationFault");
                oDataTypeMap.put("common.Interval", "com.calvelio.osa.common.odata.api.Interval");
                oDataTypeMap.put("common.InvalidFilterSyntaxFault", "com.calvelio.osa.common.odata.api.InvalidFilterSyntaxFault");
                oDataTypeMap.put("common.InvalidIdFault", "com.calvelio.osa.common.odata.api.InvalidIdFault");
                oDataTypeMap.put("common.InvalidIdSyntaxFault", "com.calvelio.osa.common.odata.api.InvalidIdSyntaxFault");
                oDataTypeMap.put("common.InvalidProductFault", "com.calvelio.osa.common.odata.api.InvalidProductFault");
                oDataTypeMap.put("common.InvalidSessionFault", "com.calvelio.osa.common.odata.api.InvalidSessionFault");
                oDataTypeMap.put("common.InvalidTypeFault", "com.calvelio.osa.common.odata.api.InvalidTypeFault");
                oDataTypeMap.put("common.InvalidUserFault", "com.calvelio.osa.common.odata.api.InvalidUserFault");
                oDataTypeMap.put("common.KeyValuePair", "com.calvelio.osa.common.odata.api.KeyValuePair");
                oDataTypeMap.put("common.KeyValuePairList", "com.calvelio.osa.common.odata.api.KeyValuePairList");
                oDataTypeMap.put("common.LoginId", "com.calvelio.osa.common.odata.api.LoginId");
                oDataTypeMap.put("common.MissingProductFault", "com.calvelio.osa.common.odata.api.MissingProductFault");
                oDataTypeMap.put("common.NotAuthorizedFault", "com.calvelio.osa.common.odata.api.NotAuthorizedFault");
                oDataTypeMap.put("common.NotImplementedFault", "com.calvelio.osa.common.odata.api.NotImplementedFault");
                oDataTypeMap.put("common.PagingInfo", "com.calvelio.osa.common.odata.api.PagingInfo");
                oDataTypeMap.put("common.Permissions", "com.calvelio.osa.common.odata.api.Permissions");
                oDataTypeMap.put("common.PersonName", "com.calvelio.osa.common.odata.api.PersonName");
                // PitSearchOptions here and PitContextSearchRule further down are in the same Java
                // package and differ only in simple name.
                oDataTypeMap.put("common.PitSearchOptions", "com.calvelio.osa.common.odata.api.PitSearchOptions");
                oDataTypeMap.put("common.ProductId", "com.calvelio.osa.common.odata.api.ProductId");
                oDataTypeMap.put("common.ProductInfo", "com.calvelio.osa.common.odata.api.ProductInfo");
                oDataTypeMap.put("common.ScheduleTimeInstance", "com.calvelio.osa.common.odata.api.ScheduleTimeInstance");
                oDataTypeMap.put("common.SecurityAttribute", "com.calvelio.osa.common.odata.api.SecurityAttribute");
                oDataTypeMap.put("common.SecurityDomainId", "com.calvelio.osa.common.odata.api.SecurityDomainId");
                oDataTypeMap.put("common.SecurityToken", "com.calvelio.osa.common.odata.api.SecurityToken");
                oDataTypeMap.put("common.SessionExpiredFault", "com.calvelio.osa.common.odata.api.SessionExpiredFault");
                oDataTypeMap.put("common.SessionTicket", "com.calvelio.osa.common.odata.api.SessionTicket");
                oDataTypeMap.put("common.SubjectId", "com.calvelio.osa.common.odata.api.SubjectId");
                oDataTypeMap.put("common.TagInfo", "com.calvelio.osa.common.odata.api.TagInfo");
                oDataTypeMap.put("common.TokenValue", "com.calvelio.osa.common.odata.api.TokenValue");
                oDataTypeMap.put("common.UnauthenticatedFault", "com.calvelio.osa.common.odata.api.UnauthenticatedFault");
                oDataTypeMap.put("common.UncategorizedCommonClientFault", "com.calvelio.osa.common.odata.api.UncategorizedCommonClientFault");
                // The User key maps to this package's own User class. The value names the class,
                // so no other type called User is picked up.
                oDataTypeMap.put("common.User", "com.calvelio.osa.common.odata.api.User");
                oDataTypeMap.put("common.UserKey", "com.calvelio.osa.common.odata.api.UserKey");
                oDataTypeMap.put("common.ValidationFault", "com.calvelio.osa.common.odata.api.ValidationFault");
                oDataTypeMap.put("common.VersionRestriction", "com.calvelio.osa.common.odata.api.VersionRestriction");
                // VoidResult is the last entry of the first alphabetical run.
                oDataTypeMap.put("common.VoidResult", "com.calvelio.osa.common.odata.api.VoidResult");
                // A second alphabetical run starts here, so the group as a whole is not sorted. A
                // new entry may go in either run without changing the result.
                oDataTypeMap.put("common.AuthenticationType", "com.calvelio.osa.common.odata.api.AuthenticationType");
                oDataTypeMap.put("common.Color", "com.calvelio.osa.common.odata.api.Color");
                oDataTypeMap.put("common.DateOperator", "com.calvelio.osa.common.odata.api.DateOperator");
                // DayOfWeek and TimeUnit below share simple names with java.time.DayOfWeek and
                // java.util.concurrent.TimeUnit. The values name classes in this package, so those
                // JDK types are not what these keys map to.
                oDataTypeMap.put("common.DayOfWeek", "com.calvelio.osa.common.odata.api.DayOfWeek");
                oDataTypeMap.put("common.EventFrequency", "com.calvelio.osa.common.odata.api.EventFrequency");
                oDataTypeMap.put("common.PitContextSearchRule", "com.calvelio.osa.common.odata.api.PitContextSearchRule");
                oDataTypeMap.put("common.SubscriptionLevel", "com.calvelio.osa.common.odata.api.SubscriptionLevel");
                oDataTypeMap.put("common.TimeUnit", "com.calvelio.osa.common.odata.api.TimeUnit");
                // Units is plural in both key and class name. The key must match that spelling
                // exactly to resolve.
                oDataTypeMap.put("common.Units", "com.calvelio.osa.common.odata.api.Units");
                oDataTypeMap.put("common.VersionOperator", "com.calvelio.osa.common.odata.api.VersionOperator");
                // Here the sub-namespace mirrors the subpackage. "common.message.X" maps to
                // "com.calvelio.osa.common.odata.api.message.X", for example
                // "common.message.AbstractRequest" maps to "...api.message.AbstractRequest".
                oDataTypeMap.put("common.message.AbstractMessage", "com.calvelio.osa.common.odata.api.message.AbstractMessage");
                oDataTypeMap.put("common.message.AbstractRequest", "com.calvelio.osa.common.odata.api.message.AbstractRequest");
                oDataTypeMap.put("common.message.AbstractResponse", "com.calvelio.osa.common.odata.api.message.AbstractResponse");
                oDataTypeMap.put("common.message.AbstractReturn", "com.calvelio.osa.common.odata.api.message.AbstractReturn");
                // Each list type has its own key next to its element type, for example
                // CacheContainerIdList after CacheContainerId. A list does not resolve through its
                // element's key.
                oDataTypeMap.put("common.message.CacheContainerId", "com.calvelio.osa.common.odata.api.message.CacheContainerId");
                oDataTypeMap.put("common.message.CacheContainerIdList", "com.calvelio.osa.common.odata.api.message.CacheContainerIdList");
                oDataTypeMap.put("common.message.CacheContainerVersion", "com.calvelio.osa.common.odata.api.message.CacheContainerVersion");
                oDataTypeMap.put("common.message.CacheContainerVersionList", "com.calvelio.osa.common.odata.api.message.CacheContainerVersionList");
                oDataTypeMap.put("common.message.ClientId", "com.calvelio.osa.common.odata.api.message.ClientId");
                // ClientInfo and OsaClientInfo are two distinct keys mapping to two distinct
                // classes in the message package.
                oDataTypeMap.put("common.message.ClientInfo", "com.calvelio.osa.common.odata.api.message.ClientInfo");
                oDataTypeMap.put("common.message.CorrelationId", "com.calvelio.osa.common.odata.api.message.CorrelationId");
                // The key ends in Error, but the value names the message package's Error class. It
                // is never java.lang.Error, because the full name is given.
                oDataTypeMap.put("common.message.Error", "com.calvelio.osa.common.odata.api.message.Error");
                oDataTypeMap.put("common.message.ErrorId", "com.calvelio.osa.common.odata.api.message.ErrorId");
                oDataTypeMap.put("common.message.InstanceId", "com.calvelio.osa.common.odata.api.message.InstanceId");
                oDataTypeMap.put("common.message.OsaClientInfo", "com.calvelio.osa.common.odata.api.message.OsaClientInfo");
                oDataTypeMap.put("common.message.RequestInfo", "com.calvelio.osa.common.odata.api.message.RequestInfo");
                // ResponseInfo and ResponseInfoCache are separate entries. A key is matched as a
                // whole string, so one being a prefix of the other does not affect the lookup.
                oDataTypeMap.put("common.message.ResponseInfo", "com.calvelio.osa.common.odata.api.message.ResponseInfo");
                oDataTypeMap.put("common.message.ResponseInfoCache", "com.calvelio.osa.common.odata.api.message.ResponseInfoCache");
                // ValidationError is the last entry of the message group. ValidationFault, which
                // has a similar name, lives in the top-level group and is registered there.
                oDataTypeMap.put("common.message.ValidationError", "com.calvelio.osa.common.odata.api.message.ValidationError");
                // Same rule as the message group: "common.capabilities.X" maps to
                // "com.calvelio.osa.common.odata.api.capabilities.X". For example,
                // "common.capabilities.Restriction" maps to "...api.capabilities.Restriction".
                oDataTypeMap.put("common.capabilities.AbstractDomainCapability", "com.calvelio.osa.common.odata.api.capabilities.AbstractDomainCapability");
                oDataTypeMap.put("common.capabilities.AbstractOperationCapability", "com.calvelio.osa.common.odata.api.capabilities.AbstractOperationCapability");
                oDataTypeMap.put("common.capabilities.AbstractServiceCapability", "com.calvelio.osa.common.odata.api.capabilities.AbstractServiceCapability");
                oDataTypeMap.put("common.capabilities.CustomPropertyType", "com.calvelio.osa.common.odata.api.capabilities.CustomPropertyType");
                oDataTypeMap.put("common.capabilities.DiagnosticsServiceCapabilities", "com.calvelio.osa.common.odata.api.capabilities.DiagnosticsServiceCapabilities");
                // The restriction types come in pairs, InList/NotInList and InRange/NotInRange.
                // Each side of a pair has its own key and class.
                oDataTypeMap.put("common.capabilities.InListRestriction", "com.calvelio.osa.common.odata.api.capabilities.InListRestriction");
                oDataTypeMap.put("common.capabilities.InRangeRestriction", "com.calvelio.osa.common.odata.api.capabilities.InRangeRestriction");
                oDataTypeMap.put("common.capabilities.LengthRestriction", "com.calvelio.osa.common.odata.api.capabilities.LengthRestriction");
                oDataTypeMap.put("common.capabilities.NotInListRestriction", "com.calvelio.osa.common.odata.api.capabilities.NotInListRestriction");
                oDataTypeMap.put("common.capabilities.NotInRangeRestriction", "com.calvelio.osa.common.odata.api.capabilities.NotInRangeRestriction");
                oDataTypeMap.put("common.capabilities.OccurrenceRestriction", "com.calvelio.osa.common.odata.api.capabilities.OccurrenceRestriction");
                oDataTypeMap.put("common.capabilities.PathRestriction", "com.calvelio.osa.common.odata.api.capabilities.PathRestriction");
                oDataTypeMap.put("common.capabilities.PatternRestriction", "com.calvelio.osa.common.odata.api.capabilities.PatternRestriction");
                // RequestCapabilities is registered here beside DiagnosticsServiceCapabilities.
                // Both sit in the capabilities package with no extra subpackage.
                oDataTypeMap.put("common.capabilities.RequestCapabilities", "com.calvelio.osa.common.odata.api.capabilities.RequestCapabilities");
                // Restriction, RestrictionPath and RestrictionPathItem are three separate keys
                // even though their names share a prefix. Each resolves only on an exact match.
                oDataTypeMap.put("common.capabilities.Restriction", "com.calvelio.osa.common.odata.api.capabilities.Restriction");
                oDataTypeMap.put("common.capabilities.RestrictionPath", "com.calvelio.osa.common.odata.api.capabilities.RestrictionPath");
                // This is the last entry put by init(). Nothing else in this class adds to
                // oDataTypeMap after it.
                oDataTypeMap.put("common.capabilities.RestrictionPathItem", "com.calvelio.osa.common.odata.api.capabilities.RestrictionPathItem");
        }

}
