<#assign basic = configuration.basic>
<#assign license = basic.license>
<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>Devtool configuration</title>
<link rel="stylesheet" href="../static/libs/bootstrap-4.5.0-dist/css/bootstrap.min.css">
<link rel="stylesheet" href="../static/css/status.css">
<link rel="stylesheet" href="../static/css/layout.css">
<link rel="stylesheet" href="../static/css/color.css">
<link rel="stylesheet" href="../static/css/api-ui.css">
<link rel="stylesheet" href="../static/css/coverage.css">
</head>
<body class="hdiv-page" id="hdiv-configuration">
<div class="hdiv-header">
<b>Devtool configuration</b>
<span class="hdiv-muted">${configuration.lastConfigDate!}</span>
<#if configuration.lock??>
<a href="#" data-hdiv-get="../lockanalyzers" class="${configuration.lock.locked}">${configuration.lock.title}</a>
</#if>
</div>
<div class="hdiv-summary">
<#if summary.detection><div class="hdiv-toolbar-status-orange">Vulnerabilities: ${summary.numVulnerabilities?c}</div></#if>
<#if summary.protection><div class="hdiv-toolbar-status-red">Attacks: ${summary.numAttacks?c}</div></#if>
<#if summary.dependenciesAvailable><div class="hdiv-toolbar-status-yellow">Vulnerable libraries: <#if summary.numVulnerableLibraries??>${summary.numVulnerableLibraries?c}<#else>-</#if></div></#if>
</div>
<p id="hdiv-message" class="hdiv-muted"></p>
<nav class="hdiv-nav">
<a href="#" data-hdiv-tab="hdiv-tab-rules">Rules</a>
<#if basic.inputs??><a href="#" data-hdiv-tab="hdiv-tab-inputs">Inputs</a></#if>
<#if summary.detection><a href="#" data-hdiv-tab="hdiv-tab-vulnerabilities">Vulnerabilities</a></#if>
<#if summary.protection><a href="#" data-hdiv-tab="hdiv-tab-attacks">Attacks</a></#if>
<#if summary.dependenciesAvailable><a href="#" data-hdiv-tab="hdiv-tab-dependencies">Dependencies</a></#if>
<#if configuration.sensitiveData??><a href="#" data-hdiv-tab="hdiv-tab-sensitive">Sensitive data</a></#if>
<a href="#" data-hdiv-tab="hdiv-tab-advanced">Advanced</a>
<#if configuration.isInstrumentationAvailable><a href="#" data-hdiv-tab="hdiv-tab-instrumentation">Instrumentation</a></#if>
<#if configuration.isCoverageAvailable><a href="#" data-hdiv-tab="hdiv-tab-coverage">Coverage</a></#if>
<a href="#" data-hdiv-tab="hdiv-tab-api">API</a>
<a href="#" data-hdiv-tab="hdiv-tab-license">License</a>
<#if configuration.health??><a href="#" data-hdiv-tab="hdiv-tab-health">Health</a></#if>
</nav>

<div class="hdiv-tab" id="hdiv-tab-rules">
<input class="hdiv-filter" data-hdiv-filter="hdiv-rules-table" placeholder="Filter">
<table class="hdiv-table" id="hdiv-rules-table">
<thead><tr><th>Rule</th><th>Detection</th><th>Protection</th><th></th></tr></thead>
<tbody>
<#list basic.rules as rule>
<tr>
<td><a href="${rule.href}" target="_blank">${rule.name}</a><#list rule.tags as tag> <small>${tag}</small></#list></td>
<td><#if rule.isDetectable?? && !rule.detectionHidden><input type="checkbox" data-hdiv-control="../${basic.ControlEndpoint_CONTROL_PATH}${basic.ControlEndpoint_ANALYZERS_ENABLE}${rule.id}/"<#if rule.checkboxChecked!false> checked</#if><#if rule.checkboxDisabled!false> disabled</#if>></#if></td>
<td><#if rule.protectionStatusNotDisabled?? && rule.ptype?? && rule.ptype != "NONE">
<select data-hdiv-control="../control/analyzers/blocking/${rule.libaryID!rule.id}/"<#if rule.disabled!false> disabled</#if>>
<#list ["OFF", "MONITOR", "BLOCK", "CAPTCHA"] as p><option<#if (rule.policy!"") == p> selected</#if>>${p}</option></#list>
</select></#if></td>
<td><#if !(rule.isInVulnerabilityType??)><a href="#" data-hdiv-rule="${rule.id}">details</a></#if></td>
</tr>
</#list>
</tbody>
</table>
<div id="hdiv-rule-details"></div>
</div>

<#if basic.inputs??>
<div class="hdiv-tab" id="hdiv-tab-inputs">
<table class="hdiv-table">
<#list basic.inputs.origins as origin>
<tr><td>${origin.id}</td><td><input type="checkbox" data-hdiv-control="../${basic.ControlEndpoint_CONTROL_PATH}${basic.ControlEndpoint_INPUTS_ENABLE}${origin.id}/"<#if origin.checkboxChecked> checked</#if><#if origin.checkboxDisabled> disabled</#if>></td></tr>
</#list>
</table>
</div>
</#if>

<#if summary.detection>
<div class="hdiv-tab" id="hdiv-tab-vulnerabilities" data-hdiv-summary-url="vulnerabilities">
<input class="hdiv-filter" data-hdiv-filter="hdiv-vulnerabilities-list" placeholder="Filter">
<div id="hdiv-vulnerabilities-list"></div>
</div>
</#if>
<#if summary.protection>
<div class="hdiv-tab" id="hdiv-tab-attacks" data-hdiv-summary-url="attacks">
<input class="hdiv-filter" data-hdiv-filter="hdiv-attacks-list" placeholder="Filter">
<div id="hdiv-attacks-list"></div>
</div>
</#if>
<#if summary.dependenciesAvailable>
<div class="hdiv-tab" id="hdiv-tab-dependencies">
<input class="hdiv-filter" data-hdiv-filter="hdiv-dependencies-list" placeholder="Filter">
<div id="hdiv-dependencies-list"></div>
</div>
</#if>

<#if configuration.sensitiveData??>
<#assign sd = configuration.sensitiveData>
<div class="hdiv-tab" id="hdiv-tab-sensitive">
<label><input type="checkbox" data-hdiv-control="../control/analyzers/status/SENSITIVE_DATA_VIOLATION/" ${sd.sensitiveEnabledChecked}> Sensitive data analysis</label>
<label><input type="checkbox" data-hdiv-flag="hdiv.sensitive.data.recording" ${sd.sensitiveRecordingChecked}> Recording</label>
<table class="hdiv-table">
<thead><tr><th>Table</th><th>Classifiers</th><th>Roles</th></tr></thead>
<tbody>
<#list sd.sensitiveAssociations as a><tr><td>${a.tableInfo!}</td><td>${a.classifiers!}</td><td>${a.roles!}</td></tr></#list>
</tbody>
</table>
<#if sd.detailedSensitiveAssociations??>
<h5>Tracked columns</h5>
<#list sd.detailedSensitiveAssociations.tables?keys as table>
<div><b>${table}</b>: <#list sd.detailedSensitiveAssociations.tables[table] as column>${column.id} </#list></div>
</#list>
</#if>
<h5>Classifiers</h5>
<div id="hdiv-tab-sensitive-content"></div>
</div>
</#if>

<div class="hdiv-tab" id="hdiv-tab-advanced"><div id="hdiv-tab-advanced-content"></div></div>
<#if configuration.isInstrumentationAvailable><div class="hdiv-tab" id="hdiv-tab-instrumentation"><div id="hdiv-tab-instrumentation-content"></div></div></#if>
<#if configuration.isCoverageAvailable><div class="hdiv-tab" id="hdiv-tab-coverage"><div id="hdiv-tab-coverage-content"></div></div></#if>
<div class="hdiv-tab" id="hdiv-tab-api"><div id="hdiv-tab-api-content"></div></div>

<div class="hdiv-tab" id="hdiv-tab-license">
<table class="hdiv-table">
<tr><td>Holder</td><td>${license.licenseHolder!}</td></tr>
<tr style="display:${license.rasp!}"><td>Protection</td><td>${license.licenseProtectionStatus!}</td></tr>
<tr style="display:${license.iast!}"><td>Detection</td><td>${license.licenseDetectionStatus!}</td></tr>
<tr><td>Expires</td><td>${license.licenseExpirationDate!}</td></tr>
<tr><td>Expires (offline)</td><td>${license.licenseExpirationDateOffline!}</td></tr>
<tr><td>Applications</td><td>${license.licenseAppsSize!} of ${license.licenseMaxApps!}: ${license.licenseApps!}</td></tr>
</table>
<a href="#" data-hdiv-get="updateLicense">Check the license again</a>
</div>

<#if configuration.health??>
<div class="hdiv-tab" id="hdiv-tab-health">
<table class="hdiv-table"><#list configuration.health.health?keys as k><tr><td>${k}</td><td>${configuration.health.health[k]!}</td></tr></#list></table>
<p>Platform: ${configuration.health.platform!}</p>
<p>Applications: <#list configuration.health.applications as app>${app.name!} </#list></p>
<p><a href="../health.zip">Download the health report</a></p>
</div>
</#if>

<script src="../static/js/customhelpers.js"></script>
<script src="../static/js/templates.js"></script>
<script src="../static/js/api-ui-bundle.js"></script>
<script src="../static/js/hdiv-sidenav.js"></script>
<script src="../static/js/main.js"></script>
<script src="../static/js/json-filter.js"></script>
<script src="../static/js/summary-vulnerabilities.js"></script>
</body>
</html>
