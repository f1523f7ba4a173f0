// Stand-in for the Boss API server, which can't be had here: a small working server for the app to
// run against, not the real service. Node.js with no packages.
// Start: node stubs/boss-api.js [port] [data file]   (defaults: 8787, stubs/boss-data.json)
// Sessions live in memory and last BOSS_SESSION_SECONDS (default 30 days); the account, the lists
// and the OTA status come from the data file, the OTA package from the data file's folder.
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');

const port = Number(process.argv[2] || 8787);
const dataFile = path.resolve(process.argv[3] || path.join(__dirname, 'boss-data.json'));
const data = JSON.parse(fs.readFileSync(dataFile, 'utf8'));
const ota = data.ota || {};
const sessionSeconds = Number(process.env.BOSS_SESSION_SECONDS || 30 * 24 * 60 * 60);

const sessions = new Map(); // session id -> { restoreToken, expiresAt (ms) }
const restoreTokens = new Map(); // restore token -> session id

function send(res, status, body, cookie) {
  const headers = { 'Content-Type': 'application/json; charset=utf-8' };
  if (cookie) headers['Set-Cookie'] = cookie;
  res.writeHead(status, headers);
  res.end(JSON.stringify(body));
}

function refuse(res, status, message) {
  send(res, status, { ok: false, message });
}

function sessionJson(session) {
  return {
    account: data.account,
    displayName: data.displayName,
    restoreToken: session.restoreToken,
    expiresAt: new Date(session.expiresAt).toISOString(),
  };
}

function startSession(res) {
  const id = crypto.randomBytes(24).toString('hex');
  const session = { restoreToken: crypto.randomBytes(24).toString('hex'), expiresAt: Date.now() + sessionSeconds * 1000 };
  sessions.set(id, session);
  restoreTokens.set(session.restoreToken, id);
  send(res, 200, { ok: true, session: sessionJson(session) },
    `boss_session=${id}; Path=/; HttpOnly; Max-Age=${sessionSeconds}`);
}

function endSession(id) {
  const session = sessions.get(id);
  if (session) restoreTokens.delete(session.restoreToken);
  sessions.delete(id);
}

function cookieSessionId(req) {
  const match = /(?:^|;\s*)boss_session=([^;]*)/.exec(req.headers.cookie || '');
  return match ? match[1] : '';
}

function liveSession(req) {
  const session = sessions.get(cookieSessionId(req));
  return session && session.expiresAt > Date.now() ? session : null;
}

function readBody(req) {
  return new Promise((resolve) => {
    let text = '';
    req.setEncoding('utf8');
    req.on('data', (chunk) => { text += chunk; });
    req.on('end', () => {
      try {
        resolve(JSON.parse(text || '{}'));
      } catch (error) {
        resolve({});
      }
    });
  });
}

async function handle(req, res) {
  const route = `${req.method} ${new URL(req.url, 'http://localhost').pathname}`;
  switch (route) {
    case 'POST /api/auth/login':
      await readBody(req);
      return startSession(res);
    case 'POST /api/auth/restore': {
      const id = restoreTokens.get((await readBody(req)).restoreToken);
      if (id === undefined) return refuse(res, 401, 'RESTORE_TOKEN_INVALID');
      endSession(id);
      return startSession(res);
    }
    case 'POST /api/auth/logout': {
      await readBody(req);
      const id = cookieSessionId(req);
      if (!sessions.has(id)) return refuse(res, 401, 'SESSION_REQUIRED');
      endSession(id);
      return send(res, 200, { ok: true }, 'boss_session=; Path=/; Max-Age=0');
    }
    case 'GET /api/v1/user/ota/package': {
      if (!ota.availableRelease) return refuse(res, 404, 'NO_RELEASE');
      const bytes = await fs.promises.readFile(path.join(path.dirname(dataFile), ota.availableRelease.packageFileName));
      res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive' });
      return res.end(bytes);
    }
  }
  const answer = sessionRoutes[route];
  if (!answer) return refuse(res, 404, 'NOT_FOUND');
  const session = liveSession(req);
  if (!session) return refuse(res, 401, 'SESSION_REQUIRED');
  return send(res, 200, answer(session));
}

// The calls that need a live session.
const sessionRoutes = {
  'GET /api/auth/session': (session) => ({ ok: true, session: sessionJson(session) }),
  'GET /api/v1/conversations': () => ({ ok: true, conversations: data.conversations || [] }),
  'GET /api/v1/devices': () => ({ ok: true, devices: data.devices || [] }),
  'GET /api/v1/user/ota': () =>
    ({ ok: true, currentVersion: ota.currentVersion, availableRelease: ota.availableRelease }),
};

http.createServer((req, res) => {
  handle(req, res).catch((error) => refuse(res, 500, String(error)));
}).listen(port, '127.0.0.1', () => {
  console.log(`Boss API stand-in on http://127.0.0.1:${port}, data from ${dataFile}`);
});
