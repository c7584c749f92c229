// Sign-up, profile, verification, account state, settings, location and premium.
const { MK, SYSTEM_ID, geo, fresh, define, push } = require('./lib');

const PUSH_SETTINGS = ['alwayson', 'alwaysoff', 'onlywinks', 'onlymessages'];
const TEXT = ['username', 'email', 'status', 'ethnicity', 'sexuality', 'tribe', 'gender', 'aboutMe', 'intro', 'name'];
const FLAGS = ['hasSeenMainCoachmarks', 'hasSeenProfileCoachmarks', 'hasSeenChatCoachmarks'];
const cities = require('../cities.json');
const norm = s => s.normalize('NFD').replace(/[\u0300-\u036f]/g, '').toLowerCase();

// New users start active and in setup; a client may never set its own premium, state or review flag.
Parse.Cloud.beforeSave(Parse.User, req => {
  const u = req.object;
  if (!req.original) {
    u.set({ state: 'active', inSetup: true, underReview: false, premium: false, pushSetting: 'alwayson', hideLocation: false, lastSeenAt: new Date() });
    for (const f of FLAGS) u.set(f, false);
  } else if (!req.master && ['premium', 'state', 'underReview'].some(k => u.dirty(k))) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'This field can not be changed');
  }
});

// Sets the sign-up fields the app sends on a new or Facebook-created user.
async function setup(p, u) {
  for (const k of ['username', 'email', 'password', 'thumbnail', 'photo']) if (p[k]) u.set(k, p[k]);
  if (p.location) u.set('location', geo(p.location));
  await u.save(null, MK);
  return fresh(u);
}
Parse.Cloud.define('signUp2', req => setup(req.params, new Parse.User()));
Parse.Cloud.define('signUp', req => setup(req.params, new Parse.User()));
define('authSetup', (p, me) => setup(p, me));

define('updateInfo', async (p, me) => {
  for (const k of TEXT) if (typeof p[k] === 'string' && p[k] && p[k] !== me.get(k)) me.set(k, p[k]);
  for (const k of ['age', 'height', 'weight']) if (parseInt(p[k]) > 0) me.set(k, parseInt(p[k]));
  for (const k of FLAGS) if (typeof p[k] === 'boolean') me.set(k, p[k]);
  for (const k of ['thumbnail', 'photo']) if (p[k] instanceof Parse.File) me.set(k, p[k]);
  if (Array.isArray(p.photos)) me.set('photos', p.photos.filter(f => f instanceof Parse.File));
  if (p.location) { me.set('location', geo(p.location)); if (me.has('customLocationName')) me.unset('customLocationName'); }
  await me.save(null, MK);
  return fresh(me);
});

// The selfie must be a JPEG the server holds; otherwise the user goes under review and is asked to resubmit.
define('verify', async (p, me) => {
  if (!(p.photo instanceof Parse.File)) throw new Parse.Error(Parse.Error.INVALID_VALUE, 'A photo is required');
  let ok = false;
  try {
    const b = Buffer.from(await (await fetch(p.photo.url())).arrayBuffer());
    ok = b.length > 100 && b[0] === 0xff && b[1] === 0xd8;
  } catch (e) { console.error('verify', e); }
  await me.save({ verificationPhoto: p.photo, underReview: !ok }, MK);
  if (!ok) await push(me, 'system', { alert: 'Please resubmit your verification selfie', userId: SYSTEM_ID });
  return ok;
});

define('doneSetup', async (p, me) => { await me.save({ inSetup: false }, MK); });

define('reactivateAccount', async (p, me) => {
  if (me.get('state') === 'banned') throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'This account is banned');
  await me.save({ state: 'active' }, MK);
  return fresh(me);
});

define('deactivateAccount', async (p, me) => {
  await me.save({ state: 'deactivated', deactivationReason: String(p.reason || '') }, MK);
});

define('getSettings', (p, me) => ({ pushSetting: me.get('pushSetting') || 'alwayson', hideLocation: !!me.get('hideLocation') }));

define('updateSettings', async (p, me) => {
  if (p.pushSetting !== undefined) {
    if (!PUSH_SETTINGS.includes(p.pushSetting)) throw new Parse.Error(Parse.Error.INVALID_VALUE, 'Unknown push setting');
    me.set('pushSetting', p.pushSetting);
  }
  if (typeof p.hideLocation === 'boolean') me.set('hideLocation', p.hideLocation);
  await me.save(null, MK);
});

define('getCities', p => {
  const s = norm(String(p.query || '').trim());
  if (!s) return [];
  return Object.entries(cities).filter(([, c]) => norm(c[0]).includes(s))
    .sort(([, a], [, b]) => norm(b[0]).startsWith(s) - norm(a[0]).startsWith(s))
    .slice(0, 20).map(([id, c]) => ({ name: c[0], id }));
});

define('setCustomLocation', async (p, me) => {
  if (p.customLocation === false) { if (me.has('customLocationName')) me.unset('customLocationName'); }
  else {
    const c = cities[p.locationId];
    if (!c) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Unknown city');
    me.set({ location: new Parse.GeoPoint(c[1], c[2]), customLocationName: c[0] });
  }
  await me.save(null, MK);
  return fresh(me);
});

// Stand-in for the store's check of a purchase token, which can't be had: every receipt is refused,
// so no user is ever made premium here.
define('upgradePremium', () => {
  throw new Parse.Error(Parse.Error.VALIDATION_ERROR, 'The purchase could not be verified with the store');
});
