/*
 * Generates one Java source file for each concrete action class found on the JVM class path, each
 * rendered from the template custom_action_class.ftl as a subclass of that action. The constructor
 * scans once for non-abstract subtypes of BaseAction under com.core.cbx. and sorts them by name.
 * generate() then wipes the output directory and, for each action, derives the target package and
 * file name, resolves the action's context type and the signatures of its preprocess, process and
 * postprocess hooks, and writes the rendered text. A single model object is shared across the
 * loop, so its per-action fields are reset before each fill. outputPath must be set before
 * generate() runs.
 */
package com.core.cbx.generator;

import com.core.cbx.action.ActionContext;
import com.core.cbx.action.BaseAction;
import com.core.cbx.action.exception.ActionException;
import com.core.cbx.generator.util.CustomActionClassModel;
import com.core.cbx.generator.util.FreemarkerUtil;
import com.core.cbx.generator.util.TargetWriter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;

public class CustomActionGenerator {
    /**
     * System property names read only by main(); an instance is otherwise configured through the
     * setters.
     */
    private static final String                          SYS_PARAM_DOMAIN_ID                   = "generator.domainId";
    private static final String                          SYS_PARAM_OUTPUT_DIR                  = "generator.outputPath";
    private static final Log                             LOGGER                                = LogFactory.getLog(CustomActionGenerator.class);

    private static final String                          JAVA_SUFFIX                           = ".java";
    private static final String                          ACTION                                = "Action";
    private static final String                          ACTION_CLASS_TEMPLATE                 = "custom_action_class.ftl";
    /**
     * Used by main() when generator.outputPath is unset or blank.
     */
    private static final String                          DEFAULT_OUTPUT_PATH                   = "output/customAction";
    /**
     * Inserted between the output path and the package folders, so files land under
     * <outputPath>/src/main/java/<package folders>.
     */
    private static final String                          SRC_FOLDER                            = "/src/main/java";
    private static final String                          METHOD_NAME_POSTPROCESS               = "postprocess";
    private static final String                          METHOD_NAME_PROCESS                   = "process";
    private static final String                          METHOD_NAME_PREPROCESS                = "preprocess";

    private static final String                          VAR_ACTION_CONTEXT                    = "actionContext";
    private static final String                          MODIFIER_FINAL                        = "final";
    private static final String                          RETURN_TYPE_VOID                      = "void";
    private static final String                          THROWS                                = "throws";

    private static final String                          GREATER_THAN                          = ">";
    private static final String                          LESS_THAN                             = "<";

    /**
     * Kept literally in the generated package name when no domain id is given, e.g.
     * com.core.${project}.action.SaveDocAction.
     */
    private static final String                          PROJECT_VAR                           = "${project}";
    private static final String                          PACKAGE_PREFIX                        = "com.core.";
    /**
     * Only actions whose names start with this prefix are generated, and the prefix is then
     * replaced by com.core. plus the lower-cased domain id or the placeholder.
     */
    private static final String                          PACKAGE_CORE_PREFIX                   = "com.core.cbx.";

    /**
     * Replaced in the constructor by the scanned, filtered and name-sorted action classes, and not
     * changed after that.
     */
    private List<Class<?>>                               actions                               = new ArrayList<Class<?>>();

    private String                                       domainId;
    private String                                       outputPath;

    /**
     * The class-path scan runs here, so only classes visible at construction time are generated.
     */
    public CustomActionGenerator() {
        actions = getAllAvailableActions();
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void generate() {
        LOGGER.info("Begin generating custom action class file...");
        // Deletes the whole output tree first, so files from earlier runs are gone. A null output
        // path makes new File throw NullPointerException, which main avoids by supplying a
        // default.
        removeDir(new File(getOutputPath()));
        CustomActionClassModel model = new CustomActionClassModel();
        model.setCreateDate(new Date());
        for (Class<?> action : actions) {
            String javaName = this.getOutputJavaName(action);
            String outputDirName = this.getOutputClassDirectory(javaName);

            String packageName = this.getPackageName(javaName);
            String actionId = this.getActionId(javaName);

            File outputDir = new File(this.getOutputPath() + SRC_FOLDER + "/" + outputDirName);
            this.makeDirectoryIfNotExist(outputDir);

            // The model is reused for every action, so imports and hook signatures from the
            // previous action are cleared. An action with no context type keeps all three names
            // null.
            model.clearImportClasses();
            model.setPreprocessMethodName(null);
            model.setProcessMethodName(null);
            model.setPostprocessMethodName(null);
            // Starts as the action's canonical name, and populateMethodParameters may append a
            // type argument to it.
            model.setExtendClass(action.getCanonicalName());

            this.populateMethodParameters(action, model);
            model.setPackageName(packageName);
            model.setActionId(actionId);
            String content = this.getResultJavaContent(model);
            // Example: actionId SaveDoc gives SaveDocAction.java in the package folder.
            this.writeFile(new File(outputDir, actionId + ACTION + JAVA_SUFFIX), content);
        }
        LOGGER.info("Finish generating custom action class file.");
    }

    /**
     * Returns null when rendering throws, and the exception is logged, not rethrown.
     */
    private String getResultJavaContent(CustomActionClassModel parameters) {
        String content = null;
        try {
            content = FreemarkerUtil.processTemplateIntoString(ACTION_CLASS_TEMPLATE, parameters);
        } catch (Exception e) {
            LOGGER.error("Cannot generate the custom class action file.", e);
        }
        return content;
    }

    /**
     * An IOException is logged, not rethrown, so one failed write does not stop the remaining
     * actions.
     */
    private void writeFile(File file, String content) {
        try {
            TargetWriter.write(file, content, true);
        } catch (IOException e) {
            LOGGER.error("Cannot write the custom class action file.", e);
        }
    }

    /**
     * Takes everything before the last dot. The derived name always contains a dot because
     * getOutputJavaName puts com.core. in front.
     */
    private String getPackageName(String javaName) {
        return StringUtils.substringBeforeLast(javaName, ".");
    }

    /**
     * Takes the simple class name and cuts it at the last occurrence of Action, so SaveDocAction
     * gives SaveDoc. A name without Action is kept whole: Foo gives Foo, and the file becomes
     * FooAction.java.
     */
    private String getActionId(String javaName) {
        String result = StringUtils.substringAfterLast(javaName, ".");
        result = StringUtils.substringBeforeLast(result, ACTION);
        return result;
    }

    /**
     * Swaps the com.core.cbx. prefix for com.core.<domain>. With domain Demo,
     * com.core.cbx.action.SaveDocAction becomes com.core.demo.action.SaveDocAction. With no domain
     * it becomes com.core.${project}.action.SaveDocAction.
     */
    private String getOutputJavaName(Class<?> action) {
        String name = action.getName();
        name = StringUtils.removeStart(name, PACKAGE_CORE_PREFIX);
        if (StringUtils.isBlank(this.getDomainId())) {
            name = PACKAGE_PREFIX + PROJECT_VAR + "." + name;
        } else {
            name = PACKAGE_PREFIX + StringUtils.lowerCase(this.getDomainId()) + "." + name;
        }
        return name;
    }

    /**
     * Turns the package part into a folder path. The placeholder prefix is dropped, so
     * com.core.${project}.action.SaveDocAction gives action, while
     * com.core.demo.action.SaveDocAction keeps the full path com/core/demo/action.
     */
    private String getOutputClassDirectory(String javaName) {
        String folder = javaName;
        if (StringUtils.startsWith(folder, PACKAGE_PREFIX + PROJECT_VAR + ".")) {
            folder = StringUtils.substringAfter(folder, PACKAGE_PREFIX + PROJECT_VAR + ".");
        }
        folder = StringUtils.substringBeforeLast(folder, ".");
        folder = StringUtils.replaceChars(folder, ".", "/");
        return folder;
    }

    /**
     * mkdirs also creates any missing parent folders.
     */
    private void makeDirectoryIfNotExist(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * deleteQuietly removes a directory recursively and does not throw, even when the path does
     * not exist.
     */
    private void removeDir(File file) {
        FileUtils.deleteQuietly(file);
    }

    /**
     * Runs Reflections over every entry of java.class.path with only the subtype scanner, so
     * getSubTypesOf yields both direct and indirect subclasses of BaseAction. Sorting by fully
     * qualified name fixes the generation order across runs.
     */
    private List<Class<?>> getAllAvailableActions() {
        ConfigurationBuilder cf = new ConfigurationBuilder().addUrls(ClasspathHelper.forJavaClassPath()).setScanners(
                new SubTypesScanner());
        List<Class<?>> result = new ArrayList<Class<?>>();
        Reflections reflection = new Reflections(cf);
        Set<Class<? extends BaseAction>> actions = reflection.getSubTypesOf(BaseAction.class);
        // Returns the empty list when no subtype is found, and generate then writes nothing.
        if (CollectionUtils.isEmpty(actions)) {
            return result;
        }
        for (Class<? extends BaseAction> action : actions) {
            if (this.isValidAction(action)) {
                result.add(action);
            }
        }
        Collections.sort(result, this.new ClassNameComparator());
        return result;
    }

    /**
     * Modifier.isAbstract is also true for interfaces, so interfaces are rejected here as well.
     */
    private boolean isValidAction(Class<?> action) {
        if (Modifier.isAbstract(action.getModifiers())) {
            return false;
        }
        if (!StringUtils.startsWith(action.getName(), PACKAGE_CORE_PREFIX)) {
            return false;
        }
        return true;
    }

    /**
     * Walks from action up the superclass chain and returns the first type argument of a generic
     * superclass that is a plain class assignable to ActionContext. For class A extends B<C>, with
     * C an ActionContext, the result is C. Arguments that are type variables or parameterized
     * types are skipped, and reaching Object ends the walk with null.
     */
    private Class<?> getActionContextClass(Class<?> baseAction, Class<?> action) {
        if (StringUtils.equals(action.getName(), Object.class.getName())) {
            return null;
        }
        if (action.getGenericSuperclass() instanceof ParameterizedType) {
            ParameterizedType p = (ParameterizedType) action.getGenericSuperclass();
            for (Type type : p.getActualTypeArguments()) {
                if (type instanceof Class && ClassUtils.isAssignable((Class) type, ActionContext.class)) {
                    return (Class<?>) type;
                }
            }
        }
        return getActionContextClass(baseAction, action.getSuperclass());
    }

    /**
     * Covers generic actions whose context is only a type-variable bound. Only bounds that are
     * classes are read; a parameterized or type-variable bound is passed over.
     */
    private Class<?> getActionWithinTypeParameters(Class<?> action) {
        TypeVariable<?>[] typeVars = action.getTypeParameters();
        if (typeVars == null) {
            return null;
        }
        // Type variables and their bounds are checked in declaration order, and the first match
        // wins. For class A<T extends C>, with C an ActionContext, C is returned.
        for (TypeVariable<?> typeVar : typeVars) {
            for (Type type : typeVar.getBounds()) {
                if (type instanceof Class && ClassUtils.isAssignable((Class) type, ActionContext.class)) {
                    return (Class<?>) type;
                }
            }
        }
        return null;
    }

    /**
     * The context type comes first from a concrete superclass argument. Only when there is none is
     * a type-variable bound used, and then the generated class must supply that argument itself:
     * Base becomes Base<C> using the simple name C, which is why C is also imported.
     */
    private void populateMethodParameters(Class<?> action, CustomActionClassModel model) {
        Method preprocess = this.getActionMethod(action, METHOD_NAME_PREPROCESS);
        Method process = this.getActionMethod(action, METHOD_NAME_PROCESS);
        Method postprocess = this.getActionMethod(action, METHOD_NAME_POSTPROCESS);
        Class<?> actionContextClass = getActionContextClass(action, action);
        if (actionContextClass == null) {
            actionContextClass = this.getActionWithinTypeParameters(action);
            if (actionContextClass != null) {
                StringBuffer buffer = new StringBuffer(model.getExtendClass());
                buffer.append(LESS_THAN).append(actionContextClass.getSimpleName()).append(GREATER_THAN);
                model.setExtendClass(buffer.toString());
            }
        }
        // With no context type at all, no signatures are set, and the model keeps the nulls reset
        // in generate.
        if (actionContextClass != null) {
            model.addImportClass(actionContextClass.getName());
            model.setPreprocessMethodName(this.getActionMethodName(preprocess, METHOD_NAME_PREPROCESS, actionContextClass, model));
            model.setProcessMethodName(this.getActionMethodName(process, METHOD_NAME_PROCESS, actionContextClass, model));
            model.setPostprocessMethodName(this.getActionMethodName(postprocess, METHOD_NAME_POSTPROCESS, actionContextClass, model));
        }
    }

    /**
     * Searches the declared methods of clz, then those of each superclass, stopping before Object.
     * The first non-bridge method with the given name and exactly one parameter wins. Bridge
     * methods are skipped because a generic override also produces one with an erased parameter
     * type. getDeclaredMethods has no fixed order, so the pick among one-argument overloads of the
     * same name is not defined.
     */
    private Method getActionMethod(Class<?> clz, String methodName) {
        if (StringUtils.equals(clz.getName(), Object.class.getName())) {
            return null;
        }
        Method[] methods = clz.getDeclaredMethods();
        for (Method method : methods) {
            if (StringUtils.equals(method.getName(), methodName) && method.getParameterTypes() != null
                    && method.getParameterTypes().length == 1 && !method.isBridge()) {
                return method;
            }
        }
        return getActionMethod(clz.getSuperclass(), methodName);
    }

    /**
     * Builds the hook's source signature. A hook found on the action keeps public or protected
     * access, and any other access becomes private. A missing hook becomes protected and throws
     * ActionException, e.g. protected void process(final DocContext actionContext) throws
     * ActionException. The return type is always void, whatever the found method returns.
     */
    private String getActionMethodName(Method method, String methodName, Class<?> paramType, CustomActionClassModel model) {
        StringBuffer buffer = new StringBuffer();
        if (method == null) {
            buffer.append(Modifier.toString(Modifier.PROTECTED));
        } else if (Modifier.isPublic(method.getModifiers())) {
            buffer.append(Modifier.toString(Modifier.PUBLIC));
        } else if (Modifier.isProtected(method.getModifiers())) {
            buffer.append(Modifier.toString(Modifier.PROTECTED));
        } else {
            buffer.append(Modifier.toString(Modifier.PRIVATE));
        }
        buffer.append(" ").append(RETURN_TYPE_VOID).append(" ").append(methodName).append("(").append(MODIFIER_FINAL).append(" ").append(
                paramType.getSimpleName()).append(" ").append(VAR_ACTION_CONTEXT).append(")");
        if (method != null) {
            if (method.getExceptionTypes() != null && method.getExceptionTypes().length > 0) {
                buffer.append(" ").append(THROWS);
                // Each declared exception is imported and listed by its simple name. The first
                // follows throws with a space and later ones follow a comma, e.g. throws
                // IOException, SQLException.
                for (Class<?> exceptionType : method.getExceptionTypes()) {
                    model.addImportClass(exceptionType.getName());
                    buffer.append(buffer.toString().endsWith(THROWS) ? " " : ", ").append(exceptionType.getSimpleName());
                }
            }
        } else {
            model.addImportClass(ActionException.class.getName());
            buffer.append(" ").append(THROWS).append(" ").append(ActionException.class.getSimpleName());
        }
        return buffer.toString();
    }

    /**
     * Created through this as an inner class, and orders classes by fully qualified name.
     */
    private class ClassNameComparator implements Comparator<Class<?>> {

        @Override
        public int compare(Class<?> o1, Class<?> o2) {
            return o1.getName().compareTo(o2.getName());
        }

    }

    /**
     * Reads generator.outputPath, falling back to output/customAction when it is blank. Also reads
     * generator.domainId, which may be unset and then leads to the ${project} placeholder package.
     */
    public static void main(String[] args) {
        CustomActionGenerator generator = new CustomActionGenerator();
        String outputPath = StringUtils.defaultIfBlank(System.getProperty(SYS_PARAM_OUTPUT_DIR), DEFAULT_OUTPUT_PATH);
        String domainId = System.getProperty(SYS_PARAM_DOMAIN_ID);
        generator.setOutputPath(outputPath);
        generator.setDomainId(domainId);
        generator.generate();
    }
}
