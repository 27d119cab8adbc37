/*
 * Renders source text for an action, action-context or action-test class from an ActionClassModel,
 * using the FreeMarker template chosen by the model's gen type. For context classes it first loads
 * a context class by reflection and turns each public constructor into a parameter-declaration
 * string and a matching super-call argument string, both stored on the model. The model is stamped
 * with the current date before rendering. An IO, template, class-loading or runtime failure is
 * logged, and the method then returns an empty string.
 */
package com.core.cbx.generator.util;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Action class type builder.
 * 
 * @see ActionClassModel
 */
public class ActionClassBuilder {
    
    private static final Log LOGGER = LogFactory.getLog(ActionClassBuilder.class);
    
    private static final String ACTION_CLASS_TEMPLATE = "action_class.ftl";
    private static final String CONTEXT_CLASS_TEMPLATE = "action_context_class.ftl";
    private static final String TEST_CLASS_TEMPLATE = "action_test_class.ftl";
    
    /**
     * Created eagerly when the class loads; build keeps its working values in locals and writes
     * only to the model passed in.
     */
    private static final ActionClassBuilder actionClassBuilder = new ActionClassBuilder();

    /**
     * Getter method of singleton instance of Action Class Builder.
     * 
     * @return Instance object of Action Class Builder
     */
    public static ActionClassBuilder getInstance() {
        return actionClassBuilder;
    }

    /**
     * Builder method for a specified {@link ActionClassModel} object.
     * 
     * @param actionClassModel Action Class Model object
     * @return A string of the result of building
     */
    public String build(ActionClassModel actionClassModel) {
        // Stays empty and is returned as is when any caught exception interrupts the build.
        String actionString = StringUtils.EMPTY;
        // Remains empty when genType matches none of the three type constants.
        String templateName = StringUtils.EMPTY;
        
        Date createDate = new Date();
        String actionId = actionClassModel.getActionId();
        try {
            // for Context class
            if(actionClassModel.getGenType()==ActionClassModel.TYPE_CONTEXT){
                Class<?> clazz = null;
                
                if(!actionClassModel.isCustomize()){
                    String className = StringUtils.capitalize(actionId);
                    // Example: action id "saveDoc" loads
                    // com.core.cbx.action.actionContext.SaveDoc; a missing class raises
                    // ClassNotFoundException, which is caught below.
                    clazz = Class.forName("com.core.cbx.action.actionContext." + className);
                }else{
                    clazz = Class.forName("com.core.cbx.action.BaseActionContext");
                }
                
                if(clazz!=null){
                    Constructor<?>[] actionContextConstructor = clazz.getConstructors();
                    // Both lists get one entry per public constructor in the order getConstructors
                    // returns them, which Java does not fix, so the two lists stay aligned by
                    // index.
                    List<String> constructorParameters = new ArrayList<String>();
                    List<String> superParameters = new ArrayList<String>();
                    
                    for(int i=0; i<actionContextConstructor.length; i++){
                        Constructor<?> constructor = actionContextConstructor[i];
                        Class<?>[] parameterTypes = constructor.getParameterTypes();
                        StringBuilder constructorParam = new StringBuilder();
                        StringBuilder superParam = new StringBuilder();

                        for(int j=0; j<parameterTypes.length; j++){
                            // Names are 1-based: for (String, int) the loop builds ", String s1,
                            // int i2" and ", s1, i2".
                            int constructorParamIndex = j;
                            int superParamIndex = j;
                            // The match is a substring test on the class name. Parameter types
                            // matching none of the three branches are skipped, so a generated list
                            // can have fewer entries than the constructor has parameters.
                            if(parameterTypes[j].getName().contains("String")){
                                constructorParam.append(", String s"+(++constructorParamIndex));
                                superParam.append(", s"+(++superParamIndex));
                            }else if(parameterTypes[j].getName().contains("int")){
                                constructorParam.append(", int i"+(++constructorParamIndex));
                                superParam.append(", i"+(++superParamIndex));
                            }else if(parameterTypes[j].getName().contains("DynamicEntity")){
                                constructorParam.append(", DynamicEntity entity"+(++constructorParamIndex));
                                superParam.append(", entity"+(++superParamIndex));
                            }
                        }
                        // substring(1) drops only the leading comma, so " String s1" keeps its
                        // space. A no-argument constructor adds "" to keep the lists aligned.
                        if(constructorParam.length()>0){
                            constructorParameters.add(constructorParam.substring(1));
                            superParameters.add(superParam.substring(1));
                        }else{
                            constructorParameters.add("");
                            superParameters.add("");
                        }
                        // The model receives the same list objects on every pass, so it ends up
                        // holding the entries for all constructors.
                        actionClassModel.setConstructorParameters(constructorParameters);
                        actionClassModel.setSuperParameters(superParameters);
                    }
                    
                }
            }
            
            if (actionClassModel.getGenType() == ActionClassModel.TYPE_TEST) {
                templateName = TEST_CLASS_TEMPLATE;
            } else if (actionClassModel.getGenType() == ActionClassModel.TYPE_CONTEXT) {
                templateName = CONTEXT_CLASS_TEMPLATE;
            } else if (actionClassModel.getGenType() == ActionClassModel.TYPE_ACTION) {
                templateName = ACTION_CLASS_TEMPLATE;
            }
            // Set for every gen type so the templates can use the creation date.
            actionClassModel.setCreateDate(createDate);
            actionString = FreemarkerUtil.processTemplateIntoString(templateName, actionClassModel);
        } catch (IOException e) {
            LOGGER.error("IO Error found while building action class", e);
        } catch (TemplateException e) {
            LOGGER.error("Template Error found while building action class", e);
        } catch (ClassNotFoundException e) {
            LOGGER.error("Class Instantiated Error found while building action class", e);
        } catch (RuntimeException e) {
            LOGGER.error("Error found while building action class", e);
        }
        return actionString;
    }
}
