package com.calvelio.osa.commons.security;

import com.calvelio.osa.commons.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * JsonMapPermissionsHandler extension whose serialized version is encoded using StringUtil.encode.
 */
public class CompressedJsonMapPermissionsHandler extends FlatJsonMapPermissionsHandler
{
    /**
     * Serialize the given permissions map string and encode it
     */
    @Override
    public String serialize(Map<String, List<String>> permissionsMap)
    {
        // Builds the inherited delimited form, then encodes it. The prefix is left readable so
        // canHandle works without decoding.
        String serializedAsString = delimited(permissionsMap);
        // The prefix must be exactly MAGIC, because deserialize strips MAGIC.length() characters
        // before decoding.
        return MAGIC + StringUtil.encode(serializedAsString);
    }

    /**
     * Extract the permissions map from the encodedString by decoding it and desirealizing it
     */
    @Override
    public Map<String, List<String>> deserialize(String encodedString)
            throws UnsupportedEncodingException
    {
        if (canHandle(encodedString))
        {
            // Strip the prefix before decoding. The decoded text goes to the parent's content
            // parser, so serialize and deserialize must stay symmetric.
            String contentPart = encodedString.substring(MAGIC.length());
            String decodedString = StringUtil.decode(contentPart);
            return super.deserializeContent(decodedString);
        }
        else
        {
            throw new UnsupportedEncodingException("The encodedString is not a Comma Separated KeyValue String starting with 'KVS ' prefix");
        }
    }

    /**
     * Whether the encodedString starts with 'CJM ' prefix
     */
    @Override
    public boolean canHandle(String content)
    {
        // Rejects null and any text lacking the exact, case-sensitive "CJM " prefix, trailing
        // space included.
        return content != null && content.startsWith(MAGIC);
    }

    /** Hidden marker. */
    private static final String MAGIC = "CJM ";

    /**
     * Regex that matches JSON map entries in a simpleton form, i.e.:
     *
     * <code>
     *  "key":[val1,...,valN]
     * </code>
     *
     * We don't support Json Objects or Arrays, except for the map itself. Lookup by key can be done easily:
     *
     * <code>
     *  Matcher mt = PATTERN.matcher(test);
     *  Assert.assertTrue(mt.find());
     *  Assert.assertEquals(key, mt.group(1));
     *  Assert.assertEquals(value, mt.group(2));
     * </code>
     */
    private static final Pattern MAP_PATTERN = Pattern.compile("\"(.+?)\":\\[(.+?)\\]");

}
