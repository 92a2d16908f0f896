/*
 * Holds a java.util.Properties filled from a file and offers string, list, numeric and boolean
 * getters. load(path) records the path for error messages and reads the file into the shared
 * Properties object. Most getters come in pairs: the form without a default throws a
 * RuntimeException naming the key and the file, while the form with a default falls back to it.
 * getProperties hands out the live object, and setProperties swaps it, so every change made
 * through either is seen by all getters.
 */
package com.sf.smutils.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class RuntimeProperties {

    Properties runParameters = new Properties();
    
    /**
     * Empty until load(String) runs, so the no-argument load() called first looks for File(""),
     * which does not exist, and therefore throws.
     */
    String propertyFileName = "";
    
    public void load() {
        load(propertyFileName);
    }
    
    /**
     * Copies every string-valued entry into a fresh object. propertyFileName is not copied, so
     * error messages from the copy name no file.
     */
    @Override
    public RuntimeProperties clone() {
        RuntimeProperties cloneSet = new RuntimeProperties();
        
        for (String name: runParameters.stringPropertyNames()) {
            String value = runParameters.getProperty(name);
            cloneSet.getProperties().put(name,value);
        }
        return cloneSet;
    }
    public void dumpProperties(){
        for(String name: runParameters.stringPropertyNames()) {
            String value = runParameters.getProperty(name);
            System.out.println(name +  "=" + value );
        }
    }
    
    /**
     * Loading adds to or overwrites existing keys without clearing them, so calling load twice
     * merges both files.
     */
    public void load( String propertyFileName ){
        this.propertyFileName = propertyFileName;
        File loadFile = new File ( propertyFileName );
        
        if ( !loadFile.exists() ) {
            throw new RuntimeException("Missing required property file : " + propertyFileName );
        }
        try (FileInputStream input = new FileInputStream(loadFile)) {
            runParameters.load(input);

        }
        catch ( Exception e ){
            throw new RuntimeException ( e );
        }
    }
    
    public Properties getProperties(){
        return runParameters;
    }
    
    /**
     * An empty-string value counts as present; only an absent key throws.
     */
    public String getProperty( String key ){
        String value = getProperty( key, null );
        if ( value == null ) {
            throw new RuntimeException( "Missing required property " + key + " from " + propertyFileName );
        }
        return value;
    }

    public String getProperty( String key, String defaultValue ){
        String value = runParameters.getProperty(key);
        if ( value == null ) {
            value = defaultValue;
        }
        return value;
    }

    public List<String> getPropertyAsStringList(String key) {
        List<String> value = getPropertyAsStringList(key, null);
        if ( value == null ) {
            throw new RuntimeException( "Missing required property '" + key + "' from " + propertyFileName );
        }
        return value; 
    }
    
    /**
     * Retrieve a property (or defaultValue if it does not exist) and split it by whitespace.
     * Returns null if neither the property nor defaultValue is set.
     */
    public List<String> getPropertyAsStringList(String key, String defaultValue) {
        String value = runParameters.getProperty(key,null);
        if ( value == null ) value = defaultValue;
        if (value == null) return null;

        List<String> valueList = new ArrayList<String>();
        // Only the emptiness check trims. "a  b\tc" gives [a, b, c], a blank value gives an empty
        // list, and " a b" gives an empty first element followed by a and b.
        if ( value.trim().length() != 0 ) {
            // Split by whitespace.
            valueList.addAll(Arrays.asList(value.split("\\s+")));
        }
        return valueList;
    }
    
    /**
     * Get the values of baseKey, baseKey_1, baseKey_2, ... up to the first missing numbered key.
     * If none are found, the list holds only defaultValue, or null is returned if defaultValue is null.
     */
    public ArrayList<String> getPropertiesList(String baseKey, String defaultValue) {
        // The base key is optional, but the numbered keys stop at the first gap. With host, host_1
        // and host_3 set, the result is the values of host and host_1, because host_2 is missing.
        ArrayList<String> list = new ArrayList<String>();
        String value = getProperty(baseKey,null);
        if ( value != null )  {
            list.add(value);
        }
        for(int idx=1;true;idx++){
            String incKey = baseKey + "_" + Integer.toString(idx);
            value = getProperty(incKey,null);
            if ( value == null ) break;
            list.add(value);
        }
        
        if ( list.size() == 0 ) {
            if ( defaultValue == null ) {
                return null;
            }
            list.add(defaultValue);
        }
        return  list;
    }
    
    /**
     * Never returns null; when no key is found the caller gets an empty list.
     */
    public ArrayList<String> getPropertiesList(String baseKey) {
        ArrayList<String> result = getPropertiesList(baseKey, null);
        if ( result == null ) {
            result = new ArrayList<String>();
        }
        return result;
    }
    
    public double getPropertyAsDouble( String key ){
        String valueString = getProperty(key);
        double value = -1;
        try {
            value = Double.parseDouble(valueString);
        }
        catch ( NumberFormatException e ) {
            throw new RuntimeException("Unable to parse number from " + valueString + " for key " + key + " in " + propertyFileName);
        }
        return value;
    }

    /**
     * A malformed value is ignored silently and the default is returned, unlike the one-argument
     * form, which throws.
     */
    public double getPropertyAsDouble( String key, double defaultValue ){
        double value = defaultValue;
        String valueString = getProperty(key, null);
        if ( valueString != null )  {
            try {
                value = Double.parseDouble(valueString);
            }
            catch ( NumberFormatException e ) {
                // Ignore and leave as defaultValue default.
            }
        }
        return value;
    }

    public int getPropertyAsInt( String key ){
        // This form trims before parsing. The defaulted int form and the long getters do not trim,
        // so " 5" parses here but yields the default or an exception there.
        int value = -1;
        String valueString = null;
        try {
            valueString = getProperty(key).trim();
            value = Integer.parseInt(valueString);
        }
        catch ( NumberFormatException e ) {
            throw new RuntimeException("Unable to parse number from " + valueString + " for key " + key + " in " + propertyFileName);
        }
        return value;
    }

    public int getPropertyAsInt( String key, int defaultValue ){
        int value = defaultValue;
        String valueString = getProperty(key, null);
        if ( valueString != null )  {
            try {
                value = Integer.parseInt(valueString);
            }
            catch ( NumberFormatException e ) {
                // Ignore and leave as defaultValue default.
            }
        }
        return value;
    }
    
    public long getPropertyAsLong( String key ){
        long value = -1;
        String valueString = null;
        try {
            valueString = getProperty(key);
            value = Long.parseLong(valueString);
        }
        catch ( NumberFormatException e ) {
            throw new RuntimeException("Unable to parse number from " + valueString + " for key " + key + " in " + propertyFileName);
        }
        return value;
    }

    public long getPropertyAsLong( String key, long defaultValue ){
        long value = defaultValue;
        String valueString = getProperty(key, null);
        if ( valueString != null )  {
            try {
                value = Long.parseLong(valueString);
            }
            catch ( NumberFormatException e ) {
                // Ignore and leave as defaultValue default.
            }
        }
        return value;
    }
    
    /**
     * Only the first letter is checked, ignoring case: "Tru" gives true, "F" gives false, and
     * "yes" or "1" leave the default.
     */
    public boolean getPropertyAsBoolean( String key, boolean defaultValue ) {
        boolean value = defaultValue;
        String valueString = getProperty(key, null);
        if ( valueString != null ) {
            if ( valueString.toLowerCase().startsWith("t") ) value = true;
            else 
            if (valueString.toLowerCase().startsWith("f") ) value = false;

        }
        return value;
    }
    
    /**
     * Replaces the backing object without copying it and keeps propertyFileName, so later error
     * messages still name the last loaded file.
     */
    public void setProperties ( Properties properties) {
        runParameters = properties;
    }
    
    /**
     * A null value removes the key, so a later required getter throws for it.
     */
    public void setProperty ( String name, String value){
        if ( value == null ) {
            getProperties().remove(name);
        }
        else {
            getProperties().setProperty(name,value);
        }
    }
    
    public void setProperty ( String name, boolean value){
        setProperty(name,Boolean.toString(value));
    }
    public void setProperty ( String name, int value){
        setProperty(name,Integer.toString(value));
    }
    public void setProperty ( String name, long value){
        setProperty(name,Long.toString(value));
    }
    
    public void setProperty ( String name, double value){
        setProperty(name,Double.toString(value));
    }

}
