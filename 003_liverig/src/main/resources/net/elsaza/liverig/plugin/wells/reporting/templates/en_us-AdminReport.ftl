<#ftl output_format="HTML">
<#macro change value><#if value gt 0> (+${value})<#elseif value lt 0> (${value})</#if></#macro>
<#macro links title items remaining>
<#if items?has_content>
<p>${title}:</p>
<ul>
<#list items as item>
  <li><a href="${item.url}">${item.name}</a></li>
</#list>
<#if remaining gt 0>
  <li>and ${remaining} more</li>
</#if>
</ul>
</#if>
</#macro>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${companyName} weekly update</title>
</head>
<body>
<h1>${companyName}</h1>
<p>Weekly update, ${report.currentDate}</p>

<#assign wells = report.wellData>
<h2>Wells</h2>
<p>Total wells: ${wells.totalWells}</p>
<ul>
  <li>Planned: ${wells.plannedWells}<@change wells.plannedWellsChange/></li>
  <li>Active: ${wells.activeWells}<@change wells.activeWellsChange/></li>
  <li>Done: ${wells.doneWells}<@change wells.doneWellsChange/></li>
</ul>
<#if wells.hasPastData>
<@links "New wells", wells.newWells, wells.newWellsRemaining/>
<@links "Removed wells", wells.oldWells, wells.oldWellsRemaining/>
</#if>

<#assign users = report.userData>
<h2>Users</h2>
<p>Total users: ${users.totalUsers}</p>
<ul>
  <li>Active: ${users.activeUsers}<@change users.activeUsersChange/></li>
  <li>Inactive: ${users.inactiveUsers}<@change users.inactiveUsersChange/></li>
</ul>
<#if users.hasPastData>
<@links "New users", users.newUsers, users.newUsersRemaining/>
<@links "Removed users", users.oldUsers, users.oldUsersRemaining/>
</#if>

<#assign dashboards = report.dashboardData>
<h2>Dashboards</h2>
<p>Total dashboards: ${dashboards.totalDashboards}</p>
<#if dashboards.hasPastData>
<@links "New dashboards", dashboards.newDashboards, dashboards.newDashboardsRemaining/>
<@links "Removed dashboards", dashboards.oldDashboards, dashboards.oldDashboardsRemaining/>
</#if>

<#assign alerts = report.alertData>
<h2>Alerts</h2>
<p>Total alerts: ${alerts.totalAlerts}</p>
<ul>
  <li>Info: ${alerts.countInfo}<@change alerts.countInfoChange/></li>
  <li>Warning: ${alerts.countWarn}<@change alerts.countWarnChange/></li>
  <li>Error: ${alerts.countError}<@change alerts.countErrorChange/></li>
  <li>Fatal: ${alerts.countFatal}<@change alerts.countFatalChange/></li>
</ul>
</body>
</html>
