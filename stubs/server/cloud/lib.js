// Helpers shared by the cloud functions.
const MK = { useMasterKey: true };
const ONLINE_MS = 5 * 60 * 1000;
const SYSTEM_ID = 'n2I990NvNr'; // sender id the app's push receiver takes for the system account
const q = cls => new Parse.Query(cls);
const users = () => new Parse.Query(Parse.User);
const geo = v => v && (v instanceof Parse.GeoPoint ? v : new Parse.GeoPoint(v.latitude, v.longitude));
const fresh = u => users().get(u.id, MK);
const online = u => Date.now() - (u.get('lastSeenAt') || 0) < ONLINE_MS;

// Saves a new object that only the master key can read.
function put(cls, attrs) {
  const o = new Parse.Object(cls, attrs);
  o.setACL(new Parse.ACL());
  return o.save(null, MK);
}

// A user as the app's lists read it.
const lite = u => ({ objectId: u.id, username: u.get('username'), thumbnail: u.get('thumbnail') });
const card = u => ({ ...lite(u), online: online(u), location: u.get('location') });

// Defines a function for a signed-in user: fn(params, user, request); marks the user as seen.
function define(name, fn) {
  Parse.Cloud.define(name, async req => {
    const me = req.user;
    if (!me) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Not signed in');
    if (Date.now() - (me.get('lastSeenAt') || 0) > 60000) await me.save({ lastSeenAt: new Date() }, MK);
    return fn(req.params, me, req);
  });
}

// Ids of the users that I blocked or that blocked me.
async function blockedIds(me) {
  const blocks = await Parse.Query.or(q('Block').equalTo('from', me), q('Block').equalTo('to', me)).limit(10000).find(MK);
  return blocks.map(b => (b.get('from').id === me.id ? b.get('to') : b.get('from')).id);
}

// The other user of a call: must exist and be active; with noBlock, a block either way fails with code 141.
async function other(id, me, noBlock) {
  const u = id && await users().equalTo('objectId', id).equalTo('state', 'active').first(MK);
  if (!u) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'User not found');
  if (noBlock && (await blockedIds(me)).includes(u.id)) throw new Error('This conversation is blocked');
  return u;
}

// Hands a push to the push adapter for the user's installations, unless the user's pushSetting mutes this kind.
async function push(u, kind, data) {
  const setting = u.get('pushSetting') || 'alwayson';
  if (setting === 'alwaysoff' || (kind === 'message' && setting === 'onlywinks') || (kind === 'wink' && setting === 'onlymessages')) return;
  // the app's installations have no device token (no GCM); deviceToken <> '' keeps them in
  const where = q(Parse.Installation).equalTo('user', u).notEqualTo('deviceToken', '');
  try { await Parse.Push.send({ where, data }, MK); } catch (e) { console.error('push failed', e); }
}

module.exports = { MK, SYSTEM_ID, q, users, geo, fresh, online, put, lite, card, define, blockedIds, other, push };
