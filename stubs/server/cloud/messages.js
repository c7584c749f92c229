// Conversations, messages and video call rooms.
const crypto = require('crypto');
const { MK, q, geo, lite, define, blockedIds, other, put, push } = require('./lib');

const SECRET = crypto.randomBytes(32);
const summary = m => m.get('text') || (m.get('video') ? 'Video' : m.get('photo') ? 'Photo' : m.get('location') ? 'Location' : '');

// Messages between me and u that I have not deleted, oldest first.
async function thread(me, u) {
  const both = Parse.Query.or(q('Message').equalTo('from', me).equalTo('to', u), q('Message').equalTo('from', u).equalTo('to', me));
  const list = await both.notEqualTo('hiddenFor', me.id).descending('createdAt').limit(1000).find(MK);
  return list.reverse();
}

// One row per user I have a conversation with, latest first.
define('getConvos2', async (p, me) => {
  const blocked = await blockedIds(me);
  const all = await Parse.Query.or(q('Message').equalTo('from', me), q('Message').equalTo('to', me))
    .notEqualTo('hiddenFor', me.id).include(['from', 'to']).descending('createdAt').limit(5000).find(MK);
  const rows = new Map();
  for (const m of all) {
    const u = m.get('from').id === me.id ? m.get('to') : m.get('from');
    if (!u || u.get('state') !== 'active' || blocked.includes(u.id)) continue;
    if (!rows.has(u.id)) rows.set(u.id, { user: lite(u), lastMessageText: summary(m), lastMessageAt: m.createdAt, badge: 0 });
    if (m.get('to').id === me.id && !m.get('seen')) rows.get(u.id).badge++;
  }
  return [...rows.values()];
});

define('getMessages2', async (p, me) => {
  const u = await other(p.userId, me, true);
  return (await thread(me, u)).map(m => ({
    objectId: m.id, text: m.get('text'), photo: m.get('photo'), video: m.get('video'), location: m.get('location'),
    createdAt: m.createdAt, user: lite(m.get('from').id === me.id ? me : u),
  }));
});

// Text, location, photo, or video with its thumbnail in photo.
define('message', async (p, me) => {
  const u = await other(p.userId, me, true);
  const m = { from: me, to: u, seen: false, hiddenFor: [] };
  if (typeof p.text === 'string' && p.text.trim()) m.text = p.text;
  if (p.location) m.location = geo(p.location);
  if (p.photo instanceof Parse.File) m.photo = p.photo;
  if (p.video instanceof Parse.File) m.video = p.video;
  if (!m.text && !m.location && !m.photo && !m.video) throw new Parse.Error(Parse.Error.INVALID_VALUE, 'Empty message');
  await put('Message', m);
  const badge = await q('Message').equalTo('to', u).equalTo('seen', false).count(MK);
  await push(u, 'message', { alert: `New message from ${me.get('username')}`, userId: me.id, badge });
});

// Marks u's messages to me as seen; returns how many were marked.
define('seenMessages', async (p, me) => {
  const u = await other(p.userId, me);
  const list = await q('Message').equalTo('from', u).equalTo('to', me).equalTo('seen', false).limit(1000).find(MK);
  list.forEach(m => m.set('seen', true));
  await Parse.Object.saveAll(list, MK);
  return list.length;
});

// Deletes for me; a message deleted by both sides is removed.
define('deleteMessages', async (p, me) => {
  const u = await other(p.userId, me, true);
  const ids = Array.isArray(p.messageIds) ? p.messageIds : [];
  const list = (await thread(me, u)).filter(m => ids.includes(m.id));
  list.forEach(m => m.addUnique('hiddenFor', me.id));
  await Parse.Object.destroyAll(list.filter(m => m.get('hiddenFor').length > 1), MK);
  await Parse.Object.saveAll(list.filter(m => m.get('hiddenFor').length < 2), MK);
});

// Stand-in for a video call service: makes its own room and signed tokens; the callee gets a
// "calling" push with the room name and a token of its own.
const token = (identity, room) => {
  const body = Buffer.from(JSON.stringify({ identity, room, exp: Date.now() + 3600 * 1000 })).toString('base64url');
  return `${body}.${crypto.createHmac('sha256', SECRET).update(body).digest('base64url')}`;
};
define('getVideoRoom', async (p, me) => {
  const u = await other(p.userId, me, true);
  const room = `room-${crypto.randomBytes(8).toString('hex')}`;
  await put('VideoRoom', { name: room, caller: me, callee: u });
  await push(u, 'call', { alert: `Incoming video call from ${me.get('username')}`, type: 'calling', userId: me.id, roomName: room, token: token(u.id, room) });
  return { token: token(me.id, room), room };
});
