package com.core.cbx.generator.util;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Wrapper of Action class object.
 * 
 * @see CustomActionClassModel
 */
public class ActionClassModel{
    /** Constant Value Of Action Class Type */
    public final static int TYPE_ACTION = 1;
    /** Constant Value Of Action Context Class Type */
    public final static int TYPE_CONTEXT = 2;
    /** Constant Value Of Action Test Class Type */
    public final static int TYPE_TEST = 3;
    
    private String domainId;
    private String domainPackage;
    /**
     * Only the constructor compares against this default, so setRootDomain after construction does
     * not change isRootDomain.
     */
    private String rootDomain = "cbx";
    private boolean isRootDomain;
    private String actionId;
    private String description;
    private boolean customize;
    private String accessObject;
    private List<String> constructorParameters;
    private List<String> superParameters;
    /** Type of action, 1 for BasicAction, 2 for ActionContext, 3 for Action Test Case */
    private int genType;
    private Date createDate;
    
    public ActionClassModel(){
        // Do Nothing
    }

    /**
     * Constructor of Action class model.
     * 
     * @param domainId Domain id
     * @param domainPackage Domain package
     * @param accessObject Access object
     * @param actionId Action id
     * @param customize Flag for whether it's customized action or not
     * @param genType Type of action, 1 for BasicAction, 2 for ActionContext, 3 for Action Test Case
     */
    public ActionClassModel(String domainId, String domainPackage, String accessObject, 
        String actionId, boolean customize, int genType){
        this.domainId = domainId;
        this.domainPackage = domainPackage;
        // Null-safe comparison; a null domainPackage yields false.
        this.isRootDomain = StringUtils.equals(rootDomain, domainPackage);
        this.accessObject = accessObject;
        this.actionId = actionId;
        this.customize = customize;
        this.genType = genType;
    }

    /**
     * Getter method of action package name.
     * 
     * @return Package string of action file
     */
    public String getPackageName(){
        // The result ends with a dot, e.g. domain "cbx" and access object "order" give
        // "com.core.cbx.order."; a blank access object gives "com.core.cbx.".
        return "com.core."+domainPackage+"."+(StringUtils.isBlank(accessObject)?"":accessObject+".");
    }
    
    /**
     * Getter method of action class name.
     * 
     * @return Class name of action file
     */
    public String getClassName(){
        if(genType==TYPE_ACTION){
            return StringUtils.capitalize(actionId)+"Action";
        }else if(genType==TYPE_CONTEXT){
            return StringUtils.capitalize(actionId);
        }else if(genType==TYPE_TEST){
            return StringUtils.capitalize(actionId)+"ActionTest";
        }
        // Returned when genType is none of the three type constants.
        return null; 
    }
    
    /**
     * Getter method of package of action class.
     * 
     * @return Package name of action class
     */
    public String getActionClassPack(){
        String pack = StringUtils.EMPTY;
        // The branches cover every combination, so pack is never left empty; a null accessObject
        // is concatenated as the text "null".
        if(isRootDomain && !customize){
            pack = "com.core.cbx."+accessObject+".action";
        }else if(isRootDomain && customize){
            pack = "com.core.cbx.action";
        }else if(!isRootDomain){
            pack = new StringBuilder().append("com.core.").append(domainPackage).append(".").
                    append(accessObject).append(".").append("action").toString();
        }
        return pack;
    }
    
    /**
     * Getter method of relative directory path of action class.
     * 
     * @return Directory path of action class
     */
    public String getActionClassPath(){
        String pack = StringUtils.EMPTY;
        if(isRootDomain && !customize){
            // Must stay in step with getActionClassPack, using separators in place of dots.
            pack = "com"+File.separator+"core"+File.separator+"cbx"+
                File.separator+accessObject+File.separatorChar+"action";
        }else if(isRootDomain && customize){
            pack = "com"+File.separator+"core"+File.separator+"cbx"+File.separator+"action";
        }else if(!isRootDomain){
            pack = "com"+File.separator+"core"+File.separator+domainPackage+File.separator+accessObject+
                File.separator+"action";
        }
        return pack;
    }
    
    // setter methods
    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public void setCustomize(boolean customize) {
        this.customize = customize;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGenType(int genType) {
        this.genType = genType;
    }

    // getter methods
    public String getDescription() {
        return description;
    }
    
    public int getGenType() {
        return genType;
    }
    
    public boolean isCustomize() {
        return customize;
    }
    
    public String getActionId() {
        return actionId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
    
    public List<String> getConstructorParameters() {
        return constructorParameters;
    }

    public void setConstructorParameters(List<String> constructorParameters) {
        this.constructorParameters = constructorParameters;
    }

    public List<String> getSuperParameters() {
        return superParameters;
    }

    public void setSuperParameters(List<String> superParameters) {
        this.superParameters = superParameters;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getAccessObject() {
        return accessObject;
    }

    public void setAccessObject(String accessObject) {
        this.accessObject = accessObject;
    }

    public String getDomainPackage() {
        return domainPackage;
    }

    public void setDomainPackage(String domainPackage) {
        this.domainPackage = domainPackage;
    }

    public boolean getIsRootDomain() {
        return this.isRootDomain;
    }
    
    public void setIsRootDomain(boolean isRootDomain) {
        this.isRootDomain = isRootDomain;
    }

    public String getRootDomain() {
        return rootDomain;
    }

    public void setRootDomain(String rootDomain) {
        this.rootDomain = rootDomain;
    }
    

}
