<!DOCTYPE html>
<html>
<head><title>Silent configuration failed</title></head>
<body>
<h1>Silent configuration failed</h1>
<p>Zalvono could not configure the database or search from the configuration file at start. The log tells what
  failed; correct the configuration file and restart Zalvono.</p>
</body>
</html>
