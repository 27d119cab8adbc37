/*
 * Extends the action class model with an explicit package, superclass, hook method names and a set
 * of imports that a template can render for a custom action. getPackageName returns the stored
 * value instead of deriving it from domain and access object, so it is null until setPackageName
 * is called. Imports accumulate through either addImportClass overload and are rendered by
 * getImportClasses as import statements.
 */
package com.core.cbx.generator.util;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * {@link ActionClassModel} Wrapper for custom action class.
 * 
 */
public class CustomActionClassModel extends ActionClassModel {

    private static final String IMPORT = "import";

    private static final String LINE_SEPARATOR = "line.separator";

    private static final String SEMI_COLON = ";";

    private String packageName;

    private String extendClass;

    private final Set<String> importClasses = new HashSet<String>();

    private String preprocessMethodName;

    private String processMethodName;

    private String postprocessMethodName;
    
    @Override
    public String getPackageName() {

        return this.packageName;
    }

    public void setPackageName(String packageName) {

        this.packageName = packageName;
    }

    public String getExtendClass() {

        return this.extendClass;
    }

    public void setExtendClass(String extendClass) {

        this.extendClass = extendClass;
    }

    public String getPreprocessMethodName() {

        return this.preprocessMethodName;
    }

    public void setPreprocessMethodName(String preprocessMethodName) {

        this.preprocessMethodName = preprocessMethodName;
    }

    public String getProcessMethodName() {

        return this.processMethodName;
    }

    public void setProcessMethodName(String processMethodName) {

        this.processMethodName = processMethodName;
    }

    public String getPostprocessMethodName() {

        return this.postprocessMethodName;
    }

    public void setPostprocessMethodName(String postprocessMethodName) {

        this.postprocessMethodName = postprocessMethodName;
    }
    
    /**
     * Getter method of multiple import statements string.
     * 
     * @return Import statements string
     */
    public String getImportClasses(){
        
        // An empty set yields "" rather than any line separator.
        if(CollectionUtils.isEmpty(this.importClasses)){
            return "";
        }
        
        StringBuffer buffer = new StringBuffer();
        
        // HashSet iteration has no fixed order, so statement order can vary between runs, and
        // duplicates appear only once. Example: adding "java.util.List" twice yields a single
        // "import java.util.List;" followed by the platform line separator.
        for (String cls : this.importClasses) {
            buffer.append(IMPORT);
            buffer.append(" ");
            buffer.append(cls);
            buffer.append(SEMI_COLON);
            buffer.append(System.getProperty(LINE_SEPARATOR));
        }
        
        return buffer.toString();
    }
    
    public void addImportClass(String cls){
        this.importClasses.add(cls);
    }
    
    public void clearImportClasses(){
        this.importClasses.clear();
    }
    
    /**
     * Null classes are ignored. getName gives binary names, so a nested class comes out with '$'
     * between the outer and inner names.
     */
    public void addImportClass(Class<?> cls){
        if(cls!=null){
            this.addImportClass(cls.getName());
        }
    }
}
