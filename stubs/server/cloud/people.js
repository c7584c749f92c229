// Nearby list, favorites, views, profiles, likes, winks, blocks and reports.
const { MK, q, users, card, lite, define, blockedIds, other, put, push } = require('./lib');

const FREE_PAGES = 2; // pages of 30 a free user may open; the app blurs the rest
const PROFILE = ['intro', 'aboutMe', 'age', 'height', 'weight', 'tribe', 'ethnicity', 'status', 'sexuality', 'gender', 'photos', 'photo'];

// Active users that finished setup, without me and anyone blocked either way.
const people = (me, blocked) => users().equalTo('state', 'active').notEqualTo('inSetup', true)
  .notContainedIn('objectId', [me.id, ...blocked]);

// Nearest first, users without a location last; offset/limit page through both.
define('getNearby', async (p, me) => {
  const blocked = await blockedIds(me);
  const base = () => {
    const x = people(me, blocked);
    if (p.ageGreaterThan > 18) x.greaterThanOrEqualTo('age', p.ageGreaterThan);
    if (p.ageLessThan > 0 && p.ageLessThan < 70) x.lessThanOrEqualTo('age', p.ageLessThan);
    if (p.heightGreaterThan > 140) x.greaterThanOrEqualTo('height', p.heightGreaterThan);
    if (p.heightLessThan > 0 && p.heightLessThan < 220) x.lessThanOrEqualTo('height', p.heightLessThan);
    for (const k of ['ethnicity', 'tribe', 'status']) if (p[k]) x.equalTo(k, p[k]);
    return x;
  };
  const here = me.get('location'), offset = Math.max(0, p.offset | 0), limit = Math.min(Math.max(1, p.limit | 0 || 30), 100);
  const nearest = here ? base().withinRadians('location', here, Math.PI) : base().descending('lastSeenAt');
  let list = [];
  const n = here ? await base().exists('location').count(MK) : 0;
  if (offset < n || !here) list = await nearest.skip(offset).limit(limit).find(MK);
  if (here && list.length < limit) {
    list = list.concat(await base().doesNotExist('location').descending('lastSeenAt')
      .skip(Math.max(0, offset - n)).limit(limit - list.length).find(MK));
  }
  const live = await base().greaterThan('lastSeenAt', new Date(Date.now() - 5 * 60 * 1000)).limit(50).find(MK);
  const km = u => (here && u.get('location') ? here.kilometersTo(u.get('location')) : 1e9);
  live.sort((a, b) => km(a) - km(b));
  return { nearby: list.map(card), live: live.map(card), freePageLimit: FREE_PAGES };
});

// Users linked to me by a Like or View row: mine is my side's key, theirs the other side's.
async function linked(cls, me, mine, theirs) {
  const blocked = await blockedIds(me);
  const rows = await q(cls).equalTo(mine, me).include(theirs).descending('updatedAt').limit(1000).find(MK);
  return rows.map(r => r.get(theirs)).filter(u => u && u.get('state') === 'active' && !blocked.includes(u.id)).map(card);
}
define('getLiked2', (p, me) => linked('Like', me, 'from', 'to'));
define('getLikedBy', (p, me) => linked('Like', me, 'to', 'from'));
define('getViewedBy', (p, me) => linked('View', me, 'to', 'from'));

const between = (cls, from, to) => q(cls).equalTo('from', from).equalTo('to', to);

// A profile as the app reads it; viewing someone else's records the view.
define('getProfile', async (p, me) => {
  const u = p.userId === me.id ? me : await other(p.userId, me, true);
  const data = { ...card(u), lastSeenAt: u.get('lastSeenAt') || u.updatedAt, hideLocation: !!u.get('hideLocation') };
  if (data.hideLocation) delete data.location;
  for (const k of PROFILE) data[k] = u.get(k);
  if (u !== me) {
    const view = await between('View', me, u).first(MK);
    await (view ? view.save({ count: (view.get('count') || 1) + 1 }, MK) : put('View', { from: me, to: u, count: 1 }));
    data.liked = !!await between('Like', me, u).first(MK);
    data.winked = !!await between('Wink', me, u).first(MK);
  }
  return data;
});

define('like', async (p, me) => {
  const u = await other(p.userId, me, true);
  if (!await between('Like', me, u).first(MK)) await put('Like', { from: me, to: u });
});

define('unLike', async (p, me) => {
  const u = await other(p.userId, me);
  await Parse.Object.destroyAll(await between('Like', me, u).find(MK), MK);
});

define('wink', async (p, me) => {
  const u = await other(p.userId, me, true);
  await put('Wink', { from: me, to: u, seen: false });
  await push(u, 'wink', { alert: `You got a wink from ${me.get('username')}`, userId: me.id });
});

define('hasWinks', async (p, me) => {
  const blocked = await blockedIds(me);
  return !!await q('Wink').equalTo('to', me).equalTo('seen', false).notContainedIn('from', blocked.map(id => Parse.User.createWithoutData(id))).first(MK);
});

// Winks to me, newest first; listing them marks them seen.
define('getWinks2', async (p, me) => {
  const blocked = await blockedIds(me);
  const winks = await q('Wink').equalTo('to', me).include('from').descending('createdAt').limit(200).find(MK);
  const unseen = winks.filter(w => !w.get('seen'));
  unseen.forEach(w => w.set('seen', true));
  await Parse.Object.saveAll(unseen, MK);
  return winks.filter(w => w.get('from') && w.get('from').get('state') === 'active' && !blocked.includes(w.get('from').id))
    .map(w => ({ user: lite(w.get('from')), createdAt: w.createdAt }));
});

define('block', async (p, me) => {
  const u = await other(p.userId, me);
  if (!await between('Block', me, u).first(MK)) await put('Block', { from: me, to: u });
});

define('resetBlocks', async (p, me) => {
  await Parse.Object.destroyAll(await q('Block').equalTo('from', me).limit(10000).find(MK), MK);
});

define('report', async (p, me) => {
  const u = await other(p.userId, me);
  await put('Report', { from: me, to: u, reason: String(p.reason || '') });
});
