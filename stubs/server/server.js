/*
 * Stand-in backend for the Melrarix Android app (com.melrarix.app).
 *
 * The app has no backend of its own; this server answers the calls the app makes, for real but in
 * memory only (every restart starts empty), for local runs and tests. It listens on 127.0.0.1 only.
 *
 *   Start:   cd stubs/server && npm install && node server.js      (PORT env, default 8787)
 *   Ready:   prints "listening on http://127.0.0.1:PORT"
 *   Point the app at it through its reserve setting: reserve_base_url = http://127.0.0.1:PORT.
 *
 * Wire rules (read from core/network/*): JSON bodies whose field names are the Kotlin property
 * names; every reply has a JSON body (at least {}) and Cache-Control: no-store (the client caches
 * GETs otherwise); errors are a non-2xx status with {code, message} (ApiErrorParser shows message),
 * and the message is also the status line's reason phrase (code that shows an HttpException's own
 * message, "HTTP <status> <reason>", reads it there).
 * Auth: "Authorization: Bearer <token>" with AuthResponse.token; an unknown token gives 401.
 * The device is the X-Device-Id header (SessionStore.getOrCreateDeviceId).
 *
 * Sign-in rules:
 *   - register {email, password(>= 6 chars), referralCode?, usernameClaimCode?} creates the account
 *     unverified and answers with an email challenge; the code goes to the outbox.
 *   - login {email, password} runs the checks in the client's order: unverified email -> EMAIL
 *     challenge; 2FA on -> TWO_FACTOR challenge (TOTP code); device never seen for this user ->
 *     DEVICE challenge (code mailed). Passing every check gives {token, user}. Confirming an email
 *     code also vouches for the device (both codes reach the same mailbox).
 *   - Challenge answers: wrong code -> 400 invalid_code; 5 wrong answers or 10 minutes void the
 *     challenge (410 challenge_expired). Resend mails a fresh code for the same challenge token.
 *   - Google: the client stand-in hands oauthGoogle an idToken "stub-google:<email>". That signs in
 *     the account with that email, or creates it (email verified, no password). Google vouches for
 *     the email and the device; 2FA still applies. Any other idToken -> 401 invalid_id_token.
 *   - Username claim codes reserve a username (see POST /__dev/reserve-username); register or
 *     Google sign-in with a matching usernameClaimCode gives the new account that username.
 *
 * Chat rules (the chats tab):
 *   - Groups, channels and DMs share one record with per-member state: role, pinnedAt, mutedAt,
 *     unread (a message from someone else adds one), dmTrustState, hidden. GET /api/groups/my
 *     scope=all lists the member's chats; scope=loginRequests the DMs whose own trust state is
 *     UNTRUSTED_BY_LOGIN or TRUSTED_BY_LOGIN (nickname requests).
 *   - A DM opened through search (POST /api/chats/dm) is TRUSTED for the opener and starts as a
 *     nickname request (UNTRUSTED_BY_LOGIN) for the peer. A code request (POST /api/phone-requests
 *     with the peer's handshakeCode from POST /api/auth/handshake-code), once accepted, opens a DM
 *     trusted on both sides. A targeted group invite (POST /api/groups/:id/invite {username}) shows
 *     in the invitee's incoming invites until accepted or declined.
 *   - Deleting a DM or an owned group removes it for everyone; leaving removes only the member.
 *   - Joining: GET /api/groups/public/:usernameOrPublicId, POST /api/groups/:id/join, and an
 *     invite token's preview and join (/api/groups/invites/:token/preview|join). A plain join to a
 *     PRIVATE group is a join request (state pending) until an admin approves it; a banned user
 *     is refused (403) until unbanned. An owner hands the group over with POST /promote.
 *   - Contact invite links (ONE_TIME or REUSABLE with maxUses): create, list, revoke; preview and
 *     redeem open a DM trusted on both sides with the link's owner.
 *   - Channels: a user's profile names as its community the channel they own and show
 *     in the profile; a paid channel (PUT /api/groups/:id/plans) refuses a plain join (402) and
 *     POST /api/groups/:id/subscribe pays the plan from the wallet to the owner (402 when short).
 *     Gifts (POST /api/groups/:id/gifts) move hearts from the sender to the owner and are listed
 *     newest first.
 *   - Events: message:new to every member's sockets; group:updated on trust changes, edits and deletion;
 *     requests:phone_changed / login_changed / group_invites_changed to the user whose list changed.
 *
 * Call rules: a call rings the other DM member (call:incoming); media goes over the /anon room the
 * call names and the binary relay /call-relay/v1; billing meters each paying side by started
 * minute from its wallet (POST /api/calls/:id/billing/*, sponsor request/respond as call:billing:*).
 *
 * Test hooks (not part of the app's API, all under /__dev):
 *   GET  /__dev/outbox?email=a@b.c   mail "sent" to that address: {email, code, latest, messages}
 *                                    (code = newest code; latest = newest code per kind:
 *                                    email_verification, device_verification, password_reset)
 *   GET  /__dev/totp?email=a@b.c     the current 2FA code of that account {code, secret}
 *   POST /__dev/reserve-username     {username, claimCode?} -> {username, claimCode}
 *   POST /__dev/notify               {email, title, createdAt?, groupId?} -> a SYSTEM notification for that account
 *   POST /__dev/web-login            {userAgent?} -> {qrValue}: a browser's sign-in QR for the app to approve
 *   POST /__dev/credit               {email, amount} -> {balance}: adds hearts to that account's wallet
 *   POST /__dev/plus                 {email, active?} -> {plusActive}: grants (or ends) Melrarix Plus
 *   POST /__dev/media                {email, caption, bytes?, durationMs?, soundId?, photo?} -> a published feed video (or photo) of that account
 *   GET  /__dev/feed                 what the feed recorded: {views, reports, mediaIds, byteRequests, donations}
 *   POST /__dev/reset                drops all state
 *
 * Layout: store + helpers, then route tables by area (auth, profile, whisper, ...); a new route is
 * one route(METHOD, '/api/path/:param', handler) line plus its handler. Realtime (socket.io) and the
 * plain WebSocket endpoints come last: the reserve tunnel /tunnel/v1 (the app's tunnel modes carry
 * its REST calls and realtime streams over it, to these same routes and namespaces).
 */
'use strict';

const http = require('node:http');
const crypto = require('node:crypto');
const { Server: SocketIoServer } = require('socket.io');
const { WebSocketServer, WebSocket } = require('ws');

const HOST = '127.0.0.1';
const PORT = Number(process.env.PORT || 8787);
const BASE_URL = `http://${HOST}:${PORT}`;
const CODE_TTL_MS = 10 * 60 * 1000;
const MAX_CODE_ATTEMPTS = 5;
const SERVER_SECRET = crypto.randomBytes(32); // signs call relay tokens

// ---------------------------------------------------------------------------------------------
// In-memory store
// ---------------------------------------------------------------------------------------------

let db;
function resetDb() {
  db = {
    nextUserId: 1,
    users: new Map(),            // id -> user record
    sessions: new Map(),         // bearer token -> {token, userId, deviceId, createdAt}
    challenges: new Map(),       // challenge token -> {type, userId, deviceId, code, passed, attempts, expiresAt}
    resetCodes: new Map(),       // email -> {code, attempts, expiresAt}
    reservedUsernames: new Map([['admin', null], ['support', null], ['melrarix', null]]), // username -> claim code (null: never)
    bootstrapKeys: new Map(),    // userId -> {publicKey, updatedAt}
    anonRooms: new Map(),        // roomId -> {secret, createdAt, deliveryMode}
    anonMessages: [],            // {id, roomId, senderTag, kind, content, payload, storageKey, createdAt, ackedAt}
    anonBlobs: new Map(),        // storage key -> encrypted blob (Buffer)
    nextId: 1,                   // ids of groups, messages and requests
    groups: new Map(),           // id -> group record (DMs too), see newGroup()
    messages: [],                // {id, groupId, senderId, content, createdAt}
    phoneRequests: new Map(),    // id -> {id, fromId, toId, message, createdAt}
    groupInvites: new Map(),     // id -> {id, groupId, inviterId, inviteeId, token, createdAt}
    handshakeCodes: new Map(),   // code -> userId
    contactInvites: new Map(),   // id -> {id, code, ownerId, type, maxUses, usesCount, redeemedBy: Set, createdAt, revokedAt}
    outbox: [],                  // {id, to, kind, code, subject, createdAt}
    follows: new Set(),          // "followerId>followeeId"
    blocks: new Set(),           // "blockerId>blockedId"
    webLogins: new Map(),        // QR value -> {qrValue, userAgent, expiresAt}, see POST /__dev/web-login
    reports: [],                 // {id, reporterId, userId, type, reason, comment, createdAt}
    nextNotificationId: 1,
    notifications: [],           // {id, userId, category, title, subtitle, createdAt, readAt, actorId, ...NotificationItemDto fields}
    calls: new Map(),            // callId -> KSMP call, see POST /api/calls
    uploads: new Map(),          // storage key -> {key, ownerId, fileName, mimeType, fileSize, sourceHash, bytes}, see /api/uploads/presign
    nextAttachmentId: 1,
  };
}
resetDb();

const now = () => new Date().toISOString();
const randomCode = () => String(crypto.randomInt(0, 1000000)).padStart(6, '0');
const randomToken = () => crypto.randomBytes(32).toString('hex');
const normEmail = (s) => String(s || '').trim().toLowerCase();
const USERNAME_RE = /^[a-z0-9._]{2,30}$/;

function hashPassword(password, salt = crypto.randomBytes(16).toString('hex')) {
  return `${salt}:${crypto.scryptSync(String(password), salt, 32).toString('hex')}`;
}
function checkPassword(password, stored) {
  if (!stored) return false;
  const [salt, hash] = stored.split(':');
  const probe = crypto.scryptSync(String(password), salt, 32);
  return crypto.timingSafeEqual(probe, Buffer.from(hash, 'hex'));
}
function sameSecret(a, b) {
  const x = Buffer.from(String(a ?? '')), y = Buffer.from(String(b ?? ''));
  return x.length === y.length && crypto.timingSafeEqual(x, y);
}

function findUserByEmail(email) {
  const e = normEmail(email);
  for (const u of db.users.values()) if (u.email === e) return u;
  return null;
}
function findUserByUsername(username) {
  for (const u of db.users.values()) if (u.profile.username === username) return u;
  return null;
}
function findUserByReferral(code) {
  for (const u of db.users.values()) if (u.referralCode === code) return u;
  return null;
}

function createUser({ email, password = null, emailVerified = false }) {
  const id = db.nextUserId++;
  const user = {
    id,
    publicId: `u${crypto.randomBytes(6).toString('hex')}`,
    email: normEmail(email),
    passwordHash: password == null ? null : hashPassword(password),
    emailVerified,
    twoFactorEnabled: false,
    twoFactorSecret: null,
    pendingTwoFactorSecret: null,
    referralCode: crypto.randomBytes(4).toString('hex').toUpperCase(),
    referredBy: null,
    devices: new Map(),          // deviceId -> {deviceId, createdAt, lastSeenAt, deviceModel, deviceOS, deviceOSVersion}
    profile: { name: null, username: null, avatar: null, bio: null, link: null, style: null },
    createdAt: now(),
  };
  db.users.set(id, user);
  return user;
}

/** UserDto as the client reads it. needsOnboarding holds until the profile has a name and a username. */
function userDto(u) {
  return {
    id: u.id,
    publicId: u.publicId,
    email: u.email,
    phoneNumber: null,
    handshakeCode: [...db.handshakeCodes].find(([, id]) => id === u.id)?.[0] || null,
    ironCircleEnabled: !!u.ironCircleEnabled,
    autoAcceptHandshakeRequests: !!u.autoAcceptHandshakeRequests,
    twoFactorEnabled: u.twoFactorEnabled,
    emailVerified: u.emailVerified,
    hasAppleSignIn: false,
    profile: profileDto(u),
  };
}
function profileDto(u) {
  const p = u.profile;
  return { ...p, needsOnboarding: !(p.name && p.username) };
}

/** The outbox stands in for mail: tests read codes back through GET /__dev/outbox. */
function sendMail(to, kind, code) {
  const subjects = {
    email_verification: 'Confirm your email',
    device_verification: 'New device sign-in',
    password_reset: 'Password reset',
  };
  db.outbox.push({ id: db.outbox.length + 1, to: normEmail(to), kind, code, subject: subjects[kind] || kind, createdAt: now() });
}

// ---------------------------------------------------------------------------------------------
// HTTP plumbing: tiny router, JSON in/out, errors
// ---------------------------------------------------------------------------------------------

class HttpError extends Error {
  constructor(status, code, message) { super(message); this.status = status; this.code = code; }
}
const fail = (status, code, message) => { throw new HttpError(status, code, message); };

const routes = [];
/** route('GET', '/api/x/:id', handler, {auth: false}); handlers get ctx and return the JSON body. */
function route(method, path, handler, { auth = true } = {}) {
  const keys = [];
  const re = new RegExp('^' + path.replace(/:(\w+)/g, (_, k) => { keys.push(k); return '([^/]+)'; }) + '/?$');
  routes.push({ method, re, keys, handler, auth });
}

/** reason: the status line's reason phrase (an error's message, which Retrofit's HttpException carries); else the standard one. */
function sendJson(res, status, body, reason) {
  const text = JSON.stringify(body ?? {});
  res.writeHead(status, reason?.replace(/[^\t\x20-\x7e]/g, ''), {
    'Content-Type': 'application/json; charset=utf-8',
    'Content-Length': Buffer.byteLength(text),
    'Cache-Control': 'no-store',
  });
  res.end(text);
}

async function readBody(req) {
  const chunks = [];
  for await (const c of req) chunks.push(c);
  return Buffer.concat(chunks);
}

function sessionFromRequest(req) {
  const m = /^Bearer\s+(.+)$/i.exec(req.headers.authorization || '');
  return m ? db.sessions.get(m[1].trim()) || null : null;
}

/** The device the request comes from, as the app's headers describe it. */
function deviceFromRequest(req) {
  return {
    deviceId: String(req.headers['x-device-id'] || 'unknown-device'),
    deviceModel: req.headers['x-device-model'] || null,
    deviceOS: req.headers['x-device-os'] || null,
    deviceOSVersion: req.headers['x-device-os-version'] || null,
  };
}

async function handle(req, res) {
  const url = new URL(req.url, BASE_URL);
  try {
    const match = routes
      .filter((r) => r.re.test(url.pathname))
      .find((r) => r.method === req.method);
    if (!match) {
      console.warn(`[stub] no route: ${req.method} ${url.pathname}`);
      fail(404, 'not_found', `No route ${req.method} ${url.pathname}`);
    }
    const params = {};
    const m = match.re.exec(url.pathname);
    match.keys.forEach((k, i) => { params[k] = decodeURIComponent(m[i + 1]); });
    const raw = await readBody(req);
    let body = {};
    if (raw.length && /json/i.test(req.headers['content-type'] || '')) {
      try { body = JSON.parse(raw.toString('utf8')); } catch { fail(400, 'bad_json', 'Request body is not valid JSON'); }
    }
    const session = sessionFromRequest(req);
    const user = session ? db.users.get(session.userId) : null;
    if (match.auth && !user) fail(401, 'unauthorized', 'Not signed in');
    if (session) touchDevice(user, session.deviceId);
    // A handler may set ctx.status (default 200) and returns the JSON body.
    const ctx = { req, res, url, params, query: Object.fromEntries(url.searchParams), body: body || {}, raw, session, user, device: deviceFromRequest(req), status: 200 };
    const result = await match.handler(ctx);
    if (res.headersSent) return; // the handler wrote its own reply (byte ranges)
    // A Buffer is a blob download (presigned URLs), sent as is.
    if (Buffer.isBuffer(result)) return res.writeHead(ctx.status, { 'Content-Type': 'application/octet-stream', 'Cache-Control': 'no-store' }).end(result);
    sendJson(res, ctx.status, result);
  } catch (err) {
    if (err instanceof HttpError) return sendJson(res, err.status, { code: err.code, message: err.message }, err.message);
    console.error('[stub] error', err);
    sendJson(res, 500, { code: 'internal', message: 'Internal error' }, 'Internal error');
  }
}

function touchDevice(user, deviceId) {
  const d = user && user.devices.get(deviceId);
  if (d) d.lastSeenAt = now();
}

// ---------------------------------------------------------------------------------------------
// Auth: register, login, challenges, Google, password reset, me, logout, 2FA setup
// ---------------------------------------------------------------------------------------------

function newChallenge(type, user, device, passed) {
  const token = randomToken();
  const ch = { token, type, userId: user.id, device, passed: new Set(passed), code: null, attempts: 0, expiresAt: Date.now() + CODE_TTL_MS };
  if (type !== 'TWO_FACTOR') {
    ch.code = randomCode();
    sendMail(user.email, type === 'EMAIL' ? 'email_verification' : 'device_verification', ch.code);
  }
  db.challenges.set(token, ch);
  return ch;
}

function issueSession(user, device) {
  const token = randomToken();
  db.sessions.set(token, { token, userId: user.id, deviceId: device.deviceId, createdAt: now() });
  const known = user.devices.get(device.deviceId);
  user.devices.set(device.deviceId, { ...device, createdAt: known?.createdAt || now(), lastSeenAt: now() });
  return token;
}

/**
 * The next step of a sign-in, in the order SessionViewModel.handleAuthResponse checks them: email,
 * then two-factor, then device. `passed` holds the checks this sign-in attempt already cleared.
 */
function authStep(user, device, passed = []) {
  const done = new Set(passed);
  if (!user.emailVerified) {
    const ch = newChallenge('EMAIL', user, device, done);
    return { requiresEmailVerification: true, emailVerificationToken: ch.token, message: 'Enter the code we sent to your email.' };
  }
  if (user.twoFactorEnabled && !done.has('2fa')) {
    const ch = newChallenge('TWO_FACTOR', user, device, done);
    return { requiresTwoFactor: true, twoFactorToken: ch.token, message: 'Enter the code from your authenticator app.' };
  }
  if (!user.devices.has(device.deviceId) && !done.has('device')) {
    const ch = newChallenge('DEVICE', user, device, done);
    return { requiresDeviceVerification: true, deviceVerificationToken: ch.token, message: 'New device: enter the code we sent to your email.' };
  }
  return { token: issueSession(user, device), user: userDto(user) };
}

/** Looks up a live challenge of the given type by token (field names per the request DTOs). */
function takeChallenge(token, type) {
  const ch = token && db.challenges.get(String(token));
  if (!ch || (type && ch.type !== type)) fail(400, 'invalid_token', 'Verification session not found. Sign in again.');
  if (Date.now() > ch.expiresAt || ch.attempts >= MAX_CODE_ATTEMPTS) {
    db.challenges.delete(ch.token);
    fail(410, 'challenge_expired', 'The code has expired. Sign in again.');
  }
  return ch;
}

function answerChallenge(ch, code) {
  const user = db.users.get(ch.userId);
  const ok = ch.type === 'TWO_FACTOR' ? verifyTotp(user.twoFactorSecret, code) : sameSecret(ch.code, String(code || '').trim());
  if (!ok) {
    ch.attempts += 1;
    fail(400, 'invalid_code', 'Wrong code.');
  }
  db.challenges.delete(ch.token);
  return user;
}

/** Referral and username-claim codes shared by register and Google sign-up; checked before creating. */
function checkSignupCodes(referralCode, usernameClaimCode) {
  let referrer = null, claimed = null;
  if (referralCode) {
    referrer = findUserByReferral(String(referralCode).trim().toUpperCase());
    if (!referrer) fail(400, 'invalid_referral_code', 'Referral code not found.');
  }
  if (usernameClaimCode) {
    const code = String(usernameClaimCode).trim().toLowerCase();
    for (const [name, c] of db.reservedUsernames) if (c && c === code) claimed = name;
    if (!claimed) fail(400, 'invalid_claim_code', 'Username claim code not found.');
  }
  return { referrer, claimed };
}
function applySignupCodes(user, { referrer, claimed }) {
  if (referrer) user.referredBy = referrer.id;
  if (claimed) { db.reservedUsernames.delete(claimed); user.profile.username = claimed; }
}

route('POST', '/api/auth/register', ({ body, device }) => {
  const email = normEmail(body.email);
  if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) fail(400, 'invalid_email', 'Enter a valid email.');
  if (typeof body.password !== 'string' || body.password.length < 6) fail(400, 'weak_password', 'Password must be at least 6 characters.');
  if (findUserByEmail(email)) fail(409, 'email_taken', 'An account with this email already exists.');
  const codes = checkSignupCodes(body.referralCode, body.usernameClaimCode);
  const user = createUser({ email, password: body.password });
  applySignupCodes(user, codes);
  const ch = newChallenge('EMAIL', user, device, []);
  return { ok: true, user: null, requiresEmailVerification: true, emailVerificationToken: ch.token, message: 'Verification code sent to your email.' };
}, { auth: false });

route('POST', '/api/auth/login', ({ body, device }) => {
  const user = findUserByEmail(body.email);
  if (!user || !checkPassword(body.password ?? '', user.passwordHash)) fail(401, 'invalid_credentials', 'Wrong email or password.');
  return authStep(user, device);
}, { auth: false });

// The challenge request DTOs name their token field per type; "token" is accepted too, since
// SessionViewModel builds them with a token= argument.
route('POST', '/api/auth/email/confirm', ({ body }) => {
  const ch = takeChallenge(body.emailVerificationToken ?? body.token, 'EMAIL');
  const user = answerChallenge(ch, body.code);
  user.emailVerified = true;
  return authStep(user, ch.device, [...ch.passed, 'email', 'device']);
}, { auth: false });

route('POST', '/api/auth/2fa/login', ({ body }) => {
  const ch = takeChallenge(body.twoFactorToken ?? body.token, 'TWO_FACTOR');
  const user = answerChallenge(ch, body.code);
  return authStep(user, ch.device, [...ch.passed, '2fa']);
}, { auth: false });

route('POST', '/api/auth/device/confirm', ({ body }) => {
  const ch = takeChallenge(body.deviceVerificationToken ?? body.token, 'DEVICE');
  const user = answerChallenge(ch, body.code);
  return authStep(user, ch.device, [...ch.passed, 'device']);
}, { auth: false });

/** Mails a fresh code for a pending email (or device) challenge; the token stays the same. */
route('POST', '/api/auth/email/resend', ({ body }) => {
  const ch = takeChallenge(body.emailVerificationToken ?? body.deviceVerificationToken ?? body.token);
  if (ch.type === 'TWO_FACTOR') fail(400, 'not_resendable', 'Two-factor codes come from your authenticator app.');
  ch.code = randomCode();
  ch.attempts = 0;
  ch.expiresAt = Date.now() + CODE_TTL_MS;
  sendMail(db.users.get(ch.userId).email, ch.type === 'EMAIL' ? 'email_verification' : 'device_verification', ch.code);
  return { ok: true };
}, { auth: false });

route('POST', '/api/auth/oauth/google', ({ body, device }) => {
  const m = /^stub-google:(.+@.+)$/.exec(String(body.idToken || '').trim());
  if (!m) fail(401, 'invalid_id_token', 'Google sign-in failed.');
  let user = findUserByEmail(m[1]);
  if (!user) {
    const codes = checkSignupCodes(body.referralCode, body.usernameClaimCode);
    user = createUser({ email: m[1], emailVerified: true });
    applySignupCodes(user, codes);
  }
  user.emailVerified = true;
  return authStep(user, device, ['email', 'device']);
}, { auth: false });

route('POST', '/api/auth/password/reset/request', ({ body }) => {
  const user = findUserByEmail(body.email);
  if (user) {
    const code = randomCode();
    db.resetCodes.set(user.email, { code, attempts: 0, expiresAt: Date.now() + CODE_TTL_MS });
    sendMail(user.email, 'password_reset', code);
  }
  // Same answer whether or not the account exists.
  return { ok: true, message: 'If the account exists, we sent a code to its email.' };
}, { auth: false });

route('POST', '/api/auth/password/reset/confirm', ({ body }) => {
  const user = findUserByEmail(body.email);
  const entry = user && db.resetCodes.get(user.email);
  if (!entry || Date.now() > entry.expiresAt || entry.attempts >= MAX_CODE_ATTEMPTS) fail(400, 'invalid_code', 'Wrong or expired code.');
  if (!sameSecret(entry.code, String(body.code || '').trim())) { entry.attempts += 1; fail(400, 'invalid_code', 'Wrong or expired code.'); }
  if (typeof body.newPassword !== 'string' || body.newPassword.length < 6) fail(400, 'weak_password', 'Password must be at least 6 characters.');
  db.resetCodes.delete(user.email);
  user.passwordHash = hashPassword(body.newPassword);
  user.emailVerified = true;
  revokeSessions((s) => s.userId === user.id); // a reset signs every device out
  return { ok: true, message: 'Password updated.' };
}, { auth: false });

route('GET', '/api/auth/me', ({ user }) => ({ user: userDto(user) }));

// The client only drops its token locally; this route exists so a test can end a session server-side.
route('POST', '/api/auth/logout', ({ session }) => {
  revokeSessions((s) => s.token === session.token);
  return { ok: true };
});

function revokeSessions(predicate) {
  for (const s of [...db.sessions.values()]) {
    if (!predicate(s)) continue;
    db.sessions.delete(s.token);
    disconnectSocketsOfToken(s.token);
  }
}

// 2FA (TOTP, RFC 6238: SHA-1, 6 digits, 30 s). Setup is here so the TWO_FACTOR challenge is reachable.
const B32 = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ234567';
function base32Encode(buf) {
  let bits = '', out = '';
  for (const b of buf) bits += b.toString(2).padStart(8, '0');
  for (let i = 0; i < bits.length; i += 5) out += B32[parseInt(bits.slice(i, i + 5).padEnd(5, '0'), 2)];
  return out;
}
function base32Decode(s) {
  let bits = '';
  for (const c of s.replace(/=+$/, '').toUpperCase()) bits += B32.indexOf(c).toString(2).padStart(5, '0');
  const bytes = [];
  for (let i = 0; i + 8 <= bits.length; i += 8) bytes.push(parseInt(bits.slice(i, i + 8), 2));
  return Buffer.from(bytes);
}
function totp(secret, step = Math.floor(Date.now() / 30000)) {
  const msg = Buffer.alloc(8);
  msg.writeBigUInt64BE(BigInt(step));
  const h = crypto.createHmac('sha1', base32Decode(secret)).update(msg).digest();
  const o = h[h.length - 1] & 0xf;
  return String((h.readUInt32BE(o) & 0x7fffffff) % 1000000).padStart(6, '0');
}
function verifyTotp(secret, code) {
  if (!secret) return false;
  const step = Math.floor(Date.now() / 30000);
  return [-1, 0, 1].some((d) => sameSecret(totp(secret, step + d), String(code || '').trim()));
}

route('POST', '/api/auth/2fa/setup', ({ user }) => {
  user.pendingTwoFactorSecret = base32Encode(crypto.randomBytes(20));
  const label = encodeURIComponent(`Melrarix:${user.email}`);
  return { secret: user.pendingTwoFactorSecret, otpauthUrl: `otpauth://totp/${label}?secret=${user.pendingTwoFactorSecret}&issuer=Melrarix` };
});
route('POST', '/api/auth/2fa/confirm', ({ user, body }) => {
  if (!verifyTotp(user.pendingTwoFactorSecret, body.code)) fail(400, 'invalid_code', 'Wrong code.');
  user.twoFactorSecret = user.pendingTwoFactorSecret;
  user.pendingTwoFactorSecret = null;
  user.twoFactorEnabled = true;
  return { twoFactorEnabled: true };
});
route('POST', '/api/auth/2fa/disable', ({ user, body }) => {
  if (!user.twoFactorEnabled) return { twoFactorEnabled: false };
  if (!verifyTotp(user.twoFactorSecret, body.code)) fail(400, 'invalid_code', 'Wrong code.');
  user.twoFactorEnabled = false;
  user.twoFactorSecret = null;
  return { twoFactorEnabled: false };
});

// ---------------------------------------------------------------------------------------------
// Profile: username availability, first-run setup, profile update
// ---------------------------------------------------------------------------------------------

/** null when `username` is free for `user` (with `claimCode` for a reserved one), else a reason. */
function usernameProblem(username, user, claimCode) {
  if (!USERNAME_RE.test(username)) return 'invalid';
  const owner = findUserByUsername(username);
  if (owner && owner.id !== user?.id) return 'taken';
  if (db.reservedUsernames.has(username)) {
    const code = db.reservedUsernames.get(username);
    if (!code || code !== String(claimCode || '').trim().toLowerCase()) return 'reserved';
  }
  return null;
}
const USERNAME_MESSAGES = {
  invalid: 'Username: 2-30 lowercase Latin letters, digits, "." and "_".',
  taken: 'This username is taken.',
  reserved: 'This username is reserved.',
};

route('GET', '/api/auth/username/:username', ({ params, query, session }) => {
  const user = session ? db.users.get(session.userId) : null;
  const problem = usernameProblem(params.username.trim(), user, query.claimCode);
  return { available: !problem, reason: problem ? USERNAME_MESSAGES[problem] : null };
}, { auth: false });

/**
 * Applies profile fields; undefined fields are left alone, null clears (except name/username).
 * Accepts the field aliases some callers send (displayName/firstName, familyClaimCode/claimCode).
 */
function applyProfile(user, body) {
  const p = user.profile;
  const name = body.name ?? body.displayName ?? body.firstName;
  const claimCode = body.usernameClaimCode ?? body.claimCode ?? body.familyClaimCode;
  if (name !== undefined && name !== null) {
    const n = String(name).trim();
    if (!n || n.length > 64) fail(400, 'invalid_name', 'Name must be 1-64 characters.');
    p.name = n;
  }
  if (body.username !== undefined && body.username !== null) {
    const u = String(body.username).trim();
    if (u !== p.username) {
      const problem = usernameProblem(u, user, claimCode);
      if (problem) fail(problem === 'invalid' ? 400 : 409, `username_${problem}`, USERNAME_MESSAGES[problem]);
      db.reservedUsernames.delete(u);
      p.username = u;
    }
  }
  for (const k of ['avatar', 'bio', 'link']) {
    if (body[k] !== undefined) p[k] = body[k] === null || body[k] === '' ? null : String(body[k]);
  }
  if (p.bio && p.bio.length > 500) fail(400, 'invalid_bio', 'Bio is limited to 500 characters.');
  if (body.style !== undefined) p.style = body.style && typeof body.style === 'object' ? { ...(p.style || {}), ...body.style } : null;
  // user is extra to UpdateProfileResponse: ProfileEditScreen reads .user from it.
  return { message: 'Profile updated.', profile: profileDto(user), user: userDto(user) };
}

route('PUT', '/api/auth/profile', ({ user, body }) => applyProfile(user, body));

// Profile photo: a multipart upload whose "avatar" part is the JPEG; the server keeps the bytes and
// the profile's avatar becomes the absolute URL that serves them back.
function multipartFile(req, raw, name) {
  const boundary = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(req.headers['content-type'] || '');
  if (!boundary) fail(400, 'bad_upload', 'Expected a multipart upload.');
  const sep = Buffer.from(`--${boundary[1] || boundary[2]}`);
  for (let at = raw.indexOf(sep); at >= 0;) {
    const next = raw.indexOf(sep, at + sep.length);
    if (next < 0) break;
    const part = raw.subarray(at + sep.length + 2, next - 2);
    const headerEnd = part.indexOf('\r\n\r\n');
    if (headerEnd >= 0 && new RegExp(`name="${name}"`).test(part.subarray(0, headerEnd).toString('utf8'))) return part.subarray(headerEnd + 4);
    at = next;
  }
  fail(400, 'bad_upload', `No "${name}" part in the upload.`);
}
route('POST', '/api/auth/avatar', ({ req, raw, user }) => {
  const bytes = multipartFile(req, raw, 'avatar');
  if (!bytes.length) fail(400, 'empty_avatar', 'The image is empty.');
  db.avatars ??= new Map();
  const file = `${user.id}-${crypto.randomBytes(4).toString('hex')}.jpg`;
  db.avatars.set(file, Buffer.from(bytes));
  user.profile.avatar = `${BASE_URL}/avatars/${file}`;
  return { message: 'Avatar updated.', profile: profileDto(user), user: userDto(user) };
});
route('GET', '/avatars/:file', ({ params }) => db.avatars?.get(params.file) || fail(404, 'not_found', 'No such image.'), { auth: false });

// MelrarixApiService.setupProfile: ProfileSetupScreen's first-run SetupProfileRequest{name, username, claimCode}.
route('POST', '/api/auth/profile/setup', ({ user, body }) => {
  if (!body.name || !String(body.name).trim()) fail(400, 'invalid_name', 'Name is required.');
  if (!body.username) fail(400, 'username_invalid', USERNAME_MESSAGES.invalid);
  return applyProfile(user, body);
});

// ---------------------------------------------------------------------------------------------
// Whisper bootstrap keys (RemoteWhisperBootstrapManager)
// ---------------------------------------------------------------------------------------------

route('PUT', '/api/whisper/bootstrap-key', ({ user, body }) => {
  const publicKey = String(body.publicKey || '').trim();
  if (!publicKey) fail(400, 'invalid_key', 'publicKey is required.');
  db.bootstrapKeys.set(user.id, { publicKey, updatedAt: now() });
  return { userId: user.id, ...db.bootstrapKeys.get(user.id) };
});

route('GET', '/api/whisper/bootstrap-key/:userId', ({ params }) => {
  const id = Number(params.userId);
  const key = db.bootstrapKeys.get(id);
  if (!key) fail(404, 'not_found', 'This user has no bootstrap key.');
  return { userId: id, ...key };
});

// ---------------------------------------------------------------------------------------------
// Follows and activity notifications (notifications tab, follow back)
// ---------------------------------------------------------------------------------------------

/** Stores a notification for userId; actor is the user whose action caused it (none for system). */
function notify(userId, category, title, { actor = null, createdAt = now(), ...extra } = {}) {
  const n = { id: db.nextNotificationId++, userId, category, title, subtitle: null, createdAt, readAt: null, actorId: actor?.id ?? null, isSystem: category === 'SYSTEM', ...extra };
  db.notifications.push(n);
  return n;
}
function notificationDto({ userId, actorId, ...n }) {
  const a = actorId != null && db.users.get(actorId);
  return { ...n, actor: a ? { id: a.id, username: a.profile.username, name: a.profile.name, avatar: a.profile.avatar } : null };
}
function targetUser(params) {
  const u = db.users.get(Number(params.userId));
  if (!u) fail(404, 'not_found', 'User not found.');
  return u;
}
const followCount = (pick, id) => [...db.follows].filter((f) => Number(f.split('>')[pick]) === id).length;

// Newest first; category filters, limit caps. The period is the client's own filter.
route('GET', '/api/notifications', ({ user, query }) => {
  const category = query.category ? String(query.category).toUpperCase() : null;
  const items = db.notifications
    .filter((n) => n.userId === user.id && (!category || n.category === category))
    .sort((a, b) => Date.parse(b.createdAt) - Date.parse(a.createdAt) || b.id - a.id)
    .slice(0, Math.min(Number(query.limit) || 50, 200));
  return { items: items.map(notificationDto) };
});

route('POST', '/api/notifications/:id/read', ({ user, params }) => {
  const n = db.notifications.find((x) => x.id === Number(params.id) && x.userId === user.id);
  if (!n) fail(404, 'not_found', 'Notification not found.');
  n.readAt = n.readAt || now();
  return { ok: true };
});

route('POST', '/api/users/:userId/follow', ({ user, params }) => {
  const target = targetUser(params);
  if (target.id === user.id) fail(400, 'cannot_follow_self', 'You cannot follow yourself.');
  const key = `${user.id}>${target.id}`;
  if (!db.follows.has(key)) {
    db.follows.add(key);
    notify(target.id, 'SUBSCRIPTIONS', 'New follower', { actor: user, entityType: 'user', entityId: user.id, routeKind: 'profile' });
  }
  return { ok: true, following: true };
});

route('DELETE', '/api/users/:userId/follow', ({ user, params }) => {
  db.follows.delete(`${user.id}>${targetUser(params).id}`);
  return { ok: true, following: false };
});

// Counts seen by the caller: isFollowing is whether the caller follows that user.
route('GET', '/api/users/:userId/stats', ({ user, params }) => {
  const target = targetUser(params);
  return { followers: followCount(1, target.id), following: followCount(0, target.id), likes: ownerCount(feedDb().likes, target.id), reposts: ownerCount(feedDb().reposts, target.id), isFollowing: db.follows.has(`${user.id}>${target.id}`) };
});

// Followers / following of a user, filtered by q over name and username; isFollowing is the caller's.
function followList(user, params, query, pick) {
  const target = targetUser(params);
  const q = String(query.q || '').trim().toLowerCase();
  return { items: [...db.follows].map((f) => f.split('>').map(Number)).filter((f) => f[1 - pick] === target.id)
    .map((f) => db.users.get(f[pick])).filter((u) => u && (!q || `${u.profile.name || ''} ${u.profile.username || ''}`.toLowerCase().includes(q)))
    .map((u) => ({ id: u.id, username: u.profile.username, name: u.profile.name, avatar: u.profile.avatar, isFollowing: db.follows.has(`${user.id}>${u.id}`) })) };
}
route('GET', '/api/users/:userId/followers', ({ user, params, query }) => followList(user, params, query, 0));
route('GET', '/api/users/:userId/following', ({ user, params, query }) => followList(user, params, query, 1));

// The profile's media lists: a user's videos shown in the profile and the ones they reposted (newest first) with the follow
// counts and the likes their videos got; the caller's liked videos; the caller's favourite sounds.
route('GET', '/api/media/user/:userId', ({ user, params }) => {
  const target = targetUser(params), own = [...feedDb().media.values()].filter((m) => m.ownerId === target.id);
  const reposted = [...feedDb().media.values()].filter((m) => m.ownerId !== target.id && m.state === 'PUBLISHED' && feedDb().reposts.has(`${target.id}>${m.id}`));
  const shown = own.filter((m) => m.state === 'PUBLISHED' && (m.showInProfile !== false || target.id === user.id)).concat(reposted).sort((a, b) => b.id - a.id);
  return { items: shown.map((m) => mediaDto(m, user)), followers: followCount(1, target.id), following: followCount(0, target.id),
    likes: ownerCount(feedDb().likes, target.id), processingCount: own.filter((m) => m.state !== 'PUBLISHED').length };
});
route('GET', '/api/media/liked', ({ user }) => ({ items: [...feedDb().media.values()].filter((m) => feedDb().likes.has(`${user.id}>${m.id}`)).sort((a, b) => b.id - a.id).map((m) => mediaDto(m, user)) }));
route('GET', '/api/sounds/favorites', ({ user }) => ({ items: [...feedDb().sounds.values()].filter((x) => feedDb().favoriteSounds.has(`${user.id}>${x.id}`)).map((x) => soundDto(x, user)) }));

// Account security: signed-in devices (revoking one ends its sessions) and account deletion.
route('GET', '/api/auth/devices', ({ user, session }) => ({
  devices: [...user.devices.values()].map((d) => ({ ...d, isCurrent: d.deviceId === session.deviceId })),
}));
route('POST', '/api/auth/devices/:deviceId/revoke', ({ user, params }) => {
  if (!user.devices.delete(params.deviceId)) fail(404, 'not_found', 'Device not found.');
  revokeSessions((s) => s.userId === user.id && s.deviceId === params.deviceId);
  return { ok: true };
});
route('DELETE', '/api/auth/me', ({ user }) => {
  revokeSessions((s) => s.userId === user.id);
  for (const f of [...db.follows]) if (f.split('>').map(Number).includes(user.id)) db.follows.delete(f);
  db.notifications = db.notifications.filter((n) => n.userId !== user.id);
  db.users.delete(user.id);
  return { ok: true };
});

route('GET', '/api/profile/public/:usernameOrId', ({ user, params }) => {
  const key = params.usernameOrId;
  const u = /^\d+$/.test(key) ? db.users.get(Number(key)) : findUserByUsername(key);
  if (!u) fail(404, 'not_found', 'User not found.');
  const { needsOnboarding, ...profile } = profileDto(u);
  // The community is the channel its owner chose to show in the profile.
  const ch = [...db.groups.values()].find((g) => g.type === 'channel' && g.ownerId === u.id && g.showChannelInProfile === true);
  const community = ch ? { id: ch.id, name: ch.name, description: ch.description || null, avatar: ch.avatar || null, visibility: ch.visibility,
    createdAt: ch.createdAt, membersCount: ch.members.size, isMember: !!(user && ch.members.has(user.id)), owner: { name: u.profile.name, username: u.profile.username } } : null;
  return { profile, community };
});

// ---------------------------------------------------------------------------------------------
// Profile 2: public profile actions (block, report), account security, privacy, hearts wallet
// ---------------------------------------------------------------------------------------------

// Blocking also ends the blocker's follow of that user.
function blockState(user, params, block) {
  const target = targetUser(params);
  const key = `${user.id}>${target.id}`;
  if (block === true) { db.blocks.add(key); db.follows.delete(key); }
  if (block === false) db.blocks.delete(key);
  return { ok: true, blocked: db.blocks.has(key) };
}
route('POST', '/api/users/:id/block', ({ user, params }) => blockState(user, { userId: params.id }, true));
route('GET', '/api/users/:id/block', ({ user, params }) => blockState(user, { userId: params.id }));
route('DELETE', '/api/users/:id/block', ({ user, params }) => blockState(user, { userId: params.id }, false));
route('POST', '/api/users/:id/report', ({ user, params, body }) => {
  const target = targetUser({ userId: params.id });
  db.reports.push({ id: db.reports.length + 1, reporterId: user.id, userId: target.id, type: body.type, reason: body.reason ?? null, comment: body.comment ?? null, createdAt: now() });
  return {};
});

// Email change: a code mailed to the new address; the same PUT confirms when the body carries a code.
function takeAccountCode(user, key, code) {
  const pending = user[key];
  if (!pending || pending.expiresAt < Date.now()) fail(400, 'code_expired', 'Request a new code.');
  if (++pending.attempts > MAX_CODE_ATTEMPTS || !sameSecret(pending.code, String(code || '').trim())) fail(400, 'invalid_code', 'Wrong code.');
  user[key] = null;
  return pending;
}
route('PUT', '/api/auth/email', ({ user, body }) => {
  if (body.code != null) {
    const pending = takeAccountCode(user, 'emailChange', body.code);
    if (findUserByEmail(pending.email)) fail(409, 'email_taken', 'This email is already in use.');
    user.email = pending.email;
    user.emailVerified = true;
    return { email: user.email };
  }
  const email = normEmail(body.email);
  if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) fail(400, 'invalid_email', 'Enter a valid email.');
  if (findUserByEmail(email)) fail(409, 'email_taken', 'This email is already in use.');
  user.emailChange = { email, code: randomCode(), attempts: 0, expiresAt: Date.now() + CODE_TTL_MS };
  sendMail(email, 'email_change', user.emailChange.code);
  return { pendingEmail: email, sent: true, ttlMinutes: CODE_TTL_MS / 60000 };
});

// Password change: a code mailed to the account's address, then the new password with it.
route('POST', '/api/auth/password/change/request', ({ user }) => {
  user.passwordChange = { code: randomCode(), attempts: 0, expiresAt: Date.now() + CODE_TTL_MS };
  sendMail(user.email, 'password_change', user.passwordChange.code);
  return { sent: true, ttlMinutes: CODE_TTL_MS / 60000 };
});
route('POST', '/api/auth/password/change/confirm', ({ user, body }) => {
  if (String(body.newPassword || '').length < 6) fail(400, 'weak_password', 'The password needs at least 6 characters.');
  takeAccountCode(user, 'passwordChange', body.code);
  user.passwordHash = hashPassword(body.newPassword);
  return { message: 'Password changed.' };
});

// Web sign-in: a browser shows a QR (here from POST /__dev/web-login); the app approves it, which opens
// a web session; sessions end when revoked or after inactivityDays without use.
const WEB_POLICY_DAYS = [1, 3, 7, 30];
function webSessions(user) {
  user.webPolicyDays = user.webPolicyDays || 3;
  const limit = Date.now() - user.webPolicyDays * 86400000;
  return {
    inactivityDays: user.webPolicyDays,
    optionsDays: WEB_POLICY_DAYS,
    sessions: [...(user.webSessions || new Map()).values()].filter((w) => !w.revokedAt && Date.parse(w.lastSeenAt) >= limit),
  };
}
route('GET', '/api/auth/web/sessions', ({ user }) => webSessions(user));
route('PUT', '/api/auth/web/sessions/policy', ({ user, body }) => {
  if (!WEB_POLICY_DAYS.includes(body.inactivityDays)) fail(400, 'invalid_policy', 'Unsupported timeout.');
  user.webPolicyDays = body.inactivityDays;
  const { sessions, ...policy } = webSessions(user);
  return policy;
});
route('POST', '/api/auth/web/sessions/:deviceId/revoke', ({ user, params }) => {
  const w = user.webSessions && user.webSessions.get(params.deviceId);
  if (!w || w.revokedAt) fail(404, 'not_found', 'Web session not found.');
  w.revokedAt = w.endedAt = now();
  w.isActive = false;
  return {};
});
route('POST', '/api/auth/web/approve', ({ user, body }) => {
  const login = db.webLogins.get(String(body.qrValue || '').trim());
  if (!login || login.expiresAt < Date.now()) fail(400, 'invalid_qr', 'This QR code is not valid any more.');
  db.webLogins.delete(login.qrValue);
  user.webSessions = user.webSessions || new Map();
  const deviceId = `web-${crypto.randomBytes(6).toString('hex')}`;
  user.webSessions.set(deviceId, { deviceId, createdAt: now(), lastSeenAt: now(), lastUserAgent: login.userAgent, isActive: true });
  return {};
});
// IronCircle: the account's switch for mutual-only requests.
route('PUT', '/api/auth/iron-circle', ({ user, body }) => {
  user.ironCircleEnabled = !!body.enabled;
  return { ironCircleEnabled: user.ironCircleEnabled };
});

// TargetFeed consent: the terms and the two personalization opt-outs, per account.
const feedConsent = (user) => user.feedConsent || { termsAccepted: false, feedPersonalizationDisabled: false, adsPersonalizationDisabled: false };
route('GET', '/api/profile/feed-consent', ({ user }) => feedConsent(user));
route('PUT', '/api/profile/feed-consent', ({ user, body }) => {
  user.feedConsent = { termsAccepted: !!body.termsAccepted, feedPersonalizationDisabled: !!body.feedPersonalizationDisabled, adsPersonalizationDisabled: !!body.adsPersonalizationDisabled };
  return feedConsent(user);
});

// Hearts wallet: a balance per account; a transfer names the recipient by id, public id or username.
// The bonus part (restrictedBonus) stays in the balance but cannot be sent to others.
// appAccountToken ties Play purchases to this account (BillingFlowParams obfuscatedAccountId).
route('GET', '/api/wallet', ({ user }) => ({ balance: user.hearts || 0, restrictedBonusBalance: user.restrictedBonus || 0, appAccountToken: (user.appAccountToken ??= crypto.randomUUID()) }));
route('POST', '/api/wallet/transfer', ({ user, body }) => {
  const to = body.recipientId != null ? db.users.get(Number(body.recipientId))
    : body.recipientPublicId ? [...db.users.values()].find((u) => u.publicId === body.recipientPublicId)
      : findUserByUsername(String(body.recipientUsername || '').trim().toLowerCase());
  if (!to) fail(404, 'not_found', 'Recipient not found.');
  if (to.id === user.id) fail(400, 'same_recipient', 'Cannot gift yourself.');
  const amount = Number(body.amount);
  if (!Number.isInteger(amount) || amount <= 0) fail(400, 'invalid_amount', 'Invalid amount.');
  if ((user.hearts || 0) < amount) fail(400, 'insufficient', 'Insufficient hearts.');
  if ((user.hearts || 0) - (user.restrictedBonus || 0) < amount) fail(400, 'restricted_bonus', 'Restricted bonus hearts cannot be sent.');
  const media = body.mediaId != null ? mediaOr404(body.mediaId) : null;
  user.hearts = (user.hearts || 0) - amount;
  to.hearts = (to.hearts || 0) + amount;
  walletTx(user, { source: 'transfer', type: 'transfer_out', title: 'Hearts sent', amount, isCredit: false, counterparty: to });
  walletTx(to, { source: 'transfer', type: 'transfer_in', title: 'Hearts received', amount, isCredit: true, counterparty: user });
  // A donation to a video is recorded on it and tells its owner.
  if (media) {
    const m = media;
    feedDb().donations.push({ mediaId: m.id, fromId: user.id, toId: to.id, amount, context: body.donationContext ?? null, createdAt: now() });
    notify(to.id, 'DONATIONS', 'Donation', { actor: user, entityType: 'media', entityId: m.id, donationHearts: amount });
  }
  return { balance: user.hearts, transferredAmount: amount, requestedAmount: amount };
});
// Wallet history: every credit and debit is written here by the route that moves the hearts.
function walletTx(user, { counterparty = null, ...tx }) {
  db.walletTxs ??= [];
  const id = db.walletTxs.length + 1;
  db.walletTxs.push({ id, publicId: `tx-${id}`, userId: user.id, createdAt: now(), subtitle: null, ...tx,
    counterparty: counterparty && { id: counterparty.id, name: counterparty.profile.name, username: counterparty.profile.username, avatar: counterparty.profile.avatar } });
}
// Newest first; cursor = the last id of the previous page; filter incoming / outgoing / subscriptions.
route('GET', '/api/wallet/transactions', ({ user, query }) => {
  const keep = { incoming: (t) => t.isCredit, outgoing: (t) => !t.isCredit, subscriptions: (t) => t.source === 'subscription' }[query.filter] || (() => true);
  const items = (db.walletTxs || []).filter((t) => t.userId === user.id && keep(t) && (!query.cursor || t.id < Number(query.cursor)))
    .sort((a, b) => b.id - a.id).slice(0, Math.min(Number(query.limit) || 20, 100)).map(({ userId, ...t }) => t);
  return { items };
});
// Early bonus: the first EARLY_BONUS_MAX_USER_ID accounts may claim it once; it is credited as restricted bonus hearts.
const EARLY_BONUS_MAX_USER_ID = 1000, EARLY_BONUS_AMOUNT = 50;
const earlyBonus = (user) => ({ eligible: user.id <= EARLY_BONUS_MAX_USER_ID, claimed: !!user.earlyBonusClaimedAt, amount: EARLY_BONUS_AMOUNT, maxUserId: EARLY_BONUS_MAX_USER_ID, claimedAt: user.earlyBonusClaimedAt || null });
route('GET', '/api/wallet/early-bonus', ({ user }) => earlyBonus(user));
route('POST', '/api/wallet/early-bonus/claim', ({ user }) => {
  const status = earlyBonus(user);
  if (!status.eligible) fail(403, 'not_eligible', 'This account is not eligible for the early bonus.');
  if (status.claimed) fail(409, 'already_claimed', 'The early bonus was already claimed.');
  user.earlyBonusClaimedAt = now();
  user.hearts = (user.hearts || 0) + EARLY_BONUS_AMOUNT;
  user.restrictedBonus = (user.restrictedBonus || 0) + EARLY_BONUS_AMOUNT;
  walletTx(user, { source: 'bonus', type: 'early_bonus', title: 'Early bonus', amount: EARLY_BONUS_AMOUNT, isCredit: true });
  return { balance: user.hearts, creditedAmount: EARLY_BONUS_AMOUNT, status: earlyBonus(user) };
});
// Paid channel subscriptions of the account (user.walletSubs); auto-renew is the only thing changed here.
const walletSubOr404 = (user, id) => (user.walletSubs || []).find((s) => s.id === Number(id)) || fail(404, 'not_found', 'Subscription not found.');
const walletSubDto = ({ idempotencyKey, paymentId, ...sub }) => sub;
route('GET', '/api/wallet/subscriptions', ({ user }) => ({ items: (user.walletSubs || []).map(walletSubDto) }));
route('GET', '/api/wallet/subscriptions/:id', ({ user, params }) => walletSubDto(walletSubOr404(user, params.id)));
route('PATCH', '/api/wallet/subscriptions/:id/auto-renew', ({ user, params, body }) => {
  const sub = walletSubOr404(user, params.id);
  if (sub.isLifetime) fail(400, 'lifetime', 'A lifetime subscription does not renew.');
  sub.autoRenew = body.autoRenew === true;
  sub.nextChargeAt = sub.autoRenew ? sub.currentPeriodEnd : null;
  return walletSubDto(sub);
});
// Paid channels: the owner sets plans; subscribing pays the plan's price in hearts to the owner, makes
// the subscriber a member and writes the subscription the wallet lists (renewing unless lifetime).
const channelOr404 = (id) => db.groups.get(Number(id)) || fail(404, 'not_found', 'Chat not found');
route('GET', '/api/groups/:groupId/plans', ({ user, params }) => {
  const g = channelOr404(params.groupId);
  const sub = (user.walletSubs || []).find((x) => x.groupId === g.id);
  return { groupId: g.id, isPaid: !!g.isPaid, paidGraceDays: g.paidGraceDays || 0, trialDays: g.trialDays ?? null, showPaidBadge: g.showPaidBadge ?? null,
    isOwner: g.ownerId === user.id, plans: g.plans || [],
    subscription: sub ? { id: sub.id, status: sub.status, planId: sub.planId, isLifetime: sub.isLifetime, currentPeriodEnd: sub.currentPeriodEnd, graceUntil: sub.graceUntil, autoRenew: sub.autoRenew } : null };
});
route('PUT', '/api/groups/:groupId/plans', ({ user, params, body }) => {
  const g = adminGroup(user, params.groupId);
  g.plans = (body.plans || []).map((p, i) => ({ id: p.id || (db.nextPlanId = (db.nextPlanId || 0) + 1), title: p.title ?? null, priceStars: Number(p.priceStars),
    periodDays: p.isLifetime ? null : Number(p.periodDays) || 30, isLifetime: !!p.isLifetime, isActive: p.isActive !== false, sortOrder: p.sortOrder ?? i }));
  for (const k of ['isPaid', 'paidGraceDays', 'trialDays', 'showPaidBadge']) if (body[k] !== undefined && body[k] !== null) g[k] = body[k];
  return { ok: true, plans: g.plans };
});
route('POST', '/api/groups/:groupId/subscribe', ({ user, params, body }) => {
  const g = channelOr404(params.groupId);
  const known = (user.walletSubs || []).find((x) => x.idempotencyKey === body.idempotencyKey && body.idempotencyKey);
  if (known) return { ok: true, subscription: { id: known.id, status: known.status, planId: known.planId, isLifetime: known.isLifetime, currentPeriodEnd: known.currentPeriodEnd, autoRenew: known.autoRenew }, paymentId: known.paymentId };
  const plan = (g.plans || []).find((p) => p.id === Number(body.planId) && p.isActive) || fail(404, 'plan_not_found', 'Plan not found.');
  if ((user.hearts || 0) < plan.priceStars) fail(402, 'insufficient_hearts', 'Not enough hearts.');
  const owner = db.users.get(g.ownerId);
  user.hearts -= plan.priceStars;
  if (owner) owner.hearts = (owner.hearts || 0) + plan.priceStars;
  const periodEnd = plan.isLifetime ? null : new Date(Date.now() + plan.periodDays * 86400000).toISOString();
  const sub = { id: (db.nextWalletSubId = (db.nextWalletSubId || 0) + 1), groupId: g.id, groupName: g.name, groupAvatar: g.avatar || null, groupType: g.type,
    planId: plan.id, planTitle: plan.title, planPriceStars: plan.priceStars, planPeriodDays: plan.periodDays, planIsLifetime: plan.isLifetime,
    status: 'ACTIVE', autoRenew: !plan.isLifetime, isLifetime: plan.isLifetime, currentPeriodEnd: periodEnd, trialEndsAt: null, graceUntil: null,
    nextChargeAt: plan.isLifetime ? null : periodEnd, canceledAt: null, createdAt: now(), idempotencyKey: body.idempotencyKey || null };
  (user.walletSubs ??= []).push(sub);
  walletTx(user, { source: 'subscription', type: 'subscription_payment', title: g.name || 'Subscription', amount: plan.priceStars, isCredit: false, counterparty: owner, subscriptionId: sub.id, subscriptionGroupId: g.id, subscriptionPlanId: plan.id });
  if (owner) walletTx(owner, { source: 'subscription', type: 'subscription_income', title: g.name || 'Subscription', amount: plan.priceStars, isCredit: true, counterparty: user, subscriptionId: sub.id, subscriptionGroupId: g.id, subscriptionPlanId: plan.id });
  if (!g.members.has(user.id)) addMember(g, user.id);
  sub.paymentId = db.walletTxs.length;
  return { ok: true, subscription: { id: sub.id, status: sub.status, planId: sub.planId, isLifetime: sub.isLifetime, currentPeriodEnd: sub.currentPeriodEnd, autoRenew: sub.autoRenew }, paymentId: sub.paymentId };
});
// Hearts packs sold through Google Play. Verification would ask Play whether the token is a real,
// unconsumed purchase; this server cannot reach Play, so it refuses every token (nothing is credited).
const IAP_PRODUCTS = [{ productId: 'hearts_100', hearts: 100 }, { productId: 'hearts_500', hearts: 500 }, { productId: 'hearts_1200', hearts: 1200 }];
route('GET', '/api/wallet/iap/products', () => ({ items: IAP_PRODUCTS }));
route('POST', '/api/wallet/iap/verify', ({ body }) => {
  if (!IAP_PRODUCTS.some((p) => p.productId === body.productId)) fail(400, 'unknown_product', 'Unknown product.');
  fail(402, 'purchase_not_verified', 'The purchase could not be verified with Google Play.');
});
// Paid DMs by username: who may write first (everyone, or paying the price for the first or every message).
const PUBLIC_DM_MODES = ['ALLOW_ALL', 'PAID_FIRST_MESSAGE', 'PAID_EVERY_MESSAGE'];
const publicDmPolicy = (user) => user.publicDmPolicy || { mode: 'ALLOW_ALL', priceHearts: 0 };
route('GET', '/api/users/public-dm-policy', ({ user }) => publicDmPolicy(user));
route('PATCH', '/api/users/public-dm-policy', ({ user, body }) => {
  if (!PUBLIC_DM_MODES.includes(body.mode)) fail(400, 'invalid_mode', 'Unknown mode.');
  const price = Number(body.priceHearts);
  if (body.mode !== 'ALLOW_ALL' && (!Number.isInteger(price) || price < 1 || price > 50000)) fail(400, 'invalid_price', 'The price must be 1 to 50000 hearts.');
  user.publicDmPolicy = { mode: body.mode, priceHearts: body.mode === 'ALLOW_ALL' ? 0 : price };
  return user.publicDmPolicy;
});
// SafeKid: the account's cloud copy of the device's SafeKid settings; writing null deletes it.
route('GET', '/api/safekid/settings', ({ user }) => user.safeKid || { settings: null, updatedAt: null });
route('PUT', '/api/safekid/settings', ({ user, body }) => {
  user.safeKid = body.settings && typeof body.settings === 'object' ? { settings: body.settings, updatedAt: now() } : null;
  return user.safeKid || { settings: null, updatedAt: null };
});
// Publish defaults for new videos; applyToExisting also rewrites the account's published videos.
const publishSettings = (user) => user.publishSettings || { audience: 'everyone', showInProfile: true, allowLikes: true, allowComments: true, allowReposts: true };
route('GET', '/api/media/publish-settings', ({ user }) => ({ settings: publishSettings(user) }));
route('PUT', '/api/media/publish-settings', ({ user, body }) => {
  if (!AUDIENCES.includes(body.audience)) fail(400, 'invalid_audience', 'Unknown audience.');
  const next = { audience: body.audience };
  for (const k of ['showInProfile', 'allowLikes', 'allowComments', 'allowReposts']) next[k] = body[k] !== false;
  user.publishSettings = next;
  let updatedCount = 0;
  if (body.applyToExisting !== false) {
    for (const m of feedDb().media.values()) if (m.ownerId === user.id) { Object.assign(m, next); updatedCount++; }
  }
  return { settings: next, updatedCount };
});
// Referrals: every account has a standard code; Plus accounts may buy custom codes (one active at a
// time). A code is applied once per account: both sides are credited at once and the inviter's
// history lists the invitee.
const REFERRAL_INVITE_REWARD = 50, REFERRAL_INVITEE_REWARD = 25;
// One price rule, by length: the purchase charges it; the summary names the price from which codes start (5-12 characters).
const customCodePrice = (length) => (length >= 5 ? 1000 : { 4: 2000, 3: 10000, 2: 25000, 1: 50000 }[length]);
const allCustomCodes = () => [...db.users.values()].flatMap((u) => (u.customCodes || []).map((c) => ({ ...c, owner: u })));
function referralOwner(code) {
  const c = String(code || '').trim().toUpperCase();
  const custom = allCustomCodes().find((x) => x.code === c && x.isActive);
  if (custom) return custom.owner;
  const std = findUserByReferral(c);
  return std && !std.standardReferralDisabled ? std : null;
}
function referralSummary(user) {
  const invitees = [...db.users.values()].filter((u) => u.referredBy === user.id);
  const rewarded = invitees.filter((u) => u.referralApplied?.status === 'REWARDED');
  const active = (user.customCodes || []).find((c) => c.isActive);
  const inviter = user.referredBy != null ? db.users.get(user.referredBy) : null;
  const plusActive = !!user.plusActive;
  return {
    code: user.referralCode, customCode: active?.code ?? null, standardDisabled: !!user.standardReferralDisabled,
    customCodePrice: customCodePrice(12), customCodes: user.customCodes || [], inviteReward: REFERRAL_INVITE_REWARD, inviteeReward: REFERRAL_INVITEE_REWARD,
    plusRequired: true, plusActive, referralCodeOperational: true, canManageCustomCodes: plusActive, canApplyReferralCode: user.referredBy == null,
    appliedReferralCode: user.referralApplied?.code ?? null, appliedReferralStatus: user.referralApplied?.status ?? null,
    appliedReferralInviterId: inviter?.id ?? null, appliedReferralCreatedAt: user.referralApplied?.createdAt ?? null, appliedReferralRewardedAt: user.referralApplied?.rewardedAt ?? null,
    stats: { invited: invitees.length, rewarded: rewarded.length, pending: invitees.length - rewarded.length, totalHearts: rewarded.length * REFERRAL_INVITE_REWARD },
    history: invitees.map((u) => ({ name: u.profile.name || u.profile.username || u.email, status: u.referralApplied?.status || 'PENDING', amount: String(u.referralApplied?.status === 'REWARDED' ? REFERRAL_INVITE_REWARD : 0) })),
  };
}
route('GET', '/api/referrals/me', ({ user }) => referralSummary(user));
route('POST', '/api/referrals/apply', ({ user, body }) => {
  if (user.referredBy != null) fail(409, 'already_applied', 'A referral code was already applied.');
  const inviter = referralOwner(body.code);
  if (!inviter) fail(404, 'invalid_referral_code', 'Referral code not found.');
  if (inviter.id === user.id) fail(400, 'own_code', 'You cannot apply your own code.');
  const at = now();
  user.referredBy = inviter.id;
  user.referralApplied = { code: String(body.code).trim().toUpperCase(), status: 'REWARDED', createdAt: at, rewardedAt: at };
  inviter.hearts = (inviter.hearts || 0) + REFERRAL_INVITE_REWARD;
  user.hearts = (user.hearts || 0) + REFERRAL_INVITEE_REWARD;
  walletTx(inviter, { source: 'referral', type: 'referral_reward', title: 'Referral reward', amount: REFERRAL_INVITE_REWARD, isCredit: true, counterparty: user });
  walletTx(user, { source: 'referral', type: 'referral_bonus', title: 'Referral bonus', amount: REFERRAL_INVITEE_REWARD, isCredit: true, counterparty: inviter });
  return { ok: true, code: user.referralApplied.code, status: 'REWARDED', createdAt: at };
});
const customCodeProblem = (code) => (/^[A-Z0-9]{1,12}$/.test(code) ? null : 'Codes are 1-12 letters or digits.');
route('POST', '/api/referrals/custom-code/check', ({ user, body }) => {
  const code = String(body.code || '').trim().toUpperCase();
  const problem = customCodeProblem(code);
  if (problem) return { available: false, owned: false, reason: problem };
  const owned = (user.customCodes || []).some((c) => c.code === code);
  const taken = owned || !!findUserByReferral(code) || allCustomCodes().some((c) => c.code === code);
  return { available: !taken, owned, reason: taken && !owned ? 'This code is taken.' : null };
});
route('POST', '/api/referrals/custom-code/purchase', ({ user, body }) => {
  if (!user.plusActive) fail(403, 'plus_required', 'Custom codes need an active Plus subscription.');
  const code = String(body.code || '').trim().toUpperCase();
  const problem = customCodeProblem(code);
  if (problem) fail(400, 'invalid_code', problem);
  if (findUserByReferral(code) || allCustomCodes().some((c) => c.code === code)) fail(409, 'code_taken', 'This code is taken.');
  const price = customCodePrice(code.length);
  if ((user.hearts || 0) < price) fail(400, 'insufficient', 'Insufficient hearts.');
  user.hearts -= price;
  walletTx(user, { source: 'referral', type: 'custom_code', title: `Referral code ${code}`, amount: price, isCredit: false });
  user.customCodes = (user.customCodes || []).map((c) => ({ ...c, isActive: false }));
  user.customCodes.push({ id: (db.nextCustomCodeId = (db.nextCustomCodeId || 0) + 1), code, isActive: true, price, createdAt: now() });
  return { code, balance: user.hearts, price, standardDisabled: !!user.standardReferralDisabled };
});
route('POST', '/api/referrals/custom-code/active', ({ user, body }) => {
  const codes = user.customCodes || [];
  if (!codes.some((c) => c.id === Number(body.id))) fail(404, 'not_found', 'Code not found.');
  for (const c of codes) c.isActive = c.id === Number(body.id) ? body.active === true : body.active === true ? false : c.isActive;
  return { customCodes: codes };
});
route('POST', '/api/referrals/custom-code/standard', ({ user, body }) => {
  user.standardReferralDisabled = body.disabled === true;
  return { standardDisabled: user.standardReferralDisabled };
});
route('POST', '/__dev/credit', ({ body }) => {
  const user = findUserByEmail(body.email);
  if (!user) fail(404, 'not_found', 'No such account.');
  user.hearts = (user.hearts || 0) + Number(body.amount || 0);
  return { balance: user.hearts };
}, { auth: false });
// Plus is sold outside the app (nothing in the app buys it); tests grant it with this hook.
route('POST', '/__dev/plus', ({ body }) => {
  const user = findUserByEmail(body.email);
  if (!user) fail(404, 'not_found', 'No such account.');
  user.plusActive = body.active !== false;
  return { plusActive: user.plusActive };
}, { auth: false });
route('POST', '/__dev/web-login', ({ body }) => {
  const qrValue = `melrarix-web:${randomToken()}`;
  db.webLogins.set(qrValue, { qrValue, userAgent: body.userAgent || 'Browser', expiresAt: Date.now() + CODE_TTL_MS });
  return { qrValue };
}, { auth: false });

// ---------------------------------------------------------------------------------------------
// Feed (area H): videos, likes, reposts, views, reports, hidden authors, comments
// ---------------------------------------------------------------------------------------------

// Lives on db so /__dev/reset drops it with the rest.
const feedDb = () => (db.feed ??= { nextId: 1, media: new Map(), likes: new Set(), reposts: new Set(), views: [], reports: [], hidden: new Set(), comments: [],
  commentLikes: new Set(), byteRequests: [], sounds: new Map(), favoriteSounds: new Set(), donations: [] });
// Likes (or reposts) that the videos of one owner got.
const ownerCount = (set, ownerId) => [...set].filter((k) => feedDb().media.get(Number(k.split('>')[1]))?.ownerId === ownerId).length;
/** A video record; each video brings its own original sound, which other videos may reuse. */
function newMedia(ownerId, { caption = '', durationMs = null, bytes = null, mimeType = 'video/mp4', state = 'PUBLISHED', soundId = null } = {}) {
  const f = feedDb();
  const m = { id: f.nextId++, ownerId, caption, durationMs, bytes, mimeType, state, createdAt: now(), audience: 'everyone', showInProfile: true, allowLikes: true, allowComments: true, allowReposts: true };
  if (soundId != null && f.sounds.has(Number(soundId))) m.soundId = Number(soundId);
  else {
    // An original sound has no title of its own: the app names it after its author.
    const sound = { id: f.nextId++, title: null, ownerId, sourceMediaId: m.id, durationMs };
    f.sounds.set(sound.id, sound);
    m.soundId = sound.id;
  }
  f.media.set(m.id, m);
  return m;
}
function soundDto(x, viewer) {
  const owner = db.users.get(x.ownerId), f = feedDb();
  return { id: x.id, title: x.title, durationMs: x.durationMs, url: `${BASE_URL}/media/v${x.sourceMediaId}.mp4`,
    owner: { id: x.ownerId, username: owner?.profile.username ?? null, name: owner?.profile.name ?? null, avatar: null }, sourceMediaId: x.sourceMediaId,
    postsCount: [...f.media.values()].filter((m) => m.soundId === x.id && m.state === 'PUBLISHED').length,
    isFavorite: f.favoriteSounds.has(`${viewer.id}>${x.id}`), isOriginal: true };
}
function mediaOr404(id) {
  const m = feedDb().media.get(Number(id));
  if (!m) fail(404, 'not_found', 'Media not found.');
  return m;
}
function mediaDto(m, viewer) {
  const f = feedDb(), owner = db.users.get(m.ownerId);
  const count = (set) => [...set].filter((k) => k.endsWith(`>${m.id}`)).length;
  return {
    id: m.id, caption: m.caption, durationMs: m.durationMs, state: m.state, createdAt: m.createdAt,
    owner: { id: m.ownerId, username: owner?.profile.username ?? null, name: owner?.profile.name ?? null, avatar: null },
    // A photo post has a picture and no video resolutions.
    media: m.photo ? { resolutions: [], thumbnails: [{ id: m.id, url: `${BASE_URL}/media/p${m.id}.jpg` }] } : { resolutions: [{ key: `v${m.id}`, url: `${BASE_URL}/media/v${m.id}.mp4`, resolution: 720 }], thumbnails: [] },
    stats: { likesCount: count(f.likes), commentsCount: f.comments.filter((c) => c.mediaId === m.id).length, viewsCount: f.views.filter((v) => v.mediaId === m.id).length, repostsCount: count(f.reposts) },
    userActions: { liked: f.likes.has(`${viewer.id}>${m.id}`), reposted: f.reposts.has(`${viewer.id}>${m.id}`) },
    permissions: { audience: m.audience, showInProfile: m.showInProfile, allowLikes: m.allowLikes, allowComments: m.allowComments, allowReposts: m.allowReposts },
    sound: f.sounds.has(m.soundId) ? soundDto(f.sounds.get(m.soundId), viewer) : null,
  };
}
// Newest first, cursor = last item of the previous page; authors the caller hid are left out.
route('GET', '/api/media/feed', ({ user, query }) => {
  const f = feedDb();
  const all = [...f.media.values()].filter((m) => m.state === 'PUBLISHED' && !f.hidden.has(`${user.id}>${m.ownerId}`)).sort((a, b) => b.id - a.id);
  const start = query.cursorId ? all.findIndex((m) => m.id < Number(query.cursorId)) : 0;
  const page = start < 0 ? [] : all.slice(start, start + 10);
  const last = page[page.length - 1];
  return { items: page.map((m) => mediaDto(m, user)), nextCursor: page.length === 10 && all.indexOf(last) < all.length - 1 ? { cursorId: last.id, cursorCreatedAt: last.createdAt } : null };
});
function toggle(set, user, params) {
  const key = `${user.id}>${mediaOr404(params.mediaId).id}`;
  return set.delete(key) ? false : !!set.add(key);
}
route('POST', '/api/media/:mediaId/like', ({ user, params }) => {
  const liked = toggle(feedDb().likes, user, params);
  const m = mediaOr404(params.mediaId);
  if (liked && m.ownerId !== user.id) notify(m.ownerId, 'LIKES', 'New like', { actor: user, entityType: 'media', entityId: m.id, ownerId: m.ownerId, routeKind: 'media' });
  return { liked, created: liked, removed: liked ? 0 : 1 };
});
route('POST', '/api/media/:mediaId/repost', ({ user, params }) => {
  const reposted = toggle(feedDb().reposts, user, params);
  return { reposted, media: mediaDto(mediaOr404(params.mediaId), user) };
});
route('POST', '/api/media/:mediaId/view', ({ user, params, body }) => {
  feedDb().views.push({ mediaId: mediaOr404(params.mediaId).id, userId: user.id, ...body });
  return { ok: true };
});
route('POST', '/api/media/:mediaId/report', ({ user, params, body }) => {
  feedDb().reports.push({ mediaId: mediaOr404(params.mediaId).id, userId: user.id, type: body.type, comment: body.comment ?? null });
  return { ok: true };
});
route('POST', '/api/users/:userId/hide-content', ({ user, params }) => {
  feedDb().hidden.add(`${user.id}>${targetUser(params).id}`);
  return { ok: true };
});
route('DELETE', '/api/media/:mediaId', ({ user, params }) => {
  const m = mediaOr404(params.mediaId);
  if (m.ownerId !== user.id) fail(403, 'forbidden', 'Only the owner can delete this video.');
  feedDb().media.delete(m.id);
  return { ok: true };
});
function commentDto(c, viewer) {
  const u = db.users.get(c.userId), likes = [...feedDb().commentLikes].filter((k) => k.endsWith(`>${c.id}`));
  return { id: c.id, mediaId: c.mediaId, text: c.text, user: { id: c.userId, username: u?.profile.username ?? null, avatar: null },
    likesCount: likes.length, liked: likes.includes(`${viewer.id}>${c.id}`), parentId: c.parentId, threadRootId: c.rootId ?? c.id, createdAt: c.createdAt,
    repliesCount: feedDb().comments.filter((r) => r.rootId === c.id).length };
}
// Newest first, 20 a page; top-level comments unless parentId names a thread root, whose replies (at any depth) come back.
route('GET', '/api/media/:mediaId/comments', ({ user, params, query }) => {
  const mediaId = mediaOr404(params.mediaId).id, parentId = query.parentId ? Number(query.parentId) : null;
  const all = feedDb().comments.filter((c) => c.mediaId === mediaId && (c.rootId ?? null) === parentId).sort((a, b) => b.id - a.id);
  const page = all.filter((c) => !query.cursorId || c.id < Number(query.cursorId)).slice(0, 20);
  const last = page[page.length - 1];
  return { items: page.map((c) => commentDto(c, user)), nextCursor: last && last !== all[all.length - 1] ? { cursorId: last.id, cursorCreatedAt: last.createdAt } : null };
});
route('POST', '/api/media/:mediaId/comments', ({ user, params, body }) => {
  const f = feedDb(), text = String(body.text || '').trim();
  if (!text) fail(400, 'text_required', 'Comment text is required.');
  const parent = body.parentId != null ? f.comments.find((x) => x.id === Number(body.parentId)) : null;
  const c = { id: f.nextId++, mediaId: mediaOr404(params.mediaId).id, userId: user.id, text, parentId: parent?.id ?? null, rootId: parent ? (parent.rootId ?? parent.id) : null, createdAt: now() };
  f.comments.push(c);
  return { id: c.id, pendingReview: false };
});
function commentOr404(id) {
  const c = feedDb().comments.find((x) => x.id === Number(id));
  if (!c) fail(404, 'not_found', 'Comment not found.');
  return c;
}
route('GET', '/api/media/comments/:commentId', ({ user, params }) => ({ comment: commentDto(commentOr404(params.commentId), user) }));
route('POST', '/api/media/comments/:commentId/like', ({ user, params }) => { feedDb().commentLikes.add(`${user.id}>${commentOr404(params.commentId).id}`); return { ok: true }; });
route('DELETE', '/api/media/comments/:commentId/like', ({ user, params }) => { feedDb().commentLikes.delete(`${user.id}>${commentOr404(params.commentId).id}`); return { ok: true }; });
// An uploaded chat attachment's bytes; a video's bytes as uploaded, with the single byte ranges a player asks for (206 + Content-Range).
route('GET', '/media/:file', ({ params, req, res }) => {
  const upload = db.uploads.get(params.file);
  if (upload?.bytes) return upload.bytes;
  const m = feedDb().media.get(Number((/^v(\d+)\.mp4$/.exec(params.file) || [])[1]));
  if (!m || !m.bytes) fail(404, 'not_found', 'No such video.');
  feedDb().byteRequests.push({ mediaId: m.id, range: req.headers.range ?? null });
  const size = m.bytes.length, r = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
  let start = 0, end = size - 1;
  if (r) {
    start = r[1] === '' ? Math.max(0, size - Number(r[2])) : Number(r[1]);
    end = r[1] !== '' && r[2] !== '' ? Math.min(Number(r[2]), size - 1) : size - 1;
    if (start >= size || start > end) {
      res.writeHead(416, { 'Content-Range': `bytes */${size}`, 'Cache-Control': 'no-store' }).end();
      return;
    }
  }
  res.writeHead(r ? 206 : 200, { 'Content-Type': m.mimeType, 'Accept-Ranges': 'bytes', 'Content-Length': end - start + 1, 'Cache-Control': 'no-store',
    ...(r ? { 'Content-Range': `bytes ${start}-${end}/${size}` } : {}) });
  res.end(m.bytes.subarray(start, end + 1));
}, { auth: false });

// Search and the Top list: videos whose caption or author matches, newest first; Top ranks by likes.
function mediaPage(list, query, user, size = 20) {
  const start = query.cursorId ? list.findIndex((m) => m.id === Number(query.cursorId)) + 1 : 0;
  const page = list.slice(start, start + (Number(query.limit) || size)), last = page[page.length - 1];
  return { items: page.map((m) => mediaDto(m, user)), nextCursor: last && last !== list[list.length - 1] ? { cursorId: last.id, cursorCreatedAt: last.createdAt } : null };
}
const visibleMedia = (user) => [...feedDb().media.values()].filter((m) => m.state === 'PUBLISHED' && !feedDb().hidden.has(`${user.id}>${m.ownerId}`));
route('GET', '/api/media/search', ({ user, query }) => {
  const q = String(query.query || '').trim().toLowerCase().replace(/^@/, '');
  const found = q ? visibleMedia(user).filter((m) => [m.caption, db.users.get(m.ownerId)?.profile.username].some((v) => v && v.toLowerCase().includes(q))) : [];
  return mediaPage(found.sort((a, b) => b.id - a.id), query, user);
});
route('GET', '/api/media/explore', ({ user, query }) => {
  const likes = (m) => [...feedDb().likes].filter((k) => k.endsWith(`>${m.id}`)).length;
  return mediaPage(visibleMedia(user).sort((a, b) => likes(b) - likes(a) || b.id - a.id), query, user);
});

// Sounds: a sound and the published videos that use it (its own video first marked as the original).
function soundOr404(id) {
  const x = feedDb().sounds.get(Number(id));
  if (!x) fail(404, 'not_found', 'Sound not found.');
  return x;
}
route('GET', '/api/sounds/:soundId', ({ user, params }) => ({ sound: soundDto(soundOr404(params.soundId), user) }));
route('GET', '/api/sounds/:soundId/media', ({ user, params }) => {
  const x = soundOr404(params.soundId);
  const items = visibleMedia(user).filter((m) => m.soundId === x.id).sort((a, b) => b.id - a.id);
  return { items: items.map((m) => mediaDto(m, user)), originalMediaId: feedDb().media.has(x.sourceMediaId) ? x.sourceMediaId : null };
});
route('POST', '/api/sounds/:soundId/favorite', ({ user, params }) => { feedDb().favoriteSounds.add(`${user.id}>${soundOr404(params.soundId).id}`); return { ok: true }; });
route('DELETE', '/api/sounds/:soundId/favorite', ({ user, params }) => { feedDb().favoriteSounds.delete(`${user.id}>${soundOr404(params.soundId).id}`); return { ok: true }; });

// Publishing: the file goes up as multipart (POST /api/media), then publish makes it a feed video
// with its settings; PATCH settings edits them later (owner only).
function parseMultipart(raw, contentType) {
  const boundary = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(contentType || '');
  if (!boundary) fail(400, 'bad_multipart', 'Expected multipart/form-data.');
  const sep = Buffer.from(`--${boundary[1] || boundary[2]}`), parts = {};
  let pos = raw.indexOf(sep);
  while (pos >= 0) {
    const next = raw.indexOf(sep, pos + sep.length);
    if (next < 0) break;
    const part = raw.subarray(pos + sep.length + 2, next - 2), headEnd = part.indexOf('\r\n\r\n');
    const head = part.subarray(0, headEnd).toString('utf8'), name = /name="([^"]*)"/i.exec(head)?.[1];
    if (name) parts[name] = { data: part.subarray(headEnd + 4), filename: /filename="([^"]*)"/i.exec(head)?.[1] ?? null, type: /content-type:\s*([^\r\n]+)/i.exec(head)?.[1] ?? null };
    pos = next;
  }
  return parts;
}
route('POST', '/api/media', ({ user, req, raw }) => {
  const parts = parseMultipart(raw, req.headers['content-type']);
  const file = Object.values(parts).find((p) => p.filename != null);
  if (!file || !file.data.length) fail(400, 'file_required', 'A video file is required.');
  const text = (k) => parts[k]?.data.toString('utf8');
  const m = newMedia(user.id, { caption: text('caption') ?? '', durationMs: Number(text('durationMs')) || null, bytes: Buffer.from(file.data), mimeType: file.type || 'video/mp4', state: 'UPLOADED' });
  return { mediaId: m.id, storageKey: `v${m.id}.mp4`, mimeType: m.mimeType, size: m.bytes.length };
});
const AUDIENCES = ['everyone', 'followers', 'friends', 'private'];
function applyMediaSettings(m, body) {
  if (body.audience != null && !AUDIENCES.includes(body.audience)) fail(400, 'invalid_audience', 'Unknown audience.');
  if (body.caption != null) m.caption = String(body.caption);
  for (const k of ['audience', 'showInProfile', 'allowLikes', 'allowComments', 'allowReposts']) if (body[k] != null) m[k] = body[k];
}
function ownMedia(user, params) {
  const m = mediaOr404(params.mediaId);
  if (m.ownerId !== user.id) fail(403, 'forbidden', 'Only the owner can change this video.');
  return m;
}
route('POST', '/api/media/:mediaId/publish', ({ user, params, body }) => {
  const m = ownMedia(user, params);
  applyMediaSettings(m, body);
  m.state = 'PUBLISHED';
  return { media: mediaDto(m, user) };
});
route('PATCH', '/api/media/:mediaId/settings', ({ user, params, body }) => {
  const m = ownMedia(user, params);
  applyMediaSettings(m, body);
  return { media: mediaDto(m, user) };
});

// A published video (or photo) of that account: {email, caption, bytes? (base64), durationMs?, photo?} -> MediaItemDto.
route('POST', '/__dev/media', ({ body }) => {
  const owner = findUserByEmail(body.email);
  if (!owner) fail(404, 'not_found', 'No account with this email.');
  const m = newMedia(owner.id, { caption: String(body.caption || ''), durationMs: body.durationMs ?? null, bytes: body.bytes ? Buffer.from(body.bytes, 'base64') : null, soundId: body.soundId ?? null });
  m.photo = body.photo === true;
  return mediaDto(m, owner);
}, { auth: false });
// What the feed routes recorded: views, reports, ids of stored media.
route('GET', '/__dev/feed', () => ({ views: feedDb().views, reports: feedDb().reports, mediaIds: [...feedDb().media.keys()], byteRequests: feedDb().byteRequests, donations: feedDb().donations }), { auth: false });

// ---------------------------------------------------------------------------------------------
// FindMe: auto-accept of contact requests by code (the code itself is under contact requests)
// ---------------------------------------------------------------------------------------------

route('PUT', '/api/auth/handshake-auto-accept', ({ user, body }) => {
  user.autoAcceptHandshakeRequests = body.enabled === true;
  return { autoAcceptHandshakeRequests: user.autoAcceptHandshakeRequests };
});

// ---------------------------------------------------------------------------------------------
// KSMP calls (KSMPCallCoordinator): start, e2e accept/status, end; each step reaches the peer as call:*
// ---------------------------------------------------------------------------------------------

// db.calls: callId -> {callId, groupId, kind, roomId, roomSecret, e2eVersion, callerPubKey, calleePubKey, callerId, calleeId, signalRoute, expiresAt, status}
const callOf = (user, callId) => {
  const c = db.calls.get(callId);
  if (!c || (c.callerId !== user.id && c.calleeId !== user.id)) fail(404, 'call_not_found', 'Call not found');
  return c;
};
const callPayload = ({ calleePubKey, status, ...c }) => c;
// A call rings the group's other member. With e2e v1 and a caller key both sides derive the room
// secret (the payload carries none); otherwise the server hands one out.
route('POST', '/api/calls', ({ user, body }) => {
  const g = memberGroup(user, body.groupId);
  const calleeId = [...g.members.keys()].find((id) => id !== user.id) || fail(400, 'no_peer', 'Nobody to call');
  const e2e = body.e2eVersion === 1 && !!body.callerPubKey;
  const c = {
    callId: crypto.randomUUID(), groupId: g.id, kind: body.kind || 'VOICE', roomId: crypto.randomBytes(16).toString('hex'),
    roomSecret: e2e ? '' : randomToken(), e2eVersion: e2e ? 1 : null, callerPubKey: e2e ? body.callerPubKey : null,
    callerId: user.id, calleeId, signalRoute: body.signalRoute || null, expiresAt: new Date(Date.now() + 60000).toISOString(),
    calleePubKey: null, status: 'ringing',
  };
  db.calls.set(c.callId, c);
  emitToUser(calleeId, 'call:incoming', callPayload(c));
  return callPayload(c);
});
route('POST', '/api/calls/e2e/accept', ({ user, body }) => {
  const c = callOf(user, body.callId);
  if (c.calleeId !== user.id || c.status !== 'ringing') fail(409, 'call_not_ringing', 'Call is not ringing');
  Object.assign(c, { calleePubKey: body.calleePubKey, status: 'accepted' });
  emitToUser(c.callerId, 'call:e2e', { callId: c.callId, calleePubKey: c.calleePubKey });
  return { ok: true };
});
route('GET', '/api/calls/:callId/e2e/status', ({ user, params }) => {
  const c = callOf(user, params.callId);
  return { callId: c.callId, ready: !!c.calleePubKey, calleePubKey: c.calleePubKey, status: c.status };
});
route('POST', '/api/calls/:callId/end', ({ user, params, body }) => {
  const c = callOf(user, params.callId);
  c.status = 'ended';
  emitToUser(user.id === c.callerId ? c.calleeId : c.callerId, 'call:end', { callId: c.callId, by: user.id, reason: body.reason || null });
  return { ok: true };
});

// Call billing (CallHeartsBillingStore): each side that pays runs its own meter on the call, by
// started minute: from start, rate hearts for every minute begun while running; pause and end stop
// it. Hearts due leave the payer's wallet; what the wallet can't cover stays due and answers
// INSUFFICIENT_BALANCE. A sponsor request asks the other side to pay instead (call:billing:*).
// c.billing: userId -> {rate, audioRate, cryptoRate, isCheapest, runMs, since, charged, status}
function meterOf(user, c) {
  const m = (c.billing || {})[user.id];
  if (!m) fail(409, 'billing_not_started', 'Billing has not started');
  return m;
}
function settleMeter(user, c, m, status) {
  const runMs = m.runMs + (m.since ? Date.now() - m.since : 0);
  const due = m.rate * Math.max(1, Math.ceil(runMs / 60000));
  const take = Math.min(user.hearts || 0, due - m.charged);
  user.hearts = (user.hearts || 0) - take;
  m.charged += take;
  if (status) Object.assign(m, { status, runMs, since: status === 'running' ? m.since : null });
  const ok = m.charged >= due;
  return {
    ok, code: ok ? null : 'INSUFFICIENT_BALANCE', message: ok ? null : 'Not enough hearts for this call.',
    balance: user.hearts, chargedHearts: m.charged, dueHearts: due, requiredHearts: m.rate,
    ratePerMinute: m.rate, audioRatePerMinute: m.audioRate, cryptoRatePerMinute: m.cryptoRate,
    isCheapest: m.isCheapest, elapsedSec: Math.floor(runMs / 1000), callKind: c.kind,
  };
}
route('POST', '/api/calls/:callId/billing/start', ({ user, params, body }) => {
  const c = callOf(user, params.callId);
  const rate = Math.max(0, Number(body.ratePerMinute) || 0);
  c.billing = c.billing || {};
  const m = c.billing[user.id] || { runMs: 0, charged: 0 };
  Object.assign(m, {
    rate, audioRate: Number(body.audioRatePerMinute) || 0, cryptoRate: Number(body.cryptoRatePerMinute) || 0,
    isCheapest: !!body.isCheapest, since: Date.now(), status: 'running',
  });
  c.billing[user.id] = m;
  return settleMeter(user, c, m);
});
route('POST', '/api/calls/:callId/billing/tick', ({ user, params }) => {
  const c = callOf(user, params.callId);
  return settleMeter(user, c, meterOf(user, c));
});
for (const [path, status] of [['pause', 'paused'], ['end', 'ended']]) {
  route('POST', `/api/calls/:callId/billing/${path}`, ({ user, params }) => {
    const c = callOf(user, params.callId);
    return settleMeter(user, c, meterOf(user, c), status);
  });
}
const callPeerOf = (user, c) => (user.id === c.callerId ? c.calleeId : c.callerId);
route('POST', '/api/calls/:callId/billing/sponsor/request', ({ user, params }) => {
  const c = callOf(user, params.callId);
  c.sponsorRequestBy = user.id;
  emitToUser(callPeerOf(user, c), 'call:billing:sponsor_request', { callId: c.callId, from: user.id, to: callPeerOf(user, c) });
  return { ok: true };
});
route('POST', '/api/calls/:callId/billing/sponsor/respond', ({ user, params, body }) => {
  const c = callOf(user, params.callId);
  if (c.sponsorRequestBy !== callPeerOf(user, c)) fail(409, 'no_sponsor_request', 'Nobody asked you to pay for this call');
  c.sponsorRequestBy = null;
  // An accepted request stops the asker's meter: from now on the sponsor's own meter pays.
  const asker = callPeerOf(user, c), askerMeter = (c.billing || {})[asker];
  if (body.accept && askerMeter && askerMeter.status === 'running') settleMeter(db.users.get(asker), c, askerMeter, 'paused');
  emitToUser(callPeerOf(user, c), 'call:billing:sponsor_response', { callId: c.callId, from: user.id, to: callPeerOf(user, c), accept: !!body.accept });
  return { ok: true };
});

// ---------------------------------------------------------------------------------------------
// Test hooks (/__dev)
// ---------------------------------------------------------------------------------------------

route('GET', '/', () => ({ ok: true, name: 'melrarix stand-in server' }), { auth: false });

route('GET', '/__dev/outbox', ({ query }) => {
  const email = query.email ? normEmail(query.email) : null;
  const messages = db.outbox.filter((m) => !email || m.to === email).reverse();
  const latest = {};
  for (const m of messages) if (!(m.kind in latest)) latest[m.kind] = m.code;
  return { email, code: messages[0]?.code ?? null, latest, messages };
}, { auth: false });

route('GET', '/__dev/totp', ({ query }) => {
  const user = findUserByEmail(query.email);
  const secret = user && (user.twoFactorSecret || user.pendingTwoFactorSecret);
  if (!secret) fail(404, 'not_found', 'No 2FA secret for this email.');
  return { code: totp(secret), secret };
}, { auth: false });

route('POST', '/__dev/reserve-username', ({ body }) => {
  const username = String(body.username || '').trim();
  if (!USERNAME_RE.test(username)) fail(400, 'username_invalid', USERNAME_MESSAGES.invalid);
  const claimCode = String(body.claimCode || crypto.randomBytes(4).toString('hex')).trim().toLowerCase();
  db.reservedUsernames.set(username, claimCode);
  return { username, claimCode };
}, { auth: false });

// A system notice from the service, at createdAt if given (tests age notices with it); with
// groupId it is about that chat (a new message there), isDm as the chat stands, if it still does.
route('POST', '/__dev/notify', ({ body }) => {
  const user = findUserByEmail(body.email);
  if (!user) fail(404, 'not_found', 'No account with this email.');
  const groupId = body.groupId != null ? Number(body.groupId) : null;
  const chat = groupId != null ? db.groups.get(groupId) : null;
  const about = groupId != null ? { groupId, isDm: chat ? chat.type === 'DM' : null } : {};
  return notificationDto(notify(user.id, 'SYSTEM', String(body.title || 'Notice'), { createdAt: body.createdAt || now(), ...about }));
}, { auth: false });

route('POST', '/__dev/reset', () => {
  for (const s of db.sessions.values()) disconnectSocketsOfToken(s.token);
  resetDb();
  return { ok: true };
}, { auth: false });


// ---------------------------------------------------------------------------------------------
// Chats: groups, channels and DMs with per-member state (role, pin, mute, unread, DM trust)
// ---------------------------------------------------------------------------------------------

const LOGIN_STATES = ['UNTRUSTED_BY_LOGIN', 'TRUSTED_BY_LOGIN'];
function newGroup({ name, username = null, type, ownerId, visibility = null, commentsEnabled = null }) {
  const g = {
    id: db.nextId++, publicId: `g${crypto.randomBytes(6).toString('hex')}`, name, username, type,
    visibility, commentsEnabled, ownerId, members: new Map(), lastMessage: null, createdAt: now(),
  };
  db.groups.set(g.id, g);
  return g;
}
function addMember(g, userId, role = 'member', extra = {}) {
  g.members.set(userId, { role, joinedAt: now(), pinnedAt: null, mutedAt: null, unread: 0, dmTrustState: null, ...extra });
}
function memberGroup(user, id) {
  const g = db.groups.get(Number(id));
  if (!g || !g.members.has(user.id)) fail(404, 'not_found', 'Chat not found');
  return g;
}
/** GroupDto as this member sees it (for a DM: named after the peer). */
function groupDto(g, userId) {
  const m = g.members.get(userId) || {};
  const isDm = g.type === 'DM';
  const peerId = isDm ? [...g.members.keys()].find((id) => id !== userId) : null;
  const peer = peerId ? db.users.get(peerId) : null;
  const last = g.lastMessage;
  return {
    id: g.id, publicId: g.publicId, username: g.username, type: g.type, visibility: g.visibility,
    commentsEnabled: g.commentsEnabled, description: g.description || null, isDm, role: m.role, joinedAt: m.joinedAt, unread: m.unread,
    name: isDm ? (peer?.profile.name || peer?.profile.username || null) : g.name,
    peer: peer ? { id: peer.id, publicId: peer.publicId, username: peer.profile.username } : null,
    dmTrustState: m.dmTrustState, peerDmTrustState: peerId ? g.members.get(peerId)?.dmTrustState : null,
    pinnedAt: m.pinnedAt, mutedAt: m.mutedAt,
    lastMessage: last && { id: last.id, content: last.content, createdAt: last.createdAt, senderId: last.senderId },
    lastMessageAt: last?.createdAt || null, lastMessagePreview: last?.content || null,
    // A DM's protection is each side's own; a group's or channel's is the group's setting.
    contentProtectionEnabled: isDm ? !!m.contentProtectionEnabled : !!g.contentProtectionEnabled,
    peerContentProtectionEnabled: isDm ? !!g.members.get(peerId)?.contentProtectionEnabled : null,
    discussionGroupId: g.discussionGroupId ?? null, discussionForId: g.discussionForId ?? null, avatar: isDm ? null : g.avatar || null,
    showChannelInProfile: g.showChannelInProfile ?? null, showChannelUnderVideo: g.showChannelUnderVideo ?? null,
  };
}
function dmBetween(a, b) {
  return [...db.groups.values()].find((g) => g.type === 'DM' && g.members.has(a) && g.members.has(b));
}
/** Finds or opens the DM of two users; the peer's side starts with the given trust state. */
function openDm(a, b, peerTrust = 'TRUSTED') {
  let g = dmBetween(a, b);
  if (g) { for (const id of [a, b]) g.members.get(id).hidden = false; return g; }
  g = newGroup({ name: null, type: 'DM', ownerId: a });
  addMember(g, a, 'owner', { dmTrustState: 'TRUSTED' });
  addMember(g, b, 'owner', { dmTrustState: peerTrust });
  return g;
}
function postMessage(g, senderId, content, { replyToId = null, clientMessageId = null, attachments = null } = {}) {
  const files = (attachments || []).map((a) => messageAttachment(senderId, a));
  const m = { id: db.nextId++, groupId: g.id, senderId, content: String(content || ''), createdAt: now(), replyToId, clientMessageId, attachments: files };
  db.messages.push(m);
  g.lastMessage = m;
  for (const [id, mem] of g.members) if (id !== senderId) { mem.unread += 1; mem.hidden = false; }
  for (const id of g.members.keys()) emitToUser(id, 'message:new', messageDto(m, id));
  return messageDto(m, senderId);
}
function removeMember(g, userId) {
  g.members.delete(userId);
  if (g.members.size === 0) db.groups.delete(g.id);
  return { ok: true };
}
function deleteChat(g) {
  db.groups.delete(g.id);
  for (const id of g.members.keys()) emitToUser(id, 'group:updated', { groupId: g.id, group: { id: g.id, deleted: true } });
  return { ok: true };
}
const userOf = (id) => db.users.get(id) || fail(404, 'not_found', 'User not found');

route('GET', '/api/groups/my', ({ user, query }) => {
  const login = query.scope === 'loginRequests';
  const groups = [...db.groups.values()]
    .filter((g) => { const m = g.members.get(user.id); return m && !m.hidden && LOGIN_STATES.includes(m.dmTrustState) === login; })
    .slice(0, Number(query.limit) || 200)
    .map((g) => groupDto(g, user.id));
  return { groups };
});
route('POST', '/api/groups/create', ({ user, body }) => {
  const name = String(body.name || '').trim();
  if (!name) fail(400, 'invalid_name', 'Name is required');
  const type = String(body.type || 'group').toLowerCase() === 'channel' ? 'channel' : 'group';
  const username = body.username ? String(body.username).trim().toLowerCase() : null;
  if (username && [...db.groups.values()].some((g) => g.username === username)) fail(409, 'username_taken', 'Username is taken');
  const g = newGroup({ name, username, type, ownerId: user.id, visibility: body.visibility || null, commentsEnabled: body.commentsEnabled ?? null });
  addMember(g, user.id, 'owner');
  return { group: groupDto(g, user.id) };
});
route('POST', '/api/groups/:groupId/messages', ({ user, params, body }) => ({ data: postMessage(memberGroup(user, params.groupId), user.id, body.content, body) }));
route('POST', '/api/groups/:groupId/pin', ({ user, params, body }) => {
  const m = memberGroup(user, params.groupId).members.get(user.id);
  m.pinnedAt = body.pinned ? now() : null;
  return { ok: true, pinnedAt: m.pinnedAt };
});
route('POST', '/api/groups/:groupId/mute', ({ user, params, body }) => {
  const m = memberGroup(user, params.groupId).members.get(user.id);
  m.mutedAt = body.muted ? now() : null;
  return { ok: true, mutedAt: m.mutedAt };
});
route('POST', '/api/groups/:groupId/dm-trust', ({ user, params, body }) => {
  const g = memberGroup(user, params.groupId);
  g.members.get(user.id).dmTrustState = String(body.state || '').toUpperCase();
  for (const id of g.members.keys()) emitToUser(id, 'group:updated', { groupId: g.id, group: groupDto(g, id) });
  emitToUser(user.id, 'requests:login_changed', {});
  return { ok: true };
});
route('POST', '/api/groups/:groupId/leave', ({ user, params }) => removeMember(memberGroup(user, params.groupId), user.id));
route('POST', '/api/groups/:groupId/leave-channel', ({ user, params }) => {
  const g = memberGroup(user, params.groupId);
  return g.ownerId === user.id ? deleteChat(g) : removeMember(g, user.id);
});
route('POST', '/api/groups/:groupId/login-request/leave', ({ user, params }) => removeMember(memberGroup(user, params.groupId), user.id));
route('POST', '/api/groups/:groupId/hide', ({ user, params }) => { memberGroup(user, params.groupId).members.get(user.id).hidden = true; return { ok: true }; });
route('DELETE', '/api/groups/:groupId', ({ user, params }) => {
  const g = memberGroup(user, params.groupId);
  if (g.members.get(user.id).role !== 'owner') fail(403, 'forbidden', 'Only the owner can delete this chat');
  return deleteChat(g);
});
route('DELETE', '/api/chats/dm/:groupId', ({ user, params }) => deleteChat(memberGroup(user, params.groupId)));
route('POST', '/api/chats/dm', ({ user, body }) => {
  const peer = body.peerId ? db.users.get(Number(body.peerId)) : findUserByUsername(body.peerUsername);
  if (!peer || peer.id === user.id) fail(404, 'not_found', 'User not found');
  // Someone who writes first through a username lands in the peer's nickname requests.
  const existed = dmBetween(user.id, peer.id);
  const g = openDm(user.id, peer.id, 'UNTRUSTED_BY_LOGIN');
  if (!existed) emitToUser(peer.id, 'requests:login_changed', {});
  return { chatId: g.id, id: g.id, group: groupDto(g, user.id) };
});
route('GET', '/api/users/search', ({ user, query }) => {
  const q = String(query.query || '').trim().toLowerCase().replace(/^@/, '');
  const users = q ? [...db.users.values()].filter((u) => (query.includeSelf === '1' || u.id !== user.id)
    && [u.profile.username, u.profile.name].some((v) => v && (query.exactUsername === '1' ? v.toLowerCase() === q : v.toLowerCase().includes(q))))
    .slice(0, Number(query.limit) || 20).map(userDto) : [];
  return { users };
});

// Contact requests by code: the sender knows the recipient's handshake code.
route('POST', '/api/auth/handshake-code', ({ user }) => {
  for (const [code, id] of db.handshakeCodes) if (id === user.id) db.handshakeCodes.delete(code);
  const code = randomCode();
  db.handshakeCodes.set(code, user.id);
  return { code };
});
route('GET', '/api/auth/handshake-code', ({ user }) => ({ code: [...db.handshakeCodes].find(([, id]) => id === user.id)?.[0] || null }));
const phoneRequestDto = (r) => {
  const from = db.users.get(r.fromId);
  return { id: r.id, senderName: from?.profile.name, senderCode: from?.profile.username, message: r.message, createdAt: r.createdAt,
    chatMode: r.chatMode || 'CLOUD', e2eInviteToken: r.e2eInviteToken || null };
};
route('POST', '/api/phone-requests', ({ user, body }) => {
  const toId = db.handshakeCodes.get(String(body.handshakeCode || '').trim());
  if (!toId || toId === user.id) fail(404, 'code_not_found', 'No user has this code');
  // A protected (E2E) chat: without an invite the sender gets the code owner's bootstrap key to seal
  // one to; with it, the request carries the invite (the server can't read it) and opens no DM.
  if (body.chatMode === 'E2E') {
    if (!body.e2eInviteToken) {
      const key = db.bootstrapKeys.get(toId);
      if (!key) fail(409, 'peer_key_missing', 'This user cannot receive protected chats yet');
      return { ok: true, chatMode: 'E2E', peerBootstrapPublicKey: key.publicKey };
    }
    const r = { id: db.nextId++, fromId: user.id, toId, message: null, chatMode: 'E2E', e2eInviteToken: String(body.e2eInviteToken), createdAt: now() };
    db.phoneRequests.set(r.id, r);
    emitToUser(toId, 'requests:phone_changed', {});
    return { ok: true, chatMode: 'E2E' };
  }
  // A recipient who auto-accepts gets the chat at once (FindMe).
  if (db.users.get(toId).autoAcceptHandshakeRequests) return { ok: true, groupId: openDm(user.id, toId).id, chatMode: 'STANDARD' };
  const r = { id: db.nextId++, fromId: user.id, toId, message: body.message || null, createdAt: now() };
  db.phoneRequests.set(r.id, r);
  emitToUser(toId, 'requests:phone_changed', {});
  return { ok: true };
});
route('GET', '/api/phone-requests', ({ user }) => ({ requests: [...db.phoneRequests.values()].filter((r) => r.toId === user.id).map(phoneRequestDto) }));
function takePhoneRequest(user, id) {
  const r = db.phoneRequests.get(Number(id));
  if (!r || r.toId !== user.id) fail(404, 'not_found', 'Request not found');
  db.phoneRequests.delete(r.id);
  return r;
}
route('POST', '/api/phone-requests/:requestId/accept', ({ user, params }) => {
  const r = takePhoneRequest(user, params.requestId);
  // An E2E request opens the room from its invite on the recipient's device, with the sender's key for a reply.
  if (r.chatMode === 'E2E') {
    emitToUser(r.fromId, 'requests:phone_changed', {});
    return { ok: true, chatMode: 'E2E', e2eInviteToken: r.e2eInviteToken, peerBootstrapPublicKey: db.bootstrapKeys.get(r.fromId)?.publicKey ?? null };
  }
  const g = openDm(r.fromId, user.id);
  if (r.message) postMessage(g, r.fromId, r.message);
  emitToUser(r.fromId, 'requests:phone_changed', {});
  return { ok: true, groupId: g.id, chatMode: 'STANDARD' };
});
route('POST', '/api/phone-requests/:requestId/decline', ({ user, params }) => { takePhoneRequest(user, params.requestId); return { ok: true }; });

// Group invites: an owner or admin invites a user by username or contact code (targeted) or makes a token.
route('POST', '/api/groups/:groupId/invite', ({ user, params, body }) => {
  const g = memberGroup(user, params.groupId);
  const byCode = body.handshakeCode ? db.users.get(db.handshakeCodes.get(String(body.handshakeCode).trim())) : null;
  const invitee = body.username ? findUserByUsername(body.username) : byCode;
  if ((body.username || body.handshakeCode) && !invitee) fail(404, 'not_found', 'User not found');
  const inv = { id: db.nextId++, groupId: g.id, inviterId: user.id, inviteeId: invitee?.id || null, token: randomToken().slice(0, 12), createdAt: now() };
  db.groupInvites.set(inv.id, inv);
  if (invitee) emitToUser(invitee.id, 'requests:group_invites_changed', {});
  return { ok: true, inviteId: inv.id, inviteToken: inv.token, targeted: !!invitee, groupId: g.id };
});
route('GET', '/api/groups/invites/incoming', ({ user }) => ({
  requests: [...db.groupInvites.values()].filter((i) => i.inviteeId === user.id && db.groups.has(i.groupId)).map((i) => {
    const g = db.groups.get(i.groupId), by = db.users.get(i.inviterId);
    return { id: i.id, token: i.token, createdAt: i.createdAt, groupId: g.id, groupPublicId: g.publicId, groupName: g.name,
      groupType: g.type, groupVisibility: g.visibility, inviterId: by?.id, inviterName: by?.profile.name, inviterUsername: by?.profile.username };
  }),
}));
function takeInvite(user, id) {
  const i = db.groupInvites.get(Number(id));
  if (!i || i.inviteeId !== user.id) fail(404, 'not_found', 'Invite not found');
  db.groupInvites.delete(i.id);
  return i;
}
route('POST', '/api/groups/invites/:inviteId/accept', ({ user, params }) => {
  const g = db.groups.get(takeInvite(user, params.inviteId).groupId) || fail(404, 'not_found', 'Group not found');
  if (!g.members.has(user.id)) { refuseBanned(g, user); g.pending?.delete(user.id); addMember(g, user.id); }
  return { ok: true, groupId: g.id, state: 'joined' };
});
// Contact invite links: a user's link opens a trusted DM with whoever redeems it. Codes are matched
// ignoring case.
const linkCode = (raw) => String(raw || '').toLowerCase();
function contactInviteDto(l) {
  return { id: l.id, code: l.code, url: `https://links.example/contact-invite/${l.code}`, type: l.type, maxUses: l.maxUses, usesCount: l.usesCount,
    remainingUses: Math.max(0, l.maxUses - l.usesCount), createdAt: l.createdAt, revokedAt: l.revokedAt };
}
function liveContactInvite(code) {
  const l = [...db.contactInvites.values()].find((x) => x.code === linkCode(code));
  if (!l || l.revokedAt || l.usesCount >= l.maxUses) fail(404, 'invite_not_found', 'Invite not found');
  return l;
}
route('GET', '/api/contact-invites', ({ user }) => ({ ok: true, links: [...db.contactInvites.values()].filter((l) => l.ownerId === user.id).map(contactInviteDto) }));
route('POST', '/api/contact-invites', ({ user, body }) => {
  const type = body.type === 'REUSABLE' ? 'REUSABLE' : 'ONE_TIME';
  const l = { id: db.nextId++, code: randomToken().slice(0, 10), ownerId: user.id, type, maxUses: type === 'ONE_TIME' ? 1 : Number(body.maxUses) || 10,
    usesCount: 0, redeemedBy: new Set(), createdAt: now(), revokedAt: null };
  db.contactInvites.set(l.id, l);
  return { ok: true, link: contactInviteDto(l) };
});
route('POST', '/api/contact-invites/:inviteId/revoke', ({ user, params }) => {
  const l = db.contactInvites.get(Number(params.inviteId));
  if (!l || l.ownerId !== user.id) fail(404, 'not_found', 'Invite not found');
  l.revokedAt = now();
  return { ok: true, link: contactInviteDto(l) };
});
route('GET', '/api/contact-invites/:code/preview', ({ params }) => {
  const l = liveContactInvite(params.code), owner = db.users.get(l.ownerId);
  return { ok: true, invite: contactInviteDto(l), inviter: { id: owner.id, publicId: owner.publicId, name: owner.profile.name, username: owner.profile.username } };
});
route('POST', '/api/contact-invites/:code/redeem', ({ user, params }) => {
  const l = liveContactInvite(params.code);
  if (l.ownerId === user.id) fail(400, 'own_invite', 'This is your own invite');
  const again = l.redeemedBy.has(user.id);
  if (!again) { l.redeemedBy.add(user.id); l.usesCount += 1; }
  const g = openDm(l.ownerId, user.id);
  return { ok: true, chatId: g.id, alreadyRedeemed: again, approved: true };
});

// Joining: a group or channel found by @username or public id, or through an invite token.
function publicGroupDto(g, userId) {
  const owner = db.users.get(g.ownerId);
  return { id: g.id, publicId: g.publicId, username: g.username, name: g.name, type: g.type, visibility: g.visibility,
    createdAt: g.createdAt, membersCount: g.members.size, isMember: g.members.has(userId),
    membershipState: g.members.has(userId) ? 'member' : g.pending?.has(userId) ? 'pending' : 'none', owner: owner && { id: owner.id, username: owner.profile.username } };
}
const findPublicGroup = (key) => [...db.groups.values()].find((g) => g.type !== 'DM' && (g.username === String(key).toLowerCase() || g.publicId === key));
route('GET', '/api/groups/public/:key', ({ user, params }) => publicGroupDto(findPublicGroup(params.key) || fail(404, 'not_found', 'Group not found'), user.id));
// A banned user is refused everywhere; a private group takes a plain join as a request for its
// admins (approve below), while an invite lets the user in at once.
function refuseBanned(g, user) { if (g.banned?.has(user.id)) fail(403, 'banned', 'You are banned from this chat'); }
route('POST', '/api/groups/:groupId/join', ({ user, params }) => {
  const g = db.groups.get(Number(params.groupId));
  if (!g || g.type === 'DM') fail(404, 'not_found', 'Group not found');
  if (g.members.has(user.id)) return { ok: true, state: 'joined' };
  refuseBanned(g, user);
  if (g.isPaid) fail(402, 'subscription_required', 'A subscription is required to join.');
  if (g.visibility === 'PRIVATE') {
    (g.pending ||= new Map()).set(user.id, { role: null, joinedAt: now() });
    return { ok: true, state: 'pending' };
  }
  addMember(g, user.id);
  return { ok: true, state: 'joined' };
});

// Channel gifts: hearts sent to a channel go to its owner; the channel lists them newest first.
route('GET', '/api/groups/:groupId/gifts', ({ user, params, query }) => {
  const g = memberGroup(user, params.groupId);
  const gifts = g.gifts || [];
  const items = gifts.slice().reverse().slice(0, Number(query.limit) || 30).map((x) => {
    const u = db.users.get(x.senderId);
    return { id: x.id, amount: x.amount, createdAt: x.createdAt, isAnonymous: x.isAnonymous,
      sender: x.isAnonymous ? { id: 0 } : { id: u.id, name: u.profile.name || null, username: u.profile.username || null, avatar: u.profile.avatar || null } };
  });
  return { total: gifts.length, count: gifts.length, items };
});
route('POST', '/api/groups/:groupId/gifts', ({ user, params, body }) => {
  const g = db.groups.get(Number(params.groupId));
  if (!g || g.type !== 'channel') fail(404, 'not_found', 'Channel not found');
  const amount = Number(body.amount);
  if (!Number.isInteger(amount) || amount <= 0) fail(400, 'invalid_amount', 'Invalid amount.');
  if (g.ownerId === user.id) fail(400, 'same_recipient', 'Cannot gift yourself.');
  if ((user.hearts || 0) < amount) fail(400, 'insufficient', 'Insufficient hearts.');
  user.hearts -= amount;
  const owner = db.users.get(g.ownerId);
  if (owner) owner.hearts = (owner.hearts || 0) + amount;
  const gift = { id: db.nextId++, senderId: user.id, amount, isAnonymous: !!body.isAnonymous, createdAt: now() };
  (g.gifts = g.gifts || []).push(gift);
  return { balance: user.hearts, giftId: gift.id };
});
const inviteByToken = (token) => [...db.groupInvites.values()].find((i) => i.token === linkCode(token) && !i.revokedAt && db.groups.has(i.groupId)) || fail(404, 'invite_not_found', 'Invite not found');
route('GET', '/api/groups/invites/:token/preview', ({ user, params }) => {
  const i = inviteByToken(params.token);
  return { ok: true, invite: { id: i.id, token: i.token, createdAt: i.createdAt, targeted: !!i.inviteeId }, group: publicGroupDto(db.groups.get(i.groupId), user.id) };
});
route('POST', '/api/groups/invites/:token/join', ({ user, params }) => {
  const invite = inviteByToken(params.token);
  const g = db.groups.get(invite.groupId);
  // A link counts each user who joins the group through it.
  if (!g.members.has(user.id)) { refuseBanned(g, user); g.pending?.delete(user.id); addMember(g, user.id); invite.usesCount = (invite.usesCount || 0) + 1; }
  return { ok: true, groupId: g.id, state: 'joined' };
});
route('POST', '/api/groups/invites/:inviteId/decline', ({ user, params }) => { takeInvite(user, params.inviteId); return { ok: true, state: 'declined' }; });

// ---------------------------------------------------------------------------------------------
// Group and channel administration: settings, members and roles, join requests,
// blacklist, permissions and invite links. Only the owner and admins pass adminGroup(). Invite
// links live in db.groupInvites (token = code), so the invite-token join above honours them.
// ---------------------------------------------------------------------------------------------

function adminGroup(user, id) {
  const g = memberGroup(user, id);
  if (!['owner', 'admin'].includes(g.members.get(user.id).role)) fail(403, 'forbidden', 'Only admins can do this');
  return g;
}
function memberDto(userId, m = {}) {
  const u = db.users.get(userId);
  return { id: userId, email: u?.email, name: u?.profile.name, username: u?.profile.username, avatar: u?.profile.avatar || null, role: m.role || null, joinedAt: m.joinedAt || null };
}
const listOf = (map) => [...(map || new Map())].map(([id, m]) => memberDto(id, m));
function emitGroupUpdated(g) {
  for (const id of g.members.keys()) emitToUser(id, 'group:updated', { groupId: g.id, group: groupDto(g, id) });
}
const GROUP_SETTINGS = ['name', 'description', 'avatar', 'visibility', 'showChannelInProfile', 'showChannelUnderVideo', 'commentsEnabled', 'contentProtectionEnabled', 'isPaid', 'paidGraceDays'];
route('PUT', '/api/groups/:groupId/update', ({ user, params, body }) => {
  const g = adminGroup(user, params.groupId);
  if (body.username != null) {
    const username = String(body.username).trim().replace(/^@/, '').toLowerCase() || null;
    if (username && [...db.groups.values()].some((o) => o !== g && o.username === username)) fail(409, 'username_taken', 'Username is taken');
    g.username = username;
  }
  for (const k of GROUP_SETTINGS) if (body[k] != null) g[k] = k === 'visibility' ? String(body[k]).toUpperCase() : body[k];
  // A profile shows one channel: choosing this one takes the owner's other channels out of it.
  if (body.showChannelInProfile === true) for (const o of db.groups.values()) if (o !== g && o.ownerId === g.ownerId) o.showChannelInProfile = false;
  emitGroupUpdated(g);
  return { group: groupDto(g, user.id) };
});
// A group's or channel's picture: an admin uploads it like the profile photo (an "avatar" part).
route('POST', '/api/groups/:groupId/avatar', ({ req, raw, user, params }) => {
  const g = adminGroup(user, params.groupId);
  const bytes = multipartFile(req, raw, 'avatar');
  if (!bytes.length) fail(400, 'empty_avatar', 'The image is empty.');
  db.avatars ??= new Map();
  const file = `g${g.id}-${crypto.randomBytes(4).toString('hex')}.jpg`;
  db.avatars.set(file, Buffer.from(bytes));
  g.avatar = `${BASE_URL}/avatars/${file}`;
  emitGroupUpdated(g);
  return { group: groupDto(g, user.id) };
});
// A channel's discussion group: its owner or an admin creates one (owned by them, linked both ways) or unlinks it.
route('POST', '/api/groups/:groupId/discussion', ({ user, params, body }) => {
  const ch = adminGroup(user, params.groupId);
  const d = newGroup({ name: ch.name, type: 'discussion', ownerId: user.id, visibility: 'PRIVATE' });
  Object.assign(d, { discussionForId: ch.id, autoDeleteDays: body.autoDeleteDays ?? null });
  addMember(d, user.id, 'owner');
  ch.discussionGroupId = d.id;
  emitGroupUpdated(ch);
  return { ok: true, discussionGroupId: d.id, inviteToken: null };
});
route('POST', '/api/groups/:groupId/discussion/unlink', ({ user, params }) => {
  const ch = adminGroup(user, params.groupId);
  const was = ch.discussionGroupId ?? null;
  if (db.groups.has(was)) db.groups.get(was).discussionForId = null;
  ch.discussionGroupId = null;
  emitGroupUpdated(ch);
  return { ok: true, discussionGroupId: was };
});
// Copy and screenshot protection: in a DM each side sets its own; in a group or channel an admin sets it for all.
route('POST', '/api/groups/:groupId/content-protection', ({ user, params, body }) => {
  const g = memberGroup(user, params.groupId);
  const enabled = body.enabled === true;
  if (g.type === 'DM') g.members.get(user.id).contentProtectionEnabled = enabled;
  else adminGroup(user, params.groupId).contentProtectionEnabled = enabled;
  emitGroupUpdated(g);
  return { ok: true, groupId: g.id, userId: user.id, scope: g.type === 'DM' ? 'self' : 'group', contentProtectionEnabled: enabled };
});
route('GET', '/api/groups/:groupId/members', ({ user, params }) => ({ members: listOf(memberGroup(user, params.groupId).members) }));
// Hands the group to another member before its owner leaves: profileId "<groupId>:<userId>" names
// the member, "<groupId>:ANY" picks an admin first, else the longest-standing member; excludeMe
// never picks the caller.
route('POST', '/api/groups/:groupId/promote', ({ user, query, params }) => {
  const g = memberGroup(user, params.groupId);
  if (g.ownerId !== user.id) fail(403, 'forbidden', 'Only the owner can hand the group over');
  const wanted = String(query.profileId || '').split(':')[1];
  const others = [...g.members].filter(([id]) => !(query.excludeMe === 'true' && id === user.id) && id !== g.ownerId);
  const [nextId] = wanted && wanted !== 'ANY'
    ? others.find(([id]) => id === Number(wanted)) || fail(404, 'not_found', 'Not a member')
    : others.find(([, m]) => m.role === 'admin') || others[0] || fail(409, 'no_members', 'There is no one to hand the group to');
  g.members.get(g.ownerId).role = 'admin';
  g.members.get(nextId).role = 'owner';
  g.ownerId = nextId;
  emitGroupUpdated(g);
  return {};
});
route('GET', '/api/groups/:groupId/subscribers', ({ user, params }) => ({ all: listOf(adminGroup(user, params.groupId).members), trial: [], grace: [] }));
route('POST', '/api/groups/:groupId/admins', ({ user, params, body }) => {
  const g = adminGroup(user, params.groupId);
  const promotedUserIds = (body.userIds || []).map(Number).filter((id) => g.members.get(id)?.role === 'member');
  for (const id of promotedUserIds) g.members.get(id).role = 'admin';
  emitGroupUpdated(g);
  return { ok: true, promotedUserIds };
});
route('GET', '/api/groups/:groupId/requests', ({ user, params }) => ({ pending: listOf(adminGroup(user, params.groupId).pending) }));
route('POST', '/api/groups/:groupId/approve', ({ user, params, body }) => {
  const g = adminGroup(user, params.groupId);
  const id = Number(body.userId);
  if (!g.pending?.delete(id)) fail(404, 'not_found', 'No such join request');
  addMember(g, id);
  emitToUser(id, 'group:updated', { groupId: g.id, group: groupDto(g, id) });
  return { ok: true };
});
route('GET', '/api/groups/:groupId/blacklist', ({ user, params }) => ({ members: listOf(adminGroup(user, params.groupId).banned) }));
// The app lists and lifts bans; a ban itself comes from another client of the API. It removes the
// user (never the owner) from the members and requests. Admins need the owner's adminCanBlockUsers.
route('POST', '/api/groups/:groupId/ban', ({ user, params, body }) => {
  const g = adminGroup(user, params.groupId);
  const id = Number(body.userId);
  userOf(id);
  if (id === g.ownerId || id === user.id) fail(400, 'bad_request', 'This member cannot be banned');
  if (g.ownerId !== user.id && g.adminPermissions?.adminCanBlockUsers === false) fail(403, 'forbidden', 'Admins cannot ban here');
  const wasMember = g.members.delete(id);
  g.pending?.delete(id);
  (g.banned ||= new Map()).set(id, { role: null, joinedAt: now() });
  if (wasMember) emitToUser(id, 'group:updated', { groupId: g.id, group: { id: g.id, deleted: true } });
  return { ok: true };
});
route('POST', '/api/groups/:groupId/unban', ({ user, params, body }) => {
  if (!adminGroup(user, params.groupId).banned?.delete(Number(body.userId))) fail(404, 'not_found', 'Not in the blacklist');
  return { ok: true };
});
const ADMIN_PERMISSIONS = { adminCanDeleteMessages: true, adminCanMuteUsers: true, adminCanBlockUsers: true, adminCanRemoveUsers: true };
route('GET', '/api/groups/:groupId/admin-permissions', ({ user, params }) => {
  const g = adminGroup(user, params.groupId);
  return { groupId: g.id, ...ADMIN_PERMISSIONS, ...g.adminPermissions, isOwner: g.ownerId === user.id };
});
route('PUT', '/api/groups/:groupId/admin-permissions', ({ user, params, body }) => {
  const g = adminGroup(user, params.groupId);
  if (g.ownerId !== user.id) fail(403, 'forbidden', 'Only the owner can change admin rights');
  g.adminPermissions = Object.fromEntries(Object.keys(ADMIN_PERMISSIONS).map((k) => [k, body[k] ?? true]));
  return { groupId: g.id, ...g.adminPermissions, isOwner: true };
});
route('GET', '/api/groups/:groupId/permissions', ({ user, params }) => ({ ...memberGroup(user, params.groupId).permissions }));
route('PUT', '/api/groups/:groupId/permissions', ({ user, params, body }) => {
  const g = adminGroup(user, params.groupId);
  g.permissions = { ...body };
  return { ...g.permissions };
});
function inviteLinkDto(i) {
  return { id: i.id, groupId: i.groupId, type: 'LINK', code: i.token, label: i.label, url: `${BASE_URL}/join/${i.token}`, usesCount: i.usesCount || 0, createdAt: i.createdAt, revokedAt: i.revokedAt || null };
}
const groupLinks = (g) => [...db.groupInvites.values()].filter((i) => i.groupId === g.id && i.isLink);
function takeLink(user, params) {
  const g = adminGroup(user, params.groupId);
  return groupLinks(g).find((i) => i.id === Number(params.inviteId)) || fail(404, 'not_found', 'Invite link not found');
}
function linkToken(code, except) {
  const token = code ? linkCode(String(code).trim()) : crypto.randomBytes(8).toString('hex');
  if ([...db.groupInvites.values()].some((i) => i !== except && i.token === token)) fail(409, 'code_taken', 'This code is taken');
  return token;
}
route('GET', '/api/groups/:groupId/invite-links', ({ user, params }) => ({ ok: true, links: groupLinks(adminGroup(user, params.groupId)).reverse().map(inviteLinkDto) }));
route('POST', '/api/groups/:groupId/invite-links', ({ user, params, body }) => {
  const g = adminGroup(user, params.groupId);
  const i = { id: db.nextId++, groupId: g.id, inviterId: user.id, inviteeId: null, token: linkToken(body.code), label: body.label || null, isLink: true, usesCount: 0, createdAt: now(), revokedAt: null };
  db.groupInvites.set(i.id, i);
  return { ok: true, link: inviteLinkDto(i) };
});
route('PATCH', '/api/groups/:groupId/invite-links/:inviteId', ({ user, params, body }) => {
  const i = takeLink(user, params);
  if (body.code != null) i.token = linkToken(body.code, i);
  if (body.label !== undefined) i.label = body.label;
  return { ok: true, link: inviteLinkDto(i) };
});
route('POST', '/api/groups/:groupId/invite-links/:inviteId/revoke', ({ user, params }) => {
  const i = takeLink(user, params);
  i.revokedAt = i.revokedAt || now();
  return { ok: true, link: inviteLinkDto(i) };
});

// ---------------------------------------------------------------------------------------------
// Anon / whisper rooms (WhisperBufferedTransport, createUltraAnonRoom). A room is known by id and
// its auth token (x-room-secret; the same value the /anon socket joins with); whoever names a room
// first fixes its token. Message bodies are end-to-end encrypted blobs the client uploads to a
// presigned URL; the server keeps them for 72 hours and relays only the stub.
// ---------------------------------------------------------------------------------------------

const ANON_BUFFER_MS = 72 * 3600 * 1000;

function anonRoom(roomId, secret, deliveryMode) {
  if (!roomId || !secret) fail(400, 'bad_request', 'roomId and room secret are required');
  const room = db.anonRooms.get(roomId) || { secret, createdAt: now(), deliveryMode: deliveryMode || 'BUFFERED' };
  if (!sameSecret(room.secret, secret)) fail(403, 'forbidden', 'Wrong room secret');
  db.anonRooms.set(roomId, room);
  return room;
}
const roomOf = ({ params, req }) => anonRoom(params.roomId, String(req.headers['x-room-secret'] || ''));
const anonOpen = { auth: false };

route('POST', '/api/anon/ultra-room', ({ body }) => {
  anonRoom(String(body.roomId || '').trim(), String(body.authToken || ''), body.deliveryMode);
  return { ok: true };
});

route('GET', '/api/anon/rooms/:roomId/messages', (ctx) => {
  roomOf(ctx);
  const limit = Math.min(Math.max(Number(ctx.query.limit) || 50, 1), 200);
  const afterId = Number(ctx.query.afterId) || 0, beforeId = Number(ctx.query.beforeId) || Infinity;
  const cutoff = Date.now() - ANON_BUFFER_MS;
  const list = db.anonMessages.filter((m) => m.roomId === ctx.params.roomId && m.id > afterId && m.id < beforeId
    && Date.parse(m.createdAt) >= cutoff);
  // After a cursor: the oldest page after it; otherwise the newest page. Always oldest first.
  const page = ctx.query.afterId ? list.slice(0, limit) : list.slice(-limit);
  return { messages: page.map(({ ackedAt, ...m }) => m) };
}, anonOpen);

route('POST', '/api/anon/rooms/:roomId/messages', (ctx) => {
  roomOf(ctx);
  const { senderTag, kind, content = null, payload = null, storageKey = null } = ctx.body;
  if (!senderTag || !kind) fail(400, 'bad_request', 'senderTag and kind are required');
  if (storageKey && !db.anonBlobs.has(storageKey)) fail(400, 'blob_missing', 'Upload the blob first');
  const message = { id: db.anonMessages.length + 1, roomId: ctx.params.roomId, senderTag, kind, content, payload, storageKey, createdAt: now() };
  db.anonMessages.push(message);
  emitAnonMessage(message.roomId, message);
  return { id: message.id, createdAt: message.createdAt };
}, anonOpen);

route('POST', '/api/anon/rooms/:roomId/messages/presign', (ctx) => {
  roomOf(ctx);
  const key = `anon/${ctx.params.roomId}/${randomToken()}`;
  return { uploadUrl: `${BASE_URL}/anon-blobs/${encodeURIComponent(key)}`, key, expiresIn: 600 };
}, anonOpen);

route('POST', '/api/anon/rooms/:roomId/messages/presign-get', (ctx) => {
  roomOf(ctx);
  const key = String(ctx.body.storageKey || '');
  if (!key.startsWith(`anon/${ctx.params.roomId}/`) || !db.anonBlobs.has(key)) fail(404, 'not_found', 'No such blob');
  return { url: `${BASE_URL}/anon-blobs/${encodeURIComponent(key)}`, expiresIn: 600 };
}, anonOpen);

route('POST', '/api/anon/rooms/:roomId/messages/ack', (ctx) => {
  roomOf(ctx);
  const message = db.anonMessages.find((m) => m.roomId === ctx.params.roomId && m.id === Number(ctx.body.id));
  if (!message) fail(404, 'not_found', 'No such message');
  message.ackedAt = message.ackedAt || now();
  return {};
}, anonOpen);

// The presigned URLs: the unguessable key is the grant.
route('PUT', '/anon-blobs/:key', ({ params, raw }) => { db.anonBlobs.set(params.key, raw); return {}; }, anonOpen);
route('GET', '/anon-blobs/:key', ({ params }) => db.anonBlobs.get(params.key) || fail(404, 'not_found', 'No such blob'), anonOpen);

// ---------------------------------------------------------------------------------------------
// Chat attachments (ChatAttachmentUploader): presign, PUT the bytes to the presigned URL, then send
// the message with the storage key; GET /media/:key serves the same bytes. A presign for bytes
// already uploaded (same sourceHash) answers reuse. Empty files and files over 50 MB are refused.
// ---------------------------------------------------------------------------------------------

const MAX_UPLOAD_BYTES = 50 * 1024 * 1024;
route('POST', '/api/uploads/presign', ({ user, body }) => {
  const fileName = String(body.filename || '').trim();
  const fileSize = Number(body.fileSize);
  if (!fileName || !body.mimeType) fail(400, 'invalid_file', 'File name and type are required.');
  if (!(fileSize > 0)) fail(400, 'empty_file', 'The file is empty.');
  if (fileSize > MAX_UPLOAD_BYTES) fail(413, 'file_too_large', 'The file is larger than 50 MB.');
  const same = body.sourceHash && [...db.uploads.values()].find((u) => u.bytes && u.sourceHash === body.sourceHash);
  if (same) return { fileUrl: `${BASE_URL}/media/${same.key}`, key: same.key, reuse: true };
  const safe = fileName.replace(/[^\w.-]+/g, '_').slice(-80);
  const key = `${String(body.folder || 'chat').replace(/\W+/g, '')}-${crypto.randomBytes(12).toString('hex')}-${safe}`;
  db.uploads.set(key, { key, ownerId: user.id, fileName, mimeType: String(body.mimeType), fileSize, sourceHash: body.sourceHash || null, bytes: null });
  return { uploadUrl: `${BASE_URL}/uploads/${key}`, fileUrl: `${BASE_URL}/media/${key}`, key, reuse: false };
});
// The presigned URL: the unguessable key is the grant; the bytes must match the presigned size.
route('PUT', '/uploads/:key', ({ params, raw }) => {
  const upload = db.uploads.get(params.key) || fail(404, 'not_found', 'No such upload');
  if (raw.length !== upload.fileSize) fail(400, 'size_mismatch', 'The uploaded size differs from the presigned one.');
  upload.bytes = raw;
  return {};
}, { auth: false });
/** A message attachment from the send body: it must name a storage key whose bytes were uploaded. */
function messageAttachment(senderId, a) {
  const upload = db.uploads.get(String(a.storageKey || ''));
  if (!upload || !upload.bytes) fail(400, 'attachment_not_uploaded', 'The attachment was not uploaded.');
  return {
    id: db.nextAttachmentId++, type: String(a.type || 'FILE').toUpperCase(), url: `${BASE_URL}/media/${upload.key}`, storageKey: upload.key,
    fileName: a.fileName || upload.fileName, fileSize: upload.bytes.length, mimeType: a.mimeType || upload.mimeType,
    width: a.width ?? null, height: a.height ?? null, durationSec: a.durationSec ?? null, waveform: a.waveform ?? null,
    thumbnailUrl: a.thumbnailUrl ?? null, encodeProfile: a.encodeProfile ?? null,
  };
}

// ---------------------------------------------------------------------------------------------
// Conversation: history paging, edit, delete, hide, read receipts, reactions, peer status
// (ChatConversationViewModel). Messages keep per-user state: readBy, hiddenFor, reactions
// (emoji -> user ids); the DTO is computed for the user who sees it.
// ---------------------------------------------------------------------------------------------

function senderDto(userId) {
  const u = db.users.get(userId);
  return { id: userId, email: u?.email, Profile: u && profileDto(u) };
}
/** ChatMessageDto as viewerId sees it: isRead is theirs, readCount counts readers other than the sender. */
function messageDto(m, viewerId) {
  const reply = m.replyToId && db.messages.find((r) => r.id === m.replyToId);
  const reactions = [...(m.reactions || new Map())].filter(([, ids]) => ids.size > 0)
    .map(([emoji, ids]) => ({ emoji, count: ids.size, me: ids.has(viewerId) }));
  return {
    id: m.id, clientMessageId: m.clientMessageId || null, groupId: m.groupId, chatId: m.groupId,
    content: m.content, createdAt: m.createdAt, updatedAt: m.updatedAt || null,
    sender: senderDto(m.senderId),
    replyTo: reply ? { id: reply.id, content: reply.content, sender: senderDto(reply.senderId) } : null,
    readCount: [...(m.readBy || [])].filter((id) => id !== m.senderId).length,
    isRead: m.senderId === viewerId || !!m.readBy?.has(viewerId),
    reactions: reactions.length ? reactions : null,
    attachments: m.attachments?.length ? m.attachments : null,
    parentChannelPostId: m.parentChannelPostId || null,
    channelPostId: m.parentChannelPostId || null, // a comment names its post under both fields
    commentsCount: m.parentChannelPostId ? null : db.messages.filter((c) => c.parentChannelPostId === m.id).length,
  };
}
function groupMessage(user, groupId, messageId) {
  const g = memberGroup(user, groupId);
  const m = db.messages.find((x) => x.id === Number(messageId) && x.groupId === g.id);
  if (!m || m.hiddenFor?.has(user.id)) fail(404, 'not_found', 'Message not found');
  return { g, m };
}
const emitUpdated = (g, m) => { for (const id of g.members.keys()) emitToUser(id, 'message:updated', { message: messageDto(m, id) }); };

// Oldest first. No cursor or beforeId: the newest `limit` before it; afterId: the first `limit` after it.
// Comments under a channel post: kept with the channel's messages but out of its history;
// they reach the comments list when it loads, not the channel's live stream.
route('GET', '/api/groups/:groupId/posts/:postId/comments', ({ user, params, query }) => {
  const g = memberGroup(user, params.groupId);
  const all = db.messages.filter((m) => m.groupId === g.id && m.parentChannelPostId === Number(params.postId) && !m.hiddenFor?.has(user.id))
    .sort((a, b) => a.id - b.id);
  const page = all.filter((m) => !query.beforeId || m.id < Number(query.beforeId)).slice(-(Number(query.limit) || 50));
  return { messages: page.map((m) => messageDto(m, user.id)), total: all.length, hasMoreBefore: page.length > 0 && all[0].id < page[0].id, hasMoreAfter: false };
});
route('POST', '/api/groups/:groupId/posts/:postId/comments', ({ user, params, body }) => {
  const g = memberGroup(user, params.groupId);
  if (g.commentsEnabled === false) fail(403, 'comments_disabled', 'Comments are off in this channel.');
  const post = db.messages.find((m) => m.id === Number(params.postId) && m.groupId === g.id && !m.parentChannelPostId) || fail(404, 'post_not_found', 'Post not found');
  const content = String(body.content || '').trim();
  if (!content) fail(400, 'empty_comment', 'A comment needs text.');
  const m = { id: db.nextId++, groupId: g.id, senderId: user.id, content, createdAt: now(), replyToId: body.replyToId || null,
    clientMessageId: body.clientMessageId || null, parentChannelPostId: post.id };
  db.messages.push(m);
  return { data: messageDto(m, user.id) };
});
route('GET', '/api/groups/:groupId/messages', ({ user, params, query }) => {
  const g = memberGroup(user, params.groupId);
  const all = db.messages.filter((m) => m.groupId === g.id && !m.parentChannelPostId && !m.hiddenFor?.has(user.id)).sort((a, b) => a.id - b.id);
  const limit = Number(query.limit) || 50;
  let page;
  if (query.afterId) page = all.filter((m) => m.id > Number(query.afterId)).slice(0, limit);
  else page = all.filter((m) => !query.beforeId || m.id < Number(query.beforeId)).slice(-limit);
  const first = page[0]?.id; const last = page[page.length - 1]?.id;
  return {
    messages: page.map((m) => messageDto(m, user.id)), total: all.length,
    hasMoreBefore: first != null && all.some((m) => m.id < first),
    hasMoreAfter: last != null && all.some((m) => m.id > last),
  };
});
route('PUT', '/api/messages/:messageId', ({ user, params, body }) => {
  const found = db.messages.find((x) => x.id === Number(params.messageId));
  if (!found) fail(404, 'not_found', 'Message not found');
  const { g, m } = groupMessage(user, found.groupId, found.id);
  if (m.senderId !== user.id) fail(403, 'forbidden', 'Only the sender can edit');
  m.content = String(body.content || ''); m.updatedAt = now();
  emitUpdated(g, m);
  return { data: messageDto(m, user.id) };
});
// Delete for everyone: the sender, or the group's owner or admin.
route('DELETE', '/api/groups/:groupId/messages/:messageId', ({ user, params }) => {
  const { g, m } = groupMessage(user, params.groupId, params.messageId);
  if (m.senderId !== user.id && !['owner', 'admin'].includes(g.members.get(user.id).role)) fail(403, 'forbidden', 'Not allowed');
  db.messages.splice(db.messages.indexOf(m), 1);
  if (g.lastMessage === m) g.lastMessage = db.messages.filter((x) => x.groupId === g.id).pop() || null;
  for (const id of g.members.keys()) emitToUser(id, 'message:deleted', { groupId: g.id, messageId: m.id });
  return { ok: true, messageId: m.id };
});
route('POST', '/api/groups/:groupId/messages/:messageId/hide', ({ user, params }) => {
  const { m } = groupMessage(user, params.groupId, params.messageId);
  (m.hiddenFor ||= new Set()).add(user.id);
  return { ok: true };
});
// Marks others' messages read by the caller; the members hear message:read with the ids newly read.
route('POST', '/api/groups/:groupId/messages/read', ({ user, params, body }) => {
  const g = memberGroup(user, params.groupId);
  const ids = new Set((body.messageIds || []).map(Number));
  const marked = db.messages.filter((m) => m.groupId === g.id && ids.has(m.id) && m.senderId !== user.id);
  const fresh = marked.filter((m) => !m.readBy?.has(user.id));
  for (const m of fresh) (m.readBy ||= new Set()).add(user.id);
  g.members.get(user.id).unread = db.messages.filter((m) => m.groupId === g.id && m.senderId !== user.id && !m.readBy?.has(user.id)).length;
  if (fresh.length) for (const id of g.members.keys()) emitToUser(id, 'message:read', { groupId: g.id, userId: user.id, messageIds: fresh.map((m) => m.id) });
  return { ok: true, messageIds: marked.map((m) => m.id) };
});
// Toggles the caller's reaction with that emoji; the members hear message:updated.
route('POST', '/api/groups/:groupId/messages/:messageId/reaction', ({ user, params, body }) => {
  const { g, m } = groupMessage(user, params.groupId, params.messageId);
  const emoji = String(body.emoji || '');
  if (!emoji) fail(400, 'invalid_emoji', 'Emoji required');
  const reactions = (m.reactions ||= new Map());
  const ids = reactions.get(emoji) || new Set();
  const toggledOff = ids.delete(user.id) || (ids.add(user.id), false);
  if (ids.size) reactions.set(emoji, ids); else reactions.delete(emoji);
  emitUpdated(g, m);
  return { ok: true, toggledOff, data: messageDto(m, user.id) };
});
route('GET', '/api/users/:userId/status', ({ params }) => {
  const u = userOf(Number(params.userId));
  return { userId: u.id, isOnline: online.has(u.id), lastSeenAt: null, canShowStatus: true };
});

// ---------------------------------------------------------------------------------------------
// HTTP server + socket.io
// ---------------------------------------------------------------------------------------------

const server = http.createServer((req, res) => { handle(req, res); });

// Both app sockets use the websocket transport only (IO.Options transports = ["websocket"]) at
// path /socket.io; socket.io-client Java 2.x speaks EIO=4, so no allowEIO3.
const io = new SocketIoServer(server, {
  path: '/socket.io',
  serveClient: false,
  transports: ['websocket', 'polling'],
  destroyUpgrade: false, // other upgrade paths are handled below
  maxHttpBufferSize: 8 * 1024 * 1024,
});

// --- Namespace "/": signed-in realtime (RealtimeSocketService), query token + deviceId ---------
const main = io.of('/');
const online = new Map(); // userId -> open socket count

main.use((socket, next) => {
  const token = String(socket.handshake.query.token || socket.handshake.auth?.token || '');
  const session = db.sessions.get(token);
  if (!session || !db.users.has(session.userId)) return next(new Error('unauthorized'));
  socket.data.token = token;
  socket.data.userId = session.userId;
  socket.data.deviceId = String(socket.handshake.query.deviceId || session.deviceId);
  next();
});

main.on('connection', (socket) => {
  const userId = socket.data.userId;
  socket.join(`user:${userId}`);
  online.set(userId, (online.get(userId) || 0) + 1);
  if (online.get(userId) === 1) main.emit('presence:update', { userId, isOnline: true, lastSeenAt: now() });

  const groupId = (raw) => { const id = Number(raw?.groupId ?? raw); return Number.isInteger(id) && id > 0 ? id : null; };
  socket.on('group:join', (raw) => { const id = groupId(raw); if (id && canJoinGroup(userId, id)) socket.join(`group:${id}`); });
  socket.on('group:leave', (raw) => { const id = groupId(raw); if (id) socket.leave(`group:${id}`); });
  for (const ev of ['typing:start', 'typing:stop']) {
    socket.on(ev, (raw) => {
      const id = groupId(raw);
      if (id && socket.rooms.has(`group:${id}`)) socket.to(`group:${id}`).emit(ev, { groupId: id, userId });
    });
  }
  socket.on('disconnect', () => {
    const left = (online.get(userId) || 1) - 1;
    if (left > 0) return online.set(userId, left);
    online.delete(userId);
    main.emit('presence:update', { userId, isOnline: false, lastSeenAt: now() });
  });
});

/** Group membership check for realtime rooms. */
function canJoinGroup(userId, groupId) { return !!db.groups.get(groupId)?.members.has(userId); }
/** For routes: push an event to every socket of a user / every socket that joined a group. */
const emitToUser = (userId, event, payload) => main.to(`user:${userId}`).emit(event, payload);
const emitToGroup = (groupId, event, payload) => main.to(`group:${groupId}`).emit(event, payload);

function disconnectSocketsOfToken(token) {
  for (const s of main.sockets.values()) if (s.data.token === token) s.disconnect(true);
}

// --- Namespace "/anon": whisper rooms (AnonSocketService), query deviceId, no account ----------
// A room's secret is fixed by whoever names it first (here or over REST, see anonRoom).
// Caps tell the client what this server relays: call media over socket.io and the binary WS relay
// (wsBinaryV1/videoBinaryV1, /call-relay/v1 below).
const CALL_RELAY_ENABLED = true;
const anon = io.of('/anon');

anon.on('connection', (socket) => {
  socket.data.deviceId = String(socket.handshake.query.deviceId || '');
  const roomKey = (roomId) => `anon:${roomId}`;
  const joined = (roomId) => typeof roomId === 'string' && socket.rooms.has(roomKey(roomId));
  const strip = ({ secret, ...rest }) => rest;

  socket.on('anon:join', (data) => {
    const roomId = String(data?.roomId || '').trim();
    const secret = String(data?.secret || '');
    if (!roomId || !secret) return socket.emit('anon:error', { roomId, code: 'bad_request', message: 'roomId and secret are required' });
    try { anonRoom(roomId, secret); } catch { return socket.emit('anon:error', { roomId, code: 'forbidden', message: 'Wrong room secret' }); }
    socket.join(roomKey(roomId));
    socket.emit('anon:joined', {
      roomId,
      members: anon.adapter.rooms.get(roomKey(roomId))?.size || 1,
      caps: { secretOptional: false, callMediaV1: true, wsBinaryV1: CALL_RELAY_ENABLED, videoBinaryV1: CALL_RELAY_ENABLED },
    });
  });

  socket.on('anon:leave', (data) => { if (data?.roomId) socket.leave(roomKey(String(data.roomId))); });

  // Relays go to the other members only; a sender that has not joined the room is ignored.
  socket.on('anon:relay', (body) => {
    if (!body || !joined(body.roomId) || !body.channel || !body.type || !body.sender) return;
    socket.to(roomKey(body.roomId)).emit('anon:relay', strip(body));
  });

  socket.on('anon:call', (meta, data) => {
    if (!meta || !joined(meta.roomId) || !meta.callId || !meta.kind || !data) return;
    socket.to(roomKey(meta.roomId)).emit('anon:call', strip(meta), data);
  });

  socket.on('anon:callRelayToken', (data, ack) => {
    if (typeof ack !== 'function') return;
    const roomId = String(data?.roomId || ''), callId = String(data?.callId || '');
    if (!joined(roomId) || !callId) return ack({ ok: false, error: 'not_joined' });
    if (!CALL_RELAY_ENABLED) return ack({ ok: false, error: 'call_relay_unavailable' });
    ack(callRelayToken(roomId, callId, socket.data.deviceId));
  });
});

/** Signed grant for the binary call relay; the relay checks sig over roomId|callId|exp|deviceId. */
function callRelayToken(roomId, callId, deviceId) {
  const exp = Math.floor(Date.now() / 1000) + 600;
  const sig = crypto.createHmac('sha256', SERVER_SECRET).update(`${roomId}|${callId}|${exp}|${deviceId}`).digest('hex');
  return { ok: true, url: `ws://${HOST}:${PORT}/call-relay/v1`, roomId, callId, exp, deviceId, sig };
}
/** For the anon REST routes (sendAnonMessage): push a stored message to a room's sockets. */
const emitAnonMessage = (roomId, message) => anon.to(`anon:${roomId}`).emit('anon:message', message);

// --- Plain WebSocket endpoints (ws) ---------------------------------------------------------------
const wss = new WebSocketServer({ noServer: true });
// Call binary relay (CallBinaryRelayClient): the query carries the grant of anon:callRelayToken;
// a bad or expired signature is closed with 1008, otherwise each binary frame goes to the other
// peers of the same roomId|callId.
const relayPeers = new Map(); // "roomId|callId" -> Set of ws
function callRelay(ws, req) {
  const q = new URL(req.url, BASE_URL).searchParams;
  const [roomId, callId, exp, deviceId, sig] = ['roomId', 'callId', 'exp', 'deviceId', 'sig'].map((k) => q.get(k) || '');
  const want = crypto.createHmac('sha256', SERVER_SECRET).update(`${roomId}|${callId}|${exp}|${deviceId}`).digest();
  const got = Buffer.from(sig, 'hex');
  const valid = got.length === want.length && crypto.timingSafeEqual(got, want) && Number(exp) >= Date.now() / 1000;
  if (!valid) return ws.close(1008, 'bad_signature');
  const key = `${roomId}|${callId}`;
  const peers = relayPeers.get(key) || new Set();
  relayPeers.set(key, peers.add(ws));
  ws.on('message', (data, isBinary) => {
    if (!isBinary) return;
    for (const peer of peers) if (peer !== ws && peer.readyState === peer.OPEN) peer.send(data, { binary: true });
  });
  ws.on('close', () => { peers.delete(ws); if (peers.size === 0) relayPeers.delete(key); });
}
const wsEndpoints = {
  '/call-relay/v1': callRelay,
  '/tunnel/v1': (ws) => tunnelSession(ws),
};

// --- Reserve tunnel /tunnel/v1 (ReserveTunnelSessionManager, the app's tunnel modes) -------------
// One WebSocket carries many streams, as JSON frames {type, streamId, channel?, payload?}:
//   hello {authToken, deviceId} -> hello_ack {sessionId, heartbeatSec, authenticated, features};
//   ping -> pong; stream_open -> stream_opened (or stream_error {code}); stream_data both ways;
//   stream_close -> stream_closed, and stream_closed {reason} when this side ends a stream.
// Channels: probe (op ping -> op pong); http_request_v1 (op request -> op response, sent to this
// server's own HTTP routes); primary_realtime_v1 and anon_realtime_v1 (a socket.io connection to
// this server's own "/" and "/anon" namespaces: its events go out as stream_data, ops come in as
// emits). The call relay is not offered through it (features false), as it is not offered directly.
function tunnelSession(ws) {
  let authToken = '';
  let deviceId = '';
  const streams = new Map(); // streamId -> { channel, op(payload), close() }
  const send = (msg) => { if (ws.readyState === WebSocket.OPEN) ws.send(JSON.stringify(msg)); };
  const streamData = (streamId, payload) => { if (streams.has(streamId)) send({ type: 'stream_data', streamId, payload }); };
  const endStream = (streamId, type, reason) => {
    const stream = streams.get(streamId);
    if (!stream) return;
    streams.delete(streamId);
    stream.close();
    send(type === 'stream_error' ? { type, streamId, code: reason } : { type, streamId, reason });
  };
  const opened = (streamId) => {
    const stream = streams.get(streamId);
    if (!stream) return;
    stream.opened = true;
    send({ type: 'stream_opened', streamId });
  };

  const openers = {
    probe: (id) => {
      opened(id);
      return { op: (p) => { if (p.op === 'ping') streamData(id, { op: 'pong', ts: p.ts ?? null }); }, close() {} };
    },
    http_request_v1: (id) => ({
      op: (p) => {
        if (p.op !== 'request') return;
        forwardTunnelHttp(p).then(
          (answer) => streamData(id, { op: 'response', ...answer }),
          (err) => streamData(id, { op: 'error', code: err.code || 'upstream_failed' }),
        );
      },
      close() {},
    }),
    primary_realtime_v1: (id) => {
      if (!db.sessions.has(authToken)) { setImmediate(() => endStream(id, 'stream_error', 'unauthorized')); return { op() {}, close() {} }; }
      const link = socketIoLink('/', { token: authToken, deviceId }, {
        onOpen: () => opened(id),
        onEvent: (event, data) => streamData(id, { op: 'event', event, data: data ?? null }),
        onClosed: (reason) => endStream(id, 'stream_closed', reason),
      });
      // group_join {groupId} is the socket's group:join groupId, and so on for each op.
      return { op: ({ op, ...rest }) => link.emit(String(op).replace('_', ':'), rest), close: () => link.close() };
    },
    anon_realtime_v1: (id, payload) => {
      const link = socketIoLink('/anon', { deviceId }, {
        onOpen: () => { opened(id); link.emit('anon:join', { roomId: payload?.roomId, secret: payload?.secret }); },
        onEvent: (event, data) => {
          if (event === 'anon:error') return endStream(id, 'stream_error', data?.code || 'anon_error');
          streamData(id, { op: event.replace(/^anon:/, ''), data: data ?? null });
        },
        onClosed: (reason) => endStream(id, 'stream_closed', reason),
      });
      // op relay {data} is the socket's anon:relay data.
      return { op: (p) => link.emit(`anon:${p.op}`, p.data), close: () => link.close() };
    },
  };

  ws.on('message', (raw, isBinary) => {
    if (isBinary) return; // binary frames are call media, which this tunnel does not carry
    let msg;
    try { msg = JSON.parse(raw.toString('utf8')); } catch { return; }
    const streamId = Number(msg.streamId);
    switch (msg.type) {
      case 'hello':
        authToken = String(msg.authToken || '').trim();
        deviceId = String(msg.deviceId || '');
        return send({
          type: 'hello_ack',
          sessionId: crypto.randomUUID(),
          heartbeatSec: 25,
          authenticated: db.sessions.has(authToken),
          features: { multiplexV1: true, httpRequestV1: true, primaryRealtimeV1: true, anonRealtimeV1: true, callRelayControl: false, callRelayMediaV1: false },
        });
      case 'ping':
        return send({ type: 'pong', sessionId: msg.sessionId ?? null, ts: msg.ts ?? null });
      case 'stream_open': {
        const open = openers[msg.channel];
        if (!open) return send({ type: 'stream_error', streamId, code: 'unknown_channel' });
        // The app repeats stream_open for a stream it is still waiting on; the stream stays as it is.
        const existing = streams.get(streamId);
        if (existing) return existing.channel === msg.channel ? existing.opened && send({ type: 'stream_opened', streamId }) : send({ type: 'stream_error', streamId, code: 'stream_exists' });
        // Registered before its opener runs, which may answer stream_opened at once (probe).
        const stream = { channel: msg.channel, opened: false, op() {}, close() {} };
        streams.set(streamId, stream);
        Object.assign(stream, open(streamId, msg.payload));
        return;
      }
      case 'stream_data':
        if (msg.payload && typeof msg.payload === 'object') streams.get(streamId)?.op(msg.payload);
        return;
      case 'stream_close':
        return endStream(streamId, 'stream_closed', msg.reason || 'closed');
    }
  });
  ws.on('error', () => {}); // a broken connection ends in 'close' below
  ws.on('close', () => { for (const stream of streams.values()) stream.close(); streams.clear(); });
}

/**
 * One tunneled request to this server's own routes. The app sends the request's own headers only,
 * without Content-Type (OkHttp sets that later): a body with none is the API's JSON.
 */
function forwardTunnelHttp(p) {
  return new Promise((resolve, reject) => {
    const path = String(p.path || '');
    if (!path.startsWith('/')) return reject(Object.assign(new Error('bad path'), { code: 'bad_request' }));
    const body = p.bodyBase64 ? Buffer.from(String(p.bodyBase64), 'base64') : null;
    const headers = {};
    for (const [k, v] of Object.entries(p.headers || {})) headers[k.toLowerCase()] = String(v);
    for (const k of ['host', 'connection', 'content-length', 'transfer-encoding']) delete headers[k];
    if (body) {
      headers['content-type'] ||= 'application/json';
      headers['content-length'] = String(body.length);
    }
    const req = http.request({ host: HOST, port: PORT, method: String(p.method || 'GET'), path, headers }, (res) => {
      const chunks = [];
      res.on('data', (c) => chunks.push(c));
      res.on('end', () => resolve({
        status: res.statusCode,
        headers: Object.fromEntries(Object.entries(res.headers)
          .filter(([k]) => !['connection', 'keep-alive', 'transfer-encoding'].includes(k))
          .map(([k, v]) => [k, Array.isArray(v) ? v.join(', ') : String(v)])),
        bodyBase64: Buffer.concat(chunks).toString('base64'),
      }));
    });
    req.on('error', reject);
    req.end(body || undefined);
  });
}

/**
 * A socket.io client of this server's own namespace [nsp], spoken over ws (Engine.IO 4 text
 * frames): "0" open -> "40<nsp>" connect, "2" ping -> "3", "42<nsp>[event, data]" events,
 * "44<nsp>" a refused connect. Emits made before the namespace connects wait for it.
 */
function socketIoLink(nsp, query, { onOpen, onEvent, onClosed }) {
  const prefix = nsp === '/' ? '' : `${nsp},`;
  const url = `ws://${HOST}:${PORT}/socket.io/?${new URLSearchParams({ EIO: '4', transport: 'websocket', ...query })}`;
  const up = new WebSocket(url);
  const waiting = [];
  let connected = false;
  let reason = 'upstream_closed';
  up.on('message', (raw, isBinary) => {
    if (isBinary) return;
    const frame = raw.toString('utf8');
    if (frame === '2') return up.send('3');
    if (frame.startsWith('0')) return up.send(`40${prefix}`);
    if (!frame.startsWith(`4`) || frame.slice(2, 2 + prefix.length) !== prefix) return;
    const kind = frame[1];
    const rest = frame.slice(2 + prefix.length).replace(/^\d+/, '');
    if (kind === '0') {
      connected = true;
      waiting.splice(0).forEach((f) => up.send(f));
      onOpen?.();
    } else if (kind === '4' || kind === '1') {
      reason = kind === '4' ? 'unauthorized' : 'server_disconnect';
      up.close();
    } else if (kind === '2') {
      try { const [event, data] = JSON.parse(rest); onEvent(event, data); } catch { /* not an event */ }
    }
  });
  up.on('close', () => onClosed(reason));
  up.on('error', () => { reason = 'upstream_failed'; });
  return {
    emit: (event, data) => {
      const frame = `42${prefix}${JSON.stringify(data === undefined ? [event] : [event, data])}`;
      if (connected) up.send(frame); else waiting.push(frame);
    },
    close: () => { reason = 'closed'; up.close(); },
  };
}
server.on('upgrade', (req, socket, head) => {
  const { pathname } = new URL(req.url, BASE_URL);
  if (pathname.startsWith('/socket.io')) return; // socket.io's own upgrade handler takes it
  const endpoint = wsEndpoints[pathname];
  if (!endpoint) return socket.destroy();
  wss.handleUpgrade(req, socket, head, (ws) => endpoint(ws, req));
});

server.listen(PORT, HOST, () => {
  console.log(`listening on ${BASE_URL}`);
});

module.exports = { server, io, db: () => db, route, fail, emitToUser, emitToGroup, emitAnonMessage };
