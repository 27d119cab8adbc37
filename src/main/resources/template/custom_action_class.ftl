package ${packageName};

${importClasses}
public class ${actionId}Action extends ${extendClass} {
<#if preprocessMethodName??>

    ${preprocessMethodName} {
        super.preprocess(actionContext);
    }
</#if>
<#if processMethodName??>

    ${processMethodName} {
        super.process(actionContext);
    }
</#if>
<#if postprocessMethodName??>

    ${postprocessMethodName} {
        super.postprocess(actionContext);
    }
</#if>
}
