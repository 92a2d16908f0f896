/*
 * Tests RuntimeProperties lookups against a Properties object built from key/value pairs. Lookups
 * without a default throw when the key is absent or unparsable, and lookups with a default fall
 * back to it. Booleans go by the first letter, and numbered list keys stop at the first missing
 * index.
 */
package com.sf.smutils.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class RuntimePropertiesTest
{
    /**
     * Arguments are read two at a time as key then value; an odd count would make the last key
     * index past the array.
     */
    RuntimeProperties settings(String... keyValues)
    {
        Properties properties = new Properties();
        for(int i=0; i < keyValues.length; i+=2) properties.setProperty(keyValues[i], keyValues[i+1]);
        RuntimeProperties runtimeProperties = new RuntimeProperties();
        runtimeProperties.setProperties(properties);
        return runtimeProperties;
    }

    @Test
    public void missingRequiredKeysThrowAndOptionalKeysTakeDefaults()
    {
        RuntimeProperties props = settings("pageSize", "500");
        for(String key : new String[] { "ldapProviderUrl", "timeLimit" })
        {
            // Both the string and int forms without a default throw for an absent key, even for
            // keys that elsewhere take defaults.
            try { props.getProperty(key); fail(key); } catch(RuntimeException e) { }
            try { props.getPropertyAsInt(key); fail(key); } catch(RuntimeException e) { }
        }
        assertEquals(500, props.getPropertyAsInt("pageSize", 1000));
        assertEquals(30, props.getPropertyAsInt("timeLimit", 30));
        assertEquals(120L, props.getPropertyAsLong("keepAliveCheckTime", 120L));
        assertEquals(".keepAliveFile", props.getProperty("keepAliveFileName", ".keepAliveFile"));
    }

    @Test
    public void booleansReadTheFirstLetter()
    {
        // Expected results: "t" is true, while "False" and "yes" are false despite their defaults,
        // and an absent key returns its default.
        RuntimeProperties props = settings("debugTrace", "False", "ldapTestMode", "t", "logToStdout", "yes");
        assertFalse(props.getPropertyAsBoolean("debugTrace", true));
        assertTrue(props.getPropertyAsBoolean("ldapTestMode", false));
        assertFalse(props.getPropertyAsBoolean("logToStdout", false));
        assertTrue(props.getPropertyAsBoolean("followReferrals", true));
    }

    @Test
    public void numberedKeysAreReadUpToTheFirstGap()
    {
        // search, search_1 and search_2 are read, and search_4 is dropped because search_3 is
        // absent. "other" has no base key, yet other_1 is still returned.
        RuntimeProperties props = settings("search", "a", "search_1", "b", "search_2", "c", "search_4", "e",
                "other_1", "x");
        assertEquals(Arrays.asList("a", "b", "c"), props.getPropertiesList("search"));
        assertEquals(Arrays.asList("x"), props.getPropertiesList("other"));
        // An absent list yields a one-element list of the default, null when the default is null,
        // and an empty list when no default is given.
        assertEquals(Arrays.asList("d"), props.getPropertiesList("none", "d"));
        assertNull(props.getPropertiesList("none", null));
        assertTrue(props.getPropertiesList("none").isEmpty());
    }

    @Test
    public void unparsableNumbersFallBackToTheDefault()
    {
        // "1e3" is not accepted as an int or a long, so the default 1000 comes back. "many" also
        // falls back when read as a double, but throws from the int form without a default.
        RuntimeProperties props = settings("pageSize", "many", "runDeleteThreshold", "1e3");
        assertEquals(1000, props.getPropertyAsInt("pageSize", 1000));
        assertEquals(1000L, props.getPropertyAsLong("runDeleteThreshold", 1000L));
        assertEquals(2.5, props.getPropertyAsDouble("pageSize", 2.5), 0.0);
        try { props.getPropertyAsInt("pageSize"); fail(); } catch(RuntimeException e) { }
    }
}
