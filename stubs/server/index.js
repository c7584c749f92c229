// Parse Server for the app on 127.0.0.1:1337/parse (appId "belrotia"), backed by the PostgreSQL that start.sh runs.
const path = require('path');

process.chdir(path.join(__dirname, '.data')); // files and logs go under .data/
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const url = 'http://127.0.0.1:1337/parse';
ParseServer.startApp({
  appId: 'belrotia',
  masterKey: 'belrotia-master',
  appName: 'Belrotia',
  databaseURI: `postgres://postgres@127.0.0.1:${process.env.PGPORT || 5433}/belrotia`,
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
  serverURL: url,
  publicServerURL: url,
  cloud: path.join(__dirname, 'cloud/main.js'),
  filesAdapter: new FSFilesAdapter(),
  emailAdapter: require('./mail'),
  push: { adapter: require('./push') },
  auth: { facebook: { module: require('./facebook') } },
  verifyUserEmails: false,
}).catch(e => { console.error(e); process.exit(1); });
