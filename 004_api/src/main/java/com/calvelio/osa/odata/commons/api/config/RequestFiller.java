/*
 * Turns a Context's request data into a flat map of outgoing OData request headers. The public
 * fill first copies the context's extra headers without overriding keys the caller already set.
 * The private fill then writes correlation, product, resource, client-info, extension-item,
 * security, api key, tenant, permission and version headers, overwriting any keys that already
 * exist. Composite header names join their parts with the configured delimiter. The two auth flags
 * decide whether the security token goes out as a Bearer Authorization header, as a SecurityToken
 * header, or as both.
 */
package com.calvelio.osa.odata.commons.api.config;

import com.calvelio.osa.common.odata.api.ExtensionItem;
import com.calvelio.osa.common.odata.api.message.RequestInfo;
import com.calvelio.osa.commons.config.DomainConfiguration;
import com.calvelio.osa.odata.commons.api.utils.ClientContext;
import com.calvelio.osa.odata.commons.api.utils.Context;

import java.util.Map;

/**
 * Class to provide internal support to fill headers with {@link Context}s.
 */
public class RequestFiller {

	private static final String MAX_DATA_SERVICE_VERSION = "MaxDataServiceVersion";
	private static final String REQUEST_HEADER = "request";

	/**
	 * Joins the parts of composite header names; the constructor always replaces this default.
	 */
	private DomainConfiguration.HeaderNameDelimiter delimiter = DomainConfiguration.HeaderNameDelimiter.DOT;
	private boolean useAuthHeader;
	private boolean useAuthHeaderOnly;
	
	public RequestFiller(DomainConfiguration.HeaderNameDelimiter delimiter, boolean useAuthHeader,
			boolean useAuthHeaderOnly) {
		super();
		this.delimiter = delimiter;
		this.useAuthHeader = useAuthHeader;
		this.useAuthHeaderOnly = useAuthHeaderOnly;
	}

	/**
	 * Fill the headers map passed with values from the context.
	 * 
	 * @param context
	 *          The Context to use for transfer.
	 * @param customHeads
	 *          A Map holding values for the request.
	 * @param odataVersion 
	 * 			The value sent as MaxDataServiceVersion
	 * 		
	 */
	public void fill(Context context, Map<String, String> customHeads, String odataVersion) {

		Map<String, String> contextExtraHeaders = context.getExtraHeaders();

		// copy the extra headers to the custom headers
		if (contextExtraHeaders != null) {

			for (Map.Entry<String, String> hKey : contextExtraHeaders.entrySet()) {
				// Caller-supplied keys win over context extra headers. customHeads must be
				// non-null here, because this runs before the private fill's null check.
				if (!customHeads.containsKey(hKey.getKey())) {
					customHeads.put(hKey.getKey(), hKey.getValue());
				}
			}
		}

		// Values written from the request info do overwrite matching keys, including keys the
		// caller passed.
		fill(context.getRequestInfo(), customHeads, odataVersion);

	}

	/**
	 * Convert the request info into Headers
	 * 
	 * @param requestInfo
	 * 					All Request Information from Context
	 * @param customHeads
	 * 					Save/Get the headers into this obj
	 */
	private void fill(RequestInfo requestInfo, Map<String, String> customHeads, String odataVersion) {

		// A null map makes the whole conversion a no-op.
		if (customHeads != null) {

			if (requestInfo.getCorrelationId() != null) {
				customHeads.put("CorrelationId",
						requestInfo.getCorrelationId().getId());
			}

			if (requestInfo.getProductId() != null) {
				customHeads.put("ProductId",
						requestInfo.getProductId().getId());
			}

			if (requestInfo.getResourceId() != null) {
				customHeads.put("ResourceId", requestInfo.getResourceId());
			}

			// CLIENT INFO HEADERS
			if (requestInfo.getClientInfo() != null) {

				// Each non-null client-info field becomes ClientInfo, the delimiter and the field
				// name, for example ClientInfo.Locale when the delimiter value is a dot.
				String dlVal = delimiter.value();
				String composedKey = "ClientInfo" + dlVal;

				if (requestInfo.getClientInfo().getClientId() != null) {
					customHeads.put(
							composedKey + "ClientId",
							requestInfo.getClientInfo().getClientId().getId());
				}

				if (requestInfo.getClientInfo().getDeviceModel() != null) {
					customHeads.put(
							composedKey + "DeviceModel",
							requestInfo.getClientInfo().getDeviceModel());
				}

				if (requestInfo.getClientInfo().getDeviceModelVersion() != null) {
					customHeads.put(
							composedKey + "DeviceModelVersion",
							requestInfo.getClientInfo().getDeviceModelVersion());
				}

				if (requestInfo.getClientInfo().getInstanceId() != null) {
					customHeads.put(
							composedKey + "InstanceId",
							requestInfo.getClientInfo().getInstanceId().getId());
				}

				if (requestInfo.getClientInfo().getInstanceTag() != null) {
					customHeads.put(
							composedKey + "InstanceTag",
							requestInfo.getClientInfo().getInstanceTag());
				}

				if (requestInfo.getClientInfo().getLocale() != null) {
					customHeads.put(
							composedKey + "Locale",
							requestInfo.getClientInfo().getLocale());
				}

				if (requestInfo.getClientInfo().getMachineName() != null) {
					customHeads.put(
							composedKey + "MachineName",
							requestInfo.getClientInfo().getMachineName());
				}
				
				if (requestInfo.getClientInfo().getOperatingSystemName() != null) {
					customHeads.put(
							composedKey + "OperatingSystemName",
							requestInfo.getClientInfo().getOperatingSystemName());
				}

				if (requestInfo.getClientInfo().getOperatingSystemVersion() != null) {
					customHeads.put(
							composedKey + "OperatingSystemVersion",
							requestInfo.getClientInfo().getOperatingSystemVersion());
				}

				if (requestInfo.getClientInfo().getOriginIp() != null) {
					customHeads.put(composedKey + "OriginIp",
							requestInfo.getClientInfo().getOriginIp());
				}

				if (requestInfo.getClientInfo().getDomainVersion() != null) {
					customHeads.put(
							composedKey + "DomainVersion",
							requestInfo.getClientInfo().getDomainVersion());
				}

				if (requestInfo.getClientInfo().getFrameworkVersion() != null) {
					customHeads.put(
							composedKey + "FrameworkVersion",
							requestInfo.getClientInfo().getFrameworkVersion());
				}

				if (requestInfo.getClientInfo().getRuntimeName() != null) {
					customHeads.put(
							composedKey + "RuntimeName",
							requestInfo.getClientInfo().getRuntimeName());
				}

				if (requestInfo.getClientInfo().getRuntimeVersion() != null) {
					customHeads.put(
							composedKey + "RuntimeVersion",
							requestInfo.getClientInfo().getRuntimeVersion());
				}

				if (requestInfo.getClientInfo().getTimezone() != null) {
					customHeads.put(
							composedKey + "Timezone",
							requestInfo.getClientInfo().getTimezone());
				}

				if (requestInfo.getClientInfo().getVersion() != null) {
					customHeads.put(composedKey + "Version",
							requestInfo.getClientInfo().getVersion());
				}

				// CLIENTINFO EXTENSIONITEMS HEADERS 
				if (requestInfo.getClientInfo().getExtensionItems() != null) {
					// Items keyed request, in any letter case, are not forwarded. Every other item
					// becomes ClientInfo, delimiter, ExtensionItem, delimiter and the key.
					for (ExtensionItem item : requestInfo.getClientInfo().getExtensionItems()) {
						if (!REQUEST_HEADER.equalsIgnoreCase(item.getKey())) {
							customHeads.put(composedKey
									+ "ExtensionItem" + dlVal
									+ item.getKey(), item.getValue());
						}
					}
				}
			}

			// EXTENSIONITEMS HEADERS
			if (requestInfo.getExtensionItems() != null) {
				// Host and request items are dropped, so neither is re-sent as a RequestInfo
				// extension header.
				for (ExtensionItem item : requestInfo.getExtensionItems()) {
					if (!"Host".equalsIgnoreCase(item.getKey())
							&& !REQUEST_HEADER.equalsIgnoreCase(item.getKey())) {
						customHeads.put(
								"RequestInfo"	+ 
								delimiter.value() +
								"ExtensionItem"	+ 
								delimiter.value() +
									item.getKey(),	
								item.getValue());
					}
				}
			}

			// AUTHORIZATION
			if (requestInfo.getSecurityToken() != null	
					&& requestInfo.getSecurityToken().getContent() != null) {
				// An Authorization header supplied by the caller is kept. Otherwise ClientContext
				// encodes the token and it is sent as a Bearer value.
				if (useAuthHeader  && !customHeads.containsKey("Authorization")) {
					// add the security token as "Authorization - Bearer"
					String blob = ClientContext.securityTokenToBlob(
							requestInfo.getSecurityToken());
					customHeads.put("Authorization","Bearer " + blob);
				} 
				
				// The SecurityToken header is skipped only when both flags are true. With
				// true/false both headers are sent, with true/true only Authorization, and with
				// useAuthHeader false only SecurityToken.
				if (!useAuthHeader || !useAuthHeaderOnly){
					// add it also as SecurityToken
					customHeads.put("SecurityToken",	
							requestInfo.getSecurityToken().getContent());
				}
			}
				
			// APIKEY
			if (requestInfo.getApikey() != null && !requestInfo.getApikey().isEmpty()) {
				// Drops the first and last characters of the api keys' string form, so a form such
				// as [k1, k2] becomes k1, k2.
				String apikeys = requestInfo.getApikey().toString();
				// strip the enclosing brackets of the string form
				customHeads.put("X-Osa-Apikey",
						apikeys.substring(1, apikeys.length() - 1));
			}

			// TENANT and PERMISSIONS
			if (requestInfo.getTenant() != null) {
				customHeads.put("Tenant", requestInfo.getTenant());
			}
			// Permissions is sent only when its content is non-null as well.
			if (requestInfo.getPermissions() != null 
					&& requestInfo.getPermissions().getContent() != null) {
				customHeads.put("Permissions",
						requestInfo.getPermissions().getContent());
			}

			// Written last and without conditions, so it replaces any caller value for this
			// header.
			customHeads.put(MAX_DATA_SERVICE_VERSION, odataVersion);
		}

	}
}
