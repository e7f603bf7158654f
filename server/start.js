// The app's backend: parse-server on PostgreSQL, with uploaded files kept on disk under files/.
// Every setting can be overridden from the environment; the defaults match the app's settings
// in src/main/res/values/strings.xml.
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = process.env.PORT || 1337;
process.chdir(__dirname); // the files adapter writes to ./files
const server = new ParseServer({
  appId: process.env.PARSE_APP_ID || 'virtualdress',
  clientKey: process.env.PARSE_CLIENT_KEY || 'virtualdress-client',
  masterKey: process.env.PARSE_MASTER_KEY || 'virtualdress-master',
  databaseURI: process.env.DATABASE_URI || 'postgres://virtualdress:virtualdress@127.0.0.1:5432/virtualdress',
  serverURL: `http://127.0.0.1:${port}/parse`,
  filesAdapter: new FSFilesAdapter(),
  // The app itself creates MeasurementRule rows.
  allowClientClassCreation: true,
});

server.start().then(() => {
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => console.log(`parse-server at http://127.0.0.1:${port}/parse`));
});
