<!DOCTYPE html>
<html>
<head>
  <title>Maintenance mode</title>
  <meta http-equiv="refresh" content="5">
</head>
<body>
<h1>Almost done</h1>
<p>Waiting until the database and search are active. This page refreshes itself.</p>
</body>
</html>
