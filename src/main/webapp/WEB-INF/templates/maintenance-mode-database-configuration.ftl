<#macro field name label value type="text">
<p>
  <label for="${name}">${label}</label>
  <input id="${name}" name="${name}" type="${type}" value="${value}">
  <#list messages as message><#if (message.field!"") == name><span class="error">${message.message}</span></#if></#list>
</p>
</#macro>
<!DOCTYPE html>
<html>
<head><title>Database configuration</title></head>
<body>
<h1>Database configuration</h1>
<#list messages as message><#if !message.field??><p class="error">${message.message}</p></#if></#list>
<p>The configuration file is ${action.database.configurationFile}</p>
<form method="post">
  <p>
    <label for="database.dbType">Type</label>
    <select id="database.dbType" name="database.dbType">
      <option value="postgresql"<#if action.database.dbType! == "postgresql"> selected</#if>>PostgreSQL</option>
      <option value="mysql"<#if action.database.dbType! == "mysql"> selected</#if>>MySQL</option>
    </select>
  </p>
  <@field "database.host" "Host" action.database.host!/>
  <@field "database.port" "Port" "${(action.database.port?c)!}"/>
  <@field "database.database" "Database" action.database.database!/>
  <@field "database.username" "Username" action.database.username!/>
  <@field "database.password" "Password" action.database.password!/>
  <p>
    <label for="database.ssl">SSL</label>
    <input id="database.ssl" name="database.ssl" type="checkbox" value="true"<#if action.database.ssl> checked</#if>>
  </p>
  <p>Superuser credentials create the database, the user and the schema where they are missing.</p>
  <@field "rootUsername" "Superuser username" action.rootUsername!/>
  <@field "rootPassword" "Superuser password" "" "password"/>
  <p><button type="submit">Submit</button></p>
</form>
</body>
</html>
