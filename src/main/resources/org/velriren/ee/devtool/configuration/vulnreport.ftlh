<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>Vulnerability report</title>
${inlineScriptsAndCss}
</head>
<body class="hdiv-page">
<div class="hdiv-header"><b>Vulnerability report</b></div>
<div class="hdiv-summary">
<#if summary.detection><div class="hdiv-toolbar-status-orange">Vulnerabilities: ${summary.numVulnerabilities?c}</div></#if>
<#if summary.protection><div class="hdiv-toolbar-status-red">Attacks: ${summary.numAttacks?c}</div></#if>
<#if summary.dependenciesAvailable><div class="hdiv-toolbar-status-yellow">Vulnerable libraries: ${summary.numVulnerableLibraries?c}</div></#if>
</div>
<nav class="hdiv-nav">
<#if summary.detection><a href="#" data-hdiv-tab="hdiv-tab-vulnerabilities">Vulnerabilities</a></#if>
<#if summary.protection><a href="#" data-hdiv-tab="hdiv-tab-attacks">Attacks</a></#if>
<#if summary.dependenciesAvailable><a href="#" data-hdiv-tab="hdiv-tab-dependencies">Dependencies</a></#if>
</nav>
<#if summary.detection>
<div class="hdiv-tab" id="hdiv-tab-vulnerabilities">
<input class="hdiv-filter" data-hdiv-filter="hdiv-vulnerabilities-list" placeholder="Filter">
<div id="hdiv-vulnerabilities-list"></div>
</div>
</#if>
<#if summary.protection>
<div class="hdiv-tab" id="hdiv-tab-attacks">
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
<script type="application/json" id="hdiv-summary-data">${(summary.summaryVulnerabilities!"{}")?replace("</", "<\\/")}</script>
</body>
</html>
