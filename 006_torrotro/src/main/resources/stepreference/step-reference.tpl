<div class="step-reference">
<h2>Step Reference</h2>
<#list steps as step>
<h3><a name="step-${step.name}"></a>${step.name}</h3>
<div class="step-description">${step.htmlDescription}</div>
<#if step.parameters?has_content>
<table class="step-parameters">
<tr><th>Parameter</th><th>Type</th><th>Required</th><th>Calculated</th><th>Description</th></tr>
<#list step.parameters as parameter>
<tr><td>${parameter.name}</td><td>${parameter.type}</td><td>${parameter.required?c}</td><td>${parameter.calculated?c}</td><td>${parameter.description}</td></tr>
</#list>
</table>
</#if>
</#list>
</div>
